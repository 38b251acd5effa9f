package ranger;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Stage 1 from stage select to the score screen, played through its maps. */
public class StagePlayTest {
   static boolean gatesClosed(boolean closed) {
      for(int i = 1; i < Play.game.world.units.length && Play.game.world.units[i] != null; ++i) {
         if(Play.game.world.units[i].isLive()) {
            MapObject gate = (MapObject)Play.game.world.units[i];
            if(gate.frameId != (gate.kind << 1) + (closed ? 0 : 1)) {
               return false;
            }
         }
      }
      return true;
   }

   @Test
   public void clearingStageOneScoresSavesAndUnlocksTheNextMap() throws Exception {
      Play.start();
      GameCanvas game = Play.game;
      Play.enterStage();
      Hero hero = game.world.hero;
      boolean closedInBattle = false;
      boolean reopened = false;
      boolean hud = false;
      boolean hits = false;
      boolean countdown = false;
      int maps = 1;
      int lastMap = Play.sceneInt("currentMapId");
      int fighting = 0;
      long end = System.currentTimeMillis() + 600000;
      while(System.currentTimeMillis() < end && Play.state() != Play.constant("STATE_SCORE")) {
         // a fallen hero tries the stage again, as a player would
         if(Play.screenMode() == 1) {
            Thread.sleep(200);
            if(Play.state() == Play.constant("STATE_STAGE_SELECT")) {
               Play.key('5');
            }
            continue;
         }
         Play.playStep();
         boolean battle = false;
         for(int g = 0; g < game.world.battleGroups.length; ++g) {
            battle |= game.world.battleGroups[g].state == 2;
         }
         closedInBattle |= battle && gatesClosed(true);
         reopened |= fighting > 0 && !battle && gatesClosed(false);
         fighting = battle ? fighting + 1 : 0;
         String text = Play.text();
         hits |= text.indexOf("HITS!") >= 0;
         hud |= text.indexOf("Pike Man") >= 0 || text.indexOf("Hammer Man") >= 0;
         countdown |= text.indexOf("s back to camp") >= 0;
         if(Play.sceneInt("currentMapId") != lastMap) {
            lastMap = Play.sceneInt("currentMapId");
            ++maps;
            assertEquals(1, hero.state);
         }
      }
      assertTrue("closed " + closedInBattle + " reopened " + reopened, closedInBattle && reopened);
      assertTrue("hud " + hud + " hits " + hits, hud && hits);
      assertTrue(maps >= 4);
      assertTrue(Play.dialogs.toString(), Play.dialogs.toString().indexOf("Titan:") >= 0);
      assertTrue(countdown);
      assertTrue(game.killCount > 0);

      // the score screen reveals its rows, then OK saves
      Play.waitState("STATE_SCORE", 5000);
      assertEquals(0, ((Integer)Play.field(game, "statPhase")).intValue());
      Play.key('5');
      assertFalse(game.popupVisible);
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return ((Integer)Play.field(Play.game, "statPhase")).intValue() == 1; } }, 15000);
      String score = Play.text();
      // the maps seen count as explored
      assertTrue(score, game.exploredCount >= 4 && score.indexOf("Map: " + game.exploredCount + "/7") >= 0 && score.indexOf("Kill: ") >= 0);
      Play.key('5');
      Play.waitFor(new Play.Check() { public boolean ok() { return Play.text().indexOf("Current saved") >= 0; } }, 5000);
      Play.key('5');
      Play.waitState("STATE_STAGE_SELECT", 5000);
      assertEquals(0, ((int[][][])Play.field(game, "mapData"))[1][0][0]);
      assertTrue(((int[][][])Play.field(game, "mapData"))[0][0][0] > 0);
      assertEquals(1, RecordStore.openRecordStore("ranger_inf", false).getNumRecords());
   }
}
