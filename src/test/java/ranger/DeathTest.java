package ranger;

import static org.junit.Assert.*;

import org.junit.Test;

/** The hero's death ends the run without a score. */
public class DeathTest {
   @Test
   public void deathReturnsToTheMenusWithoutAScore() throws Exception {
      Play.start();
      final GameCanvas game = Play.game;
      Play.enterStage();
      Play.toTutorialQuestion();
      Play.key(Play.RIGHT_SOFT);
      Play.settle();
      final Hero hero = game.world.hero;
      // into the battle area, then let the Pike Men hit a hero with little health left
      Play.hold('6', 500);
      Play.settle();
      // With 100 health left, a few Pike Man blows finish the hero.
      hero.hp = 100;
      // Screen mode 1 follows the hero's death.
      Play.waitFor(new Play.Check() { public boolean ok() throws Exception { return Play.screenMode() == 1; } }, 30000);
      assertEquals(0, hero.hp);
      Play.waitState("STATE_STAGE_SELECT", 1000);
      assertEquals(GameCanvas.GS_IDLE, game.gameState);
      // After the death, the second stage's first value is -1 and the first stage's stays 0, and
      // no save exists.
      assertEquals(-1, ((int[][][])Play.field(game, "mapData"))[1][0][0]);
      assertEquals(0, ((int[][][])Play.field(game, "mapData"))[0][0][0]);
      assertTrue(((Boolean)Play.field(game, "noSaveData")).booleanValue());
      assertNull(game.world.heroList.first());
   }
}
