/*
 * Holds one flag saying whether the agent may connect and send data.
 */
package com.netease.mam.agent.remote;

import java.io.Serializable;

/**
 * Remote config fetched from server
 */
public class ConnectState implements Serializable {
    private boolean connected;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
