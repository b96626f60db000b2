import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static boolean battle_arrive;
    public static short[][] damage_num;
    public static boolean battle_showDamage;
    public static boolean battle_armor;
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
    public static int attack_specX;
    public static int attack_specY;
    public static int attack_specialID;
    public static int battle_attackID;
    public static int battle_state;
    public static int battle_subState;
    public static int battle_lifebarStatus;
    public static boolean battle_theme;
    public static boolean battle_showStatus;
    public static int battle_deathClock;
    public static int intro_baddieOffset;
    public static Random random;
    public static int device_screenWidth;
    public static int device_screenHeight;
    public static int creature_selected;
    public static Graphics paint_graphics;
    public static short[] script_variables;

    public static final void _p3d_drawScene() {
        final Graphics gg = paint_graphics;
        gg.setClip(0, 0, device_screenWidth, battle_areaHeight);
        battle_stepSelectionColor();
        if (battle_armor) gg.translate((random.nextInt() & 7) - 3, (random.nextInt() & 7) - 3);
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
                // Substates 4..7 select baddie 0..3. Substates 20..24 select baddie subState - 21,
                // which gives -1..3.
                if (battle_subState < 8) creature_selected = battle_subState - 4;
                else creature_selected = battle_subState - 4 - 16 - 1;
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
                int frameCount = gameObjects[attack_specialID][20];
                // A frame count of 1000 marks the special-effect animation as finished, so its id
                // is cleared and it stops drawing.
                if (frameCount == 1000) {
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
                        if (!battle_armor) device_vibrate(80, 50);
                        battle_armor = true;
                    }
                    else battle_armor = false;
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
           int frameCount = gameObjects[attack_specialID][20];
           if (frameCount == 1000) {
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
        if (battle_armor) gg.translate(-gg.getTranslateX(), -gg.getTranslateY());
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
}
