// Stand-in for the host runtime's event: a message and the flow variables set while processing it.
package org.mule.config;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

public class DefaultMuleEvent implements MuleEvent {
    private final MuleMessage message;
    private final Map<String, Object> flowVariables = new HashMap<String, Object>();

    public DefaultMuleEvent(MuleMessage message) {
        this.message = message;
    }

    public MuleMessage getMessage() {
        return message;
    }

    public void setFlowVariable(String name, Object value) {
        flowVariables.put(name, value);
    }

    public Object getFlowVariable(String name) {
        return flowVariables.get(name);
    }
}
