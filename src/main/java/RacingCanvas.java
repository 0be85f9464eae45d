import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The single game canvas. It owns the game thread, key handling, fades and text drawing, the saved
 * progress and settings, and the car, track, tuner shop and event data. create() makes the one
 * instance that getInstance() returns.
 */
public final class RacingCanvas extends Canvas implements DataTables, CodeTables, ButtonCodes, Runnable, KeyCodes, Codes
{
	public static boolean active = false;
	
	/* ------------------------------------------------------------------------- */
	/* local constants                                                           */
	/* ------------------------------------------------------------------------- */
	
	/** Number of entries in the resource location table. */
	public final short resourceLocationCount;
	
	/** Pairs of resource location ID and load group flags, terminated by -1. */
	public static final int[] resourceLocations =
	{
		28, 67108864,
		37, 67108864,
		27, 67108864,
		32, 67108864,
		29, 67108864,
		36, 67108864,
		23, 67108864,
		33, 67108864,
		31, 67108864,
		24, 67108864,
		30, 67108864,
		35, 67108864,
		39, 67108864,
		40, 67108864,
		25, 67108864,
		23, 67108864,
		34, 67108864,
		38, 33554432,
		-1
	};
	
	public static final byte[] emptyBytes = new byte[0];
	/**
	 * Filled in by initTextBytes in the constructor; until then these are empty.
	 */
	public static byte[] colonBytes = emptyBytes;
	public static byte[] colon0Bytes = emptyBytes;
	public static byte[] dollarBytes = emptyBytes;
	/**
	 * Current page number, "/" and page count, as glyph indices.
	 */
	private byte[][] pageIndicator;
	
	private int pageIndex;
	private int pageCount;
	private int linesPerPage;

	private static final short[] langResIds =
	{
		17,
	};
	
	private static int minTopSpeed, topSpeedScale;
	private static int minAcceleration, accelerationScale;
	private static int minHandling, handlingScale;
	private static int nitroBase, nitroScale;
	
	public static int rowWidth 	= 130;
	public static int rowHeight 	= 18;
	public static int paddingX 	= 3;
	public static int paddingY 	= 3;	
	public static int gapX 			= 4;
	public static int gapY 			= 4;
	
	/**
	 * Computed once when the class loads, so later changes to rowWidth or paddingY do not update
	 * it. With the defaults it is 124, and innerMax is 123.
	 */
	public static int innerWidth = rowWidth - paddingY * 2;
	public static int innerMax = innerWidth - 1;
	
	public static int textInset = 10;	
	
	public static int keyState			 = 0;		// flags for keys currently pressed
	public static int softKeyAction		 = 0;
	/**
	 * Key events waiting for the next tick. A positive value is a pressed key bit; a negative
	 * value is the released bit.
	 */
	private int[] keyQueue;	
	private int  keyQueueSize;
	private int rightSoftKey;
	private int leftSoftKey;
	
	/* ------------------------------------------------------------------------- */

	public MonkeyApp app;
	private boolean running;
	private WorkerScreen screen;
	private WorkerScreen[] screens = new WorkerScreen[2];

	/** The {@link Random} instance for generating random numbers. */
	private Random random;
	
	/** Game pause flag. */
	private boolean stopped;
			
	private int cachedNodeIndex = -1;
	
	/* ------------------------------------------------------------------------- */
	/* local variables                                                           */
	/* ------------------------------------------------------------------------- */

	public boolean startScreenLeft;	

	/** Tuner shop data. */
	private short[] tuneTitleIds;
	private short[] tuneNameIds;
	private short[][] tuneLevelNameIds;
	private short[] tuneIconIds;
	private int[][] tuneCosts;
	private int[][] tuneFactors;
	
	/** Sound enabled flag. */
	private boolean soundOn;
	
	/** Vibrate enabled flag. */
	private boolean vibrateOn;
	
	public boolean tutorialSeen;
	
	/** Current language index. */
	public byte languageIndex;
	
	/** Sound volume level setting. */
	private byte volumeLevel;
		
	/** Whether a career has been started (its first car bought). */
	private boolean careerStarted;
	
	/** The car the career races with. */
	private byte careerCar;
	
	/** Cash available for spending. */
	public int money;
	
	/** Total cash earned. */
	private int totalEarned;
	
	/** Rank reached by the available cash. */
	private byte tier;
	
	/** Last completed base event (1-based). */
	private byte lastCompleted;
	
	/** Highest completed base event (1-based). */
	private byte highestCompleted;
	
	/** Completed levels flags. */
	private boolean[][] completed;
	
	/** Owned car indices, -1 for free slots. */
	private byte[] ownedSlots;
		
	/** The total number of owned cars. */
	private byte ownedCount;
	
	/** Car indices that are not owned, -1 for free slots. */
	private byte[] unownedSlots;	
	
	/** Tuning levels. */
	private byte[][] tuneLevels;
	
	/** Car usage data. */
	private int[] carUses;
	
	/** Index of the most used car. */
	private byte mostUsedCar;
	
	/** Best race and lap times per record slot. */
	private int[] bestTimes, bestLaps;
	
	/** Top prize per record slot. */
	private int[] topPrizes;
	
	/** Race statistics counters. */
	private int raceWins, duelWins, racesRun, duelRacesRun, topThreeFinishes, duelTopFinishes;
	
	public boolean savedFlag;
	
	private int pendingResult;
	
	/** Transient flags indicating new personal records. */
	public boolean bestTimeChanged = false, bestLapChanged = false;    
    public boolean topPrizeChanged = false;
    
    private boolean levelUnlocked;
    
    /**
     * Rank thresholds for addEarnings, lowest first.
     */
    private int tier1Money = 20000;
    private int tier2Money = 50000;
    private int tier3Money = 75000;
    private int tier4Money = 125000;
    private int tier5Money = 150000;
    
    /** Data from the player's last race. */
    private int lastPrize = 0, lastBonus = 0;
    
    /** Game type selection. */
    private byte cursorA, opponentCount;
    
    private int[] finishTimes = null;
    
    /** Result of the last race. */
    private int raceResult = 0;

	/** Java ME 3D graphics. */
	private Graphics3D graphics3D = Graphics3D.getInstance();
	
	private int wrappedLineCount;
	private short[] spareShorts;
	private ImageFont fixedWhiteFont;
	private ImageFont fixedBlackFont;
	private ImageFont smallWhiteFont;
	private ImageFont titleFont;
    
    /* the resource data loader for this game */
    public ResourceLoader resources = null;
            
    /* the animation renderer for this game */
    public LevelRenderer animations = null;     
    
    /* the model animations for this game */
    public AnimationData modelAnims = null;
    
    /** The {@link SoundPlayer} used by this midlet. */
    public SoundPlayer sound;
   
    /** The index of the selected track. */
    private byte trackIndex = 0;
	
	private int[] laneOffsets = new int[2];

	private int recordSlot;
    
	/** Track data. */
	private byte trackCount;
	private short[] trackNameIds;
	private short[] trackLaps;
	private short[] trackParts;
	private int[] trackPrices;
	private byte[] trackFlags;
	
	/** The selected car. */
	private int selectedCar = 0;
	
	/** Loading state flags. */
	private boolean loadedFlag = false;
	private boolean loadingFlag = false;
	
	/** The roots of the car preview: its shadow and the car. */
	private Group shadowRoot;
	private Node carRoot;
	
	/** Car data. */
	private short[] carNameIds;
	private int[] carPrices;
	private byte[] carFlags;
	private short[] carModelIds;
	private short[] carCodesB;
	private short[] carAltModelIds;
	private int[][] carTunes;
	private int[] carDownforces;
	private int[] carPowers;
	private int[] carTorques;
	private int[] carWeights;
	private int[] carBraking;
	private int[] carGrips;
	private int[] carTopSpeeds;
	private int[] carAccelerations;
	private int[] carHandling;
	private int[] carSteering;
	private int[] carStability;
	private int[] carCornering;
	private byte[] carGearCounts;
	private int[][] gearAccelerations;
	private int[][] gearTopSpeeds;
	private int[][] gearDownshiftSpeeds;
	
	/** Car values for the current race. */
	private int raceHandling, raceSteering, raceStability, raceCornering;
	
	private int[] raceGearAccelerations;
	private int[] raceGearTopSpeeds;
	private int[] raceDownshiftSpeeds;
	
	private int raceNitroFactor;
	    
    private boolean recording;
	private byte raceEvent;
	private byte raceEventTrack;

	public boolean placedFirst;
	public boolean resultPending;
	
	/** Event hub data. */
	private byte eventCount;		// base event count
	private short[] eventNameIds;
	private short[] eventSpriteIds;
	private short[] eventTitleIds;
	private byte[] eventSizes;			// track count per base event	
	private byte[][] eventRecordSlots;
	private short[][] eventTrackNameIds;
	private byte[][] eventTracks;		// track index per entry	
	private short[][] eventBonuses;
	
	/** Screen effect quad. */
	private ScreenQuad screenQuad = new ScreenQuad();
	private boolean fadeActive;
	private int fadeLevel;
	private int fadeDirection;
	private int fadeSpeed;
	
	private char[] digitChars = new char[4];
	
	/** Flag that indicates when the garbage collector should be called from the running thread. */
	private boolean gcPending;
	
	/** Screen width divided by height (fixed point). */
	private int screenScale;
    
    /**  Static instance of this class to allow access from static methods. */
    private static RacingCanvas instance = null;
    
    private Thread thread = null;
    private boolean painting = false;

	private Image bgImage = null;
	
	private int scrollIndex = 0;
	String[] strings = null;
	
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	int fontStyle = Font.STYLE_PLAIN;
	int textColor = 0xffffff;
	
	/**
	 * Shared by every wrapping call. It holds at most 130 lines, and wrappedLineCount says how
	 * many are valid.
	 */
	static final String[] wrappedLines = new String[130];
	static Font wrapFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	private int[] animSlotIds = new int[2];
	private int[] animWidths = new int[2];
	private long[] animElapsed = new long[2];
	private int[] animOffsets = new int[2];
	private byte[][][] animFrames = new byte[2][][];
        
    /** The effect model cache. */
    private Object3D[] effectModels = null;
    
    /** The car model cache. */
	private Object3D[] carModels = null;
    
    /** The sky dome cache. */
	private Object3D[] skyDomes = null;
	
	/** The part model cache. */
	private Object3D[][] partNodes = null;
	private int[] partSlotKeys = null;
	private int partSlotNext = 0;
	
	/** The image cache. */
	private Image2D[] imageSlots = null;
	private int[] imageSlotKeys = null;
	private int imageSlotNext = 0;

	/* ------------------------------------------------------------------------- */
	/* base methods                                                              */
	/* ------------------------------------------------------------------------- */
	
	public final short[] getTuneTitleIds()
	{
		return tuneTitleIds;
	}
	
	public final short[] getTuneNameIds()
	{
		return tuneNameIds;
	}
	
	public final short[][] getTuneLevelNameIds()
	{
		return tuneLevelNameIds;
	}
	
	public final short[] getTuneIconIds()
	{
		return tuneIconIds;
	}
	
	public final int[][] getTuneCosts()
	{
		return tuneCosts;
	}
	
	public final int[][] getTuneFactors()
	{
		return tuneFactors;
	}
	
	/**
	 * Returns the volume level from the settings.
	 * @return the volume level from the settings
	 */
	public final int getVolumeLevel()
	{
		return volumeLevel;
	}
	
	public final void setVolumeLevel(int value)
	{
		volumeLevel = (byte)value;
	}
	
	/**
	 * Returns whether sound is enabled.
	 * @return {@code true} if sound is enabled, {@code false} otherwise
	 */
	public final boolean isSoundOn()
	{
		return soundOn;
	}
	
	/**
	 * Returns whether vibrate is enabled.
	 * @return {@code true} if vibrate is enabled, {@code false} otherwise
	 */
	public final boolean isVibrateOn()
	{
		return vibrateOn;
	}
	
	/**
	 * Sets whether sound is enabled.
	 * @param soundOn {@code true} to enable sound, {@code false} to disable
	 */
	public final void setSoundOn(final boolean soundOn)
	{
		this.soundOn = soundOn;
		
		// Enable/disable the sound player immediately.
		sound.setEnabled(soundOn);
	}
	
	/**
	 * Sets whether vibrate is enabled.
	 * @param vibrateOn {@code true} to enable vibrate, {@code false} to disable
	 */
	public final void setVibrateOn(final boolean vibrateOn)
	{
		this.vibrateOn = vibrateOn;
	}
	
	/**
	 * Returns whether a career has been started.
	 * @return {@code true} if a career has been started, {@code false} otherwise
	 */
	public final boolean isCareerStarted()
	{
		return careerStarted;
	}
	
	/**
	 * Marks a career as started.
	 * @param careerStarted {@code true} to indicate a career has been started, {@code false} otherwise
	 */
	public final void setCareerStarted(final boolean careerStarted)
	{
		this.careerStarted = careerStarted;
	}
	
	/**
	 * Returns the car the career races with.
	 * @return the car the career races with
	 */
	public final byte getCareerCar()
	{
		return careerCar;
	}
	
	/**
	 * Sets the car the career races with.
	 * @param careerCar the car the career races with
	 */
	public final void setCareerCar(byte careerCar)
	{
		this.careerCar = careerCar;
	}
	
	/**
	 * Returns the cash currently available to the player.
	 * @return the cash currently available to the player
	 */
	public final int getMoney()
	{
		return money;
	}
	
	/**
	 * Returns the total amount of cash earned so far.
	 * @return the total amount of cash earned so far
	 */
	public final int getTotalEarned()
	{
		return totalEarned;
	}
	
	public final int getBestTime(int index)
	{
		return bestTimes[index];
	}
	
	public final int getBestLap(int index)
	{
		return bestLaps[index];
	}
	
	public final int getTopPrize(int index)
	{
		return topPrizes[index];
	}
	
	public final int getRaceWins()
	{
		return raceWins;
	}
	
	public final int getDuelWins()
	{
		return duelWins;
	}
	
	public final int getRacesRun()
	{
		return racesRun;
	}
	
	public final int getDuelRacesRun()
	{
		return duelRacesRun;
	}
	
	public final int getTopThreeFinishes()
	{
		return topThreeFinishes;
	}
	
	/**
	 * Returns the most used car.
	 * @return the most used car
	 */
	public final int getMostUsedCar()
	{
		return mostUsedCar;
	}
	
	/**
	 * Returns the highest achieved score of any of the tasks.
	 * @return the highest achieved score of any of the tasks
	 */
	public final int getTopPrizeOverall()
	{
		int result = 0;
		
		// Returns 0 when the array is empty or no score is above 0.
		for (int i = topPrizes.length - 1; i >= 0; --i)
		{
			if (topPrizes[i] > result)
			{
				result = topPrizes[i];
			}
		}
		
		return result;
	}
	
    public final void setPendingResult(int result)
    {
    	pendingResult = result;
    }
	
    public final int getPendingResult()
    {
    	return pendingResult;
    }
    
	/**
	 * Sets the race time for the current record slot.
	 * The new record time is ignored if it is slower than the currently achieved one.
	 * @param seconds the new race time
	 */
	public final void setBestTime(int seconds)
	{
		// A stored 0 means no record yet, so the first time is always taken.
		final int bestTime = bestTimes[recordSlot];
		
		if (bestTime == 0 || seconds < bestTime)
		{
			bestTimes[recordSlot] = seconds;
			bestTimeChanged = true;
		}
		else
		{
			bestTimeChanged = false;
		}
	}
	
	/**
	 * Sets the lap time for the current record slot.
	 * The new record time is ignored if it is slower than the currently achieved one.
	 * @param seconds the new lap time
	 */
	public final void setBestLap(int seconds)
	{
		final int bestLap = bestLaps[recordSlot];
		
		// A stored 0 means no record yet, so the first time is always taken.
		if (bestLap == 0 || seconds < bestLap)
		{
			bestLaps[recordSlot] = seconds;
			bestLapChanged = true;
		}
		else
		{
			bestLapChanged = false;
		}
	}
	
	/**
	 * Sets the prize won for the current record slot.
	 * The new prize is ignored if it is not higher than the top prize so far.
	 * @param prize the prize won
	 */
	public final void setTopPrize(final int prize)
	{
		final int topPrize = topPrizes[recordSlot];
		
		// A stored 0 means no record yet, so the first prize is always taken.
		if (topPrize == 0 || prize > topPrize)
		{
			topPrizes[recordSlot] = prize;
			topPrizeChanged = true;
		}
		else
		{
			topPrizeChanged = false;
		}
	}
	
	/** Resets the best times, best laps and top prizes. */
	public final void resetRecords()
	{
		int i;
        for(i = 0;i < bestTimes.length;i++)
        {
        	bestTimes[i] = 0;
        	bestLaps[i] = 0;
        	topPrizes[i] = 0;
        }
	}
	
	/**
	 * Adds the given amount of money to the total and current earned cash.
	 * @param amount the amount to add
	 */
	public final void addEarnings(final int amount)
	{
		// The rank checks below run from the highest threshold down, so one call can jump several
		// ranks. Example: 80000 cash from rank 0 gives rank 3. The tier < n guards mean this
		// method never lowers the rank when cash is spent later.
		totalEarned += amount;
		money += amount;
		
		// Set the rank according to the available cash.
		if (money >= tier5Money && tier<5)
		{
			tier = 5;
		}
		else if (money >= tier4Money && tier<4)
		{
			tier = 4;
		}
		else if (money >= tier3Money && tier<3)
		{
			tier = 3;
		}
		else if (money >= tier2Money && tier<2)
		{
			tier = 2;
		}
		else if (money >= tier1Money && tier<1)
		{
			tier = 1;
		} 
	}
	
