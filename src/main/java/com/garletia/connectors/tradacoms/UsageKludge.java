/*
 * Declares a class whose one static method, kludge, has an empty body.
 */
package com.garletia.connectors.tradacoms;

public class UsageKludge {

    public static void kludge() {
    }

}
