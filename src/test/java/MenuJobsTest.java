/*
 * Drives the options, help and about screens from the main menu with key presses, then checks
 * hiding and pausing, the restart key, key mapping, and how fades hold back state changes. The
 * canvas is shared by every method in the class, so each test ends back on the main menu (state 4)
 * with the cursor where the next test expects it. Labels, stored records and raw key events come
 * through helpers in MenuTestCase.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options, help, about, pause and resume, and the rules under them, driven by keys from the main menu. */
public class MenuJobsTest extends MenuTestCase
{
	@Test
	public void optionsTogglesAreSavedAndResetAsksFirst() throws Exception
	{
		// Entry 31 opens options, state 7, where only the right soft key has a label.
		choose(31);
		assertEquals(7, state());
		assertEquals("", label(false));
		assertEquals("Back", label(true));
		// FIRE on each of the first three entries turns sound, vibration and the tutorial flag off
		// in turn, moving down between them.
		press(FIRE);
		assertFalse(canvas.isSoundOn());
		assertFalse(((Boolean) get(canvas.getSound(), "enabled")).booleanValue());
		press(DOWN);
		press(FIRE);
		assertFalse(canvas.isVibrateOn());
		press(DOWN);
		press(FIRE);
		assertFalse(canvas.tutorialSeen);
		// In the saved settings record, an int, 185 here, fills the first four bytes and the next
		// three hold the toggles, all 0 now.
		byte[] sett = record("gamesett");
		assertEquals(185, readInt(sett, 0));
		assertEquals("[0, 0, 0]", Arrays.toString(Arrays.copyOfRange(sett, 4, 7)));
		press(UP);
		press(UP);
		// Turning sound back on sets the sound object's enabled flag and writes 1 to byte 4 of the
		// record.
		press(FIRE);
		assertTrue(((Boolean) get(canvas.getSound(), "enabled")).booleanValue());
		assertEquals(1, record("gamesett")[4]);

		set(canvas, "money", Integer.valueOf(777));
		// The fourth entry is the reset, which asks first with Yes and No in state 36.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(36, state());
		assertEquals("Yes", label(false));
		assertEquals("No", label(true));
		// No goes back to options with the cursor on the reset entry and leaves the cash, set to
		// 777, as it was.
		press(SOFT_RIGHT);
		assertEquals(7, state());
		assertEquals(3, cursor());
		assertEquals(777, canvas.getMoney());
		press(SOFT_RIGHT);
		assertEquals(4, state());
	}