	/** Sets a new tune level for the specified car and tune type. */
    public final void setTuneLevel(int carIndex, int tuneType, byte level)
    {
    	// The charge is the cost at index level - 1, so level must be at least 1. Cash is not
    	// clamped at zero here.
    	money -= tuneCosts[tuneType][level - 1];
    	tuneLevels[carIndex][tuneType] = level;
    }
    
    /**
	 * Buys the car with the given index.
	 * @param index the index of the car to buy
	 */
	public final void buyCar(byte index)
	{
		// The purchase may not push cash below zero; it is clamped afterwards.
		money -= getCarPrice(index);		
		if(money < 0)
		{
			money = 0;
		}
		
		// addOwned needs a free slot. The car is then taken out of the unowned list.
		addOwned(index);
		removeUnowned(index);
	}
	
	/**
	 * Returns whether the car with the given index is already owned.
	 * @param index the index of the car
	 * @return whether the car with the given index is already owned
	 */
	public final boolean isOwned(byte index)
	{
		for (int i = 0; i < ownedSlots.length; ++i)
		{
			if (ownedSlots[i] == index)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sells the car with the given index.
	 * @param index the index of the car to sell
	 */
	public final void sellCar(byte index)
	{
		// The sell value is read before removeOwned and clearTune, because getSellValue reads the
		// tune levels that clearTune sets to zero.
		final int carPrice = getSellValue(index);
		money += carPrice;
		
		removeOwned(index);
		clearTune(index);
		addUnowned(index);
	}
	
	/** Returns the total number of owned cars. */
	public final byte getOwnedCount()
	{
		return ownedCount;
	}
	
	/** Returns the car index in the owned slot list. */
	public final byte getOwnedSlot(byte val)
	{
		return ownedSlots[val];
	}
	
	/** Returns the car index in the unowned slot list. */
	public final byte getUnownedSlot(byte val)
	{
		return unownedSlots[val];
	}
	
	/** Returns the first free car slot. */
	private final byte findFreeOwnedSlot()
	{		
		for (byte val = 0; val < ownedSlots.length; val++)
		{
			if (ownedSlots[val] == -1)
			{
				return val;
			}
		}
		
		// Returns the array length when every slot is taken.
		return (byte)ownedSlots.length;
	}
	
	/** Adds a car to the owned slot list. */
	private final void addOwned(byte val)
	{
		int i = 0;
		// Precondition: a free (-1) slot exists. Owned cars are kept packed at the front, so the
		// first -1 marks the end of the list.
		for (i = 0; ownedSlots[i] != -1 && i < ownedSlots.length; i++);	
		ownedSlots[i] = val;
		ownedCount++;
	}
	
	/** Adds a car to the unowned slot list. */
	private final void addUnowned(byte val)
	{
		int i = 0;
		// Same packing rule as addOwned. A free -1 slot must exist.
		for (i = 0; unownedSlots[i] != -1 && i < unownedSlots.length; i++);
		unownedSlots[i] = val;
	}
	
	/** Removes a car from the owned slot list. */
	private final void removeOwned(byte val)
	{
		int cur = -1;
		// If the index appears more than once, the last match wins. The bound is the car count,
		// which is also the array length set in resetGame.
		for (int i = 0; i < getCarCount(); i++)
		{
			if (ownedSlots[i] == val)
			{
				cur = i;
			}
		}
		
		if (cur >= 0)
		{
			// Shifting left keeps the list packed with -1 only at the end; findFreeOwnedSlot and
			// addOwned rely on that.
			for (int i = cur; i < ownedSlots.length - 1; i++)
			{
				ownedSlots[i] = ownedSlots[i + 1];
			}
			ownedSlots[ownedSlots.length - 1] = -1;
			ownedCount--;
		}
	}
	
	/** Removes a car from the unowned slot list. */
	private final void removeUnowned(byte val)
	{
		int cur = -1;
		for (int i = 0; i < getCarCount(); i++)
		{
			if (unownedSlots[i] == val)
			{
				cur = i;
			}
		}
		
		if (cur >= 0)
		{
			for (int i = cur; i < unownedSlots.length - 1; i++)
			{
				unownedSlots[i] = unownedSlots[i + 1];
			}
			unownedSlots[unownedSlots.length - 1] = -1;
		}
	}
	
	public final boolean isLevelUnlocked()
	{
		return levelUnlocked;
	}

	public final byte getLastCompleted()
	{
		return lastCompleted;
	}
	
	public final byte getHighestCompleted()
	{
		return highestCompleted;
	}
	
	/**
	 * Returns whether the given level of the given base event has been completed.
	 * @param base the base event
	 * @param level the level
	 * @return {@code true} if the given level has been completed, {@code false} otherwise
	 */
	public final boolean isCompleted(byte base, byte level)
	{
		return completed[base][level];
	}
	
	public final void markCompleted(byte base, byte level)
	{
		completed[base][level] = true;
	}
	
	/**
	 * Returns the tuning upgrade level for the given car and tune type.
	 * @param carIndex the car index
	 * @param tuneType the tune type
	 * @return the tuning upgrade level for the given car and tune type
	 */
	public final byte getTune(int carIndex, int tuneType)
	{
		return tuneLevels[carIndex][tuneType];
	}
	
	/** Clears the tuning upgrade levels for the given car. */
	private final void clearTune(int carIndex)
	{
		final byte[] lev = tuneLevels[carIndex];
		for (int i = 0; i < lev.length; ++i)
		{
			lev[i] = 0;
		}
	}
	
	public final void setCursorA(byte ca)
	{
		cursorA = ca;
	}
	
	public final byte getCursorA()
	{
		return cursorA;
	}
	
	public final void setOpponentCount(byte count)
	{
		opponentCount = count;
	}
	
	public final byte getOpponentCount()
	{
		return opponentCount;
	}
	
	public final void setLastPrize(int prize)
	{
		lastPrize = prize;
	}
	
	public final int getLastPrize()
	{
		return lastPrize;
	}
	
	public final int getLastBonus()
	{
		return lastBonus;
	}
	
	/** Returns the record slot that an event gives the given track, or -1. */
	public final int findRecordSlot(int track)
	{
		int i = 0;
		int j = 0;
		boolean found = false;
		// Scans row by row and returns the record slot of the first entry for the track.
		while (!found && i < eventTracks.length)
		{
			j = 0;
			while (!found && j < eventTracks[i].length)
			{
				if (eventTracks[i][j] == track)
				{
					found = true;
				}
				else
				{
					j++;
				}
			}
			
			if (!found)
			{
				i++;
			}
		}

		if (found)
		{
			return eventRecordSlots[i][j];
		}
		
		return -1;
	}

	public final void setFinishTimes(LevelTrack[] racers)
	{
		// A null list clears the thresholds and the record flags and marks the result as pending.
		if (racers == null)
		{
			finishTimes = null;
			bestTimeChanged = false;
			bestLapChanged = false;
			topPrizeChanged = false;
			levelUnlocked = false;
			placedFirst = false;
			resultPending = true;
			return;
		}
		
		// separate equal values
		for (int i = racers.length - 1; i > 0; --i)
		{
			// Walks from the end, so each adjusted value can use the already separated next one.
			// The last entry moves up by 0x1000 (1/16 in 16.16); any other entry moves halfway to
			// its successor. Example: 5, 5, 9 becomes 5, 7, 9.
			if (racers[i].finishTime == racers[i - 1].finishTime)
			{
				if (i == racers.length - 1)
				{
					racers[i].finishTime += 0x00001000;
				}
				else
				{
					int delta = racers[i + 1].finishTime - racers[i].finishTime;
					racers[i].finishTime += delta >> 1;
				}
			}
		}	
		
		finishTimes = new int[racers.length];
		for (int j = 0; j < finishTimes.length; ++j)
		{
			finishTimes[j] = racers[j].finishTime;
		}
		
		// Only races started with recording set in setRaceState pay a bonus. The bonus goes
		// through addEarnings, so it may also raise the rank.
		if (recording) 
		{
			// The event bonus goes into 16.16 fixed point, so the factors below act as fractions.
			// 39322, 19661 and 6554 over 65536 are about 0.6, 0.3 and 0.1 for results 0, 1 and 2;
			// any other result gets no bonus. Example: event bonus 1000 with result 0 pays about
			// 600.
			int result = getEventBonus(raceEvent, raceEventTrack) << 16;
			int bonus = 0;
			
			if (raceResult == 0)
			{
				bonus = FixedMath.mul(result, 39322);
			}
			else if (raceResult == 1)
			{
				bonus = FixedMath.mul(result, 19661);
			}
			else if (raceResult == 2)
			{
				bonus = FixedMath.mul(result, 6554);
			}
			
			lastBonus = bonus >> 16;				
			if (lastBonus > 0)
			{
				addEarnings(lastBonus);
			}	
		}		
		else 
		{
			lastBonus = 0;
		}
	}
	
	public final int[] getFinishTimes()
	{
		return finishTimes;
	}
	
	public final int getRaceResult()
	{
		return raceResult;
	}
	
	public final int getRecordSlot()
	{
		return recordSlot;
	}
	
	public final void setRecordSlot(final int recordSlot)
	{
		this.recordSlot = recordSlot;
	}
	
	/** Returns the name text id of the track with the given index. */
	public short getTrackNameId(int index)
	{
		return trackNameIds[index];
	}
	
	/** Returns the name text id of the track with the given index. */
	public short getTuneCodeBAt(int index)
	{
		return getTrackNameId(index);
	}
	
	/**
	 * Creates the {@code RacingCanvas} instance.
	 * @param midlet the parent midlet
	 */		
    public static void create(final MonkeyApp midlet)
    {
        instance = new RacingCanvas(midlet);
    }

    /**
     * Returns the one and only instance of the {@code RacingCanvas} class.
     * @return the one and only instance of the {@code RacingCanvas} class
     */
    public static RacingCanvas getInstance()
    {
        return instance;
    }

	private RacingCanvas(MonkeyApp midlet)
	{
	    app = midlet;	
	    
	    running = false;  
	    	   
	    keyQueue = new int[8];
		keyQueueSize = 0;
		gcPending = false;

		resources = new ResourceLoader( "" );

		/* construct the animation player */
		animations = new LevelRenderer();

		sound = new SoundPlayer(resources);
		sound.setEnabled(true);
		random = new Random();
		
		short count;
		// Counts the pairs before the -1 terminator: 18 with the table above.
		for (count = 0; resourceLocations[count << 1] != -1; count++);
		resourceLocationCount = count;

		// Width over height in 16.16. Example: a 176 x 208 screen gives about 55453, or 0.846.
		screenScale = FixedMath.div( getWidth() << 16, getHeight() << 16);
		
		spareShorts = new short[5];
		linesPerPage = 6;
		
		/* load the animation regions for this application */
		if( !animations.loadRegions( resources ) )
		{
			System.out.println( "Error reading subimage data" );
		}
		
		/* load the animation structure for this application */
		if( !animations.loadLayout( resources ) )
		{
			System.out.println( "Error reading anim data" );
		}
		
		animations.loadPalette(resources);
		
		/* load the car shop data */
		initModelAnims();

		fixedWhiteFont = ImageFont.load(resources, 42, 1);
		fixedBlackFont = ImageFont.load(resources, 41, 1);
		smallWhiteFont = ImageFont.load(resources, 43, 1);
		titleFont = ImageFont.load(resources, 44, 1);
		// Order matters. resetGame sizes its arrays from the track count, the car count and the
		// event count, so it must follow loadTrackData, loadCarData and loadEventHubData.
		// loadGameData fills those arrays, so it must follow resetGame. computeStatRanges needs
		// both the car data and the tuner shop data.
		loadTrackData();
		loadCarData();
		loadShopData();
		computeStatRanges();
		loadEventHubData();	
		loadSettings();
		// Defaults are set first, so a missing or outdated record still leaves every array
		// allocated and filled.
		resetGame( true );
		loadGameData();
		loadStrings("/lang.data");
		initTextBytes();
		initSounds();
		onInit();
		preloadAll();
		// Loads and caches the whole car model list now rather than on first use.
		getCarModel( 6 );
	}
	
	private void initTextBytes()
	{
		colonBytes = encodeText(":");
		colon0Bytes = encodeText(":0");
		dollarBytes = encodeText("$");
		pageIndicator = new byte[][]{emptyBytes, encodeText("/"), emptyBytes};
	}
	
	private void initSounds()
	{
		SoundPlayer sp = getSound();
		sp.loadPlayer(8, 1, 100);
		sp.loadPlayer(7, 1, 100);
		sp.loadPlayer(9, 1, 100);
		sp.loadPlayer(10, 1, 100);
		sp.loadPlayer(2, 1, 99);
		sp.loadPlayer(3, 1, 99);
		sp.loadPlayer(4, 1, 99);
		sp.loadPlayer(5, 1, 99);
		sp.loadPlayer(6, 1, 99);
		sp.loadPlayer(0, 1, 99);
		sp.loadPlayer(1, 1, 99);
	}
 	
 	public Graphics3D getGraphics3D()
 	{
 		return graphics3D;
 	}
 	
 	public final int getCenterX()
 	{
 		return getWidth() >> 1;
 	}

 	public final int getCenterY()
 	{
 		return getHeight() >> 1;
 	}
 	
    /** Gets the resource data loader for this game. */
    public ResourceLoader getResources()
    {
        return( resources );
    }
    
    /** Gets the animation renderer for this game. */
    public LevelRenderer getAnimations()
    {
        return( animations );
    }

    /** Gets the model animations for this game. */
    public AnimationData getModelAnims()
    {
        return( modelAnims );
    }
    
    public SoundPlayer getSound()
    {
    	return sound;
    }

    /** Gets the current screen. */
    public WorkerScreen getScreen()
    {
        return screen;
    }

	/** Shows the main screen and clears the pause flag. */
	public final synchronized void startMainMenu()
	{
		setScreen( 0 );
		stopped = false; 
	}
	
	/** Stops the thread, saves all data and releases the sound. */
	public void shutdown()
	{
		// set the running flag to false so the thread can finish
		running = false;
		
		if (screen != null)
		{
			boolean waitLoop = !screen.isFinished();
			while (waitLoop)
			{
				try
				{
					synchronized (this)
					{
						wait(20);
					}
					waitLoop = !screen.isFinished();
				}
				catch (Exception e)
				{
					waitLoop = false;
				}
			}
			// finalize and free resources of previous screen
			screen.onDispose();
		}
		
		// Data is saved after the screen is disposed, and the sound is closed last.
		saveSettings();
		saveGameData();	
		requestGc( true );
		sound.releaseAll();
	}
	
	private void resetSettings()
	{
		soundOn = true;
		vibrateOn = true;
		tutorialSeen = true;
		volumeLevel = 0;
		languageIndex = -1;
	}
			
	public void resetGame(boolean resetCash)
	{
		careerStarted = false; 
		careerCar = 0; 
		
		// Starting cash is set only when resetCash is true; otherwise the current cash is kept.
		if(resetCash)
			money = 20000;
		
		totalEarned = 0;
		tier = 0;
		lastCompleted = 0;
	
		if( bestTimes == null )
		{
			// bestTimes, bestLaps and topPrizes are sized by the track count from loadTrackData.
			// ownedSlots, unownedSlots, tuneLevels and carUses use getCarCount(). Arrays are
			// allocated once and reused by later resets.
			bestTimes = new int[trackCount];	
		}
		
		if( bestLaps == null )
		{
    		bestLaps = new int[trackCount];	
		}
		
		if( topPrizes == null )
		{
			topPrizes = new int[trackCount];
		}
		
		raceWins = 0;
		duelWins = 0;
		racesRun = 0;
		duelRacesRun = 0;
		topThreeFinishes = 0;
		duelTopFinishes = 0;
		
		highestCompleted = 0;
		resetRecords();
	
		if( completed == null )
		{
			completed = new boolean[eventCount][];
		}
		
		for( byte i = 0; i < completed.length; i++ )
		{
			if( completed[i] == null )
				completed[i] = new boolean[getEventSize(i)];
			
			for( byte j = 0; j < getEventSize(i); j++ )
				completed[i][j] = false;	
		}

		if( ownedSlots == null )
		{
			ownedSlots = new byte[getCarCount()];
		}
		if (unownedSlots == null)
		{
			unownedSlots = new byte[getCarCount()];
		}
		for( byte i = 0; i < ownedSlots.length; i++ )
		{
			ownedSlots[i] = -1;
			// Every car starts unowned, listed in index order.
			unownedSlots[i] = i;
		}
		ownedCount = 0;

		// initialize the tuning for all cars		
		if (tuneLevels == null)
		{
			tuneLevels = new byte[getCarCount()][4];
		}
		for( int i = 0; i < getCarCount(); i++ )
		{
			for( int j = 0; j < 4; j++ )
			{
				tuneLevels[i][j] = 0;
			}
		}
		
		// car usage initialization
		if (carUses == null)
			carUses = new int[getCarCount()];
		for (int i = 0; i < carUses.length; i++)
			carUses[i] = 0;
		mostUsedCar = 0;
		
		savedFlag = false;
	}
	
	/** Reads in the application settings. */
	private void loadSettings()
	{
		// initialize our variables
		RecordStore recStore = null;
		ByteArrayInputStream byteInStream = null;
		DataInputStream inStream = null;
		
		// Opening with create set to false raises RecordStoreNotFoundException when nothing was
		// saved yet, and that selects the defaults.
		try
		{
			// open our settings record store
			recStore = RecordStore.openRecordStore("gamesett", false);
			
			// get the record data
			final byte[] buf = recStore.getRecord( 1 );
			
			byteInStream = new ByteArrayInputStream(buf);
			inStream = new DataInputStream(byteInStream);
			
			// check version
			int version = inStream.readInt();
			
			// Settings use the same version number as the game data. A different version resets
			// them and writes the defaults back.
			if (version == 185)	
			{
				soundOn = inStream.readBoolean();
				vibrateOn = inStream.readBoolean();
				tutorialSeen = inStream.readBoolean();
				volumeLevel = inStream.readByte();
				languageIndex = inStream.readByte();
			}
			else	
			{
				// reset settings
				System.out.println("Different settings version (" + version + "): resetting AppSettings (" + 185 + ")");
				resetSettings();
				
				// save currently available fields
				saveSettings();
			}
		}
		catch (RecordStoreNotFoundException e)
		{
			// reset settings if record store not found (e.g. no preferences saved yet)
			resetSettings();
		}
		catch (Exception ex)
		{
		}
		
		// close record stores/streams if needed
		try
		{
			inStream.close();
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			byteInStream.close();
		}
		catch (Exception ex)
		{
		}
		
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
		
		if (soundOn)
			System.out.println("SoundEnabled");
		else
			System.out.println("SoundUnEnabled ");
	}

	/** Reads in the saved game data. */
	public void loadGameData()
	{
		// initialize our variables
		RecordStore recStore = null;
		ByteArrayInputStream byteInStream = null;
		DataInputStream inStream = null;
		
		try
		{
			// open our game data record store
			recStore = RecordStore.openRecordStore( "gamedata", false );
			
			// get the record data
			byte[] buf = recStore.getRecord( 1 );
			
			byteInStream = new ByteArrayInputStream( buf );
			inStream = new DataInputStream( byteInStream );
			
			// The two GameScene values come before the version, so they are read even from a
			// record whose version is then rejected. The reads must follow saveGameData field for
			// field.
			GameScene.defaultLevel = inStream.readInt();
			GameScene.racesStarted = inStream.readInt();
			
			// check version
			int version = inStream.readInt();

			// A record with another version is replaced by fresh defaults, which are saved at
			// once.
			if (version == 185)
			{
				careerStarted = inStream.readBoolean();
				careerCar = inStream.readByte();
				money = inStream.readInt();
				totalEarned = inStream.readInt();
				tier = inStream.readByte();
				lastCompleted = inStream.readByte();
				highestCompleted = inStream.readByte();
				
				for( int i = 0; i < trackCount; i++ )
				{
					bestTimes[i] = inStream.readInt();
				}
				
				for( int i = 0; i < trackCount; i++ )
				{
					bestLaps[i] = inStream.readInt();
				}
				
				for( int i = 0; i < trackCount; i++ )
				{
					topPrizes[i] = inStream.readInt();
				}
				
				raceWins = inStream.readInt();
				duelWins = inStream.readInt();
				racesRun = inStream.readInt();
				duelRacesRun = inStream.readInt();
				topThreeFinishes = inStream.readInt();
				duelTopFinishes = inStream.readInt();
				
				for( byte i = 0; i < completed.length; i++ )
				{
					for( byte j = 0; j < completed[i].length; j++ )
					{
						completed[i][j] = inStream.readBoolean();
					}	
				}
				
			    for( byte i = 0; i < getCarCount(); i++ )
				{
			    	ownedSlots[i] = inStream.readByte();
				}
			    // ownedCount is not stored. It is rebuilt from the packed slot list, where the
			    // first free slot equals the number of owned cars.
			    ownedCount = findFreeOwnedSlot();
			    
			    // rebuild the list of cars that are not owned
			    byte k = 0;
			    // unownedSlots is not stored either. It is rebuilt as the unowned cars in index
			    // order, followed by -1.
			    for (byte i = 0; i < getCarCount(); i++)
			    {
			    	if(!isOwned(i))
			    	{
			    		unownedSlots[k++] = i;
			    	}
			    }
			    
			    for (byte i = k; i < getCarCount(); i++)
			    {
			    	unownedSlots[k++] = -1;
			    }
				
				// read in tuned cars
				if (tuneLevels == null)
				{
					tuneLevels = new byte[getCarCount()][4];
				}
				for( int i = 0; i < tuneLevels.length; i++ )
				{
					for( int j = 0; j < 4; j++ )
					{
						tuneLevels[i][j] = inStream.readByte();
					}
				}
				
				// read car usage data
				if (carUses == null)
					carUses = new int[getCarCount()];
				for (int i = 0; i < carUses.length; i++)
					carUses[i] = inStream.readInt();
				mostUsedCar = inStream.readByte();
				
				savedFlag = inStream.readBoolean();
			}
			else	
			{
				// reset game data
				System.out.println("Different settings version (" + version + "): resetting GameData (" + 185 + ")");
				resetGame( true );
				
				// save currently available fields
				saveGameData();
			}
		}
		catch (RecordStoreNotFoundException e)
		{
			// reset game data if record store not found (e.g. game data hasn't been saved yet)
			resetGame(true);
		}
		catch (Exception ex)
		{
		}
		
		// close record stores/streams if needed
		try
		{
			// If opening the store failed, the streams are still null. The resulting exception is
			// caught and ignored, like any failure while closing.
			inStream.close();
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			byteInStream.close();
		}
		catch (Exception ex)
		{
		}
		
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/** Writes the current application settings. */
	public boolean saveSettings()
	{
		// initialize our variables
		boolean error = false;
		RecordStore recStore = null;
		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteOutStream);
		
		try
		{
			// The field order here is the record layout that loadSettings reads back.
			outStream.writeInt( 185 );
			outStream.writeBoolean( soundOn );
			outStream.writeBoolean( vibrateOn );
			outStream.writeBoolean( tutorialSeen );
			outStream.writeByte( volumeLevel );
			outStream.writeByte( languageIndex );
			
			// get output data
			final byte[] buf = byteOutStream.toByteArray();
			
			// save data into record store
			recStore = RecordStore.openRecordStore( "gamesett", true );
			
			// don't write a second record if there is already one
			if( recStore.getNumRecords() == 0 )
				recStore.addRecord( buf, 0, buf.length );
			else
				recStore.setRecord( 1, buf, 0, buf.length );
		}
		catch (Exception ex)
		{
			error = true;
		}
		
		// close the streams and the record store
		try
		{
			outStream.close();
		}
		catch (Exception ex)
		{
			error = true;
		}
		
		try
		{
			byteOutStream.close();
		}
		catch (Exception ex)
		{
			error = true;
		}
		
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Exception ex)
			{
				error = true;
			}
		}
		
		// return the result
		return !error;
	}

