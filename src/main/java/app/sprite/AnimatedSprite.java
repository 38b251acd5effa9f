/*
 * Plays frame animations from a shared TileSheet. setAnimation picks an animation and rewinds it,
 * updateFrame advances its steps by elapsed time, and paint draws the current frame. Each frame is
 * a run of items in sheet.frameItems, four shorts each (index, x, y, type), and sheet.frameRanges
 * gives each frame's half-open [start, end) span. The type decides whether an item is an image
 * clip, arc, line, rectangle, marker or hit box. Subclasses supply the flip code and store the
 * position. Marker items refresh the public effect fields each time a new step starts.
 */
package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import ranger.DrawUtil;

/**
 * The sheet is only read here; all per-instance animation state lives in the fields below.
 */
public abstract class AnimatedSprite {
   private TileSheet sheet;
   private int animIndex;
   /**
    * Zero-based step within the current animation, counted from the animation's first entry in
    * sheet.frameTable.
    */
   private int frameStep;
   /**
    * Number of steps in the current animation, derived from its inclusive range in
    * sheet.animRanges.
    */
   private int frameCount;
   /**
    * Step to jump back to after the last one; a negative value holds the last frame instead of
    * looping.
    */
   private int loopStart;
   /**
    * Frame id read from frameTable; it selects the item span in frameRanges that paint, the
    * hit-box methods and the marker scan all walk.
    */
   private int currentFrame;
   /**
    * Reused by getHitBox for every result, so a returned box is overwritten by the next call.
    */
   private int[] hitBox = new int[4];
   /**
    * Millisecond time of the last step change; starting at 0 makes the first updateFrame call
    * advance at once.
    */
   private long lastFrameTime;
   /**
    * Multiplies every frame's duration, so 2 plays at half speed; 0 lets any call that comes a
    * millisecond or more after the last step advance.
    */
   public int speed = 1;
   /**
    * Raised on every wrap back to loopStart and never reset here, so callers can tell that the
    * animation has played through at least once.
    */
   public int loopCount;
   /**
    * Effect flags and the values below are set from the marker items of the current step and are
    * cleared whenever the step advances.
    */
   public boolean hasSlow;
   public boolean hasFade;
   public boolean hasEffect;
   public boolean hasDamage;
   public boolean hasBurst;
   public boolean hasShield;
   public boolean hasStun;
   public boolean hasFreeze;
   public boolean hasPoison;
   public int slowAmount;
   public int fadeR;
   public int fadeG;
   public int damageLow;
   public int damageHigh;
   public int burstSize;
   public int shieldTime;
   public int stunTime;
   /**
    * Set by kind-7 markers together with poisonAmount; kind-6 markers only set hasFreeze.
    */
   public int freezeMin;
   public int poisonAmount;

   /**
    * No animation is chosen here; until setAnimation runs, animIndex, frameStep and currentFrame
    * stay 0 and frameCount stays 0.
    */
   public AnimatedSprite(TileSheet sheet) {
      this.sheet = sheet;
   }

   /**
    * animRanges holds the inclusive first and last frameTable entries of each animation, two per
    * animation. For example, a range of [8, 11] gives 4 steps. Rewinds to step 0 but leaves
    * loopCount and lastFrameTime as they are.
    */
   public final void setAnimation(int animIndex) {
      this.animIndex = animIndex;
      int rangeIndex = animIndex << 1;
      this.frameCount = this.sheet.animRanges[rangeIndex + 1] - this.sheet.animRanges[rangeIndex] + 1;
      this.setFrameStep(0);
   }

   public final int getAnimIndex() {
      return this.animIndex;
   }

   public final int getFrameStep() {
      return this.frameStep;
   }

   /**
    * Nothing checks frameStep against frameCount. frameTable holds four shorts per entry: frame
    * id, duration, x offset, y offset. For example, with an animation starting at entry 8, step 2
    * reads frameTable[40].
    */
   public final void setFrameStep(int frameStep) {
      this.frameStep = frameStep;
      int frameIndex = this.sheet.animRanges[this.animIndex << 1] + frameStep;
      this.currentFrame = this.sheet.frameTable[frameIndex << 2];
   }

