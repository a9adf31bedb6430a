/*
 * Exposes one lifecycle-enabled object pool through a single getter.
 */
package org.mule.modules.edi.hl7.generated.adapter;

import org.mule.util.pool.LifecyleEnabledObjectPool;

public interface PoolManager
{


    LifecyleEnabledObjectPool getLifecyleEnabledObjectPool();

}
