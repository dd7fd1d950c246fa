package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

import vallevel.Framework;

/**
 * Base screen that queues key events in a ring buffer and replays them once per update.
 */
public abstract class Screen
{
	public static boolean paused;
	private boolean wasHeld = false;

	/**
	 * One slot always stays empty so a full queue differs from an empty one. At most 63 events
	 * wait, and extra events are dropped.
	 */
	private static final int EVENT_QUEUE_SIZE = 64;

	private int[] keyCodes;
	private long[] keyMasks;
	private long heldKeys = 0;
	private long pressedKeys = 0;
	private int repeatInterval = Integer.MAX_VALUE;
	private int maxKeysPerUpdate = 1;

	private int[] eventKeys = new int[EVENT_QUEUE_SIZE];
	private byte[] eventTypes = new byte[EVENT_QUEUE_SIZE];
	private long[] eventTimes = new long[EVENT_QUEUE_SIZE];

	private int head = 0;
	private int tail = 0;

	private boolean resetRequested = false;

	public void onShow()
	{
	}

	/**
	 * Called by pause().
	 */
	public void onPause()
	{
	}

	/**
	 * Marks the app paused when this screen reports pause, then calls onPause. Exceptions are
	 * swallowed.
	 */
	public final void pause()
	{
		try
		{
			// If this screen is paused...
			if(handlesPause(null))
			{
				// Block it
				wasHeld = false;
				paused = true;
			}
			onPause();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Called by resume() and when resuming from hold.
	 */
	public void onResume()
	{
	}
	/**
	 * Unpauses the application
	 */
	private void resumeFromHold()
	{
		// Resumes only if resume saw the paused state.
		if(wasHeld)
		{
			paused = false;
			requestReset();
			onResume();
		}
	}

	public final void resume()
	{
		// If the application is paused...
		if(handlesPause(null))

			// Pause it
			wasHeld = true;
		else
		{
			requestReset();
			onResume();
		}
	}

	public int step(int time) {
		return Integer.MAX_VALUE;
	}

	public final long getKeyMask(int key)
	{
		// No key table means no key has a mask. Duplicate codes combine their masks.
		if (keyCodes == null) {
			return 0;
		}
		long mask = 0;
		for (int n = 0; n < keyCodes.length; n++) {
			if (key == keyCodes[n]) {
				mask |= keyMasks[n];
			}
		}
		return mask;
	}

	public final void reset()
	{
		head = 0;
		tail = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	public final void requestReset()
	{
		resetRequested = true;
	}

	private static int nextIndex(int index) {
		// Wraps the index, so 63 becomes 0.
		return (index + 1) % EVENT_QUEUE_SIZE;
	}

	private void processEvent(boolean active)
	{
		// Get the oldest queued key event
		int keyCode = eventKeys[head];
		byte keyAction = eventTypes[head];

		// Get the key mask for this key
		long mask = this.getKeyMask(keyCode);

		// Event type 1 is a press and 2 is a release. Inactive (expired) events update the masks
		// without calling the handlers.
		switch (keyAction)
		{
			case 1:

				// Note this in the queue
				this.pressedKeys |= mask;

				if (active)
				{
					this.heldKeys |= mask;
                                        this.onKeyPressed(keyCode);
				}
				break;
			case 2:
				// Note this in the queue
				this.pressedKeys &= ~mask;

				if (active)
				{
					onKeyReleased(keyCode);
                                }
                                else this.heldKeys &= ~mask;
                }

		head = nextIndex(head);
	}

	private void expireEvents()
	{
		// MAX_VALUE turns expiry off. Otherwise events older than repeatInterval ms are applied
		// silently.
		if(this.repeatInterval != Integer.MAX_VALUE)
		{
			while ((head != tail) && ((eventTimes[head] + repeatInterval) <= System.currentTimeMillis()))
			{
				processEvent(false);
			}
		}
	}

	private void recordEvent(int key, byte eventType)
	{
		long currentTime = System.currentTimeMillis();
		// Expiry runs first so stale events free their slots before the queue-full check.
		expireEvents();

		int nextTail;
		if((nextTail = nextIndex(tail)) != head)
		{
			eventKeys[tail] = key;
			eventTypes[tail] = eventType;
			eventTimes[tail] = currentTime;
			tail = nextTail;
		}
	}

	private void flushEvents()
	{
		if(resetRequested)
		{
			// A requested reset discards every queued event instead of replaying it.
			reset();
			resetRequested = false;
		}
		else
		{
			expireEvents();
			int processed = 0;
			// Handles at most maxKeysPerUpdate events per call. The rest wait for later updates.
			while ((head != tail) && (processed++ < this.maxKeysPerUpdate))
			{
				processEvent(true);
			}
			// Held bits last for one update only.
			this.heldKeys = 0;
		}
	}

	public final int update(int time)
	{
		if(paused)
		{
			// While paused, the queue is left untouched and 100 is returned.
			return 100;
		}
		else
		{
			flushEvents();
			return step(time);
		}
	}

	public final void draw(SpriteRenderer renderer)
	{
		// If this application is paused...
		if(paused)
		{
			// If the paused screen has been painted...
			if(handlesPause(renderer))
			{
				return;
			}

			// Paint itself instead
			paint(renderer);
		}
		else
		{
			paint(renderer);
		}
	}

	public abstract void paint(SpriteRenderer g);

	/**
	 * Whether this screen handles the paused state itself. While paused, a true result
	 * skips the normal paint.
	 * @return True to keep this screen paused, false to keep operating.
	 */
	public boolean handlesPause(SpriteRenderer g)
	{
		return false;
	}

	/**
	 * Called when a key is released while this screen is paused.
	 *
	 * @param keyCode the key code of the key that triggered the resume
	 * @return true if the application should be resumed, false to stay paused
	 */
	public boolean resumesOn(int keyCode)
	{
		// By default, resume the app when any key is pressed
		return true;
	}

	public void onKeyPressed(int key)
	{
	}

	public final void pressKey(int key)
	{
		// A key is recorded unless this screen reports pause and the static pause flag is set.
		if(!handlesPause(null) || !paused)
		{
			recordEvent(key, (byte) 1);
		}
	}

	/**
	 * Called when a queued key release is processed.
	 *
	 * @param key the key code of the key
	 */
	public void onKeyReleased(int key)
	{
	}

	public final void releaseKey(int key)
	{
		if(!handlesPause(null) || !paused)
		{
			recordEvent(key, (byte) 2);
		}
		else if(resumesOn(key))
		{
			resumeFromHold();
		}
	}

	public static void quit()
	{
		Framework.exit();
	}

	public static String getProperty(String key)
	{
		String value = null;
		try
		{
			// The application property comes first, then the system property. Any exception yields
			// null.
			if(null == (value = Framework.instance.getAppProperty(key)))
			{
				value = System.getProperty(key);
			}
		}
		catch(Exception ex)
		{
			value = null;
		}
		return value;
	}

	public static final boolean openUrl(String url) throws ConnectionNotFoundException
	{
		return Framework.instance.platformRequest(url);
	}

	public void copyResource(byte[] buffer, int offset, int length, int resource)
	{
		byte[] data = ResourceManager.readBytes(resource);
		// Copies at most length bytes, fewer if the resource is shorter. The buffer must have room
		// from offset.
		System.arraycopy(data, 0, buffer, offset, Math.min(data.length, length));
	}
}
