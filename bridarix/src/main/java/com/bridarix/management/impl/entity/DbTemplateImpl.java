/*
 * Builds XML Request tags for template actions (create, update, get, delete and refreshing the
 * default templates) and implements a DbTemplate handle that holds a name, a version and its
 * ManagedDomain. Summary, options, requirements and existence are fetched through the domain on
 * every call rather than cached.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.descriptions.Template;
import com.bridarix.management.entity.DbTemplate;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;

import java.io.IOException;

public class DbTemplateImpl implements DbTemplate {

    /**
     * Create and update build the same shape: TemplateName and Version attributes plus Summary,
     * Options and Requirements children. A null options string is sent as {}, so the Options
     * element always carries text.
     */
    public static Tag buildCreateRequest(String name, int version, String summary, String options,
            String requirements) {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "CreateTemplate");
        request.addAttribute("TemplateName", name);
        request.addAttribute("Version", version);

        Tag summaryTag = TagFactory.createTag("Summary");
        summaryTag.setText(summary);
        request.addChild(summaryTag);

        Tag optsTag = TagFactory.createTag("Options");
        optsTag.setText(options == null ? "{}" : options);
        request.addChild(optsTag);

        Tag requirementsTag = TagFactory.createTag("Requirements");
        requirementsTag.setText(requirements);
        request.addChild(requirementsTag);

        return request;
    }

    public static Tag buildUpdateRequest(String name, int version, String newSummary, String newOptions,
            String newRequirements) {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "UpdateTemplate");
        request.addAttribute("TemplateName", name);
        request.addAttribute("Version", version);

        Tag summaryTag = TagFactory.createTag("Summary");
        summaryTag.setText(newSummary);
        request.addChild(summaryTag);

        Tag optsTag = TagFactory.createTag("Options");
        optsTag.setText(newOptions == null ? "{}" : newOptions);
        request.addChild(optsTag);

        Tag requirementsTag = TagFactory.createTag("Requirements");
        requirementsTag.setText(newRequirements);
        request.addChild(requirementsTag);

        return request;
    }

    public static Tag buildGetRequest(String name) {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "GetTemplate");
        request.addAttribute("TemplateName", name);

        return request;
    }

    public static Tag buildDeleteRequest(String name) {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Action", "DeleteTemplate");
        request.addAttribute("TemplateName", name);

        return request;
    }

    /**
     * Carries no TemplateName; the boolean becomes the Overwrite attribute.
     */
    public static Tag buildUpdateDefaultTemplatesRequest(boolean forceOverwrite) {
        Tag request = TagFactory.createTag("Request");
        request.addAttribute("Overwrite", forceOverwrite);
        request.addAttribute("Action", "UpdateDefaultTemplates");

        return request;
    }

    private final int version;
    private final String name;
    private final ManagedDomain domain;

    /**
     * Handles built from a name alone report version -1 from getVersion. The version is never
     * looked up from metadata.
     */
    DbTemplateImpl(String name, ManagedDomain domain) {
        this(-1, name, domain);
    }

    DbTemplateImpl(int version, String name, ManagedDomain domain) {
        super();

        this.version = version;
        this.name = name;
        this.domain = domain;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSummary() throws IOException {
        return getTemplateMetadata().getSummary();
    }

    @Override
    public String getOptions() throws IOException {
        return getTemplateMetadata().getOptions();
    }

    @Override
    public String getRequirements() throws IOException {
        return getTemplateMetadata().getRequirements();
    }

    /**
     * A null lookup result means the template does not exist. The other metadata getters
     * dereference that lookup without a null check, so call exists first when the template may be
     * absent.
     */
    @Override
    public boolean exists() throws IOException {
        return getTemplateMetadata() != null;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Matches any DbTemplate, not only DbTemplateImpl, by name alone. Version and domain are
     * ignored, and hashCode uses the same name, so the two stay consistent.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof DbTemplate)) {
            return false;
        } else {
            return (this == obj) || ((DbTemplate) obj).getName().equals(this.name);
        }
    }

    /**
     * Asks the domain again on every call; no result is kept in this object.
     */
    public Template getTemplateMetadata() throws IOException {
        return domain.getTemplateMetadata(name);
    }

}
