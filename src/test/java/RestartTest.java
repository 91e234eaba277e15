/*
 * Clears puzzle 0, quits, wipes the static state in memory and restarts, so every checked value
 * must come back from the record stores.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RestartTest {
  @Test
  public void progressAndHighScoreSurviveARestart() throws Exception {
    Game.startCleared(0);
    Game.continueToMap();
    Game.strip(-5);
    Game.play();
    Game.moves("RRLU");
    Game.waitFor(() -> (int) Game.get("screen") == 101 && Game.canvas.mapPhase == 3);
    Game.press(-6);
    Game.waitFor(() -> Game.canvas.mapPhase == 0);
    Game.press(-6);
    Game.waitFor(() -> (int) Game.get("screen") == 2);
    assertEquals(100, Game.get("highScore"));

    Game.quit();
    // puzzleState is static and stays as it was when the MIDlet restarts in the same process, so
    // it is zeroed here.
    Arrays.fill(PuzzleCanvas.puzzleState, 0);
    Game.set("highScore", 0);
    Game.restart();
    Game.toMenu();
    assertEquals(0x1B04, PuzzleCanvas.puzzleState[0]);
    assertEquals(100, Game.get("highScore"));
    assertEquals(false, Game.get("storyPending"));
    // With progress restored, Continue is shown and starts selected.
    assertEquals(0, Game.get("selectedMenuItem"));
  }
}
