import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the photo service PicUp uploads to (the real one can't be had). A small HTTP server,
 * JDK only, reached as the emulator's HTTP proxy: it takes PicUp's requests for
 * http://upload-server.example/int/upload/*.php and answers them from its own state. Per user (the
 * IMEI that login sends as Username) it keeps an album folder of pictures on disk (its subfolders
 * ID-NAME are further folders), a cart and a delivery address; the product and country lists are its own data.
 *
 * Start: java stubs/server/PhotoServer.java [PORT [DATA_DIR]]   (defaults 8642 and ./phone/server)
 */
public class PhotoServer
{
	static final String BASE = "http://upload-server.example/int/upload/";
	static final String[] CALLS = { "upload", "dirlist", "dircontents", "getitem", "deleteitem", "addcart", "showcart",
		"updatecart", "removecartitem", "getproductinfos", "getorderstatus", "sendorderaddress", "getaddress", "getcountrylist" };
	static final String[][] PRODUCTS = { { "Print 10x15", "0.19", "1" }, { "Print 13x18", "0.39", "2" }, { "Poster 30x45", "4.99", "3" } };
	static final String[] COUNTRIES = { "DE=Germany", "AT=Austria", "CH=Switzerland", "GB=United Kingdom", "FR=France" };
	static final String[] ADDRESS = { "name", "surename", "street", "company", "zip", "city", "country" };
	static final int PACKET = 10240;
	static final int MAX_PICTURE = 8 * 1024 * 1024;

	/** A user's cart item: picture, product id, count. */
	static class Item
	{
		String picture, product;
		int count;
	}

	static class User
	{
		final String name;
		final File album;
		final List<Item> cart = new ArrayList<>();
		final Map<String, String> address = new HashMap<>();
		final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();

		User(File data, String name)
		{
			this.name = name;
			album = new File(data, name.replaceAll("[^A-Za-z0-9_.-]", "_"));
			album.mkdirs();
		}
	}

	final File data;
	final Map<String, User> users = new HashMap<>();
	final Map<String, User> sessions = new HashMap<>();
	final SecureRandom random = new SecureRandom();

	PhotoServer(File data)
	{
		this.data = data;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		File data = new File(args.length > 1 ? args[1] : "phone/server");
		PhotoServer server = new PhotoServer(data);
		ServerSocket socket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
		System.out.println("PhotoServer listening on 127.0.0.1:" + socket.getLocalPort() + ", albums in " + data.getAbsolutePath());
		while (true)
		{
			Socket s = socket.accept();
			new Thread(() -> server.serve(s)).start();
		}
	}

	void serve(Socket s)
	{
		try (Socket c = s)
		{
			InputStream in = c.getInputStream();
			String requestLine = line(in);
			Map<String, String> headers = new HashMap<>();
			for (String h = line(in); h != null && !h.isEmpty(); h = line(in))
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String[] parts = requestLine.split(" ");
			String url = parts[1];
			String path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
			Map<String, String> query = new LinkedHashMap<>();
			if (url.contains("?"))
				for (String kv : url.substring(url.indexOf('?') + 1).split("&"))
					if (kv.contains("="))
						query.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			Map<String, byte[]> form = headers.getOrDefault("content-type", "").startsWith("multipart/form-data")
				? multipart(body, headers.get("content-type").replaceAll(".*boundary=", "")) : new HashMap<>();
			String call = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
			Object answer;
			synchronized (this)
			{
				answer = answer(call, query, form);
			}
			System.out.println(parts[0] + " " + url + " -> " + (answer instanceof String ? ((String) answer).split("\n")[0] : "picture"));
			byte[] out = answer instanceof byte[] ? (byte[]) answer : ((String) answer).getBytes(StandardCharsets.UTF_8);
			String head = "HTTP/1.1 200 OK\r\nContent-Type: " + (answer instanceof byte[] ? "image/jpg" : "text/plain")
				+ "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n";
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			response.write(head.getBytes(StandardCharsets.ISO_8859_1));
			response.write(out);
			// the whole response in one write: PicUp reads some answers with available()
			OutputStream o = c.getOutputStream();
			o.write(response.toByteArray());
			o.flush();
		}
		catch (Exception e)
		{
			System.out.println("PhotoServer: " + e);
		}
	}

