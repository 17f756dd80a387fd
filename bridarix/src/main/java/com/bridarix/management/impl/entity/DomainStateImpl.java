/*
 * Wraps a Tag that must be named DSMDomain, checked once at construction, and returns that same
 * tag from getInfo.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.impl.util.Preconditions;
import com.bridarix.management.entity.DomainState;
import com.bridarix.xml.Tag;

public class DomainStateImpl implements DomainState {

	private final Tag state;
	
	DomainStateImpl(Tag state) {
		Preconditions.checkArgument(state.isNamed("DSMDomain"), "Invalid DomainState tag: " + state);
		this.state = state;
	}
	
	@Override
	public Tag getInfo() {
		return state;
	}

}
