import javax.microedition.lcdui.Graphics;

public final class TextLayout
{
    // Line break characters
    //
    private static final char[] separators = new char[]{ '\n',' ','-' };

    // Content geometry
    //
    public int                  iconId;
    private int                 iconWidth;
    private int                 iconOffset;
    private int                 contentWidth;
	public int                  width;
	public int                  height;
	public int                  lineCount;
    private int                 iconLineCount = 0;
	public String               text;

    // Multiline capability parameters
    //
    private boolean             isWrapped;
    private int                 lineMultiplier;
    
    // ----- Line layout data ------------------------------------------
    //    
    // The arrays grow by five entries when full
    //    
    private int[]               lineStarts = new int[5];
    private int[]               lineLengths = new int[5];
    
    
    // Attributes for the lines
    //    
	public int                  flags;
    public int                  font;


	public TextLayout(String input,int textWidth,int font,int flags,int icon)
	{
        this.flags = flags;
		this.font = font;

		// Set output mode
		//
		switch (this.flags & 3)
        {
          case 1:
              this.lineMultiplier = 2;
              break; 
          case 2:
              this.lineMultiplier = 3;
              break; 
          default:
              this.lineMultiplier = 1;
        }

        
        
        // If the icon is negative we will assume there is no icon,
        // setting everything to a vanilla state. 
        //
        // However if an icon is specified the layout will attempt to size
        // itself to the icon following the desired attributes.
        //
        if (icon >= 0)
        {
            this.iconId = icon;

            // The icon width includes a 5 pixel gap before the text; metric 1 is the height that
            // lines are shifted by or wrapped beside.
            this.iconWidth = Global.getIconMetric( icon,0 ) + 5;
            this.iconOffset = Global.getIconMetric( icon,1 );

        }
        else
        {
            this.iconId = -1;
            this.iconWidth = 0;
            this.iconOffset = 0;
        }

        // Determine layout state for using text wrapping around an icon
        //
        this.isWrapped = textWidth > this.iconWidth &&
                         ( this.flags & 0x80 ) == 128 &&
                         ( this.flags & 0x30 ) != 32;

		this.text = input != null ? input : "";

		layoutLines(textWidth);
	}

