/*
 * Runs the game as a MIDlet. The first startApp builds one cGame canvas, shows it full screen and
 * runs it on a new thread. destroyApp clears the display before it reports destruction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// ============================================================
// Main Idhun MIDlet entry point
// ============================================================

public class Idhun extends MIDlet implements CommandListener {

	private cGame game = null;

	public void destroyApp ( boolean unconditional ){
		try {
			Display.getDisplay(this).setCurrent(null);
			notifyDestroyed();
		} catch(Exception e) {
		}
	}
		
	public void commandAction(Command c, Displayable d){
	}

	protected void pauseApp(){
		notifyPaused();
	}

	protected void startApp(){
		if(game == null){
			game = new cGame( this );
			game.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(game);
			try {
				Thread t = new Thread(game);
				t.start();
			} catch (java.lang.Error e){
				destroyApp(false);
				notifyDestroyed();
			}
		} else {
			// A later start reuses the existing canvas and starts no thread; it only flags that
			// the screen must be repainted.
			cGame.redrawPending = true;
			Display.getDisplay(this).setCurrent(game);
		}
	}				

}
