/*
 * Collects string values by key and converts them on request. The strict getters turn a missing or
 * non-numeric value into InvalidFeedException, while getInt with a default returns that default
 * instead.
 */
package ua.cv.westward.dvoffline.types;

import java.util.HashMap;
import java.util.Map;

public class XmlFeedValues
{
	/**
	 * A later put with the same key replaces the earlier value.
	 */
	private final Map<String, String>
			mValues = new HashMap<String, String>();
	
	public void put(final String key, final String value)
	{
		mValues.put(key, value);
	}
	
	public boolean getBoolean(final String attrName) throws InvalidFeedException
	{
		// throws an exception in case of value is not present
		String value = mValues.get(attrName);
		try {
			int intValue = Integer.parseInt(value);
			// Only exactly 1 is true; 0, 2 or -1 all give false.
			return intValue != 1 ? false : true;
		} catch (NumberFormatException e)
		{
			throw new InvalidFeedException("PM feed contains non-digit, missing or empty <" + attrName + "> value");
		}
	}
	
	public int getInt(final String attrName) throws InvalidFeedException
	{
		String value = mValues.get(attrName);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e)
		{
			throw new InvalidFeedException("PM feed contains non-digit, missing or empty <" + attrName + "> value");
		}
	}
	
	public int getInt(final String attrName, final int def)
	{
		String value = mValues.get(attrName);
		try {
			// A missing key makes parseInt(null) throw NumberFormatException, so def is returned,
			// as it is for "abc".
			return Integer.parseInt(value);
		} catch (NumberFormatException e) { }
		return def;
	}

	public long getLong(final String attrName) throws InvalidFeedException
	{
		String value = mValues.get(attrName);
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e)
		{
			throw new InvalidFeedException("PM feed contains non-digit, missing or empty <" + attrName + "> value");
		}
	}
	
	public String getString(final String attrName)
	{
		// may return null if value is not present
		return mValues.get(attrName);
	}
}
