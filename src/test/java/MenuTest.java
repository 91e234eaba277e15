/*
 * Checks menu wrapping while Continue is hidden and shown, the sound toggle's saved byte, and that
 * quitting saves puzzle state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
  @Test
  public void itemsWrapPastTheHiddenContinueAndTheRightSoftKeySavesAndQuits() throws Exception {
    Game.start();
    Game.toMenu();
    assertEquals(1, Game.get("selectedMenuItem"));
    Game.press(-3);
    // With story stage 0, Continue (item 0) is skipped: Left from 1 wraps to 4 and Right from 4
    // wraps to 1.
    assertEquals(4, Game.get("selectedMenuItem"));
    Game.press(-4);
    assertEquals(1, Game.get("selectedMenuItem"));
    Game.menu(3);
    assertEquals(false, Game.get("soundEnabled"));
    assertEquals(1, Game.record("DC")[110]);

    Game.set("storyStage", 1);
    Game.press(-3);
    Game.press(-3);
    Game.press(-3);
    // Once story stage is 1, three Lefts from item 3 reach item 0.
    assertEquals(0, Game.get("selectedMenuItem"));

    PuzzleCanvas.puzzleState[5] = 7;
    Game.quit();
    // Byte 11 of the DC record holds the 7 set for puzzle 5.
    assertEquals(7, Game.record("DC")[11]);
  }
}
