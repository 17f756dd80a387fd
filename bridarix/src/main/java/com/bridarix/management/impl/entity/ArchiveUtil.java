package com.bridarix.management.impl.entity;

import com.bridarix.impl.util.LeaderSelector;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ArchiveUtil {

    private static final Logger logger = Logger.getLogger(ArchiveUtil.class.getName());

    public static Map.Entry<ArchiveSpec, List<String>> findFirstToStart(Collection<ArchiveEndpoint> endpoints,
            Collection<Long> onlineStorageGroups, SecureSocketListener.SecureIdentity identity)
            throws UnreachableArchivesException {
        // No archives are treated as missing, so the outcome depends only on reachability.
        return findFirstToStart(endpoints, onlineStorageGroups, identity, /* missingArchives */false);
    }

    /**
     * Calculates the first SM to start when starting one or more archives/SMs,
     * using a default timeout of 10 seconds per agent.
     *
     * @param missingArchives
     *            allow missing archives
     */
    public static Map.Entry<ArchiveSpec, List<String>> findFirstToStart(Collection<ArchiveEndpoint> endpoints,
            Collection<Long> onlineStorageGroups, SecureSocketListener.SecureIdentity identity, boolean missingArchives)
            throws UnreachableArchivesException {
        // The 10000 ms limit applies separately to the connect and to each read for every agent,
        // not to the whole call.
        return findFirstToStart(endpoints, onlineStorageGroups, identity, missingArchives, 10000);
    }

    /**
     * Calculates the first SM to start when starting one or more
     * archives/SMs. Connects to the agent of each specified storage manager
     * (SM) to obtain the history of its archive and lets a
     * {@link LeaderSelector} choose the first SM to start. If any archive
     * cannot be reached, or archives are missing, all SMs are set to have no
     * storage group leader and an {@link UnreachableArchivesException} is
     * thrown.
     *
     * @param missingArchives
     *            allow missing archives
     */
    public static Map.Entry<ArchiveSpec, List<String>> findFirstToStart(Collection<ArchiveEndpoint> endpoints,
            Collection<Long> onlineStorageGroups, SecureSocketListener.SecureIdentity identity, boolean missingArchives,
            int timeoutMs) throws UnreachableArchivesException {
        // Taken from the first endpoint. Every later endpoint must name the same database, or
        // IllegalArgumentException is thrown before any further agent is contacted.
        String dbName = null;
        LeaderSelector<ArchiveSpec> leaderSelector = new LeaderSelector<>();
        leaderSelector.addOnlineStorageGroups(onlineStorageGroups);
        Map<ArchiveEndpoint, IOException> unreachableArchives = new HashMap<>();
        for (ArchiveEndpoint endpoint : endpoints) {
            ArchiveSpec spec = endpoint.spec;
            if (dbName == null) {
                dbName = spec.getDbName();
            } else if (!dbName.equals(spec.getDbName())) {
                throw new IllegalArgumentException("Multiple databases");
            }

            // An archive that is about to be initialized has no history to check.
            if (spec.initializeRequested() || spec.overwriteRequested()) {
                continue;
            }

            // Get the history for the existing archive.
            try (SecureSocketListener sl = new SecureSocketListener()) {
                // The same timeout bounds both the connect and the wait for the history response.
                sl.connect(spec.getAddress(), endpoint.agentPort, timeoutMs);
                sl.setSoTimeout(timeoutMs);
                sl.secureSession("ProcessStart", identity);

                Tag msg = generateRequestMessage(spec);
                sl.send(msg);
                Tag response = sl.getXmlMessage();
                logger.log(Level.INFO, "ProcessSpec: {0}\nResponse: {1}", new Object[]{spec, response});
                if (response.isNamed("ArchiveHistory")) {
                    leaderSelector.add(spec, response);
                } else if (response.isNamed("Error") && !StringUtils.isBlank(response.getAttribute("text", ""))) {
                    throw new IOException(response.getAttribute("text", ""));
                } else {
                    throw new IOException("Unexpected reponse: " + response.toString());
                }
            } catch (IOException ioe) {
                // With online storage groups the loop goes on, so every unreachable archive ends
                // up in the exception, not just the first.
                unreachableArchives.put(endpoint, ioe);

                // Without any online storage groups, one unreachable archive
                // is enough to give up.
                if (onlineStorageGroups.isEmpty()) {
                    throw new UnreachableArchivesException(unreachableArchives);
                }
            }
        }
        // Reached after all endpoints are tried. With missingArchives set, this throws even when
        // every archive answered, and the exception message is then null. Each endpoint gets
        // "--storage-group-leader none" before the throw.
        if (!unreachableArchives.isEmpty() || missingArchives) {
            for (ArchiveEndpoint endpoint : endpoints) {
                if (!leaderSelector.requiresLeaderAssignment(endpoint.spec)) {
                    endpoint.unsetRequiresLeaderAssignment();
                }
                endpoint.spec.getOptions().put("--storage-group-leader", "none");
            }
            throw new UnreachableArchivesException(unreachableArchives);
        }
        // Leaders are chosen only after every reachable history has been added. Archives being
        // initialized took no part in the choice.
        ArchiveSpec entryNode = leaderSelector.selectLeaders();
        List<String> notes = leaderSelector.getNotes();
        logger.log(Level.INFO, "First SM is: {0}", entryNode);
        if (!notes.isEmpty()) {
            logger.log(Level.INFO, "Best archive determination:\n{0}", notes);
        }
        // Add any mutated options back to the corresponding specs.
        for (ArchiveEndpoint endpoint : endpoints) {
            ArchiveSpec spec = endpoint.spec;
            spec.getOptions().putAll(leaderSelector.getOptions(spec));
        }
        return new AbstractMap.SimpleEntry<>(entryNode, notes);
    }

    private static Tag generateRequestMessage(ArchiveSpec spec) {
        Tag message = TagFactory.createTag("Request");
        message.addAttribute("Service", "ProcessStart");
        message.addAttribute("Process", "archiveHistory");
        Tag option = message.addChild("Option");
        option.addAttribute("option", "--archive");
        option.addAttribute("value", spec.getArchiveDir());
        String chorusStr = spec.getDbName();
        // The value is "db" or "db@broker", e.g. database "db1" with broker "b1" gives "db1@b1".
        if (spec.getEntryBroker() != null) {
            chorusStr += "@" + spec.getEntryBroker();
        }
        option = message.addChild("Option");
        option.addAttribute("option", "--database");
        option.addAttribute("value", chorusStr);
        // The spec's own options follow --archive and --database, one Option child each.
        for (Map.Entry<String, String> entry : spec.getOptions().entrySet()) {
            option = message.addChild("Option");
            option.addAttribute("option", entry.getKey());
            option.addAttribute("value", entry.getValue());
        }
        return message;
    }

    /**
     * Wrapper around an SM spec that has accompanying agent agentPort.
     */
    public static class ArchiveEndpoint {
        public final ArchiveSpec spec;

        public final int agentPort;

        /**
         * Starts true and is cleared only by findFirstToStart when archives are unreachable or
         * missing.
         */
        private boolean requiresLeaderAssignment = true;

        public ArchiveEndpoint(ArchiveSpec spec) {
            // Uses 48004 as the agent port when none is given.
            this(spec, Agent.REGISTRATION_PORT);
        }

        public ArchiveEndpoint(ArchiveSpec spec, int agentPort) {
            this.spec = spec;
            this.agentPort = agentPort;
        }

        public void unsetRequiresLeaderAssignment() {
            requiresLeaderAssignment = false;
        }

        public boolean requiresLeaderAssignment() {
            return requiresLeaderAssignment;
        }
    }

    public static class UnreachableArchivesException extends RuntimeException {
        private static final long serialVersionUID = 8058384157275865470L;

        public final Map<ArchiveEndpoint, IOException> unreachableArchives;

        public UnreachableArchivesException(Map<ArchiveEndpoint, IOException> unreachableArchives) {
            // Built before wrapping; null when the map is empty.
            super(getMessage(unreachableArchives));
            // An unmodifiable view of the caller's map. Later changes to that map still show
            // through.
            this.unreachableArchives = Collections.unmodifiableMap(unreachableArchives);
        }

        /**
         * Get an informational message for a specific
         * {@link ArchiveEndpoint endpoint}
         *
         * @param endpoint
         * @return message
         */
        public String getMessage(ArchiveEndpoint endpoint) {
            // Throws if the endpoint is not one of the unreachable ones.
            Preconditions.checkArgument(unreachableArchives.containsKey(endpoint), "Unexpected unreachable archive");
            return getMessage(endpoint, unreachableArchives.get(endpoint));
        }

        /**
         * Generates and returns an informational message about the unreachable
         * archives wrapped up in this exception.
         *
         * @param unreachableArchives
         * @return message
         */
        private static String getMessage(Map<ArchiveEndpoint, IOException> unreachableArchives) {
            return unreachableArchives.entrySet().stream()
                    .map(entry -> getMessage(entry.getKey(), entry.getValue()))
                    .reduce((msg1, msg2) -> msg1 + "\n" + msg2).orElse(null);
        }

        /**
         * Generates and returns an informational message for a specific
         * endpoint
         *
         * @param endpoint
         * @param ioe
         * @return message
         */
        private static String getMessage(ArchiveEndpoint endpoint, IOException ioe) {
            String errorMsg = ioe.getMessage();
            // An exception without a message still yields a line ending in ": ".
            if (errorMsg == null) {
                errorMsg = "";
            }
            // Inner newlines become "; " so each endpoint stays on one line of the combined,
            // newline-joined message.
            return String.format("Cannot retrieve archive history for %s@%s:%s: %s",
                    endpoint.spec.getDbName(), endpoint.spec.getAddress(), endpoint.agentPort,
                    errorMsg.trim().replaceAll("\n", "; "));
        }
    }
}
