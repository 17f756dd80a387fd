/*
 * Turns the XML info of a DomainServerConfigStats into a ServerConfigReport. The Config child
 * yields the reporting agent's role, its peer id and one ServerInfo per server child. The State
 * child yields either the follower peer ids, when the role is LEADER, or the leader's peer id
 * otherwise. ServersConfig keys the ServerInfo entries by id and can return them ordered by
 * position. forHost then combines the parsed peer map and leader id with a Domain lookup to build
 * a RoleInfo for any agent.
 */
package com.bridarix.management.utils;

import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Domain;
import com.bridarix.management.entity.DomainServerConfigStats;
import com.bridarix.xml.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is used to parse the XML info of {@link DomainServerConfigStats}.
 */
public class DomainServerConfigs {

    /**
     * Compared with the Config "state" attribute; FOLLOWER is the role string stored for peers
     * listed under State/Followers.
     */
    public static final String LEADER = "LEADER";
    static final String FOLLOWER = "FOLLOWER";

    /**
     * Holds the information about an agents role leader/follower and who knows about who.
     */
    public static class RoleInfo {
        public String role;
        public Agent leader;

        public RoleInfo(String role, Agent leader) {
            this.role = role;
            this.leader = leader;
        }

        /**
         * True when neither a role nor a leader is known, which is what forHost returns for a host
         * missing from peers while leaderPeerId is null.
         */
        public boolean isNull() {
            return role == null && leader == null;
        }
    }

    /**
     * Holds information about the leader/follower roles and the servers in the domain.
     */
    public static class ServerConfigReport {
        /**
         * Maps a peer id to its role string; holds the reporting agent's own entry, plus FOLLOWER
         * entries when that agent is the leader.
         */
        final Map<String, String> peers = new HashMap<String, String>();
        String leaderPeerId = null;
        String role = null;
        private final ServersConfig serverConfig = new ServersConfig();

        public ServerConfigReport() {
        }

        /**
         * Leaves every field at its empty default when the stats, their info or the Config child
         * is missing.
         */
        public ServerConfigReport(DomainServerConfigStats leaderInfoStats) {
            if (leaderInfoStats == null || leaderInfoStats.getInfo() == null) {
                return;
            }

            Tag config = leaderInfoStats.getInfo().findChild("Config");
            if (config == null) {
                return;
            }

            role = config.getAttribute("state", null);
            String thisPeerId = config.getAttribute("peerId", null);
            if (thisPeerId != null && role != null) {
                // A agent knows it's own role (leader/follower)
                peers.put(thisPeerId, role);
            }

            if (config != null) {
                // putAll replaces rather than merges, so the config ends up holding exactly the
                // servers parsed from Config's children.
                serverConfig.putAll(new ServersConfig(config));
            }

            Tag state = leaderInfoStats.getInfo().findChild("State");

            // Follower/Leader config will provide info for the leader peer id.
            // It also includes peer IDs for followers
            if (LEADER.equals(role)) {
                // role == leader
                // We're the leader
                leaderPeerId = thisPeerId;

                //"Followers" lists all the followers
                Tag followers = state != null ? state.findChild("Followers") : null;
                if (followers != null) {
                    Iterator<Tag> children = followers.children();
                    while (children.hasNext()) {
                        Tag follower = children.next();
                        String peerId = follower.getAttribute("peerId", null);
                        if (peerId != null) {
                            // Children without a peerId are skipped; a repeated peerId simply
                            // overwrites its entry.
                            peers.put(peerId, FOLLOWER);
                        }
                    }
                }
            } else {
                // role == followers
                // We're a follower, find out who the leader is
                Tag following = state != null ? state.findChild("Following") : null;
                // Reached for any role other than LEADER, null included; leaderPeerId then stays
                // null unless State/Following has a server child with a peerId.
                if (following != null) {
                    Tag server = following.findChild("server");
                    if (server != null) {
                        leaderPeerId = server.getAttribute("peerId", null);
                    }
                }
            }
        }

