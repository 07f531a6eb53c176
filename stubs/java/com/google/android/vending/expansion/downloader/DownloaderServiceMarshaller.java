/*
 * Stand-in for the Play expansion-file downloader library: a small working replacement of the
 * members that the code calls. The service's side: the client sends MSG_REQUEST_CLIENT_UPDATE
 * (replyTo its messenger), MSG_SET_DOWNLOAD_FLAGS (arg1 the flags) and
 * MSG_REQUEST_CONTINUE_DOWNLOAD to the service's messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
	public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
	public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

	public static IDownloaderService CreateProxy(final Messenger service)
	{
		return new IDownloaderService()
		{
			private void send(int what, int arg1, Messenger replyTo)
			{
				Message m = Message.obtain(null, what, arg1, 0);
				m.replyTo = replyTo;
				try
				{
					service.send(m);
				}
				catch (RemoteException e)
				{
				}
			}

			public void requestContinueDownload() { send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null); }
			public void setDownloadFlags(int flags) { send(MSG_SET_DOWNLOAD_FLAGS, flags, null); }
			public void onClientUpdated(Messenger clientMessenger) { send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger); }
		};
	}
}
