import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * The phone for the tests: starts the real Witch MIDlet in MicroEmulator's headless mode, presses
 * its keys and advances play by painting into a mutable Image, as the phone's repaint would.
 */
public class Phone
{
  // Key codes of MicroEmulator's default device.
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int FIRE = -5;

  final Witch midlet;
  final GameScreen game;
  final Image frame;

  private Phone(Witch midlet, GameScreen game)
  {
    this.midlet = midlet;
    this.game = game;
    // A mutable image, so getRGB reads back what the last paint drew.
    this.frame = Image.createImage(game.screenWidth, game.screenHeight);
  }

  /** Starts Witch on a new phone, with an empty record store, and waits for the title screen. */
  static Phone start() throws Exception
  {
    return launch(null);
  }

  /** Once Witch has ended, starts it again from the phone's launcher, with the same record store. */
  Phone startAgain() throws Exception
  {
    // Launcher keeps its CommonInterface in a private field, read here through the current MIDlet.
    // This only works when the launcher is current, that is, after Witch has exited.
    Field common = Launcher.class.getDeclaredField("common");
    common.setAccessible(true);
    return launch((CommonInterface)common.get(MIDletBridge.getCurrentMIDlet()));
  }

  // MicroEmulator's known race (an exception inside repaint while the splash screens repaint) can
  // end the game's loop before the title; the phone then starts Witch once more.
  private static Phone launch(CommonInterface common) throws Exception
  {
    for (int tries = 0; tries < 3; tries++)
    {
      // Witch counts as started only when the current MIDlet is no longer this one.
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      if (common == null)
        Headless.main(new String[] {"--usesystemclassloader", "Witch"});
      else
        common.initMIDlet(true);
      // The five seconds are shared by both waits below; a try that runs out starts Witch once
      // more, up to three times.
      long end = System.currentTimeMillis() + 5000;
      MIDlet midlet;
      while ((((midlet = MIDletBridge.getCurrentMIDlet()) == before) || !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen)) && (System.currentTimeMillis() < end))
        Thread.sleep(1);
      if ((midlet == before) || !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen))
        continue;
      GameScreen game = (GameScreen)Display.getDisplay(midlet).getCurrent();
      // Key code 53 is the 5 key in MIDP.
      while ((game.state != 4) && (System.currentTimeMillis() < end))
      {
        // A key on each splash screen, as a player may press.
        if ((game.state == 1) || (game.state == 2))
          game.keyPressed(53);
        Thread.yield();
      }
      if (game.state == 4)
      {
        // MicroEmulator's headless display paints the current screen on each repaint, so play
        // would also run on its own thread. The tests paint every frame themselves: once the title
        // is reached, the phone shows an empty screen in the game's place.
        Display.getDisplay(midlet).setCurrent(new Form(""));
        // Once the game is no longer shown, the emulator's thread stops painting it, so only the
        // tests' paints move play on.
        while (game.isShown())
          Thread.sleep(1);
        return new Phone((Witch)midlet, game);
      }
    }
    throw new AssertionError("Witch did not reach its title screen");
  }

  /** Presses and releases each key in turn. */
  Phone keys(int... codes)
  {
    for (int code : codes)
    {
      game.keyPressed(code);
      game.keyReleased(code);
    }
    return this;
  }

  /** Paints the screen the given number of times; in play each paint is one frame. */
  Phone paint(int frames)
  {
    for (int i = 0; i < frames; i++)
      game.paint(frame.getGraphics());
    return this;
  }

  int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The alpha byte is dropped, so results compare with 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }

  /** The colour of a picture; the blank placeholders are one colour each. */
  static int colour(String picture) throws Exception
  {
    int[] rgb = new int[1];
    // The top-left pixel stands for the whole picture.
    Image.createImage(picture).getRGB(rgb, 0, 1, 0, 0, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** From the title, starts a game in which no enemy spawns or fires unless the test places it. */
  Phone quietGame()
  {
    // RIGHT_SOFT on the title starts play.
    keys(RIGHT_SOFT);
    set("random", new Random()
    {
      // Only the no-argument nextInt() is fixed at 1; every other Random method still draws from
      // this Random.
      public int nextInt()
      {
        return 1;
      }
    });
    return this;
  }

  Cursor player()
  {
    return (Cursor)get("player");
  }

  Cursor[] sprites(String pool)
  {
    return (Cursor[])get(pool);
  }

  int number(String field)
  {
    return ((Integer)get(field)).intValue();
  }

  boolean flag(String field)
  {
    return ((Boolean)get(field)).booleanValue();
  }

  Object get(String name)
  {
    try
    {
      // Field.get boxes primitives, so an int field comes back as the Integer that number()
      // expects. An unknown name fails the test through an AssertionError.
      return field(name).get(game);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  void set(String name, Object value)
  {
    try
    {
      field(name).set(game, value);
    }
    catch (IllegalAccessException e)
    {
      throw new AssertionError(e);
    }
  }

  Object call(String name, Object... args) throws Exception
  {
    for (Method method : GameScreen.class.getDeclaredMethods())
      if (method.getName().equals(name) && (method.getParameterTypes().length == args.length))
      {
        // The first declared method with this name and number of arguments is taken. Argument
        // types are not compared, so overloads of equal arity are not told apart. Integer
        // arguments are unboxed, and a boolean result comes back as a Boolean.
        method.setAccessible(true);
        return method.invoke(game, args);
      }
    throw new NoSuchMethodException(name);
  }

  private static Field field(String name)
  {
    try
    {
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
    }
    catch (NoSuchFieldException e)
    {
      throw new AssertionError(e);
    }
  }
}
