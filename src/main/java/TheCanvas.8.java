import javax.microedition.lcdui.Canvas;

/**
 * Script-driven canvas; all game state lives in static fields shared by the game thread and the
 * script interpreter.
 */
public class TheCanvas extends Canvas implements Runnable, TheText
{

    static boolean                    helpstate;
    static boolean                    abbback;
    static boolean                    aboutback;
    static boolean                    helpback;
    static boolean                    helplast;
    //
    public static TheMidlet           game_midlet;
    public static volatile Thread     game_thread;

    public static volatile int        game_state;
    public static int                 game_stateNew;

    public static int                 game_clock_gameCount;
    public static long                game_clock_timePlayed;
    public static long                game_clock_timePlayedThisGame;

    public static int                 screenViewCurrentX;
    public static int                 screenViewCurrentY;
    public static int                 screenViewNextX;
    public static int                 screenViewNextY;

    public static boolean             backbuffer_dirty;
    public static boolean             backbuffer_scrollContinuous; //center view on hero every tick when automoving
    public static short               backbuffer_currentMapPixelWidth; //map pixel dimensions
    public static short               backbuffer_currentMapPixelHeight;
    public static int                 backbuffer_currentMapPlane; //current plane of the current map

    public static short[][]           gameObjects;
    public static byte[]              gameObjectsFlags; //bit field: 0x04 - persistent object
    public static short[]             heroObject;
    public static int                 heroObjectId;
    public static int                 gameObjectCurrentId; //used in scripts that manipulate object with no explicit id

    public static short[]             script_variables;
    public static int                 script_pc;
    public static boolean             script_break;
    public static byte[]              script_code;
    public static int                 script_codeSize;
    public static byte[]              script_functionSignatures;
    public static volatile boolean    script_paused;

    public static int                 menu_type;
    public static char[]              menu_caption;

    public static int                 battle_state;
    public static int                 battle_maxTxtHeight;
    //screen size
    public static int                 device_screenWidth;
    public static int                 device_screenHeight;
    //usable screen area
    public static int                 effectiveScreenWidth;
    public static int                 effectiveScreenHeight;

    public static int                 keyCodeRaw;
    public static int                 keyCode;
    public static int                 keyCodeLast;

    //game-specific fields
    //
    //game state check info
    public static long[]              gtm_secretCodes;
    public static final int[]         gtm_secretCodeBits;
    //bit widths are used from gtm_secretCodeBits[gtm_secretCodeBits.length - 1] down to zero
    public static boolean             gtm_gameStarted;
    //
    //battle info
    public static byte[]              battle_script_code; //battle script code, swapped in while a battle script runs
    public static String              battle_statusLine;
    public static boolean             battle_armor;
    //"perfcounters" during battle_moveLayers scripted function
    public static long                battle_moveLayersCallFirst;
    public static int                 battle_moveLayersCallCount;
    //timing of scripted calls
    public static long                custom_script_time_saved;
    public static int                 custom_script_time_calls;

