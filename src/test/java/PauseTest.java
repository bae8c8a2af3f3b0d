/*
 * Checks the pause screen, state 12: the left soft key pauses play, and each pause-menu item opens
 * its screen. The right soft key returns from each of those screens and then resumes play at the
 * same frameCount. It also checks exit to the title, and that pauseApp pauses only during play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void leftSoftKeyPausesPlayAndRightSoftKeyResumes() throws Exception
  {
    Phone phone = Phone.start().keys(Phone.FIRE).paint(3);
    // Kept to show that no frame advanced while the game was paused.
    int frames = phone.number("frameCount");
    assertEquals(12, phone.keys(Phone.LEFT_SOFT).game.state);
    phone.paint(1);
    // A white pixel above the bottom bar shows that the pause menu's panel was drawn.
    assertEquals(0xFFFFFF, phone.pixel(phone.game.screenWidth - 10, phone.game.bottomBarY - 5));
    int[] screens = {6, 7, 8, 9};
    for (int i = 0; i < screens.length; i++)
    {
      // The pause menu opens on its first item each time.
      for (int j = 0; j < i; j++)
        phone.keys(Phone.DOWN);
      assertEquals(screens[i], phone.keys(Phone.FIRE).game.state);
      assertEquals(12, phone.keys(Phone.RIGHT_SOFT).game.state);
    }
    assertEquals(10, phone.keys(Phone.RIGHT_SOFT).game.state);
    assertEquals(frames, phone.number("frameCount"));
  }

  @Test
  public void exitFromThePauseMenuGoesToTheTitle() throws Exception
  {
    // UP wraps to the pause menu's last item, which returns to the title rather than ending the
    // MIDlet.
    Phone phone = Phone.start().keys(Phone.FIRE, Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
    assertEquals(4, phone.game.state);
  }

  @Test
  public void pauseAppPausesPlayAndLeavesOtherScreensAlone() throws Exception
  {
    Phone phone = Phone.start();
    // At the title pauseApp leaves the state alone; once FIRE has started play, the same call
    // pauses it.
    phone.midlet.pauseApp();
    assertEquals(4, phone.game.state);
    phone.keys(Phone.FIRE).midlet.pauseApp();
    assertEquals(12, phone.game.state);
    phone.midlet.startApp();
    assertEquals(10, phone.keys(Phone.RIGHT_SOFT).game.state);
  }
}
