package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

/** A run quit from the pause menu leaves nothing in the pools for the next. */
public class PoolsTest {
   static int count(ActorList list) {
      int n = 0;
      for(Actor a = list.first(); a != null; a = a.next()) {
         ++n;
      }
      return n;
   }

   @Test
   public void quittingMidBattleLeavesNoEnemyItemOrGateBehind() throws Exception {
      Play.start();
      GameCanvas game = Play.game;
      Play.enterStage();
      Play.toTutorialQuestion();
      Play.key(Play.RIGHT_SOFT);
      Play.settle();
      // Walking right into the first group so the quit comes during the battle.
      Play.hold('6', 500);
      Play.settle();
      // Pause, move up to Back, ask, confirm with left soft.
      Play.key(Play.LEFT_SOFT);
      Play.key('2');
      Play.key('5');
      Play.key(Play.LEFT_SOFT);
      Play.waitState("STATE_MENU", 2000);

      // the next run holds only what its first map places: two Pike Men, a container and the
      // linked gates, the bottom one where the layout hangs a side map below
      Play.enterStage();
      Play.toTutorialQuestion();
      assertEquals(2, count(game.world.heroList));
      assertEquals(GateTest.bottomLinked() ? 3 : 2, count((ActorList)Play.field(game.world, "objectList")));
      // Each enemy belongs to the new run's first battle group, so no group from the quit run
      // remains.
      for(Actor a = game.world.heroList.first(); a != null; a = a.next()) {
         assertSame(game.world.battleGroups[0], ((Hero)a).group);
      }
   }
}