	/** Answers one call: a text (result code first) or the bytes of a picture. */
	Object answer(String call, Map<String, String> query, Map<String, byte[]> form) throws IOException
	{
		if (call.equals("login"))
			return login(text(form, "Username"));
		User user = call.equals("sendorderaddress") ? sessions.get(text(form, "mobilesid")) : sessions.get(query.get("PHPSESSID"));
		if (user == null)
			return "2\nUnknown session, please log in again";
		switch (call)
		{
		case "dirlist":
		{
			List<File> folders = folders(user);
			StringBuilder d = new StringBuilder("0\n" + folders.size() + "\n2");
			for (File f : folders)
				d.append("\ndid=").append(did(user, f)).append("\ndirname=").append(f == user.album ? "Album" : name(f));
			return d.toString();
		}
		case "dircontents":
			File folder = folder(user, query.get("did"));
			if (folder == null)
				return "2\nNo such folder";
			File[] pictures = pictures(folder);
			StringBuilder b = new StringBuilder("0\n" + pictures.length + "\ndid=" + query.get("did"));
			for (File f : pictures)
				b.append("\n3\nid=").append(id(f)).append("\nname=").append(name(f)).append("\nsize=").append(f.length());
			return b.toString();
		case "upload":
			return upload(user, form);
		case "getitem":
		{
			File f = picture(user, query.get("id"));
			if (f == null)
				return "2\nPicture not found";
			byte[] bytes = Files.readAllBytes(f.toPath());
			String resolution = query.getOrDefault("Resolution", "original");
			if (resolution.equals("original"))
				return bytes;
			BufferedImage img = ImageIO.read(f);
			if (img == null)
				return "10\nThe picture can't be read";
			String[] wh = resolution.split("x");
			return scaled(img, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
		}
		case "deleteitem":
		{
			File f = picture(user, query.get("id"));
			if (f == null || !f.delete())
				return "2\nPicture not found";
			user.cart.removeIf(i -> i.picture.equals(query.get("id")));
			return "0\nfree=" + user.album.getUsableSpace();
		}
		case "getproductinfos":
		{
			StringBuilder p = new StringBuilder("0\n" + PRODUCTS.length);
			for (String[] product : PRODUCTS)
				p.append("\nproduct=").append(product[0]).append("\nprice=").append(product[1]).append("\nid=").append(product[2]);
			return p.toString();
		}
		case "getorderstatus":
			return "0";
		case "addcart":
		{
			String refused = checkItem(user, query.get("id"), query.get("Product"), query.get("Count"));
			if (refused != null)
				return refused;
			for (Item i : user.cart)
				if (i.picture.equals(query.get("id")) && i.product.equals(query.get("Product")))
				{
					i.count += Integer.parseInt(query.get("Count"));
					return "0";
				}
			Item i = new Item();
			i.picture = query.get("id");
			i.product = query.get("Product");
			i.count = Integer.parseInt(query.get("Count"));
			user.cart.add(i);
			return "0";
		}
		case "showcart":
		{
			StringBuilder c = new StringBuilder("0\nPicUp-" + user.name + "\n" + user.cart.size());
			for (Item i : user.cart)
			{
				String[] product = product(i.product);
				c.append("\nproduct=").append(product[0]).append("\ncount=").append(i.count)
					.append("\nprice=").append(String.format(java.util.Locale.ROOT, "%.2f", i.count * Double.parseDouble(product[1])))
					.append("\nid=").append(i.picture).append("\nproductid=").append(i.product);
			}
			return c.toString();
		}
		case "updatecart":
		{
			String refused = checkItem(user, query.get("Id"), query.get("Product"), query.get("Count"));
			if (refused != null)
				return refused;
			for (Item i : user.cart)
				if (i.picture.equals(query.get("Id")))
				{
					i.product = query.get("Product");
					i.count = Integer.parseInt(query.get("Count"));
					return "0";
				}
			return "2\nCart item not found";
		}
		case "removecartitem":
			return user.cart.removeIf(i -> i.picture.equals(query.get("Id")) && i.product.equals(query.get("Product")))
				? "0" : "2\nCart item not found";
		case "getcountrylist":
			return "0\n" + COUNTRIES.length + "\n" + String.join("\n", COUNTRIES);
		case "getaddress":
		{
			StringBuilder a = new StringBuilder("0\n" + ADDRESS.length);
			for (String field : ADDRESS)
				a.append('\n').append(field).append('=').append(user.address.getOrDefault(field, ""));
			return a.toString();
		}
		case "sendorderaddress":
			for (String field : ADDRESS)
				if (!field.equals("company") && text(form, field.substring(0, 1).toUpperCase() + field.substring(1)).trim().isEmpty())
					return "2\nThe address needs a " + field;
			for (String field : ADDRESS)
				user.address.put(field, text(form, field.substring(0, 1).toUpperCase() + field.substring(1)).trim());
			return "0";
		}
		return "2\nUnknown request " + call;
	}

	String login(String imei)
	{
		if (imei.trim().isEmpty())
			return "2\nNo user name";
		User user = users.computeIfAbsent(imei.trim(), name -> new User(data, name));
		String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(sid, user);
		StringBuilder b = new StringBuilder("0\nsid=PHPSESSID=" + sid);
		for (String call : CALLS)
			b.append('\n').append(call).append("url=").append(BASE).append(call).append(".php");
		return b.toString();
	}

	/** One packet of a picture; the picture joins the album when its last packet is in. */
	String upload(User user, Map<String, byte[]> form) throws IOException
	{
		String name = new File(text(form, "Filename").trim()).getName();
		int count = Integer.parseInt(text(form, "PacketCount").trim());
		int number = Integer.parseInt(text(form, "PacketNumber").trim());
		byte[] packet = form.get("Data");
		File folder = folder(user, text(form, "DirId").trim());
		if (folder == null || name.isEmpty() || packet == null)
			return "2\nThe upload is incomplete";
		if (packet.length > PACKET || (long) count * PACKET > MAX_PICTURE)
			return "3\nThe picture is too large";
		ByteArrayOutputStream picture = user.uploads.get(name);
		if (number == 0)
			user.uploads.put(name, picture = new ByteArrayOutputStream());
		else if (picture == null || picture.size() != number * PACKET)
			return "2\nPacket " + number + " is out of order";
		picture.write(packet);
		if (number == count - 1)
		{
			user.uploads.remove(name);
			int id = 1;
			for (File dir : folders(user))
				for (File f : pictures(dir))
					id = Math.max(id, Integer.parseInt(id(f)) + 1);
			Files.write(new File(folder, id + "-" + name).toPath(), picture.toByteArray());
		}
		return "0";
	}

	String checkItem(User user, String picture, String product, String count)
	{
		if (picture(user, picture) == null)
			return "2\nPicture not found";
		if (product(product) == null || count == null || !count.matches("[0-9]{1,4}") || Integer.parseInt(count) < 1)
			return "2\nNo such product or count";
		return null;
	}

	static String[] product(String id)
	{
		for (String[] product : PRODUCTS)
			if (product[2].equals(id))
				return product;
		return null;
	}

	/** The user's folders: the album (folder 1), then its subfolders, stored as ID-NAME. */
	static List<File> folders(User user)
	{
		List<File> folders = new ArrayList<>(List.of(user.album));
		File[] subfolders = user.album.listFiles((dir, n) -> n.matches("[0-9]+-.+") && new File(dir, n).isDirectory());
		Arrays.sort(subfolders, (a, b) -> Integer.parseInt(id(a)) - Integer.parseInt(id(b)));
		folders.addAll(Arrays.asList(subfolders));
		return folders;
	}

	/** The folder with that id, or null. */
	static File folder(User user, String did)
	{
		for (File f : folders(user))
			if (did(user, f).equals(did))
				return f;
		return null;
	}

	/** A folder's id: 1 for the album itself, else the ID of its ID-NAME. */
	static String did(User user, File folder)
	{
		return folder == user.album ? "1" : id(folder);
	}

	/** A folder's pictures, stored as ID-NAME, in the order they were uploaded. */
	static File[] pictures(File folder)
	{
		File[] files = folder.listFiles((dir, n) -> n.matches("[0-9]+-.+") && new File(dir, n).isFile());
		Arrays.sort(files, (a, b) -> Integer.parseInt(id(a)) - Integer.parseInt(id(b)));
		return files;
	}

	static File picture(User user, String id)
	{
		for (File folder : folders(user))
			for (File f : pictures(folder))
				if (id(f).equals(id))
					return f;
		return null;
	}

	static String id(File f)
	{
		return f.getName().substring(0, f.getName().indexOf('-'));
	}

	static String name(File f)
	{
		return f.getName().substring(f.getName().indexOf('-') + 1);
	}

	/** The picture scaled to fit w x h, as JPEG. */
	static byte[] scaled(BufferedImage img, int w, int h) throws IOException
	{
		double f = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
		int sw = Math.max(1, (int) Math.round(img.getWidth() * f)), sh = Math.max(1, (int) Math.round(img.getHeight() * f));
		BufferedImage out = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, sw, sh, null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", b);
		return b.toByteArray();
	}

	static String text(Map<String, byte[]> form, String name)
	{
		byte[] v = form.get(name);
		return v == null ? "" : new String(v, StandardCharsets.UTF_8);
	}

	/** The parts of a multipart/form-data body by name; values are the raw bytes between the boundaries. */
	static Map<String, byte[]> multipart(byte[] body, String boundary)
	{
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0)
		{
			int headStart = start + delimiter.length;
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headStart);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (m.find())
				parts.put(m.group(1), Arrays.copyOfRange(body, headEnd + 4, next));
			start = next + 2;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] what, int from)
	{
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++)
		{
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static String line(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}
}
