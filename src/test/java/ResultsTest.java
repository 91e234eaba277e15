/*
 * Checks the results screen after the last story: the gems and clears it counts, and that fewer
 * than seven gems return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResultsTest {
  /** Clears all six chapters with the given number of gems and plays the story into the results. */
  static void results(int gems) throws Exception {
    Game.startCleared(6);
    // Pending story at stage 5 makes Continue play the final story before the results.
    Game.set("storyPending", true);
    Game.set("storyStage", 5);
    for (int i = 0; i < gems; i++) {
      PuzzleCanvas.puzzleState[Game.canvas.gemPuzzles[i]] = 0x1F00 | 30;
    }
    Game.menu(0);
    Game.waitFor(() -> (int) Game.get("screen") == 40);
    Game.pageThrough(40);
    // Frame above 20 gives the results screen time to count up before Select.
    Game.waitFor(() -> (int) Game.get("screen") == 60 && Game.canvas.frame > 20);
    assertEquals(gems, Game.canvas.gemsFound);
    assertEquals(gems, Game.canvas.clearedCount);
    Game.press(-5);
  }

  @Test
  public void fewerThanSevenGemsLeadBackToTheMenu() throws Exception {
    results(6);
    Game.waitFor(() -> (int) Game.get("screen") == 2);
    // The story stage stays at 5 when there are too few gems.
    assertEquals(5, Game.get("storyStage"));
  }
}
