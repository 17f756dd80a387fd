package com.bridarix.impl.descriptions;

import com.bridarix.descriptions.Template;
import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

/**
 * A database template as the domain reports it. The XML form is the one CreateTemplate requests carry
 * (see DbTemplateImpl.buildCreateRequest):
 *
 * <pre>
 * {@code
 *   <Template TemplateName="Single Host" Version="2">
 *     <Summary>one SM and one TE on a host</Summary>
 *     <Options>{}</Options>
 *     <Requirements>[{"processes": [{"type": "SM"}, {"type": "TE"}]}]</Requirements>
 *   </Template>
 * }
 * </pre>
 */
public class TemplateImpl implements Template {

    static final String UNMANAGED_TEMPLATE_NAME = "UnmanagedTemplate";

    /**
     * Stands for the databases that run without a stored description; it requires nothing.
     */
    private static final Template UNMANAGED_TEMPLATE = new TemplateImpl(UNMANAGED_TEMPLATE_NAME, -1,
            "Databases that are not managed by a description", "{}", "[]");

    private final String name;
    private final int version;
    private final String summary;
    private final String options;
    private final String requirements;

    private TemplateImpl(String name, int version, String summary, String options, String requirements) {
        this.name = name;
        this.version = version;
        this.summary = summary;
        this.options = options;
        this.requirements = requirements;
    }

    /**
     * Reads a template element; its own name is not checked, so a GetTemplate reply whose root is the template
     * is read the same way. TemplateName is required; a missing Version gives -1, missing Options "{}", a
     * missing Summary or Requirements null.
     *
     * @throws XmlException when TemplateName is missing or Version is not a number
     */
    public static Template decode(Tag tag) throws XmlException {
        String name = tag.getAttribute("TemplateName");
        int version = tag.getAttribute("Version", null) == null ? -1 : tag.getIntAttribute("Version");
        String options = childText(tag, "Options");
        return new TemplateImpl(name, version, childText(tag, "Summary"), options == null ? "{}" : options,
                childText(tag, "Requirements"));
    }

    private static String childText(Tag tag, String childName) {
        Tag child = tag.findChild(childName);
        return child == null ? null : child.getText();
    }

    /**
     * @return the built-in template named "UnmanagedTemplate"
     */
    public static Template getUnmanagedTemplate() {
        return UNMANAGED_TEMPLATE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getOptions() {
        return options;
    }

    @Override
    public String getRequirements() {
        return requirements;
    }
}
