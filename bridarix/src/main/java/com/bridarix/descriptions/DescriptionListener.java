package com.bridarix.descriptions;

/**
 * A callback interface for changes to the domain's database descriptions.
 */
public interface DescriptionListener {

    /**
     * Called for a new description. A null description marks the end of the initial synchronisation with the
     * domain.
     */
    public void descriptionCreated(Description description);

    /**
     * @param oldDescription the description before the change, or null when it is not known
     */
    public void descriptionUpdated(Description oldDescription, Description description);

    public void descriptionDeleted(String dbName);
}
