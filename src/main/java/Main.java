/*
 * MIDlet entry point: the constructor stores the singleton and the display and builds GameCanvas,
 * whose constructor already starts the game thread; startApp only shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    public static Main instance;
    public static Display display;
    public static GameCanvas gameCanvas;

        public Main(){
            instance = this;
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas();
        }
        
	public void startApp()
	{
                display.setCurrent(gameCanvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean forced)
	{

                Display.getDisplay(this).setCurrent(null);
	}

          public final void exitGame()
          {
              // Clears the display before telling the platform the MIDlet is done.
              destroyApp(false);
              notifyDestroyed();
          }
}
