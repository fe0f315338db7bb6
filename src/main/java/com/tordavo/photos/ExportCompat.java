package com.tordavo.photos;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Window;

import java.io.IOException;

/**
 * Thin wrappers around newer framework calls.
 */
public abstract class ExportCompat {

    /** Turns off the navigation bar contrast scrim. */
    public static void disableNavBarContrast(Window window) {
        // This and the calls below are framework methods from API 29, so callers must reach them
        // only on API 29 or later.
        window.setNavigationBarContrastEnforced(false);
    }

    /** Turns off the status bar contrast scrim. */
    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    /** Runs the export service in the foreground with notification id 7101 and type data sync. */
    public static void startForegroundExport(ExportService s, Notification n) {
        s.startForeground(ExportService.NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** Downloads collection on the primary external volume. */
    public static Uri downloadsUri() {
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    public static Bitmap loadThumbnail(ContentResolver cr, Uri item, Size size) throws IOException {
        // The null cancellation signal makes the call uncancellable; it throws IOException when no
        // thumbnail can be produced.
        return cr.loadThumbnail(item, size, null);
    }
}
