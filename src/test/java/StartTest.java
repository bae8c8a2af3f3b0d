/*
 * Checks start-up: the splash screens lead to the title with all 30 resources loaded, pictures 2
 * to 22 and every sound present. Painting one frame then shows the title picture.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest
{
  @Test
  public void splashScreensAndLoadingLeadToTheTitleWithEveryResourceLoaded() throws Exception
  {
    Phone phone = Phone.start();
    assertEquals(4, phone.game.state);
    assertEquals(30, phone.number("loadedResources"));
    // Pictures 0 and 1 are the splash screens, released once they have been shown.
    Image[] images = (Image[])phone.get("images");
    for (int i = 2; i < 23; i++)
      assertNotNull("picture " + i, images[i]);
    for (Object sound : (Object[])phone.get("sounds"))
      assertNotNull(sound);
    phone.paint(1);
    // Picture 3's colour at the centre column, 20 pixels down, shows the title is drawn.
    assertEquals(Phone.colour("/3.png"), phone.pixel(phone.game.centerX, 20));
  }
}
