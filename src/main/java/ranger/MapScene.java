/*
 * Runs one stage of the game. loadStage reads every map of the stage from .dmp resources, lays the
 * maps out on a random grid joined by gates, and enters the first map. Each frame, update places
 * actors for trigger records and paint draws the layers and the y-sorted actors. canMoveTo starts
 * battle areas, blocks obstacles and carries the player through open gates into the linked map.
 * killUnit and the spawn methods drive drops, reinforcement waves and group clearing, which open
 * and close gates. Actors come from two fixed pools and sit packed in the units array, with index
 * 0 always the player hero.
 */
package ranger;

import java.io.InputStream;

import app.sprite.TileSheet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * loadStage must run before update, paint, canMoveTo or the camera methods, since they read the
 * map arrays, obstacles and battleGroups it builds through enterMap; unloadMap releases them
 * again.
 */
public final class MapScene {

    /**
     * Top-left corner of the view in map pixels. paint subtracts cameraX and cameraY from every
     * map position, and the camera methods keep them within 0..mapWidth - viewWidth and
     * 0..mapHeight - viewHeight.
     */
    public int cameraX;

    public int cameraY;

    private int viewWidth;

    private int viewHeight;

    public int shakeX;

    public int shakeY;

    /**
     * Extra pixel offset added to every ground and top-layer piece in paint. update sets both
     * offsets back to 0 on any frame where hasActivity is still false after all actors have
     * updated.
     */
    public int mapOffsetX;

    public int mapOffsetY;

    public Hero hero;

    /**
     * Fixed set of 20 Hero instances made in the constructor. Spawning reuses them through
     * heroList and never allocates a new Hero.
     */
    private Hero[] heroPool;

    /**
     * Fixed set of 40 MapObject instances for items, containers, drops and gates, reused through
     * objectList.
     */
    private MapObject[] objectPool;

    public ActorList heroList;

    private ActorList objectList;

    private GameCanvas game;

    /**
     * Every placed actor by index. Index 0 is the player hero, set in loadStage and never cleared
     * by clearUnits or addUnit. The other actors stay packed from index 1 with no gaps, because
     * removal moves the last entry into the freed slot. rebuildUnitSlots stops counting at the
     * first null, so a gap would hide every actor after it.
     */
    public Actor[] units;

    /**
     * Paint and hit order: unitSlots[k] is the units index of the k-th actor by ascending y, and
     * -1 marks the end. Each actor's slotIndex holds its own k, which is how the release methods
     * find the actor's units index.
     */
    private int[] unitSlots;

    /**
     * Scratch y keys for the selection sort in rebuildUnitSlots; entries already picked are set to
     * 10000.
     */
    private int[] unitSortKeys;

    /**
     * Distinct ground-piece ids (1..1000) used by any map of the stage, in first-seen order, with
     * 0 marking unused entries. The index of an id here is also the index of its image in
     * mapImages. enterMap stores that index in each layer record's flagC.
     */
    private int[] mapPieceIds;

    /**
     * Per stage, the unit type ids whose sprite sheets loadStage loads into mapSprites, in the
     * same order. Spawn code derives a type id from a trigger or spawner id and uses its index in
     * this row. For example, trigger id 1803 gives type 1801, which is index 2.
     */
    public int[][] stageUnitTypes = {
        {
            1001,
            1101,
            1801
        },
        {
            1001,
            1101,
            1801
        },
        {
            1001,
            1101,
            1801
        },
        {
            1001,
            1101,
            1801
        }
    };

    /**
     * Parallel to stageUnitTypes. loadStage loads a type's sheet only when its flag is below 2, so
     * with every flag 0 all three sheets of each stage load.
     */
    public int[][] stageFlags = {
        {
            0,
            0,
            0
        },
        {
            0,
            0,
            0
        },
        {
            0,
            0,
            0
        },
        {
            0,
            0,
            0
        }
    };

    /**
     * Holds the same ids in the same order as unitTemplates, so indexOf on this array gives the
     * matching template position. enterMap stores that index in a monster trigger's flagD, and the
     * spawn methods pass it as the first argument of Hero.place.
     */
    private int[] soldierIds = {
        1,
        101,
        102,
        181,
        201,
        202,
        281,
        282,
        301,
        302,
        381,
        401,
        402,
        481,
        482,
        483
    };

    /**
     * The last array of each entry names one id from unitIds, whose unitStats entry sits at the
     * same position as that id.
     */
    public UnitTemplate[] unitTemplates = {
        new UnitTemplate(1, 1, 100, 100, 100, 100, 0, 0, 0, 0, "Ranger", null),
        new UnitTemplate(101, 1, 800, 0, 800, 0, 5, 0, 0, 0, "Pike Man", new int[] {1011}),
        new UnitTemplate(102, 1, 800, 0, 800, 0, 5, 0, 0, 0, "Hammer Man", new int[]{1021}),
        new UnitTemplate(181, 1, 3000, 0, 3000, 0, 100, 0, 0, 0, "Ice Titan", new int[] {1811}),
        new UnitTemplate(201, 1, 1000, 0, 1000, 0, 5, 0, 0, 0, "Pike Man", new int[] {2011}),
        new UnitTemplate(202, 1, 1000, 0, 1000, 0, 5, 0, 0, 0, "Hammer Man", new int[] {2021}),
        new UnitTemplate(281, 1, 8000, 0, 8000, 0, 100, 0, 0, 0, "Ice Titan", new int[] {2811}),
        new UnitTemplate(282, 1, 8000, 0, 8000, 0, 100, 0, 0, 0, "Ice Titan", new int[]{2811}),
        new UnitTemplate(301, 1, 1200, 0, 1200, 0, 5, 0, 0, 0, "Pike Man", new int[] {3011}),
        new UnitTemplate(302, 1, 1200, 0, 1200, 0, 5, 0, 0, 0, "Hammer Man", new int[]{3021}),
        new UnitTemplate(381, 1, 10000, 0, 10000, 0, 100, 0, 0, 0, "Ice Titan", new int[] {3811}),
        new UnitTemplate(401, 1, 1500, 0, 1500, 0, 5, 0, 0, 0, "Pike Man", new int[] {4011}),
        new UnitTemplate(402, 1, 1500, 0, 1500, 0, 5, 0, 0, 0, "Hammer Man", new int[]{4021}),
        new UnitTemplate(481, 1, 10000, 0, 10000, 0, 100, 0, 0, 0, "Ice Titan", new int[] {4811}),
        new UnitTemplate(482, 1, 10000, 0, 10000, 0, 100, 0, 0, 0, "Ice Titan", new int[] {4811}),
        new UnitTemplate(483, 1, 10000, 0, 10000, 0, 100, 0, 0, 0, "Ice Titan", new int[] {4811})
    };

    /**
     * Same ids in the same order as the unitStats entries below, so a position found here also
     * selects a unitStats entry.
     */
    public static int[] unitIds = {
        1011,
        1021,
        1811,
        2011,
        2021,
        2811,
        3011,
        3021,
        3811,
        4011,
        4021,
        4811
    };


    public static UnitStats[] unitStats = {
        new UnitStats(1011, 88, 10, 21, 0, 60, 0),
        new UnitStats(1021, 68, 10, 22, 0, 60, 0),
        new UnitStats(1811, 108, 30, 8, 0, 180, 0),
        new UnitStats(2011, 88, 10, 21, 0, 70, 0),
        new UnitStats(2021, 68, 10, 22, 0, 70, 0),
        new UnitStats(2811, 108, 30, 8, 0, 210, 0),
        new UnitStats(3011, 88, 20, 21, 0, 80, 0),
        new UnitStats(3021, 68, 20, 22, 0, 80, 0),
        new UnitStats(3811, 108, 40, 8, 0, 240, 0),
        new UnitStats(4011, 88, 20, 21, 0, 90, 0),
        new UnitStats(4021, 68, 20, 22, 0, 90, 0),
        new UnitStats(4811, 108, 40, 8, 0, 270, 0)
    };

    /**
     * Ground-piece images, one per mapPieceIds entry. loadStage loads them as mp plus the id
     * padded to four digits, and unloadMap clears and drops the array.
     */
    private Image[] mapImages;

    /**
     * Unit sprite sheets for the loaded stage, parallel to its stageUnitTypes row. An entry stays
     * null when its stageFlags value is 2 or more, and unloadMap nulls all of them.
     */
    public TileSheet[] mapSprites;

    /**
     * Effect trigger ids with their sheets in effectSprites. killUnit and the gate save code look
     * up 2201 here to get the sheet index for dropped items.
     */
    public int[] effectIds;

    public TileSheet[] effectSprites;

    /**
     * Parallel to dropGroups. killUnit finds a unit's drop group here by its dropGroupId, and
     * enterMap stores the position in an effect trigger's flagD.
     */
    private int[] dropGroupIds;

    public MapLayer[] dropGroups;

    /**
     * Gate sprite ids with their sheets in gateSprites. linkMaps switches a gate trigger to 2302
     * when its link touches the last main map.
     */
    private int[] gateIds;

    public TileSheet[] gateSprites;

    /**
     * Parallel to spawnerDefs. enterMap copies the entry whose id matches a spawner area's flagA.
     */
    private int[] spawnerIds;

    private SkillDef[] spawnerDefs;

    /**
     * Ids of the scripts table. update starts script currentMapId * 100 + 1 when it is listed; for
     * example, map 103 starts 10301.
     */
    public int[] scriptIds;

    public Script[] scripts;

    /**
     * Parallel to dialogs, one id per dialog entry.
     */
    public int[] dialogIds;

    public Dialog[] dialogs;

    private int currentMapId;

    /**
     * Size in pixels of the current map, copied from mapWidths and mapHeights in enterMap. The
     * camera methods and drop scattering clamp against it.
     */
    private int mapWidth;

    private int mapHeight;

    /**
     * How close, in pixels, the followed hero may get to the view edge before the camera moves.
     * The constructor sets 80 on both axes.
     */
    private int camDeadZoneX;

    private int camDeadZoneY;

    /**
     * Per-map record counts for the five layers read from the .dmp files. The loops use these
     * counts rather than array lengths, because the unload and transition code nulls records in
     * place.
     */
    private int[] mapUnitCounts;

    private int[] mapSpriteCounts;

    private int[] mapTriggerCounts;

    private int[] mapEffectCounts;

    private int[] mapTrapCounts;

    /**
     * Per-map first ground layer. Paint and the collision tests read a record's srcX as its type
     * id; srcY, width, height and offsetX as the x, y, width and height of its rectangle; and
     * offsetY as a DrawUtil.transforms index. Only the current map's row holds records; the others
     * are nulled after reading.
     */
    private SpriteFrameData[][] mapUnits;

    /**
     * Per-map second ground layer, drawn after mapUnits and before the actors.
     */
    private SpriteFrameData[][] mapSprites2;

    /**
     * Per-map trigger records for monsters, effect containers and gates. Gate records stay loaded
     * for every map, so linkMaps can rewrite them and the transition can keep them.
     */
    private SpriteFrameData[][] mapTriggers;

    /**
     * Per-map effect records, holding the obstacles, battle areas, exit areas, spawner areas and
     * script records that enterMap splits apart.
     */
    private SpriteFrameData[][] mapEffects;

    /**
     * Per-map top layer, drawn over the actors unless an overlay is showing.
     */
    private SpriteFrameData[][] mapTraps;

    private int[] mapWidths;

    private int[] mapHeights;

    public int[][] stageMapIds;

    /**
     * Alias of the current map's row in mapGroupStates, so writes here survive leaving and
     * re-entering the map. A group is 0 until its area is entered, 2 while it still has enemies
     * and 3 once it is clear.
     */
    public int[] groupStates;

    /**
     * Index of the current map in the stage's stageMapIds row and in every per-map array.
     */
    private int currentMapIndex;

    /**
     * Per map, one state per battle group. loadMapData creates each row with zeros.
     */
    private int[][] mapGroupStates;

    public int sightRange = 150;

    public int moveStep = 10;

    /**
     * Cleared at the start of every update. If it is still false after the actor updates, update
     * resets mapOffsetX, mapOffsetY and tinting.
     */
    public boolean hasActivity;

    // unit speeds in pixels per second; GameCanvas divides them during slow motion
    public int heroSpeedX = 80;

    public int heroSpeedY = 50;

    public int enemySpeedX = 50;

    public int enemySpeedY = 30;

    public int walkSpeed = 40;

    public int runSpeed = 60;

    public int dashSpeed = 120;

    /**
     * Number of leading mapEffects records in each map that are obstacles.
     */
    private int[] mapObstacleCounts;

    /**
     * Battle groups per map, and the length of the spawner and script count rows.
     */
    private int[] mapGroupCounts;

    /**
     * Per map and group, the number of spawner records that follow the group's area and exit area.
     */
    private int[][] mapSpawnerCounts;

    private int[][] mapScriptCounts;

    /**
     * Blocking rectangles of the current map, taken from the front of its effect layer. canMoveTo
     * tests every move against them.
     */
    private SpriteFrameData[] obstacles;

    /**
     * Battle groups of the current map, rebuilt by enterMap on every entry. Their state starts
     * from groupStates.
     */
    public SpriteSheetData[] battleGroups;

    public int tileGapX = 12;

    public int tileGapY = 4;

    public int edgeScrollX = 80;

    public int edgeScrollY = 58;

    public int cameraLeadY = 38;

    public int cornerInsetX = 12;

    public int cornerInsetY = 4;

    public int edgeScrollXMax = 80;

    public int edgeScrollYMax = 38;

    public int minimapPad = 20;

    public int minimapGap = 12;

    public int minimapInset = 4;

    public int tileSizeX = 80;

    public int tileSizeY = 48;

    public int idleTime = 20;

    public int spawnRange = 60;

    public int flashDelay = 20;

    public int spawnSpreadX = 30;

    /**
     * Width and height of the box around a kill or a saved container in which drop items are
     * scattered. killUnit limits the box to the map with clampRect.
     */
    public int dropSpreadX = 50;

    public int dropSpreadY = 50;

    /**
     * Larger scatter box used for boss drops in killUnit.
     */
    private int bossDropSpreadX = 80;

    private int bossDropSpreadY = 80;

    /**
     * Boss drop amounts, with the row picked by game.mapIndex / 2. killUnit drops one item per
     * entry, the first half with effect type 12 and the rest with 13. Row 0 therefore gives three
     * items of 8 and three of 25.
     */
    private int[][] dropTable = {
        {8, 8, 8, 25, 25, 25}, {15, 15, 15, 15, 60, 60, 60, 60}, {15, 15, 15, 15, 60, 60, 60, 60}
    };

    /**
     * Saved items of the current map, taken from mapTriggerGrid in enterMap. update places them
     * all again on the first frame after entry.
     */
    private SpriteFrameData[] mapTriggerList;

    /**
     * Per map, the items lying on the ground when the player last left it through a gate, rebuilt
     * in canMoveTo. loadStage starts each map with an empty array.
     */
    private SpriteFrameData[][] mapTriggerGrid;

    /**
     * Facing codes the camera last followed. A reversal against these turns on the gradual
     * catch-up.
     */
    private int lastFaceX;

    private int lastFaceY;

    /**
     * Camera position before this step and the target the follow rules chose, used to limit a
     * catch-up step to cameraSpeed.
     */
    private int camPrevX;

    private int camNextX;

    private int camPrevY;

    private int camNextY;

    /**
     * True while the camera is still catching up after a reversal; it turns off when the target is
     * reached.
     */
    private boolean camLagX;

    private boolean camLagY;

    /**
     * Pixels the camera moves per call while catching up.
     */
    private int cameraSpeed = 10;

    /**
     * Per map, 12 entries for 4 sides of 3 gates. Entry (side - 1) * 3 + slot holds a nonzero gate
     * number while that gate is still free. loadMapData fills it from gate triggers whose flagA is
     * the gate number 1..12, and linkMaps zeroes a whole side once it links it.
     */
    private int[][] gateSlots;

    /**
     * Main maps (id % 100 below 51) in stage order. The last one gets the second gate sprite in
     * linkMaps and the 9- and 13-offset frames on the minimap.
     */
    private int[] mainPath;

    /**
     * Side maps (id % 100 of 51 or more). layoutMapTiles zeroes this array while shuffling it.
     */
    private int[] sidePath;

    /**
     * One row per link made by linkMaps; each value is a map id times 100 plus the gate number
     * 1..12 used on that map, e.g. 10102 for map 101, gate 2. A row starting with 0 is free, and
     * mapCount - 1 rows cover one link per map after the first.
     */
    private int[][] pathLinks;

    /**
     * Link ids from 23001 upward, two per link. pathIds[2k] names the end on the first map of link
     * k, and pathIds[2k + 1] names the end on the second map.
     */
    private int[] pathIds;

    /**
     * Square work grid of map ids used while laying out, with 0 for an empty cell.
     */
    private int[][] mapGrid;

    /**
     * Grid cell cursor. layoutMapTiles moves it while placing maps and linkMaps checks neighbours
     * from it; afterwards buildMinimap sets it to the current map's cell in mapLayout for
     * drawMinimap.
     */
    private int gridRow;

    private int gridCol;

    /**
     * Side chosen by the last successful linkMaps: 1 is the next column, 2 the next row, 3 the
     * previous column and 4 the previous row. buildMinimap reuses it as a scratch value.
     */
    private int moveDir;

    /**
     * mapGrid cropped to its used rows and columns. It drives the minimap and the lookups in
     * mapKeyInfo.
     */
    private int[][] mapLayout;

    /**
     * Map ids in row-major order of mapLayout. indexOf on this array gives the mapKeyInfo row.
     */
    private int[] mapKeyIds;

    /**
     * Parallel to mapKeyIds: map id, layout row, layout column and minimap state. The state is 1
     * when the map is laid out, 2 when it is next to a visited map, 3 when visited and 4 for the
     * current map; buildMinimap recomputes it.
     */
    private int[][] mapKeyInfo;

    private Image mapImage;

    private TileSheet mapSheet;

    /**
     * Animator over map.anu that paints the tile, link and marker frames into the minimap image.
     */
    private Animator mapRenderer;

    private boolean loading;

    /**
     * Set once any trigger record has produced an actor since entering the map. canMoveTo checks
     * battle areas only while it is set, and enterMap clears it.
     */
    private boolean pendingTrigger;

    /**
     * One-frame flag that makes update start the map's entry script and re-sort units after
     * triggers fire.
     */
    private boolean triggerFired;

    /**
     * Link ends, parallel to pathIds. linkMaps fills each end's target map, the partner end's link
     * id, and the push direction and distance used to place the hero after a gate. canMoveTo reads
     * them through gate.link.
     */
    public FrameList[] pathSprites;

    /**
     * Per-map flag set at the end of enterMap. Effect triggers spawn only while it is still false,
     * and the minimap marks visited maps with state 3.
     */
    public boolean[] mapVisited;

    /**
     * Minimap tile size and gap in pixels, used both to build mapImage and to position it in
     * drawMinimap.
     */
    public int tileWidth = 18;

    public int tileHeight = 18;

    public int tileGap = 4;

    /**
     * When set, the next group cleared in killUnit starts script endScriptId and closes the gates
     * again.
     */
    public boolean pendingStart;

    public int endScriptId;

    public boolean mapPatrol;

    public int[] playedScripts = new int[20];

    public boolean canAct;

    public boolean tinting;

    public int tintColor;

    public int tintAlpha = 28;

    /**
     * Once set, the next kill in a group sets maxSpawn of all that group's spawners to 0, so no
     * further reinforcements appear there.
     */
    public boolean stageDone;

    public Animator stageMap;

