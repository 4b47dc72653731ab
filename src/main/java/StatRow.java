/*
 * Shows one row of a stat allocation screen and handles the keys that spend or refund points.
 * Every StatRow shares one static set of working values: attack, defense, and three left and right
 * slot values. These are loaded from GameData when the class is first used and again by restore in
 * each constructor, and are written back only by commit. A shared cursor from 0 to 7 picks which
 * value the keys change. paintAt matches its label against strings 47 to 50 to choose which pair
 * of values it draws as six pips each.
 */
import javax.microedition.lcdui.Graphics;

public final class StatRow extends LayoutNode
{
  
  /**
   * Working copies start from GameData when the class is first used; edits stay here until commit.
   */
  private static byte  attackLevel    = GameData.attackLevel; 
  private static byte  defenseLevel   = GameData.defenseLevel;
  /**
   * Each slot array holds three working values, indexed 0 to 2, that mirror GameData's slot
   * arrays.
   */
  private static byte[] leftSlots;
  private static byte[] rightSlots;
  
  /**
   * Even cursor values pick the upper value of a pair and odd values the lower: 0 attack, 1
   * defense, 2 and 3 slot pair 0, 4 and 5 pair 1, 6 and 7 pair 2.
   */
  public static byte   cursor         = 0;
  
  static
  {
    
    // The values are copied one element at a time into new arrays, so editing these arrays does
    // not change GameData's arrays.
    rightSlots = new byte[3];
    rightSlots[0] = GameData.rightSlots[0];
    rightSlots[1] = GameData.rightSlots[1];
    rightSlots[2] = GameData.rightSlots[2];
    
    leftSlots = new byte[3];
    leftSlots[0] = GameData.leftSlots[0];
    leftSlots[1] = GameData.leftSlots[1];
    leftSlots[2] = GameData.leftSlots[2];    
  }

  private int                         iconId;
  private String                      label;
  
  /**
   * Overwrites the working values with the committed ones, discarding any edits that were not
   * committed.
   */
  private static void restore()
  {
    attackLevel     = GameData.attackLevel;
    defenseLevel    = GameData.defenseLevel;    
    rightSlots[0] = GameData.rightSlots[0];
    rightSlots[1] = GameData.rightSlots[1];
    rightSlots[2] = GameData.rightSlots[2];
    
    leftSlots[0] = GameData.leftSlots[0];
    leftSlots[1] = GameData.leftSlots[1];
    leftSlots[2] = GameData.leftSlots[2];    

  }

  
  /**
   * Once committed, the new values become the floor that decrements in handleKey compare against.
   */
  public static void commit()
  {
    GameData.attackLevel = attackLevel;
    GameData.defenseLevel = defenseLevel;
    
    GameData.leftSlots[0] = leftSlots[0];
    GameData.leftSlots[1] = leftSlots[1];
    GameData.leftSlots[2] = leftSlots[2];
    
    GameData.rightSlots[0] = rightSlots[0];
    GameData.rightSlots[1] = rightSlots[1];
    GameData.rightSlots[2] = rightSlots[2];        
  }
  
