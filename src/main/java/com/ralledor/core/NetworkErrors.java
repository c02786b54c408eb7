/*
 * Three shared NovaSdkError constants for network failures, each with a message and a negative
 * number from -1 to -3.
 */
package com.ralledor.core;

public abstract class NetworkErrors {
    public static final NovaSdkError noResponse = new NovaSdkError("no response", -1, "");
    public static final NovaSdkError badResponse = new NovaSdkError("bad response", -2, "");
    public static final NovaSdkError networkError = new NovaSdkError("network error", -3, "");
}
