package ranger;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.sprite.TileSheet;

/**
 * Drawing, text layout, random number and rectangle helpers.
 */
public final class DrawUtil {
   // the game's font
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   // map piece flip code to Sprite transform, in the order AnimatedSprite decodes its clips
   public static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT90,
      Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270};
   private static final Random rng = new Random();

   private DrawUtil() {
   }

   // draws a region of image with its top-left at (x, y)
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y) {
      // Anchored at TOP | LEFT, so (x, y) is the top-left of the transformed region.
      g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   // draws the whole image transformed, placed by anchor
   public static void drawFrame(Graphics g, Image image, int x, int y, int anchor, int transform) {
      g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
   }

   /**
    * Draws text in outlineColor at every offset up to outlineWidth around (x, y), then in color
    * at (x, y); the colour stays color.
    */
   public static void drawOutlined(Graphics g, String text, int x, int y, int anchor, int outlineWidth, int color, int outlineColor) {
      g.setColor(outlineColor);
      // Draws (2w+1)² - 1 copies, 8 for width 1, so the cost grows with the square of the width.
      for(int dx = -outlineWidth; dx <= outlineWidth; ++dx) {
         for(int dy = -outlineWidth; dy <= outlineWidth; ++dy) {
            if(dx != 0 || dy != 0) {
               g.drawString(text, x + dx, y + dy, anchor);
            }
         }
      }

      // The fill goes last so it lies on top of the outline.
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Draws text in the current colour, broken at '\n' and after charsPerLine characters; line i
    * has its top at y + i * GameCanvas.lineHeight and each character a cell charWidth wide,
    * lines placed by the anchor's LEFT, HCENTER or RIGHT. Returns the line count.
    */
   public static int drawWrapped(Graphics g, String text, int x, int y, int anchor, int charWidth, int charsPerLine) {
      return layout(g, text, x, y, anchor, charWidth, charsPerLine);
   }

   // the line count drawWrapped gives: a final '\n' starts no line, "" has none
   public static int countLines(String text, int charWidth, int charsPerLine) {
      return layout(null, text, 0, 0, 0, charWidth, charsPerLine);
   }

   // splits text into lines, drawing them when g is set
   private static int layout(Graphics g, String text, int x, int y, int anchor, int charWidth, int charsPerLine) {
      int count = 0;
      int start = 0;
      int length = text.length();

      // Empty text gives 0 lines.
      while(start < length) {
         int end = text.indexOf('\n', start);
         if(end < 0) {
            end = length;
         }

         // a segment between breaks gives at least one line, more when it is longer than a line
         do {
            // charsPerLine of 0 or less means no limit; with 3, "abcdefg" breaks into abc, def and
            // g.
            int lineEnd = charsPerLine > 0 ? Math.min(end, start + charsPerLine) : end;
            if(g != null) {
               int left = x;
               if((anchor & Graphics.HCENTER) != 0) {
                  left = x - (lineEnd - start) * charWidth / 2;
               } else if((anchor & Graphics.RIGHT) != 0) {
                  left = x - (lineEnd - start) * charWidth;
               }

               for(int i = start; i < lineEnd; ++i) {
                  // Each character is centred in its cell, so glyph widths do not shift the grid.
                  g.drawChar(text.charAt(i), left + (i - start) * charWidth + charWidth / 2, y + count * GameCanvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
               }
            }

            // An empty segment, as between two '\n', still counts one line.
            ++count;
            start = lineEnd;
         } while(start < end);

         // Skips the '\n'; after the last segment this passes length and ends the loop.
         start = end + 1;
      }

      return count;
   }

   /**
    * Draws value in decimal with the digits' animations (digit d is animation firstAnim + d),
    * each advancing by its step-0 frame's width; y is the top, x placed by the anchor's LEFT,
    * HCENTER or RIGHT. digits is left on the last digit's animation.
    */
   public static void drawNumber(Graphics g, Animator digits, int firstAnim, int value, int x, int y, int anchor) {
      // Only the magnitude is drawn; a sign is not.
      String text = String.valueOf(Math.abs(value));
      int total = 0;
      for(int i = 0; i < text.length(); ++i) {
         total += digitWidth(digits.sheet, firstAnim + text.charAt(i) - '0');
      }

      int left = x;
      if((anchor & Graphics.HCENTER) != 0) {
         left = x - total / 2;
      } else if((anchor & Graphics.RIGHT) != 0) {
         left = x - total;
      }

      for(int i = 0; i < text.length(); ++i) {
         int anim = firstAnim + text.charAt(i) - '0';
         // Restarted per digit so each digit draws step 0, the frame digitWidth measured.
         digits.setAction(anim, true, true);
         digits.paint(g, left, y);
         left += digitWidth(digits.sheet, anim);
      }
   }

   // right edge, from x 0, of the drawn items in the frame of the animation's step 0
   private static int digitWidth(TileSheet sheet, int anim) {
      // The first column of the animation's first step is its frame id.
      int frame = sheet.frameTable[sheet.animRanges[anim << 1] << 2];
      int width = 0;
      for(int pos = sheet.frameRanges[frame << 1]; pos < sheet.frameRanges[(frame << 1) + 1]; pos += 4) {
         int index = sheet.frameItems[pos];
         int right = sheet.frameItems[pos + 1];
         // Only the low byte of the type is read, sign-extended.
         int type = (byte)sheet.frameItems[pos + 3];
         if((type & 1) == 0) {
            // quarter-turn transform codes 3, 5, 6 and 7 lay the clip's height across
            int code = ((type & 0xc0) >> 4) + ((type & 6) >> 1);
            // Offset 2 is the clip's width and 3 its height; type 0x46 gives code 4 + 3 = 7, so
            // the height is used.
            right += sheet.clips[(index << 2) + (code == 3 || code >= 5 ? 3 : 2)];
         } else if(type == 1 || type == 3) {
            right += sheet.arcs[index * 5];
         } else if(type == 5) {
            // A line runs from x to its end x; the wider of the two plus one pixel counts.
            right = Math.max(right, sheet.lines[index * 3]) + 1;
         } else if(type == 7 || type == 9) {
            right += sheet.rects[index * 3];
         } else {
            continue;
         }

         width = Math.max(width, right);
      }

      return width;
   }

   // a random number from min to max, both included
   public static int random(int min, int max) {
      // A max below min makes nextInt throw; random(1, 3) gives 1, 2 or 3.
      return min + rng.nextInt(max - min + 1);
   }

   // whether the rectangles (x, y, width, height) share an area; touching edges do not count
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // A rectangle 0..10 wide and one starting at 10 only touch: 10 < 10 is false.
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   // the same test as rectsOverlap, used for obstacles
   public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2);
   }
}
