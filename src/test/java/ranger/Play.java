package ranger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;

/**
 * Starts RangerMidlet in headless MicroEmulator in this JVM and drives the live GameCanvas as a
 * player does: keys in, screen states and drawn text out.
 */
final class Play {
   /**
    * Key codes the canvas takes as the left and right soft keys; the other keys are sent as their
    * digit characters.
    */
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static GameCanvas game;
   // screen states passed through on the way to the main menu, and whether each had its splash
   static StringBuffer seen = new StringBuffer();

   // starts the MIDlet once per JVM and waits for the main menu; the record store is kept in
   // files of a new folder, so a restart in this JVM finds it
   static GameCanvas start() throws Exception {
      if(game == null) {
         // Set only once per JVM, so a restart keeps the same temporary home and finds the record
         // store the last run wrote.
         if(System.getProperty("ranger.home") == null) {
            System.setProperty("ranger.home", "1");
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("ranger").toString());
         }
         // The system class loader puts the MIDlet on the test classpath, so statics such as
         // GameCanvas.instance are the ones the tests read.
         Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "ranger.RangerMidlet" });
         waitFor(new Check() { public boolean ok() { return GameCanvas.instance != null; } }, 10000);
         game = GameCanvas.instance;
         waitFor(new Check() {
            public boolean ok() throws Exception {
               // Screen state number, plus "i" while a splash image is loaded; it is appended only
               // when it differs from the last entry, so a state is not listed again while it
               // holds.
               String now = state() + (field(game, "splashImage") != null ? "i " : " ");
               if(!seen.toString().endsWith(now)) {
                  seen.append(now);
               }
               return state() == constant("STATE_PRESS_ANY");
            }
         }, 20000);
         // Any key leaves the press-any screen for the main menu.
         key('5');
         waitState("STATE_MENU", 3000);
      }
      return game;
   }

   interface Check {
      boolean ok() throws Exception;
   }

   /**
    * Polls every 20 ms; the check runs at least once, and only a failing check past the deadline
    * throws, naming the screen and its text.
    */
   static void waitFor(Check check, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while(!check.ok()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out; screen " + state() + " text [" + text() + "]");
         }
         Thread.sleep(20);
      }
   }

   static void waitState(final String name, long ms) throws Exception {
      waitFor(new Check() { public boolean ok() throws Exception { return state() == constant(name); } }, ms);
   }

   /**
    * The pauses give the game time to act on the press before the release, and on the release
    * before the next key.
    */
   static void key(int code) throws Exception {
      game.keyPressed(code);
      Thread.sleep(120);
      game.keyReleased(code);
      Thread.sleep(120);
   }

   // presses right until the main menu shows the item, then selects it
   static void choose(String item) throws Exception {
      // At most six presses; '5' still follows if the item never shows, selecting whatever is on
      // screen.
      for(int i = 0; i < 6 && text().indexOf(item) < 0; ++i) {
         key('6');
      }
      key('5');
   }

   static int screenMode() throws Exception {
      return ((Integer)field(game, "screenMode")).intValue();
   }

   // from the main menu: stage select, OK on the selected map, then play
   static void enterStage() throws Exception {
      // The main menu offers New Game only while there is no save data, Continue after.
      choose(((Boolean)field(game, "noSaveData")).booleanValue() ? "New Game" : "Continue");
      waitState("STATE_STAGE_SELECT", 2000);
      key('5');
      // screenMode 2 is in-stage play; loading can take a while, hence the long wait.
      waitFor(new Check() { public boolean ok() throws Exception { return screenMode() == 2; } }, 20000);
   }

   // quits through Exit and starts the MIDlet again, as a player does
   static void restart() throws Exception {
      choose("Exit");
      waitState("STATE_QUIT_ASK", 2000);
      key(LEFT_SOFT);
      // The old MIDlet has to be gone before start() runs, or it would find its canvas again.
      waitFor(new Check() { public boolean ok() { return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof RangerMidlet); } }, 3000);
      // Cleared so start() boots anew and its wait catches the new canvas, not the old one.
      GameCanvas.instance = null;
      game = null;
      seen.setLength(0);
      start();
   }

   // a new run of the selected stage, past its intro, then paused: the world stands still
   static void pausedStage() throws Exception {
      // A run in progress is quit first: from the pause menu '2' moves up to Back, '5' asks and
      // left soft confirms.
      if(screenMode() == 2 || state() == constant("STATE_PAUSE")) {
         if(screenMode() == 2) {
            key(LEFT_SOFT);
         }
         key('2');
         key('5');
         key(LEFT_SOFT);
         waitState("STATE_MENU", 2000);
      }
      enterStage();
      toTutorialQuestion();
      key(RIGHT_SOFT);
      settle();
      key(LEFT_SOFT);
      waitState("STATE_PAUSE", 2000);
   }

   // waits for a stage's intro script and pages through it
   static void playIntro() throws Exception {
      // Up to 3 s for the script to begin.
      for(int i = 0; i < 60 && game.gameState != GameCanvas.GS_SCRIPT; ++i) {
         Thread.sleep(50);
      }
      settle();
   }

   // plays the intro script until the tutorial question
   static void toTutorialQuestion() throws Exception {
      // Up to 30 s; OK is pressed only while a dialog page shows (scriptPhase 2), so the walk-in
      // is not cut short.
      for(int i = 0; i < 300 && !game.tutorialAsk; ++i) {
         Thread.sleep(100);
         if(game.scriptPhase == 2) {
            key('5');
         }
      }
   }

   static int sceneInt(String name) throws Exception {
      return ((Integer)field(game.world, name)).intValue();
   }

   // the scripts run
   static java.util.Set scripts = new java.util.HashSet();

   // the script last started stays in scriptIndex
   static void noteScript() throws Exception {
      int index = ((Integer)field(game, "scriptIndex")).intValue();
      // scriptIndex is negative before any script has run.
      if(index >= 0 && game.world.scriptIds != null) {
         scripts.add(new Integer(game.world.scriptIds[index]));
      }
   }

   // answers what stops play: dialogs page on OK, the tutorial question is declined
   static void settle() throws Exception {
      // At most 200 keys, about 48 s at 240 ms a key; the question takes right soft, as No, and
      // everything else takes '5'.
      for(int i = 0; i < 200 && (game.gameState == GameCanvas.GS_SCRIPT || game.tutorialAsk || game.popupVisible); ++i) {
         noteScript();
         key(game.tutorialAsk ? RIGHT_SOFT : '5');
      }
   }

   static Hero nearestEnemy() {
      Hero near = null;
      Hero player = game.world.hero;
      for(Actor a = game.world.heroList.first(); a != null; a = a.next()) {
         Hero e = (Hero)a;
         // Nearest by x plus y distance; only collidable enemies count.
         if(e.collidable && (near == null || Math.abs(e.x - player.x) + Math.abs(e.y - player.y) < Math.abs(near.x - player.x) + Math.abs(near.y - player.y))) {
            near = e;
         }
      }
      return near;
   }

   // one step of a player fighting the nearest enemy: line up, face it, attack
   static void fight(Hero enemy) throws Exception {
      Hero player = game.world.hero;
      // Lines up first, to within 3 px vertically, then closes to 44 px of a boss or 30 px of
      // anything else.
      if(Math.abs(enemy.y - player.y) > 3) {
         hold(enemy.y > player.y ? '8' : '2', 60);
      } else if(Math.abs(enemy.x - player.x) > (enemy.isBoss() ? 44 : 30)) {
         hold(enemy.x > player.x ? '6' : '4', 120);
      } else {
         // Facing 2 is facing left; a short tap turns toward the enemy before attacking.
         if((enemy.x > player.x) != (player.facing != 2)) {
            hold(enemy.x > player.x ? '6' : '4', 60);
         }
         // Enemies inside a box 40 px across and 20 px up or down of the player.
         int close = 0;
         for(Actor a = game.world.heroList.first(); a != null; a = a.next()) {
            close += Math.abs(a.x - player.x) < 40 && Math.abs(a.y - player.y) < 20 ? 1 : 0;
         }
         // The MP needed rises with the level: at stage 2 the boss move needs 540 and the crowd
         // move 770.
         if(enemy.isBoss() && player.mp >= 500 + 20 * game.stage) {
            key('9');
         } else if(close > 2 && player.mp >= 750 + 10 * game.stage) {
            key('7');
         } else {
            key('5');
            key('5');
         }
      }
   }

   // the nearest item lying on the map, or a container not yet broken
   static MapObject nearestItem() {
      MapObject near = null;
      Hero player = game.world.hero;
      // Starts at slot 1 and stops at the first empty slot.
      for(int i = 1; i < game.world.units.length && game.world.units[i] != null; ++i) {
         if(game.world.units[i].isItem() && game.world.units[i].collidable) {
            MapObject o = (MapObject)game.world.units[i];
            if(near == null || Math.abs(o.x - player.x) < Math.abs(near.x - player.x)) {
               near = o;
            }
         }
      }
      return near;
   }

   // walks toward the point, one key at a time, held about as long as the way takes
   static void walkTo(int x, int y) throws Exception {
      Hero player = game.world.hero;
      // Vertical first, as in fight: 20 ms held per pixel up or down and 12 ms per pixel across,
      // never over 200 ms; 10 px across holds 120 ms, 30 px holds 200.
      if(Math.abs(y - player.y) > 3) {
         hold(y > player.y ? '8' : '2', Math.min(200, 20 * Math.abs(y - player.y)));
      } else {
         hold(x > player.x ? '6' : '4', Math.min(200, 12 * Math.abs(x - player.x)));
      }
   }

   // breaks a container from its left, or walks onto an item
   static void collect(MapObject item) throws Exception {
      Hero player = game.world.hero;
      // frameId 0 is a container: the player stands 20 px to its left, within 3 px vertically and
      // 6 px across, faces right and strikes.
      if(item.frameId != 0) {
         walkTo(item.x, item.y);
      } else if(Math.abs(player.y - item.y) > 3 || Math.abs(player.x - item.x + 20) > 6) {
         walkTo(item.x - 20, item.y);
      } else {
         if(player.facing == 2) {
            hold('6', 60);
         }
         key('5');
      }
   }

   // one move of a player clearing a stage: fight, collect, then head for the next map
   static void playStep() throws Exception {
      settle();
      noteScript();
      Hero enemy = nearestEnemy();
      // The order sets priority: script or pause first, then an active fight, then enemies walking
      // in, then items, then the countdown, and only then moving on.
      if(game.gameState != GameCanvas.GS_RUNNING) {
         Thread.sleep(100);
      } else if(enemy != null && (enemy.alerted || enemy.group.state == 2)) {
         fight(enemy);
      } else if(enemy != null && enemy.state == 8) {
         Thread.sleep(100);
      } else if(nearestItem() != null) {
         collect(nearestItem());
      } else if(game.countdownActive) {
         Thread.sleep(100);
      } else {
         // A point 20 px past the right edge, so the player walks off the map onto the next one.
         walkTo(sceneInt("mapWidth") + 20, 128);
      }
   }

   static void hold(int code, long ms) throws Exception {
      game.keyPressed(code);
      Thread.sleep(ms);
      game.keyReleased(code);
      // A settling pause after the release, as in key.
      Thread.sleep(100);
   }

   static Object field(Object owner, String name) throws Exception {
      // Only MapScene and GameCanvas fields are reachable; with a null owner it reads GameCanvas
      // statics, which is how constant() works.
      Field f = (owner instanceof MapScene ? MapScene.class : GameCanvas.class).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
   }

   static int constant(String name) throws Exception {
      return ((Integer)field(null, name)).intValue();
   }

   static int state() throws Exception {
      return ((Integer)field(game, "screenState")).intValue();
   }

   static Object call(String name, int arg) throws Exception {
      Method m = GameCanvas.class.getDeclaredMethod(name, new Class[] { int.class });
      m.setAccessible(true);
      return m.invoke(game, new Object[] { new Integer(arg) });
   }

   // the text one paint of the canvas draws, a line per text row; outlines repeat a line
   static String text() {
      // One paint onto a Graphics that only records text.
      Text g = new Text();
      game.paint(g);
      StringBuffer lines = new StringBuffer();
      String last = null;
      String[] all = g.out.toString().split("\n");
      for(int i = 0; i < all.length; ++i) {
         // Blank lines are dropped, and a line equal to the one before, as an outlined string
         // draws it again.
         if(all[i].length() > 0 && !all[i].equals(last)) {
            lines.append(all[i]).append('\n');
         }
         last = all[i];
      }
      return lines.toString();
   }

   /** Records the text drawn on it and draws nothing. */
   static final class Text extends Graphics {
      final StringBuffer out = new StringBuffer();
      private int lastY = Integer.MIN_VALUE;
      private int lastX;

      private void add(String s, int x, int y) {
         // A new line starts when y changes or x moves back left, so pieces drawn left to right on
         // one row join into one line.
         if(y != this.lastY || x < this.lastX) {
            this.out.append('\n');
         }
         this.lastY = y;
         this.lastX = x;
         this.out.append(s);
      }

      public void drawString(String s, int x, int y, int anchor) {
         this.add(s, x, y);
      }

      public void drawChar(char c, int x, int y, int anchor) {
         this.add(String.valueOf(c), x, y);
      }

      public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
         this.add(s.substring(offset, offset + len), x, y);
      }

      public void setColor(int rgb) {
      }

      public void setFont(javax.microedition.lcdui.Font font) {
      }

      public void setClip(int x, int y, int w, int h) {
      }

      public void clipRect(int x, int y, int w, int h) {
      }

      public void fillRect(int x, int y, int w, int h) {
      }

      public void drawRect(int x, int y, int w, int h) {
      }

      public void drawLine(int x1, int y1, int x2, int y2) {
      }

      public void fillArc(int x, int y, int w, int h, int start, int arc) {
      }

      public void drawArc(int x, int y, int w, int h, int start, int arc) {
      }

      public void drawImage(javax.microedition.lcdui.Image img, int x, int y, int anchor) {
      }

      public void drawRegion(javax.microedition.lcdui.Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
      }
   }
}
