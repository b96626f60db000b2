import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TheCanvas extends Canvas implements Runnable, TheText {

	public static TheMidlet game_midlet;
	public static volatile int game_state;
	public static int game_stateNew;

	public static Graphics paint_graphics;
	public static int paint_icon;

	public static long game_clock_timePlayedThisGame;
	public static int game_clock_gameCount;

	public static boolean game_paused;

	public static Image game_splashImage;
	public static int game_splashImageWidth;
	public static int game_splashImageHeight;
	public static int game_splashImageBackgroundColor;

	public static long[] gtm_secretCodes;

	public static byte[] backbuffer_currentMapData;
	public static int backbuffer_currentMapDataLength;
	public static int backbuffer_currentMapPlane;
	public static int backbuffer_currentMapLevel;
	public static int backbuffer_currentMapLevelPlanesCount;

	public static int backbuffer_shiftX;
	public static int backbuffer_shiftY;

	public static int backbuffer_frameSizeHalf;

	public static int battle_state;

	public static byte[] gameObjectsFlags;

	public static short[][] gameObjects;

	public static byte[][] gameObjectTemplates;

	public static int device_screenWidth;
	public static int device_screenHeight;

	public static short[] script_variables;
	public static byte[] script_boolVariables;

	public static byte[][] anim_spriteTable;

	public static Image[] anim_sprites;

	public static byte[] gtm_persistentObjects;

	public static boolean gtm_gameStarted;
	public static byte[] gtm_saveBuffer;
	public static int gtm_saveBufferOfs;

	public static Image[] gtm_icons;
	public static int[] gtm_iconWidths;
	public static int[] gtm_iconHeights;

	public static byte[][] gtm_sfx;

	public static volatile boolean splash_entryEffectDone;

	public static int splash_entryEffectType;

	public static int splash_entryEffectStepNo;
	public static int splash_entryEffectStepCount;
	public static int splash_entryEffectStepTime;

	public static int[] splash_entryEffectCounters;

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
				final String cheat = ((MIDlet) game_midlet).getAppProperty("Cheat");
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

		try {

			if (gtm_saveBuffer != null) {
				RecordStore rs = RecordStore.openRecordStore("game", true);

				// Deleting and recreating the store keeps exactly one record in it, so the latest
				// record is always the current save.
				if (rs.getNumRecords() > 0) {
					utils_recordStoreTotalClose(rs);
					RecordStore.deleteRecordStore("game");
					rs = RecordStore.openRecordStore("game", true);
				}

				rs.addRecord(gtm_saveBuffer, 0, gtm_saveBufferOfs);

				utils_recordStoreTotalClose(rs);

				gtm_saveBuffer = null;
				gtm_persistentObjects = null;
			} else {

				// With no pending buffer, any existing save is removed, and an exception from a
				// missing store is ignored.
				RecordStore.deleteRecordStore("game");
			}

		} catch (Exception e) {
		}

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

			int type = object[0];
			byte[] objectTemplate = gameObjectTemplates[type - 256];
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

			for (int j = 0, in = object.length; j < in; ++j) {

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

}
