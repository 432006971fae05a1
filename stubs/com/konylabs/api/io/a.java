// Stand-in for the VoltMX runtime (not published): the script's voltmx.io.File around a java.io.File.
package com.konylabs.api.io;

import java.io.File;
import java.io.Serializable;

public class a extends KonyFile implements Serializable {
	private final File file;

	public a(File file) {
		this.file = file;
	}

	public File eb() {
		return file;
	}
}
