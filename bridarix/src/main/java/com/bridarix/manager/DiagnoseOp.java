/*
 * Implements the diagnose command, which gathers diagnostic material from a domain, a database, a
 * host or a single process into an output directory, or dumps Raft logs or Raft state machine
 * states there. doAction parses the options against one of several input lists and turns them into
 * an EngOpts. It then hands off to a collect method that picks the agents and processes in scope
 * and checks the output directory's free space. collectDiagnostics asks each agent for system
 * info, logs and optionally the binary, and writes a domain summary from each broker agent. It
 * then collects process cores on worker threads, bounded by a latch timeout. Context properties
 * and the interactive flag are changed during the broker summaries and restored afterwards.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.IOUtils;
import com.bridarix.impl.util.NuoLogFormatter;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DbDescription;
import com.bridarix.management.entity.Process;
import com.bridarix.management.impl.entity.FileUtil;
import com.bridarix.management.impl.entity.SecureSocketListener;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiagnoseOp extends AbstractOperation {
    protected static final Logger logger = Logger.getLogger(DiagnoseOp.class.getName());
    /**
     * Yields a 14-digit timestamp used to name the fallback subdirectory when the output directory
     * already exists and overwrite is off.
     */
    protected static final DateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");
    protected static final String SUBDIR_PREFIX = "nuodiag-";
	/**
	 * Inputs for the domain, database and host scopes; the process, raftlog, raftStateMachines and
	 * adminOnly scopes use the separate lists below.
	 */
	private final List<InputSpec> paramList = new ArrayList<InputSpec>();
    private final List<InputSpec> processParamList = new ArrayList<InputSpec>();
    private final List<InputSpec> raftLogParamList = new ArrayList<InputSpec>();
    private final List<InputSpec> raftStateMachineParamList = new ArrayList<InputSpec>();
    private final List<InputSpec> adminOnlyParamList = new ArrayList<InputSpec>();

    public DiagnoseOp(ManagementContext context) {
        super("diagnose", context);
        paramList.add(new InputSpec("Output directory for diagnostic data", "outdir", null));
        paramList.add(new InputSpec("Request full core dumps: true/false/none (none)", "fullcore", ""));
        paramList.add(new InputSpec("Request full metadata: full/none (none)", "metadata", ""));
        paramList.add(new InputSpec("Request executable binary: true/false (true)", "binary", ""));
        paramList.add(new InputSpec("Requests for multiple processes: true/false (true)", "parallel", ""));
        paramList.add(new InputSpec("Overwrite outdir if exists: true/false (false)", "overwrite", ""));
        paramList.add(new InputSpec("Collect cores inside $LOGDIR: true/false (true)", "collectCore", ""));
        // The copy is taken before host and timeout are added. The process list therefore gets
        // host right after the shared options, and both lists then end with the same timeout spec
        // instance.
        processParamList.addAll(paramList);
        processParamList.add(new InputSpec("Host where process is running", "host", null));
        InputSpec timeout = getTimeoutInputSpec();
        paramList.add(timeout);
        processParamList.add(timeout);
        raftLogParamList.add(new InputSpec("Output directory for raftlog data", "outdir", null));
        raftLogParamList.add(new InputSpec("Overwrite outdir if exists: true/false", "overwrite", ""));
        raftStateMachineParamList.add(new InputSpec("Output directory for diagnostic data", "outdir", null));
        raftStateMachineParamList.add(new InputSpec("List of state machines to show", "stateMachineNames", "ALL"));
        raftStateMachineParamList.add(new InputSpec("Overwrite outdir if exists: true/false", "overwrite", ""));
        adminOnlyParamList.add(new InputSpec("Output directory for admin only diagnostic data", "outdir", null));
    }

    @Override
    public String getHelp() {
        String opts = " $outdir [ $fullcore ] [ $metadata ] [ $binary ] [ $parallel ] [ $overwrite ] [ $timeout ] [ $collectCore ]\n";
        return "diagnose domain" + opts +
                "diagnose database {database}" + opts +
                "diagnose host {host}" + opts +
                "diagnose process {pid} $host" +  opts +
                "diagnose raftlog $outdir [ $overwrite ]\n" +
                "diagnose raftStateMachines $outdir [ $stateMachineNames ] [ $overwrite ]\n" +
                "diagnose adminOnly $outdir";
    }

    /**
     * Turns the raw string options into enum choices with their defaults applied. coreOpts and
     * instrOpts are not final because doAction resets instrOpts after construction.
     */
    class EngOpts {
        CoreOpt coreOpts;
        InstrOpts instrOpts;
        final BinaryOpts binOpts;
        final ThreadOpts workOpts;
        final LogOpts logOpts;
        final boolean isOverwrite;

        EngOpts(OperationParams params) {
            // Starts at core, so any non-blank value that is neither "none" nor true, for example
            // "false", ends up as a regular (non-full) core request.
            CoreOpt fullCore = CoreOpt.core;
            String fullParam = params.getParam("fullcore");
            if(StringUtils.isBlank(fullParam))
                fullParam = CoreOpt.none.name();
            if("none".equalsIgnoreCase(fullParam))
                fullCore = CoreOpt.none;
            else if(OperationParams.isTrue(fullParam))
                fullCore = CoreOpt.fullCore;

            String instrParam = params.getParam("metadata");
            if(StringUtils.isBlank(instrParam))
                instrParam = InstrOpts.none.name();
            InstrOpts instrOpt;
            try {
                // valueOf is case-sensitive and accepts only the exact constant names, so "FULL"
                // is rejected here with a message listing the two accepted values.
                instrOpt = InstrOpts.valueOf(instrParam);
            } catch(IllegalArgumentException e) {
                throw new IllegalArgumentException(
                        String.format("invalid metadata parameter value: %s."
                                + " Use: %s/%s", instrParam, InstrOpts.none.name(),
                                InstrOpts.full.name()));
            }

            String binaryParam = params.getParam("binary");
            if(StringUtils.isBlank(binaryParam))
                binaryParam = "true";
            // A blank binary option means true, so the executable is requested unless the user
            // turns it off explicitly.
            BinaryOpts binVal = OperationParams.isTrue(binaryParam) ? BinaryOpts.binary : BinaryOpts.none;

            String thrParam = params.getParam("parallel");
            if(StringUtils.isBlank(thrParam))
                thrParam = "true";
            // A blank parallel option means one worker per process; false groups processes into
            // one worker per agent.
            ThreadOpts thrVal = OperationParams.isTrue(thrParam) ? ThreadOpts.parallel : ThreadOpts.perHost;

            String logParam = params.getParam("collectCore");
            // A blank collectCore keeps logAndCore; only an explicit non-true value switches to
            // logOnly.
            LogOpts logOpt = LogOpts.logAndCore;
            if(!StringUtils.isBlank(logParam)) {
                logOpt = OperationParams.isTrue(logParam) ? LogOpts.logAndCore : LogOpts.logOnly;
            }

            isOverwrite = params.getBoolParam("overwrite");
            this.instrOpts = instrOpt;
            this.coreOpts = fullCore;
            this.workOpts = thrVal;
            this.binOpts = binVal;
            this.logOpts = logOpt;
        }

        public boolean isOverwrite() {
            return isOverwrite;
        }
    }

    enum CoreOpt {
        fullCore,
        core,
        none
    }

    enum InstrOpts {
        full,
        none
    }

    enum BinaryOpts {
        binary,
        none
    }

    enum ThreadOpts {
        parallel,
        perHost
    }

    enum LogOpts {
		logOnly,
		logAndCore
	}

    @Override
    public String doAction(String modifier, Iterable<String> options) {
        String result = "";
        OperationParams params;
        if(modifier.equals("domain"))
            params = getInputs(options, paramList);
        else if(modifier.equals("database")|| modifier.equals("host"))
            params = getInputs(modifier, options, paramList);
        else if(modifier.equals("process"))
            params = getInputs(modifier, options, processParamList);
        else if(modifier.equals("raftlog"))
            params = getInputs(options, raftLogParamList);
        else if(modifier.equals("raftstatemachines")) {
            OperationParams stateParams = getInputs(options, raftStateMachineParamList);
            return collectRaftStateMachines(stateParams);
        } else if(modifier.equals("adminonly")) {
            params = getInputs(options, adminOnlyParamList);
            // The new Properties takes the context properties as defaults, so the values set below
            // win for this run. Binary, cores, metadata and collectCore are forced off so that
            // EngOpts yields an admin-only run.
            Properties prop = new Properties(getContext().getProperties());
            prop.setProperty("binary", "false");
            prop.setProperty("fullcore", "none");
            prop.setProperty("metadata", "none");
            prop.setProperty("collectCore", "false");
            prop.setProperty("outdir", params.getParam("outdir"));
            params = new OperationParams(prop);
            // Fills in only the adminOnly inputs, that is outdir, from the rebuilt properties,
            // prompting if the context asks for it.
            params.populateProperties(adminOnlyParamList, getContext().shouldPrompt());
        } else
            throw new IllegalArgumentException("Unknown scope: " + modifier);
        EngOpts opts = new EngOpts(params);
        String outDirStr = params.getRequiredParam("outdir");
		int timeout = (int) getTimeout(params, "diagnoseTimeout");
		// A metadata request is only warned about and downgraded to none, so the
		// process-diagnostics branch in collectEngDiagnostics is not triggered from here.
		if(opts.instrOpts != InstrOpts.none) {
			System.out.printf("WARNING: 'metadata %s' is no longer supported\n", opts.instrOpts);
			opts.instrOpts = InstrOpts.none;
		}
		// raftlog returns its own result directly; EngOpts serves there only to carry the
		// overwrite flag.
		if(modifier.equals("domain"))
            result = collectDomainDiagnostics(params, opts, outDirStr, timeout, false);
        else if(modifier.equals("database"))
            result = collectDatabaseDiagnostics(params, opts, outDirStr, timeout);
        else if(modifier.equals("host"))
            result = collectHostDiagnostics(params, opts, outDirStr, timeout);
        else if(modifier.equals("process"))
            result = collectProcessDiagnostics(params, opts, outDirStr, timeout);
        else if(modifier.equals("raftlog"))
            return collectRaftLogs(outDirStr, opts);
        else if(modifier.equals("adminonly")) {
            result = collectDomainDiagnostics(params, opts, outDirStr, timeout, true);
        }
        return result;
    }

	String collectDomainDiagnostics(OperationParams params, EngOpts opts, String outDirStr, int timeout,
			Boolean adminOnly) {
        // Gathers the processes of every peer agent, so the disk-space check below counts all of
        // them.
        List<Agent> agents = new ArrayList<>(getContext().getCurrentDomain().getPeers());
		List<Process> processes = new ArrayList<>();
        for(Agent a : agents)
            processes.addAll(a.getProcesses());

        File dir = checkOutDirectory(outDirStr, opts, agents.size(), processes.size());
		// The admin-only path skips system dependencies and engine cores and collects agent-side
		// data and broker summaries only.
		if(adminOnly) {
			collectAdminDiagnostics(agents, processes, opts, dir, timeout, false);
			return "Done";
		}
		return collectDiagnostics(agents, processes, opts, dir, timeout);
	}

    String collectDatabaseDiagnostics(OperationParams params, EngOpts opts, String outDirStr, int timeout) {
        Database db = getContext().getCurrentDomain().getDatabase(params.getRequiredParam("database"));
        Preconditions.checkArgument(null != db, "Requires a valid database");

        // Agents are added once per process, so an agent hosting several of the database's
        // processes appears several times. It is then visited once per entry and counted once per
        // entry in the disk estimate.
        List<Process> processes = new ArrayList<>(db.getProcesses());
        List<Agent> agents = new ArrayList<>();
        for(Process p : processes)
            agents.add(p.getAgent());

        File dir = checkOutDirectory(outDirStr, opts, agents.size(), processes.size());
        return collectDiagnostics(agents, processes, opts, dir, timeout);
    }

    String collectHostDiagnostics(OperationParams params, EngOpts opts, String outDirStr, int timeout) {
        List<Agent> agents = new ArrayList<>();
        // Fails with "Unable to find agent" if the host option does not resolve; the agent's
        // processes are then all collected.
        agents.add(findAgent(params.getParam("host")));
        List<Process> processes = new ArrayList<>(agents.get(0).getProcesses());

        File dir = checkOutDirectory(outDirStr, opts, agents.size(), processes.size());
        return collectDiagnostics(agents, processes, opts, dir, timeout);
    }

    String collectProcessDiagnostics(OperationParams params, EngOpts opts, String outDirStr, int timeout) {
        List<Agent> agents = new ArrayList<>();
        agents.add(findAgent(params.getParam("host")));
        List<Process> allProcesses = new ArrayList<>(agents.get(0).getProcesses());
        List<Process> processes = new ArrayList<>();
        // Only the first process on that agent with a matching pid is kept; the check below
        // rejects the request if none matches.
        int pid = params.getIntParam("process");
        for(Process p : allProcesses)
            if(p.getPid() == pid) {
                processes.add(p);
                break;
            }
        Preconditions.checkArgument(!processes.isEmpty(), "No process with given pid");

        File dir = checkOutDirectory(outDirStr, opts, agents.size(), processes.size());
        return collectDiagnostics(agents, processes, opts, dir, timeout);
    }

    /**
     * Wraps a lookup IOException via buildException and turns a null lookup result into an
     * argument failure, so callers always get a non-null agent.
     */
    private Agent findAgent(String address) {
        Agent agent = null;
        boolean found;
        try {
            agent = lookupAgent(address);
            found = null != agent;
        } catch(IOException e) {
            throw buildException("Unable to find agent", e);
        }
        Preconditions.checkArgument(found, "Unable to find agent");
        return agent;
    }

    // this is where the actual work gets done - the above APIs only prepare the data
    private String collectDiagnostics(List<Agent> agents, List<Process> processes, EngOpts opts, File outDir, int timeout) {

        // first, diagnostics from admin agents
		collectAdminDiagnostics(agents, processes, opts, outDir, timeout, true);

		// then engine
		collectEngineDiagnostics(processes, opts, outDir, timeout);
        // Admin diagnostics always run first with collectDeps true; engine cores follow only after
        // all agents have been handled.
        return "Done";
    }

	/**
	 * Groups processes into work items, keyed by agent id in perHost mode or by process uid
	 * otherwise, and starts one named thread per group. maxDepth is the size of the largest group.
	 * For example, in perHost mode with three processes on agent A and one on B there are two
	 * threads, maxDepth is 3, and the wait is 3 * timeout.
	 */
	private void collectEngineDiagnostics(List<Process> processes, EngOpts opts, File outDir, int timeout) {
		Map<String, List<Process>> work = new HashMap<>();
		int maxDepth = 0;

		for(Process p : processes) {
			String id = (opts.workOpts == ThreadOpts.perHost) ? p.getAgentId() : p.getUid();
			if(!work.containsKey(id))
				work.put(id, new ArrayList<Process>());
			work.get(id).add(p);
			if(work.get(id).size() > maxDepth)
				maxDepth = work.get(id).size();
		}

		int num = work.size();
		Thread threads[] = new Thread[num];
		for(int k = 0; k < num; k++)
			threads[k] = null;
		// One count per group; each worker counts down after finishing all of its processes, so
		// await returns only once every group is done.
		final CountDownLatch latch = new CountDownLatch(num);
		int i = 0;
		for(Map.Entry<String, List<Process>> elem: work.entrySet()) {
			final List<Process> procs = elem.getValue();
			final String workId = elem.getKey();
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					// Prints a worker banner only when a group holds more than one process, which
					// happens in perHost mode or when uids repeat.
					if(procs.size() > 1)
						System.out.println(String.format("Worker [%s] (%d) ..", workId, procs.size()));
					for(Process p : procs)
						collectEngDiagnostics(p, opts, outDir, timeout);
					latch.countDown();
				}
			}, workId);
			threads[i].start();
			i++;
		}
		// wait up to timeout * maxDepth ms
		try {
			if(!latch.await(timeout * maxDepth, TimeUnit.MILLISECONDS))
				throw new TimeoutException();
		} catch(InterruptedException | TimeoutException ie) {
			// On an interrupt or a timeout, interrupts every worker that was started before
			// reporting how many were still outstanding.
			for(int k = 0; k < num; k++)
				if(threads[k] != null)
					threads[k].interrupt();
			// latch.getCount() at this point gives the number of groups that had not finished, out
			// of num groups started.
			throw new IllegalStateException(String.format(
					"timeout waiting for %d/%d process diagnostics to finish",
                    latch.getCount(), num), ie);
		}
	}

    /**
     * Each step catches its own exceptions and only reports them, so one failing process never
     * stops the worker's remaining processes or the latch countdown.
     */
    private void collectEngDiagnostics(Process p, EngOpts opts, File outDir, int timeout) {
        if(opts.instrOpts == InstrOpts.full) {
            String output = String.format( "Retrieving diagnostics from %s at %s:%s",
                    p.getProcessType().name(), p.getAddressString(), p.getPid());
            System.out.println(output);
            try {
                p.collectDiagnostics(outDir.getAbsolutePath(), timeout);
                System.out.println(output + " done");
            } catch(Exception e) {
                log("Error obtaining process diagnostics: ", e);
                System.out.println(String.format("Error collecting diagnostics from process [%s] : [%s]: ", p
                        .toString(), e.getMessage()));
            }
        }
		// Both core and fullCore go through collectCore; the core/full distinction affects only
		// the disk estimate in checkOutDirectory, and the options object is passed along
		// unchanged.
		if(opts.coreOpts != CoreOpt.none) {
			String output = String.format("Collecting core from %s at %s:%s",
					p.getProcessType().name(), p.getAddressString(), p.getPid());
			System.out.println(output);
			try {
				p.collectCore(outDir.getAbsolutePath(), timeout);
				System.out.println(output + " done");
			} catch(Exception e) {
				log("Error obtaining process core: ", e);
				System.out.println(String.format("Error collecting core from process [%s] : [%s]", p.toString(), e
                        .getMessage()));
			}
		}
	}

	/**
	 * Sends the same FileList request tag to each agent: sysinfo and logs always, sysdeps from
	 * collectDeps, binary from the options, and a logOpt child saying whether cores under the log
	 * directory are included.
	 */
	private void collectAdminDiagnostics(List<Agent> agents, List<Process> processes,
			EngOpts opts, File outDir, int timeout, Boolean collectDeps) {
		boolean collectBinary = (opts.binOpts != BinaryOpts.none);
		boolean collectCore = (opts.logOpts == LogOpts.logAndCore);

		Tag fileList = TagFactory.createTag("FileList");
		fileList.addAttribute("sysinfo", true);
		fileList.addAttribute("sysdeps", collectDeps.booleanValue());
		fileList.addAttribute("logs", true);
		fileList.addAttribute("binary", collectBinary);
		Tag logTag = TagFactory.createTag("logOpt");
		logTag.addAttribute("collectCore", collectCore);
		fileList.addChild(logTag);

		for(Agent a : agents) {
			// Reset per agent; it stays false if the agent call throws, which makes a separate
			// binary request still happen for that agent.
			boolean collectedToOneZip = false;

			try {				
				System.out.printf("Collecting diagnostics from agent %s:%s\n",a.getAddressString(), a.getPort());
				collectedToOneZip = a.collectDiagnostics(outDir.getAbsolutePath(), timeout, fileList);
				System.out.println("done");
			} catch(Exception e) {
				log("Error obtaining process diagnostics: ", e);
				System.out.println(String.format("Error collecting data from the agent [%s] : [%s]", a.toString(), e
						.getMessage()));
			}

			// The binary is fetched separately only when binaries are wanted and the agent did not
			// already report packing everything into one zip.
			if(opts.binOpts == BinaryOpts.none || collectedToOneZip)
				continue;
			try {
				System.out.printf("Collecting executable binary from agent %s:%s\n", a.getAddressString(), a.getPort());
				a.collectExecutableBinary(outDir.getAbsolutePath(), timeout);
				System.out.println("done");
			} catch(Exception e) {
				log("Error obtaining host executable binary: ", e);
				System.out.println(String.format("Error collecting executable binary from the agent [%s] : [%s]", a
						.toString(), e.getMessage()));
			}
		}

		// Runs even if every agent call above failed, because those failures are only reported.
		collectConnectivityInfo(agents, outDir);
	}

    /**
     * Writes a domain-summary log for each broker agent in the list by running show, list and
     * capture commands against it; non-broker agents are skipped.
     */
    private void collectConnectivityInfo(List<Agent> agents, File outDir) {
        // temporarily override user settings; restored below
        String showServerConfig = getContext().getProperties().getProperty("showServerConfig", Boolean.toString(false));
        // Forces server config and host stable ids into the show output; the previous values,
        // defaulting to false when unset, are put back in the outer finally.
        getContext().getProperties().setProperty("showServerConfig", Boolean.toString(true));
        String showHostStableId = getContext().getProperties().getProperty("showHostStableId", Boolean.toString(false));
        getContext().getProperties().setProperty("showHostStableId", Boolean.toString(true));
        // make sure we do (not) prompt
        boolean isInteractive = getContext().isInteractive();
        // Turned off so the commands run below never stop to prompt; the original flag is restored
        // in the outer finally.
        getContext().setInteractive(false);
        boolean enableTLS = getContext().getCurrentIdentity() instanceof SecureSocketListener.TLSSecureIdentity;
    	try {
	    	for(Agent a : agents) {
	    		OutputStream os = null;
	    		NuoManager manager = null;
	    		if(!a.isBroker())
	    			continue;
	    		try {
	    			os = new FileOutputStream(new File(outDir, FileUtil.genFileName(a, 0, "domain-summary", "log")));
	    			System.out.printf("Collecting domain summary from broker %s:%s\n", a.getAddressString(), a.getPort());
	    			os.write(("Current time: " + NuoLogFormatter.now() + "\n").getBytes());
	    			String addr = Util.getAddressString(a) + ":" + a.getPort();
	    			ManagementContext ctx;
	    			// Avoid creating another session to the same broker which 'this' is attached to
	    			if(a.equals(getContext().getCurrentDomain().getEntryBroker())) {
	    				ctx = getContext();
	    			} else {
	    				manager = getManagerSession(a, addr, enableTLS, getContext().getProperties());
	    				ctx = manager.getContext();
	    			}
	    			Preconditions.checkArgument(ctx.getCurrentDomain() != null, "null domain for %s", addr);
	    			runOp(a, new ShowOp(ctx), os, "domain", "summary");
	    			runOp(a, new ShowOp(ctx), os, "domain", "serverConfig");
	    			runOp(a, new ShowOp(ctx), os, "host", "properties host " + addr);
	    			runOp(a, new DomainStateOp(ctx), os, "list", "");
	    			runOp(a, new TagsOp(ctx), os, "list", "");
	    			File domainConf = new File(outDir, FileUtil.genFileName(a, 0, "domainConfiguration", "xml"));
	    			// The captured domain configuration goes to a separate XML file next to the
	    			// summary, overwriting it if it already exists.
	    			runOp(a, new CaptureOp(ctx), os, "domainConfiguration", "file " + domainConf.getAbsolutePath() + " overwrite true");
                    runOp(a, new ShowOp(ctx), os, "domain", "health verbose Detailed");
	    			for(DbDescription db : a.getDomain().getDescriptions()) {
	    				runOp(a, new ShowOp(ctx), os, "database", "config database " + db.getName());
	    			}
	    			System.out.println("done");
	    		} catch(Exception e) {
	    			log("Error domain summary: ", e);
	    			System.out.println(String.format("Error collecting domain summary from the broker [%s] : [%s]", a
							.toString(), e.getMessage()));
	    		} finally {
	    			// Closes the stream and shuts down any extra session for every broker, even
	    			// when a command above threw; a shutdown RuntimeException is swallowed so the
	    			// loop continues.
	    			IOUtils.close(os);
	    			if(manager != null) {
		    			try {
							manager.shutdown();
						} catch(RuntimeException e) {
							// ignore
						}
	    			}
	    		}
	    	}
    	} finally {
    		getContext().getProperties().setProperty("showServerConfig", showServerConfig);
    		getContext().getProperties().setProperty("showHostStableId", showHostStableId);
    		getContext().setInteractive(isInteractive);
    	}
	}

	/**
	 * Writes a "> action modifier args" header followed by the command's output. A failing command
	 * is logged and reported, and the caller then moves on to the next command for the same
	 * broker.
	 */
	private void runOp(Agent a, AbstractOperation op, OutputStream os, String modifier, String args) {
		StringBuilder cmdStr = new StringBuilder();
		cmdStr.append(op.getAction()).append(" ").append(modifier).append(" ").append(args);
		try {
			os.write(("\n> " + cmdStr.toString() + "\n").getBytes());
			os.write(op.doAction(modifier, new NuoManager.StringIterable(args)).getBytes());
			os.write("\n".getBytes());
		} catch(Exception e) {
			log("Error domain summary, command " + cmdStr , e);
			System.out.println(String.format("Error collecting [%s] from the broker [%s] : [%s]", cmdStr, a
					.toString(), e.getMessage()));
		}
	}

	/**
	 * Creates the output directory without any disk-space check and asks each peer agent to dump
	 * its Raft data there. A failure on one agent is reported, and the other agents are still
	 * asked.
	 */
	private String collectRaftLogs(String outDirStr, EngOpts opts) {
        File dir = createOutputDir(outDirStr, opts.isOverwrite());
        List<Agent> agents = new ArrayList<>(getContext().getCurrentDomain().getPeers());
        for(Agent a : agents) {
            try {
                System.out.println("Collecting Raft Logs from agent " + a.toString());
                a.dumpRaft(dir.getAbsolutePath());
                System.out.println("done");
            } catch(Exception e) {
                log("Error obtaining Raft Logs: ", e);
                System.out.println(String.format("Error collecting Raft Log from the agent [%s] : [%s]", a.toString(), e
                        .getMessage()));
            }
        }
        return "Done";
    }

    /**
     * Writes the selected state machine states, ALL by default, to one raft XML file named after
     * the entry broker and echoes them to the console.
     */
    private String collectRaftStateMachines(OperationParams params) {
        String outDir = params.getParam("outdir");
        boolean isOverwrite = params.getBoolParam("overwrite");
        File dir = createOutputDir(outDir, isOverwrite);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(new File(dir, FileUtil.genFileName(
                    getContext().getCurrentDomain().getEntryBroker(), 0, "raft", "xml")));
            try {
                Tag stateMachineDump = getContext().getCurrentDomain().
                        getStateMachineStates(params.getParam("stateMachineNames"));
                System.out.println(stateMachineDump.toString());
                os.write(stateMachineDump.toString().getBytes());
            } catch(IOException e) {
                System.out.println(String.format("Failed to get state machine dump : [%s]",
                        e.getMessage()));
                // A failure while fetching or writing the dump escapes as an Error, after the
                // finally has closed the stream.
                throw new Error(e);
            }
        } catch(IOException e) {
            // Reached when the output file cannot be opened; the message shows the outdir option
            // rather than the file path, and the method still returns "Done".
            System.out.println(String.format("Failed to create file [%s] : [%s] ", outDir,
                    e.getMessage()));
            return "Done";
        } finally {
            IOUtils.close(os);
        }
        return "Done";
    }

	/**
	 * Records only at FINE level; the console messages printed by callers are the user-visible
	 * error report.
	 */
	private void log(String msg, Throwable e) {
		if(logger.isLoggable(Level.FINE))
			logger.log(Level.FINE, msg + e.getMessage(), e);
	}

	private NuoManager getManagerSession(Agent a, String addr,
			boolean enableTLS, Properties props) {
		// Builds a separate manager session aimed at the given broker address, reusing the current
		// identity. TLS identities pass their keystore details; otherwise the identity is taken as
		// SRP and its user and password are used.
		NuoManager manager = new NuoManager(true, false, false, props);
		if(enableTLS) {
			SecureSocketListener.TLSSecureIdentity ident = (SecureSocketListener.TLSSecureIdentity) getContext().getCurrentIdentity();
			manager.setInitialDomain(addr, ident.keyStoreFileName, ident.keyType, ident.keyPass);
		} else {
			SecureSocketListener.SRPSecureIdentity ident = (SecureSocketListener.SRPSecureIdentity) getContext().getCurrentIdentity();
			manager.setInitialDomain(addr, ident.user, ident.password);
		}
		return manager;
	}

	/**
	 * The estimate is 1 MiB per agent plus, when cores are requested, 1 MiB per process for core
	 * or 4096 MiB per process for fullCore. For example, 3 agents and 2 processes with fullCore
	 * need 3 + 8192 = 8195 MiB. If the directory's usable space is lower, the user is asked to
	 * confirm.
	 */
	File checkOutDirectory(String outDirStr,
			EngOpts opts, int numAgents, int numProcesses) {		
		File outDir = createOutputDir(outDirStr, opts.isOverwrite());
		// approx required disk space
		long required = 0;
		// attempt to account for some space from the admin-only diagnostics (agents, broker)
		// conservative estimate: ~1MByte ea
		required += numAgents * 1024L * 1024L;
		if(opts.coreOpts != CoreOpt.none) {
			required += (numProcesses * (opts.coreOpts == CoreOpt.fullCore ? 4*1024L : 1)) * 1024L * 1024L;
		}
		long usable = outDir.getUsableSpace();
		if(usable < required) {
			getDiskSpaceConsent(required, usable);

		}
		return outDir;
	}

	void getDiskSpaceConsent(long required, long available) {
		System.out.println("CAUTION: the output directory may not contain enough room. ");
		// Only "yes" or "y" in any case lets the run go on; any other answer fails the check with
		// "Cancelled by user".
		String response = prompt("Are you sure you want to proceed?");
		Preconditions.checkArgument(response.equalsIgnoreCase("yes") ||  response.equalsIgnoreCase("y"),
				"Cancelled by user");
	}

	/**
	 * An existing directory is either deleted (overwrite) or left alone, with output going to a
	 * new nuodiag-<timestamp> subdirectory. In both cases mkdirs must then create a fresh
	 * directory, so a name that still exists fails with "Failed to create outdir".
	 */
	File createOutputDir(String outDirStr, boolean overwrite) {
		File outDir = new File(outDirStr);
		if(outDir.exists()) {
			if(overwrite) {
				System.out.println(String.format("deleting outdir %s ..", outDir));
				deletePath(outDir);
			}
			else {
				outDir = new File(outDir, SUBDIR_PREFIX + df.format(new Date()));
				System.out.println(String.format("creating outdir %s ..", outDir));				
			}
		}
		Preconditions.checkArgument(outDir.mkdirs(), "Failed to create outdir " + outDir.getAbsolutePath());
		Preconditions.checkArgument(outDir.isDirectory() && outDir.canWrite(), "Invalid output directory");
		return outDir;
	}

	/**
	 * Deletes depth-first, children before their parent, because a directory must be empty before
	 * File.delete can remove it. Any entry that cannot be removed aborts with an argument failure
	 * naming that path.
	 */
	static void deletePath(File path) {
		if(!path.exists())
			return;
		if(path.isDirectory())
			for(File f : path.listFiles())
				deletePath(f);
		Preconditions.checkArgument(path.delete(), "failed to delete " + path);		
	}

}
