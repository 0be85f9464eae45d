import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * The payment dialog's session: the order and channel statistics settings, the answer to show, and
 * the activation records kept in RMS through store.
 */
public final class AppConfig {
    public String appId = "YOUR_APP_ID";
    // posted to the same order server as the order url
    public String channelUrl = "gmp.i139.cn/bizcontrol/ChannelStatistic";
    // record keys: the paid order (1300), the free activation (1301), the channel statistics sent
    public String codeA = "order";
    public String codeB = "freeOrder";
    public String codeC = "channel";
    // when set, the channel statistics are also sent for 1301 and the report carries debugLog
    public boolean debug = false;
    public StringBuffer debugLog;
    public Displayable display;
    public boolean enabled;
    public String remark;
    public String report;
    public int state;
    public RecordStorage store = new RecordStorage();

    public String getReport() {
        return debug ? report + "\n" + debugLog : report;
    }

    public void logDebug(String message) {
        System.out.println(message);
        debugLog.append(message).append('\n');
    }

    public void release() {
        display = null;
        debugLog = null;
    }

    /**
     * The value stored under key, or "" when there is none.
     */
    public String loadValue(String key) {
        try {
            store.recordStore = RecordStore.openRecordStore(store.storeName, true);
            try {
                int id = store.getRecordId(key);
                if (id > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.recordStore.getRecord(id)));
                    in.readUTF();
                    return in.readUTF();
                }
            } finally {
                store.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Stores value under key; mode is not used, a value always replaces the key's record.
     */
    public void storeValue(String key, String value, int mode) {
        try {
            store.saveValue(key, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
