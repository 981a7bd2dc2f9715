import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Custom root canvas.
 * Used to filter keys and to perform specific action based on which state (with or without the wait state) the screen is in.
 */
public class PicUpCanvas extends GameCanvas implements Runnable
{
	// Main class
	private PicUp picUp;
	// Time in ms 
	private int waitTime;
	// Flags
	private int flags;
	/**
	 * Zero at start, so the first frame never sleeps.
	 */
	private long lastFrameTime;
	// Key last pressed on this canvas: only its release is acted on
	private int pressedKey;

	public PicUpCanvas(PicUp newPicUp, int timeout, int newFlags)
	{
		// False keeps key events flowing to keyPressed, keyRepeated and keyReleased.
		super(false);

		// Handed to PicUp before any thread starts, since tick and repaint draw through it.
		newPicUp.graphicsContext = getGraphics();

		picUp = newPicUp;
		waitTime = timeout;
		flags = newFlags;

		// Go fullscreen
		if (newPicUp.screenState == 6 || newPicUp.screenState == 7 || newPicUp.screenState == 8)
		{
			setFullScreenMode(true);
		}

		// Flag 0x1000 selects the mode where the thread is started later
		if ((newFlags & 0x1000) == 0)
		{
			// Start thread
			new Thread(this).start();
		}
	}

    public void startThread()
    {
		new Thread(this).start();
    }

    public void paint(Graphics g)
	{
		super.paint(g);
	}

	protected void keyPressed(int key)
	{
		pressedKey = key;
		if ((flags & 0x1000) != 0)
		{
			picUp.onKeyPressed(key);
		}
	}

	protected void keyRepeated(int key)
	{
		if ((flags & 0x1000) != 0)
		{
			picUp.onKeyPressed(key);
		}
	}

    protected void keyReleased(int key)
	{
		// A release whose press did not happen on this canvas is ignored.
		if (key != pressedKey)
		{
			return;
		}
		if ((flags & 0x1000) != 0)
		{
			picUp.onKeyReleased(key);
		}
		else
		{
			// Replaces all flags, so run skips or ends its wait and sends 4 | 0x400.
			flags = 4;
	        synchronized (this)
	        {
	            notifyAll();
	        }
       }
	}

	public void run()
	{
		if ((flags & 0x1000) != 0)
		{
			// Runs until redrawPending is cleared, then the thread ends.
			while (picUp.redrawPending)
			{
				// Tick the picup code
				if (picUp.repaintPending)
				{
					picUp.tick();
					picUp.repaint(picUp.graphicsContext);
                    flushGraphics();
				}
				// Caps the loop at one pass per 100 ms: a 30 ms frame sleeps 70 ms.
				long elapsed = System.currentTimeMillis() - lastFrameTime;
				if (elapsed < 100)
				{
					try
					{
						Thread.sleep(100 - elapsed);
					}
					catch (Exception e)
					{
					}
				}
				lastFrameTime = System.currentTimeMillis();
			}
		}
		else
		{
			synchronized (this)
			{
				try
				{
					if (picUp.repaintPending && picUp.redrawPending)
					{
						picUp.tick();
						picUp.repaint(picUp.graphicsContext);
                        flushGraphics();
					}
					// a key released before this point has set the flags already
					if (flags != 4) wait(waitTime);
				}
				catch (Exception e)
				{
				}
			}
			// On timeout the constructor flags are sent; after a key release, 4.
			picUp.handleCommand(flags | 0x400, false);
		}
    }
}
