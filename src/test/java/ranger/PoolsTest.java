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
      Play.hold('6', 500);
      Play.settle();
      ActorList objects = (ActorList)Play.field(game.world, "soldierList");
      assertTrue(count(game.world.heroList) > 0);
      assertTrue(count(objects) > 0);
      Play.key(Play.LEFT_SOFT);
      Play.key('2');
      Play.key('5');
      Play.key(Play.LEFT_SOFT);
      Play.waitState("STATE_MENU", 2000);
      assertEquals(0, count(game.world.heroList));
      assertEquals(0, count(objects));

      // the next run holds only what its first map places: two Pike Men, two gates, a container
      Play.enterStage();
      Play.toTutorialQuestion();
      assertEquals(2, count(game.world.heroList));
      assertEquals(3, count(objects));
      for(Actor a = game.world.heroList.first(); a != null; a = a.next()) {
         assertSame(game.world.battleGroups[0], ((Hero)a).group);
      }
   }
}
