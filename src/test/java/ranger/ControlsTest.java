/*
 * Tests the hero's keys on the first map before the battle area. The @BeforeClass method enters
 * the stage once, so all the tests share one game and one hero. Each test expects the hero idle
 * (state 1) and ends with it idle again. The tests check walking, walls and the camera, the attack
 * combo, the two magic skills with their costs and the slowed world, and the minimap toggle.
 */
package ranger;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player's keys on the first map, before its battle area. */
public class ControlsTest {
   static GameCanvas game;
   static Hero hero;

   @BeforeClass
   public static void play() throws Exception {
      Play.start();
      Play.enterStage();
      Play.toTutorialQuestion();
      Play.key(Play.RIGHT_SOFT);
      game = Play.game;
      hero = game.world.hero;
   }

   @Test
   public void keysMoveTheHeroWallsStopItAndTheCameraFollows() throws Exception {
      // the left wall stops the hero, with the camera at the map's left edge
      Play.hold('4', 2000);
      // Two seconds of walking left reach the wall; the extra 300 ms must not move the hero.
      int left = hero.x;
      Play.hold('4', 300);
      assertEquals(left, hero.x);
      assertEquals(2, hero.facing);
      assertEquals(0, game.world.cameraX);
      // walking right, the camera keeps the hero 80 px from the screen's right edge
      Play.hold('6', 600);
      assertTrue(hero.x > left + 30);
      assertEquals(1, hero.facing);
      // The camera sits at hero.x - 48; with the hero at x 300 the camera is at 252.
      assertEquals(hero.x + 80 - 128, game.world.cameraX);
      int y = hero.y;
      // Key 8 raises y.
      Play.hold('8', 300);
      assertTrue(hero.y > y);
      // Key 2 lowers y until a limit stops it; that limit must be above 90.
      Play.hold('2', 2500);
      int top = hero.y;
      Play.hold('2', 500);
      assertEquals(top, hero.y);
      assertTrue(top > 90);
      // Walks back down, away from the top limit.
      Play.hold('8', 500);
   }

   @Test
   public void fireAttacksInACombo() throws Exception {
      Play.key('5');
      // One press of fire gives attack state 11.
      assertEquals(11, hero.state);
      Play.key('5');
      Thread.sleep(300);
      // A second press within the attack moves the combo to frame 1.
      assertEquals(1, hero.currentFrame);
      Thread.sleep(1000);
      // About a second later the hero is back in idle state 1.
      assertEquals(1, hero.state);
   }

   @Test
   public void blowAndMagicManCostMagicAndFreezeThenSlowTheWorld() throws Exception {
      hero.mp = 100;
      Play.key('7');
      Play.key('9');
      // With only 100 magic, neither skill starts and nothing is spent.
      assertEquals(100, hero.mp);
      assertEquals(1, hero.state);

      hero.mp = 1000;
      Play.key('7');
      assertEquals(13, hero.state);
      // Key 7 costs 250 magic (1000 to 750) and gives state 13.
      assertEquals(750, hero.mp);
      Thread.sleep(1000);
      assertEquals(1, hero.state);

      // facing away from the battle area, so the rush after the freeze stays out of it
      Play.hold('4', 600);
      hero.mp = 800;
      Play.key('9');
      // Key 9 costs 500 magic (800 to 300), gives state 12 and starts the timer.
      assertEquals(300, hero.mp);
      assertEquals(12, hero.state);
      assertTrue(game.timerActive);
      Play.waitFor(new Play.Check() { public boolean ok() { return game.slowActive; } }, 7000);
      // While the world is slowed, the time scale is 3, and both the hero's speed and sprite speed
      // match it.
      assertEquals(3, game.timeScale);
      assertEquals(game.world.heroSpeedX / 3, hero.speedX);
      assertEquals(3, hero.animation.sprite.speed);
      Play.waitFor(new Play.Check() { public boolean ok() { return !game.slowActive; } }, 4000);
      // Once the slowdown ends, the hero's full speed comes back.
      assertEquals(game.world.heroSpeedX, hero.speedX);
      assertEquals(1, hero.state);
   }

   @Test
   public void oneShowsAndHidesTheMinimap() throws Exception {
      // The minimap starts shown, and each press of 1 toggles it.
      assertTrue(((Boolean)Play.field(game, "showMap")).booleanValue());
      Play.key('1');
      assertFalse(((Boolean)Play.field(game, "showMap")).booleanValue());
      Play.key('1');
      assertTrue(((Boolean)Play.field(game, "showMap")).booleanValue());
   }
}
