/*
 * Routes "remove" commands by their modifier. Database archive locations and backoff, alarm
 * definitions, templates, storage groups and host archive locations go to helper action classes.
 * Region, host address and process removals become evictions through evict, while domain
 * administrator and license removal is done here. I/O failures are rewrapped with a message naming
 * the action.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.Domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Removes a value from the domain.
 */
public class RemoveOp extends AbstractOperation
{
	/**
	 * Input specs for each command; the database inputs for host and region eviction default to
	 * empty, which evict reads as every database.
	 */
	private final List<InputSpec> accountSpecList = new ArrayList<>();
	private final List<InputSpec> evictProcessSpec = new ArrayList<>();
	private final List<InputSpec> evictHostSpec = new ArrayList<>();
	private final List<InputSpec> evictRegionSpec = new ArrayList<>();

	public RemoveOp(ManagementContext context)
	{
		super("remove", context);
		accountSpecList.add(new InputSpec("User name", "user", null));
		evictProcessSpec.add(new InputSpec("NodeId", "node-id", null));
		evictProcessSpec.add(new InputSpec("Database", "database", null));
		evictHostSpec.add(new InputSpec("Database", "database", ""));
		evictRegionSpec.add(new InputSpec("Database", "database", ""));
		evictRegionSpec.add(new InputSpec("Region", "regions", null));
	}

	@Override
	public String getHelp()
	{
		return "remove domain administrator $user\n" +
			"remove domain license\n" +
			ManagedDatabaseActions.getRemoveBackoffHelp() +
			ManagedDatabaseActions.getRemoveArchLocationHelp() +
			AlarmActions.getRemoveAlarmHelp()+
			TemplateActions.getRemoveHelp() +
			StorageGroupActions.getRemoveHelp() +
			"remove region $regions [ $database ]\n"+
			"remove host address {address} [ $database ]\n" +
			"remove process $node-id [ $database ]";
	}

	@Override
	public String doAction(String modifier, Iterable<String> args)
	{
		if (modifier.equals("database"))
		{
			// The type word is read through a fresh iterator, so the helpers below receive the
			// whole argument list, type word included.
			Preconditions.checkArgument(args.iterator().hasNext(), "Missing database type to remove: ( archiveLocation, backoff ) ");
			String type = args.iterator().next();

			if (type.equals("archiveLocation"))
			{
				return removeDatabaseArchiveLocation(args);
			}
			else if (type.equals("backoff"))
			{
				return removeDatabaseBackoffStats(args);
			}

			// Any other database type fails this check.
			Preconditions.checkArgument(false, "Unknown database type to remove: %s", type);
		}
		else if (modifier.equalsIgnoreCase("alarmDefinition"))
		{
			return new AlarmActions(getContext()).deleteAlarmDefinition(args);
		}
		else if (modifier.equals("template"))
		{
			return new TemplateActions(getContext()).removeTemplate(args);
		}
		else if (modifier.equalsIgnoreCase("storageGroup"))
		{
			return new StorageGroupActions(getContext()).removeStorageGroup(args);
		}
		else if (modifier.equals("region"))
		{
			return evictRegion(args);
		}
		else if (modifier.equals("host"))
		{
			Preconditions.checkArgument(args.iterator().hasNext(), "Missing host specifications (archiveLocations | address)");
			String type = args.iterator().next();

			if (type.equals("archiveLocations"))
			{
				return removeDatabaseArchiveLocations(args);
			}
			// Only "archiveLocations" and "address" get past this point.
			Preconditions.checkArgument(type.equals("address"), "Invalid host specifications " + type + ". Expecting (archiveLocations | address)");

			return evictHost(args);
		}
		else if (modifier.equals("process"))
		{
			return evictProcess(args);
		}
		else if (!modifier.equals("domain"))
		{
			throw new IllegalArgumentException("Unknown target: " + modifier);
		}

		// Reached only when the modifier is "domain".
		if (!args.iterator().hasNext())
		{
			throw new IllegalArgumentException("Missing domain type to remove: ( license | administrator )");
		}
		String type = args.iterator().next();
		if (type.equals("administrator"))
		{
			final OperationParams params = getInputs("user", args, accountSpecList);
			final String user = params.getRequiredParam("user");
			try
			{
				getContext().getCurrentDomain().removeAdministrator(user);
			}
			catch (IOException ioe)
			{
				throw buildException("Failed to remove domain administrator", ioe);
			}
		}
		else if (type.equals("license"))
		{
			try
			{
				// The license is removed by setting it to null.
				getContext().getCurrentDomain().setLicense(null);
			}
			catch (IOException ioe)
			{
				throw buildException("Failed to remove domain license", ioe);
			}
		}

		else
		{
			throw new IllegalArgumentException("Unknown type to remove: " + type);
		}

		// Success returns null, so no message is shown.
		return null;
	}

