package com.tordavo.photos;

import android.app.Notification;

/**
 * API 31: lets the export notification show right away instead of being deferred.
 */
public abstract class ServiceBehaviorHelper {
    /**
     * Call only on API 31 and up; ExportService checks the SDK level before calling.
     */
    public static void setForegroundBehavior(Notification.Builder nb) {
        nb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
