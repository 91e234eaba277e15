/*
 * Starts a new game with nothing saved and checks that the story pages three lines a Select, then
 * goes to the map with the story no longer pending.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
  @Test
  public void aNewGameShowsTheStoryThreeLinesAPageThenTheMap() throws Exception {
    Game.start();
    Game.toMenu();
    Game.menu(1);
    Game.waitFor(() -> (int) Game.get("screen") == 40 && Game.get("textLines") != null);
    int lines = ((String[]) Game.get("textLines")).length;
    assertTrue(lines > 3);
    for (int page = 3; page < lines; page += 3) {
      Game.press(-5);
      // Each Select moves textOffset on by three, until the last page.
      assertEquals(page, Game.get("textOffset"));
    }
    Game.press(-5);
    Game.waitFor(() -> (int) Game.get("screen") == 101);
    assertEquals(false, Game.get("storyPending"));
  }
}
