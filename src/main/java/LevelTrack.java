// values are 16.16 fixed point
public class LevelTrack
{
    public int id;
    public int[] offsets = new int[3];
    public int[] deltas  = new int[3];
    public int[] limits  = new int[3];
    public int stage;
    public int phase;

    public int bias  = 0;
    /**
     * 65536 is 1.0 in the 16.16 format used throughout.
     */
    public int scale = 65536;
    public int weight= 65536;

    /**
     * Raised by regenerate, lowered by drain and by the overflow bleed in updateHolding; drain
     * never takes it below 0.
     */
    public int level;
    public int gainRate;
    public int speed;
    public int accel;
    public int finishTime;
    /**
     * Index of the active level entry; gainRate, lowerBound and upperBound are read from the
     * arrays at this index.
     */
    private byte currentIndex;
    public  byte levelCount = 1;
    public int[] gainRates;
    public int[] lowerLevels;
    public int[] thresholds;
    public boolean autoAdvance;
    public  boolean holding;
    public boolean draining;
    public boolean decaying;
    public  int lastIndex = -1;
    public  int lastStep = -1;

    public  boolean locked;
    public int offsetX = 0;
    public int multiplier = 65536;
    /**
     * Scales the bounds and gain each time setCurrentIndex runs; the array setters do not apply
     * it.
     */
    public int limitFactor = 65536;
    public boolean enabled = true;
    public int shift = 0;
    public byte mode;
    public boolean visible = true;
    public int pendingCount;

    private boolean active;
    /**
     * Remaining active time, starting at 3.0; reset to this on each deactivation, so the next
     * activation gets the full window.
     */
    private int timeLeft = 196608;

    /**
     * Length of the gain ramp after a level change, about 0.6; elapsed counts toward it and
     * setCurrentIndex resets it.
     */
    private int rampLength = 39322;
    private int elapsed;
    private int lowerBound;
    private int upperBound;
    /**
     * Reciprocal of the top threshold, so getScaledLevel reports the level as a fraction of it.
     */
    private int normalizer;
    private int holdTime;
    private byte targetIndex;

    public int targetScale = 65536;
    public int currentScale = 65536;

    public int tag;
    public int drainRate  = 196608;
    public int recoverRate= 157286;

    public LevelTrack()
    {
    }

    /**
     * The timer runs first, so an expired active window ends before regenerate would apply the
     * tripled gain. updateHolding then sees the level after gain and drain. Returns true when the
     * level index moved.
     */
    public boolean update(int timePassed)
    {
        tickTimer(timePassed);
        regenerate(timePassed);
        drain(timePassed);
        return updateHolding(timePassed);
    }

    public int getScaledLevel()
    {
        // Example: a top threshold of 10.0 makes normalizer 0.1, so a level of 5.0 reads 0.5.
        return FixedMath.mul(level, normalizer);
    }

    public int scaleValue(int v)
    {
        return FixedMath.mul(v, normalizer);
    }

    private void regenerate(int timePassed)
    {
        int gain = 0;
        int cap = 0;

        // While active, gain is 3 × gainRate up to about 1.4 × upperBound. While holding, gain
        // is gainRate up to upperBound. Otherwise there is no gain.
        if(active){ gain = FixedMath.mul(gainRate, 196608);
                    cap = FixedMath.mul(upperBound, 91750);
        }
        else if(holding){ gain = gainRate; cap = getUpperBound(); }

        // Gain per call is rate times timePassed, clamped to cap; a level already at or above cap
        // gains nothing and is not pulled down here.
        if(gain > 0 && level < cap)
        {
            // ramp up after a level change
            if(currentIndex > 0 && elapsed < rampLength)
                gain = FixedMath.mul(gain, FixedMath.ratio(0, rampLength, elapsed));

            level += FixedMath.mul(gain, timePassed);

            if(level > cap){ level = cap; }
        }
    }

