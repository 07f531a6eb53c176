/*
 * Stand-in for the Play expansion-file downloader library: a small working replacement of the
 * members that the code calls. The client's side: the service sends MSG_ONDOWNLOADSTATE_CHANGED
 * (arg1 the state) and MSG_ONDOWNLOADPROGRESS (PARAM_OVERALL_TOTAL, PARAM_OVERALL_PROGRESS) to
 * the stub's messenger, which hands them to the client on the main thread.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	public static final int MSG_ONDOWNLOADPROGRESS = 11;
	public static final String PARAM_OVERALL_TOTAL = "overallTotal";
	public static final String PARAM_OVERALL_PROGRESS = "overallProgress";
	public static final String EXTRA_PENDING_INTENT = "EPI";

	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	/** No download when the main expansion file is there and not empty; else the service is started. */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException
	{
		int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		File main = new File(Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, version)));
		if (main.length() > 0)
			return NO_DOWNLOAD_REQUIRED;
		context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
		return LVL_CHECK_REQUIRED;
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private boolean bound = false;
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
						client.onDownloadStateChanged(msg.arg1);
					else if (msg.what == MSG_ONDOWNLOADPROGRESS)
						client.onDownloadProgress(new DownloadProgressInfo(msg.getData().getLong(PARAM_OVERALL_TOTAL),
								msg.getData().getLong(PARAM_OVERALL_PROGRESS)));
				}
			});
			private final ServiceConnection connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name) {}
			};

			public Messenger getMessenger()
			{
				return messenger;
			}

			public void connect(Context c)
			{
				bound = c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c)
			{
				if (bound)
					c.unbindService(connection);
				bound = false;
			}
		};
	}
}
