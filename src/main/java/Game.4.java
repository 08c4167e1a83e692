import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: map drawing, player movement, attacks and damage.
public final class Game extends FullCanvas implements Runnable {

    // Sound system
    SoundManager controller;

    static boolean HIGHRES = false;

    // Display dimensions
    int originX;
    int originY;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;

    char[] charBuffer;
    int textLength;
    int animFrame3;
    String text;
    int[] intBuffer;
    int counter;
    int screenState;
    int selection;
    int curMagic;
    int bestScore;

    // Player stats
    int camX;  // health
    int camY;  // spent on special attacks
    int agility;
    int defense;
    int attack;
    int magic;

    // Player movement and attack state
    int cursorRow;
    int cursorCol;
    boolean moving;
    int phase;
    int effectX;
    int effectY;
    int itemCount;
    int equipSlot;
    int shopIndex;
    int cursorCol2;
    int cursorRow2;
    int cursorX;
    int cursorY;
    int facing;
    int comboTimer;
    int animFrame;
    int frameIndex;
    int animFrame2;

    // Inventory slots [slot][item data]
    int[][] inventory;
    int[] abilitySlots;
    int areaIndex;

    // Map and view, 60 tiles per map row
    byte[] tiles;
    int viewCols;
    int viewRows;
    int viewColumn;
    int viewRow;
    int viewPixelX;
    int viewPixelY;
    int halfViewCols;
    int halfViewRows;
    int maxScrollX;
    int maxScrollY;
    int offsetjump;
    int hoverZone;
    int animIndex;
    int fadeTimer;
    Unit[] _enemy;  // up to 25 active creatures
    boolean showRange;
    int flashTimer;
    int[][] drops;

    // Images
    Image[] bannerImages;
    Image[][] charImages;
    Image[] effectImages;
    Image[][] tileImages;   // [dimmed][]
    Image[] iconSet;
    Image[] basePlates;
    Image portraitImage;
    Image[] spellImages;
    Image[] armorImages;
    Image bannerImage;
    Image[] effectImages2;

    public static final int[][] battleOffsets;
    public static final int[][] baseSlots;
    public static final byte[] imageIndex;
    public static final int[][] cutsceneScript;
    public static final int[][] shopPositions;

