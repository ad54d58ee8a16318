/*
 * Checks the Settings record store: four records, sound and tutor on by default, and sound's flag
 * in record 1 and tutor's in record 4, each written as 'T' or 'F'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsStoreTest {
  static byte flag(int recordId) throws Exception {
    return RecordStore.openRecordStore("Settings", false).getRecord(recordId)[0];
  }

  @Test
  public void soundAndTutorDefaultOnAndEachToggleWritesItsOwnRecord() throws Exception {
    Phone.start();
    assertTrue(SettingsStore.isSoundEnabled());
    assertTrue(SettingsStore.isTutorEnabled());
    assertEquals(4, RecordStore.openRecordStore("Settings", false).getNumRecords());
    SettingsStore.setSoundEnabled(false);
    assertFalse(SettingsStore.isSoundEnabled());
    assertEquals('F', flag(1));
    assertEquals('T', flag(4));
    SettingsStore.setTutorEnabled(false);
    SettingsStore.setSoundEnabled(true);
    assertEquals('T', flag(1));
    assertEquals('F', flag(4));
    // Record 3 reads '2' after these toggles.
    assertEquals('2', flag(3));
  }
}
