// Stand-in for the VoltMX runtime (not published): the base of the script's voltmx.io.File.
package com.konylabs.api.io;

public class KonyFile {
}
