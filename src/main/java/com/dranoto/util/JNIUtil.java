package com.dranoto.util;

/**
 * Start-up hook of the engine's native layer. Every native method of the engine has a Java body,
 * so there is no library left to load.
 */
public class JNIUtil {

    public static void init() {
    }
}
