// Stand-in for the host runtime's list metadata builder: a list field whose items are structured objects or Java objects.
package org.mule.common.metadata.builder;

public class ListBuilder {
    private final String name;
    /** The item model: a DynamicObjectModel or a Class. */
    private Object item;

    public ListBuilder(String name) {
        this.name = name;
    }

    public DynamicObjectBuilder<?> ofDynamicObject(String name) {
        DynamicObjectModel<ListBuilder> model = new DynamicObjectModel<ListBuilder>(name);
        item = model;
        return model;
    }

    public void ofPojo(Class<?> type) {
        item = type;
    }

    public String toString() {
        return name + ": list of " + (item instanceof Class ? ((Class<?>) item).getSimpleName() : item);
    }
}