   public final void setLoopStart(int loopStart) {
      this.loopStart = loopStart;
   }

   // counts the hit boxes (item type 15) of the current frame
   public final int countHitBoxes() {
      // Each item takes four shorts, so pos skips index, x and y and then tests the type in the
      // fourth short.
      int count = 0;
      int pos = this.sheet.frameRanges[this.currentFrame << 1];
      short end = this.sheet.frameRanges[(this.currentFrame << 1) + 1];

      while(pos < end) {
         pos += 3;
         if((byte)this.sheet.frameItems[pos++] == 15) {
            count++;
         }
      }

      return count;
   }

   // returns x, y, width and height of the given hit box, mirrored by the current flip
   public final int[] getHitBox(int index) {
      // index is zero-based and counts only type-15 items; other items are skipped. The result is
      // null when the frame has fewer boxes than index + 1.
      int found = -1;
      int pos = this.sheet.frameRanges[this.currentFrame << 1];
      short end = this.sheet.frameRanges[(this.currentFrame << 1) + 1];

      while(pos < end) {
         short boxIndex = this.sheet.frameItems[pos++];
         int boxX = this.sheet.frameItems[pos++];
         int boxY = this.sheet.frameItems[pos++];
         if((byte)this.sheet.frameItems[pos++] == 15 && ++found == index) {
            // boxSizes holds one width and height pair per box index.
            int sizeIndex = boxIndex << 1;
            this.hitBox[2] = this.sheet.boxSizes[sizeIndex];
            this.hitBox[3] = this.sheet.boxSizes[sizeIndex + 1];
            byte flip;
            // Mirroring reflects the box about the sprite origin. For example, x 4 with width 10
            // covers 4..14, and under flip 1 it becomes x -14, covering -14..-4.
            if((flip = this.getFlip()) == 1) {
               boxX = -boxX - this.hitBox[2];
            } else if(flip == 2) {
               boxY = -boxY - this.hitBox[3];
            } else if(flip == 3) {
               boxX = -boxX - this.hitBox[2];
               boxY = -boxY - this.hitBox[3];
            }

            // The returned array is the shared hitBox, so a caller must read it before the next
            // call.
            this.hitBox[0] = boxX;
            this.hitBox[1] = boxY;
            return this.hitBox;
         }
      }

      return null;
   }

