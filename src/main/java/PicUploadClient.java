/*
 * Talks to a picture upload service over HTTP on behalf of a shared PicUp object. It logs in,
 * lists server directories and their contents, uploads files in fixed-size packets, downloads
 * items and thumbnails, deletes items, and manages a cart, an order address and a country list.
 * Most request methods build a URL or multipart body from picUp fields and check picUp.nextState
 * for an abort before connecting and before reading. They then split the reply into trimmed lines
 * with splitLines and hand them to parseResponse with a task code, which checks the status and
 * writes decoded results back into picUp. login must run first because it stores the service URLs,
 * the session id and the device id the other requests use; getDirectoryList must precede content
 * refreshes and uploads, and getProductInfos and getCart must precede the cart edits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Keeps one reusable read buffer and the last downloaded item; all other state lives in the PicUp
 * owner, which is static, so constructing another client replaces the owner every instance sees.
 */
public class PicUploadClient {

	/**
	 * Scratch buffer for reading the upload file; its size of 1024 divides the 10240-byte packet
	 * size, so a full packet is exactly ten buffer loads.
	 */
	private byte[] buffer;
	/**
	 * Output of downloadItemWithResolution: the whole body of the last item whose reply type was
	 * image/jpg or video/3gp, with dataLength equal to data.length.
	 */
	public byte[] data;
	public int dataLength;

	/**
	 * Owner whose fields carry both the request inputs (URLs, session id, cursor and form values)
	 * and the parsed outputs; being static, it is shared by all clients.
	 */
	static PicUp picUp;
	// the user name the login sent
	private String deviceId;

	/**
	 * Allocates the read buffer and sets the shared owner; no network access happens until a
	 * request method is called.
	 */
	public PicUploadClient(PicUp owner) {
		buffer = new byte[1024];
		picUp = owner;
	}

