package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

/** An open gate takes the hero to the linked map, and the gate there takes it back. */
public class GateTest {
   // whether the layout hung a side map below map 101: an end on its bottom side, slots 4 to 6
   static boolean bottomLinked() throws Exception {
      // Each link end is map id * 100 + slot. Slots 1 to 9 run three per side, so (slot - 1) / 3
      // == 1 picks 4 to 6; e.g. 10105 is map 101, slot 5.
      int[][] links = (int[][])Play.field(Play.game.world, "pathLinks");
      for(int k = 0; k < links.length; ++k) {
         for(int end = 0; end < 2; ++end) {
            if(links[k][end] / 100 == 101 && (links[k][end] % 100 - 1) / 3 == 1) {
               return true;
            }
         }
      }
      return false;
   }

   @Test
   public void theBottomGateLeadsToASideMapWhoseTopGateLeadsBack() throws Exception {
      Play.start();
      GameCanvas game = Play.game;
      Play.pausedStage();
      // The layout differs per stage entry, so up to 20 fresh entries are tried until one links
      // below map 101.
      for(int run = 0; run < 20 && !bottomLinked(); ++run) {
         Play.pausedStage();
      }
      assertTrue(bottomLinked());
      Play.key('5');

      // clear map 101's battle
      Play.hold('6', 500);
      long end = System.currentTimeMillis() + 120000;
      while(game.world.battleGroups[0].state != 3 && System.currentTimeMillis() < end) {
         Thread.sleep(20);
         Play.settle();
         if(Play.nearestEnemy() != null) {
            Play.fight(Play.nearestEnemy());
         }
      }
      assertEquals(3, game.world.battleGroups[0].state);

      // the bottom gate stands at x 192 on the bottom wall: walk there, then push down into it
      Hero hero = game.world.hero;
      end = System.currentTimeMillis() + 30000;
      // Walking stops within 4 px across and 3 px down of the gate's spot.
      while((Math.abs(hero.x - 192) > 4 || Math.abs(hero.y - 150) > 3) && System.currentTimeMillis() < end) {
         Play.settle();
         Play.walkTo(192, 150);
      }
      for(int i = 0; i < 20 && Play.sceneInt("currentMapId") == 101; ++i) {
         Play.hold('8', 200);
      }
      int side = Play.sceneInt("currentMapId");
      // Side maps hung off stage 1 have ids from 151 to 199.
      assertTrue("map " + side, side > 150 && side < 200);

      // the side map's top gate: the hero arrives below it and pushes up
      Play.settle();
      for(int i = 0; i < 20 && Play.sceneInt("currentMapId") == side; ++i) {
         Play.settle();
         Play.hold('2', 200);
      }
      assertEquals(101, Play.sceneInt("currentMapId"));
   }
}
