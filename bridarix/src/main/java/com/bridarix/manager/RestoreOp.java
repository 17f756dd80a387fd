/*
 * Restores either a database or the current domain's configuration, chosen by the modifier passed
 * to doAction. Database restores are handed to ManagedDatabaseActions. Configuration restores read
 * a tag file through readDomainConfiguration, turn its Key entries into a map and write that map
 * into the current domain, with the putIfAbsent input defaulting to true.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.xml.TagUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class RestoreOp extends AbstractOperation {

    //---------------------------------------------------------------------
    // Fields
    //---------------------------------------------------------------------

    private Collection<InputSpec> restoreDomainSpecList;

    //---------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------

    /**
     * Construct a restore operation
     *
     * @param context The context for which this operation is running
     */
    protected RestoreOp(ManagementContext context) {
        super("restore", context);
        // Inputs for a configuration restore: file has no default and is later fetched with
        // getRequiredParam, while putIfAbsent falls back to "true" when not given.
        restoreDomainSpecList = new ArrayList<>();
        restoreDomainSpecList.add(new InputSpec("Domain Configuration File", "file", null));
        restoreDomainSpecList.add(new InputSpec("Put Key only if absent", "putIfAbsent", "true"));
    }

    //---------------------------------------------------------------------
    // Overridden Methods
    //---------------------------------------------------------------------

    @Override
    public String getHelp() {
        // Help text joins the database restore help with the configuration restore help held by
        // CaptureOp.
        return ManagedDatabaseActions.getRestoreHelp() + CaptureOp.getRestoreHelp();
    }

    @Override
    public String doAction(String modifier, Iterable<String> args) {
        // Modifiers are compared with equals, so only the exact lower-case strings "database" and
        // "domainconfiguration" are accepted; anything else is rejected.
        if (modifier.equals("database")) {
            return updateDatabase(args);
        } else if (modifier.equals("domainconfiguration")) {
            return restore(args);
        } else {
            throw new IllegalArgumentException(
                    "Unknown target ( database | domainConfiguration ) : " + modifier);
        }
    }

    /**
     * Read the domain configuration from a tag format file
     *
     * @param filename The name of the file to access
     * @return The configuration map
     */
    Map<String, String> readDomainConfiguration(String filename) {
        try {
            Tag tag = TagFactory.parseTag(Util.readFile(filename));
            // The root element must be named DomainConfig; a file with any other root is refused
            // before any values are extracted.
            Preconditions.ioCheckArgument(tag.getName().equals("DomainConfig"),
                                          "file does not contain expected \"DomainConfig\" element");
            return TagUtils.asMap(tag, "Key");
        } catch (XmlException e) {
            // Parse failures and read failures are both turned into IllegalArgumentException,
            // keeping only the original message.
            throw new IllegalArgumentException("Failed to read DomainConfiguration: "
                                               + e.getMessage());
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to read DomainConfiguration: "
                                               + e.getMessage());
        }
    }

    /**
     * Update the configuration from a provided file
     *
     * @param args The arguments included
     * @return The result of the set domain
     */
    private String restore(Iterable<String> args) {
        OperationParams params = getInputs(args, restoreDomainSpecList);
        String filename = params.getRequiredParam("file");
        boolean putIfAbsent = params.getBoolParam("putIfAbsent");
        // The whole file is parsed into a map before the domain is touched, so a file that fails
        // to read or parse changes no configuration.
        Map<String, String> config = readDomainConfiguration(filename);
        try {
            // The value returned by setDomainConfigurationValues is appended to "Updated: " to
            // form the result message.
            return "Updated: "
                   + getContext().getCurrentDomain().setDomainConfigurationValues(config,
                                                                                 putIfAbsent);
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Failed to read DomainConfiguration: "
                                               + e.getMessage());
        }
    }

    private String updateDatabase(Iterable<String> args) {
        return new ManagedDatabaseActions(getContext()).restore(args);
    }

}
