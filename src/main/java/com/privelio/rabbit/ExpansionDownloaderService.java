/*
 * Configures the library's downloader service for this app by supplying the licensing public key,
 * the salt and the alarm receiver class name the base service requests.
 */
package com.privelio.rabbit;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ExpansionDownloaderService extends DownloaderService
{
	static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

		private static final byte[] SALT = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

     // Your public licensing key.

	@Override
	public String getPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}

     @Override
     public byte[] getSALT() {
         return SALT;
     }

     @Override
     public String getAlarmReceiverClassName() {
         return ExpansionAlarmReceiver.class.getName();
     }
}
