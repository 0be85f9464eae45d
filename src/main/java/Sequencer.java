/*
 * Plays a frame animation whose frame counts and durations come from a LevelRenderer. play selects
 * a track and starts position, and update adds tick time and steps one frame forward or back once
 * the current frame's duration is exceeded. render draws the current frame. Non-looping playback
 * stops on the end frame by clearing active.
 */
import javax.microedition.lcdui.Graphics;

public final class Sequencer
{
    private LevelRenderer renderer;

    private int trackIndex;
    private int frameIndex;
    private int elapsed;
    private boolean hasSequence;
    private boolean active;
    private boolean looping;
    private boolean reverse;

    public Sequencer(LevelRenderer r)
    {
        // -1 means no track chosen; render draws nothing then.
        trackIndex = -1;
        frameIndex = 0;
        elapsed = 0;
        hasSequence = false;
        active = false;
        looping = false;
        reverse = false;
        renderer = r;
    }

    public final void update(int tickMs)
    {
       
        if(!active && renderer != null)
            return;

        elapsed += tickMs;
        // At most one frame step per update, and the step happens only when elapsed is strictly
        // greater. For example, with duration 100, elapsed 90 and tick 30, elapsed reaches 120,
        // the frame advances and 20 carries over.
        if(elapsed > renderer.getFrameDuration(trackIndex, frameIndex))
        {
            if(reverse)
                stepBackward();
            else
                stepForward();
        }
  
    }

    public final void stepForward()
    {
        // Subtracts the duration of the frame being left, before the index changes.
        elapsed -= renderer.getFrameDuration(trackIndex, frameIndex);
        if(elapsed < 0)
            elapsed = 0;

        frameIndex++;
        if(frameIndex >= renderer.getFrameCount(trackIndex))
            if(looping)
                frameIndex = 0;
            else
            {
                frameIndex = renderer.getFrameCount(trackIndex) - 1;
                active = false; // stop sequencer at last frame
            }

    }

    public final void stepBackward()
    {
       elapsed -= renderer.getFrameDuration(trackIndex, frameIndex);
        if(elapsed < 0)
            elapsed = 0;

        frameIndex--;
        if(frameIndex < 0)
            if(looping)
                frameIndex = renderer.getFrameCount(trackIndex) - 1;
            else
            {
                frameIndex = 0;
                active = false;             // stop sequencer at first frame
            }
    }

	/**
	 * plays an animation
	 * @param trackIndex	index of the animation
	 * @param reset		force restart animation (even if its the one thats running)
	 * @param loop		loop the animation
	 */
	public void play(int trackIndex, boolean reset, boolean loop)
	{
		// Restarting the same track without reset keeps its current frame and only pulls an
		// out-of-range index back; setReverse must be called before play for a restart to begin on
		// the last frame.
		if(reset || this.trackIndex != trackIndex) {
			this.trackIndex = trackIndex;
			if(reverse) {
				frameIndex = renderer.getFrameCount(this.trackIndex) - 1;
			} else {
				frameIndex = 0;
			}
			elapsed = 0;
		} else {
			if(frameIndex >= renderer.getFrameCount(this.trackIndex)) {
				frameIndex = 0;
			} else if(frameIndex < 0){
				frameIndex = renderer.getFrameCount(this.trackIndex) - 1;
			}
		}
		hasSequence = true;
		active = true;
		looping = loop;
	}

    public final void render(Graphics g, int x, int y, boolean alpha)
    {
        if(renderer == null) return;

        if(trackIndex >= 0)
            renderer.drawLayer(g, trackIndex, frameIndex, x, y);
    }

    public void setReverse(boolean rev) {
        reverse = rev;
    }
    public final int getTrackIndex() { return trackIndex; }

    public final int getFrameIndex() { return frameIndex; }

    public final boolean isActive() { return active; }

    public void setActive(boolean act) {
        active = act;
    } 
}
