/*
 * Checks the Score record's layout: each level's entry holds a score in seven-bit groups and a
 * name cut to 27 bytes, and byte 288 holds the last level reached.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreStoreTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    ScoreStore.getLastLevel(); // the record is read before it is changed, as the game does
  }

  @Test
  public void scoresAreKeptInSevenBitGroupsUpToTwentyEightBits() throws Exception {
    // (1 << 28) - 1 fills four seven-bit groups, the largest score kept.
    ScoreStore.setScore(2, (1 << 28) - 1, null, true);
    ScoreStore.setScore(3, 0x81, null, true);
    assertEquals((1 << 28) - 1, ScoreStore.getScore(2));
    assertEquals(0x81, ScoreStore.getScore(3));
    byte[] record = RecordStore.openRecordStore("Score", false).getRecord(1);
    assertEquals(290, record.length);
    // 0x81 is 1 * 128 + 1, so level 3's entry at offset 96 holds 1 in both of the bytes checked.
    assertEquals(1, record[3 * 32 + 2]);
    assertEquals(1, record[3 * 32 + 3]);
  }

  @Test
  public void namesAreCutToTwentySevenBytesAndANullNameKeepsTheStoredOne() throws Exception {
    ScoreStore.setScore(4, 500, "Ann", true);
    ScoreStore.setScore(4, 600, null, true);
    assertEquals("Ann", ScoreStore.getName(4));
    assertEquals(600, ScoreStore.getScore(4));
    ScoreStore.setScore(5, 700, "abcdefghijklmnopqrstuvwxyz0123", true);
    // A 30-character name keeps its first 27.
    assertEquals("abcdefghijklmnopqrstuvwxyz0", ScoreStore.getName(5));
    // A level never written reads as score 0 and an empty name.
    assertEquals(0, ScoreStore.getScore(6));
    assertEquals("", ScoreStore.getName(6));
  }

  @Test
  public void theLastLevelReachedIsByte288() throws Exception {
    ScoreStore.setLastLevel(5);
    assertEquals(5, ScoreStore.getLastLevel());
    assertEquals(5, RecordStore.openRecordStore("Score", false).getRecord(1)[288]);
  }
}
