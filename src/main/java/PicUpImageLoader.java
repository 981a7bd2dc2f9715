import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Thread for image loading to improve user responsiveness.
 */
class PicUpImageLoader extends Thread
{
	// Picup object
	private final PicUp picUp;

	// Constructor
	PicUpImageLoader(PicUp picUpReference)
	{
		picUp = picUpReference;
	}

	public void run()
	{
		// Load up to 15 images, stop as soon as there are no more images available
		String fileName = "";
		// One page holds 15 images, offset by page times 15: page 2 of 40 paths loads paths 30 to
		// 39.
		for (int i = 0; i < 15 && i < picUp.picturePaths.length - PicUp.currentPage(picUp) * 15; i++)
		{
			try
			{
				fileName = picUp.picturePaths[i + PicUp.currentPage(picUp) * 15];

				// Check if it's there
				Connection fileConnection = Connector.open(picUp.picturePaths[i + PicUp.currentPage(picUp) * 15], Connector.READ);
				boolean exists;
				// The connection is closed even if exists() throws.
				try
				{
					exists = ((FileConnection) fileConnection).exists();
				}
				finally
				{
					((FileConnection) fileConnection).close();
				}
				if (!exists)
				{
					throw new Exception("File not found.");
				}

				if ((PicUp.getPageNames(picUp)[i]) != fileName)
				{
					// Try to load the image
					fileConnection = Connector.open(fileName, Connector.READ);
					
					try
					{
						// Collects garbage on both sides of the load, keeping free memory at its
						// largest for the image.
						System.gc();
						picUp.pageImages[i] = PicUp.loadImage(fileName, true, 70, 52);
						
						picUp.repaint(picUp.graphicsContext);
                        ((PicUpCanvas) picUp.currentDisplay).flushGraphics();
                        
                    	System.gc();
						
					}

					finally
					{
						fileConnection.close();
					}

					// Store the file name
					PicUp.getPageNames(picUp)[i] = fileName;
				}
			}
			catch (Exception e)
			{
				// Try to load the error image
				try
				{
					// A failed slot shows the error image, and loading goes on with the next slot.
					picUp.pageImages[i] = PicUp.getErrorImage(picUp);
					if (picUp.pageImages[i] == null)
					{
						throw new Exception("Could not load error image");
					}
				}
				catch (Exception e2)
				{
					// Show an error.
					picUp.errorMessage = e.toString() + "\n" + fileName;
					// Only if the error image also fails does loading stop and switch to screen
					// 14.
					picUp.nextState = -2;
					PicUp.setPagesReady(picUp, true);
					picUp.busy = false;
					picUp.switchScreen(14);
					return;
				}
			}

			// Redraw on screen
			picUp.repaint(picUp.graphicsContext);
            ((PicUpCanvas) picUp.currentDisplay).flushGraphics();
            
		}

        // Set only after every slot on the page has been tried.
        PicUp.setPagesReady(picUp, true);
        
		// Remove the thread from the active image loading
		picUp.loaderThread = null;
	}
}
