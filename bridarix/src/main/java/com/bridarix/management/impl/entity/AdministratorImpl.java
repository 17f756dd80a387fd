/*
 * Wraps an administrator account name as an Administrator.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.Administrator;

/**
 * Class AdministratorImpl implements the Administrator interface.
 */
public class AdministratorImpl implements Administrator {
    
    private String accountName;

    public AdministratorImpl(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String getName() {
        return accountName;
    }

    @Override
    public String toString() {
        // Prints just the account name, the same value as getName.
        return accountName;
    }
}
