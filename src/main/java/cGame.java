/*
 * A MIDP canvas runs the whole game as a screen state machine. run() calls repaint() about every
 * 80 ms, and each paint() advances a per-screen step counter, takes at most one key from a small
 * queue, updates state and redraws only when a dirty flag is set. Screens move through
 * changeScreen and popScreen, which keep a four-deep history and load each screen's '$'-separated
 * strings from /res/tm.bin. Images, animations, worlds and missions come from packed .bin files.
 * Each of these files starts with a count and a table of cumulative big-endian offsets, and that
 * table must be read (screen 0, steps 2 to 4) before any single entry is loaded. World, dialog and
 * mini-game objects are shared statics that screen 13 builds, screen 14 drives and releaseWorld
 * tears down, while a one-record store keeps the highest unlocked chapter.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field and most methods are static, so the one instance serves only as the Canvas that
 * receives paint and key callbacks, as the Runnable for the frame loop and as the listener for the
 * music player.
 */
public class cGame extends Canvas implements Runnable, PlayerListener {
  // Core state
  private static Idhun midlet;
  /**
   * Registered as the listener of each music player in loadMusic, so music can only be loaded
   * after the constructor has run.
   */
  private static cGame instance;
  /**
   * -1 ends the while loop in run() and so closes the application. The constructor starts it at 0,
   * the splash and sound prompt screen.
   */
  static byte screenState = -1;
  /**
   * Up to four earlier screens, newest at index 0 and -1 in empty slots. Screen 0 reads slot 0
   * being -1 as a first launch, and screen 13 reads slot 0 being 3 as arriving from chapter
   * selection.
   */
  private static byte[] screenHistory;

  // Random generator
  private static Random random = null;
  /**
   * Opened and closed around each use. It holds a single record with the unlocked level as decimal
   * text, which loadSavedProgress reads back as record 1.
   */
  private static RecordStore recordStore = null; // stores the unlocked level
  // Input
  static int lastKeyCode;
  private static int[] keyQueue; // pending key presses, index 0..3
  /**
   * Index of the newest queued key, from -1 (queue empty) to 3 (queue full). pollKey and
   * keyPressed move it, and clearKeyQueue resets it to -1.
   */
  private static int keyQueueCount;

  /**
   * 169 slots indexed by image id. loadImage fills them lazily and freeImage empties them, and a
   * null slot makes the drawing helpers fall back to a plain box, skip the image or return -1.
   */
  static Image[] images;

  // Offscreen buffer
  static Graphics bufferGraphics = null;
  /**
   * Its size is the canvas plus 64 by 32 pixels, and its Graphics is translated by (32, 16), so
   * there is a 32 px margin left and right and 16 px above and below.
   */
  static Image bufferImage;
  static Graphics spareGraphics = null;

  // -------------------------------------------------------------------------
  //  Frame timing and rendering flags
  // -------------------------------------------------------------------------

  static byte frameFlip = 0;              // 0 or 1 alternating each frame
  /**
   * Read by run() before each repaint() and copied in paint() as doRepaint, which gates every
   * screen's draw block.
   */
  private static boolean repaintEnabled = true;
  /**
   * When false, playMusicIfNew and playMusicNow do nothing. The sound prompt on screen 0 sets it,
   * and menus 1 and 9 toggle it.
   */
  private static boolean soundEnabled = true;

  // -------------------------------------------------------------------------
  //  Audio
  // -------------------------------------------------------------------------

  private static Player player;           // active midi player
  /**
   * Compared with the requested track: a different id closes the old player and loads a new one,
   * while the same id reuses the loaded player.
   */
  private static byte currentMusicId = -1; // id of currently loaded music track

  // -------------------------------------------------------------------------
  //  Dirty flags
  // -------------------------------------------------------------------------

  static boolean redrawPending = true;    // screen needs repaint
  /**
   * This flag and the two below are checked after the screen switch at the end of every paint(),
   * which draws the matching image and clears the flag.
   */
  static boolean uiDirty = false;         // banner image 16 needs redraw
  static boolean overlayDirty = false;    // corner icon needs redraw
  private static boolean hudDirty = false; // banner image 18 needs redraw

  // -------------------------------------------------------------------------
  //  Screen navigation
  // -------------------------------------------------------------------------

  private static byte screenStep = 0;           // sub-step within current screen
  /**
   * Reset to 0 by changeScreen and popScreen. Screen 13 reuses it as the chapter whose title the
   * loading panel shows, with -1 meaning no title.
   */
  private static byte selectedIndex = 0;        // cursor row in menus
  /**
   * Ranges from 0 to 2 on the text screens and is passed to drawWrappedText as firstLine, the
   * number of wrapped lines skipped before drawing starts.
   */
  static byte scrollOffset = 0;           // vertical scroll (text screens)

  // -------------------------------------------------------------------------
  //  Canvas / buffer geometry
  // -------------------------------------------------------------------------

  public static Point2D bufferSize;       // (screenWidth+64, screenHeight+32)

  /**
   * Both stay at -1 until run() first reads the canvas size. drawLoadingBar draws nothing while
   * either is -1.
   */
  static short screenWidth = -1;          // physical device pixel width
  static short screenHeight = -1;         // physical device pixel height
  /**
   * Clamped to 0 when the canvas is narrower or shorter than the game area. paint() then makes up
   * for this with a negative translate instead.
   */
  static short originX;                   // x offset for centering 176-wide game area
  static short originY;                   // y offset for centering 204-tall game area
  private static boolean pendingJump = false;
  /**
   * Whole frame time in ms, including the padding sleep, so it is normally at least 80. Timers
   * such as keyHoldTime and the mini-game highlight count down by it.
   */
  static short frameMillis;               // delta time of last frame in ms

  // -------------------------------------------------------------------------
  //  Game world objects
  // -------------------------------------------------------------------------

  static byte worldId;   // which world (map file)
  static byte levelId;   // which level within the world

  /**
   * Set to null by releaseWorld and rebuilt in screen 13's step 2. Screens 14 and 19 read it
   * without a null check, so they must only run after a level load.
   */
  static cWorld world = null;             // live world instance (tiles, hero, objects)
  /**
   * Created once in screen 0's step 5. Its mode -1 means no dialog is shown.
   */
  private static cDialog dialog = null;
  /**
   * Created once in screen 0's step 5. Its state -1 means idle and 2 means running, as screens 9
   * and 14 read it.
   */
  static cSubGame subGame = null;
  // -------------------------------------------------------------------------
  //  Text string table  (/res/tm.bin)
  // -------------------------------------------------------------------------

  private static short tableCount;        // number of strings in the table
  /**
   * Absolute byte offsets of each block in /res/tm.bin, with the header already added. Entry i
   * ends where entry i + 1 begins.
   */
  private static short[] tableOffsets;
  /**
   * Strings of the current screen, replaced by each changeScreen or popScreen. Paged screens treat
   * entry 0 as the title and entries 1 to length - 2 as pages.
   */
  private static String[] textTable; // split strings loaded from file
  /**
   * Small plain system font, created lazily by whichever helper first needs it. fontHeight caches
   * its height.
   */
  static Font font;
  static byte fontHeight = -1;
  /**
   * Screen 18 sets it when platformRequest asks the application to exit, and the draw block then
   * shows the message panel instead of the link text.
   */
  private static boolean linkOpened;
  private static byte defaultMusic = 1;
  private static byte defaultVolume = 1;
  /**
   * First legend row shown by drawItemList, moved a page at a time on screen 20.
   */
  private static byte listScroll = 0;
  /**
   * Pixels per map cell on screen 19. Keys '3' and '9' change it between 10 and 16.
   */
  private static int zoomScale = 16;
  /**
   * Toggled by '#' (code 35) on screen 14 while no dialog, mini-game or world menu is active.
   */
  static boolean gridVisible = true;
  private static int panDelta = 0;
  /**
   * Highest chapter reached. It only rises, in screen 13, and is saved there and on screen 0, and
   * it caps the cursor on chapter selection.
   */
  private static byte unlockedLevel = 0;
  /**
   * Milliseconds since the last letter key press, grown by commitPendingChar each frame. After 800
   * ms the pending letter is committed.
   */
  private static short keyHoldTime = 0;
  /**
   * Lowercase ASCII letter being cycled by repeated presses of one digit key, or -1 when none is
   * pending.
   */
  static byte pendingChar = -1;
  /**
   * -1 draws white text with the optional black outline. Any other value is used as the colour
   * with no outline, as the dialog text does with 0.
   */
  static int textColor = -1;
  private static boolean pausedFlag = false;
  /**
   * Cumulative end offsets of each image inside /res/im.bin, measured from the end of the header.
   */
  private static int[] imageOffsets;
  private static short imageCount;
  /**
   * Set once the key sequence on screen 6 completes. Nothing in this class clears it, so it lasts
   * for the session.
   */
  private static boolean cheatArmed = false;
  /**
   * Digit keys of the sequence on screen 6 entered so far, or null when no sequence is in
   * progress.
   */
  private static Vector cheatKeys = null;
  /**
   * The cached banner and icon positions in the game area stay at -1 until the first draw measures
   * the image.
   */
  private static short topBarY = -1;
  private static short topBarX = -1;
  private static short bottomBarY = -1;
  private static short bottomBarX = -1;
  static short iconY = -1;
  static short iconX = -1;
  /**
   * 1 while a track plays. playerUpdate sets it back to 0, and playMusicIfNew starts a track only
   * while it is 0.
   */
  private static byte musicPlaying = 0;
  /**
   * Cumulative end offsets of the animations inside /res/an.bin. loadAnimationIndex reads them
   * once.
   */
  private static int[] animationOffsets;
  private static byte animationCount;
  /**
   * The four arrays below are indexed by animation type. Screen 13 allocates 69 slots, and
   * loadAnimation fills a slot on first use.
   */
  static byte[][] animationFrameCounts;
  static short[][][] animationModules;
  static short[][][][][] animationFrames;
  static short[][][] animationDurations;
  /**
   * Cumulative end offsets of each world in /res/worlds.bin, used in screen 13's step 8 to seek to
   * the chosen world.
   */
  static int[] worldOffsets;
  static byte worldCount;
  /**
   * Holds the big-endian ints that follow the count in /res/missions.bin, one per mission.
   */
  static int[] missionData;        // filled by loadMissionIndex()
  static byte missionCount;
  /**
   * loadProgress is the filled bar width in pixels and loadStep is the pixels added per draw.
   * resetScreenState sets loadStep and loadTarget to -1, so the next drawLoadingBar restarts the
   * bar.
   */
  private static short loadProgress = 0;
  private static short loadStep = -1;
  private static short loadTarget = -1;
  private static boolean repaintDummy = false;

  /**
   * Seeds the generator from the current time, starts on screen 0 with an empty history and
   * registers this canvas as the instance. Any exception is swallowed.
   */
  public cGame(Idhun idhun) {
    try {
      Calendar calendar = Calendar.getInstance();
      random = new Random(calendar.getTime().hashCode());
      midlet = idhun;
      screenState = 0;
      // init screen history
      screenHistory = new byte[4];
      for (int i = 0; i < 4; i++) {
        screenHistory[i] = -1;
      }

      instance = this; // registered as the music player listener
    } catch (Exception ex) {
    }
  }

  public void run() {
    // Geometry and the offscreen buffer are set up only on the first run, while both sizes are
    // still -1.
    if (screenWidth == -1 && screenHeight == -1) {
      keyQueue = new int[4];
      keyQueueCount = -1;
      screenWidth = (short) getWidth();
      screenHeight = (short) getHeight();
      // Centres the 176 by 204 game area on the canvas. For example, a 240 by 320 screen gives
      // originX 32 and originY 58.
      originX = (short) ((screenWidth - 176) / 2);
      originY = (short) ((screenHeight - 204) / 2);
      if (originX < 0) {
        originX = 0;
      }
      if (originY < 0) {
        originY = 0;
      }

      // The 64 by 32 margin together with the (32, 16) translate leaves equal space on every side
      // of the drawable area.
      bufferSize = new Point2D(screenWidth + 64, screenHeight + 32);
      bufferImage = Image.createImage(bufferSize.x, bufferSize.y);
      bufferGraphics = bufferImage.getGraphics();
      bufferGraphics.translate(32, 16);
    }

    // start main loop
    while (screenState != -1) {
      long lastTime = System.currentTimeMillis();
      if (repaintEnabled) {
        // repaint() only queues a paint. All input handling and game logic for the frame run
        // inside paint(), so this loop sets only the pace.
        repaint();
      }

      // flip frame (0/1)
      if (++frameFlip > 1) {
        frameFlip = 0;
      }

      // pad frames shorter than 80 ms
      long now = System.currentTimeMillis();
      long elapsed = now - lastTime;
      // Pads each frame to at least 80 ms. For example, 30 ms of work sleeps 50 ms and records 80,
      // and 95 ms of work sleeps 0 and records 95.
      if (elapsed < 80) {
        elapsed = 80 - elapsed;
      } else {
        elapsed = 0;
      }
      try { Thread.sleep(elapsed); } catch (Exception ex) { }
      frameMillis = (short) (elapsed + now - lastTime);
    }

    // shutdown
    try {
      // The loop ends once a screen sets screenState to -1, as the exit screen 8 does.
      midlet.destroyApp(false);
    } catch (Exception ex2) { }
  }

  /**
   * Clearing the sign bit turns any int into a value from 0 to Integer.MAX_VALUE, and % n then
   * gives 0 to n - 1. n must be positive, since n == 0 throws ArithmeticException.
   */
  static int randomBelow(int n) {
    int val = random.nextInt();
    val = (val << 1) >>> 1; // make non-negative
    return val % n;
  }

  /**
   * Reads record 1 of the store as decimal text into unlockedLevel. If the record is missing or
   * not a number, unlockedLevel keeps its current value.
   */
  private static void loadSavedProgress() {
    try {
      openRecordStore();
      try {
        byte[] recordBuffer = new byte[400];
        int bytesRead = recordStore.getRecord(1, recordBuffer, 0);
        String record = new String(recordBuffer, 0, bytesRead);
        // The parsed int is cast to byte, so only values up to 127 survive unchanged.
        unlockedLevel = (byte) Integer.parseInt(record);
      } catch (Exception ex) {
        // ignore
      }
      closeRecordStore();
    } catch (Exception ex2) {}
  }

  private static void openRecordStore() {
    try {
      // The second argument creates the store if it does not exist. Any failure leaves recordStore
      // as it was.
      recordStore = RecordStore.openRecordStore("Idhunb", true);
    } catch (Exception ex) {}
  }

  private static void closeRecordStore() {
    try {
      recordStore.closeRecordStore();
    } catch (Exception ex) {}
  }

  // 0: recreate the store, 1: write the unlocked level, other: close
  private static void saveProgressStep(int op) throws RecordStoreException {
    // A save is three calls in order. Op 0 deletes and recreates the store, so the record that op
    // 1 adds next is record 1, the one loadSavedProgress reads. Any other op closes the store,
    // which includes the 3 to 6 used while screen 0 starts up.
    switch (op) {
      case 0:
        try {
          if (RecordStore.listRecordStores() != null) {
            // Deleting first keeps the store at one record, so repeated saves do not pile up
            // records.
            RecordStore.deleteRecordStore("Idhunb");
          }
        } catch (Exception ex) {}
        openRecordStore();
        break;
      case 1:
        // The level is saved as decimal text. For example, unlockedLevel 5 becomes the single byte
        // of "5".
        byte[] bytes = ("" + unlockedLevel).getBytes();
        recordStore.addRecord(bytes, 0, bytes.length);
        break;
      default:
        closeRecordStore();
        break;
    }
  }

  /**
   * Commits the pending letter when it belongs to a different key group than [low, high]. So
   * pressing a new digit key finishes the letter of the previous key at once instead of waiting
   * 800 ms. The letter is appended and the whole buffer is uppercased.
   */
  private static String commitCharInRange(String buffer, int low, int high) {
    // Once keyHoldTime exceeds 800, commitPendingChar has already handled the pending letter, so
    // only a press within the window takes this path.
    if (keyHoldTime <= 800 && pendingChar != -1
        && (pendingChar < low || pendingChar > high)) {
      buffer = buffer + "" + (char) pendingChar;
      buffer = buffer.toUpperCase();
      pendingChar = -1;
    }
    return buffer;
  }

  /**
   * Called once per frame during text entry. It adds the frame time, and once 800 ms have passed
   * since the last letter key it appends the pending letter in uppercase and clears it. uiDirty is
   * set on every call, so the bottom banner is redrawn each frame.
   */
  public static String commitPendingChar(String buffer) {
    keyHoldTime += frameMillis;
    if (keyHoldTime > 800 && pendingChar != -1) {
      keyHoldTime = 0;
      buffer = buffer + "" + (char) pendingChar;
      buffer = buffer.toUpperCase();
      pendingChar = -1;
      redrawPending = true;
    }
    uiDirty = true;
    return buffer;
  }

