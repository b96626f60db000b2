import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public class TheCanvas
  extends Canvas
  implements Runnable, TheText
{
  static boolean helpback;
  static boolean helpstate;

  public static final short script_pop()
    throws Exception
  {
    if (script_stackPointer < 0) { throw new Exception("Stack underflow"); }
    return script_stack[script_stackPointer--];
  }

  public static final boolean script_popBool()
    throws Exception
  {
    if (script_stackPointer < 0) { throw new Exception("Stack underflow"); }
    // Masking to 16 bits makes any nonzero short true, including the 0xffff that script_pushBool
    // stores as -1.
    final int value = script_stack[script_stackPointer--] & 0xffff;
    return value != 0;
  }

  public static final void script_push(final int value)
    throws Exception
  {
    // The stack holds 128 shorts, so index 127 is the last usable slot. script_reset allocates
    // that size.
    if (script_stackPointer >= 127) { throw new Exception("Stack overflow"); }
    script_stack[++script_stackPointer] = (short)value;
  }

  public static final void script_pushBool(final boolean value)
    throws Exception
  {
    script_push(value ? 0xffff : 0);
  }

  public static final void script_pushReturnAddress(final boolean returnFromRootLevel)
    throws Exception
  {
    // -1 marks a return out of script_run entirely, as no valid pc is negative.
    final int returnAddress = returnFromRootLevel ? -1 : script_pc;

    // The 32-bit address is split across two 16-bit stack slots, high half first. For example,
    // 0x00012345 is pushed as 0x0001 and then 0x2345.
    script_push(returnAddress >> 16);
    script_push(returnAddress & 0xffff);
    script_push(script_stackTopPointer);
    // The new frame base is the slot just above the saved top pointer. Opcodes 36 and 37 address
    // locals relative to it.
    script_stackTopPointer = script_stackPointer + 1;
  }

  public static final void script_reset(final boolean resetVars,final boolean resetCode)
  {
    if (resetCode)
    {
      script_code = new byte[0];
      // With an empty code array and a maximal size, only the pc bound stops the run loop.
      // script_pc is set to -1 below, so nothing executes until a jump.
      script_codeSize = 0x7fffffff;
    }
    script_pc = -1;
    script_stack = new short[128];
    script_stackPointer = -1;
    script_stackTopPointer = 0;

    // The variables are also rebuilt when missing, so a code-only reset on a fresh start still
    // gets tables and loaded preferences.
    if (resetVars || script_variables == null || script_boolVariables == null)
    {
      script_resetVars();
    }
  }

  public static final void script_resetVars()
  {
    script_variables = new short[256];
    script_boolVariables = new byte[256];

    custom_prefsLoad();
  }

  public static final void script_restoreCode()
  {
    script_code = script_codeSaved;
    // A null saved code array gives size -1, which makes the run loop exit at once.
    script_codeSize = script_code == null ? -1 : script_code.length;
    script_pc = script_pcSaved;
    script_stack = script_stackSaved;
    script_stackPointer = script_stackPointerSaved;
    script_stackTopPointer = script_stackTopPointerSaved;

    // Clearing the saved copies means a second restore without a new save brings back null code
    // and a null stack.
    script_codeSaved = null;
    script_stackSaved = null;
  }

  public static final void script_run(final int addr,final boolean pushRetAddr)
    throws Exception
  {
    // run script
    script_break = false;
    script_runningDepth++;
    int len;
    short value1;
    short value2;
    boolean bool1;
    boolean bool2;
    // The caller's pc is kept so that nested script_run calls return control to it, unless
    // script_break was set during the run.
    final int oldPC = TheCanvas.script_pc;

    if (pushRetAddr) script_pushReturnAddress(true);
    script_farJump(addr);

    int opCode;

    while (script_pc < script_codeSize && script_pc >= 0)
    {
      opCode = script_getByteFromOpcode() & 0xff;

      // While helpback is set, opcode 115 never reaches the library call: it clears both help
      // flags, drops two stack entries and goes on to the next opcode.
      if (helpback && opCode == 115)
      {
        System.out.println("back");
        helpstate = false;
        helpback = false;
        script_popBool();
        script_popBool();
        continue;
      }
      switch (opCode)
      {
        // arithmetic
        case 0: value1 = script_pop(); script_stack[script_stackPointer] += value1; break;
        case 1: value1 = script_pop(); script_stack[script_stackPointer] -= value1; break;
        case 2: value1 = script_pop(); script_stack[script_stackPointer] &= value1; break;
        case 3: value1 = script_pop(); script_stack[script_stackPointer] |= value1; break;
        case 4: value1 = script_pop(); script_stack[script_stackPointer] ^= value1; break;
        case 5: script_stack[script_stackPointer] = (short)~script_stack[script_stackPointer]; break;

        case 6: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] == value1 ? 0xffff : 0); break;
        case 7: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] >= value1 ? 0xffff : 0); break;
        case 8: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer]  > value1 ? 0xffff : 0); break;
        case 9: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] <= value1 ? 0xffff : 0); break;
        case 10: value1 = script_pop(); script_stack[script_stackPointer] = (short)(script_stack[script_stackPointer] < value1 ? 0xffff : 0); break;

        // branching
        case 11: case 12: len = opCode == 11 ? (int)script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); script_farJump(len + script_pc); break;
        case 13: case 14: len = opCode == 13 ? (int)script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); script_pushReturnAddress(false); script_farJump(len + script_pc); break;
        case 15: case 39:
          // A value is returned only when the callee left something above its frame. The frame
          // base is script_stackTopPointer, and the saved top pointer sits just below it.
          final boolean returns = script_stackTopPointer - 1 < script_stackPointer;

          value1 = 0;
          if (returns) value1 = script_pop();
          value2 = 0;
          if (opCode == 39) value2 = script_getByteFromOpcode();
          // This unwinds the three words pushed by script_pushReturnAddress in reverse order: the
          // saved frame base, then the low half, then the high half of the return address.
          script_stackTopPointer = (int)script_pop();
          // With a root-level return address of -1 the halves are 0xffff and 0xffff, which rebuild
          // to -1. The jump then ends the while loop, because it requires script_pc >= 0.
          script_farJump((int)((script_pop() & 0xffff) + ((script_pop() & 0xffff) << 16)));
          // Opcode 39 also drops that many argument words that the caller pushed before the call.
          // This happens before the return value is pushed back, so the result lands where the
          // arguments were.
          if (opCode == 39) script_stackPointer -= value2;
          if (returns) script_push(value1);
          break;

        case 16: case 31: len = opCode == 16 ? (int)script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); if (script_pop() != 0) { script_farJump(script_pc + len); } break;
        case 17: case 32: len = opCode == 17 ? (int)script_getByteFromOpcode() : script_getDoubleWordFromOpcode(); if (script_pop() == 0) { script_farJump(script_pc + len); } break;

        // constants and variables
        case 19: script_push(script_getWordFromOpcode()); break;
        case 20: script_pushBool(script_getBoolVariable(script_getWordFromOpcode())); break;
        case 21: script_push(script_getVariable(script_getByteFromOpcode() & 0xff)); break;
        case 22: script_setBoolVariable(script_getWordFromOpcode(),script_popBool(), true); break;
        case 23: script_setVariable(script_getByteFromOpcode() & 0xff,script_pop(), true); break;
        case 24: custom_script_callLibraryFunction(script_getByteFromOpcode()); break;
        case 25:
        {
          // resource data follows the 4 byte header and is skipped
          int realAddress = script_pc + 4;
          int dataLen;
          custom_script_defineResource(script_getByteFromOpcode(),script_getByteFromOpcode(),dataLen = script_getWordFromOpcode());
          script_farJump(realAddress + dataLen);
          break;
        }
        case 26: break; // no operation

        // logic
        case 27: bool2 = script_popBool(); bool1 = script_popBool(); script_pushBool(bool1 && bool2); break;
        case 28: bool2 = script_popBool(); bool1 = script_popBool(); script_pushBool(bool1 || bool2); break;
        case 29: bool2 = script_popBool(); bool1 = script_popBool(); script_pushBool(bool1 && !bool2 || !bool1 && bool2); break;
        case 30: script_pushBool(!script_popBool()); break;

        // arithmetic and stack
        case 33: value1 = script_pop(); script_stack[script_stackPointer] *= value1; break;
        // A zero divisor throws ArithmeticException out of script_run.
        case 34: value1 = script_pop(); script_stack[script_stackPointer] /= value1; break;
        case 35: script_push(script_getByteFromOpcode()); break;
        // A local's index is a signed byte offset from the current frame base.
        case 36: script_push(script_stack[script_stackTopPointer + script_getByteFromOpcode()]); break;
        case 37: script_stack[script_stackTopPointer + script_getByteFromOpcode()] = script_pop(); break;
        // A signed byte adjusts the stack pointer directly, reserving locals when positive or
        // discarding entries when negative.
        case 38: script_stackPointer += (int)script_getByteFromOpcode(); break;

        default:
          if (opCode >= 100)
          {
            // Opcodes from 100 upward call library function opCode minus 100. Opcodes that are
            // unassigned and below 100 are silently skipped.
            custom_script_callLibraryFunction(opCode - 100);
          }
      }

      if (script_paused || game_pauseLaterFlag)
      {
        while (script_paused)
        {
          // spin
          utils_sleep(250);
        }
        custom_showPausedState();
        if (TheCanvas.battle_state != 10)
        {
          // Resuming after a pause outside battle state 10 forces both key codes to 9, so a key
          // press made before the pause is not carried into the script.
          TheCanvas.keyCode = TheCanvas.keyCodeLast = 9;
        }
      }
    }
    script_runningDepth--;
    if (!script_break) script_pc = oldPC;
    // The clock tick is reset so that time spent inside the script does not count as elapsed game
    // time.
    game_clock_lastTick = System.currentTimeMillis();
  }

  public static final void script_setBoolVariable(final int number,final boolean value,final boolean scriptEngine)
  {
    if (script_boolVariables == null)
    {
      return;
    }
    try
    {
      // Eight flags are packed per byte. For example, flag 13 is byte 1 and bit mask 0x20. With
      // 256 bytes, numbers from 0 to 2047 fit; out-of-range numbers are swallowed by the catch.
      final int byteNo = number >> 3;
      final int bitMask = 1 << (number & 7);
      final byte oldValue = script_boolVariables[byteNo];
      if (value)
      {
        script_boolVariables[byteNo] = (byte)(script_boolVariables[byteNo] | bitMask);
      }
      else
      {
        script_boolVariables[byteNo] = (byte)(script_boolVariables[byteNo] & (~bitMask));
      }
      if (scriptEngine)
        custom_script_variable_bool_set(number,value,script_boolVariables[byteNo] != oldValue);
    }
    catch (final Exception e)
    {
    }
  }

  public static final void script_setVariable(final int number,final int value,final boolean scriptEngine)
  {
    try
    {
      final short oldValue = script_variables[number];
      script_variables[number] = (short)value;
      if (scriptEngine)
        custom_script_variable_word_set(number,value,oldValue != value);
    }
    catch (final Exception exception)
    {
    }
  }

  public static final void sound_PlayMusic(int effectID)
  {
    if (midi_backSong == effectID)
    {
      return;
    }
    try
    {
      if (midi_backPlayer != null)
      {
        midi_backPlayer.stop();
        midi_backPlayer.close();
      }
      midi_backPlayer = null;
      // Only file-based music, whose id is below -1, is remembered as the current song. Ids of 0
      // or more are one-shot effects, so a repeated request replays them.
      midi_backSong = effectID < -1 ? effectID : -1;

      // Boolean variable 3 gates the effects and variable 4 gates the music. When either is off,
      // the old player has already been stopped anyway.
      if (effectID >= 0 && !script_getBoolVariable(3))
        return;

      if (effectID < -1 && !script_getBoolVariable(4))
        return;

      if (effectID != -1)
      {
        byte[] songData = null;
        if (effectID < 0)
        {
          // Music ids count down from -2. For example, -2 loads "/0.mid" and -5 loads "/3.mid".
          final int effectNo = -effectID - 2;
          songData = loader_loadFile("/" + effectNo +".mid", -1);
        }
        else
        {
          // Effect ids past the table are clamped to its last entry.
          if (effectID >= gtm_sfx.length) effectID = gtm_sfx.length - 1;
          songData = gtm_sfx[effectID];
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(songData);
        midi_backPlayer = Manager.createPlayer(bis, "audio/midi" );
        midi_backPlayer.prefetch();
        midi_backPlayer.realize();

        try { Thread.sleep(10); } catch (Exception pseudo) {}

        midi_backVolume = (VolumeControl)((Controllable)midi_backPlayer).getControl("VolumeControl");
        if (midi_backVolume != null)
          midi_backVolume.setLevel(script_getVariable(2));

        // A loop count of -1 loops the music forever, and effects play once.
        midi_backPlayer.setLoopCount(effectID < 0 ? -1 : 1);  // loop negative
        midi_backPlayer.start();

        try { Thread.sleep(10); } catch (Exception pseudo) {}
      }
    }
    catch (final Exception exception)
    {
    }
    game_clock_lastTick = System.currentTimeMillis();
  }

  public static final void sound_setVolume(int volume)
  {
    if (midi_backVolume != null)
      midi_backVolume.setLevel(volume);
  }

  public static final void sound_stopMusic()
  {
    if (midi_backPlayer != null)
    {
      try
      {
        midi_backPlayer.stop();
        midi_backPlayer.close();
        midi_backVolume = null;
        midi_backPlayer = null;
      }
      catch (final Exception exception) {}
    }
  }

  public final synchronized void start()
  {
    TheCanvas.game_canvas = TheMidlet.canvas;

    TheCanvas.game_paused = false;
    TheCanvas.script_paused = false;

    if (TheCanvas.game_thread == null)
    {
      TheCanvas.game_thread = new Thread(this);
      TheCanvas.game_thread.start();
    }

    // The state is only changed when no script is on the stack, so the interpreter is never left
    // in an inconsistent game state.
    if (TheCanvas.script_runningDepth == 0 && TheCanvas.game_state != 0 && TheCanvas.battle_state == 10)
    {
      TheCanvas.game_stateOld = TheCanvas.game_state;
      if (TheCanvas.game_state != 3 && TheCanvas.game_state != 6)
        TheCanvas.game_state = 1;
      if (TheCanvas.game_stateOld != 2)
      {
        if (TheCanvas.backbuffer_image == null)
        {
        custom_showSplash(2);
        }
      }
    }
  }

  public final synchronized void stop()
  {
    TheCanvas.game_thread = null;
  }

  public static final char[] stringer_getText(final int id)
  {
    if (TheCanvas.stringer_texts == null)
    {
      stringer_loadTexts("/text.bin");
    }
    return TheText.TEXT[id].toCharArray();
  }

  public static final void stringer_loadTexts(final String filename)
  {
  }

  public static final void utils_ClipAdditive(final Graphics g,final int x,final int y,final int w,final int h)
  {
    final int newX = Math.max(TheCanvas.utils_clipMasterX, x);
    final int newY = Math.max(TheCanvas.utils_clipMasterY,y);
    // The clip is intersected with the master rectangle. A disjoint result gives a negative size,
    // which utils_ClipSet clamps to 0.
    final int newW = Math.min(TheCanvas.utils_clipMasterX + TheCanvas.utils_clipMasterW, x + w) - newX;
    final int newH = Math.min(TheCanvas.utils_clipMasterY + TheCanvas.utils_clipMasterH, y + h) - newY;

    utils_ClipSet(g,newX,newY,newW,newH);
  }

  public static final void utils_ClipInit(final Graphics g)
  {
    TheCanvas.utils_clipMasterX = g.getClipX();
    TheCanvas.utils_clipMasterY = g.getClipY();
    TheCanvas.utils_clipMasterW = g.getClipWidth();
    TheCanvas.utils_clipMasterH = g.getClipHeight();
  }

  public static final void utils_ClipMaster(final Graphics g,final int x,final int y,final int w,final int h)
  {
    TheCanvas.utils_clipMasterX = x;
    TheCanvas.utils_clipMasterY = y;
    TheCanvas.utils_clipMasterW = w;
    TheCanvas.utils_clipMasterH = h;

    utils_ClipSet(g,x,y,w,h);
  }

  public static final void utils_ClipRestore(final Graphics g,final int[] clipInfo)
  {
    // The master rectangle is restored before the actual clip, because utils_ClipMaster also sets
    // the clip.
    utils_ClipMaster(g,clipInfo[4],clipInfo[5],clipInfo[6],clipInfo[7]);

    utils_ClipSet(g,clipInfo[0],clipInfo[1],clipInfo[2],clipInfo[3]);
  }

  public static final int[] utils_ClipSave(final Graphics g)
  {
    final int[] result = new int[8];
    result[0] = g.getClipX();
    result[1] = g.getClipY();
    result[2] = g.getClipWidth();
    result[3] = g.getClipHeight();
    result[4] = TheCanvas.utils_clipMasterX;
    result[5] = TheCanvas.utils_clipMasterY;
    result[6] = TheCanvas.utils_clipMasterW;
    result[7] = TheCanvas.utils_clipMasterH;
    return result;
  }

  public static final void utils_ClipSet(final Graphics g,int fromX,int fromY,int lenX,int lenY)
  {
    // A negative origin is shifted to 0 and shortens the length by the same amount. For example, x
    // = -5 with w = 20 becomes x = 0 with w = 15.
    if (fromX < 0)
    {
      lenX += fromX;
      fromX = 0;
    }
    if (fromY < 0)
    {
      lenY += fromY;
      fromY = 0;
    }
    if (lenX < 0) lenX = 0;
    if (lenY < 0) lenY = 0;

    g.setClip(fromX,fromY,lenX,lenY);
  }

  public static final void utils_Gc()
  {
    for (int i = 0; i < 4; i++)
    {
      System.gc();
    }
  }

  public static final Object utils_Realloc(final Object array,final int newLen)
  {
    Object dest = null,src;

    src = array;
    final String arrayName = src.getClass().getName();
    int dimension;
    // The dimension count is taken from the leading '[' characters of the class name. Every 'L'
    // element type is assumed to be String, so other object arrays fail with a cast error.
    for (dimension = 1; arrayName.charAt(dimension) == '['; dimension++) ;
    final char type = arrayName.charAt(dimension);

    int oldLen = 0;

    switch(type)
    {
      case 'B':
        if(dimension == 1)
        {
          dest = new byte[newLen];
          oldLen = ((byte[])src).length;
        }
        else
        {
          dest = new byte[newLen][];
          oldLen = ((byte[][])src).length;
        }
        break;
      case 'I':
        if(dimension == 1)
        {
          dest = new int[newLen];
          oldLen = ((int[])src).length;
        }
        else
        {
          dest = new int[newLen][];
          oldLen = ((int[][])src).length;
        }
        break;
      case 'J':
        if(dimension == 1)
        {
          dest = new long[newLen];
          oldLen = ((long[])src).length;
        }
        else
        {
          dest = new long[newLen][];
          oldLen = ((long[][])src).length;
        }
        break;
      case 'L':
        if(dimension == 1)
        {
          dest = new String[newLen];
          oldLen = ((String[])src).length;
        }
        else
        {
          dest = new String[newLen][];
          oldLen = ((String[][])src).length;
        }
        break;
      case 'S':
        if(dimension == 1)
        {
          dest = new short[newLen];
          oldLen = ((short[])src).length;
        }
        else
        {
          dest = new short[newLen][];
          oldLen = ((short[][])src).length;
        }
        break;
    }

    // Shrinking truncates and growing zero-fills. Nested arrays are copied by reference.
    System.arraycopy(src,0,dest,0,Math.min(oldLen,newLen));
    return dest;
  }

  public static final int utils_getBackgroundColor(final Image img,final boolean leftTop,final int defaultColor)
  {
    int color = defaultColor;
    // Sampling happens only when the screen size is unknown or the image is smaller than the
    // screen. Otherwise defaultColor is returned.
    if (device_screenWidth == 0 || img.getWidth() < device_screenWidth || img.getHeight() < device_screenHeight)
    {
      final int[] cols = new int[1];
      img.getRGB(cols,0,1,leftTop ? 0 : img.getWidth() - 1,0,1,1);
      color = cols[0];
    }
    return color;
  }

  public static final int utils_getBitMask(final int howMuchBits)
  {
    int res = 0;
    for (int i = 0; i < howMuchBits; i++)
    {
      res = (res << 1) + 1;
    }
    return res;
  }

  public static final int utils_random(final int scale)
  {
    final int randomInt = TheCanvas.random.nextInt();
    final long randomIntAsLong = (long)randomInt & 0xffffffffL;

    // The unsigned 32-bit value is scaled into the range from 0 to scale-1 without a modulo. For
    // example, 0x80000000 with scale 10 gives 5.
    final int result = (int)((randomIntAsLong * scale) >> 32);
    return result;
  }

  public static void utils_recordStoreTotalClose(RecordStore rs)
  {
    if (rs == null) return;
    boolean done = false;
    // closeRecordStore must be called once for each open. The loop keeps closing until the store
    // reports that it is not open, and it retries on any other exception.
    while (!done)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (final RecordStoreNotOpenException ex)
      {
        done = true;
      }
      catch (final Exception pseudo)
      {
      }
    }
  }

  public static final void utils_setColor(final int color)
  {
    TheCanvas.paint_graphics.setColor(color);
  }

  public static final void utils_sleep(final int millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (final Exception pseudo)
    {
    }
  }

  // game - platform
  public static long game_clock_lastTick;
  public static volatile int game_state;
  public static int game_stateOld = -1;
  public static int battle_state;

  public static Image backbuffer_image;

  // input
  public static int keyCode;
  public static int keyCodeLast;

  // misc
  public static int device_screenHeight;
  public static int device_screenWidth;

  // graphics
  public static Graphics paint_graphics;

  // variables
  public static boolean game_pauseLaterFlag;
  public static boolean game_paused;
  public static volatile Thread game_thread;
  public static TheMidlet game_midlet;
  public static TheCanvas game_canvas;
  public static Player midi_backPlayer;
  public static VolumeControl midi_backVolume;
  public static int midi_backSong;
  public static short[] script_variables;
  public static byte[] script_boolVariables;
  public static boolean script_break;
  public static volatile boolean script_paused;
  public static int script_pc;
  public static short[] script_stack;
  public static short[] script_stackSaved;
  public static int script_stackPointer;
  public static int script_stackPointerSaved;
  public static int script_stackTopPointer;
  public static int script_stackTopPointerSaved;
  public static byte[] script_code;
  public static byte[] script_codeSaved;
  public static int script_pcSaved;
  public static int script_runningDepth;
  public static int script_codeSize;
  public static char[][] stringer_texts;

  // general
  public static Random random;
  public static byte[][] gtm_sfx;

  public static int utils_clipMasterX;
  public static int utils_clipMasterY;
  public static int utils_clipMasterW;
  public static int utils_clipMasterH;
}
