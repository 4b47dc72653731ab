import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private boolean started = false;

	protected void startApp() {
		// A later call resumes: the canvas is shown again and the running loop goes on
		if (started) {
			Display.getDisplay(this).setCurrent(Global.display);
			return;
		}
		started = true;
		Global.midlet = this;
		Global.display = new Global();
		Global.game = new GameCanvas();
		Global.game.handleCommand(1);
		Display.getDisplay(this).setCurrent(Global.display);
		new Thread(Global.display).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Global.setExiting(true);
		Global.stopAll();
	}
}