	private String removeDatabaseBackoffStats(Iterable<String> args)
	{
		try
		{
			return new ManagedDatabaseActions(getContext()).removeBackoffStats(args);
		}
		catch (IOException ioe)
		{
			throw buildException("Failed to remove database backoff", ioe);
		}
	}

	private String removeDatabaseArchiveLocation(Iterable<String> args)
	{
		return new ManagedDatabaseActions(getContext()).removeDatabaseArchiveLocation(args);
	}

	private String removeDatabaseArchiveLocations(Iterable<String> args)
	{
		try
		{
			return new ManagedDatabaseActions(getContext()).removeHostArchiveLocations(args);
		}
		catch (IOException ioe)
		{
			throw buildException("Failed to remove host archiveLocations", ioe);
		}
	}

	private String evictRegion(Iterable<String> args)
	{
		try
		{
			OperationParams params = getInputs(args, evictRegionSpec);
			String dbName = params.getParam("database");
			String regionList = params.getParam("regions");
			// Regions are split on whitespace, so "east west" becomes two regions in one request.
			String[] regions = regionList.split("\\s+");
			return evict(dbName, Domain.EvictionTarget.Regions, regions);
		}
		catch (IOException e)
		{
			throw buildException("Unable to issue remove region request", e);
		}
	}

	private String evictHost(Iterable<String> args)
	{
		try
		{
			OperationParams params = getInputs("address", args, evictHostSpec);
			String dbName = params.getParam("database");
			String address = params.getParam("address");
			return evict(dbName, Domain.EvictionTarget.Hosts, address);
		}
		catch (IOException e)
		{
			throw buildException("Unable to issue evict host request", e);
		}
	}

	private String evictProcess(Iterable<String> args)
	{
		try
		{
			OperationParams params = getInputs(args, evictProcessSpec);
			String dbName = params.getParam("database");
			String nodeId = params.getParam("node-id");
			// The node id must be all digits, such as "12".
			Preconditions.checkArgument(nodeId.matches("\\d*"), "Node ID must be a number");
			return evict(dbName, Domain.EvictionTarget.Nodes, nodeId);
		}
		catch (IOException e)
		{
			throw buildException("Unable to issue evict host request", e);
		}
	}

	/**
	 * Sends one eviction request per database and builds a text report. An empty database name
	 * means every database in the domain, which is refused for node ids. For example, evicting
	 * host "h1" from database "db" that evicts node 3 gives "Evicted nodes for database db:"
	 * followed by one indented line for that node.
	 */
	private String evict(String dbName, Domain.EvictionTarget target, String... ids) throws IOException
	{
		final Domain domain = getContext().getCurrentDomain();
		List<String> dbNames;
		if (StringUtils.isEmpty(dbName))
		{
			Preconditions.checkArgument(target != Domain.EvictionTarget.Nodes, "Must specify database name to evict nodes by nodeId");
			dbNames = domain.getDatabases().stream().map((db) -> db.getName()).collect(Collectors.toList());
		}
		else
		{
			dbNames = Arrays.asList(dbName);
		}
		final StringBuilder evictedNodes = new StringBuilder();
		for (String theDbName : dbNames)
		{
			try
			{
				// The same ids are sent to each database in turn.
				Collection<Long> nodeIds = domain.requestEviction(theDbName, target, ids);

				if (!nodeIds.isEmpty())
				{
					Database db = domain.getDatabase(theDbName);
					evictedNodes.append("Evicted nodes for database ").append(theDbName).append(":\n");
					for (Long nodeId : nodeIds)
					{
						// An evicted process may no longer be found (nor its database, once its
						// last process has gone); then only its node id is printed.
						com.bridarix.management.entity.Process p = db == null ? null : db.findProcessByNodeId(nodeId);

						if (p != null)
						{
							evictedNodes.append("  ").append(encodeProcess(p, false)).append('\n');
						}
						else
						{
							evictedNodes.append("  [ nodeId = ").append(nodeId).append(" ]\n");
						}
					}
				}
				else
				{
					evictedNodes.append("No nodes were evicted for database ").append(theDbName).append("\n");
				}
			}
			catch (RuntimeException | IOException e)
			{
				evictedNodes.append("Unable to evict nodes for database ").append(theDbName).append(": ").append(e.getMessage()).append("\n");
			}
		}
		return evictedNodes.toString();
	}
}
