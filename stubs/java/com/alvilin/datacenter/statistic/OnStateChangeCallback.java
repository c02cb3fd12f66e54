package com.alvilin.datacenter.statistic;

import java.util.Map;

/**
 * Stand-in for the host's statistics callback: receives a player state event as a parameter map.
 */
public interface OnStateChangeCallback {
    void onStateChange(Map params);
}
