/*
 * Walks the menu screens by key: the title, the main menu, the help, high-scores, settings and
 * about screens, the back state 13, and exit. Each test starts at the title and reads the state or
 * a menu index after key presses. A few tests also paint a frame and check a pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ScreensTest
{
  @Test
  public void titleOpensTheMenuOrStartsAGame() throws Exception
  {
    Phone phone = Phone.start();
    // From the title, LEFT_SOFT opens the main menu (5), RIGHT_SOFT returns from it, and FIRE
    // starts play (10).
    assertEquals(5, phone.keys(Phone.LEFT_SOFT).game.state);
    assertEquals(4, phone.keys(Phone.RIGHT_SOFT).game.state);
    assertEquals(10, phone.keys(Phone.FIRE).game.state);
  }

  @Test
  public void mainMenuPicksEachItemOnAWhitePanel() throws Exception
  {
    Phone phone = Phone.start().keys(Phone.LEFT_SOFT);
    phone.paint(1);
    // The panel's fill is white, so the items other than the highlighted one can be read.
    assertEquals(0xFFFFFF, phone.pixel(phone.game.screenWidth - 10, phone.game.bottomBarY - 5));
    int[] screens = {6, 7, 8, 9};
    for (int i = 0; i < screens.length; i++)
    {
      // LEFT_SOFT picks an item as FIRE does. The index survives the trip to the chosen screen and
      // back, so one more DOWN each pass reaches the next screen, 6 to 9.
      phone.keys(Phone.DOWN, Phone.LEFT_SOFT);
      assertEquals(screens[i], phone.game.state);
      phone.keys(Phone.RIGHT_SOFT);
      assertEquals(5, phone.game.state);
    }
    // From index 4, two DOWNs wrap past 5 to item 0, which starts play.
    assertEquals(10, phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE).game.state);
  }

  @Test
  public void menusWrapBothWays() throws Exception
  {
    // UP from the first item wraps to the last one: 5 on the main menu, 4 on the pause menu.
    Phone phone = Phone.start().keys(Phone.LEFT_SOFT, Phone.UP);
    assertEquals(5, phone.number("mainMenuIndex"));
    assertEquals(0, phone.keys(Phone.DOWN).number("mainMenuIndex"));
    // FIRE on item 0 starts play, and LEFT_SOFT then opens the pause menu.
    phone.keys(Phone.FIRE, Phone.LEFT_SOFT, Phone.UP);
    assertEquals(4, phone.number("pauseMenuIndex"));
    assertEquals(0, phone.keys(Phone.DOWN).number("pauseMenuIndex"));
  }

  @Test
  public void helpScrollsBetweenItsEndsAndGoesBackWhereItCameFrom() throws Exception
  {
    Phone phone = Phone.start().keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
    assertEquals(6, phone.game.state);
    assertTrue(phone.game.helpLineCount > 2);
    assertEquals(0, phone.keys(Phone.UP).number("helpScroll"));
    // The number of help lines that fit between 20 pixels and the bottom bar. Scrolling stops at
    // helpLineCount minus that number, and never goes below 0.
    int lines = (phone.game.bottomBarY - 20) / phone.game.textFont.getHeight();
    for (int i = 0; i < phone.game.helpLineCount + 5; i++)
      phone.keys(Phone.DOWN);
    assertEquals(Math.max(0, phone.game.helpLineCount - lines), phone.number("helpScroll"));
    phone.paint(1);
    // The scroll bar stands at the right edge.
    assertEquals(0, phone.pixel(phone.game.screenWidth - 8, phone.game.headerHeight));
    assertEquals(5, phone.keys(Phone.RIGHT_SOFT).game.state);
    // Help opened from the pause menu goes back to the pause screen, not to the main menu.
    phone.keys(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.FIRE);
    assertEquals(6, phone.game.state);
    assertEquals(12, phone.keys(Phone.FIRE).game.state);
  }

  @Test
  public void backReturnsToTheScreenBefore() throws Exception
  {
    Phone phone = Phone.start().keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertEquals(7, phone.game.state);
    // State 13 is a back request that setState resolves to the screen before; a second request
    // steps back once more.
    phone.game.setState(13);
    assertEquals(5, phone.game.state);
    phone.game.setState(13);
    assertEquals(4, phone.game.state);
  }

  @Test
  public void aboutShowsItsPicture() throws Exception
  {
    // Two UPs from item 0 wrap to the about item, and LEFT_SOFT picks it.
    Phone phone = Phone.start().keys(Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.LEFT_SOFT);
    assertEquals(9, phone.game.state);
    phone.paint(1);
    assertEquals(Phone.colour("/2.png"), phone.pixel(phone.game.centerX, phone.game.centerY));
  }

  @Test
  public void exitEndsTheMidletFromTheMainMenuOnly() throws Exception
  {
    // Exit in the pause menu only returns to the title, and the MIDlet stays current.
    Phone phone = Phone.start().keys(Phone.RIGHT_SOFT, Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
    assertEquals(4, phone.game.state);
    assertTrue(MIDletBridge.getCurrentMIDlet() == phone.midlet);
    phone.keys(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
    // Exit in the main menu ends Witch, and MicroEmulator's launcher becomes current.
    assertFalse(MIDletBridge.getCurrentMIDlet() == phone.midlet);
    assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
  }

  @Test
  public void highScoresAfterAWinGoBackToTheTitle() throws Exception
  {
    Phone phone = Phone.start();
    // From the win state, FIRE shows the high scores, and back from there leads to the title.
    phone.game.setState(15);
    assertEquals(7, phone.keys(Phone.FIRE).game.state);
    assertEquals(4, phone.keys(Phone.RIGHT_SOFT).game.state);
  }
}
