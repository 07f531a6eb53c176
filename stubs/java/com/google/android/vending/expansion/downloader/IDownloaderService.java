/*
 * Stand-in for the Play expansion-file downloader library: a small working replacement of the
 * members that the code calls. Client and service talk through Messengers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestContinueDownload();
	void setDownloadFlags(int flags);
	void onClientUpdated(Messenger clientMessenger);
}
