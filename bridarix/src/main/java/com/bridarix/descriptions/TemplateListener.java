package com.bridarix.descriptions;

/**
 * A callback interface for changes to the domain's database templates.
 */
public interface TemplateListener {

    public void templateCreated(Template template);

    public void templateUpdated(Template template);

    public void templateDeleted(String templateName);
}
