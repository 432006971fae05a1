// Stand-in for the VoltMX runtime (not published): the script's nil.
package com.konylabs.vm;

public final class LuaNil {
	public static final LuaNil nil = new LuaNil();

	private LuaNil() {
	}
}
