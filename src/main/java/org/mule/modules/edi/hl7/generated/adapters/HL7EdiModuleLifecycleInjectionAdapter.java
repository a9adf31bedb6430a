package org.mule.modules.edi.hl7.generated.adapters;

import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * The module's lifecycle as the host drives it. Initialisation has nothing to set up: the
 * configuration and registry are set as properties, and onStart() loads the schemas.
 */
public class HL7EdiModuleLifecycleInjectionAdapter
    extends HL7EdiModuleMetadataAdapter
    implements Initialisable
{

    public void initialise()
        throws InitialisationException
    {
    }

}