	/** Writes the game data. */
	public boolean saveGameData()
	{
		// initialize our variables
		boolean error = false;
		RecordStore recStore = null;

		ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(byteOutStream);

		try
		{			
			// The field order here is the record layout that loadGameData reads back. Both sides
			// must change together.
			outStream.writeInt(GameScene.defaultLevel);
			outStream.writeInt(GameScene.racesStarted);
			
			outStream.writeInt( 185 );
			outStream.writeBoolean( careerStarted );
			outStream.writeByte( careerCar );
			outStream.writeInt( money );
			outStream.writeInt( totalEarned );
			outStream.writeByte( tier );
			outStream.writeByte( lastCompleted );
			outStream.writeByte( highestCompleted );
			
			for( int i = 0; i < trackCount; i++ )
				outStream.writeInt( bestTimes[i] );		
			
			for( int i = 0; i < trackCount; i++ )
				outStream.writeInt( bestLaps[i] );
						
			for( int i = 0; i < trackCount; i++ )
				outStream.writeInt( topPrizes[i] );
		
			outStream.writeInt( raceWins );
			outStream.writeInt( duelWins );
			outStream.writeInt( racesRun );
			outStream.writeInt( duelRacesRun );
			outStream.writeInt( topThreeFinishes );
			outStream.writeInt( duelTopFinishes );
			
			for( byte i = 0; i < completed.length; i++ )
			{
				for( byte j = 0; j < completed[i].length; j++ )
				{
					outStream.writeBoolean( completed[i][j] );
				}
			}
		
		    for( byte i = 0; i < getCarCount(); i++ )
			{
				outStream.writeByte( ownedSlots[i] );
			}
		
			// write tuned cars
			for( int i = 0; i < getCarCount(); i++ )
			{
				for( int j = 0; j < 4; j++ )
				{
					outStream.writeByte( tuneLevels[i][j] );
				}
			}
			
			// save car usage
			for (int i = 0; i < carUses.length; i++)
				outStream.writeInt( carUses[i] );
			outStream.writeByte( mostUsedCar );
			outStream.writeBoolean( savedFlag );
			
			// get output data
			final byte[] buf = byteOutStream.toByteArray();
			
			// save data into record store
			recStore = RecordStore.openRecordStore( "gamedata", true );
			
			// don't write a second record if there is already one
			if( recStore.getNumRecords() == 0 )
				recStore.addRecord( buf, 0, buf.length );
			else
				recStore.setRecord( 1, buf, 0, buf.length );
		}
		catch (Exception ex)
		{
			error = true;
		}
		
		// close the streams and the record store
		try
		{
			outStream.close();
		}
		catch (Exception ex)
		{
			error = true;
		}
		
		try
		{
			byteOutStream.close();
		}
		catch (Exception ex)
		{
			error = true;
		}
		
		if (recStore != null)
		{
			try
			{
				recStore.closeRecordStore();
			}
			catch (Exception ex)
			{
				error = true;
			}
		}
		
		// return the result
		return !error;
	}
	
	/** Resumes the game and restarts the thread if it was paused. */
	public void showNotify()
	{
		// Resumes only after a pause; the first showing does not start the thread here.
		if( stopped )
		{
			resumeGame();
			startThread();
		}
	}

	protected void hideNotify()
	{
		// A host may send hideNotify after showNotify when setCurrent names the canvas that is
		// already current (startApp on resume); the canvas is still shown then and keeps running.
		if (!isShown())
		{
			pauseGame();
		}
	}
	
	/**
	 * Starts the game thread.
	 */
	public void startThread()
	{
		// Only one game thread may run, so a live thread is left alone.
		if( thread == null || !thread.isAlive() )
		{
			thread = new Thread( this );
			thread.setPriority( Thread.NORM_PRIORITY );
			thread.start();
			thread.setPriority( Thread.NORM_PRIORITY );
		}
	}

	public void tick(final int delta) 
	{
		// Order matters. Queued press and release events are applied first, the screen sees them
		// in updateFade, and only then are the released keys removed. A key tapped within one
		// frame is therefore seen by the screen exactly once.
		final int packedKeys;
		synchronized (keyQueue)
		{
			packedKeys = collectKeys();
		}

		updateFade(delta);	

		clearKeyBits(packedKeys);
		
		if (gcPending)
		{
			System.gc();
			gcPending = false;
		}
	}

	/** Called by {@link Thread#start} to run the thread. */
	public synchronized void run()
	{
		running = true;
		long lastTime = System.currentTimeMillis();

		// The loop ends when running is cleared or the game is paused. A pause leaves running
		// true, so the app is not destroyed and showNotify can start a new thread.
		while (running && !stopped)
		{
            try
            {
                Thread.sleep( 15 );
            }
            catch( Exception e )
            {}			

			if (!painting)
			{
				// calculate the time difference to the last frame
				final long curTime = System.currentTimeMillis();
				// A clock that has not advanced, or went backwards, yields a delta of 1 ms, so the
				// update never gets a zero or negative step.
				final int delta = (int)(curTime > lastTime ? curTime - lastTime : 1);
				lastTime = curTime;
				
				// perform game logic updates
				tick(delta);

				repaint();
				
				try
				{
					// run() and paint() are both synchronized on this canvas. wait releases the
					// monitor so the repaint can draw, and paint's notifyAll ends this wait early.
					// Without it the loop would keep the monitor and paint could not run.
					wait( 40 );
				}
				catch( InterruptedException ex )
				{}
				continue;
			}

            // a paint is still in progress
			try
			{
				// A paint still in progress makes the thread wait 5 ms and then leave the loop, so
				// the thread ends here. running is still true, so destroyApp below is not called.
				wait(5);
			}
			catch (InterruptedException e)
			{}
			break;
		}
		
		// Only a cleared running flag, set by shutdown or stopAll, destroys the app.
		if (!running)
			app.destroyApp(true);
	}

	/** Applies queued key events to the key state and returns the keys released in this frame. */
	private int collectKeys() 
	{
		// Releases are applied before presses, so a key pressed and released in the same frame is
		// still set in keyState for this frame.
		for( int i = keyQueueSize - 1; i >= 0; i-- )
		{
			// release event
			if( keyQueue[ i ] < 0 )
			{
				keyState &= ~(-keyQueue[ i ] );
				
				// Releasing any of the three soft keys clears softKeyAction.
				if( -keyQueue[i] == 131072 || -keyQueue[i] == 262144 || -keyQueue[i] == 524288 )
				{
					softKeyAction = 0;
				}
			}
		}
		
		for( int i = keyQueueSize - 1; i >= 0; i-- )
		{ 
			// press event
			if( keyQueue[ i ] > 0 )
			{
				keyState |= keyQueue[ i ];
				
				// A soft key press stores 3, the current rightSoftKey or the current leftSoftKey
				// in softKeyAction. Screens receive this value along with keyState.
				if( keyQueue[i] == 524288 )
				{
					softKeyAction = 3;
				}
				else if( keyQueue[i] == 262144 )
				{
					softKeyAction = this.rightSoftKey;
				}
				else if( keyQueue[i] == 131072 )
				{
					softKeyAction = this.leftSoftKey;	
				}				
			}
		}
				
		int packedKeys = 0;
		
		for( int i = 1; i <= 18; i++ )
		{
			for( int j = 0; j < keyQueueSize; j++ )
			{
				if( keyQueue[j] < 0 )
				{
					packedKeys |= -keyQueue[ j ];
				}
				else if( ( packedKeys == ( 1 << i ) ) && ( keyQueue[j] > 0 ) )
				{
					packedKeys &= ~keyQueue[j];
				}
				keyQueue[j] = 0;
			}
		}

		// The queue is emptied every frame. Until then keyPressed and keyReleased drop events
		// beyond its 8 entries.
		keyQueueSize = 0;
		return packedKeys;
	}

	/** Stops all audio and terminates the main thread. */
	public void stopAll()
	{
		sound.stopAll();
		running = false;
	}

	/** Pauses the game. */
	public void pauseGame()
	{
		// clear and reset key handling, key events that are pending or occur during the pause won't be handled
		resetKeyState();
		clearKeyState();

		new DelayedStarter(this).start();
		
		if (screen != null)
		{
			screen.onPause();
		}
		
		// Set last. run() ends its loop on this flag, and showNotify uses it to resume.
		stopped = true;
	}
	
	/** 
	 * Continues the game from a pause.
	 */
	public void resumeGame()
	{
		if (screen != null && screen.isFinished())
		{
			screen.onResume();
		}
		
		resetKeyState();		
		clearKeyState();
		keyQueueSize = 0;

		stopped = false; // continue the game
		// pauseGame ended the game thread, so it is started again.
		startThread();
	}

	/** 
	 * Whether the game thread is stopped.
	 */
	public boolean isStopped()
	{
		return stopped;
	}
	
	/**
	 * Returns a random value (uniform distribution) in the given range (inclusive).
	 */
	public int randomRange(int min, int max)
	{
		// Precondition: max >= min, and max - min + 1 must fit in an int. Masking the sign bit
		// makes the value non-negative before the modulo. Example: randomRange(3, 5) returns 3, 4
		// or 5.
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
	}

	public int scaleAngle( int angle )
	{
		return angle * 5760;
	}

	/** Starts the vibrator if enabled. */
	public final void vibrate(final int msec)
	{
		if (vibrateOn)
		{
			try
			{
				Display.getDisplay(app).vibrate(msec);
			}
			catch (Exception ex)
			{}
		}
	}

	private final void updateFade(int delta)
	{
		// Long frames, such as the first one after a pause, are clamped to 100 ms so a fade cannot
		// jump.
		if (delta > 100)
		{
			delta = 100; // 100 ms
		}
		
		if (screen != null)
		{
			// update fader
			if (fadeActive)
			{
				// The step is fadeSpeed per 8 ms: delta 40 adds 5 * fadeSpeed, and deltas under 8
				// ms add nothing. The clamps below keep the level within 0..0x00FFFFFF.
				fadeLevel += fadeDirection * fadeSpeed * (delta >> 3);

				if (fadeDirection > 0 && fadeLevel >= 0x00FFFFFF)
				{
					fadeLevel = 0x00FFFFFF;
				}
				else if (fadeDirection < 0 && fadeLevel <= 0x00000000)
				{
					fadeLevel = 0;
				}
			}
			
			if (screen != null && screen.isFinished())
			{
				screen.onInput(keyState, softKeyAction);
				screen.onTick( delta );
			}
		}
	}

	public synchronized final void paint(final Graphics g)
	{
		// The game thread reads this flag and starts no tick while it is set.
		painting = true;
		
		if (screen != null && running)
		{
			if (screen == null)
			{
				drawLoadingScreen(g);
			}
			else
			{
				screen.paintScreen(g);
			}
		}

		// draw fading quad if needed
		if (fadeActive && !isFadeDone())
		{
			drawQuad(g);
		}
		
		painting = false;
		
		// Wakes the game thread out of its wait once drawing is done.
		notifyAll();
	}

	void drawQuad(final Graphics g)
	{
		screenQuad.setViewport(0, 0, getWidth(), getHeight());
		screenQuad.setBlendMode(66);
		screenQuad.setColor(fadeLevel);
		
		final Graphics3D g3 = getGraphics3D();
		
		try
		{
			// Releasing in finally keeps Graphics3D unbound even if rendering throws. Binding a
			// target while one is still bound fails.
			g3.bindTarget(g, false, 0);
			screenQuad.render(g3);
		}
		finally
		{
			g3.releaseTarget();
		}
		
		cachedNodeIndex = -1;
	}

	/** Draws a list menu. */
    public void drawListBox(Graphics g, int x, int y, short[] list, byte selected)
  	{
      	drawListBox(g, x, y, list, selected, RacingCanvas.rowWidth, RacingCanvas.rowHeight, RacingCanvas.paddingY, RacingCanvas.paddingX, RacingCanvas.gapX, RacingCanvas.gapY, RacingCanvas.textInset, false);
  	}

