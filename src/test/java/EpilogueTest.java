/*
 * From a seven-gem results screen, checks the epilogue's timing and that it ends on the map with
 * all chapters cleared and story stage 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EpilogueTest {
  @Test
  public void sevenGemsLeadFromTheResultsThroughTheEpilogueToTheFinalChapter() throws Exception {
    ResultsTest.results(7);
    Game.waitFor(() -> (int) Game.get("screen") == 70);
    long start = System.currentTimeMillis();
    Game.waitFor(() -> Game.canvas.subState == 2);
    // Timed from when screen 70 is first seen until subState 2, with waitFor polling every 10 ms;
    // it must fall between 1.5 and 4 seconds.
    long drop = System.currentTimeMillis() - start;
    assertTrue("drop took " + drop, drop > 1500 && drop < 4000);
    Game.pageThrough(70);
    Game.waitFor(() -> (int) Game.get("screen") == 101);
    assertEquals(true, Game.get("allCleared"));
    assertEquals(6, Game.get("storyStage"));
  }
}
