import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless host: keys go through canvas.keyPressed, state
 * is read from the canvas and the record stores.
 */
class Game {
  static Main main;
  static PuzzleCanvas canvas;

  /** Starts the game and waits for the language picker (state -2). */
  static void start() throws Exception {
    new Thread(() -> Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "Main"})).start();
    attach();
  }

  /**
   * Quits from the menu with the right soft key. The game's thread then waits in serviceRepaints
   * for a display it no longer has; it is ended here, as a closing host would.
   */
  static void quit() throws Exception {
    canvas.keyPressed(-7);
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != main);
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().equals("PuzzleCanvas") && frame.getMethodName().equals("run")) {
          while (thread.isAlive()) {
            thread.interrupt();
            thread.join(100);
          }
          break;
        }
      }
    }
  }

  /** Starts the MIDlet again in the same host after quit, as a player restarting the game. */
  static void restart() throws Exception {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    attach();
  }

  private static void attach() throws Exception {
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main && PuzzleCanvas.gameState == -2);
    main = (Main) MIDletBridge.getCurrentMIDlet();
    canvas = main.canvas;
  }

  /** Picks the highlighted language and waits for the main menu. */
  static void toMenu() throws Exception {
    press(-5);
    waitFor(() -> PuzzleCanvas.gameState == 2 && (int) get("screen") == 2);
  }

  /** Starts at the menu with the first chapters cleared and the opening story seen. */
  static void startCleared(int chapters) throws Exception {
    start();
    toMenu();
    for (int i = 0; i < chapters; i++) {
      ((boolean[]) get("chapterCleared"))[i] = true;
    }
    set("storyPending", false);
  }

  /** Marks puzzles as cleared within their limit in their target moves. */
  static void cleared(int... puzzles) {
    for (int puzzle : puzzles) {
      PuzzleCanvas.puzzleState[puzzle] = 0x1B00 | canvas.targetMoves[puzzle];
    }
  }

  /** Moves the menu to an item with Right, then selects it. */
  static void menu(int item) throws Exception {
    while ((int) get("selectedMenuItem") != item) {
      press(-4);
    }
    press(-5);
  }

  /** From the menu: Continue onto the world map. */
  static void continueToMap() throws Exception {
    menu(0);
    waitFor(() -> (int) get("screen") == 101 && Game.canvas.mapPhase == 0);
  }

  /** On the map: presses a key and waits for the chapter strip to read keys again. */
  static void strip(int code) throws Exception {
    press(code);
    waitFor(() -> canvas.mapPhase == 3);
  }

  /** From the chapter strip: selects the step and waits for the puzzle to read moves. */
  static void play() throws Exception {
    press(-5);
    waitFor(() -> PuzzleCanvas.gameState == 12 && canvas.subState == 1);
  }

  /** Presses a key, then a key no screen reads, so that the frame that took the first has ended. */
  static void press(int code) throws Exception {
    for (int key : new int[] {code, 1}) {
      canvas.keyPressed(key);
      waitFor(() -> (int) get("keyCode") == 0);
    }
  }

  /** Selects through the pages of a story or the epilogue until that screen is left. */
  static void pageThrough(int screen) throws Exception {
    while ((int) get("screen") == screen) {
      press(-5);
    }
  }

  /** Plays moves in a puzzle: U, D, L, R, each pressed when the puzzle reads a move. */
  static void moves(String keys) throws Exception {
    for (char c : keys.toCharArray()) {
      waitFor(() -> canvas.subState == 1 || canvas.subState == 2);
      press(-1 - "UDLR".indexOf(c));
      waitFor(() -> canvas.subState != 3 && canvas.subState != 4);
    }
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  private static Field field(String name) throws Exception {
    Field f = PuzzleCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String name) throws Exception {
    return field(name).get(canvas);
  }

  static void set(String name, Object value) throws Exception {
    field(name).set(canvas, value);
  }

  static void call(String name) throws Exception {
    Method m = PuzzleCanvas.class.getDeclaredMethod(name);
    m.setAccessible(true);
    m.invoke(canvas);
  }

  static byte[] record(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }
}
