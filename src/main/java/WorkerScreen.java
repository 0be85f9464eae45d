import javax.microedition.lcdui.Graphics;

/**
 * Screen whose runTask executes on its own thread; isFinished turns true once runTask returns.
 */
abstract class WorkerScreen
	implements Runnable
{
	private volatile boolean finished;
	private volatile Thread worker;
	protected int progress;
	
	public byte stateCode;

	public WorkerScreen()
	{
		finished = false;
		worker = null;
		progress = 0;
		stateCode = -1;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	/**
	 * Resets finished and progress before starting, so a second call starts another run.
	 */
	public final void startWorker()
	{
		finished = false;
		progress = 0;
		worker = new Thread( this );
		worker.start();
	}

	protected abstract void runTask();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onDispose();

	public abstract void paintScreen( Graphics g );

	public abstract void onTick( int delta );

	/**
	 * run is synchronized on this, so overlapping workers execute one at a time, and only the
	 * latest one sets finished. If runTask throws, finished stays false.
	 */
	public synchronized void run()
	{
		runTask();

		if (Thread.currentThread() == worker)
		{
			finished = true;
		}
	}
	
	public abstract void onInput( int keys, int action );
}
