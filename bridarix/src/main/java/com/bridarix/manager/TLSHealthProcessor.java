/*
 * Compares TLS certificates across a set of peers. The map of certificates each entry holds, keyed
 * by stable id, is checked against the certificate each peer holds for itself, which gives every
 * entry a list of peers whose certificate is missing or does not match. All the work happens in
 * the constructor; afterwards getBrokerResults and hasInvalidCertificates only read the resulting
 * map.
 */
package com.bridarix.manager;

import com.bridarix.agent.TLSCertificate;
import com.bridarix.agent.TLSHealthInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TLSHealthProcessor {

    enum Type {MISSING, MISMATCH};

        class PeerResult {
                String stableId;
                Type selfCertEnum;
        }

        class BrokerResult {
                /**
                 * Holds only problems: a peer whose certificate matches gets no entry, so an empty
                 * list means the broker agrees with every peer.
                 */
                private List<PeerResult> peerResults = new ArrayList<>();

                private PeerResult addPeerResult(String stableId, Type selfCertEnum) {
                        PeerResult peerResult = new PeerResult();
                        peerResult.stableId = stableId;
                        peerResult.selfCertEnum = selfCertEnum;
                        peerResults.add(peerResult);
                        return peerResult;
                }

                public List<PeerResult> getPeerResults() {
                        return peerResults;
                }
        }

        private Map<String, BrokerResult> brokerResults = new HashMap<>();//Map of broker stable id to its result

        public TLSHealthProcessor(List<TLSHealthInfo> healthInfos) {

                for (TLSHealthInfo brokerInfo : healthInfos) {
                        //for each broker
                        BrokerResult brokerResult = addBrokerResult(brokerInfo.stableId);
                        // Every entry is checked against every entry, itself included, so n
                        // entries give n² comparisons; for itself both lookups use the same key,
                        // so with a reflexive equals only MISSING can arise.
                        for (TLSHealthInfo peerInfo : healthInfos) {
                                //for each peer app
                                TLSCertificate peerSelfCertOnBroker = brokerInfo.certMap.get(peerInfo.stableId);
                                TLSCertificate peerSelfCert = peerInfo.certMap.get(peerInfo.stableId);

                                // Example: if A holds certificates for A and B but B holds only
                                // its own, broker B gets [A MISSING], and broker A gets an entry
                                // for B only if its copy differs from B's own.
                                if (peerSelfCertOnBroker == null) {
                                        brokerResult.addPeerResult(peerInfo.stableId, Type.MISSING);
                                } else if (!peerSelfCertOnBroker.equals(peerSelfCert)) {
                                        brokerResult.addPeerResult(peerInfo.stableId, Type.MISMATCH);
                                }

                        }
                }

        }

        public Map<String, BrokerResult> getBrokerResults() {
                return brokerResults;
        }

        public boolean hasInvalidCertificates(){
                for (Map.Entry<String, TLSHealthProcessor.BrokerResult> entry : brokerResults.entrySet()) {
                        // Returns true at the first broker with any MISSING or MISMATCH entry, and
                        // false for an empty input list.
                        if (entry.getValue().getPeerResults().size()>0){
                                return true;
                        }
                }
                return false;
        }

        private BrokerResult addBrokerResult(String stableId) {
                BrokerResult brokerResult = new BrokerResult();
                // A duplicate stable id replaces the earlier broker's result, so only the last one
                // is kept.
                brokerResults.put(stableId, brokerResult);
                return brokerResult;
        }

}
