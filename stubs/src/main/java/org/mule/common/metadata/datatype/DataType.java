// Stand-in for the host runtime's metadata DataType: the kinds of simple field a metadata model has.
package org.mule.common.metadata.datatype;

public enum DataType {
    STRING, INTEGER, DECIMAL, DATE, DATE_TIME, BOOLEAN, LIST
}
