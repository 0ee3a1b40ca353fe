/*
 * Loads the napmcore native library once, when the class is first used, and exposes whether
 * loading succeeded. setHook forwards to the native setHookImpl only when the library is loaded.
 */
package com.netease.mam.agent.instrumentation;

import com.netease.mam.agent.util.AgentLogger;

public class NetworkLibInit {
    private static final String LIBRARY_NAME = "napmcore";
    private static boolean isLoadLibrary;


    static {
        try {
            System.loadLibrary(LIBRARY_NAME);
            // The flag is set only after loadLibrary returns; every failure path leaves it false
            // and logs an error.
            isLoadLibrary = true;
        } catch (UnsatisfiedLinkError e) {
            AgentLogger.error("napmcore,Nativie library not found! Please copy napmcore.so into your project");
            isLoadLibrary = false;
        } catch (Throwable e) {
            isLoadLibrary = false;
            AgentLogger.error( "Failed to load library napmcore: " + e.getMessage());
        }

    }

    public NetworkLibInit() {
    }

    public static boolean isSupportElfHook(){
        return isLoadLibrary;
    }

    public int setHook(int version) {
        // Returns 0 without touching native code when the library failed to load, so callers can
        // call it without checking first.
        return isLoadLibrary?this.setHookImpl(version):0;
    }

    public native int setHookImpl(int version);

}
