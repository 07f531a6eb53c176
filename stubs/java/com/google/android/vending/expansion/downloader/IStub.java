/*
 * Stand-in for the Play expansion-file downloader library: a small working replacement of the
 * members that the code calls. Client and service talk through Messengers.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
	Messenger getMessenger();
	void connect(Context c);
	void disconnect(Context c);
}
