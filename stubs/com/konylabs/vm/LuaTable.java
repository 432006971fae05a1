// Stand-in for the VoltMX runtime (not published): a script's table.
package com.konylabs.vm;

import java.util.HashMap;
import java.util.Map;

public class LuaTable {
	private final Map<Object, Object> entries = new HashMap<>();

	public Object getTable(Object key) {
		Object value = entries.get(key);
		return value != null ? value : LuaNil.nil;
	}

	public void setTable(Object key, Object value) {
		entries.put(key, value);
	}
}
