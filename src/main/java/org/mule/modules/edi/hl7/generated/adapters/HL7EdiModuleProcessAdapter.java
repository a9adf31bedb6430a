/*
 * Adds execution and startup behaviour on top of the lifecycle-injection adapter.
 * getProcessTemplate returns a template whose callbacks always run against this same instance.
 * initialise runs the inherited initialisation and then the enterprise license and entitlement
 * checks.
 */
package org.mule.modules.edi.hl7.generated.adapters;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.devkit._3._9._0.internal.lic.LicenseValidatorFactory;
import org.mule.devkit._3._9._0.internal.lic.model.Entitlement;
import org.mule.devkit._3._9._0.internal.lic.validator.LicenseValidator;
import org.mule.security.oauth.callback.ProcessCallback;

public class HL7EdiModuleProcessAdapter
    extends HL7EdiModuleLifecycleInjectionAdapter
    implements ProcessAdapter<HL7EdiModuleCapabilitiesAdapter>, Initialisable
{


    public<P >ProcessTemplate<P, HL7EdiModuleCapabilitiesAdapter> getProcessTemplate() {
        // Captured for the anonymous class. Both execute overloads ignore the processor, event,
        // filter and message and pass only this adapter to the callback, so every call runs on the
        // one shared instance.
        final HL7EdiModuleCapabilitiesAdapter object = this;
        return new ProcessTemplate<P, HL7EdiModuleCapabilitiesAdapter>() {


            @Override
            public P execute(ProcessCallback<P, HL7EdiModuleCapabilitiesAdapter> processCallback, MessageProcessor messageProcessor, MuleEvent event)
                throws Exception
            {
                return processCallback.process(object);
            }

            public P execute(ProcessCallback<P, HL7EdiModuleCapabilitiesAdapter> processCallback, Filter filter, MuleMessage message)
                throws Exception
            {
                return processCallback.process(object);
            }

        }
        ;
    }

    public void initialise()
        throws InitialisationException
    {
        // The inherited initialisation finishes before either license check starts.
        super.initialise();
        checkMuleLicense();
    }

    private void checkMuleLicense() {
        LicenseValidator licenseValidator = LicenseValidatorFactory.getValidator("HL7 EDI");
        licenseValidator.checkEnterpriseLicense(true);
        licenseValidator.checkEntitlement(new Entitlement("hl7", "", "MuleSoft", "hl7-edi", "3.0.0"));
    }

}
