package com.privelio.rabbit;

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
}