    /**
     * Rebuilds every line for the given limit. Empty text yields no lines, so the height equals
     * the icon offset. With two lines of height 10 and an icon offset of 25, the height is 25 when
     * wrapped and 45 otherwise.
     */
    private final void layoutLines( int limit )
    {
        // Clear the layout
        //
        lineCount = 0;
        iconLineCount = 0;
        
        // The content width is initially the icon width
        //
        contentWidth = iconWidth;
        
        // Widest line measured so far
        //
        int layoutWidth = 0;

        int len = text.length();

        // Current scan position in the text
        //
        int nextLineStart = 0;

        while (nextLineStart < len)
        {
            // Flag active while the line still sits beside the icon
            //
            boolean widthAdjust = isWrapped && Global.getLineHeight( font ) * lineCount < iconOffset;

            // Sets the desired width of the line
            //
            int lineWidth;

            if (widthAdjust)
            {
                lineWidth = limit - iconWidth;
                iconLineCount++;
            }
            else
            {
                lineWidth = limit;
            }

            // Number of words placed on the current line
            //
            int wordCount = 0;

            // The line start position
            //
            int lineStart = nextLineStart;

            // Final break position for the current line
            //
            int breakStart = len;

            while (nextLineStart < len)
            {
                // Find the end of the next word
                //
                int wordBreak = len;
                int pos = nextLineStart;

                while( pos < len )
                {
                    int i;

                    // Search within the delimiters for a match
                    //
                    for( i = 0; i < separators.length && text.charAt( pos ) != separators[i]; i++ ){}

                    // If there was no delimiter match search again
                    //
                    if( i >= separators.length ){ pos++; continue; }

                    wordBreak = pos;

                    // A hyphen stays on the current line
                    //
                    if( text.charAt( wordBreak ) == '-' ){ wordBreak++; }

                    break;
                }

                // Measure the current line up to the word end
                //
                if ( Global.measureText(font, text, lineStart,
                        wordBreak - lineStart) < lineWidth)
                {
                    // Reached only when the text up to the word end is strictly narrower than
                    // lineWidth; the break falls before trailing spaces, so they never count
                    // toward the line length.
                    breakStart = wordBreak;
                    nextLineStart = wordBreak;
                    wordCount++;

                    // Stop the line at an explicit newline
                    //
                    if( breakStart < len && text.charAt( breakStart ) == '\n' )
                    {
                        break;
                    }

                    // Skip spaces up to the next word
                    //
                    for( ; nextLineStart < len; nextLineStart++ )
                    {
                        int i;

                        for( i = 0; i < separators.length && text.charAt( nextLineStart ) != separators[i]; i++ ){}

                        // Only spaces are skipped; a hyphen or newline stops the skip, so it
                        // either starts the next word or ends the line.
                        if( i >= separators.length || text.charAt( nextLineStart ) == '-' || text.charAt( nextLineStart ) == '\n' )
                        {
                            break;
                        }
                    }

                    continue;
                }

                // A single word wider than the line is split by characters
                //
                if( wordCount == 0 )
                {
                    int i;

                    // Grows while one more character still fits; the line ends before the first
                    // character that would overflow, but holds at least one so the layout moves on.
                    for( i = lineStart; Global.measureText( font,text,lineStart, i - lineStart + 1 ) < lineWidth; i++ ){}

                    breakStart = Math.max( i, lineStart + 1 );
                    nextLineStart = breakStart;
                }

                break;
            }

            int totalLineWidth = Global.measureText(font, text, lineStart,
                    breakStart - lineStart);

            if (widthAdjust)
            {
                // contentWidth counts only the lines beside the icon and is used to centre the
                // icon block when drawing.
                contentWidth = Math.max(contentWidth, totalLineWidth + iconWidth);

                layoutWidth = Math.max(layoutWidth, totalLineWidth + iconWidth);
            }
            else
            {
                layoutWidth = Math.max(layoutWidth, totalLineWidth);
            }

            // The results must be stored back, because growAndSet may return a new array.
            this.lineStarts = growAndSet(lineStarts, lineCount, lineStart);
            this.lineLengths = growAndSet(lineLengths, lineCount, breakStart
                    - lineStart);

            // Increment the number of current lines
            //
            this.lineCount++;
                
            // A newline that ends a line is consumed here, so it is never part of a line's length.
            if (nextLineStart < len && text.charAt(nextLineStart) == '\n')
            {
                nextLineStart++;
            }
            
            try {
					Thread.sleep( 1 );
			} catch (InterruptedException e) { }

        }

        // Dynamic width follows the widest line, otherwise the limit
        //
        if( ( this.flags & 0x100 ) == 256 )
        {
            this.width = layoutWidth;
        }
        else
        {
            this.width = limit;
        }

        // Set the height of the layout depending on whether or not the text is
        // moving around the icon
        //        
        if( isWrapped )
        {
            // If wrapped, the text lines run beside the icon
            //
            height = Math.max( lineCount * Global.getLineHeight( font ),iconOffset );
            return;
        }

        // Without wrapping the text sits below the icon
        //
        height = lineCount * Global.getLineHeight( font ) + iconOffset;
        
    }

  
  // Static helper procedure for setting the layout array values
  //
  // @param base Base array which cannot be null
  // @param index Position in the array of the element to add
  // @param value The value to set in the element
  //
  private static int[] growAndSet(int[] base, int index, int value)
  {
      
        // The array grows by 5 entries; index may be at most base.length, since lines are added
        // one at a time.
        if (base.length <= index)
        {
            int[] grown = new int[base.length + 5];
            System.arraycopy(base, 0, grown, 0, base.length);
            base = grown;
        }
      
        base[index] = value;

        return base;

    }  