	@Test
	public void helpPagesTurnWithinTheirBounds() throws Exception
	{
		choose(34);
		assertEquals(9, state());
		assertEquals("Back", label(true));
		int count = ((Integer) get(canvas, "pageCount")).intValue();
		assertTrue(count > 1);
		// LEFT on the first page stays on page 0, and RIGHT moves to index 1, which the indicator
		// shows as 2.
		press(LEFT);
		assertEquals(0, get(canvas, "pageIndex"));
		press(RIGHT);
		assertEquals(1, get(canvas, "pageIndex"));
		assertArrayEquals(RacingCanvas.encodeDigits(2), ((byte[][]) get(canvas, "pageIndicator"))[0]);
		// count more RIGHT presses stop on the last page, count - 1.
		for (int i = 0; i < count; i++)
		{
			press(RIGHT);
		}
		assertEquals(count - 1, get(canvas, "pageIndex"));
		// the left soft key has no label here and does nothing
		press(SOFT_LEFT);
		assertEquals(9, state());
		press(SOFT_RIGHT);
		assertEquals(4, state());
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() throws Exception
	{
		Properties jad = new Properties();
		try (FileInputStream in = new FileInputStream("target/racing.jad"))
		{
			jad.load(in);
		}
		choose(33);
		assertEquals(10, state());
		int lines = ((Integer) get(canvas, "wrappedLineCount")).intValue();
		// One of the wrapped about lines is the JAD's MIDlet-Version followed by string 216.
		assertTrue(Arrays.asList(RacingCanvas.wrappedLines).subList(0, lines)
				.contains(jad.getProperty("MIDlet-Version") + canvas.getString(216)));
		press(RIGHT);
		assertEquals(1, get(canvas, "pageIndex"));
		press(SOFT_RIGHT);
		assertEquals(4, state());
	}

	@Test
	public void hidingOrPausingStopsTheGameAndShowingOrStartingResumes() throws Exception
	{
		// Showing another Displayable stops the canvas and lets its game thread end; showing the
		// canvas again restarts it, and a DOWN moving the cursor proves keys work again.
		Display display = Display.getDisplay(canvas.app);
		display.setCurrent(new Form("other"));
		Thread.sleep(500);
		assertTrue(canvas.isStopped());
		assertFalse(((Thread) get(canvas, "thread")).isAlive());
		display.setCurrent(canvas);
		Thread.sleep(500);
		assertFalse(canvas.isStopped());
		press(DOWN);
		assertEquals(1, cursor());

		// pauseApp and startApp do the same through the MIDlet's life cycle.
		MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(500);
		assertFalse(((Thread) get(canvas, "thread")).isAlive());
		MIDletBridge.getMIDletAccess().startApp();
		Thread.sleep(500);
		assertFalse(canvas.isStopped());
		press(DOWN);
		assertEquals(2, cursor());
		// Moves the cursor back to 0 for the other tests.
		press(UP);
		press(UP);
	}

	@Test
	public void restartKeySkipsTheStartScreenOnceItWasLeft() throws Exception
	{
		// The start screen was left at launch, so the restart shows only state 4; once the flag is
		// cleared it shows states 2 and 3 first.
		assertEquals("[4]", statesAfterRestartKey());
		canvas.startScreenLeft = false;
		assertEquals("[2, 3, 4]", statesAfterRestartKey());
	}

	/** The states the menu screen shows after the restart key (-11) runs its task again. */
	private static String statesAfterRestartKey() throws Exception
	{
		java.util.List<Integer> seen = new java.util.ArrayList<Integer>();
		down(-11);
		up(-11);
		Thread.sleep(700);
		long end = System.currentTimeMillis() + 12000;
		do
		{
			// A state is recorded only once the screen has finished its change, and only when it
			// differs from the last one recorded.
			int s = canvas.getScreen().isFinished() ? state() : -1;
			if (s != -1 && (seen.isEmpty() || seen.get(seen.size() - 1) != s))
			{
				seen.add(s);
			}
			Thread.sleep(10);
		}
		while (!(!seen.isEmpty() && seen.get(seen.size() - 1) == 4 && !canvas.isFading()) && System.currentTimeMillis() < end);
		settle();
		return seen.toString();
	}

	@Test
	public void keysMapToTheirFlags() throws Exception
	{
		int[] codes = { UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, -8, '0', '5', '9', '#', '*', -11 };
		// Flags paired by index with the codes above; digits take one bit each, so '0' is 1, '5'
		// is 32 (1 << 5) and '9' is 512 (1 << 9), and -11 gets no flag.
		int[] flags = { 8192, 16384, 32768, 65536, 4096, 131072, 262144, 524288, 1, 32, 512, 1024, 2048, 0 };
		for (int i = 0; i < codes.length; i++)
		{
			assertEquals("key " + codes[i], flags[i], call(canvas, "mapKeyCode", codes[i]));
		}
	}

	@Test
	public void fadesHoldStateChangesAndKeys() throws Exception
	{
		// Two steps down reach options; FIRE starts the fade toward state 7, and a DOWN is sent
		// while it runs.
		press(DOWN);
		press(DOWN);
		down(FIRE);
		up(FIRE);
		Thread.sleep(150);
		down(DOWN);
		Thread.sleep(100);
		up(DOWN);
		boolean faded = false;
		long end = System.currentTimeMillis() + 5000;
		// While the change waits in nextState, the screen must stay on state 4, and a fade must be
		// seen at some point.
		while (((Byte) get(canvas.getScreen(), "nextState")).byteValue() != -1 && System.currentTimeMillis() < end)
		{
			faded |= canvas.isFading();
			assertEquals(4, state());
			Thread.sleep(5);
		}
		settle();
		assertTrue(faded);
		assertEquals(7, state());
		// The cursor is 0 in options, so the DOWN sent during the fade had no effect.
		assertEquals(0, cursor());
		press(SOFT_RIGHT);
		assertEquals(4, state());
	}
}
