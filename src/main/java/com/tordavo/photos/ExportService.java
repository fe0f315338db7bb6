/*
 * A foreground service that shows and drives the progress notification for a background export.
 * onStartCommand either applies pause, resume or cancel to the shared ExportManager.activeRunner,
 * or loads the saved ExportJob, enters the foreground and starts one export thread. notifyProgress
 * rebuilds the ongoing notification from the runner's job at most once a second unless forced.
 * buildDoneNotification formats the final outcome, and newChannelBuilder supplies a builder on the
 * export channel.
 */
package com.tordavo.photos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Locale;

public class ExportService extends Service {
    /**
     * Minimum gap in milliseconds between unforced progress notification updates.
     */
    private static final int NOTIFY_MS = 1000;

    /**
     * Progress bar scale; progress is shown in thousandths.
     */
    private static final int PROGRESS_MAX = 1000;

    /**
     * The same id is used for the foreground notification and its updates, so each update replaces
     * it.
     */
    static final int NOTIFY_ID = 7101;
    private static final int CONTENT_INTENT_REQUEST = 1;

    /**
     * Wall-clock time of the last update, used for throttling.
     */
    public long lastNotifyMs;

    /**
     * Example: with the last update at 10,000 ms, an unforced call at 10,400 returns early and one
     * at 11,000 posts. force skips the check.
     */
    public final void notifyProgress(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now - this.lastNotifyMs < NOTIFY_MS) {
            return;
        }
        this.lastNotifyMs = now;
        // When no export is running, nothing is posted, though the timestamp was already moved.
        ZipExportTask runner = ExportManager.activeRunner;
        if (runner == null) {
            return;
        }
        // Failures from the notification manager are ignored, so progress reporting cannot stop
        // the export.
        try {
            ((NotificationManager) getSystemService("notification")).notify(NOTIFY_ID, buildNotification(runner.task));
        } catch (Exception unused) {
        }
    }

    public final Notification buildNotification(ExportJob state) {
        Notification.Builder builder = newChannelBuilder().setSmallIcon(R.drawable.ic_stat_export)
                .setContentTitle(getString(R.string.export_title)).setOngoing(true).setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, CONTENT_INTENT_REQUEST,
                        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setShowWhen(false);
        if (state == null) {
            // With no job, only the base titled notification is built.
            return builder.build();
        }
        boolean isPaused = "paused".equals(state.state);
        builder.setContentTitle(getString(isPaused ? R.string.export_paused : R.string.export_title));
        // Sizes from 1 GB up are shown in GB, smaller ones in MB.
        String sizeLabel;
        // Example: 1.2e9 of 2.5e9 bytes gives "1.2 of 2.5 GB"; a total of 15e9 is shown without a
        // decimal, as "15 GB".
        double totalBytes = state.totalBytes;
        if (totalBytes >= 1E09) {
            double totalGb = totalBytes / 1E09;
            String totalLabel = totalGb >= 10.0 ? String.format(Locale.US, "%.0f GB", totalGb)
                    : totalGb >= 1.0 ? String.format(Locale.US, "%.1f GB", totalGb)
                    : String.format(Locale.US, "%.0f MB",
                            Math.max(state.totalBytes <= 0L ? 0.0 : 1.0, totalBytes / 1E06));
            double doneGb = state.bytes / 1E09;
            sizeLabel = new StringBuilder()
                    .append(doneGb >= 10.0 ? String.format(Locale.US, "%.0f", doneGb)
                            : String.format(Locale.US, "%.1f", doneGb))
                    .append(" of ").append(totalLabel.replace(" GB", "")).append(" GB").toString();
        } else {
            // Below 1 GB both numbers are shown in whole MB, for example 350e6 of 800e6 gives "350
            // of 800 MB".
            sizeLabel = String.format(Locale.US, "%.0f of %.0f MB",
                    state.bytes / 1E06, totalBytes / 1E06);
        }
        // done + 1 names the item in progress, capped at total: with done 4 of 10 it reads
        // "Exporting 5 of 10", and with done 10 of 10 it still reads "10 of 10".
        builder.setContentText("Exporting " + WebResponses.formatCount(Math.min(state.done + 1L, state.total))
                + " of " + WebResponses.formatCount(state.total) + " \u00b7 " + sizeLabel);
        // The current item's name appears only while the job is running, not while it is paused.
        if (state.current != null && !state.current.isEmpty() && !isPaused) {
            builder.setSubText(state.current);
        }
        // Byte progress is preferred, with the item count used only when totalBytes is unknown.
        // Example: 1.2e9 of 2.5e9 bytes gives 480 of 1000.
        int progress = 0;
        if (state.totalBytes > 0) {
            progress = (int) Math.min(PROGRESS_MAX, (state.bytes * PROGRESS_MAX) / state.totalBytes);
        } else if (state.total > 0) {
            progress = (int) Math.min(PROGRESS_MAX, (state.done * PROGRESS_MAX) / state.total);
        }
        // With no item count the bar is indeterminate.
        builder.setProgress(PROGRESS_MAX, progress, state.total == 0);
        // A single button toggles between pause and resume according to state, and sends that
        // action back to this service. Request codes 11 and 12 keep this PendingIntent distinct
        // from the cancel one.
        builder.addAction(new Notification.Action.Builder(null, getString(isPaused ? R.string.export_resume : R.string.export_pause), PendingIntent.getService(this, 11, new Intent(this, ExportService.class).setAction(isPaused ? "com.example.photos.export.RESUME" : "com.example.photos.export.PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        builder.addAction(new Notification.Action.Builder(null, getString(R.string.export_cancel), PendingIntent.getService(this, 12, new Intent(this, ExportService.class).setAction("com.example.photos.export.CANCEL"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        if (Build.VERSION.SDK_INT >= 31) {
            ServiceBehaviorHelper.setForegroundBehavior(builder);
        }
        return builder.build();
    }

    public final Notification buildDoneNotification(ExportJob state) {
        String doneTitle;
        // Any state other than done or cancelled is shown with the stopped title.
        if ("done".equals(state.state)) {
            doneTitle = getString(R.string.export_done);
        } else if ("cancelled".equals(state.state)) {
            doneTitle = getString(R.string.export_cancelled);
        } else {
            doneTitle = getString(R.string.export_stopped);
        }
        // The error text is appended only in the "error" state and only when it is non-empty.
        String doneText = new StringBuilder()
                .append(WebResponses.summarize(state))
                .append((state.error == null || state.error.isEmpty() || !"error".equals(state.state))
                        ? "" : (" \u2014 " + state.error))
                .toString();
        return newChannelBuilder()
                .setSmallIcon(R.drawable.ic_stat_export)
                .setContentTitle(doneTitle)
                .setContentText(doneText)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(new StringBuilder().append(doneText)
                                .append(state.dest.isEmpty() ? "" : ("\n" + state.dest)).toString()))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, CONTENT_INTENT_REQUEST,
                        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * On API 26 and up the channel is created or updated on each call before the builder is
     * returned; older versions use a low-priority builder instead.
     */
    public final Notification.Builder newChannelBuilder() {
        if (Build.VERSION.SDK_INT >= 26) {
            ExportChannels.placeholder();
            NotificationChannel channel = ExportChannels.createExportChannel(getString(R.string.export_channel));
            ExportChannels.hideBadge(channel);
            ((NotificationManager) getSystemService("notification")).createNotificationChannel(channel);
            return ExportChannels.newExportBuilder(this);
        }
        return new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start intents.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and takes the start path.
        String action = intent != null ? intent.getAction() : null;
        ZipExportTask runner = ExportManager.activeRunner;
        if ("com.example.photos.export.PAUSE".equals(action)) {
            if (runner != null) {
                runner.pause();
            }
            // Forced so that the toggled button label shows at once.
            notifyProgress(true);
            return START_NOT_STICKY;
        } else if ("com.example.photos.export.RESUME".equals(action)) {
            if (runner != null) {
                runner.resume();
            }
            notifyProgress(true);
            return START_NOT_STICKY;
        } else if ("com.example.photos.export.CANCEL".equals(action)) {
            // With a runner present, cancelling is left to it; with none there is nothing to stop,
            // so the service ends itself.
            if (runner != null) {
                runner.cancel();
            } else {
                stopSelf();
            }
            return START_NOT_STICKY;
        } else {
            ExportJob state = ExportManager.loadJob(this);
            // The service enters the foreground before checking the job, since a service started
            // for the foreground must do so promptly even if it then stops at once.
            Notification initial = buildNotification(state);
            if (Build.VERSION.SDK_INT >= 29) {
                ExportCompat.startForegroundExport(this, initial);
            } else {
                startForeground(NOTIFY_ID, initial);
            }
            // Without a running job, the notification is removed and the service stops.
            if (state == null || !"running".equals(state.state)) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                return START_NOT_STICKY;
            } else if (this.exportThread == null || !this.exportThread.isAlive()) {
                this.exportThread = new Thread(new ActionTask(this, state, 1), "acme-export");
                // Priority 4 is one step below Thread.NORM_PRIORITY.
                this.exportThread.setPriority(4);
                this.exportThread.start();
                return START_NOT_STICKY;
            } else {
                // START_NOT_STICKY in every branch means the system does not restart the service
                // after killing it.
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * The current export worker, checked for liveness before another is started.
     */
    public Thread exportThread;
}
