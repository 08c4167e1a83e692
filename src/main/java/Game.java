import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen Nokia canvas that holds the game state, the image sets and the static data tables,
 * and runs as a Runnable. The map is a 60 x 60 grid of 10-pixel tiles, and the view and scroll
 * fields are sized against that grid.
 */
public final class Game extends FullCanvas implements Runnable {
    Random random;
    SoundManager controller;
    static boolean musicOn = false;
    static boolean loaded = false;
    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    int animDelay;
    int tickCounter;
    char[] textBuffer;
    int textLength;
    int animFrame3;
    String message;
    int[] levelData;
    int screenState;
    int lastScreen;
    int selection;
    int cursorRow;
    int cursorCol;
    int maxHp;
    int maxMp;
    int attack;
    int defense;
    int agility;
    int magic;
    int level;
    int gold;
    int battleTurn;
    int bonusPoints;
    int bonusIndex;
    int dialogCount;
    int curMagic;
    int frameIndex;
    int bestScore;
    int dropIndex;
    boolean moving;
    int phase;
    int battleDamage;
    int optionCount;
    int choice;
    int battleEffects;
    int itemCount;
    int cursorCol2;
    int cursorRow2;
    int cursorX;
    int cursorY;
    int facing;
    int comboTimer;
    int animFrame;
    int magic2;
    int equipSlot;
    int[][] inventory;
    int[] attackTargets;
    int[] abilitySlots;
    int areaIndex;
    byte[] mapTiles;
    int viewCols;
    int viewRows;
    int viewColumn;
    int viewRow;
    int viewPixelX;
    int viewPixelY;
    int halfCols;
    int halfRows;
    int maxScrollX;
    int maxScrollY;
    int shopIndex;
    int hoverZone;
    int battleRow;
    int totalCount;
    int aiTarget;
    int fadeTimer;
    int delay;
    Unit[] actors;
    long nextTickTime;
    long elapsedTime;
    boolean showRange;
    int prevButtons;
    int facingDir;
    int cameraOffsetY;
    int camX;
    String[] itemLines = {"", "", "", "", "", "", "", "", "", ""};
    int camY;
    int styleColor;
    int[][] drops;
    int[] equipped;
    int effectX;
    int effectY;
    int animIndex;

