/*
 * Extends the module class so it can report its capabilities: lifecycle support is the only one it
 * claims, and every other capability answers false.
 */
package org.mule.modules.edi.hl7.generated.adapters;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;
import org.mule.modules.edi.hl7.HL7EdiModule;

public class HL7EdiModuleCapabilitiesAdapter
    extends HL7EdiModule
    implements Capabilities
{


    public boolean isCapableOf(ModuleCapability capability) {
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        return false;
    }

}
