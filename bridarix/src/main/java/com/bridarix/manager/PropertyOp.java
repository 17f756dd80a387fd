/*
 * Serves the set, unset and echo commands, one instance per Type, against the context's
 * Properties. The target is either "property" followed by a name, or "all". set prompts for a
 * value when none was given; set and unset refuse the database and domain keys; echo returns one
 * value or a sorted listing of every property.
 */
package com.bridarix.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Sets, unsets or echoes a context property.
 */
public class PropertyOp extends AbstractOperation
{
	enum Type
	{
		SET, UNSET, ECHO
	};

	private final Type type;
	private final static String ALL = "all";

	private final List<InputSpec> setSpecList = new ArrayList<>();

	public PropertyOp(ManagementContext context, Type type)
	{
		super(type.name().toLowerCase(), context);
		this.type = type;
		// This value spec is read only by the SET branch.
		setSpecList.add(new InputSpec("Property value", "value", null));
	}

	@Override
	public String getHelp()
	{
		switch (type)
		{
		case SET:
			return "set property {name} $value";
		case UNSET:
		case ECHO:
			return type.name().toLowerCase() + " ( property {name} | " + ALL + " )";
		}
		return null;
	}

	@Override
	public String doAction(String modifier, Iterable<String> args)
	{
		String name = null;
		if (modifier.equals(ALL))
		{
			name = ALL;
		}
		else if (modifier.equals("property") || modifier.equals(ALL))
		{
			Iterator<String> it = args.iterator();
			if (!it.hasNext())
			{
				throw new IllegalArgumentException("Missing property name");
			}
			name = it.next();
		}
		else
		{
			throw new IllegalArgumentException("Unknown target: " + modifier);
		}

		switch (type)
		{
		case SET:
			if (name.equals("database") || name.equals("domain"))
			{
				throw new IllegalArgumentException("Use \"manage\" to set " + name);
			}
			else
			{
				OperationParams params = getInputs(args, setSpecList);
				String value = params.getRequiredParam("value");
				getContext().getProperties().setProperty(name, value);
			}
			break;

		case UNSET:
			if (name.equals("database") || name.equals("domain"))
			{
				throw new IllegalArgumentException("Cannot unset " + name);
			}
			else
			{
				// The key is kept with an empty value instead of being removed, so "echo all"
				// still lists it as "name = ".
				getContext().getProperties().setProperty(name, "");
			}
			break;

		case ECHO:
			if (name.equals(ALL))
			{

				// The clone is a separate table, so dropping showHiddenConfig from the listing
				// leaves the context's properties untouched.
				Properties publicProps = (Properties) getContext().getProperties().clone();
				publicProps.remove("showHiddenConfig");

				// TreeMap orders the lines by key, such as "a = 1" before "b = 2".
				Map<String, String> map = new TreeMap<>();
				for (Map.Entry<Object, Object> entry : publicProps.entrySet())
				{
					map.put((String) entry.getKey(), (String) publicProps.get(entry.getKey()));
				}
				StringBuilder b = new StringBuilder();
				for (Map.Entry<String, String> elem : map.entrySet())
				{
					b.append(elem.getKey()).append(" = ").append(elem.getValue()).append("\n");
				}
				return b.toString();
			}
			else
			{
				// A name that is not set returns null.
				return getContext().getProperties().getProperty(name);
			}
		}
		return null;
	}
}
