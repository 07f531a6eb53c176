/*
 * Stand-in for the Play expansion-file downloader library's service: a small working replacement.
 * On start it asks the Play licensing server for the expansion file's address; that server's
 * stand-in always refuses, so it reports STATE_FAILED_UNLICENSED to its client and downloads
 * nothing.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

public abstract class DownloaderService extends Service
{
	public abstract String getPublicKey();
	public abstract byte[] getSALT();
	public abstract String getAlarmReceiverClassName();

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClient = null;
	private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
			{
				mClient = msg.replyTo;
				setState(mState);
			}
			// MSG_SET_DOWNLOAD_FLAGS would steer a download; none starts here
			else if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD)
				checkLicense();
		}
	});

	@Override
	public IBinder onBind(Intent intent)
	{
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		checkLicense();
		return START_NOT_STICKY;
	}

	private void checkLicense()
	{
		setState(IDownloaderClient.STATE_FETCHING_URL);
		new LicenseChecker(this, new StrictPolicy(), getPublicKey()).checkAccess(new LicenseCheckerCallback()
		{
			// a licensed answer would carry the file's address; the stand-in server never gives one
			public void allow(int reason) { setState(IDownloaderClient.STATE_FAILED_FETCHING_URL); }
			public void dontAllow(int reason) { setState(IDownloaderClient.STATE_FAILED_UNLICENSED); }
			public void applicationError(int errorCode) { setState(IDownloaderClient.STATE_FAILED_FETCHING_URL); }
		});
	}

	private void setState(int state)
	{
		mState = state;
		if (mClient == null)
			return;
		try
		{
			mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
		}
		catch (RemoteException e)
		{
		}
	}
}
