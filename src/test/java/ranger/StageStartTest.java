package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

/** OK on the first map: loading, the scripted walk-in, its dialogs, and the tutorial. */
public class StageStartTest {
   @Test
   public void introWalksInPagesDialogsThenTeachesEachKey() throws Exception {
      Play.start();
      final GameCanvas game = Play.game;
      // Expects no save data yet; once there is one, the menu shows Continue instead.
      Play.choose("New Game");
      Play.waitState("STATE_STAGE_SELECT", 2000);
      Play.key('5');
      Play.waitState("STATE_LOADING", 2000);
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return Play.screenMode() == 2; } }, 20000);
      // loadStep reaches 100 once loading is done.
      assertEquals(100, game.loadStep);

      // the intro script walks the hero in from off the map
      final Hero hero = game.world.hero;
      Play.waitFor(new Play.Check() { public boolean ok() { return hero.state == 8; } }, 2000);
      assertTrue(hero.x < 100);
      assertEquals(GameCanvas.GS_SCRIPT, game.gameState);
      Play.waitFor(new Play.Check() { public boolean ok() { return game.scriptPhase == 2; } }, 10000);
      // The walk-in ends at x 100, before the first page.
      assertEquals(100, hero.x);
      assertTrue(Play.text().indexOf("In the end of") >= 0);
      // OK reveals the page, the next OK turns it
      Play.key('5');
      assertTrue(game.textRevealed);
      Play.key('5');
      assertEquals(2, game.slotScroll);
      Play.toTutorialQuestion();
      assertTrue(Play.text().indexOf("open tutorial?") >= 0);

      // Yes: each step shows its popup, then only the keys it teaches count
      Play.key(Play.LEFT_SOFT);
      assertTrue(game.tutorialOn);
      int[] taught = { '2', '8', '4', '6' };
      for(int step = 1; step <= 4; ++step) {
         assertEquals(step, game.tutorialStep);
         assertTrue(game.popupVisible);
         Play.key('5');
         assertFalse(game.popupVisible);
         int x = hero.x;
         int y = hero.y;
         // For each step, two directions it does not teach; both must leave the hero in place.
         Play.hold(step == 1 ? '8' : '2', 200);
         Play.hold(step == 3 ? '6' : '4', 200);
         assertTrue(hero.x == x && hero.y == y);
         // The step must not advance by itself.
         Thread.sleep(400);
         assertEquals(step, game.tutorialStep);
         Play.hold(taught[step - 1], 400);
         // The next popup marks the step as passed; after the fourth the step is 5.
         Play.waitFor(new Play.Check() { public boolean ok() { return game.popupVisible; } }, 3000);
      }
      assertEquals(5, game.tutorialStep);
   }
}
