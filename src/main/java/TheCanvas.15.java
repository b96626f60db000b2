import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TheCanvas extends Canvas implements Runnable, TheText {

    public static Image backbuffer_image;
    public static Image backbuffer_imageCopy;

    public static int device_screenHeight;
    public static int device_screenWidth;

    public static TheCanvas game_canvas;
    public static int game_clock_carry;
    public static long game_clock_lastTick;
    public static long game_clock_timePlayed;
    public static long game_clock_timePlayedThisGame;
    public static Display game_display;
    public static boolean game_pauseDisabled;
    public static boolean game_pauseLaterFlag;
    public static boolean game_paused;
    public static volatile int game_state;
    public static volatile Thread game_thread;

    public static int keyCode;
    public static int keyCodeLast;
    public static int keyCodeRaw;

    public static int menu_backgroundColor1;
    public static int menu_backgroundColor2;
    public static char[] menu_caption;
    public static int menu_captionTimeout;
    public static int[] menu_caption_wrapInfo;
    public static int menu_color;
    public static int menu_height;
    public static int menu_oldState;
    public static int menu_posX;
    public static int menu_posY;
    public static int menu_waitForKey;
    public static int menu_waitForKeyTimer;
    public static int menu_width;

    public static volatile boolean paint_abort;
    public static Graphics paint_graphics;
    public static int paint_icon;
    public static volatile boolean paint_inProgress;

    public static int png_arrayIndex;
    public static int png_arrayPtr;
    public static int png_bitPtr;
    public static int[] png_crcTable;
    public static int png_startOfChunk;
    public static int png_zlib_curr_block;

    public static byte[] script_boolVariables;
    public static byte[] script_code;
    public static byte[] script_codeSaved;
    public static int script_codeSize;
    public static volatile boolean script_paused;
    public static int script_pc;
    public static int script_pcSaved;
    public static int script_runningDepth;
    public static short[] script_stack;
    public static int script_stackPointer;
    public static int script_stackPointerSaved;
    public static short[] script_stackSaved;
    public static int script_stackTopPointer;
    public static int script_stackTopPointerSaved;
    public static short[] script_variables;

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
        byte res = script_code[script_pc++];



        return res;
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

    public static int png_CRCAddler(byte[] buf, int offset, int len) {
        int s1 = 1, s2 = 0;
        for (int i = offset; i < offset + len; i++) {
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
    public static int png_CRCUpdate(int png_CRC, byte[] buf, int offset, int len) {
        int c = png_CRC;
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
                return i / 3;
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
        png_zlib_curr_block = 0xffff;
        if (pixelDataSize > 0xffff) {
            png_zlib_curr_block = (0xffff / rowDataSize) * rowDataSize;
            for (int tmpSize = pixelDataSize - png_zlib_curr_block; tmpSize > 0; tmpSize -= png_zlib_curr_block) {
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
            int uncompressedBlockLen = Math.min(size, png_zlib_curr_block);

            pngBuffer[blockHeaderIdx++] = (byte) ((size <= png_zlib_curr_block) ? 0x01 : 0x00);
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

            int lineInc = width;
            if (vFlip) {
                startOfLine = (height - 1) * width;
                lineInc = -width;
            }
            png_arrayPtr = pixOfs;
            png_bitPtr = 7;
            for (int y = 0; y < height; y++) {
                pngBuffer[png_arrayIndex++] = 0x00; // every row starts with 0x00 - no filter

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
                    int imgDataPos = startOfLine + x;

                    byte val = png_pop(pixelData, bpp);
                    pngBuffer[png_arrayIndex + x] = val;
                }
                png_arrayIndex += width;
                startOfLine += lineInc;
            }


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
        int adler = png_CRCAddler(imageData, startOfData, png_arrayIndex - startOfData);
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
            int d = (int) ((array[png_arrayPtr] >> png_bitPtr) & 0x01);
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
        int offsetAdder = 0;
        int dummyOffset = pixelOffset - png_zlib_curr_block;

        while (dummyOffset >= 0) {
            dummyOffset -= png_zlib_curr_block;
            offsetAdder += 5;
        }

        return pixelOffset + offsetAdder;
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


}
