import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

	public static TheCanvas canvas;
	Logo logo  = null;
	public  TheMidlet() {
		// Built before the splash so lifecycle calls can reach canvas.
		canvas = new TheCanvas(this, Display.getDisplay(this));
		logo = new Logo();
		Display.getDisplay(this).setCurrent(logo);		
	}

	public void destroyApp(boolean unconditional) 
	{
		this.canvas.stop();
	}
	
	 void exitRequested() {
		 TheCanvas.sound_stopMusic();
		 destroyApp(false);
		 notifyDestroyed();
	}

	public void pauseApp() 
	{
		this.canvas.pause();
	}

	public void startApp() {	
		if (logo != null)
		{			
			// wait until the splash sequence has finished
			while (logo.running)
			{
				logo.repaint();
				logo.serviceRepaints();
				// a pause lets the host finish the paint before the next repaint is queued
				TheCanvas.utils_sleep(10);
			}
			logo.close();
			logo = null;
		}		
		if (logo == null)
		{
			this.canvas.start();
		}
	}

}
