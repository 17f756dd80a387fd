/*
 * Wraps a Properties set of command parameters and reads them as typed values: strings, enums,
 * ints, longs, booleans, "a-b" long pairs, data sizes and durations. The typed readers go through
 * getParam, so a missing key and a whitespace-only value both count as unset. populateProperties
 * fills gaps by prompting, and getQualifiedParams gathers "prefix:key" entries into a plain map.
 * Bad values surface as IllegalArgumentException naming the parameter.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.DataSize;
import com.bridarix.impl.util.Duration;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OperationParams
{
	/**
	 * Held as given by the constructor; populateProperties writes prompted values straight into
	 * this object.
	 */
	private final Properties properties;

	public OperationParams(Properties properties)
	{
		this.properties = properties;
	}

	public boolean isSet(String name)
	{
		return getParam(name) != null;
	}

	public String getParam(String name)
	{
		final String param = properties.getProperty(name);
		// A value of only spaces, such as "  ", reads as null, so isSet is false and the typed
		// readers fall back to their defaults or fail as missing.
		if (param != null && param.trim().isEmpty())
		{
			return null;
		}
		return param;
	}

	/**
	 * Populate properties from interactive input if they are not already set. If neither the given
	 * property nor its "without" counterpart is set, prompt the user.
	 */
	public void populateProperties(Iterable<AbstractOperation.InputSpec> inputSpecs, boolean shouldPrompt)
	{
		for (AbstractOperation.InputSpec inputSpec : inputSpecs)
		{
			// Unlike getParam, a present but blank value counts as set here, so it is not prompted
			// for.
			boolean hasProperty = properties.getProperty(inputSpec.getParamName()) != null;
			// The "without" counterpart only counts when it has a non-empty value; then the main
			// option must be absent, and no prompt is made.
			boolean hasWithoutParam = inputSpec.getWithoutParam() != null &&
				!StringUtils.isEmpty(properties.getProperty(inputSpec.getWithoutParam()));
			if (hasWithoutParam)
			{
				Preconditions.checkArgument(
					!hasProperty,
					String.format("Mutually exclusive options %s and %s provided.",
					inputSpec.getParamName(), inputSpec.getWithoutParam()));
				continue;
			}
			if (!hasProperty)
			{
				String value = inputSpec.prompt(shouldPrompt);
				// An empty answer is not stored, which leaves the parameter unset.
				if (!StringUtils.isEmpty(value))
				{
					properties.setProperty(inputSpec.getParamName(), value);
				}
			}
		}
	}

	/**
	 * Extract a map of keys and values from any properties with keys fitting the pattern '&lt;prefix&gt;:key'. The property values with such keys are
	 * mapped to 'key' in the returned map. If a qualified key does not contain a suffix after the ':', an exception is thrown.
	 * 
	 * @param prefix the prefix of the qualified keys without a colon
	 * @return a map of the keys and values
	 */
	public Map<String, String> getQualifiedParams(String prefix)
	{
		final Map<String, String> qualifiedParams = new HashMap<>();
		for (Map.Entry<Object, Object> entry : properties.entrySet())
		{
			String paramKey = (String) entry.getKey();
			// For prefix "env", key "env:HOME" with value "x" yields HOME -> x; a bare "env:"
			// fails the check below.
			if (paramKey.startsWith(prefix + ":"))
			{
				String keySuffix = paramKey.replaceFirst(prefix + ":", "");
				Preconditions.checkArgument(!StringUtils.isBlank(keySuffix), "Qualified key must contain a non-empty suffix");
				String paramValue = (String) entry.getValue();
				// if value is blank, ignore it
				if (!StringUtils.isBlank(paramValue))
				{
					qualifiedParams.put(keySuffix, paramValue);
				}
			}
		}
		return qualifiedParams;
	}

	public String getRequiredParam(String name)
	{
		final String param = getParam(name);
		if (param == null)
		{
			throw new IllegalArgumentException("Missing required parameter: " + name);
		}
		return param;
	}

	public <T extends Enum<T>> T getEnumParam(Class<T> type, String name)
	{
		String param = getParam(name);
		try
		{
			// A missing parameter makes valueOf throw NullPointerException, which is handled the
			// same way as an unknown constant name.
			return type.cast(Enum.valueOf(type, param));
		}
		catch (NullPointerException | IllegalArgumentException ex)
		{
			IllegalArgumentException illegalArgument;
			try
			{
				// Lists the constants in declaration order, such as "A | B | C", for the error
				// message; if reflection fails, the message quotes the rejected value instead.
				Method valuesMethod = type.getMethod("values", null);
				Enum[] values = (Enum[]) valuesMethod.invoke(null);
				StringBuffer validNames = new StringBuffer();
				boolean firstName = true;
				for (Enum anEnum : values)
				{
					if (firstName)
					{
						firstName = false;
					}
					else
					{
						validNames.append(" | ");
					}
					validNames.append(anEnum.name());
				}
				illegalArgument = new IllegalArgumentException(String.format("Valid values for parameter %s are: %s", name,
					validNames.toString()));
			}
			catch (Exception e)
			{
				illegalArgument = new IllegalArgumentException(String.format("Invalid value (%s) for parameter: %s", param, name));
			}
			throw illegalArgument;
		}
	}

	public int getIntParam(String name)
	{
		return getIntParam(name, 0);
	}

	public int getIntParam(String name, int defaultValue)
	{
		String param = getParam(name);
		// Missing or blank gives the default, which is 0 from the one-argument form; text that is
		// not a number throws.
		if (param == null)
		{
			return defaultValue;
		}
		try
		{
			return Integer.parseInt(param);
		}
		catch (NumberFormatException e)
		{
			throw makeException(name, e);
		}
	}

	public int getRequiredIntParam(String name)
	{
		String param = getRequiredParam(name);
		try
		{
			return Integer.parseInt(param);
		}
		catch (NumberFormatException e)
		{
			throw makeException(name, e);
		}
	}

	public long getLongParam(String name)
	{
		String param = getParam(name);
		if (param == null)
		{
			return 0;
		}
		try
		{
			return Long.parseLong(param);
		}
		catch (NumberFormatException e)
		{
			throw makeException(name, e);
		}
	}

	public long getRequiredLongParam(String name)
	{
		String param = getRequiredParam(name);
		try
		{
			return Long.parseLong(param);
		}
		catch (NumberFormatException e)
		{
			throw makeException(name, e);
		}
	}

	public boolean getBoolParam(String name)
	{
		return asBoolParam(getParam(name));
	}

	public boolean getRequiredBoolParam(String name)
	{
		return asBoolParam(getRequiredParam(name));
	}
	
	public static boolean asBoolParam(String value)
	{
		// A missing value is false. isTrue accepts y, yes, t and true in any case after trimming,
		// and any other text gives false rather than an error.
		if (value == null)
		{
			return false;
		}
		return isTrue(value); 
	}

	public static boolean isTrue(String str)
	{
		str = str.trim().toLowerCase();
		return str.equals("y") || str.equals("yes") || str.equals("t") || str.equals("true");
	}
	
	public Long getLongPairParameter(String name, int which, Long defaultValue)
	{
		String param = getParam(name);
		if (param == null)
		{
			return defaultValue;
		}

		int pos;
		// Only a '-' after the first character splits the value. So "10-20" gives 10 when which is
		// 1 and 20 otherwise, while "-5" has its dash at 0 and parses as -5 for either side. A
		// value with no dash is returned whole for both sides.
		if ((pos = param.indexOf('-')) > 0)
		{
			param = (which == 1) ? param.substring(0, pos) : param.substring(pos + 1);
		}
		
		try
		{
			return Long.parseLong(param);
		}
		catch (NumberFormatException e)
		{
			throw makeException(name, e);
		}
	}

	public long getOptionalDataSizeParam(String name, long defValue)
	{
		// The default is used only when the parameter is unset; a set value is converted to bytes
		// by DataSize.asBytes.
		return isSet(name) ? DataSize.asBytes(getParam(name)) : defValue;
	}

	public long getOptionalDurationParam(String name, long defValue)
	{
		// A set value is parsed by Duration and returned in microseconds.
		return isSet(name) ? new Duration(getParam(name)).asMicroSeconds() : defValue;
	}

	private IllegalArgumentException makeException(String paramName, Exception e)
	{
		// Rereads the raw value so the message quotes what was given, such as Invalid pid
		// parameter "abc".
		return new IllegalArgumentException("Invalid " + paramName + " parameter \"" + getParam(paramName) + "\"");
	}
}
