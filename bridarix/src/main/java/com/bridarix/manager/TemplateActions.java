/*
 * Implements the template commands: listing template names or JSON descriptions, writing one
 * template or all of them to a file, creating or updating a template from a JSON file, removing a
 * template and refreshing the defaults. Arguments are parsed by getInputs against the InputSpec
 * lists built in the constructor. Each template operation goes through the current Domain, and
 * JsonUtil converts between templates and JSON text. IOExceptions are turned into returned error
 * strings rather than thrown, and create, update, remove and updateDefaultTemplates return null on
 * success.
 */
package com.bridarix.manager;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.management.entity.DbTemplate;
import com.bridarix.management.entity.Domain;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemplateActions extends AbstractOperation {
    private List<InputSpec> showSpec = new ArrayList<>();
    private List<InputSpec> createSpec = new ArrayList<>();
    private List<InputSpec> updateSpec = new ArrayList<>();
    private List<InputSpec> removeSpec = new ArrayList<>();

    protected TemplateActions(ManagementContext context) {
        super("_templates_", context);

        // Both show arguments default to the empty string, which showTemplate treats as absent
        // through isBlank.
        showSpec.add(new InputSpec("Template Name", "templateName", ""));
        showSpec.add(new InputSpec("Output File", "file", ""));

        // Create arguments have a null third argument and are read with getRequiredParam.
        createSpec.add(new InputSpec("Template Name", "templateName", null));
        createSpec.add(new InputSpec("Input File", "file", null));

        updateSpec.addAll(createSpec);

        removeSpec.add(new InputSpec("Template Name", "templateName", null));
    }

    @Override
    public String getHelp() {
        throw new UnsupportedOperationException("Not a true operation");
    }

    public static String getShowHelp() {
        return "show ( templates | templateNames )\n" +
                "show template [ $templateName ] [ $file ]\n" ;
    }
    public static String getCreateHelp() {
        return "create template $templateName $file\n" ;
    }
    public static String getUpdateHelp() {
        return "update defaultTemplates\n" +
               "update template $templateName $file\n" ;
    }
    public static String getRemoveHelp() {
        return "remove template $templateName\n" ;
    }

    @Override
    public String doAction(String modifier, Iterable<String> options) {
        throw new UnsupportedOperationException("Not a true operation");
    }

    public String showTemplateNames() {
        try {
            List<String> names = new ArrayList<>();

            for ( DbTemplate template : getContext( ).getCurrentDomain( ).getTemplates( ) ) {
                names.add(template.getName());
            }

            // Names are sorted and rendered with List.toString, for example "[alpha, beta]"; an
            // IOException returns a message string instead.
            Collections.sort(names);
            return names.toString();
        } catch (IOException e) {
            return "Unable to list templates: " + e.getMessage();
        }
    }

    public String showTemplates() {
        try {
            Domain domain = getContext().getCurrentDomain();
            List<JsonUtil.TemplateInfo> templateInfoList = new ArrayList<>();
            // Each template becomes a TemplateInfo, so the whole list serializes as a single JSON
            // array.
            for (DbTemplate template : domain.getTemplates()) {
                templateInfoList.add(JsonUtil.getTemplateInfo(template));
            }
            return JsonUtil.toJson(templateInfoList);
        } catch (IOException e) {
            return "Unable to list templates: " + e.getMessage();
        }
    }

    public String showTemplate( Iterable< String > options ) {
        OperationParams params = getInputs(options, showSpec);
        String name = params.getParam("templateName");
        String outputFile = params.getParam("file");
        Domain domain = getContext( ).getCurrentDomain( );
        try {
            String templateDescription;
            // A blank name selects every template, while a named template that does not exist
            // fails checkArgument, which is not caught here.
            if (!StringUtils.isBlank(name)) {
                DbTemplate template = domain.getTemplate(name);
                Preconditions.checkArgument(template != null, "Non-existent template: " + name);
                templateDescription = JsonUtil.toJson(template);
            } else {
                templateDescription = showTemplates();
            }
            if (StringUtils.isBlank(outputFile)) {
                return templateDescription;
            }
            PrintWriter writer = null;
            try {
                // Opening the file truncates any existing content and can throw
                // FileNotFoundException, which the outer catch turns into the returned error text.
                writer = new PrintWriter(new FileOutputStream(outputFile));
                writer.write(templateDescription);
                // PrintWriter suppresses IOExceptions, so checkError is the only way to learn that
                // the write failed.
                if (writer.checkError()) {
                    throw new IOException("Failed to write " + outputFile);
                }
            } finally {
                // Closing in finally releases the stream even when the checkError branch throws.
                if (writer != null) {
                    writer.close();
                }
            }
            return "Template saved to " + outputFile;
        } catch (IOException e) {
            return String.format("Unable to get template '%s': %s", name, e.getMessage());
        }
    }

    public String createOrUpdateTemplate(Iterable<String> args, boolean create) {
        OperationParams params = getInputs( args, createSpec );
        String name = params.getRequiredParam("templateName");
        String inputFile = params.getRequiredParam("file");
        try {
            // The whole file is read and parsed, and the name inside it must equal the
            // templateName argument; for example, the argument "web" with a file naming "db" fails
            // checkArgument.
            String templateDescription = readTemplateDescription(inputFile);
            JsonUtil.TemplateInfo templateInfo = JsonUtil.getTemplateInfo(templateDescription);
            Preconditions.checkArgument(name.equals(templateInfo.getName()),
                    "Template name in param differs from description");
            Domain domain = getContext().getCurrentDomain();
            // Both branches pass the same five fields, all taken from the parsed file rather than
            // from the arguments.
            if (create) {
                domain.createTemplate(templateInfo.getName(), templateInfo.getVersion(), templateInfo.getSummary(),
                        templateInfo.getOptions(), templateInfo.getRequirements());
            } else {
                domain.updateTemplate(templateInfo.getName(), templateInfo.getVersion(), templateInfo.getSummary(),
                        templateInfo.getOptions(), templateInfo.getRequirements());
            }
            // Null tells the caller the operation succeeded; only failures produce text.
            return null;
        } catch (IOException e) {
            return String.format("Unable to %s template '%s': %s", create ? "create" : "update", name, e.getMessage());
        }
    }

    public String removeTemplate(Iterable<String> options) {
        OperationParams params = getInputs(options, removeSpec);

        String name = params.getRequiredParam("templateName");
        Domain domain = getContext( ).getCurrentDomain( );

        try {
            domain.deleteTemplate(name);
            return null;
        } catch (IOException e) {
            return String.format("Unable to remove template '%s': %s", name, e.getMessage());
        }
    }

    public String updateDefaultTemplates( Iterable<String> options ) {
        try {
            // The options are never read; the domain call always receives true.
            Domain domain = getContext().getCurrentDomain();
            domain.updateDefaultTemplates(true);
            return null;
        } catch (IOException e) {
            return String.format("Unable to update default templates: %s", e.getMessage());
        }
    }

    private String readTemplateDescription(String inputFile) throws IOException {
        // The reader decodes with the platform default charset, and closing it in the finally
        // block also closes the underlying FileInputStream.
        Reader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(inputFile));
            return StringUtils.drainStream(in).toString();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
