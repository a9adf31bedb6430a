// Stand-in for the host runtime's MuleManifest: the version of the running host, from its jar manifest.
package org.mule.config;

public class MuleManifest {
    /** The Implementation-Version of the jar holding this class, or null outside a jar. */
    public static String getProductVersion() {
        return MuleManifest.class.getPackage().getImplementationVersion();
    }
}