    Image backgroundImage, backgroundImage2;
    Image fontImage, battleBgImage, cursorImage;
    Image buttonImage, backgroundTile, buttonPressedImage;
    Image logoImage;
    Image[] bannerImages;
    Image barImage, barIcon;
    Image[][] charImages;
    Image[] effectImages;
    Image[][] tileImages;
    Image[] iconSet;
    Image[] basePlates;
    Image portraitImage;
    Image[][] charFrames1;
    Image[][] buildingImages;
    Image[][] charFrames3;
    Image[][] charFrames4;
    Image[][] charFrames5;
    Image[][] charFrames6;
    Image[] spellImages;
    Image[] numberImages;
    Image[] armorImages;
    Image bannerImage;
    Image[] arrowImages;
    Image[] effectImages2;
    Image gateImage;
    Image mapImage;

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
    public static final String[][] menuLabels = {
            {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"},
            {"\u58f0\u97f3", "\u754c\u9762", "\u6309\u952e\u6a21\u5f0f", "\u901f\u5ea6"},
            {"\u88c5\u5907", "\u72b6\u6001", "\u79fb\u52a8", "\u4efb\u52a1", "\u83dc\u5355", "\u4fdd\u5b58"},
            {"\u4e3b\u83dc\u5355", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9000\u51fa"},
            {"\u88c5\u5907", "\u4e22\u5f03"},
    };
    public static final int[] menuColors = {0xc0c0c0, 0x800000, 0x000080, 0x004000, 0x8000c0,
            0xc04080, 0x808080, 0x000080, 0x808080, 0x808080};
    public static final String[] categoryNames = {"\u602a\u7269", "\u88c5\u5907", "\u5546\u5e97",
            "\u5408\u6210", "\u4ea4\u6613", "\u72b6\u6001", "\u4efb\u52a1", "\u5bf9\u8bdd", "\u6076\u9b54\u9886\u5730"};
    public static final String[] areaNames = {"-\u7f57\u4f26\u897f\u4e9a-", "\u6751\u5e84", "\u5fd8\u5374\u4e4b\u6cb3", "\u65cb\u98ce\u4e4b\u6cb3", "-\u6234\u7ef4\u62c9\u65af-", "\u5165\u53e3", "\u51b0\u98ce\u8c37", "\u51b0\u5203\u5c71", "\u6076\u9b54\u5e02\u573a"};
    public static final String[] itemNames = {"\u5c0f\u751f\u547d\u836f\u6c34", "\u5927\u751f\u547d\u836f\u6c34", "\u5c0f\u9b54\u6cd5\u836f\u6c34", "\u5927\u9b54\u6cd5\u836f\u6c34", "\u56de\u57ce\u5377\u8f74", "\u6076\u9b54", "\u7075\u9b42\u77f3", "\u795d\u798f\u77f3", "\u77ed\u5251", "\u5149\u4e4b\u5251", "\u95ea\u5149\u5251", "\u592a\u9633\u5251", "\u5236\u88c1\u4e4b\u5251", "\u7fbd\u7532", "\u9aa8\u7532", "\u9f99\u7532"};
    public static final byte[][] enemyStats = {
            {50, 8, 80, 18, 100, 9, 0, 0}, {50, 8, 80, 18, 100, 9, 0, 0}, {20, 8, 50, 18, 80, 9, 100, 19},
            {40, 9, 70, 19, 80, 10, 100, 18}, {30, 10, 70, 19, 90, 11, 100, 20}, {30, 11, 60, 19, 80, 12, 100, 20}
    };
    public static final int[] durations = {15, 1, 3, 10, 30, 1};
    public static final int[][] glyphOffsets = {{0, 24, 39, 34, 24, 21, 36, 34, 45, 22, 36, 34}, {67, 24, 36, 35, 91, 16, 38, 35, 107, 22, 39, 36}, {29, 24, 42, 41, 0, 29, 31, 29, 131, 33, 32, 32}, {76, 26, 38, 37, 53, 23, 32, 31, 102, 29, 35, 35}};
    public static final int[][] equipSlots = {{0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {8, 1, 2162711, 458762, 1, 0}, {9, 0, 4194346, 1703967, 0, 0}};
    public static final int[][] battleOffsets = {{-17, -19, 8192, 4, -38, 90, 12, -39, 16384, -31, -24, 8192}, {-21, -19, 0, -16, -38, 8282, -42, -39, 180, 2, -25, 0}, {-22, -36, 16384, -16, -42, 8282, 4, -38, 16384, -35, -32, 8192}, {-18, -38, 180, 4, -41, 90, -36, -40, 180, 3, -32, 0}};
    public static final int[][] dropTable = {{0, 10, 60, 5}, {9, 0, 4194346, 1703967, 1, -1}, {7, 3, 6, 2, 60, 5}, {20, 0, 21299372, 64, -1, -1}, {1, 10, 11, 0, 16056423, 4849747, -1, -1}, {60, 10, 15, 0, 11403336, 5439582, 2, -1}};
    public static final int[][] baseSlots = {{290, 180, 0, 0, 30, 39}, {350, 250, 0, 41, 39, 40}, {180, 220, 41, 0, 40, 60}};
    public static final int[][] itemStats = {{12, 50}, {108, 150}, {12, 40}, {108, 120}, {40, 120}, {20, 255}, {720, 0}, {1440, 0}, {72, 1638420, 262150}, {144, 4194346, 1703967}, {288, 9502804, 3276857}, {576, 16056423, 4849747}, {1152, 18022620, 6422635}, {972, 2883616, 1900583}, {1044, 4915259, 3735614}, {1188, 11403336, 5439582}, {1476, 14745752, 7274618}, {2052, 19988702, 8650898}, {108, 1638422, 6}, {432, 8192072, 35}, {1260, 21299372, 64}, {1008, 3604522, 31}, {1332, 11468922, 62}, {1160, 18022672, 90}};
    public static final byte[] imageIndex = {0, 1, 2, 3, 4, 17, 13, 14, 5, 6, 7, 8, 9, 5, 6, 7, 8, 9, 10, 11, 12, 10, 11, 12};
    public static final byte[] itemKindIndex = {0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    public static final byte[][] animTimings = {{50, 50, 50, 50, 100}, {30, 57, 50, 50, 100}, {20, 38, 50, 50, 100}};
    public static final int[][] cutsceneScript = {{280, 280, 2162721, 131078, 20, 80, 3735578, 1, 560, 470, 131089, 2}, {580, 290, 131083, 0}, {340, 180, 393223, 65539, 20, 200, 3670060, 0}, {30, 30, 2228247, 65538, 490, 540, 327688, 4}, {140, 540, 3670022, 5, 30, 30, 3211314, 3}, {570, 10, 1048629, 4}};
    public static final short[] expTable = {0, 0, 44, 100, 97, 136, 186, 185, 470, 252, 634, 342, 746, 465, 866, 633, 1025, 860, 1309, 1170, 1504, 1592, 1802, 2165, 2174, 2944};
    public static final int[] charImageOffsets = {0, 430, 430, 421, 851, 415, 1266, 414, 1680, 392, 2072, 418, 2490, 462, 2952, 407, 3359, 436, 3795, 454, 4249, 382, 4631, 407, 5038, 422, 5460, 457, 5917, 438, 6355, 426, 6781, 421, 7202, 402, 7604, 432, 8036, 468, 8504, 419, 8923, 444, 9367, 463, 9830, 394, 10224, 421, 10645, 435, 11080, 439, 11519, 435, 11954, 425, 12379, 421, 12800, 402, 13202, 432, 13634, 468, 14102, 419, 14521, 444, 14965, 463, 15428, 394, 15822, 421, 16243, 435};
    public static final int[] monImageOffsets = {0, 283, 283, 284, 567, 288, 855, 282, 1137, 354, 1491, 340, 1831, 339, 2170, 347, 2517, 421, 2938, 405, 3343, 407, 3750, 331, 4081, 339, 4420, 375, 4795, 333, 5128, 355, 5483, 337, 5820, 335, 6155, 380, 6535, 389, 6924, 363, 7287, 387, 7674, 400, 8074, 397, 8471, 752, 9223, 730, 9953, 672, 10625, 708, 11333, 278, 11611, 278, 11889, 284, 12173, 278, 12451, 354, 12805, 340, 13145, 339, 13484, 347, 13831, 403, 14234, 388, 14622, 400, 15022, 316, 15338, 324, 15662, 360, 16022, 333, 16355, 355, 16710, 337, 17047, 335, 17382, 380, 17762, 389, 18151, 363, 18514, 387, 18901, 400, 19301, 397, 19698, 741, 20439, 715, 21154, 672, 21826, 703, 22529, 283, 22812, 284, 23096, 288, 23384, 282, 23666, 354, 24020, 340, 24360, 339, 24699, 347, 25046, 421, 25467, 405, 25872, 407, 26279, 331, 26610, 339, 26949, 375, 27324, 337, 27661, 355, 28016, 337, 28353, 339, 28692, 380, 29072, 389, 29461, 363, 29824, 387, 30211, 400, 30611, 397, 31008, 706, 31714, 678, 32392, 651, 33043, 672, 33715, 283, 33998, 284, 34282, 288, 34570, 282, 34852, 354, 35206, 340, 35546, 339, 35885, 347, 36232, 416, 36648, 403, 37051, 403, 37454, 327, 37781, 335, 38116, 370, 38486, 316, 38802, 326, 39128, 319, 39447, 315, 39762, 380, 40142, 389, 40531, 363, 40894, 387, 41281, 400, 41681, 397, 42078, 753, 42831, 724, 43555, 682, 44237, 712};
    public static final int[][] shopPositions = {{433, 166}, {463, 181}, {173, 359}, {143, 344}, {488, 328}, {458, 343}, {139, 189}, {169, 174}};
    public static final int[] audioOffsetsA = {7026, 250, 7276, 290, 7566, 352};
    public static final int[] audioOffsetsB = {7918, 265, 8183, 265, 8448, 265, 8713, 265};
    public static final int[] audioOffsetsC = {8978, 545, 9523, 585, 10108, 805};
    public static final int[] audioOffsetsD = {11446, 446, 11892, 406, 12298, 394};
    public static final int[] audioOffsetsE = {13270, 230, 13500, 230, 13730, 263, 13993, 263, 14256, 275, 14531, 228};
    public static final int[] audioOffsetsF = {14759, 258, 15017, 277, 15294, 324, 15618, 335, 15953, 233};

    static {
        int[][] frameRects = {{0, 0, 15, 15}, {15, 0, 17, 17}, {32, 0, 20, 20}, {52, 0, 16, 15}, {20, 20, 33, 27},
                {0, 17, 10, 10}, {10, 17, 10, 10}, {0, 27, 16, 9}, {0, 36, 8, 8}, {53, 15, 14, 14}, {53, 29, 9, 18},
                {0, 49, 44, 15}, {44, 47, 21, 18}};
    }

    public Game() {
        random = new Random();
        textBuffer = new char[100];
        levelData = new int[4];
        inventory = new int[15][6];
        attackTargets = new int[2];
        abilitySlots = new int[2];
        // Holds one byte per tile of the 60 x 60 map (60 * 60 = 3600), so the view limits in the
        // constructor are capped at 60.
        mapTiles = new byte[3600];
        drops = new int[5][8];
        equipped = new int[3];
        bannerImages = new Image[2];
        charImages = new Image[3][13];
        effectImages = new Image[6];
        tileImages = new Image[2][29];
        iconSet = new Image[3];
        basePlates = new Image[3];
        charFrames1 = new Image[4][Unit.frameShift[0]];
        buildingImages = new Image[4][Unit.frameShift[1]];
        charFrames3 = new Image[4][Unit.frameShift[2]];
        charFrames4 = new Image[4][Unit.frameShift[3]];
        charFrames5 = new Image[4][Unit.frameShift[4]];
        charFrames6 = new Image[4][Unit.frameShift[5]];
        spellImages = new Image[3];
        numberImages = new Image[4];
        armorImages = new Image[19];
        arrowImages = new Image[2];
        effectImages2 = new Image[5];
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.animFrame3 = 0;
        // Adds one column and one row so a partly visible tile at the right or bottom edge is
        // still drawn. For example, a 176 x 208 screen gives 18 columns and 21 rows.
        this.viewCols = this.screenWidth / 10 + 1;
        this.viewRows = this.screenHeight / 10 + 1;
        // Caps the view at the map size so the maximum scroll below never goes negative.
        if (this.viewCols > 60) {
            this.viewCols = 60;
        }
        if (this.viewRows > 60) {
            this.viewRows = 60;
        }
        // Gives the highest first visible column and row. With 18 columns, the view can start at
        // column 0 through 42.
        this.maxScrollX = 60 - this.viewCols;
        this.maxScrollY = 60 - this.viewRows;
        this.magic2 = 0;
        this.screenState = 0;
        this.lastScreen = 100;
        this.tickCounter = 0;
        // Runs before animDelay is computed because loadOptions fills levelData, and levelData[3]
        // is read just below.
        this.loadEtcImages();
        this.loadOptions();
        // The frame delay falls as levelData[3] rises. A value of 0 gives 60, 1 gives 35 and 2
        // gives 10. Values above 2 make the delay smaller than 10, and 3 or more makes it zero or
        // negative.
        this.animDelay = 10 + (50 - this.levelData[3] * 25);
        // The first timed tick comes two seconds after construction.
        this.nextTickTime = System.currentTimeMillis() + 2000L;
    }

    public final void pauseGame() {
        this.hideNotify();
    }

    /**
     * Returns true only when the "BlackKnight" store holds at least one record. Opening with
     * create set to true makes an empty store if none exists. Any RMS exception is swallowed and
     * reported as no save data.
     */
    public final boolean hasSaveData() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("BlackKnight", true)).getNumRecords() > 0) {
                return true;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Rebuilds derived player state from cursorCol2 and cursorRow2, so both must be set before
     * this is called.
     */
    public final void resetPlayerState() {
        this.updateStats();
        this.facing = 1;
        this.animFrame = 16;
        this.comboTimer = 0;
        this.phase = -1;
        this.moving = false;
        // Converts the tile position to the pixel centre of its 10-pixel tile. Tile 27 gives pixel
        // 275.
        this.cursorX = this.cursorCol2 * 10 + 5;
        this.cursorY = this.cursorRow2 * 10 + 5;
        this.halfCols = this.viewCols >> 1;
        // The row half-size is one more than the column half-size, so the player sits one row
        // below the exact vertical middle.
        this.halfRows = (this.viewRows >> 1) + 1;
        // Centres the view on the player. At column 27 with 18 view columns, viewColumn = 27 - 9 =
        // 18 and viewPixelX = 180. Near the map edge this value can go below zero.
        this.viewColumn = this.cursorCol2 - this.halfCols;
        this.viewRow = this.cursorRow2 - this.halfRows;
        this.viewPixelX = this.viewColumn * 10;
        this.viewPixelY = this.viewRow * 10;
        this.hoverZone = -1;
        int[] targets = this.attackTargets;
        int[] targets2 = this.attackTargets;
        int[] slots = this.abilitySlots;
        // All four slot indices start at -1, which means no matching inventory row.
        this.abilitySlots[1] = -1;
        slots[0] = -1;
        targets2[1] = -1;
        targets[0] = -1;

        int i;
        // Only the first 12 of the 15 inventory rows are scanned. Column 0 holds the kind of each
        // entry, and kinds 0 to 3 map to the four slots. When several rows share a kind, the last
        // one wins. Other kinds are ignored.
        for (i = 0; i < 12; ++i) {
            switch (this.inventory[i][0]) {
                case 0:
                    this.attackTargets[0] = i;
                    break;
                case 1:
                    this.attackTargets[1] = i;
                    break;
                case 2:
                    this.abilitySlots[0] = i;
                    break;
                case 3:
                    this.abilitySlots[1] = i;
            }
        }

        // Resets columns 0 to 6 of each of the 5 drop rows to -1. Column 7 keeps its old value.
        for (i = 0; i < 5; ++i) {
            for (int k = 0; k < 7; ++k) {
                this.drops[i][k] = -1;
            }
        }

        // Also clears showRange, so the range display always starts hidden after a reset.
        this.resetTimer();
    }

    public final void beginIntro() {
        this.screenState = 1;
        this.lastScreen = 201;
        this.fadeTimer = 101;
        this.delay = 5;
    }

    public final void resetTimer() {
        // round up to the next full hour
        this.nextTickTime = System.currentTimeMillis();
        // Because the remainder is subtracted from a full hour, a time exactly on the hour moves a
        // whole hour ahead rather than staying put. A time 10 minutes past the hour moves forward
        // 50 minutes.
        this.nextTickTime += 3600000L - this.nextTickTime % 3600000L;
        this.showRange = false;
    }

    public final void startNewGame() {
        // The state is set to -1 while the record, the map and the actors are being prepared.
        // beginIntro then switches it to 1.
        screenState = -1;
        // Runs before the area and position are set, so the fixed start values below replace
        // anything loaded for them.
        loadRecord();
        areaIndex = 0;
        // The player starts at tile 27, 27 of area 0. This must be set before resetPlayerState,
        // which derives the pixel position and the view from it.
        cursorCol2 = 27;
        cursorRow2 = 27;
        resetPlayerState();
        loadMap(areaIndex);

        // Expects at least 25 actors to exist already. Each one is switched off with timer 20
        // before the intro begins.
        for (int i = 0; i < 25; i++) {
            actors[i].state = 0;
            actors[i].timer = 20;
            actors[i].active = false;
        }

        // Runs after the map and actors are reset, so it works on the fresh start state.
        computeMoveLimit();
        beginIntro();
    }
}
