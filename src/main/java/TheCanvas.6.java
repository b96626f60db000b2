import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class TheCanvas extends Canvas implements Runnable, TheText {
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
            g.drawImage(game_splashImage, device_screenWidth - game_splashImageWidth >> 1, device_screenHeight - game_splashImageHeight >> 1, 20);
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
                            // In this branch the item width is multiplied by the column count a
                            // second time before the offset is taken. Any change to the first
                            // multiplication changes this value too.
                            menu_widthItems *= menu_columns;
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
                        int delta = (itemHeight - menu_arrow.getHeight()) >> 1;
                        g.drawImage(menu_arrow, itemTxtPosX, itemPosY + delta, 20);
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
                    g.drawImage(gtm_icons[-icon - 2], itemTxtPosX + shift, itemPosY + iconDeltaY, 20);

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
        } catch (Exception e3) {
            result = false;
        }

        return result;
    }

    public static int device_screenWidth;
    public static int device_screenHeight;

    public static int[] font_shadowColors;
    public static int battle_maxTxtHeight;
    public static Graphics paint_graphics;
    public static int backbuffer_shiftX;
    public static int backbuffer_shiftY;
    public static int backbuffer_frameSizeHalf;
    public static boolean backbuffer_isNew;
    public static int menu_width;
    public static int menu_height;
    public static int menu_posX;
    public static int menu_selectedItem;
    public static int menu_posY;
    public static int menu_posYAnimationDelta;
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
    public static Image menu_arrow;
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
    public static int battle_state;
    public static Image game_splashImage;
    public static int game_splashImageBackgroundColor;
    public static int game_splashImageWidth;
    public static int game_splashImageHeight;
    public static int[] gtm_iconWidths;
    public static int[] gtm_iconHeights;
    public static Image[] gtm_icons;
    public static int game_clock_gameCount;
    public static long game_clock_timePlayedThisGame;
    public static long game_clock_timePlayed;
    public static short[][] gameObjects;
    public static long[] gtm_secretCodes;
    public static long[] gtm_score_timeStamps;
    public static short[] gtm_score_values;
    public static boolean gtm_gameStarted;
    public static int MENU_TRANSPARENCY;
}
