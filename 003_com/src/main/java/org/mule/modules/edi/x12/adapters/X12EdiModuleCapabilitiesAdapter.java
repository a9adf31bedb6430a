package org.mule.modules.edi.x12.adapters;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;
import org.mule.modules.edi.x12.X12EdiModule;

/** Tells the host which capabilities the module has: only its lifecycle. */
public class X12EdiModuleCapabilitiesAdapter
    extends X12EdiModule
    implements Capabilities
{

    public boolean isCapableOf(ModuleCapability capability) {
        return capability == ModuleCapability.LIFECYCLE_CAPABLE;
    }

}
