/*
 * Drives one map object of the three sorts told apart by isItem, isGate and isTrigger. place
 * resets it and builds its animation, update advances it and tests its sprite's hit boxes against
 * the hero, and paint draws it relative to the camera. An item on frameId 1 whose animation has
 * looped once spawns its drop group as new items and hands itself to releaseMapObject. An item
 * with a higher frameId drifts toward a nearby hero. On contact it applies its effectType to the
 * hero and game, posts a message to the game's ring buffer and releases itself.
 */
package ranger;

import javax.microedition.lcdui.Graphics;

public final class MapObject extends Actor {
   private GameCanvas game;
   public Animator animation;
   /**
    * Set to 1 by place. In setFrame, mode 1 and mode 2 pick the last flag passed to setAction, and
    * other values only record frameId.
    */
   private int mode;
   private int frame;
   public int kind;
   public int frameId;
   public MapLayer dropGroup;
   public FrameList link;
   /**
    * For items, an index into scene.dropGroups, where a negative value means no drops; for gates,
    * an index into scene.pathSprites.
    */
   private int value;
   public int spriteIndex;
   public int effectType;
   public int amount;
   /**
    * The hero must be closer than boundW horizontally and boundH vertically for a drop to drift.
    */
   private int boundW;
   private int boundH;
   private int driftSpeedX;
   private int driftSpeedY;

   public MapObject(GameCanvas game, MapScene scene) {
      super(scene);
      this.boundW = 80;
      this.boundH = 40;
      this.driftSpeedX = 38;
      this.driftSpeedY = 20;
      this.game = game;
   }

   /**
    * Callers set frameId, and for drops effectType and amount, before calling, since an item's
    * animation is built from the current frameId. A gate derives its frameId from kind instead:
    * kind 2 gives 5. A new Animator is created on every call.
    */
   public final void place(int id, int value, int spriteIndex, int x, int y) {
      this.typeId = id;
      this.dropGroup = null;
      this.link = null;
      this.value = value;
      this.spriteIndex = spriteIndex;
      if(this.isItem()) {
         this.animation = new Animator(this.scene.effectSprites[this.spriteIndex], this.frameId, 0);
         if(this.value < 0) {
            this.dropGroup = null;
         } else {
            this.dropGroup = this.scene.dropGroups[this.value];
         }
      } else if(this.isGate()) {
         this.frameId = (this.kind << 1) + 1;
         this.animation = new Animator(this.scene.gateSprites[this.spriteIndex], this.frameId, 0);
         this.link = this.scene.pathSprites[this.value];
      }

      this.frame = 1;
      this.mode = this.frame;
      super.initialize(null, x, y, 0, 0, 0, 1000, 0);
   }

