package ranger;

import javax.microedition.lcdui.Graphics;

/**
 * Anything placed on a map: the player, enemies, items and gates. Position is the foot point; the
 * body is halfWidth by halfHeight around it. Type ids tell the kinds apart: 1-100 player,
 * 101-1000 enemies, 22001-23000 items, 23001-24000 gates.
 */
public abstract class Actor {
   protected MapScene scene;
   public int typeId;
   public int x;
   public int y;
   public int halfWidth;
   public int halfHeight;
   public boolean collidable;
   public int slotIndex;
   private int velocityX;
   private int velocityY;
   /**
    * Velocity is per second until initialize sets another base; the base divides, so it must not
    * be 0.
    */
   private int timeBase = 1000;
   protected int restX;
   protected int restY;
   // links of ActorList's used list
   Actor nextLink;
   Actor prevLink;

   protected Actor(MapScene scene) {
      this.scene = scene;
   }

   /**
    * Velocity is in pixels per timeBase milliseconds. owner, lifetime and flags are not used.
    */
   public void initialize(Object owner, int x, int y, int velocityX, int velocityY, int lifetime, int timeBase, int flags) {
      this.x = x;
      this.y = y;
      this.velocityX = velocityX;
      this.velocityY = velocityY;
      this.timeBase = timeBase;
      // Remainders reset so an earlier drift does not leak into the new placement.
      this.restX = 0;
      this.restY = 0;
      this.collidable = true;
   }

   // moves by the velocity; remainders carry over so slow drifts still move
   public void update(long time) {
      // With velocity 3, time 100 and base 1000, each update adds 300: there is no move until the
      // fourth, which moves 1 and keeps 200. Negative remainders keep their sign.
      this.restX += (int)(this.velocityX * time);
      this.restY += (int)(this.velocityY * time);
      this.x += this.restX / this.timeBase;
      this.y += this.restY / this.timeBase;
      this.restX %= this.timeBase;
      this.restY %= this.timeBase;
   }

   public abstract void paint(Graphics g, int cameraX, int cameraY);

   public final void setVelocity(int velocityX, int velocityY) {
      this.velocityX = velocityX;
      this.velocityY = velocityY;
   }

   public final void moveTo(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final boolean intersects(int x, int y, int width, int height) {
      // The body box is twice halfWidth by twice halfHeight, centred on the foot point.
      return DrawUtil.rectsIntersect(this.x - this.halfWidth, this.y - this.halfHeight, this.halfWidth << 1, this.halfHeight << 1, x, y, width, height);
   }

   public final boolean overlaps(int x, int y, int width, int height) {
      return DrawUtil.rectsOverlap(this.x - this.halfWidth, this.y - this.halfHeight, this.halfWidth << 1, this.halfHeight << 1, x, y, width, height);
   }

   // Keeps typeId and position: killUnit reads them after the release.
   public void recycle() {
      this.velocityX = 0;
      this.velocityY = 0;
      // No longer collidable until initialize runs again.
      this.collidable = false;
   }

   public final Actor next() {
      return this.nextLink;
   }

   public final boolean isPlayer() {
      return this.typeId > 0 && this.typeId <= 100;
   }

   public final boolean isEnemy() {
      return this.typeId > 100 && this.typeId <= 1000;
   }

   public final boolean isItem() {
      return this.typeId > 22000 && this.typeId <= 23000;
   }

   public final boolean isGate() {
      return this.typeId > 23000 && this.typeId <= 24000;
   }

   public final boolean isTrigger() {
      return this.typeId > 24000 && this.typeId <= 25000;
   }
}