    /**
     * Runs one library function called from a script. Parameters are popped from the VM stack
     * before dispatch, and a value is pushed afterwards only when the signature asks for it, so
     * the stack stays balanced even when a case throws or an id is unknown.
     */
    public static final void custom_script_callLibraryFunction(int functionId) throws Exception {
        // The low seven bits of a signature give the parameter count and bit 0x80 says whether a
        // return value is pushed; for example 0x83 takes three parameters and pushes one result.
        int signature = script_functionSignatures[functionId];
        int paramCount = signature & 0x7f;
        short[] shortparams = new short[paramCount];
        boolean[] boolparams = new boolean[paramCount];
        int retValue = 0;
        //fill parameter arrays
        for (int i = paramCount - 1; i >= 0; i--) {
            //parameters are popped from the VM stack last to first
            shortparams[i] = script_pop();
            //a boolean parameter is true only when it is 0xFFFF
            boolparams[i] = shortparams[i] == -1;
        }
        // Local copy of the object table; cases that create or destroy objects still index this
        // same array reference.
        final short[][] objects = gameObjects;
        // Any exception inside a case is swallowed, leaving retValue at whatever it held then,
        // which is 0 unless the case had already set it; scripts never see a Java exception from a
        // library call.
        try {
            switch (functionId) {
                case 0x00: //gameObjectCreate
                    retValue = gameObjectCreate(shortparams[0], shortparams[1], shortparams[2], shortparams[3]);
                    break;
                case 0x01: { //gameObjectSetValue -> 0: set
                    short id = shortparams[0];
                    short field = shortparams[1];
                    short value = shortparams[2];
                    // An id of -1 or out of range, a missing object or a field beyond the object's
                    // length makes the call a silent no-op.
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        if (objects[id].length > field) {
                            gameObjectSetValue(id, field, value);
                        }
                    }
                    break; }
                case 0x02: { //gameObjectSetValue -> 1: increase
                    short id = shortparams[0];
                    short field = shortparams[1];
                    short value = shortparams[2];
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        if (objects[id].length > field) {
                            // The sum is cast back to short, so an increase past 32767 wraps to a
                            // negative value.
                            value = (short) (value + objects[id][field]);
                            gameObjectSetValue(id, field, value);
                        }
                    }
                    break; }
                case 0x03: { //gameObjectGetValue
                    short id = shortparams[0];
                    short field = shortparams[1];
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        if (objects[id].length > field) {
                            // Out-of-range ids and fields read as -1, so scripts cannot tell a
                            // stored -1 from a missing field.
                            retValue = field < objects[id].length ? objects[id][field] : -1;
                        } else {
                            retValue = -1;
                        }
                    } else {
                        retValue = -1;
                    }
                    break; }
                case 0x04: { //gameObjectDestroy
                    short id = shortparams[0];
                    if (id != -1 && id < objects.length && objects[id] != null) {
                        // Objects with a lifecount field at index 20 are marked with 1000 rather
                        // than removed at once; only shorter objects are destroyed immediately.
                        if (objects[id].length > 20) {
                            //set lifecount to 1000 instead of deleting the object directly
                            gameObjectSetValue(id, 20, 1000);
                        } else {
                            gameObjectDestroy(id);
                        }
                    }
                    break; }
                case 0x05: { //gameObjectIsSpriteRendered
                    short id = shortparams[0];
                    short spritetype = shortparams[1];
                    if (id >= 0 && objects.length > id && objects[id] != null) {
                        if (objects[id].length > 0 && objects[id][0] == spritetype) {
                            // Index 20 is read without a length check; a shorter object throws
                            // here, and the exception leaves the result 0.
                            if (objects[id][20] == -1) {
                                // Script booleans use 0xFFFF for true and 0 for false throughout
                                // this method.
                                retValue = 0xFFFF;
                            }
                        }
                    }
                    break; }
                case 0x06: { //gameObjectSetValueForMultiple
                    short typeormethod = shortparams[0];
                    short highdim = shortparams[1];
                    short id = shortparams[2];
                    short value = shortparams[3];
                    for (int i = 0, len = objects.length; i < len; i++) {
                        short object[] = objects[i];
                        // -1 acts as a wildcard for both the plane filter (index 3) and the type
                        // filter, which matches either index 1 or index 0.
                        if (object != null && (highdim == -1 || object[3] == highdim) &&
                                (typeormethod == -1 || object[1] == typeormethod || object[0] == typeormethod)) {
                            gameObjectSetValue(i, id, value);
                        }
                    }
                    break; }
                case 0x07: //gameObjectIsPersistent
                    try {
                        retValue = 0;
                        // An out-of-range id throws inside the inner try, so it reads as not
                        // persistent.
                        if ((gameObjectsFlags[shortparams[0]] & 0x04) != 0) {
                            retValue = 0xffff;
                        }
                    } catch (Exception xe) {
                        //return 0
                    }
                    break;
                //default is return 0, retValue is already initialized with zero
////////////////////////
                case 0x08: //gtm_setScore
                    retValue = gtm_setScore(shortparams[0]) ? 0xffff : 0;
                    break;
                case 0x09: //gtm_confirmDeath
                    game_stateNew = 2;
                    custom_doStateChange();
                    break;
                case 0x0a: { //script_player_JumpToObject
                    short id = shortparams[0];
                    short dest = shortparams[1];
                    if (dest < 0) {
                        break;
                    }
                    //the hero moving to another 3D plane switches the map plane,
                    //anything else only changes the 2D position
                    if (id != heroObjectId || objects[dest][3] == backbuffer_currentMapPlane) {
                        //non-hero object or the same 3D plane: create object and center screen
                        int oldGameObjectCurrentId = gameObjectCurrentId;
                        // gameObjectCreateInFront works on gameObjectCurrentId, so the destination
                        // is swapped in temporarily and restored afterwards.
                        gameObjectCurrentId = dest;
                        gameObjectCreateInFront(id, true);
                        gameObjectCurrentId = oldGameObjectCurrentId;
                        gameObjectCenterToHero(false);
                    } else { //hero and different 3D plane
                        if (objects[gameObjectCurrentId][1] == 64/*GAME_OBJECT_TYPE_TELEPORT*/) {
                    //a teleport only switches the plane for a range of hero directions
                            for (int i = 3; i <= 5; i++) {
                                if ((heroObject[9] + i) % 8 == objects[gameObjectCurrentId][9]) {
                                    mapPlaneSwitch(objects[dest][3], dest, -1, -1, false);
                                }
                            }
                        } else {
                            mapPlaneSwitch(gameObjects[dest][3], dest, -1, -1, false);
                        }
                    }
                    break;
                }
                case 0x0b: //script_loadMapPlane
                    final int map = shortparams[0];
                    //switch to given position in the new plane
                    mapPlaneSwitch(map, -1, shortparams[1], shortparams[2], false);
                    break;
                case 0x0c: //script_loadMap
                    gtm_loadLevel(shortparams[0],shortparams[1],shortparams[2],shortparams[3]);
                    break;
                case 0x0d: //gtm_playerScriptFinish
                    //terminate all scripts
                    script_reset(false, false);
                    // Setting script_break after the reset stops the interpreter loop that called
                    // this function.
                    script_break = true;
                    break;
                case 0x0e: {//script_gfx_puncity
                    int x = shortparams[0];
                    int y = shortparams[1];
                    if (x < 0 && y < 0) {
                        //negative coordinates center the view on the hero
                        //x == -1 centers continuously, y == -1 snaps the view at once,
                        //x == -1 with y == -2 waits for the centering to finish
                        gameObjectCenterToHero(x == -1);
                        if (y == -1) {
                            screenViewCurrentX = screenViewNextX;
                            screenViewCurrentY = screenViewNextY;
                        }
                        if (x == -1 && y == -2) {
                            //slow centering must wait for process to finish
                            while (screenViewCurrentX != screenViewNextX || screenViewCurrentY != screenViewNextY) {
                                backbuffer_tick(50);
                                gameObjectsTick(-50);
                                paintForce();
                                utils_sleep(50);
                            }
                        }
                    } else {
                        //clamp the view to the map
                        if (x < 0) {
                            x = 0;
                        } else if (x + effectiveScreenWidth > backbuffer_currentMapPixelWidth) {
                            x = backbuffer_currentMapPixelWidth - effectiveScreenWidth;
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y + effectiveScreenHeight > backbuffer_currentMapPixelHeight) {
                            y = backbuffer_currentMapPixelHeight - effectiveScreenHeight;
                        }
                        screenViewNextX = x;
                        screenViewCurrentX = x;
                        screenViewNextY = y;
                        screenViewCurrentY = y;
                    }
                    // After the explicit-position branch both positions are equal, so only the
                    // hero-centering branch can reach this redraw.
                    if (screenViewCurrentX != screenViewNextX ||
                            screenViewCurrentY != screenViewNextY) {
                        backbuffer_dirty = true;
                        backbuffer_tick(50);
                    }
                    break; }
                case 0x0f: //script_gfx_text_begin
                    final int howLong = Integer.MAX_VALUE;
                    int txtId = shortparams[0];
                    final int anchor = 24;
                    int maxheight = (device_screenHeight >> 1);
                    if (game_state == 2 || game_state == 7) {
                        // In states 2 and 7 the text box is limited to three text lines plus
                        // padding or to the battle text height; otherwise it may take half the
                        // screen.
                        maxheight = game_state == 2 ? (font_Height(0) + 2) * 3 + 5 : battle_maxTxtHeight;
                        if (heroObject != null) {
                            anim_setAnim(heroObjectId, 8, 0, -1, false);
                        }
                    }
                    // Text ids 272 and 273 also toggle the help flags, which other screens read.
                    if (txtId == 272) {
                        helpstate = true;
                    }
                    if (txtId == 273) {
                        helpstate = false;
                        TheCanvas.helpback = false;
                        TheCanvas.helplast = true;
                    }
//
                    menu_sayText(stringer_getText(txtId), -1, -801819159, -805043072, device_screenWidth >> 1, device_screenHeight >> 1, device_screenWidth - (2 * 5), maxheight, anchor, howLong, true);
                    break;
                case 0x11: //script_getRandom
                    retValue = utils_random(shortparams[0]);
                    break;
                case 0x12: { //battle_time
                    int time = shortparams[0];
                    if (time < 0) {
                        //sleep as a direct alternative of superloop (negated time)
                        utils_sleep(-time);
                        if (battle_state == 10) {
                            backbuffer_tick(-1);
                        }
                        break;
                    }
                    long now = System.currentTimeMillis();
                    boolean exit = true;
                    // Only waits longer than two seconds can be cut short by key code 9.
                    final boolean breakable = time > 2000;
                    // Key state is cleared first so that a key pressed before the wait cannot end
                    // it.
                    keyCodeLast = keyCodeRaw = keyCode = 0;
                    final int tick = 50;
                    while (exit) {
                        paintForce();
                        int timeslice = time > tick ? tick : time;
                        gameObjectCenterToHero(backbuffer_scrollContinuous);
                        //no backbuffer_tick here
                        custom_animations_tick(tick);
                        utils_sleep(timeslice);
                        //cancel on keypress
                        if (breakable && keyCode == 9) {
                            exit = false;
                        }
                        //time comparison is the exit condition
                        if (System.currentTimeMillis() - now > time) {
                            exit = false;
                        }
                    }
                    break; }
                case 0x14: { //call an object's script with the given self and source
                    // Self (235), source (226) and result (234) are saved and restored so the
                    // nested object script cannot disturb the caller's values.
                    short savedSelf = script_variables[235];
                    short savedSource = script_variables[226];
                    short savedResult = script_variables[234];
                    script_variables[235] = shortparams[0];
                    script_variables[226] = shortparams[1];
                    gtm_script_callObject(shortparams[0], shortparams[2], -1, false, shortparams[1]);
                    script_variables[235] = savedSelf;
                    script_variables[226] = savedSource;
                    script_variables[234] = savedResult;
                    break; }
                case 0x15: { //shake the screen
                    int len = shortparams[0];
                    gameObjects_visibilityCacheRefresh(true);
                    // The vibration lasts half the shake time; the shake loop below moves the view
                    // by -2 to +2 pixels every 10 ms.
                    device_vibrate(80, len >> 1);
                    int savedX = screenViewCurrentX;
                    int savedY = screenViewCurrentY;
                    while (len > 0) {
                        screenViewCurrentX = savedX + utils_random(5) - 2;
                        screenViewCurrentY = savedY + utils_random(5) - 2;
                        backbuffer_tick(-1);
                        paintForce();
                        utils_sleep(10);
                        len -= 10;
                    }
                    // The view is put back exactly where it was, so the shake leaves no offset.
                    screenViewCurrentX = savedX;
                    screenViewCurrentY = savedY;
                    backbuffer_tick(-1);
                    break; }
                case 0x16: //vibrate
                    device_vibrate(80, shortparams[0]);
                    break;
                case 0x17: //gtm_music_play
                    sound_PlayMusic(shortparams[0]);
                    break;
                case 0x18: //script_gfx_splash_show
                    // With the flag set the last key is cleared before the splash and a two-second
                    // pause follows it.
                    if (boolparams[0]) {
                        keyCodeLast = 0;
                    }
                    gtm_doSplashEffect(boolparams[0] ? 4 : 5, 5);
                    if (boolparams[0]) {
                        utils_sleep(2000);
                    }
                    break;
                case 0x19: { //gtm_script_restorePersistentObjects
                    final byte perses[] = loader_loadFile("/PERSOBJS.bin", shortparams[0]);
                    // Record layout: type byte (0x100 added), one signed byte, two little-endian
                    // 16-bit values, a property count, then per property a field byte and a
                    // little-endian 16-bit value. A truncated file throws and the whole restore
                    // stops there.
                    for (int i = 0, len = perses.length; i < len; ) {
                        int object_created = gameObjectCreate(0x0100 + (perses[i++] & 0xff), perses[i++], (perses[i++] & 0xff) + ((perses[i++] & 0xff) << 8), (perses[i++] & 0xff) + ((perses[i++] & 0xff) << 8));
                        // Restored objects get flag 0x04 so that they are treated as persistent.
                        gameObjectsFlags[object_created] |= 0x04;
                        int cntProps = (perses[i++] & 0xff);
                        for (int propNo = 0; propNo < cntProps; propNo++) {
                            gameObjectSetValue(object_created, perses[i++] & 0xff, (perses[i++] & 0xff) + ((perses[i++] & 0xff) << 8));
                        }
                    }
                    break; }
                case 0x1b: //menu_init
                    menu_init(shortparams[0]);
                    break;
                case 0x1c:
                    char[] caption;
                    // Zero or negative ids show the negated number as text instead of a string
                    // lookup; -5 displays "5".
                    if (shortparams[0] <= 0) {
                        caption = String.valueOf(-shortparams[0]).toCharArray();
                    } else {
                        caption = stringer_getText(shortparams[0]);
                    }
                    if (boolparams[2]/*prepend_space*/ || boolparams[3]/*prepend_cr*/) {
                        String prep = new String(caption);
                        if (boolparams[2]) {
                            prep = " " + prep;
                        }
                        if (boolparams[3]) {
                            // When both flags are set the backslash ends up before the space.
                            prep = "\\" + prep;
                        }
                        caption = prep.toCharArray();
                    }
                    if (boolparams[1]) {
                        // Appending is skipped when there is no caption yet; the new text then
                        // replaces it.
                        if (menu_caption != null) {
                            //append to the current caption
                            String prep = new String(menu_caption);
                            prep = prep + new String(caption);
                            caption = prep.toCharArray();
                        }
                    }
                    menu_setCaption(caption);
                    break;
                case 0x1d: //pause_addItem //pauseId, text, value, nochoices
System.out.println(shortparams[1]);
                    menu_addItem(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], boolparams[3]);
                    break;
                case 0x1e: //pause_addItemValue
                    menu_addItemValue(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], shortparams[3], boolparams[4]);
                    break;
                case 0x1f: //pause_addItemCheckbox, skipped for text 290
                    // The listed text ids are left out of the pause menu on purpose, so those
                    // options never appear.
                    if (shortparams[1] != 290) {
                        menu_addItemCheckbox(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], boolparams[3], shortparams[4], boolparams[5]);
                    }
                    break;
                case 0x20: //pause_addItemSlider, skipped for texts 286, 289 and 290
                    if (shortparams[1] != 286 && shortparams[1] != 289 && shortparams[1] != 290) {
                        menu_addItemSlider(shortparams[0], stringer_getText(shortparams[1]), shortparams[2], shortparams[3], shortparams[4], shortparams[5], shortparams[6], boolparams[7]);
                    }
                    break;
                case 0x21: //menu_run
                    if (game_state == 2 && menu_type == 0) {
                        // A pending abbback in state 2 with menu type 0 is consumed once and
                        // forces the run flag to true.
                        if (abbback == true) {
                            abbback = false;
                            boolparams[0] = true;
                        }
                    }