   public final void update(long time) {
      super.update(time);
      this.animation.update();
      // The container is treated as open once frameId is 1 and its sprite's loopCount shows one
      // full play of the animation.
      if(this.isItem() && this.frameId == 1 && this.animation.sprite.loopCount > 0) {
         // the opened container scatters its drops around itself
         for(int i = 0; i < this.dropGroup.count; ++i) {
            // The sprite index for drops is the position of that effect id in scene.effectIds.
            int dropKind = MapScene.indexOf(2201, this.scene.effectIds);
            MapObject drop = this.scene.acquireMapObject();
            // Group kinds are stored one above the frameId. For example, kind 3 gives frameId 2,
            // which the code below treats as a drifting pickup because it is above 1.
            drop.frameId = this.dropGroup.kinds[i] - 1;
            drop.effectType = this.dropGroup.types[i];
            drop.amount = this.dropGroup.amounts[i];
            // Each drop gets value -1, so it has no group of its own, and a random spot within the
            // spread centred on the container; for example, dropSpreadX 40 gives x−20 to x+20.
            drop.place(this.dropGroup.id, -1, dropKind, DrawUtil.random(this.x - this.scene.dropSpreadX / 2, this.x + this.scene.dropSpreadX / 2), DrawUtil.random(this.y - this.scene.dropSpreadY / 2, this.y + this.scene.dropSpreadY / 2));
            this.scene.addUnit(drop);
         }

         // Unit slots are rebuilt after all drops are added, and only then does the container
         // release itself.
         this.scene.rebuildUnitSlots();
         this.scene.releaseMapObject(this);
      }

      if(this.isItem() && this.frameId > 1 || this.isGate() && this.frameId == (this.kind << 1) + 1 || this.isTrigger()) {
         if(this.isItem() && this.frameId > 1) {
            // drops near the player drift towards it
            if(Math.abs(this.x - this.scene.hero.x) < this.boundW && Math.abs(this.y - this.scene.hero.y) < this.boundH) {
               int dx = 0;
               int dy = 0;
               // A drop moves only while outside the hero's half extent. For example, with hero x
               // 100 and halfWidth 10, a drop at 85 gets dx 38, and one at 95 gets 0.
               if(this.x < this.scene.hero.x - this.scene.hero.halfWidth) {
                  dx = this.driftSpeedX;
               } else if(this.x > this.scene.hero.x + this.scene.hero.halfWidth) {
                  dx = -this.driftSpeedX;
               }

               if(this.y < this.scene.hero.y - this.scene.hero.halfHeight) {
                  dy = this.driftSpeedY;
               } else if(this.y > this.scene.hero.y + this.scene.hero.halfHeight) {
                  dy = -this.driftSpeedY;
               }

               this.setVelocity(dx, dy);
            } else {
               this.setVelocity(0, 0);
            }
         }

         // Box offsets are relative to the object's position. Each box is read before the next
         // getHitBox call, because that call overwrites the shared array.
         int boxCount = this.animation.sprite.countHitBoxes();

         for(int i = 0; i < boxCount; ++i) {
            int[] box = this.animation.sprite.getHitBox(i);
            if(this.scene.hero.intersects(this.x + box[0], this.y + box[1], box[2], box[3])) {
               if(this.isItem()) {
                  switch(this.effectType) {
                  case 2:
                     // Half of max HP is added and capped at the maximum; types 5 and 6 do the
                     // same for MP.
                     this.scene.hero.hp += this.scene.hero.stats.maxHp / 2;
                     if(this.scene.hero.hp > this.scene.hero.stats.maxHp) {
                        this.scene.hero.hp = this.scene.hero.stats.maxHp;
                     }

                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[1];
                     break;
                  case 3:
                     this.scene.hero.hp = this.scene.hero.stats.maxHp;
                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[2];
                     break;
                  case 5:
                     this.scene.hero.mp += this.scene.hero.stats.maxMp / 2;
                     if(this.scene.hero.mp > this.scene.hero.stats.maxMp) {
                        this.scene.hero.mp = this.scene.hero.stats.maxMp;
                     }

                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[4];
                     break;
                  case 6:
                     this.scene.hero.mp = this.scene.hero.stats.maxMp;
                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[5];
                     break;
                  case 7:
                     this.game.timeLeft += 30000L;
                     this.game.timeTotal += 30000L;
                     this.scene.hero.enraged = true;
                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[6];
                     break;
                  case 10:
                     this.game.luck++;
                     // The drop list is found by amount in game.dropUnitIds, and its first counter
                     // is lowered but never below 0.
                     int slot = MapScene.indexOf(this.amount, this.game.dropUnitIds);
                     if(this.game.dropLists[slot][0] > 0) {
                        this.game.dropLists[slot][0]--;
                     }

                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[9];
                     break;
                  case 12:
                  case 13:
                     // The stage is power divided by maxPower. For example, with maxPower 100,
                     // power 180 + 30 moves the stage from 1 to 2, and the message shows stage +
                     // 1, which is 3.
                     int oldStage = this.game.power / this.game.maxPower;
                     this.game.power += this.amount;
                     this.game.stage = this.game.power / this.game.maxPower;
                     if(this.game.stage == oldStage) {
                        this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[10] + this.amount;
                        break;
                     }

                     this.game.messageLines[this.game.messageTail] = this.game.pickupTexts[13] + (this.game.stage + 1);
                     this.scene.hero.leveledUp = true;
                     break;
                  default:
                     break;
                  }

                  // Every pickup stamps and advances the message tail, which wraps at the array
                  // length. If the tail would meet messageHead, it is stepped back one so that it
                  // never equals the head, and the next message then overwrites the same slot.
                  this.game.messageTimes[this.game.messageTail] = System.currentTimeMillis();
                  this.game.messageTail++;
                  if(this.game.messageTail == this.game.messageLines.length) {
                     this.game.messageTail = 0;
                     if(this.game.messageTail == this.game.messageHead) {
                        this.game.messageTail = this.game.messageLines.length - 1;
                     }
                  }

                  if(this.game.messageTail == this.game.messageHead) {
                     --this.game.messageTail;
                  }

                  // Releasing and returning at once means only the first touching box counts and
                  // the pickup applies just once.
                  this.scene.releaseMapObject(this);
                  return;
               }

               // A gate or trigger touching the hero only ends the box scan.
               if(!this.isGate() && this.isTrigger()) {
                  return;
               }

               return;
            }
         }

         return;
      }
   }

   public final void paint(Graphics graphics, int cameraX, int cameraY) {
      // The screen position is world position minus the camera plus the scene's map offset.
      this.animation.paint(graphics, this.x - cameraX + this.scene.mapOffsetX, this.y - cameraY + this.scene.mapOffsetY);
   }

   public final void schedule() {
      this.scene.releaseMapObject(this);
   }

   /**
    * The immediate argument is not read here.
    */
   public final void setFrame(int frameId, boolean immediate) {
      if(this.mode == 1) {
         this.animation.setAction(frameId, true, true);
      } else if(this.mode == 2) {
         this.animation.setAction(frameId, true, false);
      }

      this.frameId = frameId;
   }
}
