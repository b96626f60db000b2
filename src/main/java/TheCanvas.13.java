import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class TheCanvas
extends Canvas
implements Runnable, TheText {

public static int backbuffer_currentMapLevel;
public static short backbuffer_currentMapTileHeight;
public static short backbuffer_currentMapTileWidth;
public static byte[] backbuffer_tilesInfo;
public static int device_screenHeight;
public static int effectiveScreenHeight;
public static int effectiveScreenWidth;
public static short[] gameObjectCurrent;
public static int gameObjectCurrentId;
public static short[][] gameObjects;
public static int gameObjectsVisibleCount;
public static short[] gameObjectsVisibleIDs;
public static TheMidlet game_midlet;
public static boolean game_pauseLaterFlag;
public static byte[] gtm_persistentObjects;
public static byte[] gtm_saveBuffer;
public static int gtm_saveBufferOfs;
public static long[] gtm_score_timeStamps;
public static short[] gtm_score_values;
public static int heroObjectId;
public static int keyCode;
public static int keyCodeLast;
public static int keyCodeRaw;
public static boolean keyPressed;
public static int[] loader_compoundDir;
public static String loader_compoundName;
public static int loader_compoundPosition;
public static DataInputStream loader_compoundStream;
public static int menu_heightMax;
public static int paint_icon;
public static int screenViewCurrentX;
public static int screenViewCurrentY;
public static byte[] script_boolVariables;
public static short[] script_variables;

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
		if (objectField >= 0 && object.length > objectField) {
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
			switch (((Canvas)this).getGameAction(k)) {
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
	int channels = ((magic & (255 << (2 * 8))) >>> (2 * 8));
	if (channels == 6 || channels == 4)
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

	byte[] result = loader_loadFile_internal(name);
	return result;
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
	for (int visible = 0; visible < gameObjectsVisibleIDs.length; ++visible) {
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
	} else {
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
}
