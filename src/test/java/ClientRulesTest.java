/*
 * Checks how PicUploadClient reads server answers: splitLines cuts an answer into trimmed lines,
 * and parseResponse must throw with an exact message when an item count does not fit the lines
 * after it, when a key is unknown, or when the answer is empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The rules PicUploadClient reads the service's answers by, on answers no job test gets from the stand-in. */
public class ClientRulesTest
{
	PicUploadClient client = new PicUploadClient(null);

	/**
	 * fail throws an AssertionError, which catch (Exception) does not catch, so an accepted answer
	 * fails the test; a refusal passes only with exactly this message.
	 */
	void refused(String answer, int task, String message)
	{
		try
		{
			client.parseResponse(client.splitLines(answer), task);
			fail("accepted: " + answer);
		}
		catch (Exception e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void countsThatDoNotMatchTheirLinesAreRefused()
	{
		refused("0\n3\n2\ndid=1\ndirname=Album", 2, "Invalid item count: 3");
		refused("0\n1\n3\ndid=1\ndirname=Album", 2, "Invalid item count: 3");
		refused("0\n-1\ndid=1", 3, "Invalid item count: -1");
		refused("0\n2\nproduct=A\nprice=1\nid=1", 10, "Invalid item count: 2");
		refused("0\n3\nDE=Germany\nAT=Austria", 17, "Invalid item count: 3");
	}

	@Test
	public void unknownKeysAndEmptyAnswersAreRefused()
	{
		refused("0\nfooturl=http://x", 0, "Login - Unkown Parameter: footurl=http://x");
		refused("0\nfree=1\ncolor=red", 5, "Delete Item - Unkown Parameter: color=red");
		refused("", 0, "No response from server.");
	}

	@Test
	public void answersAreSplitIntoTrimmedLines()
	{
		assertArrayEquals(new String[] { "0", "did=1", "x y" }, client.splitLines("0\r\n did=1\n x y "));
		assertArrayEquals(new String[] { "0", "1" }, client.splitLines("0\n1\n"));
	}
}
