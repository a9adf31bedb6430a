// Stand-in for the host runtime's DynamicObjectBuilder: adds the fields of a structured object (P: its parent).
package org.mule.common.metadata.builder;

import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.datatype.DataType;

public interface DynamicObjectBuilder<P> {
    DynamicObjectFieldBuilder<P> addDynamicObjectField(String name);

    ListBuilder addList(String name);

    SimpleFieldBuilder addSimpleField(String name, DataType type);

    /** The model of this object, with everything added to it. */
    MetaDataModel build();
}
