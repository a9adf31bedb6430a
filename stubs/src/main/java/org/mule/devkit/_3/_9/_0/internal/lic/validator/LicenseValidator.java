// Stand-in for the host runtime's licence validator: each check throws an unchecked exception when it fails.
package org.mule.devkit._3._9._0.internal.lic.validator;

import org.mule.devkit._3._9._0.internal.lic.model.Entitlement;

public interface LicenseValidator {
    void checkEnterpriseLicense(boolean enterprise);

    void checkEntitlement(Entitlement entitlement);
}
