// Stand-in for the host runtime's pool of module objects (name as the connector spells it); used only as a type.
package org.mule.util.pool;

public interface LifecyleEnabledObjectPool {
}