//
                    retValue = menu_run((boolparams[0]));
                    // Result 253 sets aboutback so that the about screen can return correctly.
                    if (retValue == 253) {
                        aboutback = true;
                    }
                    break;
                case 0x22: //pause_result
                    retValue = menu_getItemValue(shortparams[0]);
                    break;
                case 0x23: //free_values //all items
                    menu_destroyValues();
                    break;
                case 0x24: { //pause_confirm
                    int menuitem = menu_sayQuestion(stringer_getText(shortparams[0]), null);
                    retValue = (menuitem == 0) ? 0xffff : 0;
                    break; }
                case 0x25: //[suspend_
                    gtm_savePrepare();
                    break;
                case 0x26: { //[suspend_addEntry
                    gtm_saveObject(shortparams[0], shortparams[1]);
                    break; }
                case 0x27: //]suspend_
                    gtm_saveFlush();
                    break;
                case 0x28: { //[restore_
                    gtm_loadOpen();
                    break; }
                case 0x29: { //restore_nextEntryId
                    retValue = gtm_loadNextObjectId();
                    break; }
                case 0x2a: { //restore_nextEntryType
                    retValue = gtm_loadNextObjectType();
                    break; }
                case 0x2b: { //restore_populateNextEntry
                    gtm_loadObject(shortparams[0]);
                    break; }
                case 0x2c: { //]restore_
                    gtm_loadClose();
                    break; }
                case 0x2d: //battle_start: runs the object's script from the battle code
                    short self = script_variables[235];
                    short object = script_variables[226];
                    short typeofobject = script_variables[234];
                    script_variables[235] = shortparams[0];
                    script_variables[226] = shortparams[1];
                    final int backPc = script_pc;
                    // The battle script is loaded once and kept for later battles.
                    if (battle_script_code == null) {
                        battle_script_code = loader_loadFile("/BATTLE.bin", 0);
                    }
                    // The map's bytecode is swapped out for the battle bytecode while the object
                    // script runs, and is always put back along with its size.
                    final byte[] battle_script_codeMapSaved = script_code;
                    script_code = battle_script_code;
                    script_codeSize = script_code.length;
                    gtm_script_callObject(
                        shortparams[0],
                        shortparams[2],
                        -1,
                        false,
                        shortparams[1]
                    );
                    script_variables[235] = self;
                    script_variables[226] = object;
                    script_variables[234] = typeofobject;
