/*
 * Plays a new game through all four stages. For each stage it records every unit type seen and the
 * amount on each effect-10 item, then plays to the score screen with clearStage. After that it
 * checks that the expected types appeared, that this stage's scripts ran, that the bosses' cards
 * dropped, that luck grew, and the stage's mapData entries. Once the last stage is cleared, it
 * expects the ending text and a return to stage select. Play.game is the one game shared by every
 * stage and every check.
 */
package ranger;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A new game played through all four stages to the ending. */
public class CampaignTest {
   /**
    * Unit type ids that must appear in each stage; row s holds ids in the s + 1 hundreds, so stage
    * 0 has 101, 102 and 181.
    */
   static final int[][] TYPES = { { 101, 102, 181 }, { 201, 202, 281, 282 }, { 301, 302, 381 }, { 401, 402, 481, 482, 483 } };

   // plays the stage chosen in stage select to its score screen, again after a death
   static void clearStage(int stage, Set types, Set bangs) throws Exception {
      GameCanvas game = Play.game;
      // Allows up to three tries per stage and stops as soon as the score screen is reached.
      for(int attempt = 0; attempt < 3 && Play.state() != Play.constant("STATE_SCORE"); ++attempt) {
         // a key pressed as the hero fell may have started the stage again already
         if(Play.state() == Play.constant("STATE_STAGE_SELECT")) {
            assertEquals(stage, game.mapIndex);
            Play.key('5');
         }
         // Screen mode 2 is in-stage play; the loop below runs only while it lasts.
         Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return Play.screenMode() == 2; } }, 20000);
         // every map of the stage is laid out on the grid
         int[] placed = (int[])Play.field(game.world, "mapKeyIds");
         for(int i = 0; i < game.world.stageMapIds[stage].length; ++i) {
            assertTrue("map " + game.world.stageMapIds[stage][i], MapScene.indexOf(game.world.stageMapIds[stage][i], placed) >= 0);
         }
         // Caps each try at ten minutes.
         long end = System.currentTimeMillis() + 600000;
         while(Play.screenMode() == 2 && System.currentTimeMillis() < end) {
            Play.playStep();
            // Scans unit slots from 1 up to the first null slot.
            for(int i = 1; i < game.world.units.length && game.world.units[i] != null; ++i) {
               types.add(new Integer(game.world.units[i].typeId));
               if(game.world.units[i].isItem() && ((MapObject)game.world.units[i]).effectType == 10) {
                  bangs.add(new Integer(((MapObject)game.world.units[i]).amount));
               }
            }
         }
      }
      Play.waitState("STATE_SCORE", 1000);
      // Waits until the score screen's statPhase reaches 1 before pressing OK.
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return ((Integer)Play.field(Play.game, "statPhase")).intValue() == 1; } }, 15000);
      Play.key('5');
      assertTrue(Play.text().indexOf("Current saved") >= 0);
      // The save store must then hold exactly one record.
      assertEquals(1, RecordStore.openRecordStore("ranger_inf", false).getNumRecords());
      Play.key('5');
   }

   @Test
   public void everyStagePlaysThroughItsScriptsEnemiesAndBossesToTheEnding() throws Exception {
      Play.start();
      GameCanvas game = Play.game;
      Play.choose("New Game");
      for(int stage = 0; stage < 4; ++stage) {
         Set types = new HashSet();
         Set bangs = new HashSet();
         // Clears the recorded script ids so that only this stage's runs count.
         Play.scripts.clear();
         int luck = game.luck;
         int[] cards = new int[game.dropLists.length];
         for(int i = 0; i < cards.length; ++i) {
            cards[i] = game.dropLists[i][0];
         }
         clearStage(stage, types, bangs);
         for(int i = 0; i < TYPES[stage].length; ++i) {
            assertTrue("stage " + stage + " type " + TYPES[stage][i], types.contains(new Integer(TYPES[stage][i])));
         }
         for(int i = 0; i < game.world.scriptIds.length; ++i) {
            int id = game.world.scriptIds[i];
            // A script belongs to stage s when id / 10000 equals s + 1, so 20005 is stage 1's and
            // must have been recorded.
            assertTrue("script " + id, id / 10000 != stage + 1 || Play.scripts.contains(new Integer(id)));
         }
         // each beaten boss with cards left drops its bang card, seen or already picked up
         for(int i = 0; i < TYPES[stage].length; ++i) {
            int slot = MapScene.indexOf(TYPES[stage][i], game.dropUnitIds);
            // Passes when the type has no drop slot, its bang card was seen, or its first
            // drop-list entry fell below the snapshot.
            assertTrue("bang " + TYPES[stage][i], slot < 0 || bangs.contains(new Integer(TYPES[stage][i])) || game.dropLists[slot][0] < cards[slot]);
         }
         assertTrue(game.luck > luck);
         int[][][] mapData = (int[][][])Play.field(game, "mapData");
         // After a clear, the stage's first mapData entry is positive with a second value of 1,
         // and the next stage's first value is 0.
         assertTrue(mapData[stage][0][0] > 0);
         assertEquals(1, mapData[stage][0][1]);
         if(stage < 3) {
            assertEquals(0, mapData[stage + 1][0][0]);
         }
      }
      // after the last stage, the ending; OK returns to stage select
      Play.waitState("STATE_ENDING", 3000);
      assertTrue(Play.text().indexOf("Ranger beats") >= 0);
      Play.key('5');
      Play.waitState("STATE_STAGE_SELECT", 3000);
   }
}