    // Draw the visible part of the map with its objects
    public final void paintMap(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int mapx, mapy, ax, ay;
        int t, area;
        int stype;

        viewColumn = cursorCol2 - halfViewCols;
        viewRow = cursorRow2 - halfViewRows;

        if (viewColumn < 0) viewColumn = 0;
        else if (viewColumn > maxScrollX) viewColumn = maxScrollX;

        // The half-tile nudge is dropped whenever the view is pinned to the top or bottom edge, so
        // it only applies while scrolling freely.
        if (viewRow < 0) {
            offsetjump = 0;
            viewRow = 0;
        } else if (viewRow >= maxScrollY) {
            offsetjump = 0;
            viewRow = maxScrollY;
        }

        ax = 0;
        ay = offsetjump;
        int dimmed = (areaIndex >= 3) ? 1 : 0;
        area = areaIndex;

        viewPixelX = viewColumn * 10;
        // Subtracting offsetjump keeps sprites and objects aligned with tile rows, which start
        // drawing at y = offsetjump.
        viewPixelY = viewRow * 10 - offsetjump;

        for (int r = 0; r < viewRows; r++) {
            // The map is 60 tiles per row, so a cell's index is row*60 + column. The clamps above
            // keep the view rows and columns inside the scroll limits.
            mapy = (viewRow + r) * 60;
            for (int c = 0; c < viewCols; c++) {
                mapx = mapy + viewColumn + c;
                t = tiles[mapx];
                // Tile codes 127 and 126 pick a tile by column parity. 127 becomes 18 on even
                // columns and 78 on odd ones, which is tile 18 mirrored after the step below. 126
                // becomes tile 20 or tile 23, never mirrored.
                if (t == 127) t = 18 + ((c % 2) != 0 ? 60 : 0);
                else if (t == 126) t = 20 + ((c % 2) != 0 ? 3 : 0);
                // Codes of 60 and up reuse tile t-60 drawn with DirectGraphics.FLIP_HORIZONTAL
                // (8192), so the image arrays only hold unmirrored tiles.
                if (t >= 60) {
                    t -= 60;
                    dg.drawImage(tileImages[dimmed][t], ax, ay, Graphics.TOP | Graphics.LEFT, 8192);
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
                    // The banner animates only in screen state 201. Only the first occupied base
                    // gets a banner, because of the break.
                    int flagIdx = (screenState == 201) ? animFrame3 % 2 : 0;
                    g.drawImage(bannerImages[flagIdx], baseSlots[i][0] - viewPixelX + (baseSlots[i][4] >> 1), baseSlots[i][1] - viewPixelY - 10, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }

        // Draw dropped items
        for (int i = 0; i < 5; i++) {
            // Drop type -1 marks an empty slot and 50 uses the banner image. Fields 6 and 7 hold
            // world pixel coordinates.
            switch (drops[i][0]) {
                case -1: break;
                case 50: g.drawImage(bannerImage, drops[i][6] - viewPixelX, drops[i][7] - viewPixelY, Graphics.BOTTOM | Graphics.HCENTER); break;
                default: g.drawImage(armorImages[imageIndex[drops[i][0]]], drops[i][6] - viewPixelX, drops[i][7] - viewPixelY, 0); break;
            }
        }

        if (areaIndex == 6) {
            // Draw shop interior, the second half mirrored
            for(int c=0;c<8;c++) {
                // Shop images 0-3 are drawn as they are and 4-7 mirrored.
                if((c/4)==0) g.drawImage(portraitImage,shopPositions[c][0]-viewPixelX, shopPositions[c][1]-viewPixelY,Graphics.VCENTER|Graphics.HCENTER);
                else dg.drawImage(portraitImage,shopPositions[c][0]-viewPixelX, shopPositions[c][1]-viewPixelY,Graphics.VCENTER|Graphics.HCENTER,8192);

            }
            // The shop area ends painting here, so base plates, scripted objects and their
            // triggers never apply inside it.
            return;
        }

        // Draw base plates
        if (areaIndex == 0) {
            for (int i = 0; i < 3; i++) {
                g.drawImage(basePlates[i], baseSlots[i][0] - viewPixelX, baseSlots[i][1] - viewPixelY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Draw level-specific objects
        for (int i = 0; i < cutsceneScript[area].length; i += 4) {
            ax = cutsceneScript[area][i] - viewPixelX;
            ay = cutsceneScript[area][i + 1] - viewPixelY;
            // Objects more than 20 px outside the screen are skipped, including their proximity
            // check.
            if (ax < -20 || ay < -20 || ax > screenWidth + 20 || ay > screenHeight + 20) continue;
            switch (stype = highWord(cutsceneScript[area][i + 3])) {
                case 0: g.drawImage(iconSet[2], ax, ay, Graphics.VCENTER | Graphics.HCENTER); break;
                // Type 1 falls into default on purpose: it sets blue, then shares the fill and
                // icon drawing. Other types are drawn in red only while showRange is set.
                case 1: g.setColor(0xff);  // blue background for type 1
                default:
                    if (stype != 1) {
                        // This continue leaves the for loop's current pass, so a hidden object is
                        // neither drawn nor checked for proximity.
                        if (!showRange) {
                            continue;
                        } else {
                            g.setColor(0xff0000); // red for the other types
                        }
                    }
                    g.fillRect(ax - 4, ay - 12, 8, 20);
                    g.drawImage(iconSet[animFrame3 & 1], ax, ay, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Check player proximity - trigger the object
            if (distanceSquared(cursorX, cursorY, cutsceneScript[area][i], cutsceneScript[area][i + 1] + 10) < 180) {
                // flashTimer stores the object's offset in the script row. Returning here means at
                // most one object triggers per paint, and the objects after it are not drawn this
                // frame.
                flashTimer = i;
                fadeTimer = 102;
                controller.play2(SoundManager.SOUND_1, 1);
                return;
            }
        }
    }

    // Find base slot matching current level
    public final int findBaseSlot(int group) {
        // Any animIndex with the low bit set returns -1. Each group matches exactly four even
        // values.
        if (((animIndex&0x3)==1) || ((animIndex&0x3)==3)) return -1;
        switch (group) {
            case 0:
                if (animIndex == 0 || animIndex == 2 || animIndex == 0x10 || animIndex == 0x12) return 0;
                break;
            case 1:
                if (animIndex == 4 || animIndex == 6 || animIndex == 0xc || animIndex == 0xe) return 1;
                break;
            case 2:
                if (animIndex == 8 || animIndex == 0xa || animIndex == 0x14 || animIndex == 0x16) return 2;
                break;
        }
        return -1;
    }

    // Advance animation state
    public final void advanceState() {
        int oldx, y2;
        int ende = 0;
        // cursorCol counts ticks up to cursorRow, the window in which a combo input is accepted.
        if (cursorCol < cursorRow) ++cursorCol;
        switch (facing) {
            case 1:
                comboTimer = 0;
                return;
            case 2: // moving - animate and move
                if (comboTimer > 0) {
                    --comboTimer;
                    oldx = cursorX;
                    y2 = cursorY;
                    // Direction codes: 1 is up-left, 2 up-right, 16 down-right, 32 down-left. Each
                    // step moves one tile across and half a tile vertically.
                    switch (animFrame) {
                        case 1: cursorX -= 10; cursorY -= 5; break;
                        case 2: cursorX += 10; cursorY -= 5; break;
                        case 16: cursorX += 10; cursorY += 5; break;
                        case 32: cursorX -= 10; cursorY += 5; break;
                    }
                    // When one axis hits the 20..580 limit, the other axis is reverted too, so the
                    // player stops instead of sliding along the edge.
                    if (cursorX < 20) {
                        cursorX = 20;
                        cursorY = y2;
                    } else if (cursorX > 580) {
                        cursorX = 580;
                        cursorY = y2;
                    }
                    if (cursorY < 20) {
                        cursorY = 20;
                        cursorX = oldx;
                    } else if (cursorY > 580) {
                        cursorY = 580;
                        cursorX = oldx;
                    }
                    // Walkability is checked on the 10 px tile under the new position. A blocked
                    // step reverts both axes.
                    if (!isWalkable(cursorX / 10, cursorY / 10)) {
                        cursorX = oldx;
                        cursorY = y2;
                    }
                    cursorCol2 = cursorX / 10;
                    cursorRow2 = cursorY / 10;

                    // Determine hover zone
                    if (areaIndex == 0) {
                        // Decimal bounds: zone 0 is x 261-329, y 191-249; zone 1 is x 311-379, y
                        // 231-319; zone 2 is x 171-249, y 201-309. Zones 0 and 1 overlap, and zone
                        // 0 wins because it is tested first.
                        if (cursorX > 0x104 && cursorX < 0x14a && cursorY > 0xbe && cursorY < 0xfa) {
                            hoverZone = 0;
                        } else if (cursorX > 0x136 && cursorX < 0x17c && cursorY > 0xe6 && cursorY < 0x140) {
                            hoverZone = 1;
                        } else if (cursorX > 0xaa && cursorX < 0xfa && cursorY > 200 && cursorY < 0x136) {
                            hoverZone = 2;
                        } else {
                            hoverZone = -1;
                        }
                    }
                    // cursorY moves in steps of 5, so an odd value means the player is half a tile
                    // down. The -5 shifts the whole view to match.
                    offsetjump = ((cursorY & 1) != 0) ? -5 : 0;
                    break;
                } else {
                    facing = 1;
                    return;
                }
            case 3: // attack
                switch (phase) {
                    case 0:
                    case 1:
                    case 2:
                        // Combo timing: tick 0 winds up, tick 1 hits. After that the combo ends
                        // unless startAction queued input through moving.
                        if (comboTimer == 0) {
                            ++comboTimer;
                        } else if (comboTimer == 1) {
                            if (fireAtEnemies()) ende = 1;
                            else ende = 0;
                            ++comboTimer;
                            // The third combo step hits twice. The second call runs with
                            // comboTimer already at 2, so fireAtEnemies pushes its area 10 px
                            // across and 5 px down further out.
                            if (phase == 2) {
                                if (fireAtEnemies()) ende = 1;
                            }
                            if (ende != 0) {
                                controller.play2(SoundManager.SOUND_3, 2);
                            } else {
                                controller.play2(SoundManager.SOUND_2, 3);
                            }
                            ende = 0;
                        } else if (comboTimer > 1) {
                            if (!moving) {
                                ende = 1;
                                break;
                            }
                            // The next step begins at comboTimer 1 and hits on the following tick.
                            // Phase cycles 0, 1, 2, 0.
                            if (cursorCol >= cursorRow - 1 && moving) {
                                comboTimer = 1;
                                cursorCol = 1;
                                ++phase;
                                if (phase == 3) phase = 0;
                                moving = false;
                            }
                        }
                        break;
                    case 10:
                        if (comboTimer == 1) controller.play2(SoundManager.SOUND_2, 3);
                        ++comboTimer;
                        // Special 10 plays its sound on the second tick, hits once on the fifth,
                        // then ends.
                        if (comboTimer > 4) {
                            fireAtEnemies();
                            ende = 1;
                        }
                        break;
                    case 11: // douse
                        if (comboTimer == 1) controller.play2(SoundManager.SOUND_2, 3);
                        ++comboTimer;
                        if (comboTimer > 4) {
                            fireAtEnemies();
                        }
                        // Special 11 hits on every tick from comboTimer 5 to 8, which is four
                        // hits, and ends on the tick with 8.
                        if (comboTimer > 7) {
                            ende = 1;
                        } else {
                            ende = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (ende != 0) {
                    phase = -1; // attack done
                    facing = 1;
                }
                return;
            case 5: // dead
                ++comboTimer;
                // handleDefeat runs on the 16th tick after death, since applyDamage resets
                // comboTimer to 0.
                if (comboTimer > 15) {
                    handleDefeat();
                    return;
                }
                return;
        }
    }

    // Start player action (attack or special attack)
    public final void startAction(int action) {
        int manacost = 22;
        int slot = -1;

        // A running special blocks all new actions until cursorCol reaches 7.
        if (phase > 9 && cursorCol < 7) return; // special attack still running

        switch (action) {
            case 0: // attack
                if (phase == -1) {
                    phase = 0; // new attack
                } else if (cursorCol < cursorRow) {
                    // During a combo, pressing attack only queues the next step. advanceState
                    // consumes the queue.
                    moving = true; // continue the combo
                    return;
                } else return;
                break;
            case 1:
                // Case 1 falls through on purpose. Action 1 costs 12 and becomes phase 10; action
                // 2 costs 22 and becomes phase 11.
                manacost -= 10;
            case 2:
                phase = 9 + action;  // 10,11
                if (camY < manacost) {
                    if (abilitySlots[0] != -1) {
                        slot = abilitySlots[0];
                    } else if (abilitySlots[1] != -1) {
                        slot = abilitySlots[1];
                    }
                    if (slot == -1) return;
                    // If camY is short, the remainder is charged after useItem. For example, with
                    // camY 5 and cost 12, camY goes to 0, the item is used, then 7 is subtracted.
                    manacost -= camY;
                    camY = 0;
                    useItem(slot);
                }
                camY -= manacost;
                break;
        }
        comboTimer = 0;
        cursorCol = 0;
        facing = 3; // attack state
    }

    // Recompute move range after equip change
    public final void computeMoveLimit() {
        // Agility bands: 20-61 gives 5, 62-111 gives 4, 112-176 gives 3, and anything else,
        // including below 20, gives 2.
        if ((agility < 20) || (agility > 61)) {
            if ((agility < 62) || (agility > 111)) {
                if ((agility < 112) || (agility > 176)) {
                    cursorRow = 2;
                } else {
                    cursorRow = 3;
                }
            } else {
                cursorRow = 4;
            }
        } else {
            cursorRow = 5;
        }
        if ((inventory[13][5] & 4) != 0) {
            cursorRow -= 2;
        }
        // The threshold of 21 matches the one in applyDamage, which recomputes this value only
        // when health crosses below 21.
        if (camX < 21) {
            cursorRow -= 2;
        }
        // Floor of 2. For example, agility 70 with both penalties gives 4-2-2=0, which is raised
        // to 2.
        if (cursorRow < 2) {
            cursorRow = 2;
        }
    }

    // Hit all enemies within the attack area
    public final boolean fireAtEnemies() {
        boolean result = false;
        equipSlot = 0;
        itemCount = 0;

        if (phase == 10) {
            shopIndex = 0x420;  // splash effect, 1056
            itemCount = cursorX;
            equipSlot = cursorY - 15;
        } else if (phase == 11) {
            shopIndex = 288;
            // effectX and effectY are screen positions written by paintSelection. Adding the view
            // offset turns them into world coordinates, so this phase's hit point depends on the
            // last paint.
            itemCount = effectX + viewPixelX;
            equipSlot = effectY + viewPixelY;
        } else {
            shopIndex = 180;
            // Normal hits test a 180 area next to the player in the facing direction. The third
            // combo step uses 288 instead.
            if (phase == 2) {
                itemCount = (comboTimer - 1) * 10;
                equipSlot = (comboTimer - 1) * 5;
                shopIndex = 288;
            }
            switch (animFrame) {
                case 1:
                    itemCount = cursorX - 6 - itemCount;
                    equipSlot = cursorY - 6 - equipSlot;
                    break;
                case 2:
                    itemCount = cursorX + 6 + itemCount;
                    equipSlot = cursorY - 12 - equipSlot;
                    break;
                case 16:
                    itemCount = cursorX + 6 + itemCount;
                    equipSlot = cursorY + 12 + equipSlot;
                    break;
                case 32:
                    itemCount = cursorX - 6 - itemCount;
                    equipSlot = cursorY + 6 + equipSlot;
                    break;
            }
        }

        // Every enemy in range is hit by one call, not just the first.
        for (int n = 0; n < 25; n++) {
            boolean validTarget;
            if(_enemy[n].isInRange(itemCount, equipSlot, shopIndex)) validTarget=true;
            else continue;

            int hit;
            if (validTarget) {
                switch (animFrame) {
                    case 1:
                        _enemy[n].offsetX = -5;
                        _enemy[n].offsetY = -5;
                        break;
                    case 2:
                        _enemy[n].offsetX = 5;
                        _enemy[n].offsetY = -5;
                        break;
                    case 16:
                        _enemy[n].offsetX = 5;
                        _enemy[n].offsetY = 5;
                        break;
                    case 32:
                        _enemy[n].offsetX = -5;
                        _enemy[n].offsetY = 5;
                        break;
                }

                // Damage is a roll between attack and magic, reduced per enemy frame. A result of
                // zero or less becomes a 1-3 chip hit.
                hit = randomRange(attack, magic) - Unit.costs[_enemy[n].frame];
                if (hit <= 0) {
                    hit = randomRange(1, 3);
                }
                // Bit 1 of slot 12's field 5 enables criticals, with the chance taken from that
                // field's high word. Weapon ids above 12 triple the hit; others double it.
                if ((inventory[12][5] & 1) != 0) {
                    if (rollChance(highWord(inventory[12][5]))) {
                        if (inventory[12][0] > 12) hit *= 3;
                        else hit *= 2;
                        // 0x200000 tags the hit as critical for fire(). The knockback doubles to
                        // 10 px.
                        hit |= 0x200000;
                        _enemy[n].offsetX *= 2;
                        _enemy[n].offsetY *= 2;
                    }
                }
                if (inventory[14][0] != -1) {
                    if (camX > 3) {
                        hit = hit * 13 / 10;
                        // Slot 14 boosts the hit by 1.3x and costs a fixed 3 health and one charge
                        // per enemy hit. For example, three enemies cost 9 health and 3 charges.
                        applyDamage(30, 1);// 1.3x damage, costs health
                        inventory[14][2]--;
                        // When charges run out, the slot is cleared to -1, and the first item of
                        // type 5 among slots 0-11 is moved in and consumed.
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
                // Both specials deal 2.5x after all other modifiers.
                if (phase==10 || phase==11) hit=hit*25/10;
                _enemy[n].fire(hit, phase);
                result = true;
            }

        }

        return result;
    }

    // Apply damage to player
    public final void applyDamage(int miss, int noValue) {
        int hit1;
        // A dead player takes no further damage, so the death timer is not restarted.
        if (facing == 5) return; // don't damage when already dead
        // The roll is ±10% of the base, minus two thirds of defense. For example, base 30 and
        // defense 9 gives 27..33 minus 6, which is 21..27.
        if ((hit1 = randomRange(miss - miss / 10, miss + miss / 10) - defense * 2 / 3) <= 0) {
            hit1 = randomRange(1, 3);
        }
        if (noValue == 1) hit1 = 3;

        camX -= hit1;

        if (camX <= 0) {
            comboTimer = 0;
            facing = 5;
        } else if (camX < 21 && camX + hit1 >= 21) {
            // Recompute only on crossing below 21, so computeMoveLimit applies its low-health
            // penalty once.
            computeMoveLimit();
        }

        if (noValue == 1) {
            animFrame2 = 0x20003;
            return;
        }

        // The upper half is a display counter that paintSelection lowers by 65536 per paint; the
        // lower half is the number shown. 5 shows for four paints. The fixed self-damage above
        // uses 2, so it shows for one.
        animFrame2 = hit1 | 0x50000; // DAMAGE!
    }

    // Handle the player's death
    public final void handleDefeat() {
        resetCamera();
        // Death in the shop goes to screen state 203 with no penalty and no restart.
        if (areaIndex == 6) {
            screenState = 203;
            animFrame3 = 0;
            return;
        }

        // curMagic loses bestScore and never goes below zero.
        curMagic = curMagic - bestScore * 10 / 10;
        if (curMagic < 0) curMagic = 0;

        restartLevel();
    }

    // Reset to spawn after defeat
    public final void restartLevel() {
        cursorCol2 = 27;
        cursorRow2 = 27;
        resetPlayerState();
        loadMap(0);
        beginIntro();

        controller.play2(SoundManager.SOUND_1, 1);
    }

    // Paint the player sprite, the weapon and the attack effects
    public final void paintSelection(Graphics g) {
        int grp = 0;
        // Directions 2 and 16 draw the sprite as it is. Directions 1 and 32 mirror it.
        int frame = (((animFrame & 0x12) != 0) ? 0 : 8192);
        int val = 0;
        int dx = cursorX - viewPixelX, dy = cursorY - viewPixelY;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        switch (facing) {
            case 1:
                // Writing comboTimer here resets the idle state during painting, so the walk frame
                // restarts.
                comboTimer = 0;
            // fall through
            case 2:
                grp = ((animFrame & 0x3) != 0) ? 1 : 0;
                // The walk cycle over comboTimer%4 uses frame columns 0, 4, 4 and 8.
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
                grp = (animFrame & 3) != 0 ? 3 : 2;
                switch (phase) {
                    default:
                        break;
                    case 0:
                        val = (comboTimer != 1) ? 4 : 0;
                        break;
                    case 1:
                        val = (comboTimer != 1) ? 0 : 4;
                        break;
                    case 2:
                        // The third combo step lunges 4 px vertically and 8 px horizontally per
                        // tick, in the facing direction.
                        if ((animFrame & 3) == 0) dy += comboTimer * 4;
                        else dy -= comboTimer * 4;
                        if ((animFrame & 0x21) == 0) dx += comboTimer * 8;
                        else dx -= comboTimer * 8;
                        val = 8;
                        break;
                    case 10:
                        val = 4;
                        frame = frame != 0 ? 0 : 8192;
                        break;
                    case 11: // spray
                        val = (comboTimer >= 4) ? 4 : 0;
                        break;
                }
                drawSprite(dx, dy, grp, val, frame, g);
                break;
            case 5:
                dg.drawImage(charImages[frameIndex][12], dx, dy, Graphics.VCENTER | Graphics.HCENTER, frame);
                return;
            default:
        }
        // weapon graphic next to the player
        effectX = dx;
        effectY = dy;
        drawWeapon: {
            switch (facing) {
                default:
                    break;
                case 3:
                    if (phase == 10) {
                        // During special 10 the weapon is drawn only on tick 4.
                        if (comboTimer != 4) break drawWeapon;
                    }
                    else if (phase==11) {
                        effectY += ((comboTimer % 1) != 0) ? -1 : 1;
                    }

                    if (val == 0) {
                        effectY -= 19;
                        if (animFrame == 2) {
                            effectX -= 30;
                            frame = 8192;
                        } else if (animFrame == 1) {
                            effectX += 30;
                            frame = 0;
                        }
                        break;
                    }
                    if (val != 4) {
                        if (val == 8) {
                            switch (animFrame) {
                                case 1:
                                    frame = 8192;
                                    effectY -= 6;
                                    break;
                                case 2:
                                    frame = 0;
                                    effectY -= 6;
                                    break;
                                case 16:
                                    // 0x4000 is DirectGraphics.FLIP_VERTICAL and 180 is
                                    // ROTATE_180.
                                    frame = 0x4000;
                                    effectY += 18;
                                    break;
                                case 32:
                                    frame = 180;
                                    effectY += 18;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    effectY += 21;
                    if (animFrame == 16) {
                        if (phase==10) {
                            frame = 16384;
                            effectX -= 2;
                        } else {
                            frame = 180;
                            effectX -= 26;
                        }
                        break;
                    }
                    if (animFrame != 32) break drawWeapon;
                    if (phase==10) {
                        frame = 180;
                        effectX += 2;
                    } else {
                        frame = 16384;
                        effectX += 26;
                    }
                    break;
            }
            switch (animFrame) {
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

            // The weapon image index assumes inventory[12][0] is 8 or more, because Java's % keeps
            // a negative sign. Ids 8-12 map to 0-4.
            dg.drawImage(effectImages[(inventory[12][0] - 8) % 5], effectX, effectY, Graphics.TOP | Graphics.HCENTER, frame);
        }

        // Reach grows 12 px per tick from tick 3. For example, tick 5 gives 24.
        int reach = (comboTimer - 3) * 12;
        if (facing == 3) {
            // ------sword attack------
            switch (animFrame) {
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

            switch (phase) {
                case 11: // spray
                    grp = -1;
                    break;
                case 10:
                    // Special 10 shows its slash only on ticks 2 and 3, using val 6 and 9, which
                    // select the larger effect images.
                    if ((comboTimer == 1) || (comboTimer == 4)) grp = -1; // at start or end
                    else val = comboTimer * 3;
                    break;
                case 0:
                case 1:
                    if (comboTimer == 1) grp = -1;
                    val = phase * 3;
                    break;
                case 2:
                    grp = -1;
                    break;
                default:
                    break;
            }
            // battleOffsets rows hold triples of x, y and transform starting at val. Transform 90
            // swaps in the pre-rotated image instead of rotating.
            if (grp != -1) {
                if (val < 6) {
                    switch (battleOffsets[grp][val + 2]) {
                        case 0:
                            dg.drawImage(effectImages2[0], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 90:
                            dg.drawImage(effectImages2[1], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 180:
                            dg.drawImage(effectImages2[0], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 180);
                            break;
                        case 8192:
                            dg.drawImage(effectImages2[0], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 8192);
                            break;
                        case 8192 + 90:
                            dg.drawImage(effectImages2[1], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 8192);
                            break;
                        case 16384:
                            dg.drawImage(effectImages2[0], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 16384);
                            break;
                    }
                } else {
                    switch (battleOffsets[grp][val + 2]) {
                        case 0:
                            dg.drawImage(effectImages2[2], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 90:
                            dg.drawImage(effectImages2[3], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 180:
                            dg.drawImage(effectImages2[2], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 180);
                            break;
                        case 8192:
                            dg.drawImage(effectImages2[2], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 8192);
                            break;
                        case 8192 + 90:
                            dg.drawImage(effectImages2[3], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 8192);
                            break;
                        case 16384:
                            dg.drawImage(effectImages2[2], dx + battleOffsets[grp][val], dy + battleOffsets[grp][val + 1], Graphics.TOP | Graphics.LEFT, 16384);
                            break;
                    }
                }
            } else if ((phase==11) && (comboTimer > 3)) {
                dx=effectX;
                dy=effectY;
                switch (comboTimer) {
                    // Tick 6 falls through to ticks 4 and 5, adding a net 10 px downward shift.
                    case 6:
                        effectY += 14;
                    case 4:
                    case 5:
                        {
                            effectY -= 24;
                            int flip;
                            if (((animFrame & 0x12) != 0 && comboTimer==4) || ((animFrame & 0x12) == 0 && comboTimer==5)) {
                                effectX -= 29;
                                flip=0;
                            }
                            else {
                                effectX+=2;
                                flip=8192;
                            }
                            if (flip==0) dg.drawImage(spellImages[0], effectX, effectY, Graphics.TOP|Graphics.LEFT,0);
                            else dg.drawImage(spellImages[0], effectX, effectY, Graphics.TOP|Graphics.LEFT,8192);
                            break;
                        }
                    default:
                        break;
                }
                effectX=dx;
                effectY=dy;
                if ((comboTimer & 1) == 0) dg.drawImage(spellImages[2], effectX, effectY, Graphics.BOTTOM|Graphics.HCENTER,0);
                else dg.drawImage(spellImages[2], effectX, effectY, Graphics.BOTTOM|Graphics.HCENTER,8192);
            }
        }

        // show the damage number
        if (animFrame2 != 0) {
            animFrame2 -= 65536;
            int high;
            // When the counter reaches zero, the number is cleared and nothing more is drawn.
            if ((high = highWord(animFrame2)) == 0) {
                animFrame2 = 0;
                return;
            }
            int value = lowWord(animFrame2);
            int rise = high >> 16;
            if (value != 0) drawNumber(value, dx, dy - 32 + (rise << 1), 4, 0x11, g);
        }
    }

}
