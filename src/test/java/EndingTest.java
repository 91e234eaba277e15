/*
 * Opens the final chapter's last step with puzzles 45 to 48 cleared, plays it, and checks that the
 * ending follows and returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EndingTest {
  @Test
  public void theLastStepOfTheFinalChapterShowsTheEnding() throws Exception {
    Game.startCleared(6);
    Game.set("allCleared", true);
    Game.set("storyStage", 6);
    Game.cleared(45, 46, 47, 48);
    Game.continueToMap();
    // Each key must move the map one chapter further, so six keys walk to the final chapter.
    for (int key : new int[] {-1, -4, -1, -1, -4, -4}) {
      int from = PuzzleCanvas.currentChapter;
      Game.press(key);
      Game.waitFor(() -> Game.canvas.mapPhase == 0 && PuzzleCanvas.currentChapter == from + 1);
    }
    Game.strip(-5);
    for (int i = 0; i < 4; i++) {
      Game.strip(-4);
    }
    Game.play();
    // Forty-four moves that clear the last step and lead to screen 50.
    Game.moves("UDDDDDLDURRDRULLUURRURRDDLRUULLDLLUULLDURRUR");
    Game.waitFor(() -> (int) Game.get("screen") == 50);
    Game.press(-5);
    Game.waitFor(() -> PuzzleCanvas.gameState == 2);
    assertEquals(true, Game.get("storyShown"));
  }
}
