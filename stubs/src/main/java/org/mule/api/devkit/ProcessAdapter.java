// Stand-in for the host runtime's ProcessAdapter: a module that hands out process templates.
package org.mule.api.devkit;

public interface ProcessAdapter<O> {
}
