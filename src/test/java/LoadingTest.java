/*
 * Checks the state after the first load with nothing saved: every sprite image loaded, all puzzles
 * at 0, story stage 0 with the story pending, and sound on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoadingTest {
  @Test
  public void loadsEveryImageThenAFreshGameWhenNothingIsSaved() throws Exception {
    Game.start();
    Game.toMenu();
    // loadProgress reads 82 once loading has finished.
    assertEquals(82, Game.get("loadProgress"));
    for (Image image : PuzzleCanvas.sprites) {
      assertNotNull(image);
    }
    assertEquals(32, PuzzleCanvas.sprites[37].getWidth());
    for (int state : PuzzleCanvas.puzzleState) {
      assertEquals(0, state);
    }
    assertEquals(0, Game.get("storyStage"));
    assertEquals(true, Game.get("storyPending"));
    assertEquals(true, Game.get("soundEnabled"));
  }
}
