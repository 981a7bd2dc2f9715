/**
 * A shopping cart entry.
 */
public class PicUpCartContent
{
	public String product;
	public String count;
	public String price;
	public String id;
	public String productId;

	/**
	 * Parse the given line for the available parameters, store them in appropriate variables.
	 * @param parameter Parameter to parse
	 * @throws Exception On unknown parameter
	 */
	public void parse(String parameter) throws Exception
	{
		// Keys match case-insensitively; the value is the text after the first '=', trimmed. A
		// repeated key overwrites the earlier value.
		if (parameter.toLowerCase().startsWith("product="))
		{
			product = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
		else if (parameter.toLowerCase().startsWith("count="))
		{
			count = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
		else if (parameter.toLowerCase().startsWith("price="))
		{
			price = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
		else if (parameter.toLowerCase().startsWith("id="))
		{
			id = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
		else if (parameter.toLowerCase().startsWith("productid="))
		{
			productId = parameter.substring(parameter.indexOf('=') + 1).trim();
		}
		else
		{
			// Any other key aborts parsing of this entry.
			throw new Exception("PicUpCartContent - Unkown parameter: " + parameter);
		}
	}
	
}
