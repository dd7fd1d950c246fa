/*
 * Runs the game as a MIDlet on one worker thread. The constructor builds the canvas, loads
 * resources and creates GameLogic. The first startApp starts run(), which loops: it calls
 * updateFrame, which updates GameLogic under the gameCanvas lock and flushes the canvas, and then
 * it waits on sleepLock. Pausing sets pauseTimestamp, which makes the loop wait with no timeout.
 * Resuming and shutdown wake it through the notified flag and sleepLock.
 */
package vallevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameLogic;
import unnamed.ResourceManager;
import unnamed.SoundManager;
import unnamed.SpriteRenderer;

public final class Framework extends MIDlet implements Runnable {

	public static boolean running = true;
	public static Framework instance;
	public static Display display;
	public static GameCanvas gameCanvas;
	private static boolean ready;
	public static GameLogic screenManager;
	private static boolean looping = true;
	private static volatile boolean notified;
	private static boolean destroying;

	private static void signalWake() {
		// notified is set before notify, so a loop that checks it before waiting skips the wait
		// instead of missing the wake.
		if (notified || destroying) {
			return;
		}
		notified = true;
		synchronized (sleepLock) {
			sleepLock.notify();
		}
	}

	public static void exit() {
		shutdown();
	} /* end of method exit */

	public Framework() {
		instance = this;
		display = Display.getDisplay(this);
		ready = false;
		gameCanvas = new GameCanvas();
		gameCanvas.framework = this;
		state = 0;
		ResourceManager.load(this);
		screenManager = new GameLogic();
	} /* end of method Framework() */

	public static void paint(SpriteRenderer renderer) {
		if (ready) {
			screenManager.draw(renderer);
		}
	} /* end of method paint */

	public final void startApp() throws MIDletStateChangeException {
		// state: 0 = not started, 1 = paused, 2 = running, 3 = exiting
		if (0 == state) {
			startGame();
		} else if (1 == state) {
			state = 2;
			if (screenManager != null) {
				screenManager.resume();
			}
			// Moves the time base forward by the length of the pause, so elapsedTime continues
			// from where it stopped. For example, a 5000 ms pause adds 5000.
			accumulatedTime += (int)(System.currentTimeMillis() - pauseTimestamp);
			// run treats a zero pauseTimestamp as not paused, so clearing it makes the loop call
			// updateFrame again.
			pauseTimestamp = 0L;
			notified = false;
			signalWake();
		}
	} /* end of method startApp */

	private final void startGame() {
		state = 2;
		accumulatedTime = System.currentTimeMillis();
		display.setCurrent(gameCanvas);
		new Thread(this).start();
	} /* end of method startGame */

	public final void pauseGame(boolean isOnPause) {
		try {
			synchronized (gameCanvas) {
				// Pausing only takes effect when GameLogic.debugMode is true and the game is
				// running. Otherwise state stays 2.
				boolean canPause = GameLogic.debugMode;
				if (canPause && 2 == state) {
					notified = false;
					SoundManager.silence();
					if (screenManager != null) {
						screenManager.pause();
					}
					pauseTimestamp = System.currentTimeMillis();
					state = 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} /* end of method pauseGame */

	public final void pauseApp() {
		if (state == 3) {
			return;
		}
		pauseGame(true);
	} /* end of method pauseApp */

	private static void shutdown() {
		SoundManager.stopAll();
		synchronized (gameCanvas) {
			// Checking for state 3 under the canvas lock makes a repeated call skip releasing
			// sound again.
			if (3 != state) {
				destroying = true;
				looping = false;
				running = false;
				SoundManager.releaseAll();
				state = 3;
			}
		}
		// Wakes a paused loop, which then ends and calls notifyDestroyed.
		synchronized (sleepLock) {
			notified = true;
			sleepLock.notify();
		}
	} /* end of method shutdown */

	public final void destroyApp(boolean isUnconditional) throws MIDletStateChangeException {
		shutdown();
	} /* end of method destroyApp */

	public final void run() {
		SoundManager.prefetchDefault();
		screenManager.initialize();
		ready = true;
		try {
			while (running) {
				int sleepTime;
				if (0L == pauseTimestamp) {
					sleepTime = updateFrame(elapsedTime());
				} else {
					sleepTime = Integer.MAX_VALUE;
				}
				if (!looping) {
					break;
				}
				// When a wake is pending or the sleep is negative, the loop yields and runs
				// another frame without waiting.
				if (notified || sleepTime <= -1) {
					Thread.yield();
					continue;
				}
				// In Java, wait(0) waits with no timeout. A zero sleep is therefore raised to 1
				// ms, while MAX_VALUE maps to 0.
				if (0 == sleepTime) {
					sleepTime = 1;
				} else if (Integer.MAX_VALUE == sleepTime) {
					// wait until woken up
					sleepTime = 0;
				}
				synchronized (sleepLock) {
					// A wake that came after the check above is not lost.
					if (!notified) {
						sleepLock.wait(sleepTime);
					}
				}
			}
			try {
				this.notifyDestroyed();
			} catch (Exception exc) {
			}
		} catch (InterruptedException interrupted) {
		} catch (Throwable t) {
		}
	} /* end of method run */

	/**
	 * Subtracts the time the update and flush took from the requested sleep. For example, a
	 * request of 40 ms after a 15 ms frame leaves 25 ms, and a 50 ms frame clamps it to 0.
	 */
	private final int updateFrame(int frameTime) {
		// Clearing the flag first means that wakes raised during this frame are seen by the wait
		// check in run.
		notified = false;
		int sleepTime;
		synchronized (gameCanvas) {
			sleepTime = screenManager.update(frameTime);
		}
		if (!destroying) {
			gameCanvas.flush();
		}
		if (Integer.MAX_VALUE != sleepTime) {
			sleepTime -= elapsedTime() - frameTime;
			if (sleepTime < 0) {
				sleepTime = 0;
			}
			notified = sleepTime <= -1;
		}
		return sleepTime;
	} /* end of method updateFrame */

	private int elapsedTime() {
		// Milliseconds since start, not counting paused time, because startApp shifts
		// accumulatedTime.
		lastElapsed = (int)(System.currentTimeMillis() - accumulatedTime);
		return lastElapsed;
	} /* end of method elapsedTime */

	private long accumulatedTime = -1L;
	private long pauseTimestamp = 0L;
	private int lastElapsed;
	public static int state;
	private static final Object sleepLock = new Object();
	public static int visibilityFlags = 13;

}
