/*
 * Runs one deferred action chosen by kind, casting target and payload to what that action needs: 0
 * adds a list through a MainActivity.Bridge, 1 runs an export job on an ExportService and then
 * stops the service, and any other value answers a WebView permission request.
 */
package com.tordavo.photos;

import android.app.NotificationManager;
import android.app.Service;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import java.util.ArrayList;

public final class ActionTask implements Runnable {
	public final int kind;
	public final Object target;
	public final Object payload;

	public ActionTask(Object target, Object payload, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
	}

	@Override
	public final void run() {
		int i = 0;
		switch (kind) {
		case 0:
			MainActivity.Bridge.vaultAddList((MainActivity.Bridge) target, (ArrayList) payload);
			break;
		case 1:
			ExportJob job = (ExportJob) payload;
			ExportService service = (ExportService) target;
			try {
				// The finally block runs whether runJob returns or throws, so the service always
				// leaves the foreground and stops itself, posting a completion notice first only
				// when a current job is still found.
				ExportManager.runJob(service.getApplicationContext(), job, new SwitchRunnable(service, 0));
				break;
			} finally {
				// The ongoing notification is dismissed.
				service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
				ExportJob done = ExportManager.currentJob(service);
				if (done != null) {
					((NotificationManager)service.getSystemService("notification")).notify(7102, service.buildDoneNotification(done));
				}
				service.stopSelf();
			}
		default:
			PermissionRequest request = (PermissionRequest) payload;
			MainActivity activity = ((AppWebChromeClient) target).activity;
			String[] resources = request.getResources();
			int count = resources.length;
			boolean video = false;
			while (i < count) {
				String resource = resources[i];
				if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource))
					video = true;
				i += 1;
			}
			// A request without video capture is denied outright; with it, only video is granted
			// and only if CAMERA is held, otherwise the request is kept on the activity while
			// CAMERA is asked for under request code 41.
			if (!video)
				request.deny();
			else if (activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED)
				request.grant(new String[] { "android.webkit.resource.VIDEO_CAPTURE" });
			else {
				activity.permissionRequest = request;
				activity.requestPermissions(new String[] { "android.permission.CAMERA" }, 41);
			}
			break;
		}
	}
}
