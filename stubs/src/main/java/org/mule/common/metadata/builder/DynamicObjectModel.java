// Stand-in for the host runtime's dynamic object metadata: a structured object built field by field; it is its own model.
package org.mule.common.metadata.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.MetaDataModelProperty;
import org.mule.common.metadata.datatype.DataType;

public class DynamicObjectModel<P> implements DynamicObjectFieldBuilder<P>, MetaDataModel {
    private final String name;
    /** Field name to its model: a DynamicObjectModel, a ListBuilder or a SimpleFieldBuilder. */
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    private final List<MetaDataModelProperty> properties = new ArrayList<MetaDataModelProperty>();

    public DynamicObjectModel(String name) {
        this.name = name;
    }

    public DynamicObjectFieldBuilder<P> addDynamicObjectField(String name) {
        DynamicObjectModel<P> field = new DynamicObjectModel<P>(name);
        fields.put(name, field);
        return field;
    }

    public ListBuilder addList(String name) {
        ListBuilder list = new ListBuilder(name);
        fields.put(name, list);
        return list;
    }

    public SimpleFieldBuilder addSimpleField(String name, DataType type) {
        SimpleFieldBuilder field = new SimpleFieldBuilder(name, type);
        fields.put(name, field);
        return field;
    }

    /**
     * Here the builder is its own model, so fields added after build() still show in the returned
     * model, unlike the host, whose build() makes a separate model.
     */
    public MetaDataModel build() {
        return this;
    }

    public void addProperty(MetaDataModelProperty property) {
        properties.add(property);
    }

    public Map<String, Object> getFields() { return fields; }

    public String toString() {
        return name + fields.values();
    }
}
