import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TheCanvas extends Canvas implements Runnable, TheText {
    public static int[][] BATTLE_SCR_POS;
    public static int[] BS_POS_ENEMY_SINGLE;
    public static int[] BS_POS_FRIEND_SINGLE;
    public static int[] _p3d_floor;
    public static int _p3d_screen_x;
    public static int _p3d_screen_y;
    public static int[] _p3d_wall;
    public static Image[] anim_sprites;
    public static long[] anim_sprites_usage;
    public static int attack_specX;
    public static int attack_specY;
    public static int attack_specialID;
    public static int battle_areaHeight;
    public static boolean battle_armor;
    public static boolean battle_arrive;
    public static byte[][] battle_attack;
    public static int battle_attackID;
    public static Image battle_bg;
    public static short[] battle_creatureIDs;
    public static boolean battle_dargisState;
    public static boolean battle_enemyAlone;
    public static int battle_jumpAdder;
    public static int battle_jumpCounter;
    public static long battle_jumpLast;
    public static int battle_lifebarStatus;
    public static int battle_maxPosY;
    public static int battle_maxTxtHeight;
    public static int battle_moveLayersCallCount;
    public static long battle_moveLayersCallFirst;
    public static int battle_oldState;
    public static int battle_posX;
    public static int battle_posZ;
    public static Random battle_random;
    public static int battle_result;
    public static boolean battle_showDamage;
    public static boolean battle_showStatus;
    public static int battle_state;
    public static int battle_stateNew;
    public static int battle_stateOld;
    public static String battle_statusLine;
    public static Image battle_stoneB;
    public static Image battle_stoneS;
    public static int battle_subState;
    public static int battle_waitCounter;
    public static int creature_attack;
    public static int creature_defend;
    public static int creature_selected;
    public static short[][] damage_num;
    public static int device_screenHeight;
    public static int device_screenWidth;
    public static short[][] exp_levels;
    public static char[] font_txtChars2;
    public static int[] font_txtSplit2;
    public static short[][] gameObjects;                                // nested game objects; first index is object ID, second is internal variable
    public static long game_clock_lastTick;
    public static long game_clock_timePlayed;
    public static long game_clock_timePlayedThisGame;
    public static boolean game_pauseLaterFlag;
    public static volatile int game_state;
    public static int game_stateNew;
    public static boolean gtm_gameStarted;
    public static int intro_baddieOffset;
    public static int keyCodeLast;
    public static int mapPosX;
    public static int mapPosY;
    public static Image menu_arrow;
    public static int paint_icon;
    public static short[] script_variables;                             // variables for the script engine
    public static int selection_color;
    public static int[] speed_array;

    // Lets the attacking creature jump towards its target in an arc
    public static final void battle_attackTarget(int canMove) {
        int[] startPos = battle_getScrPos(creature_attack);
        int[] targetPos = battle_getScrPos(creature_defend);
        int jumpLengthX = 40;
        int targetX;
        int targetZ;
        if (creature_defend == -1) {
            // With no defender, the creature jumps to a point 40 units in front of the opposing
            // side's single-creature position.
            targetX = creature_attack < 2 ? BS_POS_ENEMY_SINGLE[0] + jumpLengthX : BS_POS_FRIEND_SINGLE[0] - jumpLengthX;
            targetZ = creature_attack < 2 ? BS_POS_ENEMY_SINGLE[1] : BS_POS_FRIEND_SINGLE[1];
        } else {
            targetX = targetPos[0] + (creature_defend < 2 ? -jumpLengthX : jumpLengthX);
            // Odd slots are shifted by a further quarter of the jump length in the same direction
            // as the base offset.
            if ((creature_defend & 1) == 1) {
                targetX += creature_defend < 2 ? -(jumpLengthX >> 2) : jumpLengthX >> 2;
            }
            targetZ = targetPos[1];
        }
        int cbtShift = 4;
        long now = System.currentTimeMillis();
        // Accounts the elapsed time to the play clocks before the animation, so the blocking jump
        // does not later count as one large tick.
        int millis = (int) (now - game_clock_lastTick);
        game_clock_timePlayedThisGame += (long) millis;
        game_clock_timePlayed += (long) millis;
        game_clock_lastTick = now;
        // The arithmetic shift by cbtShift (4) splits the distance into 16 equal steps. Example: a
        // distance of 70 gives deltaX 4 and a remainder of 6, which is paid out one pixel per step
        // below.
        int deltaX = targetX - startPos[0] >> cbtShift;
        int deltaZ = targetZ - startPos[1] >> cbtShift;
        // Forces at least one pixel per step so the loop condition always moves toward the target.
        // Otherwise a distance under 16 would give a step of 0 and the creature would never move.
        if (deltaX == 0) {
            deltaX = targetX > startPos[0] ? 1 : -1;
        }
        int remainZ = targetZ - startPos[1] - (deltaZ << cbtShift);
        int remainX = targetX - startPos[0] - (deltaX << cbtShift);
        // The counter runs from 14 down, which caps the loop at 15 steps. The arc term below is
        // negative while the counter is above 7, so the creature rises, and positive after that,
        // so it falls again.
        int counter = (1 << cbtShift) - 2;
        battle_posX = startPos[0];
        battle_posZ = startPos[1];
        battle_lifebarStatus = 2;
        if (canMove == 0) {
            return;
        }
        // Stops once the X target is reached or passed, whichever happens first compared with the
        // counter break.
        while (deltaX < 0 && battle_posX > targetX || deltaX > 0 && battle_posX < targetX) {
            long lStart = System.currentTimeMillis();
            battle_posX += deltaX;
            battle_posZ += deltaZ + (counter > (1 << cbtShift - 1) - 1 ? -(counter - (1 << cbtShift - 2) >> 2)
                    : counter + (1 << cbtShift - 2) >> 2);
            if (remainX != 0) {
                battle_posX += remainX > 0 ? 1 : -1;
                remainX += remainX > 0 ? -1 : 1;
            }
            if (remainZ != 0) {
                battle_posZ += remainZ > 0 ? 1 : -1;
                remainZ += remainZ > 0 ? -1 : 1;
            }
            paintForce();
            if (--counter < 0) {
                break;
            }
            long lEnd = System.currentTimeMillis();
            // A single frame taking over 5 seconds is treated as the device having been suspended,
            // and a pause is requested.
            if (lEnd - lStart > 5000L) {
                game_pauseLaterFlag = true;
            }
            // Pads each frame to roughly 50 ms. Frames taking 40 ms or more get no padding at all.
            if (lEnd - lStart < 40L) {
                utils_sleep((int) (50L - lEnd + lStart));
            }
            Thread.yield();
        }
    }

    public static final boolean battle_canSelect(int idxSelect) {
        if (battle_creatureIDs[idxSelect] == -1) {
            return false;
        }
        // Back-row slots 4 and 5 are only selectable when the slot two places in front of them, 2
        // or 3, is empty.
        if (idxSelect >= 4 && battle_creatureIDs[idxSelect - 2] != -1) {
            return false;
        }
        return true;
    }

    public static final void battle_dealDamage(int totalDamage) {
        int dmg;
        // Takes the first free damage slot. This assumes fewer than six damage numbers are alive
        // at once; otherwise the index runs past the array.
        for (dmg = 0; damage_num[dmg] != null; dmg++) {}
        damage_num[dmg] = new short[6];
        // The amount is stored negated. Slots 3 and 4 look like X and Y velocities, with friendly
        // targets drifting left, and 2000 is what is left of the display time.
        damage_num[dmg][0] = (short) -totalDamage;
        int[] scrPos = battle_getScrPos(creature_defend);
        // Vibrates only when a friendly creature, in slot 0 or 1, takes positive damage.
        if (creature_defend < 2 && totalDamage > 0) {
            device_vibrate(80, 200);
        }
        _p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
        damage_num[dmg][1] = (short) _p3d_screen_x;
        damage_num[dmg][2] = (short) _p3d_screen_y;
        damage_num[dmg][3] = (short) (creature_defend < 2 ? -20 : 20);
        damage_num[dmg][4] = -10;
        damage_num[dmg][5] = 2000;
    }

    public static final void battle_drawArrow(Graphics gg, int x1, int y1) {
        gg.drawRegion(menu_arrow, 0, 0, menu_arrow.getWidth(), menu_arrow.getHeight(), 2, x1, y1, 20);
    }

    // Draws the four corner brackets of a selection frame
    public static final void battle_drawFrame(Graphics gg, int x1, int y1, int imgWidth, int imgHeight) {
        gg.setColor(selection_color);
        gg.drawLine(x1, y1, x1 + 10, y1);
        gg.drawLine(x1, y1, x1, y1 + 10);
        gg.drawLine(x1 + imgWidth, y1, x1 + imgWidth - 10, y1);
        gg.drawLine(x1 + imgWidth, y1, x1 + imgWidth, y1 + 10);
        gg.drawLine(x1, y1 + imgHeight, x1 + 10, y1 + imgHeight);
        gg.drawLine(x1, y1 + imgHeight, x1, y1 + imgHeight - 10);
        gg.drawLine(x1 + imgWidth, y1 + imgHeight, x1 + imgWidth - 10, y1 + imgHeight);
        gg.drawLine(x1 + imgWidth, y1 + imgHeight, x1 + imgWidth, y1 + imgHeight - 10);
    }

    public static final void battle_drawLifeBar(Graphics g, int x, int y, int hpCur, int hpmax) {
        if (hpCur == 0) {
            return;
        }
        g.setColor(-16777216);
        g.fillRect(x - 1, y - 4, 22, 6);
        // Scales the HP to a 20-pixel bar, with a minimum of 1 pixel so any living creature shows
        // something. An hpmax of 0 throws an ArithmeticException.
        int reallen = 20 * hpCur / hpmax;
        int curlen = 16;
        if (reallen == 0) {
            reallen = 1;
        }
        // five segments, each a bit darker than the previous one
        for (int i = 0; i < 5; i++) {
            // Each step subtracts 4 from the red, green and blue channels to darken the segment.
            g.setColor(8454016 - (i << 21) - (i << 13) - (i << 5));
            if (reallen > curlen) {
                // Segments are filled right to left in 4-pixel blocks. Example: reallen 10 fills
                // segment 0 (16 to 20) and segment 1 (12 to 16) fully and gives segment 2 a width
                // of 2.
                g.fillRect(x + 20 - 4 - (i << 2), y - 3, reallen - curlen > 4 ? 4 : reallen - curlen, 4);
            }
            curlen -= 4;
        }
    }

    public static final void battle_drawStatusLine(Graphics g) {
        if (game_state != 3 && game_state != 6) {
            utils_ClipMaster(g, 0, 0, device_screenWidth, device_screenHeight);
            int height = font_txtSplit2[7] + 4;
            font_SetColor(font_txtSplit2[12], -1);
            gtm_drawFrame(g, -16777143, -801819159, -805043072, 0, device_screenHeight - height, device_screenWidth,
                    height);
            font_paintTextSplit(device_screenWidth >> 1, device_screenHeight - height + 2, 16711935, 9, font_txtChars2,
                    font_txtSplit2);
        }
    }

    public static final void battle_finish(int battle_result) {
        if (script_variables[229] != -1) {
            gtm_doSplashEffect(4, 5);
        }
        speed_array = null;
        damage_num = null;
        battle_attack = null;
        for (int i = 0; i < 6; i++) {
            if (battle_creatureIDs[i] != -1) {
                gameObjectDestroy(battle_creatureIDs[i]);
            }
        }
        battle_stoneS = null;
        battle_stoneB = null;
        battle_bg = null;
        _p3d_wall = null;
        _p3d_floor = null;
        // The state saved by battle_init is restored before battle state 10 is published to the
        // scripts.
        game_stateNew = battle_oldState;
        custom_doStateChange();
        battle_stateNew = 10;
        battle_state = 10;
        script_setVariable(225, battle_state, false);
        // Runs the destructors from the end of the object table down to index 5, leaving indices 0
        // to 4 in place.
        for (int i = gameObjects.length - 1; i >= 5; i--) {
            gameObjectHandleDestructor(i);
        }
        gameObjects_visibilityCacheRefresh(true);
        backbuffer_tick(1);
        // Results of 4 and above end the running game and skip the clock update.
        if (battle_result < 4) {
            if (script_variables[229] != -1) {
                gtm_doSplashEffect(5, 5);
            }
            long now = System.currentTimeMillis();
            int millis = (int) (now - game_clock_lastTick);
            game_clock_timePlayedThisGame += (long) millis;
            game_clock_timePlayed += (long) millis;
            game_clock_lastTick = now;
        } else {
            gtm_gameStarted = false;
        }
        utils_Gc();
    }

    public static final short battle_getCreatureID(int idx) {
        if (battle_creatureIDs != null) {
            return battle_creatureIDs[idx];
        }
        return -1;
    }

    public static final int battle_getExpForLevel(int creature, int level) {
        try {
            return exp_levels[creature][level];
        } catch (Exception e) {
            return 32500;
        }
    }

    public static final int battle_getLastKey() {
        return keyCodeLast;
    }

    // Returns a value in [0, scale); a negative scale reseeds the generator
    public static final int battle_getRandom(int scale) {
        if (battle_random == null || scale < 0) {
            // A fixed seed makes the sequence repeatable. A negative scale only reseeds here, and
            // the draw below then uses the negative scale, so the result is not in [0, scale).
            battle_random = new Random(1117L);
        }
        int randomInt = battle_random.nextInt();
        long randomIntAsLong = randomInt & 0xffffffffL;
        // Scales the unsigned 32-bit draw by scale and keeps the top 32 bits, so the result is in
        // [0, scale) without modulo bias. Example: draw 0x80000000 with scale 10 gives 5.
        int result = (int) (randomIntAsLong * scale >> 32);
        return result;
    }

    public static final int[] battle_getScrPos(int creatureIdx) {
        if (creatureIdx == -1) {
            return null;
        }
        if (creatureIdx < 2) {
            // When slot 1 is empty, the single friendly creature is drawn at the centred single
            // position instead of its slot position.
            if (battle_creatureIDs[1] != -1) {
                return BATTLE_SCR_POS[creatureIdx];
            }
            return BS_POS_FRIEND_SINGLE;
        }
        if (battle_enemyAlone) {
            return BS_POS_ENEMY_SINGLE;
        }
        return BATTLE_SCR_POS[creatureIdx];
    }

    public static final void battle_handleSpecialAttack(int objectID, int stepNo) {
        if (objectID != -1) {
            attack_specialID = objectID;
            if (battle_attackID == 4) {
                int[] scrPos = battle_getScrPos(creature_defend);
                _p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
                if (stepNo == 0) {
                    attack_specX = _p3d_screen_x;
                    attack_specY = battle_areaHeight;
                    anim_tickAnim(objectID, 20);
                } else if (_p3d_screen_y < attack_specY - 16) {
                    attack_specY -= 16;
                }
            } else if (battle_attackID != 21 && battle_attackID != 23) {
                if (battle_attackID == 31) {
                    battle_dargisState = false;
                    gameObjectSetValue(battle_creatureIDs[creature_attack], 9, 2);
                    if (stepNo == 0) {
                        int[] scrPos = battle_getScrPos(creature_attack);
                        _p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
                        attack_specX = _p3d_screen_x + 25;
                        attack_specY = _p3d_screen_y + 12;
                        anim_tickAnim(objectID, 20);
                    } else {
                        attack_specX += 8;
                        if (attack_specX < device_screenWidth >> 1) {
                            attack_specY++;
                        } else {
                            attack_specY--;
                        }
                    }
                }
            } else if (stepNo == 0) {
                int[] scrPos = battle_getScrPos(creature_defend);
                _p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
                attack_specX = _p3d_screen_x;
                attack_specY = _p3d_screen_y;
                anim_tickAnim(objectID, 20);
            }
        } else if (battle_attackID == 24) {
            if (stepNo == 0) {
                attack_specX = -1;
            } else if (stepNo >= 8) {
                attack_specX = 0;
            }
            utils_sleep(20);
        } else if (battle_attackID == 30) {
            if (stepNo == 0) {
                attack_specY = 0;
                int pos1 = -1;
                int pos2 = -1;
                if (battle_creatureIDs[2] == -1) {
                    attack_specY = 2;
                    pos1 = 2;
                }
                if (battle_creatureIDs[3] == -1) {
                    pos2 = 3;
                    attack_specY += 3;
                }
                battle_spawnRommelPup(pos1, pos2);
            }
        } else if (battle_attackID == 32) {
            battle_dargisState = true;
            gameObjectSetDir(battle_creatureIDs[creature_attack], 0);
        }
    }

    public static final void battle_init() {
        try {
            int idx = 0;
            byte[] arrayData = loader_loadFile("/attacks.bin", -1);
            // The file format is a count byte followed, for each attack, by a length byte and that
            // many bytes. Both are read unsigned, so each is in the range 0 to 255.
            int d3Size = arrayData[idx++] & 0xff;
            battle_attack = new byte[d3Size][];
            for (int d3 = 0; d3 < d3Size; d3++) {
                int d4Size = arrayData[idx++] & 0xff;
                battle_attack[d3] = new byte[d4Size];
                System.arraycopy(arrayData, idx, battle_attack[d3], 0, d4Size);
                idx += d4Size;
            }
            int height = font_Height(0);
            // Room for three text lines plus a margin, capped at a third of the screen but never
            // fewer than two lines.
            battle_maxTxtHeight = (height + 2) * 3 + 15;
            if (battle_maxTxtHeight > device_screenHeight / 3) {
                battle_maxTxtHeight = device_screenHeight / 3;
            }
            if (battle_maxTxtHeight / (height + 2) < 2) {
                battle_maxTxtHeight = (height + 2) * 2;
            }
            battle_result = 2;
            battle_oldState = game_state;
            battle_statusLine = "";
            battle_attackID = 0;
            creature_attack = 0;
            creature_defend = 0;
            battle_jumpCounter = 0;
            battle_jumpAdder = 8;
            battle_jumpLast = 0L;
            if (script_variables[229] != -1) {
                gtm_doSplashEffect(4, 5);
            }
            paint_icon = -5;
            paintForce();
            paint_icon = -1;
            speed_array = new int[6];
            for (int i = 0; i < 6; i++) {
                int id = battle_creatureIDs[i];
                if (id != -1) {
                    speed_array[i] = gameObjects[id][24];
                    int animID = gameObjects[id][7];
                    if (animID >= 0) {
                        if (anim_sprites[animID] == null) {
                            gtm_loadSprite(animID);
                        } else {
                            anim_sprites_usage[animID] = game_clock_lastTick;
                        }
                    }
                } else {
                    speed_array[i] = 0;
                }
            }
            damage_num = new short[6][];
            battle_subState = 0;
            // Starts sub-state at the first occupied enemy slot. If all four are empty it ends at
            // 4.
            while (battle_subState < 4 && battle_creatureIDs[battle_subState + 2] == -1) {
                battle_subState++;
            }
            battle_state = 0;
            script_setVariable(225, 0, false);
            game_stateNew = 7;
            custom_doStateChange();
            battle_stateNew = 0;
            battle_stateOld = 0;
            battle_waitCounter = 0;
            attack_specialID = -1;
            int enemyCount = 0;
            for (int i = 0; i < 4; i++) {
                if (battle_creatureIDs[i + 2] != -1) {
                    enemyCount++;
                }
            }
            battle_enemyAlone = enemyCount == 1;
            battle_showStatus = false;
            battle_armor = false;
            battle_arrive = false;
            battle_showDamage = true;
            battle_dargisState = true;
            battle_lifebarStatus = 0;
            script_setVariable(225, battle_state, false);
            keyCodeLast = 0;
            mapPosX = 0;
            mapPosY = 0;
            _p3d_init();
            // Enemy X positions are reset to their base values here because the scaling below
            // rewrites them in place on every battle start.
            BATTLE_SCR_POS[2][0] = 1060;
            BATTLE_SCR_POS[3][0] = 1070;
            // place the friendly creatures at the right edge of the screen
            int mapx_left = (device_screenWidth >> 1)
                    - _p3d_compute_real_length(device_screenWidth >> 1, BATTLE_SCR_POS[0][1]);
            int mapx_right = mapx_left + _p3d_compute_real_length(device_screenWidth - 22, BATTLE_SCR_POS[0][1]);
            BATTLE_SCR_POS[0][0] = 1000 + mapx_right;
            mapx_left = (device_screenWidth >> 1)
                    - _p3d_compute_real_length(device_screenWidth >> 1, BATTLE_SCR_POS[1][1]);
            mapx_right = mapx_left + _p3d_compute_real_length(device_screenWidth - 36, BATTLE_SCR_POS[1][1]);
            BATTLE_SCR_POS[1][0] = 1000 + mapx_right;
            BS_POS_FRIEND_SINGLE[0] = BATTLE_SCR_POS[0][0] + BATTLE_SCR_POS[1][0] >> 1;
            // scale enemy positions from a 176 pixel wide screen
            for (int i = 2; i <= 3; i++) {
                // Example: 1070 on a 240-pixel screen becomes 1000 + 70 * 240 / 176 = 1095.
                BATTLE_SCR_POS[i][0] = 1000 + (BATTLE_SCR_POS[i][0] - 1000) * device_screenWidth / 176;
            }
            BS_POS_ENEMY_SINGLE[0] = BATTLE_SCR_POS[3][0];
            _p3d_compute_coord(BATTLE_SCR_POS[2][0] - 1000, BATTLE_SCR_POS[2][1]);
            intro_baddieOffset = _p3d_screen_x + 30;
            creature_selected = -1;
            return;
        } catch (Exception ignore) {}
    }

    public static final void battle_moveActorsAbove(int yPos, boolean repaint) {
        int speed = -1;
        while (battle_maxPosY > yPos) {
            battle_areaHeight += speed;
            _p3d_camera_move_up_down(speed);
            if (repaint) {
                long lStart = System.currentTimeMillis();
                paintForce();
                lStart = System.currentTimeMillis() - lStart;
                if (lStart < 40L) {
                    utils_sleep((int) (50L - lStart));
                } else {
                    // painting is slow: move faster to keep the duration
                    speed = (int) -(lStart + 49L) / 50;
                }
            } else {
                // Without repainting, battle_maxPosY itself is decreased, so the loop still ends.
                battle_maxPosY += speed;
            }
            Thread.yield();
        }
    }

    public static final void battle_moveLayers(int deltax, int deltay) {
        // Counts the calls since the last reset and records the time of the first one. Passing
        // 1000 as deltax resets both and snaps the map to X 1000.
        if (battle_moveLayersCallCount++ == 0) {
            battle_moveLayersCallFirst = System.currentTimeMillis();
        }
        if (deltax == 1000) {
            mapPosX = 1000;
            battle_moveLayersCallCount = 0;
            // Passing 1000 for both values also slides the actors above the text area, using up
            // the vertical move.
            if (deltay == 1000) {
                battle_moveActorsAbove(device_screenHeight - battle_maxTxtHeight, true);
                deltay = 0;
            }
        } else if (deltax != 0) {
            mapPosX += deltax;
        }
        if (deltay != 0) {
            _p3d_camera_move_up_down(deltay);
        }
        paintForce();
    }

    public static final boolean battle_removeDead(int target) {
        // Object field 26 is checked as remaining HP. A living creature gets state 0, a dead
        // friend gets 3 and a dead enemy gets 6.
        if (gameObjects[battle_creatureIDs[target]][26] > 0) {
            gameObjects[battle_creatureIDs[target]][31] = 0;
        } else {
            // The death counter goes up only the first time a friend enters state 3, so repeat
            // calls don't count it twice.
            if (target < 2 && gameObjects[battle_creatureIDs[target]][31] != 3) {
                script_variables[211]++;
            }
            gameObjects[battle_creatureIDs[target]][31] = (short) (target < 2 ? 3 : 6);
        }
        return gameObjects[battle_creatureIDs[target]][31] == 6;
    }

    public static final int battle_selectTarget(int selection_type) {
        if (selection_type == 0) {
            // a single remaining enemy is selected without asking
            int remain = 1;
            for (int i = 2; i < 6; i++) {
                if (battle_creatureIDs[i] != -1) {
                    remain *= i;
                }
            }
            // With no enemies the product stays 1 and is returned as the target. Callers have to
            // make sure at least one enemy exists.
            if (remain < 6) {
                return remain;
            }
            creature_selected = 2;
        } else {
            creature_selected = 0;
        }
        // Loops forever if no slot in the range can be selected, so at least one selectable
        // creature must exist.
        while (!battle_canSelect(creature_selected)) {
            creature_selected++;
        }
        battle_showCreatureInfo(creature_selected);
        while (true) {
            if (keyCodeLast == 0) {
                utils_sleep(50);
                paintForce();
                continue;
            }
            if (keyCodeLast != 1 && keyCodeLast != 4) {
                if (keyCodeLast == 3 || keyCodeLast == 2) {
                    do {
                        creature_selected--;
                        if (selection_type == 0) {
                            if (creature_selected < 2) {
                                creature_selected += 4;
                            }
                        } else if (creature_selected < 0) {
                            creature_selected += 2;
                        }
                    } while (!battle_canSelect(creature_selected));
                }
            } else {
                do {
                    creature_selected++;
                    if (selection_type == 0) {
                        if (creature_selected > 5) {
                            creature_selected -= 4;
                        }
                    } else if (creature_selected > 1) {
                        creature_selected -= 2;
                    }
                } while (!battle_canSelect(creature_selected));
            }
            if (keyCodeLast == 9 || keyCodeLast == 10) {
                int retVal = creature_selected;
                creature_selected = -1;
                return retVal;
            }
            keyCodeLast = 0;
            battle_showCreatureInfo(creature_selected);
        }
    }

    public static final void battle_setCreatureID(int idx, short creatureID) {
        if (battle_creatureIDs == null) {
            battle_creatureIDs = new short[6];
        }
        battle_creatureIDs[idx] = creatureID;
    }

    public static final void battle_setStatusLine(String strTxt) {
        battle_statusLine = strTxt;
    }
}
