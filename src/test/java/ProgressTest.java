/*
 * Clears the third step of chapter 0 within its limit and checks that chapter 0 is marked cleared,
 * that the next story plays, and that the map then opens chapter 1 and lets the player walk back
 * and forth.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {
  @Test
  public void aClearWithinTheLimitOfAChaptersLastStepOpensTheNextChapterAndItsStory() throws Exception {
    Game.startCleared(0);
    Game.cleared(0, 1);
    Game.continueToMap();
    Game.strip(-5);
    Game.strip(-4);
    Game.strip(-4);
    Game.play();
    Game.moves("UDDRRURUU");
    Game.waitFor(() -> (int) Game.get("screen") == 40);
    // Nine moves are stored as the low byte 0x09, under the 0x1B high byte for a clear within the
    // limit.
    assertEquals(0x1B09, PuzzleCanvas.puzzleState[2]);
    assertTrue(((boolean[]) Game.get("chapterCleared"))[0]);
    assertEquals(1, Game.get("storyStage"));
    Game.pageThrough(40);
    Game.waitFor(() -> Game.canvas.mapPhase == 0);
    assertEquals(1, PuzzleCanvas.currentChapter);
    Game.press(-2);
    // Down reaches chapter 0 and Up returns to chapter 1, so both are open.
    Game.waitFor(() -> Game.canvas.mapPhase == 0 && PuzzleCanvas.currentChapter == 0);
    Game.press(-1);
    Game.waitFor(() -> Game.canvas.mapPhase == 0 && PuzzleCanvas.currentChapter == 1);
  }
}
