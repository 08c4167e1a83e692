import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the title screens, loads area maps, and handles kill rewards,
 * drops and tile passability.
 */
public final class Game extends FullCanvas implements Runnable {
    SoundManager soundManager;
    static boolean loaded = false;
    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    int frameIndex2;
    char[] textBuffer;
    String message;
    int[] levelData;
    int inputMode;
    int screenState;
    int lastScreen;
    int cursorX;
    int selection;
    int experience;
    int nextLevelExp;
    int curHp;
    int maxHp;
    int curMagic;
    int maxMp;
    int areaIndex;
    byte[] mapTiles;
    int questStage;
    int questKills;
    int questTarget;
    int noticeTimer;
    int noticeId;
    Unit[] actors;
    int kills;
    int dropX;
    int dropY;
    int[][] drops;
    int dropIndex;
    Image titleDoorImage;
    Image titleLogoImage;
    Image menuArrowImage;
    public static final byte[] itemKindIndex;
    public static final byte[][] animTimings;

    /**
     * Draws one frame of the screen picked by screenState, 102 to 109. frameIndex2 is raised
     * before drawing, so the first frame after a reset sees 1.
     */
    public final void drawTitleScreen(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        frameIndex2++;
        // fade from white to black over the first frames
        if (frameIndex2 < 6) {
            // Frames 1-5 give grey levels 205, 155, 105, 55 and 5.
            graphics.setColor(255 - frameIndex2 * 50, 255 - frameIndex2 * 50, 255 - frameIndex2 * 50);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int doorOffset;
        if (screenState == 104) {
            if (frameIndex2 < 4) {
                // In state 104 the door halves slide apart 8, 16 and 24 pixels on frames 1-3. They
                // then rest at half the width of menu label 0, at 14 pixels per character, plus 1.
                doorOffset = frameIndex2 * 8;
            } else {
                doorOffset = (menuLabels[0][1].length() * 14 >> 1) + 1;
            }
        } else {
            doorOffset = 0;
        }
        if (screenState != 105) {
            // These are the left and right 39x80 halves of titleDoorImage, meeting at centerX.
            // Anchor 17 used throughout is HCENTER | TOP, and 20 is LEFT | TOP.
            drawImageRegion(titleDoorImage, centerX - 39 - doorOffset, centerY - 40, 0, 0, 39, 80, graphics);
            drawImageRegion(titleDoorImage, centerX + doorOffset, centerY - 40, 39, 0, 39, 80, graphics);
            if (screenState != 106) {
                graphics.drawImage(titleLogoImage, centerX, centerY - 60, 17);
            }
        }
        switch (screenState) {
            case 102:
                // From frame 6 the prompt shows on 5 of every 10 frames.
                if (frameIndex2 > 5 && frameIndex2 % 10 < 5) {
                    drawBitmapText("\u6309\u4efb\u610f\u952e", centerX, screenHeight - 20, 2, 17, graphics);
                    return;
                }
                break;
            case 103:
                drawBackground(graphics);
                drawWrappedText("\u4f20\u8bf4\u4e2d\u7684\u6050\u6016\u519b\u56e2 \u5373\u5c06\u5728 \u7f57\u4f26\u897f\u4e9a\u7684 \u5947\u8ff9\u4e4b\u738b \u624b\u4e0b\u8bde\u751f \u6574\u4e2a\u7f57\u4f26\u897f\u4e9a \u90fd\u5904\u5728\u4e00\u7247 \u8840\u8165\u7684\u6050\u60e7\u4e4b\u4e2d \u4e3a\u4e86\u548c\u5e73 \u5404\u8def\u82f1\u96c4 \u5c06\u5728\u6b64\u96c6\u7ed3",
                        screenWidth - 16, screenHeight - 16, graphics);
                if (frameIndex2 == -1) {
                    frameIndex2 = 0;
                    screenState = 109;
                    return;
                }
                break;
            case 104:
                // The menu is not drawn until the doors have opened.
                if (frameIndex2 < 4) {
                    return;
                }
                // blinking arrows above and below the selected entry
                if (frameIndex2 % 10 < 5) {
                    graphics.drawImage(menuArrowImage, centerX, centerY - 22, 17);
                    // 16384 is DirectGraphics.FLIP_VERTICAL, so the lower arrow is mirrored.
                    directGraphics.drawImage(menuArrowImage, centerX, centerY + 26, 17, 16384);
                }
                for (int row = 0; row < 3; row++) {
                    int y = centerY - 16 + row * 14;
                    // The six entries wrap, with the selection in the middle row. Selection 0
                    // shows entries 5, 0 and 1.
                    int entry = (selection + row + 5) % 6;
                    if (row == 1) {
                        drawBitmapText(menuLabels[0][entry], centerX, y, 3, 17, graphics);
                    } else {
                        drawBitmapText(menuLabels[0][entry], centerX, y, 2, 17, graphics);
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
                    // The highlight bar steps 16 pixels per row, matching the divider lines.
                    graphics.fillRect(left + 3, top + 20 + selection * 16, 84, 12);
                    drawBitmapText("\u6e38\u620f\u8bbe\u7f6e", centerX, top + 4, 2, 17, graphics);
                    if (selection == 1) {
                        drawOptionPreview(graphics);
                    } else if (selection == 2) {
                        if (levelData[2] == 0) {
                            message = "\u79fb\u52a8\u6a21\u5f0f A: 1, 3, 7, 9 \u952e";
                        } else {
                            message = "\u79fb\u52a8\u6a21\u5f0f B: 2, 4, 6, 8 \u952e";
                        }
                        drawBitmapText(message, centerX, top + 90, 1, 17, graphics);
                    }
                    drawBitmapText("\u79bb\u5f00 : 5 \u952e", centerX, top + 110, 2, 17, graphics);
                    // levelData[0] is shown as a two-way switch, and levelData[1] and levelData[2]
                    // as A or B.
                    for (int row = 0; row < 4; row++) {
                        int y = centerY - 30 + row * 16;
                        drawBitmapText(menuLabels[1][row], centerX - 15, y, 2, 17, graphics);
                        message = null;
                        switch (row) {
                            case 0:
                                if (levelData[row] == 0) {
                                    message = "\u5173";
                                    break;
                                }
                                message = "\u5f00";
                                break;
                            case 1:
                            case 2:
                                if (levelData[row] == 0) {
                                    message = "A";
                                    break;
                                }
                                message = "B";
                                break;
                            case 3:
                                // levelData[3] is shown one higher, so 0 reads "1x".
                                message = new StringBuffer().append(levelData[row] + 1).append("x").toString();
                                break;
                            default:
                                break;
                        }
                        drawBitmapText(message, centerX + 30, y, 2, 17, graphics);
                    }
                    return;
                }
            case 106:
                {
                    drawBackground(graphics);
                    drawBitmapText("- \u6e38\u620f\u5e2e\u52a9 -", centerX, centerY - 80, 2, 17, graphics);
                    // There are four help pages; selection 0 to 3 shows as 1/4 to 4/4.
                    message = new StringBuffer().append("<").append(selection + 1).append("/4>").toString();
                    drawBitmapText(message, centerX, screenHeight - 13, 2, 17, graphics);
                    int x = centerX;
                    int y = centerY - 60;
                    switch (selection) {
                        case 0:
                            drawBitmapText("\u79fb\u52a8\u6a21\u5f0f A: 1, 3, 7, 9 \u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u79fb\u52a8\u6a21\u5f0f B: 2, 4, 6, 8 \u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u653b\u51fb/\u9009\u62e9: 5 \u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u83dc\u5355/\u53d6\u6d88: \u5de6\u8f6f\u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u4f7f\u7528\u836f\u6c34: * \u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u62e3\u8d77\u7269\u54c1: 0 \u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u4ea4\u6613\u7269\u54c1: # \u952e", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u6682\u505c : \u53f3\u8f6f\u952e", x, y, 2, 17, graphics);
                            break;
                        case 1:
                            drawBitmapText("\u5728\u83dc\u5355\u4e2d\u7684", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u72b6\u6001\u680f", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u8bbe\u7f6e\u6280\u80fd\u70b9\u6570", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u901a\u8fc7\u5347\u7ea7", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u83b7\u5f97\u6280\u80fd\u70b9\u6570", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u63d0\u9ad8\u89d2\u8272\u7684", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u57fa\u672c\u80fd\u529b", x, y, 2, 17, graphics);
                            break;
                        case 2:
                            drawBitmapText("\u5728\u6751\u6c11\u8eab\u8fb9", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u6309 5 \u952e\u6253\u5f00", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u5546\u5e97\u83dc\u5355", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u8fdb\u884c\u4ea4\u6613", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u4f8f\u5112\u5973\u5b69", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u8d2d\u4e70\u836f\u6c34\u548c\u88c5\u5907", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u5927\u8033\u602a", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u5408\u6210\u7269\u54c1", x, y, 2, 17, graphics);
                            break;
                        case 3:
                            drawBitmapText("<\u4ea4\u6613\u7269\u54c1>", x, y, 2, 17, graphics);
                            y += 26;
                            drawBitmapText("\u4e09\u79cd\u7269\u54c1", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u53ef\u4f9b\u4ea4\u6613", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("\u6b66\u5668 \u9632\u5177 \u5b9d\u77f3", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("2 4 6 8 \u952e\uff1a\u9009\u62e9\u7269\u54c1", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("0 \u952e: \u5207\u6362\u4e70\u5356", x, y, 2, 17, graphics);
                            y += 16;
                            drawBitmapText("# \u952e: \u786e\u8ba4\u4ea4\u6613", x, y, 2, 17, graphics);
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
                    drawBitmapText("\u7248\u672c 1.0", centerX, y, 2, 17, graphics);
                    y += 22;
                    drawBitmapText("\u53d1\u884c\uff1aSamplepub", centerX, y, 2, 17, graphics);
                    y += 16;
                    drawBitmapText("\u5f00\u53d1\uff1aExamplesoft", centerX, y, 2, 17, graphics);
                    y += 26;
                    drawBitmapText("\u6c49\u5316\uff1atranslator01", centerX, y, 2, 17, graphics);
                    y += 16;
                    drawBitmapText("\u5f53\u4e50\u6c49\u5316\u5927\u8d5b\u53c2\u8d5b\u4f5c\u54c1", centerX, y, 2, 17, graphics);
                    y += 22;
                    drawBitmapText("Copyright 2005", centerX, y, 2, 17, graphics);
                    y += 16;
                    drawBitmapText("(c)Examplesoft.", centerX, y, 2, 17, graphics);
                    y += 16;
                    drawBitmapText("All rights reserved.", centerX, y, 2, 17, graphics);
                    break;
                }
            case 108:
                {
                    drawBackground(graphics);
                    graphics.setColor(0);
                    int left = centerX - 55;
                    int top = centerY - 17;
                    graphics.fillRect(left - 1, top - 1, 111, 66);
                    drawBitmapText("\u5df2\u5b58\u6570\u636e", centerX, top + 1, 2, 17, graphics);
                    drawBitmapText("\u5c06\u88ab\u5220\u9664", centerX, top + 1 + 14, 2, 17, graphics);
                    drawBitmapText("\u662f\u5426\u7ee7\u7eed\uff1f", centerX, top + 1 + 28, 2, 17, graphics);
                    // The selected choice is drawn in style 2 and the other in style 1.
                    drawBitmapText("\u662f", centerX - 20, top + 3 + 44, selection != 0 ? 1 : 2, 20, graphics);
                    drawBitmapText("\u5426", centerX + 20, top + 3 + 44, selection != 1 ? 1 : 2, 20, graphics);
                    return;
                }
            case 109:
                // load one step per frame, then show the main menu
                if (loadSprites(frameIndex2 - 1)) {
                    System.gc();
                    frameIndex2 = 0;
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
                drawBitmapText("\u8f7d\u5165\u4e2d. . .", centerX, screenHeight - 33, 2, 17, graphics);
                graphics.setColor(8421504);
                graphics.fillRect(centerX - 60, screenHeight - 15, 120, 3);
                graphics.setColor(16777215);
                // At 20 pixels per step, the 120-pixel bar is full after six steps.
                graphics.fillRect(centerX - 60, screenHeight - 15, 20 * frameIndex2, 3);
                System.gc();
                return;
            default:
                return;
        }
    }

    /**
     * Areas share maps: 1 and 2 use map1, 3 and 5 use map2, and 4 and 6 use map3. Any other index
     * loads map0. Tiles are decoded into the existing mapTiles array.
     */
    public final void loadMap(int areaIndex) {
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
            // Old actors are dropped before decoding; if loading fails they stay null.
            for (int slot = 0; slot < 25; slot++) {
                actors[slot] = null;
            }
            InputStream in = getClass()
                    .getResourceAsStream(new StringBuffer().append("/map").append(mapFile).append(".cmp").toString());
            byte value = (byte) in.read();
            int pos = 0;
            // run-length decoding: 125 is followed by a count and the repeated byte; a count of 0 stands for 125 itself
            do {
                if (value == 125) {
                    int count;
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
            // Unit.setup runs after the tiles are decoded and before the 25 units are built.
            Unit.setup(this, this.areaIndex);
            for (int slot = 0; slot < 25; slot++) {
                actors[slot] = new Unit(slot);
            }
        } catch (Exception e) {
            System.out.println("Error-Load Map Data");
        }
        System.gc();
    }

    /**
     * curHp is clamped only at maxHp, so a negative amount can take it below zero. The status bar
     * is refreshed here but not in addMp.
     */
    public final void addHp(int amount) {
        curHp += amount;
        if (curHp > maxHp) {
            curHp = maxHp;
        }
        updateStatusBar();
    }

    public final void addMp(int amount) {
        curMagic += amount;
        if (curMagic > maxMp) {
            curMagic = maxMp;
        }
    }

    public final void onMonsterKilled(Unit monster) {
        int reward;
        // HP and MP each gain a hundredth of the exp reward, at least 1. A reward of 250 gives 2
        // and a reward of 50 gives 1.
        int hpGain = (reward = Unit.expReward[monster.kind]) / 100;
        int mpGain = reward / 100;
        if (hpGain == 0) {
            hpGain = 1;
        }
        if (mpGain == 0) {
            mpGain = 1;
        }
        addHp(hpGain);
        addMp(mpGain);
        // spawnDrop reads the position from these fields, so they are set before the call.
        dropX = monster.posX;
        dropY = monster.posY;
        spawnDrop(monster.kind, areaIndex, 201);
        experience += reward;
        // Only exceeding nextLevelExp triggers, and at most one levelUp happens per kill.
        if (experience > nextLevelExp) {
            levelUp();
        }
        if (areaIndex != 6) {
            // count kills of the monster the current quest asks for
            switch (questStage) {
                case 1:
                    if (monster.kind != 0) {
                        return;
                    }
                    break;
                case 5:
                    if (monster.kind != 6) {
                        return;
                    }
                    break;
                case 9:
                    if (monster.kind == 10 && !chance(30)) {
                        noticeTimer = 400;
                        noticeId = 8;
                        break;
                    }
                    return;
                case 13:
                    if (monster.kind != 14) {
                        return;
                    }
                    noticeTimer = 400;
                    noticeId = 8;
                    break;
                case 17:
                    if (monster.kind != 18) {
                        return;
                    }
                    break;
                case 21:
                    if (monster.kind != 23) {
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reaching the target moves to a stage that is not in the list above, so kills stop
            // counting. questKills is not reset here.
            if (++questKills >= questTarget) {
                questStage++;
                noticeTimer = 400;
                noticeId = 8;
                return;
            }
        } else {
            // Arena kills go to their own counter and never touch the quest.
            kills++;
        }
    }

    /**
     * Each drop row holds the item id at 0 (-1 means empty), a count or grade at 1, bit fields at
     * 4 and 5, and the map position at 6 and 7. The position is copied from dropX and dropY, which
     * callers set first. Source 201 is a kill and plays a sound; source 309 always takes the item
     * branch and starts the grade at 4.
     */
    public final void spawnDrop(int kind, int area, int source) {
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
            // Example: with all five slots taken and the previous drop in slot 4, slot 0 is
            // overwritten.
            this.dropIndex = (previous + 1) % 5;
        }
        // Clearing comes first, so a roll that drops nothing leaves the slot empty, even a slot
        // just taken from an older drop.
        for (int slot = 0; slot < 7; slot++) {
            drops[this.dropIndex][slot] = -1;
        }
        if (area == 6) {
            // Arena kills use a random ordinary area for the table lookup. The arena test in the
            // id 50 branch reads the field, which this leaves unchanged.
            area = randomRange(0, 5);
        }
        if (!chance(4 + kind) && source != 309) {
            if (areaIndex == 6) {
                return;
            }
            drops[this.dropIndex][0] = 50;
            // The amount lies between (kind+1)^2 and three times that, so kind 2 gives 9 to 27. In
            // the arena this branch drops nothing.
            int base = (kind + 1) * (kind + 1);
            drops[this.dropIndex][1] = randomRange(base, base * 3);
        } else {
            if (chance(55)) {
                // Slots 4 and 5 start at 0 so that the bits ORed in below build on a clean value.
                // Left at the -1 from clearing, every OR would still give -1.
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
                    // dropTable[area] holds four (threshold, item id) pairs, and the first tier
                    // whose threshold exceeds the roll wins. If none does, the slot keeps id -1
                    // but still gets a position.
                    if (roll < dropTable[area][tier << 1]) {
                        drops[this.dropIndex][0] = dropTable[area][(tier << 1) + 1];
                        int rare = 0;
                        if (chance(kind + 1)) {
                            rare = 1;
                        }
                        // Grade counts the failed chance rolls before the first success, starting
                        // from 0, or from 4 for source 309. Failing twice and then succeeding
                        // gives 2, or 6. If all five fail, slot 1 keeps the 0 written above.
                        int grade = source != 309 ? 0 : 4;
                        for (int step = 0; step < 5; step++) {
                            if (chance(animTimings[itemKindIndex[kind]][step])) {
                                drops[this.dropIndex][1] = grade;
                                break;
                            }
                            grade++;
                        }
                        // Even tiers add 5 to the id for a rare drop and odd tiers add 3.
                        // computeItemStats runs once id and grade are final and before the extra
                        // bits are added.
                        if (tier % 2 == 0) {
                            if (rare != 0) {
                                drops[this.dropIndex][0] += 5;
                            }
                            computeItemStats(drops[this.dropIndex]);
                            if (chance(rare != 0 ? 100 : 30)) {
                                drops[this.dropIndex][4] |= chance(50) ? 1 : 2;
                            }
                            if (chance(rare != 0 ? 60 : 50)) {
                                // Magnitudes sit in the upper 16 bits: 0x80000, 0xc0000 and
                                // 0x100000 are 8, 12 and 16 shifted left 16. They are picked for
                                // rolls 0-49, 50-84 and 85 up.
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    drops[this.dropIndex][4] |= 0x80000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][4] |= 0xc0000;
                                } else {
                                    drops[this.dropIndex][4] |= 0x100000;
                                }
                            }
                            if (chance(50)) {
                                int r = randomRange(0, 99);
                                // Low bit 1 is set together with an upper-half value of 15, 20 or
                                // 30.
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
                            if (rare != 0) {
                                drops[this.dropIndex][0] += 3;
                            }
                            computeItemStats(drops[this.dropIndex]);
                            if (chance(50)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    // Upper-half values here are 20, 40 and 60.
                                    drops[this.dropIndex][4] |= 0x140000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][4] |= 0x280000;
                                } else {
                                    drops[this.dropIndex][4] |= 0x3c0000;
                                }
                            }
                            if (chance(50)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    // 0x14, 0x28 and 0x3c are 20, 40 and 60 in the low half of
                                    // slot 4.
                                    drops[this.dropIndex][4] |= 0x14;
                                } else if (r < 85) {
                                    drops[this.dropIndex][4] |= 0x28;
                                } else {
                                    drops[this.dropIndex][4] |= 0x3c;
                                }
                            }
                            if (chance(rare != 0 ? 60 : 40)) {
                                int r;
                                if ((r = randomRange(0, 99)) < 50) {
                                    drops[this.dropIndex][5] |= 0x80000;
                                } else if (r < 85) {
                                    drops[this.dropIndex][5] |= 0xc0000;
                                } else {
                                    drops[this.dropIndex][5] |= 0x100000;
                                }
                            }
                            if (rare != 0) {
                                drops[this.dropIndex][5] |= 4;
                            }
                        }
                        if (chance(10)) {
                            drops[this.dropIndex][5] |= 2;
                        }
                        if (source == 201) {
                            soundManager.play(SoundManager.itemDropSound, 2);
                        }
                        drops[this.dropIndex][6] = dropX;
                        drops[this.dropIndex][7] = dropY;
                        return;
                    }
                    tier++;
                }
            }
            // Outside the equipment table this gives id 6 or 7, or else id 5. Any id set here gets
            // a count of 1.
            if (chance(40)) {
                if (chance(70)) {
                    drops[this.dropIndex][0] = 6;
                } else {
                    drops[this.dropIndex][0] = 7;
                }
                if (source == 201) {
                    soundManager.play(SoundManager.potionDropSound, 2);
                }
            } else {
                // Id 5 comes only from kills, only once questStage is past 7, and only when
                // chance(50) passes.
                if (questStage <= 7 || !chance(50) || source != 201) {
                    return;
                }
                drops[this.dropIndex][0] = 5;
                drops[this.dropIndex][2] = 255;
            }
            drops[this.dropIndex][1] = 1;
        }
        drops[this.dropIndex][6] = dropX;
        drops[this.dropIndex][7] = dropY;
    }

    /**
     * x and y are not range-checked. Outside the arena they must lie inside the 60-column map.
     */
    public final boolean isWalkable(int x, int y) {
        if (areaIndex == 6) {
            // the arena floor is a fixed shape, not read from the tile map
            if (y < 13 || y > 39) {
                return false;
            }
            if (y > 12 && y < 26) {
                // Shift binds looser than subtraction, so this is (y - 13) * 2. Row 13 allows
                // columns 29-32, row 20 allows 15-46 and row 25 allows 5-56.
                int widen = y - 13 << 1;
                if (x < 29 - widen || x > 32 + widen) {
                    return false;
                }
            } else if (y == 26) {
                if (x < 3 || x > 56) {
                    return false;
                }
            } else if (y < 40 && y > 26) {
                // This mirrors the upper half: row 27 allows columns 5-54 and row 39 only 29-30.
                int narrow = y - 27 << 1;
                if (x < 5 + narrow || x > 54 - narrow) {
                    return false;
                }
            }
        } else {
            int tile;
            // The map is 60 tiles wide. Values 60-125 fold onto 0-65, so tile 70 blocks exactly
            // like 10; 126 is not folded.
            if ((tile = mapTiles[y * 60 + x]) < 126 && tile >= 60) {
                tile -= 60;
            }
            // Areas 0-2 block 10, 11, 12, 14, 15 and 126, leaving 13 open. Later areas block 10-16
            // and 22-28 and let 126 through.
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
}
