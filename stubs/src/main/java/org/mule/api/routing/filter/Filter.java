// Stand-in for the host runtime's message Filter; the connectors only pass it along.
package org.mule.api.routing.filter;

public interface Filter {
}
