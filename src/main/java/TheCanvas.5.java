import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TheCanvas extends Canvas implements Runnable, TheText {

	public static int _p3d_screen_x;
	public static Image[] anim_sprites;
	public static int anim_spritesCount;
	public static short backbuffer_loadedTilesSignature;
	public static byte[] backbuffer_metatiles;
	public static Image[] backbuffer_tiles;
	public static int device_screenHeight;
	public static int device_screenWidth;
	public static short[][] exp_levels;
	public static char[] font_txtChars2;
	public static int[] font_txtSplit2;
	public static short[][] gameObjects;
	public static int game_GaugeValue;
	public static long game_clock_lastTick;
	public static long game_clock_timePlayed;
	public static long game_clock_timePlayedThisGame;
	public static boolean game_pauseLaterFlag;
	public static boolean game_paused;
	public static volatile int game_state;
	public static int game_stateNew;
	public static int game_stateOld = -1;
	public static boolean gtm_hudDirty;
	public static int[] gtm_iconHeights;
	public static int[] gtm_iconWidths;
	public static Image[] gtm_icons;
	public static int keyCodeLast;
	public static int mapPosX;
	public static int menu_height;
	public static int menu_oldState;
	public static int menu_posYAnimationDelta;
	public static int menu_posYAnimationDeltaSaved;
	public static int menu_waitForKey;
	public static int menu_waitForKeyTimer;
	public static Graphics paint_graphics;
	public static int paint_icon;
	public static volatile boolean script_paused;
	public static short[] script_variables;

	/* GAME STATE MACHINE AND BATTLE PROCESSES */

	public static int selection_color;
	
	public static int battle_maxTxtHeight;
	public static boolean battle_arrive = false;
	public static boolean battle_showStatus = false;
	public static String battle_statusLine;
	public static short[] damage_num[];
	public static int creature_attack;
	
	public static int battle_state, battle_subState;
	public static int battle_lifebarStatus;  // barra de vida, 0=oculta 1=intro
	public static int battle_stateOld, battle_stateNew, battle_waitCounter;
	public static int attack_specX = 0, attack_specY = 0;
	
	public static short[] battle_creatureIDs;
	
	public static final void battle_showCreatureInfo(int creatureID) {
		if ( creatureID == -1 ) {
			creatureID = battle_subState + 2;
		}
		// A creatureID of -1 means the creature currently being introduced. The slot is offset by
		// 2 because battle_subState counts enemy slots starting from 2.
		short[] currentCreature = gameObjects[battle_creatureIDs[creatureID]];
		String strInfo = String.valueOf(stringer_getText(currentCreature[6])) + "|" + String.valueOf(stringer_getText(87)) + " " + currentCreature[32];
		battle_setStatusLine(strInfo);
		battle_showStatusLine();
	}

	public static final void battle_showStatusLine() {
		battle_showStatus = true;
		// The status line is consumed here: its characters move into the wrap buffer and the
		// string is cleared. A second call without a new battle_setStatusLine would wrap an empty
		// text.
		font_txtChars2 = battle_statusLine.toCharArray();
		battle_statusLine = "";
		font_txtSplit2 = font_getWrapMarks(font_txtChars2, (char)0, device_screenWidth - 10, TheCanvas.battle_maxTxtHeight, 0, 2, true);
	}

	public static final void battle_spawnRommelPup(int pos1, int pos2) {
		int[] position = {pos1, pos2};
		for (int i = 0; i < position.length; i++) {
			if (position[i] != -1) {
				// Only positions other than -1 get a creature. The pup's stats depend on whether
				// script variable 216 is zero, which gives the weaker set in the first branch.
				battle_creatureIDs[position[i]] = gameObjectCreate( 276, -2, 0, 0);      

				gameObjectSetValue(battle_creatureIDs[position[i]], 33, position[i] );
				if ( 0 == script_variables[216] ) {
					gameObjectSetValue(battle_creatureIDs[position[i]], 32, 4);
					gameObjectSetValue(battle_creatureIDs[position[i]], 24, 30);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 25, 30);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 26, 60);
					gameObjectSetValue(battle_creatureIDs[position[i]], 34, 60);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 22, 100); 				
				} else {
					gameObjectSetValue(battle_creatureIDs[position[i]], 32, 8);
					gameObjectSetValue(battle_creatureIDs[position[i]], 24, 25);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 25, 25);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 26, 80);
					gameObjectSetValue(battle_creatureIDs[position[i]], 34, 80);        
					gameObjectSetValue(battle_creatureIDs[position[i]], 22, 200); 				
				}
			}
		}
		attack_specX = 120;
		// Both spawn slots are packed into one int, pos1 in the high byte and pos2 in the low
		// byte. For example pos1=1, pos2=-1 gives (1<<8)|0xff = 0x1FF, so -1 survives only as 0xff
		// in the low byte.
		attack_specY = (pos1 << 8) | (pos2 & 0xff);
		battle_arrive = true;
		battle_lifebarStatus = 1;
		// The arrival effect runs synchronously: attack_specX goes 120, 108, ... 0, then -12 ends
		// the loop. That is 11 frames about 50 ms apart, so the caller blocks for roughly half a
		// second.
		while (attack_specX >= 0) {
			paintForce();
			attack_specX -= 12;
			utils_sleep( 50 );
		}
		battle_arrive = false;
		battle_lifebarStatus = 0;
		attack_specX = 0;
	}
   
	/**
	 * Advances up to six floating damage numbers by one frame. Index 3 is a remaining horizontal
	 * drift that moves x by 2 per frame toward zero. Index 4 is a vertical speed that grows by 2
	 * each frame until 12. Index 5 drops by 50 each frame.
	 */
	public static final void battle_stepDamage() {
		for (int i=0; i<6; i++) {
			if (damage_num[i] != null) {
				if (damage_num[i][3] > 0){
					damage_num[i][1] += 2;
					damage_num[i][3]--;
				} 
				else if (damage_num[i][3] < 0){
					damage_num[i][1] -= 2;
					damage_num[i][3]++;
				}
				if (damage_num[i][4] < 12){
					damage_num[i][2] -= damage_num[i][4];
					damage_num[i][4] += 2;
				}
				damage_num[i][5] -= 50;
			}
		}
	}
  
	public static int intro_baddieOffset;
  
	public static final void battle_stepIntro() {
		long lEnd;
		boolean canWait = true;
		battle_stateNew = -1;    
		// The play clocks are advanced here because this loop runs in place of the normal game
		// tick during the battle intro.
		int currMillis = (int) (System.currentTimeMillis() - game_clock_lastTick);
		game_clock_timePlayedThisGame += currMillis;
		game_clock_timePlayed += currMillis;
		game_clock_lastTick = System.currentTimeMillis();
		int cbtStep = 4;
		if ( battle_subState < 4 ) {
			if ( intro_baddieOffset <= 0 ) {
				int[] scrPos;
				battle_subState++;
				// Empty enemy slots (-1) are skipped, so only existing creatures get an intro.
				while ( battle_subState < 4 && ((battle_creatureIDs[battle_subState+2]) == -1) ) {
					battle_subState++;
				}
				if ( battle_subState == 4 ) {
					// Once all four slots are done, battle_subState is moved to the first existing
					// enemy slot and then offset by 16. A value above 8 marks the 1000 ms pause
					// phase, and subtracting 16 afterwards restores the slot index. If every slot
					// is -1, this loop runs past the array.
					while ( ((battle_creatureIDs[(battle_subState-4)+2]) == -1) ) {
						battle_subState++;
					}
					battle_subState += 16;
					battle_waitCounter = 1000;
					// battle_stateOld is reused here to hold the map X position that the camera
					// scrolls back to after the pause.
					battle_stateOld = mapPosX;
				} else {
					scrPos = battle_getScrPos(battle_subState + 2);
					_p3d_compute_coord(scrPos[0] - 1000, scrPos[1]);
					intro_baddieOffset = _p3d_screen_x + 30;
					battle_showCreatureInfo(battle_subState+2);
				}
			} else {
				intro_baddieOffset -= cbtStep;
			}
		} else {
			if ( battle_subState > 8 ) {
				battle_waitCounter -= currMillis;
				if (battle_waitCounter <= 0) {
					battle_subState -= 16;
				}
			} else {
				int enemyX = battle_stateOld;
				enemyX -= mapPosX;
				if (enemyX != 0) {
					// The camera scrolls by at most 4 per frame, and the last step uses the exact
					// remainder so it lands on the target. Reaching zero switches the battle to
					// state 1.
					if (Math.abs(enemyX)>cbtStep) {
						battle_moveLayers((enemyX > 0) ? cbtStep : -cbtStep, 0);                
					} else {
						battle_moveLayers(enemyX, 0);
					}
				} else {
					battle_subState = 0;
					battle_stateNew = 1;
				}
			}
		}
		battle_stepSelectionColor();
		if ( battle_stateNew >= 0 ) {
			battle_state = battle_stateNew;
			script_setVariable(225, battle_state, false);
			battle_stateNew = -1;    
		}
		paintForce();
		if ( canWait ) {
			lEnd = System.currentTimeMillis();
		    // Frames are paced to about 50 ms, but the sleep only happens when less than 40 ms
		    // have already passed since the tick.
		    if (lEnd - game_clock_lastTick < 40) {
		    	utils_sleep((int)(50 - lEnd + game_clock_lastTick));
		    }
		}
		if (Runtime.getRuntime().freeMemory() < 10000) {			
			utils_Gc();
		}
	}
  
	public static final void battle_stepSelectionColor() {
		// The top byte acts as a direction flag for a pulsing gray. Each step adds or subtracts
		// 0x101010 per channel. Setting the flag bit (+0x1000000) at 0x0F0F0F makes it brighten,
		// and clearing it at 0x1FFFFFF makes it darken.
		if ( (selection_color & 0xFF000000) != 0 ) {
			if ( selection_color == 33554431 ) {
				selection_color -= 16777216;
			} else {
				selection_color += 1052688;
			}
		} else {
			if ( selection_color == 986895 ) {
				selection_color += 16777216;
			} else {
				selection_color -= 1052688;
			}
		}
	}
	  
  
    // espera una tecla de confirmacion y pasa las paginas del texto de estado
	public static final void battle_waitForKey() {
		boolean repeat = true;
		do {
			keyCodeLast = 0;
			menu_waitForKeyTimer = 0;
			menu_waitForKey = 0;
			paintForce();
			long lastTick = System.currentTimeMillis();        
			// Only key codes 9 and 10 confirm. menu_waitForKey alternates between 1 and 2 every
			// 500 ms, which picks the blinking prompt icon.
			while ( (keyCodeLast != 9) && (keyCodeLast != 10) ) {
				utils_sleep(50);
				menu_waitForKeyTimer -= 50;            
				if (menu_waitForKeyTimer <= 0) {     
					menu_waitForKey++;
					if (menu_waitForKey == 3) {
						menu_waitForKey = 1;
					}
					menu_waitForKeyTimer = 500;
				}            
				custom_animations_tick(50);
				paintForce();
				if ((game_pauseLaterFlag) || script_paused) {
					custom_showPausedState();
					lastTick = System.currentTimeMillis();
				}
				long now = System.currentTimeMillis();
				int tickMillis = (int)(now - lastTick);
				// A gap of more than 5 s between iterations, for example after the app was
				// suspended, asks for a pause.
				if (tickMillis > 5000) {
					game_pauseLaterFlag = true;
				}
				lastTick = now;
			}
			repeat = false;			
			// Further pages of the status text are shown one at a time, each needing its own
			// confirmation.
			if ( battle_showStatus && ( !font_isLastPage( font_txtSplit2 ) ) ) {
				repeat = true;
				font_nextPage( font_txtChars2, font_txtSplit2 );
			}
		} while (repeat);
		menu_waitForKey = 0;
		keyCodeLast = 0;        
	}

	public static final void custom_animations_tick(int tickMillis) {
		if (game_paused) {
			return;
		}
		// A negative elapsed time, which can come from a clock going backwards, is clamped to 1.
		if ( tickMillis < 0 ) {
			tickMillis = 1;
		}
		switch (game_state) {
			case 2:
				// Game object ticks take the time negated.
				gameObjectsTick(-tickMillis);
				backbuffer_tick(-1);
				break;
			case 3:
			case 6:
				// The menu and say-text states keep the world animating only when they were opened
				// from the playing state (2).
				if (menu_oldState == 2) {
					gameObjectsTick(-tickMillis);
					backbuffer_tick(-1);
				}
				break;
			case 7:
				if (TheCanvas.creature_attack != -1) {
					anim_tickAnim(battle_creatureIDs[TheCanvas.creature_attack], tickMillis);
				}
				break;
		}
	}

    public static final void custom_doStateChange() {
        if ( game_stateNew >= 0 ) {
            game_stateOld = game_state;
            game_state = game_stateNew;
            game_stateNew = -1;
        }        
    }
  
	public static final void custom_freeMemory() {
		TheCanvas.backbuffer_tiles = null;
		TheCanvas.backbuffer_loadedTilesSignature = 0;
		TheCanvas.backbuffer_metatiles = null;
		
		if (TheCanvas.anim_sprites != null) {
			for (int i = 0; i < TheCanvas.anim_sprites.length; i++) {
				TheCanvas.anim_sprites[i] = null;
			}
		}
		TheCanvas.anim_spritesCount = 0;
		
		utils_Gc();
		utils_Gc();
	}

	public static short[] custom_getObject( int objectID ) {
		if ( objectID >= 0 ) {
			return gameObjects[objectID];
		}
		return null;
	}

	public static boolean backbuffer_copyExists;
	public static final void custom_init_inline() {
		TheCanvas.battle_state = 10;
		Image testImg = Image.createImage( 3, 1 );
		Graphics gr = testImg.getGraphics();
		gr.setColor( 0xffffff );
		gr.fillRect( 0, 0, 3, 1 );
		gr.setColor( 0 );
		gr.fillRect( 1, 0, 2, 1 );
		// Probes whether copyArea works on this device. A 3x1 image of white then two black pixels
		// has the white pixel copied one pixel right. A nonzero color read back is stored in
		// backbuffer_copyExists.
		gr.copyArea( 0, 0, 2, 1, 1, 0, 0 );
		TheCanvas.backbuffer_copyExists = ( utils_getBackgroundColor( testImg, false, 0xffffffff ) & 0x00ffffff ) != 0;
		int idx = 0;
		byte[] arrayData = loader_loadFile("/explevels.bin", -1);
		// Layout is one count byte, then per row a length byte followed by big-endian 16-bit
		// values. The low byte is not masked, so a low byte of 0x80 or more is read as negative.
		int d3Size = (arrayData[idx++] & 0x000000FF);
		if ( TheCanvas.exp_levels == null ) {
			TheCanvas.exp_levels = new short[d3Size][];
			for (int d3 = 0; d3 < d3Size; ++d3) {
				int d4Size = (arrayData[idx++] & 0x000000FF);
				TheCanvas.exp_levels[d3] = new short[d4Size];
				for (int d4 = 0; d4 < d4Size; ++d4, idx += 2) {
					TheCanvas.exp_levels[d3][d4] = (short) ( (arrayData[idx] << 8 ) + arrayData[idx + 1] );
				}
			}
		}
	}
  
	public final static void custom_menu_animate( boolean startMenu ) {
		int oldIcon = paint_icon;
		paint_icon = -1;
		int stop = 0;
		int dir = -1;
		int paintCounterMax = 6;
		int paintCounter = paintCounterMax;
		if ( !startMenu ) {
			stop = TheCanvas.menu_posYAnimationDeltaSaved;
			dir = 1;
		} else {
			paintForce();
			TheCanvas.menu_posYAnimationDeltaSaved = TheCanvas.menu_posYAnimationDelta;
		}
		long effectStarted = System.currentTimeMillis();
		int effectCount = 1;
		// The menu slides one pixel per step, toward 0 when opening and back to the saved offset
		// when closing. Each time a frame takes over 30 ms, the number of steps per repaint
		// doubles, so slow devices finish sooner.
		if ( ( ( TheCanvas.menu_posYAnimationDelta < stop && dir > 0 ) || ( TheCanvas.menu_posYAnimationDelta > stop && dir < 0 )) && (!game_paused)) {
			do {
				TheCanvas.menu_posYAnimationDelta += dir;
				--paintCounter;
				if ( paintCounter <= 0 ) {
					gtm_hudDirty = true;
					paintForce();
					Thread.yield();
					int len = (int) ( ( System.currentTimeMillis() - effectStarted ) / effectCount++ );
					custom_animations_tick( Math.max( len, 1 ));
					if ( len > 30 ) {
						paintCounterMax <<= 1;
					}
					paintCounter = paintCounterMax;
				}
			} while ( TheCanvas.menu_posYAnimationDelta != stop );
		}
		// The final offset is forced to the target even when the loop was skipped because of
		// pause.
		TheCanvas.menu_posYAnimationDelta = stop;
		paint_icon = oldIcon;
		gtm_hudDirty = true;
		paintForce();
	}
  
	public static final void custom_paint_init_inline() {
		final Graphics g = paint_graphics;
		//loading bar  
		g.setColor(0xff000000);
		g.fillRect(0, 0, device_screenWidth, device_screenHeight);
		if (device_screenWidth == 0) {
			return;
		}
		Font fnt = Font.getFont(64, 1, 0);
		g.setFont(fnt);
		// The bar width is rounded down to a multiple of 4 so it divides into 4-pixel cells. For
		// example, a 240-wide screen gives 120, which is 30 cells.
		int barWidth = device_screenWidth>>1;
		int steps = barWidth >> 2;
		barWidth = steps * 4;
		g.fillRect((device_screenWidth>>2)-1, device_screenHeight - 15, barWidth + 1, 5);
		g.setColor(0xff00);
		g.drawRect((device_screenWidth>>2)-1, device_screenHeight - 15, barWidth + 1, 5);
		// A filled length of at least 1 keeps the first cell visible at 0%.
		int reallen = barWidth * game_GaugeValue / 100;
		if (reallen == 0) {
			reallen = 1;
		}
		int curlen = barWidth;
		for (int i = 0; i <= steps; i++) {       
			if ( reallen >= curlen ) {
				final int red0 = 0xc2, red1 = 0x4a, green0 = 0xfe;
				final int green1 = 0x9e, blue0 = 0x92, blue1 = 0x06;                  
				// Cell colors are interpolated from (0xc2,0xfe,0x92) to (0x4a,0x9e,0x06) across
				// the steps.
				int red = red0 + i * (red1-red0) / steps;
				int green = green0 + i * (green1-green0) / steps;
				int blue = blue0 + i * (blue1-blue0) / steps;
				g.setColor(red, green, blue);
				g.fillRect(((device_screenWidth>>2)+barWidth)-(i<<2), device_screenHeight - 14, (reallen-curlen>4)?4:reallen-curlen, 4);
			}
			curlen -= 4;							
		}

		//porcentage
		g.setColor(-1);
		String percent = new StringBuffer().append(String.valueOf(game_GaugeValue)).append("%").toString();
		int ptWidth = fnt.stringWidth(percent);
		g.drawString(percent, device_screenWidth - ptWidth>>1, device_screenHeight - 35, Graphics.TOP|Graphics.LEFT);
	}
  
	public static final void custom_paint_inline() {
		if ( paint_icon != -1 ) {
			// A paint_icon of -2 or less selects icon index -paint_icon-2 and replaces the whole
			// frame. The value -1 means no icon.
			int icon = (-paint_icon) - 2;
			if ( (gtm_icons != null ) && ( gtm_icons[icon] != null ) ) {
				paint_graphics.drawImage( gtm_icons[icon], ( (device_screenWidth - gtm_iconWidths[icon] )>>1 ), ( (device_screenHeight- gtm_iconHeights[icon] )>>1 ), Graphics.TOP|Graphics.LEFT );
				return;
			}
		} 	  
		switch (game_state) {
			case 0:
				custom_paint_init_inline();
				break;
			case 2:
			case 3:
			case 6:
			case 7:                   
				if ((game_paused)) {
					paint_graphics.setColor(0xff000000);
					paint_graphics.fillRect(0, 0, device_screenWidth, device_screenHeight);                      
				} else {
					if (battle_state != 10) {
						_p3d_drawScene();
					} else {
						custom_paint_playing_inline();
					}
				}
				// The translation is reset so that overlays are drawn in screen coordinates after
				// the scene.
				paint_graphics.translate(-paint_graphics.getTranslateX(), -paint_graphics.getTranslateY());
				if ( game_state == 3 ) {
					custom_paint_menu_inline();
				} else if ( game_state == 6 ) {
					custom_paint_sayText_inline();
				}
				if (TheCanvas.menu_waitForKey > 0) {
					int yPos = device_screenHeight;
					if ( ( game_state == 3 )||( game_state == 6 ) ) {
						yPos -= menu_height;
					} else if ( game_state == 7 ) {
						if ( battle_showStatus ) {
							yPos -= font_txtSplit2[7] + 2;						
						}
					}
					// menu_waitForKey values 1 and 2 select gtm_icons[0] and gtm_icons[1] for the
					// blinking prompt.
					int icon = (0 + menu_waitForKey) - 1;
					paint_graphics.drawImage( gtm_icons[icon], device_screenWidth - gtm_iconWidths[icon], yPos - gtm_iconHeights[icon], Graphics.TOP|Graphics.LEFT );
				}
				break;
			case 4:
			case 5:
				gtm_paintSplashEffect();
				break;
		}
	}

}
