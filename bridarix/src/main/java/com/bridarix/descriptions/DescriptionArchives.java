package com.bridarix.descriptions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The archive locations of a database description, keyed by host stable id and requirements (process group).
 */
public final class DescriptionArchives {

    /**
     * Key of one archive location: the stable id of the host and the requirements group it belongs to.
     */
    public static final class PeerAndReqKey {

        private final String stableId;
        private final String reqGroup;

        public PeerAndReqKey(String stableId, String reqGroup) {
            this.stableId = stableId;
            this.reqGroup = reqGroup;
        }

        public String getStableId() {
            return stableId;
        }

        public String getReqGroup() {
            return reqGroup;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PeerAndReqKey)) {
                return false;
            }
            PeerAndReqKey other = (PeerAndReqKey) obj;
            return Objects.equals(stableId, other.stableId) && Objects.equals(reqGroup, other.reqGroup);
        }

        @Override
        public int hashCode() {
            return Objects.hash(stableId, reqGroup);
        }
    }

    private final Map<PeerAndReqKey, ArchiveJournalDirs> archives;

    /**
     * Keeps a copy of the map, in its iteration order.
     */
    public DescriptionArchives(Map<PeerAndReqKey, ArchiveJournalDirs> archives) {
        this.archives = Collections.unmodifiableMap(new LinkedHashMap<>(archives));
    }

    public Set<Map.Entry<PeerAndReqKey, ArchiveJournalDirs>> entrySet() {
        return archives.entrySet();
    }

    /**
     * @return the archive locations on the host with that stable id, empty when it has none
     */
    public Map<PeerAndReqKey, ArchiveJournalDirs> getArchives(String stableId) {
        Map<PeerAndReqKey, ArchiveJournalDirs> result = new LinkedHashMap<>();
        for (Map.Entry<PeerAndReqKey, ArchiveJournalDirs> entry : archives.entrySet()) {
            if (entry.getKey().getStableId().equals(stableId)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
