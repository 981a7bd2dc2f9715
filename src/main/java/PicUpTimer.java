/**
 * Timer for delaying transitions. Also calculates timeout for downloading and uploading.
 */
class PicUpTimer extends Thread
{
	private final PicUp picUp;

	PicUpTimer(PicUp picUpReference)
	{
		picUp = picUpReference;
	}

	public void run()
	{
		// Never returns; the thread checks once a second for as long as it runs.
		while (true)
		{
			// Wait 1000 ms (more or less)
			try
			{
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}

			// See if we're doing a timeout
			if (picUp.busy)
			{
				// Counts only while busy. More than 60 counts means error state 6 and the count
				// restarts at 0.
				picUp.busySeconds++;

				// Abort if the transfer takes more than 1 minute
				if (picUp.busySeconds > 60)
				{
					picUp.errorState = 6;
					picUp.busySeconds = 0;
					picUp.switchScreen(14);
				}
			}

			// See if we're supposed to do a transition.
			switch (picUp.nextState)
			{
			case 4:
				// nextState is reset before switching, so each requested transition fires only
				// once.
				picUp.nextState = 0;
				if (PicUp.optionFlags[1])
				{
					picUp.switchScreen(16);
				}
				else
				{
					picUp.switchScreen(9);
				}
				break;

			case 25:
				picUp.nextState = 0;
				picUp.switchScreen(10);
				break;

			case 35:
				picUp.nextState = 0;
				picUp.switchScreen(10);
				break;

			case 38:
				picUp.nextState = 0;
				picUp.switchScreen(43);
				break;

			case 41:
				picUp.nextState = 0;
				picUp.switchScreen(45);
				break;

			case 50:
				picUp.nextState = 0;
				picUp.switchScreen(10);
				break;

			case 56:
				picUp.nextState = 0;
				picUp.handleCommand(12, false);
				break;
			}
		}
	}
}
