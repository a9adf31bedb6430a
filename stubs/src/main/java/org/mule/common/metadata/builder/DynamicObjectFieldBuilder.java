// Stand-in for the host runtime's DynamicObjectFieldBuilder: a structured object that is a field of another.
package org.mule.common.metadata.builder;

public interface DynamicObjectFieldBuilder<P> extends DynamicObjectBuilder<P> {
}
