import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the suite jar in MicroEmulator's headless runner inside this JVM
 * (one emulator per test class, surefire forks a JVM per class) and drives it as a user would.
 */
public class Phone
{
	public final File home;
	public final File pictures;
	// the stand-in server's album of this phone's user
	public final File album;
	public static final String IMEI = "350000000000001";
	public Process server;
	public int port;
	// what showed when the last key or command was given: a screen that follows it is another
	private Displayable last;

	public Phone() throws Exception
	{
		home = Files.createTempDirectory("phone").toFile();
		pictures = new File(home, ".microemulator/filesystem/efs-pictures");
		pictures.mkdirs();
		// The server is given album's parent as its root, with one folder per login name. This
		// phone logs in as IMEI.
		album = new File(home, "server/" + IMEI);
		album.mkdirs();
		System.setProperty("user.home", home.getPath());
		// PicUp logs in with device.imei. Clearing it changes the login name (see OnlineJobsTest).
		System.setProperty("device.imei", IMEI);
	}

	/** Starts the stand-in photo service (stubs/server) on a free local port and sends the emulator's HTTP to it. */
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port. The socket is closed so that the server can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// Runs the server's single source file with this JVM's java, passing the port and the
		// album root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/PhotoServer.java", "" + port,
			album.getParent()).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server's first line says it listens, so no request comes before it is
		// up.
		String line = out.readLine();
		assertTrue(line, line != null && line.contains("listening"));
		// The rest of the output is copied on a thread, so the server never stalls on a full pipe.
		new Thread() {
			public void run()
			{
				try
				{
					for (String l = out.readLine(); l != null; l = out.readLine())
						System.out.println(l);
				}
				catch (IOException e)
				{
				}
			}
		}.start();
		// The server is a separate process and is ended when this JVM ends.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run()
			{
				server.destroy();
			}
		});
		// The app's requests name the service's host. These properties send all of them to the
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	/** Asks the stand-in server as PicUp would: logs in as this phone, then calls NAMEurl with the query. */
	public String call(String name, String query) throws Exception
	{
		String base = "http://upload-server.example/int/upload/";
		// The base host is never looked up, because each request goes through the proxy.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
		HttpURLConnection c = (HttpURLConnection) new URL(base + "login.php").openConnection(proxy);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		c.getOutputStream().write(("--B\r\nContent-Disposition: form-data; name=\"Username\"\r\n\r\n" + IMEI + "\r\n--B--").getBytes());
		String login = new String(c.getInputStream().readAllBytes());
		// The text after "sid=" up to the end of its line is put first in the query, as is. The
		// login answer must have a newline after it.
		String sid = login.substring(login.indexOf("sid=") + 4, login.indexOf('\n', login.indexOf("sid=")));
		c = (HttpURLConnection) new URL(base + name + ".php?" + sid + (query.isEmpty() ? "" : "&" + query)).openConnection(proxy);
		return new String(c.getInputStream().readAllBytes());
	}

	/** Starts the emulator on the suite jar and skips the splash screens with a key. */
	public void start() throws Exception
	{
		String jar = new File(System.getProperty("picup.jar", "target/picup.jar")).toURI().toString();
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--impl", "org.microemu.cldc.file.FileSystem", jar });
		toMenu();
	}

	/** Skips the splash screens (a key on each) until the main menu shows, or goes to it from another screen. */
	public void toMenu() throws Exception
	{
		// Gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		int seen = 0;
		for (int look = 0; seen < 2; look++)
		{
			assertTrue("main menu not reached (" + midlet() + ", screen " + state() + ", " + current() + ")",
				System.currentTimeMillis() < end);
			int s = state();
			// Screens 6 to 8 are taken as splashes and skipped with -5. Other screens except the
			// menu (4) are switched to 4 on every 20th look, about every 2 s.
			if (s >= 6 && s <= 8 && display() != null)
				key(-5);
			else if (look % 20 == 0 && (s >= 0 && s < 4 || s == 5 || s > 8))
				midlet().getClass().getMethod("switchScreen", int.class).invoke(midlet(), 4);
			Thread.sleep(100);
			// The menu counts only when it is the app's current display, a five-entry list, on two
			// looks in a row.
			seen = state() == 4 && current() == get("currentDisplay") && current() instanceof List
				&& ((List) current()).size() == 5 ? seen + 1 : 0;
		}
	}

	/** Ends PicUp with the menu's Exit: the emulator's launcher shows. */
	public void exit() throws Exception
	{
		toMenu();
		select(4);
		waitFor("launcher", new Condition() {
			public boolean holds()
			{
				return midlet().getClass().getName().endsWith("Launcher") && current() instanceof List;
			}
		});
	}

	/** Starts PicUp again from the emulator's launcher, as its Start command does. */
	public void launch() throws Exception
	{
		// State -1 means the launcher already shows.
		if (state() != -1)
			exit();
		// The launcher's Start command is a private static field, read by reflection.
		Field f = Class.forName("org.microemu.app.launcher.Launcher").getDeclaredField("CMD_LAUNCH");
		f.setAccessible(true);
		display().commandAction((Command) f.get(null), current());
		toMenu();
	}

	public Object midlet()
	{
		return MIDletBridge.getCurrentMIDlet();
	}

	public DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public Displayable current()
	{
		return display() == null ? null : display().getCurrent();
	}

	public int state() throws Exception
	{
		// -1 while another MIDlet, such as the launcher, runs.
		if (!midlet().getClass().getName().equals("PicUp"))
			return -1;
		return ((Integer) get("screenState")).intValue();
	}

	public Object get(String name) throws Exception
	{
		Field f = midlet().getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet());
	}

	/** Presses and releases a key; the emulator hands it on from its event thread, so give it time. */
	public void key(int code) throws Exception
	{
		// Remembered before the press, so waitScreen does not take the screen that was already
		// showing.
		last = current();
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(300);
	}

	/** Waits for an alert, gives its text and dismisses it. */
	public String alert() throws Exception
	{
		waitFor("alert", new Condition() {
			public boolean holds()
			{
				return current() instanceof Alert;
			}
		});
		final Alert a = (Alert) current();
		display().commandAction(Alert.DISMISS_COMMAND, a);
		waitFor("alert gone", new Condition() {
			public boolean holds()
			{
				return current() != a;
			}
		});
		// The text is read from the alert object, which stays valid after it is dismissed.
		return a.getString();
	}

	/** Chooses entry i of the current implicit list. */
	public void select(int i)
	{
		List l = (List) current();
		last = l;
		l.setSelectedIndex(i, true);
		display().commandAction(List.SELECT_COMMAND, l);
	}

	/** Gives the current screen's command whose number (priority without its ordering bits) is given. */
	public void command(int number) throws Exception
	{
		Displayable d = current();
		// getCommands is not public in the emulator's Displayable, so it is called by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector cmds = (Vector) m.invoke(d);
		for (int i = 0; i < cmds.size(); i++)
		{
			Command c = (Command) cmds.elementAt(i);
			// For example, a command with priority 0x3404 is found as 0x404. The first match wins.
			if ((c.getPriority() & 0xFFF) == number)
			{
				last = d;
				display().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + Integer.toHexString(number) + " on " + d);
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public void waitFor(String what, Condition c) throws Exception
	{
		// Gives up after 30 s, polling every 100 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (screen " + state() + ", " + current() + ", "
					+ (state() < 0 ? null : get("currentDisplay")) + ", " + last + ")");
			Thread.sleep(100);
		}
	}

	/**
	 * Waits until screen s shows and is ready: its displayable is current, on two looks in a row (PicUp
	 * sets the new screen's number a moment before it builds that screen).
	 */
	public void waitScreen(final int s) throws Exception
	{
		final int[] seen = new int[1];
		waitFor("screen " + Integer.toHexString(s), new Condition() {
			public boolean holds() throws Exception
			{
				// Any miss resets the count, so the screen must hold for two polls in a row.
				seen[0] = state() == s && current() == get("currentDisplay") && current() != last ? seen[0] + 1 : 0;
				return seen[0] > 1;
			}
		});
	}

	/** Opens Pictures > phone pictures: the grid (9) or, with multiple selection on, the list (0x10). */
	public void openPhonePictures(int screen) throws Exception
	{
		// Entry 0 of the main menu is Pictures, and entry 0 of screen 3 is the phone's pictures.
		select(0);
		waitScreen(3);
		select(0);
		waitScreen(screen);
	}

	/** Waits until the grid's page of thumbnails is loaded. */
	public void waitPage() throws Exception
	{
		waitFor("page loaded", () -> get("loaderThread") == null && ((Boolean) get("pagesReady")).booleanValue()
			&& ((Integer) get("nextState")).intValue() == 0);
	}

	/** The texts of a form's string items, a line each. */
	public static String formText(Form f)
	{
		// Only string items are read, each text ended by '\n'. A form without them gives "".
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++)
			if (f.get(i) instanceof StringItem)
				b.append(((StringItem) f.get(i)).getText()).append('\n');
		return b.toString();
	}

	/** Gives an item's command, as the form shows it beside the item. */
	public void itemCommand(int item, int command) throws Exception
	{
		last = current();
		((ItemCommandListener) midlet()).commandAction(new Command("", Command.ITEM, command), ((Form) last).get(item));
	}
}
