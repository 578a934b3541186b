/*
 * Sample worker that AsyncHttpTaskManager can run by reflection, with the no-argument constructor
 * and processHttpCall signature it needs.
 */
package com.belvaren.sdk.monetization.asynchttptask;

import android.content.Context;
import android.util.Log;

public class WorkerStub {

	public WorkerStub() {
	}

	public void processHttpCall(Context context, String url, String content, int notificationId)
			throws Exception {
		Log.i("MONETIZATION", "WorkerStub.processHttpCall called for url: " + url + ", content: "
				+ content + " notificationId: " + notificationId);
		// Any other content throws, which leaves the task row active for another try.
		if ("valid result".equals(content) == false)
			throw new Exception("Invalid content received");
	}
}
