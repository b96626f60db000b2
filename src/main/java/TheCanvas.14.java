import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class TheCanvas
extends Canvas
implements Runnable, TheText
{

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
						final int mapPlane = gameObjects[ i ][ 3 ];
						if ( mapPlane == oldPlane ) {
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
			final short dir = ( short ) backbuffer_currentMapData[ ofs++ ];

			// The byte read here, times 4, plus the 10-byte fixed header, gives where the
			// tile-usage word sits; the first tile starts 2 bytes past it. Example: a byte of 3
			// gives 3*4 + 10 + 2 = 24, with usage read from offsets 22 and 23.
			BACKBUFFER_FIRST_TILE_IDX = ( ( backbuffer_currentMapData[ ofs++ ] << 2 ) + 10 ) + 2;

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
			game_pauseDisabledOne = false;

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
			if ( ( game_pauseLaterFlag || script_paused ) && !game_pauseDisabledOne ) {
				custom_showPausedState();
				lastTick = System.currentTimeMillis();
			}
			else if ( game_pauseLaterFlag && game_pauseDisabledOne ) {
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

	public static volatile int game_state;
	public static int game_stateNew;
	public static int paint_icon;
	public static int keyCode;
	public static int keyCodeRaw;
	public static int keyCodeLast;
	public static int battle_state;
	public static boolean game_pauseDisabled;
	public static boolean game_pauseLaterFlag;
	public static boolean game_pauseDisabledOne;
	public static TheCanvas game_canvas;
	public static Image game_splashImage;
	public static long game_clock_timePlayed;
	public static long game_clock_timePlayedThisGame;
	public static long game_clock_lastTick;
	public static boolean gtm_gameStarted;
	public static short heroObject[];
	public static int heroObjectId;
	public static int gameObjectCurrentId;
	public static boolean gtm_hudDirty;

	public static int BACKBUFFER_FIRST_TILE_IDX;

	public static int backbufferSecX;
	public static int backbufferSecY;
	public static int screenViewCurrentX;
	public static int screenViewCurrentY;
	public static int screenViewNextX;
	public static int screenViewNextY;
	public static short backbuffer_currentMapTileWidth;
	public static short backbuffer_currentMapTileHeight;
	public static short backbuffer_currentMapPixelWidth;
	public static short backbuffer_currentMapPixelHeight;
	public static short backbuffer_currentMapTileUsage;
	public static byte backbuffer_currentMapData[];
	public static int backbuffer_currentMapDataLength;
	public static int backbuffer_DirtyObjectIDs[];
	public static int backbuffer_DirtyObjectCount;
	public static long backbuffer_parkStatus[];
	public static int backbuffer_currentMapLevel;
	public static int backbuffer_currentMapPlane;
	public static int backbuffer_currentMapLevelPlanesCount;
	public static short backbuffer_loadedTilesSignature;
	public static boolean backbuffer_dirty;
	public static int backbuffer_lastTileCoord;
	public static int backbuffer_lastTileResult;

	public static Image menu_arrow;

	public static int menu_currentCol;
	public static int menu_currentRow;
	public static int menu_visibleFirstLine;

	public static int menu_tickerOffset;
	public static int menu_tickerOffsetDir;

	public static int menu_oldState;

	public static boolean menu_addCancel;

	public static int menu_type;

	public static int menu_selectedItem;

	public static int menu_width;
	public static int menu_height;
	public static int menu_heightMax;

	public static int menu_lines;
	public static int menu_columns;

	public static int menu_itemsCount;

	public static short menu_IDs[];

	public static int[] menu_values_bounds;
	public static int[] menu_values_references;
	public static short[] menu_values;
	public static byte[] menu_types;
	public static boolean menu_canAutoDestroyValues;

	public static char menu_items[][];

	public static short menu_icons[];
	public static int menu_iconsWidth;

	public static char[] menu_caption;
	public static int[] menu_caption_wrapInfo;
	public static int menu_captionTimeout;

	public static short gameObjects[][];
	public static byte gameObjectsFlags[];

	public static short script_variables[];
	public static volatile boolean script_paused;

}
