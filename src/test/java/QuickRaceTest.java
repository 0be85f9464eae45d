import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Quick race from the main menu: car list, unlocked tracks, the race, results, stats and the retry question. */
public class QuickRaceTest extends MenuTestCase
{
	@Test
	public void quickRaceRunsFromTheMenuToResultsStatsAndBack() throws Exception
	{
		WorkerScreen scene = canvas.getScreen();
		choose(28);
		assertEquals(5, state());
		assertEquals("Select", label(false));
		assertEquals("Back", label(true));
		short[] cars = (short[]) get(scene, "carNameIds");
		int car = cursor();
		String name = canvas.getString(cars[car]);
		int bar = canvas.calcTopSpeedBar(car, 0);
		press(RIGHT);
		car = cursor();
		// the name, the selected car and the stat bars follow the cursor
		assertEquals(car, ((Short) get(scene, "selectedIndex")).intValue());
		assertEquals(car, canvas.getSelectedCar());
		assertFalse(name.equals(canvas.getString(cars[car])));
		assertTrue(bar != canvas.calcTopSpeedBar(car, 0));

		press(FIRE);
		assertEquals(6, state());
		// the open tracks are week 1's, by the names its event lists
		short[] week = new short[3];
		for (byte i = 0; i < 3; i++)
		{
			week[i] = canvas.getEventTrackNameId((byte) 0, i);
		}
		assertArrayEquals(week, (short[]) get(scene, "trackNameIds"));
		press(UP);
		assertEquals(0, cursor());
		press(DOWN);
		down(FIRE);
		up(FIRE);

		long end = System.currentTimeMillis() + 60000;
		while (!(canvas.getScreen() instanceof RaceScreen && canvas.getScreen().isFinished()) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue(canvas.getScreen() instanceof RaceScreen);
		assertEquals(canvas.findUnlockedTrack(1), get(canvas, "trackIndex"));
		set(canvas.getScreen(), "laps", Integer.valueOf(1));
		Thread.sleep(300);
		down(UP);
		while (canvas.getScreen() instanceof RaceScreen && System.currentTimeMillis() < end + 60000)
		{
			Thread.sleep(100);
		}
		up(UP);
		waitState(25);
		assertEquals("OK", label(false));
		assertEquals(4, canvas.getFinishTimes().length);
		assertArrayEquals(RacingCanvas.encodeDigits(canvas.getRaceResult() + 1), ((byte[][]) get(scene, "slotLabels"))[1]);

		// the stats are behind the activation check: only this test stores the paid answer
		Activator order = canvas.app.orderDialog;
		order.session.storeValue(order.session.codeA, "1300", 0);
		GlobalState.count = 0;
		press(FIRE);
		assertEquals(26, state());
		assertTrue(canvas.bestTimeChanged);
		assertTrue(((boolean[]) get(scene, "rowChecked"))[0]);
		assertFalse("no prize, no record", ((boolean[]) get(scene, "rowChecked"))[2]);
		assertEquals(Arrays.deepToString(RacingCanvas.formatTime(canvas.getBestTime(canvas.getRecordSlot()))),
				Arrays.deepToString(((byte[][][]) get(scene, "statRows"))[0]));
		press(FIRE);
		assertEquals(31, state());
		assertEquals("Select", label(false));
		assertEquals("[20, 19]", Arrays.toString((short[]) get(scene, "raceAgainMenu")));
		press(FIRE);
		assertEquals(4, state());
	}
}
