import javax.microedition.lcdui.Canvas;

public class TheCanvas extends Canvas
		implements Runnable, TheText
{

	//====================================================
	// Backbuffer
	//====================================================
	public static int backbufferSecX;
	public static int backbufferSecY;
	public static int backbuffer_worldPosX;
	public static int backbuffer_worldPosY;
	public static boolean backbuffer_dirty = true;
	public static int backbuffer_width;
	public static int backbuffer_height;
	public static short backbuffer_currentMapPixelWidth;
	public static short backbuffer_currentMapPixelHeight;
	public static int backbuffer_currentMapPlane;
	public static boolean backbuffer_scrollAccordingToHeroDir;
	public static boolean backbuffer_scrollDisabled;
	public static int paint_icon;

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

	public static short[][] gameObjects; // MAIN generic game object repository

	public static long[] backbuffer_parkStatus;
	public static byte[] gameObjectsFlags; // bit 0 = visible
	// maps a 3x3 neighbourhood index to a direction
	public static final byte[] gameObjectDirArray;

	// x/y shift pairs per direction
	public static short[] gameObjectDirShiftArray;

	public static byte[][] gameObjectTemplates;

	public static int gameObjectsCount = 0;
	public static int gameObjectCurrentId = 1;
	public static short[] gameObjectCurrent;
	public static short[] heroObject;

	public static short[] gameObjectsVisibleIDs;
	public static int gameObjectsVisibleCount;

	public static short[] gameObjectTypeGroupCacheIDs;
	public static short[][] gameObjectTypeGroupCacheValues;

	public static byte[][][][] anim_framesAndTimes;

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
		int shipBoundTestLeftTopX = heroX - screenViewCurrentX - 2;
		int shipBoundTestLeftTopY = heroY - screenViewCurrentY - 2;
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
				|| ((r1x + r1w >= shipBoundTestLeftTopX && r1x <= shipBoundTestLeftTopX
						+ 4)
						&& (r1y + r1h >= shipBoundTestLeftTopY && r1y <= shipBoundTestLeftTopY
								+ 4))
				|| ((r2x + r2w >= shipBoundTestLeftTopX && r2x <= shipBoundTestLeftTopX
						+ 4)
						&& (r2y + r2h >= shipBoundTestLeftTopY && r2y <= shipBoundTestLeftTopY
								+ 4))
				|| 0 + realScreenWidth < shipBoundTestLeftTopX
								+ 2
				|| 0 > shipBoundTestLeftTopX + 2 + 1
				|| 0 + realScreenHeight < shipBoundTestLeftTopY
								+ 2
				|| 0 > shipBoundTestLeftTopY + 2 + 1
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
			int dirMap4To2 = newDir != 7
					&& newDir != 5 ? 2
					: 6;
			anim_setAnim(objectId, 9, dirMap4To2, -1, false);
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
				go[3] = (short) -2;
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

}
