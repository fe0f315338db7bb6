/*
 * Static wrappers that create an "export" notification builder and an "export" channel at low
 * importance, turn off a channel's badge, query a ContentResolver with a Bundle of query
 * arguments, start a foreground service and turn on Safe Browsing in WebView settings. The builder
 * and the channel use the same literal id, so a notification from newExportBuilder belongs to the
 * channel from createExportChannel.
 */
package com.tordavo.photos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;

/**
 * Notification channel, query and WebView settings calls.
 */
public abstract class ExportChannels {

    public static Notification.Builder newExportBuilder(Context ctx) {
        return new Notification.Builder(ctx, "export");
    }

    public static NotificationChannel createExportChannel(String exportLabel) {
        return new NotificationChannel("export", exportLabel, NotificationManager.IMPORTANCE_LOW);
    }

    public static Cursor queryDocs(ContentResolver cr, Uri u, String[] proj, Bundle queryArgs) {
        return cr.query(u, proj, queryArgs, null);
    }

    public static void placeholder() {}

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void startExportService(Context ctx, Intent serviceIntent) {
        ctx.startForegroundService(serviceIntent);
    }

    public static void enableSafeBrowsing(WebSettings settings) {
        settings.setSafeBrowsingEnabled(true);
    }
}
