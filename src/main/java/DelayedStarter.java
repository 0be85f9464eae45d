/**
 * Pauses the current screen again about 100 ms later, on this thread.
 */
class DelayedStarter
	extends Thread
{
	private final RacingCanvas view;
	
	DelayedStarter( RacingCanvas canvas )
	{
		view = canvas;
	}
	
	public void run()
	{
		try
		{
			// An interrupt only cuts the wait short.
			sleep( 100L );
		} catch( InterruptedException localInterruptedException )
		{
		}
		
		view.getScreen().onPause();
	}
}
