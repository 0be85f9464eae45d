/*
 * Checks career rules by calling RacingCanvas methods directly instead of through keys, reading
 * private fields through GameTestCase.get. freshCareer resets the game before each test, selects
 * car 0 and sets three opponents, so every test starts from the 20000 starting cash its sums
 * assume. finish() plays the part of a race: it marks a recorded race on an event and track,
 * reports the finishing place, and passes an empty list of finish times.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The career rules the screens rest on, on the game's own data: tune costs and factors in the race
 * values, completion and event unlocking, rank tiers, bonus by place, and the saved career.
 */
public class CareerRulesTest extends GameTestCase
{
	@Before
	public void freshCareer()
	{
		// resetGame(true) restores the starting cash and clears completion, ownership and tunes
		// that earlier tests of this class left on the shared canvas.
		canvas.resetGame(true);
		canvas.setSelectedCar(0);
		canvas.setOpponentCount((byte) 3);
	}

	private static byte tier() throws Exception
	{
		// tier is a private byte field, which reflection returns boxed as a Byte.
		return ((Byte) get(canvas, "tier")).byteValue();
	}

	/** A recorded race on the given track finishing in the given place, as the race reports it. */
	private static void finish(int base, int track, int place)
	{
		// true makes this a recorded career race; setRaceState(false, -1, -1) elsewhere stands for
		// a quick race.
		canvas.setRaceState(true, (byte) base, (byte) track);
		canvas.onRaceFinished(place);
		canvas.setFinishTimes(new LevelTrack[0]);
	}

	@Test
	public void tuneChargesItsLevelCostAndScalesTheCareerRaceOnly() throws Exception
	{
		// Each call buys one level and charges that level's cost, tuneCosts[type][level - 1]: type
		// 0 to level 1, then type 1 to level 1 and on to level 2, which costs 20000 - c[0][0] -
		// c[1][0] - c[1][1] in all.
		canvas.setTuneLevel(0, 0, (byte) 1);
		canvas.setTuneLevel(0, 1, (byte) 1);
		canvas.setTuneLevel(0, 1, (byte) 2);
		assertEquals(20000 - canvas.getTuneCosts()[0][0] - canvas.getTuneCosts()[1][0] - canvas.getTuneCosts()[1][1],
				canvas.getMoney());
		assertEquals(canvas.getTuneFactors()[1][1], canvas.getTuneFactor(1));
		// 65536 is the factor of a type with no level bought, here type 2.
		assertEquals(65536, canvas.getTuneFactor(2));
		// A quick race uses the car's gear values as they are, with no tune applied.
		canvas.setRaceState(false, (byte) -1, (byte) -1);
		assertArrayEquals(canvas.copyGearTopSpeeds(), canvas.getRaceGearTopSpeeds());
		assertArrayEquals(canvas.copyGearAccelerations(), canvas.getRaceGearAccelerations());
		// A career race multiplies each gear's top speed by the type 0 factor and each gear's
		// acceleration by the type 1 factor.
		canvas.setRaceState(true, (byte) 0, (byte) 0);
		for (int i = 0; i < canvas.getGearCount(); i++)
		{
			assertEquals(FixedMath.mul(canvas.copyGearTopSpeeds()[i], canvas.getTuneFactor(0)), canvas.getRaceGearTopSpeeds()[i]);
			assertEquals(FixedMath.mul(canvas.copyGearAccelerations()[i], canvas.getTuneFactor(1)), canvas.getRaceGearAccelerations()[i]);
		}
		canvas.setTuneLevel(0, 2, (byte) 4);
		canvas.setRaceState(true, (byte) 0, (byte) 0);
		// Race handling is the car's handling scaled by the type 2 factor, capped at 65536.
		assertEquals(Math.min(65536, FixedMath.mul(canvas.getHandling(), canvas.getTuneFactor(2))), canvas.getRaceHandling());
	}

	@Test
	public void onlyPlacedRacesCompleteTracksAndTheLastOneOpensTheNextEvent() throws Exception
	{
		int open = canvas.countUnlockedTracks();
		// Places count from 0, so place 3 is fourth and does not place against three opponents.
		finish(0, 0, 3);
		assertFalse("fourth does not place", canvas.isCompleted((byte) 0, (byte) 0));
		// Against one opponent place 1 is last, so it does not complete the track either.
		canvas.setOpponentCount((byte) 1);
		finish(0, 0, 1);
		assertFalse("against one opponent only a win places", canvas.isCompleted((byte) 0, (byte) 0));
		canvas.setOpponentCount((byte) 3);
		// Second place completes each track in turn, and highestCompleted stays 0 until the last
		// track of event 0 is done.
		for (int track = 0; track < canvas.getEventSize((byte) 0); track++)
		{
			assertEquals(0, canvas.getHighestCompleted());
			finish(0, track, 2);
			assertTrue(canvas.isCompleted((byte) 0, (byte) track));
		}
		assertTrue(canvas.isLevelUnlocked());
		assertEquals(1, canvas.getHighestCompleted());
		// Completing the event opens all tracks of event 1 at once, adding getEventSize(1) to the
		// open count.
		assertEquals(open + canvas.getEventSize((byte) 1), canvas.countUnlockedTracks());
		// A win on a track that is already complete leaves isLevelUnlocked false and
		// highestCompleted at 1.
		finish(0, 0, 0);
		assertFalse("a completed track opens nothing again", canvas.isLevelUnlocked());
		assertEquals(1, canvas.getHighestCompleted());
	}

