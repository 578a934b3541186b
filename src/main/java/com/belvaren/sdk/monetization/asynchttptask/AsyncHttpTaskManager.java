/*
 * Runs deferred HTTP fetches stored through AsyncHttpDbAdapter and hands each response to a worker
 * class named in the task row. getInstance creates the single manager and starts a java.util.Timer
 * whose task calls processAllPendingTasks, which loads the pending rows, cancels the timer when
 * none remain and fetches every row whose start_after has passed. processHttpTask reads the url,
 * builds the worker by reflection, calls its processHttpCall and marks the row inactive only if
 * that call returns normally. runningUrls keeps one url from being fetched twice at once, whether
 * by the timer or by getUrlDirectrly.
 */
package com.belvaren.sdk.monetization.asynchttptask;

import android.content.Context;
import android.util.Log;

import com.belvaren.sdk.monetization.DonateServiceUtils;
import com.belvaren.sdk.monetization.HttpAdapter;
import com.belvaren.sdk.monetization.Monetization;
import com.belvaren.sdk.monetization.MonetizationConfiguration;
import com.belvaren.sdk.monetization.exception.PurchaseException;
import com.belvaren.sdk.monetization.exception.PurchaseInternalException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncHttpTaskManager {
	DonateServiceUtils donateServiceUtils;
	Timer timer;
	TimerTask timerTask;
	/**
	 * Used as a set of urls being fetched right now; putIfAbsent returning non-null means another
	 * thread already holds the url.
	 */
	ConcurrentHashMap<String, String> runningUrls = new ConcurrentHashMap<String, String>();

	// ALL ACCESSES ONLY ON synchronized instance!
	private static volatile AsyncHttpTaskManager instance = null;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private AsyncHttpTaskManager(Context context) {
		donateServiceUtils = new DonateServiceUtils(context);
	}

	/**
	 * Stops the periodic timer without creating an instance; the next getInstance or addAsyncTask
	 * schedules it again.
	 */
	public static void stopAll() {
		Monetization.info("timer stopAll called");
		synchronized (AsyncHttpTaskManager.class) {
			if (instance != null) {
				Monetization.info("timer stopped");
				instance.cancelTimer();
			}
		}
	}

	/**
	 * Starts the periodic processing of pending tasks: first run after 10 minutes,
	 * then every 2 hours.
	 */
	private void startTimer(final Context context) {
		// A non-null timer means a schedule is already in place, so repeated calls add no second
		// timer.
		if (timer != null)
			Log.i("MONETIZATION", "sync http timer already started");
		else {
			Log.i("MONETIZATION", "sync http timer starting...");
			timerTask = new TimerTask() {
				@Override
				public void run() {
					processAllPendingTasks(context);
				}
			};

			timer = new Timer();
			timer.schedule(timerTask, 600000L, 7200000L);
		}
	}

	/**
	 * Runs one pass on the calling thread; throws unless MonetizationConfiguration.unitTestMode is
	 * set, and getInstance also starts the timer.
	 */
	public static void processAllTaskManually(Context context) {
		if (MonetizationConfiguration.unitTestMode == false)
			throw new RuntimeException("processAllTaskManually is available only in unit tests");
		getInstance(context).processAllPendingTasks(context);
	}

	/**
	 * Synchronized on the instance, so a timer run and a manual run never overlap; an exception
	 * from one task is logged and the remaining tasks still run.
	 */
	private synchronized void processAllPendingTasks(Context context) {
		AsyncHttpDbAdapter db = new AsyncHttpDbAdapter(context);
		List<HttpTaskInfo> taskInfos;
		// Under the lock of addAsyncTask, so a task added meanwhile finds the timer running.
		synchronized (AsyncHttpTaskManager.class) {
			taskInfos = db.getAllPendingHttpTasks();
			Log.d("MONETIZATION", "processAllHttpTasks called. Pending " + taskInfos.size() + " tasks");

			// With nothing pending the timer is dropped; addAsyncTask starts it again when a new
			// task arrives.
			if (taskInfos.size() == 0)
				cancelTimer();
		}

		// One timestamp for the whole pass; a task due at exactly this millisecond waits for the
		// next run, since the test below is strict.
		final long currentTime = System.currentTimeMillis();

		for (HttpTaskInfo taskInfo : taskInfos)
			try {
				Log.d("MONETIZATION", "taskInfo.getStartAfter()=" + taskInfo.getStartAfter()
						+ ", currentTime=" + currentTime);
				if (taskInfo.getStartAfter() < currentTime)
					processHttpTask(taskInfo, context);
			} catch (Exception e) {
				Monetization.errorLog(context, "AsyncHttpTaskManager.processHttpTask error: " + e.toString(), e);
			}
	}

	/**
	 * Cancels both the Timer thread and its task; nulling timer lets startTimer schedule again.
	 */
	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Fetches url on the calling thread and returns the body. With a workerClass and no row yet
	 * for url, a task row is stored first, so the timer still retries the url if the fetch throws;
	 * on success every row of url is made inactive. Throws PurchaseInternalException if the url is
	 * already being fetched.
	 */
	public String getUrlDirectrly(Context context, final String url, final Class workerClass,
			int notificationId, long startDelay) throws Exception {
		if (runningUrls.putIfAbsent(url, url) != null)
			throw new PurchaseInternalException(
					PurchaseInternalException.ErrorCode.HTTP_REQUEST_ALREADY_EXIST_IN_DB,
					"Url already in calling: " + url);
		try {
			AsyncHttpDbAdapter db = new AsyncHttpDbAdapter(context);

			if (workerClass != null) {
				HttpTaskInfo task = db.findHttpTaskByUrl(url);
				if (task != null)
					Log.w("MONETIZATION", "getUrlDirectrly: url already exist in db: " + url);
				else
					addAsyncTask(context, url, notificationId, workerClass, startDelay);
			}

			HttpAdapter httpAdapter = new HttpAdapter();
			String content = httpAdapter.readHttpContent(url);
			db.makeTaskInactive(url);
			return content;
		} finally {
			// Released even when the fetch throws, so a later attempt is not refused.
			runningUrls.remove(url);
		}
	}

	/**
	 * Returns quietly when the url is already being fetched elsewhere; the row stays active for
	 * the next timer run.
	 */
	public void processHttpTask(final HttpTaskInfo taskInfo, Context context) throws Exception {
		if (runningUrls.putIfAbsent(taskInfo.getUrl(), taskInfo.getUrl()) != null)
			return;

		try {
			HttpAdapter httpAdapter = new HttpAdapter();
			String content = httpAdapter.readHttpContent(taskInfo.getUrl());

			AsyncHttpDbAdapter db = new AsyncHttpDbAdapter(context);

			// The worker needs a public no-argument constructor and a public processHttpCall
			// taking Context, String, String and int, as WorkerStub has; the first public method
			// with that name is invoked.
			Class claz = Class.forName(taskInfo.getClassName());

			Method[] methods = claz.getMethods();
			Object worker = claz.newInstance();

			try {
				for (int i = 0; i < methods.length; i++)
					if ("processHttpCall".equals(methods[i].getName())) {
						Object result = methods[i].invoke(worker, context, taskInfo.getUrl(), content,
								taskInfo.getNotificationId());
						Log.i("MONETIZATION", "Invoking: " + result);
						// Reached only when processHttpCall returns normally; a worker that throws
						// leaves the row active, so a later run retries it.
						db.makeTaskInactive(taskInfo.getId());
						return;
					}
			} catch (Exception e) {

				PurchaseException ex = new PurchaseException("worker " + taskInfo.getClassName()
						+ " throws Exception: " + e.toString());
				ex.initCause(e);
				throw ex;
			}
			// With no method of that name the row also stays active.
			throw new PurchaseException("processHttpTask: unable to find method processHttpCall in class "
					+ taskInfo.getClassName());
		} finally {
			runningUrls.remove(taskInfo.getUrl());
		}
	}

	/**
	 * Each call also starts the timer if it is stopped, for example after stopAll; only the first
	 * call's context reaches the constructor.
	 */
	public static AsyncHttpTaskManager getInstance(Context context) {
		synchronized (AsyncHttpTaskManager.class) {
			if (instance == null)
				instance = new AsyncHttpTaskManager(context);
			instance.startTimer(context);

			return instance;
		}
	}

	/**
	 * Stores or reschedules the row under the class lock, the same lock processAllPendingTasks
	 * holds while it decides to cancel, then makes sure the timer runs.
	 */
	public void addAsyncTask(Context context, final String url, final int notificationId,
			final Class clazzWorker, final long startDelay) {
		synchronized (AsyncHttpTaskManager.class) {
			AsyncHttpDbAdapter db = new AsyncHttpDbAdapter(context);
			db.addAsyncTask(url, notificationId, clazzWorker.getName(), startDelay);
			startTimer(context);
		}
	}
}
