/*
 * Checks play itself: movement, shooting and autofire, enemies that spawn and fire, damage both
 * ways, the bomb, power-ups and game over. Most tests use quietGame so that nothing spawns by
 * chance, and place sprites from the game's pools by hand. They then paint single frames and read
 * the game's fields through Phone. Pressing '#' turns autofire off, so that only the test's own
 * shots are counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
  private static int placed(Cursor[] sprites)
  {
    // Counts the sprites in the pool whose placed flag is set.
    int count = 0;
    for (Cursor sprite : sprites)
      if (sprite.placed)
        count++;
    return count;
  }

  @Test
  public void keysMoveAndShootWhileEnemiesSpawnAndFireUnderTheHud() throws Exception
  {
    // RIGHT_SOFT from the title starts a game, and '#' turns autofire off.
    Phone phone = Phone.start().keys(Phone.RIGHT_SOFT, '#');
    Cursor player = phone.player();
    int x = player.x;
    int y = player.y;
    // '4' held over two frames moves 10 to the left, 5 a frame, and UP held for one frame moves 5
    // up.
    phone.game.keyPressed('4');
    phone.paint(2);
    phone.game.keyReleased('4');
    phone.game.keyPressed(Phone.UP);
    phone.paint(1);
    phone.game.keyReleased(Phone.UP);
    assertEquals(x - 10, player.x);
    assertEquals(y - 5, player.y);
    // '5' fires at once: one shot at the starting weapon level.
    phone.keys('5');
    assertEquals(1, placed(phone.sprites("playerShots")));
    // Autofire, switched off by #, shoots every fifth frame once * turns it back on.
    phone.paint(45);
    // By 45 frames on, that shot has gone and autofire has placed none in its place.
    assertEquals(0, placed(phone.sprites("playerShots")));
    phone.keys('*').paint(5);
    assertEquals(1, placed(phone.sprites("playerShots")));
    boolean spawned = false;
    boolean fired = false;
    // Random spawns may take a while, so the loop is capped at 500 frames and stops if play leaves
    // state 10, for example on the player's death.
    for (int i = 0; (i < 500) && !(spawned && fired) && (phone.game.state == 10); i++)
    {
      phone.paint(1);
      spawned |= placed(phone.sprites("enemies")) > 0;
      fired |= placed(phone.sprites("enemyBullets")) > 0;
    }
    assertTrue(spawned);
    assertTrue(fired);
    // Health and bomb bars, and the score's digits.
    assertEquals(Phone.colour("/13.png"), phone.pixel(3, 3));
    assertEquals(Phone.colour("/13.png"), phone.pixel(phone.game.screenWidth - 34, 3));
    assertEquals(Phone.colour("/15.png"), phone.pixel(40, 1));
  }

  @Test
  public void shotsTakeTheirDamageAndAKillScoresAndChargesTheBomb() throws Exception
  {
    Phone phone = Phone.start().quietGame().keys('#');
    // With the charge at zero, the gain from a single kill reads directly as 3.
    phone.set("bombCharge", Integer.valueOf(0));
    Cursor enemy = phone.sprites("enemies")[0];
    // With 20 hit points, the first shot leaves the enemy placed with 10, and no score yet.
    enemy.spawn(60, 100, 20, 10);
    enemy.points = 30;
    enemy.dropKind = 2;
    Cursor shot = phone.sprites("playerShots")[0];
    shot.setPosition(60, 105);
    phone.paint(1);
    assertEquals(10, enemy.hitPoints);
    assertTrue(enemy.placed);
    assertEquals(0, phone.number("score"));
    phone.paint(3);
    shot.setPosition(enemy.x, enemy.y + 5);
    phone.paint(1);
    assertFalse(enemy.placed);
    // The kill adds the enemy's 30 points and 3 to the bomb charge.
    assertEquals(30, phone.number("score"));
    assertEquals(3, phone.number("bombCharge"));
  }

  @Test
  public void enemyBulletsAndContactTakeHealth() throws Exception
  {
    Phone phone = Phone.start().quietGame();
    Cursor player = phone.player();
    Cursor bullet = phone.sprites("enemyBullets")[0];
    // A bullet just above the player takes 10 health; contact with the enemy then takes 10 more
    // and also destroys the enemy.
    bullet.setPosition(player.x, player.y - 5);
    phone.paint(1);
    assertEquals(90, player.hitPoints);
    Cursor enemy = phone.sprites("enemies")[0];
    enemy.spawn(player.x, player.y, 10, 10);
    enemy.pattern = 7;
    phone.paint(1);
    assertEquals(80, player.hitPoints);
    assertEquals(0, enemy.hitPoints);
    assertFalse(enemy.placed);
  }

  @Test
  public void theBombNeedsAFullChargeClearsBulletsAndHitsWhatIsOnScreen() throws Exception
  {
    Phone phone = Phone.start().quietGame().keys('#');
    Cursor enemy = phone.sprites("enemies")[0];
    enemy.spawn(60, 100, 10, 10);
    enemy.points = 10;
    Cursor bullet = phone.sprites("enemyBullets")[0];
    bullet.setPosition(60, 60);
    // The starting charge is enough for '3' to set off the bomb, which clears the bullet and kills
    // the 10-point enemy with its score.
    phone.keys('3');
    assertFalse(enemy.placed);
    assertFalse(bullet.placed);
    assertEquals(10, phone.number("score"));
    phone.paint(12);
    assertEquals(0, phone.number("bombCharge"));
    enemy.spawn(60, 100, 10, 10);
    // A charge of 30 is not enough, so the enemy stays; a charge of 31 fires the bomb.
    phone.set("bombCharge", Integer.valueOf(30));
    phone.keys('3');
    assertTrue(enemy.placed);
    phone.set("bombCharge", Integer.valueOf(31));
    // Called directly to place the boss with 400 hit points; the bomb takes 80 of them and the
    // boss survives.
    phone.call("startBossFight");
    Cursor boss = (Cursor)phone.get("boss");
    phone.keys('3');
    assertEquals(400 - 80, boss.hitPoints);
    assertTrue(boss.placed);
  }

  @Test
  public void weaponPowerUpsRaiseTheWeaponToThreeThenScoreAndHealsStopAtFull() throws Exception
  {
    Phone phone = Phone.start().quietGame().keys('#');
    Cursor player = phone.player();
    Cursor powerUp = (Cursor)phone.get("powerUp");
    // Each weapon pickup (dropKind 0) raises weaponLevel by one, up to 3, and level n fires n
    // shots at once. The score reaches 200 by the last pickup, which is taken at level 3.
    for (int level = 2; level <= 4; level++)
    {
      powerUp.setPosition(player.x, player.y);
      powerUp.dropKind = 0;
      phone.paint(1);
      assertFalse(powerUp.placed);
      assertEquals(Math.min(level, 3), phone.number("weaponLevel"));
      // Sixty frames pass so that earlier shots are gone before the count.
      phone.paint(60);
      // Each weapon level fires that many shots at once.
      phone.keys('5');
      assertEquals(Math.min(level, 3), placed(phone.sprites("playerShots")));
    }
    assertEquals(200, phone.number("score"));
    // A heal (dropKind 1) taken at 50 health stops at 100.
    player.hitPoints = 50;
    powerUp.setPosition(player.x, player.y);
    powerUp.dropKind = 1;
    phone.paint(1);
    assertEquals(100, player.hitPoints);
  }

  @Test
  public void healthAtZeroEndsInGameOverWithTheScoreSaved() throws Exception
  {
    Phone phone = Phone.start().quietGame();
    phone.set("score", Integer.valueOf(120));
    Cursor player = phone.player();
    player.hitPoints = 10;
    // A 10-damage bullet brings health to 0, yet play stays in state 10 for a few frames before
    // game over, state 11, saves the score.
    phone.sprites("enemyBullets")[0].setPosition(player.x, player.y - 5);
    phone.paint(4);
    assertEquals(10, phone.game.state);
    phone.paint(10);
    assertEquals(11, phone.game.state);
    assertEquals(120, phone.game.highScores[0]);
    phone.paint(1);
    // The best and current scores stand on a yellow panel.
    assertEquals(0xFFFF00, phone.pixel(phone.game.screenWidth - 10, phone.game.bottomBarY - 5));
    // From game over, RIGHT_SOFT starts a new game with score 0 and full health, and FIRE goes to
    // the title.
    assertEquals(10, phone.keys(Phone.RIGHT_SOFT).game.state);
    assertEquals(0, phone.number("score"));
    assertEquals(100, phone.player().hitPoints);
    phone.game.setState(11);
    assertEquals(4, phone.keys(Phone.FIRE).game.state);
  }
}
