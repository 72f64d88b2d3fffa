// Stand-in declaration of MicroEmulator's own org.microemu.cldc.ClosedConnection (same single method),
// so the SMS stand-in compiles against the MIDP/CLDC API jars alone; either copy works at run time.
package org.microemu.cldc;

import java.io.IOException;

public interface ClosedConnection
{
	javax.microedition.io.Connection open(String name) throws IOException;
}
