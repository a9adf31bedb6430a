// Stand-in for the host runtime's ModuleCapability: the capabilities a module can have.
package org.mule.api.devkit.capability;

public enum ModuleCapability {
    LIFECYCLE_CAPABLE
}
