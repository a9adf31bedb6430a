// Stand-in for the host runtime's DiscoverableTransformer: a transformer the host picks by priority.
package org.mule.api.transformer;

public interface DiscoverableTransformer {
    int getPriorityWeighting();

    void setPriorityWeighting(int weighting);
}
