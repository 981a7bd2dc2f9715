/*
 * Drives PicUp's local jobs in the emulator: the menu, about, help, settings with the backlight
 * and a restart, exit, the picture grid and its paging, the turned view, details, the multi-select
 * list, alerts for harmless mistakes, and deletion. startPhone writes seventeen half-red,
 * half-blue pictures once, and each test starts from a relaunch. Before pictures are opened,
 * optionFlags is changed by reflection: flag 1 on gives the list and off gives the grid. Deleted
 * pictures are written again at the end so later tests find all seventeen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-8 and 24: PicUp on the phone's own pictures, in MicroEmulator's headless runner. */
public class PhoneJobsTest
{
	/**
	 * One phone for the whole class; every test leaves its picture folder as it found it.
	 */
	static Phone p;
	// written in this order on purpose: the app sorts them by name
	static final String[] NAMES = { "p16.jpg", "p00.jpg", "p08.jpg", "p01.jpg", "p02.jpg", "p03.jpg", "p04.jpg",
		"p05.jpg", "p06.jpg", "p07.jpg", "p09.jpg", "p10.jpg", "p11.jpg", "p12.jpg", "p13.jpg", "p14.jpg", "p15.jpg" };

	/**
	 * The left half is red and the right half blue, so a turned picture shows which way it went; w
	 * - w / 2 also covers an odd width, for example 641 gives 320 and 321.
	 */
	static void picture(File dir, String name, int w, int h) throws Exception
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, w / 2, h);
		g.setColor(Color.BLUE);
		g.fillRect(w / 2, 0, w - w / 2, h);
		ImageIO.write(img, "jpg", new File(dir, name));
	}

	@BeforeClass
	public static void startPhone() throws Exception
	{
		p = new Phone();
		// Seventeen 640x480 pictures fill more than one 15-thumbnail page.
		for (int i = 0; i < NAMES.length; i++)
			picture(p.pictures, NAMES[i], 640, 480);
		p.start();
	}

	@Before
	public void startAgain() throws Exception
	{
		p.launch();
	}

	/**
	 * The name ending of the i-th picture in sorted order: 5 gives /p05.jpg and 15 gives /p15.jpg.
	 */
	static String path(int i)
	{
		return "/p" + (i < 10 ? "0" : "") + i + ".jpg";
	}

	@Test
	public void startShowsSplashesThenMenu() throws Exception
	{
		List menu = (List) p.current();
		assertEquals("PicUp", menu.getTitle());
		assertEquals(5, menu.size());
		assertEquals("Pictures", menu.getString(0));
		assertEquals("Exit", menu.getString(4));
	}

	@Test
	public void aboutShowsVersionAndBuildDate() throws Exception
	{
		p.select(2);
		p.waitScreen(0);
		String text = Phone.formText((Form) p.current());
		assertTrue(text, text.contains("0.8.0") && text.contains("2006 - 01 - 30"));
		p.command(0x404);
		p.waitScreen(4);
	}

	@Test
	public void helpShowsHelpText() throws Exception
	{
		p.select(1);
		p.waitScreen(1);
		assertEquals("Help", p.current().getTitle());
		assertTrue(Phone.formText((Form) p.current()).contains("Online album"));
	}

	@Test
	public void settingsAreSavedSwitchTheBacklightAndSurviveARestart() throws Exception
	{
		p.select(3);
		p.waitScreen(5);
		List settings = (List) p.current();
		// Both settings start ticked; unticking entry 0 and saving with 0x32 switches the
		// backlight off at once.
		assertTrue(settings.isSelected(0) && settings.isSelected(1));
		settings.setSelectedFlags(new boolean[] { false, true });
		p.command(0x32);
		p.waitScreen(4);
		assertFalse(light());

		// The flags are read back after a relaunch, which shows they were stored and not only held
		// in memory.
		p.launch();
		boolean[] flags = (boolean[]) p.get("optionFlags");
		assertFalse(flags[0]);
		assertTrue(flags[1]);
		p.select(3);
		p.waitScreen(5);
		((List) p.current()).setSelectedFlags(new boolean[] { true, true });
		p.command(0x32);
		p.waitScreen(4);
		assertTrue(light());
	}

	// the backlight as the running MIDlet last switched it
	boolean light() throws Exception
	{
		// Loaded through the midlet's class loader, so the static field read here is the one the
		// app switched.
		return p.midlet().getClass().getClassLoader().loadClass("com.siemens.mp.game.Light").getField("on").getBoolean(null);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		// After exit the launcher is current, so the current midlet differs.
		Object before = p.midlet();
		p.exit();
		assertTrue(p.midlet() != before);
	}

	@Test
	public void gridShowsThumbnailsSortedByNameAndPages() throws Exception
	{
		((boolean[]) p.get("optionFlags"))[1] = false;
		p.openPhonePictures(9);
		p.waitPage();
		String[] paths = (String[]) p.get("picturePaths");
		// All seventeen paths come back sorted by name, whatever order NAMES wrote them in.
		assertEquals(NAMES.length, paths.length);
		for (int i = 0; i < paths.length; i++)
			assertTrue(paths[i], paths[i].startsWith("file:///efs-pictures/") && paths[i].endsWith(path(i)));
		Image[] thumbs = (Image[]) p.get("pageImages");
		// The first page holds 15 thumbnails, each 70 pixels wide.
		for (int i = 0; i < 15; i++)
			assertEquals(70, thumbs[i].getWidth());
		// Key 56 moves the cursor from 0 to 3; -2 and -4 then bring it to 7.
		p.key(56);
		assertEquals(3, ((Integer) p.get("pictureIndex")).intValue());
		p.key(-2);
		p.key(-4);
		assertEquals(7, ((Integer) p.get("pictureIndex")).intValue());
		// Eight presses of 54 from 7 end on 15, on the second page: its first name is p15, and
		// only slots 0 and 1 (pictures 15 and 16) hold thumbnails.
		for (int i = 0; i < 8; i++)
			p.key(54);
		p.waitPage();
		assertEquals(15, ((Integer) p.get("pictureIndex")).intValue());
		assertTrue(((String[]) p.get("pageNames"))[0].endsWith(path(15)));
		assertNotNull(thumbs[1]);
		assertNull(thumbs[2]);
		// Key 52 from 15 goes to 14, back on the first page, whose first name is p00.
		p.key(52);
		p.waitPage();
		assertEquals(14, ((Integer) p.get("pictureIndex")).intValue());
		assertTrue(((String[]) p.get("pageNames"))[0].endsWith(path(0)));
	}

	@Test
	public void viewShowsThePictureTurnedAndSteps() throws Exception
	{
		((boolean[]) p.get("optionFlags"))[1] = false;
		p.openPhonePictures(9);
		p.waitPage();
		// Cursor on picture 1, opened in view screen 0x0C.
		p.key(54);
		p.key(-5);
		p.waitScreen(0x0C);
		p.waitFor("picture shown", new Phone.Condition() {
			public boolean holds() throws Exception
			{
				return ((Integer) p.get("nextState")).intValue() == 0 && ((String) p.get("previewPath")).endsWith(path(1));
			}
		});
		Image view = (Image) p.get("previewImage");
		assertEquals(240, view.getWidth());
		assertEquals(320, view.getHeight());
		// turned: the picture's left (red) half is now at the bottom
		int[] px = new int[1];
		// The pixel at (120, 300), near the bottom middle, must have a red channel above 0xC0 and
		// a blue channel below 0x40.
		view.getRGB(px, 0, 1, 120, 300, 1, 1);
		assertTrue(Integer.toHexString(px[0]), (px[0] & 0xFF0000) > 0xC00000 && (px[0] & 0xFF) < 0x40);
		p.key(54);
		p.waitFor("next picture", new Phone.Condition() {
			public boolean holds() throws Exception
			{
				return ((String) p.get("previewPath")).endsWith(path(2));
			}
		});
	}

	@Test
	public void detailsGiveNameAndSize() throws Exception
	{
		((boolean[]) p.get("optionFlags"))[1] = false;
		p.openPhonePictures(9);
		p.waitPage();
		// In the grid, command 5 gives details of the cursor's picture, p00.
		p.command(5);
		p.waitScreen(0x14);
		String text = Phone.formText((Form) p.current());
		assertTrue(text, text.contains("p00.jpg") && text.contains(new File(p.pictures, "p00.jpg").length() + " bytes"));
		p.command(0x409);
		p.waitScreen(9);
		// Key -11 leaves the grid for screen 3, and 0x404 goes on to the menu.
		p.key(-11);
		p.waitScreen(3);
		p.command(0x404);
		p.waitScreen(4);

		((boolean[]) p.get("optionFlags"))[1] = true;
		// In the list, details cover every ticked picture: the names a line each and their summed
		// size.
		p.openPhonePictures(0x10);
		List list = (List) p.current();
		list.setSelectedIndex(1, true);
		list.setSelectedIndex(3, true);
		p.command(5);
		p.waitScreen(0x11);
		text = Phone.formText((Form) p.current());
		long total = new File(p.pictures, "p01.jpg").length() + new File(p.pictures, "p03.jpg").length();
		assertTrue(text, text.contains("p01.jpg\np03.jpg") && text.contains(total + " bytes"));
	}

	@Test
	public void listTicksSelectsAllInvertsAndViewsTheFirstTicked() throws Exception
	{
		p.openPhonePictures(0x10);
		List list = (List) p.current();
		assertEquals(NAMES.length, list.size());
		assertEquals("p00.jpg", list.getString(0));
		// Command 10 ticks all 17; after entry 4 is unticked, command 11 inverts, leaving only 4,
		// which command 14 then views.
		p.command(10);
		assertEquals(NAMES.length, list.getSelectedFlags(new boolean[list.size()]));
		list.setSelectedIndex(4, false);
		p.command(11);
		assertEquals(1, list.getSelectedFlags(new boolean[list.size()]));
		p.command(14);
		p.waitScreen(0x0C);
		assertEquals(4, ((Integer) p.get("pictureIndex")).intValue());
	}

	@Test
	public void harmlessMistakesGiveAlerts() throws Exception
	{
		// nothing ticked: Upload says so and the list stays
		p.openPhonePictures(0x10);
		p.command(4);
		assertEquals("No picture is selected.", p.alert());
		p.waitScreen(0x10);
		p.command(0x403);
		p.waitScreen(3);
		p.command(0x404);
		p.waitScreen(4);

		// no pictures on the phone
		File away = new File(p.home, "away");
		File card = new File(p.home, ".microemulator/filesystem/mmc-pictures");
		assertTrue(p.pictures.renameTo(away));
		try
		{
			p.select(0);
			p.waitScreen(3);
			p.select(0);
			assertEquals("There are no pictures on the phone.", p.alert());
			p.waitScreen(3);

			// pictures on the memory card only: they are listed
			card.mkdirs();
			picture(card, "card.jpg", 64, 48);
			p.command(0x404);
			p.waitScreen(4);
			p.openPhonePictures(0x10);
			assertEquals("card.jpg", ((List) p.current()).getString(0));
		}
		finally
		{
			new File(card, "card.jpg").delete();
			card.delete();
			away.renameTo(p.pictures);
		}
	}

	@Test
	public void deleteRemovesTheChosenPicturesFromThePhone() throws Exception
	{
		try
		{
			// grid, on page 2: the picture under the cursor goes
			((boolean[]) p.get("optionFlags"))[1] = false;
			p.openPhonePictures(9);
			p.waitPage();
			// Sixteen presses reach picture 16, alone on page 2; 0x1B asks for confirmation on
			// screen 0x1F, and 9 deletes p16.
			for (int i = 0; i < 16; i++)
				p.key(54);
			p.waitPage();
			assertEquals(16, ((Integer) p.get("pictureIndex")).intValue());
			p.command(0x1B);
			p.waitScreen(0x1F);
			p.command(9);
			p.waitScreen(9);
			assertFalse(new File(p.pictures, "p16.jpg").exists());
			assertEquals(16, p.pictures.list().length);

			// view
			p.waitPage();
			// Key 52 steps back to 15, now the last picture, which the view deletes through its
			// own confirmation screen 0x20.
			p.key(52);
			p.key(-5);
			p.waitScreen(0x0C);
			p.command(0x1B);
			p.waitScreen(0x20);
			p.command(9);
			p.waitScreen(9);
			assertFalse(new File(p.pictures, "p15.jpg").exists());

			// list: the ticked ones
			p.key(-11);
			p.waitScreen(3);
			((boolean[]) p.get("optionFlags"))[1] = true;
			p.select(0);
			p.waitScreen(0x10);
			List list = (List) p.current();
			list.setSelectedIndex(1, true);
			list.setSelectedIndex(3, true);
			p.command(0x1B);
			p.waitScreen(0x1E);
			p.command(9);
			p.waitScreen(0x10);
			assertFalse(new File(p.pictures, "p01.jpg").exists() || new File(p.pictures, "p03.jpg").exists());
			// Seventeen minus p16, p15, p01 and p03 leaves 13 entries.
			assertEquals(13, ((List) p.current()).size());
		}
		finally
		{
			// Writes back every picture deleted above, even after a failure, so other tests see
			// all seventeen.
			for (int i = 0; i < NAMES.length; i++)
				if (!new File(p.pictures, NAMES[i]).exists())
					picture(p.pictures, NAMES[i], 640, 480);
		}
	}
}
