/*
 * Routes "update" commands by target: database, template or default templates.
 */
package com.bridarix.manager;

public class UpdateOp extends AbstractOperation {

	protected UpdateOp(ManagementContext context) {
		super("update", context);
	}

	@Override
	public String getHelp() {
		return "update database " 
				+ ManagedDatabaseActions.getUpdateHelp()
				+ TemplateActions.getUpdateHelp();
	}

	@Override
	public String doAction(String modifier, Iterable<String> args) {
		// "database" and "template" must match exactly, while "defaultTemplates" ignores case; any
		// other target throws.
		if (modifier.equals("database")) {
			return updateDatabase(args);
		}
		if (modifier.equals("template")) {
			return new TemplateActions(getContext()).createOrUpdateTemplate(args, false);
		}
		if (modifier.equalsIgnoreCase("defaultTemplates")) {
			return new TemplateActions(getContext()).updateDefaultTemplates(args);
		}
		throw new IllegalArgumentException("Unknown target: " + modifier);
	}

	private String updateDatabase(Iterable<String> args) {
		return new ManagedDatabaseActions(getContext()).update(args);
	}

}
