import static org.junit.Assert.*;

import org.junit.Test;

public class ChapterStripTest {
  @Test
  public void movesAlongStepsAndForksShowingEachStepsStatus() throws Exception {
    Game.start();
    Game.toMenu();
    String[] strings = (String[]) Game.get("strings");
    ((boolean[]) Game.get("levelCleared"))[0] = true;
    ((boolean[]) Game.get("levelCleared"))[1] = true;
    Game.set("storyPending", false);
    PuzzleCanvas.puzzleState[8] = 0x1B09;
    PuzzleCanvas.puzzleState[9] = 0x1B13;
    PuzzleCanvas.puzzleState[10] = 0x1B0F;
    PuzzleCanvas.puzzleState[12] = 0x1800;
    Game.continueToMap();
    Game.strip(-5);
    Game.strip(-4);
    Game.strip(-4);
    assertEquals(2, PuzzleCanvas.currentStep);
    Game.waitFor(() -> strings[48].equals(Game.canvas.statusText));
    Game.strip(-1);
    assertEquals(3, PuzzleCanvas.currentStep);
    Game.waitFor(() -> strings[47].equals(Game.canvas.statusText));
    Game.strip(-3);
    Game.strip(-2);
    assertEquals(4, PuzzleCanvas.currentStep);
    Game.waitFor(() -> strings[46].equals(Game.canvas.statusText));
    Game.strip(-3);
    assertEquals(2, PuzzleCanvas.currentStep);
    Game.strip(-4);
    Game.play();
    assertEquals(12, PuzzleCanvas.currentPuzzle);
  }
}
