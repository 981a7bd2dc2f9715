/**
 * Thread that performs the transition when entering a new screen.
 */
class PicUpStarter extends Thread
{
	// Picup object
	private final PicUp picUp;

	// Constructor
	PicUpStarter(PicUp picUpReference)
	{
		picUp = picUpReference;
	}

	/**
	 * Order matters: prepare, then change screenState, then finish.
	 */
	public void run()
	{
		// Prepare
		PicUp.prepareScreen(picUp);

		// Do the transition
		picUp.screenState = picUp.targetScreen;

		// Clean up
		PicUp.finishScreen(picUp);
	}
}
