import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The race's rules, run through RaceScreen inside the running game. A race starts as the quick race's
 * track grid starts it; its own tick (onInput with the key bits, then onTick with the time) is
 * stepped while holding the canvas, so the game thread waits and every step is exact.
 */
public class RaceTest extends MenuTestCase
{
	private static final int UP_BIT = 0x2000, DOWN_BIT = 0x4000, LEFT_BIT = 0x8000, RIGHT_BIT = 0x10000, NITRO_BIT = 1;
	private static final int EDGE = 5 << 16;

	private static RaceScreen race;

	/** GameScene's track grid and states 32/33: opponents, the car's race values, the track, screen 1. */
	private static void startRace(int opponents) throws Exception
	{
		synchronized (canvas)
		{
			canvas.setOpponentCount((byte) opponents);
			canvas.setRaceState(false, (byte) -1, (byte) -1);
			byte item = canvas.findUnlockedTrack(1);
			canvas.setTrackIndex(item);
			canvas.setRecordSlot((byte) canvas.findRecordSlot(item));
			canvas.setCursorA(item);
			canvas.setScreen(1);
			race = (RaceScreen) canvas.getScreen();
		}
		waitLoaded();
	}

	private static void waitLoaded() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!race.isFinished() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		assertTrue(race.isFinished());
	}

	/** A race past its countdown that never reaches the line, the opponent far ahead. Call holding the canvas. */
	private static void openRoad() throws Exception
	{
		step(0, 3000);
		assertTrue(RaceScreen.started);
		set(race, "laps", Integer.valueOf(99));
		pos(1)[2] += 300 << 16;
	}

	/** The race's own tick in 50 ms steps with the given key bits held. */
	private static void step(int keys, int ms)
	{
		for (; ms > 0; ms -= 50)
		{
			race.onInput(keys, 0);
			race.onTick(50);
		}
	}

	private static LevelTrack racer(int i) throws Exception
	{
		return ((LevelTrack[]) get(race, "racers"))[i];
	}

	private static int[] pos(int i) throws Exception
	{
		return ((MotionState[]) get(race, "motion"))[i].position;
	}

	private static int field(String name) throws Exception
	{
		return ((Integer) get(race, name)).intValue();
	}

	private static int nitros() throws Exception
	{
		return ((int[]) get(race, "nitros"))[0];
	}

	private static void tap(int code) throws Exception
	{
		down(code);
		Thread.sleep(150);
		up(code);
		Thread.sleep(150);
	}

	@Test
	public void throttleSpeedsUpAndShiftsUpByItselfBrakeSlowsDown() throws Exception
	{
		startRace(1);
		synchronized (canvas)
		{
			openRoad();
			LevelTrack e = racer(0);
			int level = e.level;
			step(UP_BIT, 50);
			assertTrue(e.level > level);
			int speed = e.getScaledLevel();
			int z = pos(0)[2];
			for (int i = 0; i < 100; i++)
			{
				int gear = e.getCurrentIndex();
				int upper = e.getThreshold(gear);
				step(UP_BIT, 100);
				// a gear is left upwards only where its threshold is reached
				assertTrue(e.getCurrentIndex() == gear || e.getCurrentIndex() == gear + 1 && e.level >= upper - (1 << 16));
			}
			assertTrue(e.getCurrentIndex() >= 2);
			assertTrue(e.getScaledLevel() > speed + 0x4000);
			assertTrue(pos(0)[2] > z + (50 << 16));
			// braking slows more than letting go
			speed = e.getScaledLevel();
			step(0, 500);
			int coast = speed - e.getScaledLevel();
			assertTrue(coast > 0);
			speed = e.getScaledLevel();
			step(DOWN_BIT, 500);
			assertTrue(speed - e.getScaledLevel() > coast);
			step(DOWN_BIT, 20000);
			assertEquals(0, e.level);
			assertEquals(0, e.getCurrentIndex());
		}
	}

	@Test
	public void steeringCrossesTheRoadButNeverPastItsEdges() throws Exception
	{
		startRace(1);
		synchronized (canvas)
		{
			openRoad();
			int x = pos(0)[0];
			step(UP_BIT | RIGHT_BIT, 100);
			assertTrue(pos(0)[0] > x);
			for (int i = 0; i < 60; i++)
			{
				step(UP_BIT | RIGHT_BIT, 50);
				assertTrue(pos(0)[0] <= EDGE);
			}
			assertEquals(EDGE, pos(0)[0]);
			for (int i = 0; i < 120; i++)
			{
				step(UP_BIT | LEFT_BIT, 50);
				assertTrue(pos(0)[0] >= -EDGE);
			}
			assertEquals(-EDGE, pos(0)[0]);
			step(UP_BIT, 500);
			assertEquals(-EDGE, pos(0)[0]);
		}
	}

	@Test
	public void nitroSpeedsUpForItsBudgetAndEachChargeIsUsedOnce() throws Exception
	{
		startRace(1);
		synchronized (canvas)
		{
			openRoad();
			LevelTrack e = racer(0);
			step(UP_BIT, 60000);
			assertEquals(e.getLevelCount() - 1, e.getCurrentIndex());
			int top = e.getScaledLevel();
			int charges = nitros();
			assertTrue(charges > 0);
			for (int used = 1; used <= charges; used++)
			{
				step(UP_BIT | NITRO_BIT, 50);
				assertTrue(e.isActive());
				assertEquals(charges - used, nitros());
				step(UP_BIT, 1000);
				assertTrue(e.getScaledLevel() > top + 0x1000);
				// a press while the nitro burns keeps the charge
				step(UP_BIT | NITRO_BIT, 50);
				assertEquals(charges - used, nitros());
				step(UP_BIT, 1900);
				assertTrue(e.isActive());
				step(UP_BIT, 100);
				assertFalse(e.isActive());
				int boosted = e.getScaledLevel();
				step(UP_BIT, 1000);
				assertTrue(e.getScaledLevel() < boosted);
				step(UP_BIT, 10000);
				assertEquals(top, e.getScaledLevel());
			}
			step(UP_BIT | NITRO_BIT, 1000);
			assertFalse(e.isActive());
			assertEquals(0, nitros());
			assertEquals(top, e.getScaledLevel());
		}
	}

	@Test
	public void overlappingFootprintsSlowBothCarsOncePerContact() throws Exception
	{
		startRace(1);
		synchronized (canvas)
		{
			openRoad();
			LevelTrack me = racer(0), other = racer(1);
			int speed = 20 << 16;
			// side by side with a gap: no loss beyond coasting
			me.level = other.level = speed;
			pos(1)[0] = pos(0)[0] - (3 << 16);
			pos(1)[2] = pos(0)[2];
			step(0, 50);
			assertTrue(me.level > speed - (1 << 16) && other.level > speed - (1 << 16));
			// the slower opponent's nose under the player's tail
			me.level = speed;
			other.level = speed / 2;
			pos(1)[0] = pos(0)[0] - (1 << 16);
			pos(1)[2] = pos(0)[2] - (3 << 16);
			step(0, 50);
			assertTrue(me.level < speed * 9 / 10);
			assertTrue(other.level < speed / 2 * 9 / 10);
			int level = me.level;
			step(0, 50);
			assertTrue(me.level > level - (1 << 16));
		}
	}

	@Test
	public void pauseKeyAndHidingStopTheClockContinueAndShowingRestartItRetryBeginsAgain() throws Exception
	{
		startRace(1);
		synchronized (canvas)
		{
			step(UP_BIT, 4000);
		}
		tap(SOFT_LEFT);
		assertTrue((Boolean) get(race, "menuOpen"));
		int t = field("raceTime");
		Thread.sleep(500);
		assertEquals(t, field("raceTime"));
		tap(FIRE);
		assertFalse((Boolean) get(race, "menuOpen"));
		Thread.sleep(500);
		assertTrue(field("raceTime") > t + 200);

		Display display = Display.getDisplay(canvas.app);
		display.setCurrent(new Form("other"));
		Thread.sleep(300);
		t = field("raceTime");
		Thread.sleep(500);
		assertEquals(t, field("raceTime"));
		display.setCurrent(canvas);
		Thread.sleep(600);
		assertTrue(field("raceTime") > t + 200);

		tap(SOFT_LEFT);
		tap(DOWN);
		tap(FIRE);
		Thread.sleep(200);
		waitLoaded();
		assertSame(race, canvas.getScreen());
		assertFalse(RaceScreen.started);
		assertEquals(0, field("raceTime"));
		assertTrue(pos(0)[2] < 0);
		assertEquals(0, racer(0).level);
	}

	/** Runs a 4-car race to the end: one opponent in at 1.0 s, two far back, the player at the line at 20 s. */
	private static int finish(int record) throws Exception
	{
		startRace(3);
		int time;
		synchronized (canvas)
		{
			step(0, 3000);
			((int[]) get(canvas, "bestTimes"))[canvas.getRecordSlot()] = record;
			set(race, "raceTime", Integer.valueOf(20000));
			((boolean[]) get(race, "finished"))[1] = true;
			racer(1).finishTime = 1 << 16;
			pos(1)[2] = pos(2)[2] = pos(3)[2] = 0;
			int laps = field("laps");
			pos(0)[2] = laps * (800 << 16) - (1 << 15);
			racer(0).level = 20 << 16;
			step(UP_BIT, 100);
			time = racer(0).finishTime;
			assertTrue(time > 20 << 16 && time < 21 << 16);
			step(UP_BIT, 2300);
			assertSame(race, canvas.getScreen());
			step(UP_BIT, 100);
			assertTrue(canvas.getScreen() instanceof GameScene);
		}
		waitState(25);
		assertEquals(25, state());
		assertEquals(1, canvas.getRaceResult());
		int[] times = canvas.getFinishTimes();
		assertEquals(4, times.length);
		assertEquals(time, times[1]);
		for (int i = 1; i < 4; i++)
		{
			assertTrue(times[i] > times[i - 1]);
		}
		return time;
	}

	@Test
	public void finishPlaceComesFromFinishTimesAndOnlyAFasterTimeIsARecord() throws Exception
	{
		int time = finish(99 << 16);
		assertEquals(time, canvas.getBestTime(canvas.getRecordSlot()));
		assertTrue(canvas.bestTimeChanged);
		finish(5 << 16);
		assertEquals(5 << 16, canvas.getBestTime(canvas.getRecordSlot()));
		assertFalse(canvas.bestTimeChanged);
	}

	@Test
	public void fixedPointRoundsAsItsCallersExpect()
	{
		assertEquals(-1, FixedMath.mul(-1, 1));
		assertEquals(-21845, FixedMath.div(-1 << 16, 3 << 16));
		assertEquals("65.99", FixedMath.toString2DP(FixedMath.toFixed(65.999f)));
		assertEquals("0.05", FixedMath.toString2DP(FixedMath.toFixed(0.0501f)));
	}

	@Test
	public void cameraEndsATimedMoveOnItsTargetAndLooksStraightDown()
	{
		CameraController view = new CameraController();
		view.setPose(0, 0, 0, 0, 0, 0);
		view.setPoseTimed(10 << 16, 5 << 16, 0, 0, 1 << 16, 0, 100, 0);
		view.update(60);
		view.update(60);
		int[] p = new int[3];
		view.getPosition(p);
		assertArrayEquals(new int[] { 10 << 16, 5 << 16, 0 }, p);
		view.getLookAt(p);
		assertArrayEquals(new int[] { 0, 1 << 16, 0 }, p);
		javax.microedition.m3g.Transform t = new javax.microedition.m3g.Transform();
		CameraController.buildLookAt(t, 0, 5 << 16, 0, 0, 0, 0, 0);
		float[] forward = { 0, 0, -1, 0 };
		t.transform(forward);
		assertEquals(-1f, forward[1], 0.01f);
	}

	private static Outline box(int x0, int z0, int x1, int z1)
	{
		Outline o = new Outline((byte) 4);
		o.setPoint((byte) 0, x0, 0, z0);
		o.setPoint((byte) 1, x1, 0, z0);
		o.setPoint((byte) 2, x1, 0, z1);
		o.setPoint((byte) 3, x0, 0, z1);
		return o;
	}

	@Test
	public void outlinesReportContactWhenOverlappingOrTouchingNotWhenApart()
	{
		byte[] sep = new byte[5];
		int one = 1 << 16;
		Outline a = box(0, 0, 2 * one, 4 * one);
		assertTrue(Outline.isTouching(a, box(one, 3 * one, 3 * one, 7 * one), sep));
		assertTrue(Outline.isTouching(a, box(2 * one, 0, 4 * one, 4 * one), sep));
		assertFalse(Outline.isTouching(a, box(2 * one + 1, 0, 4 * one, 4 * one), sep));
		assertFalse(Outline.isTouching(a, box(0, 4 * one + 1, 2 * one, 8 * one), sep));
	}

	@Test
	public void gearboxShiftsAtItsThresholdsAndNotPastTheTop()
	{
		LevelTrack e = new LevelTrack();
		e.setLevelCount((byte) 3);
		e.setGainRates(new int[] { 5 << 16, 4 << 16, 3 << 16 });
		e.setLowerLevels(new int[] { 0, 8 << 16, 18 << 16 });
		e.setThresholds(new int[] { 10 << 16, 20 << 16, 30 << 16 });
		e.autoAdvance = true;
		e.level = (10 << 16) - 1;
		assertFalse(e.update(0));
		assertEquals(0, e.getCurrentIndex());
		e.level = 10 << 16;
		assertTrue(e.update(0));
		assertEquals(1, e.getCurrentIndex());
		e.level = 30 << 16;
		assertTrue(e.update(0));
		assertEquals(2, e.getCurrentIndex());
		assertFalse(e.update(0));
		assertEquals(2, e.getCurrentIndex());
		e.level = (18 << 16) - 1;
		assertTrue(e.update(0));
		assertEquals(1, e.getCurrentIndex());
	}
}
