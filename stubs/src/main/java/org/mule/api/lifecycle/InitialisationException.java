// Stand-in for the host runtime's InitialisationException: an object failed to initialise.
package org.mule.api.lifecycle;

public class InitialisationException extends Exception {
}
