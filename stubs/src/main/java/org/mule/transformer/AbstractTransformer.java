// Stand-in for the host runtime's AbstractTransformer: checks the source against the registered source types,
// then calls the subclass's doTransform.
package org.mule.transformer;

import java.util.ArrayList;
import java.util.List;

import org.mule.api.transformer.DataType;
import org.mule.api.transformer.TransformerException;

public abstract class AbstractTransformer {
    private final List<DataType<?>> sourceTypes = new ArrayList<DataType<?>>();
    private Class<?> returnClass = Object.class;
    private String name;

    protected void registerSourceType(DataType<?> type) {
        sourceTypes.add(type);
    }

    public void setReturnClass(Class<?> returnClass) { this.returnClass = returnClass; }

    public void setName(String name) { this.name = name; }

    /** Transforms src; a transformer with registered source types accepts only null or values of those types. */
    public Object transform(Object src) throws TransformerException {
        boolean accepted = sourceTypes.isEmpty() || src == null;
        for (DataType<?> t : sourceTypes) {
            accepted |= t.getType().isInstance(src);
        }
        if (!accepted) {
            throw new TransformerException(name + " does not accept " + src.getClass().getName());
        }
        return doTransform(src, null);
    }

    protected abstract Object doTransform(Object src, String encoding) throws TransformerException;
}