	@Test
	public void trackSectionIsFoundInEventsOfAnyLength() throws Exception
	{
		// The canvas's own event table; shortening event 0 by one track checks that findRecordSlot
		// does not assume that events have equal lengths.
		byte[][] markers = (byte[][]) get(canvas, "eventTracks");
		byte[] first = markers[0];
		try
		{
			markers[0] = java.util.Arrays.copyOf(first, first.length - 1);
			assertEquals(((byte[][]) get(canvas, "eventRecordSlots"))[1][first.length - 1], canvas.findRecordSlot(markers[1][first.length - 1]));
		}
		finally
		{
			// Restored in finally because every test in the class shares this canvas and its
			// table.
			markers[0] = first;
		}
	}

	@Test
	public void rankRisesWithCashAndIsNotLostBySpending() throws Exception
	{
		set(canvas, "money", Integer.valueOf(0));
		// Rank depends on total earnings: 19999 stays at tier 0 and one more, 20000 in all,
		// reaches tier 1.
		canvas.addEarnings(19999);
		assertEquals(0, tier());
		canvas.addEarnings(1);
		assertEquals(1, tier());
		// 60000 more makes 80000 in total, which is tier 3, skipping tier 2.
		canvas.addEarnings(60000);
		assertEquals("one step jumps several ranks", 3, tier());
		// Buying a car spends cash but changes neither tier nor total earned.
		canvas.buyCar((byte) 7);
		assertEquals(3, tier());
		assertEquals(80000, canvas.getTotalEarned());
		// 230000 in total is tier 5.
		canvas.addEarnings(150000);
		assertEquals(5, tier());
	}

	@Test
	public void bonusFollowsThePlaceOfACareerRace() throws Exception
	{
		// The shares of the event bonus for places 0 to 3, falling with the place; fourth place
		// gets 0.
		int[] share = { 39322, 19661, 6554, 0 };
		int paid = 0;
		for (int place = 0; place < 4; place++)
		{
			finish(0, 1, place);
			// The expected bonus: the event bonus shifted up 16 bits, multiplied by the place's
			// share with FixedMath.mul, then shifted down 16 bits.
			int bonus = FixedMath.mul(canvas.getEventBonus((byte) 0, (byte) 1) << 16, share[place]) >> 16;
			assertEquals(bonus, canvas.getLastBonus());
			paid += bonus;
			// Every career race adds its bonus to the cash, which started at 20000.
			assertEquals(20000 + paid, canvas.getMoney());
		}
		assertTrue(paid > 0);
		// A quick race with the same place pays no bonus, so total earned stays equal to the
		// career bonuses paid.
		canvas.setRaceState(false, (byte) -1, (byte) -1);
		canvas.onRaceFinished(0);
		canvas.setFinishTimes(new LevelTrack[0]);
		assertEquals("a quick race pays nothing", 0, canvas.getLastBonus());
		assertEquals(paid, canvas.getTotalEarned());
	}

	@Test
	public void careerIsSavedAndLoadedWhole() throws Exception
	{
		canvas.setCareerStarted(true);
		canvas.buyCar((byte) 0);
		canvas.buyCar((byte) 2);
		canvas.setCareerCar((byte) 2);
		canvas.setTuneLevel(2, 3, (byte) 1);
		canvas.setSelectedCar(2);
		for (int track = 0; track < 3; track++)
		{
			// Second place on three tracks completes event 0, which sets highestCompleted to 1
			// before the save.
			finish(0, track, 1);
		}
		int money = canvas.getMoney();
		int earned = canvas.getTotalEarned();
		assertTrue(canvas.saveGameData());
		// The reset clears everything, so the checks below can only pass on values read back by
		// loadGameData.
		canvas.resetGame(true);
		canvas.loadGameData();
		assertTrue(canvas.isCareerStarted());
		assertEquals(2, canvas.getCareerCar());
		assertEquals(money, canvas.getMoney());
		assertEquals(earned, canvas.getTotalEarned());
		assertEquals(1, canvas.getHighestCompleted());
		assertTrue(canvas.isCompleted((byte) 0, (byte) 2));
		assertEquals(2, canvas.getOwnedCount());
		// Owned slots keep the order of purchase: car 0, then car 2.
		assertEquals(2, canvas.getOwnedSlot((byte) 1));
		assertEquals("shop list rebuilt without the owned cars", 1, canvas.getUnownedSlot((byte) 0));
		// With cars 0 and 2 owned, the shop list starts with car 1, then car 3.
		assertEquals(3, canvas.getUnownedSlot((byte) 1));
		assertEquals(1, canvas.getTune(2, 3));
		assertEquals(3, canvas.getRacesRun());
		assertEquals(2, canvas.getMostUsedCar());
	}
}
