/*
 * Drives the live game through the soft-key screens: the right soft key toggles the status screen
 * and the left soft key opens the pause menu, whose items move down on '8' and are picked with
 * '5'. Setup enters the first stage, plays its intro up to the tutorial question, declines it with
 * the right soft key and settles any dialog, so both tests start from running play.
 */
package ranger;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The soft keys in play: the pause menu and the status screen. */
public class PauseTest {
   static GameCanvas game;

   @BeforeClass
   public static void play() throws Exception {
      Play.start();
      Play.enterStage();
      Play.toTutorialQuestion();
      Play.key(Play.RIGHT_SOFT);
      Play.settle();
      game = Play.game;
   }

   @Test
   public void rightSoftShowsTheStatusScreen() throws Exception {
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_STATUS", 2000);
      String status = Play.text();
      assertTrue(status, status.indexOf("HP:") >= 0 && status.indexOf("1000") >= 0 && status.indexOf("Bang:") >= 0);
      Play.key(Play.RIGHT_SOFT);
      // Screen mode 2 is the in-play mode that enterStage waits for.
      assertEquals(2, Play.screenMode());
      assertEquals(GameCanvas.GS_RUNNING, game.gameState);
   }

   @Test
   public void pauseMenuResumesShowsHelpAndBackEndsTheRun() throws Exception {
      Play.key(Play.LEFT_SOFT);
      Play.waitState("STATE_PAUSE", 2000);
      String menu = Play.text();
      assertTrue(menu, menu.indexOf("Resume") >= 0 && menu.indexOf("Help") >= 0 && menu.indexOf("Back") >= 0);
      Play.key('5');
      assertEquals(2, Play.screenMode());
      assertEquals(GameCanvas.GS_RUNNING, game.gameState);

      Play.key(Play.LEFT_SOFT);
      Play.key('8');
      Play.key('5');
      Play.waitState("STATE_STORY", 2000);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_PAUSE", 2000);

      // Back from Help the cursor still rests on Help, so one '8' reaches Back.
      Play.key('8');
      Play.key('5');
      Play.waitState("STATE_QUIT", 2000);
      assertTrue(Play.text().indexOf("return to menu?") >= 0);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_PAUSE", 2000);
      // Cancelling the quit also keeps the cursor on Back.
      Play.key('5');
      Play.waitState("STATE_QUIT", 2000);
      Play.key(Play.LEFT_SOFT);
      Play.waitState("STATE_MENU", 2000);
      assertEquals(GameCanvas.GS_IDLE, game.gameState);
      assertNull(game.world.hero.animation);
      assertNull(game.world.heroList.first());
   }
}
