// Stand-in for the host runtime's ProcessCallback: the work a process template runs against a module object.
package org.mule.security.oauth.callback;

public interface ProcessCallback<P, O> {
    P process(O object) throws Exception;
}