//
                    script_code = battle_script_codeMapSaved;
                    script_codeSize = script_code.length;
                    // The program counter is restored only if the battle script did not break;
                    // after a break the interpreter must not resume the map script.
                    if (!script_break) {
                        script_pc = backPc;
                    }
                    break;
                case 0x2e: //gtm_testSaveAvailable
                    retValue = gtm_loadIsPossible() ? 0xffff : 0;
                    break;
                case 0x2f: //gtm_isGameActive
                    retValue = gtm_gameStarted ? 0xffff : 0;
                    break;
                case 0x30: //script_gui_newGame
                    gtm_newGame(boolparams[0]);
                    break;
                case 0x31: //gtm_menu_quit
                    custom_prefsSave();
                    game_thread = null;
                    script_reset(false, false);
                    script_break = true;
                    game_state = -1;
                    script_paused = false;
                    //terminate
                    game_midlet.exitRequested();
                    break;
                case 0x32: //script_gfx_splash_showCustom
                    custom_showSplash(shortparams[0]);
                    break;
                case 0x33: //script_gfx_resetVars
                    script_resetVars();
                    break;
                case 0x34: { //custom_prefsLoad
                    retValue = custom_prefsLoad() ? 0xFFFF : 0;
                    break; }
                case 0x35: { //custom_prefsSave
                    custom_prefsSave();
                    break; }
                case 0x36: { //gtm_secretGetVacantIndex -> returns the first vacant index, 3 if none
                    // The loop stops at the first empty slot; 3 means all three slots are used.
                    for (retValue = 0; retValue < 3 && gtm_secretCodes[retValue] != 0; retValue++) {
                    }
                    break; }
                case 0x37: { //gui_text_secretDisplay
                    menu_addItem(shortparams[0], encodeNumbers(gtm_secretCodes[shortparams[0]], gtm_secretCodeBits), -1, false);
                    break; }
                case 0x38: { //gtm_secretCodeSet
                    //find a vacant code slot
                    int codeWow = 0;
                    // When no slot is free, codeWow reaches 3 and the final store throws, which
                    // the outer catch swallows, so no code is saved.
                    for (; codeWow < 3; codeWow++) {
                        if (gtm_secretCodes[codeWow] == 0) {
                            break;
                        }
                    }
                    long secret = 0;
                    //pack the fields into the code, last bit width first
                    int indizzle = gtm_secretCodeBits.length - 1;
                    int ho = gameObjects[script_variables[227]][45/*HERO_PERS*/];
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
ho = game_clock_gameCount;
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
// Total play time is rounded up to whole hours, then divided by 4; for example 10 hours 1 minute
// gives 11 hours and stores 2.
ho = (int) ((game_clock_timePlayed + 3600000 - 1) / 3600000 >> 2);
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
ho = (int) ((game_clock_timePlayedThisGame + 3600000 - 1) / 3600000);
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
ho = script_variables[216];
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
ho = shortparams[0];
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
// Only the digits of the version string are kept, so "1.2.3" packs as 123.
char vb[] = game_midlet.getAppProperty("MIDlet-Version").toCharArray();
ho = 0;
for (int ihate = 0; ihate < vb.length; ihate++) {
  if (vb[ihate] >= '0' && vb[ihate] <= '9') {ho = ho * 10; ho += vb[ihate] - '0';}
 }
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    secret <<= gtm_secretCodeBits[--indizzle];
// The last field is always zero.
ho = 0;
secret += ho & utils_getBitMask(gtm_secretCodeBits[indizzle]);
                    gtm_secretCodes[codeWow] = secret;
                    custom_prefsSave();
                    retValue = codeWow;
                    break; }
                case 0x39: { //gtm_debug
                    if (battle_statusLine == null) {
                        battle_statusLine = "";
                    }
                    battle_statusLine += new String(encodeNumbers(gtm_secretCodes[shortparams[0]], gtm_secretCodeBits));
                    break; }
                case 0x3a: { //gtm_time_setBegin
                    custom_script_time_saved = System.currentTimeMillis();
                    custom_script_time_calls = 1;
                    break;}
                case 0x3b: { //gtm_time_getAverageDiffMillis
                    // Each call divides by one more than the last, so this is the elapsed time
                    // averaged over the calls made since the begin call.
                    retValue = (short) ((System.currentTimeMillis() - custom_script_time_saved) / (custom_script_time_calls++));
                    break;}
