/*
 * Plays the gem puzzle 11 twice when seven gems are already held, checking that the eighth gem is
 * counted once and that each clear runs the epilogue and returns to the map with all chapters
 * cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EighthGemTest {
  @Test
  public void theEighthGemRunsTheEpilogueAndAGemIsAwardedOnce() throws Exception {
    Game.startCleared(2);
    Game.set("gemCount", 7);
    for (int i = 1; i < 8; i++) {
      PuzzleCanvas.puzzleState[Game.canvas.gemPuzzles[i]] = 0x1F00 | 30;
    }
    Game.cleared(8, 9, 10);
    Game.continueToMap();
    Game.strip(-5);
    Game.strip(-4);
    Game.strip(-4);
    Game.strip(-1);
    for (int play = 0; play < 2; play++) {
      Game.play();
      // Twenty-four moves, which is 0x18, the low byte of the state checked below.
      Game.moves("DDDDLDLULUDRRURURRDULULL");
      // The second play may leave for either screen, so the test waits for both.
      Game.waitFor(() -> (int) Game.get("screen") == 70 || (int) Game.get("screen") == 101);
      assertEquals(0x1F18, PuzzleCanvas.puzzleState[11]);
      // The count stays 8 after the replay, so a gem is awarded once.
      assertEquals(8, Game.get("gemCount"));
      Game.waitFor(() -> Game.get("textLines") != null);
      Game.pageThrough(70);
      Game.waitFor(() -> (int) Game.get("screen") == 101 && Game.canvas.mapPhase == 3);
      assertEquals(true, Game.get("allCleared"));
    }
  }
}
