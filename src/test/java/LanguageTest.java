/*
 * Picks a language with Up and Down, then checks that it is saved and is highlighted, with the
 * same strings, after a quit and restart.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest {
  @Test
  public void theChosenLanguageIsSavedAndHighlightedOnTheNextStart() throws Exception {
    Game.start();
    assertEquals(0, Game.get("languageIndex"));
    Game.press(-1);
    // Up from the first language wraps to index 4, and two Downs then go 4 to 0 to 1.
    assertEquals(4, Game.get("languageIndex"));
    Game.press(-2);
    Game.press(-2);
    assertEquals(1, Game.get("languageIndex"));
    Game.toMenu();
    // Byte 3 of the LANGUAGE record holds the chosen index.
    assertEquals(1, Game.record("LANGUAGE")[3]);
    String[] chosen = ((String[]) Game.get("strings")).clone();

    Game.quit();
    Game.restart();
    assertEquals(1, Game.get("languageIndex"));
    Game.toMenu();
    assertArrayEquals(chosen, (String[]) Game.get("strings"));
  }
}
