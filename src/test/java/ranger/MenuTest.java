/*
 * Walks through the menu screens of one game started by @BeforeClass. The @Before check needs
 * every test to begin at STATE_MENU, so each test that leaves the menu returns to it, mostly with
 * the right soft key. The tests cover the splash order, cycling the main menu, New Game's prompt
 * to clear a save and the wipe that follows, a save write that fails, stage select with its locked
 * stage and wrap-around, the Glory list, and the paging of Help and About. Private fields are read
 * and set by reflection through Play.field, and the save store is checked through RecordStore.
 */
package ranger;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens, as a player walks through them from the start. */
public class MenuTest {
   @BeforeClass
   public static void boot() throws Exception {
      Play.start();
   }

   @Before
   public void atMenu() throws Exception {
      assertEquals(Play.constant("STATE_MENU"), Play.state());
   }

   @Test
   public void splashThenLoadingThenPressAnyKey() throws Exception {
      // splash sp.png, then jx.png held, the loading bar, then the blinking prompt
      String seen = Play.seen.toString();
      // Play.seen holds the states visited; the splash entry must come first, then the hold, then
      // loading, and the text must end with the press-any-key state.
      int splashIn = seen.indexOf(Play.constant("STATE_SPLASH_IN") + "i ");
      int hold = seen.indexOf(Play.constant("STATE_SPLASH_HOLD") + "i ");
      int loading = seen.indexOf(" " + Play.constant("STATE_LOADING") + " ");
      assertTrue(seen, splashIn == 0 && hold > splashIn && loading > hold);
      assertTrue(seen, seen.endsWith(" " + Play.constant("STATE_PRESS_ANY") + " "));
      assertEquals(100, Play.game.loadStep);
   }

   @Test
   public void leftAndRightCycleTheMainMenu() throws Exception {
      String[] items = { "New Game", "Continue", "Glory", "Help", "About", "Exit" };
      int start = ((Integer)Play.field(Play.game, "menuIndex")).intValue();
      // Six presses of right wrap back to the start; from index 0 they show Continue through Exit,
      // then New Game.
      for(int i = 1; i <= 6; ++i) {
         Play.key('6');
         assertTrue(Play.text().indexOf(items[(start + i) % 6]) >= 0);
      }
      Play.key('4');
      // Left steps back one place, to (start + 5) % 6.
      assertTrue(Play.text().indexOf(items[(start + 5) % 6]) >= 0);
      // Puts the menu back on the item the test started from.
      Play.key('6');
   }

   @Test
   public void newGameAsksToClearASaveAndWipesIt() throws Exception {
      // Writes a save first so that New Game has one to ask about.
      Play.call("saveRecord", 0);
      Play.choose("New Game");
      Play.waitState("STATE_CLEAR_ASK", 2000);
      assertTrue(Play.text().indexOf("clear records?") >= 0);
      // The right soft key turns down the clearing and goes back to the menu.
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);

      Play.choose("New Game");
      Play.waitState("STATE_CLEAR_ASK", 2000);
      // The left soft key accepts. Stage select opens, noSaveData is set, and the store is either
      // absent or empty.
      Play.key(Play.LEFT_SOFT);
      Play.waitState("STATE_STAGE_SELECT", 2000);
      assertTrue(((Boolean)Play.field(Play.game, "noSaveData")).booleanValue());
      String[] stores = RecordStore.listRecordStores();
      assertTrue(stores == null || java.util.Arrays.asList(stores).indexOf("ranger_inf") < 0 || RecordStore.openRecordStore("ranger_inf", false).getNumRecords() == 0);

