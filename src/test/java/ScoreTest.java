/*
 * Checks the score taken from puzzle states each time the menu is reached from the map, its
 * saving, and that a lower score never replaces a higher one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreTest {
  static void mapAndBack() throws Exception {
    Game.continueToMap();
    Game.press(-6);
    Game.waitFor(() -> (int) Game.get("screen") == 2);
  }

  @Test
  public void tenPointsOffPerMoveOverTargetAndTheHighScoreOnlyRises() throws Exception {
    Game.startCleared(0);
    // Three puzzles stored with 7, 16 and 18 moves must give a score of 80.
    PuzzleCanvas.puzzleState[0] = 0x1A00 | 7;
    PuzzleCanvas.puzzleState[1] = 0x1A00 | 16;
    PuzzleCanvas.puzzleState[2] = 0x1A00 | 18;
    mapAndBack();
    assertEquals(80, Game.get("highScore"));
    assertEquals(80, Game.record("HIGHSCORE")[3]);

    // Above the 80 this progress gives, so the value must be kept.
    Game.set("highScore", 500);
    mapAndBack();
    assertEquals(500, Game.get("highScore"));
  }
}
