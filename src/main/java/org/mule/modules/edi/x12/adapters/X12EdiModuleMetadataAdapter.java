/*
 * Reports fixed identification strings for the X12 module through MetadataAware: module name and
 * version, DevKit version and build, and the minimum Mule version. It adds no behaviour beyond
 * these constant getters and otherwise inherits everything from the capabilities adapter.
 */
package org.mule.modules.edi.x12.adapters;

import org.mule.api.MetadataAware;

/**
 * A <code>X12EdiModuleMetadataAdapter</code> adds metadata support
 *
 */
public class X12EdiModuleMetadataAdapter
    extends X12EdiModuleCapabilitiesAdapter
    implements MetadataAware
{

    private static final String MODULE_NAME = "X12 EDI";
    private static final String MODULE_VERSION = "1.3.1";
    private static final String DEVKIT_VERSION = "3.6.0";
    private static final String DEVKIT_BUILD = "UNNAMED.2363.ef5c8a7";
    private static final String MIN_MULE_VERSION = "3.5.0";

    public String getModuleName() {
        return MODULE_NAME;
    }

    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

}
