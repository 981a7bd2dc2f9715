/*
 * Drives PicUp through its online jobs against a local photo server that Phone starts: upload,
 * album browsing, viewing, details, deleting, cart and order, failures, aborting, saving and
 * moving. One emulator and one server serve the whole class. startPhone writes three phone
 * pictures once. Before each test, freshAlbum empties the server album, writes four album
 * pictures, clears every id and product pair from the cart, and relaunches the app. Tests then
 * wait on screen numbers and on midlet fields read by reflection, because the app works on its own
 * threads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9-18, 22 and 23: PicUp against the stand-in photo service, in MicroEmulator's headless runner. */
public class OnlineJobsTest
{
	/**
	 * Shared by every test, so each test restores any pictures and system properties it changes.
	 */
	static Phone p;
	/**
	 * Seeded so the noise pictures of the abort test come out the same on each run.
	 */
	static Random random = new Random(1);

	@BeforeClass
	public static void startPhone() throws Exception
	{
		p = new Phone();
		p.startServer();
		for (int i = 0; i < 3; i++)
			PhoneJobsTest.picture(p.pictures, "phone" + i + ".jpg", 640, 480);
		p.start();
	}

	@Before
	public void freshAlbum() throws Exception
	{
		// Album entries can be folders of pictures; their files are deleted first because
		// File.delete does not remove a folder that still holds files.
		for (File f : p.album.listFiles())
		{
			if (f.isDirectory())
				for (File g : f.listFiles())
					g.delete();
			f.delete();
		}
		// Album files are named id-name, so these four get ids 1 to 4, with widths 440 to 560 that
		// tell them apart.
		for (int i = 1; i <= 4; i++)
			PhoneJobsTest.picture(p.album, i + "-album" + i + ".jpg", 400 + i * 40, 300);
		// Removes ids 1-16 with products 1-3, which covers every item the cart tests add, so no
		// cart item from an earlier test remains.
		for (int id = 1; id <= 16; id++)
			for (int product = 1; product <= 3; product++)
				p.call("removecartitem", "Id=" + id + "&Product=" + product);
		// The relaunch leaves each test on a fresh main menu.
		p.launch();
	}

	/**
	 * A transfer counts as over when no next state is pending and no message lines show; callers
	 * wait on this before reading what the transfer filled in.
	 */
	void idle() throws Exception
	{
		p.waitFor("transfer done", new Phone.Condition() {
			public boolean holds() throws Exception
			{
				return ((Integer) p.get("nextState")).intValue() == 0 && p.get("messageLines") == null;
			}
		});
	}

	/** Chooses Online album with the fire key: the list takes its press, the album gets its release and must leave it alone. */
	void openAlbum() throws Exception
	{
		p.select(0);
		p.waitScreen(3);
		((List) p.current()).setSelectedIndex(1, true);
		p.display().keyPressed(-5);
		// Waiting for the album between press and release makes the release land on the album
		// rather than on the list.
		p.waitScreen(0x0A);
		p.display().keyReleased(-5);
		idle();
		assertEquals(0x0A, p.state());
	}

	int cursor() throws Exception
	{
		return ((Integer) p.get("cursorIndex")).intValue();
	}

	@Test
	public void uploadSendsTheTickedPicturesInPackets() throws Exception
	{
		// Sorts after phone0-phone2, so it is entry 3 of the list, and is large enough that its
		// upload carries well over 10240 bytes.
		PhoneJobsTest.picture(p.pictures, "phone9.jpg", 1600, 1200);
		p.openPhonePictures(0x10);
		List list = (List) p.current();
		list.setSelectedIndex(0, true);
		list.setSelectedIndex(3, true);
		// Upload passes through screen 0x0B and returns to the list 0x10 when done.
		p.command(4);
		p.waitScreen(0x0B);
		p.waitScreen(0x10);
		new File(p.pictures, "phone9.jpg").delete();
		// Uploads take the next ids, 5 and 6, after the four album pictures; phone0 arrives byte
		// for byte, and its phone copy stays.
		assertArrayEquals(Files.readAllBytes(new File(p.pictures, "phone0.jpg").toPath()),
			Files.readAllBytes(new File(p.album, "5-phone0.jpg").toPath()));
		assertTrue(new File(p.album, "6-phone9.jpg").length() > 10240);
		assertTrue(new File(p.pictures, "phone0.jpg").exists());
	}

	@Test
	public void albumShowsOneThumbnailPerPictureAndMoves() throws Exception
	{
		openAlbum();
		// The page array has slots beyond the four pictures, so slot 4 stays null.
		Image[] thumbs = (Image[]) p.get("pageImages");
		for (int i = 0; i < 4; i++)
			assertEquals(70, thumbs[i].getWidth());
		assertEquals(null, thumbs[4]);
		assertEquals(4, ((Object[]) p.get("dirContents")).length);
		// the grid acts on the key's press
		p.display().keyPressed(54);
		// Waiting before the release shows that the move happened on the press alone.
		p.waitFor("cursor on 2", () -> cursor() == 1);
		p.display().keyReleased(54);
		p.key(56);
		assertEquals(0, cursor());
	}

