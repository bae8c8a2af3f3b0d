/*
 * Checks the sound setting, state 8, which three UPs from the main menu reach. FIRE there toggles
 * soundOff, which stops the tune, and playingSound stays -1 at the title and for the bomb. Turning
 * sound back on starts nothing until the title is entered again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest
{
  @Test
  public void soundOffStopsTheTuneAndKeepsEverySoundSilent() throws Exception
  {
    Phone phone = Phone.start();
    // The title tune plays.
    assertEquals(0, phone.number("playingSound"));
    phone.keys(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
    assertEquals(8, phone.game.state);
    phone.keys(Phone.FIRE);
    assertEquals(1, phone.game.soundOff);
    assertEquals(-1, phone.number("playingSound"));
    // Back at the title, the tune stays silent, and so does the bomb in play.
    phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    assertEquals(4, phone.game.state);
    phone.keys(Phone.FIRE, '3');
    assertEquals(-1, phone.number("playingSound"));
    // This time the settings screen is reached as the pause menu's third item.
    phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
    assertEquals(0, phone.game.soundOff);
    phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    assertEquals(-1, phone.number("playingSound"));
    // Only entering the title again through setState restarts its tune.
    phone.game.setState(4);
    assertEquals(0, phone.number("playingSound"));
  }
}
