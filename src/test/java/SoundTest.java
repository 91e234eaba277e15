/*
 * Checks that the map tune follows the sound toggle, saves it in the DC record, stops and resumes
 * on hide and show, and stops on leaving for the menu.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
  static boolean playing() throws Exception {
    Player player = (Player) Game.get("bgmPlayer");
    // Playing means a player exists and is in the STARTED state.
    return player != null && player.getState() == Player.STARTED;
  }

  @Test
  public void theMapTuneFollowsTheToggleTheSavedSettingAndVisibility() throws Exception {
    Game.startCleared(0);
    Game.continueToMap();
    Game.waitFor(SoundTest::playing);
    Game.press(-7);
    assertFalse(playing());
    // Byte 110 is the same byte MenuTest reads after turning sound off.
    assertEquals(1, Game.record("DC")[110]);
    Game.press(-7);
    assertTrue(playing());
    assertEquals(0, Game.record("DC")[110]);
    Game.call("hideNotify");
    assertFalse(playing());
    Game.call("showNotify");
    assertTrue(playing());
    Game.press(-6);
    Game.waitFor(() -> (int) Game.get("screen") == 2 && !playing());
  }
}
