package com.bridarix.manager;

/**
 * <code>ManageOp</code> represents the <code>manage</code> operation.
 * See {@link Shell} for details on the semantics of this operation.
 */
public class ManageOp extends AbstractOperation {
	
	/**
	 * ManageOp constructor
	 * @param context The context of the operation
	 */
	public ManageOp(ManagementContext context) {
		super("manage", context);
	}

	/* (non-Javadoc)
	 * @see com.bridarix.manager.Operation#getHelp()
	 */
	@Override
	public String getHelp() {
		return "manage database {dbname}";
	}

	/* (non-Javadoc)
	 * @see com.bridarix.manager.Operation#doAction(java.lang.String, java.lang.Iterable)
	 */
	@Override
	public String doAction(String modifier, Iterable<String> args) {
		// Both domain and database are accepted, though the help text lists only database.
		if (!modifier.equals("domain") && !modifier.equals("database")) {
			throw new IllegalArgumentException("Unknown target: " + modifier);
		}
		// The modifier doubles as the name of the single required parameter. For example, "manage
		// database x" sets the current database to x.
		OperationParams params = getInputs(modifier, args, null);
		String value = params.getRequiredParam(modifier);
		
		if (modifier.equals("domain")) {
			getContext().setCurrentDomain(value);
		} else {
			getContext().setCurrentDatabase(value);
		}
		return null;
	}

}
