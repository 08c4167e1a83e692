import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. It draws the HUD, the framed windows and the menu screens, and routes key input
 * by screenState.
 */
public final class Game extends FullCanvas implements Runnable {

    Random random;
    SoundManager controller;

    static boolean loaded = false;

    int centerX;
    int centerY;
    int screenWidth;
    int screenHeight;
    int animDelay;
    int doubleJumpCount;
    char[] textBuffer;
    int textLength;
    int animFrame3;
    String message;
    int[] luminances;
    int inputMode;
    int screenState;
    int lastScreen;
    int cursorX2;
    int selection;
    int level;
    int magic2;
    int bestScore;
    int camX;
    int maxHp;
    int camY;
    int maxMp;
    int bonusPoints;
    int agility;
    int bonusPoints2;
    int gold;
    int cursorCol2;
    int cursorRow2;
    int animFrame2;
    int[][] inventory;
    int[] equipment;
    int[] slotLevels;
    int hoverZone;
    int animIndex;
    int animTimer;
    int animLimit;
    int fadeTimer;
    int delay;
    int moveLimit;
    int[] equipped;
    Image gem;
    Image clouds;
    Image sky;
    Image bg;
    Image btn;
    Image bar1;
    Image hs;
    Image[][] figures;
    Image[][] build;
    Image[][] tiles;
    Image[][] tiles2;
    Image[][] buildj;
    Image[][] buildj2;
    Image[] slots;
    /**
     * Indexed by drawWindow's category to colour the title band. Its first nine entries line up
     * with mt.
     */
    public static final int[] cman = {0xC0C0C0, 0x800000, 128, 0x4000, 0x8000C0, 0xC04080, 0x808080, 128,
        0x808080, 0x808080};
    public static final String[] mt = {"怪物", "装备", "商店", "合成", "交易", "状态", "任务", "对话",
        "恶魔领地"};
    public static final byte[] ib;

    public final void drawHud(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        int hp;
        int mp;
        int hpMax;
        int mpMax;
        // State 0x69 shows fixed 80/30 values instead of the player's.
        if (screenState != 0x69) {
            hp = camX;
            mp = camY;
            hpMax = maxHp;
            mpMax = maxMp;
            // Negative values are clamped so bar sizes never go below zero.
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
        // luminances[1] == 0 selects the tall HUD with round gauges. Any other value selects the
        // compact strip.
        if (luminances[1] == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 19, screenWidth, 19);
            graphics.drawImage(bar1, 0, screenHeight - 32, (Graphics.LEFT | Graphics.TOP));
            directGraphics.drawImage(bar1, screenWidth, screenHeight - 32, (Graphics.RIGHT | Graphics.TOP),
                    (DirectGraphics.FLIP_HORIZONTAL));
            drawNumber(hp, 29, screenHeight - 10, 2, 24, graphics);
            drawNumber(mp, screenWidth - 27, screenHeight - 10, 2, 20, graphics);
            // Height scales to a 16 px gauge, e.g. hp 40 of hpMax 80 gives 8 px, so hpMax and
            // mpMax must be nonzero. The fill grows up from the screen bottom, and the hs frame
            // drawn after it covers its edges.
            int hpHeight = hp * 16 / hpMax;

            graphics.setColor(0xC00000);
            graphics.fillRect(29, screenHeight - hpHeight, 15, hpHeight);
            drawClipped(hs, 28, screenHeight - 16, 0, 0, 17, 16, graphics);

            int mpHeight = mp * 16 / mpMax;
            graphics.setColor(192);
            graphics.fillRect(screenWidth - 43, screenHeight - mpHeight, 15, mpHeight);
            drawClipped(hs, screenWidth - 44, screenHeight - 16, 17, 0, 17, 16, graphics);
            barY = screenHeight - 18;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 11, screenWidth, 11);
            if (hp > 0) {
                // Width scales to centerX - 3, e.g. centerX 64 with hp 40 of 80 gives 30 px. The
                // bar turns white while bit 0x10000 of animFrame2 is set.
                int hpWidth = hp * (centerX - 3) / hpMax;
                if ((animFrame2 & 0x10000) != 0) {
                    graphics.setColor(0xFFFFFF);
                } else {
                    graphics.setColor(0xC00000);
                }
                if (hpWidth > 0) {
                    graphics.fillRect(1, screenHeight - 5, hpWidth, 2);
                }
                drawNumber(hp, 40, screenHeight - 11, 2, 24, graphics);
            }
            drawColoredText("生命", 2, screenHeight - 16, 2,
                    (Graphics.LEFT | Graphics.TOP), graphics);
            if (mp > 0) {
                int mpWidth = mp * (centerX - 3) / mpMax;
                graphics.setColor(192);
                if (mpWidth > 0) {
                    // Anchored to the right edge, so the MP bar grows leftwards.
                    graphics.fillRect(screenWidth - mpWidth - 1, screenHeight - 5, mpWidth, 2);
                }
                drawNumber(mp, screenWidth - 26, screenHeight - 11, 2, 24, graphics);
            }
            drawColoredText("魔法", screenWidth - 26, screenHeight - 16, 2,
                    (Graphics.LEFT | Graphics.TOP), graphics);
            barY = screenHeight - 9;
        }
        graphics.setColor(0x808080);
        // The track leaves 38 px on each side. With screenWidth 128 it is 52 px long, and magic2
        // 50 of bestScore 100 fills 26 px. bestScore must be nonzero when inputMode is 1 and
        // magic2 is positive.
        graphics.fillRect(38, barY, screenWidth - 76, 2);
        if (inputMode == 1 && magic2 > 0) {
            graphics.setColor(0xFFE000);
            int magicWidth;
            if ((magicWidth = magic2 * (screenWidth - 76) / bestScore) > 0) {
                graphics.fillRect(38, barY, magicWidth, 2);
            }
        }

