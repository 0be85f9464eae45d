import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** Helpers for the menu job tests: soft-key labels as the bottom bar draws them, RMS records, raw keys. */
public abstract class MenuTestCase extends GameTestCase
{
	/** The label drawBottomBar shows over the left or the right soft key, "" for none. */
	protected static String label(boolean right) throws Exception
	{
		int id = ((Integer) call(canvas, "getSoftKeyLabel", right ? canvas.getRightSoftKey() : canvas.getLeftSoftKey())).intValue();
		return id == -1 ? "" : canvas.getString(id);
	}

	protected static Object call(Object target, String name, int arg) throws Exception
	{
		Method m = target.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		return m.invoke(target, Integer.valueOf(arg));
	}

	protected static byte[] record(String store) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try
		{
			return rs.getRecord(1);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	protected static void writeRecord(String store, byte[] data) throws Exception
	{
		RecordStore rs = RecordStore.openRecordStore(store, true);
		rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}

	protected static int readInt(byte[] b, int at)
	{
		return ((b[at] & 255) << 24) | ((b[at + 1] & 255) << 16) | ((b[at + 2] & 255) << 8) | (b[at + 3] & 255);
	}

	protected static void down(int code)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
	}

	protected static void up(int code)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
	}
}
