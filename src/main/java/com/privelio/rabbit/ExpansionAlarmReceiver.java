/*
 * On each broadcast it asks the expansion downloader library to start ExpansionDownloaderService
 * if the download is still required, giving it a pending intent that reopens
 * ExpansionDownloaderActivity.
 */
package com.privelio.rabbit;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The alarm receiver that ExpansionDownloaderService names: on its alarm the download check runs
 * again.
 */
public class ExpansionAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated alarms update one pending intent
		// instead of creating new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, ExpansionDownloaderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, ExpansionDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}
}
