import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TheCanvas extends Canvas implements Runnable, TheText {

    public static TheMidlet game_midlet;
    public static int creature_attack;
    public static int creature_defend;
    public static byte[] gameObjectsFlags;
    public static long[] backbuffer_parkStatus;
    public static short backbuffer_currentMapPixelWidth;
    public static short backbuffer_currentMapPixelHeight;
    public static int screenViewCurrentX;
    public static int screenViewCurrentY;
    public static int[] BS_POS_ENEMY_SINGLE;
    public static int[] BS_POS_FRIEND_SINGLE;
    public static int battle_state;
    public static String battle_statusLine;
    public static boolean battle_showDamage;
    public static short[] battle_creatureIDs;
    public static int battle_posX;
    public static int battle_posZ;
    public static int battle_lifebarStatus;
    public static short[][] damage_num;
    public static boolean battle_showStatus;
    public static byte[][] battle_attack;
    public static int battle_attackID;
    public static int battle_deathClock;
    public static int backbuffer_scrollMillis;
    public static int backbufferSecX;
    public static int backbufferSecY;
    public static int backbuffer_worldPosX;
    public static int backbuffer_worldPosY;
    public static boolean backbuffer_dirty;
    public static int backbuffer_scrollStep;
    public static boolean backbuffer_scrollContinuous;
    public static boolean backbuffer_scrollDisabled;
    public static short[] gameObjectsVisibleIDs;
    public static int gameObjectsVisibleCount;
    public static Image backbuffer_image;
    public static Image backbuffer_imageCopy;
    public static Graphics backbuffer_imageGr;
    public static Graphics backbuffer_imageCopyGr;
    public static boolean backbuffer_copyExists;
    public static boolean backbuffer_isNew;
    public static int backbuffer_width;
    public static int backbuffer_height;
    public static int[] backbuffer_ScrollCopyOrderX;
    public static int[] backbuffer_ScrollCopyOrderY;
    public static int backbuffer_shiftX;
    public static int backbuffer_shiftY;
    public static int backbuffer_frameSizeHalf;
    public static Image[] backbuffer_tiles;
    public static byte[] backbuffer_metatiles;
    public static int backbuffer_currentMapLevel;
    public static int[] backbuffer_DirtyObjectIDs;
    public static int backbuffer_DirtyObjectCount;
    public static int screenViewNextX;
    public static int screenViewNextY;
    public static int effectiveScreenWidth;
    public static int effectiveScreenHeight;
    public static int realScreenWidth;
    public static int realScreenHeight;
    public static int realScreenWidthTiles;
    public static int realScreenHeightTiles;
    public static int device_screenWidth;
    public static int device_screenHeight;
    public static short backbuffer_loadedTilesSignature;
    public static short backbuffer_currentMapTileWidth;
    public static short backbuffer_currentMapTileHeight;
    public static short backbuffer_currentMapTileUsage;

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
        int secTmpX;
        int secTmpY;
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
            secTmpX = screenViewCurrentX & -16;
            secTmpY = screenViewCurrentY & -16;
            backbufferSecX = secTmpX;
            backbufferSecY = secTmpY;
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
                    backbuffer_imageGr.copyArea(0, 0, backbuffer_width, backbuffer_height, (sxDiff - backbuffer_imageGr.getTranslateX()), (syDiff - backbuffer_imageGr.getTranslateY()), 0);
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
                secTmpX = screenViewCurrentX & -16;
                secTmpY = screenViewCurrentY & -16;
                backbufferSecX = secTmpX;
                backbufferSecY = secTmpY;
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
            return (short) battle_attack[obj][item];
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
}
