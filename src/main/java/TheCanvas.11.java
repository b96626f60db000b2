import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TheCanvas extends Canvas implements Runnable, TheText
{
	public static short[][] gameObjects;
	public static short[] heroObject;
	public static int heroObjectId;
	public static int gameObjectCurrentId;
	public static short[] gameObjectCurrent;
	public static byte[] gameObjectsFlags;
	public static long[] backbuffer_parkStatus;
	public static short[] gameObjectsVisibleIDs;
	public static int gameObjectsVisibleCount;
	public static int gameObjectsCount;
	public static short[] gameObjectTypeGroupCacheIDs;
	public static short[][] gameObjectTypeGroupCacheValues;
	public static short[] script_variables;
	public static volatile int game_state;
	public static int game_stateNew;
	public static int keyCodeLast;
	public static int keyCode;
	public static long game_clock_lastTick;
	public static int backbuffer_worldPosX;
	public static int backbuffer_worldPosY;
	public static int backbuffer_width;
	public static int backbuffer_height;
	public static int backbuffer_currentMapPlane;
	public static boolean gtm_hudDirty;
	public static Image[] anim_sprites;
	public static long[] anim_sprites_usage;
	public static int backbuffer_DirtyObjectCount;
	public static int[] backbuffer_DirtyObjectIDs;
	public static int paint_icon;
	public static int[] splash_entryEffectCounters;
	public static int splash_entryEffectStepCount;
	public static int splash_entryEffectStepNo;
	public static int splash_entryEffectStepTime;
	public static int splash_entryEffectType;
	public static volatile boolean splash_entryEffectDone;
	public static int[] foundObjects;

	/**
	 * Removes registered object from type group cache. 
	 * @param myGameObjectId Game object id
	 */	
	public static final void gameObjectTypeCacheUnregister( int myGameObjectId )
	{
		// Type group entries are matched by the type in field 1; each chain holds object ids
		// masked to 8 bits, so only ids up to 255 are matched.
		for( int i = 0; i < gameObjectTypeGroupCacheIDs.length; i++ )
			// We found ID:
			if ( gameObjectTypeGroupCacheIDs[i] == gameObjects[myGameObjectId][ 1 ] )
			{
				short [] chain = gameObjectTypeGroupCacheValues[i];
				int len = chain. length;
				
				// If we are last one remove:
				if ( len == 1 )
				{
					gameObjectTypeGroupCacheValues[i] = null;
					gameObjectTypeGroupCacheIDs[i] = 0;
					break;
				}
				// We are not last one, lets search for us:
				else
				{
					for( int j = 0; j < len; j++ )
						
						// Found us? Set us to last position and shrink:
						if ( ( chain[j] & 0xff ) == myGameObjectId )
						{
							// Removal overwrites our entry with the last one and then reallocs to
							// len - 1, so the chain order is not kept.
							chain[j] = chain[len - 1];
							gameObjectTypeGroupCacheValues[i] = (short[])utils_Realloc( gameObjectTypeGroupCacheValues[i], len - 1 );
							return;
						}
					return;
				}
			}
	}

	
	/**
	 * Built-in movement (mode 1000): walks with the last pressed direction key and punches with the fire key (9).
	 */
	public static final void gameObjectsAIMovement( int objectId, int millis )
	{
		// Field 35 selects the movement mode; only mode 1000 is handled here.
		short [] object = gameObjects[ objectId ];
		switch( object[ 35 ] )
		{
			case 1000:
			{
				boolean firePressed = keyCodeLast == 9;
				short posX = object[ 4 ];
				short posY = object[ 5 ];
				// Field 8 is the animation; only 0 (idle) and 1 (walking) accept direction input,
				// so other animations such as the punch are not cut off.
				switch( object[ 8 ] )
				{
					case 0:
					case 1:
					{
						short newX;
						short oldX = newX = object[ 4 ];
						short newY;
						short oldY = newY = object[ 5 ];
						// Keys 1 to 8 map to the four straight and four diagonal directions, 2
						// units per call; any other key leaves the position unchanged.
						switch( keyCodeLast )
						{
							case 1:
								newY -= 2;
								break;
							case 2:
								newX += 2;
								break;
							case 3:
								newY += 2;
								break;
							case 4:
								newX -= 2;
								break;
							case 5:
								newX -= 2;
								newY -= 2;
								break;
							case 6:
								newX += 2;
								newY -= 2;
								break;
							case 7:
								newX -= 2;
								newY += 2;
								break;
							case 8:
								newX += 2;
								newY += 2;
								break;
							default:
								break;
						}
						
						// No direction: stop the walking animation
						if ( newX == oldX && newY == oldY )
						{
							if ( object[ 8 ] == 1 )
								anim_setAnim( objectId, 8, 0, -1, false );
							break;
						}
						// The walk is tried only when the position would change; a blocked walk
						// still switches to the walking animation.
						mapTryWalkTo( newX, newY );
						anim_setAnim( objectId, 8, 1, -1, false );
						break;
					}
					default:
						break;
				}
				
				if ( keyCodeLast == 9 )
				{
					// Hit area, based on the hero collision size:
					int colMapAreaLeftTopX = heroObject[ 4 ];
					int colMapAreaLeftTopY = heroObject[ 5 ];
					int punchAreaWidth = heroObject[ 17 ];
					int punchAreaHeight = heroObject[ 18 ];
					int punchAreaHalfWidth = punchAreaWidth >> 1;
					int punchAreaHalfHeight = punchAreaHeight >> 1;
					int heroQuarterSize = punchAreaHalfWidth >> 1;
					// The punch box is three quarters of the collision width, e.g. a width of 16
					// gives 12 and a quarter size of 4.
					int width = punchAreaWidth * 3 >> 2;
					int height = punchAreaHeight;
					// Place the area depending on the facing direction:
					switch( heroObject[ 9 ] )
					{
						case 0:
							colMapAreaLeftTopX -= punchAreaHalfWidth;
							colMapAreaLeftTopY -= punchAreaHeight;
							break;
						case 2:
							colMapAreaLeftTopY -= punchAreaHalfHeight;
							break;
						case 4:
							colMapAreaLeftTopX -= punchAreaHalfWidth;
							colMapAreaLeftTopY += heroQuarterSize;
							height = punchAreaHalfHeight;
							break;
						case 6:
							colMapAreaLeftTopX -= width;
							colMapAreaLeftTopY -= punchAreaHalfHeight;
							break;
						default:
							break;
					}
					
					int filter = -1;
					int currentMap = heroObject[ 3 ];
					// Objects are searched with event 30, which is also the event sent to the
					// victim below.
					foundObjects = gameObjectFindInArea( currentMap, colMapAreaLeftTopX, colMapAreaLeftTopY, colMapAreaLeftTopX + width, colMapAreaLeftTopY + height, filter, false, 30, -1, false );
					int objectsCount = foundObjects.length;
					
					// Hit the first object found:
					if ( objectsCount > 0 )
					{
						anim_setAnim( objectId, 8, 0, -1, false );
						int victimId = foundObjects[ 0 ];
						short [] victim = gameObjects[ victimId ];
						if ( victimId >= 0 )
							gtm_script_callObject( victimId, -1, 30, false, heroObjectId );
					}
					
					// The key has to be pressed again for the next hit:
					keyCodeLast = 0;
					keyCode = 0;
				}
				
				// Key released: reset the last key too
				if ( keyCode == 0 )
				{
					keyCodeLast = 0;
				}
				break;
			}
			default:
				break;
		}
	}
	
	
	/**
	 * Executes a tick for all game objects.
	 * 
	 * @param millis elapsed time; zero or negative means animate only (using its absolute value)
	 */
	public static final void gameObjectsTick( int millis )
	{
		// Store current GO:
		short oldHeroId = script_variables[ 235 ];
		int oldGameObjectId = gameObjectCurrentId;
		// store old values:
		int oldPosX = 0,oldPosY = 0,oldWidth = 0,oldHeight = 0,oldImage = 0,oldFrame = 0, oldMap = 0, oldPosMap = 0;
		// Cache of data:
		boolean isVisible = false;
		boolean oldVisible = false;
		short [][] objects = gameObjects;
		byte [] objectsFlags = gameObjectsFlags;
		short [] visibleIDs = gameObjectsVisibleIDs;
		long [] backbufferState = backbuffer_parkStatus;
		int myObjectId = -1;
		int objectSize = -1;
		boolean bHeroSafePosition = false;
		// Animation only?:
		boolean animateOnly = millis <= 0;
		if ( animateOnly )
			millis = -millis;
		
		int objCount = gameObjects.length;
		bHeroSafePosition = !animateOnly;
		
		// For each row:
		for( gameObjectCurrentId = 0; gameObjectCurrentId < objCount; gameObjectCurrentId++ )
		{
			// Set data:
			myObjectId = gameObjectCurrentId;
			gameObjectCurrent = gameObjects[ myObjectId ];
			
			// If object is inactive, remove it from visible objects:
			if ( ( gameObjectInactive( myObjectId, true ) ) )
			{
				objectsFlags[ myObjectId ] &= ~1;
				continue;	
			}
			
			// Set NOTIFY variable ID:
			script_variables[ 235 ] = (short) myObjectId;
			
			// A handled destructor means the game object does not tick:
			if ( ( !animateOnly && gameObjectHandleDestructor( myObjectId ) ) )
				continue;
			
			short [] object = objects[ myObjectId ];
			objectSize = object.length;
			
			// Visibility data:
			isVisible =	object[ 3 ] == backbuffer_currentMapPlane

					&& object[ 4 ] + (object[ 17 ]>>1) > backbuffer_worldPosX

					&& object[ 4 ] - (object[ 17 ]>>1) < backbuffer_worldPosX+backbuffer_width

					&& object[ 5 ] + (object[ 18 ]>>1) > backbuffer_worldPosY
					&& object[ 5 ] - (object[ 18 ]>>1) < backbuffer_worldPosY+backbuffer_height
			;
			
			oldVisible = ( ( objectsFlags[ myObjectId ] & 1 ) != 0 );
			if ( ( isVisible ) )
			{
				if ( ( !oldVisible ) )
				{
					// Check if we have to realloc:
					visibleIDs = gameObjectsVisibleIDs;
					// The visible list grows by 5 slots when full; bit 1 of the flags marks
					// membership so an object is added once.
					if ( ( gameObjectsVisibleCount >= visibleIDs . length ) )
						visibleIDs = gameObjectsVisibleIDs = (short[])utils_Realloc( gameObjectsVisibleIDs,  gameObjectsVisibleCount + 5 );
					
					// Add us to last position:
					visibleIDs[ gameObjectsVisibleCount++ ] = (short) myObjectId;
					objectsFlags[myObjectId] |= 1;
				}
			}
			// out of visible area? We do not need visibility cache:
			else
				objectsFlags[ myObjectId ] &= ~1;
			
			// Register data to know if an update of the sprite is going to be needed:
			oldPosMap = object[ 3 ];
			oldPosX = object[ 4 ];
			oldPosY = object[ 5 ];
			oldWidth = object[ 17 ];
			oldHeight = object[ 18 ];
			oldFrame = object[ 10 ];
			oldImage = object[ 7 ];
			
			// AI process:
			if ( !animateOnly )
			{
				// if time spent? then call, meant to trigger delayed events
				if ( ( objectSize > 33 && object[ 33 ] >= 0 ) )
				{
					// Field 34 counts in tenths of milliseconds, e.g. a 35 ms tick subtracts 3.
					object[ 34 ] -= ( millis / 10 );
					// Time spent?:
					if ( ( object[ 34 ] < 0 ) )
					{
						gtm_script_callObject(myObjectId, -1, 33, true, -1 );
					}
				}
				
				// We have to search for objects at my area:
				if ( ( objectSize > 29 && object[ 26 ] >= 0 ) )
				{
					// map plane
					int currentMap = object[ 3 ];
					// Determine search area (params):
					int currentWidth = object[ 17 ] + 2;
					int currentHeight = object[ 18 ] + 2;
					// centered around myself
					int currentX1 = object[ 4 ] - ( currentWidth >> 1 );
					int currentY1 = object[ 5 ] - ( currentHeight >> 1 );
					// Determine ending size:
					int currentX2 = currentX1 + currentWidth;
					int currentY2 = currentY1 + currentHeight;
					short filter = object[ 29 ];
					foundObjects = gameObjectFindInArea( currentMap, currentX1, currentY1, currentX2, currentY2, filter, false, -1, -1, true );
					
					// Found at least one?:
					if ( foundObjects.length > 0 )
					{
						// Something touches the hero: its position is not safe
						if ( filter == 1 )
							bHeroSafePosition = false;
						
						// Time spent?:
						object[ 27 ] -= millis;
						// The reload is added rather than assigned, so an overshoot shortens the
						// next period.
						if ( ( object[ 27 ] < 0 ) )
						{
							gtm_script_callObject(myObjectId, -1, 26, false, foundObjects[ 0 ] );
							// Reset timer:
							object[ 27 ] += object[ 28 ];
						}
					}
					else
						object[ 27 ] = 0;
				}
	
				// We have to search for objects at my area:
				if ( ( objectSize > 40 && object[ 36 ] >= 0 ) )
				{
					// determine search area:
					int colMapAreaLeftTopX = object[ 4 ] - ( object[ 17 ] >> 1 );
					int colMapAreaLeftTopY = object[ 5 ] - ( object[ 18 ] >> 1 );
					// copy size
					int colMapAreaSize = object[ 40 ];
					// area centered
					if ( colMapAreaSize < 0 )
					{
						// A negative field 40 gives a centred square in 16-unit cells: -3 gives
						// 48, whose half of 24 minus half the object width moves the left edge.
						colMapAreaSize = -( colMapAreaSize ) << 4;
						// halfed:
						int halfSize = colMapAreaSize >> 1;
						colMapAreaLeftTopX -= halfSize - ( object[ 17 ] >> 1 );
						colMapAreaLeftTopY -= halfSize - ( object[ 18 ] >> 1 );
					}
					// area boxed, placed by facing direction
					else
					{
						// halfed:
						int halfSize = ( colMapAreaSize >> 1 ) << 4;
						// squared + 2 size:
						colMapAreaSize = ( colMapAreaSize << 4 ) + 2;
						// shifted size:
						int shiftSize = colMapAreaSize - 16;
						// looking at:
						switch( object[ 9 ] )
						{
							default:break;
							
							case 0:
								colMapAreaLeftTopX -= halfSize;
								colMapAreaLeftTopY -= shiftSize;
								break;
							case 1:
								colMapAreaLeftTopY -= shiftSize;
								break;
							case 2:
								colMapAreaLeftTopY -= halfSize;
								break;
							case 3:
								break;
							case 4:
								colMapAreaLeftTopX -= halfSize;
								break;
							case 5:
								colMapAreaLeftTopX -= shiftSize;
								break;
							case 6:
								colMapAreaLeftTopX -= shiftSize;
								colMapAreaLeftTopY -= halfSize;
								break;
							case 7:
								colMapAreaLeftTopX -= shiftSize;
								colMapAreaLeftTopY -= shiftSize;
								break;
						}
					}
					
					short filter = object[ 39 ];
					int currentMap = object[ 3 ];
					// Determine search area (params):
					int currentX1 = colMapAreaLeftTopX - 1;
					int currentY1 = colMapAreaLeftTopY - 1;
					int currentX2 = colMapAreaLeftTopX + colMapAreaSize;
					int currentY2 = colMapAreaLeftTopY + colMapAreaSize;
					foundObjects = gameObjectFindInArea( currentMap, currentX1, currentY1, currentX2, currentY2, filter, false, -1, -1, true );
					
					// Found at least one?:
					if ( foundObjects.length > 0 )
					{
						// Time spent?:
						object[ 37 ] -= millis;
						if ( ( object[ 37 ] < 0 ) )
						{
							gtm_script_callObject(myObjectId, -1, 36, false, foundObjects[ 0 ] );
							// Reset timer:
							object[ 37 ] += object[ 38 ];
						}
					}
					else
						object[ 37 ] = 0;
				}
	
				// if AI execution delay
				if ( ( objectSize > 23 && object[ 23 ] >= 0 ) ||
					( objectSize > 43 && object[ 35 ] >= 0 )
				)
				{
					// Default values for AI state:
					int objectTips = 1;
					int objectTickMillis = object[ 25 ];
					if (
						objectSize > 43 && object[ 35 ] == 1000 // built in movement mode
					)
					{
						// default values are different
						objectTips = 6;
						objectTickMillis = 25;
					}
					
					// We are time slicing by 1/8th when out of visible area:
					int millisRevised = isVisible ? millis : Math.max( millis >>  3, 1 );
					
					// A negative field 24 is not counted down, so the loop below runs at once on
					// every tick.
					if ( ( object[ 24 ] >= 0 ) )
						object[ 24 ] -= millisRevised;
					 
					while ( ( object[ 24 ] < 0 ) )
					{
						// Limit the calls per tick:
						if ( objectTips-- <= 0 )
							break;
						
						// AI script:
						if ( ( object[ 23 ] >= 0 ) )
							gtm_script_callObject(myObjectId, -1, 23, false, -1 );
						
						// Built in movement:
						if (
							objectSize > 43 && object[ 35 ] >= 0
						)
						{
							gameObjectsAIMovement( myObjectId, millis );
						
							// Arrived to destination:
							if ( ( object[ 41 ] >= 0 )
								&& object[ 4 ] == object[ 42 ]
								&& object[ 5 ] == object[ 43 ]	
								)
							{
								gtm_script_callObject(myObjectId, -1, 41, false, -1 );
							}
							
							// If it was hero and it changed planes?:
							if ( ( myObjectId == heroObjectId
								&& object[ 3 ] != oldPosMap
									)
								)
							{
								return;
							}
						}
						
						object[ 24 ] += objectTickMillis;
					}
				}
			}
				
			
			// Do we need to repaint (because anim needs it):
			if ( isVisible )
			{
				if ( ( object[7] != -1 ) )
				{
					anim_tickAnim( myObjectId, millis );
				}
			}


			// Visible data changed? Refresh the old area:
			if ( ( isVisible
					&& ( 
						oldPosMap != object[ 3 ]
						|| oldPosX != object[ 4 ]
						|| oldPosY != object[ 5 ]
						|| oldWidth != object[ 17 ]
						|| oldHeight != object[ 18 ]
						|| oldFrame != object[ 10 ]
						|| oldImage != object[ 7 ]
					)
					&& ( oldImage != -1 ) ) )
			{
				backbuffer_UnregisterParkedObject( myObjectId, oldPosX, oldPosY, oldWidth, oldHeight );
			}
		}
	
		// Re-sort visibility cache:
		gameObjects_visibilityCacheSort( false );
	
		// Restore:
		gameObjectCurrentId = oldGameObjectId;
		script_variables[ 235 ] = oldHeroId;

		// Store into hero script_variables his latest valid safe position:
		if ( ( bHeroSafePosition ) )
		{
			script_variables[ 213 ] = heroObject[ 4 ];
			script_variables[ 212 ] = heroObject[ 5 ];
		}
	}

	/**
	 * Inits gameObjects visible array content
	 */
	public static final void gameObjects_visibilityCacheRefresh( boolean load )
	{
		// All active objects are rebuilt from scratch; every visible one is also marked dirty for
		// a redraw.
		byte gameObjectsVisibleCountTmp = 0;
		short [] gameObjectsVisibleIDsTmp = new short[ gameObjectsCount ];

		int len = gameObjects.length;
		for( int i = 0 ; i < len; i++ )
		{
			short [] object = gameObjects[ i ];
			if ( object != null && object.length != 0
				// is active?:
				&& object[ 2 ] == 1
				)
			{
				int posX = object[4];
				int halfWidth = object[17]>>1;
				int posY = object[5];
				int halfHeight = object[18]>>1;
	
				boolean isVisible =	
					(
					object[ 3 ] == backbuffer_currentMapPlane
					// viewport world coordinates:
					&& posX + halfWidth > backbuffer_worldPosX
					&& posX - halfWidth < backbuffer_worldPosX + backbuffer_width
					&& posY + halfHeight > backbuffer_worldPosY
					&& posY - halfHeight < backbuffer_worldPosY + backbuffer_height
				);
				// Bit 1 is set from visibility and bit 2 is always set as handled; other bits are
				// kept.
				gameObjectsFlags[i] = (byte) ( ( gameObjectsFlags[i] & ~1 ) | ( isVisible ? 1 : 0 ) | 2 ); // set as handled
				if ( ( isVisible ) )
				{
					// Add to dirty list:
					if ( ( backbuffer_DirtyObjectIDs.length <= backbuffer_DirtyObjectCount ) )
						backbuffer_DirtyObjectIDs = (int[])utils_Realloc( backbuffer_DirtyObjectIDs, backbuffer_DirtyObjectCount + 10 );
					backbuffer_DirtyObjectIDs[ backbuffer_DirtyObjectCount++ ] = i;
					
					gameObjectsVisibleIDsTmp[ gameObjectsVisibleCountTmp++ ] = (short) i;
				}
			}
		}
		
		// Store the visible list with its exact size:
		gameObjectsVisibleCount = gameObjectsVisibleCountTmp;
		// The list is copied to an array of exactly the visible count.
		gameObjectsVisibleIDs = new short[ gameObjectsVisibleCountTmp ];
		System.arraycopy( gameObjectsVisibleIDsTmp, 0, gameObjectsVisibleIDs, 0, gameObjectsVisibleCount );
		
		// Sort by Y order
		gameObjects_visibilityCacheSort( true );
		
		// Load missing sprites of visible objects, refresh usage time of loaded ones:
		if ( load )
		{
			len = gameObjectsVisibleCount;
			for( int i = 0; i < len; i++ )
			{
				int spriteId = gameObjects[ gameObjectsVisibleIDs[ i ] ][ 7 ];
				// Valid one?
				if ( spriteId >= 0 )
					// Create asset:
					if ( anim_sprites[ spriteId ] == null )
						gtm_loadSprite(spriteId);
					else
						anim_sprites_usage[ spriteId ] = game_clock_lastTick;
			}
		}
	}

	/**
	 * Sorts the visible object IDs by Y position (objects with field 19 set go first).
	 * Swapped objects that overlap get their common area refreshed; invisible entries at the end are dropped.
	 * @param fullSort repeat passes until no swap happens
	 */
	public static final void gameObjects_visibilityCacheSort( boolean fullSort )
	{
		short [] visibleIDs = gameObjectsVisibleIDs;
		byte [] objectsFlags = gameObjectsFlags;
		short [][] objects = gameObjects;
		boolean repeat = false;
		boolean removing = false;
		int visibleCount = gameObjectsVisibleCount;
		while ( true )
		{
			repeat = false;
			for( int i = 1; i < visibleCount; i++ )
			{
				int objId1 = visibleIDs[ i - 1 ];
				short [] obj1 = objects[ objId1 ];
				int objId2 = visibleIDs[ i ];
				short [] obj2 = objects[ objId2 ];
				
				// 10000 = not sortable (missing or not visible anymore):
				int pos1 = 10000;
				if ( obj1 != null && obj1.length > 0 )
				{
					if ( ( objectsFlags[ objId1 ] & 1 ) == 0 )
					{
						fullSort = true;
						removing = true;
						pos1 = 10000;
					}
					else
					{
						pos1 = obj1[ 5 ];
						if ( obj1[ 19 ] != 0 )
							pos1 = -100;
					}
				}
				int pos2 = 10000;
				if ( obj2 != null && obj2.length > 0 )
				{
					if ( ( objectsFlags[ objId2 ] & 1 ) == 0 )
					{
						fullSort = true;
						removing = true;
						pos1 = 10000;
					}
					else
					{
						pos2 = obj2[ 5 ];
						if ( obj2[ 19 ] != 0 )
							pos2 = -100;
					}
				}
				
				if ( pos1 > pos2 )
				{
					// Both valid: refresh their intersection, if any
					if ( pos1 != 10000 && pos2 != 10000 )
					{
						int obj1X = obj1[ 4 ];
						int obj1W = obj1[ 17 ];
						int obj1L = obj1X - ( obj1W >> 1 );
						int obj1Y = obj1[ 5 ];
						int obj1H = obj1[ 18 ];
						int obj1T = obj1Y - ( obj1H >> 1 );
						int obj2X = obj2[ 4 ];
						int obj2W = obj2[ 17 ];
						int obj2L = obj2X - ( obj2W >> 1 );
						int obj2Y = obj2[ 5 ];
						int obj2H = obj2[ 18 ];
						int obj2T = obj2Y - ( obj2H >> 1 );
						if ( obj1L + obj1W >= obj2L && obj1L <= obj2L + obj2W && obj1T + obj1H >= obj2T
								&& obj1T <= obj2T + obj2H )
						{
							int obj1R = obj1L + obj1W;
							int obj1B = obj1T + obj1H;
							int obj2R = obj2L + obj2W;
							int obj2B = obj2T + obj2H;
							obj1R = obj1R < obj2R ? obj1R : obj2R;
							obj1B = obj1B < obj2B ? obj1B : obj2B;
							obj1L = obj1L > obj2L ? obj1L : obj2L;
							obj1T = obj1T > obj2T ? obj1T : obj2T;
							obj1W = obj1R - obj1L;
							obj1H = obj1B - obj1T;
							obj1X = obj1L + ( obj1W >> 1 );
							obj1Y = obj1T + ( obj1H >> 1 );
							backbuffer_UnregisterParkedObject( objId1, obj1X, obj1Y, obj1W, obj1H );
							backbuffer_UnregisterParkedObject( objId2, obj1X, obj1Y, obj1W, obj1H );
						}
					}
					
					// Swap:
					short tmp = visibleIDs[ i - 1 ];
					visibleIDs[ i - 1 ] = visibleIDs[ i ];
					visibleIDs[ i ] = tmp;
					// After a swap the scan steps back one place, so the moved entry keeps sinking
					// like an insertion sort.
					if ( i > 1 )
						i--;
					// Without fullSort a single pass is made; finding an invisible entry forces
					// full passes so that these entries end up last.
					repeat = fullSort;
				}
			}
			
			if ( !repeat )
			{
				// Drop invisible entries at the end:
				if ( removing )
				{
					int pos;
					// Trailing entries without the visible bit are cut by lowering the count; the
					// array is not shrunk.
					for( pos = visibleCount - 1; pos >= 0 && ( objectsFlags[ visibleIDs[ pos ] & 0xff ] & 1 ) == 0; pos-- ) {}
					gameObjectsVisibleCount = pos + 1;
				}
				return;
			}
		}
	}

	
	/**
	 * Requests a switch to a new game state.
	 */
	public static final void game_stateChange( int nState )
	{
		// Only the request is stored; the switch happens where game_stateNew is read.
		game_stateNew = nState;
	}

	/**
	 * Inline graphics stuff: draws an image region without transform.
	 */
	public final static void graphics_drawRegion_inline( Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor )
	{
		g.drawRegion( src, x_src, y_src, width, height, 0, x_dest, y_dest, anchor); 
	}	

	/**
	 * Clear and create default data, un-sorted and reset general values.
	 */
	public static final void gtm_clearObjects()
	{
		gameObjectsCount = 0;
		// Init default data:
		gameObjects = new short[ 10 ][];
		gameObjectsFlags = new byte[ 10 ];
		backbuffer_parkStatus = new long[ 10 ];
		backbuffer_DirtyObjectIDs = new int[ 0 ];
		backbuffer_DirtyObjectCount = 0;
		// New Visible object cache:
		gameObjectsVisibleCount = 0;
		gameObjectsVisibleIDs = new short[0];
		
		// Create initial search cache
		gameObjectTypeGroupCacheIDs = new short[ 5 ];
		gameObjectTypeGroupCacheValues = new short[ 5 ][];
	}

	/**
	 * Runs a splash effect until it is done, painting the given state meanwhile.
	 * @param effectNo effect ID to be done
	 * @param previousStateToPaint game state to paint while the effect runs
	 */
	public static final void gtm_doSplashEffect( int effectNo, int previousStateToPaint )
	{
		// Store actual state:
		int oldState = game_state;
		// Set game state to paint:
		game_state = previousStateToPaint;

		splash_entryEffectType = effectNo;
		splash_entryEffectStepNo = -1;
		splash_entryEffectStepCount = -1;
		splash_entryEffectDone = false;
		int auxPaint = paint_icon; 
		// The icon is hidden during the effect and restored afterwards.
		paint_icon = -1; // cant paint icon
		long effectTime = System.currentTimeMillis();
		long effectCount = 1;
		while ( !splash_entryEffectDone )
		{	
			gtm_hudDirty = true;
			paintForce();
			
			// Average time per step so far:
			int elapsed = (int)( ( System.currentTimeMillis() - effectTime ) / ( effectCount++ ) );
			
			// Slow down to the desired time per effect step:
			if ( splash_entryEffectStepTime > 0 )
			{
				elapsed = splash_entryEffectStepTime - elapsed;
				if ( elapsed > 0 )
				{
					utils_sleep( elapsed );
					// The sleep is added to the start time, so it is left out of later averages.
					effectTime += elapsed;
				}
			}
			
			// Fire key skips to the last step:
			if ( keyCodeLast == 9 )
			{
				// The fire key jumps the step number to the step count; the loop still runs until
				// the effect reports done.
				splash_entryEffectStepNo = splash_entryEffectStepCount;
				keyCodeLast = 0;
			}
		}
		// Clear effect
		paintForce();
		paint_icon = auxPaint;
		splash_entryEffectCounters = null;

		// Restore old state:
		game_state = oldState;
	}

} // TheCanvas end
