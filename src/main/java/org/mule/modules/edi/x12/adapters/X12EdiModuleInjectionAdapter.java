package org.mule.modules.edi.x12.adapters;

/**
 * The bean class of an &lt;x12-edi:config&gt; element. The host fills its properties from the
 * element, injects the registry (setRegistry) and starts it (onStart).
 */
public class X12EdiModuleInjectionAdapter
    extends X12EdiModuleMetadataAdapter
{
}
