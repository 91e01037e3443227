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
		// Only gameplay is changed, to its pause board; every other state stays as it is.
		if(MatrixUtil.gameState == BirdsCanvas.GAMEPLAY_SCREEN) MatrixUtil.gameState = BirdsCanvas.PAUSE_GAMEPLAY_SCREEN;
	}
 
	public void destroyApp(boolean unconditional) {}
}
