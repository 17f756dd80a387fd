package com.bridarix.descriptions;

/**
 * A database template: its name, version and summary, and its default options and process requirements, both
 * kept as JSON text.
 */
public interface Template {

    public String getName();

    /**
     * @return the version, or -1 when the template has none
     */
    public int getVersion();

    public String getSummary();

    /**
     * @return the default database options as a JSON object
     */
    public String getOptions();

    /**
     * @return the requirements as a JSON array of requirement objects, each with a "processes" array
     */
    public String getRequirements();
}
