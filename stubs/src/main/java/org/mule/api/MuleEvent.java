// Stand-in for the host runtime's MuleEvent: the message being processed and its flow variables.
package org.mule.api;

public interface MuleEvent {
    MuleMessage getMessage();

    void setFlowVariable(String name, Object value);
}
