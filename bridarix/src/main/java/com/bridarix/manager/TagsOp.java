/*
 * Runs the "tags" command: doAction picks a subcommand from the modifier, each subcommand parses
 * its arguments against its own InputSpec list, and then it reads or changes tags on agents of the
 * current domain. List and search build text with one line per host or tag, with tags sorted by
 * name. Set and delete return null and report failures only by throwing the exception made by
 * buildException.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TagsOp extends AbstractOperation {
    /**
     * Each list is filled once in the constructor, and only its own subcommand passes it to
     * getInputs.
     */
    private final List<InputSpec> listTagSpec = new ArrayList<>();
    private final List<InputSpec> setTagSpec = new ArrayList<>();
    private final List<InputSpec> deleteTagSpec = new ArrayList<>();
    private final List<InputSpec> searchSpec = new ArrayList<>();

    public TagsOp( ManagementContext context ) {
        super( "tags", context );

        // An empty default lets "tags list" run with no host and list every agent.
        listTagSpec.add( new InputSpec( "Host", "host", "" ) );
        setTagSpec.add( new InputSpec( "Host", "host", null ) );
        setTagSpec.add( new InputSpec( "Tag Name", "name", null ) );
        // The value defaults to empty, so "tags set $host $name" stores an empty value.
        setTagSpec.add( new InputSpec( "Tag value", "value", "" ) );
        deleteTagSpec.add( new InputSpec( "Host", "host", null ) );
        deleteTagSpec.add( new InputSpec( "Tag Name", "name", null ) );
        searchSpec.add( new InputSpec( "Tag Name", "name", null ) );

    }

    public String getHelp() {
        return "tags list [ $host ]\n" +
               "tags set $host $name [ $value ]\n" +
               "tags search $name\n" +
               "tags delete $host $name";
    }

    @Override
    public String doAction( String modifier, Iterable<String> args ) {
        // The modifier is compared with equals, so a null modifier throws NullPointerException
        // instead of reaching the unknown-target branch.
        if ( modifier.equals( "list" ) ) {
            return listTags( args );
        } else if ( modifier.equals( "search" ) ) {
            return searchTag( args );
        } else if ( modifier.equals( "set" ) ) {
            return addTag( args );
        } else if ( modifier.equals( "delete" ) ) {
            return deleteTag( args );
        } else {
            throw new IllegalArgumentException( "Unknown target: " + modifier );
        }
    }

    private String searchTag( Iterable<String> args ) {
        OperationParams params = getInputs( args, searchSpec );
        String tag = params.getRequiredParam( "name" );

        Domain domain = getContext().getCurrentDomain();
        StringBuilder b = new StringBuilder();

        // Search keeps the peer order from the domain, while list sorts agents first.
        ArrayList<Agent> agents = new ArrayList<>(domain.getPeers());

        for ( Agent agent : agents ) {
            for ( Map.Entry<String, String> elem :
                    new TreeMap<>( agent.searchTags( tag ) ).entrySet() ) {
                b.append( encodeHost( agent ) ).append( ":\t" );
                b.append( elem.getKey() ).append( " = " ).append( elem.getValue() ).
                        append( "\n" );
            }
        }
        return b.toString();
    }

    private String listTags( Iterable<String> args ) {
        Domain domain = getContext().getCurrentDomain();
        OperationParams params = getInputs( args, listTagSpec );
        String host = params.getParam( "host" );
        StringBuilder b = new StringBuilder();

        ArrayList<Agent> agents = new ArrayList<>(domain.getPeers());
        // Sorting a copy leaves the domain's own peer collection in its order.
        Collections.sort(agents, new ShowOp.AgentComparator());

        for ( Agent agent : agents ) {
            // The host filter is a substring match on the agent's string form, so one argument can
            // match several agents.
            if ( !StringUtils.isBlank( host ) ) {
                if ( !genString( agent ).contains( host ) ) {
                    continue;
                }
            }
            // Every agent that passes the filter prints its header line, even when it has no tags.
            b.append( encodeHost( agent ) ).append( ":" ).append( "\n" );

            printHostTags( agent, b );
        }
        return b.toString();
    }

    private String deleteTag( Iterable<String> args ) {
        OperationParams params = getInputs( args, deleteTagSpec );
        try {
            Agent peer = lookupAgent( params.getRequiredParam( "host" ) );
            // An agent that is not found gives no output and no error.
            if ( peer != null ) {
                // The tag name is read only once the host is found, so a missing host skips that
                // lookup.
                peer.deleteTag( params.getRequiredParam( "name" ) );
            }
        } catch ( IOException e ) {
            throw buildException( "Failed to delete tag", e );
        }

        // Null means there is nothing to print, whether the tag was deleted or the host was not
        // found.
        return null;
    }

    private String addTag( Iterable<String> args ) {
        OperationParams params = getInputs( args, setTagSpec );
        try {
            Agent peer = lookupAgent( params.getRequiredParam( "host" ) );
            if ( peer != null ) {
                // The value comes from getParam, so a missing value argument passes the empty
                // default.
                peer.setTag( params.getRequiredParam( "name" ),
                        params.getParam( "value" ) );
            }
        } catch ( IOException e ) {
            // An IOException from lookup or from setTag is wrapped, so the caller gets an
            // exception and not a text message.
            throw buildException( "Failed to set tag", e );
        }

        return null;
    }

    protected String encodeHost( Agent host ) {
        // Host string and region are joined with no separator.
        return String.format( "%s%s", genString( host ), encodeRegion( host ) );
    }

    private StringBuilder printHostTags( Agent agent, StringBuilder b ) {
        // Copying into a TreeMap sorts the tags by name. For example, tags {b=2, a=1} print "\ta =
        // 1\n\tb = 2\n".
        TreeMap<String, String> map = new TreeMap<>( agent.getTags() );
        for ( Map.Entry<String, String> elem : map.entrySet() ) {
            b.append( "\t" ).append( elem.getKey() ).append( " = " ).
                    append( elem.getValue() ).
                    append( "\n" );
        }
        // The same builder is returned, so callers can chain it or ignore the result.
        return b;
    }
}