    /**
     * Builds the data tables and fills both actor pools. It also loads the effect sheets, the gate
     * sheets and map.anu for the minimap renderer. A failed load is printed and the object is
     * still built, leaving the sheets that did not load null.
     */
    public MapScene(GameCanvas game, int viewWidth, int viewHeight) {
        int[][] emptyFlags = new int[][] {
            {0},
            {0},
            {0},
            {0}
        };

        effectIds = new int[] {2201};
        effectSprites = new TileSheet[effectIds.length];
        dropGroupIds = new int[] {
            22101,
            22102,
            22103,
            22104,
            22105,
            22201,
            22202,
            22203,
            22204,
            22205,
            22301,
            22302,
            22303,
            22304,
            22305
        };

        // Entries line up with dropGroupIds. killUnit reads a group's count and then that many
        // positions of kinds, types and amounts. In every entry the second argument equals the
        // length of the three arrays.
        dropGroups = new MapLayer[] {
            new MapLayer(22101, 2, null, new int[] {3, 4}, new int[] {2, 5}, new int[] {0, 0}),
            new MapLayer(22102, 2, null, new int[] {3, 4}, new int[] {3, 6}, new int[] {0, 0}),
            new MapLayer(22103, 2, null, new int[] {3, 7}, new int[] {2, 13}, new int[] {0, 25}),
            new MapLayer(22104, 2, null, new int[] {4, 7}, new int[] {5, 13}, new int[] {0, 25}),
            new MapLayer(22105, 2, null, new int[] {5, 7}, new int[] {7, 13}, new int[] {0, 25}),
            new MapLayer(22201, 3, null, new int[] {7, 7, 7}, new int[] {12, 12, 12}, new int[] {5, 5, 5}),
            new MapLayer(22202, 3, null, new int[] {7, 7, 7}, new int[] {13, 12, 12}, new int[] {25, 5, 5}),
            new MapLayer(22203, 3, null, new int[] {3, 7, 7}, new int[] {3, 12, 12}, new int[] {0, 5, 5}),
            new MapLayer(22204, 3, null, new int[] {4, 7, 7}, new int[] {6, 12, 12}, new int[] {0, 5, 5}),
            new MapLayer(22205, 3, null, new int[] {5, 7, 7}, new int[] {7, 12, 12}, new int[] {0, 5, 5}),
            new MapLayer(22301, 4, null, new int[] {7, 7, 7, 7}, new int[] {12, 12, 12, 12}, new int[] {5, 5, 5, 5}),
            new MapLayer(22302, 4, null, new int[] {3, 7, 7, 7}, new int[] {3, 12, 12, 12}, new int[] {0, 5, 5, 5}),
            new MapLayer(22303, 4, null, new int[] {4, 7, 7, 7}, new int[] {6, 12, 12, 12}, new int[] {0, 5, 5, 5}),
            new MapLayer(22304, 4, null, new int[] {5, 7, 7, 7}, new int[] {7, 12, 12, 12}, new int[] {0, 5, 5, 5}),
            new MapLayer(22305, 4, null, new int[] {7, 7, 7, 7}, new int[] {13, 12, 12, 12}, new int[] {0, 5, 5, 5})
        };

        gateIds = new int[] {2301, 2302};
        gateSprites = new TileSheet[gateIds.length];
        scriptIds = new int[] {
            10101,
            10111,
            10221,
            10231,
            10301,
            10311,
            10401,
            10411,
            10412,
            20101,
            20401,
            20421,
            20422,
            30101,
            30401,
            30411,
            30412,
            40101,
            40501,
            40521,
            40522
        };

        // Parallel to scriptIds. Script ids named inside commands such as scriptDone and
        // battleEndScript are ids in this same table; for example, 10301 names 10311, which is
        // listed.
        scripts = new Script[] {
            new Script(10101, new String[] {
                "roleMove(1,150,0,1)", "gamePend(500)", "dialog(1010101)", "gamePend(500)", "dialog(1010102)", "gamePend(500)",
                "showGTip()", "scriptDone(10101)"
            }),
            new Script(10111, new String[] {
                "gamePend(500)", "dialog(1011101)", "showGuide(6)"
            }),
            new Script(10221, new String[] {
                "showGuide(7)"
            }),
            new Script(10231, new String[] {
                "showGuide(9)"
            }),
            new Script(10301, new String[] {
                "showGuide(16)", "battleEndScript(10311)", "scriptDone(10301)"
            }),
            new Script(10311, new String[] {
                "showGuide(21)", "openGates()"
            }),
            new Script(10401, new String[] {
                "mapSteady()"
            }),
            new Script(10411, new String[] {
                "gamePend(500)", "dialog(1041101)", "gamePend(500)", "dialog(1041102)", "battleEndScript(10412)"
            }),
            new Script(10412, new String[] {
                "gamePend(500)", "returnHome(10000)"
            }),
            new Script(20101, new String[] {
                "roleMove(1,100,0,1)", "gamePend(500)", "dialog(2010101)", "gamePend(500)", "dialog(2010102)",
                "scriptDone(20101)"
            }),
            new Script(20401, new String[] {
                "mapSteady()"
            }),
            new Script(20421, new String[] {
                "gamePend(500)", "dialog(2042101)", "gamePend(500)", "dialog(2042102)", "battleEndScript(20422)"
            }),
            new Script(20422, new String[] {
                "gamePend(500)", "returnHome(10000)"
            }),
            new Script(30101, new String[] {
                "gamePend(500)", "dialog(3010101)", "scriptDone(30101)"
            }),
            new Script(30401, new String[] {
                "mapSteady()"
            }),
            new Script(30411, new String[] {
                "gamePend(500)", "dialog(3041101)", "gamePend(500)", "dialog(3041102)", "battleEndScript(30412)"
            }),
            new Script(30412, new String[] {
                "gamePend(500)", "returnHome(10000)"
            }),
            new Script(40101, new String[] {
                "roleMove(1,100,0,1)", "gamePend(500)", "dialog(4010101)", "scriptDone(40101)"
            }),
            new Script(40501, new String[] {
                "mapSteady()"
            }),
            new Script(40521, new String[] {
                "gamePend(500)", "dialog(4052101)", "gamePend(500)", "dialog(4052102)", "battleEndScript(40522)"
            }),
            new Script(40522, new String[] {
                "gamePend(500)", "returnHome(10000)"
            })
        };

        dialogIds = new int[] {
            1010101,
            1010102,
            1011101,
            1041101,
            1041102,
            2010101,
            2010102,
            2042101,
            2042102,
            3010101,
            3041101,
            3041102,
            4010101,
            4052101,
            4052102
        };

        // Parallel to dialogIds. The third argument is 0 or one of the unit type ids in
        // stageUnitTypes (1001 or 1801). The text is pre-broken with newlines into short lines.
        dialogs = new Dialog[] {
            new Dialog(1010101, "In the end of\nmainland,there\nis a small\ncountry Iberia\n.It was ever a\nrich paradise\nbut now has\nbeen desolate.\nA ranger is\ntired of\nwandering life\n,come back to\nIberia.", 0),
            new Dialog(1010102,
                "Ranger:Finally\nI am back to\nmy homeland.\nIce Titan\u2019s\narmy invaded\nour country\nand brought\nunrest to our\npeople.I want\nto beat them!",
                1001),
            new Dialog(1011101, "Ranger:\nSomething\nhappened there\n.They are the\nmen of Titan.\nCross magic\nformation and\nattack them!",
                1001),
            new Dialog(1041101, "Titan:You\u2019d\nbetter go hang\n",1801),
            new Dialog(1041102, "Ranger:Shit. I\njust want to\nsharpen my\nsword with you",
                1001),
            new Dialog(2010101, "Beat the army\nin the town,\nand then make\nclear the\ntrail of\nTitan\u2019s army!",
                0),
            new Dialog(2010102, "Ranger: I need\nto make clear\nthe trail of\nTitan\u2019s army\nas soon as\npossible.", 1001),
            new Dialog(2042101, "Ranger:\nDamnable\ndevils,what do\nyou want to do",
                1001),
            new Dialog(2042102,
                "Titan: I want\nyou kill all\npeople in your\ncapital.The\nnews is no use\nfor you\nbecause here\nwill be your\nburial place!",
                1801),
            new Dialog(3010101, "Massacre is\ncoming.We must\nbeat the army\non the way so\nthat we can\nenter the\ncapital!", 0),
            new Dialog(3041101, "Titan: Now is\nthe end of\nyour life!", 1801),
            new Dialog(3041102, "Ranger: I have\nnothing to say\nwith you!", 1001),
            new Dialog(4010101, "The capital\nhas been taken\nby Titan\u2019s\narmy.Beat them\nand then start\nfinal attack!",
                0),
            new Dialog(4052101, "Titan:Dare you\nchallenge our\ngreat Titan\u2019s\narmy!", 1801),
            new Dialog(4052102, "Ranger: I want\nto end your\ninvasion on\nthis country.\nToday you will\npay for your\nviolence!",
                1001)
        };

        spawnerIds = new int[] {
            10231,
            10311,
            10312,
            10411,
            15111,
            15112,
            15211,
            15311,
            15312,
            20111,
            20211,
            20212,
            20311,
            20312,
            20421,
            25111,
            25211,
            25311,
            25411,
            30111,
            30211,
            30221,
            30311,
            30321,
            30411,
            35111,
            35112,
            35211,
            35212,
            35311,
            35312,
            40111,
            40211,
            40212,
            40311,
            40521,
            45111,
            45211,
            45212,
            45311
        };
        // Spawner templates. enterMap builds a new SkillDef from the entry whose id matches each
        // spawner area's flagA, then sets that copy's x, y, width and height from the area.
        spawnerDefs = new SkillDef[] {
            new SkillDef(10231, 8, new int[] {102}, new int[] {1103}, 2, 40, new int[] {1, 3, 4, 6}, new int[] {-1, 4, -1, 4}),
            new SkillDef(10311, 8, new int[] {101}, new int[] {1102}, 1, 40, new int[] {1, 2, 3}, new int[] {0, 0, 3}),
            new SkillDef(10312, 8, new int[] {101}, new int[] {1102}, 2, 40, new int[] {1, 2, 3}, new int[] {0, 0, 3}),
            new SkillDef(10411, 8, new int[] {101, 102}, new int[] {1102, 1103}, 2, 40, new int[] {0, 2, 4}, new int[] {0, 2, 2}),
            new SkillDef(15111, 8, new int[] {101}, new int[] {1102}, 1, 40, new int[] {2, 4}, new int[] {2, 2}),
            new SkillDef(15112, 8, new int[] {101}, new int[] {1102}, 2, 40, new int[] {2, 4}, new int[] {2, 2}),
            new SkillDef(15211, 8, new int[] {102}, new int[] {1103}, 2, 40, new int[] {0, 1}, new int[] {0, 1}),
            new SkillDef(15311, 6, new int[] {102}, new int[] {1103}, 1, 40, new int[] {1, 4}, new int[] {-2, 6}),
            new SkillDef(15312, 6, new int[] {102}, new int[] {1103}, 2, 40, new int[] {1, 4}, new int[] {-2, 6}),
            new SkillDef(20111, 10, new int[] {202}, new int[] {1103}, 2, 40, new int[] {0, 1, 2, 3, 4}, new int[] {2, 0, 2, 0, 4}),
            new SkillDef(20211, 6, new int[] {201}, new int[] {1102}, 1, 40, new int[] {0, 1, 2}, new int[] {2, 0, 4}),
            new SkillDef(20212, 6, new int[] {201}, new int[] {1102}, 2, 40, new int[] {0, 1, 2}, new int[] {2, 0, 4}),
            new SkillDef(20311, 10, new int[] {201}, new int[] {1102}, 3, 40, new int[] {0, 1, 4}, new int[] {4, -2, 4}),
            new SkillDef(20312, 10, new int[] {201}, new int[] {1102}, 4, 40, new int[] {0, 1, 4}, new int[] {4, -2, 4}),
            new SkillDef(20421, 10, new int[] {201}, new int[] {1102}, 2, 40, new int[] {0, 2, 4}, new int[] {2, 2, 4}),
            new SkillDef(25111, 10, new int[] {201, 202}, new int[] {1102, 1103}, 1, 40, new int[] {0, 1, 2, 3}, new int[] {2, 2, 2, 2}),
            new SkillDef(25211, 8, new int[] {201, 202}, new int[] {1102, 1103}, 3, 40, new int[] {0, 1, 2, 3}, new int[] {2, 2, 2, 2}),
            new SkillDef(25311, 8, new int[] {201}, new int[] {1102}, 4, 40, new int[] {0, 1}, new int[] {0, 1}),
            new SkillDef(25411, 9, new int[] {202}, new int[] {1103}, 3, 40, new int[] {1, 3, 4, 5}, new int[] {-1, 2, 2, 2}),
            new SkillDef(30111, 10, new int[] {301, 302}, new int[] {1102, 1103}, 2, 40, new int[] {0, 1}, new int[] {4, 1}),
            new SkillDef(30211, 8, new int[] {302}, new int[] {1103}, 1, 40, new int[] {1, 3, 4}, new int[] {-1, 2, 4}),
            new SkillDef(30221, 8, new int[] {301}, new int[] {1102}, 2, 40, new int[] {0, 2, 4}, new int[] {2, 0, 2}),
            new SkillDef(30311, 6, new int[] {301}, new int[] {1102}, 1, 40, new int[] {1, 2}, new int[] {0, 4}),
            new SkillDef(30321, 8, new int[] {302}, new int[] {1103}, 2, 40, new int[] {1, 2}, new int[] {0, 2}),
            new SkillDef(30411, 16, new int[] {301, 302}, new int[] {1102, 1103}, 2, 40, new int[] {1, 4}, new int[] {-1, 4}),
            new SkillDef(35111, 10, new int[] {302}, new int[] {1103}, 1, 40, new int[] {0, 2}, new int[] {2, 2}),
            new SkillDef(35112, 10, new int[] {302}, new int[] {1103}, 2, 40, new int[] {0, 2}, new int[] {2, 2}),
            new SkillDef(35211, 13, new int[] {301}, new int[] {1102}, 1, 40, new int[] {0, 1, 2}, new int[] {2, 0, 2}),
            new SkillDef(35212, 13, new int[] {301}, new int[] {1102}, 2, 40, new int[] {0, 1, 2}, new int[] {2, 0, 2}),
            new SkillDef(35311, 12, new int[] {302}, new int[] {1103}, 1, 40, new int[] {0, 1, 2}, new int[] {0, 2, 2}),
            new SkillDef(35312, 12, new int[] {302}, new int[] {1103}, 2, 40, new int[] {0, 1, 2}, new int[] {0, 2, 2}),
            new SkillDef(40111, 12, new int[] {401, 402}, new int[] {1102, 1103}, 2, 40, new int[] {0, 2, 4}, new int[] {4, 2, 2}),
            new SkillDef(40211, 8, new int[] {401}, new int[] {1102}, 1, 40, new int[] {0, 1, 2, 3, 4}, new int[] {0, 2, 0, 2, 0}),
            new SkillDef(40212, 8, new int[] {401}, new int[] {1102}, 2, 40, new int[] {0, 1, 2, 3, 4}, new int[] {0, 2, 0, 2, 0}),
            new SkillDef(40311, 10, new int[] {402}, new int[] {1103}, 2, 40, new int[] {0, 1, 4}, new int[] {2, -2, 2}),
            new SkillDef(40521, 15, new int[] {401, 402}, new int[] {1102, 1103}, 1, 100, new int[] {0, 1}, new int[] {0, 3}),
            new SkillDef(45111, 8, new int[] {401, 402}, new int[] {1102, 1103}, 4, 40, new int[] {0, 1, 2}, new int[] {2, 2, 2}),
            new SkillDef(45211, 12, new int[] {401, 402}, new int[] {1102, 1103}, 3, 40, new int[] {0, 2, 4}, new int[] {2, 2, 2}),
            new SkillDef(45212, 12, new int[] {401, 402}, new int[] {1102, 1103}, 4, 40, new int[] {0, 2, 4}, new int[] {2, 2, 2}),
            new SkillDef(45311, 12, new int[] {401}, new int[] {1102}, 2, 40, new int[] {1, 3, 4, 5}, new int[] {-2, 3, 2, 3})
        };
        // One row per stage. Ids whose last two digits are 51 or more are side maps and must
        // follow every main map in the row, because layoutMapTiles counts the main maps from the
        // front. The first id of each row is the map loadStage enters, (stage + 1) * 100 + 1.
        stageMapIds = new int[][] {
            {
                101,
                102,
                103,
                104,
                151,
                152,
                153
            },
            {
                201,
                202,
                203,
                204,
                251,
                252,
                253,
                254
            },
            {
                301,
                302,
                303,
                304,
                351
            },
            {
                401,
                402,
                403,
                404,
                405,
                451,
                452,
                453,
                454
            }
        };
        tintColor = 0;
        tintAlpha = 28;
        this.game = game;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        heroPool = null;
        objectPool = null;
        // Twenty heroes and forty map objects are made once here. Spawning and drops reuse them
        // through heroList and objectList.
        heroPool = new Hero[20];
        for (int idx = 0; idx < heroPool.length; idx++) {
            heroPool[idx] = new Hero(this.game, this);
        }

        heroList = new ActorList(heroPool);
        objectPool = new MapObject[40];
        for (int idx = 0; idx < objectPool.length; idx++) {
            objectPool[idx] = new MapObject(this.game, this);
        }

        objectList = new ActorList(objectPool);
        this.cameraX = 0;
        this.cameraY = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        this.camDeadZoneX = 80;
        this.camDeadZoneY = 80;
        mapOffsetX = 0;
        mapOffsetY = 0;
        // 61 slots: index 0 for the player hero and 60 for pooled actors, which covers the 20
        // heroes plus the 40 map objects.
        units = new Actor[61];
        // -1 marks the end of the sorted order, so paint and the hit loops see no actors until
        // rebuildUnitSlots runs.
        unitSlots = new int[units.length];
        for (int idx = 0; idx < unitSlots.length; idx++) {
            unitSlots[idx] = -1;
        }

        unitSortKeys = new int[units.length];
        for (int idx = 0; idx < unitSortKeys.length; idx++) {
            unitSortKeys[idx] = -1;
        }
        // Sheets are named mp plus the id, e.g. mp2201.anu under game.resourcePath.
        try {
            for (int idx = 0; idx < effectIds.length; idx++) {
                String path = (new StringBuffer()).append(this.game.resourcePath).append("mp").append(effectIds[idx]).append(
                    ".anu").toString();
                effectSprites[idx] = TileSheet.load(path, false, ResourceLoader.getDefault());
            }

            for (int idx = 0; idx < gateIds.length; idx++) {
                String path = (new StringBuffer()).append(this.game.resourcePath).append("mp").append(gateIds[idx]).append(".anu").toString();
                gateSprites[idx] = TileSheet.load(path, false, ResourceLoader.getDefault());
            }

            // The minimap tiles, link lines and markers are frames of map.anu, drawn through
            // mapRenderer in buildMinimap.
            mapSheet = TileSheet.load((new StringBuffer()).append(this.game.resourcePath).append("map.anu").toString(), false, ResourceLoader.getDefault());
            mapRenderer = new Animator(mapSheet, 0, 0);
        } catch (Exception ex) {
            // Load failures are printed and swallowed, so any sheet after the failing one stays
            // null.
            System.out.println((new StringBuffer()).append("Exception: ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Takes a pooled object by popping objectList. The caller sets its fields, calls place, and
     * calls addUnit and rebuildUnitSlots so the object is drawn and hit-tested.
     */
    public final MapObject acquireMapObject() {
        return (MapObject) objectList.pop();
    }

    /**
     * Removes the object from units with a swap-remove, then recycles it and returns it to
     * objectList. slotIndex must be current, so rebuildUnitSlots must have run since the object
     * was added.
     */
    public final void releaseMapObject(MapObject object) {
        int idx;
        // The loop stops at the first -1 and steps back one, so idx is the last filled sorted
        // position. Because units is packed and each of its actors has a sorted position, that is
        // also the index of the last actor in units. Example: with units 0..4 filled, unitSlots
        // has five entries and idx is 4.
        for (idx = 0; idx < unitSlots.length; idx++) {
            if (unitSlots[idx] == -1) {
                idx--;
                break;
            }
        }

        // If the removed object is itself the last actor, its slot is simply cleared. Otherwise
        // the last actor moves into the freed slot, which keeps units free of gaps.
        if (idx == unitSlots[object.slotIndex]) {
            units[idx] = null;
        } else {
            units[unitSlots[object.slotIndex]] = null;
            units[unitSlots[object.slotIndex]] = units[idx];
            units[idx] = null;
        }
        // Re-sorting right away is needed because the moved actor now sits at a new index, and
        // every old slotIndex would point at the wrong actor.
        rebuildUnitSlots();
        object.recycle();
        objectList.push(object);
    }

    /**
     * Takes a pooled hero by popping heroList. Callers set typeSlot and group, then place it and
     * add it to units.
     */
    private Hero acquireHero() {
        return (Hero) heroList.pop();
    }

    /**
     * Same swap-remove as releaseMapObject, for enemies and other heroes.
     */
    private void releaseHero(Hero hero) {
        int idx;
        for (idx = 0; idx < unitSlots.length; idx++) {
            if (unitSlots[idx] == -1) {
                idx--;
                break;
            }
        }

        if (idx == unitSlots[hero.slotIndex]) {
            units[idx] = null;
        } else {
            units[unitSlots[hero.slotIndex]] = null;
            units[unitSlots[hero.slotIndex]] = units[idx];
            units[idx] = null;
        }
        rebuildUnitSlots();
        // The animation is dropped before recycling, so a reused hero gets its animation again
        // when it is next placed.
        hero.animation = null;
        hero.recycle();
        heroList.push(hero);
    }

    /**
     * Advances one frame of the current map: the player hero, then every actor in both lists, then
     * combo expiry, then actors for trigger records not yet placed and for saved items. It starts
     * the map's entry script when triggers fire. Nothing happens while the player hero is
     * inactive.
     */
    public final void update(long time) {
        MapObject object;
        hasActivity = false;
        if (this.hero.active) {
            this.hero.update(time);
            for (Actor actor = heroList.first(); actor != null; actor = actor.next()) {
                actor.update(time);
            }
            for (Actor actor = objectList.first(); actor != null; actor = actor.next()) {
                actor.update(time);
            }
            if (!hasActivity) {
                if (mapOffsetX != 0) {
                    mapOffsetX = 0;
                }
                if (mapOffsetY != 0) {
                    mapOffsetY = 0;
                }
                if (tinting) {
                    tinting = false;
                }
            }
            // A streak of two or more ends once comboWindow ms pass since the last hit; the best
            // streak is kept in hitCount before the streak drops back to 1. Example: comboWindow
            // 1000, last hit 1200 ms ago, streak 5 and hitCount 3 give hitCount 5 and streak 1.
            if (game.streakCount > 1 && System.currentTimeMillis() - game.comboStart > game.comboWindow) {
                if (game.hitCount < game.streakCount) {
                    game.hitCount = game.streakCount;
                }
                game.streakCount = 1;
            }
            // Each trigger with visible false is turned into an actor once and then marked
            // visible, so later frames skip it. enterMap decides which triggers start out visible.
            if (mapTriggers != null) {
                SpriteFrameData[] triggers = mapTriggers[this.currentMapIndex];
                for (int i = 0; i < mapTriggerCounts[this.currentMapIndex]; i++) {
                    if (!triggers[i].visible) {
                        if (isMonsterId(triggers[i].srcX)) {
                            // the last digit of the trigger id selects the unit's type slot
                            int unitType = triggers[i].srcX - triggers[i].srcX % 10 + 1;
                            // Example: trigger id 1102 gives unit type 1101 and slot 1; type 1101
                            // is index 1 in each stage row.
                            int slot = triggers[i].srcX % 10 - 1;
                            Hero newHero = acquireHero();
                            newHero.typeSlot = slot;
                            // flagD holds the soldierIds index set by enterMap. The x is the
                            // middle of the trigger rectangle (x + w / 2) and the y is its bottom
                            // edge (y + h).
                            newHero.place(triggers[i].flagD, indexOf(unitType, this.stageUnitTypes[game.mapIndex]), triggers[i].srcY + triggers[i].height / 2, triggers[i].width + triggers[i].offsetX);

                            // An enemy joins the battle group whose area record has the same flagB
                            // as the trigger. killUnit and canMoveTo compare groups by that same
                            // value.
                            for (int g = 0; g < battleGroups.length; g++) {
                                if (battleGroups[g].area.flagB == triggers[i].flagB) {
                                    newHero.group = battleGroups[g];
                                    break;
                                }
                            }

                            addUnit(newHero);
                            triggers[i].visible = true;
                        } else if (isEffectId(triggers[i].srcX)) {
                            object = acquireMapObject();
                            object.frameId = 0;
                            object.amount = triggers[i].flagB;
                            object.place(triggers[i].flagA, triggers[i].flagD, triggers[i].flagC, triggers[i].srcY + triggers[i].height / 2, triggers[i].width + triggers[i].offsetX);
                            addUnit(object);
                            triggers[i].visible = true;
                        } else if (isGateId(triggers[i].srcX)) {
                            object = acquireMapObject();
                            object.kind = triggers[i].flagB - 1;
                            object.place(triggers[i].flagA, triggers[i].flagD, triggers[i].flagC, triggers[i].srcY + triggers[i].height / 2, triggers[i].width);
                            addUnit(object);
                            triggers[i].visible = true;
                        }
                        // Setting pendingTrigger enables the battle-area checks in canMoveTo for
                        // the rest of this visit.
                        pendingTrigger = true;
                        triggerFired = true;
                    }
                }
            }
            // Restores the items saved for this map when the player last left it. The loop stops
            // at the first record already placed, and every record is placed in one frame, so
            // later frames stop at once.
            for (int k = 0; k < mapTriggerList.length && !mapTriggerList[k].visible; k++) {
                object = acquireMapObject();
                object.frameId = mapTriggerList[k].offsetY;
                object.effectType = mapTriggerList[k].flagA;
                object.amount = mapTriggerList[k].flagB;
                // The saved record supplies the place arguments: srcX as the id, flagD (-1) as the
                // group index, flagC as the sheet index, srcY as x and width as y.
                object.place(mapTriggerList[k].srcX, mapTriggerList[k].flagD, mapTriggerList[k].flagC, mapTriggerList[k].srcY, mapTriggerList[k].width);
                addUnit(object);
                mapTriggerList[k].visible = true;
            }
            // Runs once per burst of spawning. It starts the map's entry script, id currentMapId *
            // 100 + 1 (10101 for map 101), if that script exists. It then re-sorts units so the
            // new actors get paint slots and slotIndex values.
            if (triggerFired) {
                triggerFired = false;
                if (indexOf(currentMapId * 100 + 1, scriptIds) >= 0) {
                    game.startScript(currentMapId * 100 + 1);
                }
                rebuildUnitSlots();
            }
        }
    }

    /**
     * Paint order is: the ground layers, then optional full-screen overlays, then the actors
     * sorted by y, then the top layer. Overlays hide gates, but other actors are still drawn.
     */
    public final void paint(Graphics graphics) {
        // Any exception during painting is caught below and printed, and the rest of that frame is
        // not drawn.
        try {
            int j;
            // A ground record is drawn only while its visible flag is false (enterMap clears it
            // for all records), only for piece ids 1..1000, and only when its rectangle overlaps
            // the view. flagC is the mapImages index and offsetY the transform; anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            if (this.mapUnits != null) {
                SpriteFrameData[] layer = this.mapUnits[this.currentMapIndex];
                for (j = 0; j < mapUnitCounts[this.currentMapIndex]; j++) {
                    if (!layer[j].visible && isPieceId(layer[j].srcX) && DrawUtil.rectsOverlap(cameraX, cameraY, viewWidth, viewHeight, layer[j].srcY, layer[j].width, layer[j].height, layer[j].offsetX)) {
                        DrawUtil.drawFrame(graphics, mapImages[layer[j].flagC], layer[j].srcY - cameraX + mapOffsetX, layer[j].width - cameraY + mapOffsetY, 20,
                            DrawUtil.transforms[layer[j].offsetY]);
                    }
                }
            }
            // The second ground layer follows the same rules and draws over the first.
            if (mapSprites2 != null) {
                SpriteFrameData[] layer = mapSprites2[currentMapIndex];
                for (j = 0; j < mapSpriteCounts[currentMapIndex]; j++) {
                    if (!layer[j].visible && isPieceId(layer[j].srcX) && DrawUtil.rectsOverlap(cameraX, cameraY, viewWidth, viewHeight, layer[j].srcY, layer[j].width, layer[j].height, layer[j].offsetX)) {
                        DrawUtil.drawFrame(graphics, mapImages[layer[j].flagC], layer[j].srcY - cameraX + mapOffsetX, layer[j].width - cameraY + mapOffsetY, 20,
                            DrawUtil.transforms[layer[j].offsetY]);
                    }
                }
            }
            // The overlays are full-screen fills. setColor takes an RGB value, so each fill covers
            // the ground drawn so far. The timer overlay also draws action 0 of menuSprite at the
            // screen centre.
            if (game.timerActive) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                game.menuSprite.setAction(0, false, true);
                game.menuSprite.paint(graphics, GameCanvas.centerX, GameCanvas.centerY);
            }
            if (game.slowActive) {
                graphics.setColor(game.dimColor);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (tinting) {
                graphics.setColor(tintColor);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            int slot;
            // Walks the actors in ascending y, so actors lower on screen cover those above them.
            // The walk stops at the first -1 in unitSlots.
            for (slot = 0; slot < unitSlots.length && unitSlots[slot] != -1; slot++) {
                if (units[unitSlots[slot]] != null && (!game.timerActive && !game.slowActive && !tinting || !units[unitSlots[slot]].isGate())) {
                    units[unitSlots[slot]].paint(graphics, cameraX, cameraY);
                }
            }
            // The top layer over the actors is left out whenever any overlay is showing.
            if (!game.timerActive && !game.slowActive && !tinting && mapTraps != null) {
                SpriteFrameData[] layer = mapTraps[currentMapIndex];
                for (slot = 0; slot < mapTrapCounts[currentMapIndex]; slot++) {
                    if (!layer[slot].visible && isPieceId(layer[slot].srcX) && DrawUtil.rectsOverlap(cameraX, cameraY, viewWidth, viewHeight, layer[slot].srcY,
                            layer[slot].width, layer[slot].height, layer[slot].offsetX)) {
                        DrawUtil.drawFrame(graphics, mapImages[layer[slot].flagC], layer[slot].srcY - cameraX + mapOffsetX, layer[slot].width - cameraY + mapOffsetY,
                            20, DrawUtil.transforms[layer[slot].offsetY]);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Exception: ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Frees the loaded stage. It returns all actors to the pools, drops the piece images, every
     * map's layer arrays and the unit sheets, then loads logo.anu for the game's logo animator. It
     * walks the map list of game.selectedMap, which loadStage sets to the loaded stage.
     */
    public final void unloadMap() {
        int i;
        // no enemy, item or gate of this stage stays in the pools
        clearUnits();
        for (i = 0; i < this.mapImages.length; i++) {
            this.mapImages[i] = null;
        }
        this.mapImages = null;
        System.gc();
        int stage = game.selectedMap;
        // currentMapIndex is reused as the loop counter and ends equal to the map count, so
        // loadStage must set it again before the scene is used.
        for (this.currentMapIndex = 0; this.currentMapIndex < stageMapIds[stage].length; this.currentMapIndex++) {
            for (i = 0; i < this.mapUnitCounts[this.currentMapIndex]; i++) {
                this.mapUnits[this.currentMapIndex][i] = null;
            }
            this.mapUnits[this.currentMapIndex] = null;
            for (i = 0; i < this.mapSpriteCounts[this.currentMapIndex]; i++) {
                this.mapSprites2[this.currentMapIndex][i] = null;
            }
            this.mapSprites2[this.currentMapIndex] = null;
            for (i = 0; i < this.mapTriggerCounts[this.currentMapIndex]; i++) {
                this.mapTriggers[this.currentMapIndex][i] = null;
            }
            this.mapTriggers[this.currentMapIndex] = null;
            for (i = 0; i < this.mapEffectCounts[this.currentMapIndex]; i++) {
                this.mapEffects[this.currentMapIndex][i] = null;
            }
            this.mapEffects[this.currentMapIndex] = null;
            for (i = 0; i < this.mapTrapCounts[this.currentMapIndex]; i++) {
                this.mapTraps[this.currentMapIndex][i] = null;
            }
            this.mapTraps[this.currentMapIndex] = null;
        }
        this.mapUnits = null;
        this.mapSprites2 = null;
        this.mapTriggers = null;
        this.mapEffects = null;
        this.mapTraps = null;
        for (i = 0; i < this.mapSprites.length; i++) {
            this.mapSprites[i] = null;
        }
        this.mapSprites = null;
        this.stageMap = null;
        System.gc();
        // The logo sheet freed at the start of loadStage is loaded back here; a failure is only
        // printed.
        try {
            game.logoAnim = TileSheet.load((new StringBuffer()).append(game.resourcePath).append("logo.anu").toString(), false, ResourceLoader.getDefault());
            game.logoSprite = new Animator(game.logoAnim, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads stage game.mapIndex. It reads the unit sheets, every map's records through
     * loadMapData, the piece images and the random map grid, then enters the first map and places
     * the player hero. loadStep and loadTotal advance in tens so a loading screen can show
     * progress. Any exception is printed and stops loading at that point.
     */
    public final void loadStage() {
        try {
            int i;
            int stage = game.mapIndex;
            int mapCount = stageMapIds[stage].length;
            game.loadStep = 0;
            game.loadTotal = 10;
            // The logo animator is released before loading, to free memory for the stage data.
            game.logoAnim = null;
            game.logoSprite = null;
            System.gc();

            game.loadStep = game.loadTotal;
            game.loadTotal = 20;

            game.loadStep = game.loadTotal;
            game.loadTotal = 30;

            // One sheet per unit type of the stage, named mp plus the type id, e.g. mp1001.anu.
            this.mapSprites = new TileSheet[this.stageUnitTypes[stage].length];
            for (i = 0; i < this.stageUnitTypes[stage].length; i++) {
                if (this.stageFlags[stage][i] < 2) {
                    String path = (new StringBuffer()).append(game.resourcePath).append("mp").append(this.stageUnitTypes[stage][i]).append(".anu").toString();
                    this.mapSprites[i] = TileSheet.load(path, false, ResourceLoader.getDefault());
                }
            }

            // The stage animator uses the first unit sheet with action 14, so that sheet must have
            // loaded.
            this.stageMap = new Animator(this.mapSprites[0], 14, 0);
            game.loadStep = game.loadTotal;
            game.loadTotal = 40;

            this.currentMapIndex = 0;
            // Fresh per-map state. loadMapData gives each map its group state row, and each map
            // starts with an empty saved-item list, so update places nothing from that list on
            // first entry.
            this.mapGroupStates = new int[mapCount][];
            this.mapTriggerGrid = new SpriteFrameData[mapCount][0];
            this.stageDone = false;
            game.killCount = 0;
            game.killTarget = 0;
            game.blowCount = 0;
            game.exploredCount = 0;
            game.magicManCount = 0;
            game.areaCount = 0;
            game.hitCount = 0;
            game.fameBonus = 0;
            game.overallRank = 0;
            game.rankScores = new int[5];
            this.playedScripts = new int[20];
            game.hudVisible = false;
            game.auxFlag = false;
            game.auxSwitch = false;
            this.loading = false;
            this.canAct = true;
            this.pendingStart = false;
            this.mapPieceIds = null;
            // Room for 100 distinct piece ids across the whole stage; loadMapData fills it.
            this.mapPieceIds = new int[100];
            game.loadStep = game.loadTotal;
            game.loadTotal = 50;

            this.mapUnitCounts = null;
            this.mapSpriteCounts = null;
            this.mapTriggerCounts = null;
            this.mapEffectCounts = null;
            this.mapTrapCounts = null;
            this.mapUnitCounts = new int[mapCount];
            this.mapSpriteCounts = new int[mapCount];
            this.mapTriggerCounts = new int[mapCount];
            this.mapEffectCounts = new int[mapCount];
            this.mapTrapCounts = new int[mapCount];
            this.mapVisited = null;
            this.mapVisited = new boolean[mapCount];
            this.mapKeyIds = null;
            this.mapKeyIds = new int[mapCount];
            this.mapKeyInfo = null;
            this.mapKeyInfo = new int[mapCount][4];
            this.currentMapIndex = 0;
            // loadMapData must come before the images and layoutMapTiles, since it fills
            // mapPieceIds, gateSlots, the trigger records and the per-map counts they read.
            loadMapData();
            this.mapImages = new Image[this.mapPieceIds.length];

            // Loads images up to the first 0 entry. Ids are zero-padded to four digits, so piece 7
            // loads mp0007.png and piece 123 loads mp0123.png.
            for (i = 0; i < this.mapPieceIds.length && this.mapPieceIds[i] > 0; i++) {
                String prefix = "";
                if (this.mapPieceIds[i] < 10) {
                    prefix = "000";
                } else if (this.mapPieceIds[i] >= 10 && this.mapPieceIds[i] < 100) {
                    prefix = "00";
                } else if (this.mapPieceIds[i] >= 100 && this.mapPieceIds[i] < 1000) {
                    prefix = "0";
                }
                System.out.println((new StringBuffer()).append("Load Map Piece: ").append(this.mapPieceIds[i]).toString());
                this.mapImages[i] = Image.createImage((new StringBuffer()).append(game.resourcePath).append("mp").append(prefix).append(this.mapPieceIds[i]).append(
                    ".png").toString());
            }

            // layoutMapTiles must run before enterMap, because buildMinimap reads mapLayout and
            // mapKeyIds. The first map of stage s is (s + 1) * 100 + 1, e.g. 101 for stage 0.
            layoutMapTiles();
            enterMap((stage + 1) * 100 + 1);
            game.loadStep = game.loadTotal;
            game.loadTotal = 60;
            game.resetCamera();
            int startX = 0;
            int startY = 0;
            switch (stage + 1) {
                case 1:
                    startX = -50;
                    startY = 120;
                    break;
                case 2:
                    startX = -50;
                    startY = 120;
                    break;
                case 3:
                    startX = 50;
                    startY = 150;
                    break;
                case 4:
                    startX = -50;
                    startY = 120;
                    break;
            }
            // Index 0 of units is reserved for the player hero; addUnit and clearUnits start at 1.
            this.hero.place(0, 0, startX, startY);
            this.hero.state = 1;
            this.units[0] = this.hero;
            // scrollToHero needs mapWidth and mapHeight, which enterMap has just set.
            this.scrollToHero(this.hero);
            game.loadStep = game.loadTotal;
            game.loadTotal = 68;

            game.loadStep = game.loadTotal;
            game.loadTotal = 80;
            game.updateSkillIcons();
            game.loadStep = game.loadTotal;
            game.loadTotal = 90;
            game.keyFlags = 0;
            // unloadMap later frees the maps of game.selectedMap, so it must name the stage just
            // loaded.
            game.selectedMap = game.mapIndex;
            game.loadStep = game.loadTotal;
            game.loadTotal = 100;
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Exception: ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Reads all maps of the stage from their .dmp resources into the per-map arrays. Every file is
     * read in full, so each map's counts, size, piece ids, group layout and gates are known. Only
     * the current map (index 0 when called from loadStage) keeps its records; the other maps keep
     * only their gate trigger records, which linkMaps rewrites.
     */
    private void loadMapData() {
        try {
            int stage = game.mapIndex;
            int mapCount = stageMapIds[stage].length;
            this.mapUnits = null;
            this.mapSprites2 = null;
            this.mapTriggers = null;
            this.mapEffects = null;
            this.mapTraps = null;
            this.mapUnits = new SpriteFrameData[mapCount][];
            this.mapSprites2 = new SpriteFrameData[mapCount][];
            this.mapTriggers = new SpriteFrameData[mapCount][];
            this.mapEffects = new SpriteFrameData[mapCount][];
            this.mapTraps = new SpriteFrameData[mapCount][];
            this.mapWidths = new int[mapCount];
            this.mapHeights = new int[mapCount];
            this.mapObstacleCounts = new int[mapCount];
            this.mapGroupCounts = new int[mapCount];
            this.mapSpawnerCounts = new int[mapCount][];
            this.mapScriptCounts = new int[mapCount][];
            this.gateSlots = new int[mapCount][12];
            // A stage of n maps gets n - 1 links and 2(n - 1) link ends. For example, 7 maps give
            // 6 links and ends numbered 23001 to 23012.
            this.pathLinks = new int[mapCount - 1][2];
            this.pathIds = new int[mapCount - 1 << 1];
            this.pathSprites = new FrameList[mapCount - 1 << 1];
            int j;
            for (j = 0; j < this.pathIds.length; j++) {
                this.pathIds[j] = j + 23001;
                this.pathSprites[j] = new FrameList();
                this.pathSprites[j].linkId = this.pathIds[j];
            }

            for (j = 0; j < stageMapIds[stage].length; j++) {
                int i;
                this.currentMapId = stageMapIds[stage][j];
                String path;
                // Ids below 1000 get a leading zero, so map 101 reads 0101.dmp.
                if (this.currentMapId < 1000) {
                    path = (new StringBuffer()).append(game.resourcePath).append("0").append(this.currentMapId).append(".dmp").toString();
                } else {
                    path = (new StringBuffer()).append(game.resourcePath).append(this.currentMapId).append(".dmp").toString();
                }
                InputStream inputStream = getClass().getResourceAsStream(path);

                byte[] buffer2 = new byte[2];
                byte[] buffer4 = new byte[4];
                int k0;

                // The file is big-endian. After a skipped 2-byte field come width and height, then
                // three sections (first layer, second layer, triggers), each a 2-byte count
                // followed by 20-byte records of six shorts and two ints. Then come the effect
                // count, obstacle count, group count, per-group spawner and script counts, the
                // effect records, and finally the top layer.
                inputStream.read(buffer2);
                inputStream.read(buffer2);
                this.mapWidths[j] = readShort(buffer2);
                inputStream.read(buffer2);
                this.mapHeights[j] = readShort(buffer2);

                inputStream.read(buffer2);
                this.mapUnitCounts[j] = readShort(buffer2);
                this.mapUnits[j] = null;
                this.mapUnits[j] = new SpriteFrameData[this.mapUnitCounts[j]];
                for (i = 0; i < this.mapUnitCounts[j]; i++) {
                    this.mapUnits[j][i] = null;
                    this.mapUnits[j][i] = new SpriteFrameData();
                    inputStream.read(buffer2);

                    this.mapUnits[j][i].srcX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapUnits[j][i].srcY = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapUnits[j][i].width = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapUnits[j][i].height = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapUnits[j][i].offsetX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapUnits[j][i].offsetY = readShort(buffer2);
                    inputStream.read(buffer4);

                    this.mapUnits[j][i].flagA = readInt(buffer4);
                    inputStream.read(buffer4);
                    this.mapUnits[j][i].flagB = readInt(buffer4);

                    // Collects distinct piece ids: the scan stops at an equal entry, or fills the
                    // first 0 entry with this id.
                    if (isPieceId(this.mapUnits[j][i].srcX)) {
                        for (k0 = 0; k0 < this.mapPieceIds.length && this.mapPieceIds[k0] != this.mapUnits[j][i].srcX; k0++) {
                            if (this.mapPieceIds[k0] == 0) {
                                this.mapPieceIds[k0] = this.mapUnits[j][i].srcX;
                                break;
                            }
                        }
                    }
                    // Records of maps other than the current one are discarded once read; only
                    // their counts and piece ids remain.
                    if (j != this.currentMapIndex) {
                        this.mapUnits[j][i] = null;
                    }
                }

                inputStream.read(buffer2);
                this.mapSpriteCounts[j] = readShort(buffer2);
                this.mapSprites2[j] = null;
                this.mapSprites2[j] = new SpriteFrameData[this.mapSpriteCounts[j]];
                for (i = 0; i < this.mapSpriteCounts[j]; i++) {
                    this.mapSprites2[j][i] = null;
                    this.mapSprites2[j][i] = new SpriteFrameData();
                    inputStream.read(buffer2);

                    this.mapSprites2[j][i].srcX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapSprites2[j][i].srcY = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapSprites2[j][i].width = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapSprites2[j][i].height = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapSprites2[j][i].offsetX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapSprites2[j][i].offsetY = readShort(buffer2);
                    inputStream.read(buffer4);
                    this.mapSprites2[j][i].flagA = readInt(buffer4);
                    inputStream.read(buffer4);
                    this.mapSprites2[j][i].flagB = readInt(buffer4);
                    if (isPieceId(this.mapSprites2[j][i].srcX)) {
                        for (k0 = 0; k0 < this.mapPieceIds.length && this.mapPieceIds[k0] != this.mapSprites2[j][i].srcX; k0++) {
                            if (this.mapPieceIds[k0] == 0) {
                                this.mapPieceIds[k0] = this.mapSprites2[j][i].srcX;
                                break;
                            }
                        }
                    }
                    if (j != this.currentMapIndex) {
                        this.mapSprites2[j][i] = null;
                    }
                }

                inputStream.read(buffer2);
                this.mapTriggerCounts[j] = readShort(buffer2);
                this.mapTriggers[j] = null;
                this.mapTriggers[j] = new SpriteFrameData[this.mapTriggerCounts[j]];
                for (i = 0; i < this.mapTriggerCounts[j]; i++) {
                    this.mapTriggers[j][i] = null;
                    this.mapTriggers[j][i] = new SpriteFrameData();
                    inputStream.read(buffer2);

                    this.mapTriggers[j][i].srcX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapTriggers[j][i].srcY = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapTriggers[j][i].width = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapTriggers[j][i].height = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapTriggers[j][i].offsetX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapTriggers[j][i].offsetY = readShort(buffer2);
                    inputStream.read(buffer4);
                    this.mapTriggers[j][i].flagA = readInt(buffer4);
                    inputStream.read(buffer4);
                    this.mapTriggers[j][i].flagB = readInt(buffer4);

                    // gates stay loaded for every map so they can be linked later
                    if (isGateId(this.mapTriggers[j][i].srcX)) {
                        // The gate number in flagA (1..12) marks its slot in gateSlots. For
                        // example, flagA 5 sets entry 4, the middle gate of side 2.
                        this.gateSlots[j][this.mapTriggers[j][i].flagA - 1] = this.mapTriggers[j][i].flagA;
                    } else if (j != this.currentMapIndex) {
                        this.mapTriggers[j][i] = null;
                    }
                }

                // The effect count is read here, but its records come only after the group tables
                // below.
                inputStream.read(buffer2);
                this.mapEffectCounts[j] = readShort(buffer2);

                inputStream.read(buffer2);
                this.mapObstacleCounts[j] = readShort(buffer2);
                inputStream.read(buffer2);
                this.mapGroupCounts[j] = readShort(buffer2);
                this.mapSpawnerCounts[j] = new int[this.mapGroupCounts[j]];
                for (i = 0; i < this.mapGroupCounts[j]; i++) {
                    inputStream.read(buffer2);
                    this.mapSpawnerCounts[j][i] = readShort(buffer2);
                }
                this.mapScriptCounts[j] = new int[this.mapGroupCounts[j]];
                for (i = 0; i < this.mapGroupCounts[j]; i++) {
                    inputStream.read(buffer2);
                    this.mapScriptCounts[j][i] = readShort(buffer2);
                }
                // Group states start at 0, meaning no group of this map has been entered.
                this.mapGroupStates[j] = new int[this.mapGroupCounts[j]];
                this.mapEffects[j] = null;
                this.mapEffects[j] = new SpriteFrameData[this.mapEffectCounts[j]];
                for (i = 0; i < this.mapEffectCounts[j]; i++) {
                    this.mapEffects[j][i] = null;
                    this.mapEffects[j][i] = new SpriteFrameData();
                    inputStream.read(buffer2);

                    this.mapEffects[j][i].srcX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapEffects[j][i].srcY = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapEffects[j][i].width = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapEffects[j][i].height = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapEffects[j][i].offsetX = readShort(buffer2);
                    inputStream.read(buffer2);

                    this.mapEffects[j][i].offsetY = readShort(buffer2);
                    inputStream.read(buffer4);
                    this.mapEffects[j][i].flagA = readInt(buffer4);
                    inputStream.read(buffer4);
                    this.mapEffects[j][i].flagB = readInt(buffer4);
                    if (j != this.currentMapIndex) {
                        this.mapEffects[j][i] = null;
                    }
                }

                inputStream.read(buffer2);
                this.mapTrapCounts[j] = readShort(buffer2);
                this.mapTraps[j] = null;
                this.mapTraps[j] = new SpriteFrameData[this.mapTrapCounts[j]];
                for (i = 0; i < this.mapTrapCounts[j]; i++) {
                    this.mapTraps[j][i] = null;
                    this.mapTraps[j][i] = new SpriteFrameData();
                    inputStream.read(buffer2);
                    this.mapTraps[j][i].srcX = readShort(buffer2);
                    inputStream.read(buffer2);
                    this.mapTraps[j][i].srcY = readShort(buffer2);
                    inputStream.read(buffer2);
                    this.mapTraps[j][i].width = readShort(buffer2);
                    inputStream.read(buffer2);
                    this.mapTraps[j][i].height = readShort(buffer2);
                    inputStream.read(buffer2);
                    this.mapTraps[j][i].offsetX = readShort(buffer2);
                    inputStream.read(buffer2);
                    this.mapTraps[j][i].offsetY = readShort(buffer2);
                    inputStream.read(buffer4);
                    this.mapTraps[j][i].flagA = readInt(buffer4);
                    inputStream.read(buffer4);
                    this.mapTraps[j][i].flagB = readInt(buffer4);
                    if (isPieceId(this.mapTraps[j][i].srcX)) {
                        for (k0 = 0; k0 < this.mapPieceIds.length && this.mapPieceIds[k0] != this.mapTraps[j][i].srcX; k0++) {
                            if (this.mapPieceIds[k0] == 0) {
                                this.mapPieceIds[k0] = this.mapTraps[j][i].srcX;
                                break;
                            }
                        }
                    }
                    if (j != this.currentMapIndex) {
                        this.mapTraps[j][i] = null;
                    }
                }
                inputStream.close();
            }
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Exception: ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Makes mapId current. It builds the minimap, resets the per-visit flags, splits the effect
     * layer into obstacles and battle groups, and marks which trigger records update should place.
     * The map's records must already be loaded, either by loadMapData or by the gate transition in
     * canMoveTo.
     */
    private void enterMap(int mapId) {
        int stage = game.mapIndex;
        // An id not in the stage leaves currentMapIndex unchanged.
        for (int i = 0; i < stageMapIds[stage].length; i++) {
            if (stageMapIds[stage][i] == mapId) {
                currentMapIndex = i;
                break;
            }
        }
        this.currentMapId = mapId;
        System.out.println(new StringBuffer().append("mapId = ").append(this.currentMapId).toString());
        // Aliasing the map's row means group progress written during this visit is kept for the
        // next one.
        groupStates = mapGroupStates[currentMapIndex];
        mapTriggerList = mapTriggerGrid[currentMapIndex];
        System.out.println("EnterMap Run Fine 01");
        // buildMinimap runs after currentMapId is set, because it marks that map as current.
        buildMinimap();
        mapPatrol = true;
        pendingTrigger = false;
        triggerFired = false;
        stageDone = false;
        game.pendingSpawn = -1;
        System.out.println("EnterMap Run Fine 02");
        // Clearing visible on every record re-enables drawing of the ground and top layers and
        // lets the trigger pass below decide what update places.
        for (int i = 0; i < mapUnitCounts[currentMapIndex]; i++) {
            mapUnits[currentMapIndex][i].visible = false;
        }
        for (int i = 0; i < mapSpriteCounts[currentMapIndex]; i++) {
            mapSprites2[currentMapIndex][i].visible = false;
        }
        for (int i = 0; i < mapTriggerCounts[currentMapIndex]; i++) {
            mapTriggers[currentMapIndex][i].visible = false;
        }
        for (int i = 0; i < mapEffectCounts[currentMapIndex]; i++) {
            mapEffects[currentMapIndex][i].visible = false;
        }
        for (int i = 0; i < mapTrapCounts[currentMapIndex]; i++) {
            mapTraps[currentMapIndex][i].visible = false;
        }
        mapWidth = mapWidths[currentMapIndex];
        mapHeight = mapHeights[currentMapIndex];
        // flagC of each ground record becomes its image index in mapPieceIds, which paint uses to
        // pick the image.
        for (int i = 0; i < mapUnitCounts[currentMapIndex]; i++) {
            if (isPieceId(mapUnits[currentMapIndex][i].srcX)) {
                mapUnits[currentMapIndex][i].flagC = indexOf(mapUnits[currentMapIndex][i].srcX, mapPieceIds);
            }
        }
        for (int i = 0; i < mapSpriteCounts[currentMapIndex]; i++) {
            if (isPieceId(mapSprites2[currentMapIndex][i].srcX)) {
                mapSprites2[currentMapIndex][i].flagC = indexOf(mapSprites2[currentMapIndex][i].srcX, mapPieceIds);
            }
        }
        System.out.println("EnterMap Run Fine 03");
        // the effect layer holds the obstacles first, then each battle group's areas, spawners and scripts
        int next = 0;
        // Example: 2 obstacles and one group with 2 spawners and 1 script use effect records 0-1
        // for obstacles, 2 for the area, 3 for the exit area, 4-5 for the spawners and 6 for the
        // script.
        obstacles = null;
        obstacles = new SpriteFrameData[mapObstacleCounts[currentMapIndex]];
        for (int i = 0; i < mapObstacleCounts[currentMapIndex]; i++) {
            obstacles[i] = null;
            obstacles[i] = mapEffects[currentMapIndex][next++];
        }
        battleGroups = null;
        battleGroups = new SpriteSheetData[mapGroupCounts[currentMapIndex]];
        for (int g = 0; g < mapGroupCounts[currentMapIndex]; g++) {
            battleGroups[g] = null;
            battleGroups[g] = new SpriteSheetData();
            battleGroups[g].area = mapEffects[currentMapIndex][next++];
            battleGroups[g].exitArea = mapEffects[currentMapIndex][next++];
            battleGroups[g].spawners = new SkillDef[mapSpawnerCounts[currentMapIndex][g]];
            for (int s = 0; s < mapSpawnerCounts[currentMapIndex][g]; s++) {
                SpriteFrameData spawnArea = mapEffects[currentMapIndex][next++];
                // Each spawner is a new SkillDef built from the spawnerDefs entry whose id is the
                // area's flagA. It takes the area's x, y, width and height as its spawn rectangle.
                battleGroups[g].spawners[s] = new SkillDef(spawnerDefs[indexOf(spawnArea.flagA, spawnerIds)]);
                battleGroups[g].spawners[s].x = spawnArea.srcY;
                battleGroups[g].spawners[s].y = spawnArea.width;
                battleGroups[g].spawners[s].width = spawnArea.height;
                battleGroups[g].spawners[s].height = spawnArea.offsetX;
            }
            battleGroups[g].scripts = new SpriteFrameData[mapScriptCounts[currentMapIndex][g]];
            for (int s = 0; s < mapScriptCounts[currentMapIndex][g]; s++) {
                battleGroups[g].scripts[s] = mapEffects[currentMapIndex][next++];
            }
            // Starting from groupStates keeps cleared or fighting groups in that state when the
            // map is entered again.
            battleGroups[g].state = groupStates[g];
        }
        System.out.println("EnterMap Run Fine 04");
        // Records left with visible false are placed by the next update. Monsters are hidden when
        // their group is already cleared (state 3). Effects are hidden on every entry after the
        // first. A gate stays placeable only once linkMaps has replaced its gate number with a
        // link id above 23000; unlinked gates are hidden.
        for (int i = 0; i < mapTriggerCounts[currentMapIndex]; i++) {
            if (isMonsterId(mapTriggers[currentMapIndex][i].srcX)) {
                // flagD becomes the soldierIds index of the monster id stored in flagA, which
                // update passes to place.
                mapTriggers[currentMapIndex][i].flagD = indexOf(mapTriggers[currentMapIndex][i].flagA, soldierIds);
                for (int g = 0; g < battleGroups.length; g++) {
                    if (battleGroups[g].area.flagB == mapTriggers[currentMapIndex][i].flagB && battleGroups[g].state == 3) {
                        mapTriggers[currentMapIndex][i].visible = true;
                        break;
                    }
                }
            } else {
                if (isEffectId(mapTriggers[currentMapIndex][i].srcX)) {
                    // flagC is the effect sheet index and flagD the drop group index of the group
                    // id in flagA.
                    mapTriggers[currentMapIndex][i].flagC = indexOf(mapTriggers[currentMapIndex][i].srcX, effectIds);
                    mapTriggers[currentMapIndex][i].flagD = indexOf(mapTriggers[currentMapIndex][i].flagA, dropGroupIds);
                    // Effect triggers spawn only on a map's first entry. mapVisited is set at
                    // the end of this method.
                    if (!mapVisited[currentMapIndex]) {
                        continue;
                    }
                } else {
                    if (!isGateId(mapTriggers[currentMapIndex][i].srcX)) {
                        continue;
                    }
                    mapTriggers[currentMapIndex][i].flagC = indexOf(mapTriggers[currentMapIndex][i].srcX, gateIds);
                    // Link ids start at 23001, while gate numbers are only 1..12, so this test
                    // tells linked gates from unlinked ones.
                    if (mapTriggers[currentMapIndex][i].flagA > 23000) {
                        mapTriggers[currentMapIndex][i].flagD = indexOf(mapTriggers[currentMapIndex][i].flagA, pathIds);
                        continue;
                    }
                }
                mapTriggers[currentMapIndex][i].visible = true;
            }
        }
        System.out.println("EnterMap Run Fine 05");
        // The top layer gets the same image indexes as the ground layers.
        for (int i = 0; i < mapTrapCounts[currentMapIndex]; i++) {
            if (isPieceId(mapTraps[currentMapIndex][i].srcX)) {
                mapTraps[currentMapIndex][i].flagC = indexOf(mapTraps[currentMapIndex][i].srcX, mapPieceIds);
            }
        }
        // Marked last, so the effect check above still saw this map as unvisited on its first
        // entry.
        mapVisited[currentMapIndex] = true;
    }

    /**
     * Builds the stage's map grid: main maps in a chain, side maps attached at random to earlier
     * maps, and each step joined through free gates by linkMaps. The result is mapLayout, cropped
     * to the used rows and columns, plus mapKeyIds and mapKeyInfo listing each map's cell. gridRow
     * and gridCol act as the cursor that linkMaps checks neighbours from.
     */
    private void layoutMapTiles() {
        int stage = game.mapIndex;
        int[] maps = stageMapIds[stage];
        int mainCount;
        // main-path maps come first in the stage list
        for (mainCount = 0; mainCount < maps.length && maps[mainCount] % 100 <= 50; mainCount++) {
        }
        int sideCount = maps.length - mainCount;
        mainPath = new int[mainCount];
        sidePath = new int[sideCount];
        int mainIdx = 0;
        int sideIdx = 0;
        // A map with id % 100 below 51 goes to mainPath and any other goes to sidePath, keeping
        // stage order within each.
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] % 100 < 51) {
                mainPath[mainIdx++] = maps[i];
            } else {
                sidePath[sideIdx++] = maps[i];
            }
        }
        // The square grid has 2(n - 1) - 1 cells per side for n maps, and the first map starts in
        // the middle. Stage 0 with 7 maps gives 11 by 11, starting at cell (5, 5).
        mapGrid = new int[(mainCount + sideCount - 1 << 1) - 1][(mainCount + sideCount - 1 << 1) - 1];
        int firstMap = maps[0];
        gridRow = mainCount + sideCount - 2;
        gridCol = mainCount + sideCount - 2;
        mapGrid[gridRow][gridCol] = firstMap;
        int lastMain = mainPath.length - 1;
        // Chains the main maps in order, moving the cursor one cell toward the side linkMaps
        // chose. For example, moveDir 1 moves from (5, 5) to (5, 6), and the next main map is
        // written there.
        for (int i = 0; i != lastMain; i++) {
            linkMaps(mainPath[i], mainPath[i + 1]);
            switch (moveDir) {
                case 1:
                    gridCol++;
                    break;
                case 2:
                    gridRow++;
                    break;
                case 3:
                    gridCol--;
                    break;
                case 4:
                    gridRow--;
                    break;
                default:
                    break;
            }
            mapGrid[gridRow][gridCol] = mainPath[i + 1];
        }
        // shuffle the side maps
        int[] shuffled = new int[sidePath.length];
        // Picks a random start and walks forward or backward (chosen at random) to the next map
        // not yet taken, marking taken ones with 0, until every side map is in shuffled.
        int picked = 0;
        while (picked < sidePath.length) {
            int pick = DrawUtil.random(0, sidePath.length - 1);
            int step = DrawUtil.random(1, 2);
            while (true) {
                if (sidePath[pick] > 0) {
                    shuffled[picked] = sidePath[pick];
                    sidePath[pick] = 0;
                    picked++;
                    break;
                }
                if (step == 1) {
                    pick++;
                    if (pick > sidePath.length - 1) {
                        pick = 0;
                    }
                    continue;
                }
                if (--pick < 0) {
                    pick = sidePath.length - 1;
                }
            }
        }
        // placedMaps lists the maps a side map may hang from: every main map except the last, then
        // each side map once placed. For stage 0 it starts with 101, 102 and 103.
        int[] placedMaps = new int[stageMapIds[stage].length];
        for (int i = 0; i < mainPath.length - 1; i++) {
            placedMaps[i] = stageMapIds[stage][i];
        }
        int placedCount = mainPath.length - 1;
        int sideIndex = 0;
        // For each side map, this picks a random placed map, finds its cell by scanning the grid
        // and asks linkMaps for a free side. On failure it tries the next placed map forward or
        // backward; after placedCount attempts it moves on and leaves that side map off the grid.
        while (sideIndex < shuffled.length) {
            int pick = DrawUtil.random(0, placedCount - 1);
            int step = DrawUtil.random(1, 2);
            int tries = 1;
            while (true) {
                boolean found = false;
                gridRow = 0;
                gridCol = 0;
                while (gridRow < (mainCount + sideCount - 1 << 1) - 1) {
                    while (gridCol < (mainCount + sideCount - 1 << 1) - 1) {
                        if (mapGrid[gridRow][gridCol] == placedMaps[pick]) {
                            found = true;
                            break;
                        }
                        gridCol++;
                    }
                    if (found) {
                        break;
                    }
                    gridCol = 0;
                    gridRow++;
                }
                // On success the cursor steps to the neighbour cell the link chose, and the side
                // map becomes a possible anchor for later side maps.
                if (linkMaps(placedMaps[pick], shuffled[sideIndex])) {
                    switch (moveDir) {
                        case 1:
                            gridCol++;
                            break;
                        case 2:
                            gridRow++;
                            break;
                        case 3:
                            gridCol--;
                            break;
                        case 4:
                            gridRow--;
                            break;
                        default:
                            break;
                    }
                    mapGrid[gridRow][gridCol] = shuffled[sideIndex];
                    placedMaps[placedCount++] = shuffled[sideIndex];
                } else if (++tries <= placedCount) {
                    if (step == 1) {
                        pick++;
                        if (pick > placedCount - 1) {
                            pick = 0;
                        }
                        continue;
                    }
                    if (--pick < 0) {
                        pick = placedCount - 1;
                    }
                    continue;
                }
                sideIndex++;
                break;
            }
        }
        // crop the grid to the used rows and columns
        boolean rowFound = false;
        boolean colFound = false;
        int firstRow = 0;
        int firstCol = 0;
        int rows = mapGrid.length;
        int cols = mapGrid[0].length;
        // A row or column whose ids sum to zero is empty. The crop keeps rows firstRow to firstRow
        // + rows - 1, and likewise for columns, which matches the used cells when they are
        // consecutive, as each placed map sits next to the map it links to.
        for (int r = 0; r < mapGrid.length; r++) {
            int sum = 0;
            for (int c = 0; c < mapGrid[0].length; c++) {
                sum += mapGrid[r][c];
            }
            if (sum == 0) {
                rows--;
            } else if (!rowFound) {
                rowFound = true;
                firstRow = r;
            }
        }
        for (int c = 0; c < mapGrid[0].length; c++) {
            int sum = 0;
            for (int r = 0; r < mapGrid.length; r++) {
                sum += mapGrid[r][c];
            }
            if (sum <= 0) {
                cols--;
            } else if (!colFound) {
                colFound = true;
                firstCol = c;
            }
        }
        int row = 0;
        int col = 0;
        int key = 0;
        mapLayout = new int[rows][cols];
        // Copies the cropped cells and lists each map row by row in mapKeyIds and mapKeyInfo, with
        // its minimap state reset to 0.
        for (int r = firstRow; r < firstRow + rows; r++) {
            for (int c = firstCol; c < firstCol + cols; c++) {
                mapLayout[row][col] = mapGrid[r][c];
                if (mapLayout[row][col] > 0) {
                    mapKeyIds[key] = mapLayout[row][col];
                    mapKeyInfo[key][0] = mapLayout[row][col];
                    mapKeyInfo[key][1] = row;
                    mapKeyInfo[key][2] = col;
                    mapKeyInfo[key][3] = 0;
                    key++;
                }
                col++;
            }
            col = 0;
            row++;
        }
    }

    /**
     * Tries to join fromId to toId through a side of fromId that still has a free gate and the
     * opposite side of toId, where the grid cell beyond the cursor is empty. On success it records
     * the link, sets both link ends, rewrites the two gate triggers and uses up both sides. It
     * returns false after four sides fail, and moveDir tells the caller which way to step.
     */
    private boolean linkMaps(int fromId, int toId) {
        int stage = game.mapIndex;
        int fromIdx = indexOf(fromId, stageMapIds[stage]);
        int toIdx = indexOf(toId, stageMapIds[stage]);
        int[] fromGates = gateSlots[fromIdx];
        int[] toGates = gateSlots[toIdx];
        // Starts at a random side 1..4 and turns clockwise or counter-clockwise on each retry, so
        // each of the four sides gets one try.
        int side = DrawUtil.random(1, 4);
        int step = DrawUtil.random(1, 2);
        int tries = 1;
        while (true) {
            // Side s owns gateSlots entries (s - 1) * 3 to (s - 1) * 3 + 2; a positive sum means
            // at least one of its gates is still free.
            if (fromGates[(side - 1) * 3] + fromGates[(side - 1) * 3 + 1] + fromGates[(side - 1) * 3 + 2] > 0) {
                int opposite;
                // The opposite side is s + 2 wrapped into 1..4, so side 1 pairs with 3 and side 2
                // with 4.
                if ((opposite = side + 2) > 4) {
                    opposite -= 4;
                }
                if (toGates[(opposite - 1) * 3] + toGates[(opposite - 1) * 3 + 1] + toGates[(opposite - 1) * 3 + 2] > 0) {
                    boolean free = false;
                    moveDir = side;
                    // The grid cell beyond the chosen side must be empty: side 1 is the next
                    // column, 2 the next row, 3 the previous column and 4 the previous row.
                    switch (moveDir) {
                        case 1:
                            if (mapGrid[gridRow][gridCol + 1] == 0) {
                                free = true;
                            }
                            break;
                        case 2:
                            if (mapGrid[gridRow + 1][gridCol] == 0) {
                                free = true;
                            }
                            break;
                        case 3:
                            if (mapGrid[gridRow][gridCol - 1] == 0) {
                                free = true;
                            }
                            break;
                        case 4:
                            if (mapGrid[gridRow - 1][gridCol] == 0) {
                                free = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (free) {
                        // Picks a random slot on each side and steps forward to the next free one,
                        // wrapping 2 to 0. The side check above ensures a free slot exists, so the
                        // search ends.
                        int fromSlot = DrawUtil.random(0, 2);
                        int toSlot = DrawUtil.random(0, 2);
                        while (fromGates[(side - 1) * 3 + fromSlot] == 0) {
                            if (++fromSlot > 2) {
                                fromSlot -= 3;
                            }
                        }
                        while (toGates[(opposite - 1) * 3 + toSlot] == 0) {
                            if (++toSlot > 2) {
                                toSlot -= 3;
                            }
                        }
                        int[] link = new int[2];
                        // Link codes are map id * 100 plus gate number. For example, map 101, side
                        // 2, slot 0 gives 101 * 100 + 3 + 0 + 1 = 10104.
                        link[0] = stageMapIds[stage][fromIdx] * 100 + (side - 1) * 3 + fromSlot + 1;
                        link[1] = stageMapIds[stage][toIdx] * 100 + (opposite - 1) * 3 + toSlot + 1;
                        int linkIdx;
                        // The first free row of pathLinks receives the link, and its row index k
                        // selects link ends 2k and 2k + 1.
                        for (linkIdx = 0; linkIdx < pathLinks.length; linkIdx++) {
                            if (pathLinks[linkIdx][0] == 0) {
                                pathLinks[linkIdx][0] = link[0];
                                pathLinks[linkIdx][1] = link[1];
                                break;
                            }
                        }
                        // End 2k sits on the from map and leads to the to map; end 2k + 1 leads
                        // back. Each end names the other's link id, so the hero can be placed at
                        // the matching gate.
                        pathSprites[linkIdx << 1].targetMapId = stageMapIds[stage][toIdx];
                        pathSprites[linkIdx << 1].targetLinkId = pathSprites[(linkIdx << 1) + 1].linkId;
                        // Push direction uses the facing codes (1 +x, 2 -x, 3 +y, 4 -y). Leaving
                        // through side 1 pushes 60 pixels along +x into the next map, and side 2
                        // pushes 30 pixels along +y.
                        switch (side) {
                            case 1:
                                pathSprites[linkIdx << 1].direction = 1;
                                pathSprites[linkIdx << 1].distance = 60;
                                break;
                            case 2:
                                pathSprites[linkIdx << 1].direction = 3;
                                pathSprites[linkIdx << 1].distance = 30;
                                break;
                            case 3:
                                pathSprites[linkIdx << 1].direction = 2;
                                pathSprites[linkIdx << 1].distance = 60;
                                break;
                            case 4:
                                pathSprites[linkIdx << 1].direction = 4;
                                pathSprites[linkIdx << 1].distance = 30;
                                break;
                            default:
                                break;
                        }
                        pathSprites[(linkIdx << 1) + 1].targetMapId = stageMapIds[stage][fromIdx];
                        pathSprites[(linkIdx << 1) + 1].targetLinkId = pathSprites[linkIdx << 1].linkId;
                        switch (opposite) {
                            case 1:
                                pathSprites[(linkIdx << 1) + 1].direction = 1;
                                pathSprites[(linkIdx << 1) + 1].distance = 60;
                                break;
                            case 2:
                                pathSprites[(linkIdx << 1) + 1].direction = 3;
                                pathSprites[(linkIdx << 1) + 1].distance = 30;
                                break;
                            case 3:
                                pathSprites[(linkIdx << 1) + 1].direction = 2;
                                pathSprites[(linkIdx << 1) + 1].distance = 60;
                                break;
                            case 4:
                                pathSprites[(linkIdx << 1) + 1].direction = 4;
                                pathSprites[(linkIdx << 1) + 1].distance = 30;
                                break;
                            default:
                                break;
                        }
                        // Finds the from map's gate trigger whose number matches the chosen gate.
                        // Records nulled for other maps are skipped, but gate records are always
                        // kept.
                        SpriteFrameData[] fromTriggers = mapTriggers[fromIdx];
                        int t = 0;
                        while (t < mapTriggerCounts[fromIdx]) {
                            if (fromTriggers[t] == null || !isGateId(fromTriggers[t].srcX) || fromTriggers[t].flagA != link[0] % 100) {
                                t++;
                                continue;
                            }
                            // The trigger's gate number becomes the link id, which enterMap uses
                            // to place the gate and canMoveTo uses to find the arrival gate. Gates
                            // whose link touches the last main map switch to sprite id 2302.
                            fromTriggers[t].flagA = pathSprites[linkIdx << 1].linkId;
                            if (fromId == mainPath[mainPath.length - 1] || toId == mainPath[mainPath.length - 1]) {
                                fromTriggers[t].srcX = 2302;
                            }
                            break;
                        }
                        SpriteFrameData[] toTriggers = mapTriggers[toIdx];
                        int u = 0;
                        while (u < mapTriggerCounts[toIdx]) {
                            if (toTriggers[u] == null || !isGateId(toTriggers[u].srcX) || toTriggers[u].flagA != link[1] % 100) {
                                u++;
                                continue;
                            }
                            toTriggers[u].flagA = pathSprites[(linkIdx << 1) + 1].linkId;
                            if (fromId == mainPath[mainPath.length - 1] || toId == mainPath[mainPath.length - 1]) {
                                toTriggers[u].srcX = 2302;
                            }
                            break;
                        }
                        // Both sides are used up whole, so no other link can use them, even when
                        // other gates on those sides were free.
                        for (int s = 0; s < 3; s++) {
                            fromGates[(side - 1) * 3 + s] = 0;
                            toGates[(opposite - 1) * 3 + s] = 0;
                        }
                        return true;
                    }
                    // When the neighbour cell is taken, the next side is tried in the chosen
                    // turning direction, for at most four sides in all.
                    if (++tries <= 4) {
                        if (step == 1) {
                            if (++side > 4) {
                                side -= 4;
                            }
                            continue;
                        }
                        if (--side <= 0) {
                            side += 4;
                        }
                        continue;
                    }
                } else if (++tries <= 4) {
                    if (step == 1) {
                        if (++side > 4) {
                            side -= 4;
                        }
                        continue;
                    }
                    if (--side <= 0) {
                        side += 4;
                    }
                    continue;
                }
            } else if (++tries <= 4) {
                if (step == 1) {
                    if (++side > 4) {
                        side -= 4;
                    }
                    continue;
                }
                if (--side <= 0) {
                    side += 4;
                }
                continue;
            }
            // All four sides tried without a usable pair of gates and a free neighbour cell.
            return false;
        }
    }

    /**
     * Recomputes each map's state in mapKeyInfo and draws the whole grid into mapImage: tiles of
     * maps with state 2 or more, the links between them, and markers for the last main map and the
     * current map. It then turns white pixels transparent, and stores the current map's cell in
     * gridRow and gridCol for drawMinimap.
     */
    private void buildMinimap() {
        int stage = game.mapIndex;
        int rows = mapLayout.length;
        int cols = mapLayout[0].length;
        // Every laid-out map starts at state 1, so maps off the grid keep whatever state they had.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (mapLayout[r][c] > 0) {
                    mapKeyInfo[indexOf(mapLayout[r][c], mapKeyIds)][3] = 1;
                }
            }
        }
        // Visited maps rise to 3; the current map is then set to 4 even on its first entry, before
        // mapVisited is set.
        for (int i = 0; i < stageMapIds[stage].length; i++) {
            if (mapVisited[i]) {
                mapKeyInfo[indexOf(stageMapIds[stage][i], mapKeyIds)][3] = 3;
            }
        }
        mapKeyInfo[indexOf(currentMapId, mapKeyIds)][3] = 4;
        // maps next to a visited map become known
        for (int i = 0; i < pathLinks.length; i++) {
            // Link codes divided by 100 give the two map ids. One pass is made, so only direct
            // neighbours of visited or current maps rise from 1 to 2.
            int fromId = pathLinks[i][0] / 100;
            int toId = pathLinks[i][1] / 100;
            int fromState = mapKeyInfo[indexOf(fromId, mapKeyIds)][3];
            int toState = mapKeyInfo[indexOf(toId, mapKeyIds)][3];
            if (fromState > 2 && toState == 1) {
                mapKeyInfo[indexOf(toId, mapKeyIds)][3] = 2;
            }
            if (toState > 2 && fromState == 1) {
                mapKeyInfo[indexOf(fromId, mapKeyIds)][3] = 2;
            }
        }
        try {
            // The image is cols tiles plus cols - 1 gaps wide. With 18-pixel tiles and 4-pixel
            // gaps, 5 columns give 5 * 18 + 4 * 4 = 106 pixels.
            this.mapImage = Image.createImage(cols * tileWidth + (cols - 1) * tileGap, rows * tileHeight + (rows - 1) * tileGap);
            Graphics graphics = this.mapImage.getGraphics();
            // The white background (0xFFFFFF) is made transparent at the end.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
            for (int r = 0; r < mapLayout.length; r++) {
                for (int c = 0; c < mapLayout[0].length; c++) {
                    int state;
                    // Maps with state 1 are not drawn. The last main map uses action 9; the others
                    // use action 0, with action 18 drawn on top for maps known only from a
                    // neighbour.
                    if (mapLayout[r][c] > 0 && (state = mapKeyInfo[indexOf(mapLayout[r][c], mapKeyIds)][3]) > 1) {
                        if (mapLayout[r][c] == mainPath[mainPath.length - 1]) {
                            mapRenderer.setAction(9, true, true);
                            mapRenderer.paint(this.mapImage.getGraphics(), c * (tileWidth + tileGap), r * (tileHeight + tileGap));
                        } else {
                            mapRenderer.setAction(0, true, true);
                            mapRenderer.paint(this.mapImage.getGraphics(), c * (tileWidth + tileGap), r * (tileHeight + tileGap));
                            if (state == 2) {
                                mapRenderer.setAction(18, true, true);
                                mapRenderer.paint(this.mapImage.getGraphics(), c * (tileWidth + tileGap), r * (tileHeight + tileGap));
                            }
                        }
                    }
                }
            }
            // A link is drawn when its two end states sum to more than 3, for example visited 3
            // plus known 2.
            for (int i = 0; i < pathLinks.length; i++) {
                int fromId = pathLinks[i][0] / 100;
                int toId = pathLinks[i][1] / 100;
                int fromKey = indexOf(fromId, mapKeyIds);
                int toKey = indexOf(toId, mapKeyIds);
                int fromState = mapKeyInfo[fromKey][3];
                int toState = mapKeyInfo[toKey][3];
                if (fromState + toState > 3) {
                    // The gate number 1..12 gives its side as (gate - 1) / 3 + 1, so gate 7 is
                    // side 3. Links that touch the last main map use actions 9 higher.
                    moveDir = (pathLinks[i][0] % 100 - 1) / 3 + 1;
                    int frameOffset = 0;
                    if (fromId == mainPath[mainPath.length - 1] || toId == mainPath[mainPath.length - 1]) {
                        frameOffset = 9;
                    }
                    mapRenderer.setAction(moveDir + frameOffset, true, true);
                    mapRenderer.paint(this.mapImage.getGraphics(), mapKeyInfo[fromKey][2] * (tileWidth + tileGap), mapKeyInfo[fromKey][1] * (tileHeight + tileGap));
                    // Each visited end also gets a side marker, action side + 4, or side + 13 on
                    // the last main map.
                    if (fromState > 2) {
                        moveDir = (pathLinks[i][0] % 100 - 1) / 3 + 1;
                        int markOffset = 4;
                        if (fromId == mainPath[mainPath.length - 1]) {
                            markOffset = 13;
                        }
                        mapRenderer.setAction(moveDir + markOffset, true, true);
                        mapRenderer.paint(this.mapImage.getGraphics(), mapKeyInfo[fromKey][2] * (tileWidth + tileGap), mapKeyInfo[fromKey][1] * (tileHeight + tileGap));
                    }
                    if (toState > 2) {
                        moveDir = (pathLinks[i][1] % 100 - 1) / 3 + 1;
                        int markOffset = 4;
                        if (toId == mainPath[mainPath.length - 1]) {
                            markOffset = 13;
                        }
                        mapRenderer.setAction(moveDir + markOffset, true, true);
                        mapRenderer.paint(this.mapImage.getGraphics(), mapKeyInfo[toKey][2] * (tileWidth + tileGap), mapKeyInfo[toKey][1] * (tileHeight + tileGap));
                    }
                }
            }
            // The last pass draws action 19 over the last main map and action 20 over the current
            // map, and records the current map's cell.
            for (int r = 0; r < mapLayout.length; r++) {
                for (int c = 0; c < mapLayout[0].length; c++) {
                    if (mapLayout[r][c] > 0 && mapKeyInfo[indexOf(mapLayout[r][c], mapKeyIds)][3] > 1) {
                        if (mapLayout[r][c] == mainPath[mainPath.length - 1]) {
                            mapRenderer.setAction(19, true, true);
                            mapRenderer.paint(this.mapImage.getGraphics(), c * (tileWidth + tileGap), r * (tileHeight + tileGap));
                        }
                        if (mapLayout[r][c] == currentMapId) {
                            mapRenderer.setAction(20, true, true);
                            mapRenderer.paint(this.mapImage.getGraphics(), c * (tileWidth + tileGap), r * (tileHeight + tileGap));
                            gridRow = r;
                            gridCol = c;
                        }
                    }
                }
            }
            // turn the white background transparent
            Image source = this.mapImage;
            // The pixels are copied out so the background can be keyed out, then the image is
            // rebuilt from them.
            short width = (short) source.getWidth();
            short height = (short) source.getHeight();
            int[] pixels = new int[width * height];
            source.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                // Clearing the alpha byte of pure white pixels makes them transparent once
                // createRGBImage is told to use alpha; every other pixel keeps its alpha.
                if ((pixels[i] & 0xffffff) == 16777215) {
                    pixels[i] &= 0xffffff;
                }
            }
            this.mapImage = Image.createRGBImage(pixels, width, height, true);
        } catch (Exception ex) {
            System.out.println((new StringBuffer()).append("Exception: ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Draws a 3 by 3 tile window of mapImage centred on (centerX, centerY). The window scrolls so
     * the current map's tile is in the middle, except when that tile is in an outer row or column,
     * where the window stops at the edge.
     */
    public final void drawMinimap(Graphics graphics, int centerX, int centerY) {
        int rows = mapLayout.length;
        int cols = mapLayout[0].length;
        // The clip is three tiles and two gaps wide. With 18-pixel tiles and 4-pixel gaps it is 62
        // by 62 pixels, starting 31 pixels left of and above the centre.
        int clipX = centerX - (tileWidth + tileGap) - tileWidth / 2;
        int clipY = centerY - (tileHeight + tileGap) - tileHeight / 2;
        int drawX;
        // Example: gridCol 0 or 1 puts column 1 in the middle. With 7 columns, gridCol 4 is
        // centred because 4 < 5, while gridCol 5 or 6 centres column 5.
        if (gridCol < 2) {
            drawX = centerX - 1 * (tileWidth + tileGap) - tileWidth / 2;
        } else if (gridCol < cols - 2) {
            drawX = centerX - gridCol * (tileWidth + tileGap) - tileWidth / 2;
        } else {
            drawX = centerX - (cols - 2) * (tileWidth + tileGap) - tileWidth / 2;
        }
        int drawY;
        if (gridRow < 2) {
            drawY = centerY - 1 * (tileHeight + tileGap) - tileHeight / 2;
        } else if (gridRow < rows - 2) {
            drawY = centerY - gridRow * (tileHeight + tileGap) - tileHeight / 2;
        } else {
            drawY = centerY - (rows - 2) * (tileHeight + tileGap) - tileHeight / 2;
        }
        graphics.setClip(clipX, clipY, 2 * (tileWidth + tileGap) + tileWidth, 2 * (tileHeight + tileGap) + tileHeight);
        graphics.drawImage(mapImage, drawX, drawY, 20);
        // Restores a full-screen clip for the drawing that follows.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Decodes two bytes as a big-endian signed 16-bit value. Bytes 0x01 0x2C give 300, and a first
     * byte of 0x80 or more gives a negative number through the short cast.
     */
    private static short readShort(byte[] bytes) {
        int high = bytes[0];
        int low = bytes[1];
        // Java bytes are signed, so adding 256 turns each into 0..255 before it is combined.
        if (high < 0) {
            high += 256;
        }
        if (low < 0) {
            low += 256;
        }
        return (short) ((high << 8) + low);
    }

    /**
     * Decodes four bytes as a big-endian 32-bit int, taking each byte as 0..255 first. Bytes 00 00
     * 5D C1 give 93 * 256 + 193 = 24001.
     */
    private static int readInt(byte[] bytes) {
        int b0 = bytes[0];
        int b1 = bytes[1];
        int b2 = bytes[2];
        int b3 = bytes[3];
        if (b0 < 0) {
            b0 += 256;
        }
        if (b1 < 0) {
            b1 += 256;
        }
        if (b2 < 0) {
            b2 += 256;
        }
        if (b3 < 0) {
            b3 += 256;
        }
        return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
    }

    /**
     * Linear search that returns the first position holding value, or -1 when there is none. Many
     * callers index an array with the result at once, so they rely on the value being present.
     */
    public static int indexOf(int value, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decides whether actor may occupy the rectangle (x, y, width, height), and runs the map
     * events tied to moving. Items are refused, and other non-hero actors are always allowed.
     * Heroes are refused in state 8, and enemies also while a script runs. Otherwise, entering an
     * unstarted battle area starts that group, an obstacle blocks, and a blocked player touching
     * an open gate is carried to the linked map.
     */
    public final boolean canMoveTo(Actor actor, int x, int y, int width, int height) {
        if (!actor.isPlayer() && !actor.isEnemy()) {
            if (actor.isItem()) {
                return false;
            }
            return true;
        }
        Hero unit = (Hero) actor;
        if (actor.isPlayer() && unit.state == 8) {
            return false;
        }
        if (actor.isEnemy()) {
            if (game.gameState == GameCanvas.GS_SCRIPT) {
                return false;
            }
            if (unit.state == 8) {
                return false;
            }
        }
        // Battle areas react to the player and to enemies of a group already fighting (state 2).
        // They react only after a trigger has fired since entering the map, and only while canAct
        // holds.
        if ((actor.isPlayer() || actor.isEnemy() && unit.group.state == 2) && pendingTrigger) {
            for (int g = 0; g < battleGroups.length && canAct; g++) {
                // The area test uses the area record's x, y, width and height, going by the same
                // field layout as the other records.
                if (battleGroups[g].state == 0 && DrawUtil.rectsOverlap(x, y, width, height, battleGroups[g].area.srcY, battleGroups[g].area.width, battleGroups[g].area.height, battleGroups[g].area.offsetX)) {
                    boolean cleared = true;
                    SkillDef spawner;
                    // If the first spawner's current wave needs 0 kills, it spawns at once. When
                    // the group has scripts, spawning is held back: cleared becomes false and
                    // waveIndex is restored, so the wave is still pending when the script starts
                    // with pendingSpawn set to this group.
                    if (battleGroups[g].spawners.length > 0 && (spawner = battleGroups[g].spawners[0]).waveKills[spawner.waveIndex] == 0) {
                        if (spawner.waveSpawns[spawner.waveIndex] > 0) {
                            for (int s = 0; s < spawner.waveSpawns[spawner.waveIndex]; s++) {
                                if (battleGroups[g].scripts.length > 0) {
                                    cleared = false;
                                    break;
                                }
                                spawnInGroup(battleGroups[g]);
                            }
                        }
                        spawner.waveIndex++;
                        if (!cleared) {
                            spawner.waveIndex--;
                        }
                    }
                    // Any enemy in heroList that already belongs to this group is alerted, and
                    // keeps the group from counting as cleared.
                    for (Actor other = heroList.first(); other != null; other = other.next()) {
                        Hero enemy = (Hero) other;
                        if (enemy.group.area.flagB == battleGroups[g].area.flagB) {
                            enemy.alerted = true;
                            cleared = false;
                        }
                    }
                    // A group with nothing to fight is cleared at once. Otherwise it is marked
                    // fighting and the gates close until killUnit reopens them.
                    if (cleared) {
                        groupStates[g] = 3;
                        battleGroups[g].state = 3;
                    } else {
                        groupStates[g] = 2;
                        battleGroups[g].state = 2;
                        closeGates();
                    }
                    // The group's first script record carries the script id in flagA.
                    if (battleGroups[g].scripts.length > 0) {
                        game.startScript(battleGroups[g].scripts[0].flagA);
                        game.pendingSpawn = g;
                    }
                }
            }
        }
        boolean passable = true;
        // Every obstacle is tested, with no early exit; one intersection is enough to block the
        // move.
        for (int i = 0; i < obstacles.length; i++) {
            if (DrawUtil.rectsIntersect(x, y, width, height, obstacles[i].srcY, obstacles[i].width, obstacles[i].height, obstacles[i].offsetX)) {
                passable = false;
            }
        }
        // Only a blocked player checks the open gates (frame kind * 2 + 1). Touching any hit box
        // of such a gate leaves the map through its link.
        if (!passable && actor.isPlayer()) {
            for (Actor other = objectList.first(); other != null; other = other.next()) {
                MapObject gate = (MapObject) other;
                if (gate.isGate() && gate.frameId == (gate.kind << 1) + 1) {
                    int boxCount = gate.animation.sprite.countHitBoxes();
                    for (int b = 0; b < boxCount; b++) {
                        int[] box = gate.animation.sprite.getHitBox(b);
                        if (hero.overlaps(gate.x + box[0], gate.y + box[1], box[2], box[3])) {
                            // remember the items left on this map before leaving it
                            int index = 0;
                            // Counting first sizes the save array. An item past frame 1 saves as
                            // one record, while a container at frame 0 or 1 expands into one
                            // record per entry of its drop group.
                            int count = 0;
                            for (Actor o = objectList.first(); o != null; o = o.next()) {
                                if (o.isItem()) {
                                    MapObject item = (MapObject) o;
                                    if (item.frameId > 1) {
                                        count++;
                                    } else {
                                        count += item.dropGroup.count;
                                    }
                                }
                            }
                            // Replaces this map's saved list. Records use the fields update's
                            // restore loop reads: srcX id, flagD -1, flagC sheet index, offsetY
                            // frame, flagA effect type, flagB amount, srcY x and width y.
                            mapTriggerGrid[currentMapIndex] = null;
                            mapTriggerGrid[currentMapIndex] = new SpriteFrameData[count];
                            for (Actor o = objectList.first(); o != null; o = o.next()) {
                                if (o.isItem()) {
                                    MapObject item = (MapObject) o;
                                    if (item.frameId > 1) {
                                        mapTriggerGrid[currentMapIndex][index] = new SpriteFrameData();
                                        mapTriggerGrid[currentMapIndex][index].srcX = (short) item.typeId;
                                        mapTriggerGrid[currentMapIndex][index].flagD = -1;
                                        mapTriggerGrid[currentMapIndex][index].flagC = item.spriteIndex;
                                        mapTriggerGrid[currentMapIndex][index].offsetY = (short) item.frameId;
                                        mapTriggerGrid[currentMapIndex][index].flagA = (short) item.effectType;
                                        mapTriggerGrid[currentMapIndex][index].flagB = (short) item.amount;
                                        mapTriggerGrid[currentMapIndex][index].srcY = (short) item.x;
                                        mapTriggerGrid[currentMapIndex][index].width = (short) item.y;
                                        index++;
                                    } else {
                                        // A container's contents are saved at fresh random spots
                                        // within dropSpreadX by dropSpreadY around it. For
                                        // example, a container at x 200 gets items between x 175
                                        // and 225.
                                        for (int d = 0; d < item.dropGroup.count; d++) {
                                            mapTriggerGrid[currentMapIndex][index] = new SpriteFrameData();
                                            mapTriggerGrid[currentMapIndex][index].srcX = (short) item.dropGroup.id;
                                            mapTriggerGrid[currentMapIndex][index].flagD = -1;
                                            mapTriggerGrid[currentMapIndex][index].flagC = indexOf(2201, effectIds);
                                            mapTriggerGrid[currentMapIndex][index].offsetY = (short) (item.dropGroup.kinds[d] - 1);
                                            mapTriggerGrid[currentMapIndex][index].flagA = (short) item.dropGroup.types[d];
                                            mapTriggerGrid[currentMapIndex][index].flagB = (short) item.dropGroup.amounts[d];
                                            mapTriggerGrid[currentMapIndex][index].srcY = (short) DrawUtil.random(item.x - dropSpreadX / 2, item.x + dropSpreadX / 2);
                                            mapTriggerGrid[currentMapIndex][index].width = (short) DrawUtil.random(item.y - dropSpreadY / 2, item.y + dropSpreadY / 2);
                                            index++;
                                        }
                                    }
                                }
                            }
                            // Must follow the save, which walks objectList, because clearUnits
                            // empties it.
                            clearUnits();
                            // The end of the link the player touched names the target map; its
                            // partner end marks the arrival gate.
                            int fromMapId = this.currentMapId;
                            int targetMapId = gate.link.targetMapId;
                            // drop the old map's layers and load the target map's
                            try {
                                int stage = game.mapIndex;
                                int fromIdx = 0;
                                int toIdx = 0;
                                // Looks up both indexes in one pass; an id that is not found
                                // leaves its index at 0.
                                for (int i = 0; i < stageMapIds[stage].length; i++) {
                                    if (stageMapIds[stage][i] == fromMapId) {
                                        fromIdx = i;
                                    }
                                    if (stageMapIds[stage][i] == targetMapId) {
                                        toIdx = i;
                                    }
                                }
                                for (int i = 0; i < mapUnitCounts[fromIdx]; i++) {
                                    mapUnits[fromIdx][i] = null;
                                }
                                for (int i = 0; i < mapSpriteCounts[fromIdx]; i++) {
                                    mapSprites2[fromIdx][i] = null;
                                }
                                // The old map's gate triggers are kept, because they carry the
                                // link ids and sprite ids set by linkMaps.
                                for (int i = 0; i < mapTriggerCounts[fromIdx]; i++) {
                                    if (!isGateId(mapTriggers[fromIdx][i].srcX)) {
                                        mapTriggers[fromIdx][i] = null;
                                    }
                                }
                                for (int i = 0; i < mapEffectCounts[fromIdx]; i++) {
                                    mapEffects[fromIdx][i] = null;
                                }
                                for (int i = 0; i < mapTrapCounts[fromIdx]; i++) {
                                    mapTraps[fromIdx][i] = null;
                                }
                                // currentMapId is switched before building the path, so the target
                                // map's file is read.
                                currentMapId = targetMapId;
                                String path;
                                if (currentMapId < 1000) {
                                    path = new StringBuffer().append(game.resourcePath).append("0").append(currentMapId).append(".dmp")
                                            .toString();
                                } else {
                                    path = new StringBuffer().append(game.resourcePath).append(currentMapId).append(".dmp").toString();
                                }
                                InputStream inputStream = getClass().getResourceAsStream(path);
                                byte[] buffer2 = new byte[2];
                                byte[] buffer4 = new byte[4];
                                // Reads the target file in the same layout as loadMapData, into
                                // the target map's rows.
                                inputStream.read(buffer2);
                                inputStream.read(buffer2);
                                mapWidths[toIdx] = readShort(buffer2);
                                inputStream.read(buffer2);
                                mapHeights[toIdx] = readShort(buffer2);
                                inputStream.read(buffer2);
                                mapUnitCounts[toIdx] = readShort(buffer2);
                                mapUnits[toIdx] = null;
                                mapUnits[toIdx] = new SpriteFrameData[mapUnitCounts[toIdx]];
                                for (int i = 0; i < mapUnitCounts[toIdx]; i++) {
                                    mapUnits[toIdx][i] = null;
                                    mapUnits[toIdx][i] = new SpriteFrameData();
                                    inputStream.read(buffer2);
                                    mapUnits[toIdx][i].srcX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapUnits[toIdx][i].srcY = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapUnits[toIdx][i].width = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapUnits[toIdx][i].height = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapUnits[toIdx][i].offsetX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapUnits[toIdx][i].offsetY = readShort(buffer2);
                                    inputStream.read(buffer4);
                                    mapUnits[toIdx][i].flagA = readInt(buffer4);
                                    inputStream.read(buffer4);
                                    mapUnits[toIdx][i].flagB = readInt(buffer4);
                                }
                                inputStream.read(buffer2);
                                mapSpriteCounts[toIdx] = readShort(buffer2);
                                mapSprites2[toIdx] = null;
                                mapSprites2[toIdx] = new SpriteFrameData[mapSpriteCounts[toIdx]];
                                for (int i = 0; i < mapSpriteCounts[toIdx]; i++) {
                                    mapSprites2[toIdx][i] = null;
                                    mapSprites2[toIdx][i] = new SpriteFrameData();
                                    inputStream.read(buffer2);
                                    mapSprites2[toIdx][i].srcX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapSprites2[toIdx][i].srcY = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapSprites2[toIdx][i].width = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapSprites2[toIdx][i].height = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapSprites2[toIdx][i].offsetX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapSprites2[toIdx][i].offsetY = readShort(buffer2);
                                    inputStream.read(buffer4);
                                    mapSprites2[toIdx][i].flagA = readInt(buffer4);
                                    inputStream.read(buffer4);
                                    mapSprites2[toIdx][i].flagB = readInt(buffer4);
                                }
                                inputStream.read(buffer2);
                                mapTriggerCounts[toIdx] = readShort(buffer2);
                                // The trigger array is reused rather than reallocated. Kept gate
                                // records are skipped, 20 bytes each, so their link ids and sprite
                                // ids survive, and only the nulled records are read fresh. This
                                // relies on the file listing triggers in the same order and count
                                // as before.
                                for (int i = 0; i < mapTriggerCounts[toIdx]; i++) {
                                    if (mapTriggers[toIdx][i] == null) {
                                        mapTriggers[toIdx][i] = new SpriteFrameData();
                                        inputStream.read(buffer2);
                                        mapTriggers[toIdx][i].srcX = readShort(buffer2);
                                        inputStream.read(buffer2);
                                        mapTriggers[toIdx][i].srcY = readShort(buffer2);
                                        inputStream.read(buffer2);
                                        mapTriggers[toIdx][i].width = readShort(buffer2);
                                        inputStream.read(buffer2);
                                        mapTriggers[toIdx][i].height = readShort(buffer2);
                                        inputStream.read(buffer2);
                                        mapTriggers[toIdx][i].offsetX = readShort(buffer2);
                                        inputStream.read(buffer2);
                                        mapTriggers[toIdx][i].offsetY = readShort(buffer2);
                                        inputStream.read(buffer4);
                                        mapTriggers[toIdx][i].flagA = readInt(buffer4);
                                        inputStream.read(buffer4);
                                        mapTriggers[toIdx][i].flagB = readInt(buffer4);
                                    } else {
                                        // kept gates are skipped
                                        inputStream.read(buffer2);
                                        inputStream.read(buffer2);
                                        inputStream.read(buffer2);
                                        inputStream.read(buffer2);
                                        inputStream.read(buffer2);
                                        inputStream.read(buffer2);
                                        inputStream.read(buffer4);
                                        inputStream.read(buffer4);
                                    }
                                }
                                // Group and effect records are read again, but mapGroupStates is
                                // left alone, so group progress from earlier visits is kept.
                                inputStream.read(buffer2);
                                mapEffectCounts[toIdx] = readShort(buffer2);
                                inputStream.read(buffer2);
                                mapObstacleCounts[toIdx] = readShort(buffer2);
                                inputStream.read(buffer2);
                                mapGroupCounts[toIdx] = readShort(buffer2);
                                mapSpawnerCounts[toIdx] = new int[mapGroupCounts[toIdx]];
                                for (int i = 0; i < mapGroupCounts[toIdx]; i++) {
                                    inputStream.read(buffer2);
                                    mapSpawnerCounts[toIdx][i] = readShort(buffer2);
                                }
                                mapScriptCounts[toIdx] = new int[mapGroupCounts[toIdx]];
                                for (int i = 0; i < mapGroupCounts[toIdx]; i++) {
                                    inputStream.read(buffer2);
                                    mapScriptCounts[toIdx][i] = readShort(buffer2);
                                }
                                mapEffects[toIdx] = null;
                                mapEffects[toIdx] = new SpriteFrameData[mapEffectCounts[toIdx]];
                                for (int i = 0; i < mapEffectCounts[toIdx]; i++) {
                                    mapEffects[toIdx][i] = null;
                                    mapEffects[toIdx][i] = new SpriteFrameData();
                                    inputStream.read(buffer2);
                                    mapEffects[toIdx][i].srcX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapEffects[toIdx][i].srcY = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapEffects[toIdx][i].width = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapEffects[toIdx][i].height = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapEffects[toIdx][i].offsetX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapEffects[toIdx][i].offsetY = readShort(buffer2);
                                    inputStream.read(buffer4);
                                    mapEffects[toIdx][i].flagA = readInt(buffer4);
                                    inputStream.read(buffer4);
                                    mapEffects[toIdx][i].flagB = readInt(buffer4);
                                }
                                inputStream.read(buffer2);
                                mapTrapCounts[toIdx] = readShort(buffer2);
                                mapTraps[toIdx] = null;
                                mapTraps[toIdx] = new SpriteFrameData[mapTrapCounts[toIdx]];
                                for (int i = 0; i < mapTrapCounts[toIdx]; i++) {
                                    mapTraps[toIdx][i] = null;
                                    mapTraps[toIdx][i] = new SpriteFrameData();
                                    inputStream.read(buffer2);
                                    mapTraps[toIdx][i].srcX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapTraps[toIdx][i].srcY = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapTraps[toIdx][i].width = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapTraps[toIdx][i].height = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapTraps[toIdx][i].offsetX = readShort(buffer2);
                                    inputStream.read(buffer2);
                                    mapTraps[toIdx][i].offsetY = readShort(buffer2);
                                    inputStream.read(buffer4);
                                    mapTraps[toIdx][i].flagA = readInt(buffer4);
                                    inputStream.read(buffer4);
                                    mapTraps[toIdx][i].flagB = readInt(buffer4);
                                }
                                inputStream.close();
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("Exception: ").append(ex).toString());
                                ex.printStackTrace();
                            }
                            // enterMap rebuilds the battle groups and decides which triggers to
                            // place, using the records just read.
                            enterMap(targetMapId);
                            // place the hero beside the matching gate of the new map
                            int t = 0;
                            // The arrival gate is the trigger whose flagA equals the partner link
                            // id. The hero starts at its centre, then moves by the link's
                            // direction and distance. Example: a gate at x 0 with width 40 and
                            // direction 1, distance 60, puts the hero at x 80.
                            while (t < mapTriggerCounts[currentMapIndex]) {
                                if (mapTriggers[currentMapIndex][t].flagA != gate.link.targetLinkId) {
                                    t++;
                                    continue;
                                }
                                int spawnX = mapTriggers[currentMapIndex][t].srcY + mapTriggers[currentMapIndex][t].height / 2;
                                int spawnY = mapTriggers[currentMapIndex][t].width + mapTriggers[currentMapIndex][t].offsetX / 2;
                                switch (gate.link.direction) {
                                    case 1:
                                        hero.facingX = gate.link.direction;
                                        spawnX += gate.link.distance;
                                        break;
                                    case 2:
                                        hero.facingX = gate.link.direction;
                                        spawnX -= gate.link.distance;
                                        break;
                                    case 3:
                                        hero.facingY = gate.link.direction;
                                        spawnY += gate.link.distance;
                                        break;
                                    case 4:
                                        hero.facingY = gate.link.direction;
                                        spawnY -= gate.link.distance;
                                        break;
                                    default:
                                        break;
                                }
                                // facing follows the horizontal facing even when the push was
                                // vertical.
                                hero.facing = hero.facingX;
                                hero.moveTo(spawnX, spawnY);
                                hero.state = 1;
                                scrollToHero(hero);
                                break;
                            }
                            // Returns false so the move that touched the gate is not applied; the
                            // hero has already been placed in the new map.
                            return false;
                        }
                    }
                }
            }
        }
        return passable;
    }

    /**
     * Applies the attacker's current hit boxes to enemies and breakable items whose y lies within
     * range of the attacker's y, then rolls a new critical flag for the player. It relies on
     * unitSlots being in ascending y order from the last rebuild, which lets the loop stop at the
     * first enemy at or beyond attacker.y + range.
     */
    public final void hitNearby(Hero attacker, int range) {
        int slot;
        for (int i = 0; i < unitSlots.length && (slot = unitSlots[i]) != -1; i++) {
            if (units[slot] != null) {
                if (units[slot].isEnemy()) {
                    // Enemies at or above attacker.y - range are skipped. The first enemy at or
                    // beyond attacker.y + range ends the whole loop, items included.
                    if (units[slot].y > attacker.y - range) {
                        if (units[slot].y >= attacker.y + range) {
                            break;
                        }
                        if (units[slot].collidable) {
                            // Every hit box that touches the enemy counts. Each one resets the
                            // target's state and registers a combo hit, so two boxes on one enemy
                            // count as two hits.
                            int boxCount = attacker.animation.sprite.countHitBoxes();
                            for (int b = 0; b < boxCount; b++) {
                                int[] box = attacker.animation.sprite.getHitBox(b);
                                int boxX = attacker.x + box[0];
                                int boxY = attacker.y + box[1];
                                int boxWidth = box[2];
                                int boxHeight = box[3];
                                if (units[slot].intersects(boxX, boxY, boxWidth, boxHeight)) {
                                    Hero target = (Hero) units[slot];
                                    // hitType 1 sets state 3 unless the target is already in state
                                    // 4, which it keeps; type 2 sets state 4 and type 3 sets state
                                    // 5. Any other type leaves the state unchanged.
                                    if (attacker.animation.hitType == 1) {
                                        if (target.state == 4) {
                                            target.state = 4;
                                        } else {
                                            target.state = 3;
                                        }
                                    } else if (attacker.animation.hitType == 2) {
                                        target.state = 4;
                                    } else if (attacker.animation.hitType == 3) {
                                        target.state = 5;
                                    }
                                    target.frameDone = false;
                                    target.setVelocity(0, 0);
                                    // hitDir comes from the vertical offset: target more than 5
                                    // above gives 2, 2 to 5 above gives 4, more than 5 below gives
                                    // 1, 2 to 5 below gives 3, and within 1 gives 0. Example:
                                    // attacker y 100 and target y 97 give 4.
                                    int dir = 0;
                                    if (units[slot].y < attacker.y - 5) {
                                        dir = 2;
                                    } else if (units[slot].y < attacker.y - 1) {
                                        dir = 4;
                                    } else if (units[slot].y > attacker.y + 5) {
                                        dir = 1;
                                    } else if (units[slot].y > attacker.y + 1) {
                                        dir = 3;
                                    }
                                    target.hitDir = dir;
                                    target.attacker = attacker;
                                    registerHit();
                                }
                            }
                        }
                    }
                } else if (units[slot].isItem() && units[slot].y > attacker.y - range && units[slot].y < attacker.y + range && units[slot].collidable) {
                    int boxCount = attacker.animation.sprite.countHitBoxes();
                    for (int b = 0; b < boxCount; b++) {
                        int[] box = attacker.animation.sprite.getHitBox(b);
                        int boxX = attacker.x + box[0];
                        int boxY = attacker.y + box[1];
                        int boxWidth = box[2];
                        int boxHeight = box[3];
                        MapObject object = (MapObject) units[slot];
                        int objectBoxes = object.animation.sprite.countHitBoxes();
                        for (int o = 0; o < objectBoxes; o++) {
                            int[] objectBox = object.animation.sprite.getHitBox(o);
                            if (DrawUtil.rectsOverlap(boxX, boxY, boxWidth, boxHeight, object.x + objectBox[0], object.y + objectBox[1], objectBox[2], objectBox[3]) && object.frameId == 0) {
                                object.setFrame(1, true);
                                object.collidable = false;
                                registerHit();
                            }
                        }
                    }
                }
            }
        }
        // roll is 1..100 and succeeds when it is at most chance. For example, bangBase 5, luck 2
        // and bangPerLevel 3 give an 11 percent chance, or 22 percent when enraged.
        if (attacker.isPlayer()) {
            attacker.critical = false;
            int roll = DrawUtil.random(1, 100);
            int chance = game.bangBase + game.luck * game.bangPerLevel;
            if (attacker.enraged) {
                chance <<= 1;
            }
            if (roll < chance + 1) {
                attacker.critical = true;
            }
        }
    }

    /**
     * Same hit rules as hitNearby, but over every unit slot with no y window, and using overlaps
     * instead of intersects for enemies.
     */
    public final void hitAll(Hero attacker, int rangeX, int rangeY) {
        int slot;
        for (int i = 0; i < unitSlots.length && (slot = unitSlots[i]) != -1; i++) {
            if (units[slot] != null) {
                if (units[slot].isEnemy()) {
                    if (units[slot].collidable) {
                        int boxCount = attacker.animation.sprite.countHitBoxes();
                        for (int b = 0; b < boxCount; b++) {
                            int[] box = attacker.animation.sprite.getHitBox(b);
                            int boxX = attacker.x + box[0];
                            int boxY = attacker.y + box[1];
                            int boxWidth = box[2];
                            int boxHeight = box[3];
                            if (units[slot].overlaps(boxX, boxY, boxWidth, boxHeight)) {
                                Hero target = (Hero) units[slot];
                                if (attacker.animation.hitType == 1) {
                                    if (target.state == 4) {
                                        target.state = 4;
                                    } else {
                                        target.state = 3;
                                    }
                                } else if (attacker.animation.hitType == 2) {
                                    target.state = 4;
                                } else if (attacker.animation.hitType == 3) {
                                    target.state = 5;
                                }
                                target.frameDone = false;
                                target.setVelocity(0, 0);
                                int dir = 0;
                                if (units[slot].y < attacker.y - 5) {
                                    dir = 2;
                                } else if (units[slot].y < attacker.y - 1) {
                                    dir = 4;
                                } else if (units[slot].y > attacker.y + 5) {
                                    dir = 1;
                                } else if (units[slot].y > attacker.y + 1) {
                                    dir = 3;
                                }
                                target.hitDir = dir;
                                target.attacker = attacker;
                                registerHit();
                                // While the player hero (not the attacker) is in state 13 or 14,
                                // each enemy hit also pushes comboStart forward by 5000 or 1000
                                // ms. registerHit measures the window from comboStart, so this
                                // keeps the streak alive longer.
                                if (hero.state == 13) {
                                    game.comboStart += 5000L;
                                }
                                if (hero.state == 14) {
                                    game.comboStart += 1000L;
                                }
                            }
                        }
                    }
                } else if (units[slot].isItem() && units[slot].collidable) {
                    int boxCount = attacker.animation.sprite.countHitBoxes();
                    for (int b = 0; b < boxCount; b++) {
                        int[] box = attacker.animation.sprite.getHitBox(b);
                        int boxX = attacker.x + box[0];
                        int boxY = attacker.y + box[1];
                        int boxWidth = box[2];
                        int boxHeight = box[3];
                        MapObject object = (MapObject) units[slot];
                        int objectBoxes = object.animation.sprite.countHitBoxes();
                        for (int o = 0; o < objectBoxes; o++) {
                            int[] objectBox = object.animation.sprite.getHitBox(o);
                            if (DrawUtil.rectsOverlap(boxX, boxY, boxWidth, boxHeight, object.x + objectBox[0], object.y + objectBox[1], objectBox[2], objectBox[3]) && object.frameId == 0) {
                                object.setFrame(1, true);
                                object.collidable = false;
                                registerHit();
                            }
                        }
                    }
                }
            }
        }
        if (attacker.isPlayer()) {
            attacker.critical = false;
            int roll = DrawUtil.random(1, 100);
            int chance = game.bangBase + game.luck * game.bangPerLevel;
            if (attacker.enraged) {
                chance <<= 1;
            }
            if (roll < chance + 1) {
                attacker.critical = true;
            }
        }
    }

    /** Sorts the unit slots by their y position for painting. */
    public final void rebuildUnitSlots() {
        // Both arrays are reset first, so stale entries past the new count read as -1.
        for (int i = 0; i < unitSlots.length; i++) {
            unitSlots[i] = -1;
        }
        for (int i = 0; i < unitSortKeys.length; i++) {
            unitSortKeys[i] = -1;
        }
        int count;
        // Counts the packed actors from index 0 up to the first null, and copies their y values as
        // sort keys.
        for (count = 0; count < units.length && units[count] != null; count++) {
            unitSortKeys[count] = units[count].y;
        }
        // Selection sort: each pass picks the lowest remaining key (the earliest index on ties)
        // and marks it 10000 as taken, so y values must stay below 10000. Example: y values 50,
        // 20, 80 give unitSlots 1, 0, 2.
        for (int order = 0; order < count; order++) {
            int lowest = 0;
            for (int i = 1; i < count; i++) {
                if (unitSortKeys[i] < unitSortKeys[lowest]) {
                    lowest = i;
                }
            }
            unitSortKeys[lowest] = 10000;
            unitSlots[order] = lowest;
            // Each actor learns its sorted position, which the release methods use to find it.
            units[lowest].slotIndex = order;
        }
    }

    /**
     * Puts actor in the first empty slot from index 1, keeping index 0 for the player hero.
     * Callers must call rebuildUnitSlots before the actor is painted, hit or released.
     */
    public final void addUnit(Actor actor) {
        int free = 1;
        for (int i = 1; i < units.length; i++) {
            if (units[i] == null) {
                free = i;
                break;
            }
        }
        units[free] = actor;
    }

    /**
     * Returns every pooled hero and map object and empties units except index 0, then re-sorts so
     * only the player hero stays in unitSlots.
     */
    public final void clearUnits() {
        Actor next;
        // next is read before each release, because the release pushes the actor back onto the
        // list being walked.
        for (Actor actor = heroList.first(); actor != null; actor = next) {
            next = actor.next();
            releaseHero((Hero) actor);
        }
        for (Actor actor = objectList.first(); actor != null; actor = next) {
            next = actor.next();
            releaseMapObject((MapObject) actor);
        }
        // The release loops already move and clear entries; this pass leaves nothing past index 0.
        for (int i = 1; i < units.length; i++) {
            units[i] = null;
        }
        rebuildUnitSlots();
    }

    /**
     * Handles a dead enemy: it frees the unit, drops rewards, advances its group's spawn waves,
     * and clears the group when no member is left. Gates reopen when no group is still fighting.
     */
    public final void killUnit(Hero unit) {
        // Releasing first removes the unit from heroList, so the survivor check at the end of this
        // method does not count it.
        releaseHero(unit);
        // One reward object at the unit's spot, with effect type 12 when dropsExp holds and 13
        // otherwise, and the unit's reward as its amount.
        if (unit.dropsExp() || unit.dropsGold()) {
            int sprite = indexOf(2201, effectIds);
            MapObject drop = acquireMapObject();
            if (unit.dropsExp()) {
                drop.frameId = 6;
                drop.effectType = 12;
                drop.amount = unit.stats.reward;
            } else {
                drop.frameId = 6;
                drop.effectType = 13;
                drop.amount = unit.stats.reward;
            }
            // Drops use id 23000, group index -1 and the 2201 effect sheet.
            drop.place(23000, -1, sprite, unit.x, unit.y);
            addUnit(drop);
            rebuildUnitSlots();
            if (unit.stats.dropGroupId > 0) {
                MapLayer group = dropGroups[indexOf(unit.stats.dropGroupId, dropGroupIds)];
                for (int i = 0; i < group.count; i++) {
                    // Each group item gets its own random spot in the scatter box around the unit,
                    // limited to the map by clampRect.
                    int[] area = clampRect(0, 0, mapWidth, mapHeight, unit.x - dropSpreadX / 2, unit.y - dropSpreadY / 2, dropSpreadX, dropSpreadY);
                    int itemSprite = indexOf(2201, effectIds);
                    MapObject item = acquireMapObject();
                    item.frameId = group.kinds[i] - 1;
                    item.effectType = group.types[i];
                    item.amount = group.amounts[i];
                    item.place(group.id, -1, itemSprite, DrawUtil.random(area[0], area[2]), DrawUtil.random(area[1], area[3]));
                    addUnit(item);
                }
                rebuildUnitSlots();
            }
        }
        if (unit.isBoss()) {
            // Stages 0 and 1 use row 0 of dropTable, and stages 2 and 3 use row 1.
            int dropIndex = game.mapIndex / 2;
            System.out.println(new StringBuffer().append("dropExpIdx = ").append(dropIndex).toString());
            for (int i = 0; i < dropTable[dropIndex].length; i++) {
                int[] area = clampRect(0, 0, mapWidth, mapHeight, unit.x - bossDropSpreadX / 2, unit.y - bossDropSpreadY / 2, bossDropSpreadX, bossDropSpreadY);
                int sprite = indexOf(2201, effectIds);
                MapObject drop = acquireMapObject();
                if (i < dropTable[dropIndex].length / 2) {
                    drop.frameId = 6;
                    drop.effectType = 12;
                    drop.amount = dropTable[dropIndex][i];
                } else {
                    drop.frameId = 6;
                    drop.effectType = 13;
                    drop.amount = dropTable[dropIndex][i];
                }
                drop.place(23000, -1, sprite, DrawUtil.random(area[0], area[2]), DrawUtil.random(area[1], area[3]));
                addUnit(drop);
            }
            rebuildUnitSlots();
            int listIndex;
            // Types listed in game.dropUnitIds also drop one frame-5 object of effect type 10 per
            // positive entry in their drop list, with the unit's type id as the amount.
            if ((listIndex = indexOf(unit.typeId, game.dropUnitIds)) >= 0) {
                for (int i = 0; i < game.dropLists[listIndex].length && game.dropLists[listIndex][i] > 0; i++) {
                    int[] area = clampRect(0, 0, mapWidth, mapHeight, unit.x - bossDropSpreadX / 2, unit.y - bossDropSpreadY / 2, bossDropSpreadX, bossDropSpreadY);
                    int sprite = indexOf(2201, effectIds);
                    MapObject drop = acquireMapObject();
                    drop.frameId = 5;
                    drop.effectType = 10;
                    drop.amount = unit.typeId;
                    drop.place(23000, -1, sprite, DrawUtil.random(area[0], area[2]), DrawUtil.random(area[1], area[3]));
                    addUnit(drop);
                }
                rebuildUnitSlots();
            }
        }
        SkillDef[] spawners;
        // Only groups with spawners take part in the wave logic.
        if ((spawners = unit.group.spawners).length > 0) {
            // After stageDone, zeroing maxSpawn makes every later spawn attempt in this group fail
            // the spawnCount < maxSpawn test.
            if (stageDone) {
                for (int i = 0; i < spawners.length; i++) {
                    spawners[i].maxSpawn = 0;
                }
            }
            // The first spawner's counters track kills for the whole group. On reaching a wave's
            // kill target, a positive waveSpawns value spawns that many at once, and a negative
            // one sets respawnAt further on: killCount 3 with -2 gives respawnAt 5. Between wave
            // targets, and after the last wave, each kill from respawnAt onward spawns one.
            SkillDef spawner = spawners[0];
            spawner.killCount++;
            if (spawner.waveIndex < spawner.waveKills.length) {
                if (spawner.killCount == spawner.waveKills[spawner.waveIndex]) {
                    if (spawner.waveSpawns[spawner.waveIndex] > 0) {
                        for (int i = 0; i < spawner.waveSpawns[spawner.waveIndex]; i++) {
                            spawnReinforcement(unit);
                        }
                    } else if (spawner.waveSpawns[spawner.waveIndex] < 0) {
                        spawner.respawnAt = spawner.killCount - spawner.waveSpawns[spawner.waveIndex];
                    }
                    spawner.waveIndex++;
                } else if (spawner.killCount > spawner.respawnAt - 1) {
                    spawnReinforcement(unit);
                }
            } else if (spawner.killCount > spawner.respawnAt - 1) {
                spawnReinforcement(unit);
            }
        }
        SpriteSheetData group = unit.group;
        boolean groupCleared = true;
        // Any remaining enemy with the same area flagB keeps the group alive.
        for (Actor actor = heroList.first(); actor != null; actor = actor.next()) {
            Hero other = (Hero) actor;
            if (group.area.flagB == other.group.area.flagB) {
                groupCleared = false;
                break;
            }
        }
        // A cleared group goes to state 3 both in its object and in groupStates, so the state
        // survives leaving the map.
        if (groupCleared) {
            group.state = 3;
            for (int g = 0; g < battleGroups.length; g++) {
                if (group.area.flagB == battleGroups[g].area.flagB) {
                    groupStates[g] = 3;
                    boolean allClear = true;
                    // Gates reopen only when no group of the map is still in state 2.
                    for (int i = 0; i < groupStates.length; i++) {
                        if (groupStates[i] == 2) {
                            allClear = false;
                            break;
                        }
                    }
                    if (allClear) {
                        openGates();
                    }
                    break;
                }
            }
            // A pending end script runs once, on the first group cleared after pendingStart was
            // set, and closes the gates again.
            if (pendingStart) {
                pendingStart = false;
                game.startScript(endScriptId);
                endScriptId = 0;
                closeGates();
            }
        }
    }

    /**
     * Spawns one enemy for the dead unit's group from a random spawner, unless that spawner has
     * reached maxSpawn. The new enemy appears at a random point inside the spawner rectangle,
     * inset by cornerInsetX and cornerInsetY, and walks in by the spawner's direction and distance
     * in state 8.
     */
    private void spawnReinforcement(Hero killed) {
        SkillDef[] spawners = killed.group.spawners;
        int pick = DrawUtil.random(1, spawners.length) - 1;
        if (spawners[pick].spawnCount < spawners[pick].maxSpawn) {
            int soldier = indexOf(spawners[pick].unitIds[spawners[pick].nextUnit], soldierIds);
            // Example: a spawner at x 100 with width 60 gives an x between 112 and 148.
            int minX = spawners[pick].x + cornerInsetX;
            int maxX = spawners[pick].x + spawners[pick].width - cornerInsetX;
            int minY = spawners[pick].y + cornerInsetY;
            int maxY = spawners[pick].y + spawners[pick].height - cornerInsetY;
            // Example: unit type 1103 gives base type 1101, whose index in the stage row picks the
            // sprite sheet, and slot 2.
            int unitType = spawners[pick].unitTypes[spawners[pick].nextUnit];
            int baseType = unitType - unitType % 10 + 1;
            int slot = unitType % 10 - 1;
            Hero spawned = acquireHero();
            spawned.typeSlot = slot;
            spawned.place(soldier, indexOf(baseType, stageUnitTypes[game.mapIndex]), DrawUtil.random(minX, maxX), DrawUtil.random(minY, maxY));
            spawned.group = killed.group;
            addUnit(spawned);
            rebuildUnitSlots();
            // The spawner cycles through its unit list, wrapping back to the first entry.
            spawners[pick].nextUnit++;
            if (spawners[pick].nextUnit > spawners[pick].unitIds.length - 1) {
                spawners[pick].nextUnit = 0;
            }
            int targetX = spawned.x;
            int targetY = spawned.y;
            // Direction codes follow walkIn: 1 +x, 2 -x, 3 +y and 4 -y, each moving by the
            // spawner's distance.
            switch (spawners[pick].direction) {
                case 1:
                    spawned.walkDirX = spawners[pick].direction;
                    targetX += spawners[pick].distance;
                    break;
                case 2:
                    spawned.walkDirX = spawners[pick].direction;
                    targetX -= spawners[pick].distance;
                    break;
                case 3:
                    spawned.walkDirY = spawners[pick].direction;
                    targetY += spawners[pick].distance;
                    break;
                case 4:
                    spawned.walkDirY = spawners[pick].direction;
                    targetY -= spawners[pick].distance;
                    break;
                default:
                    break;
            }
            spawned.targetX = targetX;
            spawned.targetY = targetY;
            spawned.facing = spawned.walkDirX;
            spawned.state = 8;
            spawned.frameDone = false;
            // Every spawner of the group counts the spawn, so each spawner's spawnCount is the
            // group's total and its maxSpawn caps that total.
            for (int i = 0; i < spawners.length; i++) {
                spawners[i].spawnCount++;
            }
        }
    }

    /**
     * Same spawn steps as spawnReinforcement, for a group given directly; canMoveTo calls it to
     * fill a wave when a battle area is entered.
     */
    public final void spawnInGroup(SpriteSheetData group) {
        SkillDef[] spawners = group.spawners;
        int pick = DrawUtil.random(1, spawners.length) - 1;
        if (spawners[pick].spawnCount < spawners[pick].maxSpawn) {
            int soldier = indexOf(spawners[pick].unitIds[spawners[pick].nextUnit], soldierIds);
            int minX = spawners[pick].x + cornerInsetX;
            int maxX = spawners[pick].x + spawners[pick].width - cornerInsetX;
            int minY = spawners[pick].y + cornerInsetY;
            int maxY = spawners[pick].y + spawners[pick].height - cornerInsetY;
            int unitType = spawners[pick].unitTypes[spawners[pick].nextUnit];
            int baseType = unitType - unitType % 10 + 1;
            int slot = unitType % 10 - 1;
            Hero spawned = acquireHero();
            spawned.typeSlot = slot;
            spawned.place(soldier, indexOf(baseType, stageUnitTypes[game.mapIndex]), DrawUtil.random(minX, maxX), DrawUtil.random(minY, maxY));
            spawned.group = group;
            addUnit(spawned);
            rebuildUnitSlots();
            spawners[pick].nextUnit++;
            if (spawners[pick].nextUnit > spawners[pick].unitIds.length - 1) {
                spawners[pick].nextUnit = 0;
            }
            int targetX = spawned.x;
            int targetY = spawned.y;
            switch (spawners[pick].direction) {
                case 1:
                    spawned.walkDirX = spawners[pick].direction;
                    targetX += spawners[pick].distance;
                    break;
                case 2:
                    spawned.walkDirX = spawners[pick].direction;
                    targetX -= spawners[pick].distance;
                    break;
                case 3:
                    spawned.walkDirY = spawners[pick].direction;
                    targetY += spawners[pick].distance;
                    break;
                case 4:
                    spawned.walkDirY = spawners[pick].direction;
                    targetY -= spawners[pick].distance;
                    break;
                default:
                    break;
            }
            spawned.targetX = targetX;
            spawned.targetY = targetY;
            spawned.facing = spawned.walkDirX;
            spawned.state = 8;
            spawned.frameDone = false;
            for (int i = 0; i < spawners.length; i++) {
                spawners[i].spawnCount++;
            }
        }
    }

    /**
     * Sets up a walk of (dx, dy) from the unit's current spot: the target point, facing codes 1 or
     * 2 for +x or -x and 3 or 4 for +y or -y, and state 8. An axis with zero offset keeps its
     * previous facing.
     */
    public static void walkIn(Hero unit, int dx, int dy) {
        unit.targetX = unit.x + dx;
        unit.targetY = unit.y + dy;
        if (dx > 0) {
            unit.facingX = 1;
            unit.walkDirX = 1;
        }
        if (dx < 0) {
            unit.facingX = 2;
            unit.walkDirX = 2;
        }
        if (dy > 0) {
            unit.facingY = 3;
            unit.walkDirY = 3;
        }
        if (dy < 0) {
            unit.facingY = 4;
            unit.walkDirY = 4;
        }
        unit.facing = unit.facingX;
        unit.state = 8;
        unit.frameDone = false;
    }

    /**
     * Snaps the camera at once so the hero stands camDeadZoneX pixels from the view edge it faces,
     * then clamps to the map. Example: facing right at x 300 with a view 240 wide gives cameraX
     * 140. Maps shorter than the screen keep cameraY at 0. The facing is also stored for
     * followCamera.
     */
    private void scrollToHero(Hero target) {
        if (target.facingX == 1) {
            if (target.x + camDeadZoneX > mapWidth) {
                cameraX = mapWidth - viewWidth;
            } else {
                cameraX = target.x + camDeadZoneX - viewWidth;
            }
        }
        if (target.facingX == 2) {
            if (target.x - camDeadZoneX < 0) {
                cameraX = 0;
            } else {
                cameraX = target.x - camDeadZoneX;
            }
        }
        if (target.facingY == 3) {
            if (target.y + camDeadZoneY > mapHeight) {
                cameraY = mapHeight - viewHeight;
            } else {
                cameraY = target.y + camDeadZoneY - viewHeight;
            }
        }
        if (target.facingY == 4) {
            if (target.y - camDeadZoneY < 0) {
                cameraY = 0;
            } else {
                cameraY = target.y - camDeadZoneY;
            }
        }
        // The lower clamps come first, so on a map narrower than the view, cameraX ends at
        // mapWidth - viewWidth, which is negative.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + viewWidth > mapWidth) {
            cameraX = mapWidth - viewWidth;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + viewHeight > mapHeight) {
            cameraY = mapHeight - viewHeight;
        }
        if (this.mapHeight < GameCanvas.screenHeight) {
            cameraY = 0;
        }
        lastFaceX = target.facingX;
        lastFaceY = target.facingY;
    }

    /**
     * Per-frame camera follow for a hero. Horizontally it moves only when the hero comes within
     * camDeadZoneX of the edge it faces. Vertically it keeps the hero camDeadZoneY below the top
     * edge once the hero passes that line in the direction faced. After the facing reverses, a
     * jump larger than cameraSpeed is spread over several calls.
     */
    public final void followCamera(Actor actor) {
        Hero target = (Hero) actor;
        if (target.facingX == 1) {
            camPrevX = cameraX;
            if (cameraX + viewWidth < mapWidth) {
                // Example: with a view 240 wide and the camera at 0, a hero facing right at x 170
                // passes 240 - 80 = 160, so cameraX becomes 10.
                if (target.x > cameraX + viewWidth - camDeadZoneX) {
                    cameraX = target.x + camDeadZoneX - viewWidth;
                }
                if (cameraX + viewWidth > mapWidth) {
                    cameraX = mapWidth - viewWidth;
                }
            } else {
                cameraX = mapWidth - viewWidth;
            }
            camNextX = cameraX;
            // after turning around the camera catches up gradually
            if (lastFaceX == 2 && camNextX - camPrevX > cameraSpeed) {
                camLagX = true;
            }
            // Example: a camera at 100 that should jump to 130 after a turn moves to 110; later
            // calls move it 10 further each until it reaches the target and camLagX turns off.
            if (camLagX) {
                cameraX = camPrevX + cameraSpeed;
                if (cameraX > camNextX) {
                    cameraX = camNextX;
                    camLagX = false;
                }
            }
            lastFaceX = target.facingX;
        }
        if (target.facingX == 2) {
            camPrevX = cameraX;
            if (cameraX > 0) {
                if (target.x < cameraX + camDeadZoneX) {
                    cameraX = target.x - camDeadZoneX;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
            } else {
                cameraX = 0;
            }
            camNextX = cameraX;
            if (lastFaceX == 1 && camPrevX - camNextX > cameraSpeed) {
                camLagX = true;
            }
            if (camLagX) {
                cameraX = camPrevX - cameraSpeed;
                if (cameraX < camNextX) {
                    cameraX = camNextX;
                    camLagX = false;
                }
            }
            lastFaceX = target.facingX;
        }
        // On maps shorter than the screen the vertical axis is fixed at 0, and any vertical
        // catch-up is cancelled.
        if (this.mapHeight < GameCanvas.screenHeight) {
            cameraY = 0;
            camLagY = false;
            return;
        }
        if (target.facingY == 3) {
            camPrevY = cameraY;
            if (cameraY + viewHeight < mapHeight) {
                if (target.y > cameraY + camDeadZoneY) {
                    cameraY = target.y - camDeadZoneY;
                }
                if (cameraY + viewHeight > mapHeight) {
                    cameraY = mapHeight - viewHeight;
                }
            } else {
                cameraY = mapHeight - viewHeight;
            }
            camNextY = cameraY;
            if (lastFaceY == 4 && camNextY - camPrevY > cameraSpeed) {
                camLagY = true;
            }
            if (camLagY) {
                cameraY = camPrevY + cameraSpeed;
                if (cameraY > camNextY) {
                    cameraY = camNextY;
                    camLagY = false;
                }
            }
            lastFaceY = target.facingY;
        }
        if (target.facingY == 4) {
            camPrevY = cameraY;
            if (cameraY > 0) {
                if (target.y < cameraY + camDeadZoneY) {
                    cameraY = target.y - camDeadZoneY;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
            } else {
                cameraY = 0;
            }
            camNextY = cameraY;
            if (lastFaceY == 3 && camPrevY - camNextY > cameraSpeed) {
                camLagY = true;
            }
            if (camLagY) {
                cameraY = camPrevY - cameraSpeed;
                if (cameraY < camNextY) {
                    cameraY = camNextY;
                    camLagY = false;
                }
            }
            lastFaceY = target.facingY;
        }
    }

    /**
     * Same rules as followCamera, driven by a given point and direction codes instead of a hero. A
     * code other than 1 to 4 leaves that axis unchanged.
     */
    public final void moveCamera(int x, int y, int dirX, int dirY) {
        if (dirX == 1) {
            camPrevX = cameraX;
            if (cameraX + viewWidth < mapWidth) {
                if (x > cameraX + viewWidth - camDeadZoneX) {
                    cameraX = x + camDeadZoneX - viewWidth;
                }
                if (cameraX + viewWidth > mapWidth) {
                    cameraX = mapWidth - viewWidth;
                }
            } else {
                cameraX = mapWidth - viewWidth;
            }
            camNextX = cameraX;
            if (lastFaceX == 2 && camNextX - camPrevX > cameraSpeed) {
                camLagX = true;
            }
            if (camLagX) {
                cameraX = camPrevX + cameraSpeed;
                if (cameraX > camNextX) {
                    cameraX = camNextX;
                    camLagX = false;
                }
            }
            lastFaceX = dirX;
        }
        if (dirX == 2) {
            camPrevX = cameraX;
            if (cameraX > 0) {
                if (x < cameraX + camDeadZoneX) {
                    cameraX = x - camDeadZoneX;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
            } else {
                cameraX = 0;
            }
            camNextX = cameraX;
            if (lastFaceX == 1 && camPrevX - camNextX > cameraSpeed) {
                camLagX = true;
            }
            if (camLagX) {
                cameraX = camPrevX - cameraSpeed;
                if (cameraX < camNextX) {
                    cameraX = camNextX;
                    camLagX = false;
                }
            }
            lastFaceX = dirX;
        }
        if (this.mapHeight < GameCanvas.screenHeight) {
            cameraY = 0;
            camLagY = false;
            return;
        }
        if (dirY == 3) {
            camPrevY = cameraY;
            if (cameraY + viewHeight < mapHeight) {
                if (y > cameraY + camDeadZoneY) {
                    cameraY = y - camDeadZoneY;
                }
                if (cameraY + viewHeight > mapHeight) {
                    cameraY = mapHeight - viewHeight;
                }
            } else {
                cameraY = mapHeight - viewHeight;
            }
            camNextY = cameraY;
            if (lastFaceY == 4 && camNextY - camPrevY > cameraSpeed) {
                camLagY = true;
            }
            if (camLagY) {
                cameraY = camPrevY + cameraSpeed;
                if (cameraY > camNextY) {
                    cameraY = camNextY;
                    camLagY = false;
                }
            }
            lastFaceY = dirY;
        }
        if (dirY == 4) {
            camPrevY = cameraY;
            if (cameraY > 0) {
                if (y < cameraY + camDeadZoneY) {
                    cameraY = y - camDeadZoneY;
                }
                if (cameraY < 0) {
                    cameraY = 0;
                }
            } else {
                cameraY = 0;
            }
            camNextY = cameraY;
            if (lastFaceY == 3 && camPrevY - camNextY > cameraSpeed) {
                camLagY = true;
            }
            if (camLagY) {
                cameraY = camPrevY - cameraSpeed;
                if (cameraY < camNextY) {
                    cameraY = camNextY;
                    camLagY = false;
                }
            }
            lastFaceY = dirY;
        }
    }

    /**
     * Counts one hit in the combo. A hit within comboWindow ms of comboStart extends the streak; a
     * later hit first stores the streak in hitCount if it beats it, then starts a new streak of 1.
     * Either way, comboStart becomes the current time.
     */
    private void registerHit() {
        if (System.currentTimeMillis() - game.comboStart < game.comboWindow) {
            game.streakCount++;
            game.comboStart = System.currentTimeMillis();
            return;
        }
        if (game.hitCount < game.streakCount) {
            game.hitCount = game.streakCount;
        }
        game.streakCount = 1;
        game.comboStart = System.currentTimeMillis();
    }

    /**
     * Opens every gate (frame kind * 2 to kind * 2 + 1). It stops at the first gate
     * not in the closed frame.
     */
    public final void openGates() {
        for (Actor actor = objectList.first(); actor != null; actor = actor.next()) {
            MapObject gate = (MapObject) actor;
            if (gate.isGate()) {
                // A gate not in its closed frame ends the loop, so gates listed after it are left
                // as they are.
                if (gate.frameId != gate.kind << 1) {
                    return;
                }
                gate.setFrame((gate.kind << 1) + 1, true);
            }
        }
    }

    /**
     * Mirror of openGates: it switches open gates (frame kind * 2 + 1) to the closed frame kind *
     * 2, and stops at the first gate that is not open.
     */
    public final void closeGates() {
        for (Actor actor = objectList.first(); actor != null; actor = actor.next()) {
            MapObject gate = (MapObject) actor;
            if (gate.isGate()) {
                if (gate.frameId != (gate.kind << 1) + 1) {
                    return;
                }
                gate.setFrame(gate.kind << 1, true);
            }
        }
    }

    /**
     * Returns the box as corners {left, top, right, bottom}, with left and top raised to 0 and
     * right and bottom cut at maxX and maxY. Example: x -10, y 30 and a 50 by 50 box on a map 400
     * wide give {0, 30, 40, 80}.
     */
    private static int[] clampRect(int minX, int minY, int maxX, int maxY, int x, int y, int width, int height) {
        int[] area = new int[4];
        if (x > 0) {
            area[0] = x;
        } else {
            area[0] = 0;
        }
        if (y > 0) {
            area[1] = y;
        } else {
            area[1] = 0;
        }
        if (maxX < x + width) {
            area[2] = maxX;
        } else {
            area[2] = x + width;
        }
        if (maxY < y + height) {
            area[3] = maxY;
        } else {
            area[3] = y + height;
        }
        return area;
    }

    /**
     * Sets the player's max HP and MP to the game's base values plus a per-level increment times
     * game.stage; for example, base 100, per level 20 and stage 3 give 160. The weapon and armour
     * sprites are reset to the first of each.
     */
    public final void applyHeroStats() {
        hero.stats.maxHp = game.hpBase + game.stage * game.hpPerLevel;
        hero.stats.maxMp = game.mpBase + game.stage * game.mpPerLevel;
        hero.weaponSprite = null;
        hero.weaponSprite = Hero.weaponSprites[0];
        hero.armorSprite = null;
        hero.armorSprite = Hero.armorSprites[0];
    }

    /**
     * Id ranges sort records by kind: 1..1000 ground pieces, 1001..2000 monsters, 2201..2300
     * effects and 2301..2400 gates.
     */
    private static boolean isPieceId(int id) {
        if (id > 0 && id < 1001) {
            return true;
        }
        return false;
    }

    private static boolean isMonsterId(int id) {
        if (id > 1000 && id < 2001) {
            return true;
        }
        return false;
    }

    private static boolean isEffectId(int id) {
        if (id > 2200 && id < 2301) {
            return true;
        }
        return false;
    }

    private static boolean isGateId(int id) {
        if (id > 2300 && id < 2401) {
            return true;
        }
        return false;
    }
}