    private void drain(int timePassed){
        // draining takes precedence over decaying, and both floor the level at 0.
        if(draining){ level -= FixedMath.mul(drainRate, timePassed);

            if(level < 0){ level = 0; }
        }
        else if(decaying){ level -= FixedMath.mul(recoverRate, timePassed);
            if(level < 0){level = 0; }
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        // Activation is refused when no time is left, and a false request also resets the timer.
        if(active == true && timeLeft > 0){ activate(); }
        else{ deactivate(); }
    }

    public int getTimeLeft()
    {
        return timeLeft;
    }

    private void tickTimer(int timePassed)
    {
        if(active)
        {
            timeLeft -= timePassed;

            if(timeLeft <= 0)
            {
                timeLeft = 196608;
                deactivate();
            }
        }
    }

    private void activate(){ active = true; }

    private void deactivate()
    {
        timeLeft  = 196608;
        active = false;
    }

    public int getThreshold(int index)
    {
        return thresholds[index];
    }
    
    public int getUpperBound()
    {
    	return upperBound;
    }

    public int getCurrentThreshold()
    {
        // Reads the top entry at levelCount-1 rather than the current index, so levelCount must be
        // set before setThresholds.
        return thresholds[levelCount-1];
    }

    public int getCurrentScaledThreshold()
    {
        return FixedMath.mul(getCurrentThreshold(), 91750);
    }

    public void setLevelCount(byte value)
    {
        levelCount  = value;
        // The target defaults to the top level.
        targetIndex = levelCount;
                      --targetIndex;
    }

    public byte getLevelCount()
    {
        return levelCount;
    }

    public void setGainRates(int[] values)
    {
        // Copies the values, so later changes to the caller's array have no effect; the entry for
        // the current index is taken without limitFactor.
        gainRates = new int[values.length];

        for(int i = 0; i < gainRates.length; ++i)
        {
            gainRates[i] = values[i];
        }

        gainRate = gainRates[currentIndex];
    }

    public void setLowerLevels(int[] values)
    {
        lowerLevels = new int[values.length];

        for(int i = 0; i < lowerLevels.length; ++i)
        {
            lowerLevels[i] = values[i];
        }

        lowerBound = lowerLevels[currentIndex];
    }

    public void setThresholds(int[] values)
    {
        thresholds = new int[values.length];

        for(int i = 0; i < thresholds.length; ++i)
        {
            thresholds[i] = values[i];
        }

        upperBound = thresholds[currentIndex];
        // normalizer depends on levelCount, so setLevelCount must come first.
        normalizer = FixedMath.div(65536, getCurrentThreshold());
    }

    private boolean updateHolding(int ms)
    {
        boolean changed = false;

        // Moves up a level when the level reaches upperBound and the target index is higher; with
        // pendingCount non-zero, the move waits until holdTime builds up to 16384 (0.25). It drops
        // a level when below lowerBound. Otherwise elapsed grows, which drives the gain ramp.
        if(autoAdvance && level >= upperBound && currentIndex < targetIndex)
        {
            if(pendingCount != 0 && holdTime < 16384)
            {
                if(pendingCount != 0)
                {
                    holdTime += ms;
                }
            }
            else
            {
                raiseLevel();

                holdTime = 0;
                changed = true;
            }
        }
        else if(autoAdvance && level < lowerBound &&
                currentIndex > 0)
        {
            lowerLevel();

            if(pendingCount != 0)
            {
                holdTime = 0;
            }

            changed = true;
        }
        else if(pendingCount != 0 && holdTime != 0)
        {
            holdTime = 0;
        }
        else
        {
            elapsed += ms;
        }

        // A level above upperBound while inactive bleeds at 3.0 per unit of time.
        if(level > upperBound && !active)
        {
            level -= FixedMath.mul(196608, ms);
        }

        return changed;
    }

    public void raiseLevel()
    {
        if(currentIndex < levelCount-1)
        {
            currentIndex++;
            setCurrentIndex(currentIndex);
        }
    }

    public void lowerLevel()
    {
        if(currentIndex > 0)
        {
            currentIndex--;
            setCurrentIndex(currentIndex);
        }
    }

    public void setCurrentIndex(byte value)
    {
        currentIndex = value;
        lowerBound = FixedMath.mul(lowerLevels[currentIndex], limitFactor);
        upperBound = FixedMath.mul(thresholds[currentIndex], limitFactor);
        gainRate   = FixedMath.mul(gainRates[currentIndex], limitFactor);
        // Resetting elapsed makes regenerate ramp the gain up again from the new level.
        elapsed	   = 0;
    }

    public byte getCurrentIndex()
    {
        return currentIndex;
    }

    public void setTopIndex()
    {
        setTargetIndex((byte)(levelCount-1));
    }

    public void setTargetIndex(byte value)
    {
        targetIndex = value;

        // Lowering the target below the current index moves the current index down at once;
        // raising it lets updateHolding climb later.
        if(targetIndex < currentIndex)
            setCurrentIndex(targetIndex);
    }

    public byte getTargetIndex()
    {
        return targetIndex;
    }

    public boolean isAtTop()
    {
        return targetIndex == levelCount-1;
    }

    public int getTag(){
        return tag;
    }

    public void setTag(int tagNo){
        tag = tagNo;
    }

    public void approachScale(int timePassed)
    {
        // Moves currentScale toward targetScale at 655 (about 0.01) per unit of timePassed and
        // clamps, so it never overshoots. Example: 1.0 toward 1.5 with timePassed 10.0 rises by
        // about 0.1.
        int rate = 655;
        if(currentScale < targetScale){
            currentScale += FixedMath.mul(rate, timePassed);
            if(currentScale > targetScale)
                currentScale   = targetScale;
        }
        else if(currentScale > targetScale){
            currentScale -= FixedMath.mul(rate, timePassed);
            if(currentScale < targetScale)
                currentScale   = targetScale;
        }
    }
}
