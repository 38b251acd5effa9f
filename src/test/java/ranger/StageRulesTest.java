/*
 * Checks play rules against the live first stage: pickups, a spawner's kill-driven waves, a death
 * at a battle's start, slow-motion enemy speed, the map links and the script commands. The MIDlet
 * boots once for the class, and before each test Play.pausedStage starts a new run and pauses it,
 * so the world stands still while tests set fields and call update or MapScene methods directly.
 * The static world and hero are read again after each new run.
 */
package ranger;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, through the loaded first stage while the game is paused. */
public class StageRulesTest {
   static GameCanvas game;
   static MapScene world;
   static Hero hero;

   @BeforeClass
   public static void boot() throws Exception {
      Play.start();
      game = Play.game;
   }

   @Before
   public void freshStage() throws Exception {
      Play.pausedStage();
      world = game.world;
      hero = world.hero;
   }

   // an item of the given effect dropped at the hero's feet and picked up
   static void pickUp(int frame, int effect, int amount) {
      // Takes an item from the map's pool with type 23000, the type the soul check below looks
      // for, places it at the hero's feet, adds and slots it, and then one 50 ms update lets it
      // touch the hero.
      MapObject item = world.acquireMapObject();
      item.frameId = frame;
      item.effectType = effect;
      item.amount = amount;
      item.place(23000, -1, 0, hero.x, hero.y);
      world.addUnit(item);
      world.rebuildUnitSlots();
      item.update(50);
   }

   @Test
   public void itemsRestoreHealthAndMagicAndGiveViolenceBangAndSoul() throws Exception {
      hero.hp = 100;
      // Effect 2 adds 500 HP up to the maximum: 100 gives 600, and 600 stops at 1000, not 1100.
      pickUp(2, 2, 0);
      assertEquals(600, hero.hp);
      pickUp(2, 2, 0);
      assertEquals(1000, hero.hp);
      hero.hp = 1;
      // Effect 3 fills HP from any value; effects 5 and 6 give 500 and 1000 MP.
      pickUp(2, 3, 0);
      assertEquals(1000, hero.hp);
      hero.mp = 0;
      pickUp(3, 5, 0);
      assertEquals(500, hero.mp);
      hero.mp = 0;
      pickUp(3, 6, 0);
      assertEquals(1000, hero.mp);

      long time = game.timeLeft;
      // Effect 7 adds 30 s to the stage clock and enrages the hero.
      pickUp(4, 7, 0);
      assertEquals(time + 30000L, game.timeLeft);
      assertTrue(hero.enraged);

      int luck = game.luck;
      pickUp(5, 10, 181);
      assertEquals(luck + 1, game.luck);
      assertEquals(1, game.dropLists[0][0]);

      // soul past maxPower raises the level, and the hero's maxima with it
      game.power = 190;
      // 190 + 25 = 215; the message shows the new level as 2 while stage reads 1.
      pickUp(6, 12, 25);
      assertEquals(215, game.power);
      assertEquals(1, game.stage);
      assertEquals("2", game.messageLines[game.messageTail - 1]);
      assertTrue(hero.leveledUp);
      // The raised maxima, 1000 + 100, show only after the hero's next update.
      hero.update(50);
      assertEquals(1100, hero.stats.maxHp);
      assertEquals(1100, hero.stats.maxMp);
      // each item picked up is gone from the map
      for(int i = 1; world.units[i] != null; ++i) {
         // The dropped items used frames 2 to 6, so none of those may remain.
         assertFalse(world.units[i].isItem() && ((MapObject)world.units[i]).frameId > 1);
      }
   }

   // the living members of a group
   static Hero[] members(SpriteSheetData group) {
      Hero[] found = new Hero[0];
      for(Actor a = world.heroList.first(); a != null; a = a.next()) {
         if(((Hero)a).group == group) {
            Hero[] more = new Hero[found.length + 1];
            System.arraycopy(found, 0, more, 0, found.length);
            more[found.length] = (Hero)a;
            found = more;
         }
      }
      return found;
   }

   @Test
   public void killsDriveAGroupsWavesWithinItsSpawnBudget() throws Exception {
      // A hand-built group with one spawner, in state 2, the battle state playStep fights in; the
      // checks below show it sends type 101, walks each 40 px in, has a budget of 4 spawns and
      // reaches waves at kills 1 and 2.
      SpriteSheetData group = new SpriteSheetData();
      group.area = new SpriteFrameData();
      group.area.flagB = 99;
      group.scripts = new SpriteFrameData[0];
      group.state = 2;
      SkillDef spawner = new SkillDef(1, 4, new int[] { 101 }, new int[] { 1102 }, 1, 40, new int[] { 1, 2 }, new int[] { -1, 2 });
      spawner.x = 20;
      spawner.y = 100;
      spawner.width = 48;
      spawner.height = 40;
      group.spawners = new SkillDef[] { spawner };

      // The first spawn walks in: state 8 with a target 40 px on.
      world.spawnInGroup(group);
      Hero first = members(group)[0];
      assertEquals(101, first.typeId);
      assertEquals(8, first.state);
      assertEquals(first.x + 40, first.targetX);
      assertEquals(1, spawner.spawnCount);

      // kill 1 reaches wave 0, whose -1 turns on one spawn per kill from kill 2
      world.killUnit(first);
      assertEquals(1, spawner.killCount);
      assertEquals(1, spawner.waveIndex);
      assertEquals(2, spawner.respawnAt);
      // With no member left the group turns to state 3.
      assertEquals(3, group.state);
      assertEquals(0, members(group).length);
      // the fallen soldier drops its soul
      boolean soul = false;
      for(int i = 1; world.units[i] != null; ++i) {
         soul |= world.units[i].typeId == 23000 && ((MapObject)world.units[i]).effectType == 12 && ((MapObject)world.units[i]).amount == 5;
      }
      assertTrue(soul);

      // kill 2 reaches wave 1: two more come, within the budget of 4
      group.state = 2;
      world.spawnInGroup(group);
      world.killUnit(members(group)[0]);
      assertEquals(2, spawner.waveIndex);
      // 1 first spawn + 1 from this spawnInGroup + 2 for wave 1 = 4.
      assertEquals(4, spawner.spawnCount);
      assertEquals(2, group.state);
      // past the waves each kill sends one more, but the budget is spent
      world.killUnit(members(group)[0]);
      assertEquals(4, spawner.spawnCount);
      // One of wave 1's two remains, so the group stays at 2 until the last kill.
      assertEquals(1, members(group).length);
      assertEquals(2, group.state);
      world.killUnit(members(group)[0]);
      assertEquals(3, group.state);
   }

