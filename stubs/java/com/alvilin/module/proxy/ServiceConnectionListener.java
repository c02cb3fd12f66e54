package com.alvilin.module.proxy;

/**
 * Stand-in for the host's service connection callback.
 */
public interface ServiceConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
