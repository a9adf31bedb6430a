// Stand-in for the host runtime's message: a byte payload and its inbound properties.
package org.mule.config;

import java.util.Map;

import org.mule.api.MuleMessage;

public class DefaultMuleMessage implements MuleMessage {
    private final byte[] payload;
    private final Map<String, Object> inboundProperties;

    public DefaultMuleMessage(byte[] payload, Map<String, Object> inboundProperties) {
        this.payload = payload;
        this.inboundProperties = inboundProperties;
    }

    public byte[] getPayloadAsBytes() {
        return payload;
    }

    public Object getInboundProperty(String name) {
        return inboundProperties.get(name);
    }
}
