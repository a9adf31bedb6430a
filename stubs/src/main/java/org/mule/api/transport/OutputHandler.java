// Stand-in for the host runtime's OutputHandler: writes a result to the stream the host gives it.
package org.mule.api.transport;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.api.MuleEvent;

public interface OutputHandler {
    void write(MuleEvent event, OutputStream out) throws IOException;
}
