/*
 * Checks that the upper branch of a fork in chapter 2 opens only once puzzle 10 has a clear within
 * its limit, by reading stepLayout, which holds three entries per step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapRulesTest {
  @Test
  public void aForksUpperBranchOpensOnlyAfterAClearWithinTheLimit() throws Exception {
    Game.startCleared(2);
    Game.cleared(8, 9);
    PuzzleCanvas.puzzleState[10] = 0x1A14;
    Game.continueToMap();
    Game.strip(-5);
    assertEquals(0, Game.canvas.stepLayout[3 * 3]);
    assertEquals(3, Game.canvas.stepLayout[4 * 3]);
    Game.press(-6);
    Game.waitFor(() -> Game.canvas.mapPhase == 0);
    // Setting 0x100 turns 0x1A14 into 0x1B14, the high byte that Game.cleared writes for a clear
    // within the limit.
    PuzzleCanvas.puzzleState[10] |= 0x100;
    Game.strip(-5);
    assertEquals(5, Game.canvas.stepLayout[3 * 3]);
    assertEquals(3, Game.canvas.stepLayout[4 * 3]);
  }
}
