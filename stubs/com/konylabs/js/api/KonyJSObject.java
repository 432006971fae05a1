// Stand-in for the VoltMX runtime (not published): the base of script objects made in Java.
package com.konylabs.js.api;

import com.konylabs.vm.LuaNil;

public class KonyJSObject {
	private long jsObject;

	public void setJSObject(long jsObject) {
		this.jsObject = jsObject;
	}

	public Object getTable(Object key) {
		return LuaNil.nil;
	}
}
