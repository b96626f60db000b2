import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Script-driven canvas; all game state lives in static fields shared by the game thread and the
 * script interpreter.
 */
public class TheCanvas
    extends Canvas
    implements Runnable, TheText
{
    public static short[][] gameObjects;
    public static int _p3d_screen_x;
    public static int _p3d_screen_y;
    public static int _p3d_constY;
    public static int _p3d_constZ;
    public static int _p3d_constZmin1;
    public static int _p3d_constZmul255;
    public static int _p3d_camera_position_x;
    public static int battle_posX;
    public static int battle_posZ;
    public static int battle_maxPosY;
    public static int mapPosX;
    public static int battle_jumpCounter;
    public static int battle_jumpAdder;
    public static long battle_jumpLast;
    public static short[][] damage_num;
    public static boolean battle_showDamage;
    public static boolean battle_shaking;
    public static Image battle_bg;
    public static Image battle_stoneB;
    public static Image battle_stoneS;
    public static int battle_areaHeight;
    public static int[] _p3d_wall;
    public static int _p3d_wallStart;
    public static int[] _p3d_floor;
    public static short[] battle_creatureIDs;
    public static int creature_attack;
    public static int creature_defend;
    public static int attack_specialID;
    public static int battle_attackID;
    public static int battle_state;
    public static int battle_subState;
    public static int battle_lifebarStatus;
    public static boolean battle_theme;
    public static int battle_deathClock;
    public static int intro_baddieOffset;
    public static Random random;
    public static int device_screenWidth;
    public static int device_screenHeight;
    public static int creature_selected;
    public static Graphics paint_graphics;
    public static short[] script_variables;

    static {
        // widths of the secret code fields, index 0 first; 45 bits = 9 characters
        gtm_secretCodeBits = new int[] {3, 8, 7, 2, 6, 6, 8, 5};
        SECRET_ENCODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();
        FONT_SPLIT_MARK = new char[] {'-'};
        font_defs = new int[] {
            Font.FACE_PROPORTIONAL << 16 | Font.STYLE_PLAIN << 8 | Font.SIZE_SMALL,
            Font.FACE_PROPORTIONAL << 16 | Font.STYLE_BOLD << 8 | Font.SIZE_MEDIUM};
        // index 4 + sign(dx) + 3 * sign(dy)
        gameObjectDirArray = new byte[] {7, 0, 1, 6, 4, 2, 5, 4, 3};
    }

    public TheCanvas(TheMidlet midlet, Display display) {
        game_midlet = midlet;
        game_display = display;
        game_canvas = this;
        random = new Random();
        paint_abort = true;
        paint_icon = -1;
        midi_backSong = -1;
        selection_color = 0xFFFFFF;
        battle_state = 10;
        // view scroll steps per tick; slow frames raise it
        backbuffer_scrollStep = 4;
        MENU_TRANSPARENCY = 0xD0 << 24;
        FONT_DELAY_PAGE = 2000;
        FONT_DELAY_WORD = 300;
        gtm_secretCodes = new long[3];
        gtm_score_values = new short[5];
        gtm_score_timeStamps = new long[5];
        // unit step of the directions 0 up .. 7 up-left, clockwise
        gameObjectDirShiftArray = new short[] {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
        // {x, z} per slot: friends 0 near, 1 far; enemies 2/4 near, 3/5 far
        BATTLE_SCR_POS = new int[][] {{0, 240}, {0, 220}, {1060, 240}, {1070, 220}, {1031, 240}, {1045, 220}};
        BS_POS_FRIEND_SINGLE = new int[] {0, 230};
        BS_POS_ENEMY_SINGLE = new int[] {0, 230};
        gtm_clearObjects();
    }

    /**
     * Projects the point x (relative to mapPosX) at depth z, where z = 255 is the front (scale 1)
     * and smaller z lies further back, into _p3d_screen_x and _p3d_screen_y (the height above
     * battle_areaHeight).
     */
    public static final void _p3d_compute_coord(int x, int z) {
        _p3d_compute_delta_coord(x - _p3d_camera_position_x, z);
        _p3d_screen_x += _p3d_camera_position_x;
    }

    /** Like _p3d_compute_coord for a length, without the camera offset. */
    public static final void _p3d_compute_delta_coord(int length, int z) {
        int d = _p3d_constZmul255 / z;
        _p3d_screen_x = length * _p3d_constZ / d;
        _p3d_screen_y = _p3d_constY - _p3d_constY * _p3d_constZ / d;
    }

    /** The world length that covers length pixels on screen at depth z, rounded up. */
    public static final int _p3d_compute_real_length(int length, int z) {
        return (length * (_p3d_constZmul255 / z) + _p3d_constZmin1) / _p3d_constZ;
    }

    /** Tilts the projection: the horizon moves by delta, kept at 1 or more. */
    public static final void _p3d_camera_move_up_down(int delta) {
        _p3d_constY = Math.max(_p3d_constY + delta, 1);
    }

    public static final void _p3d_drawScene() {
        final Graphics gg = paint_graphics;
        gg.setClip(0, 0, device_screenWidth, battle_areaHeight);
        battle_stepSelectionColor();
        final boolean shaken = battle_shaking;
        if (shaken) gg.translate((random.nextInt() & 7) - 3, (random.nextInt() & 7) - 3);
        final int layer_wall = 180;
        final int layer_table2 = 180;
        final int layer_table1 = 255;
        final int lineStep_wall = 350;
        final int lineStep_table = 120;
        int map_layer_left = mapPosX - (TheCanvas._p3d_compute_real_length(_p3d_camera_position_x, layer_wall) - _p3d_camera_position_x);
        int map_layer_right;
        TheCanvas._p3d_compute_delta_coord(lineStep_wall, layer_wall);
        int deltax = TheCanvas._p3d_screen_x;
        TheCanvas._p3d_compute_delta_coord(mapPosX, layer_wall);
        map_layer_left = TheCanvas._p3d_screen_x;
        /* background */
        int bgWidth = battle_bg.getWidth() / 5;
        int bgHeight = battle_bg.getHeight();
        // Once the wall layer has scrolled a full tile width past _p3d_wallStart, the tile codes
        // shift left by one slot and a new random code is appended on the right, so the strip
        // reads like an endless ring buffer.
        if (map_layer_left - _p3d_wallStart >= bgWidth) {
            int len = _p3d_wall.length - 1;
            for (int i = 0; i < len; i++)
                _p3d_wall[i] = _p3d_wall[i + 1];
            // Each wall entry packs four tile indices, one per byte. Index 4 fills every byte
            // (0x04040404). Otherwise the low byte is 0..3 and the three upper bytes each get
            // 0..3.
            _p3d_wall[len] = utils_random(5);
            if (_p3d_wall[len] == 4) _p3d_wall[len] = 0x04040404;
            else _p3d_wall[len] += (utils_random(4) << 8) + (utils_random(4) << 16) + (utils_random(4) << 24);
            // Masking with 0xffffffe0 snaps the new start down to a multiple of 32. For example,
            // 75 becomes 64. This keeps it on the 32-pixel grid that sizes _p3d_wall in _p3d_init.
            _p3d_wallStart = map_layer_left & 0xffffffe0;
        } else {
            // This mirrors the shift above for leftward scrolling: entries move right, and a fresh
            // code is inserted at index 0.
            if (map_layer_left - _p3d_wallStart < 0) {
                for (int i = _p3d_wall.length - 1; i > 0; i--)
                    _p3d_wall[i] = _p3d_wall[i - 1];
                _p3d_wall[0] = utils_random(5);
                if (_p3d_wall[0] == 4) _p3d_wall[0] = 0x04040404; 
                else _p3d_wall[0] += (utils_random(4) << 8) + (utils_random(4) << 16) + (utils_random(4) << 24); 
                _p3d_wallStart = map_layer_left & 0xffffffe0;
            }
        }
        int yoff = battle_areaHeight - _p3d_screen_y;
        int xoff = _p3d_wallStart - map_layer_left;
        int shift = 0;
        int mask = 0xff;
        for (int i = 0; i < _p3d_wall.length; i++) {
            // The clip stops each tile at the screen's right edge, because only one fifth of the
            // strip image should appear per slot.
            gg.setClip(xoff, yoff - bgHeight, (xoff + bgWidth <= device_screenWidth ? bgWidth : device_screenWidth - xoff), bgHeight);
            // Only the low byte (mask 0xff, shift 0) picks the column in the five-frame strip. The
            // image is shifted left by index * bgWidth so that the clip shows only that frame.
            gg.drawImage(battle_bg, xoff - ((_p3d_wall[i] & mask) >> shift) * bgWidth, yoff - bgHeight, Graphics.LEFT | Graphics.TOP);
            xoff += bgWidth;
        }
        yoff -= bgHeight;

        // shift and mask are advanced here but are not read again in this method.
        shift += 8;
        mask = (mask << 8) + 0xff;
        /* background ends */
        gg.setClip(0, 0, device_screenWidth, battle_areaHeight);
        map_layer_left = mapPosX - (TheCanvas._p3d_compute_real_length(_p3d_camera_position_x, layer_table2) - _p3d_camera_position_x);
        map_layer_right = map_layer_left + TheCanvas._p3d_compute_real_length(device_screenWidth, layer_table2);
        int map_layer_1_left = mapPosX - (TheCanvas._p3d_compute_real_length(_p3d_camera_position_x, layer_table1) - _p3d_camera_position_x);
        int map_layer_1_right = map_layer_1_left + TheCanvas._p3d_compute_real_length(device_screenWidth, layer_table1);

        // Both table layers are widened to the outer of their two edges and then snapped to
        // multiples of lineStep_table (120). The grid lines therefore start and end off-screen at
        // a fixed world spacing. With a left edge of 250, drawing starts at 240.
        if (map_layer_left > map_layer_1_left) map_layer_left = map_layer_1_left - (map_layer_1_left % lineStep_table);
        else map_layer_left -= map_layer_left % lineStep_table;

        if (map_layer_right < map_layer_1_right) map_layer_right = map_layer_1_right - (map_layer_1_right % lineStep_table);
        else map_layer_right -= map_layer_right % lineStep_table;

        TheCanvas._p3d_compute_coord(map_layer_left - mapPosX, layer_table1);
        int ix1 = TheCanvas._p3d_screen_x;
        final int layer1_y = TheCanvas._p3d_screen_y;
        TheCanvas._p3d_compute_coord(map_layer_left - mapPosX, layer_table2);
        int ix2 = TheCanvas._p3d_screen_x;
        final int layer2_y = TheCanvas._p3d_screen_y;
        TheCanvas._p3d_compute_delta_coord(lineStep_table, layer_table1);
        deltax = TheCanvas._p3d_screen_x;
        TheCanvas._p3d_compute_delta_coord(lineStep_table, layer_table2);
        int deltax2 = TheCanvas._p3d_screen_x;
        gg.setClip(0, battle_areaHeight - layer2_y, device_screenWidth, layer2_y);
        gg.setColor(0x50a0a0);
        gg.fillRect(0, battle_areaHeight - layer2_y, device_screenWidth, layer2_y);
        gg.setColor(0x000000);
        gg.fillRect(0, battle_areaHeight - layer2_y, device_screenWidth, 1);
        gg.setClip(0, 0, device_screenWidth, device_screenHeight);
        int lastY = 0;
        int bgColor;
        if (battle_theme) bgColor = 0xad7942;
        else bgColor = 0xc0aa9b;
        // The floor is painted in bands from depth 240 down to 180 in steps of 15. Each band
        // darkens the colour by a fixed amount per channel. The first band also covers the strip
        // below battle_areaHeight down to the screen bottom.
        for (int i = layer_table1 - 15; i >= layer_table2; i -= 15 ) {
            gg.setColor(bgColor);
            TheCanvas._p3d_compute_delta_coord(0, i);
            if (lastY == 0) gg.fillRect(0, battle_areaHeight - TheCanvas._p3d_screen_y, device_screenWidth, TheCanvas._p3d_screen_y - lastY + device_screenHeight - battle_areaHeight);
            else gg.fillRect(0, battle_areaHeight - TheCanvas._p3d_screen_y, device_screenWidth, TheCanvas._p3d_screen_y - lastY);
            lastY = TheCanvas._p3d_screen_y;
            if (battle_theme) bgColor -= 0x100e06;
            else bgColor -= 0x160e05;
        }
        bgColor = 0x786a40;    
        int topoff = yoff;
        // The ceiling bands walk back from depth 195 to 255. yoff moves up by the projected height
        // difference, and each step lightens the colour by 0x0a in every channel.
        for (int i = layer_table2 + 15; i <= layer_table1; i += 15 ) {
            gg.setColor(bgColor);
            TheCanvas._p3d_compute_delta_coord(0, i);
            yoff += TheCanvas._p3d_screen_y - lastY;
            gg.fillRect(0, yoff, device_screenWidth, (lastY - TheCanvas._p3d_screen_y));
            lastY = TheCanvas._p3d_screen_y;
            bgColor += 0x0a0a0a;
        }
        // Whatever remains above the last ceiling band is filled with the final ceiling colour.
        gg.fillRect(0, 0, device_screenWidth, yoff);
        gg.setColor(0x906038);
        // Each grid step draws two slanted lines. The floor line runs from near-depth x to
        // far-depth x. The ceiling line runs from the top of the screen to the top of the wall
        // strip.
        while (map_layer_left <= map_layer_right) {
            gg.drawLine(ix1, device_screenHeight - layer1_y, ix2, battle_areaHeight - layer2_y);
            gg.drawLine(ix1, 0, ix2, topoff);
            ix1 += deltax;
            ix2 += deltax2;
            map_layer_left += lineStep_table;
        }
        int offsetX = 0, offsetY = 0;
        for (int i = 0; i < _p3d_floor.length; i++) {
            // A floor entry packs the world x in the upper 16 bits and the depth (200..250) in the
            // lower 16 bits.
            TheCanvas._p3d_compute_coord((_p3d_floor[i] >> 16) - mapPosX, _p3d_floor[i] & 0xffff);
            // Depth above 230 picks the big stone image. Once a stone is more than 20 pixels off
            // the left edge, it is respawned just past the right edge at a new random depth.
            if (_p3d_screen_x > -20) gg.drawImage((_p3d_floor[i] & 0xffff) > 230 ? battle_stoneB : battle_stoneS, _p3d_screen_x, battle_areaHeight - _p3d_screen_y, Graphics.LEFT | Graphics.TOP);
            else {
                _p3d_floor[i] = 250 - utils_random(50);
                _p3d_floor[i] += (mapPosX + TheCanvas._p3d_compute_real_length(device_screenWidth, _p3d_floor[i])) << 16;
            }
        }
        /* objects */
        int state = 0;
        battle_maxPosY = 0;
        gg.setColor(0xffffff);
        int width, height;
        // In state 6, baddies appear one by one while subState is below 4. range limits how many
        // are drawn, and the newest one is shifted left by intro_baddieOffset, and up by half
        // that, as it slides in.
        if (battle_state == 6) {
            int range = 4;
            int offset = 0;
            creature_selected = -1;
            if (battle_subState < 4) {
                range = battle_subState + 1;
                offset = intro_baddieOffset;
            }
            else if (battle_subState < 8 || (battle_subState >= 12 + 8 && battle_subState <= 12 + 12)) {
                // Substates 4..7 select baddie 0..3. Substates 20..23, the pause before the camera
                // returns, select the same baddie, subState - 20.
                if (battle_subState < 8) creature_selected = battle_subState - 4;
                else creature_selected = battle_subState - 4 - 16;
            }
            // The loop visits baddie slots in the order 3, 1, 2, 0. When bad reaches -1 it jumps
            // to 2, and the loop exits at 0 after slot 0 has been drawn. Baddie slot n lives at
            // battle_creatureIDs[n + 2]; slots 0 and 1 belong to the heroes.
            for (int bad = 5; bad != 0;) {
                bad -= 2;
                if (bad == -1) bad = 2;
                if (battle_creatureIDs[bad + 2] == -1) continue;
                if (bad >= range) {
                    continue;
                }
                final int[] scrPos = battle_getScrPos(gameObjects[battle_creatureIDs[bad + 2]][33]);
                TheCanvas._p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
                width  = gameObjects[battle_creatureIDs[bad + 2]][17];
                height = gameObjects[battle_creatureIDs[bad + 2]][18];

                // Object field 30 equal to 5 draws a vertical white line from the creature up to
                // the top of the screen before drawing its animation.
                if (gameObjects[battle_creatureIDs[bad + 2]][30] == 5) {
                    gg.setColor(0xffffff);
                    gg.drawLine(_p3d_screen_x - (bad == range - 1 ? offset : 0), battle_areaHeight - (bad == range - 1 ? (offset >> 1) : 0) - _p3d_screen_y - height, _p3d_screen_x, 0);
                    anim_drawAnim(gg, battle_creatureIDs[bad + 2], -(_p3d_screen_x - (bad == range - 1 ? offset : 0)), -(battle_areaHeight - (bad == range - 1 ? (offset >> 1) : 0) - _p3d_screen_y - (height >> 1)));
                }
                else anim_drawAnim(gg, battle_creatureIDs[bad + 2], -(_p3d_screen_x - (bad == range - 1 ? offset : 0)), -(battle_areaHeight - _p3d_screen_y - (height >> 1)));
                battle_maxPosY = Math.max(battle_maxPosY, battle_areaHeight - _p3d_screen_y);

                if (bad == creature_selected) {
                    battle_drawFrame(gg, _p3d_screen_x - (width >> 1) - 2, battle_areaHeight - _p3d_screen_y - height - 2, width + 4, height + 4);
                }
            }
            // Resetting here keeps the intro selection from carrying over into states 1 and 3,
            // which compare creature_selected against slot indices.
            creature_selected = -1;
        }
        else if (battle_state == 1 || battle_state == 3) {
            boolean bDrawLifebar;
            for (int bad = 5; bad != 0;) {
                bad -= 2;
                if (bad == -1) bad = 2;
                if (battle_creatureIDs[bad + 2] == -1) continue;
                int xOrig = 0;
                final int[] scrPos = battle_getScrPos(gameObjects[battle_creatureIDs[bad + 2]][33]);
                TheCanvas._p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
                xOrig = _p3d_screen_x;
                // While the attacker is moving (state 3), it is drawn at its current battle_posX/Z
                // instead of its home slot. xOrig keeps the home x for the hanging line below.
                if (bad == creature_attack - 2 && battle_state == 3) TheCanvas._p3d_compute_coord(battle_posX - mapPosX, battle_posZ);
                state = gameObjects[battle_creatureIDs[bad + 2]][31];
                if (state == 5) {
                    offsetX = (random.nextInt() & 7) - 3;
                    offsetY = (random.nextInt() & 3) - 1;
                } else if (state == 6) {
                    // After 20 ticks of dying, the shake stops and the creature drops by 32 pixels
                    // per tick, because (20 - clock) << 5 grows negative.
                    offsetY = battle_deathClock < 20 ? (random.nextInt() & 3) - 1 : (20 - battle_deathClock) << 5;
                    offsetX = battle_deathClock < 20 ? (random.nextInt() & 7) - 3 : 0;
                } else if (bad == creature_attack - 2 && battle_attackID == 24 && attack_specX == -1) {
                    offsetY = (random.nextInt() & 7) - 3;
                    offsetX = 0;
                } else {
                   offsetY = 0;
                   offsetX = 0;
                }
                width  = gameObjects[battle_creatureIDs[bad + 2]][17];
                height = gameObjects[battle_creatureIDs[bad + 2]][18];
                // attack_specY packs two target slot numbers, one in its high byte and one in its
                // low byte. Those targets are displaced by attack_specX while battle_arrive is
                // set.
                if (battle_arrive && (bad + 2 == (attack_specY >> 8) || bad + 2 == (attack_specY & 0xff))) anim_drawAnim(gg, battle_creatureIDs[bad + 2], -_p3d_screen_x - offsetX + attack_specX, -(battle_areaHeight - _p3d_screen_y - (height >> 1) + offsetY));
                else {
                    anim_drawAnim(gg, battle_creatureIDs[bad + 2], -_p3d_screen_x - offsetX, -(battle_areaHeight - _p3d_screen_y - (height >> 1) + offsetY));
                    if (gameObjects[battle_creatureIDs[bad + 2]][30] == 5) {
                        gg.setColor(0xffffff);
                        gg.drawLine(_p3d_screen_x + offsetX, battle_areaHeight - _p3d_screen_y - height + offsetY, xOrig, 0);
                        }
                }
                battle_maxPosY = Math.max(battle_maxPosY, battle_areaHeight - _p3d_screen_y);
                bDrawLifebar = battle_lifebarStatus == 0;
                // Lifebar mode 0 shows every bar. Mode 2 shows only the defender's bar, or all
                // baddie bars when there is no defender and a hero is attacking. Mode 1 shows
                // none.
                if (battle_lifebarStatus == 2) {
                    if (creature_defend == bad + 2) bDrawLifebar = true;
                    if (creature_defend == -1 && creature_attack < 2) bDrawLifebar = true;
                }
                if (bDrawLifebar) {
                    battle_drawLifeBar(gg, _p3d_screen_x - 10, battle_areaHeight - _p3d_screen_y - height - 2, gameObjects[battle_creatureIDs[bad + 2]][26], gameObjects[battle_creatureIDs[bad + 2]][34]);
                }
                if (bad == creature_selected - 2) battle_drawArrow(gg, _p3d_screen_x + (width >> 1) + 2, battle_areaHeight - _p3d_screen_y - (height >> 1) - 5);
                else if (bad == creature_attack - 2 && battle_state == 1) {
                    battle_drawFrame(gg, _p3d_screen_x - (width >> 1) - 2, battle_areaHeight - _p3d_screen_y - height - 2, width + 4, height + 4);
                }
            }
            if (2 > creature_attack && attack_specialID != -1) {
                // Field 20 at 1000 marks the special-effect object as destroyed, so its id is
                // cleared and it stops drawing.
                if (gameObjects[attack_specialID][20] == 1000) {
                    attack_specialID = -1;
                } else {
                    anim_drawAnim(gg, attack_specialID, -attack_specX, -(battle_areaHeight - attack_specY - 16));
                }
            }
        }
        // Heroes are drawn after the baddies so that they overlap them.
        for (int good = 1; good >= 0; good--) {
            if (battle_creatureIDs[good] == -1) continue;
            if (creature_attack == good && battle_state == 3) TheCanvas._p3d_compute_coord(battle_posX - mapPosX, battle_posZ);
            else {
                int[] scrPos = battle_getScrPos(gameObjects[battle_creatureIDs[good]][33]);
                TheCanvas._p3d_compute_coord(scrPos[0] - mapPosX, scrPos[1]);
            }
            state = gameObjects[battle_creatureIDs[good]][31];
            if (state == 5 || state == 3) {
                offsetX = (random.nextInt() & 7) - 3;
                offsetY = (random.nextInt() & 3) - 1;
            } else if (state == 4) {
                offsetX = 0;
                battle_lifebarStatus = 1;
                offsetY = -battle_jumpCounter;
                // The jump height advances at most once every 100 ms. The adder drops by 2 down to
                // -8 and then resets to 8, which makes the motion an up-and-down arc.
                if (System.currentTimeMillis() - battle_jumpLast > 100) {
                    battle_jumpCounter += battle_jumpAdder;
                    battle_jumpLast = System.currentTimeMillis();
                    if (battle_jumpAdder > -8) battle_jumpAdder -= 2;
                    else battle_jumpAdder = 8;
                    // On landing (counter at 2 or below) with hero 0's field 30 equal to 3, the
                    // screen shake starts. The vibration fires only on the first frame of the
                    // shake.
                    if (gameObjects[battle_creatureIDs[0]][30] == 3 && battle_jumpCounter <= 2) {
                        if (!battle_shaking) device_vibrate(80, 50);
                        battle_shaking = true;
                    }
                    else battle_shaking = false;
                }
            } else {
                offsetY = 0;
                offsetX = 0;
            }
            width  = gameObjects[battle_creatureIDs[good]][17];
            height = gameObjects[battle_creatureIDs[good]][18];
            anim_drawAnim(gg, battle_creatureIDs[good], -(_p3d_screen_x + offsetX), -(battle_areaHeight - _p3d_screen_y - (height >> 1) + offsetY));
            battle_maxPosY = Math.max(battle_maxPosY, battle_areaHeight - _p3d_screen_y);
            if (battle_state == 1 || battle_state == 3) {
                if (good == creature_selected) battle_drawArrow(gg, _p3d_screen_x + (width >> 1) + 2, battle_areaHeight - _p3d_screen_y - (height >> 1) - 5);
                else if (good == creature_attack && battle_state == 1) {
                    battle_drawFrame(gg, _p3d_screen_x - (width >> 1) - 6, battle_areaHeight - _p3d_screen_y - height - 2, width + 6, height + 4);
                }
                boolean bDrawLifebar = battle_lifebarStatus == 0;
                if (battle_lifebarStatus == 2) {
                    if (creature_defend == good) bDrawLifebar = true;
                    if (creature_defend == -1 && creature_attack >= 2) bDrawLifebar = true;
                }
                if (bDrawLifebar) {
                    battle_drawLifeBar(gg, _p3d_screen_x - 10 - 2, battle_areaHeight - _p3d_screen_y - height - 2, gameObjects[battle_creatureIDs[good]][26], gameObjects[battle_creatureIDs[good]][34]);
                }
            }
        }
        if (creature_attack >= 2 && attack_specialID != -1) {
           height = gameObjects[battle_creatureIDs[creature_attack]][18];
           if (gameObjects[attack_specialID][20] == 1000) {
                attack_specialID = -1;
            } else {
                anim_drawAnim(gg, attack_specialID, -attack_specX, -(battle_areaHeight - attack_specY - (height >> 1)));
            }
        }
        /* objects ends */
        /* numbers */
        int dmg = 0;
        String strVal;
        if (battle_showDamage) {
            // damage_num is read until its first null row. Each row holds the value, the screen x
            // and the height. Positive values are drawn green and negative values red.
            while (damage_num[dmg] != null) {
                strVal = String.valueOf(damage_num[dmg][0]);
                if (damage_num[dmg][0] > 0) font_SetColor(0, 0x00ff00);
                else if (damage_num[dmg][0] < 0) font_SetColor(0, 0xff0000);
                else font_SetColor(0, -1);
                font_DrawText(0, strVal.toCharArray(), 0, strVal.length(), damage_num[dmg][1], battle_areaHeight - damage_num[dmg][2] - 20);
                dmg += 1;
            }
        }
        /* status */
        if (shaken) gg.translate(-gg.getTranslateX(), -gg.getTranslateY());
        if (battle_showStatus) battle_drawStatusLine(gg);
        // Letterbox bars close in from the top and bottom while mapPosX is below the screen
        // height. The visible gap equals mapPosX.
        if (mapPosX < device_screenHeight) {
            gg.setColor(0xff000000);
            gg.fillRect(0, 0, device_screenWidth, (device_screenHeight >> 1) - (mapPosX >> 1));
            gg.fillRect(0, (device_screenHeight >> 1) + (mapPosX >> 1), device_screenWidth, (device_screenHeight >> 1) - (mapPosX >> 1));        }
    }

    public static final void _p3d_init() {
        // The constant is kept at 1 or more so that the projection never uses zero or a negative
        // value on short screens.
        TheCanvas._p3d_constY = Math.max(-108 + device_screenHeight, 1);
        TheCanvas._p3d_constZ = 150;
        TheCanvas._p3d_constZmin1 = TheCanvas._p3d_constZ - 1;
        TheCanvas._p3d_constZmul255 = TheCanvas._p3d_constZ * 255;

        try {
            // Script variable 229 picks the theme when it is set. At -1 the theme is chosen at
            // random.
            if (script_variables[229] != -1) battle_theme = script_variables[229] >= 6;
            else battle_theme = utils_random(2) == 1;
            if (battle_theme) {
                battle_bg = loader_loadImage("/battle_bg.png", -1);
                battle_stoneB = loader_loadImage("/battle_big.png", -1);
                battle_stoneS = loader_loadImage("/battle_small.png", -1);
            } else {
                battle_bg = loader_loadImage("/battle_bg2.png", -1);
                battle_stoneB = loader_loadImage("/battle_stain.png", -1);
                battle_stoneS = battle_stoneB;
            }
            battle_areaHeight = device_screenHeight;
            _p3d_wallStart = 0;
            // One wall slot per 32 pixels, rounded up plus one spare slot. A 240-pixel screen
            // gives (240 + 63) >> 5 = 9 slots.
            _p3d_wall = new int[(device_screenWidth + 63) >> 5];
            for (int i = 0; i < _p3d_wall.length; i++) {
                _p3d_wall[i] = utils_random(5);
                if (_p3d_wall[i] == 4) _p3d_wall[i] = 0x04040404;
                else _p3d_wall[i] += (utils_random(4) << 8) + (utils_random(4) << 16) + (utils_random(4) << 24);
            }
            _p3d_floor = new int[device_screenWidth >> 5];
            for (int i = 0; i < _p3d_floor.length; i++) {
                _p3d_floor[i] = 250 - utils_random(50);
                _p3d_floor[i] += (utils_random(device_screenWidth << 1) << 16);
            }
        } catch (Exception e) { }
        // The camera sits at the screen centre, so the depth layers spread out from the middle.
        _p3d_camera_position_x = device_screenWidth >>> 1;
    }

	// -----------------------------------------------------------------------------------------------------
	// --- MEMBERS -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------
	// *** ANIMATION ***
	public static int anim_spritesCount;
	public static long anim_sprites_usage[];
	public static Image anim_sprites[];
	public static byte anim_spriteTable[][];
	public static byte anim_framesAndTimes[][][][];
	
	// *** BACKBUFFER ***
	public static int BACKBUFFER_FIRST_TILE_IDX;
	
	public static boolean backbuffer_isNew;
	public static Image backbuffer_image;
	public static Graphics backbuffer_imageGr;
	public static Image backbuffer_tiles[];
	public static short backbuffer_tilesLocations[];
	public static byte backbuffer_metatiles[];
	public static byte backbuffer_tilesInfo[];
	public static long backbuffer_parkStatus[];
	public static int backbuffer_tilesInStrip;
	public static int backbuffer_DirtyObjectIDs[];
	public static int backbuffer_DirtyObjectCount;
	public static int backbufferSecX;
	public static int backbufferSecY;
	// world position of the backbuffer
	public static int backbuffer_worldPosX;
	public static int backbuffer_worldPosY;
	// current size
	public static int backbuffer_width;
	public static int backbuffer_height;
	public static int backbuffer_frameSize;
	public static int backbuffer_frameSizeHalf;
	// current scroll copy order
	public static int backbuffer_ScrollCopyOrderX[];
	public static int backbuffer_ScrollCopyOrderY[];
	
	public static byte backbuffer_currentMapData[];
	public static int backbuffer_currentMapDataLength;
	public static int backbuffer_currentMapLevel;
	public static int backbuffer_currentMapPlane;
	public static short backbuffer_currentMapPixelWidth;
	public static short backbuffer_currentMapPixelHeight;
	public static short backbuffer_currentMapTileWidth;
	public static short backbuffer_currentMapTileHeight;
	public static short backbuffer_currentMapTileUsage;
	public static short backbuffer_loadedTilesSignature;
	
	// *** CANVAS ***
	
	// paint() helpers
	
	
	// *** GAME SCREEN/VIEW SIZE AND POS ***
	// depends on current room size and screen real_* values
	public static int effectiveScreenWidthTiles;
	public static int effectiveScreenHeightTiles;
	
	// *** MISC ***
	public static long game_clock_lastTick;
	
	public static short[] gameObjectsVisibleIDs; // IDs
	public static int gameObjectsVisibleCount;
	public static byte[] gameObjectsFlags;
	
	// -----------------------------------------------------------------------------------------------------
	// --- METHODS -----------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------------
	public static final void anim_drawAnim(Graphics g, int obj, int viewX, int viewY) {
		int realX, realY;
		
		short cf[] = custom_getObject(obj);
		
		int anim = cf[7];
		if (anim < 0 || anim >= anim_sprites.length) return;
		int frameNum = cf[11];
		
		// Frames numbered by numbers <0 should be drawn mirrored (inverted).
		boolean isInverted = (frameNum < 0);
		// Mirrored frame -1 maps to frame 0 and -2 to frame 1, so mirrored and plain frames share
		// one table.
		if (isInverted) frameNum = -frameNum - 1; // to keep >= 0
		if (frameNum < 0) frameNum = 0;
		
		Image r_img = anim_sprites[anim];
		// A sprite that is not loaded is fetched here. Only an already-loaded sprite gets its
		// usage tick refreshed at this point.
		if (r_img == null) {
			gtm_loadSprite(anim);
			r_img = anim_sprites[anim];
		} else {
			anim_sprites_usage[anim] = game_clock_lastTick;
		}
		
		// Each frame entry in the sprite table is 8 bytes: x, y, w|xhi, h|yhi, x offset, y offset,
		// user width, user height.
		int r_info_size = 8;
		
		byte info[] = anim_spriteTable[anim];
		
		int frameIdx = frameNum * r_info_size;
		
		// Frame x and y are 9-bit values. Their low 8 bits come from bytes 0 and 1, and bit 8
		// comes from the top bit of bytes 2 and 3. For example bytes 0x10 and 0x85 give x = 16 +
		// 256 = 272 and width = 5.
		int r_frameX = (info[frameIdx] & 0xff) + ((info[frameIdx + 2] & 0x80) << 1);
		int r_frameY = (info[frameIdx + 1] & 0xff) + ((info[frameIdx + 3] & 0x80) << 1);
		int r_frameWidth = info[frameIdx + 2] & 0x7f;
		int r_frameHeight = info[frameIdx + 3] & 0x7f;
		int user_width = info[frameIdx + 6] & 0xff;
		int user_height = info[frameIdx + 7] & 0xff;
		
		realX = cf[4] - (user_width >> 1); // left edge of the object
		realY = cf[5] - (user_height >> 1); // top edge of the object
		realX -= viewX;
		realY -= viewY;
		
		cf[17] = (short) user_width;
		cf[18] = (short) user_height;
		
		// Bytes 4 and 5 are signed offsets added to the frame's top-left.
		realX += info[frameIdx + 4];
		realY += info[frameIdx + 5];
		g.drawRegion(r_img, r_frameX, r_frameY, r_frameWidth, r_frameHeight, isInverted ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, realX,
				realY, Graphics.TOP | Graphics.LEFT);
	}
	
	public static final void anim_loadFramesAndTimes(byte[] data) {
		int idx = 0;
		
		byte[][][][] r_framesAndTimes;
		
		// Data is nested length-prefixed lists: groups, then anims, then directions, each holding
		// a byte string of frame/time pairs. Every count is one unsigned byte, so 0..255.
		int r_group_size = data[idx++] & 255;
		
		r_framesAndTimes = new byte[r_group_size][][][];
		
		for (int g = 0; g < r_group_size; g++) {
			int r_anims_size = data[idx++] & 255;
			r_framesAndTimes[g] = new byte[r_anims_size][][];
			
			for (int a = 0; a < r_anims_size; a++) {
				int r_dir_size = data[idx++] & 255;
				r_framesAndTimes[g][a] = new byte[r_dir_size][];
				
				for (int d = 0; d < r_dir_size; d++) {
					int r_frame_size = data[idx++] & 255;
					r_framesAndTimes[g][a][d] = new byte[r_frame_size];
					System.arraycopy(data, idx, r_framesAndTimes[g][a][d], 0, r_frame_size);
					idx += r_frame_size;
				}
			}
		}
		anim_framesAndTimes = r_framesAndTimes;
		// Per-group sprite tables and caches are resized to the group count. This drops every
		// loaded sprite, so the loaded count starts again at 0.
		anim_spriteTable = new byte[r_group_size][];
		anim_sprites = new Image[r_group_size];
		anim_sprites_usage = new long[r_group_size];
		anim_spritesCount = 0;
	}
	
	public static final void anim_registerSprite(int group, Image img) {
		// keep at most 8 sprites loaded, dropping the least recently used ones
		while (anim_spritesCount >= 8) {
			long oldest = Long.MAX_VALUE;
			int oldest_idx = -1;
			for (int i = anim_sprites_usage.length - 1; i >= 0; i--) {
				if (anim_sprites[i] == null) continue;
				if (oldest > anim_sprites_usage[i]) {
					oldest = anim_sprites_usage[i];
					oldest_idx = i;
				}
			}
			anim_spritesCount--;
			anim_sprites[oldest_idx] = null;
		}
		// The count only rises when the slot was empty, so replacing an image keeps the count
		// steady.
		if (anim_sprites[group] == null) anim_spritesCount++;
		anim_sprites[group] = img;
		anim_sprites_usage[group] = game_clock_lastTick;
	}
	/**
	 * Sets an object field; if its value changes, the object's current animation restarts at its first frame.
	 * 
	 * @param obj
	 *            object id
	 * @param field
	 *            index of the object field to set
	 * @param value
	 *            new value of the field
	 * @param oldValueField
	 *            index of the field that receives the old value, ignored if negative
	 * @param keepOldValue
	 *            if true the old value is stored in oldValueField, otherwise -1
	 */
	public static final void anim_setAnim(int obj, int field, int value, int oldValueField,
				boolean keepOldValue) {
		
		short c[] = custom_getObject(obj);
		
		if (c == null || c.length <= field) return;
		
		if (oldValueField >= 0) {
			if (keepOldValue == true) {
				c[oldValueField] = c[field];
			} else {
				c[oldValueField] = -1;
			}
		}
		// Setting the same value again does not restart the animation.
		if (c[field] != value) {
			c[field] = (short) value;
			int group = c[7];
			int anim = Math.max(c[8], 0);
			int dir = Math.max(c[9], 0);
			if (group >= 0) {
				try {
					c[10] = 0;
					// Restart at entry 0. Frame/time pairs store the time in units of 8 ticks, so
					// a time byte of 5 gives 40. A bad index is silently ignored.
					c[11] = anim_framesAndTimes[group][anim][dir][0];
					c[12] = (short) ((anim_framesAndTimes[group][anim][dir][1] & 0xff) << 3);
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static final boolean anim_setFrame(int obj) {
		short c[] = custom_getObject(obj);
		
		if (c[7] == -1) return false;
		int anim_dir = c[9];
		int anim_n = c[8];
		int anim_group = c[7];
		if (anim_group == -1) return false;
		if (anim_framesAndTimes[anim_group].length <= anim_n) return false;
		byte ftd[][] = anim_framesAndTimes[anim_group][anim_n];
		if (anim_dir >= ftd.length) return false;
		byte ftds[] = ftd[anim_dir];
		// Entry index is frame step times 2, because entries alternate frame number and duration.
		int _fnum = ftds[c[10] <= 0 ? 0 : c[10] << 1];
		int fnum = (_fnum < 0 ? -_fnum - 1 : _fnum);
		
		c[11] = (short) _fnum;
		c[17] = (short) (anim_spriteTable[anim_group][(fnum << 3) + 6] & 0xff);
		c[18] = (short) (anim_spriteTable[anim_group][(fnum << 3) + 7] & 0xff);
		
		return (anim_sprites != null && anim_sprites[anim_group] != null);
	}
	
	public static final void anim_tickAnim(int obj, int deltaT) {
		if (obj < 0) return;
		
		short c[] = custom_getObject(obj);
		
		if (c == null || c.length == 0) return;
		
		// c[12] counts down the time left on the current frame. The frame advances once it goes
		// below zero.
		c[12] -= deltaT;
		if (c[12] < 0) {
			/* next anim frame separator */
			int next_anim_frame = c[10];
			int anim_group = c[7];
			
			if (anim_group < 0) return;
			
			int anim_n = Math.max(c[8], 0);
			if (anim_n >= anim_framesAndTimes[anim_group].length) anim_n = 0;
			int anim_dir = Math.max(c[9], 0);
			if (anim_dir >= anim_framesAndTimes[anim_group][anim_n].length) anim_dir = 0;
			
			// Past the last pair, pending anim, group and direction changes in fields 15, 13 and
			// 14 are applied in that order, each field then cleared to -1. After that the object
			// script in field 16 runs.
			if ((++next_anim_frame) << 1 >= anim_framesAndTimes[anim_group][anim_n][anim_dir].length) {
				/* call new anim, setup new frame, call script etc. */
				int next = 15;
				int pending = c[next];
				if (pending >= 0) {
					anim_setAnim(obj, 7, pending, next, false);
				}
				next = 13;
				pending = c[next];
				if (pending >= 0) {
					anim_setAnim(obj, 8, pending, next, false);
				}
				next = 14;
				pending = c[next];
				if (pending >= 0) {
					anim_setAnim(obj, 9, pending, next, false);
				}
				next_anim_frame = 0;
				anim_group = c[7];
				anim_n = Math.max(c[8], 0);
				if (anim_n >= anim_framesAndTimes[anim_group].length) anim_n = 0;
				anim_dir = Math.max(c[9], 0);
				if (anim_dir >= anim_framesAndTimes[anim_group][anim_n].length) anim_dir = 0;
				next = 16;
				pending = c[next];
				if (pending >= 0) {
					gtm_script_callObject(obj, -1, next, true, -1);
				}
				
			}
			
			c[10] = (short) next_anim_frame;
			// This reads the new sequence chosen above, with its group and direction checked again
			// after the pending changes.
			c[11] = anim_framesAndTimes[anim_group][anim_n][anim_dir][next_anim_frame << 1];
			
			c[12] = (short) ((anim_framesAndTimes[anim_group][anim_n][anim_dir][(next_anim_frame << 1) + 1] & 0xff) << 3);
		}
	}
	
	public static final void backbuffer_RegisterParkedObject(int obj) {
		backbuffer_parkStatus[obj] = -2L;
		gameObjectsFlags[obj] = (byte) (gameObjectsFlags[obj] & (~2));
	}
	
	public static final void backbuffer_UnregisterParkedObject(int obj, int midX, int midY, int width, int height) {
		long status;
		int rectX, rectY, rectRight, rectBottom;
		int bufferRight, bufferBottom, areaX, areaY, areaR, areaB, areaW, areaH, tmp;
		int tileX, tileY, tileW, tileH;
		
		// Odd sizes are rounded up to even so that halving around the midpoint loses no pixel.
		if ((width & 1) == 1) width++;
		if ((height & 1) == 1) height++;
		
		status = backbuffer_parkStatus[obj];
		
		rectX = midX - (width >> 1);
		rectY = midY - (height >> 1);
		
		bufferRight = backbuffer_worldPosX + backbuffer_width;
		bufferBottom = backbuffer_worldPosY + backbuffer_height;
		
		// The rect is clipped to the backbuffer's world area before it is aligned to cells.
		rectRight = rectX + width <= bufferRight ? rectX + width : bufferRight;
		rectBottom = rectY + height <= bufferBottom ? rectY + height : bufferBottom;
		tmp = rectX;
		rectX = tmp >= backbuffer_worldPosX ? tmp : backbuffer_worldPosX;
		tmp = rectY;
		rectY = tmp >= backbuffer_worldPosY ? tmp : backbuffer_worldPosY;
		width = rectRight - rectX;
		height = rectBottom - rectY;
		midX = rectX + (width >> 1);
		midY = rectY + (height >> 1);
		
		// align the area to 16 pixel cells
		areaW = (width + 15) & ~0xf;
		areaH = (height + 15) & ~0xf;
		areaX = rectX & ~0xf;
		areaY = rectY & ~0xf;
		
		// Rounding the width up is not enough when the rect starts mid-cell and spills into one
		// more cell. For example x=20, w=16 covers pixels 20..35, which is cells 1 and 2, so areaW
		// grows from 1 to 2 cells.
		if (rectX > areaX && rectX + width > areaX + areaW) areaW += 16;
		if (rectY > areaY && rectY + height > areaY + areaH) areaH += 16;
		areaX >>= 4;
		areaY >>= 4;
		areaW >>= 4;
		areaH >>= 4;
		
		// -2 set by backbuffer_RegisterParkedObject, or any other negative status, means no area
		// is stored yet. Then the new area replaces it instead of being merged.
		if (status >= 0) {
			// merge with the area stored before
			tileX = (short) ((status & ~0xffffffffffffL) >> 48);
			tileY = (short) ((status & 0xffff00000000L) >> 32);
			tileW = (short) ((status & ~0xffffL) >> 16);
			tileH = (short) (status & 0xffffL);
			
			areaR = areaX + areaW >= tileX + tileW ? areaX + areaW : tileX + tileW;
			areaB = areaY + areaH >= tileY + tileH ? areaY + areaH : tileY + tileH;
			areaX = areaX <= tileX ? areaX : tileX;
			areaY = areaY <= tileY ? areaY : tileY;
			areaW = areaR - areaX;
			areaH = areaB - areaY;
		}
		
		// Packing keeps only the low 16 bits of each tile value. For example x=3, y=2, w=4, h=1
		// gives 0x0003000200040001.
		status = areaX & 0xffff;
		status = status << 16;
		status += (areaY & 0xffff);
		
		status = status << 16;
		status += (areaW & 0xffff);
		status = status << 16;
		status += (areaH & 0xffff);
		
		backbuffer_parkStatus[obj] = status;
		
		// Flag bit 2 marks an object already in the dirty list. This keeps each id in the list
		// once, however many rects touch it.
		if ((gameObjectsFlags[obj] & 2) == 0) {
			gameObjectsFlags[obj] |= 2;
			
			// The dirty list grows by 10 slots when full.
			if (backbuffer_DirtyObjectIDs.length <= backbuffer_DirtyObjectCount) backbuffer_DirtyObjectIDs = (int[]) utils_Realloc(
						backbuffer_DirtyObjectIDs, backbuffer_DirtyObjectCount + 10);
			backbuffer_DirtyObjectIDs[backbuffer_DirtyObjectCount++] = obj;
		}
		
		return;
	}
	
	public static final void backbuffer_adjustToCurrentRoom() {
		// limit the view to the room size
		effectiveScreenWidth = (short) realScreenWidth;
		effectiveScreenHeight = (short) realScreenHeight;
		
		if (effectiveScreenWidth > backbuffer_currentMapPixelWidth) effectiveScreenWidth = backbuffer_currentMapPixelWidth;
		if (effectiveScreenHeight > backbuffer_currentMapPixelHeight) effectiveScreenHeight = backbuffer_currentMapPixelHeight;
		
		effectiveScreenHalfWidth = (short) (effectiveScreenWidth >> 1);
		effectiveScreenHalfHeight = (short) (effectiveScreenHeight >> 1);
		
		effectiveScreenWidthTiles = (short) (effectiveScreenWidth >> 4);
		effectiveScreenHeightTiles = (short) (effectiveScreenHeight >> 4);
	}
	
	public static final void backbuffer_drawRect(int tx, int ty, int tw, int th, int realX, int realY) {
		Graphics r_g = backbuffer_imageGr;
		
		int rectTop;
		int rectLeft;
		int rowPx, colPx;
		
		short tiles[] = backbuffer_tilesLocations;
		int xxx, yyy;
		int tilesIdx;
		int sampleRowIdx;
		
		// fill rect with black
		r_g.setColor(0, 0, 0);
		// Tile coordinates are multiplied by 16 to get pixels.
		r_g.fillRect(realX, realY, tw << 4, th << 4);
		
		for (yyy = ty; yyy < ty + th; yyy++) {
			sampleRowIdx = backbuffer_currentMapTileWidth * yyy + tx;
			rowPx = realY + ((yyy - ty) << 4);
			colPx = realX;
			rectTop = 0;
			if (rectTop > rowPx) rectTop = rowPx;
			for (xxx = tx; xxx < tx + tw; xxx++) {
				rectLeft = 0;
				if (rectLeft > colPx) rectLeft = colPx;
				// map info
				if ((xxx >= 0) && (xxx < backbuffer_currentMapTileWidth) && (yyy >= 0)
							&& (yyy < backbuffer_currentMapTileHeight)) {
					tilesIdx = backbuffer_getTileIdAt(sampleRowIdx, xxx, yyy);
					if (tilesIdx >= 0) {
						int tileLoc = tiles[tilesIdx];
						utils_ClipMaster(r_g, rectLeft, rectTop, backbuffer_width - rectLeft, backbuffer_height - rectTop);
						// Each tile is clipped to its 16x16 cell because it is drawn from a wider
						// strip image.
						utils_ClipAdditive(r_g, colPx, rowPx, 16, 16);
						r_g.drawImage(backbuffer_tiles[tileLoc >>> 8], colPx - (tileLoc & 0xff), rowPx, Graphics.TOP
								| Graphics.LEFT);
					}
				}
				colPx += 16;
				sampleRowIdx++;
			}
		}
		// objects overlapping the redrawn rect are registered as dirty instead of being drawn here
		int rectX = backbuffer_worldPosX + realX;
		int rectY = backbuffer_worldPosY + realY;
		int rectW = tw << 4;
		int rectH = th << 4;
		
		short objectsVisible[] = gameObjectsVisibleIDs;
		int visibleCount = gameObjectsVisibleCount;
		
		short sc[][] = gameObjects;
		short c[];
		
		int obj, objW, objH;
		for (obj = 0; obj < visibleCount; obj++) {
			c = sc[objectsVisible[obj]];
			if (c == null || c.length <= 0 || c[7] == -1) continue;
			
			xxx = c[4];
			yyy = c[5];
			objW = c[17];
			objH = c[18];
			if (!(((rectX + rectW) >= (xxx - (objW >> 1))) && (rectX <= (xxx - (objW >> 1)) + objW)
						&& ((rectY + rectH) >= (yyy - (objH >> 1))) && (rectY <= (yyy - (objH >> 1)) + objH))) continue;
			
			backbuffer_UnregisterParkedObject(objectsVisible[obj], xxx, yyy, objW, objH);
		}
		
		utils_ClipSet(r_g, 0, 0, backbuffer_width, backbuffer_height);
	}
	
	public static final void backbuffer_getScrollCopyOrder(int mode) {
		int nX = 1;
		int nY = nX;
		
		if (mode == 1 || mode == -1) for (int x = 0; x < nX; x++)
			for (int y = 0; y < nY; y++) if (mode < 0)
				backbuffer_ScrollCopyOrderX[x * nY + y] = (x * (backbuffer_width >> 0));
			else
				backbuffer_ScrollCopyOrderX[x * nY + y] = (backbuffer_width) - (x + 1)
							* (backbuffer_width >> 0);
		
		if (mode == 2 || mode == -2) for (int x = 0; x < nX; x++)
			for (int y = 0; y < nY; y++) if (mode < 0)
				backbuffer_ScrollCopyOrderY[x * nY + y] = (y * (backbuffer_height >> 0));
			else
				backbuffer_ScrollCopyOrderY[x * nY + y] = (backbuffer_height) - (y + 1)
							* (backbuffer_height >> 0);
		return;
	}
	
	public static int backbuffer_lastTileCoord;
	public static int backbuffer_lastTileResult;
	
	public static final int backbuffer_getTileIdAt(int sampleLine, int x, int y) {
		// One-entry cache keyed on the sample line. It assumes the same line index always means
		// the same x,y on the current map.
		if (sampleLine == backbuffer_lastTileCoord) return backbuffer_lastTileResult;
		
		if (sampleLine < 0 || sampleLine >= backbuffer_currentMapDataLength << 4) return -1;
		
		if (backbuffer_metatiles == null) backbuffer_loadTiles(backbuffer_currentMapLevel);
		
		backbuffer_lastTileCoord = sampleLine;
		
		// A metatile covers 4x4 tiles. The map byte selects a 16-byte metatile and x&3, y&3 select
		// the tile within it. For example x=6, y=9 gives big tile (1,2) and cell index 1*4+2=6.
		int big_tiles_x = x >> 2;
		int big_tiles_y = y >> 2;
		int small_tiles_x = x & 3;
		int small_tiles_y = y & 3;
		
		sampleLine = big_tiles_y * (backbuffer_currentMapTileWidth >> 2)
					+ big_tiles_x;
		
		sampleLine = sampleLine + BACKBUFFER_FIRST_TILE_IDX;
		
		sampleLine = backbuffer_metatiles[((backbuffer_currentMapData[sampleLine] & 0xff) << 4)
					+ (small_tiles_y << 2) + small_tiles_x];
		
		backbuffer_lastTileResult = sampleLine;
		
		return backbuffer_lastTileResult;
	}
	
	public static final void backbuffer_loadTiles(int level) {
		byte tmpFile[];
		int i, n = 0;
		
		loader_openCompound("/TILES.bin");
		
		tmpFile = null;
		
		// Each level block starts with a tile count byte. Skipping a level moves past its info
		// file and then count+1 further files: the metatiles followed by count tile images.
		// A new tile array holds no image, so no usage bit counts as loaded.
		for (i = 0; i <= level; i++) {
			tmpFile = loader_loadFile("/TILES.bin", n);
			
			if (i < level)
				n += tmpFile[0] + 2;
			else if ((backbuffer_tiles == null) || (backbuffer_tiles.length != tmpFile[0])) {
				backbuffer_tiles = new Image[tmpFile[0]];
				backbuffer_loadedTilesSignature = 0;
			}
		}
		
		backbuffer_tilesInfo = new byte[tmpFile.length - 1];
		System.arraycopy(tmpFile, 1, backbuffer_tilesInfo, 0, backbuffer_tilesInfo.length);
		
		backbuffer_metatiles = loader_loadFile("/TILES.bin", ++n);
		
		// The usage bitmask has one bit per tile image. Only images not already loaded are
		// decoded, and unused ones are released.
		if ((backbuffer_loadedTilesSignature & backbuffer_currentMapTileUsage) != backbuffer_currentMapTileUsage) {
			backbuffer_tilesInStrip = -1;
			
			for (i = 0; i < backbuffer_tiles.length; i++) {
				int bit = 1 << i;
				n++;
				if ((backbuffer_currentMapTileUsage & bit) == 0) {
					backbuffer_tiles[i] = null;
					backbuffer_loadedTilesSignature &= ~bit;
				} else if ((backbuffer_loadedTilesSignature & bit) == 0) {
					byte[] data = loader_loadFile("/TILES.bin", n);
					
					// Tile image 4 on planes 3 to 5 is patched with palette bytes before decoding.
					// The first two bytes of pal.bin give the little-endian offset to copy to.
					if (i == 4 && backbuffer_currentMapPlane >= 3 && backbuffer_currentMapPlane <= 5) {
						byte[] pal = loader_loadFile("/pal.bin", -1);
						if (pal != null) {
							int idx = ((pal[1] & 0xFF) << 8) + (pal[0] & 0xFF);
							System.arraycopy(pal, 4, data, idx, pal.length - 4);
						}
					}
					
					backbuffer_tiles[i] = Image.createImage(data, 0, data.length);
					
					if (backbuffer_tilesInStrip == -1) backbuffer_tilesInStrip = backbuffer_tiles[i].getWidth() >> 4;
					
					backbuffer_loadedTilesSignature |= bit;
				}
				
			}
		}
		
		if (backbuffer_tilesLocations == null) {
			int size = backbuffer_tiles.length * backbuffer_tilesInStrip;
			if (size > 0) {
				backbuffer_tilesLocations = new short[size];
				for (i = 0; i < size; i++)
					backbuffer_tilesLocations[i] = (short) (((i / backbuffer_tilesInStrip) << 8) + ((i % backbuffer_tilesInStrip) << 4));
			}
		}
		
		loader_closeCompound();
	}
	
	public static final void backbuffer_paint(boolean isFrameView) {
		Graphics g = paint_graphics;
		
		// get translateX and translateY
		int realTranslateX = -g.getTranslateX();
		int realTranslateY = -g.getTranslateY();
		
		if (backbuffer_image == null) {
			g.setColor(0xff000000);
			g.fillRect(realTranslateX, realTranslateY, device_screenWidth, device_screenHeight);
		} else {
			if (backbuffer_isNew == true) {
				if (isFrameView == true) {
					// draw frame once
					backbuffer_isNew = false;
					
					// A wide clip lets the frame paint over the whole screen the first time.
					g.setClip(-100, -100, 1000, 1000);
				}
				g.setColor(0xff000000);
				
				g.fillRect(realTranslateX, realTranslateY, device_screenWidth, device_screenHeight);
				backbuffer_paintFrame(g);
			}
			
			if (isFrameView == true) {
				g.setClip(realTranslateX, realTranslateY + backbuffer_frameSizeHalf, device_screenWidth, device_screenHeight
							- backbuffer_frameSize);
			}
			
			// The 16 px offset allows for a one-tile border around the backbuffer.
			g.drawImage(backbuffer_image, backbufferSecX - screenViewCurrentX - 16, backbufferSecY
						- screenViewCurrentY - 16, Graphics.LEFT | Graphics.TOP);
		}
	}


    public static TheMidlet game_midlet;
    public static int[] BS_POS_ENEMY_SINGLE;
    public static int[] BS_POS_FRIEND_SINGLE;
    public static String battle_statusLine;
    public static byte[][] battle_attack;
    public static int backbuffer_scrollMillis;
    public static int backbuffer_scrollStep;
    public static boolean backbuffer_scrollContinuous;
    public static boolean backbuffer_scrollDisabled;
    public static Image backbuffer_imageCopy;
    public static Graphics backbuffer_imageCopyGr;
    public static boolean backbuffer_copyExists;
    public static int backbuffer_shiftX;
    public static int backbuffer_shiftY;
    public static int realScreenWidthTiles;
    public static int realScreenHeightTiles;

    public static final void backbuffer_paintFrame(Graphics g) {
        int[] clipInfo = utils_ClipSave(g);
        int g_translateX = g.getTranslateX();
        int g_translateY = g.getTranslateY();
        g.setClip(-g_translateX, -g_translateY, device_screenWidth, device_screenHeight);
        g.setColor(-16777216);
        // Black bars of frameSizeHalf pixels cover the top and bottom edges; the clip is set to
        // the full device area in untranslated coordinates first, then restored.
        g.fillRect(-g_translateX, -g_translateY, device_screenWidth, backbuffer_frameSizeHalf);
        g.fillRect(-g_translateX, -g_translateY + device_screenHeight - backbuffer_frameSizeHalf, device_screenWidth, backbuffer_frameSizeHalf);
        utils_ClipRestore(g, clipInfo);
    }

    public static final void backbuffer_tick(int millis) {
        boolean forceRepaintAll = false;
        int screenStartX = backbuffer_worldPosX;
        int screenStartY = backbuffer_worldPosY;
        Graphics g = backbuffer_imageGr;
        Graphics gC = backbuffer_imageCopyGr;
        // Tiles are reloaded when either tile array is missing or when some bit of the current
        // map's tile usage is not in the loaded signature, e.g. usage 0x06 with signature 0x02
        // forces a reload.
        boolean tilesNeedReload = backbuffer_tiles == null ||
                backbuffer_metatiles == null ||
                (backbuffer_loadedTilesSignature & backbuffer_currentMapTileUsage) != (backbuffer_currentMapTileUsage);
        boolean createNew = backbuffer_image == null;
        // The copy image only counts as missing when a copy is in use, so a null copy without a
        // copy in use never forces a rebuild.
        if (backbuffer_copyExists) {
            createNew |= backbuffer_imageCopy == null;
        }
        if (createNew || backbuffer_dirty || tilesNeedReload) {
            if (tilesNeedReload) {
                backbuffer_loadTiles(backbuffer_currentMapLevel);
            }
            backbuffer_isNew = true;
            if (createNew) {
                // All image and Graphics references are dropped and the collector is run before
                // allocating, so old and new buffers need not fit in memory at once.
                backbuffer_image = null;
                backbuffer_imageGr = null;
                backbuffer_imageCopy = null;
                backbuffer_imageCopyGr = null;
                utils_Gc();
                utils_Gc();
                // The buffer is one 16-pixel tile larger than the screen on each side (32 in
                // total), which leaves room to draw the row or column that scrolls in next.
                backbuffer_image = Image.createImage(realScreenWidth + 32, realScreenHeight + 32);
                g = backbuffer_imageGr = backbuffer_image.getGraphics();
                backbuffer_width = backbuffer_image.getWidth();
                backbuffer_height = backbuffer_image.getHeight();
                if (backbuffer_copyExists) {
                    backbuffer_imageCopy = Image.createImage(backbuffer_width >> 0, backbuffer_height >> 0);
                    gC = backbuffer_imageCopyGr = backbuffer_imageCopy.getGraphics();
                    backbuffer_ScrollCopyOrderX = new int[1];
                    backbuffer_ScrollCopyOrderY = new int[backbuffer_ScrollCopyOrderX.length];
                }
            }
            g.setColor(0);
            g.setClip(0, 0, backbuffer_width, backbuffer_height);
            g.fillRect(0, 0, backbuffer_width, backbuffer_height);
            backbuffer_dirty = false;
            // Masking with -16 rounds down to a multiple of 16, e.g. 37 becomes 32, so the buffer
            // stays aligned to whole tiles.
            backbufferSecX = screenViewCurrentX & -16;
            backbufferSecY = screenViewCurrentY & -16;
            // When the map is narrower than the buffer it is centred, e.g. buffer 272 and map 160
            // give (272-160)>>1 = 56, then 16 is taken off for the border tile; a shift of 16 or
            // less becomes 0.
            backbuffer_shiftX = Math.max(0, backbuffer_width - backbuffer_currentMapPixelWidth >> 1);
            backbuffer_shiftY = Math.max(0, backbuffer_height - backbuffer_currentMapPixelHeight >> 1);
            if (backbuffer_shiftX > 16) {
                backbuffer_shiftX -= 16;
            } else {
                backbuffer_shiftX = 0;
            }
            if (backbuffer_shiftY > 16) {
                backbuffer_shiftY -= 16;
            } else {
                backbuffer_shiftY = 0;
            }
            // With no centring shift, a buffer more than 32 pixels wider than the device gets a
            // negative shift of half the excess, so the spare width is split across both sides.
            if ((backbuffer_shiftX == 0) & (backbuffer_width - device_screenWidth > 32)) {
                backbuffer_shiftX = -(backbuffer_width - device_screenWidth - 32) >> 1;
            }
            if ((backbuffer_shiftY == 0) & (backbuffer_height - device_screenHeight > 32)) {
                backbuffer_shiftY = -(backbuffer_height - device_screenHeight - 32) >> 1;
            }
            // -1 starts drawing one tile before the origin, matching the border tile; for maps
            // larger than the screen the start follows the view instead.
            int x = -1;
            int y = -1;
            gameObjects_visibilityCacheRefresh(false);
            long stopWatch = System.currentTimeMillis();
            backbuffer_drawRect(
                    (backbuffer_currentMapTileWidth > realScreenWidthTiles) ? (screenViewCurrentX >> 4) - 1 : x,
                    (backbuffer_currentMapTileHeight > realScreenHeightTiles) ? (screenViewCurrentY >> 4) - 1 : y,
                    realScreenWidthTiles + 2,
                    realScreenHeightTiles + 2,
                    0, 0);
            Thread.yield();
            stopWatch = System.currentTimeMillis() - stopWatch;
            // Only a full rebuild with millis -1 times the redraw: under 100 ms turns on
            // continuous scrolling and over 150 ms turns scrolling off.
            if (millis == -1) {
                backbuffer_scrollContinuous = stopWatch < 100;
                backbuffer_scrollDisabled = stopWatch > 150;
            }
            if (backbuffer_copyExists) {
                gC.drawImage(backbuffer_image, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The buffer's world origin is always one tile up and left of the aligned view, matching
        // the 16-pixel border.
        backbuffer_worldPosX = backbufferSecX - 16;
        backbuffer_worldPosY = backbufferSecY - 16;
        if (millis != -1) {
            int xTmp;
            int yTmp;
            long stopWatch = System.currentTimeMillis();
            // The elapsed time counts at most 50 ms per tick, so one long frame cannot build a
            // large scroll backlog.
            backbuffer_scrollMillis -= Math.min(millis, 50);
            int scrollStepTmp = backbuffer_scrollStep;
            xTmp = screenViewNextX - screenViewCurrentX;
            if (xTmp < 0) {
                xTmp = -xTmp;
            }
            yTmp = screenViewNextY - screenViewCurrentY;
            if (yTmp < 0) {
                yTmp = -yTmp;
            }
            // A jump longer than a screen in either axis sets the step budget to 24 and banks 240
            // ms of scroll time, so the view catches up quickly.
            if ((xTmp > device_screenWidth) | (yTmp > device_screenHeight)) {
                scrollStepTmp = 24;
                backbuffer_scrollMillis = -(10 * scrollStepTmp);
            }
            while (true) {
                int step;
                if (backbuffer_scrollMillis < 0) {
                    // The step budget drops by one each pass, so at most the starting step count
                    // of 2-pixel moves happen per tick, each costing 10 ms of banked time.
                    step = scrollStepTmp--;
                } else {
                    step = 0;
                }
                if (step <= 0) {
                    break;
                }
                backbuffer_scrollMillis += 10;
                if ((screenViewCurrentX == screenViewNextX) & (screenViewCurrentY == screenViewNextY)) {
                    // Reaching the target leaves scroll time at 10, so no backlog carries into the
                    // next move.
                    backbuffer_scrollMillis = 10;
                    break;
                }
                if (screenViewCurrentX < screenViewNextX) {
                    // Each move is 2 pixels, then is pulled back so the view never goes past its
                    // target.
                    screenViewCurrentX += 2;
                    while (screenViewCurrentX > screenViewNextX) {
                        screenViewCurrentX--;
                    }
                } else {
                    if (screenViewCurrentX > screenViewNextX) {
                        screenViewCurrentX -= 2;
                        while (screenViewCurrentX < screenViewNextX) {
                            screenViewCurrentX++;
                        }
                    }
                }
                if (screenViewCurrentY < screenViewNextY) {
                    screenViewCurrentY += 2;
                    while (screenViewCurrentY > screenViewNextY) {
                        screenViewCurrentY--;
                    }
                } else {
                    if (screenViewCurrentY > screenViewNextY) {
                        screenViewCurrentY -= 2;
                        while (screenViewCurrentY < screenViewNextY) {
                            screenViewCurrentY++;
                        }
                    }
                }
            }
            // Differences are in whole tiles because both sides are rounded down to multiples of
            // 16; a nonzero value means the buffer contents must shift.
            int sxDiff = backbufferSecX - (screenViewCurrentX & -16);
            int syDiff = backbufferSecY - (screenViewCurrentY & -16);
            if ((sxDiff != 0) || (syDiff != 0)) {
                // With a copy in use the two images swap roles and the old one is drawn offset
                // into the new one, keeping translation the same; otherwise the image is shifted
                // in place with copyArea.
                if (backbuffer_copyExists) {
                    Image tmp = backbuffer_image;
                    Graphics gTmp = backbuffer_imageGr;
                    backbuffer_image = backbuffer_imageCopy;
                    g = backbuffer_imageGr = backbuffer_imageCopyGr;
                    backbuffer_imageCopy = tmp;
                    backbuffer_imageCopyGr = gTmp;
                    gC = gTmp;
                    utils_ClipSet(g, 0, 0, backbuffer_width, backbuffer_height);
                    g.translate(gC.getTranslateX() - g.getTranslateX(), gC.getTranslateY() - g.getTranslateY());
                    g.drawImage(backbuffer_imageCopy,
                            (sxDiff - g.getTranslateX()),
                            (syDiff - g.getTranslateY()),
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    backbuffer_imageGr.copyArea(0, 0, backbuffer_width, backbuffer_height, (sxDiff - backbuffer_imageGr.getTranslateX()), (syDiff - backbuffer_imageGr.getTranslateY()), Graphics.TOP | Graphics.LEFT);
                }
                int screenSqrX = (screenViewCurrentX >> 4) - 1;
                int screenSqrY = (screenViewCurrentY >> 4) - 1;
                int screenModX = screenViewCurrentX & 15;
                int screenModY = screenViewCurrentY & 15;
                int sqrW = realScreenWidthTiles + 2;
                // Any part-tile offset in the view adds one more column or row, so the edge that
                // is partly visible is also drawn.
                if (screenModX > 0) {
                    sqrW++;
                }
                int sqrH = realScreenHeightTiles + 2;
                if (screenModY > 0) {
                    sqrH++;
                }
                int backX = 0;
                int backY = 0;
                backbufferSecX = screenViewCurrentX & -16;
                backbufferSecY = screenViewCurrentY & -16;
                backbuffer_worldPosX = backbufferSecX - 16;
                backbuffer_worldPosY = backbufferSecY - 16;
                if (syDiff != 0) {
                    // The row count rounds up, e.g. a 20-pixel change needs (20+15)>>4 = 2 rows; a
                    // negative change draws the new rows at the bottom edge of the buffer.
                    xTmp = (syDiff < 0 ? -syDiff : syDiff) + 16 - 1 >> 4;
                    if (syDiff < 0) {
                        screenSqrY = ((backbufferSecY + effectiveScreenHeight + syDiff) + 16) >> 4;
                        backY = backbuffer_height + syDiff;
                    } else {
                        screenSqrY = (screenViewCurrentY - 16) >> 4;
                    }
                    backbuffer_drawRect(screenSqrX + 0, screenSqrY, sqrW, xTmp, backX, backY);
                    forceRepaintAll = true;
                }

                if (sxDiff != 0) {
                    // The same rounding gives the column count; this pass uses the full height
                    // sqrH so the corner left by a diagonal scroll is also filled.
                    xTmp = (sxDiff < 0 ? -sxDiff : sxDiff) + 16 - 1 >> 4;
                    screenSqrY = (screenViewCurrentY >> 4) - 1;
                    backY = 0;
                    if (sxDiff < 0) {
                        backX = backbuffer_width + sxDiff;
                        screenSqrX = ((backbufferSecX + effectiveScreenWidth + sxDiff) + 16) >> 4;
                    } else {
                        backX = 0;
                        screenSqrX = (screenViewCurrentX - 16) >> 4;
                    }
                    backbuffer_drawRect(screenSqrX, screenSqrY, xTmp, sqrH, backX, backY);
                    forceRepaintAll = true;
                }
            }
            // Subtracting the end time from the start leaves a negative value, so it is negated to
            // get the elapsed time.
            stopWatch -= System.currentTimeMillis();
            int elapsedTime = (int) (-stopWatch);
            if (elapsedTime > 30) {
                // Slow frames raise the step budget, e.g. 65 ms gives 4 + (3<<1) = 10 steps, so
                // scrolling keeps its speed when frames are slow.
                backbuffer_scrollStep = 4 + ((elapsedTime + (30 - 1)) / 30 << 1);
            }
        }
        int[] backbuffer_DirtyObjectIDs_TMP = backbuffer_DirtyObjectIDs;
        int objectID;
        int tileX;
        int tileY;
        int w;
        int h;
        long xywh;
        short[] gameObjectsVisibleIDs_TMP = gameObjectsVisibleIDs;
        int gameObjectsVisibleCount_TMP = gameObjectsVisibleCount;
        long[] backbuffer_parkStatus_TMP = backbuffer_parkStatus;
        for (int i = 0; i < backbuffer_DirtyObjectCount; i++) {
            objectID = backbuffer_DirtyObjectIDs_TMP[i];
            if (objectID >= 0) {
                xywh = backbuffer_parkStatus_TMP[objectID];
                // The entry is reset to -1 as soon as it is read, so the old parked area is
                // redrawn once and a later pass sees no leftover rectangle for this object.
                backbuffer_parkStatus_TMP[objectID] = -1;
                // parked area is packed as four 16-bit fields: x, y, width, height (in tiles)
                tileX = (short) ((xywh & ((long) 65535 << 48)) >> 48);
                tileY = (short) ((xywh & ((long) 65535 << 32)) >> 32);
                w = (short) ((xywh & ((long) 65535 << 16)) >> 16);
                h = (short) ((xywh) & 65535);
                backbuffer_drawRect(tileX, tileY, w, h, (tileX << 4) - backbuffer_worldPosX, (tileY << 4) - backbuffer_worldPosY);
                backbuffer_DirtyObjectIDs_TMP[i] = -1;
            }
        }
        backbuffer_DirtyObjectCount = 0;
        for (int i = 0; i < gameObjectsVisibleCount_TMP; i++) {
            objectID = gameObjectsVisibleIDs_TMP[i];
            // An object is redrawn when its park status is anything but -2, when a scroll forced a
            // full repaint, or when flag bits 1 and 2 are both set; otherwise its parked image is
            // left in place.
            if ((backbuffer_parkStatus_TMP[objectID] != -2) || (forceRepaintAll) || ((((gameObjectsFlags[objectID] & 2) != 0) && ((gameObjectsFlags[objectID] & 1) != 0)))) {
                anim_drawAnim(backbuffer_imageGr, objectID, backbuffer_worldPosX, backbuffer_worldPosY);
                backbuffer_RegisterParkedObject(objectID);
            }
        }
    }

    public static final void battle_appendStatusLine(int text_id, boolean needBlank) {
        if (battle_statusLine == null) {
            battle_statusLine = "";
        }
        if (text_id <= 0) {
            // A text id of -32768 appends the MIDlet-Version property, other ids of zero or below
            // append their negated value as a number, and positive ids append the text for that
            // id.
            if (text_id == -32768) {
                battle_statusLine = new StringBuffer().append(battle_statusLine).append(game_midlet.getAppProperty("MIDlet-Version")).toString();
            } else {
                battle_statusLine = new StringBuffer().append(battle_statusLine).append(String.valueOf(-text_id)).toString();
            }
        } else {
            battle_statusLine = new StringBuffer().append(battle_statusLine).append(String.valueOf(stringer_getText(text_id))).toString();
        }
        if (needBlank) {
            battle_statusLine = new StringBuffer().append(battle_statusLine).append(" ").toString();
        }
    }

    public static final void battle_attackFinish(int damage) {
        battle_lifebarStatus = 1;
        battle_showDamage = damage != 0;
        if (damage != 0) {
            // The damage animation keeps stepping until damage_num[0][5] goes negative, with each
            // frame padded to about 50 ms when it took under 40 ms.
            while (damage_num[0][5] >= 0) {
                long lStart = System.currentTimeMillis();
                battle_stepDamage();
                paintForce();
                long lEnd = System.currentTimeMillis();
                if ((lEnd - lStart) < 40L) {
                    utils_sleep((int) (50L - lEnd + lStart));
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            damage_num[i] = null;
        }
        boolean removed = false;
        // A defender of -1 is a hit on a whole side: side-0/1 attackers hit slots 2-5, unless the
        // attack id is 36, and the others hit slots 0-1.
        if (creature_defend == -1) {
            int multitgt;
            if ((creature_attack < 2) && (battle_attackID != 36)) {
                for (multitgt = 2; multitgt < 6; multitgt++) {
                    if (battle_creatureIDs[multitgt] != -1) {
                        removed |= battle_removeDead(multitgt);
                    }
                }
            } else {
                for (multitgt = 0; multitgt < 2; multitgt++) {
                    if (battle_creatureIDs[multitgt] != -1) {
                        removed |= battle_removeDead(multitgt);
                    }
                }
            }
        } else {
            removed |= battle_removeDead(creature_defend);
        }
        // The death sequence plays only when something was removed from slots 2 and up, either
        // directly or by a side-0/1 attacker's area attack, and runs for 41 frames.
        if ((removed) && (((creature_defend >= 2)) || ((creature_attack < 2) && (creature_defend == -1)))) {
            battle_deathClock = 0;
            sound_PlayMusic(1);
            while (battle_deathClock <= 9 * 4 + 4) {
                long lStart = System.currentTimeMillis();
                paintForce();
                battle_deathClock++;
                long lEnd = System.currentTimeMillis();
                if ((lEnd - lStart) < 40L) {
                    utils_sleep((int) (50L - lEnd + lStart));
                }
            }
        }
        battle_state = 1;
        script_setVariable(225, 1, false);
        battle_lifebarStatus = 0;
        battle_showStatus = false;
    }

    public static final short battle_attackGetValue(int obj, int item) {
        if ((battle_attack[obj] != null) && (battle_attack[obj].length > item)) {
            // Item 10 is read as unsigned 0-255; other items keep their sign. A missing or too
            // short attack entry returns -1.
            if (item == 10) {
                return (short) (battle_attack[obj][item] & 0xff);
            }
            return battle_attack[obj][item];
        }
        return -1;
    }

    public static final void battle_attackReturn(int damage) {
        int cbtShift = 4;
        int targetX;
        int targetZ;
        int[] startPos = battle_getScrPos(creature_attack);
        int[] targetPos = battle_getScrPos(creature_defend);
        battle_showDamage = damage != 0;
        // The jump lands 40 pixels in front of the target; odd-numbered slots get another quarter
        // of that, 10 pixels.
        int jumpLengthX = 16 * 2 + 8;
        if (creature_defend == -1) {
            targetX = (creature_attack < 2) ? BS_POS_ENEMY_SINGLE[0] + jumpLengthX : BS_POS_FRIEND_SINGLE[0] - jumpLengthX;
            targetZ = (creature_attack < 2) ? BS_POS_ENEMY_SINGLE[1] : BS_POS_FRIEND_SINGLE[1];
        } else {
            targetX = targetPos[0] + ((creature_defend < 2) ? -jumpLengthX : jumpLengthX);
            if ((creature_defend & 1) == 1) {
                targetX += (creature_defend < 2) ? -jumpLengthX >> 2 : jumpLengthX >> 2;
            }
            targetZ = targetPos[1];
        }
        // The path is split into 16 steps; the rounding remainder is spent one pixel per frame,
        // and each delta is negated so the walk runs from target back to start.
        int deltaX = (targetX - startPos[0]) >> cbtShift;
        int deltaZ = (targetZ - startPos[1]) >> cbtShift;
        if (deltaX == 0) {
            deltaX = (targetX > startPos[0]) ? 1 : -1;
        }
        int remainZ = targetZ - startPos[1] - (deltaZ << cbtShift);
        int remainX = targetX - startPos[0] - (deltaX << cbtShift);
        deltaX *= -1;
        deltaZ *= -1;
        int counter = (1 << cbtShift) - 1;
        while (true) {
            // The loop stops when X reaches the start or after 16 frames, and the position is then
            // set exactly to the start.
            if ((deltaX < 0) && (battle_posX <= startPos[0])) {
                break;
            }
            if ((deltaX > 0) && (battle_posX >= startPos[0])) {
                break;
            }
            long lStart = System.currentTimeMillis();
            battle_posX += deltaX;
            // The extra Z term rises and then falls as the counter counts down, giving the jump
            // its arc.
            battle_posZ += deltaZ + ((counter > (1 << (cbtShift - 1)) - 1) ? -((counter - (1 << (cbtShift - 2))) >> 2) : (counter + (1 << (cbtShift - 2))) >> 2);
            if (remainX != 0) {
                battle_posX += (remainX > 0) ? -1 : 1;
                remainX += (remainX > 0) ? -1 : 1;
            }
            if (remainZ != 0) {
                battle_posZ += (remainZ > 0) ? -1 : 1;
                remainZ += (remainZ > 0) ? -1 : 1;
            }
            paintForce();
            if (--counter < 0) {
                break;
            }
            anim_tickAnim(battle_creatureIDs[creature_attack], 50);
            long lEnd = System.currentTimeMillis();
            if ((lEnd - lStart) < 40L) {
                utils_sleep((int) (50L - lEnd + lStart));
            }
            battle_stepDamage();
            Thread.yield();
        }
        battle_posX = startPos[0];
        battle_posZ = startPos[1];
        paintForce();
    }

    public static final void battle_attackSetValue(int obj, int item, short newval) {
        if (battle_attack[obj] != null) {
            battle_attack[obj][item] = (byte) newval;
        }
    }

    public static int[][] BATTLE_SCR_POS;
    public static boolean battle_dargisState;
    public static boolean battle_enemyAlone;
    public static int battle_maxTxtHeight;
    public static int battle_moveLayersCallCount;
    public static long battle_moveLayersCallFirst;
    public static int battle_oldState;
    public static Random battle_random;
    public static int battle_result;
    public static int battle_stateNew;
    public static int battle_introReturnX;
    public static int battle_waitCounter;
    public static short[][] exp_levels;
    public static char[] font_txtChars2;
    public static int[] font_txtSplit2;
                                    // nested game objects; first index is object ID, second is internal variable
    public static long game_clock_timePlayed;
    public static long game_clock_timePlayedThisGame;
    public static boolean game_pauseLaterFlag;
    public static volatile int game_state;
    public static int game_stateNew;
    public static boolean gtm_gameStarted;
    public static int keyCodeLast;
    public static int mapPosY;
    public static Image menu_arrow;
    public static int paint_icon;
                                 // variables for the script engine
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
        game_clock_timePlayedThisGame += millis;
        game_clock_timePlayed += millis;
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
        gg.drawRegion(menu_arrow, 0, 0, menu_arrow.getWidth(), menu_arrow.getHeight(), Sprite.TRANS_MIRROR, x1, y1, Graphics.TOP | Graphics.LEFT);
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

    public static final void battle_finish(int result) {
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
        if (result < 4) {
            if (script_variables[229] != -1) {
                gtm_doSplashEffect(5, 5);
            }
            long now = System.currentTimeMillis();
            int millis = (int) (now - game_clock_lastTick);
            game_clock_timePlayedThisGame += millis;
            game_clock_timePlayed += millis;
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
        return (int) (randomIntAsLong * scale >> 32);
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
            int attackCount = arrayData[idx++] & 0xff;
            battle_attack = new byte[attackCount][];
            for (int attack = 0; attack < attackCount; attack++) {
                int attackLength = arrayData[idx++] & 0xff;
                battle_attack[attack] = new byte[attackLength];
                System.arraycopy(arrayData, idx, battle_attack[attack], 0, attackLength);
                idx += attackLength;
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
            battle_introReturnX = 0;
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
            battle_shaking = false;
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
            int slotProduct = 1;
            for (int i = 2; i < 6; i++) {
                if (battle_creatureIDs[i] != -1) {
                    slotProduct *= i;
                }
            }
            // With no enemies the product stays 1 and is returned as the target. Callers have to
            // make sure at least one enemy exists.
            if (slotProduct < 6) {
                return slotProduct;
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


	public static int game_GaugeValue;
	public static boolean game_paused;
	public static int game_stateOld = -1;
	public static int[] gtm_iconHeights;
	public static int[] gtm_iconWidths;
	public static Image[] gtm_icons;
	public static int menu_height;
	public static int menu_oldState;
	public static int menu_posYAnimationDelta;
	public static int menu_posYAnimationDeltaSaved;
	public static int menu_waitForKey;
	public static int menu_waitForKeyTimer;
	public static volatile boolean script_paused;

	/* GAME STATE MACHINE AND BATTLE PROCESSES */

	
	public static boolean battle_arrive = false;
	public static boolean battle_showStatus = false;
	
	  // barra de vida, 0=oculta 1=intro
	public static int attack_specX = 0, attack_specY = 0;
	
	
	public static final void battle_showCreatureInfo(int slot) {
		if ( slot == -1 ) {
			slot = battle_subState + 2;
		}
		// A slot of -1 means the creature currently being introduced. The slot is offset by
		// 2 because battle_subState counts enemy slots starting from 2.
		short[] currentCreature = gameObjects[battle_creatureIDs[slot]];
		battle_setStatusLine(String.valueOf(stringer_getText(currentCreature[6])) + "|" + String.valueOf(stringer_getText(87)) + " " + currentCreature[32]);
		battle_showStatusLine();
	}

	public static final void battle_showStatusLine() {
		battle_showStatus = true;
		// The status line is consumed here: its characters move into the wrap buffer and the
		// string is cleared. A second call without a new battle_setStatusLine would wrap an empty
		// text.
		font_txtChars2 = battle_statusLine.toCharArray();
		battle_statusLine = "";
		font_txtSplit2 = font_getWrapMarks(font_txtChars2, (char)0, device_screenWidth - 10, TheCanvas.battle_maxTxtHeight, 0, 2, true);
	}

	public static final void battle_spawnRommelPup(int pos1, int pos2) {
		int[] position = {pos1, pos2};
		for (int i = 0; i < position.length; i++) {
			if (position[i] != -1) {
				// Only positions other than -1 get a creature. The pup's stats depend on whether
				// script variable 216 is zero, which gives the weaker set in the first branch.
				battle_creatureIDs[position[i]] = gameObjectCreate( 276, -2, 0, 0);      

				gameObjectSetValue(battle_creatureIDs[position[i]], 33, position[i] );
				if ( 0 == script_variables[216] ) {
					gameObjectSetValue(battle_creatureIDs[position[i]], 32, 4);
					gameObjectSetValue(battle_creatureIDs[position[i]], 24, 30);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 25, 30);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 26, 60);
					gameObjectSetValue(battle_creatureIDs[position[i]], 34, 60);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 22, 100); 				
				} else {
					gameObjectSetValue(battle_creatureIDs[position[i]], 32, 8);
					gameObjectSetValue(battle_creatureIDs[position[i]], 24, 25);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 25, 25);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 26, 80);
					gameObjectSetValue(battle_creatureIDs[position[i]], 34, 80);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 22, 200); 				
				}
			}
		}
		attack_specX = 120;
		// Both spawn slots are packed into one int, pos1 in the high byte and pos2 in the low
		// byte. For example pos1=1, pos2=-1 gives (1<<8)|0xff = 0x1FF, so -1 survives only as 0xff
		// in the low byte.
		attack_specY = (pos1 << 8) | (pos2 & 0xff);
		battle_arrive = true;
		battle_lifebarStatus = 1;
		// The arrival effect runs synchronously: attack_specX goes 120, 108, ... 0, then -12 ends
		// the loop. That is 11 frames about 50 ms apart, so the caller blocks for roughly half a
		// second.
		while (attack_specX >= 0) {
			paintForce();
			attack_specX -= 12;
			utils_sleep( 50 );
		}
		battle_arrive = false;
		battle_lifebarStatus = 0;
		attack_specX = 0;
	}
   
	/**
	 * Advances up to six floating damage numbers by one frame. Index 3 is a remaining horizontal
	 * drift that moves x by 2 per frame toward zero. Index 4 is a vertical speed that grows by 2
	 * each frame until 12. Index 5 drops by 50 each frame.
	 */
	public static final void battle_stepDamage() {
		for (int i=0; i<6; i++) {
			if (damage_num[i] != null) {
				if (damage_num[i][3] > 0){
					damage_num[i][1] += 2;
					damage_num[i][3]--;
				} 
				else if (damage_num[i][3] < 0){
					damage_num[i][1] -= 2;
					damage_num[i][3]++;
				}
				if (damage_num[i][4] < 12){
					damage_num[i][2] -= damage_num[i][4];
					damage_num[i][4] += 2;
				}
				damage_num[i][5] -= 50;
			}
		}
	}
  
  
	public static final void battle_stepIntro() {
		long lEnd;
		boolean canWait = true;
		battle_stateNew = -1;    
		// The play clocks are advanced here because this loop runs in place of the normal game
		// tick during the battle intro.
		int currMillis = (int) (System.currentTimeMillis() - game_clock_lastTick);
		game_clock_timePlayedThisGame += currMillis;
		game_clock_timePlayed += currMillis;
		game_clock_lastTick = System.currentTimeMillis();
		int cbtStep = 4;
		if ( battle_subState < 4 ) {
			if ( intro_baddieOffset <= 0 ) {
				int[] scrPos;
				battle_subState++;
				// Empty enemy slots (-1) are skipped, so only existing creatures get an intro.
				while ( battle_subState < 4 && ((battle_creatureIDs[battle_subState+2]) == -1) ) {
					battle_subState++;
				}
				if ( battle_subState == 4 ) {
					// Once all four slots are done, battle_subState is moved to the first existing
					// enemy slot and then offset by 16. A value above 8 marks the 1000 ms pause
					// phase, and subtracting 16 afterwards restores the slot index. If every slot
					// is -1, this loop runs past the array.
					while ( ((battle_creatureIDs[(battle_subState-4)+2]) == -1) ) {
						battle_subState++;
					}
					battle_subState += 16;
					battle_waitCounter = 1000;
					// battle_introReturnX holds the map X position that the camera scrolls back to
					// after the pause.
					battle_introReturnX = mapPosX;
				} else {
					scrPos = battle_getScrPos(battle_subState + 2);
					_p3d_compute_coord(scrPos[0] - 1000, scrPos[1]);
					intro_baddieOffset = _p3d_screen_x + 30;
					battle_showCreatureInfo(battle_subState+2);
				}
			} else {
				intro_baddieOffset -= cbtStep;
			}
		} else {
			if ( battle_subState > 8 ) {
				battle_waitCounter -= currMillis;
				if (battle_waitCounter <= 0) {
					battle_subState -= 16;
				}
			} else {
				int distance = battle_introReturnX;
				distance -= mapPosX;
				if (distance != 0) {
					// The camera scrolls by at most 4 per frame, and the last step uses the exact
					// remainder so it lands on the target. Reaching zero switches the battle to
					// state 1.
					if (Math.abs(distance)>cbtStep) {
						battle_moveLayers((distance > 0) ? cbtStep : -cbtStep, 0);                
					} else {
						battle_moveLayers(distance, 0);
					}
				} else {
					battle_subState = 0;
					battle_stateNew = 1;
				}
			}
		}
		battle_stepSelectionColor();
		if ( battle_stateNew >= 0 ) {
			battle_state = battle_stateNew;
			script_setVariable(225, battle_state, false);
			battle_stateNew = -1;    
		}
		paintForce();
		if ( canWait ) {
			lEnd = System.currentTimeMillis();
		    // Frames are paced to about 50 ms, but the sleep only happens when less than 40 ms
		    // have already passed since the tick.
		    if (lEnd - game_clock_lastTick < 40) {
		    	utils_sleep((int)(50 - lEnd + game_clock_lastTick));
		    }
		}
		if (Runtime.getRuntime().freeMemory() < 10000) {			
			utils_Gc();
		}
	}
  
	public static final void battle_stepSelectionColor() {
		// The top byte acts as a direction flag for a pulsing gray. Each step adds or subtracts
		// 0x101010 per channel. Setting the flag bit (+0x1000000) at 0x0F0F0F makes it brighten,
		// and clearing it at 0x1FFFFFF makes it darken.
		if ( (selection_color & 0xFF000000) != 0 ) {
			if ( selection_color == 33554431 ) {
				selection_color -= 16777216;
			} else {
				selection_color += 1052688;
			}
		} else {
			if ( selection_color == 986895 ) {
				selection_color += 16777216;
			} else {
				selection_color -= 1052688;
			}
		}
	}
	  
  
    // espera una tecla de confirmacion y pasa las paginas del texto de estado
	public static final void battle_waitForKey() {
		boolean repeat = true;
		do {
			keyCodeLast = 0;
			menu_waitForKeyTimer = 0;
			menu_waitForKey = 0;
			paintForce();
			long lastTick = System.currentTimeMillis();        
			// Only key codes 9 and 10 confirm. menu_waitForKey alternates between 1 and 2 every
			// 500 ms, which picks the blinking prompt icon.
			while ( (keyCodeLast != 9) && (keyCodeLast != 10) ) {
				utils_sleep(50);
				menu_waitForKeyTimer -= 50;            
				if (menu_waitForKeyTimer <= 0) {     
					menu_waitForKey++;
					if (menu_waitForKey == 3) {
						menu_waitForKey = 1;
					}
					menu_waitForKeyTimer = 500;
				}            
				custom_animations_tick(50);
				paintForce();
				if ((game_pauseLaterFlag) || script_paused) {
					custom_showPausedState();
					lastTick = System.currentTimeMillis();
				}
				long now = System.currentTimeMillis();
				int tickMillis = (int)(now - lastTick);
				// A gap of more than 5 s between iterations, for example after the app was
				// suspended, asks for a pause.
				if (tickMillis > 5000) {
					game_pauseLaterFlag = true;
				}
				lastTick = now;
			}
			repeat = false;			
			// Further pages of the status text are shown one at a time, each needing its own
			// confirmation.
			if ( battle_showStatus && ( !font_isLastPage( font_txtSplit2 ) ) ) {
				repeat = true;
				font_nextPage( font_txtChars2, font_txtSplit2 );
			}
		} while (repeat);
		menu_waitForKey = 0;
		keyCodeLast = 0;        
	}

	public static final void custom_animations_tick(int tickMillis) {
		if (game_paused) {
			return;
		}
		// A negative elapsed time, which can come from a clock going backwards, is clamped to 1.
		if ( tickMillis < 0 ) {
			tickMillis = 1;
		}
		switch (game_state) {
			case 2:
				// Game object ticks take the time negated.
				gameObjectsTick(-tickMillis);
				backbuffer_tick(-1);
				break;
			case 3:
			case 6:
				// The menu and say-text states keep the world animating only when they were opened
				// from the playing state (2).
				if (menu_oldState == 2) {
					gameObjectsTick(-tickMillis);
					backbuffer_tick(-1);
				}
				break;
			case 7:
				if (TheCanvas.creature_attack != -1) {
					anim_tickAnim(battle_creatureIDs[TheCanvas.creature_attack], tickMillis);
				}
				break;
		}
	}

    public static final void custom_doStateChange() {
        if ( game_stateNew >= 0 ) {
            game_stateOld = game_state;
            game_state = game_stateNew;
            game_stateNew = -1;
        }        
    }
  
	public static final void custom_freeMemory() {
		TheCanvas.backbuffer_tiles = null;
		TheCanvas.backbuffer_loadedTilesSignature = 0;
		TheCanvas.backbuffer_metatiles = null;
		
		if (TheCanvas.anim_sprites != null) {
			for (int i = 0; i < TheCanvas.anim_sprites.length; i++) {
				TheCanvas.anim_sprites[i] = null;
			}
		}
		TheCanvas.anim_spritesCount = 0;
		
		utils_Gc();
		utils_Gc();
	}

	public static short[] custom_getObject( int objectID ) {
		if ( objectID >= 0 ) {
			return gameObjects[objectID];
		}
		return null;
	}

	public static final void custom_init_inline() {
		TheCanvas.battle_state = 10;
		Image testImg = Image.createImage( 3, 1 );
		Graphics gr = testImg.getGraphics();
		gr.setColor( 0xffffff );
		gr.fillRect( 0, 0, 3, 1 );
		gr.setColor( 0 );
		gr.fillRect( 1, 0, 2, 1 );
		// Probes whether copyArea works on this device. A 3x1 image of white then two black pixels
		// has the white pixel copied one pixel right. A nonzero color read back is stored in
		// backbuffer_copyExists.
		gr.copyArea( 0, 0, 2, 1, 1, 0, Graphics.TOP | Graphics.LEFT );
		TheCanvas.backbuffer_copyExists = ( utils_getBackgroundColor( testImg, false, 0xffffffff ) & 0x00ffffff ) != 0;
		int idx = 0;
		byte[] arrayData = loader_loadFile("/explevels.bin", -1);
		// Layout is one count byte, then per row a length byte followed by big-endian 16-bit
		// values.
		int creatureCount = (arrayData[idx++] & 0x000000FF);
		if ( TheCanvas.exp_levels == null ) {
			TheCanvas.exp_levels = new short[creatureCount][];
			for (int creature = 0; creature < creatureCount; ++creature) {
				int levelCount = (arrayData[idx++] & 0x000000FF);
				TheCanvas.exp_levels[creature] = new short[levelCount];
				for (int level = 0; level < levelCount; ++level, idx += 2) {
					TheCanvas.exp_levels[creature][level] = (short) ( (arrayData[idx] << 8 ) + (arrayData[idx + 1] & 0xFF) );
				}
			}
		}
	}
  
	public final static void custom_menu_animate( boolean startMenu ) {
		int oldIcon = paint_icon;
		paint_icon = -1;
		int stop = 0;
		int dir = -1;
		int paintCounterMax = 6;
		int paintCounter = paintCounterMax;
		if ( !startMenu ) {
			stop = TheCanvas.menu_posYAnimationDeltaSaved;
			dir = 1;
		} else {
			paintForce();
			TheCanvas.menu_posYAnimationDeltaSaved = TheCanvas.menu_posYAnimationDelta;
		}
		long effectStarted = System.currentTimeMillis();
		int effectCount = 1;
		// The menu slides one pixel per step, toward 0 when opening and back to the saved offset
		// when closing. Each time a frame takes over 30 ms, the number of steps per repaint
		// doubles, so slow devices finish sooner.
		if ( ( ( TheCanvas.menu_posYAnimationDelta < stop && dir > 0 ) || ( TheCanvas.menu_posYAnimationDelta > stop && dir < 0 )) && (!game_paused)) {
			do {
				TheCanvas.menu_posYAnimationDelta += dir;
				--paintCounter;
				if ( paintCounter <= 0 ) {
					gtm_hudDirty = true;
					paintForce();
					Thread.yield();
					int frameMillis = (int) ( ( System.currentTimeMillis() - effectStarted ) / effectCount++ );
					custom_animations_tick( Math.max( frameMillis, 1 ));
					if ( frameMillis > 30 ) {
						paintCounterMax <<= 1;
					}
					paintCounter = paintCounterMax;
				}
			} while ( TheCanvas.menu_posYAnimationDelta != stop );
		}
		// The final offset is forced to the target even when the loop was skipped because of
		// pause.
		TheCanvas.menu_posYAnimationDelta = stop;
		paint_icon = oldIcon;
		gtm_hudDirty = true;
		paintForce();
	}
  
	public static final void custom_paint_init_inline() {
		final Graphics g = paint_graphics;
		//loading bar  
		g.setColor(0xff000000);
		g.fillRect(0, 0, device_screenWidth, device_screenHeight);
		if (device_screenWidth == 0) {
			return;
		}
		Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		g.setFont(fnt);
		// The bar width is rounded down to a multiple of 4 so it divides into 4-pixel cells. For
		// example, a 240-wide screen gives 120, which is 30 cells.
		int barWidth = device_screenWidth>>1;
		int steps = barWidth >> 2;
		barWidth = steps * 4;
		g.fillRect((device_screenWidth>>2)-1, device_screenHeight - 15, barWidth + 1, 5);
		g.setColor(0xff00);
		g.drawRect((device_screenWidth>>2)-1, device_screenHeight - 15, barWidth + 1, 5);
		// A filled length of at least 1 keeps the first cell visible at 0%.
		int reallen = barWidth * game_GaugeValue / 100;
		if (reallen == 0) {
			reallen = 1;
		}
		int curlen = barWidth;
		for (int i = 0; i <= steps; i++) {       
			if ( reallen >= curlen ) {
				final int red0 = 0xc2, red1 = 0x4a, green0 = 0xfe;
				final int green1 = 0x9e, blue0 = 0x92, blue1 = 0x06;                  
				// Cell colors are interpolated from (0xc2,0xfe,0x92) to (0x4a,0x9e,0x06) across
				// the steps.
				int red = red0 + i * (red1-red0) / steps;
				int green = green0 + i * (green1-green0) / steps;
				int blue = blue0 + i * (blue1-blue0) / steps;
				g.setColor(red, green, blue);
				g.fillRect(((device_screenWidth>>2)+barWidth)-(i<<2), device_screenHeight - 14, (reallen-curlen>4)?4:reallen-curlen, 4);
			}
			curlen -= 4;							
		}

		//porcentage
		g.setColor(-1);
		String percent = new StringBuffer().append(String.valueOf(game_GaugeValue)).append("%").toString();
		int ptWidth = fnt.stringWidth(percent);
		g.drawString(percent, device_screenWidth - ptWidth>>1, device_screenHeight - 35, Graphics.TOP|Graphics.LEFT);
	}
  
	public static final void custom_paint_inline() {
		if ( paint_icon != -1 ) {
			// A paint_icon of -2 or less selects icon index -paint_icon-2 and replaces the whole
			// frame. The value -1 means no icon.
			int icon = (-paint_icon) - 2;
			if ( (gtm_icons != null ) && ( gtm_icons[icon] != null ) ) {
				paint_graphics.drawImage( gtm_icons[icon], ( (device_screenWidth - gtm_iconWidths[icon] )>>1 ), ( (device_screenHeight- gtm_iconHeights[icon] )>>1 ), Graphics.TOP|Graphics.LEFT );
				return;
			}
		} 	  
		switch (game_state) {
			case 0:
				custom_paint_init_inline();
				break;
			case 2:
			case 3:
			case 6:
			case 7:                   
				if ((game_paused)) {
					paint_graphics.setColor(0xff000000);
					paint_graphics.fillRect(0, 0, device_screenWidth, device_screenHeight);                      
				} else {
					if (battle_state != 10) {
						_p3d_drawScene();
					} else {
						custom_paint_playing_inline();
					}
				}
				// The translation is reset so that overlays are drawn in screen coordinates after
				// the scene.
				paint_graphics.translate(-paint_graphics.getTranslateX(), -paint_graphics.getTranslateY());
				if ( game_state == 3 ) {
					custom_paint_menu_inline();
				} else if ( game_state == 6 ) {
					custom_paint_sayText_inline();
				}
				if (TheCanvas.menu_waitForKey > 0) {
					int yPos = device_screenHeight;
					if ( ( game_state == 3 )||( game_state == 6 ) ) {
						yPos -= menu_height;
					} else if ( game_state == 7 ) {
						if ( battle_showStatus ) {
							yPos -= font_txtSplit2[7] + 2;						
						}
					}
					// menu_waitForKey values 1 and 2 select gtm_icons[0] and gtm_icons[1] for the
					// blinking prompt.
					int icon = (0 + menu_waitForKey) - 1;
					paint_graphics.drawImage( gtm_icons[icon], device_screenWidth - gtm_iconWidths[icon], yPos - gtm_iconHeights[icon], Graphics.TOP|Graphics.LEFT );
				}
				break;
			case 4:
			case 5:
				gtm_paintSplashEffect();
				break;
		}
	}

    public static final void custom_paint_playing_inline() {
        Graphics g = paint_graphics;
        if (gtm_gameStarted) {
            // The translation is set absolutely by subtracting the current offset, so the
            // backbuffer lands at its shift plus half a frame. The translation is then reset to
            // zero afterwards.
            g.translate(backbuffer_shiftX - g.getTranslateX(), backbuffer_shiftY - g.getTranslateY() + backbuffer_frameSizeHalf);
            backbuffer_paint(true);
            paint_graphics.translate(-paint_graphics.getTranslateX(), -paint_graphics.getTranslateY());
        } else if (game_splashImage != null) {
            g.setColor(game_splashImageBackgroundColor);
            g.fillRect(0, 0, device_screenWidth, device_screenHeight);
            g.drawImage(game_splashImage, device_screenWidth - game_splashImageWidth >> 1, device_screenHeight - game_splashImageHeight >> 1, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(-16777216);
            g.fillRect(0, 0, device_screenWidth, device_screenHeight);
        }
    }

    public static final void custom_paint_sayText_inline() {
        paint_graphics.setClip(-100, -100, 1000, 1000);
        font_SetColor(menu_caption_wrapInfo[12], menu_color);
        // This colour value acts as a marker for no frame, so only the text is drawn.
        if (menu_backgroundColor1 != 16711935) {
            gtm_drawFrame(paint_graphics, -16777143, menu_backgroundColor1, menu_backgroundColor2, Math.max(menu_posX - (menu_width >> 1) - 3, 0), menu_posY - (menu_height >> 1) - 3, Math.min(menu_width + 6, device_screenWidth), menu_height + 6);
        }
        font_paintTextSplit(menu_posX, menu_posY, 16711935, 41, menu_caption, menu_caption_wrapInfo);
        backbuffer_isNew = true;
    }

    public static final void custom_paint_menu_inline() {
        Graphics g = paint_graphics;

        utils_ClipMaster(g, 0, 0, device_screenWidth, device_screenHeight);
        int height = font_Height(0) + 2;

        // A negative width marks the layout as stale. The whole block recomputes size and position
        // once, and later frames reuse the result.
        if (menu_width < 0) {
            if (menu_heightMax == 0) {
                if (battle_state != 10) {
                    menu_heightMax = battle_maxTxtHeight;
                } else {
                    menu_heightMax = device_screenHeight / 4 * 3;
                }
            }

            menu_valuesPosX = 0;
            int additionalWidthLeft = 0;
            int additionalWidthRight = 0;
            int arrowWidth = menu_type != 3 && menu_arrow != null ? menu_arrow.getWidth() + 2 : 0;
            int scrollBarWidth = 0;
            menu_height = 0;
            int menu_widthItems = 0;


            if (menu_caption != null) {
                menu_height += menu_caption_wrapInfo[7];
                menu_width = Math.max(menu_width, menu_caption_wrapInfo[5]);
            }

            int lastAcceptableHeight = menu_height;

            if (menu_type != 3) {
                for (int i = 0; i < menu_itemsCount; i++) {
                    char[] itemTxt = menu_items[i];
                    int itemWidth = font_TextWidth(0, itemTxt, 0, itemTxt.length);
                    int itemHeight = height;

                    // icon values below -1 refer to system icons (-id - 2), non-negative ones to game objects
                    if (menu_icons[i] < -1) {
                        int iconId = -menu_icons[i] - 2;

                        additionalWidthLeft = Math.max(additionalWidthLeft, 5 + gtm_iconWidths[iconId]);
                        itemHeight = Math.max(itemHeight, gtm_iconHeights[iconId]);
                    } else if (menu_icons[i] >= 0) {
                        short[] object = gameObjects[menu_icons[i]];

                        additionalWidthLeft = Math.max(additionalWidthLeft, 5 + object[17]);
                        itemHeight = Math.max(itemHeight, object[18]);
                    }

                    if (menu_types[i] == 1) {
                        additionalWidthRight = Math.max(additionalWidthRight, 20);
                    } else if (menu_types[i] == 2) {
                        additionalWidthRight = Math.max(additionalWidthRight, 40);
                    }

                    menu_width = Math.max(menu_width, itemWidth);
                    menu_widthItems = Math.max(menu_widthItems, itemWidth);
                    menu_height += itemHeight + 1;

                    // Items count as visible only while the running height stays within
                    // menu_heightMax. lastAcceptableHeight keeps the height of the last item that
                    // fit, so a scrolling menu can be cut to it.
                    if ((menu_height <= menu_heightMax)) {
                        lastAcceptableHeight = menu_height;
                        menu_visibleLines = i + 1;

                    }
                }

                menu_width += arrowWidth + additionalWidthLeft + additionalWidthRight;
                menu_widthItems += arrowWidth + additionalWidthLeft + additionalWidthRight;
                if ((menu_width > device_screenWidth) && (additionalWidthLeft > 0)) {

                    boolean hadIcons = false;
                    for (int i = 0; i < menu_icons.length; i++) {
                        hadIcons |= (menu_icons[i] != -1);
                        menu_icons[i] = -1;
                    }
                    // Icons are cleared and the width is reset to -1 only when some icon was
                    // actually present. The next paint then measures the menu again without icon
                    // space. If no icon was present, layout continues, so this cannot loop.
                    if (hadIcons) {
                        menu_width = -1;
                        return;
                    }
                }
            }

            // Case 3 sets one line and then falls through into case 2, so a single-row menu also
            // gets the extra 10 pixels of width, capped at the screen width.
            switch (menu_type) {
                case 3:
                    menu_lines = 1;

                case 2:
                    menu_width = Math.min(menu_width + 10, device_screenWidth);
                    break;

                case 1:
                    if (menu_lines > 1) {
                        if (menu_caption != null) {
                            menu_height -= menu_caption_wrapInfo[7];
                        }
                        menu_columns = Math.max(1, device_screenWidth / (menu_widthItems + 5));
                        menu_lines = (menu_itemsCount + menu_columns - 1) / menu_columns;

                        // Recomputing the column count from the line count removes empty trailing
                        // columns. For example, 7 items with 5 columns gives 2 lines, and 7 items
                        // over 2 lines needs only 4 columns.
                        menu_columns = (menu_itemsCount + menu_lines - 1) / menu_lines;
                        menu_widthItems *= menu_columns;

                        if (battle_state != 10) {
                            menu_deltaX = Math.max(((device_screenWidth - menu_widthItems >> 1) - arrowWidth) * menu_width / device_screenWidth, -4);
                            menu_width = device_screenWidth;
                        } else {

                            menu_width = Math.max(menu_widthItems + 5, menu_width);
                            menu_width = Math.min(menu_width + (arrowWidth << 1), device_screenWidth);
                            menu_deltaX = Math.max((menu_width - menu_widthItems >> 1) - arrowWidth, -4);

                        }
                        // This scales the summed per-item height down to the height of one
                        // column's rows. For example, 7 items totalling 112 pixels over 2 lines
                        // gives 32 pixels.
                        menu_height = menu_height * menu_lines / menu_itemsCount;

                        if (menu_caption != null) {
                            menu_height += menu_caption_wrapInfo[7];
                        }

                        break;
                    }

                // A type 1 menu with one line or fewer falls through here from case 1 and is laid
                // out like the default single-column menu.
                default:
                    if (battle_state == 10) {
                        menu_width = Math.min(menu_width + (arrowWidth << 1), device_screenWidth);
                    } else {
                        menu_width = device_screenWidth;
                    }

                    menu_deltaX = Math.max((menu_width - menu_widthItems >> 1) - arrowWidth, -4);
                    break;
            }

            // If not even the first item fit, or the item loop did not run, all lines are treated
            // as visible.
            if (menu_visibleLines == 0) {
                menu_visibleLines = menu_lines;
            }

            // A scroll bar is needed only when there are more lines than fit. It adds 10 pixels of
            // width, and the height falls back to the last height that fit.
            if (menu_lines > menu_visibleLines) {
                scrollBarWidth = 10;
                menu_width = Math.min(menu_width + scrollBarWidth, device_screenWidth);
                menu_height = lastAcceptableHeight;
            }

            menu_posX = device_screenWidth - menu_width >> 1;
            menu_height = Math.min(menu_height, menu_heightMax);

            if (additionalWidthRight > 0) {
                menu_valuesPosX = menu_posX + menu_width - additionalWidthRight - scrollBarWidth + 5 - menu_deltaX;
            }

            if (additionalWidthLeft + arrowWidth > 0) {
                menu_iconsWidth = additionalWidthLeft + arrowWidth;
            }

            // The same value goes into both the height and the animation delta. Types 0 and 1
            // therefore start positioned one full height lower, at the bottom edge of the screen.
            menu_posYAnimationDelta = menu_height = Math.min(menu_height + 10, device_screenHeight);
        }

        switch (menu_type) {

            case 0:
            case 1:
                menu_posY = device_screenHeight - menu_height + menu_posYAnimationDelta;
                break;

            default:
                menu_posY = device_screenHeight - menu_height >> 1;
                break;
        }

        gtm_drawFrame(g, -16777143, -801819159, -805043072, menu_posX, menu_posY, menu_width, menu_height);

        if (menu_caption != null) {
            if (menu_type != 3) {
                int fontID = menu_caption_wrapInfo[12];

                font_SetColor(fontID, -14670245);
                utils_setColor(MENU_TRANSPARENCY | 0xfff256);
                g.fillRect(menu_posX + 2, menu_posY + 2, menu_width - 4, menu_caption_wrapInfo[7] + 2);
                utils_setColor(MENU_TRANSPARENCY | 0x70785);
                g.drawRect(menu_posX + 2, menu_posY + 2, menu_width - 4, menu_caption_wrapInfo[7] + 2);

                // The shadow colour is swapped out only for the caption drawing and then restored,
                // so other text keeps its shadow.
                int col = font_shadowColors[fontID];
                font_shadowColors[fontID] = -2147483648;
                font_paintTextSplit(menu_posX + (menu_width >> 1), menu_posY + 5, 16711935, 9, menu_caption, menu_caption_wrapInfo);
                font_shadowColors[fontID] = col;
            } else {
                font_SetColor(menu_caption_wrapInfo[12], -1);
                font_paintTextSplit(device_screenWidth >> 1, menu_posY + 5, 16711935, 9, menu_caption, menu_caption_wrapInfo);
            }

            // Items are placed below the caption by moving menu_posY down by the caption height.
            menu_posY += menu_caption_wrapInfo[7];
        }

        int yPos = 0;

        if (menu_columns == 0) {
            menu_columns = 1;
        }
        int itemWidth = (menu_width - 5) / menu_columns;
        int xDelta = -itemWidth;

        // This adjusts the first visible line so the current row stays in view, whether the
        // selection moved below the window or above it.
        if (menu_currentRow >= menu_visibleFirstLine + menu_visibleLines) {
            menu_visibleFirstLine = menu_currentRow - menu_visibleLines + 1;
        } else if (menu_visibleFirstLine > menu_currentRow) {
            menu_visibleFirstLine = menu_currentRow;
        }

        int paintLine = 0;
        short[] object;
        char[] itemTxt;
        for (int i = 0; i < menu_itemsCount; i++) {
            // Items fill each column top to bottom. Every menu_lines items, a new column starts
            // one itemWidth to the right, and the row counters reset.
            if (i % menu_lines == 0) {
                paintLine = 0;
                yPos = 0;
                xDelta += itemWidth;
            }
            paintLine++;
            // Only rows inside the scroll window are drawn. Rows outside it are still counted so
            // that column positions stay aligned.
            if (
                    (paintLine - 1 >= menu_visibleFirstLine)
                    && (paintLine <= menu_visibleFirstLine + menu_visibleLines)
                    ) {
                if (menu_items == null) {
                    return;
                }
                itemTxt = menu_items[i];
                int itemPosX = menu_posX + 5 + xDelta + menu_deltaX;
                int itemTxtPosX = menu_posX + 5 + xDelta + menu_deltaX;
                int itemPosY = menu_posY + 5 + yPos;

                switch (menu_type) {
                    case 2:
                        itemTxtPosX += (itemWidth - font_TextWidth(0, itemTxt, 0, itemTxt.length) >> 1);
                        break;

                    case 3:
                        itemPosY = device_screenHeight - font_Height(0) - 2;

                        itemWidth = font_TextWidth(0, itemTxt, 0, itemTxt.length) + 4;
                        // With 0 or 1 as the index, this puts item 0 at the left edge and item 1
                        // flush against the right edge. Higher indices would land off screen.
                        itemPosX = i * (device_screenWidth - itemWidth);
                        itemTxtPosX = itemPosX + 2;
                        break;
                }

                int itemHeight = height;
                int iconDeltaY = 0;
                int txtDeltaY = 1;
                int icon = menu_icons[i];
                // The code keeps the rule that values below -1 are system icons with index -id -
                // 2, and -1 means no icon.
                if (menu_icons[i] < -1) {
                    int sysIcon = -menu_icons[i] - 2;
                    if (sysIcon >= 0) {
                        itemHeight = Math.max(itemHeight, gtm_iconHeights[sysIcon]);
                        int delta = (height - gtm_iconHeights[sysIcon]) >> 1;

                        // A positive delta means the icon is shorter than the text line, so the
                        // icon is moved down. Otherwise the text is moved down to centre it
                        // against the taller icon.
                        if (delta > 0) {
                            iconDeltaY = delta;
                        } else {
                            txtDeltaY = -delta + 1;
                        }
                    }
                } else if (menu_icons[i] >= 0) {
                    object = gameObjects[menu_icons[i]];

                    itemHeight = Math.max(itemHeight, object[18]);
                    int delta = (height - object[18]) >> 1;

                    if (delta > 0) {
                        iconDeltaY = delta;
                    } else {
                        txtDeltaY = -delta + 1;
                    }
                }

                boolean bItemTxtLong = false;

                if (i == menu_selectedItem && menu_type != 3) {
                    if (menu_arrow != null) {
                        g.drawImage(menu_arrow, itemTxtPosX, itemPosY + ((itemHeight - menu_arrow.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
                    }

                    int txtWidth = font_TextWidth(0, menu_items[i], 0, menu_items[i].length);
                    int itemWidthMax = ((menu_valuesPosX > 0) ? menu_valuesPosX : (menu_width + menu_posX)) - (itemTxtPosX + menu_iconsWidth) - 3 - ((menu_lines > menu_visibleLines) ? 8 : 0);
                    bItemTxtLong = txtWidth > itemWidthMax;

                    // The selected item scrolls back and forth only when its text overflows and
                    // the menu is a single full-width column. The direction reverses 5 pixels past
                    // either end.
                    if (bItemTxtLong && (menu_width == device_screenWidth) && (menu_columns == 1)) {
                        menu_tickerOffset += menu_tickerOffsetDir;
                        if (menu_tickerOffset > txtWidth - itemWidthMax + 5 || menu_tickerOffset <= -5) {
                            menu_tickerOffsetDir = -menu_tickerOffsetDir;
                        }
                    } else {
                        menu_tickerOffset = 0;
                    }
                }

                int color = (i == menu_selectedItem) ? -3498 : -1;
                if (menu_type == 3) {
                    color = -1;
                }
                font_SetColor(0, color);
                utils_setColor(color);

                if (icon < -1) {

                    int shift = menu_arrow == null ? 0 : menu_arrow.getWidth();
                    shift += 2 + ((menu_iconsWidth - shift - gtm_iconWidths[-icon - 2]) >> 1);
                    g.drawImage(gtm_icons[-icon - 2], itemTxtPosX + shift, itemPosY + iconDeltaY, Graphics.TOP | Graphics.LEFT);

                } else if (icon >= 0) {
                    object = gameObjects[icon];

                    int shift = menu_arrow == null ? 0 : menu_arrow.getWidth();
                    shift += 2 + ((menu_iconsWidth - shift - object[17]) >> 1);

                    int distX = object[4] - (object[17] >> 1) - (itemTxtPosX + shift);
                    int distY = object[5] - (object[18] >> 1) - (itemPosY + iconDeltaY);
                    anim_drawAnim(g, icon, distX, distY);
                }

                yPos += itemHeight + 1;

                if (menu_type != 3) {
                    // The clip keeps the text out of the value widgets and the scroll bar. It must
                    // be reset afterwards, or the later drawing would be clipped too.
                    g.setClip(itemTxtPosX + menu_iconsWidth, itemPosY, ((menu_valuesPosX > 0) ? menu_valuesPosX : (menu_width + menu_posX)) - (itemTxtPosX + menu_iconsWidth) - 3 - ((menu_lines > menu_visibleLines) ? 8 : 0), height << 1);
                } else {
                    g.setClip(0, 0, device_screenWidth, device_screenHeight);
                }

                font_DrawText(0, itemTxt, 0, itemTxt.length, itemTxtPosX + menu_iconsWidth - ((i == menu_selectedItem) ? menu_tickerOffset : 0), itemPosY + txtDeltaY);
                int valuesDeltaY = txtDeltaY;
                g.setClip(0, 0, device_screenWidth, device_screenHeight);

                switch (menu_types[i]) {
                    case 2:
                        g.drawRect(menu_valuesPosX, itemPosY + valuesDeltaY, 30, height - 2);
                        int value = menu_values[i];
                        // The bounds are packed as the high 16 bits for max and the low 16 bits
                        // for min, each read as signed. The bar fills 27 pixels across the range;
                        // for example, min 0, max 10 and value 5 gives 13. Equal max and min would
                        // divide by zero.
                        int max = (short) (menu_values_bounds[i] >>> 16),
                        min = (short) (menu_values_bounds[i] & 0xFFFF),
                        width = (27 * (value - min)) / (max - min);
                        g.fillRect(menu_valuesPosX + 2, itemPosY + 2 + valuesDeltaY, width, height - 5);
                        break;

                    case 1:
                        g.drawRect(menu_valuesPosX, itemPosY + valuesDeltaY, height - 2, height - 2);

                        if (menu_values[i] != 0) {
                            g.drawLine(menu_valuesPosX + 2, itemPosY + 2 + valuesDeltaY, menu_valuesPosX - 4 + height, itemPosY - 4 + height + valuesDeltaY);
                            g.drawLine(menu_valuesPosX + 2, itemPosY - 4 + height + valuesDeltaY, menu_valuesPosX - 4 + height, itemPosY + 2 + valuesDeltaY);
                        }
                        break;
                }
            }
        }

        if (menu_lines > menu_visibleLines) {
            g.setColor(-1);
            int menuHeight = menu_height;

            if (menu_caption != null) {
                menuHeight -= menu_caption_wrapInfo[7];
            }

            g.drawRect(menu_posX + menu_width - 9, menu_posY + 5, 6, menuHeight - 10);
            // The thumb size and position are proportional to the visible lines. For example, a
            // 113-pixel track with 3 of 6 lines visible gives a 50-pixel thumb.
            int scrollBarHeight = (menuHeight - 13) * menu_visibleLines / menu_lines;
            int scrollBarPos = (menuHeight - 13) * menu_visibleFirstLine / menu_lines;
            g.fillRect(menu_posX + menu_width - 7, menu_posY + 7 + scrollBarPos, 3, scrollBarHeight);
        }
        backbuffer_isNew = true;
    }

    public static final boolean custom_prefsLoad() {
        boolean result = true;

        try {
            RecordStore rsPrefs = RecordStore.openRecordStore("prefs", false);

            // The prefs store must already exist, because it is opened with create set to false. A
            // missing store lands in the outer catch and returns false. An empty store returns
            // true without changing anything.
            if (rsPrefs.getNumRecords() >= 1) {
                try {
                    // The record read is the one just below the next record ID, which is the last
                    // one added. If it was deleted, getRecord throws and the result is false.
                    byte[] b = rsPrefs.getRecord(rsPrefs.getNextRecordID() - 1);

                    utils_recordStoreTotalClose(rsPrefs);

                    int base = 0,
                    i;

                    // The first byte holds three boolean flags in bits 0 to 2. base is left at 0
                    // by this loop, and the increment below moves it past that byte.
                    for (i = 0; i < 3; i++) {
                        base = i / 8;
                        int posBit = i & 7;
                        script_setBoolVariable(i, (b[base] & (1 << (i & 7))) != 0, true);
                    }

                    base++;

                    // All numbers that follow are stored little-endian. Four 2-byte shorts come
                    // first, then a 4-byte count, then two 8-byte times, three 8-byte codes, and
                    // five pairs of an 8-byte time stamp and a 2-byte score.
                    for (i = 0; i < 4; i++) {
                        short value = (short) ((b[base++] & 0xFF) + ((b[base++] & 0xFF) << 8));
                        script_setVariable(i, value, true);
                    }

                    game_clock_gameCount = 0;

                    for (i = 0; i < 4; i++) {
                        game_clock_gameCount += (b[base++] & 0xFF) << (i << 3);
                    }

                    game_clock_timePlayedThisGame = 0L;

                    for (i = 0; i < 8; i++) {
                        game_clock_timePlayedThisGame += ((long) (b[base++] & 0xFF)) << (i << 3);
                    }

                    game_clock_timePlayed = 0L;

                    for (i = 0; i < 8; i++) {
                        game_clock_timePlayed += ((long) (b[base++] & 0xFF)) << (i << 3);
                    }

                    int j;

                    for (j = 0; j < 3; j++) {
                        gtm_secretCodes[j] = 0L;

                        for (i = 0; i < 8; i++) {
                            gtm_secretCodes[j] += ((long) (b[base++] & 0xFF)) << (i << 3);
                        }
                    }

                    for (j = 0; j < 5; j++) {
                        gtm_score_timeStamps[j] = 0L;

                        for (i = 0; i < 8; i++) {
                            gtm_score_timeStamps[j] += ((long) (b[base++] & 0xFF)) << (i << 3);
                        }

                        gtm_score_values[j] = 0;
                        for (i = 0; i < 2; i++) {
                            gtm_score_values[j] += (short) (b[base++] & 0xFF) << (i << 3);
                        }
                    }

                } catch (Exception e) {
                    result = false;
                }
            }
            utils_recordStoreTotalClose(rsPrefs);
        } catch (Exception e3) {
            result = false;
        }

        return result;
    }


    public static int[] font_shadowColors;
    public static int menu_width;
    public static int menu_posX;
    public static int menu_selectedItem;
    public static int menu_posY;
    public static int menu_currentRow;
    public static int menu_visibleFirstLine;
    public static int menu_visibleLines;
    public static int menu_type;
    public static int menu_lines;
    public static int menu_columns;
    public static int menu_tickerOffset;
    public static int menu_tickerOffsetDir;
    public static int menu_deltaX;
    public static int menu_color;
    public static int menu_backgroundColor1;
    public static int menu_backgroundColor2;
    public static int menu_itemsCount;
    public static int menu_heightMax;
    public static int menu_valuesPosX;
    public static int menu_iconsWidth;
    public static char[][] menu_items;
    public static int[] menu_caption_wrapInfo;
    public static byte[] menu_types;
    public static short[] menu_values;
    public static int[] menu_values_bounds;
    public static short[] menu_icons;
    public static char[] menu_caption;
    public static Image game_splashImage;
    public static int game_splashImageBackgroundColor;
    public static int game_splashImageWidth;
    public static int game_splashImageHeight;
    public static int game_clock_gameCount;
    public static long[] gtm_secretCodes;
    public static long[] gtm_score_timeStamps;
    public static short[] gtm_score_values;
    public static int MENU_TRANSPARENCY;

  
  //Canvas
              //Restituzione per ultimo tasto premuto
  //Game
  public static            boolean game_pauseDisabled;
  public static            boolean gtm_menu_force;
  //Clock
        //Contatore partite
    //Tempo totale di gioco
  
  //TRIGGERS
  public static            byte[]  script_functionSignatures;
  public static            int   script_runningDepth;
  public static            byte[]  script_boolVariables;
  //Background & scrolling
    //Background scrolling
  //Secret codes

  //Challenge
         //Punteggi record
     //Date records

  /**
   * Writes the preferences as a single record in the "prefs" store, showing icon -5 while saving
   * and -1 afterwards. Any exception is swallowed, so a failed save leaves the icon reset and
   * nothing reported.
   */
  public static final void custom_prefsSave() {
    paint_icon = -5;
    paintForce();
    RecordStore prefs = null;
    try {
      prefs = RecordStore.openRecordStore("prefs", true);
      // The store is deleted and recreated so that it only ever holds this one record; addRecord
      // alone would append a second copy.
      if (prefs.getNumRecords() > 0) {
        utils_recordStoreTotalClose(prefs);
        RecordStore.deleteRecordStore("prefs");
        prefs = RecordStore.openRecordStore("prefs", true);
      }
      int i = 0, j;
      // Fixed record layout, little-endian throughout: 1 flag byte, 4 shorts, int game count, two
      // longs for play time, 3 long secret codes, then 5 entries of long timestamp plus short
      // score. 53 + 50 = 103 bytes.
      int prefsLen = 1 + 4 * 2 + 4 + 8 + 8 + 3 * 8;
      prefsLen += 5 * 10;
      byte[] prefsRec = new byte[prefsLen];
      //Boolean flags, 8 per byte
      for (j = 0; j < 3; j += 8) {
        prefsRec[i] = script_boolVariables[i++];
      }
      // Each variable is written low byte first, two bytes per short, matching the reading order
      // for this layout.
      for (j = 0; j < 4; j++) {
        prefsRec[i++] = (byte) (script_variables[j] & 0xff);
        prefsRec[i++] = (byte) ((script_variables[j] >>> 8) & 0xff);
      }
      prefsRec[i++] = (byte) (game_clock_gameCount & 0xff);
      prefsRec[i++] = (byte) ((game_clock_gameCount >>> 8) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_gameCount >>> 16) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_gameCount >>> 24) & 0xff);
      prefsRec[i++] = (byte) (game_clock_timePlayedThisGame & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 8) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 16) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 24) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 32) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 40) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 48) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 56) & 0xff);
      prefsRec[i++] = (byte) (game_clock_timePlayed & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 8) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 16) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 24) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 32) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 40) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 48) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 56) & 0xff);
      long v;
      for (j = 0; j < 3; j++) {
        v = gtm_secretCodes[j];
        prefsRec[i++] = (byte) (v & 0xff);
        prefsRec[i++] = (byte) ((v >>> 8) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 16) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 24) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 32) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 40) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 48) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 56) & 0xff);
      }
      // Timestamp and score are interleaved per entry, 10 bytes each, so entry j starts at offset
      // 53 + 10 * j.
      for (j = 0; j < 5; j++) {
        v = gtm_score_timeStamps[j];
        prefsRec[i++] = (byte) (v & 0xff);
        prefsRec[i++] = (byte) ((v >>> 8) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 16) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 24) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 32) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 40) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 48) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 56) & 0xff);
        prefsRec[i++] = (byte) (gtm_score_values[j] & 0xff);
        prefsRec[i++] = (byte) ((gtm_score_values[j] >>> 8) & 0xff);
      }
      prefs.addRecord(prefsRec, 0, prefsRec.length);
    } catch (Exception e) {
    }
    utils_recordStoreTotalClose(prefs);
    // Reached on both success and failure, since the catch falls through.
    paint_icon = -1;
  }

  /**
   * A null script_variables marks the first run, so the full load happens only once; later calls
   * only return to play when no script is running.
   */
  public static final void custom_run_init_inline() {
    //Hop into the loading
    if (script_variables == null) {
      game_stateChange(3);
      //Disable pauses during loading
      game_pauseDisabled = true;
      //Init trigger variables
      script_resetVars();
      //Reset game status
      script_setVariable(230, 0, false);
      //Setup display
      device_screenWidth = 240;
      device_screenHeight = 320;
      //0%
      game_GaugeValue = 0;
      paintForce();
      //Init custom variables
      custom_init_inline();
      //10%
      game_GaugeValue = 10;
      paintForce();
      //Load strings
      stringer_loadTexts("/text.bin");
      //20%
      game_GaugeValue = 20;
      paintForce();
      //Load font
      font_load();
      //40%
      game_GaugeValue = 40;
      paintForce();
      //Load icons
      gtm_loadIcons();
      //50%
      game_GaugeValue = 50;
      paintForce();
      //Load SFX
      gtm_loadSfx();
      //60%
      game_GaugeValue = 60;
      paintForce();
      //Load anims
      gtm_loadAnims();
      //80%
      game_GaugeValue = 80;
      paintForce();
      //Load objects
      gtm_loadObjectsTemplates();
      //90%
      game_GaugeValue = 90;
      paintForce();
      //Load function signatures
      byte[] loadRecord = loader_loadFile("/functions.bin", -1);
      //Read it: first byte is the length
      script_functionSignatures = new byte[loadRecord[0]];
      System.arraycopy(loadRecord, 1, script_functionSignatures, 0, script_functionSignatures.length);
      //Load background script
      loadRecord = loader_loadFile("/TRIGGERS.bin", 0);
      //100%
      game_GaugeValue = 100;
      paintForce();
      //Back to game
      custom_doStateChange();
      //Enable pauses again
      game_pauseDisabled = false;
      //Load main code in state
      script_loadCode(loadRecord, false);
    }//Already loaded and no script running?
    else if (script_runningDepth == 0) {
      //Back to game
      game_stateChange(2);
      custom_doStateChange();
    }
  }


  /**
   * Runs every tick while playing; the menu check comes first so a menu opened here can stop the
   * object update below in the same tick.
   */
  public static final void custom_run_playing_inline(int t) {
    //Menu key pressed or menu forced?
    if ((keyCodeLast == 10) || (keyCodeLast == 11) || gtm_menu_force) {
      //Clear flag
      script_setBoolVariable(2047, false, false);
      //Not forced anymore
      gtm_menu_force = false;
      //Set menu state
      script_setVariable(230, (keyCodeLast == 11) ? 3 : 2, false);
      // Cleared so the same key press does not reopen the menu on the next tick.
      keyCodeLast = 0;
      script_setVariable(235, -1, false);
      script_callScript(0);
    }
    //Only while playing
    if (game_state == 2) {
      //Update objects
      gameObjectsTick(t);
      //Center view on hero
      gameObjectCenterToHero(backbuffer_scrollContinuous);
      //Update background
      backbuffer_tick(t);
    }
  }


    static boolean                    abbback;
    //
    public static volatile Thread     game_thread;




     //center view on hero every tick when automoving
     //map pixel dimensions
     //current plane of the current map

     //bit field: 0x04 - persistent object
    public static short[]             heroObject;
    public static int                 heroObjectId;
     //used in scripts that manipulate object with no explicit id

    public static int                 script_pc;
    public static boolean             script_break;
    public static byte[]              script_code;
    public static int                 script_codeSize;


    //screen size
    //usable screen area

    public static int                 keyCodeRaw;
    public static int                 keyCode;

    //game-specific fields
    //
    //game state check info
    public static final int[]         gtm_secretCodeBits;
    //bit widths are used from gtm_secretCodeBits[gtm_secretCodeBits.length - 1] down to zero
    //
    //battle info
    public static byte[]              battle_script_code; //battle script code, swapped in while a battle script runs
    //"perfcounters" during battle_moveLayers scripted function
    //timing of scripted calls
    public static long                custom_script_time_saved;
    public static int                 custom_script_time_calls;

    /**
     * Runs one library function called from a script. Parameters are popped from the VM stack
     * before dispatch, and a value is pushed afterwards only when the signature asks for it, so
     * the stack stays balanced even when a case throws or an id is unknown.
     */
    public static final void custom_script_callLibraryFunction(int functionId) throws Exception {
        // The low seven bits of a signature give the parameter count and bit 0x80 says whether a
        // return value is pushed; for example 0x83 takes three parameters and pushes one result.
        int signature = script_functionSignatures[functionId];
        int paramCount = signature & 0x7f;
        short[] shortparams = new short[paramCount];
        boolean[] boolparams = new boolean[paramCount];
        int retValue = 0;
        //fill parameter arrays
        for (int i = paramCount - 1; i >= 0; i--) {
            //parameters are popped from the VM stack last to first
            shortparams[i] = script_pop();
            //a boolean parameter is true only when it is 0xFFFF
            boolparams[i] = shortparams[i] == -1;
        }
        // Local copy of the object table; cases that create or destroy objects still index this
        // same array reference.
        final short[][] objects = gameObjects;
        // Any exception inside a case is swallowed, leaving retValue at whatever it held then,
        // which is 0 unless the case had already set it; scripts never see a Java exception from a
        // library call.
        try {
            switch (functionId) {
                case 0x00: //gameObjectCreate
                    retValue = gameObjectCreate(shortparams[0], shortparams[1], shortparams[2], shortparams[3]);
                    break;
                case 0x01: { //gameObjectSetValue -> 0: set
                    short id = shortparams[0];
                    short field = shortparams[1];
                    short value = shortparams[2];
                    // An id of -1 or out of range, a missing object or a field beyond the object's
                    // length makes the call a silent no-op.
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        if (objects[id].length > field) {
                            gameObjectSetValue(id, field, value);
                        }
                    }
                    break; }
                case 0x02: { //gameObjectSetValue -> 1: increase
                    short id = shortparams[0];
                    short field = shortparams[1];
                    short value = shortparams[2];
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        if (objects[id].length > field) {
                            // The sum is cast back to short, so an increase past 32767 wraps to a
                            // negative value.
                            value = (short) (value + objects[id][field]);
                            gameObjectSetValue(id, field, value);
                        }
                    }
                    break; }
                case 0x03: { //gameObjectGetValue
                    short id = shortparams[0];
                    short field = shortparams[1];
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        if (objects[id].length > field) {
                            // Out-of-range ids and fields read as -1, so scripts cannot tell a
                            // stored -1 from a missing field.
                            retValue = field < objects[id].length ? objects[id][field] : -1;
                        } else {
                            retValue = -1;
                        }
                    } else {
                        retValue = -1;
                    }
                    break; }
                case 0x04: { //gameObjectDestroy
                    short id = shortparams[0];
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        // Objects with a lifecount field at index 20 are marked with 1000 rather
                        // than removed at once; only shorter objects are destroyed immediately.
                        if (objects[id].length > 20) {
                            //set lifecount to 1000 instead of deleting the object directly
                            gameObjectSetValue(id, 20, 1000);
                        } else {
                            gameObjectDestroy(id);
                        }
                    }
                    break; }
                case 0x05: { //gameObjectIsSpriteRendered
                    short id = shortparams[0];
                    short spritetype = shortparams[1];
                    if (id >= 0 && objects.length > id && objects[id] != null) {
                        if (objects[id].length > 0 && objects[id][0] == spritetype) {
                            // Index 20 is read without a length check; a shorter object throws
                            // here, and the exception leaves the result 0.
                            if (objects[id][20] == -1) {
                                // Script booleans use 0xFFFF for true and 0 for false throughout
                                // this method.
                                retValue = 0xFFFF;
                            }
                        }
                    }
                    break; }
                case 0x06: { //gameObjectSetValueForMultiple
                    short typeOrGroup = shortparams[0];
                    short plane = shortparams[1];
                    short field = shortparams[2];
                    short value = shortparams[3];
                    for (int i = 0, len = objects.length; i < len; i++) {
                        short object[] = objects[i];
                        // -1 acts as a wildcard for both the plane filter (index 3) and the type
                        // filter, which matches either index 1 or index 0.
                        if (object != null && (plane == -1 || object[3] == plane) &&
                                (typeOrGroup == -1 || object[1] == typeOrGroup || object[0] == typeOrGroup)) {
                            gameObjectSetValue(i, field, value);
                        }
                    }
                    break; }
                case 0x07: //gameObjectIsPersistent
                    try {
                        retValue = 0;
                        // An out-of-range id throws inside the inner try, so it reads as not
                        // persistent.
                        if ((gameObjectsFlags[shortparams[0]] & 0x04) != 0) {
                            retValue = 0xffff;
                        }
                    } catch (Exception xe) {
                        //return 0
                    }
                    break;
                //default is return 0, retValue is already initialized with zero
////////////////////////
                case 0x08: //gtm_setScore
                    retValue = gtm_setScore(shortparams[0]) ? 0xffff : 0;
                    break;
                case 0x09: //gtm_confirmDeath
                    game_stateNew = 2;
                    custom_doStateChange();
                    break;
                case 0x0a: { //script_player_JumpToObject
                    short id = shortparams[0];
                    short dest = shortparams[1];
                    if (dest < 0) {
                        break;
                    }
                    //the hero moving to another 3D plane switches the map plane,
                    //anything else only changes the 2D position
                    if (id != heroObjectId || objects[dest][3] == backbuffer_currentMapPlane) {
                        //non-hero object or the same 3D plane: create object and center screen
                        int oldGameObjectCurrentId = gameObjectCurrentId;
                        // gameObjectCreateInFront works on gameObjectCurrentId, so the destination
                        // is swapped in temporarily and restored afterwards.
                        gameObjectCurrentId = dest;
                        gameObjectCreateInFront(id, true);
                        gameObjectCurrentId = oldGameObjectCurrentId;
                        gameObjectCenterToHero(false);
                    } else { //hero and different 3D plane
                        if (objects[gameObjectCurrentId][1] == 64/*GAME_OBJECT_TYPE_TELEPORT*/) {
                    //a teleport only switches the plane for a range of hero directions
                            for (int i = 3; i <= 5; i++) {
                                if ((heroObject[9] + i) % 8 == objects[gameObjectCurrentId][9]) {
                                    mapPlaneSwitch(objects[dest][3], dest, -1, -1, false);
                                }
                            }
                        } else {
                            mapPlaneSwitch(gameObjects[dest][3], dest, -1, -1, false);
                        }
                    }
                    break;
                }
                case 0x0b: //script_loadMapPlane
                    //switch to given position in the new plane
                    mapPlaneSwitch(shortparams[0], -1, shortparams[1], shortparams[2], false);
                    break;
                case 0x0c: //script_loadMap
                    gtm_loadLevel(shortparams[0],shortparams[1],shortparams[2],shortparams[3]);
                    break;
                case 0x0d: //gtm_playerScriptFinish
                    //terminate all scripts
                    script_reset(false, false);
                    // Setting script_break after the reset stops the interpreter loop that called
                    // this function.
                    script_break = true;
                    break;
                case 0x0e: {//script_gfx_puncity
                    int x = shortparams[0];
                    int y = shortparams[1];
                    if (x < 0 && y < 0) {
                        //negative coordinates center the view on the hero
                        //x == -1 centers continuously, y == -1 snaps the view at once,
                        //x == -1 with y == -2 waits for the centering to finish
                        gameObjectCenterToHero(x == -1);
                        if (y == -1) {
                            screenViewCurrentX = screenViewNextX;
                            screenViewCurrentY = screenViewNextY;
                        }
                        if (x == -1 && y == -2) {
                            //slow centering must wait for process to finish
                            while (screenViewCurrentX != screenViewNextX || screenViewCurrentY != screenViewNextY) {
                                backbuffer_tick(50);
                                gameObjectsTick(-50);
                                paintForce();
                                utils_sleep(50);
                            }
                        }
                    } else {
                        //clamp the view to the map
                        if (x < 0) {
                            x = 0;
                        } else if (x + effectiveScreenWidth > backbuffer_currentMapPixelWidth) {
                            x = backbuffer_currentMapPixelWidth - effectiveScreenWidth;
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y + effectiveScreenHeight > backbuffer_currentMapPixelHeight) {
                            y = backbuffer_currentMapPixelHeight - effectiveScreenHeight;
                        }
                        screenViewNextX = x;
                        screenViewCurrentX = x;
                        screenViewNextY = y;
                        screenViewCurrentY = y;
                    }
                    // After the explicit-position branch both positions are equal, so only the
                    // hero-centering branch can reach this redraw.
                    if (screenViewCurrentX != screenViewNextX ||
                            screenViewCurrentY != screenViewNextY) {
                        backbuffer_dirty = true;
                        backbuffer_tick(50);
                    }
                    break; }
                case 0x0f: //script_gfx_text_begin
                    final int howLong = Integer.MAX_VALUE;
                    int txtId = shortparams[0];
                    final int anchor = 24;
                    int maxheight = (device_screenHeight >> 1);
                    if (game_state == 2 || game_state == 7) {
                        // In states 2 and 7 the text box is limited to three text lines plus
                        // padding or to the battle text height; otherwise it may take half the
                        // screen.
                        maxheight = game_state == 2 ? (font_Height(0) + 2) * 3 + 5 : battle_maxTxtHeight;
                        if (heroObject != null) {
                            anim_setAnim(heroObjectId, 8, 0, -1, false);
                        }
                    }
                    // Text ids 272 and 273 also toggle the help flags, which other screens read.
                    if (txtId == 272) {
                        helpstate = true;
                    }
                    if (txtId == 273) {
                        helpstate = false;
                        TheCanvas.helpback = false;
                        TheCanvas.helplast = true;
                    }
//
                    menu_sayText(stringer_getText(txtId), -1, -801819159, -805043072, device_screenWidth >> 1, device_screenHeight >> 1, device_screenWidth - (2 * 5), maxheight, anchor, howLong, true);
                    break;
                case 0x11: //script_getRandom
                    retValue = utils_random(shortparams[0]);
                    break;
                case 0x12: { //battle_time
                    int time = shortparams[0];
                    if (time < 0) {
                        //sleep as a direct alternative of superloop (negated time)
                        utils_sleep(-time);
                        if (battle_state == 10) {
                            backbuffer_tick(-1);
                        }
                        break;
                    }
                    long now = System.currentTimeMillis();
                    boolean waiting = true;
                    // Only waits longer than two seconds can be cut short by key code 9.
                    final boolean breakable = time > 2000;
                    // Key state is cleared first so that a key pressed before the wait cannot end
                    // it.
                    keyCodeLast = keyCodeRaw = keyCode = 0;
                    final int tick = 50;
                    while (waiting) {
                        paintForce();
                        int timeslice = time > tick ? tick : time;
                        gameObjectCenterToHero(backbuffer_scrollContinuous);
                        //no backbuffer_tick here
                        custom_animations_tick(tick);
                        utils_sleep(timeslice);
                        //cancel on keypress
                        if (breakable && keyCode == 9) {
                            waiting = false;
                        }
                        //time comparison is the exit condition
                        if (System.currentTimeMillis() - now > time) {
                            waiting = false;
                        }
                    }
                    break; }
                case 0x14: { //call an object's script with the given self and source
                    // Self (235), source (226) and result (234) are saved and restored so the
                    // nested object script cannot disturb the caller's values.
                    short savedSelf = script_variables[235];
                    short savedSource = script_variables[226];
                    short savedResult = script_variables[234];
                    script_variables[235] = shortparams[0];
                    script_variables[226] = shortparams[1];
                    gtm_script_callObject(shortparams[0], shortparams[2], -1, false, shortparams[1]);
                    script_variables[235] = savedSelf;
                    script_variables[226] = savedSource;
                    script_variables[234] = savedResult;
                    break; }
                case 0x15: { //shake the screen
                    int len = shortparams[0];
                    gameObjects_visibilityCacheRefresh(true);
                    // The vibration lasts half the shake time; the shake loop below moves the view
                    // by -2 to +2 pixels every 10 ms.
                    device_vibrate(80, len >> 1);
                    int savedX = screenViewCurrentX;
                    int savedY = screenViewCurrentY;
                    while (len > 0) {
                        screenViewCurrentX = savedX + utils_random(5) - 2;
                        screenViewCurrentY = savedY + utils_random(5) - 2;
                        backbuffer_tick(-1);
                        paintForce();
                        utils_sleep(10);
                        len -= 10;
                    }
                    // The view is put back exactly where it was, so the shake leaves no offset.
                    screenViewCurrentX = savedX;
                    screenViewCurrentY = savedY;
                    backbuffer_tick(-1);
                    break; }
                case 0x16: //vibrate
                    device_vibrate(80, shortparams[0]);
                    break;
                case 0x17: //gtm_music_play
                    sound_PlayMusic(shortparams[0]);
                    break;
                case 0x18: //script_gfx_splash_show
                    // With the flag set the last key is cleared before the splash and a two-second
                    // pause follows it.
                    if (boolparams[0]) {
                        keyCodeLast = 0;
                    }
                    gtm_doSplashEffect(boolparams[0] ? 4 : 5, 5);
                    if (boolparams[0]) {
                        utils_sleep(2000);
                    }
                    break;
                case 0x19: { //gtm_script_restorePersistentObjects
                    final byte perses[] = loader_loadFile("/PERSOBJS.bin", shortparams[0]);
                    // Record layout: type byte (0x100 added), one signed byte, two little-endian
                    // 16-bit values, a property count, then per property a field byte and a
                    // little-endian 16-bit value. A truncated file throws and the whole restore
                    // stops there.
                    for (int i = 0, len = perses.length; i < len; ) {
                        int object_created = gameObjectCreate(0x0100 + (perses[i++] & 0xff), perses[i++], (perses[i++] & 0xff) + ((perses[i++] & 0xff) << 8), (perses[i++] & 0xff) + ((perses[i++] & 0xff) << 8));
                        // Restored objects get flag 0x04 so that they are treated as persistent.
                        gameObjectsFlags[object_created] |= 0x04;
                        int cntProps = (perses[i++] & 0xff);
                        for (int propNo = 0; propNo < cntProps; propNo++) {
                            gameObjectSetValue(object_created, perses[i++] & 0xff, (perses[i++] & 0xff) + ((perses[i++] & 0xff) << 8));
                        }
                    }
                    break; }
                case 0x1b: //menu_init
                    menu_init(shortparams[0]);
                    break;
                case 0x1c:
                    char[] caption;
                    // Zero or negative ids show the negated number as text instead of a string
                    // lookup; -5 displays "5".
                    if (shortparams[0] <= 0) {
                        caption = String.valueOf(-shortparams[0]).toCharArray();
                    } else {
                        caption = stringer_getText(shortparams[0]);
                    }
                    if (boolparams[2]/*prepend_space*/ || boolparams[3]/*prepend_cr*/) {
                        String prep = new String(caption);
                        if (boolparams[2]) {
                            prep = " " + prep;
                        }
                        if (boolparams[3]) {
                            // When both flags are set the backslash ends up before the space.
                            prep = "\\" + prep;
                        }
                        caption = prep.toCharArray();
                    }
                    if (boolparams[1]) {
                        // Appending is skipped when there is no caption yet; the new text then
                        // replaces it.
                        if (menu_caption != null) {
                            //append to the current caption
                            String prep = new String(menu_caption);
                            prep = prep + new String(caption);
                            caption = prep.toCharArray();
                        }
                    }
                    menu_setCaption(caption);
                    break;
                case 0x1d: //pause_addItem //pauseId, text, value, nochoices
System.out.println(shortparams[1]);
                    menu_addItem(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], boolparams[3]);
                    break;
                case 0x1e: //pause_addItemValue
                    menu_addItemValue(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], shortparams[3], boolparams[4]);
                    break;
                case 0x1f: //pause_addItemCheckbox, skipped for text 290
                    // The listed text ids are left out of the pause menu on purpose, so those
                    // options never appear.
                    if (shortparams[1] != 290) {
                        menu_addItemCheckbox(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], boolparams[3], shortparams[4], boolparams[5]);
                    }
                    break;
                case 0x20: //pause_addItemSlider, skipped for texts 286, 289 and 290
                    if (shortparams[1] != 286 && shortparams[1] != 289 && shortparams[1] != 290) {
                        menu_addItemSlider(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], shortparams[3], shortparams[4], shortparams[5], shortparams[6], boolparams[7]);
                    }
                    break;
                case 0x21: //menu_run
                    if (game_state == 2 && menu_type == 0) {
                        // A pending abbback in state 2 with menu type 0 is consumed once and
                        // forces the run flag to true.
                        if (abbback == true) {
                            abbback = false;
                            boolparams[0] = true;
                        }
                    }
//
                    retValue = menu_run((boolparams[0]));
                    // Result 253 sets aboutback so that the about screen can return correctly.
                    if (retValue == 253) {
                        aboutback = true;
                    }
                    break;
                case 0x22: //pause_result
                    retValue = menu_getItemValue(shortparams[0]);
                    break;
                case 0x23: //free_values //all items
                    menu_destroyValues();
                    break;
                case 0x24: { //pause_confirm
                    retValue = (menu_sayQuestion(stringer_getText(shortparams[0]), null) == 0) ? 0xffff : 0;
                    break; }
                case 0x25: //[suspend_
                    gtm_savePrepare();
                    break;
                case 0x26: { //[suspend_addEntry
                    gtm_saveObject(shortparams[0], shortparams[1]);
                    break; }
                case 0x27: //]suspend_
                    gtm_saveFlush();
                    break;
                case 0x28: { //[restore_
                    gtm_loadOpen();
                    break; }
                case 0x29: { //restore_nextEntryId
                    retValue = gtm_loadNextObjectId();
                    break; }
                case 0x2a: { //restore_nextEntryType
                    retValue = gtm_loadNextObjectType();
                    break; }
                case 0x2b: { //restore_populateNextEntry
                    gtm_loadObject(shortparams[0]);
                    break; }
                case 0x2c: { //]restore_
                    gtm_loadClose();
                    break; }
                case 0x2d: //battle_start: runs the object's script from the battle code
                    short savedSelf = script_variables[235];
                    short savedSource = script_variables[226];
                    short savedResult = script_variables[234];
                    script_variables[235] = shortparams[0];
                    script_variables[226] = shortparams[1];
                    final int backPc = script_pc;
                    // The battle script is loaded once and kept for later battles.
                    if (battle_script_code == null) {
                        battle_script_code = loader_loadFile("/BATTLE.bin", 0);
                    }
                    // The map's bytecode is swapped out for the battle bytecode while the object
                    // script runs, and is always put back along with its size.
                    final byte[] battle_script_codeMapSaved = script_code;
                    script_code = battle_script_code;
                    script_codeSize = script_code.length;
                    gtm_script_callObject(
                        shortparams[0],
                        shortparams[2],
                        -1,
                        false,
                        shortparams[1]
                    );
                    script_variables[235] = savedSelf;
                    script_variables[226] = savedSource;
                    script_variables[234] = savedResult;
//
                    script_code = battle_script_codeMapSaved;
                    script_codeSize = script_code.length;
                    // The program counter is restored only if the battle script did not break;
                    // after a break the interpreter must not resume the map script.
                    if (!script_break) {
                        script_pc = backPc;
                    }
                    break;
                case 0x2e: //gtm_testSaveAvailable
                    retValue = gtm_loadIsPossible() ? 0xffff : 0;
                    break;
                case 0x2f: //gtm_isGameActive
                    retValue = gtm_gameStarted ? 0xffff : 0;
                    break;
                case 0x30: //script_gui_newGame
                    gtm_newGame(boolparams[0]);
                    break;
                case 0x31: //gtm_menu_quit
                    custom_prefsSave();
                    game_thread = null;
                    script_reset(false, false);
                    script_break = true;
                    game_state = -1;
                    script_paused = false;
                    //terminate
                    game_midlet.exitRequested();
                    break;
                case 0x32: //script_gfx_splash_showCustom
                    custom_showSplash(shortparams[0]);
                    break;
                case 0x33: //script_gfx_resetVars
                    script_resetVars();
                    break;
                case 0x34: { //custom_prefsLoad
                    retValue = custom_prefsLoad() ? 0xFFFF : 0;
                    break; }
                case 0x35: { //custom_prefsSave
                    custom_prefsSave();
                    break; }
                case 0x36: { //gtm_secretGetVacantIndex -> returns the first vacant index, 3 if none
                    // The loop stops at the first empty slot; 3 means all three slots are used.
                    for (retValue = 0; retValue < 3 && gtm_secretCodes[retValue] != 0; retValue++) {
                    }
                    break; }
                case 0x37: { //gui_text_secretDisplay
                    menu_addItem(shortparams[0], encodeNumbers(gtm_secretCodes[shortparams[0]], gtm_secretCodeBits), -1, false);
                    break; }
                case 0x38: { //gtm_secretCodeSet
                    //find a vacant code slot
                    int slot = 0;
                    // When no slot is free, slot reaches 3 and the final store throws, which
                    // the outer catch swallows, so no code is saved.
                    for (; slot < 3; slot++) {
                        if (gtm_secretCodes[slot] == 0) {
                            break;
                        }
                    }
                    long secret = 0;
                    //pack the fields into the code, last bit width first
                    int bitIndex = gtm_secretCodeBits.length - 1;
                    int fieldValue = gameObjects[script_variables[227]][45/*HERO_PERS*/];
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
fieldValue = game_clock_gameCount;
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
// Total play time is rounded up to whole hours, then divided by 4; for example 10 hours 1 minute
// gives 11 hours and stores 2.
fieldValue = (int) ((game_clock_timePlayed + 3600000 - 1) / 3600000 >> 2);
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
fieldValue = (int) ((game_clock_timePlayedThisGame + 3600000 - 1) / 3600000);
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
fieldValue = script_variables[216];
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
fieldValue = shortparams[0];
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
// Only the digits of the version string are kept, so "1.2.3" packs as 123.
char version[] = game_midlet.getAppProperty("MIDlet-Version").toCharArray();
fieldValue = 0;
for (int k = 0; k < version.length; k++) {
  if (version[k] >= '0' && version[k] <= '9') {fieldValue = fieldValue * 10; fieldValue += version[k] - '0';}
 }
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    secret <<= gtm_secretCodeBits[--bitIndex];
// The last field is always zero.
fieldValue = 0;
secret += fieldValue & utils_getBitMask(gtm_secretCodeBits[bitIndex]);
                    gtm_secretCodes[slot] = secret;
                    custom_prefsSave();
                    retValue = slot;
                    break; }
                case 0x39: { //gtm_debug
                    if (battle_statusLine == null) {
                        battle_statusLine = "";
                    }
                    battle_statusLine += new String(encodeNumbers(gtm_secretCodes[shortparams[0]], gtm_secretCodeBits));
                    break; }
                case 0x3a: { //gtm_time_setBegin
                    custom_script_time_saved = System.currentTimeMillis();
                    custom_script_time_calls = 1;
                    break;}
                case 0x3b: { //gtm_time_getAverageDiffMillis
                    // Each call divides by one more than the last, so this is the elapsed time
                    // averaged over the calls made since the begin call.
                    retValue = (short) ((System.currentTimeMillis() - custom_script_time_saved) / (custom_script_time_calls++));
                    break;}
////////////////////////
                case 0x3c: { //battle_init
                    battle_init();
                    break;}
                case 0x3d: { //battle_moveLayers
                    battle_moveLayers(shortparams[0], shortparams[1]);
                    //return the average time per call, plus one
                    int average = 0;
                    if (battle_moveLayersCallCount == 0) {
                        average = 1;
                    } else {
                        // The elapsed time since the first call divided by the count is truncated
                        // to a short; one is added so that the result is never 0.
                        average = (short) ((System.currentTimeMillis() - battle_moveLayersCallFirst) / battle_moveLayersCallCount);
                        average += 1;
                    }
                    retValue = average;
break;
                }
                case 0x3e: { //battle_stepIntro
                    battle_stepIntro();
                    break;}
                case 0x3f: { //battle_showCreatureInfo
                    battle_showCreatureInfo(shortparams[0]);
                    break;}
                case 0x40: { //battle_attackFinish
                    battle_attackFinish(shortparams[0]);
                    break;}


                case 0x41: { //battle_getCreatureID
                    retValue = battle_getCreatureID(shortparams[0]);
                    break;}
                case 0x42: { //battle_setCreatureID
                    battle_setCreatureID(shortparams[0],shortparams[1]);
                    break;}
                case 0x43: { //battle_attackGetValue
                    retValue = battle_attackGetValue(shortparams[0], shortparams[1]);
                    break;}
                case 0x44: { //battle_attackSetValue
                    battle_attackSetValue(shortparams[0], shortparams[1], shortparams[2]);
                    break;}
                case 0x45: { //battle_selectTarget
                    retValue = battle_selectTarget(shortparams[0]);
                    break;}
                case 0x46: { //battle_attackTarget
                    battle_attackTarget(shortparams[0]);
                    break;}
                case 0x47: { //battle_getLastKey
                    retValue = battle_getLastKey();
                    break;}
                case 0x48: { //battle_handleSpecialAttack
                    battle_handleSpecialAttack(shortparams[0], shortparams[1]);
                    break;}
                case 0x49: { //battle_finish
                    battle_finish(shortparams[0]);
                    break;}
                case 0x4a: { //battle_dealDamage
                    battle_dealDamage(shortparams[0]);
                    break;}
                case 0x4b: { //battle_attackReturn
                    battle_attackReturn(shortparams[0]);
                    break;}
                case 0x4c: { //battle_getExpForLevel
                    retValue = battle_getExpForLevel(shortparams[0], shortparams[1]);
                    break;}
                case 0x4d: { //battle_appendStatusLine
battle_appendStatusLine(shortparams[0], boolparams[1]);
break;}
                case 0x4e: { //show the battle status line
// In battle state 10 the collected status line is shown in a text box and then cleared; in other
// states it is drawn as a status line.
if (battle_state == 10) {
if (heroObject != null) {
        anim_setAnim(heroObjectId, 8, 0, -1, false);
    }
    menu_sayText(battle_statusLine.toCharArray(), -1, -801819159, -805043072, device_screenWidth >> 1, device_screenHeight >> 1, device_screenWidth - (2 * 5), device_screenHeight >> 1, 24, Integer.MAX_VALUE, true);
   battle_statusLine = null;
                } else {
battle_showStatusLine();
                }

break;
                }
                case 0x4f: { //battle_waitForKey
battle_waitForKey();
break;
                }
                case 0x50: { //battle_shakeMap
int time = shortparams[0];
                    // battle_shaking is set only while the shake runs.
                    battle_shaking = true;
                    device_vibrate(80, (time >> 1));
                    //this loop = sleep (blocking)
                    while (time > 0) {
                        paintForce();
                        utils_sleep(10);
                        time -= 10;
                        //no tick or key check (ignore)
                    }
battle_shaking = false;
                    break;}

                case 0x51: { //battle_spawnRommelPup
battle_spawnRommelPup(shortparams[0], shortparams[1]);
break;
                }
                case 0x52: { //gtm_clearObjects
                    gtm_clearObjects();
break;
                }
                case 0x53: { //battle_getRandom
                    retValue = battle_getRandom(shortparams[0]);
break;
                }
                default:
                    break;
            }
        } catch (Exception xe) {
        }
//return type
        if ((signature & 0x80) != 0) {
            script_push(retValue);
        }
    }



	public static boolean game_pauseDisabledOnce;



	public static byte[][] gtm_sfx;

	public static int midi_backSong;


	public static boolean backbuffer_scrollAccordingToHeroDir;



	// menu and stringer



	// 32 characters used by encodeNumbers()
	public static final char[] SECRET_ENCODE_ALPHABET;
	public static final char[] FONT_SPLIT_MARK;
	public static int FONT_DELAY_WORD, FONT_DELAY_PAGE;

	public static final void custom_script_defineResource(int type, int id, int length) {
	}

	public static final void custom_script_variable_word_set(int number, int value, boolean changed) {
		switch (number) {
			case 0:
				// device capabilities, read-only
				script_variables[0] = (short) device_checkCapabilities();
				break;

			case 1:
				// menu transparency
				if (value == -1) {
					value = 0xD0;
					script_variables[1] = (short) value;
				}
				// The transparency value goes into the alpha byte of the menu color, e.g. 0xD0
				// becomes 0xD0000000.
				MENU_TRANSPARENCY = value << 24;
				break;

			case 2:
				// sound volume
				if (value == -1) {
					value = 50;
					script_variables[2] = (short) value;
				}
				sound_setVolume(value);
				break;

			case 3:
				// game width
				if (value == -1) {
					value = 4; // 1/4=0.25 -->FULL SCREEN
					script_variables[3] = (short) value;
				}
				int oldsize = backbuffer_frameSize;
				// Frame size is (4 - value) * 32 pixels: value 4 gives 0 (full screen), value 3
				// gives 32 and value 0 gives 128; the half is used for the top and bottom border.
				backbuffer_frameSize = ((4 - value) << 4) << 1;
				backbuffer_frameSizeHalf = backbuffer_frameSize >> 1;


				// Rounds the device width up to a multiple of 16 so it covers whole 16-pixel
				// tiles, e.g. 176 stays 176 and 170 becomes 176.
				realScreenWidth = ((device_screenWidth + 16 - 1) & (~(16 - 1)));
				realScreenWidthTiles = realScreenWidth >> 4;

				// The height excludes the frame before rounding up to whole tiles, e.g. 208 with
				// frame 32 gives 176.
				realScreenHeight = ((device_screenHeight - backbuffer_frameSize + 16 - 1) & (~(16 - 1)));
				realScreenHeightTiles = realScreenHeight >> 4;

				script_setVariable(233, realScreenWidth, false);
				script_setVariable(232, realScreenHeight, false);
				//now it's time to reload backbuffer
				backbuffer_adjustToCurrentRoom();
				if (backbuffer_image != null) {
					// Dropping the image makes the following backbuffer_tick(-1) rebuild it at the
					// new size.
					backbuffer_image = null;
					// Shifts the view by half the change in frame size so the visible area stays
					// put vertically when the frame grows or shrinks.
					screenViewNextY += (backbuffer_frameSize - oldsize) >> 1;
					screenViewCurrentY = screenViewNextY;
					backbuffer_tick(-1);
				}
				//better not to pause now
				game_pauseDisabledOnce = true;
				break;
			case 215:
				//there's just two possible values for that variable
				backbuffer_scrollAccordingToHeroDir = value == 0;
				break;

			case 222: 
				battle_attackID = value;
				break;
			case 223: 
				creature_defend = value;
				break;
			case 224: 
				creature_attack = value;
				break;
			case 225: 
				battle_state = value;
				break;

			case 227:
				// hero object: the AI mode moves over to the new hero
				if (value >= 0) {
					short aimode = -1;
					if (heroObject != null) {
						aimode = heroObject[35];
						heroObject[35] = -1;
					}
					// Negative values are ignored, so the hero object and its id never take a
					// negative index.
					heroObject = gameObjects[heroObjectId = value];
					if (aimode >= 0) {
						heroObject[35] = aimode;
					}
				}
				break;
		}
	}

	public static final void custom_script_variable_bool_set(int number, boolean value, boolean changed) {
		switch (number) {
			case 0:
				// vibration
				if (value & changed) {
					device_vibrate(80, 250);
				}
				break;

			case 1:
				// lights
				if (changed) {
					if (value) {
						device_setLights(100);
					} else {
						device_stopLights();
					}
				}
				break;

			case 3:
				// sound samples
				if (value && (gtm_sfx == null)) {
					gtm_loadSfx();
				}
				break;

			case 4:
				// background music
				if (value) {
					// midi_backSong is cleared before playing, which suggests sound_PlayMusic sets
					// it again; otherwise nothing would resume later.
					int song = midi_backSong;
					midi_backSong = -1;
					if (song != -1) {
						sound_PlayMusic(song);
						game_pauseDisabledOnce = true;
					}
				} else {
					sound_stopMusic();
				}
				break;

			case 2047:
				gtm_menu_force = value;
				break;
		}
	}

	public static final void custom_showPausedState() {
		// Re-entry is blocked: game_pauseDisabled is set for the whole time the pause text is
		// shown.
		if (game_pauseDisabled) {
			return;
		}
		// Menu and game state are saved because menu_sayText overwrites them while it shows the
		// pause text.
		char[] savedCaption = menu_caption;
		int[] savedInfo = menu_caption_wrapInfo;
		int savedMenuState = menu_oldState;
		int savedGameState = game_state;
		int savedGameNew = game_stateNew;
		int delta = menu_posYAnimationDelta;
		int posX = menu_posX;
		int posY = menu_posY;
		int width = menu_width;
		int height = menu_height;
		int icon = paint_icon;
		script_paused = false;
		game_pauseLaterFlag = false;
		game_paused = true;
		game_pauseDisabled = true;
		//stop music
		sound_stopMusic();
		menu_sayText(stringer_getText(297), -1, 0xD03535E9, 0xD0040480, device_screenWidth >> 1, device_screenHeight >> 1, device_screenWidth - 10, device_screenHeight >> 1, 24, Integer.MAX_VALUE, true);
		menu_caption = savedCaption;
		menu_caption_wrapInfo = savedInfo;
		menu_oldState = savedMenuState;
		//restart music, start from beginning
		int song = midi_backSong;
		midi_backSong = -1;
		if (song != -1) {
			sound_PlayMusic(song);
		}

		// In state 3 the menu is laid out again (width -1) instead of restoring the saved
		// geometry, and the saved slide delta is kept.
		if (game_state == 3) {
			menu_width = -1;
			menu_lines = menu_itemsCount;
			paintForce();
			menu_posYAnimationDelta = delta;
		} else {
			menu_posX = posX;
			menu_posY = posY;
			menu_width = width;
			menu_height = height;
		}

		game_state = savedGameState;
		game_stateNew = savedGameNew;
		// Paints once with icon -5 before the saved icon is restored.
		paint_icon = -5;
		paintForce();
		paint_icon = icon;
		game_pauseLaterFlag = false;
		game_pauseDisabled = false;
		game_paused = false;
	}

	public static final void custom_splashImageLoad(Image img, int bgColor) {
		game_splashImage = img;
		game_splashImageWidth = img.getWidth();
		game_splashImageHeight = img.getHeight();
		game_splashImageBackgroundColor = utils_getBackgroundColor(game_splashImage, true, bgColor);
	}

	public static final void custom_showSplash(int splashStage) {
		switch (splashStage) {
			case 0:
				game_splashImage = null;
				break;

			case 1:
				// show /s00.jpg, /s01.jpg, ... until one fails to load
				boolean repeat = true;
				int counter = 0;
				while (repeat) {
					// 100 + counter keeps the number at three digits so substring(1) gives a
					// two-digit name: 0 gives "00" and 7 gives "07".
					String fname = "/s" + (String.valueOf(100 + (counter++)).substring(1)) + ".jpg";
					try {
						custom_splashImageLoad(loader_loadImage(fname, -1), 0xFF000000);
						gtm_doSplashEffect(2, 5);
						utils_sleep(2500);
						gtm_doSplashEffect(3, 5);
					} catch (Exception e) {
						repeat = false;
					}
				}
				game_splashImage = null;
				break;

			case 2:
				try {
					custom_splashImageLoad(loader_loadImage("/s.png", -1), 0xFF000000);
					if (game_splashImage != null) {
						gtm_doSplashEffect(2, 5);
						utils_sleep(3000);
					}
				} catch (Exception e) {
				}
				break;

			case 3:
				try {
					game_state = 8;
					game_stateNew = -1;
					// display splash for GTM MIDlet
					custom_splashImageLoad(loader_loadImage("/o.jpg", -1), 0xFF000000);
					if (game_splashImage != null) {
						gtm_doSplashEffect(2, 5);
						utils_sleep(1000);
					}
				} catch (Exception e) {
				}
				break;
		}
	}

	public static final int device_checkCapabilities() {
		int res = 0;

		res |= 2;
		res |= 0x20;
		res |= 1;
		res |= 0x20;

		return res;
	}

	public static final void device_vibrate(int freq, int duration) {
		if (!script_getBoolVariable(0)) {
			return;
		}
		game_display.vibrate(duration);
	}

	public static final void device_stopVibra() {
		game_display.vibrate(0);
	}

	public static final void device_setLights(int level) {
		if (!script_getBoolVariable(1)) {
			return;
		}
		game_display.flashBacklight(level > 0 ? Integer.MAX_VALUE : 0);
	}

	public static final void device_stopLights() {
		game_display.flashBacklight(0);
	}

	/**
	 * Packs the bit fields of a number (widths given in bits, lowest field
	 * first) into 5-bit characters of SECRET_ENCODE_ALPHABET. Each character is
	 * rotated by a 4-bit checksum, which is appended as the last character. A
	 * space follows every third character.
	 */
	public static final char[] encodeNumbers(long number, int[] bits) {

		int bitSum = 0;
		int i;
		for (i = 0; i < bits.length; i++) {
			bitSum += bits[i];
		}
		// Room for one char per 5 bits plus the checksum char; the spaces added every third char
		// can grow the buffer beyond this.
		StringBuffer res = new StringBuffer((bitSum / 5) + 2);
		int checksum = 0xEA; // 11101010
		int[] nums = new int[bits.length];
		for (i = 0; i < nums.length; i++) {
			// Fields are taken from the low bits upward; the sum of bits should stay within 64 so
			// the long holds every field.
			nums[i] = (int) (number & utils_getBitMask(bits[i]));
			number >>>= bits[i];
			checksum ^= nums[i];
		}
		// Only 4 bits are kept, so the rotation is 0..15 and the last char is one of the first 16
		// alphabet entries.
		checksum &= 0xF;

		int rotation = checksum;
		int numCnt = 0;
		int bitCnt = 0;
		int charCount = 0;

		// A last partial group of 5 bits reads into the next field; bitSum should be a multiple of
		// 5, otherwise numCnt runs past nums.
		for (i = 0; i < bitSum; i += 5) {
			int dataBits = 0;

			for (int j = 0; j < 5; j++) {
				dataBits |= ((nums[numCnt] >> bitCnt) & 1) << j;
				bitCnt++;
				if (bitCnt >= bits[numCnt]) {
					bitCnt = 0;
					numCnt++;
				}
			}
			// The rotation is added modulo 32, e.g. 29 + 5 = 34 becomes 2.
			dataBits += rotation;
			if (dataBits > 31) {
				dataBits -= 32;
			}
			res.append(SECRET_ENCODE_ALPHABET[dataBits]);
			//postprocessing
			if(++charCount == 3){
				res.append(' ');
				charCount=0;
			}
		}

		res.append(SECRET_ENCODE_ALPHABET[checksum & 31]);

		return res.toString().toCharArray();
	}

	public static final void font_DrawNum(int fontId, int number, int precision, int posX, int posY, boolean showSign) {
		// The buffer is created but never filled with the digits of number, so only chars of value
		// zero are drawn.
		char[] txt = new char[precision + (showSign ? 1 : 0)];
		font_DrawText(fontId, txt, 0, txt.length, posX, posY);
	}

	public static final void font_DrawString(int fontId, String str, int posX, int posY) {
		char[] txt = str.toCharArray();
		font_DrawText(fontId, txt, 0, txt.length, posX, posY);
	}

	public static final void font_DrawText(int fontId, char[] txt, int from, int length, int posX, int posY) {
		if ((txt == null) || (length == 0)) {
			return;
		}
		Graphics g = paint_graphics;
		g.setFont(font_objects[fontId]);
		//draw shadow
		if (font_shadowColors[fontId] != Integer.MIN_VALUE) {
			g.setColor(font_shadowColors[fontId]);
			g.drawChars(txt, from, length, posX, posY +1, Graphics.TOP | Graphics.LEFT);
		}
		// draw text
		g.setColor(font_colors[fontId]);
		g.drawChars(txt, from, length, posX +1, posY, Graphics.TOP | Graphics.LEFT);
	}

	public static final int font_BaseLine(int fontId) {
		return font_objects[fontId].getBaselinePosition();
	}

	public static final int font_Height(int fontId) {
		return font_objects[fontId].getHeight();
	}

	public static final int font_CharWidth(int fontId, char chr) {
		return font_objects[fontId].charWidth(chr);
	}

	public static final int font_StringWidth(int fontId, String str) {
		char[] txt = str.toCharArray();
		return font_TextWidth(fontId, txt, 0, txt.length);
	}

	public static final int font_TextWidth(int fontId, char[] txt, int from, int length) {
		return font_objects[fontId].charsWidth(txt, from, length);
	}

	public static final void font_SetColor(int fontId, int color) {
		font_colors[fontId] = color;
	}

	public static int[] font_colors;
	public static Font[] font_objects;
	// per font: face << 16 | style << 8 | size
	public static final int[] font_defs;

	public static final void font_init(int numOfFonts) {
		font_colors = new int[numOfFonts];
		font_shadowColors = new int[numOfFonts];
		font_objects = new Font[numOfFonts];
	}

	public static final void font_load() {
		font_init(2);
		for (int i = 0; i < 2; i++) {
			int def = font_defs[i];
			// Splits a def into face, style and size, e.g. 0x000100 gives face 0, style 1 and size
			// 0.
			font_objects[i] = Font.getFont((def & 0xFF0000) >> 16, (def & 0xFF00) >> 8, def & 0xFF);
			font_colors[i] = -1;
			font_shadowColors[i] = 0;
		}
	}

	public static final int[] font_getWrapMarks(char[] txt, char delimiter, int width, int height, int fontId, int lineSpacing, boolean processSpecialChars) {

		int maxCharIdx = txt.length;
		int currLine = 0;
		int maxLineWidth = 0;
		int[] tmpMarks = new int[50];
		final boolean noDelimiter = (delimiter == 0);
		// The width of 'i' is used as the narrowest char, so the count is an upper bound; with a
		// delimiter it is multiplied by 4.
		int maxCharsPerLine = Math.max((width / font_CharWidth(fontId, 'i')) * (noDelimiter ? 1 : 4), 1);
		int txtIdx = 0;
		final int txtLen = txt.length;
		while ((maxCharIdx >= 0) && (currLine < 50)) {
			int currWidth = 0;
			int skipChars = 0;
			maxCharIdx = Math.min(maxCharsPerLine, txtLen - txtIdx);
			int maxCharIdxWidthOK = -1;
			int maxCharIdxDelimiter = -1;
			int maxCharIdxPageBreak = -1;
			int maxCharIdxNewLine = -1;
			int maxCharIdxSpace = -1;
			boolean forcedSplit = false;
			if (maxCharIdx <= 0) {
				break;
			}

			for (int i = 0; (i < maxCharIdx) && (maxCharIdxDelimiter == -1) && (maxCharIdxNewLine == -1); i++) {
				if (currWidth <= width) {
					maxCharIdxWidthOK = i + 1;
				} else if (noDelimiter && (maxCharIdxSpace >= 0)) {
					break;
				}
				char currChar = txt[txtIdx + i];
				if (currChar == ' ') {
					//always remember last space
					maxCharIdxSpace = i;
				} else if (processSpecialChars) {
					if ((maxCharIdxNewLine == -1) && (currChar == '\\')) {
						maxCharIdxNewLine = i;
					} else if ((maxCharIdxPageBreak == -1) && (currChar == '~')) {
						maxCharIdxPageBreak = i;
					} else if ((maxCharIdxPageBreak == -1) && (currChar == '_')) {
						maxCharIdxPageBreak = i;
					} else if ((!noDelimiter) && (maxCharIdxDelimiter == -1) && (currChar == delimiter)) {
						maxCharIdxDelimiter = i;
					} else if ((maxCharIdxDelimiter == -1) && (i == maxCharIdx - 1) && (txtIdx + maxCharIdx == txt.length)) {
						maxCharIdxDelimiter = i + 1;
					} else if (currChar == '|') {
						// non-wrapping space
						txt[txtIdx + i] = ' ';
						currChar = ' ';
					}
				}
				currWidth += font_CharWidth(fontId, currChar);
			}
			if (maxCharIdxSpace > -1) {
				maxCharIdx = maxCharIdxSpace;
			}
			if (maxCharIdxNewLine > -1) {
				maxCharIdx = maxCharIdxNewLine;
			}
			if (maxCharIdxDelimiter > -1) {
				maxCharIdx = maxCharIdxDelimiter;
			}
			// The order sets precedence: a page break beats a delimiter, which beats a newline,
			// which beats the last space.
			if (maxCharIdxPageBreak > -1) {
				maxCharIdx = maxCharIdxPageBreak;
			}

			skipChars = 1;

			if (noDelimiter && (maxCharIdxWidthOK < maxCharIdx)) {
				// Leaves room for the split mark drawn after a line cut inside a word; no char is
				// skipped because the cut is not at a separator.
				maxCharIdx = maxCharIdxWidthOK - 3;
				skipChars = 0;
				forcedSplit = true;
			}
			int lineWidth = font_TextWidth(fontId, txt, txtIdx, maxCharIdx);
			if (lineWidth > maxLineWidth) {
				maxLineWidth = lineWidth;
			}
			// start index in the upper 16 bits, length below, bit 15 marks a forced split
			tmpMarks[currLine] = (txtIdx << 16) + maxCharIdx + (forcedSplit ? (1 << 15) : 0);
			txtIdx += maxCharIdx + skipChars;


			currLine++;
		} // while	   

		// The header is 15 slots: [0] lines, [1] lines per page, [2] lines on page, [3] first
		// line, [4] next line, [5] max width, [6]/[7] heights, [12] font, [13] delay, [14] line
		// spacing.
		int[] finalMarks = new int[currLine + 15];
		int lineHeight = font_Height(fontId) + lineSpacing;
		int linesPerPage = height / lineHeight;
		finalMarks[0] = currLine;
		finalMarks[14] = lineSpacing;
		finalMarks[1] = linesPerPage;
		finalMarks[3] = -1;
		finalMarks[4] = 0;
		finalMarks[5] = maxLineWidth;
		finalMarks[6] = currLine * lineHeight;
		if (currLine > 0) {
			finalMarks[10] = (linesPerPage * lineHeight) / currLine;
			finalMarks[11] = (linesPerPage * lineHeight) % currLine;
		}
		finalMarks[9] = -1;
		finalMarks[8] = 0;
		finalMarks[12] = fontId;
		System.arraycopy(tmpMarks, 0, finalMarks, 15, currLine);
		font_nextPage(txt, finalMarks);
		return finalMarks;
	}

	public static final boolean font_isLastPage(int[] lineBreaks) {
		return lineBreaks[4] == lineBreaks[0];
	}

	public static final void font_nextPage(char[] txt, int[] lineBreaks) {
		// After the last page it wraps back to the first.
		if (lineBreaks[4] >= lineBreaks[0]) {
			lineBreaks[3] = -1;
			lineBreaks[4] = 0;
		}
		int i = 0;
		int firstLine = lineBreaks[3] = lineBreaks[4];
		int maxNumLines = lineBreaks[1];
		if (maxNumLines > (lineBreaks[0] - firstLine)) {
			maxNumLines = lineBreaks[0] - firstLine;
		}
		int wordCount = 0;
		lineBreaks[13] = FONT_DELAY_PAGE;

		int maxLineWidth = 0;
		while (i < maxNumLines) {
			int idx = 15 + firstLine + i;
			int from = lineBreaks[idx] >>> 16;
			int len = lineBreaks[idx] & 0x7FFF;// (len>>>15) is forcedSplit flag
			int lastSpace = from;
			int lineWidth = font_TextWidth(lineBreaks[12], txt, from, len);
			if (lineWidth > maxLineWidth) {
				maxLineWidth = lineWidth;
			}
			for (int charIdx = from; charIdx < (from + len); charIdx++) {
				char currChar = txt[charIdx];
				if (currChar == ' ') { // end word			    	
					// Only words longer than 3 chars count toward the reading delay.
					if (charIdx - lastSpace > 3) {
						wordCount++;
					}
					lastSpace = charIdx;
				}
			}
			if (from + len - lastSpace > 3) {
				wordCount++;
			}
			i++;
			// end of text?
			if (txt.length <= (from + len)) {
				continue;
			}
			char nextChar = txt[from + len];
			// this page break does not wait for words to be read
			if (nextChar == '_') {
				wordCount = 0;
			}
			// break
			if ((nextChar == '~') || (nextChar == '_')) {
				break;
			}
		}		                                                          
					
		lineBreaks[2] = i;
		lineBreaks[13] += wordCount * FONT_DELAY_WORD;
		lineBreaks[7] = i * (font_Height(lineBreaks[12]) + lineBreaks[14]);
		lineBreaks[5] = maxLineWidth;
		lineBreaks[9]++;
	}

	public static final void font_paintTextSplit(int fontId, int txtX, int txtY, int width, int txtJustify, String txt, int color) {
		char[] chars = txt.toCharArray();
		int[] wraps = font_getWrapMarks(chars, (char) 0, width, 1000, fontId, 2, true);
		font_SetColor(fontId, color);
		font_paintTextSplit(txtX, txtY, -1, txtJustify, chars, wraps);
	}

	/**
	 * Draw a line (something similiar to paragraph) of text.
	 *
	 * @param txtX
	 * @param txtY
	 * @param txtJustify
	 */
	public static final void font_paintTextSplit(int txtX, int txtY, int bgColor, int txtJustify, char[] txt, int[] lineBreaks) {
		Graphics g = paint_graphics;

		int lineHeight = font_Height(lineBreaks[12]) + lineBreaks[14];
		int i = 15 + lineBreaks[3];
		int txtWidth = lineBreaks[5];

		// horizontal anchor of the block
		switch (txtJustify & 0xC) {
			case 4:
				txtX -= lineBreaks[5];
				break;
			case 8:
				txtX -= (lineBreaks[5] >> 1);
				break;
		}
		// vertical anchor of the block
		switch (txtJustify & 0x30) {
			case 16:
				txtY -= lineBreaks[7];
				break;
			case 32:
				txtY -= (lineBreaks[7] >> 1);
				break;
		}

		if ((txtJustify & 0x40) != 0) {
			// keep the text on screen
			final int border = 0;
			final int maxX = device_screenWidth - border;
			if (txtX < border) {
				txtX = border;
			} else if (txtX + lineBreaks[5] > maxX) {
				txtX = maxX - lineBreaks[5];
			}
			if (txtY < 0) {
				txtY = 0;
			}
		}

		int txtBottom = lineBreaks[7] + txtY;

		// draw my background
		if (bgColor != 0xFF00FF) {
			utils_setColor(bgColor);
			g.fillRect(txtX, txtY, txtWidth, txtBottom - txtY);
		}

		while ((i < lineBreaks.length) && ((txtY + lineHeight) <= txtBottom)) {

			int xShift = 0;
			int from = lineBreaks[i] >>> 16;
			int len = lineBreaks[i] & 0xFFFF;
			boolean forcedSplit = false;

			if (len >>> 15 == 1) {
				len &= 0x7FFF;
				forcedSplit = true;
			}

			int lineWidth = font_TextWidth(lineBreaks[12], txt, from, len);

			// alignment of the line inside the block
			switch (txtJustify & 3) {
				case 1:
					xShift = (txtWidth - lineWidth) >> 1;
					break;

				case 2:
					xShift = txtWidth - lineWidth;
					break;
			}

			if ((xShift < 0)) {
				xShift = 0;
			}

			font_DrawText(lineBreaks[12], txt, from, len, txtX + xShift, txtY);
			if (forcedSplit) {
				font_DrawText(lineBreaks[12], FONT_SPLIT_MARK, 0, 1, txtX + xShift + lineWidth, txtY);
			}

			// goto next
			txtY += lineHeight;
			i++;
			// Records progress so font_nextPage goes on from the first line not yet drawn.
			lineBreaks[4] = i - 15;

			// stop at a page break
			if (txt.length <= (from + len)) {
				continue;
			}

			char nextChar = txt[from + len];

			if ((nextChar == '~') || (nextChar == '_')) {
				break;
			}

		} // while 2	

	}


	//====================================================
	// Backbuffer
	//====================================================
	public static boolean backbuffer_dirty = true;

	public static int effectiveScreenWidth = 0;
	public static int effectiveScreenHalfWidth = 0;
	public static int effectiveScreenHeight = 0;
	public static int effectiveScreenHalfHeight = 0;
	public static int realScreenWidth = 0;
	public static int realScreenHeight = 0;
	public static int screenViewCurrentX = 0;
	public static int screenViewCurrentY = 0;
	public static int screenViewNextX = 0;
	public static int screenViewNextY = 0;

	//====================================================
	// Arrays
	//====================================================

	 // MAIN generic game object repository

	 // bit 0 = visible
	// maps a 3x3 neighbourhood index to a direction
	public static final byte[] gameObjectDirArray;

	// x/y shift pairs per direction
	public static short[] gameObjectDirShiftArray;

	public static byte[][] gameObjectTemplates;

	public static int gameObjectsCount = 0;
	public static int gameObjectCurrentId = 1;
	public static short[] gameObjectCurrent;


	public static short[] gameObjectTypeGroupCacheIDs;
	public static short[][] gameObjectTypeGroupCacheValues;


	public static int[] foundObjects;

	public static final void gameObjectCenterToHero(boolean force)
	{

		if (heroObject == null)
			return;
		int heroX = heroObject[4];
		int heroY = heroObject[5];
		int r1x = 0, r1y = 0, r1w = 0, r1h = 0;
		int r2x = 0, r2y = 0, r2w = 0, r2h = 0;
		// hero position relative to the current view
		int heroBoundTestLeftTopX = heroX - screenViewCurrentX - 2;
		int heroBoundTestLeftTopY = heroY - screenViewCurrentY - 2;
		heroX -= effectiveScreenHalfWidth;
		heroY -= effectiveScreenHalfHeight;
		// screen edge strips in the hero's facing direction (index 9 = dir)
		switch (heroObject[9]) {
		case 0:
			r1x = 0;
			r1y = 0;
			r1w = realScreenWidth;
			r1h = effectiveScreenHalfHeight >> 2;
			break;
		case 1:
			r1x = 0;
			r1y = 0;
			r1w = realScreenWidth;
			r1h = effectiveScreenHalfHeight >> 2;
			r2x = realScreenWidth
					- (effectiveScreenHalfWidth >> 2);
			r2y = 0;
			r2w = (effectiveScreenHalfWidth >> 2);
			r2h = realScreenHeight;
			break;
		case 2:
			r1x = realScreenWidth
					- (effectiveScreenHalfWidth >> 2);
			r1y = 0;
			r1w = (effectiveScreenHalfWidth >> 2);
			r1h = realScreenHeight;
			break;
		case 3:
			r1x = 0;
			r1y = realScreenHeight
					- (effectiveScreenHalfHeight >> 2);
			r1w = realScreenWidth;
			r1h = effectiveScreenHalfHeight >> 2;
			r2x = realScreenWidth
					- (effectiveScreenHalfWidth >> 2);
			r2y = 0;
			r2w = effectiveScreenHalfWidth >> 2;
			r2h = realScreenHeight;
			break;
		case 4:
			r1x = 0;
			r1y = realScreenHeight
					- (effectiveScreenHalfHeight >> 2);
			r1w = realScreenWidth;
			r1h = effectiveScreenHalfHeight >> 2;
			break;
		case 5:
			r1x = 0;
			r1y = realScreenHeight
					- (effectiveScreenHalfHeight >> 2);
			r1w = realScreenWidth;
			r1h = effectiveScreenHalfHeight >> 2;
			r2x = 0;
			r2y = 0;
			r2w = effectiveScreenHalfWidth >> 2;
			r2h = realScreenHeight;
			break;
		case 6:
			r1x = 0;
			r1y = 0;
			r1w = (effectiveScreenHalfWidth >> 2);
			r1h = realScreenHeight;
			break;
		case 7:
			r1x = 0;
			r1y = 0;
			r1w = realScreenWidth;
			r1h = effectiveScreenHalfHeight >> 2;
			r2x = 0;
			r2y = 0;
			r2w = effectiveScreenHalfWidth >> 2;
			r2h = realScreenHeight;
			break;
		}

		// Recentres when forced, when the hero's 4x4 box around its position touches a leading
		// edge strip, when it is off screen, or when field 35 is not 1000.
		if (force
				|| ((r1x + r1w >= heroBoundTestLeftTopX && r1x <= heroBoundTestLeftTopX
						+ 4)
						&& (r1y + r1h >= heroBoundTestLeftTopY && r1y <= heroBoundTestLeftTopY
								+ 4))
				|| ((r2x + r2w >= heroBoundTestLeftTopX && r2x <= heroBoundTestLeftTopX
						+ 4)
						&& (r2y + r2h >= heroBoundTestLeftTopY && r2y <= heroBoundTestLeftTopY
								+ 4))
				|| 0 + realScreenWidth < heroBoundTestLeftTopX
								+ 2
				|| 0 > heroBoundTestLeftTopX + 2 + 1
				|| 0 + realScreenHeight < heroBoundTestLeftTopY
								+ 2
				|| 0 > heroBoundTestLeftTopY + 2 + 1
				|| heroObject[35] != 1000) {
			if (backbuffer_scrollAccordingToHeroDir)
				switch (heroObject[9]) {
				case 0:
					heroY -= effectiveScreenHalfHeight >> 1;
					break;
				case 2:
					heroX += effectiveScreenHalfWidth >> 1;
					break;
				case 4:
					heroY += effectiveScreenHalfHeight >> 1;
					break;
				case 6:
					heroX -= effectiveScreenHalfWidth >> 1;
					break;
				}
			// Clamps the view to the map, so the view is never left of or above 0 on maps at least
			// one screen large. On a smaller map the right or bottom clamp gives a negative
			// offset.
			if (heroX < 0)
				heroX = 0;
			else if (heroX
					+ effectiveScreenWidth > backbuffer_currentMapPixelWidth)
				heroX = backbuffer_currentMapPixelWidth - effectiveScreenWidth;
			if (heroY < 0)
				heroY = 0;
			else if (heroY
					+ effectiveScreenHeight > backbuffer_currentMapPixelHeight)
				heroY = backbuffer_currentMapPixelHeight
						- effectiveScreenHeight;

			screenViewNextX = heroX;
			screenViewNextY = heroY;
			if (!force && backbuffer_scrollDisabled
					&& (screenViewCurrentX != screenViewNextX || screenViewCurrentY != screenViewNextY)) {
				// jump straight to the new view and redraw everything
				screenViewCurrentX = screenViewNextX;
				screenViewCurrentY = screenViewNextY;
				// The backbuffer is aligned to 16 pixel cells and starts one cell before the view;
				// e.g. view x 37 gives sec 32 and world x 16.
				backbufferSecX = screenViewCurrentX
						& ~0xf;
				backbufferSecY = screenViewCurrentY
						& ~0xf;

				backbuffer_worldPosX = backbufferSecX - 16;
				backbuffer_worldPosY = backbufferSecY - 16;

				backbuffer_dirty = true;
				paint_icon = -5;

				// A full paint happens with the dirty flag set, and the flag is set again
				// afterwards, so the next tick also rebuilds the backbuffer.
				paintForce();
				backbuffer_dirty = true;

				gameObjects_visibilityCacheRefresh(false);
				backbuffer_tick(-1);
				paint_icon = -1;
			}
		}
	}

	/**
	 * Builds a 3x3 index from the signs of the x and y differences, where 4 means the same
	 * position, then maps it to a direction through gameObjectDirArray.
	 */
	public static final short gameObjectComputeDir(int objectId,
			int x, int y, boolean realistic)
	{

		short[] object = gameObjects[objectId];
		int myDir = 4;
		if (x < object[4]) {
			myDir -= 1;
		} else if (x > object[4]) {
			myDir += 1;
		}
		if (y < object[5]) {
			myDir -= 3;
		} else if (y > object[5]) {
			myDir += 3;
		}
		myDir = gameObjectDirArray[myDir];
		// With realistic on, a diagonal whose one axis is more than twice the other is turned one
		// step toward the closer main direction; e.g. xDiff 10 and yDiff 4 gives myDir + 1.
		if (realistic) {
			if ((myDir & 1) == 1) {
				int xDiff = x - object[4];
				if (xDiff < 0)
					xDiff = -xDiff;
				int yDiff = y - object[5];
				if (yDiff < 0)
					yDiff = -yDiff;
				if (xDiff > yDiff << 1)
					myDir++;
				else if (yDiff > xDiff << 1)
					myDir--;
			}
		}
		// The step down can give -1, which is folded back before the & 7 keeps the result in 0..7.
		if (myDir < 0)
			myDir = -myDir;
		return (short) (myDir & 7);
	}

	public static final short gameObjectCreate(int type, int map,
			int x, int y)
	{

		if (type < 0)
			return -1;
		short[] newObject = null;
		// ids below 256 name an existing object, which is only moved
		if (type < 256
				&& type < gameObjects.length
				&& gameObjects[type] != null) {
			newObject = gameObjects[type];
			if ((gameObjectsFlags[type] & 1) != 0)
				backbuffer_UnregisterParkedObject(type, newObject[4], newObject[5],
						newObject[17], newObject[18]);
			newObject[3] = (short) map;
			newObject[4] = (short) x;
			newObject[5] = (short) y;
			gameObjects_visibilityCacheRefresh(false);
			return (short) type;
		}
		// A collection is requested only when free memory drops under 5000 bytes.
		if (Runtime.getRuntime().freeMemory() < 5000L)
			utils_Gc();
		if (gameObjectsCount + 1 > gameObjects.length) {
			gameObjects = (short[][]) utils_Realloc(gameObjects, gameObjectsCount
					+ 10);
			backbuffer_parkStatus = (long[]) utils_Realloc(
					backbuffer_parkStatus,
					gameObjectsCount
							+ 10);
			gameObjectsFlags = (byte[]) utils_Realloc(gameObjectsFlags,
					gameObjectsCount + 10);
		}
		short newGOIndex = 0;
		// Takes the lowest free slot. The realloc above leaves room for at least one, so the check
		// after the loop only fails if the table has no free slot.
		for (; newGOIndex < gameObjects.length;
				newGOIndex++)
			if (gameObjects[newGOIndex] == null)
				break;
		if (gameObjects[newGOIndex] != null) {
			return -1;
		}
		// From here on type is a template index, so type 256 reads template 0. A type at or above
		// 256 plus the template count is out of range.
		type -= 256;
		byte[] templateObj = gameObjectTemplates[type];
		int dataIndex = 0;
		// The first template byte is read unsigned, so an object holds at most 255 fields. Every
		// field starts at -1 until the template sets it.
		newObject = new short[templateObj[dataIndex++] & 0xFF];
		gameObjects[newGOIndex] = newObject;
		for (int i = 0; i < newObject.length; i++)
			newObject[i] = -1;
		// template: length byte, then (field, low byte, high byte) triples
		dataIndex = 1;
		while (dataIndex < templateObj.length) {
			int index = templateObj[dataIndex++] & 0xFF;
			// Values are little endian: low byte first. E.g. bytes 0x34, 0x12 give 0x1234. A high
			// byte of 0x80 or more wraps to a negative short when it is stored.
			int value = ((templateObj[dataIndex++] & 0xFF))
					+ (((templateObj[dataIndex++] & 0xFF) << 8));
			gameObjectSetValue(newGOIndex, index, value);
		}

		// -1 marks the object as not yet parked in the backbuffer.
		backbuffer_parkStatus[newGOIndex] = -1L;
		newObject[3] = (short) map;
		if (map >= 0) {
			newObject[4] = (short) x;
			newObject[5] = (short) y;
		}

		// Field 9 is set to -1 first so that gameObjectSetDir does not return early on an
		// unchanged direction, and the direction's animation gets applied.
		short prevDir = newObject[9];
		newObject[9] = -1;
		gameObjectSetDir(newGOIndex,
				prevDir);
		gameObjectsCount++;
		return newGOIndex;
	}

	public static final short gameObjectCreateInFront(int type,
			boolean mustSpawn)
	{

		short[] creatorGO = gameObjects[gameObjectCurrentId];
		short newGOIndex = gameObjectCreate(type, creatorGO[3],
				creatorGO[4], creatorGO[5]);
		short[] newObject = gameObjects[newGOIndex];
		int newObjType = newObject[1];
		boolean objectParentBasedOriented = newObjType == 4
				|| newObjType == 256
				|| newObjType == 1;
		try {
			if (objectParentBasedOriented
					&& anim_framesAndTimes[newObject[7]][newObject[8]].length > creatorGO[9]) {
				newObject[9] = -1;
				gameObjectSetDir(newGOIndex, creatorGO[9]);
			}
		} catch (Exception e) {
		}

		anim_setFrame(newGOIndex);

		int xPos = creatorGO[4];
		int yPos = creatorGO[5];
		int cx;
		int cy;
		cx = xPos;
		cy = yPos;
		int dir = creatorGO[9];
		int width = (creatorGO[17] + newObject[17]) >> 1;
		int height = (creatorGO[18] + gameObjects[newGOIndex][18]) >> 1;
		if (creatorGO[19] == 0) {
			cx += gameObjectDirShiftArray[dir << 1]
					* (width + 3);
			cy += gameObjectDirShiftArray[(dir << 1)
					+ 1]
					* (height + 3);
		}
		int safeX = cx;
		int safeY = cy;

		// spawn checks run as the new object; the current one is restored afterwards
		int backuped_objectCurrentId = gameObjectCurrentId;
		boolean validPosFound = false;

		gameObjectCurrentId = newGOIndex;
		creatorGO = gameObjectCurrent = gameObjects[newGOIndex];

		if (mapCanSpawnAt(cx, cy) != 0) {

			// Offsets tried along each ring edge, in quarters from point A toward point B: 2 is
			// the midpoint, then 1 and 3, then the two corners 0 and 4.
			int[] tests = {
					2, 1, 3, 0, 4
			};
			// blocked, search rings of growing radius for a clear position
			mainLoop: for (int r = 1; r <= 3; r++) {
				for (int d = 0; d < 8; d++) {
					// The two directions flanking dir + d, so each ring edge is centred on one of
					// the 8 directions, starting with the one the creator faces.
					int checkDirFrom = (dir + d + 7)
							& 7;
					int checkDirTo = (dir + d + 1)
							& 7;
					int rW = (width >> 1) + 3;
					int rH = (height >> 1) + 3;
					rW *= r;
					rH *= r;
					int checkPointAX = xPos
							+ gameObjectDirShiftArray[checkDirFrom
									<< 1] * rW;
					int checkPointBX = xPos
							+ gameObjectDirShiftArray[checkDirTo
									<< 1] * rW;
					int checkPointAY = yPos
							+ gameObjectDirShiftArray[(checkDirFrom
									<< 1) + 1]
									* rH;
					int checkPointBY = yPos
							+ gameObjectDirShiftArray[(checkDirTo
									<< 1) + 1]
									* rH;

					// points between the two neighbouring directions, in quarters
					for (int checkPoint = 0; checkPoint < tests.length; checkPoint++) {
						// The difference is shifted before it is multiplied, so each step is
						// rounded down to a whole quarter; e.g. A=10, B=23 gives a step of 3 and a
						// midpoint of 16, not 16.5.
						cx = checkPointAX
								+ (tests[checkPoint]
										* (checkPointBX - checkPointAX
												>> 2));
						cy = checkPointAY
								+ (tests[checkPoint]
										* (checkPointBY - checkPointAY
												>> 2));

						if (mapCanSpawnAt(cx, cy) == 0) {
							validPosFound = true;
							break mainLoop;
						}
					}
				}
			}
		} else {
			validPosFound = true;
		}

		gameObjectCurrentId = backuped_objectCurrentId;
		creatorGO = gameObjectCurrent = gameObjects[backuped_objectCurrentId];

		// Ids below 256 name an existing object that gameObjectCreate only moves, so such an
		// object is never destroyed here. With mustSpawn, or for such an id, the object is placed
		// at the first blocked spot in front.
		if (!validPosFound && type >= 256
				&& !mustSpawn) {
			gameObjectDestroy(newGOIndex);
			return -1;
		} else if (!validPosFound) {
			cx = safeX;
			cy = safeY;
		}

		gameObjects[newGOIndex][4] = (short) cx;
		gameObjects[newGOIndex][5] = (short) cy;

		// Checks the creator's visible bit, not the new object's, so a new object made by a
		// visible creator joins the visible list at once without a full cache refresh.
		if ((gameObjectsFlags[gameObjectCurrentId] & 1) != 0) {
			int capacity = gameObjectsVisibleIDs.length;
			if (capacity <= gameObjectsVisibleCount) {
				gameObjectsVisibleIDs = (short[]) utils_Realloc(gameObjectsVisibleIDs,
						capacity + 5);
			}
			gameObjectsVisibleIDs[gameObjectsVisibleCount++] = newGOIndex;
			gameObjectsFlags[newGOIndex] |= 1;
		}
		return newGOIndex;
	}

	public static final void gameObjectDestroy(int objectId)
	{

		// Unregisters the type cache first, while the object's data is still there.
		gameObjectTypeCacheUnregister(objectId);
		gameObjectsFlags[objectId] &= ~1;
		// Flag bit 4 keeps the slot taken and the count unchanged. Bit 8 marks the slot as
		// destroyed, and its zero length makes gameObjectInactive report true.
		if ((gameObjectsFlags[objectId] & 4) == 0) {
			gameObjects[objectId] = null;
			gameObjectsCount--;
		} else {
			// protected objects are kept as empty arrays and flagged
			gameObjectsFlags[objectId] |= 8;
			gameObjects[objectId] = new short[0];
		}
	}

	public static final int[] gameObjectFindInArea(int map,
			int areaX1, int areaY1, int areaX2, int areaY2,
			int filter,
			boolean findAll, int fieldFilter,
			int fieldValue,
			boolean fieldFilterEquals)
	{

		int[] objAry = new int[20];
		int objDetected = 0;

		int len = gameObjectTypeGroupCacheIDs.length;
		for (int cache = 0; cache < len; cache++) {
			if (filter != -1
					&& (gameObjectTypeGroupCacheIDs[cache] & filter) == 0)
				continue;
			if (gameObjectTypeGroupCacheValues[cache] != null) {
				short[] ary = gameObjectTypeGroupCacheValues[cache];
				for (int length = ary.length, i = 0; i < length; i++) {
					// Cached ids are stored as shorts and read back unsigned, so ids up to 65535
					// are kept.
					int index = ary[i] & 0xFFFF;
					short[] cgo = gameObjects[index];
					int type = cgo[1];

					// Skips inactive objects, those with field 35 at 1001, child objects with
					// field 20 set, and the calling object.
					if (!gameObjectInactive(index, false)
							&& cgo[35] != 1001
							&& cgo[20] == -1
							&& index != gameObjectCurrentId) {
						int candidateMap = cgo[3];
						int wd = cgo[17];
						int hg = cgo[18];
						int l = cgo[4] - (wd >> 1);
						int t = cgo[5] - (hg >> 1);
						int r = l + wd;
						int b = t + hg;
						// Overlap test on the object's box centred at fields 4 and 5. Touching
						// edges count as a hit.
						if (map != candidateMap || areaX1 > r
								|| areaX2 < l
								|| areaY1 > b
								|| areaY2 < t) {
							continue;
						}
						if (fieldFilter == -1 || (

						((cgo[fieldFilter] == fieldValue) && fieldFilterEquals)
								|| (cgo[fieldFilter] != fieldValue
										&& !fieldFilterEquals))) {
							if (objDetected >= objAry.length) {
								objAry = (int[]) utils_Realloc(objAry, objDetected
										+ 20);
							}
							objAry[objDetected++] = index;
							if (!findAll) {
								return (int[]) utils_Realloc(objAry, objDetected);
							}
						}
					}
				}
			}
		}
		return (int[]) utils_Realloc(objAry, objDetected);
	}

	public static final boolean gameObjectHandleDestructor(int objectId)
	{

		if (objectId < 0)
			return false;
		short[] obj = gameObjects[objectId];
		if (obj == null)
			return false;
		// Objects with 20 fields or fewer have no parent field and are never handled here.
		int parent = obj.length <= 20 ? -1
				: obj[20];
		if (parent != -1) {
			if (obj[2] != 0
					&& obj[31] >= 0) {
				gtm_script_callObject(objectId,
						-1, 31, false,
						-1);
			}

			// Field 20 is read again because the script call can change it.
			if (obj[20] != -1) {
				backbuffer_UnregisterParkedObject(objectId, obj[4], obj[5],
						obj[17], obj[18]);
				gameObjectsFlags[objectId] &= ~1;
				gameObjectDestroy(objectId);
				return true;
			}
		}
		return false;
	}

	public static final boolean gameObjectInactive(int objectId,
			boolean distanceTest)
	{

		short[] go = gameObjects[objectId];
		if (go == null || go.length == 0
				|| go[2] != 1) {
			return true;
		}
		// Objects with a parent in field 20 are always active.
		if (go[20] >= 0)
			return false;
		if (distanceTest && go[3] != -1) {
			if (go[3] != backbuffer_currentMapPlane)
				return true;
			if (go[33] != -1)
				return false;
			int cx = go[4];
			int cw = go[17] >> 1;
			int cy = go[5];
			int ch = go[18] >> 1;
			int diffX = (cx - heroObject[4]);
			if (diffX < 0)
				diffX = -diffX;
			int diffY = (cy - heroObject[5]);
			if (diffY < 0)
				diffY = -diffY;
			// objects far away from the hero count as inactive
			final int THRES_CONST = 256;
			// Active only within 256 pixels of the hero on both axes, unless field 33 is set.
			if (diffX > THRES_CONST || diffY > THRES_CONST) {
				return true;
			}
		}
		return false;
	}

	public static final void gameObjectSetDir(int objectId, int newDir)
	{

		short[] go = gameObjects[objectId];
		if (go[9] == newDir)
			return; // no dir change

		byte[][] actualAnimStateSpeedsArrayHolder;
		int currentAnimSet = go[7];

		int currentState = go[8];
		if (currentState < 0)
			return;

		actualAnimStateSpeedsArrayHolder = currentAnimSet != -1
				&& anim_framesAndTimes[currentAnimSet] != null
				&& anim_framesAndTimes[currentAnimSet].length > currentState ? anim_framesAndTimes[currentAnimSet][currentState]
				: null;
		// Odd directions are diagonals. With no frames for the diagonal, directions 5 and 7 fall
		// back to 6 and the others to 2.
		if ((newDir & 1) == 1 && (
		actualAnimStateSpeedsArrayHolder == null
				|| actualAnimStateSpeedsArrayHolder.length <= newDir
				|| actualAnimStateSpeedsArrayHolder[newDir] == null
				|| actualAnimStateSpeedsArrayHolder[newDir].length == 0
		)) { // no frames for this diagonal, fall back to a side direction
			anim_setAnim(objectId, 9, newDir != 7
					&& newDir != 5 ? 2
					: 6, -1, false);
		} else {
			anim_setAnim(objectId, 9, newDir, -1, false);
		}
	}

	public static final void gameObjectSetValue(int objectId,
			int field, int val)
	{

		if (objectId == -1 || objectId >= gameObjects.length
				|| gameObjects[objectId] == null
				|| gameObjects[objectId].length <= field)
			return;
		short value = (short) val;
		short[] go = gameObjects[objectId];
		// While field 2 is 0 the value is stored raw, with no cache, parking or visibility upkeep.
		if (go[2] == 0) {
			go[field] = (short) val;
			return;
		}

		// cache old
		int oMap = -1, oX = -1, oY = -1;
		int oW = -1, oH = -1;
		int oANIMFRAME = -1, omoveAniSet = -1;
		boolean oVis = false;
		// Old values are saved only for full objects with at least 20 fields, so that moving or
		// resizing can unpark the old area and visibility changes can be found.
		if (go.length >= 20) {
			oMap = go[3];
			oX = go[4];
			oY = go[5];
			oW = go[17];
			oH = go[18];
			oANIMFRAME = go[11];
			omoveAniSet = go[7];
			oVis = (gameObjectsFlags[objectId] & 1) != 0;
		}

		switch (field) {
		case 1:
			// Field 1 is the type group. Changing it moves the object between type caches, and -1
			// means it was never registered.
			if (value != go[field]) {
				if (go[field] != -1)
					gameObjectTypeCacheUnregister(
							objectId);
				go[field] = value;
				gameObjectTypeCacheRegister(objectId,
						value);
			}
			break;
		case 7:
		case 8:
		case 9: {
			anim_setAnim(objectId, field, value, -1, false);
			break;
		}
		case 20: {
			// A free object getting a parent, with no field 31 script, gets map -2.
			if (go[field] < 0 && value >= 0
					&& go[31] < 0) {
				go[3] = -2;
			}
			go[field] = value;
			break;
		}
		default: {
			go[field] = value;
			break;
		}
		}

		// update cached flags
		if (go.length >= 20) {
			if (oMap != go[3]
					|| oX != go[4]
					|| oY != go[5]
					|| oW != go[17]
					|| oH != go[18]
					|| oANIMFRAME != go[11]
					|| omoveAniSet != go[7])
				backbuffer_UnregisterParkedObject(
						objectId, oX, oY,
						oW, oH);
			boolean nVis = (go[3] == backbuffer_currentMapPlane)
					&& (go[4] + (go[17] >> 1)) > backbuffer_worldPosX
					&& (go[4] - (go[17] >> 1)) < backbuffer_worldPosX + backbuffer_width
					&& (go[5] + (go[18] >> 1)) > backbuffer_worldPosY
					&& (go[5] - (go[18] >> 1)) < backbuffer_worldPosY + backbuffer_height;
			if (nVis != oVis) {
				// appear/disappear
				if (nVis)
					gameObjectsFlags[objectId] |= 1;
				else
					gameObjectsFlags[objectId] &= ~1;

				gameObjects_visibilityCacheRefresh(
						false);
			}
		}
	}

	public static final void gameObjectTypeCacheRegister(int objectId,
			int typeGroup)
	{

		int foundTypeCache = -1;
		int foundEmptyCache = -1;
		for (int cache = 0; cache < gameObjectTypeGroupCacheIDs.length; cache++) {
			if (gameObjectTypeGroupCacheIDs[cache] == 0
					&& foundEmptyCache == -1) {
				foundEmptyCache = cache;
			} else if (gameObjectTypeGroupCacheIDs[cache] == typeGroup) {
				foundTypeCache = cache;
				break;
			}
		}

		// Uses the first empty slot, whose id is 0, or grows both tables by 5. This means group 0
		// cannot be cached on its own.
		if (foundTypeCache == -1) {
			if (foundEmptyCache == -1) {
				foundEmptyCache = gameObjectTypeGroupCacheIDs.length;
				gameObjectTypeGroupCacheIDs = (short[]) utils_Realloc(
						gameObjectTypeGroupCacheIDs,
						gameObjectTypeGroupCacheIDs.length + 5);
				gameObjectTypeGroupCacheValues = (short[][]) utils_Realloc(
						gameObjectTypeGroupCacheValues,
						gameObjectTypeGroupCacheIDs.length);
			}
			gameObjectTypeGroupCacheIDs[foundEmptyCache] = (short) typeGroup;
			foundTypeCache = foundEmptyCache;
		}
		short[] cacheValues = gameObjectTypeGroupCacheValues[foundTypeCache];
		if (cacheValues == null) {
			// Each registration grows the list by one, so registering twice puts the id in the
			// list twice.
			cacheValues = gameObjectTypeGroupCacheValues[foundTypeCache] = new short[1];
		} else {
			cacheValues = gameObjectTypeGroupCacheValues[foundTypeCache] = (short[]) utils_Realloc(
					cacheValues, cacheValues.length + 1);
		}
		cacheValues[cacheValues.length - 1] = (short) objectId;
	}

	public static int[] splash_entryEffectCounters;
	public static int splash_entryEffectStepCount;
	public static int splash_entryEffectStepNo;
	public static int splash_entryEffectStepTime;
	public static int splash_entryEffectType;
	public static volatile boolean splash_entryEffectDone;

	/**
	 * Removes registered object from type group cache. 
	 * @param myGameObjectId Game object id
	 */	
	public static final void gameObjectTypeCacheUnregister( int myGameObjectId )
	{
		// Type group entries are matched by the type in field 1; each chain holds object ids
		// masked to 8 bits, so only ids up to 255 are matched.
		for( int i = 0; i < gameObjectTypeGroupCacheIDs.length; i++ )
			// We found ID:
			if ( gameObjectTypeGroupCacheIDs[i] == gameObjects[myGameObjectId][ 1 ] )
			{
				short [] chain = gameObjectTypeGroupCacheValues[i];
				int len = chain. length;
				
				// If we are last one remove:
				if ( len == 1 )
				{
					gameObjectTypeGroupCacheValues[i] = null;
					gameObjectTypeGroupCacheIDs[i] = 0;
					break;
				}
				// We are not last one, lets search for us:
				else
				{
					for( int j = 0; j < len; j++ )
						
						// Found us? Set us to last position and shrink:
						if ( ( chain[j] & 0xff ) == myGameObjectId )
						{
							// Removal overwrites our entry with the last one and then reallocs to
							// len - 1, so the chain order is not kept.
							chain[j] = chain[len - 1];
							gameObjectTypeGroupCacheValues[i] = (short[])utils_Realloc( gameObjectTypeGroupCacheValues[i], len - 1 );
							return;
						}
					return;
				}
			}
	}

	
	/**
	 * Built-in movement (mode 1000): walks with the last pressed direction key and punches with the fire key (9).
	 */
	public static final void gameObjectsAIMovement( int objectId, int millis )
	{
		// Field 35 selects the movement mode; only mode 1000 is handled here.
		short [] object = gameObjects[ objectId ];
		switch( object[ 35 ] )
		{
			case 1000:
			{
				boolean firePressed = keyCodeLast == 9;
				short posX = object[ 4 ];
				short posY = object[ 5 ];
				// Field 8 is the animation; only 0 (idle) and 1 (walking) accept direction input,
				// so other animations such as the punch are not cut off.
				switch( object[ 8 ] )
				{
					case 0:
					case 1:
					{
						short newX;
						short oldX = newX = object[ 4 ];
						short newY;
						short oldY = newY = object[ 5 ];
						// Keys 1 to 8 map to the four straight and four diagonal directions, 2
						// units per call; any other key leaves the position unchanged.
						switch( keyCodeLast )
						{
							case 1:
								newY -= 2;
								break;
							case 2:
								newX += 2;
								break;
							case 3:
								newY += 2;
								break;
							case 4:
								newX -= 2;
								break;
							case 5:
								newX -= 2;
								newY -= 2;
								break;
							case 6:
								newX += 2;
								newY -= 2;
								break;
							case 7:
								newX -= 2;
								newY += 2;
								break;
							case 8:
								newX += 2;
								newY += 2;
								break;
							default:
								break;
						}
						
						// No direction: stop the walking animation
						if ( newX == oldX && newY == oldY )
						{
							if ( object[ 8 ] == 1 )
								anim_setAnim( objectId, 8, 0, -1, false );
							break;
						}
						// The walk is tried only when the position would change; a blocked walk
						// still switches to the walking animation.
						mapTryWalkTo( newX, newY );
						anim_setAnim( objectId, 8, 1, -1, false );
						break;
					}
					default:
						break;
				}
				
				if ( keyCodeLast == 9 )
				{
					// Hit area, based on the hero collision size:
					int colMapAreaLeftTopX = heroObject[ 4 ];
					int colMapAreaLeftTopY = heroObject[ 5 ];
					int punchAreaWidth = heroObject[ 17 ];
					int punchAreaHeight = heroObject[ 18 ];
					int punchAreaHalfWidth = punchAreaWidth >> 1;
					int punchAreaHalfHeight = punchAreaHeight >> 1;
					int heroQuarterSize = punchAreaHalfWidth >> 1;
					// The punch box is three quarters of the collision width, e.g. a width of 16
					// gives 12 and a quarter size of 4.
					int width = punchAreaWidth * 3 >> 2;
					int height = punchAreaHeight;
					// Place the area depending on the facing direction:
					switch( heroObject[ 9 ] )
					{
						case 0:
							colMapAreaLeftTopX -= punchAreaHalfWidth;
							colMapAreaLeftTopY -= punchAreaHeight;
							break;
						case 2:
							colMapAreaLeftTopY -= punchAreaHalfHeight;
							break;
						case 4:
							colMapAreaLeftTopX -= punchAreaHalfWidth;
							colMapAreaLeftTopY += heroQuarterSize;
							height = punchAreaHalfHeight;
							break;
						case 6:
							colMapAreaLeftTopX -= width;
							colMapAreaLeftTopY -= punchAreaHalfHeight;
							break;
						default:
							break;
					}
					
					int filter = -1;
					int currentMap = heroObject[ 3 ];
					// Objects are searched with event 30, which is also the event sent to the
					// victim below.
					foundObjects = gameObjectFindInArea( currentMap, colMapAreaLeftTopX, colMapAreaLeftTopY, colMapAreaLeftTopX + width, colMapAreaLeftTopY + height, filter, false, 30, -1, false );
					int objectsCount = foundObjects.length;
					
					// Hit the first object found:
					if ( objectsCount > 0 )
					{
						anim_setAnim( objectId, 8, 0, -1, false );
						int victimId = foundObjects[ 0 ];
						short [] victim = gameObjects[ victimId ];
						if ( victimId >= 0 )
							gtm_script_callObject( victimId, -1, 30, false, heroObjectId );
					}
					
					// The key has to be pressed again for the next hit:
					keyCodeLast = 0;
					keyCode = 0;
				}
				
				// Key released: reset the last key too
				if ( keyCode == 0 )
				{
					keyCodeLast = 0;
				}
				break;
			}
			default:
				break;
		}
	}
	
	
	/**
	 * Executes a tick for all game objects.
	 * 
	 * @param millis elapsed time; zero or negative means animate only (using its absolute value)
	 */
	public static final void gameObjectsTick( int millis )
	{
		// Store current GO:
		short oldSelfId = script_variables[ 235 ];
		int oldGameObjectId = gameObjectCurrentId;
		// store old values:
		int oldPosX = 0,oldPosY = 0,oldWidth = 0,oldHeight = 0,oldImage = 0,oldFrame = 0, oldMap = 0, oldPosMap = 0;
		// Cache of data:
		boolean isVisible = false;
		boolean oldVisible = false;
		short [][] objects = gameObjects;
		byte [] objectsFlags = gameObjectsFlags;
		short [] visibleIDs = gameObjectsVisibleIDs;
		long [] backbufferState = backbuffer_parkStatus;
		int myObjectId = -1;
		int objectSize = -1;
		boolean bHeroSafePosition = false;
		// Animation only?:
		boolean animateOnly = millis <= 0;
		if ( animateOnly )
			millis = -millis;
		
		int objCount = gameObjects.length;
		bHeroSafePosition = !animateOnly;
		
		// For each row:
		for( gameObjectCurrentId = 0; gameObjectCurrentId < objCount; gameObjectCurrentId++ )
		{
			// Set data:
			myObjectId = gameObjectCurrentId;
			gameObjectCurrent = gameObjects[ myObjectId ];
			
			// If object is inactive, remove it from visible objects:
			if ( ( gameObjectInactive( myObjectId, true ) ) )
			{
				objectsFlags[ myObjectId ] &= ~1;
				continue;	
			}
			
			// Set NOTIFY variable ID:
			script_variables[ 235 ] = (short) myObjectId;
			
			// A handled destructor means the game object does not tick:
			if ( ( !animateOnly && gameObjectHandleDestructor( myObjectId ) ) )
				continue;
			
			short [] object = objects[ myObjectId ];
			objectSize = object.length;
			
			// Visibility data:
			isVisible =	object[ 3 ] == backbuffer_currentMapPlane

					&& object[ 4 ] + (object[ 17 ]>>1) > backbuffer_worldPosX

					&& object[ 4 ] - (object[ 17 ]>>1) < backbuffer_worldPosX+backbuffer_width

					&& object[ 5 ] + (object[ 18 ]>>1) > backbuffer_worldPosY
					&& object[ 5 ] - (object[ 18 ]>>1) < backbuffer_worldPosY+backbuffer_height
			;
			
			oldVisible = ( ( objectsFlags[ myObjectId ] & 1 ) != 0 );
			if ( ( isVisible ) )
			{
				if ( ( !oldVisible ) )
				{
					// Check if we have to realloc:
					visibleIDs = gameObjectsVisibleIDs;
					// The visible list grows by 5 slots when full; bit 1 of the flags marks
					// membership so an object is added once.
					if ( ( gameObjectsVisibleCount >= visibleIDs . length ) )
						visibleIDs = gameObjectsVisibleIDs = (short[])utils_Realloc( gameObjectsVisibleIDs,  gameObjectsVisibleCount + 5 );
					
					// Add us to last position:
					visibleIDs[ gameObjectsVisibleCount++ ] = (short) myObjectId;
					objectsFlags[myObjectId] |= 1;
				}
			}
			// out of visible area? We do not need visibility cache:
			else
				objectsFlags[ myObjectId ] &= ~1;
			
			// Register data to know if an update of the sprite is going to be needed:
			oldPosMap = object[ 3 ];
			oldPosX = object[ 4 ];
			oldPosY = object[ 5 ];
			oldWidth = object[ 17 ];
			oldHeight = object[ 18 ];
			oldFrame = object[ 10 ];
			oldImage = object[ 7 ];
			
			// AI process:
			if ( !animateOnly )
			{
				// if time spent? then call, meant to trigger delayed events
				if ( ( objectSize > 33 && object[ 33 ] >= 0 ) )
				{
					// Field 34 counts in tenths of milliseconds, e.g. a 35 ms tick subtracts 3.
					object[ 34 ] -= ( millis / 10 );
					// Time spent?:
					if ( ( object[ 34 ] < 0 ) )
					{
						gtm_script_callObject(myObjectId, -1, 33, true, -1 );
					}
				}
				
				// We have to search for objects at my area:
				if ( ( objectSize > 29 && object[ 26 ] >= 0 ) )
				{
					// map plane
					int currentMap = object[ 3 ];
					// Determine search area (params):
					int currentWidth = object[ 17 ] + 2;
					int currentHeight = object[ 18 ] + 2;
					// centered around myself
					int currentX1 = object[ 4 ] - ( currentWidth >> 1 );
					int currentY1 = object[ 5 ] - ( currentHeight >> 1 );
					// Determine ending size:
					int currentX2 = currentX1 + currentWidth;
					int currentY2 = currentY1 + currentHeight;
					short filter = object[ 29 ];
					foundObjects = gameObjectFindInArea( currentMap, currentX1, currentY1, currentX2, currentY2, filter, false, -1, -1, true );
					
					// Found at least one?:
					if ( foundObjects.length > 0 )
					{
						// Something touches the hero: its position is not safe
						if ( filter == 1 )
							bHeroSafePosition = false;
						
						// Time spent?:
						object[ 27 ] -= millis;
						// The reload is added rather than assigned, so an overshoot shortens the
						// next period.
						if ( ( object[ 27 ] < 0 ) )
						{
							gtm_script_callObject(myObjectId, -1, 26, false, foundObjects[ 0 ] );
							// Reset timer:
							object[ 27 ] += object[ 28 ];
						}
					}
					else
						object[ 27 ] = 0;
				}
	
				// We have to search for objects at my area:
				if ( ( objectSize > 40 && object[ 36 ] >= 0 ) )
				{
					// determine search area:
					int colMapAreaLeftTopX = object[ 4 ] - ( object[ 17 ] >> 1 );
					int colMapAreaLeftTopY = object[ 5 ] - ( object[ 18 ] >> 1 );
					// copy size
					int colMapAreaSize = object[ 40 ];
					// area centered
					if ( colMapAreaSize < 0 )
					{
						// A negative field 40 gives a centred square in 16-unit cells: -3 gives
						// 48, whose half of 24 minus half the object width moves the left edge.
						colMapAreaSize = -( colMapAreaSize ) << 4;
						// halfed:
						int halfSize = colMapAreaSize >> 1;
						colMapAreaLeftTopX -= halfSize - ( object[ 17 ] >> 1 );
						colMapAreaLeftTopY -= halfSize - ( object[ 18 ] >> 1 );
					}
					// area boxed, placed by facing direction
					else
					{
						// halfed:
						int halfSize = ( colMapAreaSize >> 1 ) << 4;
						// squared + 2 size:
						colMapAreaSize = ( colMapAreaSize << 4 ) + 2;
						// shifted size:
						int shiftSize = colMapAreaSize - 16;
						// looking at:
						switch( object[ 9 ] )
						{
							default:break;
							
							case 0:
								colMapAreaLeftTopX -= halfSize;
								colMapAreaLeftTopY -= shiftSize;
								break;
							case 1:
								colMapAreaLeftTopY -= shiftSize;
								break;
							case 2:
								colMapAreaLeftTopY -= halfSize;
								break;
							case 3:
								break;
							case 4:
								colMapAreaLeftTopX -= halfSize;
								break;
							case 5:
								colMapAreaLeftTopX -= shiftSize;
								break;
							case 6:
								colMapAreaLeftTopX -= shiftSize;
								colMapAreaLeftTopY -= halfSize;
								break;
							case 7:
								colMapAreaLeftTopX -= shiftSize;
								colMapAreaLeftTopY -= shiftSize;
								break;
						}
					}
					
					short filter = object[ 39 ];
					int currentMap = object[ 3 ];
					// Determine search area (params):
					int currentX1 = colMapAreaLeftTopX - 1;
					int currentY1 = colMapAreaLeftTopY - 1;
					int currentX2 = colMapAreaLeftTopX + colMapAreaSize;
					int currentY2 = colMapAreaLeftTopY + colMapAreaSize;
					foundObjects = gameObjectFindInArea( currentMap, currentX1, currentY1, currentX2, currentY2, filter, false, -1, -1, true );
					
					// Found at least one?:
					if ( foundObjects.length > 0 )
					{
						// Time spent?:
						object[ 37 ] -= millis;
						if ( ( object[ 37 ] < 0 ) )
						{
							gtm_script_callObject(myObjectId, -1, 36, false, foundObjects[ 0 ] );
							// Reset timer:
							object[ 37 ] += object[ 38 ];
						}
					}
					else
						object[ 37 ] = 0;
				}
	
				// if AI execution delay
				if ( ( objectSize > 23 && object[ 23 ] >= 0 ) ||
					( objectSize > 43 && object[ 35 ] >= 0 )
				)
				{
					// Default values for AI state:
					int callsLeft = 1;
					int objectTickMillis = object[ 25 ];
					if (
						objectSize > 43 && object[ 35 ] == 1000 // built in movement mode
					)
					{
						// default values are different
						callsLeft = 6;
						objectTickMillis = 25;
					}
					
					// We are time slicing by 1/8th when out of visible area:
					int millisRevised = isVisible ? millis : Math.max( millis >>  3, 1 );
					
					// A negative field 24 is not counted down, so the loop below runs at once on
					// every tick.
					if ( ( object[ 24 ] >= 0 ) )
						object[ 24 ] -= millisRevised;
					 
					while ( ( object[ 24 ] < 0 ) )
					{
						// Limit the calls per tick:
						if ( callsLeft-- <= 0 )
							break;
						
						// AI script:
						if ( ( object[ 23 ] >= 0 ) )
							gtm_script_callObject(myObjectId, -1, 23, false, -1 );
						
						// Built in movement:
						if (
							objectSize > 43 && object[ 35 ] >= 0
						)
						{
							gameObjectsAIMovement( myObjectId, millis );
						
							// Arrived to destination:
							if ( ( object[ 41 ] >= 0 )
								&& object[ 4 ] == object[ 42 ]
								&& object[ 5 ] == object[ 43 ]	
								)
							{
								gtm_script_callObject(myObjectId, -1, 41, false, -1 );
							}
							
							// If it was hero and it changed planes?:
							if ( ( myObjectId == heroObjectId
								&& object[ 3 ] != oldPosMap
									)
								)
							{
								return;
							}
						}
						
						object[ 24 ] += objectTickMillis;
					}
				}
			}
				
			
			// Do we need to repaint (because anim needs it):
			if ( isVisible )
			{
				if ( ( object[7] != -1 ) )
				{
					anim_tickAnim( myObjectId, millis );
				}
			}


			// Visible data changed? Refresh the old area:
			if ( ( isVisible
					&& ( 
						oldPosMap != object[ 3 ]
						|| oldPosX != object[ 4 ]
						|| oldPosY != object[ 5 ]
						|| oldWidth != object[ 17 ]
						|| oldHeight != object[ 18 ]
						|| oldFrame != object[ 10 ]
						|| oldImage != object[ 7 ]
					)
					&& ( oldImage != -1 ) ) )
			{
				backbuffer_UnregisterParkedObject( myObjectId, oldPosX, oldPosY, oldWidth, oldHeight );
			}
		}
	
		// Re-sort visibility cache:
		gameObjects_visibilityCacheSort( false );
	
		// Restore:
		gameObjectCurrentId = oldGameObjectId;
		script_variables[ 235 ] = oldSelfId;

		// Store into hero script_variables his latest valid safe position:
		if ( ( bHeroSafePosition ) )
		{
			script_variables[ 213 ] = heroObject[ 4 ];
			script_variables[ 212 ] = heroObject[ 5 ];
		}
	}

	/**
	 * Inits gameObjects visible array content
	 */
	public static final void gameObjects_visibilityCacheRefresh( boolean load )
	{
		// All active objects are rebuilt from scratch; every visible one is also marked dirty for
		// a redraw.
		int gameObjectsVisibleCountTmp = 0;
		short [] gameObjectsVisibleIDsTmp = new short[ gameObjectsCount ];

		int len = gameObjects.length;
		for( int i = 0 ; i < len; i++ )
		{
			short [] object = gameObjects[ i ];
			if ( object != null && object.length != 0
				// is active?:
				&& object[ 2 ] == 1
				)
			{
				int posX = object[4];
				int halfWidth = object[17]>>1;
				int posY = object[5];
				int halfHeight = object[18]>>1;
	
				boolean isVisible =	
					(
					object[ 3 ] == backbuffer_currentMapPlane
					// viewport world coordinates:
					&& posX + halfWidth > backbuffer_worldPosX
					&& posX - halfWidth < backbuffer_worldPosX + backbuffer_width
					&& posY + halfHeight > backbuffer_worldPosY
					&& posY - halfHeight < backbuffer_worldPosY + backbuffer_height
				);
				// Bit 1 is set from visibility and bit 2 is always set as handled; other bits are
				// kept.
				gameObjectsFlags[i] = (byte) ( ( gameObjectsFlags[i] & ~1 ) | ( isVisible ? 1 : 0 ) | 2 ); // set as handled
				if ( ( isVisible ) )
				{
					// Add to dirty list:
					if ( ( backbuffer_DirtyObjectIDs.length <= backbuffer_DirtyObjectCount ) )
						backbuffer_DirtyObjectIDs = (int[])utils_Realloc( backbuffer_DirtyObjectIDs, backbuffer_DirtyObjectCount + 10 );
					backbuffer_DirtyObjectIDs[ backbuffer_DirtyObjectCount++ ] = i;
					
					gameObjectsVisibleIDsTmp[ gameObjectsVisibleCountTmp++ ] = (short) i;
				}
			}
		}
		
		// Store the visible list with its exact size:
		gameObjectsVisibleCount = gameObjectsVisibleCountTmp;
		// The list is copied to an array of exactly the visible count.
		gameObjectsVisibleIDs = new short[ gameObjectsVisibleCountTmp ];
		System.arraycopy( gameObjectsVisibleIDsTmp, 0, gameObjectsVisibleIDs, 0, gameObjectsVisibleCount );
		
		// Sort by Y order
		gameObjects_visibilityCacheSort( true );
		
		// Load missing sprites of visible objects, refresh usage time of loaded ones:
		if ( load )
		{
			len = gameObjectsVisibleCount;
			for( int i = 0; i < len; i++ )
			{
				int spriteId = gameObjects[ gameObjectsVisibleIDs[ i ] ][ 7 ];
				// Valid one?
				if ( spriteId >= 0 )
					// Create asset:
					if ( anim_sprites[ spriteId ] == null )
						gtm_loadSprite(spriteId);
					else
						anim_sprites_usage[ spriteId ] = game_clock_lastTick;
			}
		}
	}

	/**
	 * Sorts the visible object IDs by Y position (objects with field 19 set go first).
	 * Swapped objects that overlap get their common area refreshed; invisible entries at the end are dropped.
	 * @param fullSort repeat passes until no swap happens
	 */
	public static final void gameObjects_visibilityCacheSort( boolean fullSort )
	{
		short [] visibleIDs = gameObjectsVisibleIDs;
		byte [] objectsFlags = gameObjectsFlags;
		short [][] objects = gameObjects;
		boolean repeat = false;
		boolean removing = false;
		int visibleCount = gameObjectsVisibleCount;
		while ( true )
		{
			repeat = false;
			for( int i = 1; i < visibleCount; i++ )
			{
				int objId1 = visibleIDs[ i - 1 ];
				short [] obj1 = objects[ objId1 ];
				int objId2 = visibleIDs[ i ];
				short [] obj2 = objects[ objId2 ];
				
				// 10000 = not sortable (missing or not visible anymore):
				int pos1 = 10000;
				if ( obj1 != null && obj1.length > 0 )
				{
					if ( ( objectsFlags[ objId1 ] & 1 ) == 0 )
					{
						fullSort = true;
						removing = true;
						pos1 = 10000;
					}
					else
					{
						pos1 = obj1[ 5 ];
						if ( obj1[ 19 ] != 0 )
							pos1 = -100;
					}
				}
				int pos2 = 10000;
				if ( obj2 != null && obj2.length > 0 )
				{
					if ( ( objectsFlags[ objId2 ] & 1 ) == 0 )
					{
						fullSort = true;
						removing = true;
						pos1 = 10000;
					}
					else
					{
						pos2 = obj2[ 5 ];
						if ( obj2[ 19 ] != 0 )
							pos2 = -100;
					}
				}
				
				if ( pos1 > pos2 )
				{
					// Both valid: refresh their intersection, if any
					if ( pos1 != 10000 && pos2 != 10000 )
					{
						int obj1X = obj1[ 4 ];
						int obj1W = obj1[ 17 ];
						int obj1L = obj1X - ( obj1W >> 1 );
						int obj1Y = obj1[ 5 ];
						int obj1H = obj1[ 18 ];
						int obj1T = obj1Y - ( obj1H >> 1 );
						int obj2X = obj2[ 4 ];
						int obj2W = obj2[ 17 ];
						int obj2L = obj2X - ( obj2W >> 1 );
						int obj2Y = obj2[ 5 ];
						int obj2H = obj2[ 18 ];
						int obj2T = obj2Y - ( obj2H >> 1 );
						if ( obj1L + obj1W >= obj2L && obj1L <= obj2L + obj2W && obj1T + obj1H >= obj2T
								&& obj1T <= obj2T + obj2H )
						{
							int obj1R = obj1L + obj1W;
							int obj1B = obj1T + obj1H;
							int obj2R = obj2L + obj2W;
							int obj2B = obj2T + obj2H;
							obj1R = obj1R < obj2R ? obj1R : obj2R;
							obj1B = obj1B < obj2B ? obj1B : obj2B;
							obj1L = obj1L > obj2L ? obj1L : obj2L;
							obj1T = obj1T > obj2T ? obj1T : obj2T;
							obj1W = obj1R - obj1L;
							obj1H = obj1B - obj1T;
							obj1X = obj1L + ( obj1W >> 1 );
							obj1Y = obj1T + ( obj1H >> 1 );
							backbuffer_UnregisterParkedObject( objId1, obj1X, obj1Y, obj1W, obj1H );
							backbuffer_UnregisterParkedObject( objId2, obj1X, obj1Y, obj1W, obj1H );
						}
					}
					
					// Swap:
					short tmp = visibleIDs[ i - 1 ];
					visibleIDs[ i - 1 ] = visibleIDs[ i ];
					visibleIDs[ i ] = tmp;
					// After a swap the scan steps back one place, so the moved entry keeps sinking
					// like an insertion sort.
					if ( i > 1 )
						i--;
					// Without fullSort a single pass is made; finding an invisible entry forces
					// full passes so that these entries end up last.
					repeat = fullSort;
				}
			}
			
			if ( !repeat )
			{
				// Drop invisible entries at the end:
				if ( removing )
				{
					int pos;
					// Trailing entries without the visible bit are cut by lowering the count; the
					// array is not shrunk.
					for( pos = visibleCount - 1; pos >= 0 && ( objectsFlags[ visibleIDs[ pos ] & 0xff ] & 1 ) == 0; pos-- ) {}
					gameObjectsVisibleCount = pos + 1;
				}
				return;
			}
		}
	}

	
	/**
	 * Requests a switch to a new game state.
	 */
	public static final void game_stateChange( int nState )
	{
		// Only the request is stored; the switch happens where game_stateNew is read.
		game_stateNew = nState;
	}

	/**
	 * Inline graphics stuff: draws an image region without transform.
	 */
	public final static void graphics_drawRegion_inline( Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor )
	{
		g.drawRegion( src, x_src, y_src, width, height, Sprite.TRANS_NONE, x_dest, y_dest, anchor); 
	}	

	/**
	 * Clear and create default data, un-sorted and reset general values.
	 */
	public static final void gtm_clearObjects()
	{
		gameObjectsCount = 0;
		// Init default data:
		gameObjects = new short[ 10 ][];
		gameObjectsFlags = new byte[ 10 ];
		backbuffer_parkStatus = new long[ 10 ];
		backbuffer_DirtyObjectIDs = new int[ 0 ];
		backbuffer_DirtyObjectCount = 0;
		// New Visible object cache:
		gameObjectsVisibleCount = 0;
		gameObjectsVisibleIDs = new short[0];
		
		// Create initial search cache
		gameObjectTypeGroupCacheIDs = new short[ 5 ];
		gameObjectTypeGroupCacheValues = new short[ 5 ][];
	}

	/**
	 * Runs a splash effect until it is done, painting the given state meanwhile.
	 * @param effectNo effect ID to be done
	 * @param previousStateToPaint game state to paint while the effect runs
	 */
	public static final void gtm_doSplashEffect( int effectNo, int previousStateToPaint )
	{
		// Store actual state:
		int oldState = game_state;
		// Set game state to paint:
		game_state = previousStateToPaint;

		splash_entryEffectType = effectNo;
		splash_entryEffectStepNo = -1;
		splash_entryEffectStepCount = -1;
		splash_entryEffectDone = false;
		int oldPaintIcon = paint_icon; 
		// The icon is hidden during the effect and restored afterwards.
		paint_icon = -1; // cant paint icon
		long effectTime = System.currentTimeMillis();
		long effectCount = 1;
		while ( !splash_entryEffectDone )
		{	
			gtm_hudDirty = true;
			paintForce();
			
			// Average time per step so far:
			int elapsed = (int)( ( System.currentTimeMillis() - effectTime ) / ( effectCount++ ) );
			
			// Slow down to the desired time per effect step:
			if ( splash_entryEffectStepTime > 0 )
			{
				elapsed = splash_entryEffectStepTime - elapsed;
				if ( elapsed > 0 )
				{
					utils_sleep( elapsed );
					// The sleep is added to the start time, so it is left out of later averages.
					effectTime += elapsed;
				}
			}
			
			// Fire key skips to the last step:
			if ( keyCodeLast == 9 )
			{
				// The fire key jumps the step number to the step count; the loop still runs until
				// the effect reports done.
				splash_entryEffectStepNo = splash_entryEffectStepCount;
				keyCodeLast = 0;
			}
		}
		// Clear effect
		paintForce();
		paint_icon = oldPaintIcon;
		splash_entryEffectCounters = null;

		// Restore old state:
		game_state = oldState;
	}








	public static int backbuffer_currentMapLevelPlanesCount;











	public static byte[] gtm_persistentObjects;

	public static byte[] gtm_saveBuffer;
	public static int gtm_saveBufferOfs;







	public static final void gtm_drawBackgroundImage(Graphics g) {

		switch (game_state) {
		default:
			break;

		case 5:
		case 8:
			// The background is filled only when the splash does not cover the screen. The image
			// is centred, and a negative offset crops it evenly.
			if (game_splashImageWidth < device_screenWidth || game_splashImageHeight < device_screenHeight) {
				g.setColor(game_splashImageBackgroundColor);
				g.fillRect(0, 0, device_screenWidth, device_screenHeight);
			}

			if (game_splashImage != null) {
				g.drawImage(game_splashImage, device_screenWidth - game_splashImageWidth >> 1,
						device_screenHeight - game_splashImageHeight >> 1, Graphics.TOP | Graphics.LEFT);
			} else {
				if (battle_state != 10)
					_p3d_drawScene();
				else if (gtm_gameStarted) {
					// Translate to the backbuffer scroll origin, offset by half a frame, then
					// reset the translation to zero afterwards.
					g.translate(backbuffer_shiftX - g.getTranslateX(),
							backbuffer_shiftY - g.getTranslateY() + backbuffer_frameSizeHalf);
					backbuffer_paint(true);
					g.translate(-g.getTranslateX(), -g.getTranslateY());
				}
			}
			break;
		}
	}

	public static final void gtm_drawFrame(Graphics g, int color, int bgColor1, int bgColor2, int x, int y, int width,
			int height) {

		final int x2 = x + width - 1;
		final int y2 = y + height - 1;

		int gradientStep = 10;
		int gradientHeight;

		// Channels are interpolated separately. At i = gradientHeight/2, red 0 to 200 gives 100.
		int color1Alpha = bgColor1 >>> 24;
		int color1Red = (bgColor1 & 0x00FF0000) >>> 16;
		int color1Green = (bgColor1 & 0x0000FF00) >>> 8;
		int color1Blue = bgColor1 & 0x000000FF;

		int color2Alpha = bgColor2 >>> 24;
		int color2Red = (bgColor2 & 0x00FF0000) >>> 16;
		int color2Green = (bgColor2 & 0x0000FF00) >>> 8;
		int color2Blue = bgColor2 & 0x000000FF;

		gradientHeight = height - 2;

		for (int i = 0; i < gradientHeight; i += gradientStep) {
			utils_setColor((color1Alpha + (color2Alpha - color1Alpha) * i / gradientHeight << 24)
					+ (color1Red + (color2Red - color1Red) * i / gradientHeight << 16)
					+ (color1Green + (color2Green - color1Green) * i / gradientHeight << 8)
					+ (color1Blue + (color2Blue - color1Blue) * i / gradientHeight));
			// The last band is clipped so it does not overrun the inner area. For example, with a
			// height of 27 the inner height is 25, giving bands of 10, 10 and 5.
			gradientStep = Math.min(gradientHeight - i, gradientStep);
			g.fillRect(x + 1, y + 1 + i, width - 2, gradientStep);
		}

		g.setColor(color);
		// The border lines stop one pixel short of each corner, which leaves the corners open.
		g.drawLine(x + 1, y, x2 - 1, y);
		g.drawLine(x + 1, y2, x2 - 1, y2);
		g.drawLine(x, y + 1, x, y2 - 1);
		g.drawLine(x2, y + 1, x2, y2 - 1);
	}

	public static final void gtm_loadAnims() {

		loader_openCompound("/ANIMATIONS.bin");
		anim_loadFramesAndTimes(loader_loadFile("/ANIMATIONS.bin", 0));

		for (int i = 0; i < anim_sprites.length; ++i)
			anim_spriteTable[i] = loader_loadFile("/ANIMATIONS.bin", i + 1);

		loader_closeCompound();

		// only few sprites: load them all at once
		if (anim_sprites.length >= 8)
			return;

		loader_openCompound("/SPRITE.bin");

		for (int i = 0; i < anim_sprites.length; ++i)
			gtm_loadSprite(i);

		loader_closeCompound();
	}

	public static final void gtm_loadClose() {

		gtm_saveBuffer = null;
		paint_icon = -1;

		// Object slots 0..4 survive the close, and the rest are destroyed from the highest down.
		for (int i = gameObjects.length - 1; i >= 5; i--)
			gameObjectHandleDestructor(i);

		gameObjects_visibilityCacheRefresh(true);
		backbuffer_tick(1);

		gtm_doSplashEffect(5, 5);
	}

	public static final void gtm_loadIcons() {

		loader_openCompound("/ICON.bin");

		gtm_icons = new Image[loader_compoundGetFilesNum("/ICON.bin")];
		gtm_iconWidths = new int[gtm_icons.length];
		gtm_iconHeights = new int[gtm_icons.length];

		for (int i = 0; i < gtm_icons.length; ++i) {
			gtm_icons[i] = loader_loadImage("/ICON.bin", i);
			if (gtm_icons[i] != null) {
				gtm_iconWidths[i] = gtm_icons[i].getWidth();
				gtm_iconHeights[i] = gtm_icons[i].getHeight();
			}
		}

		loader_closeCompound();
	}

	public static final boolean gtm_loadIsPossible() {
		boolean saveExists = false;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("game", true);
			// The latest save is the record just before the next free id. Any failure, including
			// an empty store, means no save exists.
			rs.getRecord(rs.getNextRecordID() - 1);
			utils_recordStoreTotalClose(rs);
			saveExists = true;
		} catch (Exception e) {
			utils_recordStoreTotalClose(rs);
		}

		return saveExists;
	}

	public static final void gtm_loadLevel(int levelNo, int mapNo, int heroPosX, int heroPosY) {

		backbuffer_currentMapLevel = levelNo;
		backbuffer_currentMapPlane = -1;
		backbuffer_currentMapData = null;
		backbuffer_currentMapLevelPlanesCount = -1;
		backbuffer_currentMapDataLength = -1;

		mapPlaneSwitch(mapNo, -1, heroPosX, heroPosY, true);
	}

	public static final int gtm_loadNextObjectId() {

		int obj = -32768;

		// -32768 signals the end of the buffer. A leading 0xFF marks a non-persistent object, and
		// its id is then read from the next byte as a signed value.
		if (gtm_saveBufferOfs >= gtm_saveBuffer.length)
			return obj;

		obj = gtm_saveBuffer[gtm_saveBufferOfs] & 0xFF;
		if (obj == 255)
			obj = gtm_saveBuffer[gtm_saveBufferOfs + 1];

		return obj;
	}

	public static final int gtm_loadNextObjectType() {
		// This reads the type byte of a non-persistent record, at offset +2, and adds back the 256
		// that gtm_saveObject subtracted.
		return (gtm_saveBuffer[gtm_saveBufferOfs + 2] & 0xFF) + 256;
	}

	public static final void gtm_loadObject(int objectId) {

		boolean nonPersistent = (gtm_saveBuffer[gtm_saveBufferOfs++] & 0xFF) == 255;
		if (nonPersistent)
			gtm_saveBufferOfs += 2;

		for (;;) {
			int key = gtm_saveBuffer[gtm_saveBufferOfs++] & 0xFF;

			if (key == 255)
				break;

			// Values are 16-bit little-endian. For example, bytes 0xE8 and 0x03 give 1000.
			int value = (gtm_saveBuffer[gtm_saveBufferOfs++] & 0xFF) + ((gtm_saveBuffer[gtm_saveBufferOfs++] & 0xFF) << 8);

			// Field 20 equal to 1000 is the destroyed marker written by gtm_saveObject. The object
			// is destroyed instead of receiving that value.
			if (key == 20 && value == 1000) {
				gameObjectSetValue(objectId, 3, -2);
				gameObjectDestroy(objectId);
				continue;
			}

			gameObjectSetValue(objectId, key, value);
		}
	}

	public static final void gtm_loadObjectsTemplates() {

		loader_openCompound("/OBJECT.bin");

		int num = loader_compoundGetFilesNum("/OBJECT.bin");
		gameObjectTemplates = new byte[num][];

		for (int i = 0; i < num; ++i)
			gameObjectTemplates[i] = loader_loadFile("/OBJECT.bin", i);

		loader_closeCompound();
	}

	public static final void gtm_loadOpen() {
		paint_icon = -5;
		paintForce();

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("game", true);
			// If reading fails, gtm_saveBuffer stays as it was, and the loops below index it
			// anyway.
			gtm_saveBuffer = rs.getRecord(rs.getNextRecordID() - 1);
			gtm_saveBufferOfs = 0;
			utils_recordStoreTotalClose(rs);
		} catch (Exception e) {
			utils_recordStoreTotalClose(rs);
		}

		{
			// Variables are read in the order they are saved: shorts as two little-endian bytes,
			// then booleans packed eight to a byte with the low bit first. Boolean i*8+bit comes
			// from byte i.
			short[] vars = script_variables;
			for (int i = 0; i < vars.length; ++i) {
				short value = (short) ((gtm_saveBuffer[gtm_saveBufferOfs++] & 0xFF) + ((gtm_saveBuffer[gtm_saveBufferOfs++] & 0xFF) << 8));
				script_setVariable(i, value, true);
			}
		}
		{
			byte[] varsBool = script_boolVariables;
			for (int i = 0; i < varsBool.length; ++i) {
				byte newByte = gtm_saveBuffer[gtm_saveBufferOfs++];
				for (int bit = 0; bit < 8; ++bit) {
					final int bitMask = 1 << bit;
					boolean value = (newByte & bitMask) != 0;
					script_setBoolVariable((i << 3) + bit, value, true);
				}
			}
		}

		custom_prefsLoad();
	}

	public static final void gtm_loadSfx() {
		if (script_getBoolVariable(3)) {

			loader_openCompound("/SFX.bin");

			gtm_sfx = new byte[loader_compoundGetFilesNum("/SFX.bin")][];

			for (int i = 0; i < gtm_sfx.length; ++i)
				gtm_sfx[i] = loader_loadFile("/SFX.bin", i);

			loader_closeCompound();
		}
	}

	public static final void gtm_loadSprite(int spriteId) {
		anim_registerSprite(spriteId, loader_loadImage("/SPRITE.bin", spriteId));
	}

	public static final void gtm_newGame(boolean resetAll) {

		gtm_gameStarted = true;

		game_splashImage = null;

		if (resetAll) {

			{
				game_clock_timePlayedThisGame = 0;
				++game_clock_gameCount;

				gtm_secretCodes = new long[3];

				custom_prefsSave();
			}

			gtm_clearObjects();
		}

		{
			game_stateNew = 2;
			custom_doStateChange();

			battle_state = 10;
			script_setVariable(225, 10, false);

			script_setVariable(215, 0, true);
			script_setVariable(236, 64, false);

			{
				final String cheat = game_midlet.getAppProperty("Cheat");
				boolean bCheat = cheat != null && cheat.toUpperCase().equals("YES");

				script_setBoolVariable(2046, bCheat, false);
				// The cheat property only ever sets flag 2 and never clears it.
				script_setBoolVariable(2, script_getBoolVariable(2) | bCheat, false);
			}

			{
				Calendar cal = Calendar.getInstance();
				// The value is YYMM. For example, March 2024 gives 2403.
				int dateYYMM  = (cal.get(Calendar.YEAR) % 100) * 100 + (cal.get(Calendar.MONTH) - Calendar.JANUARY + 1);
				script_setVariable(214, dateYYMM, false);
			}
			script_setBoolVariable(2047, false, false);
		}
	}

	public static final void gtm_paintSplashEffect() {
		if (game_paused) {
			splash_entryEffectDone = true;
			return;
		}

		Graphics g = paint_graphics;
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		// A negative step count means the effect is not yet initialised. The first call sets it up
		// and then draws a frame.
		if (splash_entryEffectStepCount < 0) {
			switch (splash_entryEffectType) {
			default:
				splash_entryEffectDone = true;
				return;

			case 4:
			case 5: {

					splash_entryEffectStepNo = 0;
					splash_entryEffectStepCount = 16;
					splash_entryEffectStepTime = 10;

					splash_entryEffectCounters = new int[2];

					// For vertical bars, with a height of 320: (320 + 16) / 16 >> 1 = 10 pixels
					// per step. After 16 steps that is 160 per bar, enough to cover the screen.
					splash_entryEffectCounters[1] = (device_screenHeight + splash_entryEffectStepCount) / splash_entryEffectStepCount >> 1;
					splash_entryEffectCounters[0] = splash_entryEffectCounters[1];
			}
				break;

			case 0:
			case 1: {

					splash_entryEffectStepNo = 0;
					splash_entryEffectStepCount = 16;
					splash_entryEffectStepTime = 20;

					splash_entryEffectCounters = new int[4];

					// The window grows by half a step on each side per frame. With a width of 176:
					// 11 / 2 = 5 for the growth and 11 for the start.
					splash_entryEffectCounters[2] = (device_screenWidth + splash_entryEffectStepCount - 1) / splash_entryEffectStepCount;
					splash_entryEffectCounters[0] = splash_entryEffectCounters[2] >> 1;

					splash_entryEffectCounters[3] = (device_screenHeight + splash_entryEffectStepCount - 1) / splash_entryEffectStepCount;
					splash_entryEffectCounters[1] = splash_entryEffectCounters[3] >> 1;
			}
				break;

			case 2:
			case 3: {

					splash_entryEffectStepNo = 0;

					splash_entryEffectStepNo = 0;
					splash_entryEffectStepCount = 20;
					splash_entryEffectStepTime = 20;

					int countX, countY;
					{
						// Tiles are about 32 pixels on a 176-pixel screen, scaled with the width.
						// With a width of 176 and a height of 208: 6 by 7 tiles of 30 by 30, with
						// the centre offsets computed below.
						final int divisor = 32 * device_screenWidth / 176;
						countX = (device_screenWidth + divisor - 1) / divisor;
						countY = (device_screenHeight + divisor - 1) / divisor;
					}

					int sizeX = (device_screenWidth + countX - 1) / countX;
					int sizeY = (device_screenHeight + countY - 1) / countY;

					splash_entryEffectCounters = new int[] {
						splash_entryEffectType == 3 ? 0 : splash_entryEffectStepCount - 1,
							splash_entryEffectType == 3 ? 1 : -1, countX, countY, sizeX, sizeY,
							(device_screenWidth - countX * sizeX + sizeX) >> 1,
							(device_screenHeight - countY * sizeY + sizeY) >> 1 };
			}
			}
		}

		boolean bFadeOut = false;

		switch (splash_entryEffectType) {
		default:
			break;

		// Falls through to case 2 with fade-out set.
		case 3:
			bFadeOut = true;

		case 2: {

				gtm_drawBackgroundImage(g);

				g.setColor(0xff000000);
				int sizeXMax = splash_entryEffectCounters[4];
				int sizeYMax = splash_entryEffectCounters[5];
				int sizeXCurr = sizeXMax * splash_entryEffectCounters[0] / splash_entryEffectStepCount;
				int sizeYCurr = sizeYMax * splash_entryEffectCounters[0] / splash_entryEffectStepCount;
				splash_entryEffectCounters[0] += splash_entryEffectCounters[1];

				for (int i = 0; i < splash_entryEffectCounters[2]; ++i)
					for (int ii = 0; ii < splash_entryEffectCounters[3]; ++ii)
						g.fillRect(i * sizeXMax - (sizeXCurr >> 1) + splash_entryEffectCounters[6],
								ii * sizeYMax - (sizeYCurr >> 1) + splash_entryEffectCounters[7], sizeXCurr, sizeYCurr);

				splash_entryEffectDone |= ++splash_entryEffectStepNo >= splash_entryEffectStepCount;
		}
			break;

		case 0:
		case 1: {

				int[] savedClip = utils_ClipSave(g);

				{
					utils_ClipSet(g, (device_screenWidth >> 1) - splash_entryEffectCounters[2], (device_screenHeight >> 1)
									- splash_entryEffectCounters[3], splash_entryEffectCounters[2] << 1,
									splash_entryEffectCounters[3] << 1);

					gtm_drawBackgroundImage(g);
				}

				utils_ClipRestore(g, savedClip);

				splash_entryEffectCounters[2] += splash_entryEffectCounters[0];
				splash_entryEffectCounters[3] += splash_entryEffectCounters[1];

				splash_entryEffectDone |= ++splash_entryEffectStepNo >= splash_entryEffectStepCount;
		}
			break;

		// Falls through to case 5 with fade-out set.
		case 4:
			bFadeOut = true;

		case 5: {

				gtm_drawBackgroundImage(g);
				g.translate(-g.getTranslateX(), -g.getTranslateY());

				g.setClip(0, 0, device_screenWidth, device_screenHeight);
				g.setColor(0xff000000);
				{
					// When fading out, the bars grow from the edges. Otherwise they start at half
					// the height and shrink.
					int height = bFadeOut ? splash_entryEffectCounters[1] : (device_screenHeight >> 1) - splash_entryEffectCounters[1];
					g.fillRect(0, 0, device_screenWidth, height);
					g.fillRect(0, device_screenHeight - height, device_screenWidth, height);
				}
				splash_entryEffectCounters[1] += splash_entryEffectCounters[0];

				splash_entryEffectDone |= ++splash_entryEffectStepNo >= splash_entryEffectStepCount;
		}
			break;
		}

		// The final frame is drawn full-screen, black after a fade-out and the background
		// otherwise.
		if (splash_entryEffectDone) {
			g.setClip(0, 0, device_screenWidth, device_screenHeight);
			if (bFadeOut)
				g.fillRect(0, 0, device_screenWidth, device_screenHeight);
			else
				gtm_drawBackgroundImage(g);
		}
	}

	public static final void gtm_saveFlush() {

		RecordStore rs = null;
		try {

			if (gtm_saveBuffer != null) {
				rs = RecordStore.openRecordStore("game", true);

				// Deleting and recreating the store keeps exactly one record in it, so the latest
				// record is always the current save.
				if (rs.getNumRecords() > 0) {
					utils_recordStoreTotalClose(rs);
					RecordStore.deleteRecordStore("game");
					rs = RecordStore.openRecordStore("game", true);
				}

				rs.addRecord(gtm_saveBuffer, 0, gtm_saveBufferOfs);

				gtm_saveBuffer = null;
				gtm_persistentObjects = null;
			} else {

				// With no pending buffer, any existing save is removed, and an exception from a
				// missing store is ignored.
				RecordStore.deleteRecordStore("game");
			}

		} catch (Exception e) {
		}
		utils_recordStoreTotalClose(rs);

		custom_prefsSave();

		paint_icon = -1;
	}

	public static final void gtm_saveObject(int objectId, int additionalInfo) {

		byte[] array = gtm_saveBuffer;
		int arrayOfs = gtm_saveBufferOfs;
		final int arrayOfsOriginal = arrayOfs;

		short[] object = gameObjects[objectId];
		boolean isPersistent = (gameObjectsFlags[objectId] & 1 << 2) != 0;

		if (object == null)
			return;

		boolean changed = false;

		// Record layout: a persistent object starts with its id byte, a non-persistent one with
		// 0xFF, additionalInfo and its type minus 256. gtm_loadObject reads this same layout back,
		// and both end with a 0xFF key.
		if (!isPersistent) {
			array[arrayOfs++] = -1;
			array[arrayOfs++] = (byte) additionalInfo;
			array[arrayOfs++] = (byte) (object[0] - 256);

			changed = true;
		} else {
			array[arrayOfs++] = (byte) objectId;
		}

		if ((gameObjectsFlags[objectId] & 1 << 3) == 0) {

			byte[] objectTemplate = gameObjectTemplates[object[0] - 256];
			short[] objectModel = new short[objectTemplate[0] & 0xFF];

			{
				int idx;

				for (idx = 0; idx < objectModel.length; ++idx)
					objectModel[idx] = -1;

				// The template is a count byte followed by triples of field, low byte, high byte.
				// Fields the template does not set stay -1, so they count as changed whenever the
				// object holds any other value.
				for (idx = 1;;) {

					if (idx >= objectTemplate.length)
						break;

					objectModel[objectTemplate[idx++] & 0xFF] = (short) ((objectTemplate[idx++] & 0xFF) + ((objectTemplate[idx++] & 0xFF) << 8));
				}
			}

			if (isPersistent) {
				int objPos = 0;
				final int persistentObjectsLen = gtm_persistentObjects.length;

				// Persistent ids start at 5, matching the slots 0..4 that gtm_loadClose never
				// destroys. Each entry holds type, map, x as two bytes, y as two bytes, a property
				// count and then three bytes per property.
				for (int currObjectId = 4; objPos < persistentObjectsLen;) {

					++currObjectId;

					int objType = gtm_persistentObjects[objPos++] & 0xFF;
					int objMap = gtm_persistentObjects[objPos++] & 0xFF;
					int objPosX = (gtm_persistentObjects[objPos++] & 0xFF) + ((gtm_persistentObjects[objPos++] & 0xFF) << 8);
					int objPosY = (gtm_persistentObjects[objPos++] & 0xFF) + ((gtm_persistentObjects[objPos++] & 0xFF) << 8);
					int cntProps = gtm_persistentObjects[objPos++] & 0xFF;

					if (currObjectId < objectId) {
						objPos += 3 * cntProps;
						continue;
					}

					if (currObjectId == objectId) {

						objectModel[0] = (short) (objType + 256);
						objectModel[3] = (short) objMap;
						objectModel[4] = (short) objPosX;
						objectModel[5] = (short) objPosY;

						for (int propNo = 0; propNo < cntProps; ++propNo) {

							int field = gtm_persistentObjects[objPos++] & 0xFF;
							objectModel[field] = (short) ((gtm_persistentObjects[objPos++] & 0xFF) + ((gtm_persistentObjects[objPos++] & 0xFF) << 8));
						}
					}
					// The scan stops at the first entry at or past objectId. If objectId is not
					// listed, the model keeps its template values.
					break;
				}
			}

			for (int j = 0, len = object.length; j < len; ++j) {

				short value = object[j];

				// Fields beyond the template are written only when they are non-negative. Fields 4
				// and 5 are skipped while field 3 is negative, and fields 12, 24, 27 and 37 are
				// never saved.
				if (j >= objectModel.length && value >= 0 || (j < objectModel.length && objectModel[j] != value)) {

					switch (j) {
					default:
						break;

					case 4:
					case 5:
						if (object[3] < 0)
							continue;
						break;
					case 12:
					case 24:
					case 27:
					case 37:
						continue;
					}

					array[arrayOfs++] = (byte) (j & 0xFF);
					array[arrayOfs++] = (byte) (value & 0xFF);
					array[arrayOfs++] = (byte) ((value >> 8) & 0xFF);

					changed = true;
				}

				// A field 20 other than -1 ends the scan, so later fields are not saved for such
				// objects.
				if (j == 20 && value != -1)
					break;
			}

			array[arrayOfs++] = (byte) -1;

			// If nothing differs, the offset is rewound and no record is kept at all, not even the
			// 0xFF terminator. Non-persistent objects always count as changed, so their type is
			// always stored.
			if (!changed)
				arrayOfs = arrayOfsOriginal;
		} else {

			// field 20 set to 1000 marks a destroyed object
			array[arrayOfs++] = 20;
			array[arrayOfs++] = (byte) (1000 & 0xFF);
			array[arrayOfs++] = (byte) ((1000 >> 8) & 0xFF);

			array[arrayOfs++] = (byte) -1;

			changed = true;
		}

		gtm_saveBufferOfs = arrayOfs;
	}


public static boolean keyPressed;
public static int[] loader_compoundDir;
public static String loader_compoundName;
public static int loader_compoundPosition;
public static DataInputStream loader_compoundStream;

/*
 * gtm_savePrepare: setup data for saving progress
 */
public static final void gtm_savePrepare() {
	// saving...

	paint_icon = 16 - 21;
	paintForce();

	// load persistent objects
	gtm_persistentObjects = loader_loadFile("/PERSOBJS.bin",
			backbuffer_currentMapLevel);

	// Layout: 256 script variables as 2 bytes each, low byte first, then 256 bool bytes, 768 bytes
	// in all; the rest of the 4000 is room for further data at gtm_saveBufferOfs.
	gtm_saveBuffer = new byte[4000];
	gtm_saveBufferOfs = 0;

	int i;

	// copy variables
	for (i = 0; i < 256; ++i) {
		gtm_saveBuffer[gtm_saveBufferOfs++] = (byte) (script_variables[i] & 0xff);
		gtm_saveBuffer[gtm_saveBufferOfs++] = (byte) (script_variables[i] >> 8 & 0xff);
	}

	for (i = 0; i < 256; ++i)
		gtm_saveBuffer[gtm_saveBufferOfs++] = script_boolVariables[i];
}

/*
 * Method for passing an object as an argument to its script.
 * 
 * @param objectId ID of object with script to call
 * 
 * @param scriptId script ID to run
 * 
 * @param objectField custom object data field (scripts, etc)
 * 
 * @param clearField if to clear field after calling
 * 
 * @param sourceId which object is sending a message
 * 
 * @return script return value
 * 
 * @see script_callScript
 */
public static final int gtm_script_callObject(int objectId, int scriptId,
		int objectField, boolean clearField, int sourceId) {
	// set parameter (current object)
	script_setVariable(235, objectId,
			false);

	// set source object
	script_setVariable(226, sourceId, false);
	// 65535 preloads the return slot so a script that never sets variable 234 leaves a
	// recognizable default.
	script_setVariable(234, 65535, false);

	short[] object = null;

	// get the custom object
	if ((object = custom_getObject(objectId)) != null || objectId < 0) {
		// substitute script ID with real custom field
		if (objectField >= 0 && object != null && object.length > objectField) {
			// The field value replaces scriptId; clearing it to -1 makes a one-shot handler.
			scriptId = object[objectField];
			if (clearField)
				object[objectField] = -1;
		}
		script_callScript(scriptId);
	}

	// clean up the object parameter
	script_setVariable(235, -1,
			false);
	script_setVariable(226, -1, false);

	return script_getVariable(234);
}

// score == -3 shows the score table; score >= 0 inserts a new score
public static final boolean gtm_setScore(int score) {
	boolean updatedScore = false;

	int i = 0;

	// show the score table
	if (score == -3) {
		// init, set title
		menu_init(0);
		menu_setCaption(stringer_getText(2));

		for (i = 0; i < 5; ++i) {
			// Empty slots hold 0 and show a placeholder text instead of a date.
			if (gtm_score_values[i] > 0) {
				// entry text: date and time of the score
				StringBuffer name = new StringBuffer(15);

				// date
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(gtm_score_timeStamps[i]));
				name.append(cal.get(Calendar.YEAR));
				name.append('-');
				// Calendar months are zero-based, so JANUARY is subtracted and 1 added to print
				// 01..12.
				int num = cal.get(Calendar.MONTH) - Calendar.JANUARY
						+ 1;
				if (num < 10) {
					name.append('0');
					name.append(num);
				} else {
					name.append(num);
				}
				name.append('-');
				num = cal.get(Calendar.DAY_OF_MONTH);
				if (num < 10) {
					name.append('0');
					name.append(num);
				} else {
					name.append(num);
				}
				name.append(' ');

				// hour
				num = cal.get(Calendar.HOUR_OF_DAY);
				if (num < 10) {
					name.append('0');
					name.append(num);
				} else {
					name.append(num);
				}
				name.append(':');

				// min
				num = cal.get(Calendar.MINUTE);
				if (num < 10) {
					name.append('0');
					name.append(num);
				} else {
					name.append(num);
				}

				menu_addItemValue(
						-1,
						name.toString().toCharArray(),
						-1, gtm_score_values[i], false);

			} else {
				menu_addItem(-1,
						stringer_getText(3),
						-1, false);
			}
		}
		// run menu
		menu_heightMax = (device_screenHeight >> 2) * 3;
		menu_run(false);
	}

	if (score >= 0) {
		// search for correct place in score list
		int position = 5;
		// The table is kept in descending order; the new score goes before the first strictly
		// smaller entry, so equal scores keep older entries ahead.
		for (i = 0; i < 5; ++i) {
			if (score > gtm_score_values[i]) {
				position = i;
				break;
			}
		}
		if (position < 5) {
			// raise flag
			updatedScore = true;

			// shift entries from position one place down, dropping the last
			System.arraycopy(gtm_score_values, position, gtm_score_values,
					position + 1, 5 - position - 1);
			System.arraycopy(gtm_score_timeStamps, position,
					gtm_score_timeStamps, position + 1, 5
							- position - 1);

			// set the current score on the position

			gtm_score_timeStamps[position] = System.currentTimeMillis();
			gtm_score_values[position] = (short) score;

			custom_prefsSave();
		}
	}

	return updatedScore;
}

public void hideNotify() {
	// Pause is deferred to a flag, not done here, so the game loop handles it on its own thread.
	game_pauseLaterFlag = true;
	sound_stopMusic();
}

// ///////////////////////////////////////////////////////
// Description : Key input handling
// Parameters : k - key code
// Exceptions : nothing
// ///////////////////////////////////////////////////////
public void keyPressed(int k) {
	device_setLights(100);

	keyPressed = true;
	keyCodeRaw = k;

	// Numeric keys map to internal codes 1..9: 1 up, 2 right, 3 down, 4 left, 5..8 diagonals, 9
	// fire; 10 and 11 are the soft keys.
	switch (k) {
	// soft keys
	case -7:
		keyCode = 11;

		break;

	case -6:
		keyCode = 10;

		break;

	case KEY_NUM5:
		keyCode = 9;

		break;

	case KEY_NUM2:
		keyCode = 1;

		break;

	case KEY_NUM1:
		keyCode = 5;

		break;

	case KEY_NUM6:
		keyCode = 2;

		break;

	case KEY_NUM4:
		keyCode = 4;

		break;

	case KEY_NUM9:
		keyCode = 8;

		break;

	case KEY_NUM7:
		keyCode = 7;

		break;

	case KEY_NUM8:
		keyCode = 3;

		break;

	case KEY_NUM3:
		keyCode = 6;

		break;

	default:
		try {
			// getGameAction may throw for unknown key codes; any unmapped key ends up as 12 or
			// keeps its previous value.
			switch (getGameAction(k)) {
			case UP:
				keyCode = 1;

				break;

			case DOWN:
				keyCode = 3;

				break;

			case LEFT:
				keyCode = 4;

				break;

			case RIGHT:
				keyCode = 2;

				break;

			case FIRE:
				keyCode = 9;

				break;

			default:
				keyCode = 12;

				break;
			}
		} catch (Exception ignored) {
		}

		break;
	}

	keyCodeLast = keyCode;
}

// ///////////////////////////////////////////////////////
// Description : Key release handling
// Parameters : k - key code
// Exceptions : nothing
// ///////////////////////////////////////////////////////
public void keyReleased(int k) {
	keyCode = keyCodeRaw = 0;

	device_setLights(100);
}

public static final boolean loader_checkImageTransparency(byte[] imageData) {
	// PNG check
	int magic = -1;
	if ((magic = loader_getInt(imageData, 0)) != 0x89504e47) {
		return false;
	}

	// color type byte of the IHDR chunk
	magic = loader_getInt(imageData, 24);
	// Bytes 24..27 form one big-endian int; bits 16..23 are byte 25, the IHDR color type (byte 24
	// is the bit depth). Types 4 and 6 carry an alpha channel, so no tRNS search is needed.
	int colorType = ((magic & (255 << (2 * 8))) >>> (2 * 8));
	if (colorType == 6 || colorType == 4)
		return true;

	// seek the tRNS chunk, to get transparent: 0x74524e53
	int i = 33;
	// The loop reads 8 bytes before checking the bound, so truncated data can index past the array
	// end.
	do {
		int chunkLength = loader_getInt(imageData, i);
		magic = loader_getInt(imageData, i + 4);

		if (magic == 0x74524e53) {
			return true;
		}
		i += 4 + 4 + chunkLength + 4;
	} while (i < imageData.length);
	return false;
}

// /////////////////////////////////////////////////////////////////////////
// Description : Close the compound file
// Parameters : nothing
// Exceptions : nothing
// /////////////////////////////////////////////////////////////////////////
public static final void loader_closeCompound() {
	try {
		if (loader_compoundStream != null)
			loader_compoundStream.close();

		loader_compoundStream = null;
		loader_compoundDir = null;
		loader_compoundName = null;
		loader_compoundPosition = -1;
	} catch (Exception ignored) {
	}
}

public static final int loader_compoundGetFilesNum(String fName) {
	boolean closeStream = false;

	// if compound cache is invalid, do a prefetch
	if (loader_compoundStream == null || loader_compoundPosition == -1
			|| !fName.equals(loader_compoundName)) {
		loader_openCompound(fName);

		closeStream = true;
	}

	// Files are delimited by consecutive directory entries, so the count is one less than the
	// entry count.
	int res = loader_compoundDir.length - 1;

	// free if stream was only opened for this operation
	if (closeStream) {
		loader_closeCompound();
	}

	return res;
}

public static final int loader_getInt(byte[] imageData, int idx) {
	return ((imageData[idx + 0] & 0xff) << (3 * 8))
			+ ((imageData[idx + 1] & 0xff) << (2 * 8))
			+ ((imageData[idx + 2] & 0xff) << (1 * 8))
			+ ((imageData[idx + 3] & 0xff));
}

// returns file content as a byte array
public static final byte[] loader_loadFile(String name, int fileIdx) {
	if (fileIdx >= 0) {
		return loader_utilsLoadFileFromCompound(name, fileIdx);
	}

	return loader_loadFile_internal(name);
}

public static final byte[] loader_loadFile_internal(String name) {
	// allocate buffer
	StringBuffer buffer = null;
	int read;

	try {
		// Bytes are collected as chars and converted back; a missing resource leaves buffer empty
		// or null, so an absent file yields an empty array or a NullPointerException below.
		InputStream is = game_midlet.getClass().getResourceAsStream(name);

		buffer = new StringBuffer();

		while ((read = is.read()) != -1) {
			buffer.append((char) read);
		}

		is.close();
	} catch (Exception ignored) {
	}

	// init the underlying array
	byte[] result = new byte[buffer.length()];

	// convert the characters to bytes
	for (int i = result.length - 1; i >= 0; --i)
		result[i] = (byte) buffer.charAt(i);

	return result;
}

// ///////////////////////////////////////////////////////
// Description : Load image file as image object
// Parameters : name - file name
// Exceptions : nothing
// ///////////////////////////////////////////////////////
public static final Image loader_loadImage(String name, int fileIdx) {
	byte[] imageData = loader_loadFile(name, fileIdx);

	Image result = null;

	// Both null from a failed compound read and an empty array from a missing resource mean no
	// image.
	if (imageData == null || imageData.length == 0)
		result = null;
	else {
		result = Image.createImage(imageData, 0, imageData.length);
	}

	return result;
}

// /////////////////////////////////////////////////////////////////////////
// Description : Open the compound file
// Parameters : fName - compound file name
// Exceptions : nothing
// /////////////////////////////////////////////////////////////////////////
public static final void loader_openCompound(String fName) {
	// if already open, do nothing
	if (fName.equals(loader_compoundName))
		return;

	int r = 0;

	try {

		if (loader_compoundStream != null)
			loader_compoundStream.close();

		loader_compoundName = fName;
		loader_compoundStream = new DataInputStream(game_midlet.getClass()
				.getResourceAsStream(fName));

		// read dir length
		r = loader_compoundStream.read() + (loader_compoundStream.read() << 8)
				+ (loader_compoundStream.read() << 16)
				+ (loader_compoundStream.read() << 24);

		loader_compoundPosition = r;
		// Each directory entry is 4 bytes; e.g. a header value of 40 gives 10 entries, slot 0
		// reused for the first offset and 9 more read from the stream.
		r >>= 2;

		loader_compoundDir = new int[r];
		// Entry i is where file i starts and entry i+1 where it ends, so a directory of n entries
		// describes n-1 files.
		loader_compoundDir[0] = loader_compoundPosition;

		for (int i = 1; i < loader_compoundDir.length; ++i) {
			loader_compoundDir[i] = loader_compoundStream.read()
					+ (loader_compoundStream.read() << 8)
					+ (loader_compoundStream.read() << 16)
					+ (loader_compoundStream.read() << 24);
		}

	} catch (Exception ignored) {
	}

}

public static final byte[] loader_utilsLoadFileFromCompound(String fName,
		int fileIdx) {
	byte[] res = null;
	try {

		boolean closeStream = false;

		String oldCompound = loader_compoundName;

		// if compound cache is invalid, do a prefetch
		if (loader_compoundStream == null || loader_compoundPosition == -1
				|| !fName.equals(oldCompound)) {
			loader_openCompound(fName);
			closeStream = true;
		}

		int startPos = loader_compoundDir[fileIdx];
		int endPos = loader_compoundDir[fileIdx + 1];

		// stream is already past the requested file, reopen it
		if (startPos < loader_compoundPosition) {
			loader_compoundName = null;
			loader_openCompound(fName);
		}

		// skip bytes if necessary
		loader_compoundStream.skip(startPos - loader_compoundPosition);

		// alloc buffer and read into it
		res = new byte[endPos - startPos];

		int read = 0;
		loader_compoundStream.readFully(res);
		// Tracks the stream offset so the next read of the same compound can skip forward instead
		// of reopening.
		loader_compoundPosition = endPos;

		// free if stream was only opened for this operation
		if (closeStream) {
			loader_closeCompound();

			// reopen the previously open compound
			if (oldCompound != null) {
				loader_openCompound(oldCompound);
			}
		}

	} catch (Exception ignored) {
	}

	// Return null when any read fails, since the exception is swallowed and res keeps its last
	// value.
	System.gc();
	return res;
}

// returns 0 when the current object can be placed at the given point
public static final int mapCanSpawnAt(int x, int y) {
	int mapStatus = 0;

	mapStatus = mapCanWalkTo(x, y);

	// reuse map check
	if ((mapStatus & (1 << 7)) != 0)
		return mapStatus;

	// does the current object fit here?
	short[] object = gameObjectCurrent;

	// add small extra space check (width, height)
	int width = object[17] + 2;
	int height = object[18] + 2;

	int xx = x;
	int yy = y;

	// current object anchored at the center
	xx = xx - (width >> 1);
	yy = yy - (height >> 1);

	// check if the position is within screen
	if (xx - screenViewCurrentX < 0
			|| xx + width - screenViewCurrentX > effectiveScreenWidth
			|| yy - screenViewCurrentY < 0
			|| yy + height - screenViewCurrentY > effectiveScreenHeight) {
		// 130 means the position leaves the visible view; 133 means it overlaps another object.
		return 130;
	}

	// now check other visible objects
	for (int visible = 0; visible < gameObjectsVisibleCount; ++visible) {
		short visibleId = gameObjectsVisibleIDs[visible];
		short[] visibleObject = gameObjects[visibleId];

		if (visibleId != gameObjectCurrentId
				&& visibleObject != null
				&& (visibleObject[19] == 0
				// passive objects still block when both have script type 16
				|| (visibleObject[1] == 16 && object[1] == 16))) {
			int objectItemWidth = visibleObject[17];
			int objectItemHeight = visibleObject[18];

			int objectItemX = visibleObject[4]
					- (objectItemWidth >> 1);
			int objectItemY = visibleObject[5]
					- (objectItemHeight >> 1);

			if (xx + width >= objectItemX
					&& xx <= objectItemX + objectItemWidth
					&& yy + height >= objectItemY
					&& yy <= objectItemY + objectItemHeight) {
				/* collision rectangled */
				return 133;
			}
		}
	}

	// now really clear
	return 0;
}

// returns 0 when the current object can walk to the given point
public static final int mapCanWalkTo(int x, int y) {
	short[] object = gameObjects[gameObjectCurrentId];

	// if this seems the same to the object, it can be traversed
	if (x == object[4]
			&& y == object[5])
		return 0;

	int width = object[17] - 2;
	int height = object[18] - 2;

	int xx = x;
	int yy = y;

	// current object anchored at the center
	int halfWidth = width >> 1;
	int halfHeight = height >> 1;

	int qWidth = width >> 2;
	int qHeight = height >> 2;

	// get current face
	int dir = gameObjectComputeDir(gameObjectCurrentId, x, y, false);

	int testX = x;
	int testY = y;
	int testW = width;
	int testH = height;

	// test the collision with moving object
	int speed = -1;
	// For the hero the object's height is halved (shift 1) in the vertical overlap test; other
	// objects use the full box.
	int shift = 0;

	if (gameObjectCurrentId == heroObjectId) {
		shift = 1;
		speed = object[22];
	}

	if (gameObjectCurrentId == heroObjectId) {
		// test box depends on the hero's direction
		switch (object[9]) {
		case 0:
			testH += speed;
			break;

		case 2:
			testW >>= 1;
			testX += testW - speed;
			testW += speed;

			break;

		case 4:
			testH >>= 1;
			testY += testH - speed;
			testH += speed;

			break;

		case 6:
			testW >>= 1;
			testW += speed;

			break;

		default:
			break;
		}
	}

	// Convert the centered box to its top-left corner before the overlap test.
	testX -= testW >> 1;
	testY -= testH >> 1;

	// non-passive objects check for collisions
	if (object[19] == 0) {
		short[] IDs = gameObjectsVisibleIDs;
		int len = gameObjectsVisibleCount;

		for (int visible = 0; visible < len; ++visible) {
			short visibleId = IDs[visible];
			short[] visibleObject = gameObjects[visibleId];

			int visibleSizeWidth = 0;
			int visibleSizeHeight = 0;
			int visibleX = 0;
			int visibleY = 0;
			int visiblePosX = 0;
			int visiblePosY = 0;

			// Objects with slot 7 at -1 or too short an array are ignored as obstacles.
			if (visibleId != gameObjectCurrentId && visibleObject != null
					&& visibleObject.length > 21
					&& visibleObject[19] == 0
					&& visibleObject[7] != -1) {

				// bounding box of the visible object
				visibleSizeWidth = visibleObject[17];
				visibleSizeHeight = visibleObject[18];
				visibleX = visibleObject[4];
				visibleY = visibleObject[5];

				visiblePosX = visibleX - (visibleSizeWidth >> 1);
				visiblePosY = visibleY - (visibleSizeHeight >> 1);

				if ((testX + testW >= visiblePosX)
						&& (testX <= visiblePosX + visibleSizeWidth)
						&& (testY + (testH >> shift) >= visiblePosY)
						&& (testY <= visiblePosY + (visibleSizeHeight >> shift))) {
					return 133;
				}
			}

		}
	}

	switch (object[1]) {
	// script type 1 must also stay within the view
	case 1:
		// The check uses quarter sizes, so an object may extend half its extent outside the view
		// before being rejected.
		if ((xx - qWidth - screenViewCurrentX >= 0)
				&& (xx + qWidth - screenViewCurrentX <= effectiveScreenWidth)
				&& (yy - qHeight - screenViewCurrentY >= 0)
				&& (yy + qHeight - screenViewCurrentY <= effectiveScreenHeight)) {
			// Script type 1 treats tile modes 2..3 as forbidden, others 1..3.
			int cantStep = mapCantStepOnTiles(xx, yy, 2, 3, dir);

			if (cantStep != 0) {
				return cantStep;
			}
		} else {
			return 130;
		}

		break;

	default:
		int cantStep;
		if ((cantStep = mapCantStepOnTiles(xx, yy, 1, 3, dir)) != 0) {
			return cantStep;
		}
	}

	return 0;
}

public static final int mapCantStepOnTiles(int posX, int posY,
		int forbiddenTileModeMin, int forbiddenTileModeMax, int dir) {
	short[] object = gameObjectCurrent;
	if (object == null)
		object = gameObjects[gameObjectCurrentId];

	if (object == null) {
		return 128;
	}

	int width = 15;
	// The test width is fixed at 15 pixels regardless of the object's real width.
	int height = object[18];

	int yShift = height >> 2;

	switch (dir) {
	case 0:
	case 4:
		// tile row to test
		int y = posY + ((dir == 0 ? yShift : height) >> 1);
		// Tiles are 16 pixels; positions are shifted by 4 and clamped to the map.
		y = y >> 4;
		y = (y < 0 ? 0
				: (y >= backbuffer_currentMapTileHeight ? backbuffer_currentMapTileHeight - 1
						: y));

		// leftmost tile column
		int x1 = posX - (width >> 1) + 1;
		x1 = x1 >> 4;
		x1 = (x1 < 0 ? 0
				: (x1 >= backbuffer_currentMapTileWidth ? backbuffer_currentMapTileWidth - 1
						: x1));

		// rightmost tile column
		int x2 = posX + (width >> 1) - 1;
		x2 = x2 >> 4;
		x2 = (x2 < 0 ? 0
				: (x2 >= backbuffer_currentMapTileWidth ? x1 : x2));

		// offset of the first tile in the map
		int mapCoord = x1 + (backbuffer_currentMapTileWidth) * y;

		int tile = 0;
		for (int x = x1; x <= x2; ++x, ++mapCoord) {
			if ((tile = mapGetTileMode(mapCoord, x, y)) >= forbiddenTileModeMin
					&& (tile = mapGetTileMode(mapCoord, x, y)) <= forbiddenTileModeMax) {
				// Bit 7 flags the tile as forbidden; callers test it with (1 << 7).
				return tile | (1 << 7);
			}
		}

		// A non-forbidden but non-zero mode from the last tile checked is still returned as
		// blocking.
		if (tile != 0) {
			return tile;
		}

		// otherwise it can walk
		break;

	case 1:
		// Diagonal directions test both neighbouring straight directions and keep the larger
		// result, so a forbidden flag wins.
		return Math.max(mapCantStepOnTiles(posX, posY, forbiddenTileModeMin,
				forbiddenTileModeMax, 2), mapCantStepOnTiles(posX, posY,
				forbiddenTileModeMin, forbiddenTileModeMax, 0));

	case 6:
	case 2:
		// tile column to test
		int x = posX + ((dir == 6 ? -width - 2 : (width + 2)) >> 1);
		x = x >> 4;
		x = (x < 0 ? 0
				: (x >= backbuffer_currentMapTileWidth ? backbuffer_currentMapTileWidth - 1
						: x));

		// topmost tile row
		int y1 = posY + yShift;
		y1 = y1 >> 4;
		y1 = (y1 < 0 ? 0
				: (y1 >= backbuffer_currentMapTileHeight ? backbuffer_currentMapTileHeight - 1
						: y1));

		// bottommost tile row
		int y2 = posY + (height >> 1) - 1;
		y2 = y2 >> 4;
		y2 = (y2 < 0 ? 0
				: (y2 >= backbuffer_currentMapTileHeight ? y1 : y2));

		// coordinate, repeat x, increase y
		mapCoord = x + ((backbuffer_currentMapTileWidth) * y1);

		tile = 0;
		for (y = y1; y <= y2; ++y, mapCoord += (backbuffer_currentMapTileWidth)) {
			if ((tile = mapGetTileMode(mapCoord, x, y)) >= forbiddenTileModeMin
					&& (tile = mapGetTileMode(mapCoord, x, y)) <= forbiddenTileModeMax) {
				return tile | (1 << 7);
			}
		}

		if (tile != 0) {
			return tile;
		}

		// otherwise it can walk
		break;

	case 3:
		return Math.max(mapCantStepOnTiles(posX, posY, forbiddenTileModeMin,
				forbiddenTileModeMax, 2), mapCantStepOnTiles(posX, posY,
				forbiddenTileModeMin, forbiddenTileModeMax, 4));

	case 5:
		return Math.max(mapCantStepOnTiles(posX, posY, forbiddenTileModeMin,
				forbiddenTileModeMax, 6), mapCantStepOnTiles(posX, posY,
				forbiddenTileModeMin, forbiddenTileModeMax, 4));

	case 7:
		return Math.max(mapCantStepOnTiles(posX, posY, forbiddenTileModeMin,
				forbiddenTileModeMax, 6), mapCantStepOnTiles(posX, posY,
				forbiddenTileModeMin, forbiddenTileModeMax, 0));

	default:
		break;
	}

	return 0;
}

public static final int mapGetTileMode(int mapCoord, int mapPosX, int mapPosY) {
	if (backbuffer_tilesInfo == null)
		return 0;

	int tileNo = backbuffer_getTileIdAt(mapCoord, mapPosX, mapPosY);
	// Pixel offsets within the tile are computed from the tile coordinates passed in, and the
	// result depends only on info.
	int info = (backbuffer_tilesInfo[tileNo] & 0xff);
	int ofsX = (mapPosX & 15);
	int ofsY = (mapPosY & 15);
	int tileLineY1 = 0;
	int tileLineY2 = 0;
	boolean under = false;

	// only tiles with info 0 report mode 2
	switch (info) {
	case 0:
		return 2;

	default:
		return 0;
	}
}


	public static final void mapPlaneSwitch( int newLevelPlane, int gobjIdx, int moveToX, int moveToY, boolean startEvent ) {
		// Pausing stays off while the map is swapped; both the success and the reject branch turn
		// it back on.
		game_pauseDisabled = true;
		gtm_gameStarted = true;

		if ( battle_state == 10 ) {
			gtm_doSplashEffect( 4, 5 );
		}

		game_splashImage = null;
		paint_icon = -5;
		paintForce();

		// A negative plane is rejected outright. When the plane count is not yet known (0 or
		// less), any non-negative plane is tried; otherwise it must be below the current level's
		// count.
		if ( newLevelPlane >= 0 && ( newLevelPlane < backbuffer_currentMapLevelPlanesCount || backbuffer_currentMapLevelPlanesCount <= 0 ) ) {

			// The old plane data is dropped and collected twice before loading, so both maps are
			// never held in memory at once.
			backbuffer_currentMapData = null;

			utils_Gc();
			utils_Gc();

			loader_openCompound( "/LEVEL.bin" );

			int fileNo = 0;
			byte buff[];
			final int mapLevel = backbuffer_currentMapLevel;

			for ( int i = 0; i < mapLevel; i++ ) {
				buff = loader_loadFile( "/LEVEL.bin", fileNo );
				// Each level in the compound is one count file, that many plane files and one
				// script file, so the next level starts 2 + count files later. Example: 3 planes
				// means skipping 5 files.
				fileNo += 2 + ( buff[ 0 ] & 0xFF );
			}

			backbuffer_currentMapLevelPlanesCount = loader_loadFile( "/LEVEL.bin", fileNo )[ 0 ] & 0xFF;

			final int oldPlane = backbuffer_currentMapPlane;

			backbuffer_currentMapPlane = newLevelPlane;

			// Plane files follow the level's count file, so plane n is at fileNo + n + 1; the
			// script file comes right after the last plane.
			backbuffer_currentMapData = loader_loadFile( "/LEVEL.bin", fileNo + newLevelPlane + 1 );
			backbuffer_currentMapDataLength = backbuffer_currentMapData.length;

			buff = loader_loadFile( "/LEVEL.bin", fileNo + backbuffer_currentMapLevelPlanesCount + 1 );

			loader_closeCompound();

			if ( startEvent ) {
				script_loadTempCode( buff, false );
				script_callScript( 0 );
				script_restoreCode();
			}

			// Variable 235 is set to -1 while the leave-plane script runs and the old objects are
			// torn down, then put back before the enter-plane script.
			final short oldSelf = script_variables[ 235 ];

			if ( backbuffer_currentMapPlane >= 0 ) {
				script_variables[ 235 ] = -1;

				script_loadTempCode( buff, false );
				// Plane script entries are laid out per plane: entry 2n+2 runs on leaving plane n
				// (called here with the new plane number) and 2n+1 on entering it; entry 0 is the
				// start event.
				script_callScript( ( backbuffer_currentMapPlane << 1 ) + 2 );
				script_restoreCode();

				// Slots below 5 are kept. Objects that stay across plane changes (flag bit 4) and
				// objects on other planes are not marked with 1000 in field 20, but every slot
				// from 5 up still goes through the destructor.
				for ( int i = gameObjects.length - 1; i >= 5; --i ) {
					if ( gameObjects[ i ] != null && gameObjects[ i ].length > 0 && ( gameObjectsFlags[ i ] & 4 ) == 0 ) {
						if ( gameObjects[ i ][ 3 ] == oldPlane ) {
							gameObjects[ i ][ 20 ] = 1000;
						}
					}
					gameObjectHandleDestructor( i );
				}

				utils_Gc();
			}

			int ofs = 0;

			// Map header fields are 16-bit little-endian: low byte first, then high byte shifted
			// by 8; & 0xFF stops sign extension of each byte.
			backbuffer_currentMapTileWidth = ( short ) ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) + ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) << 8 ) );
			backbuffer_currentMapTileHeight = ( short ) ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) + ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) << 8 ) );

			// Stored dimensions are in units of 4 tiles; after this shift they are tile counts,
			// and the << 4 below turns them into pixels at 16 pixels per tile. Example: stored
			// width 5 gives 20 tiles and 320 pixels.
			backbuffer_currentMapTileWidth <<= 2;
			backbuffer_currentMapTileHeight <<= 2;

			final short entryX = ( short ) ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) + ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) << 8 ) );
			final short entryY = ( short ) ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) + ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) << 8 ) );
			final short dir = backbuffer_currentMapData[ ofs++ ];

			// The byte read here, times 4, plus the 10-byte fixed header, gives where the
			// tile-usage word sits; the first tile starts 2 bytes past it. Example: a byte of 3
			// gives 3*4 + 10 + 2 = 24, with usage read from offsets 22 and 23.
			BACKBUFFER_FIRST_TILE_IDX = ( ( ( backbuffer_currentMapData[ ofs++ ] & 0xFF ) << 2 ) + 10 ) + 2;

			backbuffer_currentMapTileUsage = ( short ) ( ( backbuffer_currentMapData[ BACKBUFFER_FIRST_TILE_IDX - 2 ] & 0xFF ) + ( ( backbuffer_currentMapData[ BACKBUFFER_FIRST_TILE_IDX - 1 ] & 0xFF ) << 8 ) );

			backbuffer_currentMapPixelWidth = ( short ) ( backbuffer_currentMapTileWidth << 4 );
			backbuffer_currentMapPixelHeight = ( short ) ( backbuffer_currentMapTileHeight << 4 );

			backbuffer_adjustToCurrentRoom();

			backbuffer_dirty = true;

			// A negative object index places the hero at the given position, or at the map's entry
			// point when either coordinate is negative; otherwise the hero is created in front of
			// that object.
			if ( gobjIdx < 0 ) {
				if ( heroObject == null ) {
					heroObject = gameObjects[ heroObjectId ];
				}

				if ( moveToX >= 0 && moveToY >= 0 ) {
					heroObject[ 4 ] = ( short ) moveToX;
					heroObject[ 5 ] = ( short ) moveToY;
				} else {
					heroObject[ 4 ] = entryX;
					heroObject[ 5 ] = entryY;
				}
			}
			else {
				final int oldCurrent = gameObjectCurrentId;
				gameObjectCurrentId = ( short ) gobjIdx;
				gameObjectCreateInFront( heroObjectId, true );
				gameObjectCurrentId = oldCurrent;
			}

			heroObject[ 3 ] = ( short ) backbuffer_currentMapPlane;
			script_variables[ 229 ] = ( short ) backbuffer_currentMapPlane;
			script_variables[ 228 ] = ( short ) backbuffer_currentMapLevel;

			gameObjectCenterToHero( true );

			// The view jumps straight to its target so the camera does not scroll over from the
			// old map's position.
			screenViewCurrentX = screenViewNextX;
			screenViewCurrentY = screenViewNextY;

			backbufferSecX = screenViewCurrentX - 16;
			backbufferSecY = screenViewCurrentY - 16;

			for ( int i = 0; i < backbuffer_parkStatus.length; i++ ) {
				backbuffer_parkStatus[ i ] = -1;
			}

			for ( int i = 0; i < backbuffer_DirtyObjectIDs.length; i++ ) {
				backbuffer_DirtyObjectIDs[ i ] = -1;
			}

			backbuffer_DirtyObjectCount = 0;

			// These reset the single-entry tile lookup cache; Short.MIN_VALUE cannot match any
			// real coordinate.
			backbuffer_lastTileCoord = Short.MIN_VALUE;
			backbuffer_lastTileResult = -1;

			script_variables[ 235 ] = oldSelf;
			script_loadTempCode( buff, false );
			script_callScript( ( backbuffer_currentMapPlane << 1 ) + 1 );
			script_restoreCode();

			buff = null;
			utils_Gc();

			backbuffer_loadedTilesSignature &= ~0x10;

			backbuffer_tick( -1 );

			gameObjects_visibilityCacheRefresh( true );

			backbuffer_tick( -1 );

			// Time spent loading counts as played time, and the clock restarts here so the next
			// frame does not count it again.
			final long now = System.currentTimeMillis();
			final int millis = ( int ) ( now - game_clock_lastTick );

			game_clock_timePlayedThisGame += millis;
			game_clock_timePlayed += millis;

			game_clock_lastTick = now;

			paint_icon = -1;

			if ( battle_state == 10 ) {
				game_stateNew = 2;
				custom_doStateChange();
				if ( !startEvent ) {
					gtm_doSplashEffect( 5, 5 );
				}
			}

			if ( heroObject == null ) {
				heroObject = gameObjects[ heroObjectId ];
			}
			if ( heroObject != null ) {
				script_variables[ 213 ] = heroObject[ 4 ];
				script_variables[ 212 ] = heroObject[ 5 ];
			}
			game_pauseDisabled = false;
		}
		else {
			game_pauseDisabled = false;
		}
	}

	public static final boolean mapTryWalkTo( int x, int y ) {
		final int currentId = gameObjectCurrentId;
		final short object[] = gameObjects[ currentId ];
		final boolean isHero = currentId == heroObjectId;

		// Standing still counts as a successful move.
		if ( x == object[ 4 ] && y == object[ 5 ] ) {
			return true;
		}

		if ( isHero ) {
			gameObjectSetDir( currentId, gameObjectComputeDir( currentId, x, y, false ) );
		}

		boolean diagonal = ( object[ 9 ] & 1 ) == 1;
		final int mapStatus = mapCanWalkTo( x, y );

		// Bit 0x80 of the walk status means blocked; the low bits give the kind of block.
		if ( ( mapStatus & 0x80 ) == 0 ) {
			object[ 4 ] = ( short ) x;
			object[ 5 ] = ( short ) y;
			return true;
		}

		// For the hero, block kind 7 always stops movement, with no sliding.
		if ( isHero && ( mapStatus & ~0x80 ) == 7 ) {
			return false;
		}

		if ( !diagonal && isHero ) {
			if ( ( mapStatus & ~0x80 ) == 4 ) {
				return false;
			}
			// look for a free spot beside the blocked one and slide towards it
			switch ( object[ 9 ] ) {
				default:
					break;
				case 0:
				case 4: {
					final int halfHeroSize = 16;
					final short tmpX1 = ( short ) ( x - halfHeroSize );
					final short tmpX2 = ( short ) ( x + halfHeroSize );

					for ( short tmpX = tmpX1; tmpX <= tmpX2; tmpX++) {
						if ( ( mapCanWalkTo( tmpX, y ) & 0x80 ) == 0 ) {
							if ( tmpX < x ) {
								--x;
							} else {
								++x;
							}
							diagonal = true;
							break;
						}
					}
					break;
				}
				case 2:
				case 6: {
					final int halfHeroSize = 16;
					final short tmpY1 = ( short ) ( y - halfHeroSize );
					final short tmpY2 = ( short ) ( y + halfHeroSize );

					for ( short tmpY = tmpY1; tmpY <= tmpY2; tmpY++ ) {
						if ( ( mapCanWalkTo( x, tmpY ) & 0x80 ) == 0 ) {
							if ( tmpY < y ) {
								--y;
							} else {
								++y;
							}
							diagonal = true;
							break;
						}
					}
					break;
				}
			}
		}

		// When diagonal, each axis is tried on its own, x first, so the object slides along walls
		// instead of stopping.
		if ( diagonal && ( mapCanWalkTo( x, object[ 5 ] ) & 0x80 ) == 0 ) {
			if ( isHero ) {
				gameObjectSetDir( currentId, gameObjectComputeDir( currentId, x, object[ 5 ], false ) );
			}
			object[ 4 ] = ( short ) x;
			return true;
		}

		if ( diagonal && ( mapCanWalkTo( object[ 4 ], y ) & 0x80 ) == 0 ) {
			if ( isHero ) {
				gameObjectSetDir( currentId, gameObjectComputeDir( currentId, object[ 4 ], y, false ) );
			}
			object[ 5 ] = ( short ) y;
			return true;
		}

		// When every attempt fails and field 41 is not negative, the object's blocked-move script
		// in that slot is called.
		if ( object[ 41 ] >= 0 ) {
			gtm_script_callObject( currentId, -1, 41, false, -1 );
		}

		return false;
	}

	/**
	 * There are no bounds checks: more than the 11 slots set up by menu_init will overflow the
	 * arrays.
	 */
	public static final void menu_addItem( int itemID, char itemStr[], int iconID, boolean isSelected ) {
		menu_IDs[ menu_itemsCount ] = ( short ) itemID;
		menu_icons[ menu_itemsCount ] = ( short ) iconID;
		menu_items[ menu_itemsCount ] = itemStr;
		if ( isSelected ) {
			menu_selectedItem = menu_itemsCount;
		}
		menu_itemsCount++;
	}

	public static final void menu_addItemCheckbox( int itemID, char itemStr[], short iconID, boolean init, int varRef, boolean isSelected ) {
		menu_IDs[ menu_itemsCount ] = ( short ) itemID;
		menu_icons[ menu_itemsCount ] = iconID;
		menu_items[ menu_itemsCount ] = itemStr;
		menu_types[ menu_itemsCount ] = 1;
		menu_values[ menu_itemsCount ] = ( short ) ( init ? 1 : 0 );
		menu_values_references[ menu_itemsCount ] = varRef;
		if ( isSelected )
			menu_selectedItem = menu_itemsCount;
		menu_itemsCount++;

		// Checkbox and slider values must stay readable after the menu closes, so menu_run will
		// not free menu_IDs and menu_values.
		menu_canAutoDestroyValues = false;
	}

	public static final void menu_addItemSlider( int itemID, char itemStr[], short iconID, int min, int max, int init, int varRef, boolean isSelected ) {
		menu_IDs[ menu_itemsCount ] = ( short ) itemID;
		menu_icons[ menu_itemsCount ] = iconID;
		menu_items[ menu_itemsCount ] = itemStr;
		menu_types[ menu_itemsCount ] = 2;
		menu_values[ menu_itemsCount ] = ( short ) init;
		// Max goes in the high 16 bits and min in the low 16; menu_run casts each half back to
		// short, so negative bounds survive the round trip.
		menu_values_bounds[ menu_itemsCount ] = ( ( max & 0xFFFF ) << 16 ) + ( min & 0xFFFF );
		menu_values_references[ menu_itemsCount ] = varRef;
		if ( isSelected ) {
			menu_selectedItem = menu_itemsCount;
		}
		menu_itemsCount++;

		menu_canAutoDestroyValues = false;
	}

	public static final void menu_addItemValue( int itemID, char itemStr[], int iconID, int value, boolean isSelected ) {
		final StringBuffer sb = new StringBuffer();
		sb.append( itemStr );
		sb.append( " (" );
		sb.append( value );
		sb.append( ')' );
		itemStr = new char[ sb.length() ];
		sb.getChars( 0, itemStr.length, itemStr, 0 );
		menu_addItem( itemID, itemStr, iconID, isSelected );
	}

	public static final void menu_destroyValues() {
		menu_IDs = null;
		menu_values = null;
	}

	/**
	 * Gives 0 both after the values are freed and for an unknown ID, so a real 0 value cannot be
	 * told apart from either.
	 */
	public static final int menu_getItemValue( int itemId ) {
		if ( menu_IDs == null ) {
			return 0;
		}
		for ( int i = 0; i < menu_IDs.length; i++ ) {
			if ( menu_IDs[ i ] == itemId ) {
				return menu_values[ i ];
			}
		}
		return 0;
	}

	public static final void menu_init( int menuType ) {
		menu_items = new char[ 11 ][];
		menu_IDs = new short[ 11 ];
		menu_icons = new short[ 11 ];
		menu_iconsWidth = 0;
		menu_types = new byte[ 11 ];

		menu_values = new short[ 11 ];
		menu_values_bounds = new int[ 11 ];
		menu_values_references = new int[ 11 ];

		menu_selectedItem = -1;

		menu_columns = 1;
		menu_itemsCount = 0;
		menu_type = menuType;
		menu_height = -1;
		menu_width = -1;
		menu_heightMax = 0;

		menu_canAutoDestroyValues = true;
	}

	public static int menu_run( boolean addCancelItem ) {

		if ( menu_arrow == null ) {
			try {
				menu_arrow = loader_loadImage( "/arrow.png", -1 );
			} catch ( final Exception e ) {
			}
		}

		menu_tickerOffset = 0;
		menu_tickerOffsetDir = 1;

		keyCodeLast = 0;

		// An empty menu returns -1 at once, without changing the game state.
		if ( menu_itemsCount <= 0 ) {
			return -1;
		}

		int result = -1;

		menu_lines = menu_itemsCount;

		menu_addCancel = addCancelItem;

		if ( menu_selectedItem < 0 ) {
			menu_selectedItem = 0;
		}

		// Items are numbered column-major: with menu_lines rows, item i is in row i % lines and
		// column i / lines.
		menu_currentRow = menu_selectedItem % menu_lines;
		menu_currentCol = menu_selectedItem / menu_lines;

		menu_visibleFirstLine = 0;

		menu_oldState = game_state;

		boolean quit = false;

		keyCode = keyCodeRaw = 0;

		game_state = 3;

		long lastTick = System.currentTimeMillis();

		custom_menu_animate( true );

		while ( !quit ) {
			game_pauseDisabledOnce = false;

			final int oldSelected = menu_selectedItem;
			boolean reset = true;

			switch ( game_state ) {
				case 3: {

					switch ( keyCodeLast ) {
						case 1: // up
							--menu_selectedItem;
							if ( menu_selectedItem < 0 ) {
								menu_selectedItem = menu_itemsCount - 1;
							}
							break;

						case 3: // down
							++menu_selectedItem;
							if ( menu_selectedItem >= menu_itemsCount ) {
								menu_selectedItem = 0;
							}
							break;

						case 2: // right
						case 4: { // left

							if ( menu_types[ menu_selectedItem ] == 2 ) {
								if ( menu_values_references[ menu_selectedItem ] == -2 ) {
									break;
								}

								// Holding the same key keeps keyCodeLast set, so a held key
								// repeats the slider step; a changed key is taken only once.
								if ( keyCode != keyCodeLast ) {
									keyCodeLast = 0;
								}

								int value = menu_values[ menu_selectedItem ];

								final int max = ( short ) ( menu_values_bounds[ menu_selectedItem ] >>> 16 );
								final int min = ( short ) ( menu_values_bounds[ menu_selectedItem ] & 0xFFFF );

								// One step is a tenth of the range, rounded up, so ten presses
								// always cross it. Example: 0..25 moves 3 per press.
								final int step = ( max - min + 9 ) / 10;

								if ( keyCodeLast == 4 && value > min ) {
									value -= step;
									if ( value < min ) {
										value = min;
									}
								}

								if ( keyCodeLast == 2 && value < max ) {
									value += step;
									if ( value > max ) {
										value = max;
									}
								}

								menu_values[ menu_selectedItem ] = ( short ) value;

								if ( menu_values_references[ menu_selectedItem ] >= 0 ) {
									script_setVariable( menu_values_references[ menu_selectedItem ], value, true );
								}

								reset = false;
								break;
							}

							if ( menu_columns > 1 ) {
								int next = menu_selectedItem;

								int currentRowMaxCol = menu_columns - 1;

								// When the last column is short, the top column for this row is
								// lowered so the move never lands past the last item.
								if ( currentRowMaxCol * menu_lines + menu_currentRow >= menu_itemsCount ) {
									currentRowMaxCol -= ( currentRowMaxCol * menu_lines + menu_currentRow ) - menu_itemsCount + 1;
								}

								if ( keyCodeLast == 4 ) {
									--menu_currentCol;
									if ( menu_currentCol < 0 ) {
										menu_currentCol = currentRowMaxCol;
									}
									next = menu_currentCol * menu_lines + menu_currentRow;
								}
								else {
									++menu_currentCol;
									if ( menu_currentCol > currentRowMaxCol ) {
										menu_currentCol = 0;
									}
									next = menu_currentCol * menu_lines + menu_currentRow;
								}

								menu_selectedItem = next;
							}
						}
						break;

						case 9: // select
						case 10: {
							// Menu type 3 is a two-button prompt: select always returns the first
							// item's ID and cancel the second's.
							if ( menu_type == 3 ) {
								quit = true;
								result = menu_IDs[ 0 ];
								break;
							}

							switch ( menu_types[ menu_selectedItem ] ) {
								default:
									break;
								case 0: {
									result = menu_IDs[ menu_selectedItem ];
									quit = true;
									break;
								}
								case 1: {
									menu_values[ menu_selectedItem ] = ( short ) ( 1 - menu_values[ menu_selectedItem ] );

									if ( menu_values_references[ menu_selectedItem ] >= 0 ) {
										script_setBoolVariable( menu_values_references[ menu_selectedItem ], menu_values[ menu_selectedItem ] == 1, true );
									}
								}
								break;
								case 2: {
									// A slider with reference -2 is not changed by left and right.
									if ( menu_values_references[ menu_selectedItem ] == -2 ) { // a slider referencing -2 confirms on select
										result = menu_IDs[ menu_selectedItem ];
										quit = true;
									}
								}
								break;
							}
						}
						break;
						case 11: // cancel
							if ( menu_type == 3 ) {
								quit = true;
								result = menu_IDs[ 1 ];
								break;
							}

							if ( addCancelItem ) {
								quit = true;
								game_state = menu_oldState;
							}
							break;
					}

					menu_currentRow = menu_selectedItem % menu_lines;
					menu_currentCol = menu_selectedItem / menu_lines;

					if ( reset ) {
						keyCodeLast = 0;
					}

				}
				break;
			}

			gtm_hudDirty = true;

			if ( oldSelected != menu_selectedItem ) {
				menu_tickerOffset = 0;
				menu_tickerOffsetDir = 1;
			}

			paintForce();

			utils_sleep( 10 );

			final long now = System.currentTimeMillis();
			final int tickMillis = ( int ) ( now - lastTick );

			// A gap of over 5 seconds between frames is taken as a suspend, and a pause is asked
			// for.
			if ( tickMillis > 5000 ) {
				game_pauseLaterFlag = true;
			}

			custom_animations_tick( tickMillis );

			menu_captionTimeout -= tickMillis;
			if ( !quit && menu_caption != null && menu_captionTimeout <= 0 ) {
				font_nextPage( menu_caption, menu_caption_wrapInfo );
				menu_captionTimeout = menu_caption_wrapInfo[ 13 ];
			}

			lastTick = now;

			// After the pause screen the tick base is reset, so the paused time is not handed to
			// animations.
			if ( ( game_pauseLaterFlag || script_paused ) && !game_pauseDisabledOnce ) {
				custom_showPausedState();
				lastTick = System.currentTimeMillis();
			}
			else if ( game_pauseLaterFlag && game_pauseDisabledOnce ) {
				game_pauseLaterFlag = false;
			}
		}

		custom_menu_animate( false );

		// Menu arrays are freed on exit; values stay only when a checkbox or slider asked to keep
		// them.
		game_state = menu_oldState;

		menu_items = null;
		menu_icons = null;
		menu_types = null;
		menu_values_bounds = null;
		menu_values_references = null;
		menu_caption = null;
		menu_caption_wrapInfo = null;

		if ( menu_canAutoDestroyValues ) {
			menu_destroyValues();
		}

		final long now = System.currentTimeMillis();
		final int millis = ( int ) ( now - game_clock_lastTick );

		game_clock_timePlayedThisGame += millis;
		game_clock_timePlayed += millis;

		game_clock_lastTick = now;

		return result;
	}

	public static TheCanvas game_canvas;




	public static int menu_currentCol;



	public static boolean menu_addCancel;






	public static short menu_IDs[];

	public static int[] menu_values_references;
	public static boolean menu_canAutoDestroyValues;



	public static int menu_captionTimeout;




    public static int game_clock_carry;
    public static Display game_display;



    public static volatile boolean paint_abort;
    public static volatile boolean paint_inProgress;

    public static int png_arrayIndex;
    public static int png_arrayPtr;
    public static int png_bitPtr;
    public static int[] png_crcTable;
    public static int png_startOfChunk;
    public static int png_zlibBlockSize;

    public static byte[] script_codeSaved;
    public static int script_pcSaved;
    public static short[] script_stack;
    public static int script_stackPointer;
    public static int script_stackPointerSaved;
    public static short[] script_stackSaved;
    public static int script_stackTopPointer;
    public static int script_stackTopPointerSaved;

    public static char[][] stringer_texts;

	static boolean aboutback=false;
	static boolean helplast=false;
	   static boolean helpstate=false;
	   static boolean helpback=false;


    public static final int menu_sayQuestion(char[] strQuestion, char[] answers) {
        if (answers != null) {
            int[] wrapInfo = TheCanvas.font_getWrapMarks(answers, '|', 1000, 1000, 0, 2, true);
            int count = wrapInfo[0];
            TheCanvas.menu_init(2);
            TheCanvas.menu_setCaption(strQuestion);
            if (count == 0) {
                return 0;
            }
            for (int i = 0; i < count; i++) {
                // row info: start position in the upper half, length in the lower bits
                int info = wrapInfo[15 + i];
                int from = info >>> 16;
                int len = info & 0x7fff;
                char[] txt = new char[len];
                System.arraycopy(answers, from, txt, 0, len);
                TheCanvas.menu_addItem(0, txt, -1, (i == 0));
            }
        } else {

            TheCanvas.menu_init(3);
            TheCanvas.menu_caption = strQuestion;
            TheCanvas.menu_caption_wrapInfo = TheCanvas.font_getWrapMarks(TheCanvas.menu_caption, '\u0000', TheCanvas.device_screenWidth - 10, TheCanvas.device_screenHeight - 25, 0, 2, true);
            TheCanvas.menu_addItem(0, TheCanvas.stringer_getText(1), -1, true);
            TheCanvas.menu_addItem(1, TheCanvas.stringer_getText(0), -1, false);
        }
        return TheCanvas.menu_run(false);
    }

    public static final void menu_sayText(char[] strTxt, int color, int bgColor1, int bgColor2, int posX, int posY, int width, int height, int anchor, int time, boolean processSpecialChars) {
        TheCanvas.menu_caption = strTxt;
        TheCanvas.menu_caption_wrapInfo = TheCanvas.font_getWrapMarks(strTxt, '\u0000', width, height, 0, 2, processSpecialChars);
        TheCanvas.menu_backgroundColor1 = bgColor1;
        TheCanvas.menu_backgroundColor2 = bgColor2;
        TheCanvas.menu_color = color;
        TheCanvas.menu_posX = posX;
        TheCanvas.menu_posY = posY;
        TheCanvas.menu_width = TheCanvas.menu_caption_wrapInfo[5];
        TheCanvas.menu_height = TheCanvas.menu_caption_wrapInfo[7];
        if (time == -1) {
            time = TheCanvas.menu_caption_wrapInfo[13]; // timeout of the page
        }
        if ((anchor & 0x10) != 0) {
            TheCanvas.menu_width = TheCanvas.device_screenWidth;
            TheCanvas.menu_posY = TheCanvas.device_screenHeight - (TheCanvas.menu_height >> 1);
        } else if ((anchor & 0) != 0) {
            TheCanvas.menu_width = TheCanvas.device_screenWidth;
            TheCanvas.menu_posY = TheCanvas.menu_height >> 1;
        }
        if ((anchor & 0) != 0) {
            TheCanvas.menu_posX = 0;
            TheCanvas.menu_height = TheCanvas.device_screenHeight;
        } else if ((anchor & 4) != 0) {
            TheCanvas.menu_posX = TheCanvas.device_screenWidth - TheCanvas.menu_width;
            TheCanvas.menu_height = TheCanvas.device_screenHeight;
        }

        TheCanvas.keyCodeLast = 0;
        TheCanvas.keyCodeRaw = 0;
        TheCanvas.keyCode = 0;
        TheCanvas.menu_oldState = TheCanvas.game_state;
        TheCanvas.game_state = 6;

        long pageStart = System.currentTimeMillis();
        long lastTick = pageStart;
        int oldIcon = TheCanvas.paint_icon;
        TheCanvas.paint_icon = -1;
        TheCanvas.menu_waitForKeyTimer = 0;
        TheCanvas.menu_waitForKey = 0;
        boolean done = false;

        if (TheCanvas.menu_oldState == 2 && !TheCanvas.game_paused) {
            TheCanvas.gameObjectsTick(-50);
            TheCanvas.backbuffer_tick(-1);
        }

        while (!done) {
            if (TheCanvas.keyCodeLast == 11) {
                System.out.println("bbbbbbbb");
                if (helplast) {
                    helplast = false;
                    TheCanvas.game_state = TheCanvas.menu_oldState;
                    done = true;
                }
                if (helpstate) {
                    helpback = true;
                    TheCanvas.game_state = TheCanvas.menu_oldState;
                    done = true;
                }
                if (aboutback) {
                    aboutback = false;
                    TheCanvas.game_state = TheCanvas.menu_oldState;
                    done = true;
                }
            }

            // next page on key press or when the page timed out
            if (TheCanvas.keyCodeLast == 9 || TheCanvas.keyCodeLast == 10 || (time >= 0 && System.currentTimeMillis() - pageStart > time)) {
                if (TheCanvas.font_isLastPage(TheCanvas.menu_caption_wrapInfo)) {
                    done = true;
                } else {
                    TheCanvas.font_nextPage(TheCanvas.menu_caption, TheCanvas.menu_caption_wrapInfo);
                    TheCanvas.menu_width = TheCanvas.menu_caption_wrapInfo[5];
                    TheCanvas.menu_height = TheCanvas.menu_caption_wrapInfo[7];
                    pageStart = System.currentTimeMillis();
                    if (time == -1) {
                        time = TheCanvas.menu_caption_wrapInfo[13];
                    }
                    if ((anchor & 0x10) != 0) {
                        TheCanvas.menu_width = TheCanvas.device_screenWidth;
                        TheCanvas.menu_posY = TheCanvas.device_screenHeight - (TheCanvas.menu_height >> 1);
                    } else if ((anchor & 0) != 0) {
                        TheCanvas.menu_width = TheCanvas.device_screenWidth;
                        TheCanvas.menu_posY = TheCanvas.menu_height >> 1;
                    }
                    if ((anchor & 0) != 0) {
                        TheCanvas.menu_posX = 0;
                        TheCanvas.menu_height = TheCanvas.device_screenHeight;
                    } else if ((anchor & 4) != 0) {
                        TheCanvas.menu_posX = TheCanvas.device_screenWidth - TheCanvas.menu_width;
                        TheCanvas.menu_height = TheCanvas.device_screenHeight;
                    }
                }
            }

            TheCanvas.keyCodeLast = 0;
            TheCanvas.keyCode = 0;
            gtm_hudDirty = true;

            if ((TheCanvas.game_pauseLaterFlag || TheCanvas.script_paused) && !TheCanvas.game_pauseDisabled) {
                TheCanvas.custom_showPausedState();
                lastTick = System.currentTimeMillis();
            }

            TheCanvas.paintForce();
            TheCanvas.utils_sleep(10);

            long now = System.currentTimeMillis();
            int tickMillis = (int) (now - lastTick);
            if (tickMillis > 5000) {
                TheCanvas.game_pauseLaterFlag = true;
            }
            TheCanvas.custom_animations_tick(tickMillis);

            // blinking "press a key" indicator
            TheCanvas.menu_waitForKeyTimer -= 50;
            if (TheCanvas.menu_waitForKeyTimer <= 0) {
                TheCanvas.menu_waitForKey++;
                if (TheCanvas.menu_waitForKey == 3) {
                    TheCanvas.menu_waitForKey = 1;
                }
                TheCanvas.menu_waitForKeyTimer = 500;
            }
            lastTick = now;
        }

        TheCanvas.menu_waitForKey = 0;
        TheCanvas.paint_icon = oldIcon;
        gtm_hudDirty = true;
        TheCanvas.game_state = TheCanvas.menu_oldState;
        TheCanvas.menu_caption = null;
        TheCanvas.menu_caption_wrapInfo = null;

        long now = System.currentTimeMillis();
        int millis = (int) (now - TheCanvas.game_clock_lastTick);
        TheCanvas.game_clock_timePlayedThisGame += millis;
        TheCanvas.game_clock_timePlayed += millis;
        TheCanvas.game_clock_lastTick = now;
        TheCanvas.keyCodeLast = 0;
    }

    // script
    public static final boolean script_callScript(int scriptId) {
        if (scriptId < 0) {
            return false;
        }
        int triggerAddr = scriptId * 5;

        boolean result;
		  
        try {
            TheCanvas.script_run(triggerAddr, true);
            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static final void script_farJump(int address) {
        script_pc = address;
    }

    public static final boolean script_getBoolVariable(int number) {
        if (script_boolVariables == null) {
            return false;
        }
        try {
            int byteNo = number >> 3; // number / 8
            int bitMask = 1 << (number & 7); // number % 8
            return (script_boolVariables[byteNo] & bitMask) == bitMask;
        } catch (Exception e) {
            return false;
        }
    }

    public static final byte script_getByteFromOpcode() {
        return script_code[script_pc++];
    }




    public static final int script_getDoubleWordFromOpcode() {
        return (script_getByteFromOpcode() & 0x000000ff) + ((script_getByteFromOpcode() & 0x000000ff) << 8) + ((script_getByteFromOpcode() & 0x000000ff) << 16) + ((script_getByteFromOpcode() & 0x000000ff) << 24);
    }

    public static final short script_getVariable(int number) {
        try {
            return script_variables[number];
        } catch (Exception e) {
            return 0;
        }
    }

    public static final short script_getWordFromOpcode() {
        return (short) ((script_getByteFromOpcode() & 0x000000ff) + ((script_getByteFromOpcode() & 0x000000ff) << 8));
    }

    public static final void script_loadCode(byte[] newCode, boolean resetVars) {
        TheCanvas.script_reset(resetVars, true);
        TheCanvas.script_code = newCode;
        TheCanvas.script_codeSize = newCode.length;
        TheCanvas.script_callScript(0);
    }

    // saves the current script state and loads the given code
    public static final void script_loadTempCode(byte[] newCode, boolean resetVars) {
        // save current
        TheCanvas.script_codeSaved = TheCanvas.script_code;
        TheCanvas.script_pcSaved = TheCanvas.script_pc;
        TheCanvas.script_stackSaved = TheCanvas.script_stack;
        TheCanvas.script_stackPointerSaved = TheCanvas.script_stackPointer;
        TheCanvas.script_stackTopPointerSaved = TheCanvas.script_stackTopPointer;
        // load new
        TheCanvas.script_reset(resetVars, true);
        TheCanvas.script_code = newCode;
        TheCanvas.script_codeSize = (newCode == null) ? -1 : newCode.length;
    }

    public static final void menu_setCaption(char[] theCaption) {
        TheCanvas.menu_caption = theCaption;
        TheCanvas.menu_caption_wrapInfo = TheCanvas.font_getWrapMarks(theCaption, '\u0000', TheCanvas.device_screenWidth - 10, TheCanvas.device_screenHeight >> 1, 0, 2, true);
        TheCanvas.menu_captionTimeout = TheCanvas.menu_caption_wrapInfo[13];
    }

    public void paint(Graphics g) {
        if (TheCanvas.paint_abort) {
            return;
        }

        TheCanvas.paint_inProgress = true;
        TheCanvas.paint_abort = true;

        TheCanvas.paint_graphics = g;
        TheCanvas.utils_ClipInit(g);

        TheCanvas.custom_paint_inline();

        TheCanvas.paint_graphics = null;

    }

    public static final void paintForce() {
        if (TheCanvas.paint_inProgress) {
            return;
        }
        TheCanvas.paint_abort = false;
        TheCanvas.game_canvas.repaint();
        TheCanvas.game_canvas.serviceRepaints();

        TheCanvas.paint_abort = true; // reset manually, also when paint() was not called
        TheCanvas.paint_inProgress = false;
    }

    public final synchronized void pause() {
        game_pauseLaterFlag = true; // must set to true _NOW_ !
        TheCanvas.sound_stopMusic();
        if (!TheCanvas.game_pauseDisabled) {
            if (TheCanvas.script_runningDepth == 0) {
                TheCanvas.game_thread = null;
            } else {
                TheCanvas.script_paused = true;
            }
            TheCanvas.backbuffer_image = null;
            TheCanvas.backbuffer_imageCopy = null;
            TheCanvas.custom_freeMemory();
            TheCanvas.stringer_texts = null;
            TheCanvas.utils_Gc();
            TheCanvas.utils_Gc();
        }
    }
    public static boolean gtm_hudDirty = false;

    // png code

    /**
     * *
     * Calculates CRC checksum for given block of the data ( including chunk
     * name )
     *
     * @return CRC checksum
     */
    public static int png_CRC(byte[] buf, int offset, int len) {
        return png_CRCUpdate(0xffffffff, buf, offset, len) ^ 0xffffffff;
    }

    public static int png_Adler32(byte[] buf, int offset, int len) {
        int s1 = 1, s2 = 0;
        for (int i = offset; i < offset + len; i++) {
            if ((i - offset + 5) % (png_zlibBlockSize + 5) == 0) i += 5; // skip an inner zlib block header
            s1 = (s1 + (buf[i] & 0xff)) % 0xfff1;
            s2 = (s2 + s1) % 0xfff1;
        }
        return (s2 << 16) | s1;
    }

    /**
     * * CRC calculation helper
     *
     */
    public static void png_CRCTableMake() {
        png_crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            png_crcTable[n] = c;
        }
    }

    /**
     * * CRC calculation helper
     *
     */
    public static int png_CRCUpdate(int crc, byte[] buf, int offset, int len) {
        int c = crc;
        if (png_crcTable == null) {
            png_CRCTableMake();
        }

        for (int n = offset; n < offset + len; n++) {
            c = png_crcTable[(c ^ buf[n]) & 0xff] ^ (c >>> 8);
        }
        return c;
    }

    public static final int png_addInt(byte array[], int where, int what) {
        array[where++] = (byte) ((what >>> 24) & 0xff);
        array[where++] = (byte) ((what >>> 16) & 0xff);
        array[where++] = (byte) ((what >>> 8) & 0xff);
        array[where++] = (byte) (what & 0xff);

        return where;
    }

    public static final int png_checkTransparency(byte[] palette, int ofs, int len) {
        for (int i = ofs; i < ofs + len; i += 3) {
            if ((palette[i] & 0xff) == 0xff && palette[i + 1] == 0 && (palette[i + 2] & 0xff) == 0xff) {
                return (i - ofs) / 3;
            }
        }

        return -1;
    }

    /**
     * * Creates the part of png image (everything except pixel data)
     *
     * @param palette - palette data
     * @param palOfs - offset of the palette in the array
     * @param palLen - palette length in bytes
     * @param width - image width
     * @param height - image height
     * @return - png image buffer, without pixel data
     */
    public static final byte[] png_createBuffer(byte[] palette, int palOfs, int palLen, int width, int height) {
        int rowDataSize = width + 1;
        int pixelDataSize = rowDataSize * height;
        int additionalZLibHeadersSize = 0;

        /*
         * Calculate how many "additional" z-lib blocks the data consists of
         */
        png_zlibBlockSize = 0xffff;
        if (pixelDataSize > 0xffff) {
            png_zlibBlockSize = (0xffff / rowDataSize) * rowDataSize;
            for (int tmpSize = pixelDataSize - png_zlibBlockSize; tmpSize > 0; tmpSize -= png_zlibBlockSize) {
                additionalZLibHeadersSize += 5; // block header
            }
        }

        // signature, IHDR, PLTE, IDAT (with zlib data) and IEND chunks
        int arraySize = 37
                + palLen + 8
                + 4
                + 11
                + pixelDataSize + additionalZLibHeadersSize
                + 8 + 4
                + 8;

        // check for a transparent color presence , and add
        // a 13 bytes if it is present (tRNS chunk header + 1 byte data + crc)
        int transparentIdx = png_checkTransparency(palette, palOfs, palLen);
        if (transparentIdx >= 0) {
            arraySize += 13;
        }

        byte[] pngBuffer = new byte[arraySize];

        /*
         * PNG header + IHDR chunk with data of given lenght
         */
        png_arrayIndex = 0;
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x89504e47);
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x0d0a1a0a);

        png_startOfChunk = png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 13); // 13 bytes data
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x49484452); // IHDR
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, width);
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, height);
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x08030000); // 08 - bit depth, 03 - palette , 00 - compression, 00 - filter
        pngBuffer[png_arrayIndex++] = 0x00; // interlace

        int chunkCRC = png_CRC(pngBuffer, png_startOfChunk, png_arrayIndex - png_startOfChunk);
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, chunkCRC);

        /*
         * PLTE chunk withdata of given lenght
         */
        png_startOfChunk = png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, palLen); // palette bytes
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x504c5445); // PLTE

        System.arraycopy(palette, palOfs, pngBuffer, png_arrayIndex, palLen);
        png_arrayIndex += palLen;

        chunkCRC = png_CRC(pngBuffer, png_startOfChunk, png_arrayIndex - png_startOfChunk);
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, chunkCRC);

        // add tRNS chunk if transparent color is present
        if (transparentIdx >= 0) {
            // tRNS
            png_startOfChunk = png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 1); // 1 byte of data
            png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x74524e53); // tRNS
            pngBuffer[png_arrayIndex++] = (byte) transparentIdx;

            chunkCRC = png_CRC(pngBuffer, png_startOfChunk, png_arrayIndex - png_startOfChunk);
            png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, chunkCRC);
        }

        /*
         * Put IDAT chunk size and the header , info about zlib compressed data
         */
        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, pixelDataSize
                + 11 + additionalZLibHeadersSize); // 2 bytes zlib header + 5 bytes block header + 4 bytes adler checksum
        png_startOfChunk = png_arrayIndex;

        png_arrayIndex = png_addInt(pngBuffer, png_arrayIndex, 0x49444154); // IDAT

        pngBuffer[png_arrayIndex++] = 0x78; // zlib- 32k lookback etc
        pngBuffer[png_arrayIndex++] = 0x01; // zlib flags

        /*
         * Put pixel data + zlib compression info ( add additional block header
         * if needed )
         */
        int size = pixelDataSize;
        int blockHeaderIdx = png_arrayIndex;

        // NOTE: the arrayIndex is moved past the first block header below,
        // this is why the pixels start directly after it
        while (size > 0) {
            int uncompressedBlockLen = Math.min(size, png_zlibBlockSize);

            pngBuffer[blockHeaderIdx++] = (byte) ((size <= png_zlibBlockSize) ? 0x01 : 0x00);
            pngBuffer[blockHeaderIdx++] = (byte) (uncompressedBlockLen & 0xff);
            pngBuffer[blockHeaderIdx++] = (byte) ((uncompressedBlockLen >>> 8) & 0xff);
            pngBuffer[blockHeaderIdx++] = (byte) (~(uncompressedBlockLen & 0xff));
            pngBuffer[blockHeaderIdx++] = (byte) ((~(uncompressedBlockLen >>> 8)) & 0xff);

            size -= uncompressedBlockLen;
            blockHeaderIdx += uncompressedBlockLen;
        }

        png_arrayIndex += 5; // block header size

        return pngBuffer;
    }

    /**
     * * Creates the image from palette and bit packed pixel data
     *
     * @param pixelData - image source data ( bitmap )
     * @param bpp - bits per pixel, negative to derive it from the palette size
     * @return the created image, or null on failure
     */
    public static final Image png_createImage(byte[] palette, int palOfs, int palLen, int width, int height, byte[] pixelData, int pixOfs, int bpp, boolean hFlip, boolean vFlip) {



        try {
            byte[] pngBuffer = png_createBuffer(palette, palOfs, palLen, width, height);
            int pixelDataSize = (width + 1) * height;

            /*
             * Start putting pixels ( and z-lib blocks, if needed
             */
            int startOfData = png_arrayIndex;
            int xStart, xEnd, xInc;
            int startOfLine = 0;

            if (bpp < 0) {
                bpp = 1;
                int paletteEntries = palLen / 3;
                for (; (1 << bpp) < paletteEntries; bpp++);
            }

            int lineInc = width + 1;
            if (vFlip) {
                startOfLine = (height - 1) * lineInc;
                lineInc = -lineInc;
            }
            png_arrayPtr = pixOfs;
            png_bitPtr = 7;
            for (int y = 0; y < height; y++) {
                pngBuffer[startOfData + png_skipZlibHeaders(startOfLine)] = 0x00; // every row starts with 0x00 - no filter

                if (hFlip) {
                    xStart = width - 1;
                    xEnd = -1;
                    xInc = -1;
                } else {
                    xStart = 0;
                    xEnd = width;
                    xInc = 1;
                }

                if (png_bitPtr != 7) {
                    png_bitPtr = 7;
                    png_arrayPtr++; // bytes are aligned inside the row
                }

                for (int x = xStart; x != xEnd; x += xInc) {
                    int imgDataPos = startOfLine + 1 + x;

                    byte val = png_pop(pixelData, bpp);
                    pngBuffer[startOfData + png_skipZlibHeaders(imgDataPos)] = val;
                }
                startOfLine += lineInc;
            }
            png_arrayIndex = startOfData + png_skipZlibHeaders(pixelDataSize - 1) + 1;


            png_finishBuffer(pngBuffer, startOfData);

            return Image.createImage(pngBuffer, 0, pngBuffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;


    }

    public static final void png_finishBuffer(byte[] imageData, int startOfData) {
        /*
         * Add the Z-lib checksum
         */
        int adler = png_Adler32(imageData, startOfData, png_arrayIndex - startOfData);
        png_arrayIndex = png_addInt(imageData, png_arrayIndex, adler);

        /*
         * add idat chunk crc
         */
        int chunkCRC = TheCanvas.png_CRC(imageData, png_startOfChunk, png_arrayIndex - png_startOfChunk);
        png_arrayIndex = TheCanvas.png_addInt(imageData, png_arrayIndex, chunkCRC);

        /*
         * Finish with empty iend chunk
         */
        png_arrayIndex = TheCanvas.png_addInt(imageData, png_arrayIndex, 0x00000000); // no data
        png_startOfChunk = png_arrayIndex;
        png_arrayIndex = TheCanvas.png_addInt(imageData, png_arrayIndex, 0x49454e44); // IEND

        chunkCRC = TheCanvas.png_CRC(imageData, png_startOfChunk, png_arrayIndex - png_startOfChunk);
        png_arrayIndex = TheCanvas.png_addInt(imageData, png_arrayIndex, chunkCRC);

    }

    public static final byte png_pop(byte[] array, int size) {
        int res = 0;

        for (int t = size - 1; t >= 0; t--) {
            int d = (array[png_arrayPtr] >> png_bitPtr) & 0x01;
            res += (d << t);
            png_bitPtr--;
            if (png_bitPtr == -1) {
                png_bitPtr = 7;
                png_arrayPtr++;
            }
        }
        return (byte) res;
    }

    /**
     * * calculate the offset including the zlib block headers that precede
     * the specific data block
     *
     * @param pixelOffset - offset, in zlib-compressed stream, without the zlib
     * header
     * @return the offset with the zlib block headers added
     */
    public static final int png_skipZlibHeaders(int pixelOffset) {
        int headerBytes = 0;
        int remaining = pixelOffset - png_zlibBlockSize;

        while (remaining >= 0) {
            remaining -= png_zlibBlockSize;
            headerBytes += 5;
        }

        return pixelOffset + headerBytes;
    }

    public void run() {

        setFullScreenMode(true);
        while (TheCanvas.game_display.getCurrent() != this) {
            TheCanvas.game_display.setCurrent(this);
            TheCanvas.utils_sleep(100);
        }
        setFullScreenMode(true);
        TheCanvas.game_state = 0;

        while (TheCanvas.device_screenWidth == 0 || TheCanvas.device_screenHeight == 0) {
            TheCanvas.device_screenWidth = getWidth();
            TheCanvas.device_screenHeight = getHeight();
            TheCanvas.utils_sleep(100);
        }

        TheCanvas.paintForce();
        TheCanvas.utils_Gc();

        if (TheCanvas.game_state != 0) {
            TheCanvas.custom_showPausedState();
        }
        long now = System.currentTimeMillis();

        int tickMillis = 50;
        while (Thread.currentThread() == TheCanvas.game_thread) {
            TheCanvas.game_clock_lastTick = System.currentTimeMillis();

            switch (TheCanvas.game_state) {
                case 0:
                case 1:
                    TheCanvas.custom_run_init_inline();

                    break;

                case 2:
                case 8:

                    TheCanvas.custom_run_playing_inline(tickMillis);
                    break;

                default:
                    break;
            }
            TheCanvas.paintForce();

            long waitBefore = System.currentTimeMillis();

            //        calculate time taken for computing and painting
            tickMillis = (int) (waitBefore - TheCanvas.game_clock_lastTick);

            // register any huge diffs between subsequent thread iterations
            if ((tickMillis > 5000 || game_pauseLaterFlag) && Thread.currentThread() == TheCanvas.game_thread) {
                TheCanvas.custom_showPausedState();
            }

            // preferably 50
            //   include also carry
            int waitTime = 50 - tickMillis + TheCanvas.game_clock_carry;

            if (waitTime > 0) {
                TheCanvas.utils_sleep(waitTime);
            } else {
                Thread.yield();
            }

            now = System.currentTimeMillis();
            tickMillis = (int) (now - TheCanvas.game_clock_lastTick);

            // include any diff between requested sleeptime and actual sleep time in the next iteration
            TheCanvas.game_clock_carry = (int) (waitTime - (now - waitBefore));

            TheCanvas.game_clock_timePlayedThisGame += tickMillis;
            TheCanvas.game_clock_timePlayed += tickMillis;

            TheCanvas.custom_doStateChange();
        }

    }


  public static final short script_pop()
    throws Exception
  {
    if (script_stackPointer < 0) { throw new Exception("Stack underflow"); }
    return script_stack[script_stackPointer--];
  }

  public static final boolean script_popBool()
    throws Exception
  {
    if (script_stackPointer < 0) { throw new Exception("Stack underflow"); }
    // Masking to 16 bits makes any nonzero short true, including the 0xffff that script_pushBool
    // stores as -1.
    return (script_stack[script_stackPointer--] & 0xffff) != 0;
  }

  public static final void script_push(final int value)
    throws Exception
  {
    // The stack holds 128 shorts, so index 127 is the last usable slot. script_reset allocates
    // that size.
    if (script_stackPointer >= 127) { throw new Exception("Stack overflow"); }
    script_stack[++script_stackPointer] = (short)value;
  }

  public static final void script_pushBool(final boolean value)
    throws Exception
  {
    script_push(value ? 0xffff : 0);
  }

  public static final void script_pushReturnAddress(final boolean returnFromRootLevel)
    throws Exception
  {
    // -1 marks a return out of script_run entirely, as no valid pc is negative.
    final int returnAddress = returnFromRootLevel ? -1 : script_pc;

    // The 32-bit address is split across two 16-bit stack slots, high half first. For example,
    // 0x00012345 is pushed as 0x0001 and then 0x2345.
    script_push(returnAddress >> 16);
    script_push(returnAddress & 0xffff);
    script_push(script_stackTopPointer);
    // The new frame base is the slot just above the saved top pointer. Opcodes 36 and 37 address
    // locals relative to it.
    script_stackTopPointer = script_stackPointer + 1;
  }

  public static final void script_reset(final boolean resetVars,final boolean resetCode)
  {
    if (resetCode)
    {
      script_code = new byte[0];
      // With an empty code array and a maximal size, only the pc bound stops the run loop.
      // script_pc is set to -1 below, so nothing executes until a jump.
      script_codeSize = 0x7fffffff;
    }
    script_pc = -1;
    script_stack = new short[128];
    script_stackPointer = -1;
    script_stackTopPointer = 0;

    // The variables are also rebuilt when missing, so a code-only reset on a fresh start still
    // gets tables and loaded preferences.
    if (resetVars || script_variables == null || script_boolVariables == null)
    {
      script_resetVars();
    }
  }

  public static final void script_resetVars()
  {
    script_variables = new short[256];
    script_boolVariables = new byte[256];

    custom_prefsLoad();
  }

  public static final void script_restoreCode()
  {
    script_code = script_codeSaved;
    // A null saved code array gives size -1, which makes the run loop exit at once.
    script_codeSize = script_code == null ? -1 : script_code.length;
    script_pc = script_pcSaved;
    script_stack = script_stackSaved;
    script_stackPointer = script_stackPointerSaved;
    script_stackTopPointer = script_stackTopPointerSaved;

    // Clearing the saved copies means a second restore without a new save brings back null code
    // and a null stack.
    script_codeSaved = null;
    script_stackSaved = null;
  }

  public static final void script_run(final int addr,final boolean pushRetAddr)
    throws Exception
  {
    // run script
    script_break = false;
    script_runningDepth++;
    int len;
    short value1;
    short value2;
    boolean bool1;
    boolean bool2;
    // The caller's pc is kept so that nested script_run calls return control to it, unless
    // script_break was set during the run.
    final int oldPC = TheCanvas.script_pc;

    if (pushRetAddr) script_pushReturnAddress(true);
    script_farJump(addr);

    int opCode;

    while (script_pc < script_codeSize && script_pc >= 0)
    {
      opCode = script_getByteFromOpcode() & 0xff;

      // While helpback is set, opcode 115 never reaches the library call: it clears both help
      // flags, drops two stack entries and goes on to the next opcode.
      if (helpback && opCode == 115)
      {
        System.out.println("back");
        helpstate = false;
        helpback = false;
        script_popBool();
        script_popBool();
        continue;
      }
      switch (opCode)
      {
        // arithmetic
        case 0: value1 = script_pop(); script_stack[script_stackPointer] += value1; break;
        case 1: value1 = script_pop(); script_stack[script_stackPointer] -= value1; break;
        case 2: value1 = script_pop(); script_stack[script_stackPointer] &= value1; break;
        case 3: value1 = script_pop(); script_stack[script_stackPointer] |= value1; break;
        case 4: value1 = script_pop(); script_stack[script_stackPointer] ^= value1; break;
        case 5: script_stack[script_stackPointer] = (short)~script_stack[script_stackPointer]; break;

        case 6: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] == value1 ? 0xffff : 0); break;
        case 7: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] >= value1 ? 0xffff : 0); break;
        case 8: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer]  > value1 ? 0xffff : 0); break;
        case 9: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] <= value1 ? 0xffff : 0); break;
        case 10: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] < value1 ? 0xffff : 0); break;

        // branching
        case 11: case 12: len = opCode == 11 ? script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); script_farJump(len + script_pc); break;
        case 13: case 14: len = opCode == 13 ? script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); script_pushReturnAddress(false); script_farJump(len + script_pc); break;
        case 15: case 39:
          // A value is returned only when the callee left something above its frame. The frame
          // base is script_stackTopPointer, and the saved top pointer sits just below it.
          final boolean returns = script_stackTopPointer - 1 < script_stackPointer;

          value1 = 0;
          if (returns) value1 = script_pop();
          value2 = 0;
          if (opCode == 39) value2 = script_getByteFromOpcode();
          // This unwinds the three words pushed by script_pushReturnAddress in reverse order: the
          // saved frame base, then the low half, then the high half of the return address.
          script_stackTopPointer = script_pop();
          // With a root-level return address of -1 the halves are 0xffff and 0xffff, which rebuild
          // to -1. The jump then ends the while loop, because it requires script_pc >= 0.
          script_farJump((script_pop() & 0xffff) + ((script_pop() & 0xffff) << 16));
          // Opcode 39 also drops that many argument words that the caller pushed before the call.
          // This happens before the return value is pushed back, so the result lands where the
          // arguments were.
          if (opCode == 39) script_stackPointer -= value2;
          if (returns) script_push(value1);
          break;

        case 16: case 31: len = opCode == 16 ? script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); if (script_pop() != 0) { script_farJump(script_pc + len); } break;
        case 17: case 32: len = opCode == 17 ? script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); if (script_pop() == 0) { script_farJump(script_pc + len); } break;

        // constants and variables
        case 19: script_push(script_getWordFromOpcode()); break;
        case 20: script_pushBool(script_getBoolVariable(script_getWordFromOpcode())); break;
        case 21: script_push(script_getVariable(script_getByteFromOpcode() & 0xff)); break;
        case 22: script_setBoolVariable(script_getWordFromOpcode(),script_popBool(), true); break;
        case 23: script_setVariable(script_getByteFromOpcode() & 0xff,script_pop(), true); break;
        case 24: custom_script_callLibraryFunction(script_getByteFromOpcode()); break;
        case 25:
        {
          // resource data follows the 4 byte header and is skipped
          int realAddress = script_pc + 4;
          int dataLen;
          custom_script_defineResource(script_getByteFromOpcode(),script_getByteFromOpcode(),dataLen = script_getWordFromOpcode());
          script_farJump(realAddress + dataLen);
          break;
        }
        case 26: break; // no operation

        // logic
        case 27: bool2 = script_popBool(); bool1 = script_popBool(); script_pushBool(bool1 && bool2); break;
        case 28: bool2 = script_popBool(); bool1 = script_popBool(); script_pushBool(bool1 || bool2); break;
        case 29: bool2 = script_popBool(); bool1 = script_popBool(); script_pushBool(bool1 && !bool2 || !bool1 && bool2); break;
        case 30: script_pushBool(!script_popBool()); break;

        // arithmetic and stack
        case 33: value1 = script_pop(); script_stack[script_stackPointer] *= value1; break;
        // A zero divisor throws ArithmeticException out of script_run.
        case 34: value1 = script_pop(); script_stack[script_stackPointer] /= value1; break;
        case 35: script_push(script_getByteFromOpcode()); break;
        // A local's index is a signed byte offset from the current frame base.
        case 36: script_push(script_stack[script_stackTopPointer + script_getByteFromOpcode()]); break;
        case 37: script_stack[script_stackTopPointer + script_getByteFromOpcode()] = script_pop(); break;
        // A signed byte adjusts the stack pointer directly, reserving locals when positive or
        // discarding entries when negative.
        case 38: script_stackPointer += script_getByteFromOpcode(); break;

        default:
          if (opCode >= 100)
          {
            // Opcodes from 100 upward call library function opCode minus 100. Opcodes that are
            // unassigned and below 100 are silently skipped.
            custom_script_callLibraryFunction(opCode - 100);
          }
      }

      if (script_paused || game_pauseLaterFlag)
      {
        while (script_paused)
        {
          // spin
          utils_sleep(250);
        }
        custom_showPausedState();
        if (TheCanvas.battle_state != 10)
        {
          // Resuming after a pause in a battle clears both key codes, so a key press made before
          // the pause, or the one that closed the pause box, is not carried into the script.
          TheCanvas.keyCode = TheCanvas.keyCodeLast = 0;
        }
      }
    }
    script_runningDepth--;
    if (!script_break) script_pc = oldPC;
    // The clock tick is reset so that time spent inside the script does not count as elapsed game
    // time.
    game_clock_lastTick = System.currentTimeMillis();
  }

  public static final void script_setBoolVariable(final int number,final boolean value,final boolean scriptEngine)
  {
    if (script_boolVariables == null)
    {
      return;
    }
    try
    {
      // Eight flags are packed per byte. For example, flag 13 is byte 1 and bit mask 0x20. With
      // 256 bytes, numbers from 0 to 2047 fit; out-of-range numbers are swallowed by the catch.
      final int byteNo = number >> 3;
      final int bitMask = 1 << (number & 7);
      final byte oldValue = script_boolVariables[byteNo];
      if (value)
      {
        script_boolVariables[byteNo] = (byte)(script_boolVariables[byteNo] | bitMask);
      }
      else
      {
        script_boolVariables[byteNo] = (byte)(script_boolVariables[byteNo] & (~bitMask));
      }
      if (scriptEngine)
        custom_script_variable_bool_set(number,value,script_boolVariables[byteNo] != oldValue);
    }
    catch (final Exception e)
    {
    }
  }

  public static final void script_setVariable(final int number,final int value,final boolean scriptEngine)
  {
    try
    {
      final short oldValue = script_variables[number];
      script_variables[number] = (short)value;
      if (scriptEngine)
        custom_script_variable_word_set(number,value,oldValue != value);
    }
    catch (final Exception exception)
    {
    }
  }

  public static final void sound_PlayMusic(int effectID)
  {
    if (midi_backSong == effectID && midi_backPlayer != null)
    {
      return;
    }
    try
    {
      if (midi_backPlayer != null)
      {
        midi_backPlayer.stop();
        midi_backPlayer.close();
      }
      midi_backPlayer = null;
      // Only file-based music, whose id is below -1, is remembered as the current song. Ids of 0
      // or more are one-shot effects, so a repeated request replays them.
      midi_backSong = effectID < -1 ? effectID : -1;

      // Boolean variable 3 gates the effects and variable 4 gates the music. When either is off,
      // the old player has already been stopped anyway.
      if (effectID >= 0 && !script_getBoolVariable(3))
        return;

      if (effectID < -1 && !script_getBoolVariable(4))
        return;

      if (effectID != -1)
      {
        byte[] songData = null;
        if (effectID < 0)
        {
          // Music ids count down from -2. For example, -2 loads "/0.mid" and -5 loads "/3.mid".
          final int effectNo = -effectID - 2;
          songData = loader_loadFile("/" + effectNo +".mid", -1);
        }
        else
        {
          // Effect ids past the table are clamped to its last entry.
          if (effectID >= gtm_sfx.length) effectID = gtm_sfx.length - 1;
          songData = gtm_sfx[effectID];
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(songData);
        midi_backPlayer = Manager.createPlayer(bis, "audio/midi" );
        midi_backPlayer.prefetch();
        midi_backPlayer.realize();

        try { Thread.sleep(10); } catch (Exception pseudo) {}

        midi_backVolume = (VolumeControl)midi_backPlayer.getControl("VolumeControl");
        if (midi_backVolume != null)
          midi_backVolume.setLevel(script_getVariable(2));

        // A loop count of -1 loops the music forever, and effects play once.
        midi_backPlayer.setLoopCount(effectID < 0 ? -1 : 1);  // loop negative
        midi_backPlayer.start();

        try { Thread.sleep(10); } catch (Exception pseudo) {}
      }
    }
    catch (final Exception exception)
    {
    }
    game_clock_lastTick = System.currentTimeMillis();
  }

  public static final void sound_setVolume(int volume)
  {
    if (midi_backVolume != null)
      midi_backVolume.setLevel(volume);
  }

  public static final void sound_stopMusic()
  {
    if (midi_backPlayer != null)
    {
      try
      {
        midi_backPlayer.stop();
        midi_backPlayer.close();
        midi_backVolume = null;
        midi_backPlayer = null;
      }
      catch (final Exception exception) {}
    }
  }

  public final synchronized void start()
  {
    TheCanvas.game_canvas = TheMidlet.canvas;

    TheCanvas.game_paused = false;
    TheCanvas.script_paused = false;

    if (TheCanvas.game_thread == null)
    {
      TheCanvas.game_thread = new Thread(this);
      TheCanvas.game_thread.start();
    }

    // The state is only changed when no script is on the stack, so the interpreter is never left
    // in an inconsistent game state.
    if (TheCanvas.script_runningDepth == 0 && TheCanvas.game_state != 0 && TheCanvas.battle_state == 10)
    {
      TheCanvas.game_stateOld = TheCanvas.game_state;
      if (TheCanvas.game_state != 3 && TheCanvas.game_state != 6)
        TheCanvas.game_state = 1;
      if (TheCanvas.game_stateOld != 2)
      {
        if (TheCanvas.backbuffer_image == null)
        {
        custom_showSplash(2);
        }
      }
    }
  }

  public final synchronized void stop()
  {
    TheCanvas.game_thread = null;
  }

  public static final char[] stringer_getText(final int id)
  {
    if (TheCanvas.stringer_texts == null)
    {
      stringer_loadTexts("/text.bin");
    }
    return TheText.TEXT[id].toCharArray();
  }

  public static final void stringer_loadTexts(final String filename)
  {
  }

  public static final void utils_ClipAdditive(final Graphics g,final int x,final int y,final int w,final int h)
  {
    final int newX = Math.max(TheCanvas.utils_clipMasterX, x);
    final int newY = Math.max(TheCanvas.utils_clipMasterY,y);
    // The clip is intersected with the master rectangle. A disjoint result gives a negative size,
    // which utils_ClipSet clamps to 0.
    final int newW = Math.min(TheCanvas.utils_clipMasterX + TheCanvas.utils_clipMasterW, x + w) - newX;
    final int newH = Math.min(TheCanvas.utils_clipMasterY + TheCanvas.utils_clipMasterH, y + h) - newY;

    utils_ClipSet(g,newX,newY,newW,newH);
  }

  public static final void utils_ClipInit(final Graphics g)
  {
    TheCanvas.utils_clipMasterX = g.getClipX();
    TheCanvas.utils_clipMasterY = g.getClipY();
    TheCanvas.utils_clipMasterW = g.getClipWidth();
    TheCanvas.utils_clipMasterH = g.getClipHeight();
  }

  public static final void utils_ClipMaster(final Graphics g,final int x,final int y,final int w,final int h)
  {
    TheCanvas.utils_clipMasterX = x;
    TheCanvas.utils_clipMasterY = y;
    TheCanvas.utils_clipMasterW = w;
    TheCanvas.utils_clipMasterH = h;

    utils_ClipSet(g,x,y,w,h);
  }

  public static final void utils_ClipRestore(final Graphics g,final int[] clipInfo)
  {
    // The master rectangle is restored before the actual clip, because utils_ClipMaster also sets
    // the clip.
    utils_ClipMaster(g,clipInfo[4],clipInfo[5],clipInfo[6],clipInfo[7]);

    utils_ClipSet(g,clipInfo[0],clipInfo[1],clipInfo[2],clipInfo[3]);
  }

  public static final int[] utils_ClipSave(final Graphics g)
  {
    final int[] result = new int[8];
    result[0] = g.getClipX();
    result[1] = g.getClipY();
    result[2] = g.getClipWidth();
    result[3] = g.getClipHeight();
    result[4] = TheCanvas.utils_clipMasterX;
    result[5] = TheCanvas.utils_clipMasterY;
    result[6] = TheCanvas.utils_clipMasterW;
    result[7] = TheCanvas.utils_clipMasterH;
    return result;
  }

  public static final void utils_ClipSet(final Graphics g,int fromX,int fromY,int lenX,int lenY)
  {
    // A negative origin is shifted to 0 and shortens the length by the same amount. For example, x
    // = -5 with w = 20 becomes x = 0 with w = 15.
    if (fromX < 0)
    {
      lenX += fromX;
      fromX = 0;
    }
    if (fromY < 0)
    {
      lenY += fromY;
      fromY = 0;
    }
    if (lenX < 0) lenX = 0;
    if (lenY < 0) lenY = 0;

    g.setClip(fromX,fromY,lenX,lenY);
  }

  public static final void utils_Gc()
  {
    for (int i = 0; i < 4; i++)
    {
      System.gc();
    }
  }

  public static final Object utils_Realloc(final Object array,final int newLen)
  {
    Object dest = null,src;

    src = array;
    final String arrayName = src.getClass().getName();
    int dimension;
    // The dimension count is taken from the leading '[' characters of the class name. Every 'L'
    // element type is assumed to be String, so other object arrays fail with a cast error.
    for (dimension = 1; arrayName.charAt(dimension) == '['; dimension++) ;
    final char type = arrayName.charAt(dimension);

    int oldLen = 0;

    switch(type)
    {
      case 'B':
        if(dimension == 1)
        {
          dest = new byte[newLen];
          oldLen = ((byte[])src).length;
        }
        else
        {
          dest = new byte[newLen][];
          oldLen = ((byte[][])src).length;
        }
        break;
      case 'I':
        if(dimension == 1)
        {
          dest = new int[newLen];
          oldLen = ((int[])src).length;
        }
        else
        {
          dest = new int[newLen][];
          oldLen = ((int[][])src).length;
        }
        break;
      case 'J':
        if(dimension == 1)
        {
          dest = new long[newLen];
          oldLen = ((long[])src).length;
        }
        else
        {
          dest = new long[newLen][];
          oldLen = ((long[][])src).length;
        }
        break;
      case 'L':
        if(dimension == 1)
        {
          dest = new String[newLen];
          oldLen = ((String[])src).length;
        }
        else
        {
          dest = new String[newLen][];
          oldLen = ((String[][])src).length;
        }
        break;
      case 'S':
        if(dimension == 1)
        {
          dest = new short[newLen];
          oldLen = ((short[])src).length;
        }
        else
        {
          dest = new short[newLen][];
          oldLen = ((short[][])src).length;
        }
        break;
    }

    // Shrinking truncates and growing zero-fills. Nested arrays are copied by reference.
    System.arraycopy(src,0,dest,0,Math.min(oldLen,newLen));
    return dest;
  }

  public static final int utils_getBackgroundColor(final Image img,final boolean leftTop,final int defaultColor)
  {
    int color = defaultColor;
    // Sampling happens only when the screen size is unknown or the image is smaller than the
    // screen. Otherwise defaultColor is returned.
    if (device_screenWidth == 0 || img.getWidth() < device_screenWidth || img.getHeight() < device_screenHeight)
    {
      final int[] cols = new int[1];
      img.getRGB(cols,0,1,leftTop ? 0 : img.getWidth() - 1,0,1,1);
      color = cols[0];
    }
    return color;
  }

  public static final int utils_getBitMask(final int howMuchBits)
  {
    int res = 0;
    for (int i = 0; i < howMuchBits; i++)
    {
      res = (res << 1) + 1;
    }
    return res;
  }

  public static final int utils_random(final int scale)
  {
    final int randomInt = TheCanvas.random.nextInt();
    final long randomIntAsLong = randomInt & 0xffffffffL;

    // The unsigned 32-bit value is scaled into the range from 0 to scale-1 without a modulo. For
    // example, 0x80000000 with scale 10 gives 5.
    return (int)((randomIntAsLong * scale) >> 32);
  }

  public static void utils_recordStoreTotalClose(RecordStore rs)
  {
    if (rs == null) return;
    boolean done = false;
    // closeRecordStore must be called once for each open. The loop keeps closing until the store
    // reports that it is not open, and it retries on any other exception.
    while (!done)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (final RecordStoreNotOpenException ex)
      {
        done = true;
      }
      catch (final Exception pseudo)
      {
      }
    }
  }

  public static final void utils_setColor(final int color)
  {
    TheCanvas.paint_graphics.setColor(color);
  }

  public static final void utils_sleep(final int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (final Exception pseudo)
    {
    }
  }

  // game - platform


  // input

  // misc

  // graphics

  // variables
  public static Player midi_backPlayer;
  public static VolumeControl midi_backVolume;

  // general

  public static int utils_clipMasterX;
  public static int utils_clipMasterY;
  public static int utils_clipMasterW;
  public static int utils_clipMasterH;
}