  public StatRow( String text,int iconId,AttributeTable defaults )
  {
    // Invoke super activating the layout
    //
    super( text,iconId,defaults,48 );

    // restore runs for every new row, so building a row reloads the shared working values that all
    // rows draw.
    restore();
    
    this.iconId = iconId;
    this.label  = text;

    // Stored in the local attributes, so later reads of key 7 ignore the parent's default.
    setAttribute( 7,0 );    
    
  }
  
 
  
  
  public final void paintAt( int x,int y,boolean selected )
  {
    
    // Get graphics context 
    //
    Graphics g = Global.getGraphics();

    
    Global.setFont( 19,3 );
    
    // The label width sizes the tab-shaped background piece and places the sprite after it.
    int labelWidth = Global.measureText( Global.getFont(),label,0,label.length() );
    int rowWidth = Global.panelWidth;
    int statHeight = 18;
    
    // Uses the wider of strings 53 and 54 plus 4; widths of 30 and 36 give 40. Column labels start
    // that far from the row's right edge.
    int statColumns = Global.measureText( Global.getFont(),Global.getString( 53 ),0,Global.getString( 53 ).length() ) > Global.measureText( Global.getFont(),Global.getString( 54 ),0,Global.getString( 54 ).length() ) ? 
    Global.measureText( Global.getFont(),Global.getString( 53 ),0,Global.getString( 53 ).length() ) + 4 : Global.measureText( Global.getFont(),Global.getString( 54 ),0,Global.getString( 54 ).length() ) + 4;
    
    if( selected  )
    {
      g.setColor( 0x535683 );
    }
    else
    {
        g.setColor( 0x333453 );
    }
    
    // Clear background
    //
    g.fillRect( x,y,labelWidth + 24 + 3,10 );
    // The second rectangle spans the full panel width from y + 8 and is 18 pixels tall, so it
    // overlaps the label tab by 2 pixels.
    g.fillRect( x,y + 8,rowWidth,statHeight );
    
    Global.drawSprite( labelWidth + 24 + 3,y ,selected ? 281 : 280);
    
    // Label text
    //
    if( iconId > -1 )
    {
      // With an icon, the label moves right to x position 27 to clear it; without one it sits at
      // 2.
      Global.drawSprite( x + 2,y + 2,iconId );
      Global.drawText( label,0,label.length(),24 + 3,y,Graphics.LEFT | Graphics.TOP );
      
    }
    else
    {
      Global.drawText( label,0,label.length(),2,y + 2,Graphics.LEFT | Graphics.TOP );    
    }

    // This one variable is reused for every pip drawn below.
    int statIcon = 0;
    
    // Render field slots
    //
    if( label == Global.getString( 47 ) )
    {
        // Six pips are placed 7 pixels apart from x 31. The upper value's pip sits at y + 12 and
        // the lower value's at y + 19.
        for( int i = 0;i < 6;i++ )
        {
            // Attack stats
            //
            if( cursor == 0 )
            {
                // Adding stat to attack
              
                // Stat filled
                //
                if( attackLevel >= i + 1 )
                {
                    // Pips under the committed level use 279, and pips added since the last commit
                    // use 278. With committed 2 and working 4, pips 0 and 1 give 279 and pips 2
                    // and 3 give 278.
                    statIcon = GameData.attackLevel < i + 1 ? 278 : 279;
                }
                else
                {
                    // Only the first empty pip (i equal to the working level) uses 276, and only
                    // while points remain; other empty pips use 277.
                    statIcon = i == attackLevel && GameData.pointsRemaining > 0  ? 276 : 277;
                }
            }
            else
            {
                
                // When the cursor is elsewhere, empty pips use 275 and no next-pip marker is
                // shown.
                statIcon = attackLevel >=  i + 1 ? GameData.attackLevel < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4,statIcon );
            
            //       
            // Defense Stats
            //
            if( cursor == 1 )
            {
                // Adding stat to defense
              
                // Stat filled
                //
                if( defenseLevel >= i + 1 )
                {
                    statIcon = GameData.defenseLevel < i + 1 ? 278 : 279;
                }
                else
                {
                    statIcon = i == defenseLevel && GameData.pointsRemaining > 0  ? 276 : 277;
                }
            }
            else
            {
                
                statIcon = defenseLevel >=  i + 1 ? GameData.defenseLevel < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4 + 5 + 2,statIcon );            
        }
        
        // This row draws labels 51 and 52 and returns early, so the shared labels 53 and 54 at the
        // end are not drawn over them.
        Global.drawText( Global.getString( 51 ),0,Global.getString( 51 ).length(),rowWidth - statColumns,y + 8,Graphics.LEFT | Graphics.TOP );
        Global.drawText( Global.getString( 52 ),0,Global.getString( 52 ).length(),rowWidth - statColumns,y + 26 - 2,Graphics.LEFT | Graphics.BOTTOM );
        
        return;
    }
    else if( label == Global.getString( 48 ) )
    {
        // Because == compares references, a row matches only if it was built with the same String
        // object that Global.getString returns.
        for( int i = 0;i < 6;i++ )
        {
            // Stat filled
            //
            if( cursor == 2 )
            {
                // Cursor 2 focuses leftSlots[0], and the pips follow the same rules as attack:
                // 279, 278, 276, 277 or 275.
                if( leftSlots[ 0 ] >= i + 1 )
                {
                    statIcon = GameData.leftSlots[ 0 ] < i + 1? 278 : 279;
                }
                else
                {
                    statIcon = i == leftSlots[0] && GameData.pointsRemaining > 0 ? 276 : 277;
                }
            }
            else
            {
                statIcon = leftSlots[ 0 ] >=  i + 1 ? GameData.leftSlots[ 0 ] < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4,statIcon );
            
            //       
            // Right slot
            //
            if( cursor == 3 )
            {
              
                // Stat filled
                //
                if( rightSlots[0] >= i + 1 )
                {
                    statIcon = GameData.rightSlots[0] < i + 1 ? 278 : 279;
                }
                else
                {
                    statIcon = i == rightSlots[0] && GameData.pointsRemaining > 0 ? 276 : 277;
                }
            }
            else
            {
                statIcon = rightSlots[0] >=  i + 1 ? GameData.rightSlots[0] < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4 + 5 + 2,statIcon );            
        }
    }
    else if( label == Global.getString( 49 ) )
    {
        // Slot pair 1 is focused by cursor 4 (left) and cursor 5 (right).
        for( int i = 0;i < 6;i++ )
        {
            // Stat filled
            //
            if( cursor == 4 )
            {
            
                if( leftSlots[1] >= i + 1 )
                {
                    statIcon = GameData.leftSlots[1] < i + 1 ? 278 : 279;
                }
                else
                {
                    statIcon = i == leftSlots[1] && GameData.pointsRemaining > 0 ? 276 : 277;
                }
            }
            else
            {
                statIcon = leftSlots[1] >=  i + 1 ? GameData.leftSlots[1] < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4,statIcon );
            
            //       
            // Right slot
            //
            if( cursor == 5 )
            {
              
                // Stat filled
                //
                if( rightSlots[1] >= i + 1 )
                {
                    statIcon = GameData.rightSlots[1] < i + 1 ? 278 : 279;
                }
                else
                {
                    statIcon = i == rightSlots[1] && GameData.pointsRemaining > 0 ? 276 : 277;
                }
            }
            else
            {
                statIcon = rightSlots[1] >=  i + 1 ? GameData.rightSlots[1] < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4 + 5 + 2,statIcon );            
        }      
    }
    else if( label == Global.getString( 50 ) )
    {
        // Slot pair 2 is focused by cursor 6 (left) and cursor 7 (right).
        for( int i = 0;i < 6;i++ )
        {
            // Stat filled
            //
            if( cursor == 6 )
            {
            
                if( leftSlots[2] >= i + 1 )
                {
                    statIcon = GameData.leftSlots[2] < i + 1 ? 278 : 279;
                }
                else
                {
                    statIcon = i == leftSlots[2] && GameData.pointsRemaining > 0 ? 276 : 277;
                }
            }
            else
            {
                statIcon = leftSlots[2] >=  i + 1 ? GameData.leftSlots[2] < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4,statIcon );
            
            //       
            // Right slot
            //
            if( cursor == 7 )
            {
              
                // Stat filled
                //
                if( rightSlots[2] >= i + 1 )
                {
                    statIcon = GameData.rightSlots[2] < i + 1 ? 278 : 279;
                }
                else
                {
                    statIcon = i == rightSlots[2] && GameData.pointsRemaining > 0 ? 276 : 277;
                }
            }
            else
            {
                statIcon = rightSlots[2] >=  i + 1 ? GameData.rightSlots[2] < i + 1 ? 278 : 279 : 275;
            }

            Global.drawSprite( 24 + 7 + i * 7,y + 8 + 4 + 5 + 2,statIcon );
            
        }          
    }
   
    
    // Column labels
    //
    Global.drawText( Global.getString( 53 ),0,Global.getString( 53 ).length(),rowWidth - statColumns,y + 8,Graphics.LEFT | Graphics.TOP );
    // The lower label is bottom-anchored at y + 24. A row whose label matches none of the strings
    // draws only its background, label and these labels.
    Global.drawText( Global.getString( 54 ),0,Global.getString( 54 ).length(),rowWidth - statColumns,y + 26 - 2,Graphics.LEFT | Graphics.BOTTOM );
    
  }

