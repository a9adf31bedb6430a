// Stand-in for the host runtime's MuleMessage: a payload and its inbound properties.
package org.mule.api;

public interface MuleMessage {
    byte[] getPayloadAsBytes() throws Exception;

    Object getInboundProperty(String name);
}
