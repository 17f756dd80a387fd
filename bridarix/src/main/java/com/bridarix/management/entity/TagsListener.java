/*
 * Callback passed an Agent and a delta map of string tags; Broker registers it.
 */
package com.bridarix.management.entity;

import java.util.Map;

public interface TagsListener {

    void tagsChanged(Agent agent, Map<String, String> delta);

}
