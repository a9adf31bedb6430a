// Stand-in for the host runtime's simple field metadata builder: a field with a DataType and a label.
package org.mule.common.metadata.builder;

import org.mule.common.metadata.datatype.DataType;

public class SimpleFieldBuilder {
    private final String name;
    private final DataType type;
    private String label;

    public SimpleFieldBuilder(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public SimpleFieldBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public String toString() {
        return name + ": " + type;
    }
}
