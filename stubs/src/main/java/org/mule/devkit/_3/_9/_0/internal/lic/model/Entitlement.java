// Stand-in for the host runtime's licence entitlement: the feature a module needs a licence for.
package org.mule.devkit._3._9._0.internal.lic.model;

public class Entitlement {
    private final String id;
    private final String description;
    private final String vendor;
    private final String feature;
    private final String version;

    public Entitlement(String id, String description, String vendor, String feature, String version) {
        this.id = id;
        this.description = description;
        this.vendor = vendor;
        this.feature = feature;
        this.version = version;
    }

    public String toString() {
        return id + " (" + feature + " " + version + ")";
    }
}