	@Test
	public void albumShowsThePicturesOfEveryFolder() throws Exception
	{
		// Folders are named like pictures; its one picture plus the four top-level ones make five,
		// with the folder's picture listed first.
		File folder = new File(p.album, "2-Holiday");
		folder.mkdir();
		PhoneJobsTest.picture(folder, "5-holiday5.jpg", 400, 300);
		// opened twice: a second load of the folders must not add the first one's pictures again
		openAlbum();
		p.toMenu();
		openAlbum();
		Object[] contents = (Object[]) p.get("dirContents");
		assertEquals(5, contents.length);
		// Read by reflection, because the item's class is loaded with the app and not with the
		// test.
		assertEquals("id=5", contents[0].getClass().getField("pictureId").get(contents[0]));
		assertEquals(70, ((Image[]) p.get("pageImages"))[4].getWidth());
	}

	@Test
	public void viewDownloadsThePictureTurnedAndSteps() throws Exception
	{
		openAlbum();
		// Cursor on the second picture, album2 at 480x300, which opens in view screen 0x0D.
		p.key(54);
		p.key(-5);
		p.waitScreen(0x0D);
		idle();
		Image view = (Image) p.get("previewImage");
		// The preview fills the 240x320 screen whatever the picture's shape.
		assertEquals(240, view.getWidth());
		assertEquals(320, view.getHeight());
		assertEquals(1, ((Integer) p.get("loadedIndex")).intValue());
		// The client's data field holds the downloaded bytes: 320x200 for the 480x300 album file,
		// so the picture arrives scaled down and the app then turns it for the screen.
		byte[] data = (byte[]) p.midlet().getClass().getClassLoader().loadClass("PicUploadClient").getField("data").get(p.get("client"));
		Image got = Image.createImage(data, 0, data.length);
		assertEquals(320, got.getWidth());
		assertEquals(200, got.getHeight());
		// Key -2 steps from picture 1 back to 0, then -1 goes from 0 to the last, 3.
		p.key(-2);
		loaded(0);
		p.key(-1);
		loaded(3);
	}

	/**
	 * Polls the view's loaded index until it reaches index, within Phone's 30-second limit.
	 */
	void loaded(final int index) throws Exception
	{
		p.waitFor("picture " + (index + 1), new Phone.Condition() {
			public boolean holds() throws Exception
			{
				return ((Integer) p.get("loadedIndex")).intValue() == index;
			}
		});
	}

	@Test
	public void detailsGiveNameAndSize() throws Exception
	{
		openAlbum();
		p.key(54);
		p.command(6);
		// The shown name drops the id prefix of the server file 2-album2.jpg; the size is that
		// file's length.
		assertEquals("Name: album2.jpg\nSize: " + new File(p.album, "2-album2.jpg").length() + " bytes", p.alert());
	}

	@Test
	public void deleteRemovesThePictureFromTheAlbum() throws Exception
	{
		openAlbum();
		p.key(54);
		p.command(7);
		// Screen 0x21 asks for confirmation, and 0x412 confirms; the album then reloads with three
		// pictures.
		p.waitScreen(0x21);
		p.command(0x412);
		p.waitScreen(0x0A);
		idle();
		assertFalse(new File(p.album, "2-album2.jpg").exists());
		assertEquals(3, ((Object[]) p.get("dirContents")).length);
	}

	/**
	 * Opens the add-to-cart form for the cursor's picture, picks the product entry and the count,
	 * and confirms back to the album.
	 */
	void addToCart(int product, String count) throws Exception
	{
		p.command(0x20);
		p.waitScreen(0x2B);
		Form form = (Form) p.current();
		((ChoiceGroup) form.get(1)).setSelectedIndex(product, true);
		((TextField) form.get(2)).setString(count);
		p.command(0x429);
		p.waitScreen(0x0A);
	}

	@Test
	public void addToCartPutsPictureProductAndCountInTheCart() throws Exception
	{
		// Twelve more pictures make 16; five presses of key 56 take the cursor from 0 to 15, three
		// places each, onto the picture with id 16.
		for (int i = 5; i <= 16; i++)
			PhoneJobsTest.picture(p.album, i + "-album" + i + ".jpg", 80, 60);
		openAlbum();
		for (int i = 0; i < 5; i++)
			p.key(56);
		idle();
		assertEquals(15, cursor());
		addToCart(1, "3");
		// Product entry 1 is productid 2; the order is named PicUp- plus the IMEI, and 1.17 is the
		// price for all three.
		assertEquals("0\nPicUp-" + Phone.IMEI + "\n1\nproduct=Print 13x18\ncount=3\nprice=1.17\nid=16\nproductid=2",
			p.call("showcart", ""));
	}

