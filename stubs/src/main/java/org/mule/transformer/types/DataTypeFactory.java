// Stand-in for the host runtime's DataTypeFactory: the data type of a Java class.
package org.mule.transformer.types;

import org.mule.api.transformer.DataType;

public class DataTypeFactory {
    public static <T> DataType<T> create(Class<T> type) {
        return new DataType<T>(type);
    }
}
