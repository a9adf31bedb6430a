// Stand-in for the host runtime's DefaultMetaDataBuilder: starts the model of a structured object.
package org.mule.common.metadata.builder;

public class DefaultMetaDataBuilder {
    public DynamicObjectBuilder<?> createDynamicObject(String name) {
        return new DynamicObjectModel<Object>(name);
    }
}
