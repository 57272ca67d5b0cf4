/*
 * Breaks a text into lines that fit a fixed pixel width and works out how many lines fit on screen
 * and where they start. It then paints them under an optional title, with a scroll-arrow icon when
 * they don't all fit, and moves the visible window one line at a time. Each constructor picks the
 * fonts first, then calls wrapText, which fills lines and calls layoutLines to set topY,
 * visibleLines and scrollFlags. Later, scroll changes firstLine and scrollFlags, and paint reads
 * all of these to draw.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager
{
   //<editor-fold defaultstate="collapsed" desc="global">

   // configuration
   public Font bodyFont;
   public Font titleFont;
   public boolean twoColumn;
   public String title;
   /**
    * Wrapped lines without their break characters; paint draws lines[firstLine] through
    * lines[firstLine+visibleLines-1].
    */
   public String[] lines;

   // text layout
   public int topY;

   // scrolling variables
   public int scrollFlags; // bottom bit is up, 2nd is down
   /**
    * Index of the top drawn line; it starts at 0 and only scroll changes it.
    */
   public int firstLine;
   public int scrollOffset;

   public int visibleLines;
   //</editor-fold>

   public TextPager(String title, String text)
   {
      // The fonts must be set before wrapText, because it measures widths with bodyFont; this
      // constructor leaves twoColumn false.
      bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      this.title = title;
      wrapText(text);
   }

   public TextPager(String title, String text, boolean twoColumn)
   {
      bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
      this.twoColumn = twoColumn;
      this.title = title;
      wrapText(text);
   }

   // <editor-fold defaultstate="collapsed" desc="text management">
   public final void wrapText(String text)
   {
      // find points where the lines can wrap.
      Vector lines = new Vector();

      int length = text.length();

      int start = 0;
      int end = 0;

      // Empty text never enters the loop and yields zero lines.
      while (start < length)
      {
         int width = 0;
         // Measuring starts one past start, so each line's first character adds no width and can't
         // become a wrap point.
         int pos = start+1;

         while (true)
         {
            if (pos == length)
            {
               end = pos;
               break;
            }

            char c = text.charAt(pos);
            width += bodyFont.charWidth(c);

            // remember the last space as a wrap point
            if (c == ' ')
            {
               end = pos;
            }
            else
            {
               if (c == '\n')
               {
                  end = pos;
                  break;
               }

               // too wide: wrap at the last remembered space, once this line has one
               if (width>110 && end>start)
               {
                  break;
               }
            }

            ++pos;
         }

         lines.addElement(text.substring(start, end));

         // move on
         start = end + 1;
      }

      // read into a string array
      int lineCount = lines.size();
      this.lines = new String[lineCount];

      for (int i=0; i<lineCount; ++i)
      {
         this.lines[i] = (String)lines.elementAt(i);
      }

      layoutLines();
   }

   public final void layoutLines()
   {
      final int TEXT_TOP = 26;
      final int BOTTOM_MARGIN = 22;

      topY = TEXT_TOP;

      // With TEXT_TOP 26 this leaves 134 pixels of text area.
      int textHeight = 160-topY;
      int totalLinesHeight = lines.length * (bodyFont.getHeight()+1);

      if (totalLinesHeight>textHeight)
      {
         scrollFlags=2;

         // Example with a 12-pixel font: (134-22)/11-1 = 9 visible lines, and only scrolling down
         // is allowed at first.
         visibleLines = (textHeight-BOTTOM_MARGIN) / (bodyFont.getHeight()-1)-1;
      }
      else
      {
         visibleLines = lines.length;
         scrollFlags=0;
      }

      int linesHeight = visibleLines*bodyFont.getHeight();
      // Centres the block: 9 lines of 12 give 26+(134-108)/2 = 39, then 28 after the scroll shift
      // below.
      topY += (textHeight-linesHeight) / 2;

      if (scrollFlags==2)
      {
         topY-=11;
      }
   }
   // </editor-fold>

   // <editor-fold defaultstate="collapsed" desc="rendering">
   public final void paint(Graphics g)
   {
      GameCanvas.drawBackground(g);

      int y = topY;

      if (title!=null)
      {
         drawTitle(g, title);
      }

      g.setFont(bodyFont);
      g.setColor(0xffff00);

      for (int i=0; i<visibleLines; ++i)
      {
         if (!twoColumn)
         {
            g.drawString(lines[firstLine+i], 60, y-scrollOffset, Graphics.TOP|Graphics.HCENTER);
         }
         else
         {
            
            // In two-column mode every line must contain this separator: the label is drawn
            // left-aligned at x 10 and the rest right-aligned at x 110.
            int separatorIndex = lines[firstLine+i].indexOf("\001");

            String labelPart = lines[firstLine+i].substring(0, separatorIndex);
            String explanationPart = lines[firstLine+i].substring(separatorIndex+1);

            g.drawString(labelPart, 10, y, Graphics.TOP|Graphics.LEFT);
            g.drawString(explanationPart, 110, y, Graphics.TOP|Graphics.RIGHT);
         }
         
         y += bodyFont.getHeight();
      }
      
      // draw scroll arrow icon
      if (scrollFlags!=0)
      {
         int imgLen = 40;

         g.setClip(10, 138, imgLen, 22);

         // Shifts the image left by 40 pixels per flag value past 1, so the 40-pixel clip shows a
         // different part of the image for up-only, down-only and both.
         g.drawImage(ImageCache.getImage(3), 10-((scrollFlags-1)*imgLen), 127, Graphics.LEFT|Graphics.TOP);
      }

      GameCanvas.drawFooterLeft(g);
   }
   //</editor-fold>

   // <editor-fold defaultstate="collapsed" desc="input">
   
   public final boolean scroll(boolean up, boolean down)
   {
      if (scrollFlags==0)
      {
         return false;
      }

      // Up is checked first, so pressing both keys scrolls up. The method returns true only when
      // firstLine changed.
      if ((scrollFlags&1)!=0 && up)
      {
         --firstLine;

         if (firstLine==0)
         {
            scrollFlags=2;
         }
         else
         {
            scrollFlags|=2;
         }

         return true;
      }
      else if ((scrollFlags&2)!=0 && down)
      {
         ++firstLine;

         // Once the last line is showing, only up remains allowed.
         if ((firstLine+visibleLines)>=lines.length)
         {
            scrollFlags=1;
         }
         else
         {
            scrollFlags|=1;
         }

         return true;
      }

      return false;
   }
   //</editor-fold>

   // <editor-fold defaultstate="collapsed" desc="UI Elements">
   public final void drawTitle(Graphics g, String title)
   {
      g.setFont(titleFont);

      g.setColor(0xffff00);
      // Yellow title bar across the top; the title is then centred on it in black.
      g.fillRect(1,1,118, 22);

      g.setColor(0, 0, 0);

      g.drawString(title, 60, 4, Graphics.TOP|Graphics.HCENTER);
   }
}
//</editor-fold>
