package cyvomex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game canvas on its own thread; the gamestart flag keeps that to one launch.
 */
public class CyvoMex extends MIDlet {
	
	private BirdsCanvas canvas;
	
	public boolean gamestart;

	public void startApp() {
		try
		{
		// startApp runs again on every resume, so this guard stops a second canvas and thread from
		// being made.
		if (!gamestart) {
			canvas = new BirdsCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
			gamestart = true;
		}
		}
		catch(Exception e) {}
	}

	public void pauseApp() {
		// Only state 3 is changed, to 6; every other state is left as it is when paused.
		if(MatrixUtil.gameState == 3) MatrixUtil.gameState = 6;
	}
 
	public void destroyApp(boolean unconditional) {}
}
