// Stand-in for the host runtime's MessageProcessor (a flow step); the connectors only pass it along.
package org.mule.api.processor;

public interface MessageProcessor {
}
