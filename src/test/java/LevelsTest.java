/*
 * Plays through the five levels of a quiet game, in which each stage's time limit brings its boss.
 * Killing that boss leads to a bonus stage, and the fifth kill ends in the win state 15. The
 * helpers move time on by reading frameCount against levelTimeLimit. They kill the boss by
 * lowering its hit points and placing a player shot on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest
{
  /** Paints until the stage's time is up, one frame past its limit. */
  private static void playOut(Phone phone)
  {
    // Each paint in play is one frame, so from frameCount 0 this paints limit + 1 frames and
    // leaves the count one past the limit.
    phone.paint(phone.number("levelTimeLimit") + 1 - phone.number("frameCount"));
  }

  /** Leaves the boss one hit from death and shoots it. */
  private static void killBoss(Phone phone)
  {
    Cursor boss = (Cursor)phone.get("boss");
    // A shot takes 10 hit points, as PlayTest shows, so this hit kills.
    boss.hitPoints = 10;
    phone.sprites("playerShots")[0].setPosition(boss.x, boss.y + 5);
    phone.paint(1);
    assertFalse(boss.placed);
  }

  @Test
  public void eachLevelRunsToItsBossAndBonusStageUntilTheWin() throws Exception
  {
    Phone phone = Phone.start().quietGame();
    for (int level = 1; level <= 5; level++)
    {
      assertEquals(level, phone.number("level"));
      playOut(phone);
      assertTrue(phone.flag("bossMode"));
      phone.paint(30);
      killBoss(phone);
      // The boss explodes for 21 frames.
      phone.paint(19);
      // The killing frame plus 19 more is 20 of the 21 explosion frames, so bossMode still holds;
      // the next paint ends it.
      assertTrue(phone.flag("bossMode"));
      phone.paint(1);
      // After the fifth boss there is no bonus stage: play ends in the win state.
      if (level < 5)
      {
        assertTrue(phone.flag("bonusMode"));
        playOut(phone);
      }
    }
    assertEquals(15, phone.game.state);
  }

  @Test
  public void theBossWaitsForTheTimeAndTheLastEnemy() throws Exception
  {
    Phone phone = Phone.start().quietGame();
    phone.paint(phone.number("levelTimeLimit"));
    assertFalse(phone.flag("bossMode"));
    Cursor enemy = phone.sprites("enemies")[3];
    enemy.spawn(60, 60, 10, 10);
    enemy.pattern = 7;
    // The time is already up, but a placed enemy holds the boss back; once it is reset, a single
    // frame starts the fight.
    phone.paint(5);
    assertFalse(phone.flag("bossMode"));
    enemy.reset();
    phone.paint(1);
    assertTrue(phone.flag("bossMode"));
  }

  @Test
  public void aDeadBossExplodesWhereItWas() throws Exception
  {
    Phone phone = Phone.start().quietGame();
    playOut(phone);
    phone.paint(30);
    killBoss(phone);
    Cursor boss = (Cursor)phone.get("boss");
    // The explosion picture's colour at 15 left of and 12 below the boss's position shows it is
    // drawn where the boss stood.
    assertEquals(Phone.colour("/7.png"), phone.pixel(boss.x - 15, boss.y + 12));
  }
}
