// Stand-in for the VoltMX runtime (not published): the base of a library that scripts call.
package com.konylabs.libintf;

public abstract class JSLibrary {
	public abstract String getNameSpace();

	public String[] getMethods() {
		return new String[0];
	}

	public abstract Object[] execute(String methodName, Object[] args);

	public Object createInstance(Object[] args, long id) {
		return null;
	}
}
