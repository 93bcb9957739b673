/*
 * Base class for what GameCanvas shows: subclasses supply drawFrame and may override the key and
 * switch hooks, which the canvas calls inside its paint with graphics set for that frame. Setting
 * flags bit 0 makes the canvas save the screen into pixels when this layer is hidden, and
 * frameDelay is the timer period in milliseconds used by activate.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public abstract class GameLayer {
	protected int frameDelay;
	protected Graphics graphics;
	protected DirectGraphics directGraphics;
	protected int state = 0;
	protected int counter = 0;
	public short[] pixels;
	public int flags;

	public void configure(int flags, int frameDelay) {
		this.frameDelay = frameDelay;
		this.flags = flags;
	}

	public GameLayer() {
		this.configure(0, 45);
	}

	public GameLayer(int flags, int frameDelay) {
		this.configure(flags, frameDelay);
	}

	public void activate() {
		GameCanvas.instance.setLayer(this, frameDelay);
	}

	/**
	 * Restarts the canvas timer at once, even if another layer is being shown.
	 */
	public final void setFrameDelay(int frameDelay) {
		this.frameDelay = frameDelay;
		GameCanvas.instance.startTimer(frameDelay);
	}

	protected void onKey(int code, int action) {
	}

	protected void onKeyUp(int code, int action) {
	}

	protected void beforePaint() {
	}

	protected abstract void drawFrame();

	protected void onHide() {
	}

	protected void afterDraw() {
	}

	protected void beforeDraw() {
	}
}
