/*
 * Opens help from the menu, pages down and up, and leaves with the right soft key back to the
 * menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
  @Test
  public void pagesWithUpAndDownAndLeavesWithBack() throws Exception {
    Game.start();
    Game.toMenu();
    // Left from item 1 wraps to the last item, 4, as MenuTest shows.
    Game.press(-3);
    Game.press(-5);
    Game.waitFor(() -> (int) Game.get("screen") == 80);
    assertTrue(Game.canvas.totalLines > Game.canvas.linesPerPage);
    Game.press(-2);
    // Down scrolls by one full page, and Up from there returns to the top.
    assertEquals(Game.canvas.linesPerPage, Game.canvas.scrollOffset);
    Game.press(-1);
    assertEquals(0, Game.canvas.scrollOffset);
    Game.press(-7);
    Game.waitFor(() -> (int) Game.get("screen") == 2);
  }
}