  public final boolean handleKey( int action )
  {
    switch( action )
    {
        case 15:
        case 7:
        case 5:
          // Commit the stats
          //
          commit();
          
          // Commits the working values to GameData and then reports the key as not handled.
          return false;

        case 1:
        case 12:
          // The pre-decrement runs before the assignment, so the cursor moves back by one but
          // never below 0.
          cursor = cursor > 0 ? --cursor : cursor;
          
          // Disable vertical navigation on selections  
          //
          if( ( cursor % 2 ) == 0 && cursor > 0 )
          {
              return true;
          }
          
          break;

        case 2:
        case 18:

            // Stops at 7. Landing on an odd value returns true, as from 0 to 1 or when held at 7;
            // moving from 1 to 2 returns false.
            cursor = cursor < 7 ? ++cursor : cursor;
            
            // Disable vertical navigation on selections  
            //
            if( ( cursor % 2 ) != 0 )
            {
                return true;
            }

            break;
            
        case 3:
        case 14:
            
          // A value can drop only while it is above its committed value, and each drop refunds one
          // point. With working 4 and committed 2, at most two refunds are possible.
          if( cursor == 0 && attackLevel > GameData.attackLevel )
          {
            attackLevel--;
            GameData.pointsRemaining++;            
          }
          else if( cursor == 1 && defenseLevel > GameData.defenseLevel )
          {
            defenseLevel--;
            GameData.pointsRemaining++;            
          } 
          else if( cursor == 2 && leftSlots[ 0 ] > GameData.leftSlots[ 0 ])
          {
            leftSlots[ 0 ]--;
            GameData.pointsRemaining++;            
          }

          else if( cursor == 3 && rightSlots[0] > GameData.rightSlots[0 ])
          {
            rightSlots[0]--;
            GameData.pointsRemaining++;            
          }
          else if( cursor == 4 && leftSlots[ 1 ] > GameData.leftSlots[ 1 ])
          {
            leftSlots[ 1 ]--;
            GameData.pointsRemaining++;            
          }
          else if( cursor == 5 && rightSlots[ 1 ] > GameData.rightSlots[ 1 ])
          {
            rightSlots[ 1 ]--;
            GameData.pointsRemaining++;            
          } 
          else if( cursor == 6 && leftSlots[ 2 ] > GameData.leftSlots[ 2 ])
          {
            leftSlots[ 2 ]--;
            GameData.pointsRemaining++;            
          }

          else if( cursor == 7 && rightSlots[ 2 ] > GameData.rightSlots[ 2 ])
          {
            rightSlots[ 2 ]--;
            GameData.pointsRemaining++;            
          }           
          
            break;

        case 4:
        case 16:
            
            // Raises the focused value by one only while points remain and the value is below 6,
            // spending one point.
            if( GameData.pointsRemaining > 0 )
            {
                if( cursor == 0 && attackLevel < 6  )
                {
                    attackLevel++;
                    GameData.pointsRemaining--;
                }
                else if( cursor == 1 && defenseLevel < 6 )
                {
                    defenseLevel++;
                    GameData.pointsRemaining--;
                }

                else if( cursor == 2 && leftSlots[ 0 ] < 6 )
                {
                    leftSlots[ 0 ]++;
                    GameData.pointsRemaining--;
                }

                else if( cursor == 3 && rightSlots[ 0 ] < 6 )
                {
                    rightSlots[ 0 ]++;
                    GameData.pointsRemaining--;
                }

                else if( cursor == 4 && leftSlots[ 1 ] < 6 )
                {
                    leftSlots[ 1 ]++;
                    GameData.pointsRemaining--;
                }

                else if( cursor == 5 && rightSlots[ 1 ] < 6 )
                {
                    rightSlots[ 1 ]++;
                    GameData.pointsRemaining--;
                }  
                else if( cursor == 6 && leftSlots[ 2 ] < 6 )
                {
                    leftSlots[ 2 ]++;
                    GameData.pointsRemaining--;
                }

                else if( cursor == 7 && rightSlots[ 2 ] < 6 )
                {
                    rightSlots[ 2]++;
                    GameData.pointsRemaining--;
                }                 
            }

          
            
            break;        
        
    }

    // Value changes and moves that cross pairs all report false.
    return false;

  }


  
}
