// Stand-in for the host runtime's MetadataAware: a module that names itself and its versions.
package org.mule.api;

public interface MetadataAware {
}
