// Stand-in for the host game's com.m2.sdk.ChannelUtils, the engine side that receives the SDK's answers from
// com.m2.m2frame.NOVASDKUtil: prints each answer with the method that got it, and keeps it in answers.
package com.m2.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChannelUtils {
    /** The answers given so far, each as "method: result". */
    public static final List<String> answers = new CopyOnWriteArrayList<>();

    public static void onLoginRespone(String result) {
        answer("onLoginRespone: " + result);
    }

    public static void onPayRespone(String result) {
        answer("onPayRespone: " + result);
    }

    public static void onShareRespone(String result) {
        answer("onShareRespone: " + result);
    }

    public static void onExtenInterRespone(String method, String result) {
        answer("onExtenInterRespone: " + method + " " + result);
    }

    private static void answer(String answer) {
        answers.add(answer);
        System.out.println("ChannelUtils." + answer);
    }
}
