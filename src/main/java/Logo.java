/*
 * Shows three splash images one after another on a full-screen white canvas, each for about two
 * seconds. The constructor starts a background thread that increments tick, repaints and waits for
 * the paint, then sleeps. paint chooses the image from tick, and running turns false once tick
 * passes 3.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Logo  extends Canvas implements Runnable {

	Thread thread;
	boolean running;
	int tick;
	Image imgLogoMonternent;
	Image imgLogoBBox;
	Image imglogoSP;
	public Logo()
	{
		this.setFullScreenMode(true);
		// If an image fails to load, its field stays null and paint shows plain white for that
		// step.
		try {
			imgLogoMonternent = Image.createImage("/logo/logo0.png");
			imgLogoBBox =Image.createImage("/logo/logo1.png");
			imglogoSP =Image.createImage("/logo/logo2.png");
		}
		catch(Exception ex){
		}
		tick = 0;
		running = true;
		thread = new Thread(this);
		thread.start();
		System.out.println(this.getWidth() + "   " + this.getHeight());
	}
	public void close()
	{
		imgLogoMonternent = null;
		imgLogoBBox = null;
		imglogoSP = null;
		System.gc();
	}
	public void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		
		if (tick == 1)
		{
			if (imgLogoMonternent != null)
				g.drawImage(imgLogoMonternent, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (tick == 2)
		{
			if (imgLogoBBox != null)
				g.drawImage(imgLogoBBox, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (tick == 3)
		{
			if (imglogoSP != null)
				g.drawImage(imglogoSP, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}		
	}
	
	public void run() {
		while (running)
		{
			// tick rises before the checks, so the fourth pass ends the loop without painting or
			// sleeping.
			tick++;			
			try
			{
				
				if (tick == 1)
				{
					repaint();
					serviceRepaints();
					Thread.sleep(2000);
				}
				else if (tick == 2)
				{
					repaint();
					serviceRepaints();
					Thread.sleep(2000);
				}
				else if (tick == 3)
				{					
					repaint();
					serviceRepaints();
					Thread.sleep(2000);
				}
				else if (tick > 3)
					running = false;
			}
			catch(Exception ex){}
		}
	}

}