    // Draws the lines preserving graphics context from calling canvas
    //
    // @param x X offset to draw the current layout
    // @param y Y offset to draw the current layout
    // @param color Colour of the text
    // @param secondColor Second text colour
    // @param start The start line to render
    // @param stop The ending line to render
    // @param drawIcon Flag if the icon should yet be rendered
    //
	private void drawLines( int x,int y,int color,int secondColor,int start,int stop,boolean drawIcon )
    {
        // Set the font
        // 
        Global.setFont( font,lineMultiplier );       

        Global.setSlot( 0,color );       
        Global.setSlot( 1,secondColor );
        
        // Boundary enforcement for partial layouts
        //
        if( start < 0 )
        {
            start = 0;
        }
        
        if( stop > lineCount )
        {
            stop = lineCount;
        }
        
        // Icon position and anchor
        //
        int justifyXPos;
        int justifyAnchor;

        // Determine icon position and alignment mode
        //
        if (( flags & 0x30 ) == 32 )
        {
            justifyXPos = width / 2;
            justifyAnchor = Graphics.HCENTER | Graphics.TOP;
        }
        else
        {
            int iconMargin;

            if ((this.flags & 0xc) == 8)
            {
                // iconMargin centres the icon together with its lines; width 100 and contentWidth 60
                // give 20.
                iconMargin = (this.width - this.contentWidth) / 2;
            }
            else
            {
                iconMargin = 0;
            }
            
            if ((this.flags & 0x30) == 0)
            {
                justifyXPos = iconMargin;
                justifyAnchor = Graphics.LEFT | Graphics.TOP;
            }
            else
            {
                justifyXPos = this.width - iconMargin;
                justifyAnchor = Graphics.RIGHT | Graphics.TOP;
            }
            
        }

        // l2r is true only for horizontal mode 0 and decides which side of the text the icon
        // occupies.
        boolean l2r = ( flags & 0x30 ) == 0;

        // Position and anchor for lines beside the icon
        //
        int iconXPos = 0;
        int iconAnchor = 0;

        // Position and anchor for the remaining lines
        //
        int textXPos = 0;
        int textAnchor = 0;

        // Lines beside the icon are shifted by iconWidth away from it, while the other lines use
        // plain left, right or centre positions; mode 0xc leaves every position at 0.
        switch( flags & 0xc )
        {
            case 0:
                textAnchor = Graphics.LEFT | Graphics.TOP;
                textXPos = 0;
                iconAnchor = Graphics.LEFT | Graphics.TOP;
                iconXPos = l2r ? iconWidth : 0;
                break;

            case 4:
                textAnchor = Graphics.RIGHT | Graphics.TOP;
                textXPos = width;
                iconAnchor = Graphics.RIGHT | Graphics.TOP;
                iconXPos = l2r ? width : width - iconWidth;
                break;

            case 8:
                textAnchor = Graphics.HCENTER | Graphics.TOP;
                textXPos = width / 2;

                if( l2r )
                {
                    iconAnchor = Graphics.LEFT | Graphics.TOP;
                    iconXPos = ( width - contentWidth ) / 2 + iconWidth;
                    break;
                }

                iconAnchor = Graphics.RIGHT | Graphics.TOP;
                iconXPos = width - ( width - contentWidth ) / 2 - iconWidth;
                break;

            default:
                break;
        }
        
        // Render the icon if available
        //
        if(  drawIcon && iconId >= 0 )
        {
            Global.drawIcon( x + justifyXPos, y, justifyAnchor ,iconId );
        }
        
        // Normalize the text for the icon 
        //
        if( !isWrapped )
        {
            // Unwrapped text starts below the icon.
            y += iconOffset;
        }

        // p starts at start times the line height, so a partial range keeps each line's offset
        // from the full layout.
        for( int i = start,p = start * Global.getLineHeight( font );i < stop;i++,p += Global.getLineHeight( font ) )
        {
          // Only the first iconLineCount lines use the icon-adjusted position.
          if( i < iconLineCount )
          {
              Global.drawText( text, lineStarts[i], lineLengths[i], x + iconXPos, y + p,iconAnchor);
          }
          else
          {
              Global.drawText( text, lineStarts[i], lineLengths[i], x + textXPos, y + p,textAnchor);
          }
        
        }
        
    }

	public final void draw(int x,int y,int color,int secondColor)
	{
		this.drawLines(x,y,color,secondColor,0,this.lineCount,true);
	}
    
}
