/*
 * Abstract factory that turns string parameters into a CmdRequest; subclasses can read the wrap
 * context.
 */
package com.drameria.service.context;

import com.drameria.net.CmdRequest;

public abstract class CommandBuilder {
	protected DataWrapContext mDataWrapContext;
	public CommandBuilder(DataWrapContext aDataWrapContext) {
		this.mDataWrapContext = aDataWrapContext;
	}
	
	abstract public CmdRequest CreateCommand(String... params);
}
