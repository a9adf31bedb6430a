// Stand-in for the host runtime's Capabilities: a module that says which capabilities it has.
package org.mule.api.devkit.capability;

public interface Capabilities {
}
