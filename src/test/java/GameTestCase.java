import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once per test class (surefire gives each class its own JVM) in MicroEmulator's
 * headless device, with RMS in memory, and drives it through the device's key events.
 */
public abstract class GameTestCase
{
	public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	protected static RacingCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"MonkeyApp", "--propertiesjad", "target/racing.jad" });
		long end = System.currentTimeMillis() + 20000;
		while ((RacingCanvas.getInstance() == null || RacingCanvas.getInstance().getScreen() == null)
				&& System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		canvas = RacingCanvas.getInstance();
		waitState(4);
	}

	/** Presses and releases a key as the device does, then lets the screen settle. */
	protected static void press(int code) throws Exception
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(120);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		settle();
	}

	/** Waits until no fade runs and no state change is queued. */
	protected static void settle() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		do
		{
			Thread.sleep(150);
		}
		while ((canvas.isFading() || ((Byte) get(canvas.getScreen(), "nextState")).byteValue() != -1
				|| !canvas.getScreen().isFinished()) && System.currentTimeMillis() < end);
	}

	protected static int state() throws Exception
	{
		return ((Byte) get(canvas.getScreen(), "state")).byteValue();
	}

	protected static int cursor() throws Exception
	{
		return ((Byte) get(canvas.getScreen(), "cursor")).byteValue();
	}

	protected static void waitState(int state) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!(canvas.getScreen() instanceof GameScene && canvas.getScreen().isFinished() && state() == state)
				&& System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		settle();
	}

	/** Moves the main menu cursor to the entry with the given string id and selects it. */
	protected static void choose(int stringId) throws Exception
	{
		short[] items = (short[]) get(canvas.getScreen(), "mainMenu");
		int index = 0;
		while (items[index] != stringId)
		{
			index++;
		}
		while (cursor() != index)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	protected static Displayable current()
	{
		// between two runs of the MIDlet there is no display
		org.microemu.DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		return access == null ? null : access.getCurrent();
	}

	protected static Object get(Object target, String name) throws Exception
	{
		Field f = field(target.getClass(), name);
		return f.get(target instanceof Class ? null : target);
	}

	protected static void set(Object target, String name, Object value) throws Exception
	{
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class type, String name) throws Exception
	{
		while (true)
		{
			try
			{
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e)
			{
				type = type.getSuperclass();
				if (type == null)
				{
					throw e;
				}
			}
		}
	}
}