	void openCart() throws Exception
	{
		// Puts one item in the cart directly on the server (picture 1, product 1, count 2) before
		// the app reads the cart.
		p.call("addcart", "id=1&Product=1&Count=2");
		openAlbum();
		p.command(0x23);
		p.waitScreen(0x2D);
	}

	@Test
	public void cartShowsOrderNameAndItems() throws Exception
	{
		openCart();
		assertEquals("Order: PicUp-" + Phone.IMEI + "\nProduct: Print 10x15\nCount: 2\nPrice: 0.38\n", Phone.formText((Form) p.current()));
	}

	@Test
	public void editChangesProductAndCount() throws Exception
	{
		openCart();
		// The item command goes straight to the midlet as its ItemCommandListener, aimed at form
		// item 1.
		p.itemCommand(1, 0x24);
		p.waitScreen(0x2E);
		Form form = (Form) p.current();
		// The edit form opens on the item's own product, entry 0, and its count 2.
		assertEquals(0, ((ChoiceGroup) form.get(1)).getSelectedIndex());
		assertEquals("2", ((TextField) form.get(2)).getString());
		((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
		((TextField) form.get(2)).setString("5");
		p.command(0x42f);
		p.waitScreen(0x2D);
		// Product entry 2 at count 5 comes to 24.95.
		assertEquals("Order: PicUp-" + Phone.IMEI + "\nProduct: Poster 30x45\nCount: 5\nPrice: 24.95\n", Phone.formText((Form) p.current()));
	}

	@Test
	public void removeTakesTheItemOutOfTheCart() throws Exception
	{
		openCart();
		p.itemCommand(1, 0x28);
		p.waitScreen(0x30);
		p.command(0x25);
		p.waitScreen(0x2D);
		assertEquals("Order: PicUp-" + Phone.IMEI + "\n", Phone.formText((Form) p.current()));
		// The cart on the server is emptied too, not only the form.
		assertTrue(p.call("showcart", "").endsWith("\n0"));
	}

	@Test
	public void orderSendsTheDeliveryAddress() throws Exception
	{
		openCart();
		p.command(0x26);
		p.waitScreen(0x35);
		Form form = (Form) p.current();
		// Fields 0-5 are filled in order; the empty company field is still sent, as company= with
		// no value.
		String[] values = { "Erika", "Mustermann", "Hauptstr. 1", "", "12345", "Berlin" };
		for (int i = 0; i < values.length; i++)
			((TextField) form.get(i)).setString(values[i]);
		((ChoiceGroup) form.get(6)).setSelectedIndex(0, true);
		p.command(0x29);
		p.waitScreen(0x33);
		p.command(0x432);
		p.waitScreen(0x0A);
		// getaddress answers 0, then a count of seven, then the fields as the server stored them;
		// country entry 0 is Germany.
		assertEquals("0\n7\nname=Erika\nsurename=Mustermann\nstreet=Hauptstr. 1\ncompany=\nzip=12345\ncity=Berlin\ncountry=Germany",
			p.call("getaddress", ""));

		// the stored address fills the form next time
		p.command(0x23);
		p.waitScreen(0x2D);
		p.command(0x26);
		p.waitScreen(0x35);
		assertEquals("Mustermann", ((TextField) ((Form) p.current()).get(1)).getString());

		// a phone without an IMEI orders under the name its login sends, which has no address yet
		p.toMenu();
		openCart();
		// Cleared after openCart, so the cart was set up under the IMEI; the finally block
		// restores it because other tests share this JVM's properties.
		System.clearProperty("device.imei");
		try
		{
			p.command(0x26);
			p.waitScreen(0x35);
			assertEquals("", ((TextField) ((Form) p.current()).get(1)).getString());
		}
		finally
		{
			System.setProperty("device.imei", Phone.IMEI);
		}
	}

	@Test
	public void failedRequestsShowTheErrorForm() throws Exception
	{
		// the server refuses: the picture was deleted behind the app's back
		openAlbum();
		// Removing the file behind the app leaves its album entry at cursor 0, so the server's
		// delete of it fails.
		new File(p.album, "1-album1.jpg").delete();
		p.command(7);
		p.waitScreen(0x21);
		p.command(0x412);
		p.waitScreen(0x0E);
		assertEquals("The picture could not be deleted.\n", Phone.formText((Form) p.current()));
		// 0x80f shows the server's reason in an alert, and 0x404 then goes back to the main menu,
		// screen 4.
		p.command(0x80f);
		assertEquals("Picture not found", p.alert());
		p.command(0x404);
		p.waitScreen(4);

		// no server
		System.setProperty("http.proxyPort", "1");
		// Nothing listens on port 1, so the request behind opening the album fails; the finally
		// block puts back the real port.
		try
		{
			p.select(0);
			p.waitScreen(3);
			p.select(1);
			p.waitScreen(0x0E);
			assertEquals("The connection failed.\n", Phone.formText((Form) p.current()));
		}
		finally
		{
			System.setProperty("http.proxyPort", "" + p.port);
		}
	}

	/**
	 * True when the only message line is Aborted. and the app no longer marks itself busy.
	 */
	boolean aborted() throws Exception
	{
		String[] lines = (String[]) p.get("messageLines");
		return lines != null && lines.length == 1 && lines[0].equals("Aborted.") && !((Boolean) p.get("busy")).booleanValue();
	}

	@Test
	public void keyMinus11AbortsATransfer() throws Exception
	{
		// Random noise keeps each 1600x1200 JPEG large, so the upload lasts long enough to be
		// stopped midway.
		for (int i = 0; i < 3; i++)
		{
			BufferedImage noise = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 1200; y++)
				for (int x = 0; x < 1600; x++)
					noise.setRGB(x, y, random.nextInt());
			ImageIO.write(noise, "jpg", new File(p.pictures, "big" + i + ".jpg"));
		}
		p.openPhonePictures(0x10);
		List list = (List) p.current();
		for (int i = 0; i < 3; i++)
			list.setSelectedIndex(i, true);
		p.command(4);
		p.waitScreen(0x0B);
		// press once the pictures go up (a failed login reads as a login error, whatever failed it)
		p.waitFor("upload", () -> ((Integer) p.get("progressTotal")).intValue() > 100);
		p.key(-11);
		// the abort stops the transfer at its next check: inside a request it fails as aborted, between two it says so
		p.waitFor("transfer stopped", () -> p.state() == 0x0E || aborted());
		for (int i = 0; i < 3; i++)
			new File(p.pictures, "big" + i + ".jpg").delete();
		// Fewer than all three arrived, since the four album pictures plus three would make 7
		// entries.
		assertTrue(p.album.list().length < 4 + 3);
		// Which ending happens depends on timing, so the test accepts either one.
		if (p.state() == 0x0E)
		{
			p.waitScreen(0x0E);
			p.command(0x80f);
			assertTrue(p.alert().contains("Send process aborted"));
		}
		else
		{
			// After the abort message, key -11 leaves it for the list, screen 0x10.
			p.key(-11);
			p.waitScreen(0x10);
		}
	}

	@Test
	public void saveWritesTheOnlinePictureToThePhone() throws Exception
	{
		// The save target: album1 is saved under its name without the id prefix, and the finally
		// block deletes it.
		File saved = new File(p.pictures, "album1.jpg");
		try
		{
			openAlbum();
			p.key(-5);
			p.waitScreen(0x0D);
			idle();
			p.command(0x2E);
			p.waitScreen(0x38);
			// Entry 1 proposes album1.jpg; the second save, through entry 0, meets the file
			// already there and gets an alert.
			p.select(1);
			p.waitScreen(0x13);
			assertEquals("album1.jpg", ((TextField) ((Form) p.current()).get(0)).getString());
			p.command(13);
			p.waitScreen(0x0D);
			assertArrayEquals(Files.readAllBytes(new File(p.album, "1-album1.jpg").toPath()), Files.readAllBytes(saved.toPath()));

			idle();
			p.command(0x2E);
			p.waitScreen(0x38);
			p.select(0);
			p.waitScreen(0x13);
			p.command(13);
			assertEquals("A file with this name exists already.", p.alert());
		}
		finally
		{
			saved.delete();
		}
	}

	@Test
	public void moveToAlbumUploadsAndDeletesThePhoneCopy() throws Exception
	{
		File moved = new File(p.pictures, "phone1.jpg");
		byte[] bytes = Files.readAllBytes(moved.toPath());
		try
		{
			((boolean[]) p.get("optionFlags"))[1] = false;
			p.openPhonePictures(9);
			p.waitPage();
			// Key 54 puts the cursor on phone1, the second of phone0-phone2.
			p.key(54);
			p.command(8);
			p.waitScreen(0x0B);
			p.waitScreen(9);
			assertArrayEquals(bytes, Files.readAllBytes(new File(p.album, "5-phone1.jpg").toPath()));
			assertFalse(moved.exists());
			// The app's path list shrinks along with the folder, so the moved picture is gone from
			// it too.
			assertEquals(p.pictures.list().length, ((String[]) p.get("picturePaths")).length);
		}
		finally
		{
			// Writes phone1 back, because the class's other tests share these pictures.
			Files.write(moved.toPath(), bytes);
		}
	}
}
