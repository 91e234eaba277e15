/*
 * Walks the map with one chapter cleared, checks that Right reaches no unopened chapter, enters
 * and leaves a strip, and returns to the menu with puzzle 0's score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldMapTest {
  @Test
  public void walksBetweenOpenedChaptersOnlyEntersOneAndReturnsWithTheScore() throws Exception {
    Game.startCleared(1);
    Game.cleared(0);
    Game.continueToMap();
    assertEquals(1, PuzzleCanvas.currentChapter);
    Game.press(-4);
    // Right stays idle because no opened chapter lies that way.
    assertEquals(0, Game.canvas.mapPhase);
    Game.press(-2);
    Game.waitFor(() -> Game.canvas.mapPhase == 0 && PuzzleCanvas.currentChapter == 0);
    Game.strip(-5);
    Game.press(-6);
    Game.waitFor(() -> Game.canvas.mapPhase == 0);
    assertEquals(0, PuzzleCanvas.currentChapter);
    Game.press(-6);
    Game.waitFor(() -> PuzzleCanvas.gameState == 2);
    // A clear of puzzle 0 in its target moves is worth 100.
    assertEquals(100, Game.get("highScore"));
  }
}