    public void drawListBox(Graphics g, int x, int y, short[] list, byte selected, int rowWidth, int rowHeight, 
    		int paddingX, int paddingY, int gapX, int gapY, int textInset, boolean trackList)
  	{
      	final int boxInnerWidth = rowWidth - (paddingX << 1);
      	int textMaxWidth = boxInnerWidth - 1;
      	final int extraWidth = gapX;
      	
      	if (trackList)
      	{
      		textMaxWidth += paddingX;
      	}
      	
      	final ImageFont imageFont = getImageFont(1);
      	// Evaluates to rowHeight - 1, for example 17 for the default 18.
      	final int strPaddingY = (((rowHeight + 1) << 1) >> 1) - 2;
      	final int strPaddingX = 0;
      	
      	// Centred on the screen, then moved by x.
      	final int left = x + (getCenterX() - (rowWidth >> 1));
      	// Example: 5 rows of 18 with gapY 4 give 94.
      	final int innerHeight = (list.length * rowHeight) + gapY;
      	
      	animations.applyColor( g, 13 );
  		g.fillRect(left, y, rowWidth, paddingY);
  		final int top = y + paddingY;
  		g.fillRect(left, top + innerHeight, rowWidth, paddingY);
  		g.fillRect(left, top, paddingX, innerHeight);
  		
  		final int innerLeft = left + paddingX;
  		
  		g.fillRect(innerLeft + boxInnerWidth, top, paddingX, innerHeight);
  		animations.applyColor( g, 14 );
  		g.fillRect(innerLeft, top, boxInnerWidth, innerHeight);  
  		
        // indented X coordinate
  		final int indentX = innerLeft + gapX;
  		
  		// initial Y coordinate
  		int rowY = top + gapY;

  		final int textClipWidth = textMaxWidth - textInset - 6;
  		final int clipWidth2 = textMaxWidth - 10;
      	
      	for (int a = 0; a < list.length; a++)
  		{
  			if (a == selected)
  			{
  				animations.applyColor(g, 15);
  				g.drawRect(indentX - extraWidth, rowY - strPaddingX, textMaxWidth, strPaddingY);
  				g.fillRect(indentX + textMaxWidth - textInset - extraWidth, rowY - strPaddingX, textInset, strPaddingY);
  				// The selected row scrolls its text in animation slot 0 when it is wider than
  				// textClipWidth.
  				drawAnim(0, g, list[a], imageFont, indentX, rowY, textClipWidth, 20);
  			}
  			else
  			{
  				// clip the list string to the row width
  				int clipX = g.getClipX();
  				int clipY = g.getClipY();
  				int clipWidth = g.getClipWidth();
  				int clipHeight = g.getClipHeight();
  				
  				// Other rows are clipped to textMaxWidth - 10, and the caller's clip is restored
  				// afterwards.
  				g.setClip(indentX, clipY, clipWidth2, clipHeight);
  				drawStringById(g, list[a], indentX, rowY, 20);
  				g.setClip(clipX, clipY, clipWidth, clipHeight);
  			}
  			
  			rowY += rowHeight;
  		}
  	}

    public void drawScrollingList(Graphics g, int x, int y, short[] list, int visi, int selected, int rowWidth, int rowHeight,
    		int paddingX, int paddingY, int gapX, int gapY, int textInset, boolean trackList)
  	{
      	final int boxInnerWidth = rowWidth - (paddingX << 1);
      	int textMaxWidth = boxInnerWidth - 1;
      	final int extraWidth = gapX;
      	
      	if (trackList)
      	{
      		textMaxWidth += paddingX;
      	}
      	
      	final ImageFont imageFont = getImageFont(1);
      	final int strPaddingY = (((rowHeight + 1) << 1) >> 1) - 2;
      	final int strPaddingX = 0;
      	
      	final int left = x + (getCenterX() - (rowWidth >> 1));
      	
      	// keep the selected row visible
      	int first = scrollIndex;
  		// Moves the window so the selected row is visible. Example: visi 4, a previous first of 0
  		// and selected 5 give first 2.
  		if (first >= selected)
        {
          	first = selected;
        }
      	else if (selected >= visi + first)
        {
          	first = selected - visi + 1;
        }

      	int listLength = list.length;
      	if (listLength > visi)
      	{
      		listLength = visi;
      	}
		final int innerHeight = (listLength * rowHeight) + gapY;
      	
      	animations.applyColor( g, 13 );
  		g.fillRect(left, y, rowWidth, paddingY);
  		// Arrow sprites mark rows hidden above the window.
  		if (first > 0)
        {
  			animations.drawSprite(g, 14, getCenterX(), y);
        }	
  		
  		final int top = y + paddingY;
  		g.fillRect(left, top + innerHeight, rowWidth, paddingY);
  		// Arrow sprites mark rows hidden below the window.
  		if (first + listLength < list.length)
        {
  			animations.drawSprite(g, 60, getCenterX(), top + innerHeight + paddingY);
        }
  		
  		g.fillRect(left, top, paddingX, innerHeight);
  		
  		final int innerLeft = left + paddingX;
  		
  		g.fillRect(innerLeft + boxInnerWidth, top, paddingX, innerHeight);
  		animations.applyColor( g, 14 );
  		g.fillRect(innerLeft, top, boxInnerWidth, innerHeight);  
  		
        // indented X coordinate
  		final int indentX = innerLeft + gapX;
  		
  		// initial Y coordinate
  		int rowY = top + gapY;
  		
  		final int textClipWidth = textMaxWidth - textInset - 6;
  		final int clipWidth2 = textMaxWidth - 10;
      	
      	for (int i = first; i < list.length && i - first < visi; i++)
  		{
  			if (i == selected)
  			{
  				animations.applyColor(g, 15);
  				g.drawRect(indentX - extraWidth, rowY - strPaddingX, textMaxWidth, strPaddingY);
  				g.fillRect(indentX + textMaxWidth - textInset - extraWidth, rowY - strPaddingX, textInset, strPaddingY);
  				drawAnim(0, g, list[i], imageFont, indentX, rowY, textClipWidth, 20);
  			}
  			else
  			{
  				// clip the list string to the row width
  				int clipX = g.getClipX();
  				int clipY = g.getClipY();
  				int clipWidth = g.getClipWidth();
  				int clipHeight = g.getClipHeight();
  				
  				g.setClip(indentX, clipY, clipWidth2, clipHeight);
  				drawStringById(g, list[i], indentX, rowY, 20);
  				g.setClip(clipX, clipY, clipWidth, clipHeight);
  			}
  			
  			rowY += rowHeight;
  		}
      	
  		// The window position is kept for the next call and is shared by every scrolling list.
  		this.scrollIndex = first;
  	}
    
    /**
     * Returns the maximum text width for track panels.
     * @return the maximum text width for track panels
     */
    public final int getPanelWidth()
    {
    	final int sideBorderThickness = 5;
		// 58089/65536 is about 0.886 of the screen width, the same factor drawTextPanel uses.
		// Example: a 176-pixel screen gives 156 - 10 - 12 = 134.
		int maxWidth = ((getWidth() * 58089) >> 16) - 10;
		final int innerPadding = 6;
		
		return maxWidth - 12;
    }
    
    public final void drawTextPanel(final Graphics g, int titleID)
	{
		// 41123/65536 is about 0.627. Example: a 208-pixel screen gives a panel 130 high with its
		// top at (208 - 130 - 10) / 2 = 34.
		final int panelHeight = (getHeight() * 41123) >> 16;
		final int panelWidth = (getWidth() * 58089) >> 16;
		
		final int titleHeight = 26;
		final int bottomHeight = 13;
		final int sideBorderThickness = 5;

		// draw in the middle of the screen
		final int borderTop = (-10 + (getHeight() - panelHeight)) >> 1;
		final int fillTop = borderTop + titleHeight;
		final int fillHeight = panelHeight - titleHeight - bottomHeight;
		final int borderLeft = (getWidth() - panelWidth) >> 1;
		final int fillLeft = borderLeft + sideBorderThickness;
		final int fillWidth = panelWidth - 10;
		final int titleX = fillLeft + 2;
		final int titleY = borderTop + 13;
		final int arrowSpacing = 16;
		final int pageX = fillLeft + fillWidth - 26;
		final int pageLabelX = pageX - 26;
		final int pageY = fillTop + fillHeight - 9;
		final int textX = fillLeft + 6;
		final int textY = fillTop + 6;

		// fill in the borders
		animations.applyColor(g, 0);
		g.fillRect(borderLeft, borderTop, panelWidth, titleHeight);
		g.fillRect(borderLeft, fillTop, sideBorderThickness, fillHeight);
		g.fillRect(fillLeft + fillWidth, fillTop, sideBorderThickness, fillHeight);
		g.fillRect(borderLeft, fillTop + fillHeight, panelWidth, bottomHeight);
		
		animations.applyColor(g, 14);
		g.fillRect(fillLeft, fillTop, fillWidth, fillHeight);
		
		drawStringById(g, titleID, titleX, titleY, 6); 
		
		// page indicator
		drawTextLines(g, pageIndicator, getImageFont(3), pageX, pageY, 3);
		drawStringById(g, 88, pageLabelX, pageY, 10);
		
		// The back arrow shows only when a previous page exists.
		if (pageIndex > 0)
		{
			animations.drawLayer(g, 91, 0, pageX - arrowSpacing, pageY);
		}
		
		// The forward arrow shows only when a next page exists.
		if (pageIndex < pageCount - 1)
		{
			animations.drawLayer(g, 110, 0, pageX + arrowSpacing, pageY);
		}
		
		// Draws linesPerPage lines, starting at the first line of the current page.
		drawWrappedRange(g, getImageFont(1), 10, textX, textY, 20, pageIndex * linesPerPage, linesPerPage);
	}
	
	public void initHelpPages()
	{
		wrapMessage(36, getImageFont(1), getPanelWidth());

		pageIndex = 0;
		
		// Rounds up: 13 lines at 6 per page give 3 pages.
		pageCount = wrappedLineCount / linesPerPage;
		if ((wrappedLineCount % linesPerPage) != 0)
			pageCount++;
		// pageIndicator holds the current page, "/" and the page count as glyph indices for
		// drawTextLines.
		pageIndicator[0] = encodeDigits(pageIndex + 1);
		pageIndicator[2] = encodeDigits(pageCount);
	}
	
	public void initAboutPages()
	{
		final int width = getPanelWidth();
		
		wrapMessage(215, getImageFont(1), width);
		
		final String version = app.getAppProperty("MIDlet-Version");
		final String buildCounter = getString(216);
		
		wrapString(version + buildCounter, getImageFont(1), width);
		
		wrapCredits(217, getImageFont(1), width);
		
		pageIndex = 0;
		
		// Rounds up: 13 lines at 6 per page give 3 pages, and 12 give 2.
		pageCount = (wrappedLineCount + linesPerPage - 1) / linesPerPage;
		
		pageIndicator[0] = encodeDigits(pageIndex + 1);
		pageIndicator[2] = encodeDigits(pageCount);
	}

	public void handlePaging(final int key, int softW)
	{
		// 0x8010 is LEFT (32768) or key 4 (16). The bits are cleared so that one press turns only
		// one page.
		if (((key & 0x8010) != 0) && (pageIndex > 0))
		{
			clearKeyBits(0x8010);
			pageIndex--;
			
			pageIndicator[0] = encodeDigits(pageIndex + 1);
		}
		else if (((key & 0x10040) != 0) && (pageIndex < (pageCount - 1)))
		{
			// 0x10040 is RIGHT (65536) or key 6 (64). The bits are cleared so that one press turns
			// only one page.
			clearKeyBits(0x10040);
			pageIndex++;
			
			pageIndicator[0] = encodeDigits(pageIndex + 1);
		}
	}

	/** Maps a device key code to a key state flag. */
	private int mapKeyCode(final int code)
	{
		// Each key maps to one bit. Digits 0 to 9 map to 1..512, pound to 1024 and star to 2048.
		// FIRE maps to 4096, UP to 8192, DOWN to 16384, LEFT to 32768 and RIGHT to 65536. Codes
		// -6, -7 and -8 map to 131072, 262144 and 524288. Digit codes are matched before game
		// actions, so a digit key only ever reports its digit bit.
		switch (code)
		{
			case -11:
				return 0;
			case -8:
				return 524288;
			case -7:
				return 262144;
			case -6:
				return 131072;
			case Canvas.KEY_POUND:
				return 1024;
			case Canvas.KEY_STAR:
				return 2048;
			case Canvas.KEY_NUM0:
				return 1;
			case Canvas.KEY_NUM1:
				return 2;
			case Canvas.KEY_NUM2:
				return 4;
			case Canvas.KEY_NUM3:
				return 8;
			case Canvas.KEY_NUM4:
				return 16;
			case Canvas.KEY_NUM5:
				return 32;
			case Canvas.KEY_NUM6:
				return 64;
			case Canvas.KEY_NUM7:
				return 128;
			case Canvas.KEY_NUM8:
				return 256;
			case Canvas.KEY_NUM9:
				return 512;
			default:
				switch (getGameAction(code))
				{
					case Canvas.UP:
						return 8192;
					case Canvas.LEFT:
						return 32768;
					case Canvas.RIGHT:
						return 65536;
					case Canvas.DOWN:
						return 16384;
					case Canvas.FIRE:
						return 4096;
					default: 
						return 0;
				}
		}
	}
	
	public void keyPressed(int code)
	{
		int mappedKey = mapKeyCode(code);
		// Codes that map to 0 are never queued. The queue is shared with the game thread.
		synchronized (keyQueue)
		{
			if ((mappedKey != 0) && (keyQueueSize < keyQueue.length))
			{
				keyQueue[keyQueueSize++] = mappedKey;
			}
		}
		
		// Key code -11 maps to 0, so it starts the delayed starter without touching the key state.
		if (code == -11)
		{
			new DelayedStarter2(this).start();
		}
	}
	
	public void keyReleased(int code)
	{
		int mappedKey = mapKeyCode(code);
		synchronized (keyQueue)
		{
			if ((mappedKey != 0) && (keyQueueSize < keyQueue.length))
			{
				// Releases are queued as the negated bit, so collectKeys can tell them from presses.
				keyQueue[keyQueueSize++] = -mappedKey;
			}
		}
	}
	
	/* ------------------------------------------------------------------------- */
	/* public methods                                                            */
	/* ------------------------------------------------------------------------- */

	public void clearKeyBits(final int mask)
	{
		keyState &= ~mask;
	}	

	public void clearKeyState()
	{
		keyState = 0;
	}

	public void resetKeyState()
	{
		softKeyAction = 0;
		// Clears softKeyAction and the 524288 soft key bit together.
		clearKeyBits( 524288 );
	}	

	public void setSoftKeys(int right, int left)
    {
		if (right != rightSoftKey)
		{
			rightSoftKey = right;
		}
		
		if (left != leftSoftKey)
		{
			leftSoftKey = left;
		}
    }
	
	/** Maps a soft key label index to a string ID, or -1 for none. */
	private int getSoftKeyLabel(int label)
	{
		switch (label)
		{
			case 0:
				return -1;
			case 1:
				return 8;
			case 2:
				return 9;
			case 3:
				return 10;
			case 4:
				return 14;
			case 5:
				return 15;
			case 6:
				return 16;
			case 7:
				return 17;
			case 8:
				return 18;
			case 9:
				return 19;
			case 10:
				return 20;
			case 11:
				return 21;
			case 12:
				return 22;
			default:
				return -1;
		}
	}

	public int getRightSoftKey()
	{
		return rightSoftKey;		
	}
	
	public int getLeftSoftKey()
	{
		return leftSoftKey;
	}

	void drawTextLines(final Graphics g, final byte[][] s, final ImageFont font, int x, int y, int modes)
	{
		final int spacing = font.getSpacing();
		
		int adjustedX = x;
		
		if ((modes & Graphics.HCENTER) != 0 || (modes & Graphics.RIGHT) != 0)
		{
			// Starting at -spacing leaves no gap after the last segment, so three segments get two
			// gaps.
			int width = -spacing;
			for (int i = 0; i < s.length; ++i)
			{
				final byte[] t = s[i];
				width += font.textWidth(t, 0, t.length) + spacing;
			}
			
			if ((modes & Graphics.HCENTER) != 0)
			{
				adjustedX -= width >> 1;
				// The offset is applied here, so the segments are then drawn left-anchored.
				modes = (modes & ~Graphics.HCENTER) | Graphics.LEFT;
			}
			else if ((modes & Graphics.RIGHT) != 0)
			{
				adjustedX -= width;
				modes = (modes & ~Graphics.RIGHT) | Graphics.LEFT;
			}
		}

		for (int i = 0; i < s.length; ++i)
		{
			final byte[] t = s[i];
			font.drawText(g, t, 0, t.length, adjustedX, y, modes);
			adjustedX += font.textWidth(t, 0, t.length) + spacing;
		}
	}
	
	void drawTextLine(final Graphics g, byte[] s, final ImageFont font, final int x, final int y, final int modes)
	{
		font.drawText(g, s, 0, s.length, x, y, modes);
	}
	
