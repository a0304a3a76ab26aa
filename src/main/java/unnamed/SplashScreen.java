/*
 * Shows two logo images in turn, each centred on white for about a second, then asks the MIDlet to
 * switch to screen 0. attachPainter loads both images and starts the first timer. handleKey acts
 * as the tick, repainting or advancing state 1 to 2 to 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Screen;
import app.game.Screen2;

public final class SplashScreen implements Screen {
	private Screen2 display;
	private Graphics graphics;
	private int width, height;
	private byte state = 0;
	private long startTime;
	private Image currentImage = null, logo1 = null, logo2 = null;
	public final void show() {
		this.currentImage = null;
		this.logo1 = null;
		this.logo2 = null;
	}
	public final void hide() {
	}
	public final void attachPainter(Screen2 display) {
		this.display = display;
		this.graphics = display.getGraphics();
		this.width = Screen2.screenWidth;
		this.height = Screen2.screenHeight;
		try {
			// If either image fails to load, the error is printed and the screen stays white,
			// because paint2 skips a null image.
			this.logo1 = Image.createImage("/logo1.png");
			this.logo2 = Image.createImage("/logo2.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.state = 1;
		this.currentImage = this.logo1;
		this.paint2(this.graphics);
		long displayTimeTemp = GameCanvas.currentTime();
		this.startTime = displayTimeTemp;
	}
	public final void paint2(Graphics paintBuffer) {
		paintBuffer.setColor(0xFFFFFF);
		paintBuffer.fillRect(0, 0, this.width, this.height);
		if (this.currentImage != null)paintBuffer.drawImage(this.currentImage, this.width / 2, this.height / 2, 3);
	}
	/**
	 * Each call compares the current time with startTime. While under 1000 ms it repaints and
	 * flushes; after that, state 1 moves to logo2 with a fresh start time, and state 2 moves to
	 * state 3.
	 */
	public final void handleKey(int key) {
		long displayTimeTemp;
		switch (this.state) {
		case (1):
			displayTimeTemp = GameCanvas.currentTime();
			if ((displayTimeTemp - this.startTime) < (1000)) {
				this.paint2(this.graphics);
				display.flushGraphics();
			} else {
				displayTimeTemp = GameCanvas.currentTime();
				this.startTime = displayTimeTemp;
				this.currentImage = this.logo2;
				this.state = 2;
			}
			break;
		case (2):
			displayTimeTemp = GameCanvas.currentTime();
			if ((displayTimeTemp - this.startTime) < (1000)) {
				this.paint2(this.graphics);
				display.flushGraphics();
			} else {
				this.state = 3;
			}
			break;
		case (3):
			((GameMIDlet) display.getMidlet()).switchScreen((byte) 0);
		default:
		}
	}
	public final void reset() {
	}
	public final void update() {
	}
}
