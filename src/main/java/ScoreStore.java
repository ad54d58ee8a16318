/*
 * Keeps best scores and player names in one 290-byte buffer mirrored to record 1 of the RMS record
 * store named Score. Readers call loadData, which fills the buffer from the store once and reuses
 * it after that; writers change the buffer and call saveData to write it back whole. openStore and
 * closeStore count nested opens, so the store is closed only when the count drops back to zero,
 * and an empty store first receives a zeroed record.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ScoreStore
{  
    private static RecordStore store = null;
    private static int openCount = 0;
    private static boolean loaded = false;
    // Saved scores format: 4 bytes/score, 1 byte/name length, 27 bytes/name max
    private static byte[] data = new byte[290];

    public static int getLastLevel()
    {
        loadData();

        // Byte 288, after nine 32-byte score slots, holds the last level.
        return data[288];
    }

    public static void setLastLevel(int level)
    {
        data[288] = (byte)level;
        
        saveData();
    }

    public static int getScore(int level)
    {
        int offset = level * 32;
        loadData();
        // Each byte carries 7 bits, so the signed bytes read back are never negative and the OR
        // does not sign-extend; 300 is stored as 0, 0, 2, 44 and read back as 2 << 7 | 44.
        return (data[offset + 0] << 21) | (data[offset + 1] << 14) | (data[offset + 2] << 7) | data[offset + 3];
    }

    public static String getName(int level)
    {
        int offset = level * 32;
        loadData();
        // A zero length byte means no name is stored.
        if (data[offset + 4] != 0)
        {
            return new String(data, offset + 5, data[offset + 4]);
        }
        else
        {
            return "";
        }
    }

    public static void setScore(int level, int score, String name, boolean save)
    {
        int nameLen = 0;
        byte nameByte[] = null;
        int offset = level * 32;
        data[offset + 0] = (byte)((score >> 21) & 0x7f);
        data[offset + 1] = (byte)((score >> 14) & 0x7f);
        data[offset + 2] = (byte)((score >> 7) & 0x7f);
        data[offset + 3] = (byte)(score & 0x7f);
        // A null name leaves the stored name bytes unchanged; longer names are cut to 27 bytes.
        if (name != null)
        {
            nameByte = name.getBytes();
            nameLen = (nameByte.length > 27 ? 27 : nameByte.length);
            data[offset + 4] = (byte)nameLen;
            for (int i = 0; i < nameLen; i++)
            {
                data[offset + 5 + i] = nameByte[i];
            }
        }
        if (save)
        {
            saveData();
        }
    }

    private static void openStore() throws RecordStoreException
    {
        openCount++;
        if (store == null)
        {
            store = RecordStore.openRecordStore("Score", true);
        }
        if (store.getNumRecords() == 0)
        {
            for (int i = 0; i < data.length; i++)
            {
                data[i] = 0;
            }
            // The first record added to an empty store gets ID 1, the ID that saveData and
            // loadData use.
            store.addRecord(data, 0, data.length);
        }
    }

    private static void closeStore() throws RecordStoreException
    {
        openCount--;
        if (openCount == 0 && store != null)
        {
            store.closeRecordStore();
            store = null;
        }
    }

    /**
     * Store errors are ignored, and the buffer keeps the new values.
     */
    private static void saveData()
    {
        try
        {
            try
            {
                openStore();
                store.setRecord(1, data, 0, data.length);
            }
            finally
            {
                closeStore();
            }
        }
        catch (RecordStoreException ex)
        {
        }
    }

    private static void loadData()
    {
        // loaded is set only after a successful read, so a failed read is tried again on the next
        // call.
        if (loaded)
        {
            return;
        }

        try
        {
            try
            {
                openStore();
                store.getRecord(1, data, 0);
            }
            finally
            {
                closeStore();
            }
        }
        catch (RecordStoreException ex)
        {
            return;
        }

        loaded = true;
    }
}
