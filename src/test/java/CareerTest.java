/*
 * Plays one career through the emulator's key events, one test method after another in name order,
 * each starting on the screen and career state that the previous one left. Test a stores the paid
 * code 1300 in the app's Activator store, so the career opens without the order dialog. race()
 * starts the track under the cursor, holds UP and taps '0' until the race screen ends, then checks
 * the placing's bonus and prize and steps through the result screens. prizes collects the cash
 * each race adds, and test e compares it with total earned. States and cursors are the numbers in
 * the screen's private state and cursor fields.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The career jobs through the real screens and keys, behind the activation record that only this
 * test stores: new career, tuner shop, a week's last track, garage, career complete and status,
 * continue, reset data. The methods run in name order on one career.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends GameTestCase
{
	/**
	 * Static because JUnit makes a new instance for each test method, while the total must carry
	 * over from test c to test e.
	 */
	private static int prizes;

	/**
	 * Sends only the press or only the release, with no settle() after it, so a key can be held
	 * while the race runs.
	 */
	private static void raw(int code, boolean down)
	{
		if (down)
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		}
		else
		{
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		}
	}

	/** From the event's track list: starts the track under the cursor, holds throttle and fires nitro to the end. */
	private static void race() throws Exception
	{
		int money = canvas.getMoney();
		// FIRE is sent raw rather than through press(), whose settle() would wait on the screen,
		// so the loop below watches for the race screen itself.
		raw(FIRE, true);
		Thread.sleep(120);
		raw(FIRE, false);
		// One two-minute deadline covers both the wait for the race screen and the race itself.
		long end = System.currentTimeMillis() + 120000;
		while (!(canvas.getScreen() instanceof RaceScreen) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		raw(UP, true);
		// nitro as well, as a player does to place against the random opponents
		while (canvas.getScreen() instanceof RaceScreen && System.currentTimeMillis() < end)
		{
			raw('0', true);
			Thread.sleep(100);
			raw('0', false);
			Thread.sleep(400);
		}
		raw(UP, false);
		// State 25 is the race result screen.
		waitState(25);
		// Places count from 0, so 2 or less is a top-three finish, the only places that have a
		// share below.
		assertTrue("placed", canvas.getRaceResult() <= 2);
		int[] share = { 39322, 19661, 6554 };
		// The bonus is the event bonus times the place's share in the same fixed-point form as
		// CareerRulesTest, looked up through the event and the private raceEventTrack field.
		assertEquals(FixedMath.mul(canvas.getEventBonus(canvas.getRaceEvent(), ((Byte) get(canvas, "raceEventTrack")).byteValue()) << 16,
				share[canvas.getRaceResult()]) >> 16, canvas.getLastBonus());
		assertEquals(canvas.getTrackPrice(), canvas.getLastPrize());
		prizes += canvas.getMoney() - money;
		// FIRE moves on to the prize screen, state 26, whose third statistics row must show the
		// cash this race added.
		press(FIRE);
		assertEquals(26, state());
		// Total Prize is the cash the race added
		assertArrayEquals(RacingCanvas.encodeDigits(canvas.getMoney() - money), ((byte[][][]) get(canvas.getScreen(), "statRows"))[2][1]);
		press(FIRE);
	}

	private static boolean contains(short[] list, int value)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] == value)
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void a_newCareerAsksThenBuysTheFirstCarFromTheStartingCash() throws Exception
	{
		Activator a = canvas.app.orderDialog;
		// A stored code 1300 under codeA is what paidAnswerIsStoredAndActivates shows to activate.
		a.session.storeValue(a.session.codeA, "1300", 0);
		// Cleared after storing, the same reset ActivationTest does before activation is checked.
		GlobalState.count = 0;
		GlobalState.paused = false;
		// an earlier career with little cash left and a week done
		canvas.setCareerStarted(true);
		set(canvas, "money", Integer.valueOf(500));
		set(canvas, "highestCompleted", Byte.valueOf((byte) 1));
		choose(30);
		// With a career already started, New Career asks for confirmation before wiping it.
		assertTrue("caption 122 asks first", ((Boolean) get(canvas.getScreen(), "confirmingNewCareer")).booleanValue());
		press(SOFT_LEFT);
		// Confirming starts over: state 19 is the car shop, with 20000 cash, no completed week and
		// no cars.
		assertEquals(19, state());
		assertEquals(20000, canvas.getMoney());
		assertEquals(0, canvas.getHighestCompleted());
		assertEquals(0, canvas.getOwnedCount());
		// Three steps right land on the fourth unowned car, which costs more than the 20000 cash,
		// so FIRE stays in state 19.
		for (int i = 0; i < 3; i++)
		{
			press(RIGHT);
		}
		assertTrue(canvas.getCarPrice(canvas.getUnownedSlot((byte) 3)) > 20000);
		press(FIRE);
		assertEquals("unaffordable car refused", 19, state());
		for (int i = 0; i < 3; i++)
		{
			press(LEFT);
		}
		// Back on the first car, FIRE asks for confirmation (state 20), and SOFT_LEFT buys it and
		// opens the career menu, state 11.
		press(FIRE);
		assertEquals(20, state());
		press(SOFT_LEFT);
		assertEquals(11, state());
		assertEquals(20000 - canvas.getCarPrice(0), canvas.getMoney());
		assertEquals(1, canvas.getOwnedCount());
		assertEquals(0, canvas.getOwnedSlot((byte) 0));
		assertEquals(0, canvas.getCareerCar());
		assertTrue(canvas.isCareerStarted());
	}

	@Test
	public void b_tunerShopSellsTheNextLevelOnlyWhenAffordable() throws Exception
	{
		// From the career menu, FIRE twice reaches the tuner shop, state 13.
		press(FIRE);
		assertEquals(12, state());
		press(FIRE);
		assertEquals(13, state());
		int money = canvas.getMoney();
		// The stat bar before the purchase, compared with the bar at level 1 after it.
		int bar = canvas.calcStatBar(0, 0, 0);
		// Level 2 cannot be bought before level 1, so FIRE on it stays in state 13.
		press(DOWN);
		press(FIRE);
		assertEquals("only the next level", 13, state());
		press(UP);
		press(FIRE);
		// FIRE on level 1 asks for confirmation (state 14); SOFT_LEFT buys it and returns to the
		// shop.
		assertEquals(14, state());
		press(SOFT_LEFT);
		assertEquals(13, state());
		assertEquals(1, canvas.getTune(0, 0));
		assertEquals(money - canvas.getTuneCosts()[0][0], canvas.getMoney());
		assertTrue(canvas.calcStatBar(0, 0, 1) > bar);
		// After the purchase the screen's list of level names for type 0 has one entry fewer than
		// the car's level name ids.
		assertEquals(canvas.getTuneLevelNameIds()[0].length - 1, ((short[][]) get(canvas.getScreen(), "tuneLevelNames"))[0].length);
		// the harmless mistake: level 2 costs more than the cash
		money = canvas.getMoney();
		set(canvas, "money", Integer.valueOf(canvas.getTuneCosts()[0][1] - 1));
		// With cash one short of the level 2 cost, FIRE stays in the shop and the level stays at
		// 1.
		press(FIRE);
		assertEquals(13, state());
		assertEquals(1, canvas.getTune(0, 0));
		set(canvas, "money", Integer.valueOf(money));
		// Two backs return to the career menu for the next test.
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		assertEquals(11, state());
	}

	@Test
	public void c_lastTrackOfTheWeekCompletesItPaysAndOpensTheNextWeek() throws Exception
	{
		// With tracks 0 and 1 marked, winning a place on track 2 completes week 1.
		canvas.markCompleted((byte) 0, (byte) 0);
		canvas.markCompleted((byte) 0, (byte) 1);
		// Two steps down and FIRE open the event list, state 15, where the cursor cannot move
		// because only event 0 is open.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(15, state());
		press(DOWN);
		assertEquals("one event open", 0, cursor());
		press(FIRE);
		assertEquals(16, state());
		// In the track list, state 16, two steps down select track 2, the last one.
		press(DOWN);
		press(DOWN);
		race();
		// the career race ran with the engine tune applied
		assertTrue(canvas.isRecording());
		assertEquals(FixedMath.mul(canvas.copyGearTopSpeeds()[0], canvas.getTuneFactor(0)), canvas.getRaceGearTopSpeeds()[0]);
		// Above 65536 because test b bought engine level 1.
		assertTrue(canvas.getTuneFactor(0) > 65536);
		assertTrue(canvas.isCompleted((byte) 0, (byte) 2));
		// State 27 follows the race that completes the week, and highestCompleted becomes 1.
		assertEquals(27, state());
		assertEquals(1, canvas.getHighestCompleted());
		press(SOFT_LEFT);
		assertEquals(11, state());
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// Event 1 is now open, so the cursor can move down to it.
		press(DOWN);
		assertEquals("the next event is listed", 1, cursor());
		press(SOFT_RIGHT);
		assertEquals(11, state());
	}

	@Test
	public void d_garageBuysChoosesAndSells() throws Exception
	{
		set(canvas, "money", Integer.valueOf(canvas.getCarPrice(1) + 100));
		// One step down from the events entry is the garage, state 17.
		press(DOWN);
		press(FIRE);
		assertEquals(17, state());
		synchronized (canvas)
		{
			// painted right after the entry cleared the models
			java.lang.reflect.Method clear = GameScene.class.getDeclaredMethod("clearModels");
			clear.setAccessible(true);
			clear.invoke(canvas.getScreen());
			canvas.getScreen().paintScreen(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		}
		// The buy list is state 21; the car to the right costs more than the cash, which is car
		// 1's price plus 100.
		press(DOWN);
		press(FIRE);
		assertEquals(21, state());
		press(RIGHT);
		press(FIRE);
		assertEquals("unaffordable car refused", 21, state());
		press(LEFT);
		press(FIRE);
		assertEquals(22, state());
		press(SOFT_LEFT);
		assertEquals(18, state());
		// Buying car 1 leaves the 100 extra, and the car leaves the buy list.
		assertEquals(100, canvas.getMoney());
		assertEquals(2, canvas.getOwnedCount());
		assertTrue(canvas.isOwned((byte) 1));
		assertFalse(contains((short[]) get(canvas.getScreen(), "buyList"), canvas.getCarNameId(1)));
		// FIRE on car 1 in the owned list makes it both the career car and the selected car.
		press(RIGHT);
		press(FIRE);
		assertEquals(17, state());
		assertEquals(1, canvas.getCareerCar());
		assertEquals(1, canvas.getSelectedCar());
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(23, state());
		// The sell screen, state 23, offers half of car 0's price plus the engine tune bought in
		// test b.
		int value = canvas.getSellValue(0);
		// half the price and of the engine tune bought in the tuner shop
		assertEquals((canvas.getCarPrice(0) + canvas.getTuneCosts()[0][0]) / 2, value);
		// FIRE then SOFT_LEFT confirms the sale: the cash rises, the tune level resets to 0 and
		// the car is back in the buy list.
		press(FIRE);
		press(SOFT_LEFT);
		assertEquals(17, state());
		assertEquals(100 + value, canvas.getMoney());
		assertFalse(canvas.isOwned((byte) 0));
		assertEquals(0, canvas.getTune(0, 0));
		assertTrue(contains((short[]) get(canvas.getScreen(), "buyList"), canvas.getCarNameId(0)));
		press(SOFT_RIGHT);
		assertEquals(11, state());
	}

	@Test
	public void e_lastEventCompletesTheCareerAndTheStatusCounts() throws Exception
	{
		// weeks 2 and 3 done; week 1 reopened on its first track
		boolean[][] completed = (boolean[][]) get(canvas, "completed");
		// Every week from row 1 on is filled as done, and row 0 is cleared, then tracks 1 and 2
		// are set, so only track 0 of week 1 is left.
		for (int i = 0; i < completed.length; i++)
		{
			java.util.Arrays.fill(completed[i], i > 0);
		}
		completed[0][1] = completed[0][2] = true;
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		set(canvas, "highestCompleted", Byte.valueOf((byte) 3));
		race();
		// State 29 is career complete, and SOFT_LEFT from it shows the status screen, state 30.
		assertEquals(29, state());
		press(SOFT_LEFT);
		assertEquals(30, state());
		// The two races are those of tests c and e, both placed.
		assertEquals(2, canvas.getRacesRun());
		assertEquals(2, canvas.getTopThreeFinishes());
		assertEquals(prizes, canvas.getTotalEarned());
		byte[][] counts = (byte[][]) get(canvas.getScreen(), "recordLabels");
		assertArrayEquals(RacingCanvas.encodeDigits(2), counts[0]);
		assertArrayEquals(RacingCanvas.encodeDigits(2), counts[2]);
		byte[][][] money = (byte[][][]) get(canvas.getScreen(), "moneyLabels");
		assertArrayEquals(RacingCanvas.encodeDigits(prizes), money[0][1]);
		assertArrayEquals(RacingCanvas.encodeDigits(1), ((byte[][]) get(canvas.getScreen(), "extraLabels"))[0]);
		press(SOFT_LEFT);
		assertEquals(11, state());
	}

	@Test
	public void f_continueThenResetDataClearsTheCareer() throws Exception
	{
		// Leaves the career menu for the main menu, state 4.
		press(UP);
		press(FIRE);
		assertEquals(4, state());
		// Menu entry 29 (Continue) is listed only while a career exists.
		assertTrue(contains((short[]) get(canvas.getScreen(), "mainMenu"), 29));
		// Car 0 is selected first to show that Continue restores the career car, car 1.
		canvas.setSelectedCar(0);
		choose(29);
		assertEquals(11, state());
		assertEquals(1, canvas.getSelectedCar());
		press(SOFT_RIGHT);
		// In options, the fourth entry is the reset; state 36 asks, and SOFT_LEFT confirms.
		choose(31);
		for (int i = 0; i < 3; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		assertEquals(36, state());
		press(SOFT_LEFT);
		assertEquals(4, state());
		// After the reset, Continue is gone and the career is back to its starting values.
		assertFalse(contains((short[]) get(canvas.getScreen(), "mainMenu"), 29));
		assertEquals(0, canvas.getOwnedCount());
		assertEquals(0, canvas.getHighestCompleted());
		assertFalse(canvas.isCompleted((byte) 0, (byte) 0));
		assertEquals(20000, canvas.getMoney());
	}
}
