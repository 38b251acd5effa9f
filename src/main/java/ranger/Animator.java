package ranger;

import javax.microedition.lcdui.Graphics;

import app.sprite.AnimatedSprite;
import app.sprite.TileSheet;

/**
 * Plays animations of a TileSheet through an AnimatedSprite: holds each step for its duration
 * from elapsed, loops or holds the last step, and keeps the attack's hitType.
 */
public final class Animator {
   final TileSheet sheet;
   public final Sprite sprite;
   // the time the current step started; moving it forward holds the step longer
   public long elapsed;
   // 1..3 from a kind-3 marker (param 1..3) of the animation playing, 0 when none was reached
   public int hitType;
   // the animation playing
   private int anim;

   public Animator(TileSheet sheet, int anim, int flip) {
      this.sheet = sheet;
      this.sprite = new Sprite(sheet);
      this.sprite.flip = (byte)flip;
      // restart is set because anim starts at 0, which would otherwise match and skip the setup.
      this.setAction(anim, true, true);
   }

   /**
    * Starts anim from step 0 when restart is set or another animation is playing; otherwise the
    * animation goes on. loop makes the last step wrap to step 0 (counting sprite.loopCount), else
    * the last step is held.
    */
   public void setAction(int anim, boolean restart, boolean loop) {
      if(restart || anim != this.anim) {
         this.anim = anim;
         this.sprite.setAnimation(anim);
         this.sprite.loopCount = 0;
         this.hitType = 0;
         this.elapsed = System.currentTimeMillis();
      }

      // Applied on every call, also when the animation goes on.
      this.sprite.setLoopStart(loop ? 0 : -1);
   }

   // 0 none, 1 mirrors x, 2 mirrors y, 3 both
   public void setFlip(int flip) {
      this.sprite.flip = (byte)flip;
   }

   // draws the current frame with its origin at (x, y)
   public void paint(Graphics g, int x, int y) {
      this.sprite.paint(g, x, y);
   }

   /**
    * Moves to the next step once duration * speed * 100 ms have passed since elapsed.
    */
   public void update() {
      int step = this.sprite.getFrameStep();
      // The duration column of the step: with first step 10 and step 2 it reads frameTable[49].
      int duration = this.sheet.frameTable[((this.sheet.animRanges[this.anim << 1] + step) << 2) + 1];
      // Duration 2 at speed 1 holds the step for just over 200 ms.
      if(System.currentTimeMillis() - this.elapsed <= duration * this.sprite.speed * 100) {
         return;
      }

      int loops = this.sprite.loopCount;
      this.sprite.updateFrame();
      // elapsed moves only when the step or loop changed, so a held last step does not restart
      // timing.
      if(this.sprite.getFrameStep() != step || this.sprite.loopCount != loops) {
         this.elapsed = System.currentTimeMillis();
         // hitType is only raised on entering a step; it stays until the animation restarts.
         if(this.sprite.hasDamage && this.sprite.damageLow >= 1 && this.sprite.damageLow <= 3) {
            this.hitType = this.sprite.damageLow;
         }
      }
   }

   /**
    * The AnimatedSprite of an Animator: stores the flip and the origin paint is given.
    */
   public static final class Sprite extends AnimatedSprite {
      private byte flip;
      private int posX;
      private int posY;

      Sprite(TileSheet sheet) {
         super(sheet);
      }

      protected byte getFlip() {
         return this.flip;
      }

      protected void setPosX(int x) {
         this.posX = x;
      }

      protected void setPosY(int y) {
         this.posY = y;
      }

      protected int getPosX() {
         return this.posX;
      }

      protected int getPosY() {
         return this.posY;
      }

      // the entered step's offset (dx, dy) is not applied
      protected void setPosition(int x, int y) {
      }
   }
}
