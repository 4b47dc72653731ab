/**
 * Wraps a TextLayout built from the node's text and icon, and reads its settings from a local
 * attribute array that falls back to the parent AttributeTable's defaults for any key it does not
 * set. initLayout fixes the available width, the flag word and the font, then builds the layout.
 * getContentWidth and getContentHeight add margin attributes around that layout. paintAt draws it
 * at an offset, with a colour chosen by visibility and selection.
 */
public class LayoutNode
{
	public AttributeTable	parent		= null;						// Attribute parent
	public boolean			visible		= true;						// Is node visible?
    public int              layoutIndex = -1;
	public TextLayout		textLayout;
    public int[]            attributes;
    public String           text        = null;
    public int              padding;

    public LayoutNode () {
    }
    
    /**
     * parent is assigned before initLayout because the layout reads its attributes through
     * getAttribute, which needs the parent's defaults.
     */
    public LayoutNode(String text, int icon, AttributeTable parent, int layoutIndex) {
    	this.parent = parent;
    	this.layoutIndex = layoutIndex; 
    	initLayout(text, icon);
    }

	public final int getContentWidth() {
		int textWidth = 0;

		// Width follows the text layout plus the horizontal margins
		//
		if (getAttribute(5) == 256) {

			if (textLayout != null) {
				// Once a layout exists, the width is its measured width plus the margin attributes
				// 13 and 14.
				textWidth = textLayout.width
						+ getAttribute(13)
						+ getAttribute(14);
			} else if (parent != null) {
				textWidth = parent.getDefaultWidth();
			}

		} else {

            if( getAttribute( 8 ) != 4096 )
            {
                textWidth = getAttribute( 10 );
            }    
            else
            {
                if( parent != null )
                {
                    textWidth = parent.getDefaultWidth();
                }
            }
		}

		return textWidth;
	}

	public final int getContentHeight() {
		int textHeight = 0;

		if (textLayout != null) {
			textHeight = textLayout.height;
		}

		// With no layout only the margins 11 and 12 count, so the result is never negative from
		// text alone.
		return textHeight + getAttribute(11)
				+ getAttribute(12);
	}



	public void paintAt(int x, int y, boolean selected) {

		if (textLayout == null)
			return;

		// The colour key depends on two flags. Visible and selected gives 18, visible alone gives
		// 15, hidden and selected gives 20, and hidden alone gives 19.
		textLayout.draw((x + getAttribute(13)), y
				+ getAttribute(11), getAttribute(visible ? ( selected ? 18 : 15 )
				: ( selected ? 20 : 19 ) ), getAttribute(16));
	}

  public final boolean hasLayoutIndex()
  {
    return layoutIndex != -1;
  }


	public boolean handleKey(int action) {
        return false;
    }


	public final void setAttribute(int key, int value) {

		this.attributes = AttributeTable.writeAttribute(key, value,
				this.attributes, 1);
	}

	public final int getAttribute(int key) {

		// Local attributes fall back to the parent's defaults
		//
		if (!AttributeTable.hasAttribute(key, this.attributes)
				&& this.parent != null) {
			// A key set locally always wins; the parent is consulted only for missing keys, and
			// only when a parent exists.
			return AttributeTable.readAttribute(key, this.parent.defaults,
					1);
		} else {
			return AttributeTable.readAttribute(key, this.attributes,
					1);
		}

	}

	public final void initLayout(String text, int icon) {
		if (text == null) {
			text = "";
		}

		// Preserve the old layout
		//
		TextLayout oldLayout = this.textLayout;

		// Clear the object while working
		//
		this.textLayout = null;

		// Setup attributes for text drawing
		//
		int textWidth = getContentWidth();

		// Retrieve old layout
		//
		this.textLayout = oldLayout;

		// The width above was taken while textLayout was null, so it is the outer width and not
		// the old layout's. Subtracting the margins leaves the text area: 100 with margins 4 and 6
		// gives 90.
		textWidth -= (getAttribute(13) + getAttribute(14));

		int textFlags = 0;

		for (int i = 0; i < 9; i++) {
			// Attributes 0 through 8 are merged by bitwise OR into the single flag word that
			// TextLayout reads.
			textFlags |= getAttribute(i);
		}

		this.textLayout = new TextLayout(text, textWidth,
				getAttribute(9), textFlags, icon);
	}

    public final String getText()
    {
        // After initLayout the layout always exists, so null comes back only for a node made with
        // the empty constructor.
        if( textLayout != null )
        {
            return textLayout.text;
        }
        else
        {
            return null;
        }
    }

}
