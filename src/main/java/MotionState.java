/**
 * Mutable holder with per-instance three-element position, velocity and target arrays, plus timing
 * and lap integers.
 */
public class MotionState
{
    public int[] position;
    public int[] velocity;
    public int[] target;
    public int startTime;
    public int duration;
    public int lapsDone;

    public MotionState()
    {
        this.position = new int[3];
        this.velocity = new int[3];
        this.target = new int[3];
    }
}
