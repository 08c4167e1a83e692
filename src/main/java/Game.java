/*
 * Runs an entire action role-playing game on one full-screen canvas. It unpacks images and
 * run-length-coded maps from resources, keeps player, inventory, quest, drop and screen state in
 * its own fields, and stores progress and settings as fixed int sequences in two record stores.
 * run sleeps frameDelay, repaints and queues itself again on the display until suspended is set.
 * paint branches on inputMode to the splash and title painters, to paintState for play screens or
 * to drawMenuScreen for the pause menu; during play, actors and the player advance inside paint,
 * so game logic moves at the frame rate. keyPressed turns number keys into game actions and routes
 * them by the same inputMode to handleTitleKey, handlePlayKey or handleMenuKey, which change
 * screens only by setting screenState, effectState and inputMode.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends FullCanvas implements Runnable {
    Random random;
    SoundManager soundManager;
    /**
     * Static and shared. While it is true, keyPressed drops every key and run stops queueing
     * itself on the display, which ends the frame loop until something queues run again.
     */
    static boolean suspended = false;
    /**
     * Set by handlePlayKey on soft keys -7 and -8. While it is true, paint draws only the pause
     * box and does not advance frameCount. keyPressed clears it on -7, -8 or a confirm key, and
     * showNotify clears it on every screen except play.
     */
    static boolean paused = false;
    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    /**
     * Milliseconds that run sleeps before each repaint. It is always derived from options[3] as 10
     * + (50 - options[3] * 25), in the constructor and whenever the speed setting changes.
     */
    int frameDelay;
    /**
     * Frame counter for the splash, title and loading screens and for the scrolling story text.
     * drawTitleScreen raises it before drawing, and drawWrappedText sets it to -1 once the last
     * line has scrolled past the top of its box.
     */
    int screenFrame;
    /**
     * Scratch copy of the text drawn by drawBitmapText, which refuses any string longer than these
     * 100 chars.
     */
    char[] textBuffer;
    int fontRow;
    int frameCount;
    String message;
    /**
     * The four stored settings. [0] sound, where 0 keeps the sound manager paused. [1] HUD layout,
     * where 0 is the gauge layout. [2] key layout, where 0 uses the 1-3-7-9 diagonals during play.
     * [3] speed, 0 to 2. loadOptions fills the array and saveOptions writes it.
     */
    int[] options;
    /**
     * Chooses both the painter and the key handler: 0 for splash and title screens, 1 for play
     * screens through paintState and handlePlayKey, 2 for the pause menu through drawMenuScreen
     * and handleMenuKey. initGame and continueGame set -1 while they rebuild state, which neither
     * paint nor keyPressed handles.
     */
    int inputMode;
    /**
     * Screen selector. 100 to 109 are splash, title, settings, help, about, overwrite and loading
     * screens; 200 to 203 are area intro, play, story page and result. From 300 up come the pause
     * menu and its sub-screens, then the shop (307), upgrade (308) and trade (309) screens.
     */
    int screenState;
    /**
     * Popup shown beside the inventory cursor. 301 offers both menuLabels[4] entries, 302 offers
     * only the second, and -1 means no popup. useItem opens it on the first FIRE and acts on it on
     * the second.
     */
    int popupMode;
    /**
     * Row chosen in the 301 popup with UP and DOWN. useItem treats 0 as confirming the first entry
     * and any other value as the second.
     */
    int popupChoice;
    /**
     * Highlighted row of the list on the current screen. The shop and upgrade screens reuse it as
     * a panel flag, 0 for the bag on the right and 1 for the shop or upgrade panel; the trade
     * screen forces it to 0.
     */
    int selection;
    int level;
    /**
     * Experience toward the next level, not a lifetime total. levelUp subtracts nextLevelExp for
     * each level gained, and handleDefeat subtracts one threshold's worth, clamped at 0.
     */
    int experience;
    /**
     * Set by updateStats to (level + 1)^2 * 25, so level 1 needs 100 and level 2 needs 225. The
     * experience bar and levelUp both divide or compare by it.
     */
    int nextLevelExp;
    int curHp;
    int maxHp;
    int curMp;
    int maxMp;
    int strength;
    int agility;
    int defense;
    /**
     * attack and maxAttack bound the damage roll in fireAtEnemies. updateStats recomputes both
     * from strength, agility, level and the weapon's bonus field.
     */
    int attack;
    int maxAttack;
    /**
     * Unspent points that the status screen turns into strength or agility, one per FIRE. levelUp
     * grants 5 per level, and reward packs can grant more.
     */
    int statPoints;
    int gold;
    /**
     * Number of comboTick ticks, kept between 2 and 5, inside which another attack press counts as
     * the next combo step. computeComboWindow derives it from agility, armour and HP.
     */
    int comboWindow;
    /**
     * Ticks since the current strike started. updatePlayer raises it up to comboWindow, and
     * startAction reads it both for queuing combos and for the 7-tick lockout after a special.
     */
    int comboTick;
    boolean comboQueued;
    /**
     * -1 when idle, 0 to 2 for the three combo steps, and 10 or 11 for the two specials that
     * startAction starts with actions 1 and 2. updatePlayer, paintPlayer and fireAtEnemies all
     * branch on it.
     */
    int attackPhase;
    /**
     * Screen position of the weapon or slash anchor last drawn by paintPlayer. fireAtEnemies reads
     * it back for special 11.
     */
    int effectX;
    int effectY;
    /**
     * World point that the current strike tests against each actor, together with hitRange,
     * through Unit.isInRange. fireAtEnemies recomputes it on each call.
     */
    int hitX;
    int hitY;
    int hitRange;
    /**
     * Tile coordinates of the player, always playerX / 10 and playerY / 10 after a step.
     * resetPlayerState derives the pixel position and the view from them.
     */
    int playerCol;
    int playerRow;
    /**
     * World pixel coordinates of the player. updatePlayer keeps them within 20 to 580 while
     * walking, and the drawing code turns them into screen positions by subtracting viewPixelX and
     * viewPixelY.
     */
    int playerX;
    int playerY;
    /**
     * 1 idle, 2 walking, 3 attacking, 5 dead. updatePlayer, paintPlayer and handlePlayKey switch
     * on it.
     */
    int playerState;
    /**
     * Tick counter whose meaning follows playerState: steps left while walking, ticks into the
     * current strike while attacking, and ticks since death while dead. The idle state resets it
     * to 0.
     */
    int comboTimer;
    /**
     * One of four diagonal facings stored as a bit: 1 left-up, 2 right-up, 16 right-down and 32
     * left-down, matching the step that updatePlayer applies for each. Masks test pairs of
     * facings: 0x12 is the two rightward ones, 3 the two upward ones, and 0x21 the two leftward
     * ones.
     */
    int facing;
    /**
     * Row of charImages used for the player, 0 to 2. updateStats takes it from the equipped armour
     * id.
     */
    int armorSet;
    /**
     * Packed counter and value for the floating damage number above the player. applyDamage writes
     * it and paintPlayer counts it down.
     */
    int damageDisplay;
    /**
     * 15 rows of 6 ints. Rows 0 to 11 are the bag, 12 the weapon, 13 the armour and 14 an extra
     * slot for id 5. Fields are [0] item id or -1 for empty, [1] stack count or upgrade level, [2]
     * requirement (strength << 16 | agility) or, for id 5, a counter that fireAtEnemies spends,
     * [3] base stat, [4] bonus bits and values, and [5] special bits and values.
     */
    int[][] inventory;
    /**
     * [0] is the bag row that holds id 0 and [1] the row that holds id 1, or -1 for none;
     * mpPotionRows does the same for ids 2 and 3. findPotionRows rebuilds both, and consumeSlot
     * clears an entry when its stack runs out.
     */
    int[] hpPotionRows;
    int[] mpPotionRows;
    int areaIndex;
    /**
     * 60 x 60 tile codes read by loadMap, indexed as y * 60 + x. Codes 60 to 125 are mirrored
     * copies of tiles 0 to 65, and 126 and 127 are two alternating patterns.
     */
    byte[] mapTiles;
    /**
     * Tiles drawn across and down, one more than fits the screen, capped at the 60-tile map size.
     */
    int viewCols;
    int viewRows;
    int viewColumn;
    int viewRow;
    int viewPixelX;
    int viewPixelY;
    int halfCols;
    int halfRows;
    /**
     * Largest first column and row the view may start at, so the view never runs past the map
     * edge.
     */
    int maxScrollX;
    int maxScrollY;
    /**
     * Vertical draw offset of the map, 0 or -5. updatePlayer sets it from the parity of playerY,
     * and paintMap zeroes it once the view is clamped at the top or bottom.
     */
    int halfTileOffset;
    /**
     * Shop zone 0 to 2 that the player stands in on area 0, or -1. FIRE then opens that zone's
     * screen through openMenu instead of attacking.
     */
    int hoverZone;
    /**
     * Quest progress step. questStage / 4 indexes questTargets, questStage >> 1 picks the story
     * page, and findBaseSlot decides from it which base carries the quest banner.
     */
    int questStage;
    /**
     * Kills counted toward the current target and the target itself. Both are reset whenever a
     * story page is confirmed and stored in the save record.
     */
    int questKills;
    int questTarget;
    /**
     * Overlay and mode selector. 0 asks for a full background repaint, 1 means that repaint is
     * done, 100 runs the level-up arrows, 101 the area wipe, 102 a map change, 304 the quest
     * reward mode, 400 the quest banner and 401 the save message. -1 and any other value leave
     * drawEffect on its default mission and arena display.
     */
    int effectState;
    /**
     * Countdown for the current effectState. drawEffect and drawMenuScreen lower it once per
     * paint.
     */
    int effectTimer;
    /**
     * The 25 Unit objects for the current map. loadMap recreates them on every call, and play runs
     * update and render over all 25 on each paint.
     */
    Unit[] actors;
    /**
     * Deadline for each splash screen while the title runs; during play, the start of the next
     * mission window, rounded to a whole hour by resetMissionTimer.
     */
    long nextTickTime;
    long elapsedTime;
    /**
     * True while the mission window is open. paintMap shows and triggers the red mission objects
     * only while it is set.
     */
    boolean missionActive;
    /**
     * 0-based stage in area 6. It rises after each 44 kills, and reaching 12 ends the arena.
     */
    int arenaStage;
    int killCount;
    /**
     * Offset of the triggering object's group of four ints inside areaObjects[areaIndex].
     * drawEffect case 102 reads the destination from it.
     */
    int exitIndex;
    /**
     * Cursor on the item screens: 0 to 11 are cells of the 4 x 3 bag grid, and 12 to 14 the
     * weapon, armour and extra boxes above it.
     */
    int gridCursor;
    /**
     * Ten tooltip lines rebuilt on each drawItemInfo call. The first empty string ends the drawn
     * list.
     */
    String[] itemLines = {"", "", "", "", "", "", "", "", "", ""};
    /**
     * World position where the next spawnDrop places its item. onMonsterKilled sets it to the
     * monster's position.
     */
    int dropX;
    int dropY;
    /**
     * Five ground-item rows of 8 ints. Fields 0 to 5 match an inventory row, with id 50 meaning
     * gold whose amount is in [1], and [6], [7] hold the world position. -1 in [0] marks a free
     * row.
     */
    int[][] drops;
    /**
     * [0] is the bag row of the item being upgraded, or -1. [1] and [2] count the type-6 and
     * type-7 gems placed on the upgrade panel.
     */
    int[] upgradeSlots;
    /**
     * Success chance computed by drawUpgradeMenu on every paint of the upgrade screen; tryEnhance
     * rolls against it.
     */
    int previewBonus;
    /**
     * Drop row written by the latest spawnDrop. The trade screen shows, prices and sells this row.
     */
    int dropIndex;
    /**
     * Price of the current trade offer counted in gems, from calcEnhanceCost. consumeSlot in mode
     * 309 removes this many from the paying stack.
     */
    int ingredientCount;

    Image windowCornerImage, windowFillImage;
    Image fontImage, titleDoorImage, titleLogoImage;
    Image windowSideImage, backgroundTile, buttonPressedImage;
    Image menuArrowImage;
    Image[] bannerImages;
    Image barImage, barIcon;
    /**
     * Player sprites in 3 armour rows of 13. drawSprite uses columns 0 to 11 in four groups of
     * three, and paintPlayer uses column 12 for the dead pose.
     */
    Image[][] charImages;
    Image[] weaponImages;
    /**
     * Two sets of 10 x 10 map tiles cut by loadEtcImages. paintMap uses set 1 from area 3 on.
     */
    Image[][] tileImages;
    /**
     * [0] and [1] alternate with frameCount as the blinking map-object icon; [2] is the icon for
     * object type 0.
     */
    Image[] iconSet;
    Image[] basePlates;
    Image portraitImage;
    /**
     * Monster frames, four rows per set. Row lengths come from Unit.frameShift, and each loading
     * step of loadSpriteImages fills one of the six sets.
     */
    Image[][] charFrames1;
    Image[][] charFrames2;
    Image[][] charFrames3;
    Image[][] charFrames4;
    Image[][] charFrames5;
    Image[][] charFrames6;
    Image[] spellImages;
    Image[] missileImages;
    Image[] itemIcons;
    Image goldImage;
    Image[] arrowImages;
    Image[] slashImages;
    Image splashImage;
    Image splashImage2;

    /**
     * Story pages for screen 202, indexed by questStage >> 1. drawWrappedText splits each page
     * into lines at spaces and scrolls it.
     */
    public static final String[] storyTexts = {
            "\u63f4\u519b\u5373\u5c06\u5230\u6765 \u5927\u6218\u8feb\u5728\u7709\u53ca \u6211\u4eec\u9700\u8981 \u66f4\u591a\u7684\u836f\u5242 \u6211\u9700\u8981 \u8718\u86db\u4e4b\u8840 \u505a\u4e3a\u539f\u6599",
            "\u54e6 \u611f\u8c22\u60a8 \u8fd9\u6837\u6211\u5c31\u80fd \u4e3a\u6218\u4e89\u51c6\u5907 \u66f4\u591a\u7684\u836f\u5242 \u5fd8\u4e86\u63d0\u9192\u60a8 \u4e0d\u8981\u9519\u8fc7\u4e86 \u5408\u9002\u7684\u65f6\u95f4 \u8fdb\u5165\u6076\u9b54\u9886\u5730 \u7684\u673a\u4f1a",
            "\u592a\u53ef\u6015\u4e86 \u75db\u82e6\u7684\u58f0\u97f3 \u4e0d\u65ad\u4ece\u5fd8\u5374\u4e4b\u6cb3 \u4f20\u51fa \u53bb\u8fc7\u90a3\u91cc\u7684\u4eba\u4eec \u90fd\u56e0\u4e3a \u98de\u9f99\u7684\u72c2\u5578 \u800c\u5931\u53bb\u8bb0\u5fc6",
            "\u8a00\u8bed \u65e0\u6cd5\u8868\u8fbe \u6211\u7684\u8c22\u610f \u75db\u82e6 \u90fd\u5c06\u6210\u4e3a\u56de\u5fc6 \u4f5c\u4e3a\u611f\u8c22 \u9001\u60a8 \u5973\u738b\u965b\u4e0b \u9057\u7559\u4e0b\u6765\u7684\u5b9d\u7269 \u9a91\u58eb\u4e4b\u5251",
            "\u5973\u5deb\u628a \u4e09\u672c \u9ed1\u9b54\u6cd5\u4e4b\u4e66 \u9057\u7559\u5728\u4e86\u4e86 \u65cb\u98ce\u4e4b\u6cb3 \u6293\u7d27\u65f6\u95f4 \u53bb\u627e\u5230\u5b83\u4eec",
            "\u597d\u6837\u7684 \u8fd9\u4e09\u672c\u4e66 \u5c06\u88ab\u7528\u4f5c \u738b\u56fd\u7684\u548c\u5e73\u4e4b\u7528 \u4f46\u662f \u4f3c\u4e4e\u51b0\u96ea\u5973\u738b \u4ecd\u7136\u8fd8\u5728 \u4f7f\u7528\u5b83\u4eec",
            "\u60a8\u7ec8\u4e8e \u5236\u6b62\u4e86 \u51b0\u96ea\u5973\u738b\u5417 \u7528\u8fd9\u6837\u7834\u65e7\u7684 \u76d4\u7532\u5b8c\u6210\u8fd9\u4e9b \u60a8\u771f\u662f\u4e0d\u53ef\u601d\u8bae \u53bb\u6234\u7ef4\u62c9\u53f8 \u7ed9\u6211\u627e 10\u9897\u96ea\u602a\u7684 \u51b0\u96ea\u4e4b\u5fc3 \u8ba9\u6211\u4e3a\u60a8 \u6253\u9020\u4e00\u4ef6 \u597d\u7684\u76d4\u7532\u5427",
            "\u6211\u77e5\u9053 \u60a8 \u4e00\u5b9a\u4f1a\u6210\u529f\u7684 \u8bf7\u63a5\u53d7 \u8fd9\u4e2a\u76d4\u7532\u5427 \u6709\u4e86\u60a8 \u738b\u56fd\u7684\u548c\u5e73 \u5f88\u5feb \u5c31\u4f1a\u5230\u6765",
            "\u60a8\u80fd\u627e\u5230 \u51b0\u96ea\u5973\u738b\u5417 \u5982\u679c\u53ef\u80fd \u8bf7\u5e2e\u6211 \u6293\u4f4f \u5c0f\u51b0\u96ea\u5973\u738b",
            "\u6700\u521d \u51b0\u96ea\u5973\u738b \u662f\u4e00\u4f4d \u5584\u826f\u7684\u516c\u4e3b \u540e\u6765 \u53d7\u5230\u4e86 \u53ef\u6015\u7684\u8bc5\u5492 \u624d\u53d8\u6210 \u73b0\u5728\u8fd9\u6837\u5b50 \u4f46\u662f \u5979\u4eec \u4f9d\u65e7 \u4fdd\u7559\u7740 \u5584\u826f\u7684\u672c\u6027",
            "\u5982\u679c \u8bc5\u5492\u88ab\u6253\u7834 \u51b0\u96ea\u5973\u738b \u5c06\u6062\u590d \u5584\u826f\u7684\u672c\u6027 \u6211\u76f8\u4fe1 \u60a8\u4e00\u5b9a \u80fd\u505a\u5230",
            "\u662f\u8c01 \u4e00\u4e2a\u666e\u901a\u4eba \u6253\u7834\u4e86 \u8bc5\u5492\u5417 \u611f\u8c22\u60a8 \u6211\u5fc3\u4e2d\u7684\u60b2\u4f24 \u4e0d\u4f1a\u51cf\u5f31 \u56de\u5230\u5730\u9762\u5427 \u90a3\u91cc \u8363\u8000\u548c\u548c\u5e73 \u5728\u7b49\u5f85\u7740\u4f60",
    };
    /**
     * Label rows: [0] title menu (6), [1] settings (4), [2] pause menu (6, whose rows open screens
     * 301 to 306), [3] system submenu (4) and [4] item popup (2).
     */
    public static final String[][] menuLabels = {
            {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"},
            {"\u58f0\u97f3", "\u754c\u9762", "\u6309\u952e\u6a21\u5f0f", "\u901f\u5ea6"},
            {"\u88c5\u5907", "\u72b6\u6001", "\u79fb\u52a8", "\u4efb\u52a1", "\u83dc\u5355", "\u4fdd\u5b58"},
            {"\u4e3b\u83dc\u5355", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"},
            {"\u88c5\u5907", "\u4e22\u5f03"},
    };
    /**
     * Title band colours for drawWindow, indexed by the same category as categoryNames.
     */
    public static final int[] menuColors = {0xc0c0c0, 0x800000, 0x000080, 0x004000, 0x8000c0,
            0xc04080, 0x808080, 0x000080, 0x808080, 0x808080};
    /**
     * Window titles for drawWindow categories 0 to 8.
     */
    public static final String[] categoryNames = {"\u602a\u7269", "\u88c5\u5907", "\u5546\u5e97",
            "\u5408\u6210", "\u4ea4\u6613", "\u72b6\u6001", "\u4efb\u52a1", "\u5bf9\u8bdd", "\u6076\u9b54\u9886\u5730"};
    /**
     * Strings for drawMapTitle. Entries 0 and 4 are group headings, 1 to 3 and 5 to 7 are the area
     * names under them, and 8 is the single title for map 6 and up.
     */
    public static final String[] areaNames = {"-\u7f57\u4f26\u897f\u4e9a-", "\u6751\u5e84", "\u5fd8\u5374\u4e4b\u6cb3", "\u65cb\u98ce\u4e4b\u6cb3", "-\u6234\u7ef4\u62c9\u65af-", "\u5165\u53e3", "\u51b0\u98ce\u8c37", "\u51b0\u5203\u5c71", "\u6076\u9b54\u5e02\u573a"};
    /**
     * Names by item id 0 to 15. drawItemInfo maps weapon ids 13 to 17 back to entries 8 to 12, and
     * armour ids 18 to 20 and 21 to 23 both to entries 13 to 15.
     */
    public static final String[] itemNames = {"\u5c0f\u751f\u547d\u836f\u6c34", "\u5927\u751f\u547d\u836f\u6c34", "\u5c0f\u9b54\u6cd5\u836f\u6c34", "\u5927\u9b54\u6cd5\u836f\u6c34", "\u56de\u57ce\u5377\u8f74", "\u6076\u9b54", "\u7075\u9b42\u77f3", "\u795d\u798f\u77f3", "\u77ed\u5251", "\u5149\u4e4b\u5251", "\u95ea\u5149\u5251", "\u592a\u9633\u5251", "\u5236\u88c1\u4e4b\u5251", "\u7fbd\u7532", "\u9aa8\u7532", "\u9f99\u7532"};
    /**
     * One row per area with four (threshold, item id) pairs in rising order. spawnDrop rolls 0 to
     * 99 and takes the first pair whose threshold is above the roll. Even pairs hold weapon ids
     * and odd pairs armour ids, which decides the bonus rolls; a zero threshold never matches.
     */
    public static final byte[][] dropChances = {
            {50, 8, 80, 18, 100, 9, 0, 0}, {50, 8, 80, 18, 100, 9, 0, 0}, {20, 8, 50, 18, 80, 9, 100, 19},
            {40, 9, 70, 19, 80, 10, 100, 18}, {30, 10, 70, 19, 90, 11, 100, 20}, {30, 11, 60, 19, 80, 12, 100, 20}
    };
    /**
     * Kill goal per quest block, read with questStage / 4. Stages 1, 5, 9, 13, 17 and 21 need 15,
     * 1, 3, 10, 30 and 1.
     */
    public static final int[] questTargets = {15, 1, 3, 10, 30, 1};
    /**
     * One row per sprite group. drawSprite reads entry frame + 3, that is index 3, 7 or 11 for
     * frames 0, 4 and 8, as the height by which the image is lifted above the anchor.
     */
    public static final int[][] spriteOffsets = {{0, 24, 39, 34, 24, 21, 36, 34, 45, 22, 36, 34}, {67, 24, 36, 35, 91, 16, 38, 35, 107, 22, 39, 36}, {29, 24, 42, 41, 0, 29, 31, 29, 131, 33, 32, 32}, {76, 26, 38, 37, 53, 23, 32, 31, 102, 29, 35, 35}};
    /**
     * Seven shop cells. Rows 0 to 4 are (item id, count) for consumables; rows 5 and 6 are full
     * six-field templates for ids 8 and 9, which transferItem copies into the bag on purchase.
     */
    public static final int[][] shopStock = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {8, 1, 2162711, 458762, 1, 0}, {9, 0, 4194346, 1703967, 0, 0}};
    /**
     * One row per slash group 0 to 3, holding four (x offset, y offset, transform) triples.
     * paintPlayer starts reading at val 0, 3, 6 or 9. 8192 and 16384 are the flips, 180 the half
     * turn, and 90 or 8282 select the pre-rotated image.
     */
    public static final int[][] slashOffsets = {{-17, -19, 8192, 4, -38, 90, 12, -39, 16384, -31, -24, 8192}, {-21, -19, 0, -16, -38, 8282, -42, -39, 180, 2, -25, 0}, {-22, -36, 16384, -16, -42, 8282, 4, -38, 16384, -35, -32, 8192}, {-18, -38, 180, 4, -41, 90, -36, -40, 180, 3, -32, 0}};
    /**
     * Quest rewards, one row per reward stage (questStage 2, 6, 10 and so on), in the format that
     * transferItem mode 304 walks through.
     */
    public static final int[][] rewardPacks = {{0, 10, 60, 5}, {9, 0, 4194346, 1703967, 1, -1}, {7, 3, 6, 2, 60, 5}, {20, 0, 21299372, 64, -1, -1}, {1, 10, 11, 0, 16056423, 4849747, -1, -1}, {60, 10, 15, 0, 11403336, 5439582, 2, -1}};
    /**
     * Three base sites on area 0. Fields 0 and 1 are the world position of the plate, and field 4
     * is its width, half of which centres the banner.
     */
    public static final int[][] baseSlots = {{290, 180, 0, 0, 30, 39}, {350, 250, 0, 41, 39, 40}, {180, 220, 41, 0, 40, 60}};
    /**
     * Per item id, [0] is the base price. For potion ids 0 to 3, [1] is the amount restored. For
     * equipment, [1] packs the strength << 16 | agility needed, and [2] packs the attack range
     * (min << 16 | max) or, for armour, the defence in its low word.
     */
    public static final int[][] itemStats = {{12, 50}, {108, 150}, {12, 40}, {108, 120}, {40, 120}, {20, 255}, {720, 0}, {1440, 0}, {72, 1638420, 262150}, {144, 4194346, 1703967}, {288, 9502804, 3276857}, {576, 16056423, 4849747}, {1152, 18022620, 6422635}, {972, 2883616, 1900583}, {1044, 4915259, 3735614}, {1188, 11403336, 5439582}, {1476, 14745752, 7274618}, {2052, 19988702, 8650898}, {108, 1638422, 6}, {432, 8192072, 35}, {1260, 21299372, 64}, {1008, 3604522, 31}, {1332, 11468922, 62}, {1160, 18022672, 90}};
    /**
     * Maps item id to itemIcons index. Ids 13 to 17 reuse the icons of 8 to 12, and 21 to 23 those
     * of 18 to 20.
     */
    public static final byte[] imageIndex = {0, 1, 2, 3, 4, 17, 13, 14, 5, 6, 7, 8, 9, 5, 6, 7, 8, 9, 10, 11, 12, 10, 11, 12};
    /**
     * Indexed by the kind passed to spawnDrop; the value picks which gradeChances row sets the
     * drop's upgrade grade.
     */
    public static final byte[] itemKindIndex = {0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Per-step chances that spawnDrop tests in order. Each failure raises the grade by one, and
     * the closing 100 always passes.
     */
    public static final byte[][] gradeChances = {{50, 50, 50, 50, 100}, {30, 57, 50, 50, 100}, {20, 38, 50, 50, 100}};
    /**
     * Per area, groups of four ints: world x, world y, destination spawn tile (col << 16 | row),
     * and type << 16 | destination area. Type 0 draws icon 2, type 1 a blue post, and other types
     * red posts that appear only during a mission.
     */
    public static final int[][] areaObjects = {{280, 280, 2162721, 131078, 20, 80, 3735578, 1, 560, 470, 131089, 2}, {580, 290, 131083, 0}, {340, 180, 393223, 65539, 20, 200, 3670060, 0}, {30, 30, 2228247, 65538, 490, 540, 327688, 4}, {140, 540, 3670022, 5, 30, 30, 3211314, 3}, {570, 10, 1048629, 4}};
    /**
     * Pairs per arena stage: experience in hundreds, then gold in tens. Both the result screen and
     * handlePlayKey read the pair at 2 * arenaStage.
     */
    public static final short[] arenaRewards = {0, 0, 44, 100, 97, 136, 186, 185, 470, 252, 634, 342, 746, 465, 866, 633, 1025, 860, 1309, 1170, 1504, 1592, 1802, 2165, 2174, 2944};
    /**
     * (start, length) pairs into MixImageChar.dat, one per player image, 39 in all.
     */
    public static final int[] charImageOffsets = {0, 430, 430, 421, 851, 415, 1266, 414, 1680, 392, 2072, 418, 2490, 462, 2952, 407, 3359, 436, 3795, 454, 4249, 382, 4631, 407, 5038, 422, 5460, 457, 5917, 438, 6355, 426, 6781, 421, 7202, 402, 7604, 432, 8036, 468, 8504, 419, 8923, 444, 9367, 463, 9830, 394, 10224, 421, 10645, 435, 11080, 439, 11519, 435, 11954, 425, 12379, 421, 12800, 402, 13202, 432, 13634, 468, 14102, 419, 14521, 444, 14965, 463, 15428, 394, 15822, 421, 16243, 435};
    /**
     * (start, length) pairs into MixImageMon.dat for the 112 monster images.
     */
    public static final int[] monImageOffsets = {0, 283, 283, 284, 567, 288, 855, 282, 1137, 354, 1491, 340, 1831, 339, 2170, 347, 2517, 421, 2938, 405, 3343, 407, 3750, 331, 4081, 339, 4420, 375, 4795, 333, 5128, 355, 5483, 337, 5820, 335, 6155, 380, 6535, 389, 6924, 363, 7287, 387, 7674, 400, 8074, 397, 8471, 752, 9223, 730, 9953, 672, 10625, 708, 11333, 278, 11611, 278, 11889, 284, 12173, 278, 12451, 354, 12805, 340, 13145, 339, 13484, 347, 13831, 403, 14234, 388, 14622, 400, 15022, 316, 15338, 324, 15662, 360, 16022, 333, 16355, 355, 16710, 337, 17047, 335, 17382, 380, 17762, 389, 18151, 363, 18514, 387, 18901, 400, 19301, 397, 19698, 741, 20439, 715, 21154, 672, 21826, 703, 22529, 283, 22812, 284, 23096, 288, 23384, 282, 23666, 354, 24020, 340, 24360, 339, 24699, 347, 25046, 421, 25467, 405, 25872, 407, 26279, 331, 26610, 339, 26949, 375, 27324, 337, 27661, 355, 28016, 337, 28353, 339, 28692, 380, 29072, 389, 29461, 363, 29824, 387, 30211, 400, 30611, 397, 31008, 706, 31714, 678, 32392, 651, 33043, 672, 33715, 283, 33998, 284, 34282, 288, 34570, 282, 34852, 354, 35206, 340, 35546, 339, 35885, 347, 36232, 416, 36648, 403, 37051, 403, 37454, 327, 37781, 335, 38116, 370, 38486, 316, 38802, 326, 39128, 319, 39447, 315, 39762, 380, 40142, 389, 40531, 363, 40894, 387, 41281, 400, 41681, 397, 42078, 753, 42831, 724, 43555, 682, 44237, 712};
    /**
     * Eight positions in area 6 where portraitImage is drawn; paintMap mirrors the last four.
     */
    public static final int[][] shopPositions = {{433, 166}, {463, 181}, {173, 359}, {143, 344}, {488, 328}, {458, 343}, {139, 189}, {169, 174}};
    /**
     * This table and the next five hold (start, length) pairs into MixImageETC.dat.
     */
    public static final int[] spellImageOffsets = {7026, 250, 7276, 290, 7566, 352};
    public static final int[] missileImageOffsets = {7918, 265, 8183, 265, 8448, 265, 8713, 265};
    public static final int[] basePlateOffsets = {8978, 545, 9523, 585, 10108, 805};
    public static final int[] iconSetOffsets = {11446, 446, 11892, 406, 12298, 394};
    public static final int[] weaponImageOffsets = {13270, 230, 13500, 230, 13730, 263, 13993, 263, 14256, 275, 14531, 228};
    public static final int[] slashImageOffsets = {14759, 258, 15017, 277, 15294, 324, 15618, 335, 15953, 233};

    public Game() {
        random = new Random();
        textBuffer = new char[100];
        options = new int[4];
        inventory = new int[15][6];
        hpPotionRows = new int[2];
        mpPotionRows = new int[2];
        mapTiles = new byte[3600];
        drops = new int[5][8];
        upgradeSlots = new int[3];
        bannerImages = new Image[2];
        charImages = new Image[3][13];
        weaponImages = new Image[6];
        tileImages = new Image[2][29];
        iconSet = new Image[3];
        basePlates = new Image[3];
        charFrames1 = new Image[4][Unit.frameShift[0]];
        charFrames2 = new Image[4][Unit.frameShift[1]];
        charFrames3 = new Image[4][Unit.frameShift[2]];
        charFrames4 = new Image[4][Unit.frameShift[3]];
        charFrames5 = new Image[4][Unit.frameShift[4]];
        charFrames6 = new Image[4][Unit.frameShift[5]];
        spellImages = new Image[3];
        missileImages = new Image[4];
        itemIcons = new Image[19];
        arrowImages = new Image[2];
        slashImages = new Image[5];
        // Screen size is read once here, and every layout below uses these cached values.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.frameCount = 0;
        // One extra tile past the screen so a partly visible column still gets drawn; a 128 px
        // width gives 13 columns.
        this.viewCols = this.screenWidth / 10 + 1;
        this.viewRows = this.screenHeight / 10 + 1;
        if (this.viewCols > 60) {
            this.viewCols = 60;
        }
        if (this.viewRows > 60) {
            this.viewRows = 60;
        }
        // With 13 columns the view can start at column 0 to 47.
        this.maxScrollX = 60 - this.viewCols;
        this.maxScrollY = 60 - this.viewRows;
        this.armorSet = 0;
        this.inputMode = 0;
        // Starts at the first splash; paint moves on from it once nextTickTime has passed.
        this.screenState = 100;
        this.screenFrame = 0;
        // Runs before frameDelay is computed because loadOptions fills options, and options[3]
        // is read just below.
        this.loadEtcImages();
        this.loadOptions();
        // The frame delay falls as options[3] rises. A value of 0 gives 60, 1 gives 35 and 2
        // gives 10. Values above 2 make the delay smaller than 10, and 3 or more makes it zero or
        // negative.
        this.frameDelay = 10 + (50 - this.options[3] * 25);
        // The first splash stays for two seconds after construction unless a key sets nextTickTime
        // to now.
        this.nextTickTime = System.currentTimeMillis() + 2000L;
    }

    /**
     * Takes the same path as the canvas being hidden, which hands over to the midlet's
     * suspendGame.
     */
    public final void pauseGame() {
        this.hideNotify();
    }

    /** Called once the display no longer shows the canvas: stops the run loop for good. */
    public final void release() {
        this.pauseGame();
    }

    /**
     * Opens the game store, creating it if missing, and reports whether it holds any record. Any
     * exception from the store is swallowed and reads as no save.
     */
    public final boolean hasSaveData() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("BlackKnight", true)).getNumRecords() > 0) {
                store.closeRecordStore();
                return true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Rebuilds derived player state from playerCol and playerRow, so both must be set before
     * this is called.
     */
    public final void resetPlayerState() {
        // Stats come first because maxHp, maxMp and nextLevelExp depend on the current level and
        // equipment.
        this.updateStats();
        this.playerState = 1;
        this.facing = 16;
        this.comboTimer = 0;
        this.attackPhase = -1;
        this.comboQueued = false;
        // Places the player at the centre of the tile; column 27 gives x 275.
        this.playerX = this.playerCol * 10 + 5;
        this.playerY = this.playerRow * 10 + 5;
        // Half the view plus one row, so the player sits a little below the middle. paintMap
        // recomputes and clamps the view from these same values on every paint.
        this.halfCols = this.viewCols >> 1;
        this.halfRows = (this.viewRows >> 1) + 1;
        this.viewColumn = this.playerCol - this.halfCols;
        this.viewRow = this.playerRow - this.halfRows;
        this.viewPixelX = this.viewColumn * 10;
        this.viewPixelY = this.viewRow * 10;
        this.hoverZone = -1;
        this.findPotionRows();

        int i;
        // Fields 0 to 6 of every drop row become -1. Field 0 being -1 is what marks a row free for
        // spawnDrop and skips it in paintMap.
        for (i = 0; i < 5; ++i) {
            for (int k = 0; k < 7; ++k) {
                this.drops[i][k] = -1;
            }
        }

        // Also clears missionActive, so the mission objects always start hidden after a reset.
        this.resetMissionTimer();
    }

    /** Records the bag rows that hold the potion kinds 0 to 3, or -1 where there is none. */
    public final void findPotionRows() {
        this.mpPotionRows[1] = -1;
        this.mpPotionRows[0] = -1;
        this.hpPotionRows[1] = -1;
        this.hpPotionRows[0] = -1;

        // Only bag rows are scanned. If one kind sits in more than one row, the last row wins.
        for (int i = 0; i < 12; ++i) {
            switch (this.inventory[i][0]) {
                case 0:
                    this.hpPotionRows[0] = i;
                    break;
                case 1:
                    this.hpPotionRows[1] = i;
                    break;
                case 2:
                    this.mpPotionRows[0] = i;
                    break;
                case 3:
                    this.mpPotionRows[1] = i;
            }
        }
    }

    /**
     * Hands control to the play screen and starts the stripe wipe with the area title. With
     * effectTimer 5, drawEffect shows it for six paints as the timer counts 5 down to 0.
     */
    public final void beginIntro() {
        this.inputMode = 1;
        this.screenState = 201;
        this.effectState = 101;
        this.effectTimer = 5;
    }

    public final void resetMissionTimer() {
        // round up to the next full hour
        this.nextTickTime = System.currentTimeMillis();
        // For example, at 5,400,000 ms the remainder is 1,800,000 and the next tick lands at
        // 7,200,000. A time exactly on the hour moves a full hour ahead. drawEffect opens the
        // 30-second mission window once this moment passes.
        this.nextTickTime += 3600000L - this.nextTickTime % 3600000L;
        this.missionActive = false;
    }

    public final void continueGame() {
        // inputMode -1 makes paint and keyPressed do nothing while the saved state is rebuilt.
        inputMode = -1;
        // The saved area and tile are read here but replaced on the next lines, so play always
        // resumes on area 0 at tile 27, 27.
        loadRecord();
        areaIndex = 0;
        playerCol = 27;
        playerRow = 27;
        // resetPlayerState runs after loadRecord so the derived stats come from the saved level,
        // points and equipment.
        resetPlayerState();
        loadMap(areaIndex);

        // loadMap has just built fresh actors; each one is set to state 0 with a 20-tick timer and
        // left inactive before play starts.
        for (int i = 0; i < 25; i++) {
            actors[i].state = 0;
            actors[i].timer = 20;
            actors[i].active = false;
        }

        // Recomputed after the load because the saved HP and agility decide the window.
        computeComboWindow();
        beginIntro();
    }

    public final void initGame() {
        inputMode = -1;
        // Starting character: strength 25, agility 22, level 1, no experience and 1000 gold, at
        // tile 27, 27 of area 0.
        strength = 25;
        agility = 22;
        statPoints = 0;
        experience = 0;
        level = 1;
        gold = 1000;
        playerCol = playerRow = 27;
        // Every field of all 15 rows becomes -1, so all bag rows and the extra slot start empty.
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 6; j++)
                inventory[i][j] = -1;
        // Bag row 0 holds 20 of id 0 and row 1 holds 5 of id 2, the first HP and MP potion kinds.
        inventory[0][0] = 0;
        inventory[0][1] = 20;
        inventory[1][0] = 2;
        inventory[1][1] = 5;
        // Rows 12 and 13 are zeroed before their ids are set, so upgrade level, bonuses and
        // specials are 0 when computeItemStats fills in the requirement and base stat.
        for (int i = 0; i < 6; i++) {
            inventory[12][i] = 0;
            inventory[13][i] = 0;
        }
        inventory[12][0] = 8;
        computeItemStats(inventory[12]);
        inventory[13][0] = 18;
        computeItemStats(inventory[13]);
        // resetPlayerState derives maxHp and maxMp through updateStats before restoreHealth copies
        // them into curHp and curMp.
        resetPlayerState();
        restoreHealth();
        questKills = 0;
        questTarget = 0;
        questStage = 0;
        loadMap(0);
        inputMode = 1;
        frameCount = 0;
        // State 200 is the area intro; effectState 0 makes it draw the map once before showing the
        // title.
        screenState = 200;
        effectState = 0;
    }

    // recalculates the derived stats from level, points and equipment
    public final void updateStats() {
        // Armour ids 18 to 23 give rows 0, 1, 2, 0, 1, 2.
        armorSet = (inventory[13][0] - 18) % 3;
        comboTick = 0;
        damageDisplay = 0;
        // Level 1 needs 100 and level 2 needs 225.
        nextLevelExp = (level + 1) * (level + 1) * 25;
        // Subtraction binds tighter than the shift, so each level above 1 adds 2, and the armour's
        // bonus high word adds the rest. The starting gear gives 80 HP and 30 MP.
        maxHp = 80 + (level - 1 << 1) + highWord(inventory[13][4]);
        maxMp = 30 + (level - 1 << 1) + lowWord(inventory[13][4]);
        // With the starting 25 strength and 22 agility at level 1, attack is 5 + 3 + 3 = 11 and
        // maxAttack is 8 + 5 + 4 = 17. The weapon adds only the high word of its bonus field [4],
        // not its base range in [3].
        attack = (strength / 5) + (agility / 6) + (level * 3) + highWord(inventory[12][4]);
        maxAttack = (strength / 3) + (agility / 4) + (level * 4) + highWord(inventory[12][4]);
        // The starting armour, id 18, has base 6 in [3], so defence is 3 + 5 + 6 = 14. The high
        // word of the armour's special field adds more.
        defense = (strength / 8) + (agility / 4) + lowWord(inventory[13][3]) + highWord(inventory[13][5]);
    }

    // loads the character images and the monster frame set selected by i; true once the last set is loaded
    public final boolean loadSpriteImages(int i) {
        try {
            InputStream in = null;
            if (i != 0)
                in = getClass().getResourceAsStream("/MixImageChar.dat");
            byte[]data = new byte[16679];
            in.read(data);
            in.close();
            // Offset tables hold (start, length) pairs, so entry n uses indexes 2n and 2n+1. The
            // 39 images fill 3 rows of 13; n = 14 goes to charImages[1][1].
            for (int n = 0; n < 39; n++)
                charImages[n / 13][n % 13] = Image.createImage(data,
                charImageOffsets[n << 1], charImageOffsets[(n << 1) + 1]);
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception e) {
            }
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception e) {
            }
            data = null;
            in = getClass().getResourceAsStream("/MixImageMon.dat");
            data = new byte[44950];
            in.read(data);
            in.close();
            // The 112 monster images form 4 rows of 28 columns. Each value of i loads only its own
            // column range: 1 → 0–3, 2 → 4–7, 3 → 8–13, 4 → 14–17, 5 → 18–23, 6 → 24–27. For
            // example, with n = 37 the row is 1 and the column is 9, so i == 3 fills
            // charFrames3[1][1].
            for (int n = 0; n < 112; n++) {
                int column = n % 28;
                int row = n / 28;
                if (i == 1) {
                    if (column < 4)
                        charFrames1[row][column] = Image.createImage(data,
                        monImageOffsets[n << 1], monImageOffsets[(n << 1) + 1]);
                }
                else if (i == 2) {
                    if (column >= 4 && column < 8)
                        charFrames2[row][column - 4] = Image.createImage(data,
                        monImageOffsets[n << 1], monImageOffsets[(n << 1) + 1]);
                }
                else if (i == 3) {
                    if (column >= 8 && column < 14)
                        charFrames3[row][column - 8] = Image.createImage(data,
                        monImageOffsets[n << 1], monImageOffsets[(n << 1) + 1]);
                }
                else if (i == 4) {
                    if (column >= 14 && column < 18)
                        charFrames4[row][column - 14] = Image.createImage(data,
                        monImageOffsets[n << 1], monImageOffsets[(n << 1) + 1]);
                }
                else if (i == 5) {
                    if (column >= 18 && column < 24)
                        charFrames5[row][column - 18] = Image.createImage(data,
                        monImageOffsets[n << 1], monImageOffsets[(n << 1) + 1]);
                }
                else if (i == 6 && column >= 24)
                    charFrames6[row][column - 24] = Image.createImage(data,
                    monImageOffsets[n << 1], monImageOffsets[(n << 1) + 1]);
            }
            try {
                if (in != null)
                    in.close();
            }
            catch (Exception e) {
            }
        }
        catch (Exception ex) {
        }
        // The loading screen 109 calls this once per frame with i = screenFrame - 1 and stops when
        // it returns true, which happens at i = 6.
        if (i == 6)
            return true;
        return false;
    }

    /**
     * Cuts every non-player image out of one packed file at fixed (offset, length) positions. A
     * failure partway stops the cutting, so the images after that point stay null.
     */
    public final void loadEtcImages() {
        try {
            InputStream isEtc = null;
            byte[]etcData = null;
            isEtc = getClass().getResourceAsStream("/MixImageETC.dat");
            etcData = new byte[18557];
            isEtc.read(etcData);
            isEtc.close();
            // Offsets are byte positions in the packed file; each slice is a complete encoded
            // image that createImage decodes on its own.
            backgroundTile = Image.createImage(etcData, 0, 164);
            windowSideImage = Image.createImage(etcData, 164, 164);
            windowCornerImage = Image.createImage(etcData, 328, 198);
            fontImage = Image.createImage(etcData, 526, 1076);
            windowFillImage = Image.createImage(etcData, 1602, 197);
            Image img = Image.createImage(etcData, 1799, 914);
            // Each icon is a 10x10 cut from a sheet 5 icons wide. For example, i = 7 draws the
            // sheet at (-20, -10).
            for (int i = 0; i < 19; i++) {
                int column = i % 5;
                int row = i / 5;
                itemIcons[i] = Image.createImage(10, 10);
                Graphics g2 = itemIcons[i].getGraphics();
                g2.drawImage(img, 0 - (column * 10), 0 - (row * 10), Graphics.LEFT | Graphics.TOP);
            }
            splashImage = Image.createImage(etcData, 2713, 489);
            splashImage2 = Image.createImage(etcData, 3202, 477);
            arrowImages[0] = Image.createImage(etcData, 3679, 249);
            arrowImages[1] = Image.createImage(etcData, 3928, 259);
            // The tile sheet is 12 tiles wide. The first 25 cuts fill set 0 and the next 29 fill
            // set 1; for example, i = 30 becomes tileImages[1][5], cut from column 6 of row 2.
            Image img2 = Image.createImage(etcData, 4187, 2638);
            for (int i = 0; i < 54; i++) {
                if (i < 25) {
                    tileImages[0][i] = Image.createImage(10, 10);
                    Graphics g2 = tileImages[0][i].getGraphics();
                    g2.drawImage(img2, 0 - ((i % 12) * 10),
                    0 - ((i / 12) * 10), Graphics.LEFT | Graphics.TOP);
                }
                else {
                    tileImages[1][i - 25] = Image.createImage(10, 10);
                    Graphics g2 = tileImages[1][i - 25].getGraphics();
                    g2.drawImage(img2, 0 - ((i % 12) * 10),
                    0 - ((i / 12) * 10), Graphics.LEFT | Graphics.TOP);
                }
            }
            goldImage = Image.createImage(etcData, 6825, 201);
            for (int i = 0; i < 3; i++)
                spellImages[i] = Image.createImage(etcData, spellImageOffsets[i << 1],
                spellImageOffsets[(i << 1) + 1]);
            for (int i = 0; i < 4; i++)
                missileImages[i] = Image.createImage(etcData,
                missileImageOffsets[i << 1], missileImageOffsets[(i << 1) + 1]);
            for (int i = 0; i < 3; i++)
                basePlates[i] = Image.createImage(etcData, basePlateOffsets[i << 1],
                basePlateOffsets[(i << 1) + 1]);
            Image.createImage(etcData, 10913, 346);
            buttonPressedImage = Image.createImage(etcData, 11259, 187);
            for (int i = 0; i < 3; i++)
                iconSet[i] = Image.createImage(etcData, iconSetOffsets[i << 1],
                iconSetOffsets[(i << 1) + 1]);
            bannerImages[0] = Image.createImage(etcData, 12692, 200);
            bannerImages[1] = Image.createImage(etcData, 12892, 200);
            menuArrowImage = Image.createImage(etcData, 13092, 178);
            for (int i = 0; i < 6; i++)
                weaponImages[i] = Image.createImage(etcData, weaponImageOffsets[i << 1],
                weaponImageOffsets[(i << 1) + 1]);
            for (int i = 0; i < 5; i++)
                slashImages[i] = Image.createImage(etcData, slashImageOffsets[i << 1],
                slashImageOffsets[(i << 1) + 1]);
            titleDoorImage = Image.createImage(etcData, 16186, 756);
            titleLogoImage = Image.createImage(etcData, 16942, 303);
            portraitImage = Image.createImage(etcData, 17245, 575);
            barImage = Image.createImage(etcData, 17820, 437);
            barIcon = Image.createImage(etcData, 18257, 299);
            try {
                if (isEtc != null)
                    isEtc.close();
            }
            catch (Exception iOException) {
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * x is the width of the text box and y its height. Each line takes up to x / 14 + 1 characters
     * (100 gives 8) and breaks after the last '.', '-', '~' or space inside that window; lines are
     * 14 px apart. The whole text rises as screenFrame grows, so one call per paint scrolls it.
     */
    public final void drawWrappedText(String str, int x, int y, Graphics g) {
        // Top of a box of height y centred vertically. State 202 moves the box 22 px lower and
        // makes it 25 px shorter.
        int dY = screenHeight - y >> 1;
        int count = 0;
        int len = str.length();
        int lastSpace = 0;
        int displayCount = 0;
        int yOffset = 0;
        if (screenState == 202) {
            dY += 22;
            y -= 25;
        }
        int charsPerLine = (x / 14) + 1;
        while (count < len) {
            for (int i = count; i - count < charsPerLine; i++) {
                switch (str.charAt(i)) {
                case '.':
                case '-':
                case '~':
                case ' ':
                    lastSpace = i;
                }
                if (i == len - 1) {
                    lastSpace = i + 1;
                    break;
                }
            }
            // State 202 scrolls one pixel per screenFrame step; other states scroll two.
            if (screenState == 202)
                displayCount = y - screenFrame + yOffset + dY;
            else
                displayCount = y - (screenFrame * 2) + yOffset + dY;
            yOffset += 14;
            // Lines scrolled above the box are consumed without drawing. Once the last line has
            // passed the top, screenFrame becomes -1.
            if (displayCount < dY) {
                if (lastSpace >= len - 1) {
                    screenFrame = -1;
                    break;
                }
                else
                count = lastSpace + 1;
            }
            else if (displayCount > dY + y - 7)
            break;
            else {
                message = str.substring(count, lastSpace);
                count = lastSpace + 1;
                drawColoredText(message, centerX, displayCount, 2, Graphics.HCENTER | Graphics.TOP, g);
            }
        }
    }

    /**
     * Draws one frame of the screen picked by screenState, 102 to 109. screenFrame is raised
     * before drawing, so the first frame after a reset sees 1.
     */
    public final void drawTitleScreen(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        screenFrame++;
        // fade from white to black over the first frames
        if (screenFrame < 6) {
            // With screenFrame 1 the colour is 205 grey, and with 5 it is 5, almost black.
            graphics.setColor(255 - screenFrame * 50, 255 - screenFrame * 50, 255 - screenFrame * 50);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // In state 104 the door halves slide apart 8 px per frame for three frames, then stay open
        // by half the width of menu entry 1 at 14 px per character, plus 1.
        int doorOffset;
        if (screenState == 104) {
            if (screenFrame < 4) {
                doorOffset = screenFrame * 8;
            } else {
                doorOffset = (menuLabels[0][1].length() * 14 >> 1) + 1;
            }
        } else {
            doorOffset = 0;
        }
        if (screenState != 105) {
            // These are the left and right 39x80 halves of titleDoorImage, meeting at centerX.
            drawClipped(titleDoorImage, centerX - 39 - doorOffset, centerY - 40, 0, 0, 39, 80, graphics);
            drawClipped(titleDoorImage, centerX + doorOffset, centerY - 40, 39, 0, 39, 80, graphics);
            if (screenState != 106) {
                graphics.drawImage(titleLogoImage, centerX, centerY - 60, Graphics.HCENTER | Graphics.TOP);
            }
        }
        switch (screenState) {
            case 102:
                // The prompt blinks five frames on and five off after frame 5.
                if (screenFrame > 5 && screenFrame % 10 < 5) {
                    drawColoredText("\u6309\u4efb\u610f\u952e", centerX, screenHeight - 20, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    return;
                }
                break;
            case 103:
                drawBackground(graphics);
                drawWrappedText("\u4f20\u8bf4\u4e2d\u7684\u6050\u6016\u519b\u56e2 \u5373\u5c06\u5728 \u7f57\u4f26\u897f\u4e9a\u7684 \u5947\u8ff9\u4e4b\u738b \u624b\u4e0b\u8bde\u751f \u6574\u4e2a\u7f57\u4f26\u897f\u4e9a \u90fd\u5904\u5728\u4e00\u7247 \u8840\u8165\u7684\u6050\u60e7\u4e4b\u4e2d \u4e3a\u4e86\u548c\u5e73 \u5404\u8def\u82f1\u96c4 \u5c06\u5728\u6b64\u96c6\u7ed3",
                        screenWidth - 16, screenHeight - 16, graphics);
                // drawWrappedText returns -1 in screenFrame once the story has scrolled out, and
                // the screen then moves on to loading.
                if (screenFrame == -1) {
                    screenFrame = 0;
                    screenState = 109;
                    return;
                }
                break;
            case 104:
                if (screenFrame < 4) {
                    return;
                }
                // blinking arrows above and below the selected entry
                if (screenFrame % 10 < 5) {
                    graphics.drawImage(menuArrowImage, centerX, centerY - 22, Graphics.HCENTER | Graphics.TOP);
                    // The lower arrow is mirrored.
                    directGraphics.drawImage(menuArrowImage, centerX, centerY + 26, Graphics.HCENTER | Graphics.TOP, DirectGraphics.FLIP_VERTICAL);
                }
                for (int row = 0; row < 3; row++) {
                    int y = centerY - 16 + row * 14;
                    // The middle row shows the selection and the other rows its neighbours,
                    // wrapping over six entries: selection 0 shows entries 5, 0 and 1.
                    int entry = (selection + row + 5) % 6;
                    if (row == 1) {
                        drawColoredText(menuLabels[0][entry], centerX, y, 3, Graphics.HCENTER | Graphics.TOP, graphics);
                    } else {
                        drawColoredText(menuLabels[0][entry], centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    }
                }
                return;
            case 105:
                {
                    int left = centerX - 44;
                    int top = centerY - 50;
                    graphics.setColor(16777215);
                    graphics.drawRect(left + 1, top, 88, 83);
                    graphics.setColor(15719316);
                    graphics.drawRect(left, top - 1, 88, 83);
                    for (int row = 0; row < 4; row++) {
                        graphics.setColor(15719316);
                        graphics.drawLine(left, top + 17 + row * 16, left + 88, top + 17 + row * 16);
                        graphics.setColor(16777215);
                        graphics.drawLine(left, top + 18 + row * 16, left + 88, top + 18 + row * 16);
                    }
                    graphics.setColor(8404992);
                    // Highlight bar behind the selected setting; rows are 16 px apart.
                    graphics.fillRect(left + 3, top + 20 + selection * 16, 84, 12);
                    drawColoredText("\u6e38\u620f\u8bbe\u7f6e", centerX, top + 4, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    if (selection == 1) {
                        // Selecting the HUD layout previews it with drawHud, which shows fixed
                        // values while the state is 105.
                        drawHud(graphics);
                    } else if (selection == 2) {
                        if (options[2] == 0) {
                            message = "\u79fb\u52a8\u6a21\u5f0f A: 1, 3, 7, 9 \u952e";
                        } else {
                            message = "\u79fb\u52a8\u6a21\u5f0f B: 2, 4, 6, 8 \u952e";
                        }
                        drawColoredText(message, centerX, top + 90, 1, Graphics.HCENTER | Graphics.TOP, graphics);
                    }
                    drawColoredText("\u79bb\u5f00 : 5 \u952e", centerX, top + 110, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    // options[0] is shown as a two-way switch, and options[1] and options[2]
                    // as A or B.
                    for (int row = 0; row < 4; row++) {
                        int y = centerY - 30 + row * 16;
                        drawColoredText(menuLabels[1][row], centerX - 15, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                        message = null;
                        switch (row) {
                            case 0:
                                if (options[row] == 0) {
                                    message = "\u5173";
                                    break;
                                }
                                message = "\u5f00";
                                break;
                            case 1:
                            case 2:
                                if (options[row] == 0) {
                                    message = "A";
                                    break;
                                }
                                message = "B";
                                break;
                            case 3:
                                // options[3] is shown one higher, so 0 reads "1x".
                                message = (options[row] + 1) + "x";
                                break;
                            default:
                                break;
                        }
                        drawColoredText(message, centerX + 30, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    }
                    return;
                }
            case 106:
                {
                    drawBackground(graphics);
                    drawColoredText("- \u6e38\u620f\u5e2e\u52a9 -", centerX, centerY - 80, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    message = "<" + (selection + 1) + "/4>";
                    drawColoredText(message, centerX, screenHeight - 13, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    int x = centerX;
                    int y = centerY - 60;
                    switch (selection) {
                        case 0:
                            drawColoredText("\u79fb\u52a8\u6a21\u5f0f A: 1, 3, 7, 9 \u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u79fb\u52a8\u6a21\u5f0f B: 2, 4, 6, 8 \u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u653b\u51fb/\u9009\u62e9: 5 \u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u83dc\u5355/\u53d6\u6d88: \u5de6\u8f6f\u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u4f7f\u7528\u836f\u6c34: * \u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u62e3\u8d77\u7269\u54c1: 0 \u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u4ea4\u6613\u7269\u54c1: # \u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u6682\u505c : \u53f3\u8f6f\u952e", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            break;
                        case 1:
                            drawColoredText("\u5728\u83dc\u5355\u4e2d\u7684", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u72b6\u6001\u680f", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u8bbe\u7f6e\u6280\u80fd\u70b9\u6570", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u901a\u8fc7\u5347\u7ea7", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u83b7\u5f97\u6280\u80fd\u70b9\u6570", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u63d0\u9ad8\u89d2\u8272\u7684", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u57fa\u672c\u80fd\u529b", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            break;
                        case 2:
                            drawColoredText("\u5728\u6751\u6c11\u8eab\u8fb9", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u6309 5 \u952e\u6253\u5f00", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u5546\u5e97\u83dc\u5355", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u8fdb\u884c\u4ea4\u6613", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u4f8f\u5112\u5973\u5b69", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u8d2d\u4e70\u836f\u6c34\u548c\u88c5\u5907", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u5927\u8033\u602a", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u5408\u6210\u7269\u54c1", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            break;
                        case 3:
                            drawColoredText("<\u4ea4\u6613\u7269\u54c1>", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 26;
                            drawColoredText("\u4e09\u79cd\u7269\u54c1", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u53ef\u4f9b\u4ea4\u6613", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("\u6b66\u5668 \u9632\u5177 \u5b9d\u77f3", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("2 4 6 8 \u952e\uff1a\u9009\u62e9\u7269\u54c1", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("0 \u952e: \u5207\u6362\u4e70\u5356", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            y += 16;
                            drawColoredText("# \u952e: \u786e\u8ba4\u4ea4\u6613", x, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 107:
                {
                    drawBackground(graphics);
                    int y = centerY - 60;
                    drawColoredText("\u7248\u672c 1.0", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 22;
                    drawColoredText("\u53d1\u884c\uff1aSamplepub", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 16;
                    drawColoredText("\u5f00\u53d1\uff1aExamplesoft", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 26;
                    drawColoredText("\u6c49\u5316\uff1atranslator01", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 16;
                    drawColoredText("\u5f53\u4e50\u6c49\u5316\u5927\u8d5b\u53c2\u8d5b\u4f5c\u54c1", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 22;
                    drawColoredText("Copyright 2005", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 16;
                    drawColoredText("(c)Examplesoft.", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    y += 16;
                    drawColoredText("All rights reserved.", centerX, y, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    break;
                }
            case 108:
                {
                    drawBackground(graphics);
                    graphics.setColor(0);
                    int left = centerX - 55;
                    int top = centerY - 17;
                    graphics.fillRect(left - 1, top - 1, 111, 66);
                    drawColoredText("\u5df2\u5b58\u6570\u636e", centerX, top + 1, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    drawColoredText("\u5c06\u88ab\u5220\u9664", centerX, top + 1 + 14, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    drawColoredText("\u662f\u5426\u7ee7\u7eed\uff1f", centerX, top + 1 + 28, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    drawColoredText("\u662f", centerX - 20, top + 3 + 44, selection != 0 ? 1 : 2, Graphics.LEFT | Graphics.TOP, graphics);
                    drawColoredText("\u5426", centerX + 20, top + 3 + 44, selection != 1 ? 1 : 2, Graphics.LEFT | Graphics.TOP, graphics);
                    return;
                }
            case 109:
                // load one step per frame, then show the main menu
                if (loadSpriteImages(screenFrame - 1)) {
                    System.gc();
                    screenFrame = 0;
                    // The cursor starts on continue when a save exists and on new game otherwise.
                    if (hasSaveData()) {
                        selection = 1;
                    } else {
                        selection = 0;
                    }
                    screenState = 104;
                    return;
                }
                graphics.setColor(0);
                graphics.fillRect(centerX - 61, screenHeight - 36, 122, 30);
                drawColoredText("\u8f7d\u5165\u4e2d. . .", centerX, screenHeight - 33, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                graphics.setColor(8421504);
                graphics.fillRect(centerX - 60, screenHeight - 15, 120, 3);
                graphics.setColor(16777215);
                // 20 px per step, so screenFrame 6 fills the whole 120 px bar just before the last
                // step finishes.
                graphics.fillRect(centerX - 60, screenHeight - 15, 20 * screenFrame, 3);
                System.gc();
                return;
            default:
                return;
        }
    }

    public final void loadMap(int areaIndex) {
        // Areas 1 and 2 share map file 1, areas 3 and 5 use file 2, areas 4 and 6 use file 3, and
        // any other value uses file 0.
        int mapFile = 0;
        this.areaIndex = areaIndex;
        switch (areaIndex) {
            case 0:
                mapFile = 0;
                break;
            case 1:
                mapFile = 1;
                break;
            case 2:
                mapFile = 1;
                break;
            case 3:
                mapFile = 2;
                break;
            case 4:
                mapFile = 3;
                break;
            case 5:
                mapFile = 2;
                break;
            case 6:
                mapFile = 3;
                break;
            default:
                break;
        }
        try {
            // The actors are dropped before reading, so if the file cannot be read they stay null.
            for (int slot = 0; slot < 25; slot++) {
                actors[slot] = null;
            }
            InputStream in = getClass()
                    .getResourceAsStream("/map" + mapFile + ".cmp");
            byte value = (byte) in.read();
            int pos = 0;
            // run-length decoding: 125 is followed by a count and the repeated byte; a count of 0 stands for 125 itself
            do {
                if (value == 125) {
                    int count;
                    // For example, 125, 3, 7 writes three 7s, and 125, 0 writes a single 125. A
                    // run can repeat up to 255 times.
                    if ((count = in.read()) > 0) {
                        byte repeated = (byte) in.read();
                        do {
                            mapTiles[pos++] = repeated;
                        } while (--count > 0);
                        value = (byte) in.read();
                    } else {
                        mapTiles[pos++] = 125;
                        value = (byte) in.read();
                    }
                } else {
                    mapTiles[pos++] = value;
                    value = (byte) in.read();
                }
            } while (value != -1);
            in.close();
            // Unit.bind runs before the 25 actors are created so that each new Unit picks up the
            // new area.
            Unit.bind(this, this.areaIndex);
            for (int slot = 0; slot < 25; slot++) {
                actors[slot] = new Unit(slot);
            }
        } catch (Exception e) {
            System.out.println("Error-Load Map Data");
        }
        System.gc();
    }

    public final void addHp(int amount) {
        curHp += amount;
        if (curHp > maxHp) {
            curHp = maxHp;
        }
        // Recomputed after each gain so that climbing back to 21 HP or more removes the low-health
        // combo penalty.
        computeComboWindow();
    }

    public final void addMp(int amount) {
        curMp += amount;
        if (curMp > maxMp) {
            curMp = maxMp;
        }
    }

    public final void onMonsterKilled(Unit monster) {
        int reward;
        // A monster's maximum health is also its experience value. HP and MP each regain 1% of it,
        // at least 1, so a 250-HP monster gives 250 experience and 2 HP and 2 MP.
        int hpGain = (reward = Unit.maxHealth[monster.frame]) / 100;
        int mpGain = reward / 100;
        if (hpGain == 0) {
            hpGain = 1;
        }
        if (mpGain == 0) {
            mpGain = 1;
        }
        addHp(hpGain);
        addMp(mpGain);
        // The drop appears where the monster stood.
        dropX = monster.posX;
        dropY = monster.posY;
        spawnDrop(monster.frame, areaIndex, 201);
        experience += reward;
        // levelUp runs only when experience is strictly above the threshold, the same test its
        // loop uses.
        if (experience > nextLevelExp) {
            levelUp();
        }
        if (areaIndex != 6) {
            // count kills of the monster the current quest asks for
            switch (questStage) {
                case 1:
                    if (monster.frame != 0) {
                        return;
                    }
                    break;
                case 5:
                    if (monster.frame != 6) {
                        return;
                    }
                    break;
                case 9:
                    // Stage 9 counts a frame-10 kill only when rollChance(30) fails, on 70 of 101
                    // rolls, and shows the banner for it. Every other kill counts nothing.
                    if (monster.frame == 10 && !rollChance(30)) {
                        effectState = 400;
                        effectTimer = 8;
                        break;
                    }
                    return;
                case 13:
                    // Every counted kill at this stage also shows the banner.
                    if (monster.frame != 14) {
                        return;
                    }
                    effectState = 400;
                    effectTimer = 8;
                    break;
                case 17:
                    if (monster.frame != 18) {
                        return;
                    }
                    break;
                case 21:
                    if (monster.frame != 23) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reaching the target moves to the next stage, which is even and so reads as quest
            // done, and shows the banner for 8 paints.
            if (++questKills >= questTarget) {
                questStage++;
                effectState = 400;
                effectTimer = 8;
                return;
            }
        } else {
            // In the arena every kill counts toward the 44 needed per stage, whatever the monster.
            killCount++;
        }
    }

    /**
     * Fills one drop row at dropX, dropY. kind is the monster frame, or a random 0 to 23 for trade
     * offers; area picks the dropChances row; and source is 201 for a kill or 309 for a trade
     * offer. Only source 201 plays the drop sounds.
     */
    public final void spawnDrop(int kind, int area, int source) {
        // A free row is preferred; when all five are taken, the row after the previous drop is
        // overwritten, cycling through all five.
        int previous = this.dropIndex;
        this.dropIndex = -1;
        for (int slot = 0; slot < 5; slot++) {
            if (drops[slot][0] == -1) {
                this.dropIndex = slot;
                break;
            }
        }
        // all slots taken: reuse the one after the previous drop
        if (this.dropIndex == -1) {
            this.dropIndex = (previous + 1) % 5;
        }
        // Fields 0 to 6 are reset here, so a path that returns early leaves the row free.
        for (int slot = 0; slot < 7; slot++) {
            drops[this.dropIndex][slot] = -1;
        }
        // Arena kills draw from a random area row 0 to 5.
        if (area == 6) {
            area = randomRange(0, 5);
        }
        // rollChance(4 + kind) decides between gold and an item, so kind 0 gets an item on 5 of
        // 101 rolls. Trade offers always skip the gold branch.
        if (!rollChance(4 + kind) && source != 309) {
            if (areaIndex == 6) {
                return;
            }
            // Gold: kind 2 gives base 9 and an amount of 9 to 27. In the arena this branch gives
            // nothing.
            drops[this.dropIndex][0] = 50;
            int base = (kind + 1) * (kind + 1);
            drops[this.dropIndex][1] = randomRange(base, base * 3);
        } else {
            // Equipment from the area table on 56 of 101 rolls; otherwise a gem, or id 5.
            if (rollChance(55)) {
                drops[this.dropIndex][1] = 0;
                drops[this.dropIndex][4] = 0;
                drops[this.dropIndex][5] = 0;
                int roll = randomRange(0, 99);
                int tier = 0;
                while (true) {
                    if (tier >= 4) {
                        drops[this.dropIndex][6] = dropX;
                        drops[this.dropIndex][7] = dropY;
                        return;
                    }
                    // dropChances[area] holds four (threshold, item id) pairs, and the first tier
                    // whose threshold exceeds the roll wins. If none does, the slot keeps id -1
                    // but still gets a position.
                    if (roll < dropChances[area][tier << 1]) {
                        drops[this.dropIndex][0] = dropChances[area][(tier << 1) + 1];
                        // rare passes with chance kind + 1 and shifts the id into the advanced
                        // range below.
                        int rare = 0;
                        if (rollChance(kind + 1)) {
                            rare = 1;
                        }
                        // Grade counts the failed rollChance rolls before the first success, starting
                        // from 0, or from 4 for source 309. Failing twice and then succeeding
                        // gives 2, or 6. If all five fail, slot 1 keeps the 0 written above.
                        int grade = source != 309 ? 0 : 4;
                        for (int step = 0; step < 5; step++) {
                            if (rollChance(gradeChances[itemKindIndex[kind]][step])) {
                                drops[this.dropIndex][1] = grade;
                                break;
                            }
                            grade++;
                        }
                        // Even tiers are weapons. A rare weapon moves up 5 ids, for example 8 to
                        // 13, into the range that drawItemInfo labels as advanced.
                        if (tier % 2 == 0) {
                            if (rare != 0) {
                                drops[this.dropIndex][0] += 5;
                            }
                            // Requirement and base stats are computed from the rolled grade before
                            // the bonuses are ORed in, so the bonus rolls do not change them.
                            computeItemStats(drops[this.dropIndex]);
                            // Bits 1 and 2 of [4] unlock the two special attacks on the '#' key
                            // while the weapon is equipped; rare weapons always get one.
                            if (rollChance(rare != 0 ? 100 : 30)) {
                                drops[this.dropIndex][4] |= rollChance(50) ? 1 : 2;
                            }
                            // The high word of [4] adds to both attack and maxAttack in
                            // updateStats: 0x80000 gives 8, 0xc0000 gives 12 and 0x100000 gives
                            // 16.
                            if (rollChance(rare != 0 ? 60 : 50)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    drops[this.dropIndex][4] |= 0x80000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][4] |= 0xc0000;
                                } else {
                                    drops[this.dropIndex][4] |= 0x100000;
                                }
                            }
                            // Bit 1 of [5] enables critical hits in fireAtEnemies, with the high
                            // word as the chance: 15, 20 or 30.
                            if (rollChance(50)) {
                                int r = randomRange(0, 99);
                                drops[this.dropIndex][5] |= 1;
                                if (r < 50) {
                                    drops[this.dropIndex][5] |= 0xf0000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][5] |= 0x140000;
                                } else {
                                    drops[this.dropIndex][5] |= 0x1e0000;
                                }
                            }
                        } else {
                            // Odd tiers are armour; rare armour moves up 3 ids, for example 18 to
                            // 21.
                            if (rare != 0) {
                                drops[this.dropIndex][0] += 3;
                            }
                            computeItemStats(drops[this.dropIndex]);
                            // For armour, the high word of [4] raises maxHp in updateStats by 20,
                            // 40 or 60.
                            if (rollChance(50)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    drops[this.dropIndex][4] |= 0x140000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][4] |= 0x280000;
                                } else {
                                    drops[this.dropIndex][4] |= 0x3c0000;
                                }
                            }
                            // The low word of [4] raises maxMp by 20, 40 or 60.
                            if (rollChance(50)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    drops[this.dropIndex][4] |= 0x14;
                                } else if (r < 85) {
                                    drops[this.dropIndex][4] |= 0x28;
                                } else {
                                    drops[this.dropIndex][4] |= 0x3c;
                                }
                            }
                            // The high word of [5] adds 8, 12 or 16 defence through updateStats.
                            if (rollChance(rare != 0 ? 60 : 40)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    drops[this.dropIndex][5] |= 0x80000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][5] |= 0xc0000;
                                } else {
                                    drops[this.dropIndex][5] |= 0x100000;
                                }
                            }
                            // Bit 4 of [5] is the combo-window cut in computeComboWindow; only
                            // rare armour gets it.
                            if (rare != 0) {
                                drops[this.dropIndex][5] |= 4;
                            }
                        }
                        // Bit 2 of [5] adds 25 to the upgrade chance in drawUpgradeMenu.
                        if (rollChance(10)) {
                            drops[this.dropIndex][5] |= 2;
                        }
                        if (source == 201) {
                            soundManager.play(SoundManager.SOUND_5, 2);
                        }
                        drops[this.dropIndex][6] = dropX;
                        drops[this.dropIndex][7] = dropY;
                        return;
                    }
                    tier++;
                }
            }
            // Gem branch, taken on 41 of 101 rolls: id 6 on 71 of 101 inner rolls, otherwise id 7.
            if (rollChance(40)) {
                if (rollChance(70)) {
                    drops[this.dropIndex][0] = 6;
                } else {
                    drops[this.dropIndex][0] = 7;
                }
                if (source == 201) {
                    soundManager.play(SoundManager.SOUND_6, 2);
                }
            } else {
                // Id 5 comes only from kills, only once questStage is past 7, and only when
                // rollChance(50) passes.
                if (questStage <= 7 || !rollChance(50) || source != 201) {
                    return;
                }
                drops[this.dropIndex][0] = 5;
                drops[this.dropIndex][2] = 255;
            }
            // A gem or id 5 drops as a stack of one.
            drops[this.dropIndex][1] = 1;
        }
        drops[this.dropIndex][6] = dropX;
        drops[this.dropIndex][7] = dropY;
    }

    /**
     * Takes tile coordinates. updatePlayer passes positions already clamped to 20 to 580 and
     * divided by 10, so the index stays inside the 60 x 60 map.
     */
    public final boolean isWalkable(int x, int y) {
        if (areaIndex == 6) {
            // the arena floor is a fixed shape, not read from the tile map
            if (y < 13 || y > 39) {
                return false;
            }
            // The upper half widens by 2 each row: y 13 allows x 29 to 32, and y 20 allows x 15 to
            // 46.
            if (y > 12 && y < 26) {
                int widen = y - 13 << 1;
                if (x < 29 - widen || x > 32 + widen) {
                    return false;
                }
            } else if (y == 26) {
                if (x < 3 || x > 56) {
                    return false;
                }
            } else if (y < 40 && y > 26) {
                // The lower half narrows by 2 each row: y 30 allows x 11 to 48.
                int narrow = y - 27 << 1;
                if (x < 5 + narrow || x > 54 - narrow) {
                    return false;
                }
            }
        } else {
            int tile;
            // Mirrored codes 60 to 125 are folded back to their base tile before the wall test.
            if ((tile = mapTiles[y * 60 + x]) < 126 && tile >= 60) {
                tile -= 60;
            }
            // Areas 0 to 2 block tiles 10, 11, 12, 14 and 15 and the pattern code 126; later areas
            // block 10 to 16 and 22 to 28.
            if (areaIndex < 3) {
                switch (tile) {
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                        return false;
                    case 126:
                        return false;
                    default:
                        break;
                }
            } else {
                if (tile >= 10 && tile <= 16) {
                    return false;
                }
                if (tile >= 22 && tile <= 28) {
                    return false;
                }
            }
        }
        return true;
    }

    // Draw the visible part of the map with its objects
    public final void paintMap(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int mapx, mapy, ax, ay;
        int t, area;
        int stype;

        viewColumn = playerCol - halfCols;
        viewRow = playerRow - halfRows;

        // The view follows the player but stays inside the map. At the top and bottom edges
        // halfTileOffset is zeroed so no half row is left blank.
        if (viewColumn < 0) viewColumn = 0;
        else if (viewColumn > maxScrollX) viewColumn = maxScrollX;

        if (viewRow < 0) {
            halfTileOffset = 0;
            viewRow = 0;
        } else if (viewRow >= maxScrollY) {
            halfTileOffset = 0;
            viewRow = maxScrollY;
        }

        ax = 0;
        ay = halfTileOffset;
        // Tile set 1 is used from area 3 on.
        int dimmed = (areaIndex >= 3) ? 1 : 0;
        area = areaIndex;

        viewPixelX = viewColumn * 10;
        // Subtracting halfTileOffset keeps sprites and objects aligned with tile rows, which start
        // drawing at y = halfTileOffset.
        viewPixelY = viewRow * 10 - halfTileOffset;

        for (int r = 0; r < viewRows; r++) {
            mapy = (viewRow + r) * 60;
            for (int c = 0; c < viewCols; c++) {
                mapx = mapy + viewColumn + c;
                t = mapTiles[mapx];
                // Code 127 alternates tile 18 and its mirror by column, and 126 alternates tiles
                // 20 and 23.
                if (t == 127) t = 18 + ((c % 2) != 0 ? 60 : 0);
                else if (t == 126) t = 20 + ((c % 2) != 0 ? 3 : 0);
                // Codes of 60 and up reuse tile t-60 drawn flipped horizontally, so the image arrays
                // only hold unmirrored tiles.
                if (t >= 60) {
                    t -= 60;
                    dg.drawImage(tileImages[dimmed][t], ax, ay, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                } else {
                    g.drawImage(tileImages[dimmed][t], ax, ay, Graphics.TOP | Graphics.LEFT);
                }
                ax += 10;
            }
            ax = 0;
            ay += 10;
        }

        // Draw flag on base if occupied
        if (areaIndex == 0) {
            for (int c = 0; c < 3; c++) {
                int i = findBaseSlot(c);
                if (i != -1) {
                    // The banner over the active base waves only during play (state 201). The
                    // three groups never share a stage, so at most one base gets a banner.
                    int flagIdx = (screenState == 201) ? frameCount % 2 : 0;
                    g.drawImage(bannerImages[flagIdx], baseSlots[i][0] - viewPixelX + (baseSlots[i][4] >> 1), baseSlots[i][1] - viewPixelY - 10, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }

        // Draw dropped items
        for (int i = 0; i < 5; i++) {
            switch (drops[i][0]) {
                case -1: break;
                // Gold hangs from its position, while other items draw from their top-left corner.
                case 50: g.drawImage(goldImage, drops[i][6] - viewPixelX, drops[i][7] - viewPixelY, Graphics.BOTTOM | Graphics.HCENTER); break;
                default: g.drawImage(itemIcons[imageIndex[drops[i][0]]], drops[i][6] - viewPixelX, drops[i][7] - viewPixelY, 0); break;
            }
        }

        if (areaIndex == 6) {
            // Draw shop interior, the second half mirrored
            for(int c=0;c<8;c++) {
                if((c/4)==0) g.drawImage(portraitImage,shopPositions[c][0]-viewPixelX, shopPositions[c][1]-viewPixelY,Graphics.VCENTER|Graphics.HCENTER);
                else dg.drawImage(portraitImage,shopPositions[c][0]-viewPixelX, shopPositions[c][1]-viewPixelY,Graphics.VCENTER|Graphics.HCENTER,DirectGraphics.FLIP_HORIZONTAL);

            }
            return;
        }

        // Draw base plates
        if (areaIndex == 0) {
            for (int i = 0; i < 3; i++) {
                g.drawImage(basePlates[i], baseSlots[i][0] - viewPixelX, baseSlots[i][1] - viewPixelY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw level-specific objects
        for (int i = 0; i < areaObjects[area].length; i += 4) {
            ax = areaObjects[area][i] - viewPixelX;
            ay = areaObjects[area][i + 1] - viewPixelY;
            // Objects more than 20 px off screen are skipped, so they can neither draw nor
            // trigger.
            if (ax < -20 || ay < -20 || ax > screenWidth + 20 || ay > screenHeight + 20) continue;
            switch (stype = highWord(areaObjects[area][i + 3])) {
                case 0: g.drawImage(iconSet[2], ax, ay, Graphics.VCENTER | Graphics.HCENTER); break;
                // Type 1 falls into default on purpose: it sets blue, then shares the fill and
                // icon drawing. Other types are drawn in red only while missionActive is set.
                case 1: g.setColor(0xff);  // blue background for type 1
                default:
                    if (stype != 1) {
                        if (!missionActive) {
                            continue;
                        } else {
                            g.setColor(0xff0000); // red for the other types
                        }
                    }
                    g.fillRect(ax - 4, ay - 12, 8, 20);
                    g.drawImage(iconSet[frameCount & 1], ax, ay, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Check player proximity - trigger the object
            if (distanceSquared(playerX, playerY, areaObjects[area][i], areaObjects[area][i + 1] + 10) < 180) {
                // exitIndex stores the object's offset in the script row. Returning here means at
                // most one object triggers per paint, and the objects after it are not drawn this
                // frame.
                exitIndex = i;
                effectState = 102;
                soundManager.play(SoundManager.SOUND_1, 1);
                return;
            }
        }
    }

    // Find base slot matching current level
    public final int findBaseSlot(int group) {
        // Any questStage with the low bit set returns -1. Each group matches exactly four even
        // values.
        if (((questStage&0x3)==1) || ((questStage&0x3)==3)) return -1;
        // The groups are the three shop zones. Stages 0, 2, 16 and 18 flag base 0, stages 4, 6, 12
        // and 14 base 1, and stages 8, 10, 20 and 22 base 2.
        switch (group) {
            case 0:
                if (questStage == 0 || questStage == 2 || questStage == 16 || questStage == 18) return 0;
                break;
            case 1:
                if (questStage == 4 || questStage == 6 || questStage == 12 || questStage == 14) return 1;
                break;
            case 2:
                if (questStage == 8 || questStage == 10 || questStage == 20 || questStage == 22) return 2;
                break;
        }
        return -1;
    }

    // Advance the player: walk, attack and death
    public final void updatePlayer() {
        int oldX, oldY;
        int done = 0;
        // comboTick counts ticks up to comboWindow, the window in which a combo input is accepted.
        if (comboTick < comboWindow) ++comboTick;
        switch (playerState) {
            case 1:
                comboTimer = 0;
                return;
            case 2: // moving - animate and move
                if (comboTimer > 0) {
                    --comboTimer;
                    oldX = playerX;
                    oldY = playerY;
                    switch (facing) {
                        // Each step moves 10 px across and 5 px vertically, one tile column and
                        // half a tile row.
                        case 1: playerX -= 10; playerY -= 5; break;
                        case 2: playerX += 10; playerY -= 5; break;
                        case 16: playerX += 10; playerY += 5; break;
                        case 32: playerX -= 10; playerY += 5; break;
                    }
                    // Hitting an edge also cancels the other axis, so the player stops instead of
                    // sliding along the border.
                    if (playerX < 20) {
                        playerX = 20;
                        playerY = oldY;
                    } else if (playerX > 580) {
                        playerX = 580;
                        playerY = oldY;
                    }
                    if (playerY < 20) {
                        playerY = 20;
                        playerX = oldX;
                    } else if (playerY > 580) {
                        playerY = 580;
                        playerX = oldX;
                    }
                    // A wall tile undoes the whole step.
                    if (!isWalkable(playerX / 10, playerY / 10)) {
                        playerX = oldX;
                        playerY = oldY;
                    }
                    playerCol = playerX / 10;
                    playerRow = playerY / 10;

                    // Determine hover zone
                    if (areaIndex == 0) {
                        // Zone 0 is x 261-329, y 191-249; zone 1 is x 311-379, y 231-319; zone 2
                        // is x 171-249, y 201-309. Zones 0 and 1 overlap, and zone 0 wins because
                        // it is tested first.
                        if (playerX > 260 && playerX < 330 && playerY > 190 && playerY < 250) {
                            hoverZone = 0;
                        } else if (playerX > 310 && playerX < 380 && playerY > 230 && playerY < 320) {
                            hoverZone = 1;
                        } else if (playerX > 170 && playerX < 250 && playerY > 200 && playerY < 310) {
                            hoverZone = 2;
                        } else {
                            hoverZone = -1;
                        }
                    }
                    // playerY moves in steps of 5, so an odd value means the player is half a tile
                    // down. The -5 shifts the whole view to match.
                    halfTileOffset = ((playerY & 1) != 0) ? -5 : 0;
                    break;
                } else {
                    playerState = 1;
                    return;
                }
            case 3: // attack
                switch (attackPhase) {
                    case 0:
                    case 1:
                    case 2:
                        // Combo timing: tick 0 winds up, tick 1 hits. After that the combo ends
                        // unless startAction queued input through comboQueued.
                        if (comboTimer == 0) {
                            ++comboTimer;
                        } else if (comboTimer == 1) {
                            // Tick 1 applies the hit. Phase 2 tests once more after the timer
                            // step, with its hit point 10 px further along, so the dash can hit
                            // twice.
                            if (fireAtEnemies()) done = 1;
                            else done = 0;
                            ++comboTimer;
                            if (attackPhase == 2) {
                                if (fireAtEnemies()) done = 1;
                            }
                            if (done != 0) {
                                soundManager.play(SoundManager.SOUND_3, 2);
                            } else {
                                soundManager.play(SoundManager.SOUND_2, 3);
                            }
                            done = 0;
                        } else if (comboTimer > 1) {
                            if (!comboQueued) {
                                done = 1;
                                break;
                            }
                            // With a press queued, the step waits until comboTick reaches
                            // comboWindow - 1; then the next phase starts at tick 1, and phase 2
                            // wraps back to 0.
                            if (comboTick >= comboWindow - 1 && comboQueued) {
                                comboTimer = 1;
                                comboTick = 1;
                                ++attackPhase;
                                if (attackPhase == 3) attackPhase = 0;
                                comboQueued = false;
                            }
                        }
                        break;
                    // Special 10 strikes once, on the tick its timer passes 4, and ends there.
                    case 10:
                        if (comboTimer == 1) soundManager.play(SoundManager.SOUND_2, 3);
                        ++comboTimer;
                        if (comboTimer > 4) {
                            fireAtEnemies();
                            done = 1;
                        }
                        break;
                    // Special 11 strikes on every tick from timer 5 through 7, three hits in all,
                    // and ends when the timer passes 7.
                    case 11: // douse
                        if (comboTimer == 1) soundManager.play(SoundManager.SOUND_2, 3);
                        ++comboTimer;
                        if (comboTimer > 4) {
                            fireAtEnemies();
                        }
                        if (comboTimer > 7) {
                            done = 1;
                        } else {
                            done = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (done != 0) {
                    attackPhase = -1; // attack done
                    playerState = 1;
                }
                return;
            case 5: // dead
                ++comboTimer;
                // After 16 ticks dead, handleDefeat revives the player.
                if (comboTimer > 15) {
                    handleDefeat();
                    return;
                }
                return;
        }
    }

    // Start player action (attack or special attack)
    public final void startAction(int action) {
        // Actions: 0 is the normal attack, 1 special 10 costing 12 MP, and 2 special 11 costing 22
        // MP.
        int manacost = 22;
        int slot = -1;

        // A running special blocks all new actions until comboTick reaches 7.
        if (attackPhase > 9 && comboTick < 7) return; // special attack still running

        switch (action) {
            case 0: // attack
                if (attackPhase == -1) {
                    attackPhase = 0; // new attack
                } else if (comboTick < comboWindow) {
                    // During a combo, pressing attack only queues the next step. updatePlayer
                    // consumes the queue.
                    comboQueued = true; // continue the combo
                    return;
                } else return;
                break;
            case 1:
                manacost -= 10;
            case 2:
                if (curMp < manacost) {
                    // When MP is short, the small MP potion is drunk first, then the large one;
                    // with neither, the action is refused.
                    if (mpPotionRows[0] != -1) {
                        slot = mpPotionRows[0];
                    } else if (mpPotionRows[1] != -1) {
                        slot = mpPotionRows[1];
                    }
                    if (slot == -1) return;
                    // If curMp is short, the remainder is charged after useItem. For example, with
                    // curMp 5 and cost 12, curMp goes to 0, the item is used, then 7 is subtracted.
                    manacost -= curMp;
                    curMp = 0;
                    useItem(slot);
                }
                // Set only once the cost is met, so a refused special leaves the attack state.
                attackPhase = 9 + action;  // 10,11
                curMp -= manacost;
                break;
        }
        // Every accepted action restarts both timers and enters the attack state.
        comboTimer = 0;
        comboTick = 0;
        playerState = 3; // attack state
    }

    // Recompute the combo window after a change of agility, armour or health
    public final void computeComboWindow() {
        // Agility 20 to 61 gives 5, 62 to 111 gives 4, 112 to 176 gives 3, and anything else,
        // including below 20, gives 2. The starting agility 22 gives 5; armour bit 4 and HP below
        // 21 each take 2, floored at 2.
        if ((agility < 20) || (agility > 61)) {
            if ((agility < 62) || (agility > 111)) {
                if ((agility < 112) || (agility > 176)) {
                    comboWindow = 2;
                } else {
                    comboWindow = 3;
                }
            } else {
                comboWindow = 4;
            }
        } else {
            comboWindow = 5;
        }
        if ((inventory[13][5] & 4) != 0) {
            comboWindow -= 2;
        }
        if (curHp < 21) {
            comboWindow -= 2;
        }
        if (comboWindow < 2) {
            comboWindow = 2;
        }
    }

    // Hit all enemies within the attack area
    public final boolean fireAtEnemies() {
        boolean result = false;
        hitY = 0;
        hitX = 0;

        // Special 10 centres its wide range 15 px above the player.
        if (attackPhase == 10) {
            hitRange = 0x420;  // splash effect, 1056
            hitX = playerX;
            hitY = playerY - 15;
        } else if (attackPhase == 11) {
            hitRange = 288;
            // effectX and effectY are screen positions written by paintPlayer. Adding the view
            // offset turns them into world coordinates, so this phase's hit point depends on the
            // last paint.
            hitX = effectX + viewPixelX;
            hitY = effectY + viewPixelY;
        } else {
            hitRange = 180;
            // The dash step moves its hit point 10 px across and 5 px vertically for each tick
            // past the first.
            if (attackPhase == 2) {
                hitX = (comboTimer - 1) * 10;
                hitY = (comboTimer - 1) * 5;
                hitRange = 288;
            }
            // The hit point is pushed ahead of the player according to the facing.
            switch (facing) {
                case 1:
                    hitX = playerX - 6 - hitX;
                    hitY = playerY - 6 - hitY;
                    break;
                case 2:
                    hitX = playerX + 6 + hitX;
                    hitY = playerY - 12 - hitY;
                    break;
                case 16:
                    hitX = playerX + 6 + hitX;
                    hitY = playerY + 12 + hitY;
                    break;
                case 32:
                    hitX = playerX - 6 - hitX;
                    hitY = playerY + 6 + hitY;
                    break;
            }
        }

        // Every actor in range is hit, and the return value says whether any was.
        for (int n = 0; n < 25; n++) {
            boolean validTarget;
            if(actors[n].isInRange(hitX, hitY, hitRange)) validTarget=true;
            else continue;

            int hit;
            if (validTarget) {
                // 5 px of knockback in the facing direction.
                switch (facing) {
                    case 1:
                        actors[n].offsetX = -5;
                        actors[n].offsetY = -5;
                        break;
                    case 2:
                        actors[n].offsetX = 5;
                        actors[n].offsetY = -5;
                        break;
                    case 16:
                        actors[n].offsetX = 5;
                        actors[n].offsetY = 5;
                        break;
                    case 32:
                        actors[n].offsetX = -5;
                        actors[n].offsetY = 5;
                        break;
                }

                // Damage is a roll between attack and maxAttack, reduced per enemy frame. A result
                // of zero or less becomes a 1-3 chip hit.
                hit = randomRange(attack, maxAttack) - Unit.armor[actors[n].frame];
                // For example, attack 11 to 17 against armour 5 deals 6 to 12.
                if (hit <= 0) {
                    hit = randomRange(1, 3);
                }
                boolean critical = false;
                // Weapon special bit 1 enables criticals at the chance in its high word; ids above
                // 12 triple the hit, the others double it.
                if ((inventory[12][5] & 1) != 0) {
                    if (rollChance(highWord(inventory[12][5]))) {
                        if (inventory[12][0] > 12) hit *= 3;
                        else hit *= 2;
                        critical = true;
                        // The knockback doubles to 10 px.
                        actors[n].offsetX *= 2;
                        actors[n].offsetY *= 2;
                    }
                }
                // While id 5 fills the extra slot and HP is above 3, each hit is 1.3 times
                // stronger, costs 3 HP and one count from [2]. When the count reaches 0, the first
                // id-5 item in the bag takes its place.
                if (inventory[14][0] != -1) {
                    if (curHp > 3) {
                        hit = hit * 13 / 10;
                        applyDamage(30, 1);// 1.3x damage, costs health
                        inventory[14][2]--;
                        if (inventory[14][2] == 0) { // find a successor and equip it
                            for (int o = 0; o < 6; o++) {
                                inventory[14][o] = -1;
                            }
                            for (int o = 0; o < 12; o++) {
                                if (inventory[o][0] == 5) {
                                    for (int p = 0; p < 6; p++) {
                                        inventory[14][p] = inventory[o][p];
                                    }
                                    consumeSlot(o, 201);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Specials deal 2.5 times the damage; 10 becomes 25.
                if (attackPhase==10 || attackPhase==11) hit=hit*25/10;
                // 0x200000 tags the hit as critical for takeHit(), after all multipliers.
                if (critical) hit |= 0x200000;
                actors[n].takeHit(hit, attackPhase);
                result = true;
            }

        }

        return result;
    }

    // Apply damage to player
    public final void applyDamage(int base, int selfCost) {
        int hit;
        if (playerState == 5) return; // don't damage when already dead
        // The raw hit is base plus or minus 10% minus two thirds of defence. Base 30 against
        // defence 14 gives 27 to 33 minus 9, so 18 to 24. At 0 or below, a 1 to 3 chip hit lands
        // instead.
        if ((hit = randomRange(base - base / 10, base + base / 10) - defense * 2 / 3) <= 0) {
            hit = randomRange(1, 3);
        }
        // Self-cost damage is always exactly 3.
        if (selfCost == 1) hit = 3;

        curHp -= hit;

        // HP at or below 0 switches to the dead state, and updatePlayer then counts comboTimer up
        // to the revive.
        if (curHp <= 0) {
            comboTimer = 0;
            playerState = 5;
        } else if (curHp < 21 && curHp + hit >= 21) {
            // Recompute only on crossing below 21, so computeComboWindow applies its low-health
            // penalty once.
            computeComboWindow();
        }

        if (selfCost == 1) {
            damageDisplay = 0x20003;
            return;
        }

        // The upper half is a display counter that paintPlayer lowers by 65536 per paint; the
        // lower half is the number shown. 5 shows for four paints. The fixed self-damage above
        // uses 2, so it shows for one.
        damageDisplay = hit | 0x50000; // DAMAGE!
    }

    // Handle the player's death
    public final void handleDefeat() {
        // HP and MP are refilled first. In the arena the result screen follows instead of a
        // restart.
        restoreHealth();
        if (areaIndex == 6) {
            screenState = 203;
            frameCount = 0;
            return;
        }

        // experience loses nextLevelExp and never goes below zero.
        experience = experience - nextLevelExp * 10 / 10;
        if (experience < 0) experience = 0;

        restartLevel();
    }

    // Reset to spawn after defeat
    public final void restartLevel() {
        // Back to the village spawn. resetPlayerState must follow the new tile and come before
        // loadMap rebuilds the actors. Item id 4 also ends up here.
        playerCol = 27;
        playerRow = 27;
        resetPlayerState();
        loadMap(0);
        beginIntro();

        soundManager.play(SoundManager.SOUND_1, 1);
    }

    // Paint the player sprite, the weapon and the attack effects
    public final void paintPlayer(Graphics g) {
        int grp = 0;
        // Rightward facings draw unflipped, and leftward ones mirror the same images.
        int frame = (((facing & 0x12) != 0) ? 0 : DirectGraphics.FLIP_HORIZONTAL);
        int val = 0;
        int dx = playerX - viewPixelX, dy = playerY - viewPixelY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        switch (playerState) {
            case 1:
                comboTimer = 0;
            // fall through
            case 2:
                // Upward facings use group 1 and downward ones group 0. The walk cycle maps
                // comboTimer % 4 to frames 0, 4 and 8, which drawSprite turns into columns 0 to 2.
                grp = ((facing & 0x3) != 0) ? 1 : 0;
                switch (comboTimer % 4) {
                    case 1:
                        val = 0;
                        break;
                    case 0:
                        val = 4;
                        break;
                    case 2:
                        val = 4;
                        break;
                    case 3:
                        val = 8;
                        break;
                }
                drawSprite(dx, dy, grp, val, frame, g);
                break;
            case 3:
                // Attack poses use group 3 for upward facings and group 2 for downward ones.
                grp = (facing & 3) != 0 ? 3 : 2;
                switch (attackPhase) {
                    default:
                        break;
                    case 0:
                        val = (comboTimer != 1) ? 4 : 0;
                        break;
                    case 1:
                        val = (comboTimer != 1) ? 0 : 4;
                        break;
                    case 2:
                        // The dash slides the body 8 px across and 4 px vertically per tick in the
                        // facing direction.
                        if ((facing & 3) == 0) dy += comboTimer * 4;
                        else dy -= comboTimer * 4;
                        if ((facing & 0x21) == 0) dx += comboTimer * 8;
                        else dx -= comboTimer * 8;
                        val = 8;
                        break;
                    case 10:
                        val = 4;
                        frame = frame != 0 ? 0 : DirectGraphics.FLIP_HORIZONTAL;
                        break;
                    case 11: // spray
                        val = (comboTimer >= 4) ? 4 : 0;
                        break;
                }
                drawSprite(dx, dy, grp, val, frame, g);
                break;
            case 5:
                // Dead pose: column 12 of the armour row, mirrored for leftward facings.
                dg.drawImage(charImages[armorSet][12], dx, dy, Graphics.VCENTER | Graphics.HCENTER, frame);
                return;
            default:
        }
        // weapon graphic next to the player
        effectX = dx;
        effectY = dy;
        // A plain break leaves only the switch and still draws the weapon, while break drawWeapon
        // skips it. Special 10 shows the weapon only at tick 4.
        drawWeapon: {
            switch (playerState) {
                default:
                    break;
                case 3:
                    if (attackPhase == 10) {
                        if (comboTimer != 4) break drawWeapon;
                    }
                    else if (attackPhase==11) {
                        effectY += ((comboTimer % 2) != 0) ? -1 : 1;
                    }

                    if (val == 0) {
                        effectY -= 19;
                        if (facing == 2) {
                            effectX -= 30;
                            frame = DirectGraphics.FLIP_HORIZONTAL;
                        } else if (facing == 1) {
                            effectX += 30;
                            frame = 0;
                        }
                        break;
                    }
                    if (val != 4) {
                        if (val == 8) {
                            switch (facing) {
                                case 1:
                                    frame = DirectGraphics.FLIP_HORIZONTAL;
                                    effectY -= 6;
                                    break;
                                case 2:
                                    frame = 0;
                                    effectY -= 6;
                                    break;
                                case 16:
                                    frame = DirectGraphics.FLIP_VERTICAL;
                                    effectY += 18;
                                    break;
                                case 32:
                                    frame = DirectGraphics.ROTATE_180;
                                    effectY += 18;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    effectY += 21;
                    if (facing == 16) {
                        if (attackPhase==10) {
                            frame = DirectGraphics.FLIP_VERTICAL;
                            effectX -= 2;
                        } else {
                            frame = DirectGraphics.ROTATE_180;
                            effectX -= 26;
                        }
                        break;
                    }
                    // In this pose only the two downward facings show the weapon.
                    if (facing != 32) break drawWeapon;
                    if (attackPhase==10) {
                        frame = DirectGraphics.ROTATE_180;
                        effectX += 2;
                    } else {
                        frame = DirectGraphics.FLIP_VERTICAL;
                        effectX += 26;
                    }
                    break;
            }
            switch (facing) {
                case 1:
                    effectX -= 13;
                    effectY -= 31;
                    break;
                case 2:
                    effectX += 13;
                    effectY -= 31;
                    break;
                case 16:
                    effectX += 16;
                    effectY -= 33;
                    break;
                case 32:
                    effectX -= 16;
                    effectY -= 33;
                    break;
                default:
            }
            if (val == 0) effectY += 3;
            else if (val == 8) effectY -= 3;

            // Weapon ids 8 to 12 pick images 0 to 4, and ids 13 to 17 wrap to 0 to 4 again.
            dg.drawImage(weaponImages[(inventory[12][0] - 8) % 5], effectX, effectY, Graphics.TOP | Graphics.HCENTER, frame);
        }

        // The slash travels 12 px per tick past tick 3. effectX and effectY are left holding its
        // anchor, which fireAtEnemies reads one tick later during special 11.
        int reach = (comboTimer - 3) * 12;
        if (playerState == 3) {
            // ------sword attack------
            switch (facing) {
                case 1:
                    grp = 2;
                    effectX = dx - reach - 5;
                    effectY = dy - reach / 3 - 24;
                    break;
                case 2:
                    grp = 3;
                    effectX = dx + reach - 5;
                    effectY = dy - reach / 3 - 24;
                    break;
                case 16:
                    grp = 0;
                    effectX = dx + reach;
                    effectY = dy + reach / 3;
                    break;
                case 32:
                    grp = 1;
                    effectX = dx - reach;
                    effectY = dy + reach / 3;
                    break;
            }

            // Phases 0 and 1 show the small slash from their own triple (val 0 or 3) on every tick
            // except 1. Special 10 shows the large slash (val 6 or 9) on ticks 2 and 3.
            switch (attackPhase) {
                case 11: // spray
                    grp = -1;
                    break;
                case 10:
                    if ((comboTimer == 1) || (comboTimer == 4)) grp = -1; // at start or end
                    else val = comboTimer * 3;
                    break;
                case 0:
                case 1:
                    if (comboTimer == 1) grp = -1;
                    val = attackPhase * 3;
                    break;
                case 2:
                    grp = -1;
                    break;
                default:
                    break;
            }
            // slashOffsets rows hold triples of x, y and transform starting at val. Transform 90
            // swaps in the pre-rotated image instead of rotating.
            if (grp != -1) {
                // Triples 0 and 3 use the small slash pair, and triples 6 and 9 the large pair.
                if (val < 6) {
                    switch (slashOffsets[grp][val + 2]) {
                        case 0:
                            dg.drawImage(slashImages[0], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 90:
                            dg.drawImage(slashImages[1], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case DirectGraphics.ROTATE_180:
                            dg.drawImage(slashImages[0], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                            break;
                        case DirectGraphics.FLIP_HORIZONTAL:
                            dg.drawImage(slashImages[0], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case DirectGraphics.FLIP_HORIZONTAL + 90:
                            dg.drawImage(slashImages[1], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case DirectGraphics.FLIP_VERTICAL:
                            dg.drawImage(slashImages[0], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                            break;
                    }
                } else {
                    switch (slashOffsets[grp][val + 2]) {
                        case 0:
                            dg.drawImage(slashImages[2], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 90:
                            dg.drawImage(slashImages[3], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case DirectGraphics.ROTATE_180:
                            dg.drawImage(slashImages[2], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                            break;
                        case DirectGraphics.FLIP_HORIZONTAL:
                            dg.drawImage(slashImages[2], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case DirectGraphics.FLIP_HORIZONTAL + 90:
                            dg.drawImage(slashImages[3], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case DirectGraphics.FLIP_VERTICAL:
                            dg.drawImage(slashImages[2], dx + slashOffsets[grp][val], dy + slashOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                            break;
                    }
                }
            } else if ((attackPhase==11) && (comboTimer > 3)) {
                // Special 11 draws the spell image on ticks 4 to 6, on alternating sides and 14 px
                // lower on tick 6, plus a flickering column at the anchor.
                dx=effectX;
                dy=effectY;
                switch (comboTimer) {
                    case 6:
                        effectY += 14;
                    case 4:
                    case 5:
                        {
                            effectY -= 24;
                            int flip;
                            if (((facing & 0x12) != 0 && comboTimer==4) || ((facing & 0x12) == 0 && comboTimer==5)) {
                                effectX -= 29;
                                flip=0;
                            }
                            else {
                                effectX+=2;
                                flip=DirectGraphics.FLIP_HORIZONTAL;
                            }
                            if (flip==0) dg.drawImage(spellImages[0], effectX, effectY, Graphics.TOP|Graphics.LEFT,0);
                            else dg.drawImage(spellImages[0], effectX, effectY, Graphics.TOP|Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        }
                    default:
                        break;
                }
                effectX=dx;
                effectY=dy;
                if ((comboTimer & 1) == 0) dg.drawImage(spellImages[2], effectX, effectY, Graphics.BOTTOM|Graphics.HCENTER,0);
                else dg.drawImage(spellImages[2], effectX, effectY, Graphics.BOTTOM|Graphics.HCENTER,DirectGraphics.FLIP_HORIZONTAL);
            }
        }

        // show the damage number
        if (damageDisplay != 0) {
            // Each paint lowers the counter by one, and the number climbs 2 px per paint as it
            // falls.
            damageDisplay -= 65536;
            int high;
            if ((high = highWord(damageDisplay)) == 0) {
                damageDisplay = 0;
                return;
            }
            int value = lowWord(damageDisplay);
            int rise = high;
            if (value != 0) drawNumber(value, dx, dy - 32 + (rise << 1), 4, Graphics.HCENTER | Graphics.TOP, g);
        }
    }

    public final void drawHud(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int hp;
        int mp;
        int hpMax;
        int mpMax;
        // State 105 shows fixed 80/30 values instead of the player's.
        if (screenState != 105) {
            hp = curHp;
            mp = curMp;
            hpMax = maxHp;
            mpMax = maxMp;
            if (hp < 0) {
                hp = 0;
            }
            if (mp < 0) {
                mp = 0;
            }
        } else {
            hp = 80;
            mp = 30;
            hpMax = 80;
            mpMax = 30;
        }
        int barY;
        // options[1] == 0 selects the tall HUD with round gauges. Any other value selects the
        // compact strip.
        if (options[1] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 19, screenWidth, 19);
            graphics.drawImage(barImage, 0, screenHeight - 32, (Graphics.LEFT | Graphics.TOP));
            directGraphics.drawImage(barImage, screenWidth, screenHeight - 32, (Graphics.RIGHT | Graphics.TOP),
                    (DirectGraphics.FLIP_HORIZONTAL));
            // HP is right-aligned to the left gauge and MP left-aligned to the right gauge.
            drawNumber(hp, 29, screenHeight - 10, 2, Graphics.RIGHT | Graphics.TOP, graphics);
            drawNumber(mp, screenWidth - 27, screenHeight - 10, 2, Graphics.LEFT | Graphics.TOP, graphics);
            // Height scales to a 16 px gauge, e.g. hp 40 of hpMax 80 gives 8 px, so hpMax and
            // mpMax must be nonzero. The fill grows up from the screen bottom, and the barIcon frame
            // drawn after it covers its edges.
            int hpHeight = hp * 16 / hpMax;

            graphics.setColor(0xC00000);
            graphics.fillRect(29, screenHeight - hpHeight, 15, hpHeight);
            drawClipped(barIcon, 28, screenHeight - 16, 0, 0, 17, 16, graphics);

            int mpHeight = mp * 16 / mpMax;
            graphics.setColor(192);
            graphics.fillRect(screenWidth - 43, screenHeight - mpHeight, 15, mpHeight);
            drawClipped(barIcon, screenWidth - 44, screenHeight - 16, 17, 0, 17, 16, graphics);
            barY = screenHeight - 18;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 11, screenWidth, 11);
            if (hp > 0) {
                // Width scales to centerX - 3, e.g. centerX 64 with hp 40 of 80 gives 30 px. The
                // bar turns white while bit 0x10000 of damageDisplay is set.
                int hpWidth = hp * (centerX - 3) / hpMax;
                if ((damageDisplay & 0x10000) != 0) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xC00000);
                }
                if (hpWidth > 0) {
                    graphics.fillRect(1, screenHeight - 5, hpWidth, 2);
                }
                drawNumber(hp, 40, screenHeight - 11, 2, Graphics.RIGHT | Graphics.TOP, graphics);
            }
            drawColoredText("生命", 2, screenHeight - 16, 2,
                    (Graphics.LEFT | Graphics.TOP), graphics);
            if (mp > 0) {
                int mpWidth = mp * (centerX - 3) / mpMax;
                graphics.setColor(192);
                if (mpWidth > 0) {
                    graphics.fillRect(screenWidth - mpWidth - 1, screenHeight - 5, mpWidth, 2);
                }
                drawNumber(mp, screenWidth - 26, screenHeight - 11, 2, Graphics.RIGHT | Graphics.TOP, graphics);
            }
            drawColoredText("魔法", screenWidth - 26, screenHeight - 16, 2,
                    (Graphics.LEFT | Graphics.TOP), graphics);
            barY = screenHeight - 9;
        }
        graphics.setColor(0x808080);
        // The track leaves 38 px on each side. With screenWidth 128 it is 52 px long, and experience
        // 50 of nextLevelExp 100 fills 26 px. nextLevelExp must be nonzero when inputMode is 1 and
        // experience is positive.
        graphics.fillRect(38, barY, screenWidth - 76, 2);
        if (inputMode == 1 && experience > 0) {
            graphics.setColor(0xFFE000);
            int expWidth;
            if ((expWidth = experience * (screenWidth - 76) / nextLevelExp) > 0) {
                graphics.fillRect(38, barY, expWidth, 2);
            }
        }

        // The two quick slots show the HP and MP potions that the '*' key and startAction would
        // use.
        int[][] slotRows = {null, null};
        int slotX;
        int slotY;
        if (options[1] == 0) {
            slotX = centerX - 20;
            slotY = screenHeight - 14;
        } else {
            slotX = 3;
            slotY = 4;
        }

        // A negative index means an empty slot. The first hpPotionRows entry wins over the second,
        // and the same holds for mpPotionRows.
        if (screenState != 105) {
            if (hpPotionRows[0] >= 0) {
                slotRows[0] = inventory[hpPotionRows[0]];
            } else if (hpPotionRows[1] >= 0) {
                slotRows[0] = inventory[hpPotionRows[1]];
            }
            if (mpPotionRows[0] >= 0) {
                slotRows[1] = inventory[mpPotionRows[0]];
            } else if (mpPotionRows[1] >= 0) {
                slotRows[1] = inventory[mpPotionRows[1]];
            }
        }

        for (int slot = 0; slot < 2; slot++) {
            // In state 105 both frames are drawn even though slotRows stays null. Every slotRows
            // access below is guarded by the same state test, so that test has to stay in front of
            // them.
            if (screenState == 105 || slotRows[slot] != null) {
                int offsetX = slot * 21;
                if (screenState != 105) {
                    graphics.drawImage(itemIcons[slotRows[slot][0]], slotX + offsetX, slotY + 1, 0);
                }
                graphics.setColor(0x808080);
                graphics.drawRect(slotX + offsetX - 1, slotY, 11, 11);
                graphics.drawRect(slotX + offsetX + 7, slotY - 2, 12, 8);
                graphics.setColor(0x202020);
                graphics.fillRect(slotX + offsetX + 8, slotY - 1, 11, 7);
                if (screenState != 105) {
                    // A count above 99 is written back into the inventory row as 99.
                    if (slotRows[slot][1] > 99) {
                        slotRows[slot][1] = 99;
                    }
                    drawNumber(slotRows[slot][1], slotX + offsetX + 20, slotY, 2, Graphics.RIGHT | Graphics.TOP, graphics);
                }
            }
        }
    }

    /**
     * A 116 x 132 window centred on screen; on 128 x 160 it starts at 6, 14.
     */
    public final void drawCenteredWindow(int category, Graphics graphics) {
        drawWindow(screenWidth - 116 >> 1, screenHeight - 132 >> 1, 116, 132, category, graphics);
    }

    /**
     * Drawn in layers: header, title band coloured by menuColors[category], corner gems, cloud fill,
     * side strips, bottom gems, and last a black outline over the edges. category indexes both
     * menuColors and categoryNames, so it must be 0 to 8.
     */
    public final void drawWindow(int x, int y, int width, int height, int category, Graphics graphics) {
        int bottom = y + height;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setColor(0);
        graphics.fillRect(x + 5, y, width - 10, 28);

        graphics.setColor(0x808080);
        graphics.drawLine(x + 15, y + 1, x + width - 15, y + 1);

        graphics.setColor(menuColors[category]);
        graphics.fillRect(x + 5, y + 7, width - 10, 15);

        directGraphics.drawImage(windowCornerImage, x + 5, y, (Graphics.LEFT | Graphics.TOP), 0);
        directGraphics.drawImage(windowCornerImage, x + width - 15, y, (Graphics.LEFT | Graphics.TOP),
                (DirectGraphics.FLIP_HORIZONTAL));

        int rightEdge = x + width - 8;

        // The cloud fill is tiled 10 px across and 5 px down below the 27 px header.
        for (int row = y + 27; row < bottom; row += 5) {
            for (int col = x + 5; col < rightEdge; col += 10) {
                graphics.drawImage(windowFillImage, col, row, (Graphics.LEFT | Graphics.TOP));
            }
        }

        // Side strips repeat every 12 px down both edges, and the right one is mirrored.
        for (int row = y; row < bottom - 2; row += 12) {
            directGraphics.drawImage(windowSideImage, x, row, (Graphics.LEFT | Graphics.TOP), 0);
            directGraphics.drawImage(windowSideImage, x + width - 5, row, (Graphics.LEFT | Graphics.TOP),
                    (DirectGraphics.FLIP_HORIZONTAL));
        }

        directGraphics.drawImage(windowCornerImage, x + 5, y + height - 11, (Graphics.LEFT | Graphics.TOP),
                (DirectGraphics.FLIP_VERTICAL));
        directGraphics.drawImage(windowCornerImage, x + width - 15, y + height - 11, (Graphics.LEFT | Graphics.TOP),
                (DirectGraphics.ROTATE_180));

        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        // labelAlign is passed as the colour code of drawColoredText: 0 is black, 2 white and 4
        // red.
        byte labelAlign;
        if (category == 0 || category == 6) {
            labelAlign = 0;
        } else if (category == 8) {
            // The category 8 label alternates between style 4 and style 2 every three frameCount
            // ticks.
            labelAlign = (byte) (frameCount % 6 >= 3 ? 4 : 2);
        } else {
            labelAlign = 2;
        }

        drawColoredText(categoryNames[category], x + (width >> 1), y + 8, labelAlign,
                (Graphics.HCENTER | Graphics.TOP), graphics);
    }

    public final void drawMenuScreen(Graphics graphics) {
        // effectState 0 requests one full repaint of the map, selection and background. It is set to
        // -1 first so later paints only redraw the overlay. The values 304 and 401 act as mode
        // flags and also skip this repaint.
        if (effectState == 0) {
            effectState = -1;
            paintMap(graphics);
            paintPlayer(graphics);
            drawBackground(graphics);
        }

        switch (screenState) {
            case 105:
                drawTitleScreen(graphics);
                break;

            case 106:
                drawTitleScreen(graphics);
                break;

            case 300:
            case 303:
            case 305:
                // Menu list box with the six rows of menuLabels[2].
                graphics.setColor(0xF0E0A0);
                graphics.drawRect(2, 2, 52, 90);
                graphics.setColor(0);
                graphics.fillRect(3, 3, 51, 89);
                graphics.setColor(0x804000);

                // Rows are 14 px apart starting at y 5. 305 pins the highlight on row 4 (y 61)
                // and 303 on row 2 (y 33), the rows that open them.
                if (screenState == 305) {
                    graphics.fillRect(5, 61, 47, 15);
                } else if (screenState == 303) {
                    graphics.fillRect(5, 33, 47, 15);
                } else {
                    graphics.fillRect(5, 5 + selection * 14, 47, 15);
                }

                for (int idx = 0; idx < 6; idx++) {
                    drawColoredText(menuLabels[2][idx], 7, 7 + idx * 14,
                            2, (Graphics.LEFT | Graphics.TOP), graphics);
                }

                // The system submenu overlaps the list and has its own highlight driven by
                // selection.
                if (screenState == 305) {
                    graphics.setColor(0xF0E0A0);
                    graphics.drawRect(30, 50, 52, 63);
                    graphics.setColor(0);
                    graphics.fillRect(31, 51, 51, 62);
                    graphics.setColor(0x804000);
                    graphics.fillRect(33, 53 + selection * 14, 47, 15);
                    for (int item = 0; item < 4; item++) {
                        drawColoredText(menuLabels[3][item], 35, 55 + item * 14,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                    }
                    break;
                }

                if (screenState == 303) {
                    message = "戴维拉斯   1000";
                    // The box is sized at 9 px per character of the message.
                    int boxWidth = message.length() * 9 + 8;
                    int boxX = screenWidth - boxWidth >> 1;

                    graphics.setColor(0);
                    graphics.fillRect(boxX, 30, boxWidth, 48);
                    graphics.setColor(0xF0E0A0);
                    graphics.drawRect(boxX, 30, boxWidth, 48);
                    drawColoredText("地图", boxX + 5, 33,
                            3, (Graphics.LEFT | Graphics.TOP), graphics);
                    drawColoredText("金币", boxX + boxWidth - 5, 33,
                            3, (Graphics.RIGHT | Graphics.TOP), graphics);
                    int textMode;
                    // This test must stay equal to the one guarding the '#' key in handleMenuKey, or
                    // the price would show as affordable while travel is refused.
                    if (questStage > 12 && gold >= 1000) {
                        textMode = 2;
                    } else {
                        textMode = 4;
                    }
                    drawColoredText(message, boxX + 2 + (boxWidth >> 1), 48,
                            textMode, (Graphics.HCENTER | Graphics.TOP), graphics);
                    drawColoredText("#: 移动 左软键: 离开", boxX + 2 + (boxWidth >> 1), 64,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    break;
                }
                break;

            case 301:
                drawInventory(graphics);
                drawInventoryCursor(graphics);
                drawHud(graphics);
                break;

            case 302:
                // Status panel at the right edge: stat points, experience over nextLevelExp, then
                // level, strength and agility.
                int panelX = screenWidth - 71;

                drawWindow(panelX, 6, 70, 141, 5, graphics);
                graphics.setColor(0x00A0FF);
                graphics.fillRect(panelX + 5, 36, 60, 15);
                drawColoredText("技能点 :" + statPoints, panelX + 35, 37,
                        0, (Graphics.HCENTER | Graphics.TOP), graphics);
                drawColoredText(experience + "/", panelX + 36, 57,
                        2, (Graphics.HCENTER | Graphics.TOP), graphics);
                drawColoredText(String.valueOf(nextLevelExp),
                        panelX + 63, 57, 2, (Graphics.RIGHT | Graphics.TOP), graphics);
                graphics.setColor(0);

                for (int row = 0; row < 3; row++) {
                    graphics.fillRect(panelX + 5, 75 + row * 16, 60, 15);
                }

                drawColoredText("等级 :" + level,
                        panelX + 6, 76, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                drawColoredText("强壮 :" + strength,
                        panelX + 6, 92, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                drawColoredText("敏捷 :" + agility,
                        panelX + 6, 108, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                // With points to spend, the buttons next to strength and agility appear, and
                // selection 0 or 1 picks which one FIRE raises.
                if (statPoints > 0) {
                    for (int row = 0; row < 2; row++) {
                        graphics.drawImage(buttonPressedImage, panelX + 57, 96 + row * 16, (Graphics.LEFT | Graphics.TOP));
                    }
                    // The green component steps through 0, 35, 70, 105 and 140 with frameCount,
                    // which makes the cursor pulse.
                    graphics.setColor(0xFF, frameCount % 5 * 35, 0);
                    graphics.drawRect(panelX + 56, 95 + selection * 16, 9, 9);
                }
                break;

            case 304:
                drawCenteredWindow(6, graphics);

                // The low two bits of questStage pick the view: 0 is no quest, 2 is quest done, 1
                // is a target (1, 5, 9 … 21) and 3 is a reward (3, 7 … 23). Any other value
                // reaches the default and returns without drawing.
                if ((questStage & 3) == 0) {
                    drawColoredText("没有任务", centerX, centerY,
                            4, (Graphics.HCENTER | Graphics.TOP), graphics);
                    return;
                }

                if ((questStage & 3) == 2) {
                    drawColoredText("任务完成", centerX, centerY,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    // In reward mode, after a story page, a full bag shows the two warning lines;
                    // with any free bag row nothing more is drawn.
                    if (effectState == 304) {
                        int slot = 0;
                        for (; slot < 12; slot++) {
                            if (inventory[slot][0] == -1) {
                                return;
                            }
                        }

                        drawColoredText("空", centerX, centerY + 7,
                                4, (Graphics.HCENTER | Graphics.TOP), graphics);
                        drawColoredText("先选择物品", centerX, centerY + 7 + 7,
                                4, (Graphics.HCENTER | Graphics.TOP), graphics);
                    }
                    return;
                }

                int iconIndex = 0;
                message = "";
                int iconX = centerX - 35;
                int iconY = centerY - 10;

                // Target stages show the monster to hunt with its icon and progress; stages 3, 7
                // and so on list the reward.
                switch (questStage) {
                    case 1:
                        iconIndex = 0;
                        drawMapTitle(centerX, centerY - 32, 0, graphics);
                        message = "蜘蛛";
                        break;
                    case 3:
                        graphics.drawImage(itemIcons[0], iconX, iconY, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("x 10", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(buttonPressedImage, iconX, iconY + 15, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("+ 5 点", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 5:
                        iconIndex = 6;
                        drawMapTitle(centerX, centerY - 32, 1, graphics);
                        message = "飞龙";
                        break;
                    case 7:
                        graphics.drawImage(itemIcons[6], iconX, iconY, 0);
                        drawColoredText("+ 旋转攻击", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        drawColoredText("+ 选择", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 9:
                        iconIndex = 10;
                        drawMapTitle(centerX, centerY - 32, 2, graphics);
                        message = "魔法之书";
                        break;
                    case 11:
                        graphics.drawImage(itemIcons[13], iconX, iconY, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("x 3", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(itemIcons[14], iconX, iconY + 15, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("x 2", iconX + 13,
                                iconY + 15, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(buttonPressedImage, iconX, iconY + 30, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("+ 5 点", iconX + 13,
                                iconY + 30, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 13:
                        iconIndex = 14;
                        drawMapTitle(centerX, centerY - 32, 3, graphics);
                        message = "冰之心";
                        break;
                    case 15:
                        graphics.drawImage(itemIcons[12], iconX, iconY, 0);
                        drawColoredText("+ 选择", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 17:
                        iconIndex = 18;
                        drawMapTitle(centerX, centerY - 32, 4, graphics);
                        message = "小冰雪女王";
                        break;
                    case 19:
                        graphics.drawImage(itemIcons[8], iconX, iconY, 0);
                        drawColoredText("+ 选择", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(itemIcons[1], iconX, iconY + 15, 0);
                        drawColoredText("x 10", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 21:
                        iconIndex = 23;
                        drawMapTitle(centerX, centerY - 32, 5, graphics);
                        message = "冰雪女王";
                        break;
                    case 23:
                        graphics.drawImage(itemIcons[7], iconX, iconY, 0);
                        drawColoredText("+ 火焰攻击", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        drawColoredText("+ 选择", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(buttonPressedImage, iconX, iconY + 30, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("+ 10 点", iconX + 13, iconY + 30,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    default:
                        return;
                }

                // Only target stages set message, so this picks between the progress view and the
                // reward heading.
                if (message.length() != 0) {
                    drawColoredText(message, centerX, centerY, 2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    drawColoredText(questKills + "/" + questTarget, centerX + 22, centerY + 32,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    drawUnit(iconIndex, centerX - 28, centerY + 35, graphics);
                    break;
                } else {
                    drawColoredText("任务结果", centerX, centerY - 25,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                }
                break;
        }

        if (effectState == 401) {
            graphics.setColor(0);
            graphics.fillRect(centerX - 24, centerY - 2, 48, 16);
            drawColoredText("保存成功", centerX, centerY,
                    2, (Graphics.HCENTER | Graphics.TOP), graphics);
            // effectTimer is set to 5 when saving from the menu, so the message stays for five
            // paints.
            // Resetting effectState to 0 then forces the full redraw at the top of the next paint,
            // which wipes the message.
            if (--effectTimer <= 0) {
                effectState = 0;
            }
        }
    }

    /**
     * Draws the first frame of a monster for icon slot slot. Unit.spriteSlots holds (sprite set,
     * row) pairs; the short bar below takes its colour from Unit.COLORS by slot / 3 % 4 and its
     * position from the box height in Unit.boxes.
     */
    public final void drawUnit(int slot, int x, int y, Graphics graphics) {
        int boxHeight = Unit.boxes[Unit.spriteSlots[slot << 1]][2];
        int spriteType = Unit.spriteSlots[slot << 1];
        int spriteIndex = Unit.spriteSlots[(slot << 1) + 1];

        switch (spriteType) {
            case 0:
                graphics.drawImage(charFrames1[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 1:
                graphics.drawImage(charFrames2[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 2:
                graphics.drawImage(charFrames3[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 3:
                graphics.drawImage(charFrames4[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 4:
                graphics.drawImage(charFrames5[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 5:
                graphics.drawImage(charFrames6[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;
        }

        graphics.setColor(Unit.COLORS[slot / 3 % 4]);
        graphics.fillRect(x - 5, y + (boxHeight >> 1) + 2, 10, 2);
    }

    public final void drawBackground(Graphics graphics) {
        // Integer division drops partial tiles, e.g. a 130 px width draws 8 columns covering 128
        // px.
        for (int col = 0; col < screenWidth / 16; col++) {
            for (int row = 0; row < screenHeight / 16; row++) {
                graphics.drawImage(backgroundTile, col * 16, row * 16, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Soft key -6 first backs out of the current screen. The key is then dispatched on the screen
     * it lands on, where -6 matches no case and has no second effect.
     */
    public final void handleMenuKey(int key) {
        if (key == -6) {
            if (screenState == 300) {
                inputMode = 1;
                screenState = 201;
            } else {
                switch (screenState) {
                    case 105:
                        selection = 4;
                        break;

                    case 106:
                        selection = 4;
                        break;

                    case 301:
                        // The first soft-key press after coming from 301 or 302 only clears
                        // popupMode and stays here. The next press leaves.
                        if (popupMode == 301 || popupMode == 302) {
                            popupMode = -1;
                            return;
                        }
                        selection = 0;
                        break;

                    case 304:
                        if (effectState == 304) {
                            break;
                        }
                        // fall through

                    default:
                        // Menu rows map to states 301 to 306 (screenState = selection + 301), so
                        // this puts the cursor back on the row that opened the current screen. For
                        // example, 302 gives row 1.
                        selection = screenState - 301;
                        break;
                }
                // On the quest screen in 304 mode the soft key changes nothing. Every other
                // screen returns to the menu with a full repaint.
                if (screenState != 304 || effectState != 304) {
                    screenState = 300;
                    effectState = 0;
                }
            }
        }

        switch (screenState) {
            case 105:
                // fall through
            case 106:
                // FIRE on the settings or help screen returns to the pause menu on row 4.
                if (key == FIRE) {
                    selection = 4;
                    screenState = 300;
                    effectState = 0;
                    return;
                }
                handleTitleKey(key);
                return;

            case 300:
                switch (key) {
                    case UP:
                        if (--selection < 0) {
                            selection = 5;
                            return;
                        }
                        break;

                    case DOWN:
                        if (++selection > 5) {
                            selection = 0;
                            return;
                        }
                        break;

                    // FIRE opens the screen for the highlighted row, with selection and gridCursor
                    // starting at 0.
                    case FIRE:
                        soundManager.play(SoundManager.SOUND_0, 1);
                        frameCount = 0;
                        screenState = selection + 301;
                        selection = 0;
                        gridCursor = 0;

                        // Row 5 (state 306) opens no screen. It saves, keeps the menu on that
                        // row and shows the save message for effectTimer paints.
                        if (screenState == 306) {
                            saveRecord();
                            selection = 5;
                            screenState = 300;
                            effectState = 401;
                            effectTimer = 5;
                            return;
                        }

                        effectState = 0;
                        return;
                }
                break;

            case 301:
                handleItemKey(key);
                return;

            case 302:
                switch (key) {
                    case UP:
                        selection = 0;
                        return;

                    case DOWN:
                        selection = 1;
                        return;

                    case FIRE:
                        // FIRE with no points to spend returns to the menu with row 1 highlighted.
                        if (statPoints > 0) {
                            if (selection == 0) {
                                strength++;
                            } else {
                                agility++;
                            }
                            // The stat is raised first so updateStats and computeComboWindow see the
                            // new value. The point is spent only after both.
                            updateStats();
                            computeComboWindow();
                            statPoints--;
                            return;
                        }

                        selection = screenState - 301;
                        screenState = 300;
                        effectState = 0;
                        break;
                }
                break;

            case 303:
                // Gold is deducted before the map is loaded. The same condition picks the price
                // text style in drawMenuScreen.
                if (key == KEY_POUND && questStage > 12 && gold >= 1000) {
                    gold -= 1000;
                    playerCol = 38;
                    playerRow = 22;
                    resetPlayerState();
                    loadMap(3);
                    beginIntro();
                    soundManager.play(SoundManager.SOUND_0, 1);
                    return;
                }
                break;

            case 304:
                if (!isConfirmKey(key)) {
                    return;
                }

                if (effectState == 304) {
                    // Only a reward entry (questStage ≡ 3 mod 4) is advanced, e.g. 3 to 4, before
                    // the menu is reopened.
                    if ((questStage & 3) == 3) {
                        questStage++;
                    }
                    inputMode = 1;
                    screenState = 201;
                    openMenu(hoverZone, true);
                } else {
                    selection = screenState - 301;
                    screenState = 300;
                    effectState = 0;
                }
                return;

            case 305:
                // System submenu: 0 saves and returns to the title menu, 1 opens settings, 2 opens
                // help, and 3 saves and exits the midlet.
                switch (key) {
                    case UP:
                        if (--selection < 0) {
                            selection = 3;
                            return;
                        }
                        break;

                    case DOWN:
                        if (++selection > 3) {
                            selection = 0;
                            return;
                        }
                        break;

                    case FIRE:
                        switch (selection) {
                            case 0:
                                saveRecord();
                                inputMode = 0;
                                screenState = 104;
                                screenFrame = 0;
                                if (hasSaveData()) {
                                    selection = 1;
                                } else {
                                    selection = 0;
                                }
                                break;
                            case 1:
                                screenState = 105;
                                selection = 0;
                                break;
                            case 2:
                                screenState = 106;
                                selection = 0;
                                break;
                            case 3:
                                saveRecord();
                                BlackKnight.instance.notifyDestroyed();
                                break;
                        }
                        return;
                }
                break;
        }
    }

    public final void drawInventory(Graphics graphics) {
        // Bag window at the right edge: three equipment boxes 17 px apart above a 4 x 3 grid, then
        // the gold box.
        drawWindow(screenWidth - 61, 2, 60, 131, 1, graphics);
        drawGrid(screenWidth - 55, 58, 0, graphics);
        drawBox(screenWidth - 54, 33, 12, 16, graphics);
        drawBox(screenWidth - 37, 33, 12, 16, graphics);
        drawBox(screenWidth - 20, 33, 12, 16, graphics);
        drawBox(screenWidth - 54, 111, 45, 11, graphics);
        drawColoredText("金币", screenWidth - 52, 94, 2, Graphics.LEFT | Graphics.TOP, graphics);

        byte icon1 = imageIndex[inventory[12][0]];
        graphics.drawImage(itemIcons[icon1], screenWidth - 53, 36, 0);
        byte icon2 = imageIndex[inventory[13][0]];
        graphics.drawImage(itemIcons[icon2], screenWidth - 36, 36, 0);

        if (inventory[14][0] == 5) {
            graphics.drawImage(itemIcons[17], screenWidth - 19, 36, 0);
        }

        for (int i = 0; i < 12; i++) {
            int itemId = inventory[i][0];
            // In state 308 a bag item is hidden when its row is upgradeSlots[0], or when its id
            // is 6 or 7 and its value matches upgradeSlots[id - 5]. For example, id 6 is compared
            // with upgradeSlots[1].
            if (screenState != 308 || (upgradeSlots[0] != i
                    && (itemId != 6 && itemId != 7 || upgradeSlots[itemId - 5] != inventory[i][1]))) {
                if (itemId != -1) {
                    // frameX and frameY place bag row i in the grid; row 6 goes to (24, 11).
                    graphics.drawImage(itemIcons[imageIndex[itemId]], screenWidth - 55 + frameX(i), 58 + frameY(i), 0);
                }
            }
        }

        drawNumber(gold, screenWidth - 10, 114, 2, Graphics.RIGHT | Graphics.TOP, graphics);
    }

    /**
     * Draws a 4 x 3 cell frame at x, y, each cell 12 px wide and 11 px high, with grey and
     * light-grey lines one pixel off the black ones for a bevel.
     */
    public final void drawGrid(int x, int y, int style, Graphics graphics) {
        graphics.setColor(8421504);
        int shadeCol = 0;
        int shadeX = x + 11;
        int shadeY = y;
        while (shadeCol < 4) {
            graphics.drawLine(shadeX, shadeY, shadeX, shadeY + 31);
            shadeCol++;
            shadeX += 12;
        }
        graphics.setColor(12632256);
        int lightRow = 0;
        int lightX = x + 1;
        int lightY = y - 1;
        while (lightRow < 3) {
            graphics.drawLine(lightX, lightY, lightX + 46, lightY);
            lightRow++;
            lightY += 11;
        }
        graphics.setColor(0, 0, 0);
        int col = 0;
        int colX = x;
        int colY = y - 1;
        while (col < 4) {
            graphics.drawLine(colX, colY, colX, colY + 32);
            col++;
            colX += 12;
        }
        int row = 0;
        int rowX = x + 1;
        int rowY = y + 9;
        while (row < 3) {
            graphics.drawLine(rowX, rowY, rowX + 46, rowY);
            row++;
            rowY += 11;
        }
    }

    public final void restoreHealth() {
        curHp = maxHp;
        curMp = maxMp;
        // Full HP lifts the low-health cut from the combo window.
        computeComboWindow();
    }

    /**
     * Draws the timed overlay chosen by effectState and advances its timer. Each case sets
     * effectState to -1 when done, which falls back to the default mission or arena display.
     */
    public final void drawEffect(Graphics graphics) {
        switch (effectState) {
            case 100:
                {
                    int x = playerX - viewPixelX;
                    int y = playerY - viewPixelY - 5;
                    int offset = 0;
                    // levelUp starts this at 7. Tick 7 shows only the upper arrow, ticks 6 and 5
                    // show both in place, tick 4 lifts both, and ticks 3 to 1 raise the upper
                    // arrow alone.
                    switch (effectTimer) {
                        case 0:
                            effectState = -1;
                            return;
                        case 1:
                            offset = -30;
                            break;
                        case 2:
                            offset = -29;
                            break;
                        case 3:
                            offset = -22;
                            break;
                        case 4:
                            y -= 2;
                            offset = -6;
                        case 5:
                        case 6:
                            graphics.drawImage(arrowImages[0], x, y, Graphics.HCENTER | Graphics.TOP);
                            break;
                        default:
                            break;
                    }
                    graphics.drawImage(arrowImages[1], x, y - 10 + offset, Graphics.HCENTER | Graphics.TOP);
                    effectTimer--;
                    return;
                }
            case 101:
                {
                    int stripeWidth;
                    int barWidth;
                    // Stripes are an eighth of the screen wide and shrink 3 px per tick; on a 128
                    // px screen they are 16 px wide at timer 5 and 1 px at 0.
                    if ((barWidth = (stripeWidth = screenWidth / 8) - (5 - effectTimer) * 3) > 0) {
                        for (int stripe = 0; stripe < 9; stripe++) {
                            int stripeX = stripe * stripeWidth + (effectTimer - 5) % stripeWidth - stripeWidth;
                            graphics.setColor(0);
                            graphics.fillRect(stripeX, 0, barWidth, screenHeight);
                        }
                    }
                    drawMapTitle(centerX, centerY - 20, areaIndex, graphics);
                    if (effectTimer == 0) {
                        effectState = -1;
                        return;
                    }
                    effectTimer--;
                    return;
                }
            case 102:
                // Entry exitIndex + 2 packs the spawn point, x in the high word and y in the low
                // word. Entry exitIndex + 3 holds the target map in its low word. Both are read
                // before areaIndex is overwritten, because they belong to the current map's row.
                playerCol = highWord(areaObjects[areaIndex][exitIndex + 2]);
                playerRow = lowWord(areaObjects[areaIndex][exitIndex + 2]);
                resetPlayerState();
                areaIndex = lowWord(areaObjects[areaIndex][exitIndex + 3]);
                // Map 6 is the staged arena. It restarts at stage 0 with no kills and goes through
                // the intro screenState 200 instead of starting the level directly.
                if (areaIndex == 6) {
                    arenaStage = 0;
                    killCount = 0;
                    loadMap(6);
                    frameCount = 0;
                    screenState = 200;
                    effectState = 0;
                    return;
                }
                loadMap(areaIndex);
                beginIntro();
                return;
            case 400:
                {
                    int x = playerX - viewPixelX - 6;
                    int y = playerY - viewPixelY - 47;
                    // Once questKills reaches questTarget, the hit frames always show. Before
                    // that, types 9 and 10 show icon 15 and types 13 and 14 show icon 16. Hit
                    // frames alternate on even and odd frameCount.
                    if (questKills >= questTarget) {
                        graphics.drawImage(bannerImages[frameCount % 2], x, y, Graphics.LEFT | Graphics.TOP);
                    } else if (questStage != 9 && questStage != 10) {
                        if (questStage != 13 && questStage != 14) {
                            graphics.drawImage(bannerImages[frameCount % 2], x, y, Graphics.LEFT | Graphics.TOP);
                        } else {
                            graphics.drawImage(itemIcons[16], x, y, 0);
                        }
                    } else {
                        graphics.drawImage(itemIcons[15], x, y, 0);
                    }
                    effectTimer--;
                    if (effectTimer == 0) {
                        effectState = -1;
                        return;
                    }
                    return;
                }
            default:
                {
                    if (areaIndex != 6) {
                        // A clock reading at or before nextTickTime draws nothing and leaves
                        // missionActive unchanged.
                        elapsedTime = System.currentTimeMillis() - nextTickTime;
                        if (elapsedTime <= 0L) {
                            return;
                        }
                        // blink the mission banner for the first 30 seconds
                        if (elapsedTime < 30000L) {
                            if (frameCount % 2 == 0) {
                                graphics.setColor(16760832);
                                graphics.drawString("\u6076\u9b54\u4efb\u52a1", centerX, 15, Graphics.HCENTER | Graphics.TOP);
                            }
                            missionActive = true;
                            return;
                        }
                        resetMissionTimer();
                        return;
                    }
                    message = killCount + "/44";
                    int textWidth = message.length() * 6;
                    graphics.setColor(16777215);
                    graphics.fillRect(centerX - (textWidth >> 1) - 2, 1, textWidth + 4, 16);
                    drawColoredText(message, centerX, 2, 0, Graphics.HCENTER | Graphics.TOP, graphics);
                    if (killCount < 44) {
                        return;
                    }
                    // 44 kills clear a stage. Once arenaStage reaches 12 the result screen 203
                    // follows. Otherwise kills reset and the next stage replays the intro.
                    arenaStage++;
                    if (arenaStage == 12) {
                        frameCount = 0;
                        screenState = 203;
                        return;
                    }
                    killCount = 0;
                    loadMap(6);
                    frameCount = 0;
                    screenState = 200;
                    effectState = 0;
                    return;
                }
        }
    }

    public final void drawMapTitle(int x, int y, int map, Graphics graphics) {
        graphics.setColor(16760832);
        // map / 3 picks the title group. Maps 0-2 show areaNames[0] over areaNames[map + 1], and
        // maps 3-5 show areaNames[4] over areaNames[map + 2], so map 4 uses entries 4 and 6. Maps
        // 6 and up show only areaNames[8].
        switch (map / 3) {
            case 0:
                graphics.drawString(areaNames[0], x, y, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(areaNames[map + 1], x, y + 15, Graphics.HCENTER | Graphics.TOP);
                return;
            case 1:
                graphics.drawString(areaNames[4], x, y, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(areaNames[map + 2], x, y + 15, Graphics.HCENTER | Graphics.TOP);
                return;
            default:
                graphics.drawString(areaNames[8], x, y, Graphics.HCENTER | Graphics.TOP);
                return;
        }
    }

    /**
     * Paints the screens of inputMode 1. Play (201) also runs the game logic, actors and then the
     * player, before anything is drawn.
     */
    public final void paintState(Graphics graphics) {
        switch (screenState) {
            case 200:
                // The map is drawn only on the first intro paint and stays under the title after
                // that.
                if (effectState == 0) {
                    effectState = 1;
                    paintMap(graphics);
                    return;
                }
                if (effectState != 1) {
                    return;
                }
                drawMapTitle(centerX, centerY - 20, areaIndex, graphics);
                if (areaIndex == 6) {
                    drawCenteredWindow(8, graphics);
                    // Stage numbers show one-based. Each stage owns two icons: 2 * arenaStage and
                    // the one after it.
                    drawColoredText("<\u5173\u5361 " + (arenaStage + 1) + ">", centerX, centerY - 20, 3,
                            Graphics.HCENTER | Graphics.TOP, graphics);
                    drawUnit(arenaStage * 2, centerX - 20, centerY + 16, graphics);
                    drawUnit(arenaStage * 2 + 1, centerX + 20, centerY + 16, graphics);
                }
                // After 25 frames the intro ends on its own; handlePlayKey ends it earlier, after
                // 10.
                if (frameCount > 25) {
                    beginIntro();
                    return;
                }
                break;
            case 201:
                for (int index = 0; index < 25; index++) {
                    actors[index].update();
                }
                updatePlayer();
                paintMap(graphics);
                // actors above the player are drawn behind, the rest in front
                for (int index = 0; index < 25; index++) {
                    if (actors[index].posY <= playerY) {
                        actors[index].render(viewPixelX, viewPixelY, graphics);
                    }
                }
                paintPlayer(graphics);
                for (int index = 0; index < 25; index++) {
                    if (actors[index].posY > playerY) {
                        actors[index].render(viewPixelX, viewPixelY, graphics);
                    }
                }
                drawHud(graphics);
                drawEffect(graphics);
                return;
            case 202:
                if (screenFrame == 0) {
                    drawBackground(graphics);
                }
                drawCenteredWindow(7, graphics);
                screenFrame++;
                // questStage >> 1 maps two effect types to one message; types 4 and 5 both use
                // entry 2.
                drawWrappedText(storyTexts[questStage >> 1], 100, 100, graphics);
                break;
            case 203:
                if (areaIndex == 6) {
                    drawCenteredWindow(8, graphics);
                    // arenaStage was already advanced past the cleared stage, so it is shown as
                    // is. Rewards come in pairs per stage: experience at 2 * arenaStage times 100,
                    // and gold at the next entry times 10. arenaStage 12 reads entries 24 and 25.
                    drawColoredText("<\u7ed3\u675f " + arenaStage + ">", centerX, centerY - 20, 3, Graphics.HCENTER | Graphics.TOP,
                            graphics);
                    drawColoredText("\u7ecf\u9a8c : +" + arenaRewards[arenaStage << 1] * 100, centerX, centerY, 2, Graphics.HCENTER | Graphics.TOP,
                            graphics);
                    drawColoredText("\u91d1\u5e01 : +" + arenaRewards[(arenaStage << 1) + 1] * 10, centerX,
                            centerY + 20, 2, Graphics.HCENTER | Graphics.TOP, graphics);
                    return;
                }
                break;
            case 307:
            case 308:
            case 309:
                if (effectState == 0) {
                    // Screens wider than 128 px draw the map and HUD once behind the windows.
                    // Narrower ones clear to black and, since effectState stays 0, repeat that on
                    // every paint.
                    if (screenWidth > 128) {
                        effectState = 1;
                        paintMap(graphics);
                        drawHud(graphics);
                        drawBackground(graphics);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawHud(graphics);
                    }
                }
                drawInventory(graphics);
                // screenState - 305 gives window tabs 2, 3 and 4 for the shop, bag and equipment
                // screens.
                drawWindow(screenWidth - 122, 2, 60, 131, screenState - 305, graphics);
                if (screenState == 307) {
                    drawShop(graphics);
                    return;
                }
                if (screenState == 308) {
                    drawUpgradeMenu(graphics);
                    return;
                }
                drawTradePanel(graphics);
                return;
            default:
                return;
        }
    }

    public final void handleItemKey(int key) {
        // '0' flips the panel and resets the gridCursor and popup.
        if (key == KEY_NUM0) {
            selection = selection != 0 ? 0 : 1;
            gridCursor = 0;
            frameCount = 0;
            popupMode = -1;
            return;
        }
        int navMode = 0;
        frameCount = 0;
        switch (screenState) {
            case 301:
                // FIRE uses a bag item or opens its popup; the equipment boxes do nothing.
                if (key == FIRE) {
                    if (gridCursor < 12) {
                        useItem(gridCursor);
                    }
                    return;
                }
                if (popupMode != 301 && popupMode != 302) {
                    navMode = 0;
                    break;
                }
                if (key == UP) {
                    popupChoice = 0;
                    return;
                }
                if (key == DOWN) {
                    popupChoice = 1;
                }
                return;
            case 307:
                // '#' sells the selected bag item while the bag panel is active and buys the
                // selected shop cell otherwise.
                if (key == KEY_POUND) {
                    if (selection == 0) {
                        consumeSlot(gridCursor, 307);
                        return;
                    }
                    transferItem(gridCursor, 307);
                    return;
                }
                if (selection == 0) {
                    navMode = 0;
                    break;
                }
                navMode = 1;
                break;
            case 308:
                if (key == KEY_POUND) {
                    // Result 0 (failed) and 1 (upgraded) both spend the placed gems; 2 (nothing to
                    // try) only clears the slots.
                    switch (tryEnhance()) {
                        case 0:
                            consumeSlot(-1, 308);
                            break;
                        case 1:
                            consumeSlot(-1, 308);
                            break;
                        case 2:
                            clearUpgradeSlots();
                            break;
                        default:
                            break;
                    }
                    // The trade sound plays after '#' whatever tryEnhance returned.
                    soundManager.play(SoundManager.SOUND_0, 1);
                    return;
                }
                if (key == FIRE) {
                    if (selection == 0) {
                        placeUpgradeItem(gridCursor);
                        return;
                    }
                    // On the upgrade panel, cells 1 and 2 take back one gem per press; cell 0 or
                    // any other cell clears the whole setup.
                    if (gridCursor != 1 && gridCursor != 2) {
                        clearUpgradeSlots();
                    } else if (upgradeSlots[gridCursor] > 0) {
                        upgradeSlots[gridCursor]--;
                        return;
                    }
                    return;
                }
                navMode = 1;
                break;
            case 309:
                if (key == KEY_POUND) {
                    buyTradeItem();
                    return;
                }
                navMode = 0;
                break;
            default:
                break;
        }
        switch (navMode) {
            case 0:
                // Navigation over all 15 positions. UP from the top row goes to the weapon box 12,
                // UP from 12 to 14 goes to 8 to 10, DOWN from 8 to 11 goes to 12, DOWN from 12 to
                // 14 returns to 0 to 2, and LEFT and RIGHT step through 0 to 14 with wrap.
                switch (key) {
                    case UP:
                        if (gridCursor < 4) {
                            gridCursor = 12;
                            break;
                        }
                        gridCursor -= 4;
                        break;
                    case LEFT:
                        if (gridCursor == 0) {
                            gridCursor = 14;
                            break;
                        }
                        gridCursor--;
                        break;
                    case RIGHT:
                        if (gridCursor == 14) {
                            gridCursor = 0;
                            break;
                        }
                        gridCursor++;
                        break;
                    case DOWN:
                        if (gridCursor > 11) {
                            gridCursor %= 4;
                            break;
                        }
                        if (gridCursor > 7) {
                            gridCursor = 12;
                            break;
                        }
                        gridCursor += 4;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    // Here the gridCursor wraps only over the 12 grid slots: up from 1 gives 9, and
                    // down from 9 gives 1.
                    case UP:
                        gridCursor -= 4;
                        if (gridCursor < 0) {
                            gridCursor += 12;
                        }
                        break;
                    case LEFT:
                        if (gridCursor == 0) {
                            gridCursor = 11;
                            break;
                        }
                        gridCursor--;
                        break;
                    case RIGHT:
                        if (gridCursor == 11) {
                            gridCursor = 0;
                            break;
                        }
                        gridCursor++;
                        break;
                    case DOWN:
                        gridCursor += 4;
                        if (gridCursor > 11) {
                            gridCursor -= 12;
                        }
                        break;
                    default:
                        break;
                }
                // The bag's equip panel has only entries 0-2, so the gridCursor is held there.
                if (screenState == 308 && selection == 1 && gridCursor > 2) {
                    gridCursor = 2;
                }
                return;
            default:
                return;
        }
    }

    public final void placeUpgradeItem(int slot) {
        int itemType;
        // Only types 6 to 23 react. Types 6 and 7 raise the count in upgradeSlots[1] or [2], never
        // past the stack size in inventory[slot][1], and only while upgradeSlots[0] is not -1.
        if ((itemType = inventory[slot][0]) >= 6 && itemType <= 23) {
            if (upgradeSlots[0] != -1) {
                if (itemType == 6) {
                    if (upgradeSlots[1] < inventory[slot][1]) {
                        upgradeSlots[1]++;
                    }
                } else if (itemType == 7 && upgradeSlots[2] < inventory[slot][1]) {
                    upgradeSlots[2]++;
                }
            }
            // Types above 7 take the upgrade slot, clearing the one placed before. Choosing the
            // item already placed does nothing.
            if (itemType > 7) {
                if (upgradeSlots[0] == slot) {
                    return;
                }
                clearUpgradeSlots();
                upgradeSlots[0] = slot;
            }
        }
    }

    /**
     * Outlines the cursor cell in a pulsing colour and shows its tooltip. Mode 65837 is 1 << 16 |
     * 301, which marks rows 12 to 14 as equipped.
     */
    public final void drawInventoryCursor(Graphics graphics) {
        int x;
        int y;
        if (gridCursor > 11) {
            x = screenWidth - 54 + (gridCursor - 12) * 17;
            y = 32;
            graphics.setColor(255, frameCount % 5 * 35, 0);
            graphics.drawRect(x, 32, 12, 17);
            drawItemInfo(x, 32, inventory[gridCursor], 65837, graphics);
        } else {
            x = screenWidth - 55 + frameX(gridCursor);
            y = 56 + frameY(gridCursor);
            graphics.setColor(255, frameCount % 5 * 35, 0);
            graphics.drawRect(x, y, 11, 11);
            drawItemInfo(x, y, inventory[gridCursor], 301, graphics);
        }
        if (popupMode == 301 || popupMode == 302) {
            // The popup opens to the left of the cell, as wide as the longer label at 12 px per
            // character.
            int boxWidth = maxTextWidth(menuLabels[4], graphics) + 1;
            int boxX = x - boxWidth;
            graphics.setColor(16760832);
            if (popupMode == 301) {
                graphics.fillRect(boxX, y, boxWidth, 30);
                int firstColor = 0;
                if (popupChoice == 0 && frameCount % 10 < 5) {
                    firstColor = 3;
                }
                drawColoredText(menuLabels[4][0], boxX + (boxWidth >> 1), y + 1, firstColor, Graphics.HCENTER | Graphics.TOP, graphics);
                int secondColor = 0;
                if (popupChoice == 1 && frameCount % 10 < 5) {
                    secondColor = 3;
                }
                drawColoredText(menuLabels[4][1], boxX + (boxWidth >> 1), y + 1 + 14, secondColor, Graphics.HCENTER | Graphics.TOP, graphics);
                return;
            }
            graphics.fillRect(boxX, y, boxWidth, 16);
            int color = 0;
            if (frameCount % 10 < 5) {
                color = 3;
            }
            drawColoredText(menuLabels[4][1], boxX + (boxWidth >> 1), y + 1, color, Graphics.HCENTER | Graphics.TOP, graphics);
        }
    }

    /**
     * Estimates width at 12 px per character for each line and returns the widest.
     */
    public final int maxTextWidth(String[] lines, Graphics graphics) {
        int maxWidth = 0;
        for (int index = 0; index < lines.length; index++) {
            int width;
            if ((width = lines[index].length() * 12) > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    // mode: high word set when the item is equipped, low word is the screen id
    public final void drawItemInfo(int x, int y, int[] item, int mode, Graphics graphics) {
        int itemType;
        if ((itemType = item[0]) == -1) {
            return;
        }
        int[] lineColors = new int[10];
        for (int index = 0; index < 10; index++) {
            lineColors[index] = 2;
            this.itemLines[index] = "";
        }
        int lineCount = 0;
        // Base price from itemStats: the shop buys at this and sells at three times it.
        int price = itemStats[itemType][0];
        int upgrade = -1;
        switch (lowWord(mode)) {
            case 301:
            case 308:
            case 309:
                upgrade = item[1];
                break;
            case 307:
                if (selection == 1) {
                    int cost;
                    // Buying shows the triple price, in red when gold falls short.
                    if ((cost = price * 3) > gold) {
                        lineColors[0] = 4;
                    }
                    this.itemLines[lineCount++] = "\u91d1\u5e01:" + cost;
                    upgrade = item[1];
                    break;
                }
                // In the shop, equipped items show a marker instead of a price.
                if (highWord(mode) > 0) {
                    lineColors[0] = 3;
                    this.itemLines[lineCount++] = "\u88c5\u5907";
                } else {
                    this.itemLines[lineCount++] = "\u91d1\u5e01:" + price;
                }
                upgrade = item[1];
                break;
            default:
                break;
        }
        // For consumables and gems the count is drawn over the first bag row of that id. The
        // upgrade screen subtracts the gems already placed, and a count of 0 hides the tooltip.
        if (itemType < 8) {
            int slot = 0;
            while (slot < 12) {
                if (inventory[slot][0] != itemType) {
                    slot++;
                    continue;
                }
                int count = inventory[slot][1];
                if (lowWord(mode) == 308 && (itemType == 6 || itemType == 7)) {
                    count -= upgradeSlots[itemType - 5];
                }
                if (count == 0) {
                    return;
                }
                int slotX = screenWidth - 55 + frameX(slot);
                int slotY = 50 + frameY(slot);
                graphics.setColor(0);
                graphics.fillRect(slotX, slotY, 14, 7);
                drawNumber(count, slotX + 13, slotY + 1, 2, Graphics.RIGHT | Graphics.TOP, graphics);
                break;
            }
            this.itemLines[lineCount++] = itemNames[itemType];
            // id 5 shows its counter when equipped, otherwise the level-35 requirement, in red
            // below that level.
            if (itemType == 5) {
                if (highWord(mode) > 0) {
                    this.itemLines[lineCount] = "\u751f\u547d\u503c :" + item[2];
                } else {
                    if (level < 35) {
                        lineColors[lineCount] = 4;
                    }
                    this.itemLines[lineCount] = "\u9700\u8981\u7b49\u7ea7 : 35";
                }
            }
        } else {
            int bonus = item[4];
            int special = item[5];
            int requirement = item[2];
            int baseStat = item[3];
            // Weapons: advanced ids 13 to 17 get the header line and the name of id - 5. Grades
            // below 4 are grey.
            if (itemType >= 8 && itemType <= 17) {
                if (itemType > 12) {
                    lineColors[lineCount] = 3;
                    this.itemLines[lineCount++] = "-\u9ad8\u7ea7-";
                    lineColors[lineCount] = 3;
                    this.itemLines[lineCount] = itemNames[itemType - 5];
                } else {
                    this.itemLines[lineCount] = itemNames[itemType];
                    if (upgrade < 4) {
                        lineColors[lineCount] = 1;
                    }
                }
                if (upgrade > 0) {
                    this.itemLines[lineCount] += "+" + upgrade;
                }
                lineCount++;
                this.itemLines[lineCount++] = "\u653b\u51fb:" + highWord(baseStat) + "-" + lowWord(baseStat);
            } else if (itemType >= 18 && itemType <= 23) {
                if (itemType > 20) {
                    lineColors[lineCount] = 3;
                    this.itemLines[lineCount++] = "-\u9ad8\u7ea7-";
                    lineColors[lineCount] = 3;
                    this.itemLines[lineCount] = itemNames[itemType - 8];
                } else {
                    this.itemLines[lineCount] = itemNames[itemType - 5];
                    if (upgrade < 4) {
                        lineColors[lineCount] = 1;
                    }
                }
                if (upgrade > 0) {
                    this.itemLines[lineCount] += "+" + upgrade;
                }
                lineCount++;
                this.itemLines[lineCount++] = "\u9632\u5fa1:" + baseStat;
            }
            // The requirement line turns red when strength or agility falls short; every line
            // below it defaults to blue.
            if (!meetsRequirement(requirement)) {
                lineColors[lineCount] = 4;
            }
            this.itemLines[lineCount++] = "\u5f3a\u58ee:" + highWord(requirement) + " \u654f\u6377:" + lowWord(requirement);
            for (int rest = lineCount; rest < 10; rest++) {
                lineColors[rest] = 3;
            }
            if (highWord(bonus) > 0) {
                if (itemType <= 17) {
                    this.itemLines[lineCount++] = "\u653b\u51fb +" + highWord(bonus);
                } else {
                    this.itemLines[lineCount++] = "\u9632\u5fa1 +" + highWord(bonus);
                }
            }
            if ((bonus & 1) == 1) {
                this.itemLines[lineCount++] = "\u65cb\u8f6c\u653b\u51fb(12)";
            } else if ((bonus & 2) == 2) {
                this.itemLines[lineCount++] = "\u706b\u7130\u653b\u51fb(22)";
            }
            if ((special & 1) != 0) {
                this.itemLines[lineCount++] = "\u4f1a\u5fc3\u7387 +" + highWord(special);
            }
            if ((special & 2) != 0) {
                this.itemLines[lineCount++] = "\u5e78\u8fd0 25%";
            }
            if ((special & 4) != 0) {
                this.itemLines[lineCount] = "\u63d0\u9ad8\u653b\u51fb\u901f\u5ea6";
            }
        }
        // The box opens 20 px left of and 15 px below the cell, 14 px per line, then is pushed
        // back inside the screen. On the trade screen it moves left of the bag when it would cover
        // the offer.
        x -= 20;
        y += 15;
        int boxWidth = maxTextWidth(this.itemLines, graphics) + 2;
        int boxHeight = 0;
        for (int line = 0; line < 10; line++) {
            if (this.itemLines[line].length() > 0) {
                boxHeight += 14;
            }
        }
        // keep the box on screen
        if (lowWord(mode) == 309 && x < centerX) {
            x = screenWidth - 61 - boxWidth;
        }
        if (x < 0) {
            x = 0;
        }
        if (y + boxHeight > screenHeight) {
            y = screenHeight - boxHeight + 1;
        }
        if (x + boxWidth > screenWidth) {
            x = screenWidth - boxWidth;
        }
        graphics.setColor(1048592);
        graphics.fillRect(x, y, boxWidth, boxHeight + 2);
        x++;
        y++;
        int line = 0;
        while (line < 10 && this.itemLines[line].length() != 0) {
            drawColoredText(this.itemLines[line], x + (boxWidth >> 1), y, lineColors[line], Graphics.HCENTER | Graphics.TOP, graphics);
            line++;
            y += 14;
        }
        // effectState 0 makes the shop, bag and menu screens repaint their background on the next
        // paint, which wipes this tooltip before the next one is drawn.
        effectState = 0;
    }

    // requirement packs strength in the high word and agility in the low word
    public final boolean meetsRequirement(int requirement) {
        if (strength >= highWord(requirement) && agility >= lowWord(requirement)) {
            return true;
        }
        return false;
    }

    public final void drawShop(Graphics graphics) {
        // Shop stock has seven entries, drawn from itemIcons 0-6.
        drawGrid(screenWidth - 116, 38, 1, graphics);
        drawColoredText("0\u952e:\u5207\u6362", screenWidth - 111, 95, 3, Graphics.LEFT | Graphics.TOP, graphics);
        drawColoredText("#\u952e:\u786e\u5b9a", screenWidth - 111, 111, 3, Graphics.LEFT | Graphics.TOP, graphics);
        int gridX = screenWidth - 116;
        for (int index = 0; index < 7; index++) {
            graphics.drawImage(itemIcons[index], gridX + 1 + frameX(index), 37 + frameY(index), 0);
        }
        // selection 0 means the cursor is in the bag, showing sell prices. 65843 is 1 << 16 | 307,
        // so the equipment boxes show the equipped marker.
        if (selection == 0) {
            if (gridCursor > 11) {
                int x = screenWidth - 54 + (gridCursor - 12) * 17;
                drawItemInfo(x, 32, inventory[gridCursor], 65843, graphics);
                graphics.setColor(255, frameCount % 5 * 35, 0);
                graphics.drawRect(x, 32, 12, 17);
                return;
            }
            int x = screenWidth - 55 + frameX(gridCursor);
            int y = 56 + frameY(gridCursor);
            drawItemInfo(x, y, inventory[gridCursor], 307, graphics);
            graphics.setColor(255, frameCount % 5 * 35, 0);
            graphics.drawRect(x, y, 11, 11);
            return;
        }
        int x = screenWidth - 116 + frameX(gridCursor);
        int y = 36 + frameY(gridCursor);
        // Only gridCursor positions 0-6 have stock; 7-11 draw just the frame.
        if (gridCursor < 7) {
            drawItemInfo(x, y, shopStock[gridCursor], 307, graphics);
        }
        graphics.setColor(255, frameCount % 5 * 35, 0);
        graphics.drawRect(x, y, 11, 11);
    }

    public final void computeItemStats(int[] item) {
        int type = item[0];
        setItemStats(item, type);
    }

    /**
     * Sets the requirement item[2] (strength << 16 | agility) and the attack range (min << 16 |
     * max) or the defence in item[3] from itemStats[type] and the upgrade level item[1]. Each level
     * adds a third of the strength, a sixth of the agility, three quarters of the minimum and two
     * thirds of the maximum attack or of the defence: level 1 of type 8 needs 33/23 and hits 7-10.
     */
    public final void setItemStats(int[] item, int type) {
        int upgrade = item[1];
        int strength = highWord(itemStats[type][1]);
        int agil = lowWord(itemStats[type][1]);
        // Addition binds tighter than the shift, so each half is computed before it is packed.
        item[2] = strength + strength * upgrade / 3 << 16 | agil + agil * upgrade / 6;
        int low = highWord(itemStats[type][2]);
        int high = lowWord(itemStats[type][2]);
        item[3] = low + low * upgrade * 3 / 4 << 16 | high + high * upgrade * 2 / 3;
    }

	/**
	 * Also sets previewBonus, which tryEnhance reads: -1 means nothing is placed in
	 * upgradeSlots[0], 0 means the material for the next level is missing, and a positive value is
	 * the success chance in percent. upgradeSlots[1] and upgradeSlots[2] hold counts of the type-6
	 * and type-7 materials.
	 */
	public final void drawUpgradeMenu(Graphics graphics)
	{
		int itemLevel = -1;
		drawGrid(this.screenWidth - 116,30,2,graphics);
		drawColoredText("0\u952e:\u5207\u6362",this.screenWidth - 111,95,3,Graphics.LEFT | Graphics.TOP,graphics);
		drawColoredText("#\u952e:\u786e\u5b9a",this.screenWidth - 111,111,3,Graphics.LEFT | Graphics.TOP,graphics);
		if (this.upgradeSlots[0] != -1) {
			itemLevel = this.inventory[this.upgradeSlots[0]][1];
			graphics.drawImage(this.itemIcons[this.imageIndex[this.inventory[this.upgradeSlots[0]][0]]],this.screenWidth - 115,29,0);
		}
		if (this.upgradeSlots[1] > 0) graphics.drawImage(this.itemIcons[13],this.screenWidth - 103,29,0);
		if (this.upgradeSlots[2] > 0) graphics.drawImage(this.itemIcons[14],this.screenWidth - 91,29,0);
		int panelX = this.screenWidth - 115;
		this.previewBonus = -1;
		if (this.upgradeSlots[0] == -1) {
			if (this.frameCount % 10 < 5) {
				drawColoredText("\u88c5\u5907",panelX + 23,73,4,Graphics.HCENTER | Graphics.TOP,graphics);
			}
		} else if (itemLevel < 6) {
			// Levels 0 to 5 need a type-6 gem and always succeed.
			if (this.upgradeSlots[1] > 0) {
				graphics.drawString("\u63d0\u5347:1-6",panelX + 25,78,Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(this.itemIcons[13],panelX,63,0);
				this.previewBonus = 100;
			} else {
				if (this.frameCount % 10 < 5) graphics.drawImage(this.itemIcons[13],panelX + 13,63,0);
				this.previewBonus = 0;
			}
		} else if (itemLevel < 9) {
			// Levels 6 to 8 need a type-7 gem: the chance is 49 plus one per type-7 gem and two
			// per type-6 gem placed.
			if (this.upgradeSlots[2] > 0) {
				graphics.drawString("\u63d0\u5347:7-9",panelX + 25,78,Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(this.itemIcons[14],panelX,63,0);
				// Example: 3 in upgradeSlots[2] and 2 in upgradeSlots[1] give 49 + 3 + 4 = 56.
				this.previewBonus = 49 + this.upgradeSlots[2] + (this.upgradeSlots[1] << 1);
			} else {
				if (this.frameCount % 10 < 5) {
					graphics.drawImage(this.itemIcons[14],panelX + 13,63,0);
				}
				this.previewBonus = 0;
			}
		} else {
			// Level 13 is the top. Levels 9 to 12 need both gem types, at 22 plus one per type-7
			// gem and two per type-6 gem.
			if (itemLevel >= 13) {
				drawColoredText("\u6700\u5927",panelX + 30,63,3,Graphics.HCENTER | Graphics.TOP,graphics);
				return;
			}
			if (this.upgradeSlots[1] > 0 && this.upgradeSlots[2] > 0) {
				graphics.drawString("\u63d0\u5347:10-13",panelX + 25,78,Graphics.HCENTER | Graphics.TOP);
				graphics.drawImage(this.itemIcons[13],panelX,63,0);
				graphics.drawImage(this.itemIcons[14],panelX + 10,63,0);
				this.previewBonus = 22 + this.upgradeSlots[2] + (this.upgradeSlots[1] << 1);
			} else {
				if (this.frameCount % 10 < 5) {
					if (this.upgradeSlots[1] == 0) {
						graphics.drawImage(this.itemIcons[13],panelX + 13,63,0);
					}
					if (this.upgradeSlots[2] == 0) {
						graphics.drawImage(this.itemIcons[14],panelX + 23,63,0);
					}
				}
				this.previewBonus = 0;
			}
		}

		// The item's luck bit adds 25, capped at 100. One gem of each at level 10 gives 25, or 50
		// with the bit.
		if (this.previewBonus > 0) {
			if ((this.inventory[this.upgradeSlots[0]][5] & 2) != 0) {
				this.previewBonus += 25;
			}

			if (this.previewBonus > 100) {
				this.previewBonus = 100;
			}

			drawColoredText(this.previewBonus + "%",panelX + 30,66,3,Graphics.HCENTER | Graphics.TOP,graphics);
		} else if (this.previewBonus != -1) {
			drawColoredText("\u5b9d\u77f3",panelX + 24,75,4,Graphics.HCENTER | Graphics.TOP,graphics);
		}

		if (this.selection == 0) {
			int boxX = this.screenWidth - 55 + frameX(this.gridCursor);
			int boxY = 56 + frameY(this.gridCursor);
			if (this.gridCursor != this.upgradeSlots[0]) drawItemInfo(boxX,boxY,this.inventory[this.gridCursor],308,graphics);
			graphics.setColor(255,this.frameCount % 5 * 35,0);
			graphics.drawRect(boxX,boxY,11,11);
		} else {
			int boxX = this.screenWidth - 116 + frameX(this.gridCursor);
			int boxY = 28 + frameY(this.gridCursor);
			if (this.gridCursor == 0 && this.upgradeSlots[0] != -1) drawItemInfo(boxX,boxY,this.inventory[this.upgradeSlots[0]],308,graphics);
			graphics.setColor(255,this.frameCount % 5 * 35,0);
			graphics.drawRect(boxX,boxY,11,11);
		}

		graphics.setColor(0);
		if (this.upgradeSlots[1] > 0) {
			int countX = this.screenWidth - 104;
			graphics.fillRect(countX,19,14,7);
			drawNumber(this.upgradeSlots[1],countX + 13,20,2,Graphics.RIGHT | Graphics.TOP,graphics);
		}

		if (this.upgradeSlots[2] > 0) {
			int countX = this.screenWidth - 92;
			graphics.fillRect(countX,19,14,7);
			drawNumber(this.upgradeSlots[2],countX + 13,20,2,Graphics.RIGHT | Graphics.TOP,graphics);
		}
	}
	/**
	 * Shows the trade offer in drops[dropIndex] with its price, then the bag cursor and its
	 * tooltip. selection is forced to 0 because this screen has only the bag panel.
	 */
	public final void drawTradePanel(Graphics graphics)
	{
		int panelX = this.screenWidth - 114;
		drawColoredText("#\u952e:\u786e\u5b9a",panelX,81,3,Graphics.LEFT | Graphics.TOP,graphics);
		drawBox(panelX - 1,101,45,11,graphics);
		graphics.setColor(16777215);
		graphics.drawRect(panelX - 1,30,11,11);
		if (this.drops[this.dropIndex][0] != -1) {
			graphics.drawImage(this.itemIcons[this.imageIndex[this.drops[this.dropIndex][0]]],panelX,31,0);
			// id 6 alternates between its gold price and its type-7 gem price, id 7 is priced in
			// gold only, and every other id costs ingredientCount type-6 gems.
			switch (this.drops[this.dropIndex][0]) {
			case 6:
				if (this.frameCount % 20 < 10) {
					drawNumber(400000,panelX + 43,104,2,Graphics.RIGHT | Graphics.TOP,graphics);
					break;
				}
				graphics.drawImage(this.itemIcons[14],panelX + 10,101,0);
				drawNumber(this.ingredientCount,panelX + 30,104,2,Graphics.LEFT | Graphics.TOP,graphics);
				break;
			case 7:
				drawNumber(200000,panelX + 43,104,2,Graphics.RIGHT | Graphics.TOP,graphics);
				break;
			default:
				graphics.drawImage(this.itemIcons[13],panelX + 10,101,0);
				drawNumber(this.ingredientCount,panelX + 30,104,2,Graphics.LEFT | Graphics.TOP,graphics);
				break;
			}

			drawItemInfo(panelX,31,this.drops[this.dropIndex],309,graphics);
		}
		this.selection = 0;
		if (this.gridCursor > 11) {
			int boxX = this.screenWidth - 54 + (this.gridCursor - 12) * 17;
			drawItemInfo(2,-13,this.inventory[this.gridCursor],65843,graphics);
			graphics.setColor(255,this.frameCount % 5 * 35,0);
			graphics.drawRect(boxX,32,12,17);
			return;
		}
		int boxX = this.screenWidth - 55 + frameX(this.gridCursor);
		int boxY = 56 + frameY(this.gridCursor);
		drawItemInfo(boxX,boxY,this.inventory[this.gridCursor],307,graphics);
		graphics.setColor(255,this.frameCount % 5 * 35,0);
		graphics.drawRect(boxX,boxY,11,11);
	}
	/**
	 * Spends experience in whole steps of nextLevelExp while strictly above it; if nextLevelExp stays
	 * 100, experience 250 gives two levels, 10 bonus points and 50 left over. Exactly 100 gives no
	 * level.
	 */
	public final void levelUp()
	{
		while (this.experience > this.nextLevelExp) {
			// Each level adds 5 points, and stats are recalculated per level so the next threshold
			// uses the new level.
			this.level++;
			this.statPoints += 5;
			this.experience -= this.nextLevelExp;
			updateStats();
		}

		// Refills HP and MP, plays the level sound and starts the arrow effect for 7 ticks.
		restoreHealth();
		this.soundManager.play(SoundManager.SOUND_4,0);
		this.effectState = 100;
		this.effectTimer = 7;
	}
	/****************************************按键输入************************/
	public final void handlePlayKey(int key) {
		// Keys -7 and -8 skip every screen and only set paused.
		if (key != -7 && key != -8) {
			switch (this.screenState) {
			// Intro: a confirm key after 10 frames starts play.
			case 200:
				if (!isConfirmKey(key)) return;
				if (this.frameCount > 10) {
					beginIntro();
					return;
				}
				break;
			case 201:
				if (this.playerState == 5) return;
				// Game-action codes 1 to 6 arrive from keyPressed, and UP, LEFT, RIGHT and DOWN
				// map to the facings 2, 1, 16 and 32.
				if (key >= 1 && key <= 6) {
					int direction = 0;
					switch (key) {
					case UP:
						direction = 2;
						break;
					case LEFT:
						direction = 1;
						break;
					case RIGHT:
						direction = 16;
						break;
					case DOWN:
						direction = 32;
						break;
					default:
						break;
					}

					// While walking, a new direction stops and turns the player; the same
					// direction with fewer than 3 steps left adds 4 more.
					if (this.playerState == 2) {
						if (this.facing != direction) {
							this.playerState = 1;
							this.facing = direction;
							return;
						}

						if (this.comboTimer < 3) {
							this.comboTimer += 4;
							return;
						}
						break;
					}
					// From idle, the first press only turns the player, and a second press in the
					// same direction walks 6 steps.
					if (this.playerState != 1) return;
					if (this.facing != direction) {
						this.facing = direction;
						return;
					}

					this.facing = direction;
					this.comboTimer = 6;
					this.playerState = 2;
					return;
				}

				// FIRE inside a shop zone opens that zone instead of attacking.
				if (key == FIRE) {
					if (this.hoverZone != -1) {
						openMenu(this.hoverZone,false);
						return;
					}
					startAction(0);
					return;
				}

				if (key == KEY_POUND) {
					// '#' starts the special unlocked by the weapon's bonus bits; bit 1 wins if
					// both are set.
					if ((this.inventory[12][4] & 1) != 0) {
						startAction(1);
						return;
					}

					if ((this.inventory[12][4] & 2) != 0) {
						startAction(2);
						return;
					}
					break;
				}

				if (key == -6) {
					if (this.areaIndex != 6) {
						this.soundManager.play(SoundManager.SOUND_0,1);
						this.inputMode = 2;
						this.screenState = 300;
						this.selection = 0;
						this.effectState = 0;
						return;
					}
					break;
				}

				if (key == KEY_NUM0) {
					// pick up the first nearby drop that fits
					for (int i = 0; i < 5; i++) {
						// A drop within 30 px (squared 900) is taken. A full bag makes
						// transferItem return false, and the next drop is tried.
						if (this.drops[i][0] != -1
							&& distanceSquared(this.playerX, this.playerY, this.drops[i][6], this.drops[i][7]) < 900
							&& transferItem(i, 201)) return;
					}
					return;
				}

				// '*' drinks the small HP potion, else the large one, unless HP is full or the
				// player is in the arena.
				if (key == KEY_STAR && this.areaIndex != 6) {
					if (this.curHp >= this.maxHp) return;
					if (this.hpPotionRows[0] != -1) {
						useItem(this.hpPotionRows[0]);
						return;
					}

					if (this.hpPotionRows[1] != -1) {
						useItem(this.hpPotionRows[1]);
						return;
					}
				}
				break;
			case 202:
				if (!isConfirmKey(key)) return;
				// After the story page the quest screen opens in reward mode.
				this.effectState = 304;
				this.inputMode = 2;
				// steps 2, 6, 10, ... hand out the reward packs in order
				switch (this.questStage) {
				case 2:
					if (transferItem(0,304)) this.questStage++;
					break;
				case 6:
					if (transferItem(1,304)) this.questStage++;
					break;
				case 10:
					if (transferItem(2,304)) this.questStage++;
					break;
				case 14:
					if (transferItem(3,304)) this.questStage++;
					break;
				case 18:
					if (transferItem(4,304)) this.questStage++;
					break;
				case 22:
					if (transferItem(5,304)) this.questStage++;
					break;
				default:
					this.questStage++;
					break;
				}
				this.questKills = 0;
				// questTargets has six entries, so questStage must stay below 24; step 7 reads
				// questTargets[1].
				this.questTarget = questTargets[this.questStage / 4];
				this.screenState = 304;
				break;
			case 203:
				if (!isConfirmKey(key)) return;
				if (this.frameCount > 10) {
					if (this.areaIndex != 6) return;
					// arenaRewards holds pairs: entry 2*arenaStage is experience in hundreds, the next
					// is gold in tens; arenaStage 3 reads entries 6 and 7.
					this.experience += this.arenaRewards[this.arenaStage << 1] * 100;
					this.gold += this.arenaRewards[(this.arenaStage << 1) + 1] * 10;
					if (this.experience > this.nextLevelExp) levelUp();
					restartLevel();
					return;
				}
				break;
			case 307:
				if (key == -6) {
					this.screenState = 201;
					return;
				}
				handleItemKey(key);
				return;
			case 308:
				if (key == -6) {
					clearUpgradeSlots();
					this.screenState = 201;
					return;
				}
				handleItemKey(key);
				return;
			case 309:
				if (key == -6) {
					// Closing the trade screen discards the offer, clearing fields 0 to 5 of its
					// row.
					for (int i = 0; i < 6; i++) {
						this.drops[this.dropIndex][i] = -1;
					}
					this.screenState = 201;
					return;
				}
				handleItemKey(key);
				return;
			default:
				return;
			}
			return;
		}
		paused = true;
	}

	/**
	 * Soft key -6, the raw 5 key and FIRE confirm; other negative codes are also tried as game
	 * actions.
	 */
	public final boolean isConfirmKey(int key)
	{
		if (key == -6 || key == KEY_NUM5 || key == FIRE)
			return true;
		else if (key < 0) {
			int gameAction = getGameAction(key);
			if (gameAction == -6 || gameAction == FIRE) return true;
		}

		return false;
	}

	public final void useItem(int slot)
	{
		// Potions 0 and 1 restore 50 and 150 HP, and 2 and 3 restore 40 and 120 MP; id 4 sends the
		// player home. Each of these then loses one from its stack through consumeSlot.
		int type = this.inventory[slot][0];
		switch (type) {
		case -1:
			return;
		case 0:
		case 1:
			addHp(this.itemStats[type][1]);
			computeComboWindow();
			break;
		case 2:
		case 3:
			addMp(this.itemStats[type][1]);
			break;
		case 4:
			restartLevel();
			break;
		// Gems are upgrade and synthesis material, with no use from the bag.
		case 6:
		case 7:
			return;
		// Equipment takes two calls: the first sets popupMode to 301 when it can be equipped or
		// 302 when not, and returns; the second acts on it, with popupChoice 0 confirming. Type 5
		// needs level 35.
		default:
			if (this.popupMode == 301) {
				this.popupMode = -1;
				// Choice 1 breaks to consumeSlot, which puts the equipment on the ground at the
				// player's position.
				if (this.popupChoice != 0) break;
				int target;
				if (type >= 8 && type <= 17) {
					target = 12;
				} else {
					if (type < 18 || type > 23) {
						// id 5 moves to the extra slot only when that slot is empty; consumeSlot
						// then removes one from the bag stack.
						if (this.inventory[14][0] != -1) return;
						for (int i = 0; i < 6; i++) {
							this.inventory[14][i] = this.inventory[slot][i];
						}
						break;
					}
					target = 13;
				}

				// Swaps the bag row with the equipped row, so the old gear takes the bag row.
				for (int i = 0; i < 6; i++) {
					int swap = this.inventory[slot][i];
					this.inventory[slot][i] = this.inventory[target][i];
					this.inventory[target][i] = swap;
				}

				updateStats();
				computeComboWindow();
				// The row now holds the item taken off, which stays in the bag.
				return;
			}
			if (this.popupMode == 302) {
				this.popupMode = -1;
				break;
			}
			if (this.inventory[slot][0] == 5) {
				if (this.level < 35) this.popupMode = 302;
				else this.popupMode = 301;
			} else if (meetsRequirement(this.inventory[slot][2])) {
				this.popupMode = 301;
			} else {
				this.popupMode = 302;
			}
			this.popupChoice = 0;
			return;
		}

		consumeSlot(slot,201);
	}

	public final void clearUpgradeSlots()
	{
		this.upgradeSlots[0] = -1;
		this.upgradeSlots[2] = 0;
		this.upgradeSlots[1] = 0;
	}
	/**
	 * Removes or spends items. Mode 307 sells for gold, 309 pays ingredientCount from a gem stack,
	 * 308 with slot -1 spends the placed upgrade gems, and other modes use or drop. Rows above 11
	 * are never touched.
	 */
	public final void consumeSlot(int slot,int mode)
	{
		if (slot > 11) return;
		if (mode == 309) {
			this.inventory[slot][1] -= this.ingredientCount;
			if (this.inventory[slot][1] < 1) {
				for (int i = 0; i < 6; i++) {
					this.inventory[slot][i] = -1;
				}
			}
			return;
		}

		// Slot -1 with mode 308 spends the placed materials through upgradeSlots[type - 5]:
		// upgradeSlots[1] from each type-6 stack and upgradeSlots[2] from each type-7 stack. A stack is
		// cleared only when it reaches exactly 0.
		if (slot == -1 && mode == 308) {
			for (int i = 0; i < 12; i++) {
				int type;
				if ((type = this.inventory[i][0]) == 6 || type == 7) {
					this.inventory[i][1] -= this.upgradeSlots[type - 5];
					if (this.inventory[i][1] == 0) {
						for (int j = 0; j < 6; j++) {
							this.inventory[i][j] = -1;
						}
					}
				}
			}

			clearUpgradeSlots();
			return;
		}

		if (this.inventory[slot][0] == -1) return;

		int value = this.itemStats[this.inventory[slot][0]][0];

		// A stackable item loses one, and a sale pays one price: selling from a stack of 20 of id
		// 0 gives 12 gold and leaves 19. An emptied stack clears the row and its potion-row entry.
		if (this.inventory[slot][0] < 8) {
			if (this.inventory[slot][1] > 0) {
				this.inventory[slot][1]--;
				if (mode == 307) this.gold += value;
				value = 0;
			}

			if (this.inventory[slot][1] == 0) {
				switch (this.inventory[slot][0]) {
				case 0:
					this.hpPotionRows[0] = -1;
					break;
				case 1:
					this.hpPotionRows[1] = -1;
					break;
				case 2:
					this.mpPotionRows[0] = -1;
					break;
				case 3:
					this.mpPotionRows[1] = -1;
					break;
				default:
					break;
				}

				for (int i = 0; i < 6; i++) {
					this.inventory[slot][i] = -1;
				}

				if (mode == 307) {
					this.gold += value;
					return;
				}
			}
		} else {
			// Equipment goes into the first free drop row, or over dropIndex, at the player's
			// position; in the shop it is sold instead.
			if (mode != 307) {
				int target = this.dropIndex;
				for (int i = 0; i < 5; i++) {
					if (this.drops[i][0] == -1) {
						target = i;
						break;
					}
				}

				for (int i = 0; i < 6; i++) {
					this.drops[target][i] = this.inventory[slot][i];
				}

				this.drops[target][6] = this.playerX;
				this.drops[target][7] = this.playerY;
			} else {
				this.gold += value;
			}

			for (int i = 0; i < 6; i++) {
				this.inventory[slot][i] = -1;
			}
		}
	}

	public final void buyTradeItem()
	{
		int type = this.drops[this.dropIndex][0];
		if (type == -1) return;

		// Nothing happens unless the bag has room for the offer.
		if (findSlotForItem(type) == -1) return;

		switch (type) {
		case 6:
			{
				// id 6 costs ingredientCount type-7 gems when one stack holds enough, otherwise
				// 400000 gold.
				int gemSlot = findSlotOfType(7);
				if (gemSlot != -1 && this.inventory[gemSlot][1] >= this.ingredientCount) {
					consumeSlot(gemSlot,309);
					break;
				}

				if (this.gold >= 400000) {
					this.gold -= 400000;
					break;
				}
				return;
			}
		case 7:
			if (this.gold >= 200000) {
				this.gold -= 200000;
				break;
			}
			return;
		default:
			{
				int gemSlot = findSlotOfType(6);
				if (gemSlot == -1) return;

				if (this.inventory[gemSlot][1] >= this.ingredientCount) {
					consumeSlot(gemSlot,309);
					break;
				}
				return;
			}
		}

		transferItem(this.dropIndex,309);
	}

	public final int findSlotOfType(int type)
	{
		for (int i = 0; i < 12; i++) {
			if (this.inventory[i][0] == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Ids below 8 stack into the first row already holding the same id. Everything else, or an id
	 * not yet held, takes the first empty bag row; -1 means the bag is full.
	 */
	public final int findSlotForItem(int type) {
		if (type < 8) {
			for (int i = 0; i < 12; i++) {
				if (this.inventory[i][0] == type) {
					return i;
				}
			}
		}

		return findSlotOfType(-1);
	}

	/**
	 * Moves an item into the bag and reports success. Modes 201 and 309 take drops[index] from the
	 * ground or the trade offer, 304 grants reward pack index, and 307 buys shop cell index.
	 */
	public final boolean transferItem(int index,int mode) {
		switch (mode) {
		case 201:
		case 309:
			switch (this.drops[index][0]) {
			case 50:
				// Gold is added in full and the row is freed.
				this.gold += this.drops[index][1];
				for (int i = 0; i < 8; i++) {
					this.drops[index][i] = -1;
				}
				return true;
			default:
				{
					int slot = findSlotForItem(this.drops[index][0]);
					if (slot == -1) return false;

					if (this.inventory[slot][0] != -1) {
						// An existing stack gains one, whatever the drop's count.
						this.inventory[slot][1]++;
					} else {
						for (int i = 0; i < 6; i++) {
							this.inventory[slot][i] = this.drops[index][i];
						}
						findPotionRows();
					}

					for (int i = 0; i < 8; i++) {
						this.drops[index][i] = -1;
					}
					return true;
				}
			}
		case 304:
			{
				int pos = 0;
				// rewardPacks rows are read as pairs (type, count) for types under 8 and (60, bonus
				// points); any other type starts a six-field item record, and granting it ends the
				// pack.
				while (pos < this.rewardPacks[index].length) {
					// rewardPacks[0] is {0, 10, 60, 5}: ten of id 0 and 5 stat points.
					if (this.rewardPacks[index][pos] < 8) {
						int slot = findSlotForItem(this.rewardPacks[index][pos]);
						if (slot == -1) return false;

						if (this.inventory[slot][0] != -1) {
							this.inventory[slot][1] += this.rewardPacks[index][pos + 1];
						} else {
							this.inventory[slot][0] = this.rewardPacks[index][pos];
							this.inventory[slot][1] = this.rewardPacks[index][pos + 1];
							findPotionRows();
						}
						pos += 2;
						continue;
					}

					if (this.rewardPacks[index][pos] != 60) {
						int slot = findSlotForItem(this.rewardPacks[index][pos]);
						if (slot == -1) return false;

						// -1 entries are rolled as random bonus flags
						for (int field = 0; field < 6; field++) {
							// For weapons, a rolled [4] is bit 1 or 2 (a special), and a rolled
							// [5] may get the critical bit with a 15 to 30 chance and the luck
							// bit. For armour, a rolled [4] may get +20 HP (1310720 is 20 << 16)
							// and +40 MP, and [5] the combo bit 4 and luck bit 2.
							if (this.rewardPacks[index][field + pos] == -1) {
								this.inventory[slot][field] = 0;
								if (this.rewardPacks[index][pos] < 18) {
									if (field == 4) {
										if (rollChance(50)) {
											this.inventory[slot][4] |= 1;
										} else {
											this.inventory[slot][4] |= 2;
										}
									} else {
										if (rollChance(50)) {
											this.inventory[slot][5] |= 1;
											this.inventory[slot][5] |= randomRange(15,30) << 16;
										}
										if (rollChance(50)) {
											this.inventory[slot][5] |= 2;
										}
									}
								} else if (field == 4) {
									if (rollChance(50)) {
										this.inventory[slot][4] |= 1310720;
									}
									if (rollChance(50)) {
										this.inventory[slot][4] |= 40;
									}
								} else {
									if (rollChance(50)) {
										this.inventory[slot][5] |= 4;
									}
									if (rollChance(50)) {
										this.inventory[slot][5] |= 2;
									}
								}
							} else {
								this.inventory[slot][field] = this.rewardPacks[index][field + pos];
							}
						}

						return true;
					}

					this.statPoints += this.rewardPacks[index][pos + 1];
					pos += 2;
				}

				return true;
			}
		case 307:
			{
				// Shop cells 5 and 6 sell ids 8 and 9.
				if (index == 5) {
					index = 8;
				} else if (index == 6) {
					index = 9;
				}
				// The price is three times the itemStats price, so id 0 at 12 costs 36.
				int price = this.itemStats[index][0] * 3;
				if (price > this.gold) return false;

				int slot = findSlotForItem(index);
				if (slot == -1) return false;

				if (this.inventory[slot][0] != -1) {
					this.inventory[slot][1]++;
				} else {
					this.inventory[slot][0] = index;
					this.inventory[slot][1] = index >= 8 ? 0 : 1;
					// New type 8 and 9 items are filled from the templates shopStock[5] and
					// shopStock[6].
					if (index == 8 || index == 9) {
						for (int i = 0; i < 6; i++) {
							this.inventory[slot][i] = this.shopStock[index - 3][i];
						}
					}
					findPotionRows();
				}
				this.gold -= price;
				break;
			}
		default:
			break;
		}

		return true;
	}
	
	/**
	 * Returns 1 on success (level +1), 0 on failure, and 2 when nothing is placed or gems are
	 * missing. A failure at level 7 drops to 5 and below 10 to a random 0 to 5; from 10 up, the
	 * item leaves the bag through consumeSlot, which puts equipment into a drop row.
	 */
	public final int tryEnhance()
	{
		int slot = this.upgradeSlots[0];
		if (slot != -1 && this.previewBonus > 0) {
			int oldLevel = this.inventory[slot][1];
			if (rollChance(this.previewBonus)) {
				this.inventory[slot][1]++;
				computeItemStats(this.inventory[slot]);
				return 1;
			}
			if (oldLevel == 7) {
				this.inventory[slot][1] = 5;
				computeItemStats(this.inventory[slot]);
			} else if (oldLevel < 10) {
				this.inventory[slot][1] = randomRange(0,5);
				computeItemStats(this.inventory[slot]);
			} else {
				consumeSlot(slot,308);
			}
			return 0;
		}

		return 2;
	}

	/**
	 * Prices a trade offer. id 6 costs 2 to 4 type-7 gems and id 7 costs 200000; weapons and
	 * armour cost a gem count that grows with tier and grade, and any other id returns -1. For
	 * weapon id 10 at grade 2, t is 3, base is 5 to 7, and the cost is 3 to 6 plus base to 4 ×
	 * base.
	 */
	public final int calcEnhanceCost(int[] item)
	{
		int type = item[0];
		if (type == 6) {
			return randomRange(2,4);
		}

		if (type == 7) return 200000;

		if (type >= 8 && type <= 17) type -= 7;
		else if (type < 18 || type > 23) return -1;
		else type -= 17;

		int base = randomRange(item[1],item[1] << 1) + type;
		return randomRange(type,type << 1) + randomRange(base,base << 2);
	}

	/**
	 * Opens zone menu 0 (shop, which also refills HP and MP), 1 (upgrade) or 2 (trade offer). When
	 * the zone's base holds the current quest and force is false, the story page 202 comes first.
	 */
	public final void openMenu(int menu,boolean force)
	{
		this.selection = 0;
		this.gridCursor = 0;
		if (findBaseSlot(menu) != -1 && !force) {
			this.screenState = 202;
			this.screenFrame = 0;
		} else {
			switch (menu) {
			case 0:
				this.screenState = 307;
				restoreHealth();
				break;
			case 1:
				clearUpgradeSlots();
				this.screenState = 308;
				break;
			case 2:
				// A trade offer is a random item kind 0 to 23 from area rows 0 to 4, priced in
				// gems; the cursor starts on the last bag cell.
				spawnDrop(randomRange(0,23),randomRange(0,4),309);
				this.ingredientCount = calcEnhanceCost(this.drops[this.dropIndex]);
				this.gridCursor = 11;
				this.screenState = 309;
				break;
			default:
				break;
			}
		}

		// Whatever opened, the player is left standing.
		this.playerState = 1;
		this.frameCount = 0;
	}

    public final void handleTitleKey(int action) {
        switch(screenState) {

        // Any key skips the current splash by moving its deadline to now.
        case 100:
        case 101:
            nextTickTime = System.currentTimeMillis();
            return;

        case 102:
            // After the first 6 frames a key stops the intro music and shows the story.
            if(screenFrame >= 6) {
                screenFrame = 0;
                screenState = -1;
                soundManager.stop(SoundManager.INTRO_SOUND);
                screenState = 103;
            }
            return;

        case 103:
            if(!isConfirmKey(action)) {
                return;
            } else {
                screenFrame = 0;
                screenState = 109;
                return;
            }

        case 104:
            // A key during the door animation jumps to its end.
            if(screenFrame < 5) {
                screenFrame = 6;
                return;
            }
            switch(action) {
            default:
                return;

            case UP:
                selection--;
                if(selection < 0) {
                    selection = 5;
                    return;
                }
                break;

            case DOWN:
                selection++;
                if(selection > 5) {
                    selection = 0;
                    return;
                }
                break;

            case FIRE:
                screenFrame = 0;
                soundManager.play(SoundManager.SOUND_0, 1);
                switch(selection) {
                default:
                    return;

                // New game with an existing save asks to overwrite first; continue without a save
                // starts a new game.
                case 0:
                    if(hasSaveData()) {
                        selection = 1;
                        screenState = 108;
                        return;
                    }
                    initGame();
                    return;

                case 1:
                    if(hasSaveData()) {
                        continueGame();
                        return;
                    }
                    initGame();
                    return;

                case 2:
                    screenState = 105;
                    selection = 0;
                    return;

                case 3:
                    screenState = 106;
                    selection = 0;
                    return;

                case 4:
                    screenState = 107;
                    return;

                case 5:
                    BlackKnight.instance.notifyDestroyed();
                    return;
                }
            }
            return;

        case 105:
            switch(action) {
            case 3:
            case 4:
            default:
                return;

            case UP:
                selection--;
                if(selection < 0) {
                    selection = 3;
                    return;
                }
                break;

            case DOWN:
                selection++;
                if(selection > 3) {
                    selection = 0;
                    return;
                }
                break;

            case FIRE:
                screenState = 104;
                selection = 2;
                return;

            case LEFT:
                // Option 3 is the speed setting; it sets the frame delay
                if(selection == 3) {
                    // Speed stays within 0 to 2 and is saved only when it changed.
                    options[3]--;
                    if(options[3] < 0)
                        options[3] = 0;
                    else
                        saveOptions();
                    frameDelay = 10 + (50 - options[3] * 25);
                    return;
                }
                // The other settings flip between 0 and 1 on either arrow and are saved each time.
                if(options[selection] == 0)
                    options[selection] = 1;
                else
                    options[selection] = 0;
                // Option 0 being off keeps the sound manager paused; options 1 and 2 are plain
                // on/off flags.
                soundManager.setPaused(options[0] == 0);
                saveOptions();
                return;

            case RIGHT:
                if(selection == 3) {
                    options[3]++;
                    if(options[3] > 2)
                        options[3] = 2;
                    else
                        saveOptions();
                    frameDelay = 10 + (50 - options[3] * 25);
                    return;
                }
                if(options[selection] == 0)
                    options[selection] = 1;
                else
                    options[selection] = 0;
                soundManager.setPaused(options[0] == 0);
                saveOptions();
                return;
            }
            return;

        case 106:
            switch(action) {
            default:
                return;

            case UP:
            case LEFT:
                selection--;
                if(selection < 0) {
                    selection = 3;
                    return;
                }
                break;

            case RIGHT:
            case DOWN:
                selection++;
                if(selection > 3) {
                    selection = 0;
                    return;
                }
                break;

            case FIRE:
                screenState = 104;
                selection = 3;
                break;
            }
            return;

        case 107:
            if(isConfirmKey(action)) {
                screenState = 104;
                selection = 4;
            }
            return;

        case 108:
            switch(action) {
            default:
                return;

            case RIGHT:
                selection = 1;
                return;

            case LEFT:
                selection = 0;
                return;

            case FIRE:
                // Yes (0) starts a new game; No returns to the title menu on row 0.
                if(selection == 0)
                    initGame();
                else {
                    screenState = 104;
                    selection = 0;
                }
                return;
            }
        }
    }

    /**
     * Returns low to high inclusive when high is at least low. The divisor low - high - 1 is
     * negative with magnitude high - low + 1, so the absolute remainder is 0 to high - low;
     * randomRange(1, 3) divides by -3 and yields 1, 2 or 3.
     */
    public final int randomRange(int low, int high) {
        return Math.abs(random.nextInt() % (low - high - 1)) + low;
    }

    /**
     * Passes when a roll of 0 to 100 inclusive is at most chance, so chance c passes on c + 1 of
     * 101 rolls: 100 always passes, and 50 passes on 51.
     */
    public final boolean rollChance(int chance) {
        return chance >= randomRange(0, 100);
    }

    /**
     * The font is set on each paint so every drawString uses the small system font.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // While paused, only the box and its text are drawn, and frameCount does not advance.
        if(paused) {
            graphics.setColor(0);
            graphics.fillRect(centerX - 24, centerY - 2, 48, 16);
            drawColoredText("\u6E38\u620F\u6682\u505C", centerX, centerY, 4, Graphics.HCENTER | Graphics.TOP, graphics);
            return;
        }
        switch(inputMode) {
        case 0:
            switch(screenState) {
            case 100:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Deadline reached: the first splash is released, the sound manager is created,
                // and the second splash gets two seconds.
                if(nextTickTime <= System.currentTimeMillis()) {
                    screenState = -1;
                    splashImage = null;
                    soundManager = new SoundManager();
                    // Option 0 off means the new sound manager starts paused.
                    if(options[0] == 0)
                        soundManager.setPaused(true);
                    screenState = 101;
                    nextTickTime = System.currentTimeMillis() + 2000L;
                    break;
                }
                graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 101:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Second splash done: the actor array is allocated here, before any map load fills
                // it.
                if(nextTickTime <= System.currentTimeMillis()) {
                    screenFrame = 0;
                    actors = new Unit[25];
                    screenState = 102;
                    splashImage2 = null;
                    soundManager.play(SoundManager.INTRO_SOUND, 10);
                    break;
                }
                graphics.drawImage(splashImage2, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                break;

            default:
                drawTitleScreen(graphics);
                break;
            }
            break;

        case 1:
            paintState(graphics);
            break;

        case 2:
            drawMenuScreen(graphics);
            break;
        }
        // frameCount drives blinking, intro length and the pulsing cursors on every screen.
        frameCount++;
    }

    public final void keyReleased(int i) {
    }

    public final void keyPressed(int keyCode) {
        // While suspended is set every key is ignored, and run stops rescheduling itself.
        if(suspended)
            return;
        if(paused) {
            if(keyCode == -7 || keyCode == -8 || isConfirmKey(keyCode))
                paused = false;
            return;
        }
        // Number keys become game actions; screen 201 uses the diagonal layout when option 2 is off
        if(options[2] == 0 && screenState == 201) {
            // Here 3, 1, 9 and 7 give up, left, right and down.
            switch(keyCode) {
            case -8:
            case -7:
            case -6:
                break;

            case KEY_NUM3:
                keyCode = UP;
                break;

            case KEY_NUM1:
                keyCode = LEFT;
                break;

            case KEY_NUM7:
                keyCode = DOWN;
                break;

            case KEY_NUM9:
                keyCode = RIGHT;
                break;

            case KEY_NUM5:
                keyCode = FIRE;
                break;

            default:
                if(keyCode < 0)
                    keyCode = getGameAction(keyCode);
                break;
            }
        } else
            switch(keyCode) {
            case -8:
            case -7:
            case -6:
                break;

            // Layout B, and every screen other than play, maps 2, 4, 8, 6 and 5 to up, left, down,
            // right and FIRE.
            case KEY_NUM2:
                keyCode = UP;
                break;

            case KEY_NUM4:
                keyCode = LEFT;
                break;

            case KEY_NUM8:
                keyCode = DOWN;
                break;

            case KEY_NUM6:
                keyCode = RIGHT;
                break;

            case KEY_NUM5:
                keyCode = FIRE;
                break;

            // Other negative codes, the arrow keys, become game actions; positive codes such as
            // '0', '*' and '#' stay as key codes.
            default:
                if(keyCode < 0)
                    keyCode = getGameAction(keyCode);
                break;
            }
        switch(inputMode) {
        case 0:
            handleTitleKey(keyCode);
            break;

        case 1:
            handlePlayKey(keyCode);
            break;

        case 2:
            handleMenuKey(keyCode);
            break;
        }
    }

    public final void run() {
        try {
            // The sleep sets the frame rate; callSerially queues the next frame after the repaint,
            // and the loop runs until suspended is set.
            Thread.sleep(frameDelay);
        }
        catch(Exception exception) {
        }
        repaint();
        if(!suspended)
            BlackKnight.display.callSerially(this);
    }

    protected final void hideNotify() {
        BlackKnight.instance.suspendGame();
    }

    /**
     * Clears the pause on every screen except play, so play stays paused until a key.
     */
    protected final void showNotify() {
        BlackKnight.instance.resumeGame();
        if(inputMode != 1)
            paused = false;
    }

    /**
     * Writes one record of 104 ints: 11 player values, all 90 inventory fields row by row, then 3
     * quest values. The first save adds record 1 and later ones overwrite it, so loadRecord must
     * read the same order. Failures are swallowed, and the options are saved either way.
     */
    public final void saveRecord() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeInt(areaIndex);
            out.writeInt(level);
            out.writeInt(curHp);
            out.writeInt(curMp);
            out.writeInt(experience);
            out.writeInt(strength);
            out.writeInt(agility);
            out.writeInt(statPoints);
            out.writeInt(gold);
            out.writeInt(playerCol);
            out.writeInt(playerRow);
            for(int i = 0; i < 15; i++) {
                for(int j = 0; j < 6; j++)
                    out.writeInt(inventory[i][j]);

            }

            out.writeInt(questStage);
            out.writeInt(questKills);
            out.writeInt(questTarget);
            out.flush();
            byte record[] = byteOut.toByteArray();
            out.close();
            RecordStore store = RecordStore.openRecordStore("BlackKnight", true);
            try {
                if(store.getNumRecords() == 0)
                    store.addRecord(record, 0, record.length);
                else
                    store.setRecord(1, record, 0, record.length);
            } finally {
                store.closeRecordStore();
            }
            System.gc();
        }
        catch(Exception exception) {
        }
        saveOptions();
    }

    /**
     * Reads record 1 in saveRecord's order. If the record is missing or short, the fields read
     * before the failure keep their new values and the rest stay as they were.
     */
    public final void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("BlackKnight", true);
            byte record[];
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteIn);
            areaIndex = in.readInt();
            level = in.readInt();
            curHp = in.readInt();
            curMp = in.readInt();
            experience = in.readInt();
            strength = in.readInt();
            agility = in.readInt();
            statPoints = in.readInt();
            gold = in.readInt();
            playerCol = in.readInt();
            playerRow = in.readInt();
            for(int i = 0; i < 15; i++) {
                for(int j = 0; j < 6; j++)
                    inventory[i][j] = in.readInt();

            }

            questStage = in.readInt();
            questKills = in.readInt();
            questTarget = in.readInt();
            // Timed stages take their limit from the table and advance once it is reached
            if(questStage % 4 == 1) {
                // Example: questStage 5 reads questTargets[1] = 1, and a stored timer of 1 or more
                // moves it on to 6. questTargets has 6 entries, so questStage must stay below 24.
                questTarget = questTargets[questStage / 4];
                if(questTarget <= questKills)
                    questStage++;
            }
            in.close();
        }
        catch(Exception exception) {
        }
    }

    /**
     * With no record the defaults are sound on, gauge HUD, layout A and speed 2, saved at once;
     * otherwise four ints are read from record 1. Speed 2 gives frameDelay 10.
     */
    final void loadOptions() {
        try {
            byte record[] = null;
            RecordStore store;
            if((store = RecordStore.openRecordStore("BlackKnightOpt", true)).getNumRecords() == 0) {
                options[0] = 1;
                options[1] = 0;
                options[2] = 0;
                options[3] = 2;
                store.closeRecordStore();
                saveOptions();
                return;
            }
            try {
                record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteIn);
                for(int i = 0; i < 4; i++)
                    options[i] = in.readInt();

                in.close();
            }
            catch(Exception exception) {
                return;
            }
        }
        catch(Exception exception1) {
            return;
        }
    }

    /**
     * Writes the same four ints in order, adding record 1 on first use and overwriting it
     * afterwards.
     */
    final void saveOptions() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            for(int i = 0; i < 4; i++)
                out.writeInt(options[i]);

            out.flush();
            byte record[] = byteOut.toByteArray();
            out.close();
            RecordStore store;
            if((store = RecordStore.openRecordStore("BlackKnightOpt", true)).getNumRecords() == 0)
                store.addRecord(record, 0, record.length);
            else
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();
        }
        catch(Exception exception) {
        }
    }

    /**
     * Squared distance with no square root: (0, 0) to (3, 4) gives 25. Callers compare it against
     * squared radii such as 180 and 900.
     */
    public final int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = absolute(x1 - x2);
        int dy = absolute(y1 - y2);
        return dx * dx + dy * dy;
    }

    /**
     * Black box with a light bottom edge and a grey left edge.
     */
    public final void drawBox(int x, int y, int width, int height, Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xc0c0c0);
        graphics.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
        graphics.setColor(0x808080);
        graphics.drawLine(x, y, x, (y + height) - 1);
    }

    public final void drawSprite(int x, int y, int group, int frame, int trans, Graphics graphics) {
        // Each group holds 3 images chosen by frame / 4, so frame must be 0..11 and group 0..3;
        // another group leaves the image null.
        int column = frame / 4;
        Image image = null;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        switch(group) {
        case 0:
            image = charImages[armorSet][column];
            break;

        case 1:
            image = charImages[armorSet][column + 3];
            break;

        case 2:
            image = charImages[armorSet][column + 6];
            break;

        case 3:
            image = charImages[armorSet][column + 9];
            break;
        }
        // The per-frame offset lifts the sprite above y.
        directGraphics.drawImage(image, x, y - spriteOffsets[group][frame + 3], Graphics.HCENTER | Graphics.TOP, trans);
    }

    /**
     * Draws only the w x h window of image starting at srcX, srcY, placed at x, y, by clipping and
     * offsetting. The clip is then reset to the whole screen, so any earlier clip is lost.
     */
    public final void drawClipped(Image image, int x, int y, int srcX, int srcY, int w, int h, Graphics graphics) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Builds the decimal digits by repeated division; 0 gives the single digit 0. charHeight is
     * passed on as the font row.
     */
    public final void drawNumber(int amount, int x, int y, int charHeight, int anchor, Graphics graphics) {
        if(amount == 0)
            message = "0";
        else
            message = "";
        while(amount != 0)  {
            int i = amount % 10;
            message = Integer.toString(i) + message;
            amount /= 10;
        }
        drawBitmapText(message, x, y, charHeight, anchor, graphics);
    }

    /**
     * Draws with the 5 x 5 glyph sheet at 6 px per character. Letters of either case are glyphs 0
     * to 25, digits 26 to 35 (code - 22), and the listed punctuation 36 to 48; spaces and other
     * characters only advance. charHeight picks the 5 px row of the sheet, so it must be at most
     * 4.
     */
    public final void drawBitmapText(String text, int x, int y, int charHeight, int anchor, Graphics graphics) {
        int i = 0;
        int count = text.length();
        int width = count * 6;
        if(count > 100)
            return;
        if(charHeight > 4)
            return;
        text.getChars(0, count, textBuffer, 0);
        // Anchor bits follow Graphics: VCENTER (2) moves up 3 px and BOTTOM (32) 5 px, while
        // HCENTER (1) centres and RIGHT (8) right-aligns on the computed width.
        if((anchor & 2) == 2)
            y -= 3;
        else
        if((anchor & 0x20) == 32)
            y -= 5;
        if((anchor & 1) == 1)
            x -= width >> 1;
        else
        if((anchor & 8) == 8)
            x -= width;
        fontRow = charHeight;
        for(i = 0; i < count; i++) {
            int glyph = 0;
            if(textBuffer[i] >= 'a' && textBuffer[i] <= 'z') {
                glyph = textBuffer[i] - 97;
                drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
            } else
            if(textBuffer[i] >= 'A' && textBuffer[i] <= 'Z') {
                glyph = textBuffer[i] - 65;
                drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
            } else
            if(textBuffer[i] >= '0' && textBuffer[i] <= '9') {
                glyph = textBuffer[i] - 22;
                drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
            } else
            if(textBuffer[i] != ' ')
                switch(textBuffer[i]) {
                case 33: // '!'
                    glyph = 39;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 46: // '.'
                case 44: // ','
                    glyph = 37;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 47: // '/'
                    glyph = 36;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 58: // ':'
                    glyph = 38;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 41: // ')'
                    glyph = 45;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 35: // '#'
                    glyph = 41;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 42: // '*'
                    glyph = 40;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 45: // '-'
                case 126: // '~'
                    glyph = 46;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 37: // '%'
                    glyph = 47;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 43: // '+'
                    glyph = 48;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 60: // '<'
                    glyph = 42;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 62: // '>'
                    glyph = 43;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;

                case 40: // '('
                    glyph = 44;
                    drawClipped(fontImage, x, y, glyph * 5, 5 * fontRow, 5, 5, graphics);
                    break;
                }
            x += 6;
        }

    }

    /**
     * Colour codes are 0 black, 1 grey, 2 white, 3 blue and 4 red; any other code draws nothing.
     */
    public final void drawColoredText(String text, int x, int y, int color, int anchor, Graphics graphics) {
        switch(color) {
        case 2:
            graphics.setColor(255, 255, 255);
            graphics.drawString(text, x, y, anchor);
            break;

        case 1:
            graphics.setColor(153, 153, 153);
            graphics.drawString(text, x, y, anchor);
            break;

        case 3:
            graphics.setColor(0, 0, 255);
            graphics.drawString(text, x, y, anchor);
            break;

        case 4:
            graphics.setColor(255, 0, 0);
            graphics.drawString(text, x, y, anchor);
            break;

        case 0:
            graphics.setColor(0, 0, 0);
            graphics.drawString(text, x, y, anchor);
            break;
        }
    }

    public final int absolute(int x) {
        if(x >= 0)
            return x;
        else
            return -x;
    }

    /**
     * Column of a cell in a 4-wide grid at 12 px; cell 7 gives 36.
     */
    public final int frameX(int i) {
        return (i & 3) * 12;
    }

    /**
     * Row of a cell at 11 px; cell 7 gives 11.
     */
    public final int frameY(int j) {
        return (j >> 2) * 11;
    }

    /**
     * Arithmetic shift, so a negative packed value gives a negative high word.
     */
    public final int highWord(int value) {
        return value >> 16;
    }

    /**
     * Always 0 to 65535.
     */
    public final int lowWord(int value) {
        return value & 0xffff;
    }
}
