/*
 * Plays through the first map's battle area with the Play harness: it enters the stage, answers
 * the tutorial question with the right soft key, walks right into the area and checks that the
 * group goes from state 0 to 2 and the gates close. It then lets the enemies strike, checks the
 * damage size and the cached health value, and fights until no enemy is left. Last it checks the
 * kill count, group state 3, the open gates and the soul gained. gatesClosed reads the same world
 * unit array that the running game updates.
 */
package ranger;

import static org.junit.Assert.*;

import lib.util.math.fixed.FixedMath;

import org.junit.Test;

/** The first battle area: its group starts, fights back, falls, and leaves drops. */
public class BattleTest {
   /**
    * Scans unit slots from 1 up to the first null slot. A closed gate's frame must be kind * 2 and
    * an open one's kind * 2 + 1, so a kind-3 gate shows frame 6 closed and 7 open. With no gates
    * at all it returns true.
    */
   static boolean gatesClosed(boolean closed) {
      for(int i = 1; i < Play.game.world.units.length && Play.game.world.units[i] != null; ++i) {
         if(Play.game.world.units[i].isGate()) {
            MapObject gate = (MapObject)Play.game.world.units[i];
            if(gate.frameId != (gate.kind << 1) + (closed ? 0 : 1)) {
               return false;
            }
         }
      }
      return true;
   }

   @Test
   public void aBattleClosesTheGatesAndEndsWithDropsAndOpenGates() throws Exception {
      Play.start();
      final GameCanvas game = Play.game;
      Play.enterStage();
      Play.toTutorialQuestion();
      Play.key(Play.RIGHT_SOFT);
      Play.settle();
      final Hero hero = game.world.hero;
      SpriteSheetData group = game.world.battleGroups[0];
      assertEquals(0, group.state);
      // Half a second of walking right takes the hero into the area, and the group goes straight
      // from state 0 to 2.
      Play.hold('6', 500);
      assertEquals(2, group.state);
      assertTrue(gatesClosed(true));
      Play.settle();

      // standing still, the Pike Men come and strike
      final int full = hero.hp;
      Play.waitFor(new Play.Check() { public boolean ok() { return hero.hp < full; } }, 15000);
      // Each hit the hero takes is a multiple of 60, so any number of hits landed before the check
      // still passes.
      assertEquals(0, (full - hero.hp) % 60);
      Play.text();
      // The cached value must equal hp divided by one fifty-fifth of maxHp, both through
      // FixedMath.div.
      assertEquals(FixedMath.div(hero.hp, FixedMath.div(hero.stats.maxHp, 55)), ((Integer)Play.field(game, "hpCacheValue")).intValue());

      // each hit costs an enemy the hero's soul damage less its defense, twice on a bang
      final Hero enemy = Play.nearestEnemy();
      long end = System.currentTimeMillis() + 30000;
      // Keeps fighting until this enemy first drops below its full 800 health, or 30 seconds pass.
      while(enemy.hp == 800 && System.currentTimeMillis() < end) {
         Play.fight(enemy);
      }
      int lost = 800 - enemy.hp;
      // A single hit costs 90 and a doubled one 180; 190, 280 and 380 are also accepted.
      assertTrue("lost " + lost, lost == 90 || lost == 190 || lost == 180 || lost == 280 || lost == 380);
      assertTrue(Play.text().indexOf("Pike Man") >= 0);
      int soul = game.power;
      end = System.currentTimeMillis() + 90000;
      // Fights whichever enemy is nearest until none is left, giving up after 90 seconds.
      while(Play.nearestEnemy() != null && System.currentTimeMillis() < end) {
         Play.fight(Play.nearestEnemy());
         Play.settle();
      }
      Play.waitFor(new Play.Check() { public boolean ok() { return game.world.heroList.first() == null; } }, 5000);
      assertEquals(4, game.killCount);
      assertEquals(3, group.state);
      assertTrue(gatesClosed(false));
      // the fallen leave soul that drifts to the hero
      Play.waitFor(new Play.Check() { public boolean ok() { return Play.nearestItem() == null || Play.nearestItem().frameId == 0; } }, 10000);
      // Waits until no item is left or the nearest one shows frame 0, then the power must be
      // exactly 10 higher.
      assertEquals(soul + 10, game.power);
   }
}
