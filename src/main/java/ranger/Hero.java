/*
 * Runs one unit, the player or an enemy, through a numbered state machine driven by update once
 * per tick. Setting state and clearing frameDone asks the next update to call enter, which plays
 * that state's animation before the per-state logic runs. A hit crosses between units through the
 * attacker field: the striking unit's attack sets it on the target, and the target's own next
 * update applies takeHit. Movement in pixels comes from distance, which keeps sub-pixel remainders
 * in restX and restY, and goes through tryMove or, for scripted walks, walk.
 */
package ranger;

import app.sprite.TileSheet;
import javax.microedition.lcdui.Graphics;

/**
 * The player and every enemy. MapScene places, hits and releases them and GameCanvas turns keys
 * into the player's states; the unit plays its state here. States: 1 idle, 2 walking, 3 hit, 4
 * knocked down, 5 launched, 6 dying, 7 dead, 8 scripted walk to targetX/targetY, 11 attack combo
 * (an enemy's attack), 12 Magic Man, 13 Blow, 14 rush.
 */
public final class Hero extends Actor {
   // player animations in mp1001.anu; walking uses animId (3 down, 4 up, 6 sideways)
   private static final int[] PLAYER_ANIMS = { 0, 0, 0, 1, 2, 2, 5, 5, 0, 0, 0, 7, 10, 11, 12 };
   // enemy animations, typeSlot * 8 + action in mp1101.anu and mp1801.anu
   private static final int[] ENEMY_ANIMS = { 0, 0, 1, 3, 4, 4, 5, 5, 1, 0, 0, 2 };
   public static TileSheet[] weaponSprites = new TileSheet[1];
   public static TileSheet[] armorSprites = new TileSheet[1];
   private GameCanvas game;
   private TileSheet sheet;
   private UnitStats fight;
   public Animator animation;
   public UnitTemplate stats;
   public TileSheet weaponSprite;
   public TileSheet armorSprite;
   public boolean active;
   public int state;
   /**
    * False right after a state change; the next update calls enter and sets it back to true.
    */
   public boolean frameDone;
   /**
    * 1 faces right (+x), 2 faces left; play mirrors the sprite when it is 2.
    */
   public int facing;
   public int facingX;
   public int facingY;
   public int walkDirX;
   public int walkDirY;
   /**
    * In walking state 1 moves +x, 2 moves -x and 5 moves along y by facingY (3 is +y); in a
    * scripted walk, 1 also signals the script on arrival.
    */
   public int moveMode;
   public int animId;
   public int boostDir;
   public boolean attackReleased;
   public boolean attackChained;
   /**
    * The combo hit queued by input; the player's combo advances while it is ahead of currentFrame.
    */
   public int targetFrame;
   public int currentFrame;
   public int hp;
   public int mp;
   public boolean enraged;
   public boolean leveledUp;
   /**
    * Pixels per second; distance turns them into pixels for the elapsed milliseconds.
    */
   public int speedX;
   public int speedY;
   public int walkSpeed;
   public int runSpeed;
   public int dashSpeed;
   public SpriteSheetData group;
   public int typeSlot;
   public boolean alerted;
   public int targetX;
   public int targetY;
   public int hitDir;
   /**
    * Set by an enemy's attack on the player and consumed by takeHit at the start of the player's
    * next update.
    */
   public Hero attacker;
   public boolean critical;
   // the animation step whose hit was dealt, and the loop it was in
   private int hitStep;
   private int hitLoop;
   /**
    * Milliseconds an enemy must wait before its next attack; counts down only while it is chasing.
    */
   private long cooldown;
   // 1 when the last hit came from the left, 2 from the right
   private int hitFrom;

   public Hero(GameCanvas game, MapScene scene) {
      super(scene);
      this.game = game;
   }

