/*
 * Empty abstract base type for a full-screen drawing surface.
 */
import javax.microedition.lcdui.Canvas;

public abstract class TheEngine extends Canvas{
	
}
