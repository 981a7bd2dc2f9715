/**
 * A directory information container.
 */
public class PicUpDirInfo
{
	public String did;
	public String sessionId;

	/**
	 * Parse the given line for the available parameters, store them in appropriate variables.
	 * Unknown parameters are ignored.
	 * @param parameter Parameter to parse
	 */
	public void parse(String parameter) throws Exception
	{
		// Unlike the other parsers, unknown keys are ignored without an error.
		if (parameter.toLowerCase().startsWith("did="))
		{
			// Keeps the whole trimmed parameter, key included.
			did = parameter.trim();
		}
		else if (parameter.toLowerCase().startsWith("pid="))
		{
			// accepted, not evaluated
		}
		else if (parameter.toLowerCase().startsWith("dirname="))
		{
			// accepted, not evaluated
		}
		else if (parameter.toLowerCase().startsWith("sid="))
		{
			sessionId = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
	}
}