        int[][] slotRows = {null, null};
        int slotX;
        int slotY;
        if (luminances[1] == 0) {
            slotX = centerX - 20;
            slotY = screenHeight - 14;
        } else {
            slotX = 3;
            slotY = 4;
        }

        // A negative index means an empty slot. The first equipment entry wins over the second,
        // and the same holds for slotLevels.
        if (screenState != 0x69) {
            if (equipment[0] >= 0) {
                slotRows[0] = inventory[equipment[0]];
            } else if (equipment[1] >= 0) {
                slotRows[0] = inventory[equipment[1]];
            }
            if (slotLevels[0] >= 0) {
                slotRows[1] = inventory[slotLevels[0]];
            } else if (slotLevels[1] >= 0) {
                slotRows[1] = inventory[slotLevels[1]];
            }
        }

        for (int slot = 0; slot < 2; slot++) {
            // In state 0x69 both frames are drawn even though slotRows stays null. Every slotRows
            // access below is guarded by the same state test, so that test has to stay in front of
            // them.
            if (screenState == 0x69 || slotRows[slot] != null) {
                int offsetX = slot * 21;
                if (screenState != 0x69) {
                    graphics.drawImage(slots[slotRows[slot][0]], slotX + offsetX, slotY + 1, 0);
                }
                graphics.setColor(0x808080);
                graphics.drawRect(slotX + offsetX - 1, slotY, 11, 11);
                graphics.drawRect(slotX + offsetX + 7, slotY - 2, 12, 8);
                graphics.setColor(0x202020);
                graphics.fillRect(slotX + offsetX + 8, slotY - 1, 11, 7);
                if (screenState != 0x69) {
                    if (slotRows[slot][1] > 99) {
                        // slotRows holds references to inventory rows, so this clamp writes 99
                        // back into the stored count itself, not only into what is drawn.
                        slotRows[slot][1] = 99;
                    }
                    drawNumber(slotRows[slot][1], slotX + offsetX + 20, slotY, 2, 24, graphics);
                }
            }
        }
    }

    public final void drawCenteredWindow(int category, Graphics graphics) {
        // Subtraction binds tighter than >>, so this centres the 116x132 window, e.g. screenWidth
        // 128 gives x 6.
        drawWindow(screenWidth - 116 >> 1, screenHeight - 132 >> 1, 116, 132, category, graphics);
    }

    /**
     * Drawn in layers: header, title band coloured by cman[category], corner gems, cloud fill,
     * side strips, bottom gems, and last a black outline over the edges. category indexes both
     * cman and mt, so it must be 0 to 8.
     */
    public final void drawWindow(int x, int y, int width, int height, int category, Graphics graphics) {
        int bottom = y + height;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

        graphics.setColor(0);
        graphics.fillRect(x + 5, y, width - 10, 28);

        graphics.setColor(0x808080);
        graphics.drawLine(x + 15, y + 1, x + width - 15, y + 1);

        graphics.setColor(cman[category]);
        graphics.fillRect(x + 5, y + 7, width - 10, 15);

        directGraphics.drawImage(gem, x + 5, y, (Graphics.LEFT | Graphics.TOP), 0);
        directGraphics.drawImage(gem, x + width - 15, y, (Graphics.LEFT | Graphics.TOP),
                (DirectGraphics.FLIP_HORIZONTAL));

        int rightEdge = x + width - 8;

        for (int row = y + 27; row < bottom; row += 5) {
            for (int col = x + 5; col < rightEdge; col += 10) {
                graphics.drawImage(clouds, col, row, (Graphics.LEFT | Graphics.TOP));
            }
        }

        for (int row = y; row < bottom - 2; row += 12) {
            directGraphics.drawImage(sky, x, row, (Graphics.LEFT | Graphics.TOP), 0);
            directGraphics.drawImage(sky, x + width - 5, row, (Graphics.LEFT | Graphics.TOP),
                    (DirectGraphics.FLIP_HORIZONTAL));
        }

        directGraphics.drawImage(gem, x + 5, y + height - 11, (Graphics.LEFT | Graphics.TOP),
                (DirectGraphics.FLIP_VERTICAL));
        directGraphics.drawImage(gem, x + width - 15, y + height - 11, (Graphics.LEFT | Graphics.TOP),
                (DirectGraphics.ROTATE_180));

        graphics.setColor(0);
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        byte labelAlign;
        if (category == 0 || category == 6) {
            labelAlign = 0;
        } else if (category == 8) {
            // The category 8 label alternates between style 4 and style 2 every three animFrame3
            // ticks.
            labelAlign = (byte) (animFrame3 % 6 >= 3 ? 4 : 2);
        } else {
            labelAlign = 2;
        }

        drawColoredText(mt[category], x + (width >> 1), y + 8, labelAlign,
                (Graphics.HCENTER | Graphics.TOP), graphics);
    }

    public final void drawScreen2(Graphics graphics) {
        // fadeTimer 0 requests one full repaint of the map, selection and background. It is set to
        // -1 first so later paints only redraw the overlay. The values 0x130 and 0x191 act as mode
        // flags and also skip this repaint.
        if (fadeTimer == 0) {
            fadeTimer = -1;
            paintMap(graphics);
            paintSelection(graphics);
            drawBackground(graphics);
        }

        switch (screenState) {
            case 0x69:
                drawScreen(graphics);
                break;

            case 0x6A:
                drawScreen(graphics);
                break;

            case 0x12C:
            case 0x12F:
            case 0x131:
                int menuX = 0;
                int menuY = 0;
                graphics.setColor(0xF0E0A0);
                graphics.drawRect(2, 2, 52, 90);
                graphics.setColor(0);
                graphics.fillRect(3, 3, 51, 89);
                graphics.setColor(0x804000);

                // Rows are 14 px apart starting at y 5. 0x131 pins the highlight on row 4 (y 61)
                // and 0x12F on row 2 (y 33), the rows that open them.
                if (screenState == 0x131) {
                    graphics.fillRect(5, 61, 47, 15);
                } else if (screenState == 0x12F) {
                    graphics.fillRect(5, 33, 47, 15);
                } else {
                    graphics.fillRect(5, 5 + selection * 14, 47, 15);
                }

                for (int idx = 0; idx < 6; idx++) {
                    drawColoredText(menuLabels[2][idx], 7, 7 + idx * 14,
                            2, (Graphics.LEFT | Graphics.TOP), graphics);
                }

                if (screenState == 0x131) {
                    int sub = 0;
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

                if (screenState == 0x12F) {
                    message = "戴维拉斯   1000";
                    // Each character gets 9 px, plus 8 px of padding, and the box is centred with
                    // the same >> precedence as above.
                    int boxWidth = message.length() * 9 + 8;
                    int boxX = screenWidth - boxWidth >> 1;
                    int pad = 0;

                    graphics.setColor(0);
                    graphics.fillRect(boxX, 30, boxWidth, 48);
                    graphics.setColor(0xF0E0A0);
                    graphics.drawRect(boxX, 30, boxWidth, 48);
                    drawColoredText("地图", boxX + 5, 33,
                            3, (Graphics.LEFT | Graphics.TOP), graphics);
                    drawColoredText("金币", boxX + boxWidth - 5, 33,
                            3, (Graphics.RIGHT | Graphics.TOP), graphics);
                    int textMode;
                    // This test must stay equal to the one guarding the '#' key in handleKey, or
                    // the price would show as affordable while travel is refused.
                    if (animIndex > 12 && gold >= 1000) {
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

            case 0x12D:
                drawInventory(graphics);
                paintCursor(graphics);
                drawHud(graphics);
                break;

            case 0x12E:
                int panelX = screenWidth - 71;
                int pad1 = 0;

                drawWindow(panelX, 6, 70, 141, 5, graphics);
                graphics.setColor(0x00A0FF);
                graphics.fillRect(panelX + 5, 36, 60, 15);
                drawColoredText("技能点 :" + bonusPoints2, panelX + 35, 37,
                        0, (Graphics.HCENTER | Graphics.TOP), graphics);
                drawColoredText(magic2 + "/", panelX + 36, 57,
                        2, (Graphics.HCENTER | Graphics.TOP), graphics);
                drawColoredText(String.valueOf(bestScore),
                        panelX + 63, 57, 2, (Graphics.RIGHT | Graphics.TOP), graphics);
                graphics.setColor(0);

                for (int row = 0; row < 3; row++) {
                    graphics.fillRect(panelX + 5, 75 + row * 16, 60, 15);
                }

                drawColoredText("等级 :" + level,
                        panelX + 6, 76, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                drawColoredText("强壮 :" + bonusPoints,
                        panelX + 6, 92, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                drawColoredText("敏捷 :" + agility,
                        panelX + 6, 108, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                if (bonusPoints2 > 0) {
                    for (int row = 0; row < 2; row++) {
                        graphics.drawImage(btn, panelX + 57, 96 + row * 16, (Graphics.LEFT | Graphics.TOP));
                    }
                    // The green component steps through 0, 35, 70, 105 and 140 with animFrame3,
                    // which makes the cursor pulse.
                    graphics.setColor(0xFF, animFrame3 % 5 * 35, 0);
                    // selection 0 frames the strength button and 1 the agility button, 16 px
                    // apart.
                    graphics.drawRect(panelX + 56, 95 + selection * 16, 9, 9);
                }
                break;

            case 0x130:
                drawCenteredWindow(6, graphics);

                // The low two bits of animIndex pick the view: 0 is no quest, 2 is quest done, 1
                // is a target (1, 5, 9 … 21) and 3 is a reward (3, 7 … 23). Any other value
                // reaches the default and returns without drawing.
                if ((animIndex & 3) == 0) {
                    drawColoredText("没有任务", centerX, centerY,
                            4, (Graphics.HCENTER | Graphics.TOP), graphics);
                    // These returns leave before the save-message block at the end of the method.
                    return;
                }

                if ((animIndex & 3) == 2) {
                    drawColoredText("任务完成", centerX, centerY,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    if (fadeTimer == 0x130) {
                        // The note is drawn only when all 12 bag rows hold an item. A single empty
                        // row (id -1) returns early.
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

                switch (animIndex) {
                    case 1:
                        iconIndex = 0;
                        drawStageLabel(centerX, centerY - 32, 0, graphics);
                        message = "蜘蛛";
                        break;
                    case 3:
                        graphics.drawImage(slots[0], iconX, iconY, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("x 10", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(btn, iconX, iconY + 15, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("+ 5 点", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 5:
                        iconIndex = 6;
                        drawStageLabel(centerX, centerY - 32, 1, graphics);
                        message = "飞龙";
                        break;
                    case 7:
                        graphics.drawImage(slots[6], iconX, iconY, 0);
                        drawColoredText("+ 旋转攻击", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        drawColoredText("+ 选择", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 9:
                        iconIndex = 10;
                        drawStageLabel(centerX, centerY - 32, 2, graphics);
                        message = "魔法之书";
                        break;
                    case 11:
                        graphics.drawImage(slots[13], iconX, iconY, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("x 3", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(slots[14], iconX, iconY + 15, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("x 2", iconX + 13,
                                iconY + 15, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(btn, iconX, iconY + 30, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("+ 5 点", iconX + 13,
                                iconY + 30, 2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 13:
                        iconIndex = 14;
                        drawStageLabel(centerX, centerY - 32, 3, graphics);
                        message = "冰之心";
                        break;
                    case 15:
                        graphics.drawImage(slots[12], iconX, iconY, 0);
                        drawColoredText("+ 选择", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 17:
                        iconIndex = 18;
                        drawStageLabel(centerX, centerY - 32, 4, graphics);
                        message = "小冰雪女王";
                        break;
                    case 19:
                        graphics.drawImage(slots[8], iconX, iconY, 0);
                        drawColoredText("+ 选择", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(slots[1], iconX, iconY + 15, 0);
                        drawColoredText("x 10", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    case 21:
                        iconIndex = 23;
                        drawStageLabel(centerX, centerY - 32, 5, graphics);
                        message = "冰雪女王";
                        break;
                    case 23:
                        graphics.drawImage(slots[7], iconX, iconY, 0);
                        drawColoredText("+ 火焰攻击", iconX + 13, iconY,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        drawColoredText("+ 选择", iconX + 13, iconY + 15,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        graphics.drawImage(btn, iconX, iconY + 30, (Graphics.LEFT | Graphics.TOP));
                        drawColoredText("+ 10 点", iconX + 13, iconY + 30,
                                2, (Graphics.LEFT | Graphics.TOP), graphics);
                        break;
                    default:
                        return;
                }

                // Target entries set message and get the counter and unit sprite. Reward entries
                // leave message empty and get the heading instead.
                if (message.length() != 0) {
                    drawColoredText(message, centerX, centerY, 2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    drawColoredText(animTimer + "/" + animLimit, centerX + 22, centerY + 32,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                    drawUnit(iconIndex, centerX - 28, centerY + 35, graphics);
                    break;
                } else {
                    drawColoredText("任务结果", centerX, centerY - 25,
                            2, (Graphics.HCENTER | Graphics.TOP), graphics);
                }
                break;
        }

        if (fadeTimer == 0x191) {
            graphics.setColor(0);
            graphics.fillRect(centerX - 24, centerY - 2, 48, 16);
            drawColoredText("保存成功", centerX, centerY,
                    2, (Graphics.HCENTER | Graphics.TOP), graphics);
            // delay is set to 5 when saving from the menu, so the message stays for five paints.
            // Resetting fadeTimer to 0 then forces the full redraw at the top of the next paint,
            // which wipes the message.
            if (--delay <= 0) {
                fadeTimer = 0;
            }
        }
    }

    public final void drawUnit(int slot, int x, int y, Graphics graphics) {
        int pad = 0;
        // spriteSlots stores pairs: entry slot*2 is the image set (0 to 5) and entry slot*2+1 is
        // the index inside it. For example, slot 3 reads entries 6 and 7. The box height is looked
        // up by set, not by slot.
        int boxHeight = Unit.boxes[Unit.spriteSlots[slot << 1]][2];
        int spriteType = Unit.spriteSlots[slot << 1];
        int spriteIndex = Unit.spriteSlots[(slot << 1) + 1];

        // A set value outside 0 to 5 draws no image, but the marker below is still drawn.
        switch (spriteType) {
            case 0:
                graphics.drawImage(figures[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 1:
                graphics.drawImage(build[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 2:
                graphics.drawImage(tiles[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 3:
                graphics.drawImage(tiles2[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 4:
                graphics.drawImage(buildj[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;

            case 5:
                graphics.drawImage(buildj2[spriteIndex][0], x, y, (Graphics.HCENTER | Graphics.VCENTER));
                break;
        }

        // The marker colour changes every three slots and repeats after four groups, e.g. slot 7
        // uses COLORS[2].
        graphics.setColor(Unit.COLORS[slot / 3 % 4]);
        graphics.fillRect(x - 5, y + (boxHeight >> 1) + 2, 10, 2);
    }

    public final void drawBackground(Graphics graphics) {
        // Integer division drops partial tiles, e.g. a 130 px width draws 8 columns covering 128
        // px. Anchor 20 equals LEFT | TOP.
        for (int col = 0; col < screenWidth / 16; col++) {
            for (int row = 0; row < screenHeight / 16; row++) {
                graphics.drawImage(bg, col * 16, row * 16, 20);
            }
        }
    }

    public final void handleKey(int key) {
        // -6 is the left soft key code on Nokia FullCanvas devices. It is handled before the
        // per-screen switch, which then sees the updated screenState.
        if (key == -6) {
            if (screenState == 300) {
                inputMode = 1;
                screenState = 0xC9;
            } else {
                switch (screenState) {
                    case 0x69:
                        selection = 4;
                        break;

                    case 0x6A:
                        selection = 4;
                        break;

                    case 0x12D:
                        // The first soft-key press after coming from 0x12D or 0x12E only clears
                        // lastScreen and stays here. The next press leaves.
                        if (lastScreen == 0x12D || lastScreen == 0x12E) {
                            lastScreen = -1;
                            return;
                        }
                        selection = 0;
                        break;

                    case 0x130:
                        if (fadeTimer == 0x130) {
                            break;
                        }
                        // fall through

                    default:
                        // Menu rows map to states 301 to 306 (screenState = selection + 301), so
                        // this puts the cursor back on the row that opened the current screen. For
                        // example, 0x12E gives row 1.
                        selection = screenState - 301;
                        break;
                }
                // On the quest screen in 0x130 mode the soft key changes nothing. Every other
                // screen returns to the menu with a full repaint.
                if (screenState != 0x130 || fadeTimer != 0x130) {
                    screenState = 300;
                    fadeTimer = 0;
                }
            }
        }

        // 1, 6 and 8 equal the Canvas UP, DOWN and FIRE constants, and 35 is the key code of '#'.
        switch (screenState) {
            case 105:
                // fall through
            case 106:
                if (key == 8) {
                    selection = 4;
                    screenState = 300;
                    fadeTimer = 0;
                    return;
                }
                handleMenuKey(key);
                return;

            case 300:
                switch (key) {
                    case 1:
                        // The six menu rows wrap around, from 0 to 5 and back.
                        if (--selection < 0) {
                            selection = 5;
                            return;
                        }
                        break;

                    case 6:
                        if (++selection > 5) {
                            selection = 0;
                            return;
                        }
                        break;

                    case 8:
                        controller.play2(SoundManager.SOUND_0, 1);
                        animFrame3 = 0;
                        screenState = selection + 301;
                        selection = 0;
                        moveLimit = 0;

                        // Row 5 (state 0x132) opens no screen. It saves, keeps the menu on that
                        // row and shows the save message for delay paints.
                        if (screenState == 0x132) {
                            saveRecord();
                            selection = 5;
                            screenState = 300;
                            fadeTimer = 0x191;
                            delay = 5;
                            return;
                        }

                        fadeTimer = 0;
                        return;
                }
                break;

            case 0x12D:
                handleKey2(key);
                return;

            case 0x12E:
                switch (key) {
                    case 1:
                        selection = 0;
                        return;

                    case 6:
                        selection = 1;
                        return;

                    case 8:
                        if (bonusPoints2 > 0) {
                            if (selection == 0) {
                                bonusPoints++;
                            } else {
                                agility++;
                            }
                            // The stat is raised first so updateStats and computeMoveLimit see the
                            // new value. The point is spent only after both.
                            updateStats();
                            computeMoveLimit();
                            bonusPoints2--;
                            return;
                        }

                        // With no points left, fire returns to the menu on this screen's row.
                        selection = screenState - 301;
                        screenState = 300;
                        fadeTimer = 0;
                        break;
                }
                break;

            case 0x12F:
                // Gold is deducted before the map is loaded. The same condition picks the price
                // text style in drawScreen2.
                if (key == 35 && animIndex > 12 && gold >= 1000) {
                    gold -= 1000;
                    cursorCol2 = 38;
                    cursorRow2 = 22;
                    resetPlayerState();
                    loadMap(3);
                    beginIntro();
                    controller.play2(SoundManager.SOUND_0, 1);
                    return;
                }
                break;

            case 0x130:
                if (!isConfirmKey(key)) {
                    return;
                }

                if (fadeTimer == 0x130) {
                    // Only a reward entry (animIndex ≡ 3 mod 4) is advanced, e.g. 3 to 4, before
                    // the menu is reopened.
                    if ((animIndex & 3) == 3) {
                        animIndex++;
                    }
                    inputMode = 1;
                    screenState = 0xC9;
                    openMenu(hoverZone, true);
                } else {
                    selection = screenState - 301;
                    screenState = 300;
                    fadeTimer = 0;
                }
                return;

            case 0x131:
                switch (key) {
                    case 1:
                        if (--selection < 0) {
                            selection = 3;
                            return;
                        }
                        break;

                    case 6:
                        if (++selection > 3) {
                            selection = 0;
                            return;
                        }
                        break;

                    case 8:
                        switch (selection) {
                            case 0:
                                saveRecord();
                                inputMode = 0;
                                screenState = 104;
                                doubleJumpCount = 0;
                                // The title screen defaults to row 1 when a save exists, otherwise
                                // to row 0.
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
                                // The record is saved before notifyDestroyed, so leaving through
                                // this item keeps progress.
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
        drawWindow(screenWidth - 61, 2, 60, 131, 1, graphics);
        drawSlotFrame(screenWidth - 55, 58, 0, graphics);
        drawBox(screenWidth - 54, 33, 12, 16, graphics);
        drawBox(screenWidth - 37, 33, 12, 16, graphics);
        drawBox(screenWidth - 20, 33, 12, 16, graphics);
        drawBox(screenWidth - 54, 111, 45, 11, graphics);
        drawColoredText("金币", screenWidth - 52, 94, 2, 0x14, graphics);

        // Rows 12 and 13 fill the first two boxes and must hold non-negative ids, since those ids
        // are used directly as array indices.
        byte icon1 = ib[inventory[12][0]];
        graphics.drawImage(slots[icon1], screenWidth - 53, 36, 0);
        byte icon2 = ib[inventory[13][0]];
        graphics.drawImage(slots[icon2], screenWidth - 36, 36, 0);

        // Row 14 shows image 17 only when its id is 5.
        if (inventory[14][0] == 5) {
            graphics.drawImage(slots[17], screenWidth - 19, 36, 0);
        }

        for (int i = 0; i < 12; i++) {
            int itemId = inventory[i][0];
            // In state 0x134 a bag item is hidden when its row is equipped[0], or when its id is 6
            // or 7 and its value matches equipped[id - 5]. For example, id 6 is compared with
            // equipped[1].
            if (screenState != 0x134 || (equipped[0] != i
                    && (itemId != 6 && itemId != 7 || equipped[itemId - 5] != inventory[i][1]))) {
                // Empty rows (-1) draw nothing.
                if (itemId != -1) {
                    graphics.drawImage(slots[ib[itemId]], screenWidth - 55 + frameX(i), 58 + frameY(i), 0);
                }
            }
        }

        drawNumber(gold, screenWidth - 10, 114, 2, 0x18, graphics);
    }
}
