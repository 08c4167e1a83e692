import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Game canvas: menu key handling, the save and option record handling, and the
// drawing helpers for boxes, sprites, numbers, bitmap text and coloured text.
public final class Game extends FullCanvas implements Runnable {

    public final void handleMenuKey(int action) {
        switch(screenState) {

        case 100:
        case 101:
            // Setting the deadline to now makes the next paint leave the splash screen at once.
            nextTickTime = System.currentTimeMillis();
            return;

        case 102:
            if(frameIndex2 >= 6) {
                frameIndex2 = 0;
                screenState = -1;
                controller.stop2(SoundManager.INTRO_SOUND);
                screenState = 103;
            }
            return;

        case 103:
            if(!isConfirmKey(action)) {
                return;
            } else {
                frameIndex2 = 0;
                screenState = 109;
                return;
            }

        case 104:
            // Any key during the opening frames jumps the animation to frame 6 and is consumed.
            if(frameIndex2 < 5) {
                frameIndex2 = 6;
                return;
            }
            switch(action) {
            default:
                return;

            case 1:
                selection--;
                if(selection < 0) {
                    selection = 5;
                    return;
                }
                break;

            case 6:
                selection++;
                if(selection > 5) {
                    selection = 0;
                    return;
                }
                break;

            case 8:
                frameIndex2 = 0;
                controller.play2(SoundManager.SOUND_0, 1);
                switch(selection) {
                default:
                    return;

                case 0:
                    // With a save present, the first entry asks for confirmation on screen 108,
                    // with the cursor starting on entry 1.
                    if(hasSaveData()) {
                        selection = 1;
                        screenState = 108;
                        return;
                    }
                    initGame();
                    return;

                case 1:
                    if(hasSaveData()) {
                        startNewGame();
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

            case 1:
                selection--;
                if(selection < 0) {
                    selection = 3;
                    return;
                }
                break;

            case 6:
                selection++;
                if(selection > 3) {
                    selection = 0;
                    return;
                }
                break;

            case 8:
                // Returning to the menu puts the cursor back on the entry that opened this screen.
                screenState = 104;
                selection = 2;
                return;

            case 2:
                // Option 3 is the speed setting; it sets the frame delay
                if(selection == 3) {
                    // Below 0 it is clamped and not saved, so options are written only when the
                    // value really changed.
                    levelData[3]--;
                    if(levelData[3] < 0)
                        levelData[3] = 0;
                    else
                        saveOptions();
                    // A speed of 0, 1 or 2 gives a frame delay of 60, 35 or 10 ms.
                    animDelay = 10 + (50 - levelData[3] * 25);
                    return;
                }
                if(levelData[selection] == 0)
                    levelData[selection] = 1;
                else
                    levelData[selection] = 0;
                // Option 0 being off keeps the sound controller paused; options 1 and 2 are plain
                // on/off flags.
                controller.setPaused(levelData[0] == 0);
                saveOptions();
                return;

            case 5:
                if(selection == 3) {
                    // Above 2 it is clamped and not saved, matching the lower bound on the other
                    // key.
                    levelData[3]++;
                    if(levelData[3] > 2)
                        levelData[3] = 2;
                    else
                        saveOptions();
                    animDelay = 10 + (50 - levelData[3] * 25);
                    return;
                }
                if(levelData[selection] == 0)
                    levelData[selection] = 1;
                else
                    levelData[selection] = 0;
                controller.setPaused(levelData[0] == 0);
                saveOptions();
                return;
            }
            return;

        case 106:
            switch(action) {
            default:
                return;

            case 1:
            case 2:
                selection--;
                if(selection < 0) {
                    selection = 3;
                    return;
                }
                break;

            case 5:
            case 6:
                selection++;
                if(selection > 3) {
                    selection = 0;
                    return;
                }
                break;

            case 8:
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

            case 5:
                selection = 1;
                return;

            case 2:
                selection = 0;
                return;

            case 8:
                // Only entry 0 goes on to initGame; entry 1 goes back to the menu.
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

    public final int randomRange(int low, int high) {
        // Returns a value from low to high inclusive when low < high: the divisor is -(high - low
        // + 1), so the abs of the remainder runs 0..high-low. For randomRange(0, 100) the divisor
        // is -101, giving 0..100.
        return Math.abs(random.nextInt() % (low - high - 1)) + low;
    }

    public final boolean rollChance(int chance) {
        // A chance of 100 always succeeds, since the roll never exceeds 100; a chance of 0 still
        // succeeds when the roll is 0.
        return chance >= randomRange(0, 100);
    }

    public final void paint(Graphics graphics) {
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size.
        graphics.setFont(Font.getFont(0, 0, 8));
        // While paused, only the box and its text are drawn, and animFrame3 does not advance.
        if(loaded) {
            graphics.setColor(0);
            graphics.fillRect(centerX - 24, centerY - 2, 48, 16);
            drawColoredText("\u6E38\u620F\u6682\u505C", centerX, centerY, 4, 17, graphics);
            return;
        }
        switch(inputMode) {
        case 0:
            switch(screenState) {
            case 100:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(nextTickTime <= System.currentTimeMillis()) {
                    screenState = -1;
                    gateImage = null;
                    controller = new SoundManager();
                    // Option 0 off means the new controller starts paused.
                    if(levelData[0] == 0)
                        controller.setPaused(true);
                    screenState = 101;
                    // The second splash image stays up for 2000 ms.
                    nextTickTime = System.currentTimeMillis() + 2000L;
                    break;
                }
                graphics.drawImage(gateImage, centerX, centerY, 3);
                break;

            case 101:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if(nextTickTime <= System.currentTimeMillis()) {
                    frameIndex2 = 0;
                    // Both splash images are released once they have been shown, so they cannot be
                    // drawn again.
                    actors = new Unit[25];
                    screenState = 102;
                    mapImage = null;
                    controller.play2(SoundManager.INTRO_SOUND, 10);
                    break;
                }
                graphics.drawImage(mapImage, centerX, centerY, 3);
                break;

            default:
                drawScreen(graphics);
                break;
            }
            break;

        case 1:
            paintState(graphics);
            break;

        case 2:
            drawScreen2(graphics);
            break;
        }
        animFrame3++;
    }

    public final void keyReleased(int i) {
    }

    public final void keyPressed(int keyCode) {
        // While musicOn is set every key is ignored, and run stops rescheduling itself.
        if(musicOn)
            return;
        if(loaded) {
            // While paused, only the soft keys or a confirm key resume; the key is not passed on.
            if(keyCode == -7 || keyCode == -8 || isConfirmKey(keyCode))
                loaded = false;
            return;
        }
        // Number keys become game actions; screen 201 uses the diagonal layout when option 2 is off
        if(levelData[2] == 0 && screenState == 201) {
            // Action codes follow the MIDP constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
            // Here 3, 1, 9 and 7 give up, left, right and down.
            switch(keyCode) {
            case -8:
            case -7:
            case -6:
                // Soft key codes stay negative so handlers can tell them apart; other negative
                // codes become game actions, and unmapped number keys pass through as their
                // character codes.
                break;

            case 51: // '3'
                keyCode = 1;
                break;

            case 49: // '1'
                keyCode = 2;
                break;

            case 55: // '7'
                keyCode = 6;
                break;

            case 57: // '9'
                keyCode = 5;
                break;

            case 53: // '5'
                keyCode = 8;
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

            case 50: // '2'
                keyCode = 1;
                break;

            case 52: // '4'
                keyCode = 2;
                break;

            case 56: // '8'
                keyCode = 6;
                break;

            case 54: // '6'
                keyCode = 5;
                break;

            case 53: // '5'
                keyCode = 8;
                break;

            default:
                if(keyCode < 0)
                    keyCode = getGameAction(keyCode);
                break;
            }
        switch(inputMode) {
        case 0:
            handleMenuKey(keyCode);
            break;

        case 1:
            handleKey3(keyCode);
            break;

        case 2:
            handleKey(keyCode);
            break;
        }
    }

    public final void run() {
        try {
            // The sleep sets the frame rate; callSerially queues the next frame after the repaint,
            // and the loop runs until musicOn is set.
            Thread.sleep(animDelay);
        }
        catch(Exception exception) {
        }
        repaint();
        if(!musicOn)
            BlackKnight.display.callSerially(this);
    }

    protected final void hideNotify() {
        BlackKnight.instance.suspendGame();
    }

    protected final void showNotify() {
        BlackKnight.instance.resumeGame();
        // On screen 1 the pause overlay stays after the app comes back.
        if(inputMode != 1)
            loaded = false;
    }

    public final void saveRecord() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Field order and count must match loadRecord: 11 ints, 90 inventory ints, then 3
            // animation ints, 104 ints or 416 bytes in all.
            dataoutputstream.writeInt(areaIndex);
            dataoutputstream.writeInt(level);
            dataoutputstream.writeInt(camX);
            dataoutputstream.writeInt(camY);
            dataoutputstream.writeInt(curMagic);
            dataoutputstream.writeInt(bonusPoints);
            dataoutputstream.writeInt(agility);
            dataoutputstream.writeInt(bonusPoints2);
            dataoutputstream.writeInt(gold);
            dataoutputstream.writeInt(rank);
            dataoutputstream.writeInt(cursorRow2);
            for(int i = 0; i < 15; i++) {
                for(int j = 0; j < 6; j++)
                    dataoutputstream.writeInt(inventory[i][j]);

            }

            dataoutputstream.writeInt(animIndex);
            dataoutputstream.writeInt(animTimer);
            dataoutputstream.writeInt(animLimit);
            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            dataoutputstream.close();
            RecordStore recordstore;
            // The first record added to an empty store gets id 1, which is why later saves and
            // loads use id 1.
            if((recordstore = RecordStore.openRecordStore("BlackKnight", true)).getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            System.gc();
        }
        catch(Exception exception) {
        }
        // Options are written even when the game save failed, since the exception above is
        // swallowed.
        saveOptions();
    }

    public final void loadRecord() {
        try {
            RecordStore recordstore;
            // With no saved game, getRecord(1) throws and every field keeps its current value; a
            // short record leaves the fields read so far changed.
            byte abyte0[] = (recordstore = RecordStore.openRecordStore("BlackKnight", true)).getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            areaIndex = datainputstream.readInt();
            level = datainputstream.readInt();
            camX = datainputstream.readInt();
            camY = datainputstream.readInt();
            curMagic = datainputstream.readInt();
            bonusPoints = datainputstream.readInt();
            agility = datainputstream.readInt();
            bonusPoints2 = datainputstream.readInt();
            gold = datainputstream.readInt();
            rank = datainputstream.readInt();
            cursorRow2 = datainputstream.readInt();
            for(int i = 0; i < 15; i++) {
                for(int j = 0; j < 6; j++)
                    inventory[i][j] = datainputstream.readInt();

            }

            animIndex = datainputstream.readInt();
            animTimer = datainputstream.readInt();
            animLimit = datainputstream.readInt();
            // Timed stages take their limit from the table and advance once it is reached
            if(animIndex % 4 == 1) {
                // Example: animIndex 5 reads durations[1] = 1, and a stored timer of 1 or more
                // moves it on to 6. durations has 6 entries, so animIndex must stay below 24.
                animLimit = durations[animIndex / 4];
                if(animLimit <= animTimer)
                    animIndex++;
            }
            datainputstream.close();
        }
        catch(Exception exception) {
        }
    }

    final void loadOptions() {
        try {
            byte abyte0[] = null;
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("BlackKnightOpt", true)).getNumRecords() == 0) {
                // First run: defaults are option 0 on, options 1 and 2 off and the fastest speed,
                // and they are written at once.
                levelData[0] = 1;
                levelData[1] = 0;
                levelData[2] = 0;
                levelData[3] = 2;
                saveOptions();
                return;
            }
            try {
                abyte0 = recordstore.getRecord(1);
                recordstore.closeRecordStore();
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                for(int i = 0; i < 4; i++)
                    levelData[i] = datainputstream.readInt();

                datainputstream.close();
            }
            catch(Exception exception) {
                return;
            }
        }
        catch(Exception exception1) {
            return;
        }
    }

    final void saveOptions() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Four ints, 16 bytes, in the order loadOptions reads them.
            for(int i = 0; i < 4; i++)
                dataoutputstream.writeInt(levelData[i]);

            dataoutputstream.flush();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            dataoutputstream.close();
            RecordStore recordstore;
            if((recordstore = RecordStore.openRecordStore("BlackKnightOpt", true)).getNumRecords() == 0)
                recordstore.addRecord(abyte0, 0, abyte0.length);
            else
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
    }

    public final int distanceSquared(int x1, int y1, int x2, int y2) {
        int i = absolute(x1 - x2);
        int j = absolute(y1 - y2);
        // Squared distance avoids a square root; differences above 46340 overflow int.
        return i * i + j * j;
    }

    public final void drawBox(int x, int y, int width, int height, Graphics graphics) {
        // Black fill with a light grey bottom edge and a dark grey left edge.
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xc0c0c0);
        graphics.drawLine(x, (y + height) - 1, (x + width) - 1, (y + height) - 1);
        graphics.setColor(0x808080);
        graphics.drawLine(x, y, x, (y + height) - 1);
    }

    public final void drawSprite(int x, int y, int g, int f, int trans, Graphics graphics) {
        // Each group holds 3 images chosen by f / 4, so f must be 0..11 and g 0..3; another g
        // leaves the image null.
        int i = f / 4;
        Image image = null;
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        switch(g) {
        case 0:
            image = charImages[frameIndex][i];
            break;

        case 1:
            image = charImages[frameIndex][i + 3];
            break;

        case 2:
            image = charImages[frameIndex][i + 6];
            break;

        case 3:
            image = charImages[frameIndex][i + 9];
            break;
        }
        // Anchor 17 is HCENTER | TOP, and the per-frame offset lifts the sprite above y.
        directgraphics.drawImage(image, x, y - glyphOffsets[g][f + 3], 17, trans);
    }

    public final void drawClipped(Image image, int x, int y, int srcX, int srcY, int w, int h, Graphics graphics) {
        // The image is shifted so that (srcX, srcY) lands at (x, y). The clip is then reset to the
        // full screen, which drops any clip the caller had set.
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void drawNumber(int amount, int x, int y, int charHeight, int anchor, Graphics graphics) {
        // Zero is set up front because the digit loop does not run for it.
        if(amount == 0)
            message = "0";
        else
            message = "";
        while(amount != 0)  {
            int i = amount % 10;
            // Digits are prepended from the lowest: 407 gives "7", "07", then "407".
            message = (new StringBuffer()).append(Integer.toString(i)).append(message).toString();
            amount /= 10;
        }
        drawBitmapText(message, x, y, charHeight, anchor, graphics);
    }

    public final void drawBitmapText(String text, int x, int y, int charHeight, int anchor, Graphics graphics) {
        int i = 0;
        int j = text.length();
        int k = j * 6;
        // Texts over 100 characters and font rows above 4 draw nothing.
        if(j > 100)
            return;
        if(charHeight > 4)
            return;
        text.getChars(0, j, textBuffer, 0);
        // Anchor bits follow Graphics: VCENTER (2) lifts y by 3 and BOTTOM (0x20) by 5. HCENTER
        // (1) moves x left by half of 6 px per character, and RIGHT (8) by the full width.
        if((anchor & 2) == 2)
            y -= 3;
        else
        if((anchor & 0x20) == 32)
            y -= 5;
        if((anchor & 1) == 1)
            x -= k >> 1;
        else
        if((anchor & 8) == 8)
            x -= k;
        textLength = charHeight;
        for(i = 0; i < j; i++) {
            int l = 0;
            // Upper and lower case share glyphs 0..25 in one row of 5×5 cells; charHeight selects
            // the row.
            if(textBuffer[i] >= 'a' && textBuffer[i] <= 'z') {
                l = textBuffer[i] - 97;
                drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
            } else
            if(textBuffer[i] >= 'A' && textBuffer[i] <= 'Z') {
                l = textBuffer[i] - 65;
                drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
            } else
            if(textBuffer[i] >= '0' && textBuffer[i] <= '9') {
                // Subtracting 22 puts '0'..'9' on glyphs 26..35, straight after the letters.
                l = textBuffer[i] - 22;
                drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
            } else
            if(textBuffer[i] != ' ')
                switch(textBuffer[i]) {
                case 33: // '!'
                    l = 39;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 46: // '.'
                case 44: // ','
                    l = 37;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 47: // '/'
                    l = 36;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 58: // ':'
                    l = 38;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 41: // ')'
                    l = 45;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 35: // '#'
                    l = 41;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 42: // '*'
                    l = 40;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 45: // '-'
                case 126: // '~'
                    l = 46;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 37: // '%'
                    l = 47;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 43: // '+'
                    l = 48;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 60: // '<'
                    l = 42;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 62: // '>'
                    l = 43;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;

                case 40: // '('
                    l = 44;
                    drawClipped(fontImage, x, y, l * 5, 5 * textLength, 5, 5, graphics);
                    break;
                }
            x += 6;
        }

    }

    public final void drawColoredText(String text, int x, int y, int color, int anchor, Graphics graphics) {
        // Codes 0..4 are black, grey, white, blue and red; any other code draws nothing.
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

    public final int frameX(int i) {
        // Four frames per row in 12×11 cells: frame 6 is at (24, 11).
        return (i & 3) * 12;
    }

    public final int frameY(int j) {
        return (j >> 2) * 11;
    }

    public final int highWord(int value) {
        // The shift keeps the sign, so the high half can be negative; the low half is always
        // 0..65535. 0x00030005 gives 3 and 5.
        return value >> 16;
    }

    public final int lowWord(int value) {
        return value & 0xffff;
    }

    Random random;
    SoundManager controller;
    static boolean musicOn = false;
    static boolean loaded = false;
    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    int animDelay;
    int frameIndex2;
    char textBuffer[];
    int textLength;
    int animFrame3;
    String message;
    int levelData[];
    int inputMode;
    int screenState;
    int lastScreen;
    int cursorX2;
    int selection;
    int level;
    int curMagic;
    int bestScore;
    int camX;
    int camY;
    int bonusPoints;
    int agility;
    int bonusPoints2;
    int gold;
    int rank;
    int cursorRow2;
    int frameIndex;
    int inventory[][];
    int areaIndex;
    int animIndex;
    int animTimer;
    int animLimit;
    Unit actors[];
    long nextTickTime;
    Image fontImage;
    Image charImages[][];
    Image gateImage;
    Image mapImage;
    public static final int durations[] = {
        15, 1, 3, 10, 30, 1
    };
    public static final int glyphOffsets[][];

}
