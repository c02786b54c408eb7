// Stand-in for the host game's com.m2.sdk.ChannelUtils, the engine side that receives the SDK's answers from
// com.m2.m2frame.NOVASDKUtil: prints each answer with the method that got it.
package com.m2.sdk;

public class ChannelUtils {
    public static void onLoginRespone(String result) {
        System.out.println("ChannelUtils.onLoginRespone: " + result);
    }

    public static void onPayRespone(String result) {
        System.out.println("ChannelUtils.onPayRespone: " + result);
    }

    public static void onShareRespone(String result) {
        System.out.println("ChannelUtils.onShareRespone: " + result);
    }

    public static void onExtenInterRespone(String method, String result) {
        System.out.println("ChannelUtils.onExtenInterRespone: " + method + " " + result);
    }
}
