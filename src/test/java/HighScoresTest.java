/*
 * Checks that the game keeps a four-entry high-score table in the "Witch" record store. The table
 * starts as zeros, takes each new score in its sorted place and is read back when the game starts
 * again. Each test drives the game through Phone and compares the game's highScores array with the
 * records that stored() reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoresTest
{
  private static int[] stored() throws Exception
  {
    // Opening with false throws if no store exists, so a successful read also proves that the game
    // created the store at start.
    RecordStore store = RecordStore.openRecordStore("Witch", false);
    int[] scores = new int[store.getNumRecords()];
    for (int i = 0; i < scores.length; i++)
    {
      // Record IDs in a RecordStore start at 1, so record i + 1 is read as the i-th score.
      byte[] record = store.getRecord(i + 1);
      // Each record is a big-endian four-byte int, and masking with 0xFF stops sign extension; for
      // example bytes 0, 0, 1, 244 give 256 + 244 = 500.
      scores[i] = (record[0] & 0xFF) << 24 | (record[1] & 0xFF) << 16 | (record[2] & 0xFF) << 8 | (record[3] & 0xFF);
    }
    store.closeRecordStore();
    return scores;
  }

  @Test
  public void aFirstStartCreatesTheStoreWithFourZeroScores() throws Exception
  {
    Phone phone = Phone.start();
    assertArrayEquals(new int[4], stored());
    assertArrayEquals(new int[4], phone.game.highScores);
  }

  @Test
  public void aScoreEntersTheSortedTableInItsPlaceAndIsStored() throws Exception
  {
    Phone phone = Phone.start();
    for (int score : new int[] {100, 300, 200, 500, 250})
      assertEquals(Boolean.TRUE, phone.call("saveScores", Integer.valueOf(score)));
    // Of the five scores, 100 is pushed out: the table keeps the four highest, in descending
    // order.
    int[] table = {500, 300, 250, 200};
    assertArrayEquals(table, phone.game.highScores);
    assertArrayEquals(table, stored());
    // A tie with the last score, or a lower one, changes nothing.
    assertEquals(Boolean.FALSE, phone.call("saveScores", Integer.valueOf(200)));
    assertEquals(Boolean.FALSE, phone.call("saveScores", Integer.valueOf(150)));
    assertArrayEquals(table, phone.game.highScores);
    assertArrayEquals(table, stored());
  }

  @Test
  public void theHighScoresAreReadBackWhenTheGameStartsAgain() throws Exception
  {
    Phone phone = Phone.start();
    phone.call("saveScores", Integer.valueOf(1234));
    phone.call("saveScores", Integer.valueOf(99));
    // From the title, UP wraps to the main menu's last item, which ends the MIDlet, so that
    // startAgain can relaunch it with the same store.
    phone.keys(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
    Phone again = phone.startAgain();
    // Two DOWNs from the main menu's first item open the high-scores screen, state 7.
    assertEquals(7, again.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE).game.state);
    assertArrayEquals(new int[] {1234, 99, 0, 0}, again.game.highScores);
  }
}
