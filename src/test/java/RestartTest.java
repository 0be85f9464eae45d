import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Quit, then a second start of the MIDlet in the same emulator (its RMS kept, as --rms file keeps it
 * between runs): the launch screens, the saves read back, and records of another version reset.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestartTest extends MenuTestCase
{
	@Test
	public void a_quitAsksAndNoReturnsToTheMenu() throws Exception
	{
		press(SOFT_RIGHT);
		assertEquals(35, state());
		assertEquals("Yes", label(false));
		assertEquals("No", label(true));
		press(SOFT_RIGHT);
		assertEquals(4, state());
	}

	@Test
	public void b_quitYesSavesGameDataAndSettingsAndEndsTheMidlet() throws Exception
	{
		set(canvas, "money", Integer.valueOf(4321));
		canvas.setVibrateOn(false);
		quit();
		// the game thread ends the MIDlet itself, so it may still be finishing destroyApp here
		Thread thread = (Thread) get(canvas, "thread");
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNotSame(canvas, current());
		byte[] sett = record("gamesett");
		assertEquals(9, sett.length);
		assertEquals(185, readInt(sett, 0));
		assertEquals(0, sett[5]);
		byte[] data = record("gamedata");
		assertEquals(185, readInt(data, 8));
		assertEquals(4321, readInt(data, 14));
	}

	@Test
	public void c_secondStartShowsStartAndLoadingScreensThenTheMenuAndReadsTheSaves() throws Exception
	{
		List<String> seen = restart();
		while ("fade".equals(seen.get(0)))
		{
			seen.remove(0);
		}
		assertEquals("[2 /, fade, 3 /, fade, 4 Select/Exit]", seen.toString());
		assertEquals(4321, canvas.getMoney());
		assertFalse(canvas.isVibrateOn());
		assertTrue(canvas.isSoundOn());
	}

	@Test
	public void d_recordsOfAnotherVersionAreReplacedByDefaults() throws Exception
	{
		quit();
		byte[] sett = record("gamesett");
		sett[3] = (byte) 184;
		sett[4] = 0;
		writeRecord("gamesett", sett);
		byte[] data = record("gamedata");
		data[11] = (byte) 184;
		writeRecord("gamedata", data);
		restart();
		assertTrue(canvas.isSoundOn());
		assertTrue(canvas.isVibrateOn());
		assertEquals(20000, canvas.getMoney());
		assertEquals(185, readInt(record("gamesett"), 0));
		assertEquals(1, record("gamesett")[4]);
		assertEquals(185, readInt(record("gamedata"), 8));
		assertEquals(20000, readInt(record("gamedata"), 14));
	}

	private static void quit() throws Exception
	{
		press(SOFT_RIGHT);
		down(SOFT_LEFT);
		up(SOFT_LEFT);
		long end = System.currentTimeMillis() + 10000;
		while (current() == canvas && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
	}

	/** Starts the MIDlet again and lists the screens it shows until the menu, with the fades between them. */
	private static List<String> restart() throws Exception
	{
		RacingCanvas old = canvas;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		long end = System.currentTimeMillis() + 30000;
		while ((RacingCanvas.getInstance() == old || RacingCanvas.getInstance().getScreen() == null) && System.currentTimeMillis() < end)
		{
			Thread.sleep(5);
		}
		canvas = RacingCanvas.getInstance();
		List<String> seen = new ArrayList<String>();
		String last = "";
		while (!last.startsWith("4 ") && System.currentTimeMillis() < end)
		{
			WorkerScreen screen = canvas.getScreen();
			String now = null;
			if (canvas.isFading())
			{
				now = "fade";
			}
			else if (screen.isFinished() && ((Byte) get(screen, "nextState")).byteValue() == -1 && state() != -1)
			{
				now = state() + " " + label(false) + "/" + label(true);
			}
			if (now != null && !now.equals(last))
			{
				seen.add(now);
				last = now;
			}
			Thread.sleep(5);
		}
		settle();
		return seen;
	}
}
