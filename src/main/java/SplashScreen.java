/*
 * Shows a splash canvas while a background thread loads resources. The thread displays image "/1",
 * loads the image bundle "0", switches to image "/2", reads the high scores, then creates the
 * GameCanvas and shows the pending screen. Any error during these steps leads to the low-memory
 * screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {

	public Image splashImage;

	public Display display;

	public final void paint(Graphics gc) {
		try {
			// Drawing is limited to a 120 by 160 region at the top left.
			gc.setClip(0, 0, 120, 160);
			gc.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception exc) {
		}
	}

	public final void run() {
		try {
			splashImage = Image.createImage("/1");

			display.setCurrent(this);

			repaint();

			System.gc();

			// Try to allow some time for the first image to be drawn.
			Thread.sleep(1000);

			new ImageCache();
			ImageCache.loadResource(FB.app, "0");

			splashImage = Image.createImage("/2");

			repaint();

			Thread.sleep(500);

			System.gc();

			new HighScores();
			HighScores.loadScores();

			FB.game = new GameCanvas();
			FB.showPendingScreen();
		} catch (Throwable exc) {
			FB.showLowMemoryError();
		}
	}

	public final void showSplash(Display display) {
		System.gc();

		this.display = display;

		new Thread(this).start();
	}
}
