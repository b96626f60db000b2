import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class TheCanvas extends Canvas implements Runnable, TheText {
  
  //Canvas
  public static            int   device_screenWidth;
  public static            int   device_screenHeight;
  public static            int   keyCodeLast;            //Restituzione per ultimo tasto premuto
  //Game
  public static            int   game_GaugeValue;
  public static volatile   int   game_state;
  public static            boolean game_pauseDisabled;
  public static            int   paint_icon;
  public static            boolean gtm_menu_force;
  //Clock
  public static            int   game_clock_gameCount;      //Contatore partite
  public static            long  game_clock_timePlayed;  //Tempo totale di gioco
  public static            long  game_clock_timePlayedThisGame;
  
  //TRIGGERS
  public static            byte[]  script_functionSignatures;
  public static            int   script_runningDepth;
  public static            short[] script_variables;
  public static            byte[]  script_boolVariables;
  //Background & scrolling
  public static            boolean backbuffer_scrollContinuous;  //Background scrolling
  //Secret codes
  public static            long[]  gtm_secretCodes;

  //Challenge
  public static            short[] gtm_score_values;       //Punteggi record
  public static            long[]  gtm_score_timeStamps;   //Date records

  /**
   * Writes the preferences as a single record in the "prefs" store, showing icon -5 while saving
   * and -1 afterwards. Any exception is swallowed, so a failed save leaves the icon reset and
   * nothing reported.
   */
  public static final void custom_prefsSave() {
    paint_icon = -5;
    paintForce();
    try {
      RecordStore prefs = RecordStore.openRecordStore("prefs", true);
      // The store is deleted and recreated so that it only ever holds this one record; addRecord
      // alone would append a second copy.
      if (prefs.getNumRecords() > 0) {
        utils_recordStoreTotalClose(prefs);
        RecordStore.deleteRecordStore("prefs");
        prefs = RecordStore.openRecordStore("prefs", true);
      }
      int i = 0, j;
      // Fixed record layout, little-endian throughout: 1 flag byte, 4 shorts, int game count, two
      // longs for play time, 3 long secret codes, then 5 entries of long timestamp plus short
      // score. 53 + 50 = 103 bytes.
      int prefsLen = 1 + 4 * 2 + 4 + 8 + 8 + 3 * 8;
      prefsLen += 5 * 10;
      byte[] prefsRec = new byte[prefsLen];
      //Boolean flags, 8 per byte
      for (j = 0; j < 3; j += 8) {
        prefsRec[i] = script_boolVariables[i++];
      }
      // Each variable is written low byte first, two bytes per short, matching the reading order
      // for this layout.
      for (j = 0; j < 4; j++) {
        prefsRec[i++] = (byte) (script_variables[j] & 0xff);
        prefsRec[i++] = (byte) ((script_variables[j] >>> 8) & 0xff);
      }
      prefsRec[i++] = (byte) (game_clock_gameCount & 0xff);
      prefsRec[i++] = (byte) ((game_clock_gameCount >>> 8) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_gameCount >>> 16) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_gameCount >>> 24) & 0xff);
      prefsRec[i++] = (byte) (game_clock_timePlayedThisGame & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 8) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 16) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 24) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 32) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 40) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 48) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayedThisGame >>> 56) & 0xff);
      prefsRec[i++] = (byte) (game_clock_timePlayed & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 8) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 16) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 24) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 32) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 40) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 48) & 0xff);
      prefsRec[i++] = (byte) ((game_clock_timePlayed >>> 56) & 0xff);
      long v;
      for (j = 0; j < 3; j++) {
        v = gtm_secretCodes[j];
        prefsRec[i++] = (byte) (v & 0xff);
        prefsRec[i++] = (byte) ((v >>> 8) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 16) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 24) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 32) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 40) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 48) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 56) & 0xff);
      }
      // Timestamp and score are interleaved per entry, 10 bytes each, so entry j starts at offset
      // 53 + 10 * j.
      for (j = 0; j < 5; j++) {
        v = gtm_score_timeStamps[j];
        prefsRec[i++] = (byte) (v & 0xff);
        prefsRec[i++] = (byte) ((v >>> 8) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 16) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 24) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 32) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 40) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 48) & 0xff);
        prefsRec[i++] = (byte) ((v >>> 56) & 0xff);
        prefsRec[i++] = (byte) (gtm_score_values[j] & 0xff);
        prefsRec[i++] = (byte) ((gtm_score_values[j] >>> 8) & 0xff);
      }
      prefs.addRecord(prefsRec, 0, prefsRec.length);
      utils_recordStoreTotalClose(prefs);
    } catch (Exception e) {
    }
    // Reached on both success and failure, since the catch falls through.
    paint_icon = -1;
  }

  /**
   * A null script_variables marks the first run, so the full load happens only once; later calls
   * only return to play when no script is running.
   */
  public static final void custom_run_init_inline() {
    //Hop into the loading
    if (script_variables == null) {
      game_stateChange(3);
      //Disable pauses during loading
      game_pauseDisabled = true;
      //Init trigger variables
      script_resetVars();
      //Reset game status
      script_setVariable(230, 0, false);
      //Setup display
      device_screenWidth = 240;
      device_screenHeight = 320;
      //0%
      game_GaugeValue = 0;
      paintForce();
      //Init custom variables
      custom_init_inline();
      //10%
      game_GaugeValue = 10;
      paintForce();
      //Load strings
      stringer_loadTexts("/text.bin");
      //20%
      game_GaugeValue = 20;
      paintForce();
      //Load font
      font_load();
      //40%
      game_GaugeValue = 40;
      paintForce();
      //Load icons
      gtm_loadIcons();
      //50%
      game_GaugeValue = 50;
      paintForce();
      //Load SFX
      gtm_loadSfx();
      //60%
      game_GaugeValue = 60;
      paintForce();
      //Load anims
      gtm_loadAnims();
      //80%
      game_GaugeValue = 80;
      paintForce();
      //Load objects
      gtm_loadObjectsTemplates();
      //90%
      game_GaugeValue = 90;
      paintForce();
      //Load function signatures
      byte[] loadRecord = loader_loadFile("/functions.bin", -1);
      //Read it: first byte is the length
      script_functionSignatures = new byte[loadRecord[0]];
      System.arraycopy(loadRecord, 1, script_functionSignatures, 0, script_functionSignatures.length);
      //Load background script
      loadRecord = loader_loadFile("/TRIGGERS.bin", 0);
      //100%
      game_GaugeValue = 100;
      paintForce();
      //Back to game
      custom_doStateChange();
      //Enable pauses again
      game_pauseDisabled = false;
      //Load main code in state
      script_loadCode(loadRecord, false);
    }//Already loaded and no script running?
    else if (script_runningDepth == 0) {
      //Back to game
      game_stateChange(2);
      custom_doStateChange();
    }
  }


  /**
   * Runs every tick while playing; the menu check comes first so a menu opened here can stop the
   * object update below in the same tick.
   */
  public static final void custom_run_playing_inline(int t) {
    //Menu key pressed or menu forced?
    if ((keyCodeLast == 10) || (keyCodeLast == 11) || gtm_menu_force) {
      //Clear flag
      script_setBoolVariable(2047, false, false);
      //Not forced anymore
      gtm_menu_force = false;
      //Set menu state
      script_setVariable(230, (keyCodeLast == 11) ? 3 : 2, false);
      // Cleared so the same key press does not reopen the menu on the next tick.
      keyCodeLast = 0;
      script_setVariable(235, -1, false);
      script_callScript(0);
    }
    //Only while playing
    if (game_state == 2) {
      //Update objects
      gameObjectsTick(t);
      //Center view on hero
      gameObjectCenterToHero(backbuffer_scrollContinuous);
      //Update background
      backbuffer_tick(t);
    }
  }

}
