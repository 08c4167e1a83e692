import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    SoundManager controller;
    int centerX;
    int screenWidth;
    int screenHeight;
    int leftX;
    int textScroll;
    int animFrame3;
    String message;
    int[]levelData;

    int inputMode;
    int screenState;
    int level;
    int curMagic;
    int nextLevelExp, maxHp, maxMp, bonusPoints, agility, defense, attack, magic;
    int bonusPoints2;
    int gold;
    int cursorCol;
    int cursorRow;
    int cursorRow2;
    int frameIndex;
    int animFrame2;
    int[][]inventory;

    int animIndex;
    int animLimit;
    int animTimer;
    int fadeTimer;

    Image[][]charImages;
    Image[]effectImages;
    Image[][]tileImages;
    Image[]iconSet;
    Image[]basePlates;
    Image[][]charFrames1;
    Image[][]charFrames3;
    Image[][]charFrames4;
    Image[][]charFrames5;
    Image[][]charFrames6;
    Image[]spellImages;
    Image[]numberImages;
    Image[]armorImages;
    Image[]effectImages2;
    Image backgroundImage, backgroundImage2, logoImage, fontImage,
    battleBgImage, cursorImage, buttonImage, backgroundTile,
    buttonPressedImage, bannerImage, barImage, barIcon,
    gateImage, mapImage, portraitImage;
    Image[]bannerImages;
    Image[]arrowImages;
    Image[][]buildingImages;

    public final static int[]charImageOffsets;
    public final static int[]monImageOffsets;
    public final static int[]audioOffsetsA;
    public final static int[]audioOffsetsB; // number images
    public final static int[]audioOffsetsC;
    public final static int[]audioOffsetsD;
    public final static int[]audioOffsetsE;
    public final static int[]audioOffsetsF;

    public final void initGame() {
        inputMode = -1;
        bonusPoints = 25;
        agility = 22;
        bonusPoints2 = 0;
        curMagic = 0;
        level = 1;
        gold = 1000;
        cursorRow = cursorRow2 = 27;
        for (int i = 0; i < 15; i++)
            for (int j = 0; j < 6; j++)
                inventory[i][j] = -1;
        inventory[0][0] = 0;
        inventory[0][1] = 20;
        inventory[1][0] = 2;
        inventory[1][1] = 5;
        // Rows 12 and 13 are zeroed, not left at -1, because updateStats reads fields 3–5 of both
        // rows.
        for (int i = 0; i < 6; i++) {
            inventory[12][i] = 0;
            inventory[13][i] = 0;
        }
        inventory[12][0] = 8;
        computeItemStats(inventory[12]);
        inventory[13][0] = 18;
        computeItemStats(inventory[13]);
        resetPlayerState();
        resetCamera();
        animTimer = 0;
        animLimit = 0;
        animIndex = 0;
        loadMap(0);
        // inputMode stays -1 until loadMap returns.
        inputMode = 1;
        animFrame3 = 0;
        screenState = 200;
        fadeTimer = 0;
    }

    // recalculates the derived stats from level, points and equipment
    public final void updateStats() {
        // Item ids from 18 upward cycle through 3 frames; the starting id 18 gives frame 0.
        frameIndex = (inventory[13][0] - 18) % 3;
        cursorCol = 0;
        animFrame2 = 0;
        // This is the square of the next level times 25, so level 1 needs 100.
        nextLevelExp = (level + 1) * (level + 1) * 25;
        // Shift binds after subtraction, so this adds (level - 1) * 2: level 3 gives 80 + 4 plus
        // the high word.
        maxHp = 80 + (level - 1 << 1) + highWord(inventory[13][4]);
        maxMp = 30 + (level - 1 << 1) + lowWord(inventory[13][4]);
        // Integer division drops fractions. With the starting 25 and 22 at level 1 this gives 5 +
        // 3 + 3 = 11 before equipment.
        attack = (bonusPoints / 5) + (agility / 6) + (level * 3) + highWord(inventory[12][4]);
        magic = (bonusPoints / 3) + (agility / 4) + (level * 4) + highWord(inventory[12][4]);
        defense = (bonusPoints / 8) + (agility / 4) + lowWord(inventory[13][3]) + highWord(inventory[13][5]);
    }

    // loads the character images and the monster frame set selected by i; true once the last set is loaded
    public final boolean loadSpriteImages(int i) {
        try {
            InputStream isCharImg = null;
            // When i is 0 the stream stays null. The read then throws, the outer catch swallows
            // it, nothing is loaded and false is returned.
            if (i != 0)
                isCharImg = getClass().getResourceAsStream("/MixImageChar.dat");
            byte[]b = new byte[16679];
            isCharImg.read(b);
            isCharImg.close();
            // Offset tables hold (start, length) pairs, so entry n uses indexes 2n and 2n+1. The
            // 39 images fill 3 rows of 13; i2 = 14 goes to charImages[1][1].
            for (int i2 = 0; i2 < 39; i2++)
                charImages[i2 / 13][i2 % 13] = Image.createImage(b,
                charImageOffsets[i2 << 1], charImageOffsets[(i2 << 1) + 1]);
            try {
                if (isCharImg != null)
                    isCharImg.close();
            }
            catch (Exception e) {
            }
            try {
                if (isCharImg != null)
                    isCharImg.close();
            }
            catch (Exception e) {
            }
            b = null;
            isCharImg = getClass().getResourceAsStream("/MixImageMon.dat");
            b = new byte[44950];
            isCharImg.read(b);
            isCharImg.close();
            // The 112 monster images form 4 rows of 28 columns. Each value of i loads only its own
            // column range: 1 → 0–3, 2 → 4–7, 3 → 8–13, 4 → 14–17, 5 → 18–23, 6 → 24–27. For
            // example, with i2 = 37 the row is 1 and the column is 9, so i == 3 fills
            // charFrames3[1][1].
            for (int i2 = 0; i2 < 112; i2++) {
                int modX2 = i2 % 28;
                int modX = i2 / 28;
                if (i == 1) {
                    if (modX2 < 4)
                        charFrames1[modX][modX2] = Image.createImage(b,
                        monImageOffsets[i2 << 1], monImageOffsets[(i2 << 1) + 1]);
                }
                else if (i == 2) {
                    if (modX2 >= 4 && modX2 < 8)
                        buildingImages[modX][modX2 - 4] = Image.createImage(b,
                        monImageOffsets[i2 << 1], monImageOffsets[(i2 << 1) + 1]);
                }
                else if (i == 3) {
                    if (modX2 >= 8 && modX2 < 14)
                        charFrames3[modX][modX2 - 8] = Image.createImage(b,
                        monImageOffsets[i2 << 1], monImageOffsets[(i2 << 1) + 1]);
                }
                else if (i == 4) {
                    if (modX2 >= 14 && modX2 < 18)
                        charFrames4[modX][modX2 - 14] = Image.createImage(b,
                        monImageOffsets[i2 << 1], monImageOffsets[(i2 << 1) + 1]);
                }
                else if (i == 5) {
                    if (modX2 >= 18 && modX2 < 24)
                        charFrames5[modX][modX2 - 18] = Image.createImage(b,
                        monImageOffsets[i2 << 1], monImageOffsets[(i2 << 1) + 1]);
                }
                else if (i == 6 && modX2 >= 24)
                    charFrames6[modX][modX2 - 24] = Image.createImage(b,
                    monImageOffsets[i2 << 1], monImageOffsets[(i2 << 1) + 1]);
            }
            try {
                if (isCharImg != null)
                    isCharImg.close();
            }
            catch (Exception e) {
            }
        }
        catch (Exception ex) {
        }
        // The result depends only on i, so 6 returns true even when an exception was swallowed
        // above.
        if (i == 6)
            return true;
        return false;
    }

    public final void loadEtcImages() {
        try {
            InputStream isEtc = null;
            byte[]etcData = null;
            isEtc = getClass().getResourceAsStream("/MixImageETC.dat");
            etcData = new byte[18557];
            isEtc.read(etcData);
            isEtc.close();
            backgroundTile = Image.createImage(etcData, 0, 164);
            buttonImage = Image.createImage(etcData, 164, 164);
            backgroundImage = Image.createImage(etcData, 328, 198);
            fontImage = Image.createImage(etcData, 526, 1076);
            backgroundImage2 = Image.createImage(etcData, 1602, 197);
            Image img = Image.createImage(etcData, 1799, 914);
            // Each icon is a 10x10 cut from a sheet 5 icons wide. Anchor 20 is TOP|LEFT. For
            // example, i = 7 draws the sheet at (-20, -10).
            for (int i = 0; i < 19; i++) {
                int modX = i % 5;
                int modX2 = i / 5;
                armorImages[i] = Image.createImage(10, 10);
                Graphics g2 = armorImages[i].getGraphics();
                g2.drawImage(img, 0 - (modX * 10), 0 - (modX2 * 10), 20);
            }
            gateImage = Image.createImage(etcData, 2713, 489);
            mapImage = Image.createImage(etcData, 3202, 477);
            arrowImages[0] = Image.createImage(etcData, 3679, 249);
            arrowImages[1] = Image.createImage(etcData, 3928, 259);
            Image img2 = Image.createImage(etcData, 4187, 2638);
            // The sheet is read as 12 tiles per row, counted on from i rather than i - 25. Tiles
            // 0–24 go to set 0 and tiles 25–53 go to set 1. For example, i = 25 becomes
            // tileImages[1][0], cut from column 1, row 2 (drawn at -10, -20).
            for (int i = 0; i < 54; i++) {
                if (i < 25) {
                    tileImages[0][i] = Image.createImage(10, 10);
                    Graphics g2 = tileImages[0][i].getGraphics();
                    g2.drawImage(img2, 0 - ((i % 12) * 10),
                    0 - ((i / 12) * 10), 20);
                }
                else {
                    tileImages[1][i - 25] = Image.createImage(10, 10);
                    Graphics g2 = tileImages[1][i - 25].getGraphics();
                    g2.drawImage(img2, 0 - ((i % 12) * 10),
                    0 - ((i / 12) * 10), 20);
                }
            }
            bannerImage = Image.createImage(etcData, 6825, 201);
            for (int i = 0; i < 3; i++)
                spellImages[i] = Image.createImage(etcData, audioOffsetsA[i << 1],
                audioOffsetsA[(i << 1) + 1]);
            for (int i = 0; i < 4; i++)
                numberImages[i] = Image.createImage(etcData,
                audioOffsetsB[i << 1], audioOffsetsB[(i << 1) + 1]);
            for (int i = 0; i < 3; i++)
                basePlates[i] = Image.createImage(etcData, audioOffsetsC[i << 1],
                audioOffsetsC[(i << 1) + 1]);
            Image.createImage(etcData, 10913, 346);
            buttonPressedImage = Image.createImage(etcData, 11259, 187);
            for (int i = 0; i < 3; i++)
                iconSet[i] = Image.createImage(etcData, audioOffsetsD[i << 1],
                audioOffsetsD[(i << 1) + 1]);
            bannerImages[0] = Image.createImage(etcData, 12692, 200);
            bannerImages[1] = Image.createImage(etcData, 12892, 200);
            logoImage = Image.createImage(etcData, 13092, 178);
            for (int i = 0; i < 6; i++)
                effectImages[i] = Image.createImage(etcData, audioOffsetsE[i << 1],
                audioOffsetsE[(i << 1) + 1]);
            for (int i = 0; i < 5; i++)
                effectImages2[i] = Image.createImage(etcData, audioOffsetsF[i << 1],
                audioOffsetsF[(i << 1) + 1]);
            battleBgImage = Image.createImage(etcData, 16186, 756);
            cursorImage = Image.createImage(etcData, 16942, 303);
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

    public final void drawWrappedText(String str, int x, int y, Graphics g) {
        // Subtraction binds before the shift, so this is (screenHeight - y) / 2, centring a box of
        // height y.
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
        // Characters are taken as 14 pixels wide, so x = 100 gives 8 characters per line.
        int charsPerLine = (x / 14) + 1;
        while (count < len) {
            // A line may break after '.', '-', '~' or a space. At the end of the string the break
            // moves to len, so substring keeps the last character.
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
            // State 202 scrolls one pixel per textScroll step; other states scroll two.
            if (screenState == 202)
                displayCount = y - textScroll + yOffset + dY;
            else
                displayCount = y - (textScroll * 2) + yOffset + dY;
            yOffset += 14;
            // Lines scrolled above the box are consumed without drawing. Once the last line has
            // passed the top, textScroll becomes -1.
            if (displayCount < dY) {
                if (lastSpace >= len - 1) {
                    textScroll = -1;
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
                drawColoredText(message, centerX, displayCount, 2, 17, g);
            }
        }
    }

}