        /**
         * Use this method to get the role info for the requested host.
         *
         * @param host   Get the role info for this host.
         * @param domain Lookup required info for the domain.
         * @return The role info for the requested host.
         */
        public RoleInfo forHost(Agent host, Domain domain) {
            // The leader gets LEADER with a null leader agent. For any other host the role comes
            // from peers, so a report built on a follower, whose peers holds only its own id,
            // yields a null role for every other host while the leader is still resolved through
            // domain.getPeer.
            if (host.getId().equals(leaderPeerId)) {
                // We're the leader
                return new DomainServerConfigs.RoleInfo(LEADER, null);
            }

            Agent leader = null;
            if (leaderPeerId != null) {
                leader = domain.getPeer(leaderPeerId);
            }
            return new RoleInfo(peers.get(host.getId()), leader);
        }

        public ServersConfig getConfig() {
            return serverConfig;
        }

        public String getLeaderPeerId() {
            return leaderPeerId;
        }
    }

    /**
     * Holds the information about the server config.
     */
    public static class ServerInfo implements Comparable<ServerInfo> {
        /**
         * Position from the "pos" attribute, -1 when absent; it alone decides the sort order.
         */
        final int pos;
        final String id;
        final String stableId;
        final String addr;

        @Deprecated
        final String advAddress;
        final boolean local;

        /**
         * Missing attributes default to -1 for pos, null for the strings and false for local.
         */
        public ServerInfo(Tag server) {
            this(server.getIntAttribute("pos", -1),
                    server.getAttribute("id", null),
                    server.getAttribute("stableId", null),
                    server.getAttribute("address", null),
                    server.getAttribute("advAddress", null),
                    server.getBooleanAttribute("local", false));
        }

        ServerInfo(int pos, String id, String stableId, String addr, String advAddress, boolean local) {
            this.pos = pos;
            this.id = id;
            this.stableId = stableId;
            this.addr = addr;
            this.advAddress = advAddress;
            this.local = local;
        }

        @Override
        public String toString() {
            return String.format("ServerInfo[id=%s, pos=%d, address=%s, advAddress=%s, isLocal=%s]",
                                 id, pos, addr, advAddress, local);
        }

        public String toStringWithStableId() {
            return String.format("ServerInfo[id=%s, stableId=%s, pos=%d, address=%s, advAddress=%s, isLocal=%s]",
                                 id, stableId, pos, addr, advAddress, local);
        }

        public int getPosition() {
            return pos;
        }

        public String getAddr() {
            return addr;
        }

        public String getAdvAddress() {
            return advAddress;
        }

        public String getStableId() {
            return stableId;
        }

        /**
         * Orders by pos alone, so distinct servers sharing a pos compare as equal, and servers
         * without a pos (-1) sort first.
         */
        @Override
        public int compareTo(ServerInfo o) {
            if (pos == o.pos) {
                return 0;
            } else if (pos < o.pos) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public static class ServersConfig {
        /**
         * Keyed by ServerInfo id; a later child with the same id replaces the earlier one.
         */
        private final Map<String, ServerInfo> servers = new HashMap<String, ServerInfo>();

        public ServersConfig() {
        }

        public ServersConfig(Tag config) {
            // Add the servers
            Iterator<Tag> iter = config.children();
            while (iter.hasNext()) {
                ServerInfo server = new ServerInfo(iter.next());
                servers.put(server.id, server);
            }
        }

        void putAll(ServersConfig other) {
            servers.clear();
            servers.putAll(other.servers);
        }

        @Override
        public String toString() {
            return servers.toString();
        }

        /**
         * Returns the live map, so changes made by the caller alter this config.
         */
        public Map<String, ServerInfo> getServers() {
            return servers;
        }

        /**
         * Builds a fresh list on each call, sorted ascending by pos; Collections.sort is stable,
         * so ties keep the map's iteration order.
         */
        public List<ServerInfo> getSortedServersConfig() {
            List<ServerInfo> list = new ArrayList<ServerInfo>(servers.values());
            Collections.sort(list);
            return list;
        }
    }
}