   /**
    * soldierIndex picks the UnitTemplate, spriteIndex the sheet in scene.mapSprites. typeSlot and
    * group are set by the caller.
    */
   public final void place(int soldierIndex, int spriteIndex, int x, int y) {
      this.stats = this.scene.unitTemplates[soldierIndex];
      this.typeId = this.stats.typeId;
      this.sheet = this.scene.mapSprites[spriteIndex];
      // Speeds are divided by timeScale and animation steps are multiplied by it, so with scale 2
      // a unit moves half as fast and each step lasts twice as long.
      int scale = this.game.timeScale;
      if(this.isPlayer()) {
         this.scene.applyHeroStats();
         this.hp = this.stats.maxHp;
         this.mp = this.stats.maxMp;
         // The saved times are in seconds and the running ones in milliseconds; die converts them
         // back.
         this.game.timeLeft = this.game.savedTimeLeft * 1000L;
         this.game.timeTotal = this.game.savedTimeTotal * 1000L;
         this.enraged = this.game.timeLeft > 0L;
         this.halfWidth = 10;
         this.speedX = this.scene.heroSpeedX / scale;
         this.speedY = this.scene.heroSpeedY / scale;
      } else {
         // The enemy's combat numbers come from its first stat id, looked up in MapScene.unitIds.
         this.fight = MapScene.unitStats[MapScene.indexOf(this.stats.statIds[0], MapScene.unitIds)];
         this.hp = this.stats.maxHp;
         this.halfWidth = this.isBoss() ? 16 : 10;
         this.speedX = this.scene.enemySpeedX / scale;
         this.speedY = this.scene.enemySpeedY / scale;
         // UnitStats gives the cooldown in tenths of a second, so 15 becomes 1500 ms.
         this.cooldown = this.fight.cooldown * 100L;
      }
      this.halfHeight = 6;
      this.walkSpeed = this.scene.walkSpeed / scale;
      this.runSpeed = this.scene.runSpeed / scale;
      this.dashSpeed = this.scene.dashSpeed / scale;
      this.animation = new Animator(this.sheet, this.anim(1), 0);
      this.animation.sprite.speed = scale;
      // Zeroes velocity and the movement remainders and makes the unit collidable again.
      this.initialize(null, x, y, 0, 0, 0, 1000, 0);
      this.targetX = x;
      this.targetY = y;
      this.state = 1;
      this.frameDone = false;
      this.active = true;
      this.attacker = null;
      this.critical = false;
      this.alerted = false;
      this.hitDir = 0;
      this.walkDirX = 0;
      this.walkDirY = 0;
      this.facingX = 1;
      this.facingY = 3;
      this.facing = 1;
   }

   public final boolean isBoss() {
      // The last two digits of typeId mark a boss above 80: 181 gives 81 and is a boss, 150 is
      // not.
      return this.typeId % 100 > 80;
   }

   // soldiers drop soul, bosses their reward as the other soul kind
   public final boolean dropsExp() {
      return this.stats.reward > 0 && !this.isBoss();
   }

   public final boolean dropsGold() {
      return this.stats.reward > 0 && this.isBoss();
   }

   /**
    * An enemy's animations come in blocks of eight per typeSlot: typeSlot 2 in state 11 gives 16 +
    * 2 = 18. The player's combo hits use animations 7, 8 and 9 by currentFrame, and a scripted
    * walk uses 6 when moving sideways, else walkDirY.
    */
   private int anim(int state) {
      if(!this.isPlayer()) {
         return (this.typeSlot << 3) + ENEMY_ANIMS[state];
      }
      if(state == 2) {
         return this.animId;
      }
      if(state == 8) {
         return this.walkDirX != 0 ? 6 : this.walkDirY;
      }
      return state == 11 ? 7 + this.currentFrame : PLAYER_ANIMS[state];
   }

   /**
    * Restarting with hitStep -1 lets step 0 of the new animation deal its hit.
    */
   private void play(int anim) {
      this.animation.setFlip(this.facing == 2 ? 1 : 0);
      this.animation.setAction(anim, true, true);
      this.hitStep = -1;
      this.hitLoop = 0;
   }

   private boolean animationEnded() {
      // play resets loopCount to 0, so a count above 0 means the last step has wrapped once.
      return this.animation.sprite.loopCount > 0;
   }

