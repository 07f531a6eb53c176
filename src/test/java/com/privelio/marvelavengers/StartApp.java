package com.privelio.marvelavengers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, which plays the host: it takes MarvelAvengers through create,
 * start, resume, pause, resume and destroy, then prints what the engine stand-in was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start()
	{
		Robolectric.buildActivity(MarvelAvengers.class).create().start().resume().pause().resume().pause().stop().destroy();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("player"))
			System.out.println("player: " + item.msg);
	}
}
