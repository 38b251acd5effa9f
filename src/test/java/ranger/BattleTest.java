package ranger;

import static org.junit.Assert.*;

import lib.util.math.fixed.FixedMath;

import org.junit.Test;

/** The first battle area: its group starts, fights back, falls, and leaves drops. */
public class BattleTest {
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
      Play.hold('6', 500);
      assertEquals(2, group.state);
      assertTrue(StagePlayTest.gatesClosed(true));
      Play.settle();

      // standing still, the Pike Men come and strike
      final int full = hero.hp;
      Play.waitFor(new Play.Check() { public boolean ok() { return hero.hp < full; } }, 15000);
      assertEquals(0, (full - hero.hp) % 60);
      Play.text();
      assertEquals(FixedMath.div(hero.hp, FixedMath.div(hero.stats.maxHp, 55)), ((Integer)Play.field(game, "hpCacheValue")).intValue());

      // each hit costs an enemy the hero's soul damage less its defense, twice on a bang
      final Hero enemy = Play.nearestEnemy();
      while(enemy.hp == 800) {
         Play.fight(enemy);
      }
      int lost = 800 - enemy.hp;
      assertTrue("lost " + lost, lost == 90 || lost == 190 || lost == 180 || lost == 280 || lost == 380);
      assertTrue(Play.text().indexOf("Pike Man") >= 0);
      int soul = game.power;
      while(Play.nearestEnemy() != null) {
         Play.fight(Play.nearestEnemy());
         Play.settle();
      }
      Play.waitFor(new Play.Check() { public boolean ok() { return game.world.heroList.first() == null; } }, 5000);
      assertEquals(4, game.killCount);
      assertEquals(3, group.state);
      assertTrue(StagePlayTest.gatesClosed(false));
      // the fallen leave soul that drifts to the hero
      Play.waitFor(new Play.Check() { public boolean ok() { return Play.nearestItem() == null || Play.nearestItem().frameId == 0; } }, 10000);
      assertEquals(soul + 10, game.power);
   }
}
