import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key/value records in one RMS record store; each record holds its key and its value, written as
 * two UTF strings.
 */
public final class RecordStorage {
    public RecordStore recordStore;
    public String storeName = "payinfo";

    /**
     * The id of the record holding key in the open recordStore, or -1 when none holds it.
     */
    public int getRecordId(String key) throws Exception {
        RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                if (new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id))).readUTF().equals(key)) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return -1;
    }

    /**
     * Writes value under key, replacing the key's record if there is one.
     */
    public void saveValue(String key, String value) throws Exception {
        recordStore = RecordStore.openRecordStore(storeName, true);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            int id = getRecordId(key);
            if (id > 0) {
                recordStore.setRecord(id, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
        } finally {
            close();
        }
    }

    public void close() throws Exception {
        recordStore.closeRecordStore();
        recordStore = null;
    }
}