      // without a save New Game goes straight to stage select
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
      Play.choose("New Game");
      Play.waitState("STATE_STAGE_SELECT", 2000);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
   }

   @Test
   public void aSaveThatCannotBeWrittenIsNotTakenForOne() throws Exception {
      java.lang.reflect.Field noSave = GameCanvas.class.getDeclaredField("noSaveData");
      noSave.setAccessible(true);
      boolean was = noSave.getBoolean(Play.game);
      // Marks the game as having no save, the state that the write must leave unchanged.
      noSave.setBoolean(Play.game, true);
      // a folder where the store's file goes, so writing it fails
      File store = new File(System.getProperty("user.home"), ".microemulator/suite-null/ranger_inf.rs");
      File aside = new File(store.getPath() + ".aside");
      store.renameTo(aside);
      new File(store, "x").mkdirs();
      try {
         Object saved = Play.call("saveRecord", 0);
         assertTrue(noSave.getBoolean(Play.game));
         // The failed write returns false and still leaves noSaveData true.
         assertEquals(Boolean.FALSE, saved);
      } finally {
         // Removes the directory, puts the file back and restores the flag, so the later tests see
         // the store as before.
         new File(store, "x").delete();
         store.delete();
         aside.renameTo(store);
         noSave.setBoolean(Play.game, was);
      }
   }

   @Test
   public void continueOpensStageSelectWhereLockedMapsDoNotStart() throws Exception {
      Play.choose("Continue");
      Play.waitState("STATE_STAGE_SELECT", 2000);
      assertEquals(0, Play.game.mapIndex);
      String list = Play.text();
      assertTrue(list, list.indexOf("Village") >= 0 && list.indexOf("Capital") >= 0);
      // Key 8 moves down the list to index 1. Pressing OK there leaves the screen at stage select,
      // because that stage is locked.
      Play.key('8');
      assertEquals(1, Play.game.mapIndex);
      Play.key('5');
      Thread.sleep(300);
      assertEquals(Play.constant("STATE_STAGE_SELECT"), Play.state());
      Play.key('8');
      Play.key('8');
      assertEquals(3, Play.game.mapIndex);
      Play.key('8');
      // Down from the last stage wraps to 0, and up from 0 wraps to 3.
      assertEquals(0, Play.game.mapIndex);
      Play.key('2');
      assertEquals(3, Play.game.mapIndex);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
   }

   @Test
   public void gloryShowsEachMapsBestRank() throws Exception {
      Play.choose("Glory");
      Play.waitState("STATE_GLORY", 2000);
      String glory = Play.text();
      // The split's length minus one counts "Unfinished", which must appear once for each of the
      // four maps.
      assertEquals(glory, 4, glory.split("Unfinished").length - 1);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
   }

   @Test
   public void helpHasFourPagesThatScroll() throws Exception {
      Play.choose("Help");
      Play.waitState("STATE_STORY", 2000);
      assertTrue(Play.text().indexOf("1/4") >= 0);
      Play.key('6');
      assertTrue(Play.text().indexOf("2/4") >= 0);
      int top = ((Integer)Play.field(Play.game, "textY")).intValue();
      Play.key('8');
      // Key 8 scrolls the text up by one line height, and key 2 scrolls it back.
      assertEquals(top - GameCanvas.lineHeight, ((Integer)Play.field(Play.game, "textY")).intValue());
      Thread.sleep(250);
      Play.key('2');
      assertEquals(top, ((Integer)Play.field(Play.game, "textY")).intValue());
      // From page 2, two presses of left go to page 1 and then wrap to page 4.
      Play.key('4');
      Play.key('4');
      assertTrue(Play.text().indexOf("4/4") >= 0);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
   }

   @Test
   public void aboutHasTwoPages() throws Exception {
      Play.choose("About");
      Play.waitState("STATE_CREDITS", 2000);
      assertTrue(Play.text().indexOf("1/2") >= 0);
      Play.key('6');
      assertTrue(Play.text().indexOf("2/2") >= 0);
      // Left goes back from page 2 to page 1.
      Play.key('4');
      assertTrue(Play.text().indexOf("1/2") >= 0);
      Play.key(Play.RIGHT_SOFT);
      Play.waitState("STATE_MENU", 2000);
   }
}
