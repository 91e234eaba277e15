/*
 * Plays step 0 of the first chapter, checking blocked moves, collecting a flag before the exit
 * counts, a clear above the target, and then a death that restarts a puzzle.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
  @Test
  public void wallsAndEdgesBlockTheExitWaitsForFlagsAndEnemiesKill() throws Exception {
    Game.startCleared(0);
    Game.cleared(1);
    Game.continueToMap();
    Game.strip(-5);
    Game.play();
    Level level = PuzzleCanvas.level;
    int flag = 0;
    // Finds the index of the first tile carrying the flag bit 0x20.
    while ((level.tiles[flag] & 0x20) == 0) {
      flag++;
    }
    // Tile 0 is set to each wall value in turn, and neither U nor L may count as a move.
    for (int wall : new int[] {11, 16}) {
      level.tiles[0] = wall;
      Game.moves("UL");
      assertEquals(0, PuzzleCanvas.moveCount);
    }
    Game.moves("RU");
    assertEquals(2, PuzzleCanvas.moveCount);
    // Reaching the exit before the flag is taken does not end the puzzle.
    assertEquals(1, Game.canvas.subState);
    Game.moves("DR");
    assertEquals(0, level.tiles[flag] & 0x20);
    Game.moves("LU");
    Game.waitFor(() -> (int) Game.get("overlayImage") == 72);
    Game.waitFor(() -> (int) Game.get("screen") == 101 && Game.canvas.mapPhase == 3);
    // Six moves against puzzle 0's target of 4 (see NewGameTest's 0x1B04) give high byte 0x1A
    // instead of 0x1B.
    assertEquals(0x1A06, PuzzleCanvas.puzzleState[0]);

    Game.strip(-4);
    Game.strip(-4);
    Game.play();
    Game.moves("RR");
    // Two Rights in the third step run into an enemy, giving subState 5.
    assertEquals(5, Game.canvas.subState);
    Game.waitFor(() -> PuzzleCanvas.deathCount == 1);
    Game.waitFor(() -> Game.canvas.subState == 1);
    // After the death the puzzle restarts with its move count back at 0.
    assertEquals(0, PuzzleCanvas.moveCount);
    Game.press(-6);
    Game.waitFor(() -> PuzzleCanvas.gameState == 11);
  }
}
