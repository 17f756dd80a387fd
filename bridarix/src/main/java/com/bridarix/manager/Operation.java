/*
 * One shell command: action name, help text, actions, and cleanup at shutdown.
 */
package com.bridarix.manager;

public interface Operation {
    String getAction();
    String getHelp();
    String doAction();
    String doAction(String subAction, Iterable<String> args);
    void shutdown();
}