   public final void update(long time) {
      // The pending hit is taken first so that a resulting hit or dying state is entered in this
      // same tick.
      if(this.attacker != null) {
         this.takeHit(this.attacker);
         this.attacker = null;
      }
      if(this.leveledUp) {
         this.leveledUp = false;
         this.scene.applyHeroStats();
      }
      if(!this.frameDone) {
         this.frameDone = true;
         this.enter();
      }
      // The animation advances after enter so a new state's animation starts from its first step.
      this.animation.update();
      switch(this.state) {
      case 3:
      case 4:
      case 5:
         this.recoil(time);
         break;
      case 6:
         if(this.animationEnded()) {
            this.state = 7;
         }
         break;
      case 7:
         if(this.isPlayer()) {
            this.die();
            return;
         }
         this.game.killCount += 2;
         if(this.isBoss()) {
            this.scene.stageDone = true;
         }
         // killUnit releases the unit, so returning here skips the camera step.
         this.scene.killUnit(this);
         return;
      case 8:
         if(this.walk(time)) {
            this.state = 1;
            this.frameDone = false;
            // the script waits for the player's walk
            if(this.moveMode == 1) {
               this.game.scriptReady = true;
            }
         }
         break;
      default:
         if(this.isPlayer()) {
            this.updatePlayer(time);
         } else {
            this.updateEnemy(time);
         }
         break;
      }
      if(this.isPlayer()) {
         this.scene.followCamera(this);
      }
   }

   // starts what a new state shows
   private void enter() {
      switch(this.state) {
      case 6:
         this.collidable = false;
         break;
      case 11:
         if(this.isPlayer()) {
            this.currentFrame = 0;
            this.targetFrame = 0;
         }
         break;
      case 12:
         // the world freezes while the player plays on, then runs slow
         this.game.pauseGame();
         this.game.timerActive = true;
         this.game.timerStart = System.currentTimeMillis();
         this.game.updateWhilePaused = true;
         this.game.slowMode = true;
         break;
      case 14:
         this.boostDir = this.facing == 2 ? 2 : 1;
         break;
      default:
         break;
      }
      // Only states 1 to 14 have an animation to play.
      if(this.state > 0 && this.state < 15) {
         this.play(this.anim(this.state));
      }
   }

   private void updatePlayer(long time) {
      switch(this.state) {
      case 2:
         // The sprite's flip 1 stands for facing 2; when they differ the walk animation is
         // restarted with the new flip.
         if(this.facing != (this.animation.sprite.getFlip() == 1 ? 2 : 1)) {
            this.play(this.animId);
         }
         int step = this.distance(this.moveMode == 5 ? this.speedY : this.speedX, time, this.moveMode == 5);
         if(this.moveMode == 1) {
            this.tryMove(step, 0);
         } else if(this.moveMode == 2) {
            this.tryMove(-step, 0);
         } else if(this.moveMode == 5) {
            this.tryMove(0, this.facingY == 3 ? step : -step);
         }
         break;
      case 11:
         this.attack(false);
         // A further press queued during this hit marks the chain.
         if(this.targetFrame > this.currentFrame) {
            this.attackChained = true;
         }
         if(this.animationEnded()) {
            // At the end of a hit the combo goes on only while a press is queued and fewer than
            // three hits were played, else the player returns to idle.
            if(this.targetFrame > this.currentFrame && this.currentFrame < 2) {
               ++this.currentFrame;
               this.attackReleased = false;
               this.attackChained = false;
               this.play(this.anim(11));
            } else {
               this.state = 1;
               this.frameDone = false;
            }
         }
         break;
      case 12:
         this.attack(true);
         // Magic Man lasts while the game timer runs, then turns into the rush.
         if(!this.game.timerActive) {
            this.state = 14;
            this.frameDone = false;
         }
         break;
      case 13:
         this.attack(true);
         if(this.animationEnded()) {
            this.state = 1;
            this.frameDone = false;
         }
         break;
      case 14:
         this.attack(true);
         int dash = this.distance(this.dashSpeed, time, false);
         // The rush keeps the direction fixed by enter, whatever facing was set meanwhile.
         this.facing = this.boostDir;
         this.tryMove(this.boostDir == 2 ? -dash : dash, 0);
         if(!this.game.slowActive) {
            this.state = 1;
            this.frameDone = false;
         }
         break;
      default:
         break;
      }
   }

