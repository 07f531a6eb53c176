/*
 * Launcher activity that fills an InfcLib.Options from BuildSettings and installs it with
 * InfcLib.setOptions before handing over to RabbitActivity's own startup.
 */
package com.privelio.marvelavengers;

import android.os.Bundle;

import com.privelio.build.BuildSettings;
import com.privelio.rabbit.InfcLib;
import com.privelio.rabbit.RabbitActivity;

public class MarvelAvengers extends RabbitActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		InfcLib.Options opts = new InfcLib.Options();

		opts.do_license_check = BuildSettings.do_license_check;
		opts.enable_google_iap = BuildSettings.enable_google_iap;
		opts.enable_amazon_iap = BuildSettings.enable_amazon_iap;
		opts.unlock_all = BuildSettings.unlock_all;
		opts.enable_google_expansion = BuildSettings.enable_google_expansion;
		opts.twitter_key = BuildSettings.twitter_key;
		opts.twitter_secret = BuildSettings.twitter_secret;
		InfcLib.setOptions(opts);
		
		// Runs after setOptions, so anything the base onCreate reads from InfcLib already sees
		// these values.
		super.onCreate(savedInstanceState);
	}
}
