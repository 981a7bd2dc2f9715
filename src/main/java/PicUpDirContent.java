/**
 * A directory content entry: one picture of a folder.
 */
public class PicUpDirContent
{
	public String pictureId;
	public String name;
	public String size;
	public String sessionId;

	/**
	 * Parse the given line for the available parameters, store them in appropriate variables.
	 * @param parameter Parameter to parse
	 * @throws Exception On unknown parameter
	 */
	public void parse(String parameter) throws Exception
	{
		// Keys match case-insensitively; a repeated key overwrites the earlier value.
		if (parameter.toLowerCase().startsWith("id="))
		{
			// Keeps the whole trimmed parameter, key included, as do name and size; only sid is
			// cut to its value.
			pictureId = parameter.trim();
		}
		else if (parameter.toLowerCase().startsWith("mimetype="))
		{
			// accepted, not evaluated
		}
		else if (parameter.toLowerCase().startsWith("name="))
		{
			name = parameter.trim();
		}
		else if (parameter.toLowerCase().startsWith("size="))
		{
			size = parameter.trim();
		}
		else if (parameter.toLowerCase().startsWith("sid="))
		{
			sessionId = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
		else if (parameter.toLowerCase().startsWith("resolution="))
		{
			// accepted, not evaluated
		}
		else if (parameter.toLowerCase().startsWith("desc="))
		{
			// accepted, not evaluated
		}
		else if (parameter.toLowerCase().startsWith("length="))
		{
			// accepted, not evaluated
		}
		else if (parameter.toLowerCase().startsWith("type="))
		{
			// accepted, not evaluated
		}
		else
		{
			// Keys not listed above abort parsing of this entry.
			throw new Exception("PicUpDirContent - Unkown parameter: " + parameter);
		}
	}
	
}
