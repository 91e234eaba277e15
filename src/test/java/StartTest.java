/*
 * Checks that the game starts in the language picker on the 240 by 320 screen given to the host.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void startsAtTheLanguagePickerOnA240By320Screen() throws Exception {
    Game.start();
    assertEquals(-2, PuzzleCanvas.gameState);
    assertEquals(240, Game.canvas.getWidth());
    assertEquals(320, Game.canvas.getHeight());
  }
}
