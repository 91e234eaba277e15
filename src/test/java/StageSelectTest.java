/*
 * Checks that stage select opens only selectable puzzles and that a cleared replay leaves puzzle
 * state and high score untouched.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageSelectTest {
  @Test
  public void opensOnlySelectablePuzzlesAndAReplaySavesNothing() throws Exception {
    Game.start();
    Game.toMenu();
    PuzzleCanvas.puzzleState[0] = 0x1000;
    Game.menu(2);
    assertEquals(30, Game.get("screen"));
    Game.press(-4);
    Game.press(-2);
    assertEquals(2, PuzzleCanvas.currentChapter);
    Game.press(-5);
    // Chapter 2 is not open, so Select stays in the menu state.
    assertEquals(2, PuzzleCanvas.gameState);
    Game.press(-1);
    Game.press(-3);
    assertEquals(0, PuzzleCanvas.currentChapter);
    Game.press(-5);
    Game.waitFor(() -> PuzzleCanvas.gameState == 5 && Game.canvas.subState == 1);
    Game.moves("RRLU");
    Game.waitFor(() -> PuzzleCanvas.gameState == 16 && (int) Game.get("screen") == 30);
    // Clearing puzzle 0 from stage select keeps its 0x1000 state and the high score of 0.
    assertEquals(0x1000, PuzzleCanvas.puzzleState[0]);
    assertEquals(0, Game.get("highScore"));
    Game.press(-6);
    Game.waitFor(() -> (int) Game.get("screen") == 2);
  }
}
