/*
 * Thin wrapper over android.util.Log with a fixed tag. debug writes only after NetDiagnoClient has
 * been initialised with debug enabled, while info always writes. Both drop null messages.
 */
package com.netease.mam.agent.netdiagno.impl;

import android.util.Log;

import com.netease.mam.agent.netdiagno.NetDiagnoClient;

public class DiagnoLog {

    private static final String TAG = "MAM_NetDiagnose";

    public static void debug(String msg){
        if(NetDiagnoClient.getInstance() == null || NetDiagnoClient.getInstance().getConfig().isDebug() == false){
            return;
        }
        if (msg == null){
            return;
        }
        Log.d(TAG, msg);
    }

    public static void info(String msg){
        if (msg == null){
            return;
        }
        Log.i(TAG, msg);
    }

}