   /**
    * A step lasts frameTable duration × speed × 100 ms, and elapsed time must exceed it. For
    * example, duration 3 at speed 2 waits more than 600 ms.
    */
   public final void updateFrame() {
      int frameIndex = this.sheet.animRanges[this.animIndex << 1] + this.frameStep;
      if(System.currentTimeMillis() - this.lastFrameTime > this.sheet.frameTable[(frameIndex << 2) + 1] * this.speed * 100) {
         // The timestamp is renewed even when the last frame is being held, so the hold is
         // re-tested one full duration later.
         this.lastFrameTime = System.currentTimeMillis();
         // On the last step, a negative loopStart keeps the frame as it is. Otherwise frameStep is
         // set one below loopStart so that the +1 below lands on it: loopStart 2 gives 1 and then
         // 2.
         if(this.frameStep >= this.frameCount - 1) {
            if(this.loopStart < 0) {
               return;
            }

            this.frameStep = this.loopStart - 1;
            ++this.loopCount;
         }

         // setFrameStep must run first so that currentFrame and the offsets below refer to the new
         // step, not the old one.
         this.setFrameStep(this.frameStep + 1);
         int nextIndex = this.sheet.animRanges[this.animIndex << 1] + this.frameStep;
         short offsetX = this.sheet.frameTable[(nextIndex << 2) + 2];
         short offsetY = this.sheet.frameTable[(nextIndex << 2) + 3];
         // The new frame's offsets go to setPosition; x is negated only under flip 1 and y only
         // under flip 2.
         this.setPosition(this.getFlip() == 1?-offsetX:offsetX, this.getFlip() == 2?-offsetY:offsetY);
         // All effect state is cleared so that each step reports only the markers of its own
         // frame.
         this.hasSlow = false;
         this.hasFade = false;
         this.hasEffect = false;
         this.hasDamage = false;
         this.hasBurst = false;
         this.hasShield = false;
         this.hasStun = false;
         this.hasFreeze = false;
         this.hasPoison = false;
         this.slowAmount = 0;
         this.fadeR = 0;
         this.fadeG = 0;
         this.damageLow = 0;
         this.damageHigh = 0;
         this.burstSize = 0;
         this.shieldTime = 0;
         this.stunTime = 0;
         this.freezeMin = 0;
         this.poisonAmount = 0;
         int pos = this.sheet.frameRanges[this.currentFrame << 1];
         short end = this.sheet.frameRanges[(this.currentFrame << 1) + 1];

         while(pos < end) {
            short markerIndex = this.sheet.frameItems[pos++];
            pos++;
            pos++;
            // only marker items (type 13) are read here
            if((byte)this.sheet.frameItems[pos++] != 13) {
               continue;
            }

            // Markers hold five ints each and only the fifth is read. Its low 24 bits pack kind in
            // the top byte, param in the middle byte and extra in the low byte. For example,
            // 0x030205 gives kind 3, param 2, extra 5, so damage is 2 to 5. When a frame has
            // several markers of one kind, the last one wins.
            int marker = this.sheet.markers[markerIndex * 5 + 4] & 0xffffff;
            int kind = marker >> 16;
            int param = (marker & 0xffff) >> 8;
            int extra = marker & 0xff;
            switch(kind) {
            case 1:
               this.hasFade = true;
               this.fadeR = param;
               this.fadeG = extra;
               break;
            case 2:
               this.hasSlow = true;
               this.slowAmount = param;
               break;
            case 3:
               this.hasEffect = true;
               // A param of 9 or 10 sets only hasEffect, with neither damage nor burst.
               if(param < 9) {
                  this.hasDamage = true;
                  this.damageLow = param;
                  this.damageHigh = extra;
               } else if(param > 10) {
                  this.hasBurst = true;
                  this.burstSize = param;
               }
               break;
            case 4:
               this.hasShield = true;
               this.shieldTime = param;
               break;
            case 5:
               this.hasStun = true;
               this.stunTime = param;
               break;
            case 6:
               this.hasFreeze = true;
               break;
            case 7:
               this.hasPoison = true;
               this.freezeMin = param;
               this.poisonAmount = extra;
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The position is stored through setPosX/setPosY and read back for every item, so each item
    * lands at its own offset plus that position. Type 11 is skipped, even types are image clips,
    * and odd types 1, 3, 5, 7 and 9 are shapes. Other odd types, such as markers (13) and hit
    * boxes (15), draw nothing.
    */
   public final void paint(Graphics graphics, int x, int y) {
      this.setPosX(x);
      this.setPosY(y);
      int pos = this.sheet.frameRanges[this.currentFrame << 1];
      short end = this.sheet.frameRanges[(this.currentFrame << 1) + 1];

      while(pos < end) {
         short index = this.sheet.frameItems[pos++];
         short itemX = this.sheet.frameItems[pos++];
         short itemY = this.sheet.frameItems[pos++];
         byte type = (byte)this.sheet.frameItems[pos++];
         if(type != 11) {
            if((type & 1) == 0) {
               // image clip: layer and transform are packed into the type byte
               byte layer = (byte)((type & 0x38) >> 3);
               // Bits 3–5 give layer 0–7. Bits 6–7 contribute 4 or 8 and bits 1–2 contribute 0–3
               // to the transform code. For example, type 0x4A gives layer 1 and code 5, which is
               // TRANS_ROT270. Codes above 7 match no case and stay TRANS_NONE.
               byte transformCode = (byte)(((type & 0xc0) >> 4) + ((type & 6) >> 1));
               // Clips hold four shorts each: x, y, width and height within the layer's atlas
               // image.
               int clipIndex = index << 2;
               short clipX = this.sheet.clips[clipIndex++];
               short clipY = this.sheet.clips[clipIndex++];
               short clipW = this.sheet.clips[clipIndex++];
               short clipH = this.sheet.clips[clipIndex];
               byte flip = this.getFlip();
               int drawX = itemX;
               int drawY = itemY;
               int transform = Sprite.TRANS_NONE;
               switch(transformCode) {
               case 0:
                  transform = Sprite.TRANS_NONE;
                  break;
               case 1:
                  transform = Sprite.TRANS_MIRROR;
                  break;
               case 2:
                  transform = Sprite.TRANS_MIRROR_ROT180;
                  break;
               case 3:
                  transform = Sprite.TRANS_ROT90;
                  // A quarter turn swaps width and height, so the origin moves by half their
                  // difference to keep the clip's centre in place. For example, a 20×10 clip gets
                  // drawX +5 and drawY −5.
                  drawX = drawX + clipW / 2 - clipH / 2;
                  drawY = drawY + clipH / 2 - clipW / 2;
                  break;
               case 4:
                  transform = Sprite.TRANS_ROT180;
                  break;
               case 5:
                  transform = Sprite.TRANS_ROT270;
                  drawX = drawX + clipW / 2 - clipH / 2;
                  drawY = drawY + clipH / 2 - clipW / 2;
                  break;
               case 6:
                  transform = Sprite.TRANS_MIRROR_ROT90;
                  drawX = drawX + clipW / 2 - clipH / 2;
                  drawY = drawY + clipH / 2 - clipW / 2;
                  break;
               case 7:
                  transform = Sprite.TRANS_MIRROR_ROT270;
                  drawX = drawX + clipW / 2 - clipH / 2;
                  drawY = drawY + clipH / 2 - clipW / 2;
                  break;
               default:
                  break;
               }

               // Flip 1 combines a mirror with the clip's transform and reflects x about the
               // origin by the drawn width, which is clipH after a quarter turn. Flips 2 and 3 do
               // not change clips.
               if(flip == 1) {
                  switch(transformCode) {
                  case 0:
                     transform = Sprite.TRANS_MIRROR;
                     drawX = -drawX - clipW;
                     break;
                  case 1:
                     transform = Sprite.TRANS_NONE;
                     drawX = -drawX - clipW;
                     break;
                  case 2:
                     transform = Sprite.TRANS_ROT180;
                     drawX = -drawX - clipW;
                     break;
                  case 3:
                     transform = Sprite.TRANS_MIRROR_ROT270;
                     drawX = -drawX - clipH;
                     break;
                  case 4:
                     transform = Sprite.TRANS_MIRROR_ROT180;
                     drawX = -drawX - clipW;
                     break;
                  case 5:
                     transform = Sprite.TRANS_MIRROR_ROT90;
                     drawX = -drawX - clipH;
                     break;
                  case 6:
                     transform = Sprite.TRANS_ROT270;
                     drawX = -drawX - clipH;
                     break;
                  case 7:
                     transform = Sprite.TRANS_ROT90;
                     drawX = -drawX - clipH;
                     break;
                  default:
                     break;
                  }
               }

               int screenX = drawX + this.getPosX();
               int screenY = drawY + this.getPosY();
               // With split images, each layer holds one image per clip, indexed from
               // clipBase[layer] and drawn whole from (0, 0). Otherwise each layer is one atlas,
               // and the clip rectangle is cut from it.
               if(this.sheet.splitImages) {
                  DrawUtil.drawRegion(graphics, ((Image[][])this.sheet.images.elementAt(layer))[index - this.sheet.clipBase[layer]][0], 0, 0, clipW, clipH, transform, screenX, screenY);
               } else {
                  DrawUtil.drawRegion(graphics, ((Image[])this.sheet.images.elementAt(layer))[0], clipX, clipY, clipW, clipH, transform, screenX, screenY);
               }
            } else if(type == 1 || type == 3) {
               // Arcs hold five ints each: width, height, start angle, arc angle and colour. Type
               // 3 fills the arc and type 1 outlines it.
               int arcIndex = index * 5;
               int arcW = this.sheet.arcs[arcIndex];
               int arcH = this.sheet.arcs[arcIndex + 1];
               int startAngle = this.sheet.arcs[arcIndex + 2];
               int arcAngle = this.sheet.arcs[arcIndex + 3];
               int color = this.sheet.arcs[arcIndex + 4];
               boolean filled = type == 3;
               int arcX = itemX;
               int arcY = itemY;
               byte flip;
               if((flip = this.getFlip()) == 1) {
                  arcX = -arcX - arcW;
               } else if(flip == 2) {
                  arcY = -arcY - arcH;
               } else if(flip == 3) {
                  arcX = -arcX - arcW;
                  arcY = -arcY - arcH;
               }

               int screenX = arcX + this.getPosX();
               int screenY = arcY + this.getPosY();
               graphics.setColor(color);
               if(filled) {
                  graphics.fillArc(screenX, screenY, arcW, arcH, startAngle, arcAngle);
               } else {
                  graphics.drawArc(screenX, screenY, arcW, arcH, startAngle, arcAngle);
               }
            } else if(type == 5) {
               // Lines hold an end point in the same local coordinates as the item's start, plus a
               // colour. Flipping negates the points without any width term, since a line has no
               // box to offset.
               int lineIndex = index * 3;
               int endX = this.sheet.lines[lineIndex];
               int endY = this.sheet.lines[lineIndex + 1];
               int color = this.sheet.lines[lineIndex + 2];
               int startX = itemX;
               int startY = itemY;
               byte flip;
               if((flip = this.getFlip()) == 1) {
                  startX = -startX;
                  endX = -endX;
               } else if(flip == 2) {
                  startY = -startY;
                  endY = -endY;
               } else if(flip == 3) {
                  startX = -startX;
                  endX = -endX;
                  startY = -startY;
                  endY = -endY;
               }

               int screenStartX = startX + this.getPosX();
               int screenEndX = endX + this.getPosX();
               int screenStartY = startY + this.getPosY();
               int screenEndY = endY + this.getPosY();
               graphics.setColor(color);
               graphics.drawLine(screenStartX, screenStartY, screenEndX, screenEndY);
            } else if(type == 7 || type == 9) {
               // Rectangles hold width, height and colour. Type 9 fills and type 7 outlines, and
               // flips reflect them like hit boxes.
               int rectIndex = index * 3;
               int rectW = this.sheet.rects[rectIndex];
               int rectH = this.sheet.rects[rectIndex + 1];
               int color = this.sheet.rects[rectIndex + 2];
               boolean filled = type == 9;
               int rectX = itemX;
               int rectY = itemY;
               byte flip;
               if((flip = this.getFlip()) == 1) {
                  rectX = -rectX - rectW;
               } else if(flip == 2) {
                  rectY = -rectY - rectH;
               } else if(flip == 3) {
                  rectX = -rectX - rectW;
                  rectY = -rectY - rectH;
               }

               int screenX = rectX + this.getPosX();
               int screenY = rectY + this.getPosY();
               graphics.setColor(color);
               if(filled) {
                  graphics.fillRect(screenX, screenY, rectW, rectH);
               } else {
                  graphics.drawRect(screenX, screenY, rectW, rectH);
               }
            }
         }
      }

   }

   /**
    * Read as 1 for a horizontal mirror, 2 for vertical and 3 for both; any other value leaves
    * drawing unmirrored.
    */
   protected abstract byte getFlip();

   /**
    * paint calls this and setPosY with the draw position and then reads it back through
    * getPosX/getPosY for each item.
    */
   protected abstract void setPosX(int x);

   protected abstract void setPosY(int y);

   protected abstract int getPosX();

   protected abstract int getPosY();

   /**
    * Receives the new frame's offsets from updateFrame each time the step advances.
    */
   protected abstract void setPosition(int x, int y);
}
