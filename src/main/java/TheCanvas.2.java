import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TheCanvas extends Canvas implements Runnable, TheText {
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
	public static int realScreenWidth;
	public static int realScreenHeight;
	
	// paint() helpers
	public static Graphics paint_graphics;
	
	public static int device_screenWidth;
	public static int device_screenHeight;
	
	// *** GAME SCREEN/VIEW SIZE AND POS ***
	// depends on current room size and screen real_* values
	public static int screenViewCurrentX;
	public static int screenViewCurrentY;
	public static int effectiveScreenWidth;
	public static int effectiveScreenHeight;
	public static int effectiveScreenHalfWidth;
	public static int effectiveScreenHalfHeight;
	public static int effectiveScreenWidthTiles;
	public static int effectiveScreenHeightTiles;
	
	// *** MISC ***
	public static long game_clock_lastTick;
	
	public static short gameObjects[][];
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
		// loaded sprite, but anim_spritesCount is not reset here.
		anim_spriteTable = new byte[r_group_size][];
		anim_sprites = new Image[r_group_size];
		anim_sprites_usage = new long[r_group_size];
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
	 * @param srcAnimN
	 *            index of the object field to set
	 * @param destAnimN
	 *            new value of the field
	 * @param setAnimNP
	 *            index of the field that receives the old value, ignored if negative
	 * @param leaveOldDestVal
	 *            if true the old value is stored in setAnimNP, otherwise -1
	 */
	public static final void anim_setAnim(int obj, int srcAnimN, int destAnimN, int setAnimNP,
				boolean leaveOldDestVal) {
		
		short c[] = custom_getObject(obj);
		
		if (c == null || c.length <= srcAnimN) return;
		
		if (setAnimNP >= 0) {
			if (leaveOldDestVal == true) {
				c[setAnimNP] = c[srcAnimN];
			} else {
				c[setAnimNP] = -1;
			}
		}
		// Setting the same value again does not restart the animation.
		if (c[srcAnimN] != destAnimN) {
			c[srcAnimN] = (short) destAnimN;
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
		int anim_group = c[8];
		int anim_n = c[7];
		if (anim_n == -1) return false;
		if (anim_framesAndTimes[anim_n].length < anim_group) return false;
		byte ftd[][] = anim_framesAndTimes[anim_n][anim_group];
		if (anim_dir >= ftd.length) return false;
		byte ftds[] = ftd[anim_dir];
		// Entry index is frame step times 2, because entries alternate frame number and duration.
		int _fnum = ftds[c[10] <= 0 ? 0 : c[10] << 1];
		int fnum = (_fnum < 0 ? -_fnum - 1 : _fnum);
		
		c[11] = (short) _fnum;
		c[17] = (short) (anim_spriteTable[anim_n][(fnum << 3) + 6] & 0xff);
		c[18] = (short) (anim_spriteTable[anim_n][(fnum << 3) + 7] & 0xff);
		
		return (anim_sprites != null && anim_sprites[anim_n] != null);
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
			int anim_n = c[7];
			
			if (anim_n < 0) return;
			
			int anim_group = Math.max(c[8], 0);
			if (anim_group >= anim_framesAndTimes[anim_n].length) anim_group = 0;
			int anim_dir = Math.max(c[9], 0);
			if (anim_dir >= anim_framesAndTimes[anim_n][anim_group].length) anim_dir = 0;
			
			// Past the last pair, pending anim, group and direction changes in fields 15, 13 and
			// 14 are applied in that order, each field then cleared to -1. After that the object
			// script in field 16 runs.
			if ((++next_anim_frame) << 1 >= anim_framesAndTimes[anim_n][anim_group][anim_dir].length) {
				/* call new anim, setup new frame, call script etc. */
				int next = 15;
				int custom = c[next];
				if (custom >= 0) {
					anim_setAnim(obj, 7, custom, next, false);
				}
				next = 13;
				custom = c[next];
				if (custom >= 0) {
					anim_setAnim(obj, 8, custom, next, false);
				}
				next = 14;
				custom = c[next];
				if (custom >= 0) {
					anim_setAnim(obj, 9, custom, next, false);
				}
				next_anim_frame = 0;
				next = 16;
				custom = c[next];
				if (custom >= 0) {
					gtm_script_callObject(obj, -1, next, true, -1);
				}
				
			}
			
			c[10] = (short) next_anim_frame;
			// This reads the new sequence chosen above, using the group and direction checked
			// before the switch.
			c[11] = (short) anim_framesAndTimes[anim_n][anim_group][anim_dir][next_anim_frame << 1];
			
			c[12] = (short) ((anim_framesAndTimes[anim_n][anim_group][anim_dir][(next_anim_frame << 1) + 1] & 0xff) << 3);
		}
	}
	
	public static final void backbuffer_RegisterParkedObject(int obj) {
		backbuffer_parkStatus[obj] = -2L;
		gameObjectsFlags[obj] = (byte) (gameObjectsFlags[obj] & (~2));
	}
	
	public static final void backbuffer_UnregisterParkedObject(int obj, int midX, int midY, int width, int height) {
		long status;
		int rectX, rectY, rectRight, rectBottom;
		int feRight, feBottom, areaX, areaY, areaR, areaB, areaW, areaH, tmp;
		int tileX, tileY, width_sub, height_sub;
		
		// Odd sizes are rounded up to even so that halving around the midpoint loses no pixel.
		if ((width & 1) == 1) width++;
		if ((height & 1) == 1) height++;
		
		status = backbuffer_parkStatus[obj];
		
		rectX = midX - (width >> 1);
		rectY = midY - (height >> 1);
		
		feRight = backbuffer_worldPosX + backbuffer_width;
		feBottom = backbuffer_worldPosY + backbuffer_height;
		
		// The rect is clipped to the backbuffer's world area before it is aligned to cells.
		rectRight = rectX + width <= feRight ? rectX + width : feRight;
		rectBottom = rectY + height <= feBottom ? rectY + height : feBottom;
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
			width_sub = (short) ((status & ~0xffffL) >> 16);
			height_sub = (short) (status & 0xffffL);
			
			areaR = areaX + areaW >= tileX + width_sub ? areaX + areaW : tileX + width_sub;
			areaB = areaY + areaH >= tileY + height_sub ? areaY + areaH : tileY + height_sub;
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
		int x_nano = backbuffer_worldPosX + realX;
		int y_nano = backbuffer_worldPosY + realY;
		int w_nano = tw << 4;
		int h_nano = th << 4;
		
		short objectsVisible[] = gameObjectsVisibleIDs;
		int areVisible = gameObjectsVisibleCount;
		
		short sc[][] = gameObjects;
		short c[];
		
		int obj, objW, objH;
		for (obj = 0; obj < areVisible; obj++) {
			c = sc[objectsVisible[obj]];
			if (c == null || c.length <= 0 || c[7] == -1) continue;
			
			xxx = c[4];
			yyy = c[5];
			objW = c[17];
			objH = c[18];
			if (!(((x_nano + w_nano) >= (xxx - (objW >> 1))) && (x_nano <= (xxx - (objW >> 1)) + objW)
						&& ((y_nano + h_nano) >= (yyy - (objH >> 1))) && (y_nano <= (yyy - (objH >> 1)) + objH))) continue;
			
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
	
	public static final void backbuffer_loadTiles(int lin) {
		byte tmpFile[];
		int i, n = 0;
		
		loader_openCompound("/TILES.bin");
		
		tmpFile = null;
		
		// Each level block starts with a tile count byte. Skipping a level moves past its info
		// file and then count+1 further files: the metatiles followed by count tile images.
		for (i = 0; i <= lin; i++) {
			tmpFile = loader_loadFile("/TILES.bin", n);
			
			if (i < lin)
				n += tmpFile[0] + 1;
			else if ((backbuffer_tiles == null) || (backbuffer_tiles.length != tmpFile[0])) backbuffer_tiles = new Image[tmpFile[0]];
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
							int idx = (pal[1] << 8) + pal[0];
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
	
}
