import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TheCanvas extends Canvas implements Runnable, TheText {

	public static int game_stateNew;

	public static volatile boolean script_paused;
	public static boolean game_pauseDisabled, game_pauseDisabledOne, game_pauseLaterFlag;

	public static short[] script_variables;

	public static short[][] gameObjects;
	public static short[] heroObject;
	public static int heroObjectId;
	public static int screenViewCurrentY, screenViewNextY;

	public static byte[][] gtm_sfx;

	public static int midi_backSong;

	public static int creature_defend, creature_attack;
	public static int paint_icon;

	public static Graphics paint_graphics;
	public static int realScreenWidth, realScreenHeight, realScreenWidthTiles, realScreenHeightTiles;
	public static Image backbuffer_image;
	public static boolean backbuffer_scrollAccordingToHeroDir;
	public static int backbuffer_frameSize, backbuffer_frameSizeHalf;
	public static Image game_splashImage;
	public static int game_splashImageWidth, game_splashImageHeight, game_splashImageBackgroundColor;
	public static boolean gtm_menu_force;

	public static int device_screenWidth, device_screenHeight;
	public static int battle_attackID;
	public static int battle_state;

	public static boolean game_paused;
	public static volatile int game_state;

	// menu and stringer
	public static int menu_oldState;
	public static char[] menu_caption;
	public static int[] menu_caption_wrapInfo;
	public static int menu_itemsCount;

	public static int menu_width, menu_height;
	public static int menu_lines;
	public static int menu_posX, menu_posY;
	public static int menu_posYAnimationDelta;

	public static int MENU_TRANSPARENCY;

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
				game_pauseDisabledOne = true;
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
					int shouldPlay = midi_backSong;
					midi_backSong = -1;
					if (shouldPlay != -1) {
						sound_PlayMusic(shouldPlay);
						game_pauseDisabledOne = true;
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
		int shouldPlay = midi_backSong;
		midi_backSong = -1;
		if (shouldPlay != -1) {
			sound_PlayMusic(shouldPlay);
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
	}

	public static final void device_stopVibra() {
	}

	public static final void device_setLights(int level) {
		if (!script_getBoolVariable(1)) {
			return;
		}
	}

	public static final void device_stopLights() {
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

	public static final void font_DrawText(int fontId, char[] txt, int from, int objCount, int posX, int posY) {
		if ((txt == null) || (objCount == 0)) {
			return;
		}
		Graphics g = paint_graphics;
		g.setFont(font_objects[fontId]);
		//draw shadow
		if (font_shadowColors[fontId] != Integer.MIN_VALUE) {
			g.setColor(font_shadowColors[fontId]);
			g.drawChars(txt, from, objCount, posX, posY +1, 20);
		}
		// draw text
		g.setColor(font_colors[fontId]);
		g.drawChars(txt, from, objCount, posX +1, posY, 20);
	}

	public static final int font_BaseLine(int fontId) {
		Font fnt = font_objects[fontId];
		return fnt.getBaselinePosition();
	}

	public static final int font_Height(int fontId) {
		Font fnt = font_objects[fontId];
		return fnt.getHeight();
	}

	public static final int font_CharWidth(int fontId, char chr) {
		Font fnt = font_objects[fontId];
		return fnt.charWidth(chr);
	}

	public static final int font_StringWidth(int fontId, String str) {
		char[] txt = str.toCharArray();
		return font_TextWidth(fontId, txt, 0, txt.length);
	}

	public static final int font_TextWidth(int fontId, char[] txt, int from, int objCount) {
		Font fnt = font_objects[fontId];
		return fnt.charsWidth(txt, from, objCount);
	}

	public static final void font_SetColor(int fontId, int color) {
		font_colors[fontId] = color;
	}

	public static int[] font_colors;
	public static int[] font_shadowColors;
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

	public static final int[] font_getWrapMarks(char[] txt, char delimiter, int width, int height, int fontId, int addLineWidth, boolean processSpecialChars) {

		int maxCharIdx = txt.length;
		int currLine = 0;
		int maxSirka = 0;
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
			int sirka = font_TextWidth(fontId, txt, txtIdx, maxCharIdx);
			if (sirka > maxSirka) {
				maxSirka = sirka;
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
		int hei = font_Height(fontId) + addLineWidth;
		int radek = height / hei;
		finalMarks[0] = currLine;
		finalMarks[14] = addLineWidth;
		finalMarks[1] = radek;
		finalMarks[3] = -1;
		finalMarks[4] = 0;
		finalMarks[5] = maxSirka;
		finalMarks[6] = currLine * hei;
		if (currLine > 0) {
			finalMarks[10] = (radek * hei) / currLine;
			finalMarks[11] = (radek * hei) % currLine;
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
		int slov = 0;
		lineBreaks[13] = FONT_DELAY_PAGE;

		int maxSirka = 0;
		while (i < maxNumLines) {
			int idx = 15 + firstLine + i;
			int from = lineBreaks[idx] >>> 16;
			int len = lineBreaks[idx] & 0x7FFF;// (len>>>15) is forcedSplit flag
			int lastSpace = from;
			int sirka = font_TextWidth(lineBreaks[12], txt, from, len);
			if (sirka > maxSirka) {
				maxSirka = sirka;
			}
			for (int charIdx = from; charIdx < (from + len); charIdx++) {
				char currChar = txt[charIdx];
				if (currChar == ' ') { // end word			    	
					// Only words longer than 3 chars count toward the reading delay.
					if (charIdx - lastSpace > 3) {
						slov++;
					}
					lastSpace = charIdx;
				}
			}
			if (from + len - lastSpace > 3) {
				slov++;
			}
			i++;
			// end of text?
			if (txt.length <= (from + len)) {
				continue;
			}
			char nextChar = txt[from + len];
			// this page break does not wait for words to be read
			if (nextChar == '_') {
				slov = 0;
			}
			// break
			if ((nextChar == '~') || (nextChar == '_')) {
				break;
			}
		}		                                                          
					
		lineBreaks[2] = i;
		lineBreaks[13] += slov * FONT_DELAY_WORD;
		lineBreaks[7] = i * (font_Height(lineBreaks[12]) + lineBreaks[14]);
		lineBreaks[5] = maxSirka;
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

		int txtHeight = lineBreaks[7] + txtY;

		// draw my background
		if (bgColor != 0xFF00FF) {
			utils_setColor(bgColor);
			g.fillRect(txtX, txtY, txtWidth, txtHeight - txtY);
		}

		while ((i < lineBreaks.length) && ((txtY + lineHeight) <= txtHeight)) {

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
}
