/*
 * Exposes fixed identification strings for the module (its name, module and devkit versions,
 * devkit build and minimum Mule version) through the MetadataAware getters, each of which returns
 * its constant unchanged.
 */
package org.mule.modules.edi.hl7.generated.adapters;

import org.mule.api.MetadataAware;

public class HL7EdiModuleMetadataAdapter
    extends HL7EdiModuleCapabilitiesAdapter
    implements MetadataAware
{

    private final static String MODULE_NAME = "HL7 EDI";
    private final static String MODULE_VERSION = "3.0.0";
    private final static String DEVKIT_VERSION = "3.9.0";
    private final static String DEVKIT_BUILD = "UNNAMED.2793.f49b6c7";
    private final static String MIN_MULE_VERSION = "3.5.0";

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
