import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// 游戏主类 - 手机启动的MIDlet，创建并显示GameCanvas
public final class GameMid extends MIDlet {
	public Display display;
	private GameCanvas canvas;

	protected final void startApp() {
		// A startApp after pauseApp finds the canvas and its loop already there and creates nothing new.
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
			canvas.start();
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
