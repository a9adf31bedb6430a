// Stand-in for the host runtime's transformer data type: the Java type of a value a transformer accepts.
package org.mule.api.transformer;

public class DataType<T> {
    private final Class<T> type;

    public DataType(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
