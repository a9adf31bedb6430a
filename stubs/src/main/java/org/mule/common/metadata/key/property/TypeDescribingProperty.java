// Stand-in for the host runtime's TypeDescribingProperty: a metadata key property that describes a type.
package org.mule.common.metadata.key.property;

public interface TypeDescribingProperty {
}
