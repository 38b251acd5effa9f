package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

/** How a stage's end is ranked, what it unlocks, and what a replay keeps. */
public class RanksTest {
   // ends the paused run the way a boss script does, and waits for the score screen
   static void endStage(int kills, int blows, int magic, int hits) throws Exception {
      GameCanvas game = Play.game;
      game.killCount = kills;
      game.blowCount = blows;
      game.magicManCount = magic;
      game.hitCount = hits;
      // A 1 ms countdown, so the stage ends at once.
      new ScriptCommandRunner(game, game.world).execute("returnHome(1)");
      Play.key('5');
      Play.waitState("STATE_SCORE", 3000);
   }

   @Test
   public void aFirstClearUnlocksTheNextMapAndAReplayKeepsTheBestRank() throws Exception {
      Play.start();
      GameCanvas game = Play.game;
      Play.pausedStage();
      // kills halve to 41 of 41, every count at its top rank, 1 of 7 maps seen: 5+5+5+5+1 = 21, A
      endStage(82, 9, 9, 250);
      // Per map: [0] its best rank and [1] its clear count; 0 means unlocked but not yet ranked,
      // -1 still locked.
      int[][][] mapData = (int[][][])Play.field(game, "mapData");
      assertEquals(4, game.overallRank);
      assertEquals(4, mapData[0][0][0]);
      assertEquals(1, mapData[0][0][1]);
      assertEquals(0, mapData[1][0][0]);
      assertEquals(1, game.mapIndex);
      assertEquals(0, ((Integer)Play.field(game, "questIndex")).intValue());
      // The score tally has to reach phase 1 before OK moves on.
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return ((Integer)Play.field(Play.game, "statPhase")).intValue() == 1; } }, 15000);
      Play.key('5');
      Play.key('5');
      Play.waitState("STATE_STAGE_SELECT", 3000);

      // a poorer replay of the first map: the best rank stays, the clear counts
      Play.key('2');
      Play.key('5');
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return Play.screenMode() == 2; } }, 20000);
      Play.toTutorialQuestion();
      Play.key(Play.RIGHT_SOFT);
      Play.settle();
      Play.key(Play.LEFT_SOFT);
      endStage(0, 0, 0, 0);
      // All counts at zero give overall rank 1, but the stored best of 4 stays.
      assertEquals(1, game.overallRank);
      assertEquals(4, mapData[0][0][0]);
      assertEquals(2, mapData[0][0][1]);
      assertEquals(0, mapData[1][0][0]);
      // A poor replay unlocks nothing further.
      assertEquals(-1, mapData[2][0][0]);
      assertEquals(0, ((Integer)Play.field(game, "questIndex")).intValue());
   }
}
