/*
 * Walks the chapter strip of chapter 2 with the arrow keys, with puzzles 8 to 10 cleared and
 * puzzle 12 given a set state, and checks which step each key reaches and that each step shows its
 * own status string.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChapterStripTest {
  @Test
  public void movesAlongStepsAndForksShowingEachStepsStatus() throws Exception {
    Game.startCleared(2);
    String[] strings = (String[]) Game.get("strings");
    Game.cleared(8, 9, 10);
    PuzzleCanvas.puzzleState[12] = 0x1800;
    Game.continueToMap();
    // Select opens the strip, and two Rights reach step 2.
    Game.strip(-5);
    Game.strip(-4);
    Game.strip(-4);
    assertEquals(2, PuzzleCanvas.currentStep);
    Game.waitFor(() -> strings[48].equals(Game.canvas.statusText));
    Game.strip(-1);
    assertEquals(3, PuzzleCanvas.currentStep);
    Game.waitFor(() -> strings[47].equals(Game.canvas.statusText));
    // Left, then Down, moves from step 3 to step 4, and from there Left returns to step 2.
    Game.strip(-3);
    Game.strip(-2);
    assertEquals(4, PuzzleCanvas.currentStep);
    Game.waitFor(() -> strings[46].equals(Game.canvas.statusText));
    Game.strip(-3);
    assertEquals(2, PuzzleCanvas.currentStep);
    Game.strip(-4);
    Game.play();
    // One Right from step 2 and Select open puzzle 12.
    assertEquals(12, PuzzleCanvas.currentPuzzle);
  }
}
