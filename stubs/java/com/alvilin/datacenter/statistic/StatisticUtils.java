package com.alvilin.datacenter.statistic;

import android.os.Build;

import com.alvilin.module.proxy.AlvilinSettingProxy;

import java.util.Map;

/**
 * Stand-in for the host's statistics helper: adds the device facts every session event carries.
 */
public class StatisticUtils {

    public static void appendBasicInfo(Map params) {
        if (params != null) {
            params.put("device_model", Build.MODEL);
            params.put("os_version", Build.VERSION.RELEASE);
            params.put("device_id", AlvilinSettingProxy.getInstance().getLocalUuid());
        }
    }
}
