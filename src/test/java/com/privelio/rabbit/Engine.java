package com.privelio.rabbit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** What the engine stand-in logged (tag "player"). */
class Engine
{
	static List<String> log()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("player"))
			calls.add(item.msg);
		return calls;
	}

	/** The calls starting with prefix that reach the engine while the app pulses that many times. */
	static List<String> heard(String prefix, int pulses) throws InterruptedException
	{
		List<String> heard = new ArrayList<String>();
		for (int i = 0; i < pulses; i++)
		{
			int before = log().size();
			InfcLib.infc_pulse();
			for (String call : log().subList(before, log().size()))
				if (call.startsWith(prefix))
					heard.add(call);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return heard;
	}
}