	/** Loads the strings from the given resource file (16-bit count, then 16-bit length and UTF-8 bytes per string). */
	public void loadStrings(String filename)
	{
		InputStream is = null;

		try
		{
			is = getClass().getResourceAsStream(filename);
		
			final int stringCount = readLe16(is.read(), is.read());

			strings = new String[stringCount];
			
			for (int i = 0; i < stringCount; i++)
			{
				byte[] bytes = new byte[readLe16(is.read(), is.read())];
				
				new DataInputStream(is).readFully(bytes);
				
				strings[i] = new String(bytes, "UTF-8");
			}
		}
		catch (IOException ex)
		{
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch (IOException ioex)
				{
				}
			}	
		}
	}	

	/**
	 * Combines two byte values into an unsigned 16-bit value, low byte first: low 0x34 and high
	 * 0x12 give 0x1234. Negative arguments are shifted by 256, so signed byte values give the same
	 * result.
	 */
	int readLe16(int low, int high)
	{
		if (high < 0) high += 256;
		
		int res = (high << 8) + low;
		
		if (low < 0) res += 256;
		return res;
	}

	public String getString(int stringID)
	{
		// Ids outside the table give an empty string.
		if (stringID >= 0 && stringID < strings.length)
		{
			return strings[stringID];
		}
		
		return "";
	}
	
	public void drawStringById(Graphics g, int id, int x, int y, int modes)
	{
		// Ids 248 and 68 draw fixed text instead of their table entries. drawString draws the text
		// for 248 in red.
		if( id == 248 )
		{
			drawString(g, "更多游戏", x, y, modes);
		}
		else if( id == 68 )
		{
			drawString(g, "名次标记:", x, y, modes);
		}
		else
		{
			drawString(g, strings[id], x, y, modes);
		}
	}
	
	/**
	 * Text is drawn with the system font in font, not with an ImageFont. Alignment is applied to x
	 * and y here by hand.
	 */
	public void drawString(Graphics g, String str, int x, int y, int modes)
	{
		/* Handle alignment. */
		if ((modes & Graphics.VCENTER) != 0)
		{
			y -= font.getHeight() / 2;
		}
		
		if ((modes & Graphics.HCENTER) != 0)
		{
			x -= font.stringWidth(str) / 2;
		}
		
		if ((modes & Graphics.RIGHT) != 0)
		{
			x -= font.stringWidth(str);
		}
		
		if ((modes & Graphics.BOTTOM) != 0)
		{
			y -= font.getHeight();
		}

		final int color = g.getColor();
	
		g.setFont(font);
		
		if (str.equals("更多游戏"))
			g.setColor(255, 0, 0);
		else			
			g.setColor(textColor);
		
		// Anchor 0 is TOP|LEFT; the other anchor flags were already applied to x and y above.
		g.drawString(str, x, y, 0);
		
		// The caller's colour is restored after drawing.
		g.setColor(color);
	}
	
	public final void drawWrapped(final Graphics g, final ImageFont imageFont, final int width, final int x, final int y, final int align)
	{
		if (wrappedLineCount <= 0)
		{
			logDebug( "drawWrappedString() error: (m_numWrappedLines <= 0)" );
			return;
		}
		
		final String stringToDraw[] = wrappedLines;
		
		int currentY = y;
		
		// find clipping region for optimization (i.e. to skip lines above and below the clipped region)
		final int clipY = g.getClipY();
		final int clipHeight = g.getClipHeight();
		
		final int imageFontHeight = imageFont.lineHeight();
		
		for( int i = 0; i < wrappedLineCount; i ++ )
		{
			// Lines wholly outside the clip are skipped, and drawing stops at the first line below
			// it.
			if( (currentY + imageFontHeight) > clipY && (currentY - imageFontHeight) < (clipY + clipHeight) )
			{
				drawString(g, stringToDraw[i], x, currentY, align);
			}
		
			// skip any lines below the clip region
			if(( currentY - imageFontHeight) > (clipY + clipHeight) )
				return;
			currentY += imageFontHeight;
		}
	}
	
	public void drawWrappedRange(final Graphics g, final ImageFont imageFont, final int width, final int x, final int y, final int align,
			final int startLine, final int numLines)
	{
		if (wrappedLineCount <= 0)
			return;
		
		final String stringToDraw[] = wrappedLines;
		
		int currentY = y;
		
		// find clipping region for optimization (i.e. to skip lines above and below the clipped region)
		final int clipY = g.getClipY();
		final int clipHeight = g.getClipHeight();
		
		final int imageFontHeight = imageFont.lineHeight();
		
		// Clamped so that the last page draws only the lines that remain.
		int last = startLine + numLines;
		if (last > wrappedLineCount)
		{
			last = wrappedLineCount;
		}
		
		for(int i = startLine; i < last; ++i )
		{
			if( (currentY + imageFontHeight) > clipY && (currentY - imageFontHeight) < (clipY + clipHeight) )
			{
				drawString(g, stringToDraw[i], x, currentY, align);
			}
		
			// skip any lines below the clip region
			if(( currentY - imageFontHeight) > (clipY + clipHeight) )
				return;
			currentY += imageFontHeight;
		}
	}
	
	/**
	 * Splits the message into lines at "||" and where the wrapping width is exceeded,
	 * stores them in {@code wrappedLines} starting at the given index and returns the number of lines.
	 */
	public static final int wrapLines(String message, final int wrappingWidth, final int startItem)
	{
		int addLines = 0;
		String tempString = message;

		if (tempString.length() > 2)
		{
			for (int i = 1; i <= tempString.length(); i++)
			{
				// A "||" pair forces a break and is left out of both lines. Setting i to 0
				// restarts the scan at 1 on the remaining text.
				if ((i > 1) && tempString.substring(i - 2, i).equals("||"))
				{
					// Lines go into the shared static wrappedLines starting at startItem. More
					// than 130 lines in total overflow the array.
					wrappedLines[startItem + addLines++] = tempString.substring(0, i - 2);	
					tempString = tempString.substring(i);
					i = 0;
				}
				
				// When the first i characters are too wide, the line ends one character earlier
				// and that character starts the next line. Width is measured with wrapFont, not
				// with the ImageFont given to callers.
				if ((i != 0) && (wrapFont.stringWidth(tempString.substring(0, i)) > wrappingWidth))
				{
					wrappedLines[startItem + addLines++] = tempString.substring(0, i - 1);
					tempString = tempString.substring(i - 1);
					i = 0;
				}
			}
			
			// A trailing "||" leaves nothing behind, so no empty last line is added.
			if( tempString.length() > 0 )
			{
				wrappedLines[startItem + addLines++] = tempString;
			}
		}
		else
		{
			// Texts of two characters or fewer are stored as one line without measuring.
			wrappedLines[startItem + addLines++] = tempString;
		}
		
		return addLines;
	}
	
	public int wrapMessage(final int id, ImageFont imageFont, int wrappingWidth)
	{		
		String serviceNotice = "目前该游戏只支持中国移动的手机用户,中国联通尚未开通,如果中国联通的用户需要该游戏,请查看" +
				"帮助信息中的客服电话.客服电话：01000000000||";
		
		// A few ids use fixed text instead of the string table, and id 36 puts fixed text in front
		// of its table entry. Each call replaces the wrapped lines from line 0.
		if (id == 114)
		{
			wrappedLineCount = wrapLines( "你已完成赛事周:" , wrappingWidth, 0);
		}
		else if (id == 117)
		{
			wrappedLineCount = wrapLines( "查看记分板" , wrappingWidth, 0);
		}
		else if (id == 214)
		{
			wrappedLineCount = wrapLines( "你确认要重置数据？" , wrappingWidth, 0);
		}
		else if (id == 215)
		{
			wrappedLineCount = wrapLines( "《极品飞车街头狂飙》" , wrappingWidth, 0);
		}
		else if (id == 206)
		{
			wrappedLineCount = wrapLines( "您确定要退出《极品飞车街头狂飙》？" , wrappingWidth, 0);
		}	
		else if (id == 36)
		{
			wrappedLineCount = wrapLines( serviceNotice + strings[ id ], wrappingWidth, 0);
		}
		else
		{
			wrappedLineCount = wrapLines( strings[ id ], wrappingWidth, 0);
		}
			
		return wrappedLineCount;
	}
	
	int wrapCredits(final int id, final ImageFont imageFont, final int wrappingWidth)
	{	
	    String stringToDraw = " 2007 Nimbus Games Ltd.  NG\u3001NG\u6807\u5fd7\u548c Need for Speed\u5747\u4e3aNimbus Games Ltd.\u5728\u7f8e\u56fd\u548c\u5176\u4ed6\u56fd\u5bb6\u7684\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002||BMW\u6807\u5fd7\u3001\u540d\u79f0\u548c\u8f66\u578b\u6807\u5fd7\u4e3aBMW AG\u5546\u6807\u6240\u6709\uff0c\u6388\u6743\u4f7f\u7528\u3002||General Motors\u6388\u6743\u5176\u5546\u6807\u7ed9Nimbus Games\u4f7f\u7528\u3002||Honda\u5b98\u65b9\u6388\u6743\u4ea7\u54c1\u662f\u7531\u6216\u8005\u4e3a\u4e86Nimbus Games, Ltd.\u8bbe\u8ba1\u3001\u5236\u9020\u548c\u9500\u552e\u3002 ACURA\u3001\u72ec\u7279\u98ce\u683c\u7684\u201cA\u201d Logo\u3001INTEGRA, INTEGRA TYPE R\u4ee5\u53caHonda\u4ea7\u54c1\u7684\u72ec\u7279\u8bbe\u8ba1\u5143\u7d20\u5747\u4e3aHonda Motor Co.\uff0cLtd.\u6240\u6709\u7684\u5546\u6807\u548c\u77e5\u8bc6\u4ea7\u6743, \u7531American Honda Motor Co., Inc.\u6388\u6743\u4f7f\u7528\u3002\u6743\u5229\u6240\u6709\u3002 ||Toyota, Lexus, Supra, Corolla, IS350\u4ee5\u53ca\u6709\u5173\u6807\u5fd7\u3001\u6807\u793a\u3001\u7b26\u53f7\u3001\u56fe\u6848\u8bbe\u8ba1\u7b49\u5747\u4e3aToyota Motor Corporation\u77e5\u8bc6\u4ea7\u6743\uff0c\u7ecf\u5141\u8bb8\u4f7f\u7528\u3002||\u2019Nissan\u2019\u548c\u6240\u6709NISSAN\u4ea7\u54c1\u7684\u540d\u79f0\u3001\u6807\u5fd7\u3001\u6807\u793a\u3001\u6807\u8bb0\u548c\u56fe\u6848\u8bbe\u8ba1\u7b49\u5747\u4e3aNISSAN MOTOR CO., LTD.\u7684\u5546\u6807\u548c/\u6216\u77e5\u8bc6\u4ea7\u6743\uff0c\u6388\u6743\u7ed9Nimbus Games Ltd.\u4f7f\u7528\u3002||Ford Oval\u5fbd\u6807\u548c\u94ed\u724c\u5747\u4e3aFord Motor Company\u6240\u6709\u7684\u6ce8\u518c\u5546\u6807\uff0c\u6388\u6743\u4f7f\u7528\u3002||Mazda\u3001RX-7\u548c\u5168\u90e8\u6709\u5173\u6807\u8bb0\u3001\u5fbd\u6807\u548c\u56fe\u6848\u8bbe\u8ba1\u7684\u4f7f\u7528\u5747\u83b7\u5f97\u4e86Mazda Motor Corporation\u7684\u540c\u610f\u3002||Shelby\u548cGT-500\u4e3aCarroll Shelby\u548cCarroll Shelby Licensing Inc.\u7684\u6ce8\u518c\u5546\u6807\u548c\u77e5\u8bc6\u4ea7\u6743\uff0c\u6388\u6743\u4f7f\u7528\u3002||SUBARU\u5546\u6807\u548c\u8f66\u8eab\u5916\u89c2\u8bbe\u8ba1\u4e3aFUJI HEAVY INDUSTRIES, LTD.\u7684\u4ea7\u6743\uff0c\u6388\u6743\u7ed9NIMBUS GAMES LTD.\u4f7f\u7528\u3002||\u6240\u6709\u4e0a\u5e02\u7684\u6c7d\u8f66\u90e8\u4ef6\u540d\u79f0\u548c\u6807\u5fd7\u90fd\u4e3a\u5176\u76f8\u5bf9\u5e94\u7684\u6240\u6709\u8005\u7684\u5546\u6807\uff0c\u7ecf\u5141\u8bb8\u4f7f\u7528\u3002||\u97f3\u4e50\u7531Sam Doe\u63d0\u4f9b||Lantern Labs\u5f00\u53d1\u3002||\u5ba2\u6237\u670d\u52a1:\u8bf7\u53d1\u7535\u5b50\u90ae\u4ef6\u81f3 help@support.example";
		String stringToWrap = "2007 Nimbus Games Ltd.||NG\u3001NG\u6807\u5fd7\u548c Need for ||Speed\u5747\u4e3aNimbus Games||Ltd.\u5728\u7f8e\u56fd\u548c\u5176\u4ed6\u56fd\u5bb6\u7684||\u5546\u6807\u6216\u6ce8\u518c\u5546\u6807\u3002||BMW\u6807\u5fd7\u3001\u540d\u79f0\u548c\u8f66\u578b\u6807||\u5fd7\u4e3aBMW AG\u5546\u6807\u6240\u6709\u6388||\u6743\u4f7f\u7528.||GeneralMotors\u6388\u6743\u5176\u5546||\u6807\u7ed9Nimbus Games||\u4f7f\u7528\u3002||Honda\u5b98\u65b9\u6388\u6743\u4ea7\u54c1\u662f||\u7531\u6216\u8005\u4e3a\u4e86Nimbus||Games,Ltd.\u8bbe\u8ba1\u3001\u5236\u9020||\u548c\u9500\u552e.||ACURA,\u72ec\u7279\u98ce\u683c\u7684\u201cA\u201d|| Logo,INTEGRA, ||INTEGRA TYPE R||\u4ee5\u53caHonda\u4ea7\u54c1\u7684\u72ec\u7279||\u8bbe\u8ba1\u5143\u7d20\u5747\u4e3aHonda||Motor Co.,Ltd.\u6240\u6709\u5546||\u6807\u548c\u77e5\u8bc6\u4ea7\u6743,\u7531||American Honda Motor||Co.,Inc.\u6388\u6743\u4f7f\u7528\u3002\u6743||\u5229\u6240\u6709\u3002||Toyota,Lexus,Supra,||Corolla, IS350||\u4ee5\u53ca\u6709\u5173\u6807\u5fd7\u3001\u6807\u793a,||\u7b26\u53f7\u3001\u56fe\u6848\u8bbe\u8ba1\u7b49\u5747||\u4e3aToyota Motor ||Corporation\u77e5\u8bc6\u4ea7\u6743,||\u7ecf\u5141\u8bb8\u4f7f\u7528\u3002||'Nissan'\u548c\u6240\u6709NISSAN||\u4ea7\u54c1\u7684\u540d\u79f0\u3001\u6807\u5fd7\u3001||\u6807\u793a\u3001\u6807\u8bb0\u548c\u56fe\u6848\u8bbe||\u8ba1\u7b49\u5747\u4e3a||NISSAN MOTOR CO., ||LTD.\u7684\u5546\u6807\u6216\u77e5\u8bc6\u4ea7||\u6743\uff0c\u6388\u6743\u7ed9||Nimbus Games Ltd.||\u4f7f\u7528.||Ford Oval\u5fbd\u6807\u548c\u94ed\u724c||\u5747\u4e3a||Ford Motor Company\u6240||\u6709\u7684\u6ce8\u518c\u5546\u6807\uff0c\u6388\u6743\u4f7f||\u7528\u3002||Mazda\u3001RX-7\u548c\u5168\u90e8\u6709||\u5173\u6807\u8bb0\u3001\u5fbd\u6807\u548c\u56fe\u6848||\u8bbe\u8ba1\u7684\u4f7f\u7528\u5747\u83b7\u5f97\u4e86||Mazda Motor ||Corporation\u7684\u540c\u610f.||Shelby\u548cGT-500\u4e3a||Carroll Shelby\u548c||Carroll Shelby ||Licensing Inc.\u7684\u6ce8||\u518c\u5546\u6807\u548c\u77e5\u8bc6\u4ea7\u6743\uff0c||\u6388\u6743\u4f7f\u7528.||SUBARU\u5546\u6807\u548c\u8f66\u8eab\u5916||\u89c2\u8bbe\u8ba1\u4e3aFUJI HEAVY ||INDUSTRIES, LTD.\u7684||\u4ea7\u6743.\u6388\u6743\u7ed9||NIMBUS GAMES ||LTD.\u4f7f\u7528\u3002\u6240\u6709\u4e0a\u5e02||\u7684\u6c7d\u8f66\u90e8\u4ef6\u540d\u79f0\u548c\u6807||\u5fd7\u90fd\u4e3a\u5176\u76f8\u5bf9\u5e94\u7684\u6240||\u6709\u8005\u7684\u5546\u6807\uff0c\u7ecf\u5141\u8bb8||\u4f7f\u7528\u3002\u97f3\u4e50\u7531Sam||Doe\u63d0\u4f9bLantern ||Labs\u5f00\u53d1.||\u5ba2\u6237\u670d\u52a1:\u8bf7\u53d1\u7535\u5b50||\u90ae\u4ef6\u81f3||help@support.example";
		
		// Appends after the lines already wrapped. Id 217 uses the built-in text, which already
		// contains its "||" breaks; any other id uses the string table.
		if (id == 217)
		{
			wrappedLineCount = wrappedLineCount + wrapLines( stringToWrap, wrappingWidth, wrappedLineCount);
		}
		else
		{
			wrappedLineCount = wrappedLineCount + wrapLines( getString( id ), wrappingWidth, wrappedLineCount);
		}
			
		return wrappedLineCount;
	}
	
	int wrapString(final String str, final ImageFont imageFont, final int wrappingWidth)
	{
		// Appends after the lines already wrapped.
		wrappedLineCount = wrappedLineCount + wrapLines( str, wrappingWidth, wrappedLineCount);

		return wrappedLineCount;
	}
	
	public String getStringAt(int id)
	{
		return strings[ id ];
	}
	
	public int measureString(int id, ImageFont imageFont)
	{
		// Measured in the system font that drawString draws with.
		return font.stringWidth(strings[id]);
	}

  	/**
  	 * Formats a fixed point time in seconds as minutes, separator and seconds.
  	 * @param secondsF the time in seconds (fixed point)
  	 * @return the encoded parts
  	 */
  	public static byte[][] formatTime(int secondsF)
  	{
  		// Example: 65.5 s in 16.16 gives minute 1 and a remainder of 5.5 s. The two-decimal text
  		// "5.50" has fewer than 5 glyphs, so ":0" pads the seconds, giving 1:05.50. Under one
  		// minute only the seconds part is returned.
  		final int minutePart = (secondsF >> 16) / 60;

  		byte[] secondPart = encodeText( FixedMath.toString2DP( secondsF - ((minutePart * 60) << 16) ) );

  		System.out.println("MathExt.fixedToString2DP((int)secondsF - ((minutePart * 60) << 16)): " + FixedMath.toString2DP(
  				secondsF - ((minutePart * 60) << 16) ));
  	
  		byte[][] result;
  		if (minutePart > 0)
  		{
  			result = new byte[3][];
  			result[0] = encodeDigits( minutePart );
  			if (secondPart.length < 5) result[1] = colon0Bytes;
  			else result[1] = colonBytes;
  			result[2] = secondPart;
  		}
  		else
  		{  		
  			result = new byte[][]{secondPart};
  		}
  		
  		return result;
  	}

  	public static byte[] encodeDigits(final int number)
    {
    	String string = String.valueOf(number);
        byte[] digits = new byte[string.length()];

        // Each digit character becomes its value 0..9, which is also its glyph index in
        // encodeText. For non-negative numbers only: a minus sign would give a negative entry.
        for (int i = digits.length - 1; i >= 0; --i)
        {
        	// convert character to number
            digits[i] = (byte)(string.charAt(i) - '0');
        }

        return digits;
    }

    public static int writeDigits(final int number, final byte[] digits)
    {
        boolean diff = false;

        int n = number; // use temporary variable
        byte newDigit;

        // write the new digits
        int i = digits.length - 1;
        // Writes right to left into the fixed-width buffer and leaves positions left of the number
        // untouched, so the buffer must hold every digit. Example: buffer {0,1,2} and 35 become
        // {0,3,5} and the call returns 1. Writing 12 into {0,1,2} returns -1. 0 writes a single
        // digit.
        do
        {
            newDigit = (byte)(n % 10);
            n /= 10;

            if (digits[i] != newDigit)
            {
                diff = true;
            }

            digits[i--] = newDigit;
        }
        while (n > 0);

        // i + 1 is the leftmost position written, not the leftmost one that changed.
        if (diff)
        {
            // return the leftmost digit written
            return i + 1;
        }
        else
        {
            // return code: no change
            return -1;
        }
    }

 	/** Encodes a string as image font glyph indices. */
 	public static byte[] encodeText(final String text)
    {
        final byte[] glyphs = new byte[text.length()];

        for (int i = glyphs.length - 1; i >= 0; --i)
        {
        	int c;
        	// convert character to glyph index
            switch (text.charAt(i))
            {
	        // Digits map to 0..9, upper case to 32..57 and lower case to 82..107. Any unlisted
	        // character, including non-ASCII text, maps to 0, the glyph of '0'.
	        case '0': c =  0; break;
	        case '1': c =  1; break;
	        case '2': c =  2; break;
	        case '3': c =  3; break;
	        case '4': c =  4; break;
	        case '5': c =  5; break;
	        case '6': c =  6; break;
	        case '7': c =  7; break;
	        case '8': c =  8; break;
	        case '9': c =  9; break;
	        case ' ': c = 10; break;
	        case '!': c = 11; break;
	        case '#': c = 12; break;
	        case '$': c = 13; break;
	        case '%': c = 14; break;
	        case '&': c = 15; break;
	        case '\'': c = 16; break;
	        case '(': c = 17; break;
	        case ')': c = 18; break;
	        case '*': c = 19; break;
	        case '+': c = 20; break;
	        case ',': c = 21; break;
	        case '-': c = 22; break;
	        case '.': c = 23; break;
	        case '/': c = 24; break;
	        case ':': c = 25; break;
	        case ';': c = 26; break;
	        case '<': c = 27; break;
	        case '=': c = 28; break;
	        case '>': c = 29; break;
	        case '?': c = 30; break;
	        case '@': c = 31; break;
	        case 'A': c = 32; break;
	        case 'B': c = 33; break;
	        case 'C': c = 34; break;
	        case 'D': c = 35; break;
	        case 'E': c = 36; break;
	        case 'F': c = 37; break;
	        case 'G': c = 38; break;
	        case 'H': c = 39; break;
	        case 'I': c = 40; break;
	        case 'J': c = 41; break;
	        case 'K': c = 42; break;
	        case 'L': c = 43; break;
	        case 'M': c = 44; break;
	        case 'N': c = 45; break;
	        case 'O': c = 46; break;
	        case 'P': c = 47; break;
	        case 'Q': c = 48; break;
	        case 'R': c = 49; break;
	        case 'S': c = 50; break;
	        case 'T': c = 51; break;
	        case 'U': c = 52; break;
	        case 'V': c = 53; break;
	        case 'W': c = 54; break;
	        case 'X': c = 55; break;
	        case 'Y': c = 56; break;
	        case 'Z': c = 57; break;
	        case 'a': c = 82; break;
	        case 'b': c = 83; break;
	        case 'c': c = 84; break;
	        case 'd': c = 85; break;
	        case 'e': c = 86; break;
	        case 'f': c = 87; break;
	        case 'g': c = 88; break;
	        case 'h': c = 89; break;
	        case 'i': c = 90; break;
	        case 'j': c = 91; break;
	        case 'k': c = 92; break;
	        case 'l': c = 93; break;
	        case 'm': c = 94; break;
	        case 'n': c = 95; break;
	        case 'o': c = 96; break;
	        case 'p': c = 97; break;
	        case 'q': c = 98; break;
	        case 'r': c = 99; break;
	        case 's': c = 100; break;
	        case 't': c = 101; break;
	        case 'u': c = 102; break;
	        case 'v': c = 103; break;
	        case 'w': c = 104; break;
	        case 'x': c = 105; break;
	        case 'y': c = 106; break;
	        case 'z': c = 107; break;
	        
	        default: c = 0; break;
            }
            glyphs[i] = (byte)c;
        }

        return glyphs;
    }
    
    public ImageFont getImageFont(int imageFontID)
    {
    	switch (imageFontID)
		{
			case 0:
				return smallWhiteFont;
			case 1:
				return fixedWhiteFont;
			case 2:
				return fixedBlackFont;
			case 3: 			
				return titleFont;
			default:
				return null;
		}
    }

	/** Selects the language pack; -1 picks one from the Force-Locale property or the device locale. */
	public final void applyLanguage(byte index)
	{
		// -1 picks a pack from the Force-Locale application property, falling back to the device
		// locale.
		if (index == -1)
		{
			String forceLocale = null;

			try
			{
				// getAppProperty returns null for an absent property. The resulting
				// NullPointerException is caught and treated as "auto".
				forceLocale = app.getAppProperty("Force-Locale").toLowerCase();
			}
			catch (final NullPointerException ex)
			{}

			if (forceLocale == null || forceLocale.length() == 0)
			{
				forceLocale = "auto";
			}

			// "auto", or an unknown prefix, uses microedition.locale. If that is unset, an
			// "auto-xx" value falls back to its xx part.
			if (forceLocale.startsWith("auto") || 
					(!forceLocale.startsWith("de") && 
							!forceLocale.startsWith("en") && 
							!forceLocale.startsWith("es") && 
							!forceLocale.startsWith("fr") && 
							!forceLocale.startsWith("it") && 
							!forceLocale.startsWith("menu")))
			{
				String microLocale = System.getProperty("microedition.locale");
				if (microLocale != null)
				{
					microLocale = microLocale.toLowerCase();
				}

				if (microLocale != null && microLocale.length() != 0)
				{
					forceLocale = microLocale;
				}
				else if (forceLocale.startsWith("auto-"))
				{
					forceLocale = forceLocale.substring(5);
				}
				else
				{
					forceLocale = null;
				}
			}
			
			// Prefixes map to pack indices: de 3, en 0, es 4, fr 1, it 2. Any other value, such as
			// "menu", leaves the index at -1.
			if (forceLocale != null && forceLocale.length() != 0)
			{
				if (forceLocale.startsWith("de"))
				{
					index = 3;
				}
				else if (forceLocale.startsWith("en"))
				{
					index = 0;
				}
				else if (forceLocale.startsWith("es"))
				{
					index = 4;
				}
				else if (forceLocale.startsWith("fr"))
				{
					index = 1;
				}
				else if (forceLocale.startsWith("it"))
				{
					index = 2;
				}
			}
		}

		// Set the currently selected language pack.
		if (index >= 0 && index < langResIds.length)
		{
			// langResIds has one entry, so only index 0 is accepted. Anything else opens entry 0
			// and stores -1.
			consumeStream(resources.openStream( langResIds[index] ));
			this.languageIndex = index;
		}
		else
		{
			consumeStream(resources.openStream( langResIds[0] ));
			this.languageIndex = -1;
		}
	}
	
	private void consumeStream(final InputStream is)
	{}
	
	int getWrappedLineCount()
	{
		return wrappedLineCount;
	}
	
	public void clearAnimSlots()
	{
		for (int i = 0; i < animSlotIds.length; i++)
		{
			animSlotIds[i] = -1;
			animFrames[i] = null;
		}
	}
	
	private void initAnimSlot(int slot, ImageFont font, int id)
	{
		if (slot < animSlotIds.length)
		{
			animElapsed[slot] = 0;
			animSlotIds[slot] = id;
			animFrames[slot] = null;
			if (animSlotIds[slot] != -1)
			{
				animWidths[slot] = measureString(id, font);
				animOffsets[slot] = 0;
			}
		}
	}
	
	/** Advances the scrolling text animations; scrolling starts after 1500 ms. */
	public void advanceAnims(long delta)
	{
		for (int i = 0; i < animSlotIds.length; i++)
		{
			if (animSlotIds[i] != -1 || animFrames[i] != null)
			{
				animElapsed[i] += delta;
				// Text holds still for 1500 ms, then moves 20 pixels per 1024 ms. Example: 2048 ms
				// after the pause the offset is 40.
				if (animElapsed[i] > 1500L)
				{
					long dt = animElapsed[i] - 1500L;
					animOffsets[i] = (int)(dt * 20L >> 10);
					int cycleWidth = animWidths[i] + 20;
					// One cycle is the text width plus a 20-pixel gap. Wrapping takes the elapsed
					// time back by one cycle, so the offset stays small. Example: width 100 gives
					// 120 pixels and 6144 ms.
					if (animOffsets[i] >= cycleWidth)
					{
						animOffsets[i] -= cycleWidth;
						animElapsed[i] -= (cycleWidth << 10) / 20;
					}
				}
			}
		}
	}
	
	/** Draws a string that scrolls horizontally when it is wider than the given width. */
	public void drawAnim(int slot, Graphics g, int id, ImageFont imageFont, int x, int y, int width, int align)
	{
		if (slot >= animSlotIds.length)
		{
			return;
		}
		// A new id resets the slot, so its scroll starts again with the pause.
		if (animSlotIds[slot] != id)
		{
			initAnimSlot(slot, imageFont, id);
		}
		// Text that fits is drawn without clipping or scrolling.
		if (animWidths[slot] <= width)
		{
			drawStringById(g, id, x, y, align);
		}
		else
		{
			int savedClipX = g.getClipX();
			int savedClipY = g.getClipY();
			int savedClipW = g.getClipWidth();
			int savedClipH = g.getClipHeight();
			
			int clipX = x;
			if ((align & Graphics.HCENTER) != 0)
			{
				clipX = x - (width >> 1);
			}
			else if ((align & Graphics.RIGHT) != 0)
			{
				clipX = x - width;
			}
			g.setClip(clipX, savedClipY, width, savedClipH);
		
			drawStringById(g, animSlotIds[slot], x - animOffsets[slot], y, align);
			// A second copy follows after the gap, so the scroll wraps without a blank stretch.
			drawStringById(g, animSlotIds[slot], x - animOffsets[slot] + animWidths[slot] + 20, y, align);
			
			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		}
	}
	
	public void startFadeOut()
	{
		fadeLevel = 0x00FFFFFF;
		fadeDirection = -1;
		fadeActive = true;
	}
	
	public void startFadeIn()
	{
		fadeLevel = 0;
		fadeDirection = 1;
		fadeActive = true;
	}
	
	public void stopFade()
	{
		fadeLevel = 0x00FFFFFF;
		fadeDirection = -1;
		fadeActive = false;
	}
	
	public boolean isFadeDone()
	{
		return (fadeDirection > 0 && fadeLevel >= 0x00FFFFFF) || (fadeDirection < 0 && fadeLevel <= 0);
	}
	
	public boolean isFading()
	{
		return fadeActive && !isFadeDone();
	}
	
	public boolean isFadingOut()
	{
		return isFading() && fadeDirection == -1;
	}
	
	public void setFadeRate(int fadeRate)
	{
		fadeSpeed = fadeRate;
	}
    
    /**
	 * Sets the new screen and shows it.
	 * @param s the screen to switch to
	 */
	public void setScreen(final int s)
	{
		switchScreen(s, (byte)-1);
	}
	
	/**
	 * Sets the new screen and shows it with the given state code.
	 */
	public void switchScreen(final int screenID, final byte stateCode)
	{
		if (screen != null)
		{
			// The old screen is disposed before the new one is entered, including when the same
			// screen is entered again.
			screen.onDispose();
		}
		
		cachedNodeIndex = -1;

		screen = null;
		stopFade();
		
		// Screens are created once and reused. Only ids 0 and 1 are handled; any other id leaves
		// screen null before enter().
		screen = screens[screenID];

		if (screen == null)
		{
			switch (screenID)
			{
				case 0:
					screens[screenID] = new GameScene();
					break;
					
				case 1:
					screens[screenID] = new RaceScreen(this);
					break;
			}
			
			screen = screens[screenID];
		}

		// Set before the worker starts, so runTask sees this switch's state code.
		screen.stateCode = stateCode;
		screen.startWorker();
				
		// Keys held across the switch are dropped.
		clearKeyState();
		resetKeyState();
	}
	
	/**
	 * Reruns the current race.
	 */
	public void restartRace()
	{
		if (screen instanceof RaceScreen)
		{
			// Setting the same id disposes the cached RaceScreen and enters it again.
			setScreen( 1 );
		}
	}
	
	public static void logDebug(final String message)
	{
	}
	
	public void requestGc(final boolean hard)
	{
		// A hard request collects at once. Otherwise the next tick on the game thread collects.
		if (hard)
		{
			System.gc();
			gcPending = false;
		}
		else
		{
			gcPending = true;
		}
	}
	
	public void onInit()
	{
	}

	public void preloadAll()
	{
		// Loads only pairs whose flag word shares a bit with 67108864. With the table above, that
		// is every entry except the last one, which is flagged 33554432.
		acquireAssets( 67108864 );
	}
	
	public void initModelAnims()
	{
		if (modelAnims == null)
		{
			modelAnims = new AnimationData();
			modelAnims.load(resources.openStream(62));
		}
	}
	
    public void drawTopBar(Graphics g)
    {
    	final int leftLabelId = getSoftKeyLabel(getLeftSoftKey());
    	final int rightLabelId = getSoftKeyLabel(getRightSoftKey());
    	
	    final int width = getWidth();
		final int y = getHeight() - 33;
		animations.getSpanWidth(76, 0);
		animations.getSpanWidth(65, 0);
		final ImageFont imageFont = getImageFont(1);
		
		final int leftLabelWidth = leftLabelId != -1 ? measureString(leftLabelId, imageFont) : 0;
		final int rightLabelWidth = rightLabelId != -1 ? measureString(rightLabelId, imageFont) : 0;
		
		final int minLabelWidth = 35;
		// Both soft key labels share a half-width based on the wider label, with a minimum of 35
		// pixels.
		final int labelHalfWidth = (Math.max(Math.max(leftLabelWidth, rightLabelWidth), minLabelWidth) + 4) >> 1;
		final int rightLabelX = width - labelHalfWidth - 1;
		
		if (leftLabelId != -1)
		{
	        if (leftLabelId == 14 && !RaceScreen.started)
	        {
	        	setSoftKeys(0, 1);
	        }
	        else
	        {
	        	drawStringById(g, leftLabelId, labelHalfWidth, y, Graphics.HCENTER | Graphics.BOTTOM);
	        }
		}
		
		if (rightLabelId != -1)
		{
			drawStringById(g, rightLabelId, rightLabelX, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
    }
    
    public void drawBottomBarIfNeeded(Graphics g)
    {
    	if (isFading())
    		return;
    	drawBottomBar(g);
    }
    
    public void drawBottomBar(Graphics g)
    {
    	final int leftLabelId = getSoftKeyLabel(getLeftSoftKey());
    	final int rightLabelId = getSoftKeyLabel(getRightSoftKey());
    	
	    final int xOffset = 3;
	    final int y = getHeight() - xOffset + 10 - 6;
	    
		final int buttonHeight = 18;
		final int buttonY = getHeight() - buttonHeight;
		
		final ImageFont imageFont = getImageFont(1);
	
		final int leftLabelWidth = leftLabelId != -1 ? measureString(leftLabelId, imageFont) : 0;
		final int rightLabelWidth = rightLabelId != -1 ? measureString(rightLabelId, imageFont) : 0;
		
		final int minButtonWidth = 37;
		// Both button backgrounds use the wider label, with a minimum of 37 pixels, plus 3 on each
		// side.
		final int buttonWidth = Math.max(Math.max(leftLabelWidth, rightLabelWidth), minButtonWidth) + (xOffset << 1);

		animations.applyColor(g, 0);
		if (leftLabelId != -1)
        {
           	g.fillRect(0, buttonY, buttonWidth, buttonHeight);
           	drawStringById(g, leftLabelId, xOffset, y, Graphics.LEFT | Graphics.BOTTOM);
        }
		if (rightLabelId != -1)
        {
			g.fillRect(getWidth() - buttonWidth, buttonY, buttonWidth, buttonHeight);
			drawStringById(g, rightLabelId, getWidth() - xOffset, y, Graphics.RIGHT | Graphics.BOTTOM);
       	}
    }
    
    public void drawLoadingScreen(Graphics g)
	{
      	animations.applyColor(g, 0);
      	g.fillRect(0, 0, getWidth(), getHeight());
      	drawStringById(g, 42, getCenterX(), getCenterY() + 2, Graphics.HCENTER | Graphics.VCENTER);
	}
    
    public void drawLoadingBar(Graphics g, int percentage)
	{
    	drawLoadingBarAt(g, percentage, getHeight() - 19);
	}
    
    public void drawLoadingBarAt(Graphics g, int percentage, int progressY)
	{	
	    final int width = getWidth();
		final int indicatorHeight = 2;
		final int progressHeight = 18;
		// 41/4096 is about 1/100, so a percentage of 0..100 maps to 0..width. Example: 176 * 100 *
		// 41 >> 12 = 176.
		final int progressRight = width * percentage * 41 >> 12;
		final int indicatorY = progressY - 9;

		getAnimations().applyColor(g, 0);		
		g.fillRect(0, indicatorY, width, progressHeight);	
		
		drawStringById(g, 42, width >> 1, progressY + 2, Graphics.HCENTER | Graphics.VCENTER);
	
		getAnimations().applyColor(g, 26);
		g.fillRect(0, indicatorY - indicatorHeight, progressRight, indicatorHeight);
		g.fillRect(0, indicatorY + progressHeight, progressRight, indicatorHeight);
		
		getAnimations().applyColor(g, 14);
		g.fillRect(progressRight, indicatorY - indicatorHeight, width - progressRight, indicatorHeight);
		g.fillRect(progressRight, indicatorY + progressHeight, width - progressRight, indicatorHeight);
	}
	
	public void loadTrackData()
	{
		try
		{
			InputStream is = resources.openStream(20);
			DataInputStream dis = new DataInputStream(is);
			// A signed byte, so there are at most 127 tracks.
			trackCount = dis.readByte();
			dis.close();
			dis = null;
			is = null;
			System.gc();
			
			trackNameIds = new short[trackCount];
			trackLaps = new short[trackCount];
			trackPrices = new int[trackCount];
			trackParts = new short[trackCount];
			trackFlags = new byte[trackCount];
			
			is = resources.openStream(20);
			dis = new DataInputStream(is);
			// Skips the count byte already read above. Both passes must see the same layout.
			dis.readByte();
			
			for (int i = 0; i < trackCount; i++)
			{
				// The stored bytes and shorts are indices into the tables, not the values
				// themselves.
				trackNameIds[i] = KeyCodes.nameTextIds[dis.readByte()];
				trackLaps[i] = CodeTables.lapCounts[dis.readShort()];
				trackPrices[i] = dis.readInt();
				trackParts[i] = CodeTables.partIds[dis.readShort()];
				trackFlags[i] = dis.readByte();
			}
			dis.close();
		}
		catch (IOException ex)
		{
			System.out.println("Error reading track resource data");
		}
	}
	
	/** Set the selected track index. */
	public void setTrackIndex(byte index)
	{
		trackIndex = index;
	}
        
    /** Counts the tracks whose event is not locked. */
    public byte countUnlockedTracks()
    {
    	byte ret = 0;
    	for (byte i = 0; i < trackCount; i++)
    	{
    		byte index = findEventFor(i);
    		// A track counts as unlocked when no base event lists it, or when highestCompleted
    		// (1-based) has reached its event index (0-based). Event 0 is always open, and event n
    		// opens once event n - 1 is finished.
    		if (index == -1 || getHighestCompleted() >= index)
    			ret++;
    	}
    	return ret;
    }
    
    public byte findUnlockedTrack(int index)
    {
    	byte ret = 0;
    	for (byte i = 0; i < trackCount; i++)
    	{
    		byte org = findEventFor(i);
    		if (org == -1 || getHighestCompleted() >= org)
    		{
    			if (ret++ == index)
    				return i;
    		}
    	}
    	// With fewer than index + 1 unlocked tracks, this returns the number of unlocked tracks
    	// instead of a track index.
    	return ret;
    }
    
    /** Returns the base event that lists the given track, or -1. */
    private final byte findEventFor(byte index)
    {
    	// Returns the first base event, in order, whose track list contains the track index.
    	for (int i = 0; i < eventCount; i++)
    		for (int j = 0; j < eventTracks[i].length; j++)
    			if (eventTracks[i][j] == index)
    				return (byte)i;
    	return -1;
    }
    
	public short getTrackPart()
	{
		return trackParts[trackIndex];	
	}
	
	public boolean isTrackLocked()
	{
		return trackFlags[trackIndex] != 0;
	}
      
    public int getTrackLaps()
	{
    	return trackLaps[trackIndex];	
	}
       
    public int getTrackPrice()
	{
		return trackPrices[trackIndex];
	}

	public void loadCarData()
	{
		DataInputStream dis = null;
		try
		{
			InputStream is = resources.openStream(18);
			dis = new DataInputStream(is);
			byte count = dis.readByte();
			dis.close();
			dis = null;
			is = null;
			System.gc();
			
			carNameIds = new short[count];
			carPrices = new int[count];
			carFlags = new byte[count];
			carModelIds = new short[count];
			carCodesB = new short[count];
			carAltModelIds = new short[count];
			carTunes = new int[count][4];
			carPowers = new int[count];
			carTorques = new int[count];
			carWeights = new int[count];
			carDownforces = new int[count];
			carBraking = new int[count];
			carGrips = new int[count];
			carTopSpeeds = new int[count];
			carAccelerations = new int[count];
			carHandling = new int[count];
			carSteering = new int[count];
			carStability = new int[count];
			carCornering = new int[count];
			carGearCounts = new byte[count];
			gearAccelerations = new int[count][];
			gearDownshiftSpeeds = new int[count][];
			gearTopSpeeds = new int[count][];
			
			is = resources.openStream(18);
			dis = new DataInputStream(is);
			byte count2 = dis.readByte();
			
			for (int i = 0; i < count2; i++)
			{
				carNameIds[i] = DataTables.carTextIds[dis.readByte()];
				// Prices are doubled on load. loadShopData doubles tuning costs in the same way.
				carPrices[i] = dis.readInt() * 2;
				carFlags[i] = dis.readByte();
				carModelIds[i] = DataTables.carModelIndices[dis.readByte()];
				carAltModelIds[i] = DataTables.carModelIndices[dis.readByte()];
				for (int j = 0; j < 4; j++)
				{
					carTunes[i][j] = dis.readInt();
				}
				carPowers[i] = dis.readInt();
				carTorques[i] = dis.readInt();
				carWeights[i] = dis.readInt();
				carDownforces[i] = dis.readInt();
				carBraking[i] = dis.readInt();
				carGrips[i] = dis.readInt();
				carTopSpeeds[i] = dis.readInt();
				carAccelerations[i] = dis.readInt();
				carHandling[i] = dis.readInt();
				carSteering[i] = dis.readInt();
				carStability[i] = dis.readInt();
				carCornering[i] = dis.readInt();
				carGearCounts[i] = dis.readByte();
				// The three per-gear arrays of a car share the length read into carGearCounts.
				gearAccelerations[i] = new int[carGearCounts[i]];
				gearDownshiftSpeeds[i] = new int[carGearCounts[i]];
				gearTopSpeeds[i] = new int[carGearCounts[i]];
				for (int j = 0; j < carGearCounts[i]; j++)
				{
					gearAccelerations[i][j] = dis.readInt();
					gearDownshiftSpeeds[i][j] = dis.readInt();
					gearTopSpeeds[i][j] = dis.readInt();
					
					// the stored value is replaced by a value derived from the previous gear's top speed
					if (j == 0)
					{
						gearDownshiftSpeeds[i][j] = 0;
					}
					else
					{
						// 54613/65536 is about 0.833. Example: a previous top speed of 6.0 gives a
						// downshift speed of about 5.0.
						gearDownshiftSpeeds[i][j] = FixedMath.mul(gearTopSpeeds[i][j - 1], 54613);
					}
				}
			}
		}
		catch (Exception ex)
		{
			System.out.println("Failed to load car data");
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			}
			catch (IOException ex)
			{}
		}
	}
	
    public void loadShopData()
    {
    	try
    	{
    		InputStream is = resources.openStream(19);
			DataInputStream dis = new DataInputStream(is);
			byte count = dis.readByte();
			dis.close();
			dis = null;
			is = null;
			System.gc();
			
			short[] titleIds = new short[count];
			short[] nameIds = new short[count];
			short[] iconIds = new short[count];
			short[][] levelNameIds = new short[count][];
			int[][] costs = new int[count][];
			int[][] factors = new int[count][];
			
			is = resources.openStream(19);
			dis = new DataInputStream(is);
			byte count2 = dis.readByte();
			
			for (int i = 0; i < count2; i++)
			{
				titleIds[i] = ButtonCodes.tuneTextIds[dis.readByte()];
				nameIds[i] = ButtonCodes.tuneTextIds[dis.readByte()];
				iconIds[i] = ButtonCodes.tuneIconLayerIds[dis.readByte()];
				// Each tune type has its own level count. computeStatRanges reads level index 3,
				// so the first three types need at least 4 levels.
				byte levels = dis.readByte();
				levelNameIds[i] = new short[levels];
				costs[i] = new int[levels];
				factors[i] = new int[levels];
				for (int j = 0; j < levels; j++)
				{
					levelNameIds[i][j] = ButtonCodes.tuneTextIds[dis.readByte()];
					costs[i][j] = dis.readInt() * 2;
					factors[i][j] = dis.readInt();
				}
			}
			dis.close();
			
			// The fields are assigned only after the whole resource is read, so a failed read
			// leaves them unchanged.
			tuneTitleIds = titleIds;
			tuneNameIds = nameIds;
			tuneIconIds = iconIds;
			tuneLevelNameIds = levelNameIds;
			tuneCosts = costs;
			tuneFactors = factors;
    	}
    	catch (Exception ex)
    	{
    		System.out.println("Failed to load tuner shop data");
    		ex.printStackTrace();
    	}
    }

    /** Computes the ranges used to scale the car values for display. */
    private void computeStatRanges()
    {
    	int count = getCarCount();
    	int maxTopSpeed = 0, maxAcceleration = 0, maxHandling = 0;
		minTopSpeed = Integer.MAX_VALUE;
		minAcceleration = Integer.MAX_VALUE;
		minHandling = Integer.MAX_VALUE;
    	for (int i = 0; i < count; ++i)
    	{
    		// Per car, this uses the last gear's top speed, the first gear's acceleration and
    		// carHandling, so carGearCounts must be at least 1.
    		maxTopSpeed = Math.max(maxTopSpeed, gearTopSpeeds[i][carGearCounts[i] - 1]);
	  		minTopSpeed = Math.min(minTopSpeed, gearTopSpeeds[i][carGearCounts[i] - 1]);
            maxAcceleration = Math.max(maxAcceleration, gearAccelerations[i][0]);
            minAcceleration = Math.min(minAcceleration, gearAccelerations[i][0]);
            maxHandling = Math.max(maxHandling, carHandling[i]);
            minHandling = Math.min(minHandling, carHandling[i]);
    	}
    	
    	// Maxima use the factor of the fourth tuning level. Minima use 58982/65536, about 0.9, of
    	// the lowest value.
    	maxTopSpeed = FixedMath.mul(maxTopSpeed, tuneFactors[0][3]);
    	maxAcceleration = FixedMath.mul(maxAcceleration, tuneFactors[1][3]);
    	maxHandling = FixedMath.mul(maxHandling, tuneFactors[2][3]);
    	minTopSpeed = FixedMath.mul(minTopSpeed, 58982);
        minAcceleration = FixedMath.mul(minAcceleration, 58982);
        minHandling = FixedMath.mul(minHandling, 58982);
    	// Each scale is 1 / (max - min) in 16.16, so the calc methods map a value onto 0..1 of its
    	// range. Equal max and min would divide by zero.
    	topSpeedScale = FixedMath.div(0x00010000, maxTopSpeed - minTopSpeed);
    	accelerationScale = FixedMath.div(0x00010000, maxAcceleration - minAcceleration);
    	handlingScale = FixedMath.div(0x00010000, maxHandling - minHandling);
    	nitroBase = -0x8000;
    	// The fourth range runs from -0.5 to 4.0, so its scale is 1/4.5.
    	nitroScale = FixedMath.div(0x00010000, 0x40000 - nitroBase);
    }
    
    /** Loads all resource locations whose flags match the given mask. */
    void acquireAssets( final int flags )
    {     	
    	ResourceLoader loader = getResources();
    	LevelRenderer renderer = getAnimations();
    	
    	for( int i = 0; resourceLocations[i << 1] != -1; i++ )
    	{
    		if(( resourceLocations[(i << 1) + 1] & flags ) != 0 )
    		{
    			// Retries every 16 ms, running the garbage collector each time, until the location
    			// loads. The call blocks until then.
    			while( !renderer.acquireImage( loader, resourceLocations[ i << 1 ] ) )
    			{
    				try
    				{
    					Thread.sleep( 16 );    	
    					System.gc(); 
    				}
    				catch( InterruptedException ex )
    				{    					
    				}
    			}
    		}
    	}
    	
    	System.gc();
    	try
		{
			Thread.sleep( 16 );    	
		}
    	catch( InterruptedException ex )
    	{    	
		}
    }
    
    /** Unloads all resource locations whose flags match the given mask. */
    void releaseAssets( final int flags )
    {     	
    	ResourceLoader loader = getResources();
    	LevelRenderer renderer = getAnimations();
    	
    	for( int i = 0; resourceLocations[i << 1] != -1; i++ )
    	{
    		if(( resourceLocations[(i << 1) + 1] & flags ) != 0 )
    		{
    			renderer.releaseImage( loader, resourceLocations[ i << 1 ] );
    		}
    	}
    	
    	System.gc();		
    	try
		{
			Thread.sleep( 16 );    	
		}
    	catch( InterruptedException ex )
    	{
		}
    }	

	public int getCarCount()
	{
		// The car count is the length of the car data arrays from loadCarData.
		return carNameIds.length;
	}
	
	public void loadCarDisplay()
	{
    	loadedFlag = false;
    	loadingFlag = true;
    	carRoot = getCarModel(getCarModelId(selectedCar));
		if (shadowRoot == null)
			shadowRoot = resources.loadGroup(9);
    	loadedFlag = true;
    	loadingFlag = false;
	}
	
	/**
	 * Whether the car preview is loaded yet.
	 * @return {@code true} if the car preview has been loaded, {@code false} otherwise
	 */
	public boolean isLoaded()
	{
		return loadedFlag;
	}

	/**
	 * Whether the car preview is currently being loaded.
	 * @return {@code true} if the track is being loaded, {@code false} otherwise
	 */
	public boolean isLoadingNow()
	{
		return loadingFlag;
	}

	public Node takeCarRoot()
	{
		// An M3G node can have only one parent. Detaching it lets the caller add it to another
		// group.
		if (carRoot.getParent() != null)
		{
			((Group)carRoot.getParent()).removeChild(carRoot);
		}
		
		return carRoot;
	}
	
	public Group takeShadowRoot()
	{
		if (shadowRoot.getParent() != null)
		{
			((Group)shadowRoot.getParent()).removeChild(shadowRoot);
		}
		
		return shadowRoot;	
	}
	
	public short getCarNameId(int index)
	{	
	 	return carNameIds[index];
	}	

	public int getCarPrice(int index)
	{
		return carPrices[index];	
	}
	
	/** Returns half of the car price plus the cost of its installed tunes. */
	public int getSellValue(int carIndex)
	{
		// Starts from the full price. For each of the 4 tune types it adds the cost of the installed
		// tune level, or nothing for level 0. The total is then halved.
		int costs = carPrices[carIndex];
		for (int j = 0; j < 4; j++)
		{
			int lowerTuneCost = 0;
			byte thisTuneLevel = tuneLevels[carIndex][j];
			for (int i = 0; i < tuneFactors[j].length; i++)
			{
				if (i + 1 == thisTuneLevel)
				{
					lowerTuneCost = tuneCosts[j][i];
					break;
				}
			}
			costs += lowerTuneCost;
		}
		// Integer arithmetic truncates. Example: 20000 sells for 10000, and 20001 also gives
		// 10000.
		return costs * 50 / 100;
	}
	
	public short getCarModelId(int index)
	{
		return carModelIds[index];
	}

	public short getSelectedCarAltModelId() 
	{
		return getCarAltModelId(selectedCar);
	}
	
	public short getCarAltModelId(int index) 
	{
		return carAltModelIds[index];
	}
	
	public short getSelectedCarCodeB() 
	{
		return getCarCodeB(selectedCar);
	}
	
	public short getCarCodeB(int index) 
	{
		return carCodesB[index];
	}
		
    /**
     * Returns the number of cars that have the given code.
     * @param carCode the code of the selected cars
     * @return the number of cars that have the given code
     */
    public int countCars(final short carCode)
    {
        int count = 0;
        
        for( int i = 0; i < carCodesB.length; i++ )
        {
            if(carCodesB[i] == carCode)
            {
                count ++;
            }
        }
        return count;
    }
    
    /**
     * Returns the index of the n-th car with the given code.
     * @param carCode the code of the selected cars
     * @param index the index of the car to select
     * @param excludeIndex the index of the car to be excluded, or -1
     * @return the car index, or -1
     */
    public int findCarIndex(final short carCode, final int index, final int excludeIndex)
    {
        int stored = 0;
    
        for( int i = 0; i < carCodesB.length; i++ )
        {
        	if(carCodesB[i] == carCode)
            {
                if( excludeIndex == -1 || excludeIndex != i )
                {
                    if( stored == index )
                    {
                        return i;
                    }
    
                    stored++;
                }
            }
        }
    
        return -1;
    }
    
	public int[] getSelectedTunes()
	{
		return getCarTunes(selectedCar);
	}

	public int[] getCarTunes(int index)
	{
		return carTunes[index];
	}
    
	public int getTopSpeed()
	{
		return carTopSpeeds[selectedCar];
	}  

	public int getAcceleration()
	{
		return carAccelerations[selectedCar];
	}  
	
	public int getBraking()
	{
		return carBraking[selectedCar];
	} 
	
	public int getGrip()
	{
		return carGrips[selectedCar];
	}
	
	public int getWeight()
	{
		return carWeights[selectedCar];
	}
	
	public int getDownforce()
	{
		return carDownforces[selectedCar];
	}
	
	public int getPower()
	{
		return carPowers[selectedCar];
	}
	
	public int getTorqueValue()
	{
		return carTorques[selectedCar];
	}
	
	public int getHandling()
	{
		return getHandlingAt(selectedCar);
	}

	public int getHandlingAt(int index)
	{
		return carHandling[index];
	}
	
	public int getSteering()
	{
		return getSteeringAt(selectedCar);
	}

	public int getSteeringAt(int index)
	{
		return carSteering[index];
	}
	
	public int getStability()
	{
		return getStabilityAt(selectedCar);
	}

	public int getStabilityAt(int index)
	{
		return carStability[index];
	}
	
	public int getCornering()
	{
		return getCorneringAt(selectedCar);
	}

	public int getCorneringAt(int index)
	{
		return carCornering[index];
	}
	
	public byte getGearCount()
	{
		return getGearCountAt(selectedCar);
	}

	public byte getGearCountAt(int index)
	{
		return carGearCounts[index];
	}
	
	public int getGearAcceleration(int index, byte gear)
	{
		return gearAccelerations[index][gear];
	}
	
    public int[] copyGearAccelerations()
	{
		return copyGearAccelerationsAt(selectedCar);
	}

	public int[] copyGearAccelerationsAt(int index)
	{
		final int[] trg = new int[gearAccelerations[index].length];

		System.arraycopy(gearAccelerations[index], 0, trg, 0, trg.length);

		return trg;
	}
	
	public int[] copyGearDownshiftSpeeds()
	{
		return copyGearDownshiftSpeedsAt(selectedCar);
	}

	public int[] copyGearDownshiftSpeedsAt(int index)
	{
		final int[] trg = new int[gearDownshiftSpeeds[index].length];

		System.arraycopy(gearDownshiftSpeeds[index], 0, trg, 0, trg.length);

		return trg;
	}
	
	public int[] copyGearTopSpeeds()
	{
		return copyGearTopSpeedsAt(selectedCar);
	}

	public int[] copyGearTopSpeedsAt(int index)
	{
		final int[] trg = new int[gearTopSpeeds[index].length];

		System.arraycopy(gearTopSpeeds[index], 0, trg, 0, trg.length);

		return trg;
	}
	
	public int getGearTopSpeed(int index, byte gear)
	{
		return gearTopSpeeds[index][gear];
	}

    /** Selects a car with the given index. */
	public void setSelectedCar(int car)
	{
		selectedCar = car;
	}
	
	/** Returns the index for the currently selected car. */
	public int getSelectedCar()
	{
		return selectedCar;
	}
	
	/**
	 * Gets the effect model with the given index.
	 * @param index the index of the model to return
	 * @return the model with the given index
	 */
	public Group getEffectModel(int index)
	{
		// The two extra entries at the end are independent duplicates of models 11 and 15, so they
		// can sit in a scene next to the originals. The loaded list needs at least 16 entries.
		if (effectModels == null)
		{
			final Object3D[] models = getResources().loadWorldChildren(10);
			effectModels = new Object3D[models.length + 2];
			System.arraycopy(models, 0, effectModels, 0, models.length);
			
			// two additional copies of existing models
			effectModels[effectModels.length - 2] = effectModels[11].duplicate();
			effectModels[effectModels.length - 1] = effectModels[15].duplicate();
		}

		if (index <= effectModels.length)
			return (Group)effectModels[index];
		else
			return null;
	}
	
	/**
	 * Returns the car model with the given index.
	 * @param index the index of the car model
	 * @return the car model, or {@code null}
	 */
	public Group getCarModel(int index)
	{
		if (carModels == null)
		{
			// Loaded on first use and kept. Indices past the end give null.
			carModels = getResources().loadWorldChildren(8);
		}
		
		if (index < carModels.length)
		{
			return (Group)carModels[index];
		}
		else
		{
			return null;	
		}
	}
	
	/**
	 * Returns the sky dome with the given index.
	 * @param index the index of the sky dome
	 * @return the sky dome
	 */
	public Group getSkyDome(int index)
	{
		if (skyDomes == null)
		{
			skyDomes = getResources().loadWorldChildren(2);
		}
		
		return (Group)skyDomes[index];
	}
	
	/**
	 * Returns a part model; the high byte of the index selects the group, the low byte the child.
	 * @param index the packed group and child index
	 * @return the part model
	 */
	public Node getPartNode(int index)
	{
		final int cacheSlots = 2;
		
		if (partSlotKeys == null)
		{
			partSlotKeys = new int[cacheSlots];
			partNodes = new Object3D[cacheSlots][];

			for (int i = 0; i < partSlotKeys.length; ++i)
			{
				partSlotKeys[i] = -1;
			}
		}

		// The high byte picks the group through PART_GROUP_IDS and the low byte picks the child.
		// Example: 0x0203 is table entry 2, child 3.
		final short key = Codes.PART_GROUP_IDS[(index & 0xFF00) >> 8];
		final int childIndex = index & 0x00FF;
		
		// check if a slot contains the group
		int slotIndex = -1;
		
		for (int i = 0; i < partSlotKeys.length; ++i)
		{
			if (partSlotKeys[i] == key)
			{
				slotIndex = i;
				break;
			}
		}

		// if no slot was found, get new slot id
		if (slotIndex == -1)
		{
			// The two slots are replaced in turn, regardless of which was used last.
			slotIndex = partSlotNext;
			partSlotNext = (partSlotNext + 1) % partSlotKeys.length;
		}
		
		if (partSlotKeys[slotIndex] == -1 || partSlotKeys[slotIndex] != key)
		{
			// The old reference is dropped before loading, so its memory can be reclaimed during
			// the load.
			partNodes[slotIndex] = null;
			
			// (re)load group
			partNodes[slotIndex] = getResources().loadWorldChildren(key);			
			partSlotKeys[slotIndex] = key;
		}
		
		return (Node)partNodes[slotIndex][childIndex];
	}
	
	public Image2D getImageSlot(int id)
	{		
		// One slot only, so each different id reloads the image.
		final int cacheSlots = 1;
		
		if (imageSlotKeys == null)
		{
			imageSlotKeys = new int[cacheSlots];
			imageSlots = new Image2D[cacheSlots];

			for (int i = 0; i < imageSlotKeys.length; ++i)
			{
				imageSlotKeys[i] = -1;
			}
		}
		
		// check if a slot contains the image
		int slotIndex = -1;
		
		for (int i = 0; i < imageSlotKeys.length; ++i)
		{
			if (imageSlotKeys[i] == id)
			{
				slotIndex = i;
				break;
			}
		}
		
		// if no slot was found, get new slot id
		if (slotIndex == -1)
		{
			slotIndex = imageSlotNext;
			imageSlotNext = (imageSlotNext + 1) % imageSlotKeys.length;
		}
		
		if (imageSlotKeys[slotIndex] == -1 || imageSlotKeys[slotIndex] != id)
		{
			imageSlots[slotIndex] = null;
			
			// (re)load image
			imageSlots[slotIndex] = getResources().loadImage2D(id);
			imageSlotKeys[slotIndex] = id;
		}
		
		return imageSlots[slotIndex];
	}

	private void loadEventHubData()
    {
    	try 
    	{
    		InputStream is = resources.openStream(21);
    		DataInputStream dis = new DataInputStream(is);    		
    		// A signed count byte, read twice in the same way as in loadTrackData.
    		eventCount = dis.readByte();
    		dis.close();
            dis = null;
            is = null;
    		System.gc();
    		
    		eventNameIds = new short[eventCount];
    		eventSpriteIds = new short[eventCount];
    		eventTitleIds = new short[eventCount];
    		eventSizes = new byte[eventCount];
    		eventRecordSlots = new byte[eventCount][];
    		eventTrackNameIds = new short[eventCount][];
    		eventTracks = new byte[eventCount][];
    		eventBonuses = new short[eventCount][];
    		
    		is = resources.openStream(21);
    		dis = new DataInputStream(is);    		
    		dis.readByte();
    
	        for( int i = 0; i < eventCount; i++ )
	        {
	        	eventNameIds[i] = KeyCodes.nameTextIds[dis.readByte()];
	        	eventSpriteIds[i] = KeyCodes.eventLayerIds[dis.readByte()];
	        	eventTitleIds[i] = KeyCodes.eventLayerIds[dis.readByte()];
	        	byte count2 = dis.readByte();
	        	eventSizes[i] = count2;
	        	eventRecordSlots[i] = new byte[count2];
	        	eventTrackNameIds[i] = new short[count2];
	        	eventTracks[i] = new byte[count2];
	        	eventBonuses[i] = new short[count2];
	        	for( int j = 0; j < count2; j++ )
	        	{
	        		eventRecordSlots[i][j] = dis.readByte();
	        		eventTrackNameIds[i][j] = KeyCodes.nameTextIds[dis.readByte()];
	        		eventTracks[i][j] = (byte)KeyCodes.trackIndices[dis.readByte()];
	        		eventBonuses[i][j] = dis.readShort();
	        	}   
	        }
    	}
    	catch (Exception ex)
    	{
    		System.out.println("Failed to load event hub data");
    		ex.printStackTrace();
    	}
    }
    
    /** Returns event count. */
    public byte getEventCount()
    {
    	return eventCount;
    } 
    
    public short getEventNameId(byte index)
    {
    	return eventNameIds[index];
    }
      
    public short getEventSpriteId(byte index)
    {
    	return eventSpriteIds[index];
    }
      
    public short getEventTitleId(byte index)
    {
    	return eventTitleIds[index];
    }
      
    public final byte getEventSize(byte base)
  	{
  		return eventSizes[base];
  	}
      
    public final byte getEventRecordSlot(byte base, byte index)
  	{
  		return eventRecordSlots[base][index];
  	}
      
    public final short getEventTrackNameId(byte base, byte index)
  	{
  		return eventTrackNameIds[base][index];
  	}
      
    public final byte getEventTrack(byte base, byte index)
  	{
  		return eventTracks[base][index];
  	}
      
    public final short getEventBonus(byte base, byte index)
  	{
  		return eventBonuses[base][index];
  	}
      
    /** Sets the car values at the start of the race, applying the tunes when recording. */
    public void setRaceState(boolean recorded, byte base, byte index)
    {
    	recording = recorded;
    	raceHandling = getHandling();
		raceSteering = getSteering();     
		raceStability = getStability();    
		raceCornering = getCornering();   
    	// The arrays are copies, so the tuning factors below leave the stored car data unchanged.
    	raceGearAccelerations = copyGearAccelerations(); 
		raceDownshiftSpeeds = copyGearDownshiftSpeeds();
    	raceGearTopSpeeds = copyGearTopSpeeds();
		raceNitroFactor = 0x00010000;
    	
    	// Tuning applies only to recorded races, and handling is capped at 1.0.
    	if (recorded)
    	{
    		raceHandling = FixedMath.mul(raceHandling, getTuneFactor(2));  
    		if (raceHandling > 0x00010000)
    		{
    			raceHandling = 0x00010000;
    		}
    		
    		int factorA = getTuneFactor(1);
    		int factorB = getTuneFactor(0);

    		byte gearCount = getGearCount(); 
    		for (int i = 0; i < gearCount; i++)
    		{
    			raceGearAccelerations[i] = FixedMath.mul(raceGearAccelerations[i], factorA);
    			raceGearTopSpeeds[i] = FixedMath.mul(raceGearTopSpeeds[i], factorB);
    		}
    		
    		raceNitroFactor = FixedMath.mul(raceNitroFactor, getTuneFactor(3));
    		
    		// Kept only for recorded races; setFinishTimes and onRaceFinished read these values.
    		this.raceEvent = base;
	    	this.raceEventTrack = index;
	    	
			for (int i = 0; i < completed.length; i++)
		    {
				for (int j = 0; j < completed[i].length; j++)
				{
					System.out.print(completed[i][j] + ", ");
				}
				System.out.println();
			}	
    	}
    }
    
    public int getRaceHandling()
    {
    	return raceHandling;
    }
    
    public int getRaceSteering()
    {
    	return raceSteering;
    }
    
    public int getRaceStability()
    {
    	return raceStability;
    }
    
    public int getRaceCornering()
    {
    	return raceCornering;
    }
	
    public int[] getRaceGearAccelerations()
    {
    	return raceGearAccelerations;
    }
            
    public int[] getRaceDownshiftSpeeds()
    {
		return raceDownshiftSpeeds;
    }

    public int[] getRaceGearTopSpeeds()
    {
		return raceGearTopSpeeds;
    }
    
    /** Returns the factor of the installed tune of the given type for the selected car. */
    public int getTuneFactor(int index)
    {    	
    	// Level 0 means no tune and gives 1.0. Level n uses the factor at index n - 1.
    	byte level = tuneLevels[selectedCar][index];
    	if (level > 0)
    	{
    		return tuneFactors[index][level - 1];
    	}
    	
    	return 0x00010000;
    }
    
    public int calcTopSpeedBar(int carIndex, int value)
    {
    	int full = getGearTopSpeed(carIndex, (byte)(getGearCountAt(carIndex) - 1));
    	if (value > 0)
    	{
    		full = FixedMath.mul(full, tuneFactors[0][value - 1]);
    	}
    	return FixedMath.mul(full - minTopSpeed, topSpeedScale);
    }
    
    public int calcAccelerationBar(int carIndex, int value)
    {
    	int full = getGearAcceleration(carIndex, (byte)0);
    	if (value > 0)
    	{
    		full = FixedMath.mul(full, tuneFactors[1][value - 1]);
    	}
    	return FixedMath.mul(full - minAcceleration, accelerationScale);
    }
    
    public int calcHandlingBar(int carIndex, int value)
    {
    	int full = getHandlingAt(carIndex);
    	if (value > 0)
    	{
    		full = FixedMath.mul(full, tuneFactors[2][value - 1]);
    	}
    	return FixedMath.mul(full - minHandling, handlingScale);
    }
    
    public int calcNitroBar(int carIndex, int value)
    {
    	int full = 0;
    	if (value > 0)
    	{
    		full += value << 16;
    	}
    	// The tune level plus 0.5, over 4.5. Example: level 0 gives about 0.11 and level 4 gives
    	// 1.0.
    	return FixedMath.mul(full + -nitroBase, nitroScale);
    }
    
    public int calcStatBar(int carIndex, int tune, int value)
    {
    	switch(tune)
    	{
    	case 0: return calcTopSpeedBar(carIndex, value);
    	case 1: return calcAccelerationBar(carIndex, value);
    	case 2: return calcHandlingBar(carIndex, value);
    	default: return calcNitroBar(carIndex, value);
    	}
    }
    
    /** Updates the statistics and completion state after a race. */
    public void onRaceFinished(int result)
    {
    	raceResult = result; 
        // Result 0 is first place.
        placedFirst = result < 1;
    	resultPending = false;
    	
    	if (recording)
    	{
    		carUses[getSelectedCar()]++;
    		// On a tie the current most used car is kept.
    		if (carUses[getSelectedCar()] > carUses[mostUsedCar])
    			mostUsedCar = (byte)getSelectedCar();
    		
    		// Every recorded race increments one of these two counters, chosen by opponentCount.
    		if (getOpponentCount() == 1) duelRacesRun++;
    		else racesRun++;
    		
    		// With opponentCount 1 only result 0 counts; otherwise results up to 2 count.
    		if (result != 0 && (result >= 3 || getOpponentCount() == 1))
    		{
    			levelUnlocked = false;
    		}
    		else
    		{
    			if (getOpponentCount() == 1)
    	    	{ 
    	    		duelTopFinishes++;
    	    		
    	    		if (result == 0)
    	    		{
    	    			duelWins++;
    	    		}
    	    	}
    	    	else
    	    	{
    	    		topThreeFinishes++;
    	    		
    	    		if (result == 0)
    	    		{
    	    			raceWins++;
    	    		}
    	    	}
    			
    			// A level is marked only once. levelUnlocked becomes true only when this race
    			// completes the last open level of its base event.
    			if (!isCompleted(raceEvent, raceEventTrack))
    			{
    				markCompleted(raceEvent, raceEventTrack);
    				boolean finished = true;
    				for (int i = 0; i < completed[raceEvent].length; i++)
    				{
    					finished = finished && completed[raceEvent][i];
    				}
    				if (finished)
    				{
    					// lastCompleted is 1-based, and highestCompleted only grows.
    					lastCompleted = (byte)(raceEvent + 1);
    					if (lastCompleted > highestCompleted)
    						highestCompleted = lastCompleted;
    				}
    				levelUnlocked = finished;
    			}
    			else
    			{
    				levelUnlocked = false;
    			}
    		}
    	}
    	else 
    	{
    		levelUnlocked = false;
    	}
    }
    
    public boolean isRecording()
    {
    	return recording;
    }
    
    public byte getRaceEvent()
    {
    	return raceEvent;
    }
}
