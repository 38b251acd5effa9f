/*
 * Runs the whole game on one canvas: a worker thread started by start() loops in run(), which
 * either advances the UI screen machine (updateState, chosen by screenState) or the in-game logic
 * (tutorial gating, script steps, hero input, timers, stage end), depending on screenMode. Key
 * events only set or clear bits in keyFlags; the loop tests those bits and usually clears them, so
 * input, update and drawing meet through shared instance fields rather than direct calls.
 * changeScreen enters each UI screen and resets that screen's cursor and scroll. Loading moves
 * loadStep toward loadTotal until drawScreen sees 100 and switches modes. Progress lives in
 * mapData, power, luck and the saved times, which saveRecord and loadRecord write to and read from
 * the record store "ranger_inf" in one fixed order.
 */
package ranger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.sprite.TileSheet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import lib.util.math.fixed.FixedMath;

/**
 * The constructor stores itself in the static instance, and loadResources passes that to MapScene,
 * Hero and ScriptCommandRunner, so the world objects and the canvas refer to each other through
 * it; building a second canvas would replace the published instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static GameCanvas instance;

  private RangerMidlet midlet;

  public MapScene world;
  private Hero player;

  /**
   * Loop condition for run(). Only the quit confirmation clears it, and the thread then finishes
   * its current iteration and ends.
   */
  private boolean running;

  private Image offscreenImage;
  private Graphics offscreenGraphics;

  private Image splashImage;
  /**
   * Counter used only by the static initializer. Screen states and GS_ game states share one
   * sequence: SPLASH_IN is 0, ENDING is 25 and GS_IDLE to GS_SCRIPT are 26 to 29. No game-state
   * value can equal a screen-state value.
   */
  private static int stateCounter;

  /**
   * Selects which half of run() and drawScreen runs: SCREEN_UI (1) for menus, loading and the
   * score screen, SCREEN_GAME (2) for play. changeScreen always selects UI. The loading bar
   * reaching 100, resuming from the pause menu and leaving the status screen select GAME.
   */
  private int screenMode;
  private static int SCREEN_UI;
  private static int SCREEN_GAME;

  /**
   * The current UI screen, one of the STATE_ values. It only takes effect while screenMode is
   * SCREEN_UI.
   */
  private int screenState;
  private static int STATE_SPLASH_IN;
  private static int STATE_SPLASH_OUT;
  private static int STATE_SPLASH_HOLD;
  private static int STATE_SOUND_ASK;
  private static int STATE_START_LOAD;
  private static int STATE_LOADING;
  private static int STATE_PRESS_ANY;
  private static int STATE_MENU;
  private static int STATE_CLEAR_ASK;
  private static int STATE_UNUSED_A;
  private static int STATE_UNUSED_B;
  public static final int STATE_STAGE_SELECT;
  private static int STATE_UNUSED_C;
  private static int STATE_GLORY;
  private static int STATE_STORY;
  private static int STATE_CREDITS;
  private static int STATE_QUIT_ASK;
  private static int STATE_PAUSE;
  private static int STATE_QUIT;
  private static int STATE_STATUS;
  private static int STATE_UNUSED_D;
  private static int STATE_UNUSED_E;
  private static int STATE_SCORE;
  private static int STATE_ENDING;

  /**
   * Cursor into menuItems, wrapped to 0..menuCount-1 by the left and right keys.
   * changeScreen(STATE_MENU, n) sets it, so each caller picks the highlighted item on arrival;
   * returning screens pass their own item index.
   */
  private int menuIndex;
  private int menuCount = 6;
  /**
   * Cursor on the stage list, and after a stage is cleared in order, the next stage to offer. When
   * a run ends it also indexes killLimits, stageMapIds and mapData as the stage just played,
   * before the progress code below may move it.
   */
  public int mapIndex;
  private int pauseIndex;
  private int pauseCount = 3;
  /**
   * Selects which of the three entries in each mapData row the glory screen reads. changeScreen
   * sets it from its param, and the menu passes 0.
   */
  private int rankSlot;
  private int storyIndex;
  private int storyCount = 4;
  private int creditsPage;
  private int creditsCount = 2;

  public TileSheet logoAnim;
  public Animator logoSprite;
  private TileSheet menuAnim;
  public Animator menuSprite;
  private Animator menuDeco;
  private TileSheet mainAnim;
  private Animator mainSprite;
  private Animator numSpriteA;
  private Animator numSpriteB;
  private Animator numSpriteC;
  private boolean showNumA;
  private boolean showNumB;
  private boolean showNumC;

  public TileSheet addAnim;
  private long stateTime;
  public int loadStep;
  public int loadTotal;
  private int pendingMode;

  /**
   * One of GS_IDLE, GS_RUNNING, GS_PAUSED or GS_SCRIPT. Running and script both step the world.
   * Paused steps only the hero, and only when updateWhilePaused is set. Idle sleeps and advances
   * animation clocks by hand.
   */
  public int gameState;
  public static final int GS_IDLE;
  public static final int GS_RUNNING;
  private static int GS_PAUSED;
  public static final int GS_SCRIPT;
  public int scriptPhase;

  /**
   * The state resumeGame returns to. pauseGame returns early when already paused, so this field
   * never receives GS_PAUSED.
   */
  private int savedState;
  /**
   * Soft-key labels chosen while a frame is drawn and rendered at its end. They are compared with
   * equals against the label strings to choose between a menu sprite and plain text.
   */
  private String leftSoftText;
  private String rightSoftText;

  /**
   * Accumulated soul points. loadRecord derives stage as power / maxPower, and the HUD bar and the
   * status screen show power % maxPower. For example, power 450 with maxPower 200 is stage 2 with
   * the bar at 50 of 200.
   */
  public int power;
  public int luck;
  public int savedTimeLeft;
  public int savedTimeTotal;
  /**
   * Holds one bit per key. keyPressed sets the bit and keyReleased clears it, both through mapKey.
   * Game logic also clears single bits to consume a press, and zeroes the whole field to swallow
   * input behind prompts, locks and scripts.
   */
  public int keyFlags;
  /**
   * The divisor applied to movement speeds and the value given to animation speed: 3 while slow
   * motion is active, otherwise 1.
   */
  public int timeScale = 1;
  /**
   * Each bar cache keeps the inputs last used and the length computed from them. drawScreen reuses
   * the stored length while the inputs are unchanged, instead of repeating the FixedMath divisions
   * every frame. The mp, timer, power and target caches work the same way.
   */
  private int hpCacheA;
  private int hpCacheB;
  private int hpCacheValue;
  private int mpCacheA;
  private int mpCacheB;
  private int mpCacheValue;
  private int timerCacheA;
  private int timerCacheB;
  private int timerCacheValue;
  private int powerCacheA;
  private int powerCacheValue;
  private int targetCacheA;
  private int targetCacheB;
  private int targetCacheValue;
  public boolean auxFlag;
  public boolean auxSwitch;
  /**
   * Shows the target HP bar and name. Once targetDefeated is set, the bar hides itself
   * messageDuration ms after hudMessageTime.
   */
  public boolean hudVisible;
  public int targetHp;
  public int targetMaxHp;
  public String hudMessage;
  public boolean targetDefeated;
  public long hudMessageTime;
  private long messageDuration = 2000L;
  public String[] pickupTexts = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
  /**
   * Ring buffer of HUD messages and the time each was posted. messageHead is the oldest entry
   * shown, messageTail is one past the newest, and head == tail means the buffer is empty.
   * drawScreen shows up to msgMaxLines entries from head and drops the oldest once it is msgFadeMs
   * old.
   */
  public String[] messageLines = new String[10];
  public long[] messageTimes = new long[10];
  public int messageHead;
  public int messageTail;
  private int msgX;
  private int msgY;
  private int msgLineH;
  private int msgMaxLines;
  private long msgFadeMs;
  /**
   * Once timerLimit ms have passed since timerStart, run() clears this and updateWhilePaused,
   * resumes the game and, if slowMode was set, starts a slow-motion period.
   */
  public boolean timerActive;
  public long timerStart;
  public int timerLimit;
  public boolean updateWhilePaused;
  public int pendingCount = 0;
  public boolean slowMode;
  public boolean slowActive;
  public long slowStart;
  public int slowDuration;
  public boolean slowSettling;
  public int dimColor = 12255232;
  /**
   * While set during a running game, countdownMs shrinks by each frame's playing time. When it
   * goes negative the stage ends and the score screen opens.
   */
  public boolean countdownActive;
  public int countdownMs;
  private String countdownSuffix = "s back to camp";
  /**
   * A modal message. While it is shown, key 5 or FIRE dismisses it and every other key is wiped
   * from keyFlags each frame.
   */
  public boolean popupVisible;
  /**
   * A pending yes/no tutorial prompt. run() answers it with the 0x20000 bit (yes) or the 0x40000
   * bit (no).
   */
  public boolean tutorialAsk;
  public String popupText;

  private int stageStep;
  /**
   * For each of the four stages, three entries of {best rank, clear count}; stage end updates
   * entry 0. A rank of -1 means locked and is drawn grey in stage select. A rank of 0 means open
   * but unranked, and 1 to 5 index levelRanks. Only stage 0 starts open.
   */
  private int[][][] mapData = { {
      { 0, 0 },
      { -1, 0 },
      { -1, 0 }
    }, {
      { -1, 0 },
      { -1, 0 },
      { -1, 0 }
    }, {
      { -1, 0 },
      { -1, 0 },
      { -1, 0 }
    }, {
      { -1, 0 },
      { -1, 0 },
      { -1, 0 }
    }
  };
  /**
   * The highest stage cleared in order, or -1 when none is. Stage select refuses any mapIndex
   * above questIndex + 1. initMapIndex rebuilds this value from mapData after a load.
   */
  private int questIndex = -1;
  public long timeTotal;
  public long timeLeft;
  public boolean saveFlag;

  /**
   * Picks which questTexts entry the game loading screen shows. Each stage entry advances it by
   * one, wrapping back to 0 after the fourth.
   */
  private int questSlot = -1;
  private String[] questTexts = { "", "", "", "" };

  private TileSheet shareAnim;
  public static Animator shareSprite;
  private boolean noSaveData = false;
  public static int[][] bitTable;
  public long comboStart;
  public long comboWindow = 1000L;
  /**
   * drawScreen shows the streak as "<n>HITS!" once it exceeds 2.
   */
  public int streakCount = 1;

  private TileSheet numAnim;
  private Animator numSprite;

  /**
   * Executes one script command per frame from run(). It is created in loadResources together with
   * world and player.
   */
  private ScriptCommandRunner scriptRunner;

  /**
   * Where the running script sits in world.scripts, and the next command to run in it.
   */
  private int scriptIndex;
  private int scriptCmdIndex;
  /**
   * A command runs only while scriptBusy, scriptReady and scriptWaiting are all true. Once
   * scriptWaiting has been cleared, run() sets it again when delayMs have passed since delayStart.
   */
  public boolean scriptBusy;
  public boolean scriptReady;
  public boolean scriptWaiting;
  /**
   * The world.dialogs entry shown while scriptPhase is 2.
   */
  public int dialogIndex;
  /**
   * The wrapped line count of the current dialog, taken from the last drawWrapped call in
   * drawScreen. Dialog paging in run() uses it to tell when the text is finished.
   */
  private int lineCount;
  /**
   * The first dialog line in view. It advances by slotStep (two lines) per page.
   */
  public int slotScroll;
  private int slotStep = 2;
  public int delayMs;
  public long delayStart;
  /**
   * Indexed the same way as dropLists. saveRecord and loadRecord serialize dropLists
   * element by element, so its shape (seven rows, one int each) fixes the first 28 bytes of the
   * record.
   */
  public int[] dropUnitIds = { 181, 182, 281, 381, 481, 482, 483 };
  /**
   * Seven one-element rows, one for each dropUnitIds entry. Clearing the records rebuilds them
   * with these same starting values.
   */
  public int[][] dropLists = { { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 2 }, { 4 } };

  /**
   * Score screen progress. It is 0 while rows are revealed one every statStepMs, and 1 once all
   * six rows are shown and the player may browse and save.
   */
  private int statPhase;
  private int statIndex;
  private long statStepMs;
  private long statStepStart;

  private long playTime;
  private long lastTickTime;
  public int exploredCount;
  public int areaCount;
  public int killCount;
  public int killTarget;
  public int blowCount;
  public int magicManCount;
  public int hitCount;
  public int fameBonus;
  public int[] rankScores;
  public int overallRank;
  /**
   * A cap on counted kills for each stage, indexed by mapIndex. It is also the denominator of the
   * kill rank.
   */
  private int[] killLimits = { 41, 94, 111, 77 };
  /**
   * The stage that was just scored. mapIndex may already point at the next stage, so the score
   * title and the ending check read this field instead.
   */
  public int selectedMap;
  private String savedLabel = "Current saved";
  private String saveFailedLabel = "Not saved";

  /**
   * While inputLocked is set, keyFlags must exactly equal one of allowedKeys, or it is cleared
   * each frame. With lockTimed set, the lock ends lockDuration ms after lockStart. lockStart stays
   * 0, meaning the clock has not started, until the player makes an allowed action.
   */
  public boolean tutorialOn;
  private boolean inputLocked;
  private int[] allowedKeys;
  private boolean lockTimed;
  private long lockStart;
  private long lockDuration;
  /**
   * A 1-based step number. popupText is tutorialTexts[tutorialStep - 1], so the 22 texts cover
   * steps 1 to 22.
   */
  public int tutorialStep;
  public String[] tutorialTexts = {
    "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
  };
  private boolean showMap;
  /**
   * Typewriter state for dialog. revealCount characters are visible, and run() adds one more every
   * revealStep (50) ms until the page is fully revealed.
   */
  public boolean textRevealed;
  public int revealCount;
  public long revealTime;
  private long revealStep = 50L;
  public String resourcePath;

  /**
   * Screen metrics are static and set in the constructor, so other classes read the same values.
   * The layout assumes a 128x160 screen with 14 px lines and 8 px characters, 14 to a line.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int centerX;
  public static int centerY;
  private static int charsPerLine;
  private static int charWidth;
  public static int lineHeight;

  private int mapViewW;
  private int mapViewH;
  private int boxX;
  private int boxY;
  private int textY;
  private int boxLines;
  private int boxH;
  private int textLen;
  private int textStep;
  /**
   * Text box and scroll bar geometry for the story and glory screens, set by setupTextBox. textY
   * moves inside the box as the story scrolls, and barY follows it.
   */
  private int barMaxH;
  private int barW;
  private int barY;
  private int barFillH;
  /**
   * Throttles story scrolling. A scroll step clears inputReady and stamps lastInputTime, and
   * updateState sets it again after inputDelay ms. This limits the scroll rate because held up and
   * down bits are not cleared on that screen.
   */
  private boolean inputReady;
  private long lastInputTime;
  private long inputDelay;
  private int storyX;
  private int storyY;
  private int storyLines;
  private int scrollDelay;
  private int gloryBoxX;
  private int gloryBoxY;
  private int gloryBoxLines;
  private int labelX;
  private int valueX;
  private String[] mapLabels;
  private String[] levelRanks;
  private int hudBarH;
  private int hpBarMax;
  private int hpBarX;
  private int hpBarY;
  private int mpBarMax;
  private int mpBarX;
  private int mpBarY;
  private int timerBarMax;
  private int timerBarX;
  private int timerBarY;
  private int powerBarMax;
  private int powerBarX;
  private int powerBarY;
  private int targetBarMax;
  private int targetBarRight;
  private int targetBarY;
  private int targetNameX;
  private int targetNameY;
  private int slotHudY;
  /**
   * The battle group whose first spawner may release a wave when the running script ends. A value
   * of -1 means none.
   */
  public int pendingSpawn;
  private String[] storyTexts;
  private String[][] aboutPages;
  private int endingBgColor;
  private int endingTextColor;
  private int endingIndex;
  private String[] endingTexts;

  private static String promptSound;
  private static String labelYes;
  private static String labelNo;
  private static String labelOk;
  private static String labelReturn;
  private static String labelPressAny;
  private static String promptClear;
  private static String promptQuit;
  private static String promptMenu;
  private static String labelSkip;
  private static String labelMenu;
  private static String promptTutorial;
  private static String labelEmpty;
  private static String labelNextPage;
  private static String labelSend;
  private static String labelQuit;

  private String[] menuItems;
  private String[] pauseItems;
  private String[] statLabels;
  private String mapLabel;
  private String menuLabel;
  private String roleLabel;

  /**
   * List layout for stage select; the pause and score lists repeat it. Each row is 26 px high with
   * a 6 px gap, so one row step is 32 px. Three rows show from y 49, and the scroll field is the y
   * of row 0, which moves up 32 px per scrolled row.
   */
  private int mapItemH;
  private int mapGapY;
  private int mapStartY;
  private int mapVisibleRows;
  private int mapTextOffset;
  private int mapScrollY;
  private int pauseItemH;
  private int pauseGapY;
  private int pauseStartY;
  private int pauseVisibleRows;
  private int pauseTextOffset;
  private int pauseScrollY;
  private int statItemH;
  private int statGapY;
  private int statStartY;
  private int statVisibleRows;
  private int statTextOffset;
  private int statScrollY;
  private int statLabelX;
  private int statValueX;
  private int pressAnyY;
  private int titleY;

  public int stage;
  public int maxPower;
  public int soulBase;
  public int soulPerLevel;
  public int soulMpGain;
  public int blowBase;
  public int blowPerLevel;
  public int blowMpGain;
  private int blowCostBase;
  private int blowCostPerLevel;
  public int magicBase;
  public int magicPerLevel;
  public int magicMpGain;
  private int magicCostBase;
  private int magicCostPerLevel;
  public int bangBase;
  public int bangPerLevel;
  public int hpBase;
  public int hpPerLevel;
  public int mpBase;
  public int mpPerLevel;
  private int hudNumX;
  private int hudNumY;
  private int statusNumX;
  private int statusNumY;
  private int statLine1X;
  private int statLine1Y;
  private int statLine2X;
  private int statLine2Y;
  private int statLine3X;
  private int statLine3Y;
  private int statLine4X;
  private int statLine4ValueX;
  private int statLine4Y;
  private int statLine5X;
  private int statLine5ValueX;
  private int statLine5Y;
  private int statLine6X;
  private int statLine6ValueX;
  private int statLine6Y;
  private int statLine7X;
  private int statLine7Y;
  private String[] statusLabels;

  /**
   * The target frame period is 50 ms, about 20 frames a second, and run() waits out whatever part
   * the frame did not use. sleepDelay is the wait used in idle game frames.
   */
  private static int frameDelay;
  private static int sleepDelay;

  /**
   * lastFrameTime is stamped after each frame's work, so elapsedTime, taken at the next frame's
   * start, includes the wait in between. frameTime is the current frame's work time only.
   */
  private long frameStart;
  private long frameTime;
  private long lastFrameTime;
  private long elapsedTime;
  private long fpsWindowStart;
  private int frameCount;
  static Hashtable configHashTable;

  static {
    // Each STATE_ and GS_ constant takes the next counter value, so inserting or reordering a line
    // renumbers every constant after it.
    stateCounter = 0;
    SCREEN_UI = 1;
    SCREEN_GAME = 2;
    STATE_SPLASH_IN = stateCounter++;
    STATE_SPLASH_OUT = stateCounter++;
    STATE_SPLASH_HOLD = stateCounter++;
    STATE_SOUND_ASK = stateCounter++;
    STATE_START_LOAD = stateCounter++;
    STATE_LOADING = stateCounter++;
    // value 6 is left unused
    stateCounter++;
    STATE_PRESS_ANY = stateCounter++;
    STATE_MENU = stateCounter++;
    STATE_CLEAR_ASK = stateCounter++;
    STATE_UNUSED_A = stateCounter++;
    STATE_UNUSED_B = stateCounter++;
    STATE_STAGE_SELECT = stateCounter++;
    STATE_UNUSED_C = stateCounter++;
    STATE_GLORY = stateCounter++;
    STATE_STORY = stateCounter++;
    STATE_CREDITS = stateCounter++;
    STATE_QUIT_ASK = stateCounter++;
    // value 18 is left unused
    stateCounter++;
    STATE_PAUSE = stateCounter++;
    STATE_QUIT = stateCounter++;
    STATE_STATUS = stateCounter++;
    STATE_UNUSED_D = stateCounter++;
    STATE_UNUSED_E = stateCounter++;
    STATE_SCORE = stateCounter++;
    STATE_ENDING = stateCounter++;
    GS_IDLE = stateCounter++;
    GS_RUNNING = stateCounter++;
    GS_PAUSED = stateCounter++;
    GS_SCRIPT = stateCounter++;
    bitTable = new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 8, 9, 10, 11, 12, 13, 14, 15 } };
    frameDelay = 50;
    sleepDelay = 50;
  }

  /**
   * Sets the fixed layout and tuning values and enters the splash screen. It then reads the save
   * record and derives stage progress before anything is drawn. Only the splash image and the menu
   * sheet load here; the rest waits for loadResources. Load failures are swallowed and leave those
   * fields null.
   */
  public GameCanvas(RangerMidlet midlet) {
    this.mapLabels = new String[] { "Return", "Village", "Fate", "Capital" };
    this.levelRanks = new String[] { "Unfinished", "D", "C", "B", "A", "S" };
    this.storyTexts = new String[] {
      "Story\n\nA ranger\ncome back to\nhis homeland\n.He will\nfight to end\nthe war and\nchaos.He\nwill face\nIce Titan\u2019s\nforces alone",
      "Controls\n\nLeft Soft\nKey: Open\nMenu\nRight Soft\nKey: Open\nUpgrade Menu\nNum 2/8/4/6\nKey or \nJoystick:\nMove\nNum 5 Key:\nAttack\nNum 1 Key:\nOpen map\nNum 7 Key:\nBlow attack\nNum 9 Key:\nMagic Man\ndouble\nattack.",
      "Properties\n\nViolence\nState:Power\nof attack\ndoubles.Bang\nrate doubles\n.Speed of\nMagic\nrecovery\ndoubles\nProps\nChicken Leg:\nAdd to 50%\nto HP\nMagic Drug:\nReinforce\nInner Force\nViolence\nCard:Turn\ninto\nviolence\nstate 30\nseconds\nBang Card:\nBang rate\nrises by 5%.",
      "Random Map\n\nEvery time\nyou enter a\nlevel,a\nrandom map\nwill be\ncreated.\nDozens of\nroutes and\nhidden areas\nare for\nexploration."
    };
    this.aboutPages = new String[][] {
      {
        "LEGEND OF",
        "KNIGHT",
        "V1.0.0",
        "",
        "(c)2011 NORTHWIND",
        "All rights",
        "reserved."
      },
      {
        "Help and Support:",
        "support@",
        "northwind.example",
        "www.northwind",
        ".example",
        "",
        "Developed by:",
        "Eastgate"
      }
    };
    this.endingTexts = new String[] {
      "Ranger beats\nthe army of\nIce Titan\nand saves\nIberia.\nPeople\nacclaim\nRanger King.\nPeople\nspread his\nstory far\nand near."
    };

    // Growth tables where each value is base + stage * perLevel. For example, the status screen
    // shows HP at stage 2 as 1000 + 2 * 100 = 1200. Blow and magic costs grow the same way.
    this.maxPower = 200;
    this.soulBase = 100;
    this.soulPerLevel = 10;
    this.soulMpGain = 5;
    this.blowBase = 50;
    this.blowPerLevel = 5;
    this.blowMpGain = 5;
    this.blowCostBase = 250;
    this.blowCostPerLevel = 10;
    this.magicBase = 120;
    this.magicPerLevel = 12;
    this.magicMpGain = 5;
    this.magicCostBase = 500;
    this.magicCostPerLevel = 20;
    this.bangBase = 20;
    this.bangPerLevel = 5;
    this.hpBase = 1000;
    this.hpPerLevel = 100;
    this.mpBase = 1000;
    this.mpPerLevel = 100;
    this.statusLabels = new String[] {
      "Soul:", "HP:", "Magic:", "Soul:", "Blow:", "Magic Man:", "Bang:"
    };
    // The prefix for every image and sheet path loaded by this class.
    this.resourcePath = "/401_128x160_N6101/";
    screenWidth = 128;
    screenHeight = 160;
    centerX = screenWidth / 2;
    centerY = screenHeight / 2;
    lineHeight = 14;
    charWidth = 8;
    charsPerLine = 14;
    this.mapViewW = 128;
    this.mapViewH = 160;
    this.mapItemH = 26;
    this.mapGapY = 6;
    this.mapStartY = 49;
    this.mapVisibleRows = 3;
    this.mapTextOffset = 7;
    this.mapScrollY = this.mapStartY;
    this.pauseItemH = 26;
    this.pauseGapY = 6;
    this.pauseStartY = 49;
    this.pauseVisibleRows = 3;
    this.pauseTextOffset = 7;
    this.pauseScrollY = this.pauseStartY;
    this.statItemH = 26;
    this.statGapY = 6;
    this.statStartY = 49;
    this.statVisibleRows = 3;
    this.statTextOffset = 7;
    this.statScrollY = this.statStartY;
    this.statLabelX = 64;
    this.statValueX = 121;
    this.storyX = 1;
    this.storyY = 42;
    this.storyLines = 6;
    this.gloryBoxX = 1;
    this.gloryBoxY = 42;
    this.gloryBoxLines = 6;
    this.labelX = 25;
    this.valueX = 85;
    this.scrollDelay = 200;
    this.textStep = lineHeight;
    this.hudBarH = 2;
    this.hpBarMax = 55;
    this.hpBarX = 17;
    this.hpBarY = 6;
    this.mpBarMax = 55;
    this.mpBarX = 17;
    this.mpBarY = 11;
    this.timerBarMax = 13;
    this.timerBarX = 4;
    this.timerBarY = 5;
    this.powerBarMax = 42;
    this.powerBarX = 17;
    this.powerBarY = 17;
    this.targetBarMax = 30;
    this.targetBarRight = 124;
    this.targetBarY = 125;
    // The target name sits right-aligned 2 px inside the bar's right end, one line plus 2 px above
    // the bar: x 122, y 109.
    this.targetNameX = this.targetBarRight - 2;
    this.targetNameY = this.targetBarY - lineHeight - 2;
    // 160 - 28 - 11 = 121. This is the dialog text top when the dialog's speaker value is
    // positive.
    this.slotHudY = screenHeight - (lineHeight << 1) - 11;
    this.msgX = 2;
    this.msgY = 30;
    this.msgLineH = lineHeight;
    this.msgMaxLines = 3;
    this.msgFadeMs = 2000L;
    this.pressAnyY = 135;
    this.titleY = 11;
    this.hudNumX = 12;
    this.hudNumY = 21;
    this.statusNumX = centerX + 2;
    this.statusNumY = 50;
    this.statLine1X = 5;
    this.statLine1Y = 60;
    this.statLine2X = 5;
    this.statLine2Y = this.statLine1Y + lineHeight;
    this.statLine3X = centerX;
    this.statLine3Y = this.statLine1Y + lineHeight;
    this.statLine4X = 5;
    this.statLine4ValueX = centerX + 20;
    this.statLine4Y = this.statLine2Y + lineHeight;
    this.statLine5X = 5;
    this.statLine5ValueX = centerX + 20;
    this.statLine5Y = this.statLine2Y + (lineHeight << 1);
    this.statLine6X = 5;
    this.statLine6ValueX = centerX + 20;
    this.statLine6Y = this.statLine2Y + lineHeight * 3;
    this.statLine7X = 5;
    this.statLine7Y = this.statLine2Y + (lineHeight << 2);
    this.menuItems = new String[] {
      "New Game",
      "Continue",
      "Glory",
      "Help",
      "About",
      "Exit"
    };
    this.pauseItems = new String[] {
      "Resume",
      "Help",
      "Back"
    };
    this.statLabels = new String[] {
      "Map:",
      "Kill:",
      "Blow:",
      "Magic Man:",
      "HITS:",
      "Overall"
    };
    this.mapLabel = "Map";
    this.menuLabel = "Menu";
    this.roleLabel = "Role";
    this.midlet = midlet;
    instance = this;
    setFullScreenMode(true);
    this.running = true;
    this.fpsWindowStart = System.currentTimeMillis();
    this.screenMode = SCREEN_UI;
    this.screenState = STATE_SPLASH_IN;
    setGameState(GS_IDLE);
    try {
      // A missing image leaves splashImage null. drawScreen checks for null and then shows only
      // the background.
      this.splashImage = Image.createImage(this.resourcePath + "sp.png");
    } catch (Exception e) {}
    this.stateTime = System.currentTimeMillis();
    this.power = 0;

    // loadRecord fills mapData and sets noSaveData before initMapIndex reads mapData, so progress
    // comes from the saved ranks. With no record the defaults above stay, and stage 0 is offered.
    loadRecord(0);
    initMapIndex();

    this.timerLimit = 5000;
    this.slowDuration = 5000;
    this.countdownMs = 10000;
    this.statStepMs = 1000L;
    this.showMap = true;
    promptSound = "Do you want sound?";
    labelYes = "Yes";
    labelNo = "No";
    labelOk = "OK";
    labelReturn = "Return";
    labelPressAny = "Press Any Key";
    promptClear = "clear records?";
    promptQuit = "want to quit?";
    promptMenu = "return to menu?";
    labelSkip = "Skip";
    labelMenu = "Menu";
    promptTutorial = "open tutorial?";
    labelEmpty = "";
    labelNextPage = "Next page";
    labelSend = "Send";
    labelQuit = "Quit";

    try {
      // The menu sheet loads here rather than in loadResources because the menu and popup sprites
      // are built from it.
      this.menuAnim = TileSheet.load(this.resourcePath + "menu.anu", false, ResourceLoader.getDefault());
      this.menuSprite = new Animator(this.menuAnim, 0, 0);
      this.menuDeco = new Animator(this.menuAnim, 0, 0);
    } catch (Exception e) {}
  }

  public final void start() {
    Thread t = new Thread(this);
    t.start();
  }

  /**
   * Loads the remaining sprite sheets and builds the world, hero and script runner, raising
   * loadTotal through 10, 20 and on to 100. Each step first sets loadStep to the previous target.
   * Only once loadTotal is 100 can updateState carry loadStep to 100, which is the value
   * drawScreen waits for to leave the loading screen.
   */
  public final void loadResources() {
    // Preload resources step by step
    this.loadStep = this.loadTotal;
    this.loadTotal = 10;

    try {
      this.logoAnim = TileSheet.load(this.resourcePath + "logo.anu", false, ResourceLoader.getDefault());
      this.logoSprite = new Animator(this.logoAnim, 0, 0);

      this.mainAnim = TileSheet.load(this.resourcePath + "main.anu", false, ResourceLoader.getDefault());
      this.mainSprite = new Animator(this.mainAnim, 0, 0);

      this.numAnim = TileSheet.load(this.resourcePath + "num.anu", false, ResourceLoader.getDefault());
      this.numSprite = new Animator(this.numAnim, 0, 0);
      // Three icon animators on the number sheet, at actions 11, 12 and 13. updateSkillIcons
      // decides which of them run and draw.
      this.numSpriteA = new Animator(this.numAnim, 11, 0);
      this.numSpriteB = new Animator(this.numAnim, 12, 0);
      this.numSpriteC = new Animator(this.numAnim, 13, 0);

      this.shareAnim = TileSheet.load(this.resourcePath + "share.anu", false, ResourceLoader.getDefault());
      shareSprite = new Animator(this.shareAnim, 0, 0);

      this.addAnim = TileSheet.load(this.resourcePath + "add.anu", false, ResourceLoader.getDefault());
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.loadStep = this.loadTotal;
    this.loadTotal = 20;

    this.loadStep = this.loadTotal;
    this.loadTotal = 30;

    this.loadStep = this.loadTotal;
    this.loadTotal = 40;

    this.loadStep = this.loadTotal;
    this.loadTotal = 50;

    this.loadStep = this.loadTotal;
    this.loadTotal = 60;

    this.loadStep = this.loadTotal;
    this.loadTotal = 68;

    this.loadStep = this.loadTotal;
    this.loadTotal = 80;

    // The order matters: the hero is built with the world, the world then receives the hero back,
    // and the script runner is given the finished world. run() uses world and player in every game
    // frame.
    this.world = new MapScene(instance, this.mapViewW, this.mapViewH);
    this.player = new Hero(instance, this.world);
    this.world.hero = this.player;
    this.scriptRunner = new ScriptCommandRunner(instance, this.world);

    this.loadStep = this.loadTotal;
    this.loadTotal = 90;
    try {
      // An offscreen buffer exists only when the platform does not double buffer. It gets the
      // shared font once, here.
      if (!isDoubleBuffered()) {
        this.offscreenImage = Image.createImage(screenWidth, screenHeight);
        this.offscreenGraphics = this.offscreenImage.getGraphics();
        this.offscreenGraphics.setFont(DrawUtil.font);
      }
    } catch (Exception e) {
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }

    this.loadStep = this.loadTotal;
    this.loadTotal = 100;
  }

  /**
   * The main loop on the worker thread. A game frame handles, in order: the tutorial prompt,
   * tutorial popups and locks, dialog paging, one key action, script stepping, the world update,
   * drawing and pacing. It then checks timers, slow motion, the countdown and the time limit. A UI
   * frame calls updateState, repaints and paces to frameDelay. Any exception leaves the loop and
   * ends the thread.
   */
  public final void run() {
    try {
      while (this.running) {

        if (this.screenMode == SCREEN_GAME) {
          this.frameStart = System.currentTimeMillis();
          this.elapsedTime = System.currentTimeMillis() - this.lastFrameTime;

          // 0x20000 accepts and opens the first tutorial popup, and 0x40000 declines. Any other
          // key is discarded, so play does not react until the prompt is answered.
          if (this.tutorialAsk) {
            if ((this.keyFlags & 0x20000) != 0) {
              this.keyFlags &= -131073;
              this.tutorialAsk = false;
              this.tutorialOn = true;
              this.tutorialStep = 1;
              this.popupText = this.tutorialTexts[(this.tutorialStep - 1)];
              this.popupVisible = true;
            } else if ((this.keyFlags & 0x40000) != 0) {
              this.keyFlags &= -262145;
              this.tutorialAsk = false;
              this.tutorialOn = false;
            } else {
              this.keyFlags = 0;
            }
          }

          // Key 5 or FIRE closes the popup and applies the current step's rule. Steps 1 to 5, 8,
          // 15 and 20 lock input to a key set for a period. Steps 7, 9 to 14, 16 to 19 and 21
          // chain straight to the next text. Other steps do nothing.
          if (this.popupVisible) {
            if (((this.keyFlags & 0x400) != 0) || ((this.keyFlags & 0x10) != 0)) {
              this.keyFlags &= -1025;
              this.keyFlags &= -17;
              this.popupVisible = false;

              switch (this.tutorialStep) {
                // Steps 1 to 4 each allow one direction, as its number key or game action (128/1,
                // 8192/2, 512/4, 2048/8), for 250 ms. lockStart 0 means the clock starts only at
                // the first allowed press.
                case 1:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 128, 1 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 250L;
                  break;
                case 2:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 8192, 2 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 250L;
                  break;
                case 3:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 512, 4 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 250L;
                  break;
                case 4:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 2048, 8 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 250L;
                  break;
                // Step 5 allows key 5, FIRE and all four directions for five seconds.
                case 5:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 5000L;
                  break;
                case 7:
                  this.tutorialStep += 1;
                  this.popupText = this.tutorialTexts[(this.tutorialStep - 1)];
                  this.popupVisible = true;
                  break;
                // Step 8 adds key 9 (16384) to the directions for 5 s. Step 15 adds key 1 (64)
                // plus attack for 1 s, and step 20 adds key 7 (4096) plus attack for 5 s.
                case 8:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 16384, 128, 1, 8192, 2, 512, 4, 2048, 8 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 5000L;
                  break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                  this.tutorialStep += 1;
                  this.popupText = this.tutorialTexts[(this.tutorialStep - 1)];
                  this.popupVisible = true;
                  break;
                case 15:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 64, 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 1000L;
                  break;
                case 16:
                case 17:
                case 18:
                case 19:
                  this.tutorialStep += 1;
                  this.popupText = this.tutorialTexts[(this.tutorialStep - 1)];
                  this.popupVisible = true;
                  break;
                case 20:
                  this.inputLocked = true;
                  this.allowedKeys = new int[] { 4096, 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8 };
                  this.lockTimed = true;
                  this.lockStart = 0L;
                  this.lockDuration = 5000L;
                  break;
                // Step 21 advances to 22, which reads tutorialTexts[21], the last of the 22 texts.
                case 21:
                  this.tutorialStep += 1;
                  this.popupText = this.tutorialTexts[(this.tutorialStep - 1)];
                  this.popupVisible = true;
                  break;
                default:
                  break;
              }

            } else {
              this.keyFlags = 0;
            }

          }

          // The match uses exact equality, so two keys held together match no allowed value and
          // are cleared. Under step 1, for example, 128 | 512 = 640 matches neither 128 nor 1.
          if (this.inputLocked) {
            boolean matched = false;
            for (int i = 0; i < this.allowedKeys.length; i++) {
              if (this.keyFlags == this.allowedKeys[i]) {
                matched = true;
                break;
              }
            }

            if (!matched)
              this.keyFlags = 0;

            // Expiry needs lockStart > 0, so the lock holds until an allowed key has started the
            // clock. Only steps 1 to 4 then move on to the next text; other steps just end the
            // lock.
            if ((this.lockTimed) && (this.lockStart > 0L) && (System.currentTimeMillis() - this.lockStart > this.lockDuration)) {
              this.inputLocked = false;
              this.lockTimed = false;

              switch (this.tutorialStep) {
                case 1:
                case 2:
                case 3:
                case 4:
                  this.tutorialStep += 1;
                  this.popupText = this.tutorialTexts[(this.tutorialStep - 1)];
                  this.popupVisible = true;
                  break;
                default:
                  break;
              }

            }

          }

          // While the hero is in state 8, all input for the frame is discarded.
          if (this.player.state == 8) {
            this.keyFlags = 0;
          }

          // During a script, dialog paging gets the keys first, and then keyFlags is zeroed. The
          // key chain below therefore sees no key at all.
          if (this.gameState == GS_SCRIPT) {
            if (this.scriptPhase == 2) {
              // A page shows two lines, or one when the window starts at the last line. For
              // example, with lineCount 5 and slotScroll 4, the reveal stops at 14 characters
              // instead of 28.
              int countLimit = (this.slotScroll == this.lineCount - 1) ? 1 : 2;

              if (!this.textRevealed) {
                if (this.revealCount < charsPerLine * countLimit) {
                  if (System.currentTimeMillis() - this.revealTime > this.revealStep) {
                    this.revealTime = System.currentTimeMillis();
                    this.revealCount += 1;
                  }
                } else {
                  this.textRevealed = true;
                }
              }

              // The first press completes the reveal, and the next press moves two lines on. On
              // the last page it resets slotScroll, leaves phase 2 and sets scriptBusy again.
              if (((this.keyFlags & 0x400) != 0) || ((this.keyFlags & 0x10) != 0)) {
                this.keyFlags &= -1025;
                this.keyFlags &= -17;

                if (!this.textRevealed) {
                  this.textRevealed = true;
                  this.revealCount = (charsPerLine * countLimit);
                } else if (this.slotScroll + this.slotStep < this.lineCount) {
                  this.slotScroll += this.slotStep;
                  this.textRevealed = false;
                  this.revealCount = 0;
                  this.revealTime = System.currentTimeMillis();
                } else {
                  this.slotScroll = 0;
                  this.scriptPhase = 0;
                  this.scriptBusy = true;
                }
              }
            }

            this.keyFlags = 0;
          }

          // An else-if chain: at most one action runs per frame, in this priority order. Held
          // movement and attack bits are left set, so holding the key repeats the action. The
          // one-shot keys further down (1, 7, 9, star, pound and 0) clear their bit.
          if ((this.keyFlags & 0x20000) != 0) {
            this.keyFlags &= -131073;
            // Pausing saves the current game state, so the pause menu's resume returns to running
            // or script mode.
            pauseGame();
            changeScreen(STATE_PAUSE, 0);
          } else if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            pauseGame();
            changeScreen(STATE_STATUS, 0);
          } else if (((this.keyFlags & 0x400) != 0) || ((this.keyFlags & 0x10) != 0)) {
            // From state 1 or 2 an attack starts fresh in state 11. While in state 11, a press
            // made after a release (attackReleased), with attackChained still false, queues the
            // next frame as targetFrame.
            if ((this.player.state == 1) || (this.player.state == 2)) {
              this.player.state = 11;
              this.player.frameDone = false;
              this.player.setVelocity(0, 0);
              this.player.attackReleased = false;
              this.player.attackChained = false;
            }
            if ((this.player.state == 11) && (this.player.attackReleased) && (!this.player.attackChained)) {
              this.player.targetFrame = (this.player.currentFrame + 1);
            }
            // Starts the tutorial lock's clock on the first allowed action; later presses do not
            // restart it. Each action branch below repeats this check.
            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if (((this.keyFlags & 0x80) != 0) || ((this.keyFlags & 0x1) != 0)) {
            if (this.player.state == 1) {
              this.player.facingY = 4;
              this.player.moveMode = 5;
              this.player.animId = 4;
              this.player.state = 2;
              this.player.frameDone = false;
            }
            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if (((this.keyFlags & 0x2000) != 0) || ((this.keyFlags & 0x2) != 0)) {
            if (this.player.state == 1) {
              this.player.facingY = 3;
              this.player.moveMode = 5;
              this.player.animId = 3;
              this.player.state = 2;
              this.player.frameDone = false;
            }
            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if (((this.keyFlags & 0x200) != 0) || ((this.keyFlags & 0x4) != 0)) {
            if (this.player.state == 1) {
              this.player.facingX = 2;
              this.player.moveMode = 2;
              this.player.animId = 6;
              this.player.facing = this.player.facingX;
              this.player.state = 2;
              this.player.frameDone = false;
            } else if (this.player.state == 14) {
              this.player.facingX = 2;
              this.player.moveMode = 2;
              this.player.animId = 6;
              this.player.boostDir = 2;
            }
            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if (((this.keyFlags & 0x800) != 0) || ((this.keyFlags & 0x8) != 0)) {
            if (this.player.state == 1) {
              this.player.facingX = 1;
              this.player.moveMode = 1;
              this.player.animId = 6;
              this.player.facing = this.player.facingX;
              this.player.state = 2;
              this.player.frameDone = false;
            } else if (this.player.state == 14) {
              this.player.facingX = 1;
              this.player.moveMode = 1;
              this.player.animId = 6;
              this.player.boostDir = 1;
            }
            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if ((this.keyFlags & 0x40) != 0) {
            this.keyFlags &= -65;
            if (this.showMap) {
              this.showMap = false;
            } else {
              this.showMap = true;
            }

            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if ((this.keyFlags & 0x1000) != 0) {
            this.keyFlags &= -4097;
            // Attack 7 costs blowCostBase + stage * blowCostPerLevel MP (250 at stage 0, 270 at
            // stage 2) and is allowed only from states 1, 2, 3, 11 or 14. The cost is deducted
            // before the skill icons are refreshed, so the HUD icons show the new MP.
            if (((this.player.state == 1) || (this.player.state == 2) || (this.player.state == 3) ||
            (this.player.state == 11) || (this.player.state == 14)) &&
            (this.player.mp >= this.blowCostBase + this.stage * this.blowCostPerLevel)) {
              this.player.mp = (this.player.mp - this.blowCostBase - this.stage * this.blowCostPerLevel);
              updateSkillIcons();
              this.player.state = 13;
              this.player.frameDone = false;
              this.player.setVelocity(0, 0);
              this.blowCount += 1;
            }

            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if ((this.keyFlags & 0x4000) != 0) {
            this.keyFlags &= -16385;
            // Attack 9 costs magicCostBase + stage * magicCostPerLevel MP (500 at stage 0).
            if (((this.player.state == 1) || (this.player.state == 2) || (this.player.state == 3) ||
            (this.player.state == 11) || (this.player.state == 13)) &&
            (this.player.mp >= this.magicCostBase + this.stage * this.magicCostPerLevel)) {
              this.player.mp = (this.player.mp - this.magicCostBase - this.stage * this.magicCostPerLevel);
              updateSkillIcons();
              this.player.state = 12;
              this.player.frameDone = false;
              this.player.setVelocity(0, 0);
              this.magicManCount += 1;
            }

            if ((this.tutorialOn) && (this.inputLocked) && (this.lockTimed) && (this.lockStart == 0L)) {
              this.lockStart = System.currentTimeMillis();
            }

          } else if ((this.keyFlags & 0x8000) != 0) {
            this.keyFlags &= -32769;

          } else if ((this.keyFlags & 0x10000) != 0) {
            this.keyFlags &= -65537;
          }
          else if ((this.keyFlags & 0x20) != 0) {
            this.keyFlags &= -33;
          }
          else if (this.keyFlags == 0) {
            if (this.player.state == 2) {
              this.player.state = 1;
            }
            if (this.player.state == 11) {
              this.player.attackReleased = true;
            }
          }

          // Stamps the start of this frame's playing time. A value of 0 marks frames (paused,
          // popup, script, idle) whose time must not count toward playTime, the countdown or the
          // time limit.
          if ((this.gameState == GS_RUNNING) && (!this.popupVisible)) {
            this.lastTickTime = System.currentTimeMillis();
          } else
            this.lastTickTime = 0L;

          // Runs one command per frame while all three flags hold. After the last command the
          // script ends, play resumes, and the pending battle group may spawn its next wave.
          if (this.gameState == GS_SCRIPT) {
            if ((this.scriptBusy) && (this.scriptReady) && (this.scriptWaiting)) {
              if (this.scriptCmdIndex > this.world.scripts[this.scriptIndex].commands.length - 1) {
                this.gameState = GS_RUNNING;
                if ((this.pendingSpawn >= 0) && (this.world.battleGroups[this.pendingSpawn].spawners.length > 0)) {
                  SkillDef wave = this.world.battleGroups[this.pendingSpawn].spawners[0];
                  // Only a wave entry of kind 0 spawns here. It creates waveSpawns[waveIndex] units
                  // and then moves waveIndex; any other kind leaves waveIndex where it is.
                  if (wave.waveKills[wave.waveIndex] == 0) {

                    if (wave.waveSpawns[wave.waveIndex] > 0) {
                      for (int count = 0; count < wave.waveSpawns[wave.waveIndex]; count++) {
                        this.world.spawnInGroup(this.world.battleGroups[this.pendingSpawn]);
                      }

                    }

                    wave.waveIndex += 1;
                  }

                  this.pendingSpawn = -1;
                }
              } else {
                this.scriptRunner.execute(this.world.scripts[this.scriptIndex].commands[this.scriptCmdIndex]);
                this.scriptCmdIndex += 1;
              }

            }
            // Resumes stepping once the delay requested through delayStart and delayMs has run
            // out.
            if ((!this.scriptWaiting) &&
              (System.currentTimeMillis() - this.delayStart > this.delayMs)) {
              this.scriptWaiting = true;
            }
          }

          // The world steps by the fixed 50 ms period, not by the measured elapsed time.
          if ((this.gameState == GS_RUNNING) || (this.gameState == GS_SCRIPT)) {
            this.world.update(frameDelay);
          }
          if ((this.gameState == GS_PAUSED) && (this.updateWhilePaused)) {
            this.player.update(this.elapsedTime);
          }
          // In GS_IDLE nothing is drawn. The thread sleeps sleepDelay and advances the hero's and
          // each unit's animation clock by the same amount by hand.
          if ((this.gameState != GS_RUNNING) && (this.gameState != GS_SCRIPT) && (this.gameState != GS_PAUSED)) {
            synchronized (this) {
              wait(sleepDelay);
            }

            if ((this.player != null) && (this.player.animation != null)) {
              this.player.animation.elapsed += sleepDelay;
            }
            if (this.world.heroList != null) {
              for (Actor a = this.world.heroList.first(); a != null; a = a.next()) {
                Hero unit = (Hero)a;
                unit.animation.elapsed += sleepDelay;
              }
            }
            this.lastFrameTime = System.currentTimeMillis();
            this.frameTime = (this.lastFrameTime - this.frameStart);
          }
          else {
            // A frame whose work took 30 ms waits 20 ms more; a frame that took over 50 ms does
            // not wait.
            repaint();
            this.lastFrameTime = System.currentTimeMillis();
            this.frameTime = (System.currentTimeMillis() - this.frameStart);

            if (this.frameTime < frameDelay) {
              synchronized (this) {
                wait(frameDelay - this.frameTime);
              }
            }
          }
          if ((this.timerActive) && (System.currentTimeMillis() - this.timerStart > this.timerLimit)) {
            this.timerActive = false;
            this.updateWhilePaused = false;
            resumeGame();

            // Speeds are divided by 3 using integer division (a speed of 10 becomes 3), and
            // animations run at speed 3 for 2000 ms. The hero's speeds come from the heroSpeed
            // bases and the units' speeds from the enemySpeed bases.
            if (this.slowMode) {
              this.slowMode = false;
              System.out.println("Slow Now");
              this.slowActive = true;
              this.slowStart = System.currentTimeMillis();
              this.slowDuration = 2000;
              this.timeScale = 3;
              this.world.hero.speedX = (this.world.heroSpeedX / this.timeScale);
              this.world.hero.speedY = (this.world.heroSpeedY / this.timeScale);
              this.world.hero.walkSpeed = (this.world.walkSpeed / this.timeScale);
              this.world.hero.runSpeed = (this.world.runSpeed / this.timeScale);
              this.world.hero.dashSpeed = (this.world.dashSpeed / this.timeScale);
              this.world.hero.animation.sprite.speed = this.timeScale;

              this.slowSettling = false;
              for (Actor a = this.world.heroList.first(); a != null; a = a.next()) {
                Hero unit = (Hero)a;
                unit.speedX = (this.world.enemySpeedX / this.timeScale);
                unit.speedY = (this.world.enemySpeedY / this.timeScale);
                unit.walkSpeed = (this.world.walkSpeed / this.timeScale);
                unit.runSpeed = (this.world.runSpeed / this.timeScale);
                unit.dashSpeed = (this.world.dashSpeed / this.timeScale);
                unit.animation.sprite.speed = this.timeScale;
              }
            }
          }

          // Restores the base speeds. With timeScale back at 1, the divisions for units leave
          // their walk, run and dash speeds at the world values.
          if ((this.slowActive) && (System.currentTimeMillis() - this.slowStart > this.slowDuration)) {
            this.slowActive = false;
            this.slowSettling = false;
            this.timeScale = 1;
            this.world.hero.speedX = this.world.heroSpeedX;
            this.world.hero.speedY = this.world.heroSpeedY;
            this.world.hero.walkSpeed = this.world.walkSpeed;
            this.world.hero.runSpeed = this.world.runSpeed;
            this.world.hero.dashSpeed = this.world.dashSpeed;
            this.world.hero.animation.sprite.speed = this.timeScale;
            for (Actor a = this.world.heroList.first(); a != null; a = a.next()) {
              Hero unit = (Hero)a;
              unit.speedX = this.world.enemySpeedX;
              unit.speedY = this.world.enemySpeedY;
              unit.walkSpeed = (this.world.walkSpeed / this.timeScale);
              unit.runSpeed = (this.world.runSpeed / this.timeScale);
              unit.dashSpeed = (this.world.dashSpeed / this.timeScale);
              unit.animation.sprite.speed = this.timeScale;
            }

          }

          // Only the skill icons that updateSkillIcons turned on keep animating.
          if (this.showNumA)
            this.numSpriteA.update();
          if (this.showNumB)
            this.numSpriteB.update();
          if (this.showNumC)
            this.numSpriteC.update();
          if ((this.gameState == GS_RUNNING) && (this.lastTickTime > 0L)) {
            // The playing time of this frame, measured from the stamp taken earlier in the same
            // frame.
            long passed = System.currentTimeMillis() - this.lastTickTime;
            this.playTime += passed;
            if ((this.countdownActive) && (this.countdownMs >= 0)) {
              this.countdownMs = (int)(this.countdownMs - passed);
              if (this.countdownMs < 0) {
                this.countdownActive = false;
                // End of stage: tear down the map and hero, keep the time limit in whole seconds,
                // then score the run.
                this.gameState = GS_IDLE;
                this.world.unloadMap();
                this.world.units[0] = null;
                this.world.rebuildUnitSlots();
                this.player.animation = null;
                this.player.recycle();
                this.savedTimeLeft = (int)(this.timeLeft / 1000L);
                this.savedTimeTotal = (int)(this.timeTotal / 1000L);

                for (int i = 0; i < this.world.mapVisited.length; i++)
                  if (this.world.mapVisited[i]) {
                    this.exploredCount += 1;
                  }

                this.areaCount = this.world.stageMapIds[this.mapIndex].length;
                // For example, 100 counted kills on stage 0 become 50, which is then capped at 41.
                this.killCount /= 2;
                this.killTarget = this.killLimits[this.mapIndex];
                if (this.killCount > this.killTarget) this.killCount = this.killTarget;
                // each stat is ranked from 1 to 5
                this.rankScores[0] = ((this.exploredCount * 100 / this.areaCount - 1) / 20 + 1);
                // Percent ranks use truncating division. 0% gives (-1)/20 + 1 = 1, 20% gives 1,
                // 21% gives 2 and 100% gives 5. For example, 30 of 41 kills is 73%, and (73 -
                // 1)/20 + 1 = 4.
                this.rankScores[1] = ((this.killCount * 100 / this.killTarget - 1) / 20 + 1);
                // Count ranks: 0 to 2 blows give 1, 3 or 4 give 2, and 9 or more give 5 after the
                // cap. Hits step every 50, so 51 hits give 2.
                this.rankScores[2] = ((this.blowCount - 1) / 2 + 1);
                if (this.rankScores[2] > 5) this.rankScores[2] = 5;
                this.rankScores[3] = ((this.magicManCount - 1) / 2 + 1);
                if (this.rankScores[3] > 5) this.rankScores[3] = 5;
                this.rankScores[4] = ((this.hitCount - 1) / 50 + 1);
                if (this.rankScores[4] > 5) this.rankScores[4] = 5;

                // The five ranks sum to between 5 and 25. Below 8 is 1 (D), below 13 is C, below
                // 18 is B, below 23 is A, and anything higher is S. For example, ranks 4, 4, 2, 3
                // and 1 sum to 14, giving overall 3 (B).
                int total = 0;
                for (int i = 0; i < this.rankScores.length; i++) {
                  total += this.rankScores[i];
                }

                if (total < 8) this.overallRank = 1;
                else if (total < 13) this.overallRank = 2;
                else if (total < 18) this.overallRank = 3;
                else if (total < 23) this.overallRank = 4; else {
                  this.overallRank = 5;
                }
                this.selectedMap = this.mapIndex;
                // Clearing the next stage in order (mapIndex == questIndex + 1) extends questIndex
                // and records the best rank and clear count. It then opens the following stage
                // with rank 0, or wraps mapIndex to 0 after the last stage. Replaying an earlier
                // stage only updates its best rank and clear count. From a fresh start, clearing
                // stage 0 gives questIndex 0, mapIndex 1 and mapData[1][0][0] = 0.
                if (this.questIndex < this.mapData.length - 1) {
                  if (this.mapIndex == this.questIndex + 1) {
                    this.questIndex += 1;
                    if (this.mapData[this.mapIndex][0][0] < this.overallRank) this.mapData[this.mapIndex][0][0] = this.overallRank;
                    this.mapData[this.mapIndex][0][1] += 1;
                    if (this.questIndex == this.mapData.length - 1)
                      this.mapIndex = 0;
                    else {
                      this.mapIndex += 1;
                      this.mapData[this.mapIndex][0][0] = 0;
                    }
                  } else {
                    if (this.mapData[this.mapIndex][0][0] < this.overallRank) this.mapData[this.mapIndex][0][0] = this.overallRank;
                    this.mapData[this.mapIndex][0][1] += 1;
                  }
                } else {
                  if (this.mapData[this.mapIndex][0][0] < this.overallRank) this.mapData[this.mapIndex][0][0] = this.overallRank;
                  this.mapData[this.mapIndex][0][1] += 1;
                }
                // The score screen starts revealing rows from the first one, one every statStepMs.
                this.changeScreen(STATE_SCORE, 0);
                this.statPhase = 0;
                this.statIndex = 0;
                this.statStepStart = System.currentTimeMillis();
                this.world.applyHeroStats();
              }
            }

            // Counts down only while at least one whole second remains. For example, 1500 ms minus
            // a 600 ms frame leaves 900 ms, under a second, so both times snap to 0 and the hero's
            // enraged flag is cleared.
            if (this.timeLeft / 1000L > 0L) {
              this.timeLeft -= passed;
              if (this.timeLeft / 1000L < 1L) {
                this.timeLeft = 0L;
                this.timeTotal = 0L;
                this.player.enraged = false;
              }
            }
          }
        } else if (this.screenMode == SCREEN_UI) {
          this.frameStart = System.currentTimeMillis();
          this.elapsedTime = System.currentTimeMillis() - this.lastFrameTime;

          updateState(this.elapsedTime);
          repaint();
          this.lastFrameTime = System.currentTimeMillis();
          this.frameTime = (System.currentTimeMillis() - this.frameStart);

          if (this.frameTime < frameDelay) {
            synchronized (this) {
              wait(frameDelay - this.frameTime);
            }
          }

        }

        // Once a second frameCount restarts and, during play, the world rebuilds its unit slots.
        if (System.currentTimeMillis() - this.fpsWindowStart > 1000L) {
          this.fpsWindowStart = System.currentTimeMillis();
          this.frameCount = 0;

          if ((this.screenMode == SCREEN_GAME) && (this.world != null)) {
            this.world.rebuildUnitSlots();
          }
        } else {
          this.frameCount += 1;
        }
      }
    } catch (Exception e) {
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }
  }

  /**
   * Advances the current UI screen by one frame. The popup is handled first, then the timers and
   * keys of the one screen that screenState selects. Confirm actions take 0x20000, key 5 or FIRE,
   * and back actions use 0x40000. Each handled key bit is cleared, so it acts once.
   */
  private void updateState(long elapsed) {
    if (this.screenMode != SCREEN_UI) {
      return;
    }

    if (this.popupVisible) {
      if (((this.keyFlags & 0x400) == 0) && ((this.keyFlags & 0x10) == 0)) {
        this.keyFlags = 0;
      } else {
        this.keyFlags &= -1025;
        this.keyFlags &= -17;
        this.popupVisible = false;
        // Dismissing the score popup goes to the ending after the last stage, and to stage select
        // otherwise.
        if (this.screenState == STATE_SCORE) {
          System.gc();
          if (this.selectedMap == this.mapData.length - 1) {
            changeScreen(STATE_ENDING, this.endingIndex);
          } else {
            changeScreen(STATE_STAGE_SELECT, this.mapIndex);
          }
        }
      }

    }

    // Re-arms story scrolling once inputDelay has passed since the last scroll step.
    if (System.currentTimeMillis() - this.lastInputTime > this.inputDelay) {
      this.inputReady = true;
    }

    // The splash sequence shows the first image for 2.5 s, then jx.png for 2 s, then starts
    // loading toward the press-any-key screen.
    if (this.screenState == STATE_SPLASH_IN) {
      if (System.currentTimeMillis() - this.stateTime > 2500L) {
        try {
          // Dropping the old image and collecting garbage before loading the next one keeps the
          // two images from being held at the same time.
          this.splashImage = null;
          System.gc();
          this.splashImage = Image.createImage(this.resourcePath + "jx.png");
        }
        catch (IOException e) {
        }
        this.screenState = STATE_SPLASH_HOLD;
        this.stateTime = System.currentTimeMillis();
      }
      return;
    }
    if (this.screenState == STATE_SPLASH_OUT) {
      if (System.currentTimeMillis() - this.stateTime > 2000L) {
        try {
          this.splashImage = null;
          System.gc();
          this.splashImage = Image.createImage(this.resourcePath + "jx.png");
        }
        catch (IOException e) {
        }
        this.screenState = STATE_SPLASH_HOLD;
        this.stateTime = System.currentTimeMillis();
      }
      return;
    }
    if (this.screenState == STATE_SPLASH_HOLD) {
      if (System.currentTimeMillis() - this.stateTime > 2000L) {
        this.loadStep = 0;
        this.loadTotal = 0;
        this.pendingMode = STATE_PRESS_ANY;
        BackgroundTask task = new BackgroundTask(this.midlet, 1);
        task.launch();
        this.screenState = STATE_LOADING;
        this.stateTime = System.currentTimeMillis();
      }
      return;
    }
    // Either answer starts the same startup load; no setting is recorded here.
    if (this.screenState == STATE_SOUND_ASK) {
      if ((this.keyFlags & 0x20000) != 0) {
        this.keyFlags &= -131073;
        System.gc();
        this.loadStep = 0;
        this.loadTotal = 0;
        this.pendingMode = STATE_PRESS_ANY;
        BackgroundTask task = new BackgroundTask(this.midlet, 1);
        task.launch();
        this.screenState = STATE_LOADING;
      }
      else if ((this.keyFlags & 0x40000) != 0) {
        this.keyFlags &= -262145;
        System.gc();
        this.loadStep = 0;
        this.loadTotal = 0;
        this.pendingMode = STATE_PRESS_ANY;
        BackgroundTask task = new BackgroundTask(this.midlet, 1);
        task.launch();
        this.screenState = STATE_LOADING;
      }
      return;
    }
    if (this.screenState == STATE_START_LOAD) {
      this.loadStep = 0;
      this.loadTotal = 0;
      this.pendingMode = STATE_PRESS_ANY;
      BackgroundTask task = new BackgroundTask(this.midlet, 1);
      task.launch();
      this.screenState = STATE_LOADING;
      return;
    }
    // Each frame moves loadStep one unit toward loadTotal. drawScreen makes the switch once
    // loadStep reaches 100.
    if (this.screenState == STATE_LOADING) {
      this.splashImage = null;
      System.gc();

      if (this.loadStep < this.loadTotal) {
        this.loadStep += 1;
        return;
      }

    }
    else if (this.screenState == STATE_PRESS_ANY) {
      // Accepts every bit mapKey can produce except 0x20 (key 0).
      if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x40000) != 0) || ((this.keyFlags & 0x80) != 0) ||
        ((this.keyFlags & 0x1) != 0) || ((this.keyFlags & 0x2000) != 0) || ((this.keyFlags & 0x2) != 0) ||
        ((this.keyFlags & 0x200) != 0) || ((this.keyFlags & 0x4) != 0) || ((this.keyFlags & 0x800) != 0) ||
        ((this.keyFlags & 0x8) != 0) || ((this.keyFlags & 0x400) != 0) ||
        ((this.keyFlags & 0x10) != 0) || ((this.keyFlags & 0x40) != 0) ||
        ((this.keyFlags & 0x100) != 0) || ((this.keyFlags & 0x1000) != 0) ||
        ((this.keyFlags & 0x4000) != 0) || ((this.keyFlags & 0x8000) != 0) ||
        ((this.keyFlags & 0x10000) != 0)) {
        this.keyFlags = 0;

        // The menu opens on Continue (1) when a save exists, otherwise on New Game (0).
        if (this.noSaveData)
          changeScreen(STATE_MENU, 0);
        else
          changeScreen(STATE_MENU, 1);
      }
      return;
    }
    else if (this.screenState == STATE_MENU) {
      this.menuDeco.update();
      // The menu shows one item at a time; left and right cycle through the six items with
      // wrap-around.
      if (((this.keyFlags & 0x200) != 0) || ((this.keyFlags & 0x4) != 0)) {
        this.keyFlags &= -513;
        this.keyFlags &= -5;
        this.menuIndex -= 1;
        if (this.menuIndex < 0)
          this.menuIndex = (this.menuCount - 1);
      }
      else if (((this.keyFlags & 0x800) != 0) || ((this.keyFlags & 0x8) != 0)) {
        this.keyFlags &= -2049;
        this.keyFlags &= -9;
        this.menuIndex += 1;
        if (this.menuIndex > this.menuCount - 1)
          this.menuIndex = 0;
      }
      else if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
        ((this.keyFlags & 0x10) != 0)) {
        this.keyFlags &= -131073;
        this.keyFlags &= -1025;
        this.keyFlags &= -17;

        switch (this.menuIndex) {
        case 0:
          // New Game asks before overwriting when save data exists.
          if (this.noSaveData)
            changeScreen(STATE_STAGE_SELECT, 0);
          else
            changeScreen(STATE_CLEAR_ASK, 0);
          break;
        case 1:
          changeScreen(STATE_STAGE_SELECT, this.mapIndex);
          break;
        case 2:
          changeScreen(STATE_GLORY, 0);
          break;
        case 3:
          changeScreen(STATE_STORY, 0);
          break;
        case 4:
          changeScreen(STATE_CREDITS, 0);
          break;
        case 5:
          changeScreen(STATE_QUIT_ASK, 0);
          break;
        default:
          break;
        }

      }

    }
    else if (this.screenState == STATE_CLEAR_ASK) {
      // Resets the progress fields to their defaults, deletes the store and reloads. With the
      // store gone, loadRecord's getRecord(1) throws, which sets noSaveData and keeps the fields
      // just reset. A failed delete is ignored.
      if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
        ((this.keyFlags & 0x10) != 0)) {
        this.keyFlags &= -131073;
        this.keyFlags &= -1025;
        this.keyFlags &= -17;

        this.dropLists = new int[][] { {
            2
          }, {
            2
          }, {
            2
          }, {
            2
          }, {
            2
          }, {
            2
          }, {
            4
          }
        };

        this.power = 0;
        this.luck = 0;
        this.savedTimeLeft = 0;
        this.savedTimeTotal = 0;
        this.stage = 0;
        this.mapData = new int[][][] { {
          { 0, 0 },
          { -1, 0 },
          { -1, 0 }
        }, {
          { -1, 0 },
          { -1, 0 },
          { -1, 0 }
        }, {
          { -1, 0 },
          { -1, 0 },
          { -1, 0 }
        },
          {
            { -1, 0 },
            { -1, 0 },
            { -1, 0 }
          }
        };
        this.questIndex = -1;
        this.mapIndex = 0;
        String name = "ranger_inf";
        try {
          RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException e)
        {
        }
        loadRecord(0);
        changeScreen(STATE_STAGE_SELECT, 0);
      } else if ((this.keyFlags & 0x40000) != 0) {
        this.keyFlags &= -262145;
        changeScreen(STATE_MENU, 0);
      }

    }
    else if ((this.screenState != STATE_UNUSED_A) && (this.screenState != STATE_UNUSED_B)) {
      // Up or left and down or right move the cursor with wrap-around. The three-row window
      // scrolls when the cursor sits on its top or bottom row.
      if (this.screenState == STATE_STAGE_SELECT) {
        this.menuDeco.update();
        if ((((this.keyFlags & 0x80) != 0) || ((this.keyFlags & 0x1) != 0)) ||
          (((this.keyFlags & 0x200) != 0) || ((this.keyFlags & 0x4) != 0))) {
          this.keyFlags &= -129;
          this.keyFlags &= -2;
          this.keyFlags &= -513;
          this.keyFlags &= -5;
          // The cursor's row within the window is mapIndex minus the rows scrolled off. For
          // example, scroll y 17 means one row is off, so cursor 3 sits on window row 2.
          int firstVisible = this.mapIndex -
            (this.mapStartY - this.mapScrollY) / (this.mapItemH + this.mapGapY);
          if (firstVisible == 0)
            this.mapScrollY += this.mapItemH + this.mapGapY;
          this.mapIndex -= 1;
          if (this.mapIndex < 0) {
            this.mapIndex = (this.mapData.length - 1);
            // 49 - 32 * (4 - 3) = 17, which shows the last three stages.
            this.mapScrollY = (this.mapStartY - (this.mapItemH + this.mapGapY) * (this.mapData.length - this.mapVisibleRows));
          }
        }
        else if ((((this.keyFlags & 0x800) != 0) || ((this.keyFlags & 0x8) != 0)) ||
          (((this.keyFlags & 0x2000) != 0) || ((this.keyFlags & 0x2) != 0))) {
          this.keyFlags &= -2049;
          this.keyFlags &= -9;
          this.keyFlags &= -8193;
          this.keyFlags &= -3;
          int firstVisible = this.mapIndex -
            (this.mapStartY - this.mapScrollY) / (this.mapItemH + this.mapGapY);
          if (firstVisible == this.mapVisibleRows - 1)
            this.mapScrollY -= this.mapItemH + this.mapGapY;
          this.mapIndex += 1;
          if (this.mapIndex > this.mapData.length - 1) {
            this.mapIndex = 0;
            this.mapScrollY = this.mapStartY;
          }
        }
        else if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
          ((this.keyFlags & 0x10) != 0)) {
          this.keyFlags &= -131073;
          this.keyFlags &= -1025;
          this.keyFlags &= -17;

          // A stage beyond the first uncleared one is locked, and the press is consumed without
          // effect.
          if (this.mapIndex > this.questIndex + 1) {
            return;
          }
          System.out.println("gameQuestIdx = " + this.questIndex);

          this.stageStep = 0;

          this.questSlot += 1;
          if (this.questSlot > this.questTexts.length - 1)
            this.questSlot = 0;
          this.loadStep = 0;
          this.loadTotal = 0;
          // Marks this load as a game load, so drawScreen switches to play when the bar is full.
          this.pendingMode = SCREEN_GAME;
          BackgroundTask backgroundTask = new BackgroundTask(this.midlet, 2);
          backgroundTask.launch();
          this.screenState = STATE_LOADING;
        }
        else if ((this.keyFlags & 0x40000) != 0) {
          this.keyFlags &= -262145;
          if (this.noSaveData)
            changeScreen(STATE_MENU, 0); else
            changeScreen(STATE_MENU, 1);
        }
      }
      else if (this.screenState != STATE_UNUSED_C)
      {
        if (this.screenState == STATE_GLORY) {
          if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            changeScreen(STATE_MENU, 2);
          }

        }
        else if (this.screenState == STATE_STORY) {
          // Left and right change the page and reset the box. Up and down scroll it, throttled by
          // inputReady.
          if (((this.keyFlags & 0x200) != 0) || ((this.keyFlags & 0x4) != 0)) {
            this.keyFlags &= -513;
            this.keyFlags &= -5;
            if (this.storyIndex > 0)
              this.storyIndex -= 1;
            else
              this.storyIndex = (this.storyCount - 1);
            setupTextBox(this.storyTexts[this.storyIndex], this.storyX, this.storyY, this.storyLines, this.scrollDelay);
          } else if ((((this.keyFlags & 0x800) != 0) || ((this.keyFlags & 0x8) != 0))) {
            this.keyFlags &= -2049;
            this.keyFlags &= -9;
            if (this.storyIndex < this.storyCount - 1)
              this.storyIndex += 1;
            else
              this.storyIndex = 0;
            setupTextBox(this.storyTexts[this.storyIndex], this.storyX, this.storyY, this.storyLines, this.scrollDelay);
          } else if ((((this.keyFlags & 0x80) != 0) || ((this.keyFlags & 0x1) != 0))) {
            if (!this.inputReady) return;
            this.inputReady = false;
            this.lastInputTime = System.currentTimeMillis();

            // Scrolling up moves textY one line toward its top limit, boxY + 4, and recomputes the
            // bar from the hidden share. For example, with the box at y 42 showing 6 of 20 lines,
            // one step down sets textY to 32 and barY to 44 + 14 * 6 / 20 = 48.
            if ((this.textLen > this.boxLines) && (this.textY < this.boxY + 4)) {
              this.textY += this.textStep;
              if (this.textY > this.boxY + 4) this.textY = (this.boxY + 4);
              this.barY = (this.boxY + 2 + (this.boxY + 4 - this.textY) * this.boxLines / this.textLen);
            }
          } else if ((((this.keyFlags & 0x2000) != 0) || ((this.keyFlags & 0x2) != 0))) {
            if (!this.inputReady) return;
            this.inputReady = false;
            this.lastInputTime = System.currentTimeMillis();
            // The lower limit is boxY + 4 minus the height of the hidden lines. At the limit the
            // bar is snapped to the box bottom because the scaled formula falls short: 20 lines in
            // a 6-line box would give barY 102 instead of 44 + 88 - 26 = 106.
            if ((this.textLen > this.boxLines) && (this.textY > this.boxY + 4 -
              (this.textLen - this.boxLines) * lineHeight)) {
              this.textY -= this.textStep;
              if (this.textY < this.boxY + 4 -
                (this.textLen - this.boxLines) * lineHeight)
                this.textY = (this.boxY + 4 -
                  (this.textLen - this.boxLines) * lineHeight);
              this.barY = (this.boxY + 2 + (this.boxY + 4 - this.textY) * this.boxLines / this.textLen);
              if (this.textY == this.boxY + 4 -
                (this.textLen - this.boxLines) * lineHeight)
                this.barY = (this.boxY + 2 + this.barMaxH - this.barFillH);
            }
          } else if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            // Help entered from the pause menu returns to its item 1; otherwise it returns to menu
            // item 3.
            if (this.gameState == GS_PAUSED)
              changeScreen(STATE_PAUSE, 1);
            else
              changeScreen(STATE_MENU, 3);
          }

        }
        else if (this.screenState == STATE_CREDITS) {
          if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            changeScreen(STATE_MENU, 4);
          } else if (((this.keyFlags & 0x200) != 0) || ((this.keyFlags & 0x4) != 0)) {
            this.keyFlags &= -513;
            this.keyFlags &= -5;
            if (this.creditsPage > 0)
              this.creditsPage -= 1;
            else
              this.creditsPage = (this.creditsCount - 1);
          } else if ((((this.keyFlags & 0x800) != 0) || ((this.keyFlags & 0x8) != 0))) {
            this.keyFlags &= -2049;
            this.keyFlags &= -9;
            if (this.creditsPage < this.creditsCount - 1)
              this.creditsPage += 1;
            else
              this.creditsPage = 0;
          }
        }
        else if (this.screenState == STATE_QUIT_ASK) {
          if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
            ((this.keyFlags & 0x10) != 0)) {
            this.keyFlags &= -131073;
            this.keyFlags &= -1025;
            this.keyFlags &= -17;
            // Confirming stops the loop and destroys the midlet, then builds a configuration table
            // and shows the manager's end screen. A MIDletStateChangeException is only printed.
            this.running = false;
            try {
              this.midlet.destroyApp(true);
              configHashTable = new Hashtable();
              configHashTable.put("showAt", "both");
              configHashTable.put("appId", "YOUR_APP_ID");
              configHashTable.put("viewMandatory", "true");
              VservManager vservManager = new VservManager(this.midlet, configHashTable);
              vservManager.showAtEnd();
            } catch (MIDletStateChangeException e) {
              System.out.println("MIDletStateChangeException: " + e);
              e.printStackTrace();
            }
          }
          else if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            changeScreen(STATE_MENU, 5);
          }

        }
        else if (this.screenState == STATE_PAUSE) {
          this.menuDeco.update();
          if ((((this.keyFlags & 0x80) != 0) || ((this.keyFlags & 0x1) != 0))) {
            this.keyFlags &= -129;
            this.keyFlags &= -2;
            int vi = this.pauseIndex -
              (this.pauseStartY - this.pauseScrollY) / (this.pauseItemH + this.pauseGapY);
            if (vi == 0)
              this.pauseScrollY += this.pauseItemH + this.pauseGapY;
            this.pauseIndex -= 1;
            if (this.pauseIndex < 0) {
              this.pauseIndex = (this.pauseCount - 1);
              this.pauseScrollY = (this.pauseStartY - (this.pauseItemH + this.pauseGapY) * (this.pauseCount - this.pauseVisibleRows));
            }
          } else if ((((this.keyFlags & 0x2000) != 0) || ((this.keyFlags & 0x2) != 0))) {
            this.keyFlags &= -8193;
            this.keyFlags &= -3;
            int vi = this.pauseIndex -
              (this.pauseStartY - this.pauseScrollY) / (this.pauseItemH + this.pauseGapY);
            if (vi == this.pauseVisibleRows - 1)
              this.pauseScrollY -= this.pauseItemH + this.pauseGapY;
            this.pauseIndex += 1;
            if (this.pauseIndex > this.pauseCount - 1) {
              this.pauseIndex = 0;
              this.pauseScrollY = this.pauseStartY;
            }
          }
          else if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
            ((this.keyFlags & 0x10) != 0)) {
            this.keyFlags &= -131073;
            this.keyFlags &= -1025;
            this.keyFlags &= -17;

            // Resume returns straight to play without calling changeScreen, because changeScreen
            // always selects UI mode.
            switch (this.pauseIndex) {
            case 0:
              resumeGame();
              this.screenMode = SCREEN_GAME;
              break;
            case 1:
              changeScreen(STATE_STORY, 0);
              break;
            case 2:
              changeScreen(STATE_QUIT, 0);
              break;
            default:
              break;
            }

          }
          else if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            resumeGame();
            this.screenMode = SCREEN_GAME;
          }

        }
        else if (this.screenState == STATE_QUIT)
        {
          // Confirming abandons the stage with the same teardown as a countdown ending, including
          // whole-second times, but with no scoring or progress update, and then shows the menu.
          if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
            ((this.keyFlags & 0x10) != 0)) {
            this.keyFlags &= -131073;
            this.keyFlags &= -1025;
            this.keyFlags &= -17;
            this.gameState = GS_IDLE;
            this.world.unloadMap();
            this.world.units[0] = null;
            this.world.rebuildUnitSlots();
            this.player.animation = null;
            this.player.recycle();
            this.savedTimeLeft = ((int)(this.timeLeft / 1000L));
            this.savedTimeTotal = ((int)(this.timeTotal / 1000L));
            this.world.applyHeroStats();
            if (this.noSaveData)
              changeScreen(STATE_MENU, 0);
            else
              changeScreen(STATE_MENU, 1);
          }
          else if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            changeScreen(STATE_PAUSE, 2);
          }

        }
        else if (this.screenState == STATE_STATUS) {
          this.menuDeco.update();
          // The same 0x40000 key that opened the status screen during play closes it and resumes.
          if ((this.keyFlags & 0x40000) != 0) {
            this.keyFlags &= -262145;
            resumeGame();
            this.screenMode = SCREEN_GAME;
          }

        }
        else if ((this.screenState != STATE_UNUSED_D) && (this.screenState != STATE_UNUSED_E))
        {
          if (this.screenState == STATE_SCORE) {
            // Reveal phase: every statStepMs a row is added, scrolling when the cursor reaches the
            // window's bottom row. After row 5, the overall rank, the phase becomes 1.
            switch (this.statPhase) {
            case 0:
              if (System.currentTimeMillis() - this.statStepStart > this.statStepMs) {
                if (this.statIndex < 5) {
                  int vi = this.statIndex -
                    (this.statStartY - this.statScrollY) / (this.statItemH + this.statGapY);
                  // For example, statIndex 2 at scroll y 49 sits on window row 2, so the list
                  // scrolls to 17 before the cursor moves to 3.
                  if (vi == this.statVisibleRows - 1)
                    this.statScrollY -= this.statItemH + this.statGapY;
                  this.statIndex += 1;
                  this.statStepStart = System.currentTimeMillis();
                  break;
                }
                this.statPhase = 1;
              }
              break;
            default:
              break;
            }
            this.menuDeco.update();
            // Browsing with up and down works only in phase 1; the wrap rules match stage select.
            if ((((this.keyFlags & 0x80) != 0) || ((this.keyFlags & 0x1) != 0))) {
              this.keyFlags &= -129;
              this.keyFlags &= -2;
              switch (this.statPhase) {
              case 1:
                {
                  int vi = this.statIndex -
                    (this.statStartY - this.statScrollY) / (this.statItemH + this.statGapY);
                  if (vi == 0)
                    this.statScrollY += this.statItemH + this.statGapY;
                  this.statIndex -= 1;
                  if (this.statIndex < 0) {
                    this.statIndex = (this.statLabels.length - 1);
                    this.statScrollY = (this.statStartY - (this.statItemH + this.statGapY) * (this.statLabels.length - this.statVisibleRows));
                  }
                  break;
                }
              default:
                break;
              }

            }
            else if ((((this.keyFlags & 0x2000) != 0) || ((this.keyFlags & 0x2) != 0))) {
              this.keyFlags &= -8193;
              this.keyFlags &= -3;
              switch (this.statPhase) {
              case 1:
                {
                  int vi = this.statIndex -
                    (this.statStartY - this.statScrollY) / (this.statItemH + this.statGapY);
                  if (vi == this.statVisibleRows - 1)
                    this.statScrollY -= this.statItemH + this.statGapY;
                  this.statIndex += 1;
                  if (this.statIndex > this.statLabels.length - 1) {
                    this.statIndex = 0;
                    this.statScrollY = this.statStartY;
                  }
                  break;
                }
              default:
                break;
              }

            }
            if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
              ((this.keyFlags & 0x10) != 0)) {
              this.keyFlags &= -131073;
              this.keyFlags &= -1025;
              this.keyFlags &= -17;
              switch (this.statPhase) {
              case 1:
                // saveRecord's result chooses the popup text. Dismissing the popup, handled at the
                // top of this method, moves on to the ending or to stage select.
                this.popupText = saveRecord(0) ? this.savedLabel : this.saveFailedLabel;
                this.popupVisible = true;
                break;
              default:
                break;
              }

            }

          }
          else if (this.screenState == STATE_ENDING)
            if (((this.keyFlags & 0x20000) != 0) || ((this.keyFlags & 0x400) != 0) ||
              ((this.keyFlags & 0x10) != 0)) {
              this.keyFlags &= -131073;
              this.keyFlags &= -1025;
              this.keyFlags &= -17;
              // After the ending, play continues from stage select at the current mapIndex.
              changeScreen(STATE_STAGE_SELECT, this.mapIndex);
            }
        }
      }
    }
  }

  /**
   * Without platform double buffering, frames are drawn to an offscreen image and copied in one
   * step. The offscreen image exists only once loadResources has run; until then frames are drawn
   * straight to the screen.
   */
  protected final void paint(Graphics g) {
    if (!isDoubleBuffered() && this.offscreenGraphics != null) {
      drawScreen(this.offscreenGraphics);
      g.drawImage(this.offscreenImage, 0, 0, 20);
    } else {
      drawScreen(g);
    }
  }

  /**
   * Renders one frame from the current fields. It also switches screens once loading reaches 100
   * and expires the target HUD and old messages, so those steps run at paint rate. The anchors
   * follow MIDP Graphics: 17 is TOP|HCENTER, 20 is TOP|LEFT, 24 is TOP|RIGHT and 3 is
   * HCENTER|VCENTER.
   */
  private void drawScreen(Graphics g) {
    g.setFont(DrawUtil.font);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (this.screenMode == SCREEN_UI) {
      // Soft-key labels are cleared each UI frame, and only the screen drawn below sets them
      // again.
      this.leftSoftText = null;
      this.rightSoftText = null;
      if (this.screenState == STATE_SPLASH_IN) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (this.splashImage != null)
          g.drawImage(this.splashImage, centerX, screenHeight / 3, 3);
      }
      else if (this.screenState == STATE_SPLASH_OUT) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (this.splashImage != null)
          g.drawImage(this.splashImage, centerX, centerY, 3);
      }
      else if (this.screenState == STATE_SPLASH_HOLD) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (this.splashImage != null)
          g.drawImage(this.splashImage, centerX, centerY, 3);
      }
      else if (this.screenState == STATE_SOUND_ASK) {
        DrawUtil.drawOutlined(g, promptSound, centerX, centerY - lineHeight, 17, 1, 16777215, 11162880);
        this.leftSoftText = labelYes;
        this.rightSoftText = labelNo;
      }
      else if (this.screenState == STATE_START_LOAD) {
      }
      else if (this.screenState == STATE_LOADING) {
        int barTop;
        // Game loads show the current quest text centred and put the bar at the bottom; the
        // startup load puts the bar mid-screen.
        if ((this.pendingMode != STATE_PRESS_ANY) && (this.pendingMode != STATE_MENU)) {
          barTop = screenHeight - 8;
          g.setColor(16777215);
          DrawUtil.drawWrapped(g,
            this.questTexts[this.questSlot], centerX,
            centerY - lineHeight * DrawUtil.countLines(this.questTexts[this.questSlot], charWidth, charsPerLine) / 2,
            17, charWidth, charsPerLine);
        } else {
          barTop = centerY - 4;
        }

        g.setColor(3355443);
        g.fillRect(0, barTop, screenWidth, 8);

        // The bar width is derived from loadStep through FixedMath and centred on centerX, drawn
        // as a fill with a 2 px stripe at top and bottom.
        int fillW = FixedMath.div(this.loadStep, FixedMath.div(100, screenWidth));

        g.setColor(16759552);
        g.fillRect(centerX - fillW / 2, barTop, fillW, 8);

        g.setColor(16768341);
        g.fillRect(centerX - fillW / 2, barTop, fillW, 2);

        g.setColor(12290048);
        g.fillRect(centerX - fillW / 2, barTop + 6, fillW, 2);

        // loadStep 100 completes a load. A game load switches to SCREEN_GAME and GS_RUNNING, and
        // other loads go to the screen in pendingMode.
        if (this.loadStep == 100) {
          if ((this.pendingMode != STATE_PRESS_ANY) && (this.pendingMode != STATE_MENU)) {
            this.screenMode = SCREEN_GAME;
            this.gameState = GS_RUNNING;
          } else {
            this.screenState = this.pendingMode;
            this.stateTime = System.currentTimeMillis();
          }
        }
      } else if (this.screenState == STATE_PRESS_ANY) {
        this.logoSprite.setAction(0, false, true);
        this.logoSprite.paint(g, centerX, centerY);
        // Blinks: (elapsed / 500) % 2 is 0 during the first, third and every other odd-numbered
        // half second.
        if ((System.currentTimeMillis() - this.stateTime) / 500L % 2L == 0L)
          DrawUtil.drawOutlined(g, labelPressAny, centerX, this.pressAnyY, 17, 1, 16777215, 11162880);
      }
      else if (this.screenState == STATE_MENU) {
        this.logoSprite.setAction(0, false, true);
        this.logoSprite.paint(g, centerX, centerY);
        this.menuSprite.setAction(3, false, true);
        this.menuSprite.paint(g, centerX, centerY);
        this.menuDeco.setAction(4, false, true);
        this.menuDeco.paint(g, centerX, centerY);
        DrawUtil.drawOutlined(g, this.menuItems[this.menuIndex], centerX, this.pressAnyY, 17, 1, 16777215, 11162880);
      }
      else if (this.screenState == STATE_CLEAR_ASK) {
        DrawUtil.drawOutlined(g, promptClear, centerX, centerY - lineHeight, 17, 1, 16777215, 11162880);
        this.leftSoftText = labelOk;
        this.rightSoftText = labelReturn;
      }
      else if ((this.screenState == STATE_UNUSED_A) || (this.screenState == STATE_UNUSED_B))
      {
      }
      else if (this.screenState == STATE_STAGE_SELECT) {
        this.menuSprite.setAction(5, false, true);
        this.menuSprite.paint(g, centerX, centerY);
        this.menuDeco.setAction(6, false, true);
        this.menuDeco.paint(g, centerX, centerY);

        DrawUtil.drawOutlined(g, this.mapLabel, centerX, this.titleY, 17, 1, 16777215, 11162880);

        // Clips to the three-row window, 3 * 26 + 2 * 6 = 90 px from y 49, so rows scrolled
        // outside it are hidden.
        g.setClip(0, this.mapStartY, screenWidth, this.mapVisibleRows * this.mapItemH + (this.mapVisibleRows - 1) * this.mapGapY);

        for (int i = 0; i < this.mapData.length; i++) {
          if (i == this.mapIndex) {
            this.menuSprite.setAction(7, false, true);
            this.menuSprite.paint(g, centerX, this.mapScrollY + i * (this.mapItemH + this.mapGapY));
            // The selected row gets a highlight sprite. Its colour, like that of the other rows,
            // depends on whether the stage is open (rank 0 or more) or locked (rank -1).
            if (this.mapData[i][0][0] >= 0)
              g.setColor(16711680);
            else
              g.setColor(12268339);
          }
          else if (this.mapData[i][0][0] >= 0)
            g.setColor(16777215);
          else {
            g.setColor(8947848);
          }

          g.drawString(this.mapLabels[i], centerX, this.mapScrollY + i * (this.mapItemH + this.mapGapY) + this.mapTextOffset, 17);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        this.leftSoftText = labelOk;
        this.rightSoftText = labelReturn;
      }
      else if (this.screenState != STATE_UNUSED_C)
      {
        if (this.screenState == STATE_GLORY) {
          this.menuSprite.setAction(8, false, true);
          this.menuSprite.paint(g, centerX, centerY);

          DrawUtil.drawOutlined(g, this.menuItems[2], centerX, this.titleY, 17, 1, 16777215, 11162880);

          g.setColor(4144959);
          g.fillRect(this.boxX, this.boxY, screenWidth - (this.boxX << 1), this.boxH);

          g.setColor(1842204);
          g.fillRect(this.boxX + 1, this.boxY + 1, screenWidth - (this.boxX << 1) - 2, this.boxH - 2);

          g.setColor(4144959);
          g.fillRect(this.boxX + 2, this.boxY + 2, screenWidth - (this.boxX << 1) - 4, this.boxH - 4);

          g.setClip(this.boxX + 2, this.boxY + 4, screenWidth - (this.boxX << 1) - 4, this.boxH - 8);

          g.setColor(16777215);
          for (int i = 0; i < this.mapData.length; i++) {
            g.drawString(this.mapLabels[i], this.labelX, this.boxY + 4 + (i + 1) * lineHeight, 17);

            int rank = this.mapData[i][this.rankSlot][0];
            // Ranks of 0 and -1 both show levelRanks[0].
            if (rank <= 0)
              g.drawString(this.levelRanks[0], this.valueX, this.boxY + 4 + (i + 1) * lineHeight, 17);
            else
              g.drawString(this.levelRanks[rank], this.valueX, this.boxY + 4 + (i + 1) * lineHeight, 17);

          }

          g.setClip(0, 0, screenWidth, screenHeight);

          this.rightSoftText = labelReturn;
        }
        else if (this.screenState == STATE_STORY) {
          this.menuSprite.setAction(8, false, true);
          this.menuSprite.paint(g, centerX, centerY);

          DrawUtil.drawOutlined(g, this.menuItems[3], centerX, this.titleY, 17, 1, 16777215, 11162880);

          g.setColor(4144959);
          g.fillRect(this.boxX, this.boxY, screenWidth - (this.boxX << 1), this.boxH);

          g.setColor(1842204);
          g.fillRect(this.boxX + 1, this.boxY + 1, screenWidth - (this.boxX << 1) - 2, this.boxH - 2);

          g.setColor(4144959);
          g.fillRect(this.boxX + 2, this.boxY + 2, screenWidth - (this.boxX << 1) - 4, this.boxH - 4);

          g.setClip(this.boxX + 2, this.boxY + 4, screenWidth - (this.boxX << 1) - 4, this.boxH - 8);

          g.setColor(16777215);

          // The text is drawn at textY inside the box's clip, so lines scrolled above or below the
          // box are cut off.
          DrawUtil.drawWrapped(g, this.storyTexts[this.storyIndex], centerX - charWidth * charsPerLine / 2, this.textY, 20, charWidth, charsPerLine);

          g.setClip(0, 0, screenWidth, screenHeight);

          // The scroll bar runs down the box's right edge, barFillH long at barY.
          g.setColor(1842204);
          g.fillRect(screenWidth - this.boxX - 1 - this.barW, this.boxY + 1, this.barW, this.boxH - 2);

          g.setColor(16759552);
          g.fillRect(screenWidth - this.boxX - this.barW, this.barY, this.barW - 2, this.barFillH);

          g.setColor(16768341);
          g.fillRect(screenWidth - this.boxX - this.barW, this.barY, 1, this.barFillH);

          g.setColor(12290048);
          g.fillRect(screenWidth - this.boxX - 3, this.barY, 1, this.barFillH);
          g.setColor(16777215);

          DrawUtil.drawWrapped(g, this.storyIndex + 1 + "/" + this.storyCount, centerX, this.boxY + this.boxH + 2, 17, charWidth, charsPerLine);

          this.rightSoftText = labelReturn;
        }
        else if (this.screenState == STATE_CREDITS) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);

          g.setColor(16777215);

          for (int j = 0; j < this.aboutPages[this.creditsPage].length; j++)
          {
            g.drawString(this.aboutPages[this.creditsPage][j], 5,

            3 + j * lineHeight + 2, 0);
          }

          g.drawString(this.creditsPage + 1 + "/" + this.creditsCount, centerX, screenHeight - 20, 17);

          this.rightSoftText = labelReturn;
        }
        else if (this.screenState == STATE_QUIT_ASK) {
          g.setColor(0);
          g.fillRect(0, 0, screenWidth, screenHeight);

          DrawUtil.drawOutlined(g, promptQuit, centerX, centerY - lineHeight, 17, 1, 16777215, 11162880);

          this.leftSoftText = labelOk;
          this.rightSoftText = labelReturn;
        }
        else if (this.screenState == STATE_PAUSE) {
          this.menuSprite.setAction(5, false, true);
          this.menuSprite.paint(g, centerX, centerY);
          this.menuDeco.setAction(6, false, true);
          this.menuDeco.paint(g, centerX, centerY);

          DrawUtil.drawOutlined(g, this.menuLabel, centerX, this.titleY, 17, 1, 16777215, 11162880);

          g.setClip(0, this.pauseStartY, screenWidth, this.pauseVisibleRows * this.pauseItemH + (this.pauseVisibleRows - 1) * this.pauseGapY);

          for (int i = 0; i < this.pauseCount; i++) {
            if (i == this.pauseIndex) {
              this.menuSprite.setAction(7, false, true);
              this.menuSprite.paint(g, centerX, this.pauseScrollY + i * (this.pauseItemH + this.pauseGapY));
              g.setColor(16711680);
            } else {
              g.setColor(16777215);
            }
            g.drawString(this.pauseItems[i], centerX, this.pauseScrollY + i * (this.pauseItemH + this.pauseGapY) + this.pauseTextOffset, 17);
          }

          g.setClip(0, 0, screenWidth, screenHeight);

          this.leftSoftText = labelOk;
          this.rightSoftText = labelReturn;
        }
        else if (this.screenState == STATE_QUIT) {
          DrawUtil.drawOutlined(g, promptMenu, centerX, centerY - lineHeight, 17, 1, 16777215, 11162880);

          this.leftSoftText = labelOk;
          this.rightSoftText = labelReturn;
        }
        else if (this.screenState == STATE_STATUS) {
          this.menuSprite.setAction(9, false, true);
          this.menuSprite.paint(g, centerX, centerY);
          this.menuDeco.setAction(14, false, true);
          this.menuDeco.paint(g, centerX, centerY);

          DrawUtil.drawOutlined(g, this.roleLabel, centerX, this.titleY, 17, 1, 16777215, 11162880);

          DrawUtil.drawNumber(g, this.numSprite, 0, this.stage + 1, this.statusNumX, this.statusNumY, 20);

          g.setColor(16777215);

          // Soul shows progress within the current stage, power % maxPower; the next three lines
          // show values from the stage formulas.
          g.drawString(this.statusLabels[0] + this.power % this.maxPower + "/" + this.maxPower, this.statLine1X, this.statLine1Y, 20);
          g.drawString(this.statusLabels[1] + (this.hpBase + this.stage * this.hpPerLevel), this.statLine2X, this.statLine2Y, 20);
          g.drawString(this.statusLabels[2] + (this.mpBase + this.stage * this.mpPerLevel), this.statLine3X, this.statLine3Y, 20);
          g.drawString(this.statusLabels[3] + (this.soulBase + this.stage * this.soulPerLevel), this.statLine4X, this.statLine4Y, 20);
          // The second value on each of these lines is the next stage's figure, computed as (stage
          // + 1) * perLevel.
          g.drawString("" + (this.soulBase + (this.stage + 1) * this.soulPerLevel), this.statLine4ValueX, this.statLine4Y, 20);
          g.drawString(this.statusLabels[4] + (this.blowBase + this.stage * this.blowPerLevel), this.statLine5X, this.statLine5Y, 20);
          g.drawString("" + (this.blowBase + (this.stage + 1) * this.blowPerLevel), this.statLine5ValueX, this.statLine5Y, 20);
          g.drawString(this.statusLabels[5] + (this.magicBase + this.stage * this.magicPerLevel), this.statLine6X, this.statLine6Y, 20);
          g.drawString("" + (this.magicBase + (this.stage + 1) * this.magicPerLevel), this.statLine6ValueX, this.statLine6Y, 20);
          // Bang grows with luck, not stage: 20 + luck * 5, so luck 2 shows 30%.
          g.drawString(this.statusLabels[6] + (this.bangBase + this.luck * this.bangPerLevel) + "%", this.statLine7X, this.statLine7Y, 20);

          this.rightSoftText = labelReturn;
        }
        else if ((this.screenState == STATE_UNUSED_D) || (this.screenState == STATE_UNUSED_E))
        {
        }
        else if (this.screenState == STATE_SCORE) {
          int visibleCount = 0;
          this.menuSprite.setAction(5, false, true);
          this.menuSprite.paint(g, centerX, centerY);

          DrawUtil.drawOutlined(g, this.mapLabels[this.selectedMap], centerX, this.titleY, 17, 1, 16777215, 11162880);

          switch (this.statPhase) {
          case 0:
            // In phase 0 the clip grows to include only the rows up to the cursor's window row.
            // For example, a cursor on window row 1 shows 2 * 26 + 6 = 58 px.
            visibleCount = this.statIndex -
              (this.statStartY - this.statScrollY) / (this.statItemH + this.statGapY) + 1;
            break;
          case 1:
            this.menuDeco.setAction(6, false, true);
            this.menuDeco.paint(g, centerX, centerY);
            visibleCount = this.statVisibleRows;
            break;
          default:
            break;
          }

          g.setClip(0, this.statStartY, screenWidth, visibleCount * this.statItemH + (visibleCount - 1) * this.statGapY);

          for (int i = 0; i < this.statLabels.length; i++) {
            String line = "";
            switch (i) {
            case 0:
              line = this.statLabels[i] + " " + this.exploredCount + "/" + this.areaCount;
              break;
            case 1:
              line = this.statLabels[i] + " " + this.killCount + "/" + this.killTarget;
              break;
            case 2:
              line = this.statLabels[i] + " " + this.blowCount;
              break;
            case 3:
              line = this.statLabels[i] + " " + this.magicManCount;
              break;
            case 4:
              line = this.statLabels[i] + " " + this.hitCount;
              break;
            case 5:
              line = this.statLabels[i];
              break;
            default:
              break;
            }

            if (i == this.statIndex) {
              this.menuSprite.setAction(7, false, true);
              this.menuSprite.paint(g, centerX, this.statScrollY + i * (this.statItemH + this.statGapY));
              g.setColor(16711680);
            } else {
              g.setColor(16777215);
            }

            g.drawString(line, this.statLabelX, this.statScrollY + i * (this.statItemH + this.statGapY) + this.statTextOffset, 17);

            // Rows 0 to 4 show their own rank; the last row shows the overall rank.
            if (i < this.statLabels.length - 1)
              DrawUtil.drawOutlined(g, this.levelRanks[this.rankScores[i]], this.statValueX, this.statScrollY + i * (this.statItemH + this.statGapY) + this.statTextOffset, 17, 1, 16777215, 11162880);
            else {
              DrawUtil.drawOutlined(g, this.levelRanks[this.overallRank], this.statValueX, this.statScrollY + i * (this.statItemH + this.statGapY) + this.statTextOffset, 17, 1, 16777215, 11162880);
            }

          }

          g.setClip(0, 0, screenWidth, screenHeight);

          if (this.statPhase == 1)
            this.leftSoftText = labelOk;
        } else if (this.screenState == STATE_ENDING) {
          // The ending index picks the background and text colours.
          switch (this.endingIndex) {
          case 0:
            this.endingBgColor = 0;
            this.endingTextColor = 16777215;
            break;
          case 1:
            this.endingBgColor = 12255232;
            this.endingTextColor = 16777215;
            break;
          default:
            break;
          }

          g.setColor(this.endingBgColor);
          g.fillRect(0, 0, screenWidth, screenHeight);

          g.setColor(this.endingTextColor);

          DrawUtil.drawWrapped(g, this.endingTexts[this.endingIndex], centerX, centerY - lineHeight * DrawUtil.countLines(this.endingTexts[this.endingIndex], charWidth, charsPerLine) / 2, 17, charWidth, charsPerLine);
        }

      }

      // The popup draws over the screen and clears both soft labels, so no soft key shows beneath
      // it.
      if (this.popupVisible) {
        this.menuSprite.setAction(11, false, true);
        this.menuSprite.paint(g, centerX, centerY);
        DrawUtil.drawOutlined(g, this.popupText, centerX, centerY - lineHeight / 2, 17, 1, 16777215, 11162880);
        this.leftSoftText = null;
        this.rightSoftText = null;
      }
      // OK and Return are drawn as menu-sheet sprites in the corners; Yes, No, Next page, Send and
      // Quit are drawn as plain text.
      if (this.leftSoftText != null) {
        if (this.leftSoftText.equals(labelOk)) {
          this.menuSprite.setAction(1, false, true);
          this.menuSprite.paint(g, 0, screenHeight);
        }
        else if (this.leftSoftText.equals(labelYes)) {
          g.setColor(16777215);
          g.drawString(this.leftSoftText, 1, screenHeight - lineHeight - 1, 20);
        }
        else if (this.leftSoftText.equals(labelNextPage)) {
          g.setColor(16777215);
          g.drawString(this.leftSoftText, 1, screenHeight - lineHeight - 1, 20);
        }
        else if (this.leftSoftText.equals(labelSend)) {
          g.setColor(16777215);
          g.drawString(this.leftSoftText, 1, screenHeight - lineHeight - 1, 20);
        }
      }
      if (this.rightSoftText != null)
        if (this.rightSoftText.equals(labelReturn)) {
          this.menuSprite.setAction(2, false, true);
          this.menuSprite.paint(g, screenWidth, screenHeight);
        }
        else if (!this.rightSoftText.equals(labelSkip)) {
          if (this.rightSoftText.equals(labelQuit)) {
            g.setColor(16777215);
            g.drawString(this.rightSoftText, screenWidth - 1, screenHeight - lineHeight - 1, 24);
          }
          else if (this.rightSoftText.equals(labelNo)) {
            g.setColor(16777215);
            g.drawString(this.rightSoftText, screenWidth - 1, screenHeight - lineHeight - 1, 24);
          }
        }
    }
    else if (this.screenMode == SCREEN_GAME) {
      this.leftSoftText = labelMenu;
      this.rightSoftText = null;

      this.world.paint(g);

      if (this.tutorialAsk) {
        this.menuSprite.setAction(10, false, true);
        this.menuSprite.paint(g, centerX, centerY);
        DrawUtil.drawOutlined(g, promptTutorial, centerX, centerY - lineHeight / 2, 17, 1, 16777215, 11162880);
        this.leftSoftText = labelYes;
        this.rightSoftText = labelNo;
      }
      if (this.countdownActive) {
        // Shows countdownMs / 1000 + 1 seconds, so 2500 ms shows 3 and 1 ms shows 1. The text is
        // placed 68 px above the hero's screen position.
        DrawUtil.drawOutlined(g, (this.countdownMs / 1000 + 1) + " " + this.countdownSuffix, this.player.x - this.world.cameraX + this.world.mapOffsetX,
        this.player.y - this.world.cameraY + this.world.mapOffsetY - 68,
        17, 1, 16777215, 11162880);
      }

      if (this.hudVisible) {
        this.targetBarMax = 60;
        this.mainSprite.setAction(4, false, true);
        this.mainSprite.paint(g, centerX, centerY);
        int targetLen;
        if ((this.targetCacheA == this.targetHp) && (this.targetCacheB == this.targetMaxHp)) {
          targetLen = this.targetCacheValue;
        } else {
          // The bar length is the target's HP scaled into targetBarMax and capped at targetBarMax;
          // it is drawn right-aligned, ending at targetBarRight.
          int barScale = FixedMath.div(this.targetMaxHp, this.targetBarMax);
          targetLen = FixedMath.div(this.targetHp, barScale);
          if (targetLen > this.targetBarMax) targetLen = this.targetBarMax;
          this.targetCacheA = this.targetHp;
          this.targetCacheB = this.targetMaxHp;
          this.targetCacheValue = targetLen;
        }

        if (this.targetHp > 0) {
          g.setColor(16720435);
          g.fillRect(this.targetBarRight - targetLen, this.targetBarY, targetLen, this.hudBarH);

          g.setColor(16733508);
          g.fillRect(this.targetBarRight - targetLen, this.targetBarY, targetLen, 2);

          g.setColor(13378048);
          g.fillRect(this.targetBarRight - targetLen, this.targetBarY + this.hudBarH - 2, targetLen, 2);
        }

        // After a defeat the bar stays until messageDuration has passed and then hides; the name
        // is drawn only while the target is alive.
        if (this.targetDefeated) {
          if (System.currentTimeMillis() - this.hudMessageTime > this.messageDuration) {
            this.hudVisible = false;
            this.targetDefeated = false;
          }
        }
        else {
          g.setColor(16777215);
          g.drawString(this.hudMessage, this.targetNameX, this.targetNameY, 24);
        }
      }

      this.hpBarMax = 55;
      this.mainSprite.setAction(1, false, true);
      this.mainSprite.paint(g, centerX, centerY);
      this.mpBarMax = 55;
      this.mainSprite.setAction(2, false, true);
      this.mainSprite.paint(g, centerX, centerY);
      this.mainSprite.setAction(3, false, true);
      this.mainSprite.paint(g, centerX, centerY);

      int barLen = 0;
      int barScale;
      // A zero scale leaves barLen at 0, so a maxHp below the bar length draws no bar.
      if ((this.hpCacheA == this.player.hp) && (this.hpCacheB == this.player.stats.maxHp)) {
        barLen = this.hpCacheValue;
      } else {
        barScale = FixedMath.div(this.player.stats.maxHp, this.hpBarMax);
        if (barScale > 0) barLen = FixedMath.div(this.player.hp, barScale);
        if (barLen > this.hpBarMax) barLen = this.hpBarMax;
        this.hpCacheA = this.player.hp;
        this.hpCacheB = this.player.stats.maxHp;
        this.hpCacheValue = barLen;
      }

      if (this.player.hp > 0) {
        g.setColor(16720435);
        g.fillRect(this.hpBarX, this.hpBarY, barLen, this.hudBarH);
      }

      if ((this.mpCacheA == this.player.mp) && (this.mpCacheB == this.player.stats.maxMp)) {
        barLen = this.mpCacheValue;
      } else {
        barScale = FixedMath.div(this.player.stats.maxMp, this.mpBarMax);
        if (barScale > 0) barLen = FixedMath.div(this.player.mp, barScale);
        if (barLen > this.mpBarMax) barLen = this.mpBarMax;
        this.mpCacheA = this.player.mp;
        this.mpCacheB = this.player.stats.maxMp;
        this.mpCacheValue = barLen;
      }

      if (this.player.mp > 0) {
        g.setColor(2241535);
        g.fillRect(this.mpBarX, this.mpBarY, barLen, this.hudBarH);
      }

      // The power bar's cache is keyed on power % maxPower alone, because maxPower does not change
      // in this class.
      if (this.powerCacheA != this.power % this.maxPower) {
        barScale = FixedMath.div(this.maxPower, this.powerBarMax);
        if (barScale > 0) barLen = FixedMath.div(this.power % this.maxPower, barScale);
        if (barLen > this.powerBarMax) barLen = this.powerBarMax;
        this.powerCacheA = (this.power % this.maxPower);
        this.powerCacheValue = barLen;
      } else {
        barLen = this.powerCacheValue;
      }

      if (this.power % this.maxPower > 0) {
        g.setColor(14483677);
        g.fillRect(this.powerBarX, this.powerBarY, barLen, 1);
      }

      DrawUtil.drawNumber(g, this.numSprite, 0, this.stage + 1, this.hudNumX, this.hudNumY, 17);

      this.menuSprite.setAction(15, false, true);
      this.menuSprite.paint(g, centerX, centerY);

      // The timer bar works in whole seconds. When either time is 0 its cache is cleared and no
      // bar is drawn.
      if ((this.timerCacheA == this.timeLeft / 1000L) && (this.timerCacheB == this.timeTotal / 1000L)) {
        barLen = this.timerCacheValue;
      }
      else if ((this.timeLeft > 0L) && (this.timeTotal > 0L)) {
        int left = (int)this.timeLeft / 1000;
        int total = (int)this.timeTotal / 1000;
        barScale = FixedMath.div(total, this.timerBarMax);
        barLen = FixedMath.div(left, barScale);
        if (barLen > this.timerBarMax) barLen = this.timerBarMax;
        this.timerCacheA = left;
        this.timerCacheB = total;
        this.timerCacheValue = barLen;
      } else {
        this.timerCacheA = 0;
        this.timerCacheB = 0;
        this.timerCacheValue = 0;
      }

      if (this.timeLeft / 1000L > 0L) {
        g.setColor(16776960);
        // The timer bar is vertical and grows upward from the bottom of its 13 px track.
        g.fillRect(this.timerBarX, this.timerBarY + this.timerBarMax - barLen, 2, barLen);
      }

      if (this.showMap) {
        // The minimap is placed one and a half tiles plus a gap in from the top-right corner.
        this.world.drawMinimap(g, screenWidth - (this.world.tileWidth + this.world.tileGap + this.world.tileWidth / 2 + 1),
          this.world.tileHeight + this.world.tileGap + this.world.tileHeight / 2 + 1);
      }

      if (this.streakCount > 2) {
        DrawUtil.drawOutlined(g, this.streakCount + "HITS!", screenWidth - 2, this.world.tileHeight * 3 + (this.world.tileGap << 1) + 2, 24, 1, 16777215, 11162880);
      }

      // The skill icons hide while the tutorial prompt, a popup or an input lock is showing.
      if ((!this.tutorialAsk) && (!this.popupVisible) && (!this.inputLocked)) {
        this.mainSprite.setAction(0, false, true);
        this.mainSprite.paint(g, centerX, centerY);
        this.numSprite.setAction(10, false, true);
        this.numSprite.paint(g, centerX, centerY);
        if (this.showNumA) this.numSpriteA.paint(g, centerX, centerY);
        if (this.showNumB) this.numSpriteB.paint(g, centerX, centerY);
        if (this.showNumC) this.numSpriteC.paint(g, centerX, centerY);

      }

      if ((!this.popupVisible) && (!this.inputLocked)) {
        if ((this.leftSoftText != null) && (!this.leftSoftText.equals(labelMenu))) {
          if (this.leftSoftText.equals(labelYes)) {
            g.setColor(16777215);
            g.drawString(this.leftSoftText, 1, screenHeight - lineHeight - 1, 20);
          }

        }

        if ((this.rightSoftText != null) && (!this.rightSoftText.equals(null)))
          if (this.rightSoftText.equals(labelNo)) {
            g.setColor(16777215);
            g.drawString(this.rightSoftText, screenWidth - 1, screenHeight - lineHeight - 1, 24);
          }
      }
      // Draws up to three messages from head, wrapping the index past the end of the array.
      if (this.messageHead != this.messageTail) {
        g.setColor(16777215);
        for (int i = 0; i < this.msgMaxLines; i++) {
          int over = 0;
          if (this.messageHead + i > this.messageLines.length - 1) {
            // For example, head 9 and i 1 gives 10, which is past the last index 9, so the index
            // wraps to 0.
            over = -this.messageLines.length;
          }
          if (this.messageHead + i + over == this.messageTail) break;

          g.drawString(this.messageLines[(this.messageHead + i + over)], this.msgX, this.msgY + this.msgLineH * i, 20);
        }

        // At most one message expires per frame, the oldest, once it is msgFadeMs old.
        if (System.currentTimeMillis() - this.messageTimes[this.messageHead] > this.msgFadeMs) {
          this.messageHead += 1;
          if (this.messageHead == this.messageLines.length) this.messageHead = 0;
        }
      }

      if ((this.gameState == GS_SCRIPT) && (this.scriptPhase == 2)) {
        int textTop;
        // A dialog with a positive speaker value uses the lower box at slotHudY; any other dialog
        // is centred.
        if (this.world.dialogs[this.dialogIndex].speaker > 0) {
          this.menuSprite.setAction(12, false, true);
          this.menuSprite.paint(g, centerX, centerY);
          textTop = this.slotHudY;
        } else {
          this.menuSprite.setAction(13, false, true);
          this.menuSprite.paint(g, centerX, centerY);
          textTop = centerY - lineHeight;
        }
        g.setColor(16777215);
        // The first line's clip is revealCount characters wide, at 8 px each. Once more than 14
        // characters are revealed, the text is drawn again under a second clip for the next line,
        // so both lines grow from left to right.
        g.setClip(centerX - charWidth * charsPerLine / 2, textTop, charWidth * this.revealCount, lineHeight);
        this.lineCount = DrawUtil.drawWrapped(g, this.world.dialogs[this.dialogIndex].text, centerX - charWidth * charsPerLine / 2, textTop - this.slotScroll * lineHeight, 20, charWidth, charsPerLine);
        if (this.revealCount > charsPerLine) {
          g.setClip(centerX - charWidth * charsPerLine / 2, textTop + lineHeight, charWidth * (this.revealCount - charsPerLine), lineHeight);
          this.lineCount = DrawUtil.drawWrapped(g, this.world.dialogs[this.dialogIndex].text, centerX - charWidth * charsPerLine / 2, textTop - this.slotScroll * lineHeight, 20, charWidth, charsPerLine);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
      }

      if (this.popupVisible) {
        this.menuSprite.setAction(11, false, true);
        this.menuSprite.paint(g, centerX, centerY);
        DrawUtil.drawOutlined(g, this.popupText, centerX, centerY - lineHeight / 2, 17, 1, 16777215, 11162880);
        this.leftSoftText = null;
        this.rightSoftText = null;
      }

      // Game frames always end with Menu and no right label, whatever was set above.
      this.leftSoftText = labelMenu;
      this.rightSoftText = null;
    }

    g.setColor(16777215);
  }

  /**
   * Sets the key's bit. Keys mapKey does not recognise yield 0 and change nothing.
   */
  protected final void keyPressed(int key) {
    int flag = mapKey(key);
    this.keyFlags |= flag;
  }

  /**
   * flag ^ 0xFFFFFFFF equals ~flag, so only this key's bit is cleared.
   */
  protected final void keyReleased(int key) {
    int flag = mapKey(key);
    this.keyFlags &= (flag ^ 0xFFFFFFFF);
  }

  protected final void pointerPressed(int x, int y) {
  }

  protected final void pointerReleased(int x, int y) {
  }

  private void setGameState(int state) {
    this.gameState = state;
  }

  public final void resetCamera() {
    this.world.cameraX = 0;
    this.world.cameraY = 0;
  }

  /**
   * The guard keeps a second pause from overwriting savedState with GS_PAUSED, so resume always
   * has a real state to return to.
   */
  public final void pauseGame() {
    if (this.gameState == GS_PAUSED)
      return;
    this.savedState = this.gameState;
    setGameState(GS_PAUSED);
  }

  private void resumeGame() {
    if (this.gameState != GS_PAUSED) {
      return;
    }
    setGameState(this.savedState);
  }

  /**
   * When the canvas is hidden mid-play or mid-script, the game pauses and the pause menu is
   * waiting on return.
   */
  public final void hideNotify() {
    if (this.screenMode == SCREEN_GAME) {
      if ((this.gameState == GS_RUNNING) || (this.gameState == GS_SCRIPT)) {
        pauseGame();
        changeScreen(STATE_PAUSE, 0);
      }
    }
  }

  public final void showNotify() {
    // Drops any bits left from keys that were held while the canvas was hidden.
    this.keyFlags = 0;
  }

  /**
   * Maps a key code to one keyFlags bit. Number keys are matched before getGameAction, so keys 2,
   * 4, 5, 6 and 8 yield their number bits even where they are also game actions; this is why
   * handlers test both bits, such as 0x80 or 0x1 for up. Codes -6/-21 and -7/-22 give the 0x20000
   * and 0x40000 bits.
   */
  private int mapKey(int key) {
    switch (key) {
    case -127:
    case KEY_POUND:
      return 65536;
    case -42:
    case KEY_STAR:
      return 32768;
    case -22:
    case -7:
      return 262144;
    case -21:
    case -6:
      return 131072;
    case KEY_NUM0:
      return 32;
    case KEY_NUM1:
      return 64;
    case KEY_NUM2:
      return 128;
    case KEY_NUM3:
      return 256;
    case KEY_NUM4:
      return 512;
    case KEY_NUM5:
      return 1024;
    case KEY_NUM6:
      return 2048;
    case KEY_NUM7:
      return 4096;
    case KEY_NUM8:
      return 8192;
    case KEY_NUM9:
      return 16384;
    default:
      switch (getGameAction(key)) {
      case UP:
        return 1;
      case LEFT:
        return 4;
      case RIGHT:
        return 8;
      case DOWN:
        return 2;
      case FIRE:
        return 16;
      default:
        return 0;
      }
    }
  }

  /**
   * Enters a UI screen and primes it from param. param sets the menu and pause cursors, the stage
   * cursor, the glory rank slot and the story page. The score screen resets its list scroll, and
   * other screens ignore param.
   */
  public final void changeScreen(int newState, int param) {
    this.screenMode = SCREEN_UI;
    this.screenState = newState;
    if (this.screenState == STATE_MENU) {
      this.menuIndex = param;
    }
    else if (this.screenState == STATE_PAUSE) {
      this.pauseIndex = param;
      if (this.pauseIndex > this.pauseVisibleRows - 1) {
        this.pauseScrollY = (this.pauseStartY - (this.pauseIndex - this.pauseVisibleRows + 1) * (this.pauseItemH + this.pauseGapY));
      }
      else {
        this.pauseScrollY = this.pauseStartY;
      }

    }
    else if ((this.screenState != STATE_STATUS) && (this.screenState != STATE_UNUSED_A) && (this.screenState != STATE_UNUSED_C))
    {
      if (this.screenState == STATE_STAGE_SELECT) {
        this.mapIndex = param;
        if (this.mapIndex > this.mapVisibleRows - 1) {
          // For example, mapIndex 3 gives 49 - (3 - 3 + 1) * 32 = 17, which puts stage 3 on the
          // bottom row.
          this.mapScrollY = (this.mapStartY - (this.mapIndex - this.mapVisibleRows + 1) * (this.mapItemH + this.mapGapY));
        }
        else {
          this.mapScrollY = this.mapStartY;
        }
      }
      else if (this.screenState == STATE_SCORE) {
        this.statScrollY = this.statStartY;
      }
      else if (this.screenState == STATE_GLORY) {
        this.rankSlot = param;
        setupTextBox("", this.gloryBoxX, this.gloryBoxY, this.gloryBoxLines, this.scrollDelay);
      }
      else if (this.screenState == STATE_STORY) {
        this.storyIndex = param;
        setupTextBox(this.storyTexts[this.storyIndex], this.storyX, this.storyY, this.storyLines, this.scrollDelay);
      }
    }
  }

  /**
   * Record 1 is replaced in place, so a failed write keeps the old save; on a fresh store
   * setRecord(1) fails and addRecord creates id 1. Returns whether the record was written. The
   * layout is the dropLists ints (28 bytes), then power, luck, two times, 24 mapData ints and one
   * boolean. loadRecord must read in the same order.
   */
  private boolean saveRecord(int recordId) {
    RecordStore rs = null;
    String name = "ranger_inf";
    try {
      rs = RecordStore.openRecordStore(name, true);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      for (int i = 0; i < this.dropLists.length; i++) {
        for (int j = 0; j < this.dropLists[i].length; j++) {
          out.writeInt(this.dropLists[i][j]);
        }
      }
      out.writeInt(this.power);
      out.writeInt(this.luck);
      out.writeInt(this.savedTimeLeft);
      out.writeInt(this.savedTimeTotal);
      for (int i = 0; i < this.mapData.length; i++) {
        for (int j = 0; j < this.mapData[i].length; j++) {
          for (int k = 0; k < this.mapData[i][j].length; k++) {
            out.writeInt(this.mapData[i][j][k]);
          }
        }
      }
      out.writeBoolean(this.saveFlag);
      out.flush();

      // With the current array shapes the record is 28 + 16 + 96 + 1 = 141 bytes.
      byte[] data = bytes.toByteArray();
      try {
        rs.setRecord(1, data, 0, data.length);
      }
      catch (InvalidRecordIDException e) {
        rs.addRecord(data, 0, data.length);
      }
      // noSaveData is cleared only after a successful write, so the menu opens on Continue from
      // then on.
      this.noSaveData = false;
      out.close();
      bytes.close();
      return true;
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreException e)
    {
    }
    finally
    {
      try {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (RecordStoreException e)
      {
      }
    }
    return false;
  }

  /**
   * Reads record 1 into the existing arrays in saveRecord's order, then derives stage from power.
   * A missing record raises a RecordStoreException (InvalidRecordIDException is one), which sets
   * noSaveData and leaves every field untouched. A short record ends in an IOException that keeps
   * the fields read so far and leaves noSaveData unchanged.
   */
  private void loadRecord(int recordId) {
    RecordStore rs = null;
    String name = "ranger_inf";
    try {
      rs = RecordStore.openRecordStore(name, true);

      ByteArrayInputStream bytes = new ByteArrayInputStream(rs.getRecord(1));
      DataInputStream in = new DataInputStream(bytes);

      for (int i = 0; i < this.dropLists.length; i++) {
        for (int j = 0; j < this.dropLists[i].length; j++) {
          this.dropLists[i][j] = in.readInt();
        }
      }
      this.power = in.readInt();
      this.luck = in.readInt();
      this.savedTimeLeft = in.readInt();
      this.savedTimeTotal = in.readInt();
      // For example, a saved power of 450 with maxPower 200 gives stage 2.
      this.stage = (this.power / this.maxPower);

      for (int i = 0; i < this.mapData.length; i++) {
        for (int j = 0; j < this.mapData[i].length; j++) {
          for (int k = 0; k < this.mapData[i][j].length; k++) {
            this.mapData[i][j][k] = in.readInt();
          }
        }
      }
      this.saveFlag = in.readBoolean();

      in.close();
      bytes.close();
    }
    catch (IOException e)
    {
    }
    catch (RecordStoreException e)
    {
      this.noSaveData = true;
    }
    finally
    {
      try {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (RecordStoreException e)
      {
      }
    }
  }

  /**
   * The box is lines * 14 + 8 px high. The scroll bar length is the visible share of the text; for
   * example, 6 of 12 lines gives half of barMaxH.
   */
  private void setupTextBox(String text, int x, int y, int lines, int delay) {
    this.boxX = x;
    this.boxY = y;
    // Text starts 4 px below the box top; scrolling the story moves textY up from here.
    this.textY = (this.boxY + 4);
    this.boxLines = lines;
    this.boxH = (this.boxLines * lineHeight + 8);
    this.textLen = DrawUtil.countLines(text, charWidth, charsPerLine);
    this.barMaxH = (this.boxH - 4);
    this.barW = 6;
    this.barY = (this.boxY + 2);
    if (this.textLen > this.boxLines)
      this.barFillH = (this.barMaxH * this.boxLines / this.textLen);
    else {
      this.barFillH = this.barMaxH;
    }
    // delay becomes the minimum gap between story scroll steps.
    this.inputDelay = delay;
  }

  /**
   * Icon A is always on. B and C turn on when MP covers the blow and magic costs. For example,
   * stage 0 with 300 MP shows B (cost 250) but not C (cost 500).
   */
  public final void updateSkillIcons() {
    this.showNumA = true;
    this.showNumB = false;
    if (this.player.mp >= this.blowCostBase + this.stage * this.blowCostPerLevel) {
      this.showNumB = true;
    }
    this.showNumC = false;
    if (this.player.mp >= this.magicCostBase + this.stage * this.magicCostPerLevel)
      this.showNumC = true;
  }

  /**
   * Starts a script by id unless world.playedScripts already lists it. It enters GS_SCRIPT at
   * command 0 with all three stepping flags set, then halts the hero and every unit not in state
   * 5, 6 or 7. An id missing from scriptIds gives scriptIndex -1.
   */
  public final void startScript(int scriptId) {
    if (indexOf(scriptId, this.world.playedScripts) >= 0) {
      return;
    }

    this.gameState = GS_SCRIPT;
    this.scriptPhase = 0;
    this.scriptIndex = indexOf(scriptId, this.world.scriptIds);
    this.scriptCmdIndex = 0;
    this.scriptBusy = true;
    this.scriptReady = true;
    this.scriptWaiting = true;

    this.player.state = 1;
    this.player.frameDone = false;
    this.player.setVelocity(0, 0);

    for (Actor a = this.world.heroList.first(); a != null; a = a.next()) {
      Hero unit = (Hero)a;
      if ((unit.state == 5) ||
        (unit.state == 6) ||
        (unit.state == 7)) continue;
      unit.state = 1;
      unit.frameDone = false;
      unit.setVelocity(0, 0);
    }
  }

  /**
   * A linear search that returns the first position of value, or -1 when it is absent.
   */
  private static int indexOf(int value, int[] list) {
    for (int i = 0; i < list.length; i++) {
      if (value == list[i])
        return i;
    }
    return -1;
  }

  /**
   * Finds the first stage whose rank is exactly 0; stages before it count as cleared. Ranks 3, 0,
   * -1, -1 give questIndex 0 and mapIndex 1, and fresh data (0, -1, -1, -1) gives -1 and 0. Ranks
   * 3, 4, 2, 5 run off the end, giving questIndex 3 with mapIndex held at 3.
   */
  private void initMapIndex() {
    for (this.questIndex = 0; (this.questIndex < this.mapData.length) &&
      (this.mapData[this.questIndex][0][0] != 0); this.questIndex += 1);
    this.questIndex -= 1;
    this.mapIndex = (this.questIndex + 1);
    if (this.questIndex == this.mapData.length - 1)
      this.mapIndex = this.questIndex;
  }
}
