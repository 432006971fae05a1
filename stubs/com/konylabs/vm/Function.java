// Stand-in for the VoltMX runtime (not published): a script's function handed in as a callback.
package com.konylabs.vm;

public interface Function {
	Object[] execute(Object[] args);
}