  /**
   * Multi-tap entry of up to 15 letters. Digit keys '2' to '9' (codes 50 to 57) cycle through
   * their lowercase ASCII letters, and four-letter groups sit on '7' and '9'. Code -7 deletes the
   * last letter, but only when no letter was pressed in the last 800 ms.
   */
  public static String handleCharKey(int keyNum, String buffer) {
    switch (keyNum) {
      case -7:
        if (keyHoldTime > 800 && buffer.length() > 0) {
          buffer = buffer.substring(0, buffer.length() - 1);
          redrawPending = true;
          uiDirty = true;
          // Once the buffer becomes empty, the corner icon is redrawn as well.
          if (buffer.length() <= 0) {
            overlayDirty = true;
          }
        }
        break;
      // For example, pressing '2' three times quickly sets pendingChar to 97, then 98, then 99. A
      // fourth press wraps it back to 97. Pressing '3' next commits 'C' and starts at 100.
      case 50:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 97, 99);
          // Each press restarts the 800 ms window that commitPendingChar counts down.
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 97;
          } else if (++pendingChar > 99) {
            pendingChar = 97;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 51:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 100, 102);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 100;
          } else if (++pendingChar > 102) {
            pendingChar = 100;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 52:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 103, 105);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 103;
          } else if (++pendingChar > 105) {
            pendingChar = 103;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 53:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 106, 108);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 106;
          } else if (++pendingChar > 108) {
            pendingChar = 106;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 54:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 109, 111);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 109;
          } else if (++pendingChar > 111) {
            pendingChar = 109;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 55:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 112, 115);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 112;
          } else if (++pendingChar > 115) {
            pendingChar = 112;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 56:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 116, 118);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 116;
          } else if (++pendingChar > 118) {
            pendingChar = 116;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      case 57:
        if (buffer.length() < 15) {
          buffer = commitCharInRange(buffer, 119, 122);
          keyHoldTime = 0;
          if (pendingChar == -1) {
            pendingChar = 119;
          } else if (++pendingChar > 122) {
            pendingChar = 119;
          }
        }
        redrawPending = true;
        uiDirty = true;
        break;
      default:
        break;
    }
    return buffer;
  }

  /**
   * Removes and returns the oldest queued key, or -10000 when the queue is empty. Slots 1 to 3
   * move down one place, and slot 3 keeps its old value, which is never read because keyQueueCount
   * marks the end.
   */
  public static int pollKey() {
    if (keyQueueCount < 0) {
      return -10000; // no key available
    }
    int keycode = keyQueue[0];
    // the later presses move up one slot
    System.arraycopy(keyQueue, 1, keyQueue, 0, 3);
    keyQueueCount--;
    return keycode;
  }

  public static void clearKeyQueue() {
    for (int i = 0; i < 4; i++) {
      keyQueue[i] = -10000;
    }
    // -10000 is the "no key" sentinel used throughout. Screens that act on a held key compare
    // lastKeyCode against it.
    lastKeyCode = -10000; //unknown key
    keyQueueCount = -1;
  }

  // Maps a game action to the matching numeric key code.
  private static int mapGameAction(int keyIn) {
    // Direction and fire actions are turned into -10000 while the world menu is open, so such key
    // presses are queued as "no key".
    if (world != null && world.menuOpen) {
      // block directional actions while the menu is open
      switch (keyIn) {
        case 1:
        case 2:
        case 5:
        case 6:
        case 8:
          return -10000;
        default:
          break;
      }
    }
    // Uses the standard Canvas game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) and maps them
    // to the digit codes '2', '4', '6', '8' and '5' that the screens test for. Any other action
    // becomes -10000.
    switch (keyIn) {
      case 1:  return 50;
      case 2:  return 52;
      case 5:  return 54;
      case 6:  return 56;
      case 8:  return 53;
      default: return -10000;
    }
  }

  /**
   * Only codes below 35 are remapped. Digit keys (48 to 57), '#' (35) and '*' (42) pass through
   * unchanged.
   */
  public void keyPressed(int keyCode) {
    try {
      if (keyCode < 35) {
        switch (keyCode) {
          case -22:
          case 22:
            // On codes ±22 and ±21, a key without a game action is treated as -7 or -6
            // respectively. Otherwise its game action is mapped as usual.
            if (getGameAction(keyCode) == 0) {
              keyCode = -7;
              break;
            }
            keyCode = mapGameAction(getGameAction(keyCode));
            break;

          case -21:
          case 21:
            if (getGameAction(keyCode) == 0) {
              keyCode = -6;
              break;
            }
            keyCode = mapGameAction(getGameAction(keyCode));
            break;

          case -7:
          case -6:
            keyCode = mapGameAction(getGameAction(keyCode));
            break;

          case -4:
            // fire on this key acts as the left soft key
            if (getGameAction(keyCode) == Canvas.FIRE) {
              keyCode = -7;
              break;
            }
            keyCode = mapGameAction(getGameAction(keyCode));
            break;

          case -1:
            // fire on this key acts as the right soft key
            if (getGameAction(keyCode) == Canvas.FIRE) {
              keyCode = -6;
              break;
            }
            keyCode = mapGameAction(getGameAction(keyCode));
            break;

          default:
            keyCode = mapGameAction(getGameAction(keyCode));
            break;
        }
      }

      // lastKeyCode follows the most recent press even when the queue is full. keyReleased clears
      // it, so it reflects a key that is still held.
      lastKeyCode = keyCode;

      // Append to the small key queue if there's room
      if (keyQueueCount < 3) {
        keyQueueCount++;
        keyQueue[keyQueueCount] = keyCode;
      }

    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Clearing the held key stops the held-key behaviour of the map pan, the dialog scroll repeat
   * and the in-game '*' and '#' checks.
   */
  public void keyReleased(int keyCode) {
    lastKeyCode = -10000;
  }

  /**
   * The header of /res/tm.bin is an int32 count followed by that many int32 offsets, each relative
   * to the end of the header. The count * 4 + 4 bytes of header are added here, so each offset
   * becomes an absolute skip distance.
   */
  private static void loadTextTableIndex() throws IOException {
    InputStream in;
    tableOffsets = new short[tableCount = (short) readInt32(
        in = "/res/tm.bin".getClass().getResourceAsStream("/res/tm.bin"))];

    for (int i = 0; i < tableCount; i++) {
      // Offsets are stored as short, so the text data must end within 32767 bytes of the start of
      // the file.
      tableOffsets[i] = (short) (readInt32(in) + (tableCount << 2) + 4);
    }

    in.close();
  }

  /**
   * Reads block index, from its own offset up to the next one, as UTF-8. The next offset is needed
   * as the end, so index must be at most tableCount - 2. Screens call it with their own screen
   * number.
   */
  private static String readTextBlock(int index) throws IOException {
    InputStream in = "/res/tm.bin".getClass().getResourceAsStream(
        "/res/tm.bin");
    in.skip(tableOffsets[index]);
    byte[] data = new byte[tableOffsets[index + 1] - tableOffsets[index]];
    in.read(data);
    in.close();
    return new String(data, "UTF-8");
  }

  /**
   * Splits raw at every '$'. Each piece must end with '$'. For example, "Title$Page 1$Page 2$"
   * gives three entries. A tail without '$' makes indexOf return -1, the substring throws, "ERROR
   * TXT" is printed, and only the pieces before the tail are kept.
   */
  private static void splitTextTable(String raw) {
    Vector vector = new Vector();

    try {
      while (!raw.equals("")) {
        vector.addElement(new String(raw.substring(0, raw.indexOf("$"))));
        raw = raw.substring(raw.indexOf("$") + "$".length(), raw.length());
      }
    } catch (Exception ex) {
      System.out.println("ERROR TXT");
    }

    try {
      // The old table is dropped before the new one is built. With no pieces at all, textTable
      // stays null, and getText then returns "" for section 5.
      textTable = null;
      System.gc();
    } catch (Exception ex2) {
      ex2.printStackTrace();
    }
    if (vector.size() > 0) {
      textTable = new String[(short) vector.size()];
      for (int i = 0; i < (short) vector.size(); i++) {
        textTable[i] = new String((String) vector.elementAt(i));
      }
    }
  }

  /**
   * Sections 0, 1 and 2 are fixed UTF-8 arrays indexed by fixedIndex. Section 5 is the current
   * screen's table indexed by 'index'. Any other section, or any failing lookup, yields "".
   */
  static String getText(int section, int fixedIndex, int index) {
    String text = "";
    try {
      if (section == 0) {
        text = new String(Texts.textBlobA[fixedIndex], "UTF-8");
      } else if (section == 1) {
        text = new String(Texts.textBlobB[fixedIndex], "UTF-8");
      } else if (section == 2) {
        text = new String(Texts.textBlobC[fixedIndex], "UTF-8");
      } else if (section == 5) {
        if (textTable != null) {
          text = textTable[index];
        }
      }
    } catch (Exception ex) {}
    return text;
  }

  /**
   * Big-endian signed 16-bit read. For example, bytes 0xFF 0xFE give 0xFFFE, and the short cast
   * makes it -2.
   */
  static int readShort(InputStream is) {
    try {
      int out = 0;
      out |= is.read() << 8;

      return (short) (out | is.read());
    } catch (Throwable t) {
      // rethrow passes an IOException on unchanged, although this method declares no checked
      // exception.
      throw rethrow(t);
    }
  }

  /**
   * Big-endian 32-bit read of four bytes. For example, 00 00 01 2C gives 300.
   */
  static int readInt32(InputStream is) {
    try {
      int out = 0;
      out |= is.read() << 24;
      out |= is.read() << 16;
      out |= is.read() << 8;
      out |= is.read();
      return out;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Maps a character to its position in the bitmap font strip. A to Z follow from 0, with Ñ placed
   * at 14, so letters after N move up one place. For example, 'B' gives 1 and 'O' gives 15. Listed
   * punctuation and digits have fixed slots from 27 to 51.
   */
  private static int glyphIndex(char c, byte fontId) {
    int index = 0;
    switch (c) {
      case '!':
        index = 47;
        break;
      case '"':
        index = 49;
        break;
      case '\'':
        index = 48;
        break;
      case '(':
        index = 50;
        break;
      case ')':
        index = 51;
        break;
      case ',':
        index = 29;
        break;
      case '-':
        index = 43;
        break;
      case '.':
        index = 31;
        break;
      case '0':
        index = 42;
        break;
      case '1':
        index = 33;
        break;
      case '2':
        index = 34;
        break;
      case '3':
        index = 35;
        break;
      case '4':
        index = 36;
        break;
      case '5':
        index = 37;
        break;
      case '6':
        index = 38;
        break;
      case '7':
        index = 39;
        break;
      case '8':
        index = 40;
        break;
      case '9':
        index = 41;
        break;
      case ':':
        index = 32;
        break;
      case ';':
        index = 30;
        break;
      case '<':
        index = 27;
        break;
      case '>':
        index = 28;
        break;
      case '?':
        index = 45;
        break;
      case '\u00a1':
        index = 46;
        break;
      case '\u00bf':
        index = 44;
        break;
      case '\u00d1':
        index = 14;
        break;
      default:
        // Uppercase letters only: a lowercase letter lands on an index of 33 or above, among the
        // punctuation slots, or past the end of the width table.
        index = c - 65; // 'A'
        if (index > 13) {
          index++;
        }
        break;
    }

    return index;
  }

  /**
   * Width in pixels of one character in fonts 7, 8 or 9, with a fixed width for the space. An
   * index outside the width table is caught and gives 0. Any other font id uses the system font,
   * and if font is still null the exception also gives 0.
   */
  private static int glyphWidth(char c, byte fontId) {
    switch (fontId) {
      case 7:
        if (c == ' ') {
          return 5;
        }
        try {
          return Define.glyphWidthsFont7[glyphIndex(c, fontId)];
        } catch (Exception e) {
        }
        break;

      case 8:
        if (c == ' ') {
          return 4;
        }
        try {
          return Define.glyphWidthsFont8[glyphIndex(c, fontId)];
        } catch (Exception e) {
        }
        break;

      case 9:
        if (c == ' ') {
          return 3;
        }
        try {
          return Define.glyphWidthsFont9[glyphIndex(c, fontId)];
        } catch (Exception e) {
        }
        break;
      default:
        try {
          return font.charWidth(c);
        } catch (Exception e) {
        }
        break;
    }
    return 0;
  }

  /**
   * Sums glyph widths. Font id -1 uses the system font, creating it first if needed, and any other
   * id goes through glyphWidth.
   */
  private static int measureText(String text, byte fontId) {
    int width = 0;
    int len = text.length();

    if (fontId != -1) {
      for (int i = 0; i < len; i++) {
        width += glyphWidth(text.charAt(i), fontId);
      }
      return width;
    } else {
      // system font path
      if (font == null) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = (byte) font.getHeight();
      }
      for (int i = 0; i < len; i++) {
        width += font.charWidth(text.charAt(i));
      }
      return width;
    }
  }

  /**
   * Always measures with the small system font, creating it and caching its height on first use.
   */
  private static int measureTextDefault(String text, int reserved) {
    int width = 0;
    int len = text.length();

    if (font == null) {
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = (byte) font.getHeight();
    }
    for (int i = 0; i < len; i++) {
      width += font.charWidth(text.charAt(i));
    }
    return width;
  }

  /**
   * Maps each of the bitmap font ids 7, 8 and 9 to -1. So callers passing them to drawTextRun,
   * drawWrappedText or drawLabeledPanel get the system font path and the system line height.
   */
  private static byte normalizeFontId(byte fontId) {
    switch (fontId) {
      case 7:
        fontId = -1;
        break;
      case 8:
        fontId = -1;
        break;
      case 9:
        fontId = -1;
        break;
      default:
        break;
    }
    return fontId;
  }

  /**
   * Line height in pixels: the cached system font height for -1, fixed heights for 7 (15), 8 (10)
   * and 9 (11), and 0 for any other id.
   */
  private static byte fontLineHeight(byte fontId) {
    byte height = 0;
    switch (fontId) {
      case -1:
        // default font
        if (font == null) {
          font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        if (fontHeight == -1) {
          fontHeight = (byte) font.getHeight();
        }
        height = fontHeight;
        break;
      case 7:
        height = 15;
        break;
      case 8:
        height = 10;
        break;
      case 9:
        height = 11;
        break;
      default:
        height = 0;
        break;
    }

    return height;
  }

  /**
   * Draws one line in the small system font, in game-area coordinates. Align 1 centres on x and 2
   * right-aligns on x. The result is clipped to the 176 by 204 area, and the left edge is returned
   * in game coordinates. For example, a 40 px string at x 88 with align 1 starts at 68.
   */
  private static int drawTextLine(Graphics g, String text, int x, int y,
      int align, Point2D clipMin, Point2D clipMax, int highlight) {
    int width = measureTextDefault(text, 0);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    switch (align) {
      case 1:
        x -= width >> 1;
        break;
      case 2:
        x -= width;
        break;
      default:
        break;
    }

    int drawX = x + originX;
    int drawY = y + originY;

    g.setClip(originX, originY, 176, 204);

    // The four copies shifted by one pixel in black form the outline under the main text.
    if (Define.outlineText && textColor == -1) {
      g.setColor(0x000000);
      g.drawString(text, drawX - 1, drawY, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, drawX + 1, drawY, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, drawX, drawY - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, drawX, drawY + 1, Graphics.TOP | Graphics.LEFT);
    }

    // textColor -1 means white, the colour that the black outline above is drawn around.
    if (textColor != -1) {
      g.setColor(textColor);
    } else {
      g.setColor(0xffffff);
    }

    g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    return drawX - originX;
  }

  /**
   * Draws a text run with either the system font (id -1 after normalising) or a bitmap strip
   * stored at images[fontId]. Align 1 centres, 2 right-aligns, and 0 or -1 left-aligns, all in
   * game coordinates. Aligns 4 and 5 centre or right-align and then switch to 3, which draws at
   * raw canvas coordinates without adding the origin or changing the clip. A highlightColor other
   * than -1 fills a box behind the text.
   */
  static int drawTextRun(Graphics g, String text, int x, int y,
      byte fontId, int align, Point2D clipMin, Point2D clipMax, int highlightColor) {
    int drawCursorX = 0;
    int textPixelWidth = 0;
    byte fid = normalizeFontId(fontId);

    // system font path
    if (fid == -1) {
      textPixelWidth = measureTextDefault(text, 0);
      g.setFont(font);
      if (fontHeight == -1) {
        if (font == null) {
          font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        fontHeight = (byte) font.getHeight();
      }

      switch (align) {
        case 1:
          x -= textPixelWidth >> 1;
          break;
        case 2:
          x -= textPixelWidth;
          break;
        case 4:
          x -= textPixelWidth >> 1;
          align = 3;
          break;
        case 5:
          x -= textPixelWidth;
          align = 3;
          break;
        default:
          break;
      }

      int drawX = x;
      int drawY = y;

      // Only game-coordinate runs are shifted by the origin and clipped. The clip is the caller's
      // bounds, made relative to the origin, or else the whole game area.
      if (align != 3) {
        drawX += originX;
        drawY += originY;
        if (clipMin != null && clipMax != null) {
          g.setClip(originX + clipMin.x, originY + clipMin.y, clipMax.x - clipMin.x, clipMax.y - clipMin.y);
        } else {
          g.setClip(originX, originY, 176, 204);
        }
      }

      if (highlightColor != -1) {
        g.setColor(highlightColor);
        // With outlining on, the highlight box grows by 1 px on each side so that it also covers
        // the black outline copies.
        if (Define.outlineText) {
          g.fillRect(drawX - 1, drawY - 1, textPixelWidth + 2, fontHeight + 2);
        } else {
          g.fillRect(drawX, drawY, textPixelWidth, fontHeight);
        }
      }

      if (Define.outlineText && textColor == -1) {
        g.setColor(0x000000);
        g.drawString(text, drawX - 1, drawY, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, drawX + 1, drawY, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, drawX, drawY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, drawX, drawY + 1, Graphics.TOP | Graphics.LEFT);
      }

      if (textColor != -1) {
        g.setColor(textColor);
      } else {
        g.setColor(0xffffff);
      }

      g.drawString(text, drawX, drawY, Graphics.TOP | Graphics.LEFT);
      // Returns the left edge relative to the origin. For align 3 this is the raw x minus originX.
      return drawX - originX;
    }

    // sprite-based font
    textPixelWidth = measureText(text, fid);

    switch (align) {
      case 1:
        x -= textPixelWidth >> 1;
        break;
      case 2:
        x -= textPixelWidth;
        break;
      case 4:
        x -= textPixelWidth >> 1;
        align = 3;
        break;
      case 5:
        x -= textPixelWidth;
        align = 3;
        break;
      default:
        break;
    }

    if (highlightColor != -1) {
      g.setClip(originX, originY, 176, 204);
      g.setColor(highlightColor);
      g.fillRect(x + originX, y + originY, textPixelWidth, fontLineHeight(fid));
    }

    int charCount = text.length();

    for (int i = 0; i < charCount; i++) {
      char ch = text.charAt(i);
      int charW = glyphWidth(ch, fid);

      if (ch != ' ') {
        // horizontal offset of the glyph inside the font sheet
        int sheetOffset = 0;
        int glyph = glyphIndex(ch, fid);
        switch (fid) {
          case 7:
            for (int k = 0; k < glyph; k++) {
              sheetOffset += Define.glyphWidthsFont7[k];
            }
            break;
          case 8:
            for (int k = 0; k < glyph; k++) {
              sheetOffset += Define.glyphWidthsFont8[k];
            }
            break;
          case 9:
            for (int k = 0; k < glyph; k++) {
              sheetOffset += Define.glyphWidthsFont9[k];
            }
            break;
          default:
            break;
        }

        int glyphX = x + drawCursorX;
        int glyphY = y;
        // The cell height defaults to the full game height, and fonts 7, 8 and 9 replace it with
        // their line heights.
        int glyphH = 204;
        Point2D clamp = null;
        Point2D clamp2 = null;
        if (align != 3) {
          glyphX += originX;
          glyphY += originY;
        }
        if (clipMin != null) {
          clamp = new Point2D(clipMin.x + originX, clipMin.y + originY);
        }
        if (clipMax != null) {
          clamp2 = new Point2D(clipMax.x + originX, clipMax.y + originY);
        }
        short cellW0 = (short) charW;
        switch (fid) {
          case 7:
            glyphH = 15;
            break;
          case 8:
            glyphH = 10;
            break;
          case 9:
            glyphH = 11;
            break;
          default:
            break;
        }
        short sx = (short) glyphX;
        short cellW = cellW0;
        short sy = (short) glyphY;
        short cellH = (short) glyphH;
        // The cell clip is trimmed first to the game area and then to the caller's bounds. Align 3
        // skips both, so raw-coordinate text is not limited to the game area.
        if (align != 3) {
          if (glyphX < originX) {
            sx = originX;
            cellW = (short) (cellW0 - (originX - glyphX));
          }
          if (glyphY < originY) {
            sy = originY;
            cellH = (short) (glyphH - (originY - glyphY));
          }
          if (sx + cellW > 176 + originX) {
            cellW = (short) (176 + originX - sx);
          }
          if (sy + cellH > 204 + originY) {
            cellH = (short) (204 + originY - sy);
          }
          if (clipMin != null) {
            if (sx < clamp.x) {
              sx = clamp.x;
              cellW = (short) (charW - (clamp.x - glyphX));
            }
            if (sy < clamp.y) {
              sy = clamp.y;
              cellH = (short) (glyphH - (clamp.y - glyphY));
            }
          }
          if (clipMax != null) {
            if (sx + cellW > clamp2.x) {
              cellW = (short) (clamp2.x - sx);
            }
            if (sy + cellH > clamp2.y) {
              cellH = (short) (clamp2.y - sy);
            }
          }
        }
        g.setClip(sx, sy, cellW, cellH);
        // Drawing the strip at glyphX - sheetOffset lines the chosen glyph up with the clip, so
        // only that glyph shows.
        g.drawImage(images[fid], glyphX - sheetOffset, glyphY, 0);
      }

      // Spaces draw nothing but still move the cursor by their width.
      drawCursorX += charW;
    }

    // Unlike the system font path, this returns the aligned left edge x without removing the
    // origin.
    return x;
  }

  /**
   * Word-wraps text into lines no wider than boxWidth - 4 and returns the y just below the last
   * line, with lines spaced lineSpacing + 1 apart. With doDraw false it only walks the text. Lines
   * before firstLine are counted but not drawn and do not move y, which is how scrollOffset
   * scrolls by whole lines. A line is drawn only when its y lies within lineSpacing of yRange.
   * text must not be empty, because the first charAt would throw.
   */
  static short drawWrappedText(boolean doDraw, Graphics g, String text, int startX, int startY, int boxWidth, byte fontId,
      byte align, Point2D clipMin, Point2D clipMax, byte inClip, Point2D yRange, int firstLine) {
    int index = 0;
    String word = "";
    String prevWord = "";

    byte resolvedFont = normalizeFontId(fontId);
    byte lineSpacing = fontLineHeight(resolvedFont);

    int maxWidth = boxWidth - 4;

    // Centred alignment moves startX to the middle of the box. For example, the text screens pass
    // x 12 and width 153, so maxWidth is 149 and lines are centred on x 86.
    switch (align) {
      case 1:
      case 4:
        startX += maxWidth >> 1;
        break;
      default:
        break;
    }

    int widthUsed = 0;
    int linesPrinted = 0;

    // word holds the current line so far. prevWord holds that line up to the last completed word,
    // and widthUsed is the pixel width of word.
    while (true) {
      char current = text.charAt(index++);
      // The last character triggers a final flush, since no trailing space arrives to close the
      // line.
      if (index >= text.length()) {
        // last character: flush what is left
        if (widthUsed > maxWidth) {
          if (prevWord.length() > 0) {
            if (linesPrinted >= firstLine) {
              if (doDraw) {
                boolean visible = true;
                if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                  visible = false;
                }
                if (visible) {
                  drawTextRun(g, prevWord, startX, startY, resolvedFont, align, clipMin, clipMax, -1);
                }
              }
              word = word.substring(prevWord.length() + 1) + current + " ";
              startY += lineSpacing + 1;
            }
            if (doDraw) {
              boolean visible = true;
              if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                visible = false;
              }
              if (visible) {
                drawTextRun(g, word, startX, startY, resolvedFont, align, clipMin, clipMax, -1);
              }
            }
          } else {
            String temp = word + current;
            if (temp.lastIndexOf(' ') != -1) {
              if (linesPrinted >= firstLine) {
                if (doDraw) {
                  boolean visible = true;
                  if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                    visible = false;
                  }
                  if (visible) {
                    drawTextRun(g, temp.substring(0, temp.lastIndexOf(' ')), startX, startY, resolvedFont, align,
                        clipMin, clipMax, -1);
                  }
                }
                startY += lineSpacing + 1;
              }
              if (doDraw) {
                boolean visible = true;
                if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                  visible = false;
                }
                if (visible) {
                  drawTextRun(g, temp.substring(temp.lastIndexOf(' ') + 1, temp.length()), startX, startY,
                      resolvedFont, align, clipMin, clipMax, -1);
                }
              }
            } else if (doDraw) {
              boolean visible = true;
              if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                visible = false;
              }
              if (visible) {
                drawTextRun(g, temp, startX, startY, resolvedFont, align, clipMin, clipMax, -1);
              }
            }
          }
        } else {
          String lastWord = word + current;
          if (doDraw) {
            boolean visible = true;
            if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
              visible = false;
            }
            if (visible) {
              drawTextRun(g, lastWord, startX, startY, resolvedFont, align, clipMin, clipMax, -1);
            }
          }
        }
        // The returned y leaves room for the last drawn line, so callers can stack further text
        // below it.
        return (short) (startY + lineSpacing + 1);
      }

      // Letters only grow the line. Wrap decisions are made at spaces, so a line can be one word
      // too wide until its closing space is read.
      if (current != ' ') {
        word = word + current;
        widthUsed += glyphWidth(current, resolvedFont);
        continue;
      }

      // Three overflow cases. With a break point in prevWord, prevWord is drawn and the
      // overflowing word is carried to the next line. With no prevWord but a space in word (the
      // first word after a carry), the text before that space is drawn. With a single word wider
      // than the box, it is drawn whole and the line starts empty.
      if (widthUsed > maxWidth) {
        if (prevWord.length() > 0) {
          if (linesPrinted >= firstLine) {
            if (doDraw) {
              boolean visible = true;
              if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                visible = false;
              }
              if (visible) {
                linesPrinted++;
                drawTextRun(g, prevWord, startX, startY, resolvedFont, align, clipMin, clipMax, -1);
              }
            }
            startY += lineSpacing + 1;
          } else {
            linesPrinted++;
          }
          // The carried word keeps a trailing space, and its width is measured again so the next
          // line starts with the right count.
          word = word.substring(prevWord.length() + 1) + " ";
          widthUsed = measureText(word, resolvedFont);
          prevWord = "";
          continue;
        }
        if (word.lastIndexOf(' ') != -1) {
          if (linesPrinted >= firstLine) {
            if (doDraw) {
              boolean visible = true;
              if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
                visible = false;
              }
              if (visible) {
                linesPrinted++;
                drawTextRun(g, word.substring(0, word.lastIndexOf(' ')), startX, startY, resolvedFont, align,
                    clipMin, clipMax, -1);
              }
            }
            startY += lineSpacing + 1;
          } else {
            linesPrinted++;
          }
          word = word.substring(word.lastIndexOf(' ') + 1, word.length()) + " ";
          widthUsed = measureText(word, resolvedFont);
          prevWord = "";
          continue;
        }
        if (linesPrinted >= firstLine) {
          if (doDraw) {
            boolean visible = true;
            if (yRange != null && (yRange.x - lineSpacing > startY || yRange.y + lineSpacing < startY)) {
              visible = false;
            }
            if (visible) {
              linesPrinted++;
              drawTextRun(g, word, startX, startY, resolvedFont, align, clipMin, clipMax, -1);
            }
          }
          startY += lineSpacing + 1;
        } else {
          linesPrinted++;
        }
        word = "";
        widthUsed = 0;
        prevWord = "";
        continue;
      }

      // At a space that still fits, the current line becomes the new break point before the space
      // is added.
      prevWord = word;
      word = word + " ";
      widthUsed += glyphWidth(' ', resolvedFont);
    }
  }

  /**
   * Builds a big-endian int from four signed bytes, adding 256 to negative ones to make them
   * unsigned. For example, 0, 0, 1, (byte) 0x80 gives 0x180, which is 384.
   */
  private static int packInt32(int b0, int b1, int b2, int b3) {
    int out = 0;
    int u0 = b0 < 0 ? (b0 + 256) : b0;
    int u1 = b1 < 0 ? (b1 + 256) : b1;
    int u2 = b2 < 0 ? (b2 + 256) : b2;
    int u3 = b3 < 0 ? (b3 + 256) : b3;

    out |= u0 << 24;
    out |= u1 << 16;
    out |= u2 << 8;
    out |= u3;

    return out;
  }

  /**
   * Runs once. /res/im.bin starts with an int32 count and count int32 end offsets, each relative
   * to the end of this header. The images array has a fixed 169 slots, so the count must not
   * exceed 169.
   */
  private static void loadImageIndex() throws IOException {
    if (images == null) {
      images = new Image[169];

      for (int i = 0; i < 169; i++) {
        images[i] = null;
      }

      InputStream in;
      imageOffsets = new int[imageCount = (short) readInt32(
          in = "/res".getClass().getResourceAsStream("/res/im.bin"))];
      byte[] offsetData = new byte[4 * imageCount];
      in.read(offsetData);

      int pos = 0;
      for (int i = 0; i < imageCount; i++) {
        imageOffsets[i] = packInt32(offsetData[pos],
            offsetData[pos + 1], offsetData[pos + 2], offsetData[pos + 3]);
        images[i] = null;
        pos += 4;
      }

      in.close();
    }
  }

  /**
   * Reads one image from /res/im.bin on first request and does nothing if the slot is already
   * filled. The listed ids return at once, so their slots stay null unless filled elsewhere.
   * Callers then take their null branches: a plain box for 14 and 22, and no marker for 15.
   */
  static void loadImage(int index) {
    if (index == 7 || index == 8 || index == 9 || index == 6
        || index == 10 || index == 11 || index == 12
        || index == 13 || index == 14 || index == 15
        || index == 20 || index == 22 || index == 23
        || index == 24) {
      return;
    }
    if (images[index] == null) {
      try {
        InputStream in = "/res".getClass().getResourceAsStream(
            "/res/im.bin");
        byte[] data;

        // Entry i occupies the bytes from offsets[i - 1] to offsets[i] after the header, and entry
        // 0 starts right after it. For example, with offsets 100 and 250, image 1 is 150 bytes
        // read from header + 100.
        if (index == 0) {
          data = new byte[imageOffsets[index]];
          in.skip((imageCount << 2) + 4);
        } else {
          data = new byte[imageOffsets[index] - imageOffsets[index - 1]];
          in.skip((imageCount << 2) + 4 + imageOffsets[index - 1]);
        }

        in.read(data);
        images[index] = Image.createImage(data, 0, data.length);
        in.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Drops the image so the garbage collector can reclaim it. loadImage will read it again on the
   * next request.
   */
  static void freeImage(int index) {
    if (images[index] != null) {
      images[index] = null;
      System.gc();
    }
  }

  /**
   * Draws one cell of a sheet image at (x, y) in game coordinates. The image id picks the cell
   * size and whether frame selects a column, a row or both, and ids with no layout here draw the
   * whole image clipped to the game area. Returns the left edge used, relative to the origin, or
   * -1 when nothing was drawn. A frame of -1 on a row or column layout gives no shift, so the
   * first cell shows.
   */
  static short drawSpriteFrame(Graphics g, int imgId, int x,
      int y, int frame, Point2D clipMin, Point2D clipMax, int highlightColor) {
    int w = 176;
    int h = 204;
    Point2D clamp = null;
    Point2D clamp2 = null;
    short col = -1;
    short row = -1;

    int drawX = x + originX;
    int drawY = y + originY;

    if (images[imgId] == null && imgId != 14 && imgId != 22) {
      return -1;
    }

    if (clipMin != null) {
      clamp = new Point2D(clipMin.x + originX, clipMin.y + originY);
    }
    if (clipMax != null) {
      clamp2 = new Point2D(clipMax.x + originX, clipMax.y + originY);
    }

    switch (imgId) {
      case 6: // scroll arrows
        w = 25;
        h = 25;
        // Four cells per column. For example, frame 6 gives column 1 and row 2, so the 25 by 25
        // sheet is shifted by (-25, -50).
        col = (short) (frame >> 2);
        row = (short) (frame % 4);
        break;

      case 10:
      case 11:
        w = 131;
        h = 22;
        col = -1;
        row = (short) frame;
        break;

      case 12:
      case 13:
        w = 14;
        h = 14;
        col = (short) frame;
        row = -1;
        break;

      case 14: // panel, drawn as a plain box if missing
        if (images[imgId] == null) {
          g.setClip(drawX, drawY, drawX + 140, drawY + 172);
          g.setColor(0xCAB79A);
          g.fillRect(drawX, drawY, 140, 172);
          g.setColor(0x000000);
          g.drawRect(drawX, drawY, 140, 172);
          return -1;
        }
        break;

      // While the world menu is open, a black rectangle the size of the banner is painted first,
      // so nothing behind its transparent parts shows.
      case 16: // bottom banner
      case 40:
        if (world != null && world.menuOpen) {
          g.setClip(originX, originY, 176, 204);
          g.setColor(0x000000);
          g.fillRect(drawX, drawY, images[imgId].getWidth(), images[imgId].getHeight());
        }
        break;

      case 20:
        w = 23;
        h = 27;
        col = (short) (frame >> 2);
        row = (short) (frame % 4);
        break;

      case 22: // page, drawn as a plain box if missing
        if (images[imgId] == null) {
          g.setClip(drawX, drawY, drawX + 176, drawY + 208);
          g.setColor(0xCAB79A);
          g.fillRect(drawX, drawY, 176, 208);
          g.setColor(0x000000);
          g.drawRect(drawX, drawY, 176, 208);
          return -1;
        }
        break;

      case 23:
        w = 176;
        h = 21;
        col = -1;
        row = (short) frame;
        // For image 23, x is an offset from the centre: the image is placed so its middle sits at
        // x + 88.
        drawX += 88 - (images[imgId].getWidth() >> 1);
        break;

      case 24:
        w = 176;
        h = 20;
        col = -1;
        row = (short) frame;
        // Image 24 is centred only when the caller passes x 0, and any other x is used as the left
        // edge.
        if (drawX == originX) {
          drawX += 88 - (images[imgId].getWidth() >> 1);
        }
        break;

      case 27:
        w = 8;
        h = 8;
        col = -1;
        row = (short) frame;
        break;

      case 28:
        w = 30;
        h = 58;
        col = (short) frame;
        row = -1;
        break;

      case 30:
        w = 30;
        h = 58;
        col = (short) frame;
        row = -1;
        break;

      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
        {
          // 32x16 cells, 8 per column
          short gridCol = (short) (frame >> 3);
          short gridRow = (short) (frame % 8);
          g.setClip((short) drawX, (short) drawY, 32, 16);
          g.drawImage(images[imgId],
              drawX - (gridCol >= 0 ? (gridCol << 5) : 0),
              drawY - (gridRow >= 0 ? (gridRow << 4) : 0),
              0);
          return (short) (drawX - originX);
        }
      default:
        break;
    }

    // The cell clip is trimmed first to the game area and then to the caller's bounds. For
    // example, a 25 px cell at drawX = originX - 5 becomes a 20 px clip starting at originX.
    short sx = (short) drawX;
    short cellW = (short) w;
    short sy = (short) drawY;
    short cellH = (short) h;

    if (drawX < originX) {
      sx = originX;
      cellW = (short) (w - (originX - drawX));
    }
    if (drawY < originY) {
      sy = originY;
      cellH = (short) (h - (originY - drawY));
    }
    if (sx + cellW > 176 + originX) {
      cellW = (short) (176 + originX - sx);
    }
    if (sy + cellH > 204 + originY) {
      cellH = (short) (204 + originY - sy);
    }

    if (clipMin != null) {
      if (sx < clamp.x) {
        sx = clamp.x;
        cellW = (short) (w - (clamp.x - drawX));
      }
      if (sy < clamp.y) {
        sy = clamp.y;
        cellH = (short) (h - (clamp.y - drawY));
      }
    }
    if (clipMax != null) {
      if (sx + cellW > clamp2.x) {
        cellW = (short) (clamp2.x - sx);
      }
      if (sy + cellH > clamp2.y) {
        cellH = (short) (clamp2.y - sy);
      }
    }

    try {
      g.setClip(sx, sy, cellW, cellH);
      // Shifting the whole sheet back by col * w and row * h places the chosen cell under the clip
      // at (drawX, drawY).
      g.drawImage(images[imgId],
          drawX - (col >= 0 ? col * w : 0),
          drawY - (row >= 0 ? row * h : 0),
          0);

      if (highlightColor != -1) {
        g.setClip(originX, originY, 176, 204);
        g.setColor(highlightColor);
        // The highlight is an outline around the visible part of the cell, not a fill.
        g.drawRect(sx, sy, cellW, cellH);
      }
    } catch (Exception ex) {}

    return (short) (drawX - originX);
  }

  /**
   * The anchor is horizontally centred (anchorX halved) and bottom-based (full anchorY). e.g. pos
   * (50,60) with anchor (16,24) gives left 42 and top 36 before the origin is added. Returns 1
   * when the rectangle touches the game area, even if the image is missing, and 0 when it lies
   * wholly outside.
   */
  static byte drawRegionClipped(Graphics g, byte imgId, short posX, short posY, short width,
      short height, short srcX, short srcY, short anchorX, short anchorY,
      Point2D clipMin, Point2D clipMax) {
    Point2D clamp = null;
    Point2D clamp2 = null;
    Point2D pos = new Point2D(posX, posY);
    pos.x += originX;
    pos.y += originY;
    int left = pos.x - (anchorX >> 1);
    int w = width;
    int top = pos.y - anchorY;
    int h = height;

    // The edge tests use >= and <=, so a rectangle that just touches the game area still counts as
    // on screen and returns 1.
    if (left + w >= originX && left <= 176 + originX && top + h >= originY && top <= 204 + originY) {
      if (images[imgId] == null) {
        return 1;
      }

      // The clip is trimmed to the game area on each side, then below to the caller's bounds. The
      // draw position itself is left alone, so a partly hidden sprite stays in place.
      if (left < originX) {
        w = width - (originX - left);
        left = originX;
      }
      if (top < originY) {
        h = height - (originY - top);
        top = originY;
      }
      if (left + w > 176 + originX) {
        w = 176 + originX - left;
      }
      if (top + h > 204 + originY) {
        h = 204 + originY - top;
      }

      if (clipMin != null) {
        clamp = new Point2D(clipMin.x + originX, clipMin.y + originY);
      }
      if (clipMax != null) {
        clamp2 = new Point2D(clipMax.x + originX, clipMax.y + originY);
      }

      if (clipMin != null) {
        if (left < clamp.x) {
          w = (short) (w - (clamp.x - left));
          left = clamp.x;
        }
        if (top < clamp.y) {
          h = (short) (h - (clamp.y - top));
          top = clamp.y;
        }
      }

      if (clipMax != null) {
        if (left + w > clamp2.x) {
          w = (short) (clamp2.x - left);
        }
        if (top + h > clamp2.y) {
          h = (short) (clamp2.y - top);
        }
      }

      try {
        g.setClip(left, top, w, h);
        // The clip set above limits the part of the region that shows.
        g.drawRegion(images[imgId], srcX, srcY, width, height, Sprite.TRANS_NONE,
            pos.x - (anchorX >> 1), pos.y - anchorY, 0);
      } catch (Exception ex) { }

      // Returns 1 even when drawRegion throws, since the exception is swallowed before this line.
      return 1;
    }
    return 0;
  }

  // Same as drawRegionClipped but mirrored and without extra clip bounds.
  static byte drawRegionMirrored(Graphics g, byte imgId, short posX, short posY, short width, short height,
      short srcX, short srcY, short anchorX, short anchorY, Point2D clipMin, Point2D clipMax) {
    // Only the game area limits the clip, and clipMin/clipMax are never read.
    Point2D pos = new Point2D(posX, posY);
    // Uses the same anchor arithmetic as drawRegionClipped: centred on x, with the bottom edge on
    // y.
    pos.x += originX;
    pos.y += originY;
    int left = pos.x - (anchorX >> 1);
    int w = width;
    int top = pos.y - anchorY;
    int h = height;

    if (left + w >= originX && left <= 176 + originX && top + h >= originY && top <= 204 + originY) {
      if (images[imgId] == null) {
        return 1;
      }

      if (left < originX) {
        w = width - (originX - left);
        left = originX;
      }
      if (top < originY) {
        h = height - (originY - top);
        top = originY;
      }
      if (left + w > 176 + originX) {
        w = 176 + originX - left;
      }
      if (top + h > 204 + originY) {
        h = 204 + originY - top;
      }

      g.setClip(left, top, w, h);
      try {
        // TRANS_MIRROR flips the source region horizontally. Since the destination point is the
        // same as in the unmirrored call, the sprite faces the other way in the same place.
        g.drawRegion(images[imgId], srcX, srcY, width, height, Sprite.TRANS_MIRROR,
            pos.x - (anchorX >> 1), pos.y - anchorY, 0);
      } catch (Exception ex) { }

      return 1;
    }
    return 0;
  }

  /**
   * Draws image 5 as the full backdrop when it is loaded. Otherwise it fills the whole canvas, not
   * just the game area, with black.
   */
  private static void drawBackdrop(Graphics g, int imgId,
      Point2D clipMin, Point2D clipMax, int unusedArg) {
    if (images != null && images[5] != null) {
      drawSpriteFrame(g, 5, 0, 0, 0, null, null, -1);
      return;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Fills a horizontal band from the game area's left edge, y and height in game coordinates,
   * clipped to the game area.
   */
  static void fillBand(Graphics g, int y, int height, int startX,
      int width, boolean flag, int color) {
    g.setClip(originX, originY, 176, 204);
    g.setColor(color);
    g.fillRect(0 + originX, y + originY, width, height);
  }

  private static void drawTopBanner(Graphics g) {
    try {
      // The position is measured once from the image size: the bottom edge on the game area's
      // bottom and x 1. If the image is missing, the exception leaves the position at -1, so the
      // next call tries again.
      if (topBarY == -1 && topBarX == -1) {
        topBarY = (short) (204 - images[18].getHeight());
        topBarX = 1;
      }
      drawSpriteFrame(g, 18, topBarX, topBarY, -1, null, null, -1);
    } catch (Exception ex) { }
  }

  private static void drawBottomBanner(Graphics g) {
    try {
      if (bottomBarY == -1 && bottomBarX == -1) {
        bottomBarY = (short) (204 - images[16].getHeight());
        bottomBarX = 1;
      }
      drawSpriteFrame(g, 16, bottomBarX, bottomBarY, -1, null, null, -1);
    } catch (Exception ex) { }
  }

  private static void drawCornerIcon(Graphics g) {
    try {
      // Image 40 replaces 17 while the world menu is open. The cached bottom-right position is
      // measured from whichever image is current on first use, and the dialog code resets it to -1
      // so it is measured again.
      int imageId = 17; // default image
      if (world != null && world.menuOpen) {
        imageId = 40;
      }
      if (iconY == -1 && iconX == -1) {
        iconY = (short) (204 - images[imageId].getHeight());
        iconX = (short) (176 - images[imageId].getWidth());
      }
      drawSpriteFrame(g, imageId, iconX, iconY, -1, null, null, -1);
    } catch (Exception ex) { }
  }

  // -------------------------------------------------------------------------
  //  Canvas callbacks
  // -------------------------------------------------------------------------

  public void hideNotify() {
    // When the canvas is hidden during play with no dialog open, the game switches to the pause
    // menu. Otherwise only the dialog's idle-frame counter restarts. A null dialog throws, and the
    // exception is swallowed.
    try {
      if (screenState == 14 && dialog.mode == -1) {
        redrawPending = true;
        changeScreen((byte) 9);
        clearKeyQueue();
        return;
      }
      dialog.framesSinceKey = 0;
    } catch (Exception ignored) {}
  }

  public void paint(Graphics g) {
    try {
      // When the canvas is smaller than 176 by 204, originX and originY are 0, and this translate
      // moves the drawing up and left instead. For example, a width of 128 shifts x by -24.
      if (screenWidth < 176 || screenHeight < 204) {
        g.translate(0, 0);
        // the part of the 176x204 area that does not fit is cut evenly from both sides
        g.translate(Math.min(0, (screenWidth - 176) / 2), Math.min(0, (screenHeight - 204) / 2));
      }

      // doRepaint is copied once, so the whole frame uses the same answer for whether to draw.
      boolean doRepaint = repaintEnabled;
      Graphics gfx = g;
      // screenStep counts paints since changeScreen or popScreen reset it to 0, and stops at 10.
      // Step 1 is each screen's first frame. Loading screens do one stage per step, so the loading
      // bar is redrawn between stages, and from step 10 on the default branch handles input.
      if (screenStep < 10) {
        screenStep++;
      }

      switch (screenState) {

        // ---- Splash / sound prompt ----
        case 0:
          switch (screenStep) {
            case 1:
              resetScreenState();
              redrawPending = true;
              break;
            case 2:
              redrawPending = true;
              // screenHistory[0] is -1 only on the first launch. Any other value means the game
              // returned here from another screen, so the world is released and progress is saved
              // over steps 2 to 5.
              if (screenHistory[0] != -1) {
                releaseWorld();
                enterLevel(false);
              }
              if (font == null) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontHeight = (byte) font.getHeight();
              }
              // The image, text, animation, world and mission indexes are loaded here, before any
              // single item is requested from them.
              loadImageIndex();
              loadImage(9);
              if (screenHistory[0] != -1) {
                // Save order: op 0 here recreates the store, step 3 writes the level and closes
                // it, and the later ops only close again.
                saveProgressStep(0);
              }
              break;
            case 3:
              if (screenHistory[0] != -1) {
                saveProgressStep(1);
                saveProgressStep(2);
              }
              if (screenHistory[0] == -1) {
                loadTextTableIndex();
                // On the first launch, screen 0's own strings are loaded here, because
                // changeScreen does not load texts for screen 0.
                splitTextTable(readTextBlock(screenState));
              }
              redrawPending = true;
              break;
            case 4:
              if (screenHistory[0] != -1) {
                saveProgressStep(3);
                saveProgressStep(4);
              }
              loadAnimationIndex(); // inicializar animaciones
              loadWorldIndex();
              loadMissionIndex();
              redrawPending = true;
              break;
            case 5:
              if (screenHistory[0] == -1) {
                loadImage(4);
              } else {
                saveProgressStep(5);
                saveProgressStep(6);
              }
              loadImage(6);
              loadImage(16);
              loadImage(17);
              loadImage(40);
              loadImage(18);
              loadImage(19);
              loadImage(20);
              loadImage(21);
              loadImage(25);
              loadImage(26);
              dialog = new cDialog();
              subGame = new cSubGame();
              loadImage(23);
              loadImage(24);
              loadImage(10);
              loadImage(11);
              loadImage(14);
              loadImage(15);
              loadImage(22);
              redrawPending = true;
              break;
            case 6:
              if (screenHistory[0] == -1) {
                try {
                  // On the first launch, each of steps 6 and 7 blocks the paint for 2 s, keeping
                  // the splash and then the backdrop on screen.
                  Thread.sleep(2000);
                } catch (Exception ignored) {
                }
                freeImage(4);
              }
              loadImage(5);
              loadSavedProgress(); // cargar datos guardados
              redrawPending = true;
              break;

            case 7:
              if (screenHistory[0] == -1) {
                try {
                  Thread.sleep(2000);
                } catch (Exception ignored) {
                }
              }
              selectedIndex = 1;
              if (screenHistory[0] != -1) {
                // Returning to screen 0 skips the sound prompt and goes straight to the main menu.
                changeScreen((byte) 1);
                return;
              }
              redrawPending = true;
              break;

            default:
              // Sound prompt: the up and left keys select row 0 (sound on), down and right select
              // row 1 (sound off), and confirm applies the choice and opens the main menu.
              switch (pollKey()) {
                case -6:
                case 8:
                case 53:
                  if (selectedIndex == 0) {
                    soundEnabled = true;
                  } else {
                    soundEnabled = false;
                  }
                  changeScreen((byte) 1);
                  return;
                case 1:
                case 2:
                case 50:
                case 52:
                  selectedIndex = 0;
                  redrawPending = true;
                  break;
                case 5:
                case 6:
                case 54:
                case 56:
                  selectedIndex = 1;
                  redrawPending = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            switch (screenStep) {
              case 1:
              case 2:
              case 3:
              case 4:
                // Each draw adds 156 / 8 = 19 px to the bar, so by step 4 the bar is 76 px wide.
                drawLoadingBar(gfx, 8, true, getText(1, 2, -1));
                break;
              case 5:
                if (screenHistory[0] == -1) {
                  gfx.setClip(0, 0, screenWidth, screenHeight);
                  gfx.setColor(0xffffff);
                  gfx.fillRect(0, 0, screenWidth, screenHeight);
                  drawSpriteFrame(gfx, 4, 0, 0, 0, null, null, -1);
                  break;
                }
                drawLoadingBar(gfx, 8, true, getText(1, 2, -1));
                break;
              case 6:
                gfx.setColor(0x000000);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                drawSpriteFrame(gfx, 5, 0, 0, 0, null, null, -1);
                break;

              default:
                drawBackdrop(gfx, 5, null, null, -1);
                drawSpriteFrame(gfx, 14, 18, 16, -1, null, null, -1);
                String titlePanelText = getText(5, screenState, 0);
                // The panel is 2.5 times the title's width. For example, a 40 px title gives a 100
                // px panel starting at x 38, so it is centred on 88.
                int labelWidth = measureText(titlePanelText, (byte) -1) * 5 / 2;
                drawLabeledPanel(gfx, titlePanelText, (byte) 7, 1, 23, 0, -1, labelWidth, 21, 88 - labelWidth / 2, 38, 0,
                    (byte) 1, (byte) 0, null, null, -1);
                gfx.setClip(0, 0, screenWidth, screenHeight);
                gfx.setColor(0x000000);
                gfx.fillRect(originX + 59, originY + 60, 58, 1);
                // The first option sits one line plus 2 px below the rule at y 60, and the second
                // sits 22 px lower.
                int rowY = 60 + (fontHeight + 2);

                if (images[15] != null) {
                  drawTextRun(gfx, getText(5, screenState, 1), 88, rowY, (byte) 7, 1, null, null,
                      selectedIndex == 0 ? 0 : -1);
                  if (selectedIndex == 0) {
                    drawSpriteFrame(gfx, 15, 34 - (images[15].getWidth()), rowY - 20, -1, null, null, -1);
                  }
                } else {
                  drawTextRun(gfx, getText(5, screenState, 1), 88, rowY, (byte) 7, 1, null, null,
                      selectedIndex == 0 ? 0 : -1);
                }

                rowY += 22;
                if (images[15] != null) {
                  drawTextRun(gfx, getText(5, screenState, 2), 88, rowY, (byte) 7, 1, null, null,
                      selectedIndex == 1 ? 0 : -1);
                  if (selectedIndex == 1) {
                    drawSpriteFrame(gfx, 15, 34 - (images[15].getWidth()), rowY - 20, -1, null, null, -1);
                  }
                } else {
                  drawTextRun(gfx, getText(5, screenState, 2), 88, rowY, (byte) 7, 1, null, null,
                      selectedIndex == 1 ? 0 : -1);
                }
                break;
            }
          }

          break;

        case 1: // Main navigation menu
          if (screenStep == 1) {
            loadImage(6);
            selectedIndex = 0;
            redrawPending = true;
            uiDirty = true;
            overlayDirty = true;
            // playMusicIfNew starts a track only when nothing is playing. Menus play track 3 on
            // confirm and track 2 on cursor moves.
            playMusicIfNew(1);
          } else {
            switch (pollKey()) {
              case -7:
                playMusicIfNew(3);
                changeScreen((byte) 7);
                return;
              case -6:
              case 8:
              case 53:
                playMusicIfNew(3);
                switch (selectedIndex) {
                  case 0:
                    changeScreen((byte) 2);
                    return;
                  case 1:
                    soundEnabled = !soundEnabled;
                    redrawPending = true;
                    uiDirty = true;
                    overlayDirty = true;
                    break;
                  case 2:
                    changeScreen((byte) 4);
                    return;
                  case 3:
                    changeScreen((byte) 18);
                    return;
                  case 4:
                    changeScreen((byte) 7);
                    return;
                  default:
                    break;
                }
                break;
              case 1:
              case 2:
              case 50:
              case 52:
                playMusicIfNew(2);
                // Row 3 is stepped over in both directions, so the cursor cycles through rows 0,
                // 1, 2 and 4. The draw block has no label for row 3.
                if (--selectedIndex < 0) {
                  selectedIndex = 4;
                }
                if (selectedIndex == 3) {
                  selectedIndex = 2;
                }
                redrawPending = true;
                uiDirty = true;
                overlayDirty = true;
                break;
              case 5:
              case 6:
              case 54:
              case 56:
                playMusicIfNew(2);
                if (++selectedIndex > 4) {
                  selectedIndex = 0;
                }
                if (selectedIndex == 3) {
                  selectedIndex = 4;
                }
                redrawPending = true;
                uiDirty = true;
                overlayDirty = true;
                break;
              default:
                break;
            }
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 14, 18, 16, -1, null, null, -1);
            drawTextRun(gfx, getText(5, screenState, 1), 88, 58, (byte) 7, 1, null, null,
                selectedIndex == 0 ? 0 : -1);
            if (images[15] != null && selectedIndex == 0) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 38,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 2) + " " + getText(1, (soundEnabled ? 4 : 5), -1), 88, 80,
                (byte) 7, 1, null, null, selectedIndex == 1 ? 0 : -1);
            if (images[15] != null && selectedIndex == 1) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 60,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 3), 88, 102, (byte) 7, 1, null, null,
                selectedIndex == 2 ? 0 : -1);
            if (images[15] != null && selectedIndex == 2) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 82,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 4), 88, 124, (byte) 7, 1,
                null, null, selectedIndex == 4 ? 0 : -1);
            if (images[15] != null && selectedIndex == 4) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 104,
                  -1, null, null, -1);
            }
          }
          break;

        case 2: // Story
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 8:
                case 53:
                  playMusicIfNew(3);
                  switch (selectedIndex) {
                    case 0:
                      changeScreen((byte) 10);
                      return;
                    case 1:
                      changeScreen((byte) 3);
                      return;
                    default:
                      break;
                  }
                  break;
                case 1:
                case 2:
                case 50:
                case 52:
                  playMusicIfNew(2);
                  if (--selectedIndex < 0) {
                    selectedIndex = 1;
                  }
                  // With no chapter unlocked, the cursor stays on row 0, so chapter selection (row
                  // 1) opens only once unlockedLevel is at least 1.
                  if (unlockedLevel == 0) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 5:
                case 6:
                case 54:
                case 56:
                  playMusicIfNew(2);
                  if (++selectedIndex > 1) {
                    selectedIndex = 0;
                  }
                  if (unlockedLevel == 0) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 14, 18, 16, -1, null, null, -1);
            drawTextRun(gfx, getText(5, screenState, 1), 88, 80, (byte) 7, 1, null, null,
                selectedIndex == 0 ? 0 : -1);
            if (images[15] != null && selectedIndex == 0) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 60,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 2), 88, 102, (byte) 7, 1, null, null,
                selectedIndex == 1 ? 0 : -1);
            if (images[15] != null && selectedIndex == 1) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 82,
                  -1, null, null, -1);
            }
          }
          break;

        case 3: // Chapter selection
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 8:
                case 53:
                  switch (selectedIndex) {
                    case 0:
                      worldId = 1;
                      levelId = 1;
                      changeScreen((byte) 13);
                      return;
                    case 1:
                      worldId = 1;
                      levelId = 23;
                      changeScreen((byte) 13);
                      return;
                    case 2:
                      worldId = 3;
                      levelId = 3;
                      changeScreen((byte) 13);
                      return;
                    case 3:
                      worldId = 1;
                      levelId = 15;
                      changeScreen((byte) 13);
                      return;
                    case 4:
                      worldId = 1;
                      levelId = 16;
                      changeScreen((byte) 13);
                      return;
                    case 5:
                      worldId = 1;
                      levelId = 17;
                      changeScreen((byte) 13);
                      return;
                    case 6:
                      worldId = 1;
                      levelId = 19;
                      changeScreen((byte) 13);
                      return;
                    case 7:
                      worldId = 1;
                      levelId = 21;
                      changeScreen((byte) 13);
                      return;
                    default:
                      break;
                  }
                  break;
                case 1:
                case 50:
                  if (--scrollOffset < 0) {
                    scrollOffset = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 2:
                case 52:
                  playMusicIfNew(2);
                  selectedIndex--;
                  scrollOffset = 0;
                  if (selectedIndex < 0) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 5:
                case 54:
                  // The right key moves to the next chapter but never past unlockedLevel - 1 or
                  // past row 7. For example, with unlockedLevel 3 the cursor stops at row 2.
                  // Screen 2 only opens this screen once unlockedLevel is at least 1, so the cap
                  // is never negative.
                  if (selectedIndex < (byte) textTable.length - 2) {
                    if (++selectedIndex >= unlockedLevel || selectedIndex >= 8) {
                      selectedIndex = (byte) (unlockedLevel - 1);
                    }
                    playMusicIfNew(3);
                  }
                  scrollOffset = 0;
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 6:
                case 56:
                  if (++scrollOffset > 2) {
                    scrollOffset = 2;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
            // The title shows the chapter number. For example, row 0 shows the title entry
            // followed by " 1".
            int titleWidth = measureText(getText(5, screenState, 0) + " " + (selectedIndex + 1), (byte) -1) * 5 / 2;
            drawLabeledPanel(gfx,
                getText(5, screenState, 0) + " " + (selectedIndex + 1),
                (byte) 7, 1, 23, 0, -1, titleWidth, 21, 88 - titleWidth / 2, 3, 0, (byte) 1, (byte) 0, null, null, -1);
            // Puts the rule line just under the title text in its 21 px panel at y 3. For example,
            // fontHeight 13 gives 3 + 4 + 13 = 20.
            int textY = 3 + ((21 - fontHeight) / 2 + fontHeight);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0x000000);
            gfx.fillRect(originX + 59, originY + textY, 58, 1);
            textY += 2;
            String pageText = getText(5, screenState, selectedIndex + 1);
            // Only the text before the first ':' of the chapter entry is shown. An entry without
            // ':' makes substring throw, and paint's catch then ends the frame.
            drawWrappedText(true, gfx, pageText.substring(0, pageText.indexOf(":")), 12, textY, 153, (byte) 9,
                (byte) 1, null, null, (byte) 1, null, 0);
          }
          break;

        case 4: // Records / about
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 8:
                case 53:
                  playMusicIfNew(3);
                  switch (selectedIndex) {
                    case 0:
                      changeScreen((byte) 5);
                      return;
                    case 1:
                      changeScreen((byte) 6);
                      return;
                    case 2:
                      changeScreen((byte) 18);
                      return;
                    default:
                      break;
                  }
                  break;
                case 1:
                case 2:
                case 50:
                case 52:
                  playMusicIfNew(2);
                  if (--selectedIndex < 0) {
                    selectedIndex = 2;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 5:
                case 6:
                case 54:
                case 56:
                  playMusicIfNew(2);
                  if (++selectedIndex > 2) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 14, 18, 16, -1, null, null, -1);
            drawTextRun(gfx, getText(5, screenState, 1), 88, 69, (byte) 7, 1, null, null,
                selectedIndex == 0 ? 0 : -1);
            if (images[15] != null && selectedIndex == 0) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 49,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 2), 88, 91, (byte) 7, 1, null, null,
                selectedIndex == 1 ? 0 : -1);
            if (images[15] != null && selectedIndex == 1) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 71,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 3), 88, 113, (byte) 7, 1, null, null,
                selectedIndex == 2 ? 0 : -1);
            if (images[15] != null && selectedIndex == 2) {
              drawSpriteFrame(gfx, 15, 32 - images[15].getWidth(), 93,
                  -1, null, null, -1);
            }
          }
          break;

        case 5: // Paged text
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 5:
                case 8:
                case 53:
                case 54:
                  selectedIndex++;
                  scrollOffset = 0;
                  // The last page has index textTable.length - 2. Moving past it returns to the
                  // previous screen.
                  if (selectedIndex >= (byte) textTable.length - 1) {
                    playMusicIfNew(3);
                    popScreen();
                    return;
                  }
                  playMusicIfNew(2);
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 1:
                case 50:
                  if (--scrollOffset < 0) {
                    scrollOffset = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 2:
                case 52:
                  playMusicIfNew(2);
                  selectedIndex--;
                  scrollOffset = 0;
                  if (selectedIndex < 0) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 6:
                case 56:
                  if (++scrollOffset > 2) {
                    scrollOffset = 2;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
            String title = getText(5, screenState, 0);
            int labelWidth = measureText(title, (byte) -1) * 5 / 2;
            drawLabeledPanel(gfx, title,
                (byte) 7, 1, 23, 0, -1, labelWidth, 21, 88 - labelWidth / 2, 3, 0, (byte) 1, (byte) 0, null, null, -1);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0x000000);
            gfx.fillRect(originX + 59, originY + 25, 58, 1);
            // The text is clipped between y 27 and 204 minus twice the bottom banner's height,
            // which leaves the banner area free.
            drawWrappedText(true, gfx, getText(5, screenState, selectedIndex + 1), 12, 27, 153, (byte) 9,
                (byte) 1,
                new Point2D(0, 27),
                new Point2D(176, 204 - (images[16].getHeight() << 1)),
                (byte) 1,
                null,
                scrollOffset);
          }
          break;

        // ---- Additional info, with a hidden key sequence ----
        case 6:
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              int key = pollKey();
              switch (key) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 5:
                case 8:
                case 53:
                case 54:
                  // Once the sequence is entered, this screen pages through entries 1 onward like
                  // screen 5 and leaves when selectedIndex reaches length - 4. Before that,
                  // confirm simply returns.
                  if (cheatArmed) {
                    playMusicIfNew(2);
                    if (++selectedIndex >= (byte) textTable.length - 1 - 3) {
                      playMusicIfNew(3);
                      popScreen();
                      return;
                    }
                    playMusicIfNew(2);
                    redrawPending = true;
                    uiDirty = true;
                    overlayDirty = true;
                    break;
                  }
                  // Any non-digit key here cancels a partly entered sequence.
                  if (cheatKeys != null) {
                    cheatKeys.removeAllElements();
                    cheatKeys = null;
                  }
                  switch (key) {
                    case -6:
                    case 8:
                    case 53:
                      popScreen();
                      return;
                    default:
                      break;
                  }
                  break;
                case 1:
                case 50:
                  if (--scrollOffset < 0) {
                    scrollOffset = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 2:
                case 52:
                  if (cheatArmed) {
                    playMusicIfNew(2);
                    if (--selectedIndex < 0) {
                      selectedIndex = 0;
                    }
                    redrawPending = true;
                    uiDirty = true;
                    overlayDirty = true;
                  }
                  if (cheatKeys != null) {
                    cheatKeys.removeAllElements();
                    cheatKeys = null;
                  }
                  break;
                case 6:
                case 56:
                  if (++scrollOffset > 2) {
                    scrollOffset = 2;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 48:
                case 49:
                case 51:
                case 55:
                case 57:
                  // sequence 1, 3, 7, 9, 0 unlocks the extra pages
                  if (cheatKeys == null) {
                    // A sequence starts only on '1' (49). Each later key must match the next step,
                    // or the sequence is discarded and must start again from '1'.
                    if (key == 49) {
                      cheatKeys = new Vector();
                      cheatKeys.addElement(new Integer(key));
                    }
                    break;
                  }
                  switch (cheatKeys.size()) {
                    case 1:
                      if (key == 51) {
                        cheatKeys.addElement(new Integer(key));
                      } else {
                        cheatKeys.removeAllElements();
                        cheatKeys = null;
                      }
                      break;

                    case 2:
                      if (key == 55) {
                        cheatKeys.addElement(new Integer(key));
                      } else {
                        cheatKeys.removeAllElements();
                        cheatKeys = null;
                      }
                      break;

                    case 3:
                      if (key == 57) {
                        cheatKeys.addElement(new Integer(key));
                      } else {
                        cheatKeys.removeAllElements();
                        cheatKeys = null;
                      }
                      break;

                    case 4:
                      if (key == 48) {
                        playMusicIfNew(3);
                        cheatArmed = true;
                        cheatKeys.removeAllElements();
                        cheatKeys = null;
                        redrawPending = true;
                        uiDirty = true;
                        overlayDirty = true;
                      } else {
                        cheatKeys.removeAllElements();
                        cheatKeys = null;
                      }
                      break;
                    default:
                      break;
                  }
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            if (cheatArmed) {
              drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
              String title = getText(5, screenState, 0);
              int labelWidth = measureText(title, (byte) -1) * 5 / 2;
              drawLabeledPanel(gfx, title,
                  (byte) 7, 1, 23, 0, -1, labelWidth, 21, 88 - labelWidth / 2, 3, 0, (byte) 1, (byte) 0, null, null, -1);
              gfx.setClip(0, 0, screenWidth, screenHeight);
              gfx.setColor(0x000000);
              gfx.fillRect(originX + 59, originY + 25, 58, 1);
              int textY = 25 + (fontHeight + 2);
              drawWrappedText(true, gfx, getText(5, screenState, selectedIndex + 1), 12, textY, 153, (byte) 9,
                  (byte) 1,
                  null,
                  null, (byte) 1, null, scrollOffset);
            } else {
              drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
              drawTextRun(gfx, getText(5, screenState, 0), 88, 3, (byte) 7, 1, null, null, -1);
              int textY = 3 + (fontHeight + 2);
              gfx.setClip(0, 0, screenWidth, screenHeight);
              gfx.setColor(0x000000);
              gfx.fillRect(originX + 59, originY + textY, 58, 1);
              textY += fontHeight + 2;
              // While the sequence is not entered, selectedIndex stays 0, so the page shown is
              // entry 8.
              drawWrappedText(true, gfx, getText(5, screenState, selectedIndex + 8), 12, textY, 153, (byte) 9,
                  (byte) 1,
                  null,
                  null, (byte) 1, null, scrollOffset);
            }
          }
          break;

        case 7: // confirm
          if (screenStep == 1) {
            redrawPending = true;
            uiDirty = true;
            overlayDirty = true;
            clearKeyQueue();
          } else {
            switch (pollKey()) {
              case -7:
                playMusicIfNew(3);
                popScreen();
                return;
              case -6:
              case 8:
              case 53:
                playMusicIfNew(3);
                // Row 0 confirms and opens the exit screen 8. Row 1 or the -7 key goes back.
                if (selectedIndex == 0) {
                  changeScreen((byte) 8);
                  return;
                }
                popScreen();
                return;
              case 1:
              case 2:
              case 50:
              case 52:
                playMusicIfNew(2);
                selectedIndex = 0;
                redrawPending = true;
                uiDirty = true;
                overlayDirty = true;
                break;
              case 5:
              case 6:
              case 54:
              case 56:
                playMusicIfNew(2);
                selectedIndex = 1;
                redrawPending = true;
                uiDirty = true;
                overlayDirty = true;
                break;
              default:
                break;
            }
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 14, 18, 16, -1, null, null, -1);
            String title = getText(5, screenState, 0);
            int labelWidth = measureText(title, (byte) -1) * 5 / 2;
            drawLabeledPanel(gfx, title,
                (byte) 7, 1, 23, 0, -1, labelWidth, 21, 88 - labelWidth / 2, 38, 0, (byte) 1, (byte) 0, null, null,
                -1);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0x000000);
            gfx.fillRect(originX + 59, originY + 60, 58, 1);
            int rowY = 60 + (fontHeight + 2);
            if (images[15] != null) {
              drawTextRun(gfx, getText(5, screenState, 1), 88, rowY, (byte) 7, 1, null, null,
                  selectedIndex == 0 ? 0 : -1);
              if (selectedIndex == 0) {
                drawSpriteFrame(gfx, 15, 34 - (images[15].getWidth()), rowY - 20,
                    -1, null, null, -1);
              }
            } else {
              drawTextRun(gfx, getText(5, screenState, 1), 88, rowY, (byte) 7, 1, null, null,
                  selectedIndex == 0 ? 0 : -1);
            }

            rowY += 22;
            if (images[15] != null) {
              drawTextRun(gfx, getText(5, screenState, 2), 88, rowY, (byte) 7, 1, null, null,
                  selectedIndex == 1 ? 0 : -1);
              if (selectedIndex == 1) {
                drawSpriteFrame(gfx, 15, 34 - (images[15].getWidth()), rowY - 20,
                    -1, null, null, -1);
              }
            } else {
              drawTextRun(gfx, getText(5, screenState, 2), 88, rowY, (byte) 7, 1, null, null,
                  selectedIndex == 1 ? 0 : -1);
            }
          }
          break;

        case 8: // exit
          switch (screenStep) {
            case 1:
              resetScreenState();
              redrawPending = true;
              // The exit screen draws one loading-bar frame at step 1, then frees all images and
              // sets screenState to -1 on the next frame, which ends run()'s loop.
              if (doRepaint && redrawPending) {
                redrawPending = false;
                drawLoadingBar(gfx, 3, true, getText(1, 2, -1));
              }
              break;
            default:
              releaseAll();
              changeScreen((byte) -1);
              return;
          }
          break;

        case 9: // pause menu
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              clearKeyQueue();
              break;
            case 2:
              clearKeyQueue();
              break;
            default:
              switch (pollKey()) {
                case -6:
                case 8:
                case 53:
                  playMusicIfNew(3);
                  switch (selectedIndex) {
                    case 0:
                      // Resume restores screen 14 and sets screenStep to 2 after changeScreen has
                      // reset it. The next paint increments it to 3, so the world music chosen at
                      // step 2 does not restart.
                      changeScreen((byte) 14);
                      if (subGame.state == 2) {
                        subGame.needsRedraw = true;
                        subGame.stateChanged = true;
                      } else {
                        // With a dialog open, the world is updated and painted at once behind it,
                        // and the dialog is marked for a full redraw.
                        world.needsRedraw = true;
                        if (dialog.mode != -1) {
                          world.update();
                          world.paint(gfx);
                          dialog.framesSinceKey = 0;
                          dialog.textDirty = true;
                          dialog.headerDirty = true;
                        }
                      }
                      screenStep = 2;
                      return;
                    case 1:
                      soundEnabled = !soundEnabled;
                      redrawPending = true;
                      uiDirty = true;
                      break;
                    case 2:
                      changeScreen((byte) 4);
                      return;
                    case 3:
                      // Row 3 goes to screen 0, whose return path releases the world, saves
                      // progress and opens the main menu.
                      changeScreen((byte) 0);
                      return;
                    case 4:
                      changeScreen((byte) 7);
                      return;
                    default:
                      break;
                  }
                  break;
                case 1:
                case 2:
                case 50:
                case 52:
                  playMusicIfNew(2);
                  if (--selectedIndex < 0) {
                    selectedIndex = 4;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  break;
                case 5:
                case 6:
                case 54:
                case 56:
                  playMusicIfNew(2);
                  if (++selectedIndex > 4) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 14, 18, 16, -1, null, null, -1);
            drawTextRun(gfx, getText(5, screenState, 1), 88, 58, (byte) 7, 1, null, null,
                selectedIndex == 0 ? 0 : -1);
            if (images[15] != null && selectedIndex == 0) {
              drawSpriteFrame(gfx, 15, 23 - images[15].getWidth(), 38,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 2) + " " + getText(1, (soundEnabled ? 4 : 5), -1), 88, 80,
                (byte) 7, 1, null, null, selectedIndex == 1 ? 0 : -1);
            if (images[15] != null && selectedIndex == 1) {
              drawSpriteFrame(gfx, 15, 23 - images[15].getWidth(), 60,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 3), 88, 102, (byte) 7, 1, null, null,
                selectedIndex == 2 ? 0 : -1);
            if (images[15] != null && selectedIndex == 2) {
              drawSpriteFrame(gfx, 15, 23 - images[15].getWidth(), 82,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 4), 88, 124, (byte) 7, 1, null, null,
                selectedIndex == 3 ? 0 : -1);
            if (images[15] != null && selectedIndex == 3) {
              drawSpriteFrame(gfx, 15, 23 - images[15].getWidth(), 104,
                  -1, null, null, -1);
            }
            drawTextRun(gfx, getText(5, screenState, 5), 88, 146, (byte) 7, 1, null, null,
                selectedIndex == 4 ? 0 : -1);
            if (images[15] != null && selectedIndex == 4) {
              drawSpriteFrame(gfx, 15, 23 - images[15].getWidth(), 126,
                  -1, null, null, -1);
            }
          }
          break;

        case 10: // intro text, then the first level
          switch (screenStep) {
            case 1:
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 5:
                case 8:
                case 53:
                case 54:
                  selectedIndex++;
                  scrollOffset = 0;
                  // After the last intro page, the first level, world 1 level 1, is loaded.
                  if (selectedIndex >= (byte) textTable.length - 1) {
                    playMusicIfNew(3);
                    worldId = 1;
                    levelId = 1;
                    changeScreen((byte) 13);
                    return;
                  }
                  playMusicIfNew(2);
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 1:
                case 50:
                  if (--scrollOffset < 0) {
                    scrollOffset = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 2:
                case 52:
                  playMusicIfNew(2);
                  selectedIndex--;
                  scrollOffset = 0;
                  if (selectedIndex < 0) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 6:
                case 56:
                  if (++scrollOffset > 2) {
                    scrollOffset = 2;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
            String title = getText(5, screenState, 0);
            int labelWidth = measureText(title, (byte) -1) * 5 / 2;
            drawLabeledPanel(gfx, title,
                (byte) 7, 1, 23, 0, -1, labelWidth, 21, 88 - labelWidth / 2, 3, 0, (byte) 1, (byte) 0, null, null, -1);
            int textY = 3 + ((21 - fontHeight) / 2 + fontHeight);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0x000000);
            gfx.fillRect(originX + 59, originY + textY, 58, 1);
            textY += 2;
            drawWrappedText(true, gfx, getText(5, screenState, selectedIndex + 1), 12, textY, 153, (byte) 9,
                (byte) 1,
                new Point2D(0, textY),
                new Point2D(176, 204 - (images[16].getHeight() << 1)),
                (byte) 1,
                null,
                scrollOffset);
          }
          break;

        case 13:
          // Level loading / initialization sequence
          switch (screenStep) {
            case 1:
              selectedIndex = -1;
              pendingJump = false;
              // 99/99 switches to the ending screen 17. changeScreen does not return from here, so
              // the checks below still run this frame.
              if (worldId == 99 && levelId == 99) {
                changeScreen((byte) 17);
              }
              // Each chapter's entry level raises unlockedLevel to that chapter's number and sets
              // selectedIndex to it for the title panel. The checks only raise the level, so
              // replaying an early chapter keeps later ones unlocked.
              if (worldId == 1 && levelId == 1) {
                if (unlockedLevel < 1) {
                  unlockedLevel = 1;
                }
                selectedIndex = 0;
              }
              // Progression checks: coming from chapter selection (screen 3) asks before jumping
              if (screenHistory[0] != 3) {
                if (worldId == 0 && levelId == 0) {
                  if (unlockedLevel < 2) {
                    unlockedLevel = 2;
                  }
                  selectedIndex = 1;
                }
              } else if (worldId == 1 && levelId == 23) {
                pendingJump = true;
                if (unlockedLevel < 2) {
                  unlockedLevel = 2;
                }
                selectedIndex = 1;
              }
              if (worldId == 3 && levelId == 3) {
                if (unlockedLevel < 3) {
                  unlockedLevel = 3;
                }
                selectedIndex = 2;
              }
              if (screenHistory[0] != 3) {
                if (worldId == 4 && levelId == 4) {
                  if (unlockedLevel < 4) {
                    unlockedLevel = 4;
                  }
                  selectedIndex = 3;
                }
              } else if (worldId == 1 && levelId == 15) {
                pendingJump = true;
                if (unlockedLevel < 4) {
                  unlockedLevel = 4;
                }
                selectedIndex = 3;
              }
              if (screenHistory[0] != 3) {
                if (worldId == 6 && levelId == 7) {
                  // World 6 level 7 is redirected to world 2 level 2 before loading, and world 8
                  // level 10 to world 5 level 6. The first pair of each is never loaded itself.
                  worldId = 2;
                  levelId = 2;
                  if (unlockedLevel < 5) {
                    unlockedLevel = 5;
                  }
                  selectedIndex = 4;
                }
              } else if (worldId == 1 && levelId == 16) {
                pendingJump = true;
                if (unlockedLevel < 5) {
                  unlockedLevel = 5;
                }
                selectedIndex = 4;
              }
              if (screenHistory[0] != 3) {
                if (worldId == 8 && levelId == 10) {
                  worldId = 5;
                  levelId = 6;
                  if (unlockedLevel < 6) {
                    unlockedLevel = 6;
                  }
                  selectedIndex = 5;
                }
              } else if (worldId == 1 && levelId == 17) {
                pendingJump = true;
                if (unlockedLevel < 6) {
                  unlockedLevel = 6;
                }
                selectedIndex = 5;
              }
              if (screenHistory[0] != 3) {
                if (worldId == 9 && levelId == 20) {
                  if (unlockedLevel < 7) {
                    unlockedLevel = 7;
                  }
                  selectedIndex = 6;
                }
              } else if (worldId == 1 && levelId == 19) {
                pendingJump = true;
                if (unlockedLevel < 7) {
                  unlockedLevel = 7;
                }
                selectedIndex = 6;
              }
              if (screenHistory[0] != 3) {
                if (worldId == 9 && levelId == 11) {
                  if (unlockedLevel < 8) {
                    unlockedLevel = 8;
                  }
                  selectedIndex = 7;
                }
              } else if (worldId == 1 && levelId == 21) {
                pendingJump = true;
                if (unlockedLevel < 8) {
                  unlockedLevel = 8;
                }
                selectedIndex = 7;
              }

              resetScreenState();
              redrawPending = true;
              break;
            case 2:
              releaseMenuImages();
              releaseWorld();
              freeImage(6);
              // Creates the new world from the second value of the world's resource row, then
              // loads the image whose id the new world holds in worldId, followed by image 46.
              loadImage((world = new cWorld(Define.worldResources[worldId][1])).worldId);
              loadImage(46);
              redrawPending = true;
              break;

            case 3:
              // Steps 3 to 6 each load about a quarter of the world's resource images, from index
              // 2 of its row onward, and skip entries of -1. With n = (length - 2) / 4, the ranges
              // are 0 to n, n to 2n, 2n to 3n and 3n to length - 3. Their shared boundary indexes
              // cost nothing, because loadImage returns for an image already loaded. For example,
              // 12 resources give n = 3 and steps covering 0 to 3, 3 to 6, 6 to 9 and 9 to 11.
              for (int i = 0; i < (Define.worldResources[worldId].length - 2) / 4 + 1; i++) {
                if (Define.worldResources[worldId][i + 2] != -1) {
                  loadImage(Define.worldResources[worldId][i + 2]);
                }
              }
              redrawPending = true;
              break;
            case 4:
              for (int i = (Define.worldResources[worldId].length - 2) / 4;
                  i < 2 * ((Define.worldResources[worldId].length - 2) / 4) + 1; i++) {
                if (Define.worldResources[worldId][i + 2] != -1) {
                  loadImage(Define.worldResources[worldId][i + 2]);
                }
              }
              redrawPending = true;
              break;
            case 5:
              for (int i = 2 * ((Define.worldResources[worldId].length - 2) / 4);
                  i < 3 * ((Define.worldResources[worldId].length - 2) / 4) + 1; i++) {
                if (Define.worldResources[worldId][i + 2] != -1) {
                  loadImage(Define.worldResources[worldId][i + 2]);
                }
              }
              redrawPending = true;
              break;
            case 6:
              for (int i = 3 * ((Define.worldResources[worldId].length - 2) / 4);
                  i < Define.worldResources[worldId].length - 2; i++) {
                if (Define.worldResources[worldId][i + 2] != -1) {
                  loadImage(Define.worldResources[worldId][i + 2]);
                }
              }
              redrawPending = true;
              break;
            case 7:
              loadImage(47);
              redrawPending = true;
              break;
            case 8:
              InputStream worldIn = "/res/worlds.bin".getClass().getResourceAsStream("/res/worlds.bin");
              // World 0 starts right after the worlds.bin header, and world i starts at header +
              // worldOffsets[i - 1]. loadFromStream reads from that position.
              if (worldId == 0) {
                worldIn.skip((worldCount << 2) + 4);
              } else {
                worldIn.skip((worldCount << 2) + 4 + worldOffsets[worldId - 1]);
              }
              world.loadFromStream(worldIn);
              worldIn.close();
              System.gc();
              redrawPending = true;
              break;
            case 9:
              // Fresh slots for 69 animations. loadAnimation fills them on demand and
              // assumes these arrays exist.
              animationFrameCounts = new byte[69][];
              animationModules = new short[69][][];
              animationDurations = new short[69][][];
              animationFrames = new short[69][][][][];
              // The mission for levelId is loaded only after the animation slots exist, since
              // loadAnimation fills those slots.
              world.loadMission(levelId);
              redrawPending = true;
              break;
            case 10:
              // Saves the level as it stands after this load's checks, then clears queued keys and
              // starts play.
              saveProgressStep(0);
              saveProgressStep(1);
              saveProgressStep(2);
              clearKeyQueue();
              changeScreen((byte) 14);
              return;
            default:
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            // Ten stages at 156 / 10 = 15 px each.
            drawLoadingBar(gfx, 10, true, getText(1, 2, -1));
            if (selectedIndex != -1) {
              String chapterText = getText(5, screenState, selectedIndex + 1);
              // The loading panel shows the chapter name, the text before ':' in this screen's
              // entry selectedIndex + 1, on the pink background that colour index 2 selects.
              drawLabeledPanel(gfx, chapterText.substring(0, chapterText.indexOf(":")),
                  (byte) 7, 1, 23, 2, -2, 176, 21, 0, 0, 0, (byte) -1, (byte) -1, null, null, -1);
            }
          }
          break;

        case 14: // in game
          // '*' (42) and '#' (35) are read from the held key, so they work only while no dialog,
          // mini-game or world menu is active. '*' opens the map and '#' toggles the grid.
          if (dialog.mode == -1 && subGame.state == -1 && !world.menuOpen) {
            if (lastKeyCode == 42) {
              clearKeyQueue();
              changeScreen((byte) 19);
              return;
            }
            if (lastKeyCode == 35) {
              clearKeyQueue();
              gridVisible = !gridVisible;
            }
          }
          // -6 opens the pause menu while the mini-game is idle or running, but not during its
          // loading or result states.
          if (lastKeyCode == -6 && !world.menuOpen && dialog.mode == -1) {
            if (subGame.state == -1) {
              clearKeyQueue();
              playMusicIfNew(3);
              changeScreen((byte) 9);
              return;
            }
            if (subGame.state == 2) {
              clearKeyQueue();
              playMusicIfNew(3);
              changeScreen((byte) 9);
              return;
            }
          }
          if (dialog.mode == -1 && subGame.state == -1) {
            // Normal play: result 2 from world.update() ends in game over. Otherwise, while the
            // world menu is closed, the top banner is redrawn every frame.
            int worldResult = world.update();
            world.paint(gfx);
            switch (worldResult) {
              case 2:
                changeScreen((byte) 15);
                return;
              default:
                if (!world.menuOpen) {
                  hudDirty = true;
                }
                break;
            }
          } else if (dialog.mode != -1) {
            cDialog d = dialog;
            Graphics gx = gfx;
            // The dialog has its own step counter, capped at 10, which moves like screenStep.
            if (d.step < 10) {
              d.step++;
            }

            dialogMode:
            switch (d.mode) {
              case 0:
                // Mode 0 draws a 5 px strip along the game area's bottom each frame that
                // d.update() returns false with d.dirty set.
                if (!d.update() && d.dirty) {
                  d.dirty = false;
                  getText(1, 2, -1);
                  gx.setClip(0, 0, 176, 204);
                  // The bar state is set up once. barStep becomes 176/5 = 35, so barX
                  // grows by 35 px per drawn frame.
                  if (d.barWidth == -1 && d.barStep == -1 || d.barWidth < 0) {
                    d.barX = 5;
                    d.barWidth = 176;
                    d.barStep = (short) (d.barWidth / 5);
                  }
                  if (images[19] == null) {
                    gx.setColor(0x000000);
                    gx.fillRect(originX, originY + 199, 176, 5);
                    gx.setColor(0xC3CACB);
                    d.barX += d.barStep;
                    gx.fillRect(originX + 5, originY + 199, 166, 5);
                    gx.setColor(0x000000);
                    gx.drawRect(originX + 6, originY + 199 + 1, 164, 3);
                  } else {
                    gx.setClip(originX, originY + 199, 176, 5);
                    drawSpriteFrame(gx, 19, 0, 124, 0, new Point2D(0, 199), new Point2D(176, 204), -1);
                    d.barX += d.barStep;
                    gx.setClip(originX + d.barX, originY + 199, 176 - d.barX - 5, 5);
                    gx.setColor(0x000000);
                    gx.fillRect(originX + 5, originY + 199, 166, 5);
                  }
                }
                break;

              case 1:
                switch (d.step) {
                  case 1:
                    {
                      clearKeyQueue();
                      d.framesSinceKey = 0;
                      int firstItem;
                      // A dialog whose only item is 0 or 1000 plays track 3 when it opens.
                      if (d.items.size() == 1
                          && ((firstItem = ((Integer) d.items.elementAt(0)).intValue()) == 0 || firstItem == 1000)) {
                        playMusicIfNew(3);
                      }
                      d.selectedItem = 0;
                      // 148 is the top of the text band. textTop is the y of the first text line
                      // and moves up as the player scrolls.
                      d.textTop = 148;
                      d.canClose = false;
                      if (font == null) {
                        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                      }
                      fontHeight = (byte) font.getHeight();
                      // scrollLines is how many lines fit in the 50 px text band. For example, a
                      // 12 px font gives 50 / 13 = 3 lines per key press.
                      d.scrollLines = (byte) (50 / (font.getHeight() + 1));
                      d.textDirty = true;
                      d.headerDirty = true;
                      // The first block, up to '&', is walked without drawing. The text height
                      // actually used is measured below, at step 1, from the textDirty pass.
                      drawWrappedText(false, gx, d.text.substring(0, d.text.indexOf("&")), 8,
                          0, 146, (byte) -1, (byte) -1, null, null, (byte) 1, null, 0);
                      iconY = -1;
                      iconX = -1;
                      d.canClose = true;
                      break;
                    }

                  default:
                    {
                      int key = pollKey();
                      d.framesSinceKey++;
                      if (key != -10000) {
                        d.framesSinceKey = 0;
                      }
                      // holding a scroll key keeps scrolling
                      if (d.framesSinceKey > 5 && d.scrollFrames == 0 && (lastKeyCode == 50 || lastKeyCode == 1
                          || lastKeyCode == 56 || lastKeyCode == 6)) {
                        key = lastKeyCode;
                      }
                      switch (key) {
                        case -7:
                        case 8:
                        case 53:
                          if (d.canClose) {
                            playMusicIfNew(3);
                            // Closing reads the selected item. Ids of 1000 and above end the
                            // dialog, with 1000 giving result 2 and 1001 giving result 1, and a
                            // world in phase 2 goes back to phase 1. A lower id with result 0
                            // returns the dialog to mode 0.
                            d.pageId = (short) ((Integer) d.items.elementAt(d.selectedItem)).intValue();

                            if (d.pageId >= 1000) {
                              switch (d.pageId) {
                                case 1000:
                                  d.result = 2;
                                  break;
                                case 1001:
                                  d.result = 1;
                                  break;
                                default:
                                  break;
                              }

                              d.enterMode((byte) -1);
                              if (world.phase == 2) {
                                world.phase = 1;
                              }
                            } else if (d.result == 0) {
                              d.enterMode((byte) 0);
                            }
                          }
                          // The labelled break leaves the dialog switch at once, so no redraw
                          // happens in the frame that closes the dialog.
                          break dialogMode;

                        case 1:
                        case 50:
                          if (d.framesSinceKey != -1) {
                            playMusicIfNew(2);
                            d.scrollFrames = d.scrollLines;
                            d.prevMode = 0;
                          }
                          break;

                        case 2:
                        case 52:
                          if (d.canClose) {
                            playMusicIfNew(2);
                            d.selectedItem--;
                            if (d.selectedItem < 0) {
                              d.selectedItem = 0;
                            }
                            d.headerDirty = true;
                          }
                          break;

                        case 5:
                        case 54:
                          if (d.canClose) {
                            playMusicIfNew(2);
                            d.selectedItem++;
                            if (d.selectedItem >= d.items.size()) {
                              d.selectedItem = (byte) (d.items.size() - 1);
                            }
                            d.headerDirty = true;
                          }
                          break;

                        case 6:
                        case 56:
                          if (d.framesSinceKey != -1) {
                            playMusicIfNew(2);
                            d.scrollFrames = (byte) (-d.scrollLines);
                            d.prevMode = 0;
                          }
                          break;

                        default:
                          break;
                      }

                      // scrollFrames counts the frames still to run, one line (fontHeight + 1) per
                      // frame. Negative scrollFrames moves the text up until its bottom reaches 198,
                      // using the height measured at step 1. Positive scrollFrames moves it down until
                      // its top is back at 148.
                      if (d.scrollFrames != 0) {
                        if (d.scrollFrames < 0) {
                          d.scrollFrames++;
                          if (font == null) {
                            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                          }
                          fontHeight = (byte) font.getHeight();
                          d.textTop -= 1 * (fontHeight + 1);
                          if (d.textTop < 198 - d.textHeight) {
                            d.textTop = (short) (198 - d.textHeight);
                            d.canClose = true;
                          }
                        } else {
                          d.scrollFrames--;
                          if (font == null) {
                            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                          }
                          fontHeight = (byte) font.getHeight();
                          d.textTop += 1 * (fontHeight + 1);
                          if (d.textTop > 148) {
                            d.textTop = 148;
                          }
                        }
                        d.textDirty = true;
                      }
                      break;
                    }
                }

                if (d.textDirty) {
                  // The band from y 148 to 204 is cleared, and each block of d.text is drawn below
                  // the previous one. The number before '%' is extra space above that block. For
                  // example, "0%Hi&4%There&" puts "There" 4 px under the line returned for "Hi".
                  fillBand(gx, 148, 56, 0, 176, false, 0xF9C884);
                  d.headerDirty = true;
                  short y = d.textTop;
                  String blocks = new String(d.text);
                  int idx;
                  // blocks are "offset%text&"
                  for (; (idx = blocks.indexOf("&")) != -1; blocks = blocks.substring(idx + 1, blocks.length())) {
                    int blockY = y + Integer.parseInt(blocks.substring(0, blocks.indexOf("%")));
                    // Dialog text is drawn in black, which turns off the outline. The header below
                    // sets textColor back to -1 before drawing its title.
                    textColor = 0;
                    y = drawWrappedText(true, gx,
                        blocks.substring(blocks.indexOf("%") + 1, idx),
                        8, blockY, 146, (byte) -1, (byte) -1, new Point2D(8, 147),
                        new Point2D(154, 198), (byte) 1, new Point2D(148, 198), 0);
                  }
                  // The total height is recorded only during the first frame's draw. The scroll
                  // limits and the scroll thumb then use that value.
                  if (d.step == 1) {
                    d.textHeight = (short) (y - 148);
                  }
                }

                if (d.headerDirty) {
                  d.headerDirty = false;
                  drawSpriteFrame(gx, 19, 0, 124, -1, null, null, -1);
                  textColor = -1;
                  drawTextRun(gx, d.title, 60, 129, (byte) -1, -1, null, null, -1);
                  int yOff;
                  // The scroll thumb position is 0..35 px. e.g. text 150 px tall scrolled to
                  // textTop 98 gives -35 * (-50) / 100 = 17.
                  if ((yOff = -(35 * (d.textTop - 148) / (d.textHeight - 50))) > 35) {
                    yOff = 35;
                  }
                  // The thumb is drawn 151 + yOff px down, within the dialog's scroll track.
                  drawSpriteFrame(gx, 21, 169, yOff + 151, -1, null, null, -1);
                  // A close icon appears only for single-item dialogs: image 26 for the ending ids
                  // 1000 and 1001, image 25 for others.
                  if (d.canClose) {
                    if (d.items.size() == 1) {
                      switch (((Integer) d.items.elementAt(0)).intValue()) {
                        case 1000:
                        case 1001:
                          drawSpriteFrame(gx, 26,
                              176 - (images[26].getWidth()),
                              204 - (images[26].getHeight()),
                              -1, null, null, -1);
                          break;
                        default:
                          drawSpriteFrame(gx, 25,
                              176 - (images[25].getWidth()),
                              204 - (images[25].getHeight()),
                              -1, null, null, -1);
                          break;
                      }
                    }
                  }
                }
                d.textDirty = false;
                break;

              default:
                break;
            }

            if (dialog.mode == -1) {
              // Once the dialog has closed, the camera is centred on the hero again.
              world.viewCenter.copyFrom(world.hero.position);
              world.needsRedraw = true;
            }

          } else {
            cSubGame m = subGame;
            Graphics gx = gfx;
            if (m.stateTimer < 10) {
              m.stateTimer++;
            }
            subGameState:
            switch (m.state) {
              case 0:
                switch (m.stateTimer) {
                  case 1:
                    resetScreenState();
                    m.needsRedraw = true;
                    // The mini-game loading sequence runs over five frames: start music, free
                    // level images, load its images and set up the board, then enter instructions
                    // (DIFFICULTY_CUCUMBER) or start playing directly.
                    switch (m.difficulty) {
                      case cSubGame.DIFFICULTY_LEMON:
                      case cSubGame.DIFFICULTY_MUSHROOM:
                        playMusicNow(7);
                        break;
                      default:
                        playMusicNow(6);
                        break;
                    }
                    break;
                  case 2:
                    // World images are freed to make room. The won state reloads them through
                    // enterLevel(true).
                    unloadLevelData();
                    break;
                  case 3:
                    loadAnimationIndex();
                    loadImage(27);
                    loadImage(m.iconImage);
                    m.needsRedraw = true;
                    break;
                  case 4:
                    loadImage(29);
                    loadImage(30);
                    m.applyLevelSettings();
                    m.slotCountA = 0;
                    m.phaseTicks = 0;
                    m.phaseElapsed = 1;
                    // The cursor starts on the middle column, where the single-opponent setups
                    // place their opponent and where the cursor then has to stay.
                    m.cursor = 1;
                    m.slotCountB = 0;
                    m.slotCountC = 0;
                    m.slotsA = new byte[10];
                    m.slotsB = new byte[10];
                    m.slotsC = new byte[10];
                    m.setPhase((byte) 0);
                    m.needsRedraw = true;
                    break;

                  default:
                    if (m.difficulty == cSubGame.DIFFICULTY_CUCUMBER) {
                      m.enterState((byte) 1);
                    } else {
                      m.enterState((byte) 2);
                    }
                    m.setMode((byte) 0);
                    m.setPhase((byte) 0);
                    break subGameState;
                }

                if (m.needsRedraw) {
                  m.needsRedraw = false;
                  drawLoadingBar(gx, 4, true, getText(1, 2, -1));
                }
                break;

              case 1: // instructions
                switch (m.stateTimer) {
                  case 1:
                    m.page = 0;
                    m.needsRedraw = true;
                    uiDirty = true;
                    break;

                  default:
                    switch (pollKey()) {
                      case -6:
                      case 5:
                      case 8:
                      case 53:
                      case 54:
                        m.page++;
                        scrollOffset = 0;
                        // Instructions are two pages (page 0 and 1), taken from section 2
                        // entries 1 and 2.
                        if (m.page >= 2) {
                          m.enterState((byte) 2);
                          break subGameState;
                        }
                        uiDirty = true;
                        m.needsRedraw = true;
                        break;
                      case 1:
                      case 50:
                        if (--scrollOffset < 0) {
                          scrollOffset = 0;
                        }
                        uiDirty = true;
                        m.needsRedraw = true;
                        break;
                      case 2:
                      case 52:
                        m.page--;
                        scrollOffset = 0;
                        if (m.page < 0) {
                          m.page = 0;
                        }
                        uiDirty = true;
                        m.needsRedraw = true;
                        break;
                      case 6:
                      case 56:
                        if (++scrollOffset > 2) {
                          scrollOffset = 2;
                        }
                        uiDirty = true;
                        m.needsRedraw = true;
                        break;
                      default:
                        break;
                    }
                    break;
                }

                if (m.needsRedraw) {
                  m.needsRedraw = false;
                  drawLabeledPanel(gx, getText(2, 0, -1), (byte) 7, 1, 23, 0, -2, 176, 21,
                      0, 0, 0, (byte) 1, (byte) 0, null, null, -1);
                  fillBand(gx, 22, 182, 0, 175, true, 0);
                  drawWrappedText(true, gx, getText(2, m.page + 1, -1),
                      2, 32, 172, (byte) 9, (byte) 1, new Point2D(0, 32),
                      new Point2D(176, 204 - (images[16].getHeight() << 1)),
                      (byte) 1, null,
                      scrollOffset);
                }
                break;

              case 2: // running
                {
                  // updateFrame returns the level-complete flag used below. runFrame returning 1
                  // starts a 500 ms highlight of the top band, which counts down by frameMillis.
                  boolean levelComplete = m.updateFrame(gx);
                  if (m.runFrame(gx) == 1) {
                    m.highlight = 500;
                  }

                  if (m.needsRedraw || m.highlight > 0) {
                    m.needsRedraw = false;
                    if (m.highlight > 0) {
                      m.highlight -= frameMillis;
                      m.redrawFlag = true;
                      m.stateChanged = true;
                      gx.setClip(originX, originY, 176, 204);
                      if (m.highlight > 0) {
                        if (frameFlip == 0) {
                          gx.setColor(0x0000FF);
                        } else {
                          gx.setColor(0x0000FF);
                        }
                      } else {
                        gx.setColor(m.bgColor);
                      }
                      gx.fillRect(originX, originY, 176, 52);
                    } else {
                      gx.setClip(originX, originY, 176, 204);
                      gx.setColor(m.bgColor);
                      gx.fillRect(originX, originY, 176, 52);
                    }
                    drawSpriteFrame(gx, 29, 0, 0, -1, null, null, -1);

                    gx.setClip(originX, originY, 176, 204);
                    gx.setColor(0xE60003);
                    // Bar widths scale to 90 px. For example, health 45 of 90 gives 45 px, and
                    // energy 50 of 100 also gives 45 px.
                    gx.fillRect(originX + 66, originY + 10, m.health * 90 / m.maxHealth, 1);
                    gx.setColor(0xF09371);
                    gx.fillRect(originX + 66, originY + 10 + 1, m.health * 90 / m.maxHealth, 1);
                    gx.setColor(0xE60003);
                    gx.fillRect(originX + 66, originY + 10 + 2, m.health * 90 / m.maxHealth, 1);
                    gx.setColor(0x760000);
                    gx.fillRect(originX + 66, originY + 10 + 3, m.health * 90 / m.maxHealth, 1);
                    gx.setColor(0xA23C00);
                    gx.fillRect(originX + 66, originY + 10 + 4, m.health * 90 / m.maxHealth, 1);
                    gx.setColor(0x0066E6);
                    gx.fillRect(originX + 66, originY + 27, m.energy * 90 / m.maxEnergy, 1);
                    gx.setColor(0x7186F0);
                    gx.fillRect(originX + 66, originY + 27 + 1, m.energy * 90 / m.maxEnergy, 1);
                    gx.setColor(0x0066E6);
                    gx.fillRect(originX + 66, originY + 27 + 2, m.energy * 90 / m.maxEnergy, 1);
                    gx.setColor(0x000AA2);
                    gx.fillRect(originX + 66, originY + 27 + 3, m.energy * 90 / m.maxEnergy, 1);
                    gx.setColor(0x3138A8);
                    gx.fillRect(originX + 66, originY + 27 + 4, m.energy * 90 / m.maxEnergy, 1);
                  }
                  if (m.health <= 0) {
                    m.enterState((byte) 4);
                    break;
                  }

                  // Below difficulty 2 the level-complete flag wins. At difficulty 2 the fight is
                  // won once enemy 0 drops below a third of its maximum, e.g. under 30 of 90,
                  // unless speed is 20, which again uses the flag.
                  if (m.difficulty != cSubGame.DIFFICULTY_MUSHROOM) {
                    if (levelComplete) {
                      m.enterState((byte) 3);
                    }
                    break;
                  }
                  switch (m.speed) {
                    case 20:
                      if (levelComplete) {
                        m.enterState((byte) 3);
                      }
                      break;
                    default:
                      if (m.groupB[0].maxHealth / 3 > m.groupB[0].health) {
                        m.enterState((byte) 3);
                      }
                      break;
                  }
                  break;
                }

              case 3: // won
                switch (m.stateTimer) {
                  case 1:
                    clearKeyQueue();
                    m.needsRedraw = true;
                    playMusicNow(19);
                    break;
                  case 2:
                    m.releaseResources();
                    // After a win, the world's images come back and the mini-game's are released
                    // before the player returns to the level.
                    enterLevel(true);
                    m.needsRedraw = true;
                    uiDirty = true;
                    break;
                  default:
                    switch (pollKey()) {
                      case -6:
                      case 53:
                        m.enterState((byte) -1);
                        break subGameState;
                      default:
                        break;
                    }
                    break;
                }

                if (m.needsRedraw) {
                  m.needsRedraw = false;
                  gx.setClip(originX, originY, 176, 204);
                  gx.setColor(m.bgColor);
                  gx.fillRect(originX, originY + 52, 176, 152);
                  drawLabeledPanel(gx, getText(2, 4, -1), (byte) 7, 1, 23, 1, -2, 176, 21,
                      0, 112, 0, (byte) -1, (byte) -1, null, null, -1);
                  switch (m.stateTimer) {
                    case 1:
                      drawLabeledPanel(gx, getText(2, 6, -1), (byte) 7, 1, 23, 0, -2, 176, 21,
                          0, 183, 0, (byte) -1, (byte) -1, null, null, -1);
                      break;
                    default:
                      break;
                  }
                }
                break;

              case 4: // lost
                switch (m.stateTimer) {
                  case 1:
                    clearKeyQueue();
                    m.needsRedraw = true;
                    playMusicNow(20);
                    break;
                  case 2:
                    m.releaseResources();
                    m.needsRedraw = true;
                    uiDirty = true;
                    break;
                  default:
                    switch (pollKey()) {
                      case -6:
                      case 53:
                        m.enterState((byte) -1);
                        break subGameState;
                      default:
                        break;
                    }
                    break;
                }

                if (m.needsRedraw) {
                  m.needsRedraw = false;
                  drawLabeledPanel(gx, getText(2, 5, -1), (byte) 7, 1, 23, 2, -2, 176, 21,
                      0, 112, 0, (byte) -1, (byte) -1, null, null, -1);
                }
                break;

              default:
                break;
            }

            if (subGame.state == -1) {
              // When the mini-game ends, the hero gets its health and energy. A loss that left no
              // health returns to screen 0.
              world.hero.health = (byte) subGame.health;
              world.hero.energy = (byte) subGame.energy;
              if (subGame.health <= 0) {
                changeScreen((byte) 0);
                return;
              }
              world.viewCenter.copyFrom(world.hero.position);
              world.needsRedraw = true;
            } else if (subGame.state == 2) {
              hudDirty = true;
            }
          }

          // World music starts on the second frame of screen 14. Pause-menu resume skips this
          // frame, so the track is not restarted.
          if (screenStep == 2) {
            switch (worldId) {
              case 0:
              case 3:
              case 4:
              case 6:
              case 8:
                playMusicNow(10);
                break;
              case 1:
                playMusicNow(9);
                break;
              case 2:
                playMusicNow(11);
                break;
              case 5:
                playMusicNow(12);
                break;
              case 9:
                playMusicNow(12);
                break;
              default:
                break;
            }
          }

          if (pendingJump) {
            String jumpPromptText = getText(1, 8, -1);
            drawWrappedText(true, gfx, jumpPromptText,
                2, 2, 172, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
            int jumpKey = lastKeyCode;

            if (jumpKey == 49) {
              if (worldId == 1 && levelId == 23) {
                pendingJump = false;
                if (dialog.mode != -1) {
                  dialog.enterMode((byte) -1);
                }
                // Now that screenHistory[0] is 14, screen 13's normal checks unlock the chapter
                // for the real level.
                worldId = 0;
                levelId = 0;
                changeScreen((byte) 13);
                return;
              }
              if (worldId == 1 && levelId == 15) {
                pendingJump = false;
                if (dialog.mode != -1) {
                  dialog.enterMode((byte) -1);
                }
                worldId = 4;
                levelId = 4;
                changeScreen((byte) 13);
                return;
              }
              if (worldId == 1 && levelId == 16) {
                pendingJump = false;
                if (dialog.mode != -1) {
                  dialog.enterMode((byte) -1);
                }
                worldId = 6;
                levelId = 7;
                worldId = 2;
                levelId = 2;
                changeScreen((byte) 13);
                return;
              }
              if (worldId == 1 && levelId == 17) {
                pendingJump = false;
                if (dialog.mode != -1) {
                  dialog.enterMode((byte) -1);
                }
                worldId = 8;
                levelId = 10;
                worldId = 5;
                levelId = 6;
                changeScreen((byte) 13);
                return;
              }
              if (worldId == 1 && levelId == 19) {
                pendingJump = false;
                if (dialog.mode != -1) {
                  dialog.enterMode((byte) -1);
                }
                worldId = 9;
                levelId = 20;
                changeScreen((byte) 13);
                return;
              }
              if (worldId == 1 && levelId == 21) {
                pendingJump = false;
                if (dialog.mode != -1) {
                  dialog.enterMode((byte) -1);
                }
                worldId = 9;
                levelId = 11;
                changeScreen((byte) 13);
                return;
              }
            }
          }
          break;

        case 15: // game over
          switch (screenStep) {
            case 1:
              clearKeyQueue();
              redrawPending = true;
              uiDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -6:
                case 53:
                  changeScreen((byte) 0);
                  return;
                default:
                  break;
              }
              break;
          }

          // Game over draws its panel whether or not repainting is enabled, then waits for -6 or
          // '5' to return to screen 0.
          if (redrawPending) {
            redrawPending = false;
            drawLabeledPanel(gfx, getText(1, 6, -1),
                (byte) 7, 1, 23, 1, -2, 176, 21, 0, 112, 0, (byte) -1, (byte) -1, null, null, -1);
          }
          break;

        case 17: // ending text
          switch (screenStep) {
            case 1:
              releaseMenuImages();
              releaseWorld();
              selectedIndex = 0;
              redrawPending = true;
              uiDirty = true;
              overlayDirty = true;
              break;
            default:
              switch (pollKey()) {
                case -7:
                  playMusicIfNew(3);
                  popScreen();
                  return;
                case -6:
                case 5:
                case 8:
                case 53:
                case 54:
                  selectedIndex++;
                  scrollOffset = 0;
                  // After the last ending page, the game resets to world 1 level 1 and returns to
                  // screen 0.
                  if (selectedIndex >= (byte) textTable.length - 1) {
                    playMusicIfNew(3);
                    worldId = 1;
                    levelId = 1;
                    changeScreen((byte) 0);
                    return;
                  }
                  playMusicIfNew(2);
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 1:
                case 50:
                  if (--scrollOffset < 0) {
                    scrollOffset = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 2:
                case 52:
                  playMusicIfNew(2);
                  selectedIndex--;
                  scrollOffset = 0;
                  if (selectedIndex < 0) {
                    selectedIndex = 0;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                case 6:
                case 56:
                  if (++scrollOffset > 2) {
                    scrollOffset = 2;
                  }
                  redrawPending = true;
                  uiDirty = true;
                  overlayDirty = true;
                  break;
                default:
                  break;
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
            String title = getText(5, screenState, 0);
            int labelWidth = measureText(title, (byte) -1) * 5 / 2;
            drawLabeledPanel(gfx, title, (byte) 7, 1, 23, 0, -1, labelWidth, 21, 88 - labelWidth / 2, 3, 0,
                (byte) -1, (byte) -1, null, null, -1);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0x000000);
            gfx.fillRect(originX + 59, originY + 25, 58, 1);
            int textY = 25 + (fontHeight + 2);
            drawWrappedText(true, gfx, getText(5, screenState, selectedIndex + 1), 12, textY, 154, (byte) 9,
                (byte) 1,
                new Point2D(0, textY),
                new Point2D(176, 204 - images[16].getHeight() + 2),
                (byte) 1, null,
                scrollOffset);
          }
          break;

        case 18: // external link
          switch (screenStep) {
            case 1:
              linkOpened = false;
              linkOpened = true;
              redrawPending = true;
              uiDirty = true;
              break;
            case 2:
              linkOpened = false;
              redrawPending = true;
              uiDirty = true;
              try {
                linkOpened = true;
                redrawPending = false;
                uiDirty = false;
                String url1 = new String(getText(5, screenState, 3));
                String url2 = new String(getText(5, screenState, 4));
                // An entry equal to "URL" marks an unused part, so the address is entry 3 followed
                // by entries 4 and 5 unless they are "URL".
                String fullUrl = url1 + (url2.equals("URL") ? "" : url2);
                String url3 = new String(getText(5, screenState, 5));
                fullUrl = fullUrl + (url3.equals("URL") ? "" : url3);
                // platformRequest returns true when the application must exit before the request
                // can be served. In that case everything is freed and the application is
                // destroyed. A false return or an exception keeps this screen open.
                if (!midlet.platformRequest(fullUrl)) {
                  linkOpened = false;
                }
              } catch (ConnectionNotFoundException cnfe) {
                linkOpened = false;
                redrawPending = true;
              } catch (Exception e) {
                linkOpened = false;
                redrawPending = true;
              }
              if (linkOpened) {
                releaseAll();
                midlet.destroyApp(true);
                changeScreen((byte) -1);
                return;
              }
              redrawPending = true;
              break;
            case 3:
              redrawPending = true;
              uiDirty = true;
              break;
            default:
              if (!linkOpened) {
                switch (pollKey()) {
                  case -7:
                    // popScreen right after sets screenState from the history, so the -1 written
                    // here does not stay.
                    screenState = -1;
                    redrawPending = true;
                    popScreen();
                    return;
                  case -6:
                  case 8:
                    screenState = -1;
                    redrawPending = true;
                    popScreen();
                    return;
                  default:
                    break;
                }
              }
              break;
          }

          if (doRepaint && redrawPending) {
            redrawPending = false;
            redrawPending = false;
            drawBackdrop(gfx, 5, null, null, -1);
            if (linkOpened) {
              drawLabeledPanel(gfx, getText(5, screenState, 0), (byte) 7, 1, 23, 0, -2, 176, 21,
                  0, 0, 0, (byte) 1, (byte) 0, null, null, -1);
              fillBand(gfx, 22, 182, 0, 175, true, 0);
              drawWrappedText(true, gfx, getText(5, screenState, 1),
                  2, 32, 172, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
              break;
            }
            drawSpriteFrame(gfx, 22, 0, -2, -1, null, null, -1);
            short ruleY = drawWrappedText(true, gfx, getText(5, screenState, 2),
                12, 3, 153, (byte) 9, (byte) 1, null, null, (byte) 1, null, 0);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0x000000);
            gfx.fillRect(originX + 59, originY + ruleY, 58, 1);
            int lineY = ruleY + (fontHeight + 2);
            drawTextLine(gfx, getText(5, screenState, 3), 88, lineY, 1, null, null, -1);
            lineY += fontHeight + 2;
            String url2;
            if (!(url2 = getText(5, screenState, 4)).equals("URL")) {
              drawTextLine(gfx, url2, 88, lineY, 1, null, null, -1);
              lineY += fontHeight + 2;
            }
            String url3;
            if (!(url3 = getText(5, screenState, 5)).equals("URL")) {
              drawTextLine(gfx, url3, 88, lineY, 1, null, null, -1);
            }
          }
          break;

        case 19: // map view
          {
            // The scroll is converted into map cells by dividing by the zoom. It bounds panning:
            // up and left only while above 0, right and down only while below the map width and
            // height.
            Point2D scroll = new Point2D(world.scroll.x / zoomScale, world.scroll.y / zoomScale);
            byte mapHeight = world.height;
            byte mapWidth = world.width;
            if (screenStep == 1) {
              // On entry, the view centres on the hero at the current zoom.
              world.scroll.setXY(world.hero.position.x * zoomScale, world.hero.position.y * zoomScale);
              world.update();
              world.drawMap(gfx, zoomScale, true);
              // Block 2 becomes the current text table while on the map screen. The '*' and '#'
              // hints come from the fixed section 0.
              splitTextTable(readTextBlock(2));
              drawTextLine(gfx, "* " + getText(0, 0, -1), 1, 204 - fontHeight, 0, null, null, -1);
              drawTextLine(gfx, "# " + getText(0, 3, -1), 176, 204 - fontHeight, 2, null, null, -1);
              clearKeyQueue();
            } else {
              if (lastKeyCode == 35) {
                clearKeyQueue();
                changeScreen((byte) 20);
                return;
              }
              if (lastKeyCode == 42) {
                clearKeyQueue();
                changeScreen((byte) 14);
                world.needsRedraw = true;
                return;
              }
              int panStep = zoomScale;
              // At the smallest zoom, 10, the pan step grows to 14 px so that panning covers more
              // of the map.
              if (zoomScale <= 10) {
                panStep = zoomScale + 4;
              }
              switch (lastKeyCode) {
                case 50:
                  if ((panDelta = scroll.y * zoomScale - 0 * zoomScale) > 0) {
                    world.scroll.y -= panStep;
                  }
                  break;
                case 51:
                  // Changing the zoom centres on the hero again, because the old pixel scroll no
                  // longer matches the new scale.
                  if (zoomScale < 16) {
                    zoomScale++;
                    world.scroll.setXY(world.hero.position.x * zoomScale, world.hero.position.y * zoomScale);
                  }
                  break;
                case 52:
                  if ((panDelta = scroll.x * zoomScale - 0 * zoomScale) > 0) {
                    world.scroll.x -= panStep;
                  }
                  break;
                case 54:
                  if ((panDelta = mapWidth * zoomScale - scroll.x * zoomScale) > 0) {
                    world.scroll.x += panStep;
                  }
                  break;
                case 56:
                  if ((panDelta = mapHeight * zoomScale - scroll.y * zoomScale) > 0) {
                    world.scroll.y += panStep;
                  }
                  break;
                case 57:
                  if (zoomScale > 10) {
                    zoomScale--;
                    world.scroll.setXY(world.hero.position.x * zoomScale, world.hero.position.y * zoomScale);
                  }
                  break;
                default:
                  break;
              }
            }
            world.update();
            // The full redraw happens only while a key is held. Otherwise drawMap is called with
            // false.
            if (lastKeyCode != -10000) {
              world.drawMap(gfx, zoomScale, true);
            } else {
              world.drawMap(gfx, zoomScale, false);
            }
            if (lastKeyCode != -10000) {
              splitTextTable(readTextBlock(2));
              drawTextLine(gfx, "* " + getText(0, 0, -1), 1, 204 - fontHeight, 0, null, null, -1);
              drawTextLine(gfx, "# " + getText(0, 3, -1), 176, 204 - fontHeight, 2, null, null, -1);
            }
            break;
          }
        case 20: // map legend
          {
            if (screenStep == 1) {
              listScroll = 0;
              drawItemList(gfx);
              break;
            }
            if (lastKeyCode == 35) {
              clearKeyQueue();
              changeScreen((byte) 19);
              return;
            }
            // Rows per legend page: the canvas height in lines minus two. For example, fontHeight
            // 13 gives 13 rows, so the 22 entries take two pages (0 and 13).
            byte pageLines = (byte) (204 / fontHeight - 2);
            switch (lastKeyCode) {
              case 50:
                if (listScroll > 0) {
                  listScroll -= pageLines;
                }
                break;
              case 56:
                if (listScroll + pageLines < 22) {
                  listScroll += pageLines;
                }
                break;
              default:
                break;
            }
            if (lastKeyCode != -10000) {
              drawItemList(gfx);
            }
            break;
          }
        default:
          break;
      }

      // The banner and icon flags are drawn after every screen's own drawing, so they sit on top
      // of it.
      if (uiDirty) {
        uiDirty = false;
        drawBottomBanner(gfx);
      }
      if (overlayDirty) {
        overlayDirty = false;
        drawCornerIcon(gfx);
      }
      if (hudDirty) {
        hudDirty = false;
        drawTopBanner(gfx);
      }
    } catch (Exception exx) { }
  }

  // -------------------------------------------------------------------------
  //  Music
  // -------------------------------------------------------------------------

  private static void loadMusic(int musicId) throws IOException, MediaException {
    // load music from /res/sNN.mid
    if ((player = Manager.createPlayer(
        "m".getClass().getResourceAsStream(
            "/res/s" + musicId + ".mid"), "audio/midi")) != null) {
      // Each track is /res/s<id>.mid, created as a MIDI player, played once, prefetched and
      // listened to by this canvas.
      player.setLoopCount(1);
      player.prefetch();
      player.addPlayerListener(instance);
      currentMusicId = (byte) musicId;
    }
  }

  /**
   * Stops and closes the current player and drops it, so loadMusic can create the next one.
   */
  private static void stopMusic() throws MediaException {
    if (player != null) {
      player.stop();
      player.close();
      player = null;
      System.gc();
    }
  }

  // Plays a track only while nothing else is playing.
  static void playMusicIfNew(int musicId) {
    try {
      // Starts the track only while sound is on and nothing is playing, so cursor and confirm
      // tracks never cut off a track that is still running. The same id reuses the loaded player
      // after a stop.
      if (soundEnabled && musicPlaying == 0) {
        if (currentMusicId != musicId) {
          stopMusic();
          loadMusic(musicId);
        } else {
          // same track requested - stop then restart below
          player.stop();
        }

        if (player != null) {
          player.start();
          currentMusicId = (byte) musicId;
          musicPlaying = 1;
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Like playMusicIfNew but ignores musicPlaying, so it always replaces what is playing. Screen
   * changes use it for world and mini-game music.
   */
  static void playMusicNow(int musicId) {
    try {
      if (soundEnabled) {
        if (currentMusicId != musicId) {
          stopMusic();
          loadMusic(musicId);
        } else {
          player.stop();
        }

        if (player != null) {
          player.start();
          currentMusicId = (byte) musicId;
          musicPlaying = 1;
        }
      }
    } catch (Exception ignored) { }
  }

  /**
   * Clears musicPlaying when the player reports "stopped" or "endOfMedia", which lets the next
   * playMusicIfNew start a track.
   */
  public void playerUpdate(Player p, String event, Object data) {
    if (event == "stopped" || event == "endOfMedia") {
      musicPlaying = 0;
    }
  }

  // -------------------------------------------------------------------------
  //  Resource indexes
  // -------------------------------------------------------------------------

  static void loadAnimationIndex() {
    // Runs once. /res/an.bin has the same header as the other .bin files, and the count is cast to
    // byte, so it must stay below 128.
    try {
      if (animationOffsets == null) {
        InputStream in;
        animationOffsets = new int[animationCount = (byte) readInt32(
            in = "/res".getClass().getResourceAsStream("/res/an.bin"))];
        byte[] buf = new byte[4 * animationCount];
        in.read(buf);

        int index = 0;
        for (int i = 0; i < animationCount; i++) {
          animationOffsets[i] = packInt32(buf[index],
              buf[index + 1], buf[index + 2], buf[index + 3]);
          index += 4;
        }
        in.close();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Does nothing if the type's animation is already loaded, and requires the arrays allocated by
   * screen 13. Layout: a u16 module count with four shorts each, a u16 action count, one frame-count
   * byte per action, then per frame a duration short, a part-count byte and parts of one signed
   * byte plus three shorts. animationFrameCounts[type] is sized by maxActions but filled per
   * action, so the action count must not exceed maxActions.
   */
  static void loadAnimation(int type, int maxActions) {
    try {
      // The frame-count slot doubles as the "already loaded" mark. It is set before anything is
      // read, so a failed read still marks the type as loaded.
      if (animationFrameCounts[type] != null) {
        return;
      }

      InputStream in = "/res".getClass().getResourceAsStream(
          "/res/an.bin");

      if (type == 0) {
        // Animation 0 starts right after the header, and animation i starts at header +
        // animationOffsets[i - 1].
        in.skip((animationCount << 2) + 4);
      } else {
        in.skip((animationCount << 2) + 4 + animationOffsets[type - 1]);
      }

      animationFrameCounts[type] = new byte[maxActions];

      short moduleCount = (short) readShort(in);
      animationModules[type] = new short[moduleCount][4];

      for (int i = 0; i < moduleCount; i++) {
        animationModules[type][i][0] = (short) readShort(in);
        animationModules[type][i][1] = (short) readShort(in);
        animationModules[type][i][2] = (short) readShort(in);
        animationModules[type][i][3] = (short) readShort(in);
      }

      short actionCount = (short) readShort(in);
      animationDurations[type] = new short[actionCount][];
      animationFrames[type] = new short[actionCount][][][];

      for (int i = 0; i < actionCount; i++) {
        // All frame counts come first, then all frames, so the arrays for every action are sized
        // before any frame data is read.
        animationFrameCounts[type][i] = (byte) in.read();
        animationDurations[type][i] = new short[animationFrameCounts[type][i]];
        animationFrames[type][i] =
            new short[animationFrameCounts[type][i]][][];
      }

      for (int i = 0; i < actionCount; i++) {
        for (int j = 0; j < animationFrameCounts[type][i]; j++) {
          animationDurations[type][i][j] = (short) readShort(in);

          byte partCount = (byte) in.read();

          animationFrames[type][i][j] =
              new short[partCount][4];

          for (int k = 0; k < partCount; k++) {
            animationFrames[type][i][j][k][0] = (byte) in.read();
            animationFrames[type][i][j][k][1] = (short) readShort(in);
            animationFrames[type][i][j][k][2] = (short) readShort(in);
            animationFrames[type][i][j][k][3] = (short) readShort(in);
          }
        }
      }

      in.close();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Runs once: reads the world count and the cumulative offsets used by screen 13's step 8.
   */
  private static void loadWorldIndex() throws IOException {
    if (worldOffsets == null) {
      InputStream in;
      worldOffsets = new int[worldCount = (byte) readInt32(
          in = "/res/worlds.bin"
              .getClass()
              .getResourceAsStream("/res/worlds.bin"))];
      byte[] data = new byte[4 * worldCount];
      in.read(data);

      int pos = 0;
      for (int i = 0; i < worldCount; i++) {
        worldOffsets[i] = packInt32(data[pos],
            data[pos + 1], data[pos + 2], data[pos + 3]);
        pos += 4;
      }

      in.close();
    }
  }

  /**
   * Runs once, reading the mission count and one big-endian int per mission.
   */
  private static void loadMissionIndex() throws IOException {
    if (missionData == null) {
      InputStream in;
      missionData = new int[missionCount = (byte) readInt32(
          in = "/res/missions.bin"
              .getClass()
              .getResourceAsStream("/res/missions.bin"))];
      byte[] data = new byte[4 * missionCount];
      in.read(data);

      int pos = 0;
      for (int i = 0; i < missionCount; i++) {
        missionData[i] = packInt32(data[pos],
            data[pos + 1], data[pos + 2], data[pos + 3]);
        pos += 4;
      }

      in.close();
    }
  }

  // -------------------------------------------------------------------------
  //  Screen history / navigation
  // -------------------------------------------------------------------------

  static void changeScreen(byte newState) {
    // Pushes the current screen onto the four-deep history, dropping the oldest. For example,
    // history [1, 0, -1, -1] on screen 2 becomes [2, 1, 0, -1] when changing to 3.
    redrawPending = true;

    for (int i = 2; i >= 0; i--) {
      screenHistory[i + 1] = screenHistory[i];
    }

    screenHistory[0] = screenState;
    screenState = newState;

    // Screens 0, 19 and 20 keep the current text table. Every other screen replaces it with the
    // block whose index is its screen number.
    if (newState != -1
        && screenState != 0
        && screenState != 19
        && screenState != 20) {
      try {
        splitTextTable(readTextBlock(screenState));
      } catch (Exception ignored) {}
    }

    // Keys pressed on the old screen are dropped, the loading bar starts again, and the step,
    // cursor and scroll go back to 0 for the new screen.
    clearKeyQueue();
    resetScreenState();

    screenStep = 0;
    selectedIndex = 0;
    scrollOffset = 0;
  }

  /**
   * Returns to screenHistory[0] and shifts the history up, with -1 filling the last slot. Unlike
   * changeScreen, it leaves the key queue and scrollOffset as they are.
   */
  private static void popScreen() {
    redrawPending = true;
    screenState = screenHistory[0];

    for (int i = 0; i < 4; i++) {
      if (i != 3) {
        screenHistory[i] = screenHistory[i + 1];
      } else {
        screenHistory[3] = -1;
      }
    }

    // Screen 0 and -1 have no table to reload, so the current table stays.
    if (screenState != -1 && screenState != 0) {
      try {
        splitTextTable(readTextBlock(screenState));
      } catch (Exception ignored) {}
    }

    screenStep = 0;
    selectedIndex = 0;
  }

  // -------------------------------------------------------------------------
  //  Drawing helpers
  // -------------------------------------------------------------------------

  static void resetScreenState() {
    // Setting loadStep and loadTarget to -1 makes the next drawLoadingBar start the bar again from
    // empty.
    loadProgress = 0;
    loadStep = -1;
    loadTarget = -1;
  }

  /**
   * Clears the whole canvas and draws a title and a 156 px bar that grows by 156 / totalSteps with
   * each call. So a screen should call it once per stage, after resetScreenState. For example, 10
   * stages add 15 px each and reach 150 px.
   */
  static void drawLoadingBar(Graphics g, int totalSteps,
      boolean counterUp, String screenTitle) {
    try {
      if (screenWidth == -1 || screenHeight == -1) {
        return;
      }

      g.setClip(0, 0, screenWidth, screenHeight);

      if (loadTarget == -1 && loadStep == -1 || loadTarget < 0) {
        loadProgress = 0;
        loadTarget = 156; // total bar pixel width
        loadStep = (short) (156 / totalSteps); // pixels per step
      }

      g.setColor(0x000000);
      g.fillRect(0, 0, screenWidth, screenHeight);

      byte textHeight = fontLineHeight(normalizeFontId((byte) 7));
      // The title sits three line heights above the game area's bottom, and the bar one and a half
      // lines below it.
      int textY = 204 - (textHeight * 3);

      drawTextRun(g, screenTitle,
          88, textY + (textHeight / 3), (byte) 7, 1, null, null, -1);

      // Progress bar geometry
      int barPosY = textY + textHeight * 3 / 2;

      g.setClip(originX, originY, 176, 204);
      g.setColor(0xC3CACB);
      g.drawRect(10 + originX, barPosY + originY, 156, textHeight);

      loadProgress += loadStep;
      // The fill starts 2 px inside the outline and is 3 px shorter than loadProgress.
      g.fillRect(12 + originX, barPosY + 3 + originY, loadProgress - 3,
          textHeight - 5);
    } catch (Exception ignored) {
    }
  }

  /**
   * Draws a 21 px high label panel at (panelX, panelY) in game coordinates and returns the text's
   * offset from the panel's top. A bgColor of -1 draws no fill, and -2 picks from six fixed
   * colours by colorIndex, where an index outside 0 to 5 draws no fill.
   */
  static int drawLabeledPanel(Graphics g, String label, byte fontId, int unusedX, int unusedY,
      int colorIndex, int bgColor, int panelW, int panelH, int panelX,
      int panelY, int unused, byte leftArrow,
      byte rightArrow, Point2D boundsMin, Point2D boundsMax, int unusedColor) {
    g.setClip(originX, originY, 176, 204);
    if (bgColor != -1 && colorIndex != -1) {
      if (bgColor == -2) {
        switch (colorIndex) {
          case 0:
            bgColor = 0xE30000;
            break;
          case 1:
            bgColor = 0x00B20F;
            break;
          case 2:
            bgColor = 0xFF7CF3;
            break;
          case 3:
            bgColor = 0x54C2FF;
            break;
          case 4:
            bgColor = 0xCF66C7;
            break;
          case 5:
            bgColor = 0xFFA15D;
            break;
          default:
            bgColor = -1;
            break;
        }
      }
      if (bgColor != -1) {
        g.setColor(bgColor);
        g.fillRect(originX + panelX, originY + panelY, panelW, 21);
        g.setColor(0x000000);
        g.drawRect(originX + panelX, originY + panelY, panelW - 1, 21);
      }
    }
    byte textFont = normalizeFontId((byte) 7);
    byte textHeight = fontLineHeight(textFont);
    // Centres the text in 21 px, rounding up. For example, a 14 px font leaves 7 px, giving an
    // offset of 3 plus 1, which is 4.
    int textY = (21 - textHeight) / 2;
    if ((21 - textHeight) % 2 == 1) {
      textY++;
    }
    if (label.length() > 0) {
      drawTextRun(g, label, panelX + (panelW + 0) / 2, panelY + textY, textFont, 1, null, null, -1);
    }

    if (leftArrow != -1 || rightArrow != -1) {
      // Without arrow image 6, arrows are drawn as '<' and '>' text kept inside the game area. A
      // left arrow with frame 11 is drawn as '>'.
      if (images[6] == null) {
        if (leftArrow != -1) {
          if (leftArrow == 11) {
            int arrowX;
            if ((arrowX = panelX + 4) + font.charWidth('>') >= 176) {
              arrowX = 176 - font.charWidth('>') - 1;
            }
            drawTextRun(g, ">", arrowX, panelY + textY, textFont, -1, null, null, -1);
          } else {
            int arrowX;
            if ((arrowX = panelX + 4) < 0) {
              arrowX = 1;
            }
            drawTextRun(g, "<", arrowX, panelY + textY, textFont, -1, null, null, -1);
          }
        }
        if (rightArrow != -1) {
          int arrowX;
          if ((arrowX = panelX + panelW - 10) + font.charWidth('>') >= 176) {
            arrowX = 176 - font.charWidth('>') - 1;
          }
          drawTextRun(g, ">", arrowX, panelY + textY, textFont, -1, null, null, -1);
        }
      } else {
        if (leftArrow != -1) {
          int arrowX;
          if ((arrowX = panelX - 4) < 0) {
            arrowX = 1;
          }
          drawSpriteFrame(g, 6, arrowX, panelY - 2, leftArrow, null, null, -1);
        }
        if (rightArrow != -1) {
          int arrowX;
          // Sprite arrows are 25 px wide. The right arrow sits against the panel's right edge but
          // no further than x 151, so it stays inside the 176 px area.
          if ((arrowX = panelX + panelW - 25 + 2) + 25 > 176) {
            arrowX = 151;
          }
          drawSpriteFrame(g, 6, arrowX, panelY - 2, rightArrow, null, null, -1);
        }
      }
    }

    return textY;
  }

  // -------------------------------------------------------------------------
  //  World / dialog lifecycle
  // -------------------------------------------------------------------------

  private static void releaseAll() {
    // Frees everything screen 0 loaded, along with the world. Screens 8 and 18 call it before the
    // application exits.
    releaseMenuImages();
    releaseWorld();
    freeImage(6);
    freeImage(16);
    freeImage(17);
    freeImage(40);
    freeImage(18);
    freeImage(19);
    freeImage(20);
    freeImage(21);
    freeImage(25);
    freeImage(26);
    freeImage(23);
    freeImage(24);
    freeImage(10);
    freeImage(11);
    freeImage(12);
    freeImage(13);
    freeImage(14);
    freeImage(15);
    freeImage(22);
  }

  /**
   * Frees the backdrop, splash and menu art before a level loads, since levels need the memory for
   * world images.
   */
  private static void releaseMenuImages() {
    freeImage(4);
    freeImage(5);
    freeImage(23);
    freeImage(24);
    freeImage(10);
    freeImage(11);
    freeImage(12);
    freeImage(13);
    freeImage(14);
    freeImage(15);
    freeImage(22);
    freeImage(6);
  }

  /**
   * Clears every world array and object reference, empties the dialog, frees images 41 to 168 and
   * the animation arrays, and sets the mini-game to idle. After this world is null, and only
   * screen 13's step 2 builds a new one.
   */
  private static void releaseWorld() {
    try {
      if (world != null) {
        cWorld w = world;
        try { w.tiles = null; } catch (Exception ignored) {}
        try { w.layers = null; } catch (Exception ignored) {}
        try { w.decor = null; } catch (Exception ignored) {}
        try { w.tileFlags = null; } catch (Exception ignored) {}
        try { w.slots = null; } catch (Exception ignored) {}
        try { w.viewCenter = null; w.drawOffset = null; w.mapOrigin = null; } catch (Exception ignored) {}

        // Each object gets its release call before its slot is cleared.
        if (w.objects != null) {
          for (int i = 0; i < w.objects.length; i++) {
            try { if (w.objects[i] != null) w.objects[i].release(); } catch (Exception ignored) {}
            try { w.objects[i] = null; } catch (Exception ignored) {}
          }
        }
        try { w.objects = null; } catch (Exception ignored) {}
        try { w.hero = null; } catch (Exception ignored) {}
        try { w.slotTable = null; } catch (Exception ignored) {}

        System.gc();
      }
      world = null;
    } catch (Exception ignored) {}

    // dialog cleared
    cDialog d = dialog;
    try {
      d.title = null;
      d.text = null;
      d.table = null;
      d.items.removeAllElements();
    } catch (Exception ignored) {}

    System.gc();

    // release image slots from index 41 to 168
    int imageId = 41;
    try {
      while (imageId < 169) {
        freeImage(imageId);
        imageId++;
      }
    } catch (Exception ignored) {}

    // free level map arrays
    try {
      // The animation arrays themselves are dropped, so screen 13's step 9 must allocate them
      // again before loadAnimation can run.
      if (animationFrameCounts != null) {
        for (int i = 0; i < 69; i++) {
          if (animationFrameCounts[i] != null) {
            animationFrameCounts[i] = null;
            animationModules[i] = null;
            animationFrames[i] = null;
            animationDurations[i] = null;
          }
        }
      }
      if (animationFrameCounts != null) animationFrameCounts = null;
      if (animationModules != null) animationModules = null;
      if (animationFrames != null) animationFrames = null;
      if (animationDurations != null) animationDurations = null;
    } catch (Exception ignored) {}

    try {
      if (subGame != null) {
        subGame.releaseResources();
        subGame.state = -1;
      }
    } catch (Exception ignored) {}
    System.gc();
  }

  /**
   * With reloadImages true, all the world's images are loaded again after the mini-game freed them.
   * The offscreen buffer is created only if neither it nor its Graphics exist.
   */
  public static void enterLevel(boolean reloadImages) {
    // The reload covers image 47, the world's own image and every entry of its resource row,
    // matching what unloadLevelData freed.
    if (reloadImages) {
      loadImage(47);
      loadImage(world.worldId);
      for (int i = 0; i < Define.worldResources[worldId].length - 2; i++) {
        if (Define.worldResources[worldId][i + 2] != -1) {
          loadImage(Define.worldResources[worldId][i + 2]);
        }
      }
    }

    // The buffer keeps the same 64 by 32 margin as in run(). Only its size is updated when the
    // buffer already exists.
    if (bufferSize == null) {
      bufferSize = new Point2D(screenWidth + 64, screenHeight + 32);
    } else {
      bufferSize.setXY(screenWidth + 64, screenHeight + 32);
    }

    if (bufferImage != null || bufferGraphics != null) {
      return;
    }

    bufferImage = Image.createImage(bufferSize.x, bufferSize.y);
    bufferGraphics = bufferImage.getGraphics();
    bufferGraphics.translate(32, 16);
  }

  /**
   * Frees image 47, the world image and every resource in the world's row, so the mini-game has
   * memory. world must not be null here.
   */
  public static void unloadLevelData() {
    freeImage(47);
    freeImage(world.worldId);
    for (int i = 0; i < Define.worldResources[worldId].length - 2; i++) {
      freeImage(Define.worldResources[worldId][i + 2]);
    }
    System.gc();
  }

  /**
   * Mode 0 is the state that screen 14's dialog branch updates each frame. pageId is set after
   * enterMode returns.
   */
  static void openDialog(int dialogId) {
    dialog.enterMode((byte) 0);
    dialog.pageId = (short) dialogId;
  }

  /**
   * Copies the hero's health, energy and maximum health into the mini-game, along with the given
   * parameters. enterState(0) then starts its five-frame loading sequence, which screen 14 runs.
   */
  static void startSubGame(short encounterId, byte difficulty, byte sequenceLimit,
      short timeLimit, short speed, byte objectCount) {
    cSubGame m = subGame;
    m.health = world.hero.health;
    m.energy = world.hero.energy;
    m.maxHealth = world.hero.maxHealth;
    m.maxEnergy = 100;
    m.difficulty = difficulty;
    m.sequenceLimit = sequenceLimit;
    m.timeLimit = timeLimit;
    m.speed = (byte) speed;
    m.objectCount = objectCount;
    // These world and level pairs load image 30 for the mini-game, and all others load image 28.
    // maxEnergy 100 is the maximum of the magic bar.
    if (worldId == 6 && levelId == 7
        || worldId == 2 && levelId == 2
        || worldId == 8 && levelId == 10
        || worldId == 5 && levelId == 6
        || worldId == 9 && levelId == 11
        || worldId == 9 && levelId == 20
        || worldId == -1 && levelId == -1) {
      m.iconImage = 30;
      m.iconWidth = 30;
      m.iconHeight = 58;
    } else {
      m.iconImage = 28;
      m.iconWidth = 30;
      m.iconHeight = 58;
    }
    m.enterState((byte) 0);
  }

  /**
   * Lists the 22 legend entries from listScroll on, one per line. Each row has an icon from
   * cWorld.drawIcon and the text of section 2 entry i + 7. Triangles at the top and bottom mark
   * entries above or below the page.
   */
  private static void drawItemList(Graphics g) {
    g.setColor(0x666666);
    g.fillRect(originX, originY, 176, 204);
    int y = fontHeight;
    byte row = 0;
    byte available = (byte) (204 / fontHeight - 2);
    for (byte i = listScroll; i < listScroll + available; ++i) {
      if (i < 22) {
        g.setColor(0xaaaaaa);
        g.drawLine(22 + originX, y + originY, 176 + originX, y + originY);
        g.setColor(0x999999);
        g.drawLine(originX, y + originY, 22 + originX, y + originY);
        cWorld.drawIcon(g, i, originX, y + originY, 10);
        drawTextRun(g, getText(2, (i + 7), -1), 22, y, (byte) -1, -1, null, null, -1);
        // Row y is (row + 1) * fontHeight, so the first row starts one line down.
        y = ((++row) + 1) * fontHeight;
      }
    }
    drawTextLine(g, "# " + getText(0, 0, -1), 176, 204 - fontHeight, 2, null, null, -1);
    if (listScroll > 0) {
      g.fillTriangle(originX + 88, originY, originX + 88 - 3, originY + 5, originX + 88 + 3, originY + 5);
    }
    if (listScroll + available < 22) {
      g.fillTriangle(originX + 88, originY + 204, originX + 88 - 3, originY + 204 - 5, originX + 88 + 3, originY + 204 - 5);
    }
  }

  /**
   * T is inferred as RuntimeException at each call site, so checked exceptions such as IOException
   * pass through methods that do not declare them. Callers write "throw rethrow(t)" so that the
   * statement counts as a throw.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