	/**
	 * Returns the status from the first row and decodes the remaining rows by taskCode only when
	 * that status is 0. A nonzero status stores rows[1] as picUp.errorMessage when that row is
	 * longer than one character. Task codes with no case here (1, 4, 6, 11, 14, 15, 16) only yield
	 * the status. A first row that is not an integer throws NumberFormatException, and because
	 * picUp is written row by row, fields set before any exception stay set.
	 */
	public int parseResponse(String[] rows, int taskCode) throws Exception {
		int code = 0;
		if (rows != null && rows.length > 0) {

			// For rows {"0", "sid=abc"} with task code 0 the status is 0 and the session id
			// becomes "abc"; for {"3", "Bad login"} the status is 3 and "Bad login" becomes the
			// error message.
			code = Integer.parseInt(rows[0]);
			if (code != 0) {
				if (rows.length > 1 && rows[1] != null && rows[1].length() > 1)
					picUp.errorMessage = rows[1];
			} else { // successful

				// decode items from list of keywords and values
				switch (taskCode) {
				// Each row is key=value with a case-insensitive key, and the value is everything
				// after the first '=' trimmed, so "UploadURL= abc " stores "abc". Keys that are
				// accepted but not evaluated still need their empty branch, because any key
				// reaching the final else throws.
				case 0: // login
					/****************************************************************************
					 * key=value lines with the service URLs and the session id
					 */

					for (int i = 1; i < rows.length; i++) {
						if (rows[i].toLowerCase().startsWith("createdirurl=")) {
							// accepted, not evaluated
						} else if (rows[i].toLowerCase().startsWith("uploadurl=")) {
							picUp.uploadUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith("dirlisturl=")) {
							picUp.dirListUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"dircontentsurl=")) {
							picUp.dirContentsUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith("getitemurl=")) {
							picUp.getItemUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"getitemvideourl=")) {
							picUp.getItemVideoUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"deletedirurl=")) {
							// accepted, not evaluated
						} else if (rows[i].toLowerCase().startsWith(
								"deleteitemurl=")) {
							picUp.deleteItemUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith("sid=")) {
							picUp.sessionId = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"rsurl=")) {
							// accepted, not evaluated
						} else if (rows[i].toLowerCase().startsWith(
								"addcarturl=")) {
							picUp.addCartUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"showcarturl=")) {
							picUp.showCartUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"updatecarturl=")) {
							picUp.updateCartUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"removecartitemurl=")) {
							picUp.removeCartItemUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"getproductinfosurl=")) {
							picUp.getProductInfosUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"getorderstatusurl=")) {
							picUp.getOrderStatusUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"sendorderurl=")) {
							// accepted, not evaluated
						} else if (rows[i].toLowerCase().startsWith(
								"sendorderaddressurl=")) {
							picUp.sendOrderAddressUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"getaddressurl=")) {
							picUp.getAddressUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith(
								"getcountrylisturl=")) {
							picUp.getCountryListUrl = rows[i].substring(
									rows[i].indexOf('=') + 1).trim();
						} else if (rows[i].toLowerCase().startsWith("version=")) {
							// accepted, not evaluated
						} else
							throw new Exception("Login - Unkown Parameter: "
									+ rows[i]);
					}
					break;

				// Row 1 holds the directory count and row 2 the number of token rows per
				// directory; the token rows follow from row 3, grouped directory by directory.
				// Both counts are capped at rows.length - 3 by parseCount, so 9 rows allow at most
				// 6.
				case 2: // directory list
					/****************************************************************************
					 * directory count, token count, then the tokens
					 */
					int dirCount = parseCount(rows[1], rows.length - 3);
					int fileCount = parseCount(rows[2], rows.length - 3);

					picUp.dirInfos = null; // free old
					picUp.dirInfos = new PicUpDirInfo[dirCount];
					for (int i = 0; i < picUp.dirInfos.length; i++) {
						picUp.dirInfos[i] = new PicUpDirInfo();
						for (int k = 0; k < fileCount; k++) {
							// The k-th token of directory i sits at row i * fileCount + k + 3;
							// with fileCount 2, directory 1 reads rows 5 and 6.
							picUp.dirInfos[i].parse(rows[i * fileCount + k + 3]);
						}
					}

					// A session id reported by any directory replaces picUp.sessionId; when
					// several report one, the last directory wins.
					for (int i = 0; i < picUp.dirInfos.length; i++) {
						if (picUp.dirInfos[i].sessionId != null)
							picUp.sessionId = picUp.dirInfos[i].sessionId;
					}

					break;

				// Row 1 is the entry count (capped at rows.length - 3) and row 2 the directory id;
				// after that, each entry is a token count row followed by that many token rows.
				case 3: // directory contents
					/****************************************************************************
					 * entry count, directory id, then per entry a token count
					 * followed by its tokens
					 */

					int entryCount = parseCount(rows[1], rows.length - 3);

					// check contents of new directory id
					String dirId = rows[2];
					// Reading entry 0 here needs a non-empty dirInfos; the value is overwritten by
					// the search that follows.
					String currDirId = picUp.dirInfos[0].did;
					int i = 0;
					boolean found = false;
					// The reply must belong to a directory already in picUp.dirInfos; the loop
					// leaves i at the matching index, which decides below whether earlier contents
					// are kept.
					for (i = 0; i < picUp.dirInfos.length; i++) {
						currDirId = picUp.dirInfos[i].did;
						if (dirId.compareTo(currDirId) == 0) {
							found = true;
							break;
						}
					}
					if (!found)
						throw new Exception(
								"No according directory for picture found");

					// transfer the earlier folders' content definitions to a holder
					PicUpDirContent[] tmp = null;
					// Only a match at an index above 0 keeps the existing entries, so the first
					// directory in dirInfos starts a fresh list and later directories add to it;
					// refreshDirectoryContents requests the directories in dirInfos order, which
					// makes this build one combined list.
					if (picUp.dirContents != null && i > 0) {
						tmp = new PicUpDirContent[picUp.dirContents.length];
						// copy elements (shallow copy
						// suffices)
						System.arraycopy(picUp.dirContents, 0, tmp, 0,
								picUp.dirContents.length);
					}

					picUp.dirContents = null; // free old content entries (may use
											// a lot of memory)

					// create new content entry array (possibly a bit bigger
					// than contents of one folder)
					int a = 0;
					if (tmp != null)
						a = tmp.length;

					// Room for the new entries plus the kept ones; new entries go first and the
					// kept ones after them.
					picUp.dirContents = new PicUpDirContent[entryCount + a];
					int f = 3;
					// The loop also stops when rows run out, so slots past the parsed entries stay
					// null. Trace for rows {"0","2","d1","1","t1","2","t2","t3"}: entry 0 reads 1
					// token (row 4), entry 1 reads 2 tokens (rows 6 and 7), and f ends at 8.
					for (i = 0; i < picUp.dirContents.length && f < rows.length; i++) {

						picUp.dirContents[i] = new PicUpDirContent();
						int tokens = Integer.parseInt(rows[f]);
						f++;

						for (int k = 0; k < tokens; k++) {
							picUp.dirContents[i].parse(rows[f]);
							f++;
						}
					}

					// i now counts the entries actually parsed, so only new entries can update the
					// session id, and the last one reporting an id wins.
					for (int m = 0; m < i; m++) {
						if (picUp.dirContents[m].sessionId != null)
							picUp.sessionId = picUp.dirContents[m].sessionId;
					}

					// Appends the kept entries directly after the parsed ones, starting at index
					// i.
					if (tmp != null)
						System
								.arraycopy(tmp, 0, picUp.dirContents, i,
										tmp.length);

					break;

				// Rows are key=value: free is accepted without use, sid updates the session id,
				// and any other key throws.
				case 5: // delete item
					for (int k = 1; k < rows.length; k++) {
						if (rows[k].toLowerCase().startsWith("free=")) {
							// ignored
						} else if (rows[k].toLowerCase().startsWith("sid=")) {
							picUp.sessionId = rows[k].substring(
									rows[k].indexOf('=') + 1).trim();
						} else
							throw new Exception(
									"Delete Item - Unkown Parameter: " + rows[k]);

					}

					break;

				// Row 1 is the order name, row 2 the entry count, then five rows per cart entry
				// from row 3; the count is capped at (rows.length - 3) / 5, so 13 rows allow at
				// most 2 entries.
				case 7: // cart
					picUp.orderName = rows[1];
					entryCount = parseCount(rows[2], (rows.length - 3) / 5);
					f = 3;
					picUp.cartContents = new PicUpCartContent[entryCount];
					for (i = 0; i < picUp.cartContents.length; i++) {

						picUp.cartContents[i] = new PicUpCartContent();
						for (int k = 0; k < 5; k++) {
							picUp.cartContents[i].parse(rows[f]);
							f++;
						}
					}
					break;

				// Row 1 is the product count, then three rows per product from row 2; 11 rows
				// allow at most (11 - 2) / 3 = 3 products.
				case 10: // product infos
					entryCount = parseCount(rows[1], (rows.length - 2) / 3);
					f = 2;
					picUp.priceInfos = new PicUpPriceInfo[entryCount];
					for (i = 0; i < picUp.priceInfos.length; i++) {

						picUp.priceInfos[i] = new PicUpPriceInfo();
						for (int k = 0; k < 3; k++) {
							picUp.priceInfos[i].parse(rows[f]);
							f++;
						}
					}
					break;

				// Row 1 gives how many key=value rows follow, read without the parseCount cap.
				// Each known key fills its fixed slot in picUp.addressFields (0 name, 1 surename,
				// 2 street, 3 company, 4 zip, 5 city, 6 country), and unknown keys are skipped
				// rather than rejected. addressFields must already hold at least seven slots.
				case 13: // get address
					f = 1;
					entryCount = Integer.parseInt(rows[f]);
					f++;
					for (i = 0; i < entryCount; i++) {
						if (rows[f].toLowerCase().startsWith("name=")) {
							picUp.addressFields[0] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						} else if (rows[f].toLowerCase().startsWith("surename=")) {
							picUp.addressFields[1] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						} else if (rows[f].toLowerCase().startsWith("street=")) {
							picUp.addressFields[2] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						} else if (rows[f].toLowerCase().startsWith("company=")) {
							picUp.addressFields[3] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						} else if (rows[f].toLowerCase().startsWith("zip=")) {
							picUp.addressFields[4] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						} else if (rows[f].toLowerCase().startsWith("city=")) {
							picUp.addressFields[5] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						} else if (rows[f].toLowerCase().startsWith("country=")) {
							picUp.addressFields[6] = rows[f].substring(
									rows[f].indexOf('=') + 1).trim();
						}
						f++;
					}

					break;

				// Row 1 is the country count (capped at rows.length - 2), then one code=name row
				// per country, split at the first '='. "DE=Germany" gives code "DE" and name
				// "Germany". Both arrays are replaced together, so the same index pairs a code
				// with its name.
				case 17: // country list

					int len = parseCount(rows[1], rows.length - 2);
					picUp.countryCodes = new String[len];
					picUp.countryNames = new String[len];
					for (f = 0; f < len; f++) {
						int i2 = rows[2 + f].indexOf('=');
						picUp.countryCodes[f] = rows[2 + f].substring(0, i2);
						picUp.countryNames[f] = rows[2 + f].substring(i2 + 1);
					}

					break;

				} // end switch
			}

		} else {
			// A null or empty reply, such as the empty array splitLines returns for an empty body,
			// is treated as an error rather than as status 0.
			throw new Exception("No response from server.");
		}
		return code;
	}

	/**
	 * Parses a count and rejects values below 0 or above max, the most items the received rows
	 * could hold; a non-numeric value throws NumberFormatException.
	 */
	private static int parseCount(String value, int max) throws Exception {
		int count = Integer.parseInt(value);
		if (count < 0 || count > max)
			throw new Exception("Invalid item count: " + count);
		return count;
	}

	/**
	 * Splits at each '\n' and trims every piece, which also drops a trailing '\r'. Empty lines
	 * between newlines are kept, but an empty remainder after the last newline is not: "a\r\nb\n"
	 * gives {"a", "b"}, and "" gives an empty array.
	 */
	public String[] splitLines(String src) {
		// 0a = '\n'
		int n = 1; // beginIndex
		int p = -1; // endIndex
		Vector result = new Vector();
		// p holds the index of the last newline found; it starts at -1 so the first search begins
		// at index 0.
		while (src.indexOf('\n', p + 1) >= 0) {
			n = p + 1;
			p = src.indexOf('\n', p + 1);
			result.addElement(src.substring(n, p).trim());
		}

		if (src.substring(p + 1).length() > 0)
			result.addElement(src.substring(p + 1).trim());

		String[] r = new String[result.size()];
		result.copyInto(r);
		return r;
	}

	/**
	 * Requests the country list, sending the session id and the device id stored by login as
	 * username, and parses it with task code 17 into the code and name arrays. Nothing here
	 * catches exceptions, so failures reach the caller, and the finally block closes the
	 * connection either way.
	 */
	public int getCountryList() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			// Aborts are checked before connecting and again before reading, so a nextState of -1
			// stops the request at either point.
			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			// The session id is appended right after '?' exactly as stored, with no parameter
			// name, followed by username set to deviceId, which stays null until login has run.
			String url = new StringBuffer().append(picUp.getCountryListUrl).append("?")
					.append(picUp.sessionId).append("&").append("username=")
					.append(deviceId)
					.toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 17);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Fetches the stored order address and, through task code 13, copies its fields into
	 * picUp.addressFields, the same slots sendAddress later posts.
	 */
	public int getAddress() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String url = new StringBuffer().append(picUp.getAddressUrl).append("?")
					.append(picUp.sessionId).append("&").append("username=")
					.append(deviceId)
					.toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 13);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Posts the address in picUp.addressFields as multipart form data together with the session
	 * id, then parses the reply with task code 16, which yields only the status.
	 */
	public int sendAddress() throws Exception {

		HttpConnection hconn = null;
		OutputStream os = null;
		int retCode = -1;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			// Each part opens with --AaB03x, then its headers, a blank line and the value, and the
			// body ends with --AaB03x--; the boundary text must not occur inside any value.
			String boundary = "AaB03x";

			// The session value is the text after the first '=' of picUp.sessionId, or the whole
			// id if it has none, since indexOf returns -1 and substring(0) keeps everything.
			// Fields are sent as Name, Surename, Street, Zip, City, Country, Company, taking
			// addressFields indices 0, 1, 2, 4, 5, 6, 3.
			byte[] contents = new StringBuffer()
					.append("--")
					.append(boundary)
					.append("\r\n")
					.append(
							"Content-Disposition: form-data; name=\"mobilesid\""
									+ "\r\n")
					.append("Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n")
					.append(
							picUp.sessionId.substring(
									picUp.sessionId.indexOf('=') + 1).trim())
					.append("\r\n")
					.append("--")
					.append(boundary)
					.append("\r\n")
					.append("Content-Disposition: form-data; name=\"Name\""
							+ "\r\n")
					.append("Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[0]).append("\r\n")
					.append("--").append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"Surename\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[1]).append("\r\n")
					.append("--").append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"Street\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[2]).append("\r\n")
					.append("--")
					.append(boundary)
					.append("\r\n")
					.append("Content-Disposition: form-data; name=\"Zip\""
							+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[4]).append("\r\n")
					.append("--").append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"City\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[5]).append("\r\n")
					.append("--").append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"Country\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[6]).append("\r\n")
					.append("--").append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"Company\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.addressFields[3]).append("\r\n")
					.append("--").append(boundary).append("--").toString()
					.getBytes();

			hconn = (HttpConnection) Connector.open(picUp.sendOrderAddressUrl,
					Connector.READ_WRITE);
			hconn.setRequestMethod(HttpConnection.POST);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");
			hconn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// Content-Length uses the byte count of the encoded body, which can differ from the
			// character count when a value holds non-ASCII characters.
			hconn.setRequestProperty("Content-Length", "" + contents.length);

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			// All request properties are set before the output stream opens, because
			// HttpConnection accepts no header changes once it leaves the setup state.
			os = hconn.openOutputStream();
			// Write string out to stream
			os.write(contents);
			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 16);

		} finally {
			if (os != null)
				os.close();
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Loads the cart and, through task code 7, replaces picUp.orderName and picUp.cartContents;
	 * removeCartItem and updateCart index that array with picUp.itemIndex.
	 */
	public int getCart() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String url = new StringBuffer().append(picUp.showCartUrl).append("?")
					.append(picUp.sessionId).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 7);
		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Loads the product list into picUp.priceInfos through task code 10; addToCart and updateCart
	 * look up product ids there, so this must run before them.
	 */
	public int getProductInfos() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String url = new StringBuffer().append(picUp.getProductInfosUrl).append("?")
					.append(picUp.sessionId).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 10);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Removes the cart entry at picUp.itemIndex by sending its id and product id; the reply is
	 * parsed with task code 15, which yields only the status.
	 */
	public int removeCartItem() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			// (Id) (Product)

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String url = new StringBuffer().append(picUp.removeCartItemUrl).append("?")
					.append(picUp.sessionId).append("&").append("Id=")
					.append(picUp.cartContents[picUp.itemIndex].id).append(
							"&Product=").append(
							picUp.cartContents[picUp.itemIndex].productId)
					.toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 15);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Changes the cart entry at picUp.itemIndex to the product named in formValues[0] with the
	 * count in formValues[1], then returns the status from task code 14.
	 */
	public int updateCart() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			// (Id) (Product) (Count)

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			// Maps the product name to its id by exact comparison against priceInfos; a name that
			// is not in the list throws before any connection opens.
			String sProductId = null;
			for (int i = 0; i < picUp.priceInfos.length; i++) {
				if (picUp.formValues[0].compareTo(picUp.priceInfos[i].product) == 0) {
					sProductId = picUp.priceInfos[i].id;
					break;
				}
			}
			if (sProductId == null)
				throw new Exception("Bad product id");

			String url = new StringBuffer().append(picUp.updateCartUrl).append("?")
					.append(picUp.sessionId).append("&").append("Id=")
					.append(picUp.cartContents[picUp.itemIndex].id).append(
							"&Product=").append(sProductId).append("&Count=")
					.append(picUp.formValues[1]).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 14);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Adds the picture under picUp.cursorIndex to the cart. The picture id string is appended as
	 * its own query part, while Product and Count are named parameters.
	 */
	public int addToCart() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			// (DirId+Id) (Product) (Count)

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String sProductId = null;
			for (int i = 0; i < picUp.priceInfos.length; i++) {
				if (picUp.formValues[0].compareTo(picUp.priceInfos[i].product) == 0) {
					sProductId = picUp.priceInfos[i].id;
					break;
				}
			}
			if (sProductId == null)
				throw new Exception("Bad product id");

			String url = new StringBuffer().append(picUp.addCartUrl).append("?")
					.append(picUp.sessionId).append("&").append(
							picUp.dirContents[picUp.cursorIndex].pictureId)
					.append("&Product=").append(sProductId).append("&Count=")
					.append(picUp.formValues[1]).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 6);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Queries the order status with the session id; task code 11 has no decoding case, so only the
	 * status row is used.
	 */
	public int getOrderStatus() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String url = new StringBuffer().append(picUp.getOrderStatusUrl).append("?")
					.append(picUp.sessionId).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));

			retCode = parseResponse(rows, 11);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Requests the contents of every directory in picUp.dirInfos, one connection per directory,
	 * and lets parseResponse merge them into picUp.dirContents. A status of 2 is passed on and any
	 * other status becomes 0. Each iteration overwrites the result, so the last directory's status
	 * is returned, and an exception from any directory ends the loop.
	 */
	public int refreshDirectoryContents() throws Exception {

		int retCode = 0;

		HttpConnection hconn = null;

		// Reset first, so an exception during the requests leaves the page limit at 0.
		picUp.maxCursorRow = 0;

		for (int i = 0; i < picUp.dirInfos.length; i++) {
			try {

				if (picUp.nextState == -1)
					throw new Exception("Send process aborted");

				// Each directory id is appended exactly as stored, after the session id.
				String url = new StringBuffer().append(picUp.dirContentsUrl).append("?")
						.append(picUp.sessionId).append("&").append(
								picUp.dirInfos[i].did).toString();

				hconn = (HttpConnection) Connector.open(url,
						Connector.READ);
				hconn.setRequestMethod(HttpConnection.GET);
				hconn
						.setRequestProperty(
								"User-Agent",
								"www.photo-studio.example GmbH. Picture upload application, running on "
										+ "SXG75");

				if (picUp.nextState == -1)
					throw new Exception("Send process aborted");
				String[] rows = splitLines(readResponseText(hconn));

				retCode = parseResponse(rows, 3);
				if (retCode != 2)
					retCode = 0;
			} finally {
				if (hconn != null)
					hconn.close();
			}
		}

		// 15 thumbnails per page
		if (picUp.dirContents != null) {
			// Pages hold 15 thumbnails, so the last page index is (n - 1) / 15: 31 entries give 2
			// and 15 give 0. With an empty array, Java's truncating division turns -1 / 15 into 0.
			picUp.maxCursorRow = (picUp.dirContents.length - 1)
					/ 15;
		} else {
			picUp.maxCursorRow = 0;
		}

		return retCode;
	}

	/**
	 * Fetches the directory list and, through task code 2, replaces picUp.dirInfos; content
	 * refreshes, content parsing and uploads all read that array.
	 */
	public int getDirectoryList() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String url = new StringBuffer().append(picUp.dirListUrl).append("?")
					.append(picUp.sessionId).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));
			retCode = parseResponse(rows, 2);

		} finally {
			if (hconn != null)
				hconn.close();
		}

		return retCode;
	}

	/**
	 * Posts the version, device id, a fixed password and the upper-cased locale to a fixed login
	 * address. It parses the reply with task code 0, which stores the service URLs and session id.
	 * Unlike the other requests it catches every exception and returns -1, including for an
	 * unknown key in the reply; values stored before that key stay set.
	 */
	public int login() throws Exception {

		HttpConnection hconn = null;
		OutputStream os = null;

		// stays -1 if the login fails
		int retCode = -1;
		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			// Default kept when the device.imei system property is absent: getProperty then
			// returns null, trim throws, and the catch keeps this value.
			deviceId = "000001234567890";
			try {
				deviceId = System.getProperty("device.imei").trim();
			} catch (Exception e) {
				// just keep default device id
			}

			String boundary = "AaB03x";

			// The Username part carries deviceId, which getCountryList and getAddress later send
			// again as username.
			byte[] contents = new StringBuffer()
					.append("--")
					.append(boundary)
					.append("\r\n")
					.append(
							"Content-Disposition: form-data; name=\"Version\""
									+ "\r\n")
					.append("Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n")
					.append("00.08")
					.append("\r\n")
					.append("--")
					.append(boundary)
					.append("\r\n")
					.append("Content-Disposition: form-data; name=\"Username\""
							+ "\r\n")
					.append("Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(deviceId).append("\r\n")
					.append("--").append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"Password\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append("none").append("\r\n").append("--")
					.append(boundary).append("\r\n").append(
							"Content-Disposition: form-data; name=\"Language\""
									+ "\r\n").append(
							"Content-Type: text/plain; charset=utf-8" + "\r\n")
					.append("\r\n").append(picUp.localeCode.toUpperCase())
					.append("\r\n").append("--").append(boundary).append("--")
					.toString().getBytes();

			// Connect to the server
			hconn = (HttpConnection) Connector.open(
					"http://upload-server.example/int/upload/login.php",
					Connector.READ_WRITE);

			// Set the request method and headers
			hconn.setRequestMethod(HttpConnection.POST);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");
			hconn.setRequestProperty("Content-Type", "multipart/form-data; "
					+ "boundary=" + boundary);
			hconn.setRequestProperty("Content-Length", "" + contents.length);

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			// Write the request body.
			os = hconn.openOutputStream();
			// Write string out to stream
			os.write(contents);

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");
			String[] rows = splitLines(readResponseText(hconn));
			retCode = parseResponse(rows, 0);

		} catch (Exception e) {

			// any failure returns -1

		} finally {

			if (os != null)
				os.close();
			if (hconn != null)
				hconn.close();

		}

		return retCode;
	}

	/**
	 * Reads the whole file into memory and sends it in packets of 10240 bytes, each as its own
	 * POST to picUp.uploadUrl with the session id. Every packet repeats the DirId, Filename,
	 * MimeType and Type parts and adds PacketCount, PacketNumber and the data part. targetType 0
	 * and 2 send image/jpg and 1 sends video/3gp. The result is 0 only when every packet was
	 * acknowledged with status 0.
	 */
	public int uploadPicture(String pictureName, int targetType)
			throws Exception {

		int retCode = -1;

		if (picUp.nextState == -1)
			throw new Exception("Send process aborted");

		// local path optional here, might just use selected item from picture
		// list
		String filename;

		// Without a given name and with optionFlags[1] off, the picture chosen by pictureIndex in
		// picturePaths is sent.
		if (pictureName == null && !PicUp.optionFlags[1]) {

			pictureName = picUp.picturePaths[picUp.pictureIndex];
			filename = picUp.getFileName(pictureName);
		} else {
			filename = picUp.getFileName(pictureName);
		}

		byte[] allData = PicUp.readFileBytes(pictureName);

		InputStream is = new ByteArrayInputStream(allData);
		int length = allData.length;

		/***************************************************
		 * send request to server
		 ***********************************************************************************/

		String boundary = "AaB03x";
		// The directory is always the first entry of dirInfos, using the text after its first '='
		// or the whole id when it has none.
		String message = new StringBuffer()
				.append("--")
				.append(boundary)
				.append("\r\n")
				.append("Content-disposition: form-data; name=\"DirId\"\r\n")
				.append("Content-Type: text/plain; charset=utf-8\r\n\r\n")
				.append(
						picUp.dirInfos[0].did.substring(picUp.dirInfos[0].did
								.indexOf('=') + 1)).append("\r\n")
				.append("--").append(boundary).append("\r\n").append(
						"Content-disposition: form-data; name=\"Filename\"")
				.append("\r\n").append(
						"Content-Type: text/plain; charset=utf-8").append(
						"\r\n").append("\r\n").append(filename).append("\r\n")
				.append("--").append(boundary).append("\r\n").append(
						"Content-disposition: form-data; name=\"MimeType\"")
				.append("\r\n")
				.append("Content-Type: text/plain; charset=utf-8").append(
						"\r\n").append("\r\n").toString();

		switch (targetType) {
		case 0: // picture
			message = new StringBuffer().append(message).append("image/jpg\r\n")
					.toString();
			break;

		case 1: // video
			message = new StringBuffer().append(message).append("video/3gp\r\n")
					.toString();
			break;

		case 2: // preview
			message = new StringBuffer().append(message).append("image/jpg\r\n")
					.toString();
			break;
		}

		switch (targetType) {
		case 0:
			message = new StringBuffer().append(message).append("--").append(
					boundary).append("\r\n").append(
					"Content-disposition: form-data; name=\"Type\"\r\n").append(
					"Content-Type: text/plain; charset=utf-8\r\n\r\n").append(
					"image\r\n").toString();
			break;

		case 1:
			message = new StringBuffer().append(message).append("--").append(
					boundary).append("\r\n").append(
					"Content-disposition: form-data; name=\"Type\"\r\n").append(
					"Content-Type: text/plain; charset=utf-8\r\n\r\n")
					.append("video\r\n").toString();
			break;

		case 2:
			message = new StringBuffer().append(message).append("--").append(
					boundary).append("\r\n").append(
					"Content-disposition: form-data; name=\"Type\"\r\n").append(
					"Content-Type: text/plain; charset=utf-8\r\n\r\n").append(
					"preview\r\n").toString();
			break;
		}

		// requestData ends with an opening boundary line, so each packet's own parts start
		// directly with their Content-disposition header.
		message = new StringBuffer().append(message).append("--")
				.append(boundary).append("\r\n").toString();

		byte[] requestData = message.getBytes();

		/***************************************************
		 * send data
		 ***********************************************************************************/

		int part = 10240;
		// Ceiling division: 25000 bytes give (25000 + 10239) / 10240 = 3 packets numbered 0 to 2,
		// and the last holds 25000 % 10240 = 4520 bytes. An exact multiple such as 20480 leaves
		// remainder 0, so the last packet is a full 10240. A length of 0 gives 0 packets, the loop
		// never runs, and -1 is returned.
		int packCount = (length + part - 1) / part;
		int lastPartNr = packCount - 1;
		int lastPartSize = length % part;
		int currPartNr = 0;
		int currentBytes;

		int bytesSent = 0;
		picUp.setProgress(0, length);

		// bytesSent grows only after a packet is acknowledged, so the loop ends either when all
		// bytes are confirmed or at the break on a nonzero status.
		while (bytesSent < length) {

			HttpConnection hconn = null;
			OutputStream os = null;

			picUp.busySeconds = 0;

			try {
				// The data part's filename is the file name with the packet number appended, so
				// packet 2 of pic.jpg is named pic.jpg2.
				message = new StringBuffer().append(
						"Content-disposition: form-data; name=\"PacketCount\""
								+ "\r\n").append(
						"Content-Type: text/plain; charset=utf-8" + "\r\n")
						.append("\r\n").append(packCount).append("\r\n")
						.append("--").append(boundary).append("\r\n").append(
								"Content-disposition: form-data; name=\"PacketNumber\"")
						.append("\r\n").append(
								"Content-Type: text/plain; charset=utf-8")
						.append(
								"\r\n").append("\r\n").append(currPartNr)
						.append("\r\n").append("--").append(boundary).append(
								"\r\n").append(
								"Content-disposition: form-data; name=\"Data\"; filename=\"")
						.append(filename).append(currPartNr).append("\"")
						.append("\r\n").toString();

				switch (targetType) {
				case 0:
					message = new StringBuffer().append(message).append(
							"Content-Type: image/jpg\r\n").toString();
					break;

				case 1:
					message = new StringBuffer().append(message).append(
							"Content-Type: video/3gp\r\n").toString();
					break;

				case 2:
					message = new StringBuffer().append(message).append(
							"Content-Type: image/jpg\r\n").toString();
					break;
				}

				message = new StringBuffer().append(message).append(
						"Content-Transfer-Encoding: binary\r\n\r\n")
						.toString();

				byte[] beginData = message.getBytes();

				// The closing boundary, preceded by the CRLF that ends the binary data.
				message = new StringBuffer().append("\r\n").append(
						"--" + boundary).append("--").toString();

				byte[] endData = message.getBytes();

				if (picUp.nextState == -1)
					throw new Exception("Send process aborted");

				// Connect to the server
				hconn = (HttpConnection) Connector.open(picUp.uploadUrl
						+ "?" + picUp.sessionId, Connector.READ_WRITE);
				// Set the request method and headers
				hconn.setRequestMethod(HttpConnection.POST);
				hconn.setRequestProperty("User-Agent",
						"www.photo-studio.example GmbH. Picture upload application, running on "
								+ "SXG75");
				hconn.setRequestProperty("Content-Type",
						"multipart/form-data; " + "boundary=" + boundary);
				// Content-Length is the fixed parts plus this packet's data size, which has to
				// match what is written below. For 25000 bytes, packets 0 and 1 add 10240 and
				// packet 2 adds 4520; an evenly dividing length adds a full part to its last
				// packet.
				currentBytes = requestData.length + beginData.length
						+ endData.length;

				if (currPartNr < lastPartNr)
					currentBytes += part;
				else
					currentBytes += (lastPartSize > 0 ? lastPartSize : part);
				hconn.setRequestProperty("Content-Length", "" + currentBytes);

				// Write the request body.
				os = hconn.openOutputStream();
				// This abort check comes after the stream opens but before any byte is written.
				if (picUp.nextState == -1)
					throw new Exception("Send process aborted");

				os.write(requestData);
				os.write(beginData);

				currentBytes = 0;

				if (currPartNr < lastPartNr) // full package
				{
					// Full packets are copied in buffer loads of 1024 bytes, ten per packet, and
					// progress is reported after each load.
					while (currentBytes < part) {

						int read = is.read(buffer, 0, buffer.length);
						currentBytes += read;
						os.write(buffer, 0, read);

						picUp.setProgress(bytesSent + currentBytes, length);
					}
				} else // last package, full size if the length divides evenly
				{
					// The last packet reads until its size is reached; the stream holds exactly
					// the remaining bytes, so 4520 arrives as four loads of 1024 and one of 424.
					int last = (lastPartSize > 0 ? lastPartSize : part);

					while (currentBytes < last) {

						int read = is.read(buffer, 0, buffer.length);
						currentBytes += read;
						os.write(buffer, 0, read);

						picUp.setProgress(bytesSent + currentBytes, length);
					}
				}

				os.write(endData);
				System.gc();

				if (picUp.nextState == -1)
					throw new Exception("Send process aborted");

				String[] rows = splitLines(readResponseText(hconn));

				// Task code 1 has no decoding case, so the reply contributes only its status.
				retCode = parseResponse(rows, 1);

				// A nonzero status ends the upload at once and becomes the result; packets already
				// acknowledged are not sent again.
				if (retCode == 0) {
					bytesSent += currentBytes;
					picUp.setProgress(bytesSent, length);
					currPartNr++;
				} else
					break; // out of
				// while
				// loop

			} finally {
				if (os != null)
					os.close();
				if (hconn != null)
					hconn.close();
			}
		}

		if (is != null) {
			is.close();
		}

		// A final status of 0 means every packet succeeded, because any other status breaks out of
		// the loop.
		if (retCode == 0) {

			// In multi-select mode the local file is deleted after the upload; failures there are
			// ignored, so they cannot turn a completed upload into an error.
			if (picUp.multiSelect) {
				try {
					FileConnection fileConn = (FileConnection) Connector
							.open(pictureName);
					if (fileConn.exists())
						fileConn.delete();
					fileConn.close();
				} catch (Exception e) {
					// deleting the local file is optional
				}
			}

			// With optionFlags[1] set the selection moves to the next position; otherwise
			// clampPage runs only when pictureIndex is above 0.
			if (PicUp.optionFlags[1])
				picUp.selectedPos++;
			else if (picUp.pictureIndex > 0) {
				picUp.clampPage();
			}

		}

		return retCode;
	}

	/**
	 * Deletes the item at picUp.cursorIndex on the server by appending its picture id after the
	 * session id, and parses the reply with task code 5, which may refresh the session id.
	 * picUp.busy is set while the request runs.
	 */
	public int deleteItem() throws Exception {

		int retCode = -1;

		HttpConnection hconn = null;

		picUp.busy = true;

		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			// A null entry, such as a slot the contents parse left empty, is refused before any
			// request is made.
			if (picUp.dirContents[picUp.cursorIndex] == null)
				throw new Exception("No content definition for requested item");

			String id = picUp.dirContents[picUp.cursorIndex].pictureId;

			// request resource
			String url = new StringBuffer().append(picUp.deleteItemUrl).append("?")
					.append(picUp.sessionId).append("&").append(id).toString();

			hconn = (HttpConnection) Connector.open(url,
					Connector.READ);
			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String[] rows = splitLines(readResponseText(hconn));
			retCode = parseResponse(rows, 5);

		} finally {

			if (hconn != null)
				hconn.close();
		}

		picUp.busy = false;

		return retCode;

	}

	/**
	 * Pictures are fetched at the reduced 320x240 resolution; other target types are unaffected by
	 * the flag.
	 */
	public int downloadItem(int targetType) throws Exception {
		return downloadItemWithResolution(targetType, false);
	}

	/**
	 * Fetches the item at picUp.cursorIndex: pictures (targetType 0) come from getItemUrl at
	 * 320x240, or at original size with fullResolution, and types 1 and 2 come from
	 * getItemVideoUrl as video or preview. A binary reply is kept in data and dataLength and
	 * returns 0. Any other content type is read as a status text and parsed with task code 4,
	 * returning the server status.
	 */
	public int downloadItemWithResolution(int targetType,
			boolean fullResolution) throws Exception {

		// on success the content is kept in data / dataLength

		int retCode = -1;

		HttpConnection hconn = null;
		InputStream is = null;

		picUp.busy = true;
		try {

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			String id = picUp.dirContents[picUp.cursorIndex].pictureId;

			// request resource

			if (targetType == 0) {
				String url;
				if (fullResolution) {
					url = new StringBuffer().append(picUp.getItemUrl).append("?")
							.append(picUp.sessionId).append("&").append(id)
							.append("&").append("Resolution=original")
							.toString();
				} else {
					url = new StringBuffer().append(picUp.getItemUrl).append("?")
							.append(picUp.sessionId)
							.append("&")
							.append(id)
							.append("&")
							.append("Resolution=")
							.append(320)
							.append("x")
							.append(240).toString();
				}
				// Opened in the default mode, while the other GET requests pass Connector.READ.
				hconn = (HttpConnection) Connector.open(url);
			} else {
				// Any targetType other than 1 or 2 sends an empty Type value.
				String type = "";
				switch (targetType) {
				case 1:
					type = "video";
					break;

				case 2:
					type = "preview";
					break;
				}

				String url = new StringBuffer().append(picUp.getItemVideoUrl).append("?")
						.append(picUp.sessionId).append("&").append(id)
						.append("&").append("Type=").append(type).toString();

				hconn = (HttpConnection) Connector.open(url,
						Connector.READ);

			}

			hconn.setRequestMethod(HttpConnection.GET);
			hconn.setRequestProperty("User-Agent",
					"www.photo-studio.example GmbH. Picture upload application, running on "
							+ "SXG75");

			if (picUp.nextState == -1)
				throw new Exception("Send process aborted");

			is = hconn.openInputStream();

			// The content type decides how the body is read: only image/jpg and video/3gp count as
			// binary here, so any other label, image/jpeg included, goes to the text path.
			String type = hconn.getType();

			if (type.compareTo("image/jpg") == 0
					|| type.compareTo("video/3gp") == 0) // binary content
			{
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				data = new byte[513];

				// Reads at most 512 bytes per call into the 513-byte array and appends them until
				// read returns 0 or -1; the array is then replaced by the collected bytes.
				int read = is.read(data, 0, data.length - 1);
				while (true) {
					bytestream.write(data, 0, read);
					read = is.read(data, 0, data.length - 1);
					if (read <= 0)
						break;
				}

				data = bytestream.toByteArray();
				dataLength = data.length;
				retCode = 0;

			}

			// otherwise the server sent a response text
			else {
				String[] rows = splitLines(readText(is));

				retCode = parseResponse(rows, 4);
			}

		} finally {

			if (is != null) {
				is.close();
			}
			if (hconn != null)
				hconn.close();
		}

		picUp.busy = false;

		return retCode;
	}

	/**
	 * Fills picUp.pageImages with up to 15 thumbnails for the page at picUp.cursorRow, each
	 * requested at 70x52. picUp.pageStamps records which absolute entry index each slot holds, so
	 * a slot that already holds the right image is not fetched again. Slots past the last entry
	 * are cleared. Failures inside the loop put an error image in the slot, and the method always
	 * returns 0 once past the first abort check.
	 */
	public int loadThumbnails() throws Exception {

		HttpConnection hconn = null;
		InputStream is = null;

		if (picUp.nextState == -1)
			throw new Exception("Send process aborted");

		// 15 thumbnails per page, the page might not be filled completely
		int i;
		// The bound covers a partly filled last page: with 40 entries and cursorRow 2, it stops
		// after 40 - 30 = 10 slots.
		for (i = 0; i < 15 && i < picUp.dirContents.length - picUp.cursorRow
				* 15; i++)
			try {
				// A slot is fetched only if its stamp does not match: slot 3 on page 2 must hold
				// stamp 33, otherwise it is loaded again.
				if (picUp.pageStamps.length <= i
						|| picUp.pageStamps[i] != picUp.cursorRow
								* 15 + i) {
					String id = null;
					if (picUp.dirContents[picUp.cursorRow * 15
							+ i] != null)
						id = picUp.dirContents[picUp.cursorRow
								* 15 + i].pictureId;

					if (id == null)
						throw new Exception(
								"Cannot get Id for requested item");

					// request resource
					String url = new StringBuffer().append(picUp.getItemUrl).append(
							"?").append(picUp.sessionId).append("&")
							.append(id).append("&").append("Resolution=")
							.append(70).append("x")
							.append(52).toString();

					hconn = (HttpConnection) Connector.open(url,
							Connector.READ);
					hconn.setRequestMethod(HttpConnection.GET);
					hconn.setRequestProperty("User-Agent",
							"www.photo-studio.example GmbH. Picture upload application, running on "
									+ "SXG75");

					if (picUp.nextState == -1)
						throw new Exception("Send process aborted");

					is = hconn.openInputStream();

					String type = hconn.getType();

					if (type.compareTo("image/jpg") == 0
							|| type.compareTo("image/jpeg") == 0) {
						// mark page in known state
						picUp.pageImages[i] = Image.createImage(is);
						// Only a decoded thumbnail gets its stamp; error images leave the stamp
						// unchanged, so those slots are requested again on the next call.
						picUp.pageStamps[i] = picUp.cursorRow
								* 15 + i;
					} else {

						// A non-image reply is expected to be a short status text, and longer
						// bodies are rejected; the status is parsed with task code 4, which can
						// set picUp.errorMessage.
						if (is.available() > 300) // max string length of expected
							// error
							throw new Exception("Not a response string");

						byte[] rawData = new byte[is.available()];
						is.read(rawData);
						String[] rows = splitLines(new String(rawData));
						parseResponse(rows, 4);

						// Even after a parsed status the slot shows an error image, because no
						// thumbnail arrived.
						picUp.pageImages[i] = Image.createImage("/error.png");
					}

					// Progress is reported on a 0 to 100 scale after each fetched slot, starting
					// from 80.
					if (i >= 20)
						picUp.setProgress(100, 100);
					else
						picUp.setProgress(80 + i, 100);
				}
			} catch (Exception ex) {

				// mark current image in order not to repeat this action
				picUp.pageImages[i] = Image
						.createImage("/images/error.png");
			} finally {
				if (is != null) {
					is.close();
				}
				if (hconn != null)
					hconn.close();
			}

		// fill tail of array with null images and unknown states
		while (i < picUp.pageImages.length) {
			// i is the first slot past this page's entries; every later image is dropped and its
			// stamp set to -1, which no entry index matches, so those slots count as unknown.
			picUp.pageImages[i] = null;
			picUp.pageStamps[i] = -1;
			i++;
		}

		return 0;
	}

	/**
	 * Opens the response stream, reads it to the end and closes it; it is called only after all
	 * headers and any request body are written, because reading the response ends the setup phase.
	 */
	String readResponseText(HttpConnection connection) throws Exception {
		InputStream is = connection.openInputStream();
		String text = readText(is);
		is.close();
		return text;
	}

	// reads a response text up to the end of the stream
	String readText(InputStream is) throws Exception {
		// Reads one byte at a time until -1, and each byte becomes one char with no charset
		// decoding.
		int ch;
		StringBuffer buf = new StringBuffer();
		while ((ch = is.read()) != -1) {
			buf.append((char) ch);
		}
		return new String(buf);
	}

}