   @Test
   public void aUnitAtNoHealthWhenABattleStartsStillDies() throws Exception {
      Hero enemy = (Hero)world.heroList.first();
      int kills = game.killCount;
      // the hero's last hit, marked as MapScene.hitNearby marks it and taken in the enemy's update
      enemy.hp = 1;
      enemy.state = 3;
      enemy.frameDone = false;
      enemy.attacker = hero;
      enemy.update(50);
      assertEquals(0, enemy.hp);
      // a battle starting now sends every unit not falling back to idle
      game.startScript(world.battleGroups[0].scripts[0].flagA);
      // Polls for up to 60 × 50 ms = 3 s and stops at the first change, so the count must jump by
      // two at once.
      for(int i = 0; i < 60 && game.killCount == kills; ++i) {
         Thread.sleep(50);
         enemy.update(50);
      }
      assertEquals(kills + 2, game.killCount);
   }

   @Test
   public void enemiesMoveAtAThirdOfTheirSpeedInSlowMotion() throws Exception {
      Hero enemy = (Hero)world.heroList.first();
      enemy.alerted = true;
      enemy.moveTo(hero.x + 80, hero.y);
      // the speeds GameCanvas gives enemies in the slow motion after Magic Man: 16 px/s across
      enemy.speedX = world.enemySpeedX / 3;
      enemy.speedY = world.enemySpeedY / 3;
      for(int i = 0; i < 20; ++i) {
         enemy.update(50);
      }
      // 20 updates of 50 ms make 1 s, so at 16 px/s the enemy ends 80 − 16 = 64 px from the hero.
      assertEquals(hero.x + 64, enemy.x);
   }

   @Test
   public void theMainMapsAreLinkedInOrderBothWays() throws Exception {
      int[][] links = (int[][])Play.field(world, "pathLinks");
      for(int from = 101; from < 104; ++from) {
         boolean linked = false;
         for(int k = 0; k < links.length; ++k) {
            // each end is map id * 100 + gate slot
            linked |= links[k][0] / 100 == from && links[k][1] / 100 == from + 1;
         }
         assertTrue("link " + from, linked);
      }
      // A row starting with 0 ends the used links.
      for(int k = 0; k < links.length && links[k][0] != 0; ++k) {
         // Each link owns two gates: 2k leads along it and 2k + 1 back, and each gate's target
         // link is the other's id.
         FrameList there = world.pathSprites[k << 1];
         FrameList back = world.pathSprites[(k << 1) + 1];
         assertEquals(links[k][1] / 100, there.targetMapId);
         assertEquals(links[k][0] / 100, back.targetMapId);
         assertEquals(back.linkId, there.targetLinkId);
         assertEquals(there.linkId, back.targetLinkId);
      }
   }

   @Test
   public void scriptCommandsDriveDialogsWaitsWalksAndTheStageEnd() throws Exception {
      ScriptCommandRunner runner = new ScriptCommandRunner(game, world);
      // A dialog opens at page 0 in phase 2, the phase toTutorialQuestion pages with OK.
      runner.execute("dialog(1010102)");
      assertEquals(2, game.scriptPhase);
      assertEquals(1, game.dialogIndex);
      assertEquals(0, game.slotScroll);
      game.scriptPhase = 0;
      runner.execute("gamePend(500)");
      assertFalse(game.scriptWaiting);
      assertEquals(500, game.delayMs);
      int x = hero.x;
      // roleMove walks the hero 30 px right in state 8 and marks the script not ready.
      runner.execute("roleMove(1,30,0,1)");
      assertEquals(8, hero.state);
      assertEquals(x + 30, hero.targetX);
      assertFalse(game.scriptReady);
      hero.state = 1;
      runner.execute("battleEndScript(10412)");
      assertTrue(world.pendingStart);
      assertEquals(10412, world.endScriptId);
      runner.execute("scriptDone(777)");
      assertTrue(MapScene.indexOf(777, world.playedScripts) >= 0);
      runner.execute("mapSteady()");
      assertFalse(world.mapPatrol);
      // returnHome starts a countdown of the given ms, the command RanksTest runs with 1 to end a
      // stage; it is switched off here so this run goes on.
      runner.execute("returnHome(10000)");
      assertTrue(game.countdownActive);
      assertEquals(10000, game.countdownMs);
      game.countdownActive = false;
   }
}
