/*
 * Predicate over Process used by Database.findProcessByFilter and findProcessesByFilter.
 */
package com.bridarix.management.entity;

public interface ProcessFilter {

    public boolean matches(Process p);

}