////////////////////////
                case 0x3c: { //battle_init
                    battle_init();
                    break;}
                case 0x3d: { //battle_moveLayers
                    battle_moveLayers(shortparams[0], shortparams[1]);
                    //return the average time per call, plus one
                    int callCount = 0;
                    if (battle_moveLayersCallCount == 0) {
                        callCount = 1;
                    } else {
                        // The elapsed time since the first call divided by the count is truncated
                        // to a short; one is added so that the result is never 0.
                        callCount = (short) ((System.currentTimeMillis() - battle_moveLayersCallFirst) / battle_moveLayersCallCount);
                        callCount += 1;
                    }
                    retValue = callCount;
break;
                }
                case 0x3e: { //battle_stepIntro
                    battle_stepIntro();
                    break;}
                case 0x3f: { //battle_showCreatureInfo
                    battle_showCreatureInfo(shortparams[0]);
                    break;}
                case 0x40: { //battle_attackFinish
                    battle_attackFinish(shortparams[0]);
                    break;}


                case 0x41: { //battle_getCreatureID
                    retValue = battle_getCreatureID(shortparams[0]);
                    break;}
                case 0x42: { //battle_setCreatureID
                    battle_setCreatureID(shortparams[0],shortparams[1]);
                    break;}
                case 0x43: { //battle_attackGetValue
                    retValue = battle_attackGetValue(shortparams[0], shortparams[1]);
                    break;}
                case 0x44: { //battle_attackSetValue
                    battle_attackSetValue(shortparams[0], shortparams[1], shortparams[2]);
                    break;}
                case 0x45: { //battle_selectTarget
                    retValue = battle_selectTarget(shortparams[0]);
                    break;}
                case 0x46: { //battle_attackTarget
                    battle_attackTarget(shortparams[0]);
                    break;}
                case 0x47: { //battle_getLastKey
                    retValue = battle_getLastKey();
                    break;}
                case 0x48: { //battle_handleSpecialAttack
                    battle_handleSpecialAttack(shortparams[0], shortparams[1]);
                    break;}
                case 0x49: { //battle_finish
                    battle_finish(shortparams[0]);
                    break;}
                case 0x4a: { //battle_dealDamage
                    battle_dealDamage(shortparams[0]);
                    break;}
                case 0x4b: { //battle_attackReturn
                    battle_attackReturn(shortparams[0]);
                    break;}
                case 0x4c: { //battle_getExpForLevel
                    retValue = battle_getExpForLevel(shortparams[0], shortparams[1]);
                    break;}
                case 0x4d: { //battle_appendStatusLine
battle_appendStatusLine(shortparams[0], boolparams[1]);
break;}
                case 0x4e: { //show the battle status line
// In battle state 10 the collected status line is shown in a text box and then cleared; in other
// states it is drawn as a status line.
if (battle_state == 10) {
if (heroObject != null) {
        anim_setAnim(heroObjectId, 8, 0, -1, false);
    }
    menu_sayText(battle_statusLine.toCharArray(), -1, -801819159, -805043072, device_screenWidth >> 1, device_screenHeight >> 1, device_screenWidth - (2 * 5), device_screenHeight >> 1, 24, Integer.MAX_VALUE, true);
   battle_statusLine = null;
                } else {
battle_showStatusLine();
                }

break;
                }
                case 0x4f: { //battle_waitForKey
battle_waitForKey();
break;
                }
                case 0x50: { //battle_shakeMap
int time = shortparams[0];
                    // battle_armor is set only while the shake runs.
                    battle_armor = true;
                    device_vibrate(80, (time >> 1));
                    //this loop = sleep (blocking)
                    while (time > 0) {
                        paintForce();
                        utils_sleep(10);
                        time -= 10;
                        //no tick or key check (ignore)
                    }
battle_armor = false;
                    break;}

                case 0x51: { //battle_spawnRommelPup
battle_spawnRommelPup(shortparams[0], shortparams[1]);
break;
                }
                case 0x52: { //gtm_clearObjects
                    gtm_clearObjects();
break;
                }
                case 0x53: { //battle_getRandom
                    retValue = battle_getRandom(shortparams[0]);
break;
                }
                default:
                    break;
            }
        } catch (Exception xe) {
        }
//return type
        if ((signature & 0x80) != 0) {
            script_push(retValue);
        }
    }
}
