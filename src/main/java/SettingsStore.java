import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Wraps the platform's settings into a single easily accessible record store.
 */
public class SettingsStore {
	/**
	 * Record ids of the stored settings.
	 */
	private static final int RE_SOUND = 1;
	private static final int RE_TUTOR = 4;

	/**
	 * Bytes for the false and true values of a flag ('F' and 'T').
	 */
	private static final byte[] FLAG_BYTES = { 0x46, 0x54 };

	/**
	 * Initial content of the third record.
	 */
	private static final byte[] VERSION_RECORD_BYTES = { 0x32 };

	/**
	 * The open record store maintained in this class.
	 */
	private static RecordStore store = null;

	/**
	 * Settings maintained by this class.
	 */
	private static boolean soundEnabled, tutorEnabled;

	/**
	 * Variables used to control the loading of settings.
	 */
	private static boolean soundDirty = false;
	private static boolean soundLoaded = false;
	private static boolean tutorDirty = false;
	private static boolean tutorLoaded = false;

	/**
	 * Returns whether sound is enabled.
	 * 
	 * @return Whether sound is enabled; false if the setting cannot be read.
	 */
	public static boolean isSoundEnabled() {
		if (!soundLoaded) {
			try {
				soundEnabled = readFlag(RE_SOUND);
				soundLoaded = true;
			} catch(Exception e) {
				return false;
			}
		}
		return soundEnabled;
	}

	/**
	 * Sets whether sound is enabled.
	 * 
	 * @param enabled
	 *            Whether sound is enabled.
	 */
	public static void setSoundEnabled(boolean enabled) {
		try {
			// A failed write is ignored; the cached value still changes for this session.
			writeFlag(RE_SOUND, enabled);
		} catch(Exception e) {
		}
		soundEnabled = enabled;
		soundLoaded = true;
	}

	/**
	 * Returns whether the tutor texts are enabled.
	 * 
	 * @return Whether the tutor texts are enabled; false if the setting cannot be
	 *         read.
	 */
	public static boolean isTutorEnabled() {
		if (!tutorLoaded) {
			try {
				tutorEnabled = readFlag(RE_TUTOR);
				tutorLoaded = true;
			} catch(Exception e) {
				return false;
			}
		}
		return tutorEnabled;
	}

	/**
	 * Sets whether the tutor texts are enabled.
	 * 
	 * @param enabled
	 *            Whether the tutor texts are enabled.
	 */
	public static void setTutorEnabled(boolean enabled) {
		try {
			writeFlag(RE_TUTOR, enabled);
		} catch(Exception e) {
		}
		tutorEnabled = enabled;
		tutorLoaded = true;
	}

	/**
	 * Tries to open the store.
	 * 
	 * @exception RecordStoreException
	 */
	private static void openStore() throws RecordStoreException {
		if (store == null) {
			store = RecordStore.openRecordStore("Settings", true);
		}
		if (store.getNumRecords() == 0) {
			// Record ids are assigned in order on the first run, so this fills ids 1 to 4: 'T' for
			// sound, 'T' for record 2, the version byte for record 3 and 'T' for the tutor.
			// Changing the order changes which id holds which setting.
			store.addRecord(FLAG_BYTES, 1, 1);
			store.addRecord(FLAG_BYTES, 1, 1);
			store.addRecord(VERSION_RECORD_BYTES, 0, 1);
			store.addRecord(FLAG_BYTES, 1, 1);
		}
	}

	/**
	 * Closes the currently open store.
	 * 
	 * @exception RecordStoreException
	 */
	private static void closeStore() throws RecordStoreException {
		if (store != null) {
			store.closeRecordStore();
			store = null;
		}
	}

	/**
	 * Returns the value of a flag which is true or false.
	 * 
	 * @param recordId
	 *            The record id to read the flag from.
	 * 
	 * @return true if the flag is true, and false otherwise.
	 * 
	 * @exception RecordStoreException
	 */
	private static boolean readFlag(int recordId) throws RecordStoreException {
		byte buffer[];
		boolean flag = false;

		openStore();
		buffer = store.getRecord(recordId);
		// A record of any length other than one byte reads as false.
		if (buffer != null && buffer.length == 1) {
			flag = buffer[0] == FLAG_BYTES[1];
		}
		closeStore();
		return flag;
	}

	/**
	 * Writes a flag which is true or false.
	 * 
	 * @param recordId
	 *            The record id to store the flag to.
	 * 
	 * @param value
	 *            The flag.
	 * 
	 * @exception RecordStoreException
	 */
	public static void writeFlag(int recordId, boolean value)
			throws RecordStoreException {
		openStore();
		// Offset 0 writes 'F' and offset 1 writes 'T'.
		store.setRecord(recordId, FLAG_BYTES, value ? 1 : 0, 1);
		// The store is closed after every read and write, so each access opens it again.
		closeStore();
	}
}
