/*
 * Drives a full-screen canvas that shows either one GameLayer or one Screen, repainting the layer
 * on a fixed-rate timer. The timer tick asks for a repaint only when the last frame has finished:
 * renderState is 1 when a frame is requested, 2 while paint runs and 3 when it is done, and a tick
 * that finds 2 is dropped. Key presses and releases are each held as one pending event and passed
 * to the layer inside paint, so all layer callbacks run under the canvas lock. A layer or screen
 * change sets switching, and the next paint hides the old layer before it draws the new one.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Screen;

public class GameCanvas extends FullCanvas {
	/**
	 * Set by the constructor and cleared by release; the timer tasks and waitForFrame lock on it.
	 */
	public static GameCanvas instance;
	private Timer timer;
	private TimerTask repaintTask;
	/**
	 * Only the first press is kept until paint delivers it; further presses are dropped while one
	 * is pending.
	 */
	private boolean keyPending;
	private boolean releasePending;
	private int pendingKey;
	private int pendingReleaseKey;
	/**
	 * Starts at 3 so that paint draws nothing until a timer tick or waitForFrame sets it to 1.
	 */
	public static int renderState = 3;
	private int period;
	private boolean timerActive = false;
	private Display display;
	private GameLayer layer;
	private Screen screen;
	private GameLayer previousLayer;
	/**
	 * Set by setScreen and setLayer and cleared by renderCurrent once the change has been drawn.
	 */
	private boolean switching = false;
	/**
	 * True only after setScreen, so the next paint fills the canvas with white.
	 */
	private boolean clearBackground = false;
	private DirectGraphics directGraphics;
	/**
	 * Records whether the last timer tick found a frame still being painted.
	 */
	private boolean frameSkipped = false;
	public static boolean exiting = false;

	public GameCanvas(Display display) {
		instance = this;
		this.display = display;
	}

	/**
	 * Unbinds the layer's graphics and stops the timer; instance is null afterwards.
	 */
	public void release() {
		if (layer != null) {
			layer.graphics = null;
			layer.directGraphics = null;
		}

		if (timerActive) {
			timer.cancel();
			repaintTask.cancel();
			timerActive = false;
			timer = null;
			repaintTask = null;
		}

		instance = null;
	}

	/**
	 * The current layer becomes previousLayer, so its onHide runs on the next paint of this
	 * canvas.
	 */
	public synchronized void setScreen(Screen screen) {
		if (timerActive) {
			timer.cancel();
			repaintTask.cancel();
			timerActive = false;
			timer = null;
			repaintTask = null;
		}

		previousLayer = layer;
		layer = null;
		clearBackground = true;
		switching = true;

		if (this.screen != null) {
			this.screen.setCommandListener(null);
		}

		this.screen = screen;
		this.display.setCurrent(screen);
	}

	/**
	 * Does nothing if the layer is already current; otherwise the pending key events are discarded
	 * and the timer restarts with the new period.
	 */
	public synchronized void setLayer(GameLayer layer, int period) {
		if (this.layer != layer) {
			if (timerActive) {
				timer.cancel();
				repaintTask.cancel();
				timerActive = false;
				timer = null;
				repaintTask = null;
			}

			previousLayer = this.layer;
			this.layer = layer;
			clearBackground = false;
			releasePending = false;
			keyPending = false;
			switching = true;

			// The canvas is put on the display when the new layer is null or something else is
			// showing, and any screen is released.
			if (this.layer == null || display.getCurrent() == null || !display.getCurrent().equals(this)) {
				if (screen != null) {
					screen.setCommandListener(null);
					screen = null;
				}
				display.setCurrent(this);
			}

			this.period = period;

			// With a period of zero or less no timer runs, and frames come only from waitForFrame.
			if (period > 0) {
				timer = new Timer();
				// The first delay and the interval are both the period, so with 45 the first tick
				// comes 45 ms after the switch and then every 45 ms.
				timer.scheduleAtFixedRate(repaintTask = new TimerTask() {
							public void run() {
								synchronized (instance) {
									if (App.initialized && timerActive) {
										if (layer == null || exiting) {
											return;
										}

										if (frameSkipped = renderState == 2) {
											return;
										}

										renderState = 1;
										repaint();
									}
								}
							}
						}
						, this.period, this.period);

				timerActive = true;
			}

		}
	}

	/**
	 * Restarts the timer with a new period but keeps the current layer; a tick does the same
	 * checks as in setLayer.
	 */
	public void startTimer(int period) {
		if (timerActive) {
			timer.cancel();
			repaintTask.cancel();
			timerActive = false;
			timer = null;
			repaintTask = null;
		}

		this.period = period;

		if (period > 0) {
			timer = new Timer();
			timer.scheduleAtFixedRate(repaintTask = new TimerTask() {
						public void run() {
							synchronized (instance) {
								if (App.initialized && timerActive) {
									if (layer == null || exiting) {
										return;
									}

									if (frameSkipped = renderState == 2) {
										return;
									}

									renderState = 1;
									repaint();
								}
							}
						}
					}
					, this.period, this.period);

			timerActive = true;
		}
	}

	/**
	 * Order per frame: beforePaint, the pending press, any pending switch, drawFrame, the pending
	 * release, and a second check for a switch. Setting renderState to 3 and notifying wakes
	 * waitForFrame; any Throwable ends the app.
	 */
	protected synchronized void paint(Graphics g) {
		try {
			if (renderState == 1 && !exiting) {
				renderState = 2;
				directGraphics = DirectUtils.getDirectGraphics(g);
				App.resetClip(g);
				if (layer != null) {
					layer.directGraphics = directGraphics;
					layer.graphics = g;
					layer.beforePaint();

					if (!switching && keyPending) {
						layer.onKey(pendingKey, this.mapKeyToGameAction(pendingKey));
						// onKey may switch or clear the layer through setLayer, so the field is
						// checked again and the graphics bound again.
						if (layer != null) {
							layer.graphics = g;
							layer.directGraphics = directGraphics;
						}
					}
				}

				renderCurrent(g);
				if (layer != null) {
					layer.drawFrame();

					if (!switching && releasePending) {
						layer.onKeyUp(pendingReleaseKey, this.mapKeyToGameAction(pendingReleaseKey));
						releasePending = false;
					}
				}

				// Draws a switch that onKey or drawFrame asked for during this same paint.
				renderCurrent(g);
				keyPending = false;
				renderState = 3;
				this.notify();
			}
		} catch (Throwable e){
			App.exitApp();
		}
	}

	/**
	 * Acts only while switching: hides the outgoing layer, clears to white after a screen, then
	 * shows the incoming layer.
	 */
	private void renderCurrent(Graphics g) {
		if (switching) {
			if (previousLayer != null) {
				// The outgoing layer keeps a snapshot of the screen when flag bit 0 is set
				if ((previousLayer.flags & 1) != 0) {
					// 176 by 208 pixels gives 36608 entries, one short per pixel of the full
					// canvas area.
					previousLayer.pixels = new short[36608];
					directGraphics.getPixels(previousLayer.pixels, 0, 176, 0, 0, 176, 208, 444);
				}

				previousLayer.onHide();
				previousLayer = null;
			}

			if (clearBackground) {
				g.setColor(16777215);
				g.fillRect(0, 0, 176, 208);
			}

			if (layer != null) {
				layer.graphics = g;
				layer.directGraphics = directGraphics;
				layer.beforeDraw();

				// A snapshot kept from an earlier hide is drawn once and then dropped.
				if (layer.pixels != null) {
					directGraphics.drawPixels(layer.pixels, false, 0, 176, 0, 0, 176, 208, 0, 444);
					layer.pixels = null;
				}

				layer.afterDraw();
			}

			// Input queued before the switch is not passed on to the new layer.
			releasePending = false;
			keyPending = false;
			switching = false;
		}
	}

	/**
	 * Pound stops the timer and quits; zero toggles sound once the app is initialized; other keys
	 * are queued for paint.
	 */
	protected void keyPressed(int code) {
		if (!exiting) {
			if (code == KEY_POUND) {
				exiting = true;

				if (timerActive) {
					timer.cancel();
					repaintTask.cancel();
					timerActive = false;
					timer = null;
					repaintTask = null;
				}

				App.quitGame();
			} else {
				if (code == KEY_NUM0 && App.initialized) {
					// If either music or effects is on, both go off; if both are off, both go on.
					// With noSfx set, effects then go off again, e.g. both off gives music on and
					// effects off.
					App.musicOn = App.sfxOn = !(App.musicOn | App.sfxOn);
					App.sfxOn &= !App.noSfx;
					App.stopSound();
				} else {
					if (!keyPending) {
						pendingKey = code;
						keyPending = true;
					}

				}
			}
		}
	}

	/**
	 * Releases are queued even while exiting; only the first one is kept until paint delivers it.
	 */
	protected void keyReleased(int code) {
		if (!releasePending) {
			pendingReleaseKey = code;
			releasePending = true;
		}
	}

	/**
	 * Asks for a frame and waits up to 1000 ms; wait gives up the lock so paint can run, and
	 * paint's notify ends the wait early.
	 */
	public static void waitForFrame() {
		synchronized (instance) {
			renderState = 1;
			instance.repaint();
			try {
				instance.wait(1000L);
			} catch (InterruptedException ignored) {
			}
		}
	}

	/**
	 * Starts from the platform's game action and then overrides it: 5 and the left soft key fire,
	 * 2, 4, 6 and 8 move, and the other listed keys give 0.
	 */
	private int mapKeyToGameAction(int code) {
		int action = getGameAction(code);
		switch (code) {
			case KEY_SOFT1:
			case KEY_NUM5:
				action = FIRE;
				break;
			case KEY_POUND:
			case KEY_STAR:
			case KEY_NUM0:
			case KEY_NUM1:
			case KEY_NUM3:
			case KEY_NUM7:
			case KEY_NUM9:
				action = 0;
				break;
			case KEY_NUM2:
				action = UP;
				break;
			case KEY_NUM4:
				action = LEFT;
				break;
			case KEY_NUM6:
				action = RIGHT;
				break;
			case KEY_NUM8:
				action = DOWN;
				break;
			default:
				break;
		}
		return action;
	}
}
