/*
 * Handles the "agent" command. "unreachable" resolves an agent from a host name and asks the
 * current domain to mark it unreachable; in interactive mode it first prints the domain's hosts
 * through a ShowOp. "deprovision" turns a serverId and/or a stableId into a single non-zero server
 * id and asks the domain to deprovision it. Input errors are thrown as IllegalArgumentException,
 * and a deprovision failure is wrapped by buildException.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Domain;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Marks an agent as unreachable or deprovisions a server.
 */
public class PeerOp extends AbstractOperation
{
	private static final String HOST = "host";
    private static final String SERVER_ID = "serverId";

	private final ShowOp show;

	public PeerOp(ManagementContext context)
	{
		super("agent", context);
		show = new ShowOp(context);
	}

	@Override
	public String getHelp()
	{
		return
				"agent unreachable $host\n" +
        "agent deprovision ( $serverId | $stableId )";
	}

	@Override
	public String doAction(String modifier, Iterable<String> args)
	{
		if (modifier.equals("unreachable"))
		{
			return peerLeft(args);
		}
		if (modifier.equals("deprovision"))
		{
			return deprovisionServer(args);
		}
		throw new IllegalArgumentException("Unknown target: " + modifier);
	}

	private String peerLeft(Iterable<String> args)
	{
		Domain domain = getContext().getCurrentDomain();

		if (getContext().isInteractive())
		{
			printHosts();
		}

		List<InputSpec> inputs = new ArrayList<>();
		inputs.add(new InputSpec("host", HOST, null));
		OperationParams params = getInputs(args, inputs);

		String host = params.getRequiredParam(HOST);

		Agent agent;
		try
		{
			// An unresolvable host name is a user error and is rethrown as one; any other I/O
			// failure is reported below as agent not found.
			agent = lookupAgent(host);
		}
		catch (UnknownHostException e)
		{
			throw new IllegalArgumentException(e);
		}
		catch (IOException e)
		{
			agent = null;
		}

		if (agent == null)
		{
			return "agent not found by host: " + host;
		}

		domain.unreachable(agent);
		return "request unreachable: " + agent.toString();
	}

	private String deprovisionServer(Iterable<String> args)
	{
		Domain domain = getContext().getCurrentDomain();

		List<InputSpec> inputs = new ArrayList<>();
		// Both inputs default to empty, so either may be left out; getParam then turns the blank
		// value into null.
		inputs.add(new InputSpec("ServerInfo id", SERVER_ID, ""));
		inputs.add(new InputSpec("Broker stableId", "stableId", ""));
		OperationParams params = getInputs(args, inputs);

		String serverIdStr = params.getParam(SERVER_ID);
		String stableId = params.getParam("stableId");

		Preconditions.checkArgument(!StringUtils.isBlank(serverIdStr) || !StringUtils.isBlank(stableId), "either serverId or stableId is required");

		long serverId = 0;
		if (serverIdStr != null)
		{
			try
			{
				serverId = Long.valueOf(serverIdStr);
			}
			catch (RuntimeException e)
			{
				throw new IllegalArgumentException("invalid " + SERVER_ID + " value, long value required: " + serverIdStr);
			}
		}

		// With both given, the id derived from stableId must equal serverId. With only stableId,
		// the derived id is used and printed so that the user sees which server is affected.
		if (stableId != null && serverIdStr != null)
		{
			long stableLong = StringUtils.stableLong(stableId);
      		Preconditions.checkArgument(stableLong == serverId, "serverId=%d does not match stableId %s=%d", serverId, stableId, stableLong);
		}
		else if (stableId != null)
		{
			serverId = StringUtils.stableLong(stableId);
			System.out.println(SERVER_ID + "=" + Long.toString(serverId));
		}

		try
		{
			// Zero is rejected here, which covers an explicit serverId of 0 and a stableId that
			// derives to 0.
			Preconditions.checkArgument(serverId != 0, "invalid serverId=%d", serverId);
			domain.deprovision(serverId);
		}
		catch (IOException | RuntimeException e)
		{
			throw buildException("Failed to deprovision server", e);
		}

		// Success returns null, so no message is shown.
		return null;
	}

	/**
	 * Runs the same query as "show domain hosts" through the ShowOp and prints its output.
	 */
	private void printHosts()
	{
		Collection<String> inp = new ArrayList<>();
		inp.add("hosts");
		System.out.println(show.doAction("domain", inp));
	}
}
