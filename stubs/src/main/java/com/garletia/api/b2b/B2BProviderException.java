// Stand-in for the partner service's exception: a provider call failed.
package com.garletia.api.b2b;

public class B2BProviderException extends Exception {
    public B2BProviderException(String message) {
        super(message);
    }

    public B2BProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
