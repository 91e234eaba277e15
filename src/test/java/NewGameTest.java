/*
 * Checks that Continue reaches the map, and that New Game asks first: choosing the second option
 * keeps progress, while the default choice resets it, saves it and starts the story.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void continueReachesTheMapAndNewGameAsksBeforeClearingProgress() throws Exception {
    Game.startCleared(1);
    Game.cleared(0);
    Game.continueToMap();
    assertEquals(1, Game.get("storyStage"));
    Game.press(-6);
    Game.waitFor(() -> PuzzleCanvas.gameState == 2);

    Game.menu(1);
    assertEquals(20, Game.get("screen"));
    // Down moves to the second choice, so Select leaves the progress as it was.
    Game.press(-2);
    Game.press(-5);
    Game.waitFor(() -> (int) Game.get("screen") == 2);
    assertEquals(1, Game.get("storyStage"));
    assertEquals(0x1B04, PuzzleCanvas.puzzleState[0]);

    Game.menu(1);
    assertEquals(0, Game.get("dialogChoice"));
    Game.press(-5);
    Game.waitFor(() -> (int) Game.get("screen") == 40);
    assertEquals(0, Game.get("storyStage"));
    assertEquals(0x1200, PuzzleCanvas.puzzleState[0]);
    // Byte 0 of the DC record is the high byte of puzzle 0's reset state.
    assertEquals(0x1200, Game.record("DC")[0] << 8);
  }
}
