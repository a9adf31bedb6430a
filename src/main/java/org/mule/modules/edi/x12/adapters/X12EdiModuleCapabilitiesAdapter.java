package org.mule.modules.edi.x12.adapters;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.modules.edi.x12.X12EdiModule;

/** The module as a holder of host capabilities, below its metadata adapter. */
public class X12EdiModuleCapabilitiesAdapter
    extends X12EdiModule
    implements Capabilities
{

}
