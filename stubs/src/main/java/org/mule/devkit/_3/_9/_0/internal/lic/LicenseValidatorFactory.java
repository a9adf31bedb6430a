// Stand-in for the host runtime's licence validator factory. There is no licence server here: every validator it
// gives refuses every check, and nothing lets a check pass.
package org.mule.devkit._3._9._0.internal.lic;

import org.mule.devkit._3._9._0.internal.lic.model.Entitlement;
import org.mule.devkit._3._9._0.internal.lic.validator.LicenseValidator;

public class LicenseValidatorFactory {
    public static LicenseValidator getValidator(final String moduleName) {
        return new LicenseValidator() {
            public void checkEnterpriseLicense(boolean enterprise) {
                throw new SecurityException("No valid enterprise licence for module " + moduleName);
            }

            public void checkEntitlement(Entitlement entitlement) {
                throw new SecurityException("No entitlement " + entitlement + " for module " + moduleName);
            }
        };
    }
}