   private void updateEnemy(long time) {
      Hero player = this.scene.hero;
      switch(this.state) {
      case 1:
      case 2:
         // An enemy stays put during scripts and until it or its group is alerted.
         if(this.game.gameState == GameCanvas.GS_SCRIPT || !this.alerted && this.group.state != 2) {
            break;
         }
         int dx = player.x - this.x;
         int dy = player.y - this.y;
         int reach = this.fight.reach / 3;
         this.facing = dx < 0 ? 2 : 1;
         this.cooldown -= time;
         int moveX = 0;
         int moveY = 0;
         // The enemy first lines up vertically within 2 pixels, then closes in horizontally to a
         // third of its reach, then attacks once the cooldown is spent. With dy 1, dx 40 and reach
         // 60, it walks 1 step of x toward the player, since 40 exceeds 20.
         if(dy > 2 || dy < -2) {
            moveY = this.distance(this.speedY, time, true) * (dy > 0 ? 1 : -1);
         } else if(dx > reach || dx < -reach) {
            moveX = this.distance(this.speedX, time, false) * (dx > 0 ? 1 : -1);
         } else if(this.cooldown <= 0L) {
            this.state = 11;
            this.frameDone = false;
            break;
         }
         int walking = moveX != 0 || moveY != 0 ? 2 : 1;
         // The animation is restarted only when walking starts or stops or the facing turns, not
         // on every tick.
         if(walking != this.state || this.facing != (this.animation.sprite.getFlip() == 1 ? 2 : 1)) {
            this.state = walking;
            this.play(this.anim(walking));
         }
         this.tryMove(moveX, moveY);
         break;
      case 11:
         this.attack(false);
         if(this.animationEnded()) {
            // UnitStats gives the pause between attacks in tenths of a second
            this.cooldown = this.fight.cooldown * 100L;
            this.state = 1;
            this.frameDone = false;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Deals the hit of the current step once, when the step has hit boxes: the player through
    * MapScene, an enemy against the player.
    */
   private void attack(boolean all) {
      int step = this.animation.sprite.getFrameStep();
      int loop = this.animation.sprite.loopCount;
      // Each step of each loop hits at most once; steps without hit boxes never hit.
      if(this.animation.sprite.countHitBoxes() == 0 || step == this.hitStep && loop == this.hitLoop) {
         return;
      }
      this.hitStep = step;
      this.hitLoop = loop;
      if(this.isPlayer()) {
         if(all) {
            this.scene.hitAll(this, 0, 0);
         } else {
            this.scene.hitNearby(this, this.scene.moveStep);
         }
         return;
      }
      Hero player = this.scene.hero;
      // The player can be struck only while idle or walking and standing strictly less than
      // moveStep rows from the enemy.
      if(player.state != 1 && player.state != 2 || player.y <= this.y - this.scene.moveStep || player.y >= this.y + this.scene.moveStep) {
         return;
      }
      for(int i = 0; i < this.animation.sprite.countHitBoxes(); ++i) {
         int[] box = this.animation.sprite.getHitBox(i);
         // Hit boxes are x, y, width and height relative to the enemy's foot point.
         if(player.intersects(this.x + box[0], this.y + box[1], box[2], box[3])) {
            int hitType = this.animation.hitType;
            // Marker type 3 launches the player, 2 knocks the player down, anything else is a
            // plain hit.
            player.state = hitType == 3 ? 5 : (hitType == 2 ? 4 : 3);
            player.frameDone = false;
            player.setVelocity(0, 0);
            player.attacker = this;
            return;
         }
      }
   }

   /**
    * Takes one hit. An enemy is hurt by the player's move, doubled when enraged and again on a
    * bang, less its defense; the player gains magic and sees the enemy's health. The player is
    * hurt by the enemy's attack.
    */
   private void takeHit(Hero from) {
      // The player loses the enemy's attack value with no defense applied.
      if(this.isPlayer()) {
         this.hp -= from.fight.attack;
      } else {
         int damage;
         int gain;
         if(from.state == 13) {
            damage = this.game.blowBase + this.game.stage * this.game.blowPerLevel;
            gain = this.game.blowMpGain;
         } else if(from.state == 12 || from.state == 14) {
            damage = this.game.magicBase + this.game.stage * this.game.magicPerLevel;
            gain = this.game.magicMpGain;
         } else {
            damage = this.game.soulBase + this.game.stage * this.game.soulPerLevel;
            gain = this.game.soulMpGain;
         }
         // With soulBase 10, stage 2 and soulPerLevel 3 the base is 16; enraged it is 32 and
         // critical doubles it to 64; against defense 20 the enemy loses 44. At least 1 is always
         // dealt.
         if(from.enraged) {
            damage <<= 1;
            gain <<= 1;
         }
         if(from.critical) {
            damage <<= 1;
         }
         damage -= this.fight.defense;
         this.hp -= damage < 1 ? 1 : damage;
         // The magic gained is capped at the attacker's maximum.
         from.mp += gain;
         if(from.mp > from.stats.maxMp) {
            from.mp = from.stats.maxMp;
         }
         this.game.updateSkillIcons();
         this.game.hudVisible = true;
         // The HUD shows the target's health, not below 0.
         this.game.targetHp = this.hp < 0 ? 0 : this.hp;
         this.game.targetMaxHp = this.stats.maxHp;
         this.game.hudMessage = this.stats.name;
         this.game.targetDefeated = false;
         if(this.hp <= 0) {
            this.game.targetDefeated = true;
            this.game.hudMessageTime = System.currentTimeMillis();
         }
      }
      if(this.hp <= 0) {
         this.hp = 0;
         this.state = 6;
      }
      // Tells recoil which way to slide: hit from the left pushes toward +x.
      this.hitFrom = from.x < this.x ? 1 : 2;
   }

   // hit reactions: knocked units slide away
   private void recoil(long time) {
      // Knockdowns and launches slide away at run speed; a plain hit stays in place.
      if(this.state != 3) {
         int push = this.distance(this.runSpeed, time, false);
         this.tryMove(this.hitFrom == 1 ? push : -push, 0);
      }
      if(this.animationEnded()) {
         this.state = 1;
         this.frameDone = false;
      }
   }

   // pixels covered at speed per second in time ms along x, or y when vertical; the remainder
   // carries over, as in Actor.update
   private int distance(int speed, long time, boolean vertical) {
      // At 90 pixels per second and 16 ms ticks: 1440 gives 1 pixel with 440 kept, then 1880 gives
      // 1 with 880 kept, then 2320 gives 2.
      int total = (int)(speed * time) + (vertical ? this.restY : this.restX);
      if(vertical) {
         this.restY = total % 1000;
      } else {
         this.restX = total % 1000;
      }
      return total / 1000;
   }

   // a move through scene.canMoveTo, which may also start a battle or change the map
   private void tryMove(int dx, int dy) {
      // Standing still never consults canMoveTo.
      if(dx == 0 && dy == 0) {
         return;
      }
      int nextX = this.x + dx;
      int nextY = this.y + dy;
      // The body box tested is the one the unit would occupy at the new foot point.
      if(this.scene.canMoveTo(this, nextX - this.halfWidth, nextY - this.halfHeight, this.halfWidth << 1, this.halfHeight << 1)) {
         this.moveTo(nextX, nextY);
      }
   }

   // a scripted walk ignores walls; returns true on arrival
   private boolean walk(long time) {
      int stepX = this.distance(this.speedX, time, false);
      int stepY = this.distance(this.speedY, time, true);
      int dx = this.targetX - this.x;
      int dy = this.targetY - this.y;
      // Each axis moves by at most its step and stops exactly on the target: dx 3 with a step of 5
      // moves 3.
      this.moveTo(this.x + (dx > stepX ? stepX : (dx < -stepX ? -stepX : dx)), this.y + (dy > stepY ? stepY : (dy < -stepY ? -stepY : dy)));
      return this.x == this.targetX && this.y == this.targetY;
   }

   /**
    * The player's death ends the run without a score, the same way the pause menu's Back does,
    * and returns to stage select.
    */
   private void die() {
      this.active = false;
      this.game.gameState = GameCanvas.GS_IDLE;
      // The map is unloaded and the player's slot cleared before the slots are rebuilt.
      this.scene.unloadMap();
      this.scene.units[0] = null;
      this.scene.rebuildUnitSlots();
      this.animation = null;
      this.recycle();
      // Running times go back to whole seconds for the next place; 12500 ms is saved as 12.
      this.game.savedTimeLeft = (int)(this.game.timeLeft / 1000L);
      this.game.savedTimeTotal = (int)(this.game.timeTotal / 1000L);
      this.scene.applyHeroStats();
      this.game.changeScreen(GameCanvas.STATE_STAGE_SELECT, this.game.mapIndex);
   }

   public final void paint(Graphics g, int cameraX, int cameraY) {
      // World coordinates become screen ones by subtracting the camera and adding the map's
      // offset.
      this.animation.paint(g, this.x - cameraX + this.scene.mapOffsetX, this.y - cameraY + this.scene.mapOffsetY);
   }
}
