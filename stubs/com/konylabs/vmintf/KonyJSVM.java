// Stand-in for the VoltMX runtime (not published): makes script objects from the libraries registered for their classes.
package com.konylabs.vmintf;

import com.konylabs.api.io.a;
import com.konylabs.libintf.JSLibrary;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class KonyJSVM {
	private static final Map<String, JSLibrary> libraries = new HashMap<>();
	private static long nextId = 1;

	/** The runtime's start-up registers each library under the script class it makes. */
	public static synchronized void registerLibrary(String className, JSLibrary library) {
		libraries.put(className, library);
	}

	public static synchronized Object createJSObject(String className, Object[] args) {
		if (className.equals("voltmx.io.File"))
			return new a((File) args[0]);
		return libraries.get(className).createInstance(args, nextId++);
	}
}
