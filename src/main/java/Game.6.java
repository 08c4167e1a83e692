import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    GameMidlet midlet;
    static boolean loaded = false;
    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    int tick;
    int messageFrame;
    char[] textChars;
    int textIndex;
    int frameCount;
    String hudText;
    int[] intBuffer;
    int state;
    int popupMode;
    int popupOption;
    int panelMode;
    int playerLevel;
    int auxValue;
    int mapX;
    int savedMapX;
    int mapY;
    int savedMapY;
    int strength;
    int agility;
    int gold;
    int targetX;
    int targetY;
    int playerX;
    int playerY;
    int[][] inventory;
    int mapIndex;
    int cameraX;
    int cameraY;
    int effectType;
    int effectStep;
    int effectLength;
    int effectState;
    int effectTimer;
    Actor[] actors;
    long missionStartTime;
    long missionElapsed;
    boolean missionActive;
    int stageIndex;
    int killCount;
    int exitIndex;
    int cursor;
    String[] infoLines = {"", "", "", "", "", "", "", "", "", ""};
    int[] equipState;
    Image[] hitImages;
    Image[] iconImages;
    Image[] effectImages;
    public static final int[][] shopItems;
    public static final int[][] itemData;
    public static final int[][] mapExits;
    public static final short[] stageRewards;

    /**
     * Draws a grid in three passes: grey shade lines, light lines, then black lines last so the
     * black ones win wherever they overlap. Lines repeat every 12 px across and every 11 px down.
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

    public final void restorePosition() {
        mapX = savedMapX;
        mapY = savedMapY;
        // Recomputes the view after the saved coordinates come back, so the camera does not keep
        // showing the old position.
        updateView();
    }

    public final void drawEffect(Graphics graphics) {
        switch (effectState) {
            case 100:
                {
                    int x = playerX - cameraX;
                    int y = playerY - cameraY - 5;
                    int offset = 0;
                    // effectTimer counts down one per frame, and 0 ends the effect without
                    // drawing. Offsets -30, -29, -22, -6 and then 0 slide image 1 down toward the
                    // player over frames 1 to 5.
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
                            // Falls through into cases 5 and 6 on purpose, so frame 4 also draws
                            // image 0, two pixels higher.
                            y -= 2;
                            offset = -6;
                        case 5:
                        case 6:
                            graphics.drawImage(effectImages[0], x, y, 17);
                            break;
                        default:
                            break;
                    }
                    graphics.drawImage(effectImages[1], x, y - 10 + offset, 17);
                    effectTimer--;
                    return;
                }
            case 101:
                {
                    int stripeWidth;
                    int barWidth;
                    // Bars narrow by 3 px per frame as the timer drops from 5. With screenWidth
                    // 176, stripeWidth is 22 and the bar is 22 px at timer 5 and 7 px at timer 0.
                    // A bar of 0 or less skips the stripes.
                    if ((barWidth = (stripeWidth = screenWidth / 8) - (5 - effectTimer) * 3) > 0) {
                        for (int stripe = 0; stripe < 9; stripe++) {
                            // Java's remainder keeps the sign, so timer 3 gives -2 % 22 = -2 and
                            // the stripes shift left as the timer falls.
                            int stripeX = stripe * stripeWidth + (effectTimer - 5) % stripeWidth - stripeWidth;
                            graphics.setColor(0);
                            graphics.fillRect(stripeX, 0, barWidth, screenHeight);
                        }
                    }
                    drawMapTitle(centerX, centerY - 20, mapIndex, graphics);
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
                // before mapIndex is overwritten, because they belong to the current map's row.
                targetX = highWord(mapExits[mapIndex][exitIndex + 2]);
                targetY = lowWord(mapExits[mapIndex][exitIndex + 2]);
                applySpawn();
                mapIndex = lowWord(mapExits[mapIndex][exitIndex + 3]);
                // Map 6 is the staged arena. It restarts at stage 0 with no kills and goes through
                // the intro state 200 instead of starting the level directly.
                if (mapIndex == 6) {
                    stageIndex = 0;
                    killCount = 0;
                    loadMap(6);
                    frameCount = 0;
                    state = 200;
                    effectState = 0;
                    return;
                }
                loadMap(mapIndex);
                startLevel();
                return;
            case 400:
                {
                    int x = playerX - cameraX - 6;
                    int y = playerY - cameraY - 47;
                    // Once effectStep reaches effectLength, the hit frames always show. Before
                    // that, types 9 and 10 show icon 15 and types 13 and 14 show icon 16. Hit
                    // frames alternate on even and odd frameCount.
                    if (effectStep >= effectLength) {
                        graphics.drawImage(hitImages[frameCount % 2], x, y, 20);
                    } else if (effectType != 9 && effectType != 10) {
                        if (effectType != 13 && effectType != 14) {
                            graphics.drawImage(hitImages[frameCount % 2], x, y, 20);
                        } else {
                            graphics.drawImage(iconImages[16], x, y, 0);
                        }
                    } else {
                        graphics.drawImage(iconImages[15], x, y, 0);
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
                    if (mapIndex != 6) {
                        // A clock reading at or before missionStartTime draws nothing and leaves
                        // missionActive unchanged.
                        missionElapsed = System.currentTimeMillis() - missionStartTime;
                        if (missionElapsed <= 0L) {
                            return;
                        }
                        // blink the mission banner for the first 30 seconds
                        if (missionElapsed < 30000L) {
                            if (frameCount % 2 == 0) {
                                graphics.setColor(16760832);
                                graphics.drawString("\u6076\u9b54\u4efb\u52a1", centerX, 15, 17);
                            }
                            missionActive = true;
                            return;
                        }
                        missionTimeout();
                        return;
                    }
                    // On map 6 the HUD shows kills out of 44, estimated at 6 px per character.
                    // "12/44" gives 30 px and a 34 px white box centred on centerX.
                    hudText = new StringBuffer().append(killCount).append("/44").toString();
                    int textWidth = hudText.length() * 6;
                    graphics.setColor(16777215);
                    graphics.fillRect(centerX - (textWidth >> 1) - 2, 1, textWidth + 4, 16);
                    drawColoredText(hudText, centerX, 2, 0, 17, graphics);
                    if (killCount < 44) {
                        return;
                    }
                    // 44 kills clear a stage. Once stageIndex reaches 12 the result screen 203
                    // follows. Otherwise kills reset and the next stage replays the intro.
                    stageIndex++;
                    if (stageIndex == 12) {
                        frameCount = 0;
                        state = 203;
                        return;
                    }
                    killCount = 0;
                    loadMap(6);
                    frameCount = 0;
                    state = 200;
                    effectState = 0;
                    return;
                }
        }
    }

    public final void drawMapTitle(int x, int y, int map, Graphics graphics) {
        graphics.setColor(16760832);
        // map / 3 picks the title group. Maps 0-2 show mapTitles[0] over mapTitles[map + 1], and
        // maps 3-5 show mapTitles[4] over mapTitles[map + 2], so map 4 uses entries 4 and 6. Maps
        // 6 and up show only mapTitles[8].
        switch (map / 3) {
            case 0:
                graphics.drawString(mapTitles[0], x, y, 17);
                graphics.drawString(mapTitles[map + 1], x, y + 15, 17);
                return;
            case 1:
                graphics.drawString(mapTitles[4], x, y, 17);
                graphics.drawString(mapTitles[map + 2], x, y + 15, 17);
                return;
            default:
                graphics.drawString(mapTitles[8], x, y, 17);
                return;
        }
    }

    public final void paintState(Graphics graphics) {
        switch (state) {
            case 200:
                // The first intro frame only paints the background and sets effectState to 1.
                // Later frames draw the title over it until frameCount passes 25.
                if (effectState == 0) {
                    effectState = 1;
                    drawBackground(graphics);
                    return;
                }
                if (effectState != 1) {
                    return;
                }
                drawMapTitle(centerX, centerY - 20, mapIndex, graphics);
                if (mapIndex == 6) {
                    drawPanel(8, graphics);
                    // Stage numbers show one-based. Each stage owns two icons: 2 * stageIndex and
                    // the one after it.
                    drawColoredText(new StringBuffer().append("<\u5173\u5361 ").append(stageIndex + 1).append(">").toString(), centerX, centerY - 20, 3,
                            17, graphics);
                    drawStageIcon(stageIndex * 2, centerX - 20, centerY + 16, graphics);
                    drawStageIcon(stageIndex * 2 + 1, centerX + 20, centerY + 16, graphics);
                }
                if (frameCount > 25) {
                    startLevel();
                    return;
                }
                break;
            case 201:
                // All 25 actors update before the camera moves, so drawing uses this frame's
                // positions. Every slot of actors must be filled. An actor level with the player
                // is drawn behind.
                for (int index = 0; index < 25; index++) {
                    actors[index].update();
                }
                updateCamera();
                drawBackground(graphics);
                // actors above the player are drawn behind, the rest in front
                for (int index = 0; index < 25; index++) {
                    if (actors[index].posY <= playerY) {
                        actors[index].draw(cameraX, cameraY, graphics);
                    }
                }
                drawPlayer(graphics);
                for (int index = 0; index < 25; index++) {
                    if (actors[index].posY > playerY) {
                        actors[index].draw(cameraX, cameraY, graphics);
                    }
                }
                drawHud(graphics);
                drawEffect(graphics);
                return;
            case 202:
                if (messageFrame == 0) {
                    drawStatus(graphics);
                }
                drawPanel(7, graphics);
                messageFrame++;
                // effectType >> 1 maps two effect types to one message; types 4 and 5 both use
                // entry 2.
                drawMessage(effectMessages[effectType >> 1], 96, 100, graphics);
                break;
            case 203:
                if (mapIndex == 6) {
                    drawPanel(8, graphics);
                    // stageIndex was already advanced past the cleared stage, so it is shown as
                    // is. Rewards come in pairs per stage: experience at 2 * stageIndex times 100,
                    // and gold at the next entry times 10. stageIndex 12 reads entries 24 and 25.
                    drawColoredText(new StringBuffer().append("<\u7ed3\u675f ").append(stageIndex).append(">").toString(), centerX, centerY - 20, 3, 17,
                            graphics);
                    drawColoredText(new StringBuffer().append("\u7ecf\u9a8c : +").append(stageRewards[stageIndex << 1] * 100).toString(), centerX, centerY, 2, 17,
                            graphics);
                    drawColoredText(new StringBuffer().append("\u91d1\u5e01 : +").append(stageRewards[(stageIndex << 1) + 1] * 10).toString(), centerX,
                            centerY + 20, 2, 17, graphics);
                    return;
                }
                break;
            case 307:
            case 308:
            case 309:
                if (effectState == 0) {
                    // Screens wider than 128 px paint the background once and set effectState to
                    // 1, so later frames skip that step. Narrower ones clear to black and stay at
                    // 0, repeating this every frame.
                    if (screenWidth > 128) {
                        effectState = 1;
                        drawBackground(graphics);
                        drawHud(graphics);
                        drawStatus(graphics);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        drawHud(graphics);
                    }
                }
                drawMenuFrame(graphics);
                // state - 305 gives window tabs 2, 3 and 4 for the shop, bag and equipment
                // screens.
                drawWindow(screenWidth - 122, 2, 60, 131, state - 305, graphics);
                if (state == 307) {
                    drawShop(graphics);
                    return;
                }
                if (state == 308) {
                    drawBagScreen(graphics);
                    return;
                }
                drawEquipScreen(graphics);
                return;
            default:
                return;
        }
    }

    public final void handleMenuKey(int key) {
        // 48 and 35 are the codes of the '0' and '#' keys. 1, 2, 5, 6 and 8 equal Canvas UP, LEFT,
        // RIGHT, DOWN and FIRE. '0' flips the panel and resets the cursor and popup.
        if (key == 48) {
            panelMode = panelMode != 0 ? 0 : 1;
            cursor = 0;
            frameCount = 0;
            popupMode = -1;
            return;
        }
        int navMode = 0;
        frameCount = 0;
        switch (state) {
            case 301:
                if (key == 8) {
                    // Only the twelve grid slots open the item menu; slots 12-14 ignore FIRE.
                    if (cursor < 12) {
                        openItemMenu(cursor);
                    }
                    return;
                }
                if (popupMode != 301 && popupMode != 302) {
                    navMode = 0;
                    break;
                }
                if (key == 1) {
                    popupOption = 0;
                    return;
                }
                if (key == 6) {
                    popupOption = 1;
                }
                return;
            case 307:
                if (key == 35) {
                    if (panelMode == 0) {
                        tradeItem(cursor, 307);
                        return;
                    }
                    buyItem(cursor, 307);
                    return;
                }
                if (panelMode == 0) {
                    navMode = 0;
                    break;
                }
                navMode = 1;
                break;
            case 308:
                if (key == 35) {
                    switch (itemAction()) {
                        case 0:
                            tradeItem(-1, 308);
                            break;
                        case 1:
                            tradeItem(-1, 308);
                            break;
                        case 2:
                            unequip();
                            break;
                        default:
                            break;
                    }
                    // The trade sound plays after '#' whatever itemAction returned.
                    midlet.playSound(GameMidlet.tradeSound, 1);
                    return;
                }
                if (key == 8) {
                    if (panelMode == 0) {
                        useItem(cursor);
                        return;
                    }
                    if (cursor != 1 && cursor != 2) {
                        unequip();
                    } else if (equipState[cursor] > 0) {
                        equipState[cursor]--;
                        return;
                    }
                    return;
                }
                navMode = 1;
                break;
            case 309:
                if (key == 35) {
                    confirmEquip();
                    return;
                }
                navMode = 0;
                break;
            default:
                break;
        }
        switch (navMode) {
            case 0:
                // Positions 0-11 form a 4 by 3 grid and 12-14 a separate row. Up from the top grid
                // row jumps to 12, and up from 12-14 lands on 8-10. Down from 12-14 goes to 0-2,
                // and down from the bottom grid row goes to 12. Left and right wrap over all 15.
                switch (key) {
                    case 1:
                        if (cursor < 4) {
                            cursor = 12;
                            break;
                        }
                        cursor -= 4;
                        break;
                    case 2:
                        if (cursor == 0) {
                            cursor = 14;
                            break;
                        }
                        cursor--;
                        break;
                    case 5:
                        if (cursor == 14) {
                            cursor = 0;
                            break;
                        }
                        cursor++;
                        break;
                    case 6:
                        if (cursor > 11) {
                            cursor %= 4;
                            break;
                        }
                        if (cursor > 7) {
                            cursor = 12;
                            break;
                        }
                        cursor += 4;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    // Here the cursor wraps only over the 12 grid slots: up from 1 gives 9, and
                    // down from 9 gives 1.
                    case 1:
                        cursor -= 4;
                        if (cursor < 0) {
                            cursor += 12;
                        }
                        break;
                    case 2:
                        if (cursor == 0) {
                            cursor = 11;
                            break;
                        }
                        cursor--;
                        break;
                    case 5:
                        if (cursor == 11) {
                            cursor = 0;
                            break;
                        }
                        cursor++;
                        break;
                    case 6:
                        cursor += 4;
                        if (cursor > 11) {
                            cursor -= 12;
                        }
                        break;
                    default:
                        break;
                }
                // The bag's equip panel has only entries 0-2, so the cursor is held there.
                if (state == 308 && panelMode == 1 && cursor > 2) {
                    cursor = 2;
                }
                return;
            default:
                return;
        }
    }

    public final void useItem(int slot) {
        int itemType;
        // Only types 6 to 23 react. Types 6 and 7 raise the count in equipState[1] or [2], never
        // past the stack size in inventory[slot][1], and only while equipState[0] is not -1.
        if ((itemType = inventory[slot][0]) >= 6 && itemType <= 23) {
            if (equipState[0] != -1) {
                if (itemType == 6) {
                    if (equipState[1] < inventory[slot][1]) {
                        equipState[1]++;
                    }
                } else if (itemType == 7 && equipState[2] < inventory[slot][1]) {
                    equipState[2]++;
                }
            }
            // Types above 7 equip the slot, unequipping the current one first. Choosing the slot
            // already equipped does nothing.
            if (itemType > 7) {
                if (equipState[0] == slot) {
                    return;
                }
                unequip();
                equipState[0] = slot;
            }
        }
    }

    public final void drawInventoryCursor(Graphics graphics) {
        int x;
        int y;
        if (cursor > 11) {
            x = screenWidth - 54 + (cursor - 12) * 17;
            y = 32;
            // The green part pulses through 0, 35, 70, 105 and 140 as frameCount advances.
            graphics.setColor(255, frameCount % 5 * 35, 0);
            graphics.drawRect(x, 32, 12, 17);
            // 65837 is 65536 + 301: high word 1 marks the equipped row, and the low word is screen
            // 301.
            drawItemInfo(x, 32, inventory[cursor], 65837, graphics);
        } else {
            x = screenWidth - 55 + slotOffsetX(cursor);
            y = 56 + slotOffsetY(cursor);
            graphics.setColor(255, frameCount % 5 * 35, 0);
            graphics.drawRect(x, y, 11, 11);
            drawItemInfo(x, y, inventory[cursor], 301, graphics);
        }
        if (popupMode == 301 || popupMode == 302) {
            int boxWidth = maxTextWidth(menuOptions[4], graphics) + 1;
            int boxX = x - boxWidth;
            graphics.setColor(16760832);
            if (popupMode == 301) {
                graphics.fillRect(boxX, y, boxWidth, 16);
                int firstColor = 0;
                // The selected option blinks, drawn in colour 3 for 5 frames out of every 10. Mode
                // 302 shows only the second option.
                if (popupOption == 0 && frameCount % 10 < 5) {
                    firstColor = 3;
                }
                drawColoredText(menuOptions[4][0], boxX + (boxWidth >> 1), y + 1, firstColor, 17, graphics);
                int secondColor = 0;
                if (popupOption == 1 && frameCount % 10 < 5) {
                    secondColor = 3;
                }
                drawColoredText(menuOptions[4][1], boxX + (boxWidth >> 1), y + 1 + 14, secondColor, 17, graphics);
                return;
            }
            graphics.fillRect(boxX, y, boxWidth, 16);
            int color = 0;
            if (frameCount % 10 < 5) {
                color = 3;
            }
            drawColoredText(menuOptions[4][1], boxX + (boxWidth >> 1), y + 1, color, 17, graphics);
        }
    }

    /**
     * Width estimate only, at 12 px per character; a 4-character line gives 48.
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
        // -1 marks an empty slot, and nothing is drawn.
        if ((itemType = item[0]) == -1) {
            return;
        }
        int[] lineColors = new int[10];
        // The ten shared lines are cleared on every call, because drawing stops at the first empty
        // one.
        for (int index = 0; index < 10; index++) {
            lineColors[index] = 2;
            this.infoLines[index] = "";
        }
        int lineCount = 0;
        int price = itemData[itemType][0];
        int upgrade = -1;
        int reserved = 0;
        switch (lowWord(mode)) {
            case 301:
            case 308:
            case 309:
                upgrade = item[1];
                break;
            case 307:
                if (panelMode == 1) {
                    int cost;
                    // Buying costs three times the listed price, so 50 gives 150. The cost shows
                    // in colour 4 when gold is short.
                    if ((cost = price * 3) > gold) {
                        lineColors[0] = 4;
                    }
                    String[] lines = this.infoLines;
                    lineCount++;
                    lines[0] = new StringBuffer().append("\u91d1\u5e01:").append(cost).toString();
                    upgrade = item[1];
                    break;
                }
                if (highWord(mode) > 0) {
                    lineColors[0] = 3;
                    String[] lines = this.infoLines;
                    lineCount++;
                    lines[0] = "\u88c5\u5907";
                } else {
                    String[] lines = this.infoLines;
                    lineCount++;
                    lines[0] = new StringBuffer().append("\u91d1\u5e01:").append(price).toString();
                }
                upgrade = item[1];
                break;
            default:
                break;
        }
        if (itemType < 8) {
            int slot = 0;
            // Only the first slot holding this type gets its count drawn. In the bag, types 6 and
            // 7 show what is left after the assigned counts. A count of 0 returns before any info
            // box is drawn.
            while (slot < 12) {
                if (inventory[slot][0] != itemType) {
                    slot++;
                    continue;
                }
                int count = inventory[slot][1];
                if (lowWord(mode) == 308 && (itemType == 6 || itemType == 7)) {
                    count -= equipState[itemType - 5];
                }
                if (count == 0) {
                    return;
                }
                int slotX = screenWidth - 55 + slotOffsetX(slot);
                int slotY = 50 + slotOffsetY(slot);
                graphics.setColor(0);
                graphics.fillRect(slotX, slotY, 14, 7);
                drawNumber(count, slotX + 13, slotY + 1, 2, 24, graphics);
                break;
            }
            this.infoLines[lineCount++] = itemNames[itemType];
            if (itemType == 5) {
                if (highWord(mode) > 0) {
                    this.infoLines[lineCount] = new StringBuffer().append("\u751f\u547d\u503c :").append(item[2]).toString();
                } else {
                    if (playerLevel < 35) {
                        lineColors[lineCount] = 4;
                    }
                    this.infoLines[lineCount] = "\u9700\u8981\u7b49\u7ea7 : 35";
                }
            }
        } else {
            int bonus = item[4];
            int special = item[5];
            int requirement = item[2];
            int baseStat = item[3];
            if (itemType >= 8 && itemType <= 17) {
                // Types 13-17 reuse the names of types 8-12 under an extra header line; type 15
                // uses itemNames[10].
                if (itemType > 12) {
                    lineColors[lineCount] = 3;
                    this.infoLines[lineCount++] = "-\u9ad8\u7ea7-";
                    lineColors[lineCount] = 3;
                    this.infoLines[lineCount] = itemNames[itemType - 5];
                } else {
                    this.infoLines[lineCount] = itemNames[itemType];
                    if (upgrade < 4) {
                        lineColors[lineCount] = 1;
                    }
                }
                if (upgrade > 0) {
                    StringBuffer buffer = new StringBuffer();
                    String[] lines = this.infoLines;
                    lines[lineCount] = buffer.append(lines[lineCount]).append("+").append(upgrade).toString();
                }
                lineCount++;
                // baseStat packs the two ends of the attack range, one per word.
                this.infoLines[lineCount++] = new StringBuffer().append("\u653b\u51fb:").append(highWord(baseStat)).append("-").append(lowWord(baseStat))
                        .toString();
            } else if (itemType >= 18 && itemType <= 23) {
                // Armour types 18-20 and 21-23 both use names 13-15; the higher three add the
                // header.
                if (itemType > 20) {
                    lineColors[lineCount] = 3;
                    this.infoLines[lineCount++] = "-\u9ad8\u7ea7-";
                    lineColors[lineCount] = 3;
                    this.infoLines[lineCount] = itemNames[itemType - 8];
                } else {
                    this.infoLines[lineCount] = itemNames[itemType - 5];
                    if (upgrade < 4) {
                        lineColors[lineCount] = 1;
                    }
                }
                if (upgrade > 0) {
                    StringBuffer buffer = new StringBuffer();
                    String[] lines = this.infoLines;
                    lines[lineCount] = buffer.append(lines[lineCount]).append("+").append(upgrade).toString();
                }
                lineCount++;
                this.infoLines[lineCount++] = new StringBuffer().append("\u9632\u5fa1:").append(baseStat).toString();
            }
            if (!meetsRequirement(requirement)) {
                lineColors[lineCount] = 4;
            }
            this.infoLines[lineCount++] = new StringBuffer().append("\u5f3a\u58ee:").append(highWord(requirement)).append(" \u654f\u6377:")
                    .append(lowWord(requirement)).toString();
            // Every line after the requirement uses colour 3.
            for (int rest = lineCount; rest < 10; rest++) {
                lineColors[rest] = 3;
            }
            if (highWord(bonus) > 0) {
                if (itemType <= 17) {
                    this.infoLines[lineCount++] = new StringBuffer().append("\u653b\u51fb +").append(highWord(bonus)).toString();
                } else {
                    this.infoLines[lineCount++] = new StringBuffer().append("\u9632\u5fa1 +").append(highWord(bonus)).toString();
                }
            }
            // Bit 1 wins over bit 2, so at most one of the two attack lines shows.
            if ((bonus & 1) == 1) {
                this.infoLines[lineCount++] = "\u65cb\u8f6c\u653b\u51fb(12)";
            } else if ((bonus & 2) == 2) {
                this.infoLines[lineCount++] = "\u706b\u7130\u653b\u51fb(22)";
            }
            if ((special & 1) != 0) {
                this.infoLines[lineCount++] = new StringBuffer().append("\u4f1a\u5fc3\u7387 +").append(highWord(special)).toString();
            }
            if ((special & 2) != 0) {
                this.infoLines[lineCount++] = "\u5e78\u8fd0 25%";
            }
            if ((special & 4) != 0) {
                // This is the last possible line, so lineCount is not advanced.
                this.infoLines[lineCount] = "\u63d0\u9ad8\u653b\u51fb\u901f\u5ea6";
            }
        }
        x -= 20;
        y += 15;
        // Box height is 14 px per non-empty line; 5 lines give 70, plus a 2 px border.
        int boxWidth = maxTextWidth(this.infoLines, graphics) + 2;
        int boxHeight = 0;
        for (int line = 0; line < 10; line++) {
            if (this.infoLines[line].length() > 0) {
                boxHeight += 14;
            }
        }
        // keep the box on screen
        if (lowWord(mode) == 309 && x < centerX) {
            x = screenWidth - 61 - boxWidth;
        }
        // The right-edge clamp runs last, so a box wider than the screen is pinned to the right
        // edge and may start left of 0.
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
        while (line < 10 && this.infoLines[line].length() != 0) {
            drawColoredText(this.infoLines[line], x + (boxWidth >> 1), y, lineColors[line], 17, graphics);
            line++;
            y += 14;
        }
        // Resetting effectState makes the next paint of screens 307-309 redraw their background
        // under the new box.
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
        // Shop stock has seven entries, drawn from iconImages 0-6.
        drawGrid(screenWidth - 116, 38, 1, graphics);
        drawColoredText("0\u952e:\u5207\u6362", screenWidth - 111, 95, 3, 20, graphics);
        drawColoredText("#\u952e:\u786e\u5b9a", screenWidth - 111, 111, 3, 20, graphics);
        int gridX = screenWidth - 116;
        for (int index = 0; index < 7; index++) {
            graphics.drawImage(iconImages[index], gridX + 1 + slotOffsetX(index), 37 + slotOffsetY(index), 0);
        }
        if (panelMode == 0) {
            if (cursor > 11) {
                int x = screenWidth - 54 + (cursor - 12) * 17;
                int spare = 0;
                // 65843 is 65536 + 307: equipped flag set, screen 307.
                drawItemInfo(x, 32, inventory[cursor], 65843, graphics);
                graphics.setColor(255, frameCount % 5 * 35, 0);
                graphics.drawRect(x, 32, 12, 17);
                return;
            }
            int x = screenWidth - 55 + slotOffsetX(cursor);
            int y = 56 + slotOffsetY(cursor);
            drawItemInfo(x, y, inventory[cursor], 307, graphics);
            graphics.setColor(255, frameCount % 5 * 35, 0);
            graphics.drawRect(x, y, 11, 11);
            return;
        }
        int x = screenWidth - 116 + slotOffsetX(cursor);
        int y = 36 + slotOffsetY(cursor);
        // Only cursor positions 0-6 have stock; 7-11 draw just the frame.
        if (cursor < 7) {
            drawItemInfo(x, y, shopItems[cursor], 307, graphics);
        }
        graphics.setColor(255, frameCount % 5 * 35, 0);
        graphics.drawRect(x, y, 11, 11);
    }

    public final void computeItemStats(int[] item) {
        int type = item[0];
        is2(item, type);
    }
}
