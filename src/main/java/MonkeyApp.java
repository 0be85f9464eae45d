/*
 * Runs the game as a MIDlet: the constructor builds the canvas singleton and a payment helper, and
 * the platform lifecycle calls drive them. startApp shows the canvas full screen and, on its first
 * call only, opens the main menu and starts the game thread; later calls resume a stopped game.
 * pauseApp and destroyApp forward to the canvas, and purchaseGame opens a payment flow over it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class MonkeyApp extends MIDlet
{
	private boolean started;
	private RacingCanvas gameView;
	private Display   display;
	Activator         orderDialog;
	MonkeyApp         instance;
	
	public static boolean trialFlag = false;
	public static boolean duelMode = false;
	public static boolean debugFlag = false;

	public MonkeyApp()
	{
		started = false;

		display = Display.getDisplay( this );
		
		// Creates the canvas for this MIDlet; startApp shows it.
		RacingCanvas.create( this );
		
		orderDialog = ( new Activator( 1 ) );
			
		instance = this;
	}

	public void openChannelPage()
	{
		try
		{
			// A failure to open the page is only printed.
			platformRequest( 
					"http://go.i139.cn/gcomm1/portal/spchannel.do?url=" +
					"http://gamepie.i139.cn/wap/s.do?j=3channel"
					);
		} catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void startApp()
	{
		gameView = RacingCanvas.getInstance();

		gameView.setFullScreenMode( true );
		
		display.setCurrent( gameView );
		
		gameView.setFullScreenMode( true );

		// startApp runs again after every pause, so the started flag keeps the menu and thread
		// from being set up twice.
		if ( started == false )
		{
			gameView.startMainMenu();

			started = true;

			gameView.startThread();
		}

		if ( gameView.isStopped() )
		{
			gameView.resumeGame();
		}
	}

	public void purchaseGame()
	{
		String description = "Acme最经典赛车游戏，极品飞车街头狂飙-保时捷、奔驰众多知名跑车和赛道让你百玩不厌。12元正式版激活！一次激活永久使用。";

		String orderUrl = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202" +
		"&cpId=" + "YOUR_CP_ID" +
		"&cpServiceId=" + "YOUR_CP_SERVICE_ID" +
		"&channelId=" + "1000";

		orderDialog.startPayment(

				display,
				gameView,
				-6,
				-7,
				description,
				new GameEventHandler( this ),
				orderUrl,
				false,
				gameView.getWidth(),
				gameView.getHeight(), -1, -2
		);
	}

	public void pauseApp()
	{
		if( gameView != null )
		{
			gameView.pauseGame();
		}
	}

	public void destroyApp( boolean unconditional )
	{
		if( gameView != null )
		{
			System.out.println( "a" );

			gameView.shutdown();

			System.out.println( "b" );
		}

		// notifyDestroyed is reached even when no canvas was obtained.
		notifyDestroyed();
	}
}
