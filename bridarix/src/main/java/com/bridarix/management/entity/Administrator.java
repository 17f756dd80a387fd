/*
 * Minimal administrator view that exposes only a name, as returned by Domain.getAdministrators.
 */
package com.bridarix.management.entity;

public interface Administrator {

    String getName();

}
