// Stand-in for the partner service's exception: a provider call failed.
package com.garletia.api.b2b;

public class B2BProviderException extends Exception {
}
