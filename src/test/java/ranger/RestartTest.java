package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

/** Progress is saved with the score and found again after a restart. */
public class RestartTest {
   @Test
   public void progressSurvivesARestart() throws Exception {
      Play.start();
      Play.pausedStage();
      GameCanvas game = Play.game;
      // Set before the end so the save written with the score holds them; after the restart they
      // show as stage 2 and Bang:35%.
      game.power = 450;
      game.luck = 3;
      RanksTest.endStage(82, 9, 9, 250);
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return ((Integer)Play.field(Play.game, "statPhase")).intValue() == 1; } }, 15000);
      Play.key('5');
      Play.key('5');
      Play.waitState("STATE_STAGE_SELECT", 3000);
      // restart() chooses Exit, which needs the main menu.
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);

      Play.restart();
      game = Play.game;
      // Continue opens stage select on the unlocked map
      assertTrue(Play.text().indexOf("Continue") >= 0);
      Play.key('5');
      Play.waitState("STATE_STAGE_SELECT", 2000);
      assertEquals(1, game.mapIndex);
      Play.key(Play.RIGHT_SOFT);
      // Glory shows the saved rank
      Play.choose("Glory");
      Play.waitState("STATE_GLORY", 2000);
      String glory = Play.text();
      // text() runs together the pieces drawn on one row, so each map's name and rank read as one
      // line.
      assertTrue(glory, glory.indexOf("ReturnA\nVillageUnfinished") >= 0);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
      // the status screen shows the saved level and bang rate
      Play.choose("Continue");
      Play.waitState("STATE_STAGE_SELECT", 2000);
      Play.key('5');
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return Play.screenMode() == 2; } }, 20000);
      // The intro pages through and the tutorial is declined before the status screen can open.
      Play.playIntro();
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_STATUS", 2000);
      String status = Play.text();
      assertEquals(2, game.stage);
      assertTrue(status, status.indexOf("Bang:35%") >= 0);
   }
}
