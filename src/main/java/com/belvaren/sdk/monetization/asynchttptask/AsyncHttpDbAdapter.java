/*
 * Stores and updates rows of the async_http_task_list SQLite table, the lasting queue of deferred
 * HTTP fetches. Each query or update method takes the class-wide lock on AsyncHttpDbAdapter, opens
 * a fresh AsyncHttpTaskSQLHelper, works on that helper's static shared database handle and closes
 * the helper in a finally block, so the handle is open only inside one call. readTaskInfo turns
 * rows back into HttpTaskInfo objects, and a row counts as pending while its active column is
 * above zero.
 */
package com.belvaren.sdk.monetization.asynchttptask;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belvaren.sdk.monetization.Monetization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AsyncHttpDbAdapter {
	/**
	 * Set only between openHelper and closeHelper; null the rest of the time.
	 */
	AsyncHttpTaskSQLHelper sqlHelper;
	Context context;

	public AsyncHttpDbAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Constructing the helper opens the shared static database if it is not open yet; callers hold
	 * the class lock and always pair this with closeHelper.
	 */
	private void openHelper() {
		sqlHelper = new AsyncHttpTaskSQLHelper(context);
	}

	/**
	 * Closing the helper also closes and clears the static database handle, so the next openHelper
	 * reopens it.
	 */
	private void closeHelper() {
		sqlHelper.close();
		sqlHelper = null;
	}

	/**
	 * Registers a fetch of url that the manager's timer runs once start_after has passed; does
	 * nothing if an active row for the same url already exists.
	 */
	public void addAsyncTask(final String url, final int notificationId, final String className,
			final long startDelay) {
		final boolean https = url == null ? false : url.startsWith("https://");
		// An active match ends the call; an inactive match is overwritten below instead of
		// inserting a second row for the url.
		HttpTaskInfo existing = findHttpTaskByUrl(url);
		if (existing != null && existing.isActive())
			return;
		synchronized (AsyncHttpDbAdapter.class) {
			openHelper();
			try {
				ContentValues cv = new ContentValues();
				cv.put("url", url);
				cv.put("https", https ? 1 : 0);
				cv.put("active", 1);
				cv.put("class_name", className);
				// Local time of this call, kept as text; readTaskInfo does not read it back.
				cv.put("event_date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
				cv.put("notification_id", notificationId);
				// Absolute epoch milliseconds: with startDelay 60000 at time T the task is due at
				// T+60000, and the manager runs it only once start_after is below its current
				// time.
				cv.put("start_after", System.currentTimeMillis() + startDelay);

				// a finished task of this url (a fetch that was answered, but not as hoped) is scheduled again
				if (existing != null)
					AsyncHttpTaskSQLHelper.getDatabase().update(AsyncHttpTaskSQLHelper.TABLE_TASKS, cv, "id = ?",
							new String[] { String.valueOf(existing.getId()) });
				else
					AsyncHttpTaskSQLHelper.getDatabase().insertOrThrow(AsyncHttpTaskSQLHelper.TABLE_TASKS, null, cv);
			} finally {
				closeHelper();
			}
		}
	}

	/**
	 * Marks the row with this primary key as done, so getAllPendingHttpTasks skips it; an unknown
	 * id changes no row.
	 */
	public void makeTaskInactive(int taskId) {
		synchronized (AsyncHttpDbAdapter.class) {
			openHelper();
			try {
				SQLiteStatement statement = AsyncHttpTaskSQLHelper.getDatabase().compileStatement(
						"UPDATE async_http_task_list set active = 0 where id = ?");
				try {
					statement.bindLong(1, taskId);
					statement.executeInsert();
				} finally {
					statement.close();
				}
			} finally {
				closeHelper();
			}
		}
	}

	/**
	 * Returns the active rows, highest id first; an empty list, not null, when none are pending.
	 */
	public List<HttpTaskInfo> getAllPendingHttpTasks() {
		synchronized (AsyncHttpDbAdapter.class) {
			openHelper();
			try {
				Cursor cursor = AsyncHttpTaskSQLHelper.getDatabase().rawQuery(
						"SELECT * FROM async_http_task_list WHERE active > 0 order by id desc", new String[] {});

				try {
					List<HttpTaskInfo> result = new ArrayList<HttpTaskInfo>();
					// An empty result skips the walk and the empty list is returned.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							HttpTaskInfo info = readTaskInfo(cursor);
							result.add(info);
							cursor.moveToNext();
						}
					}
					return result;
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			} finally {
				closeHelper();
			}
		}
	}

	/**
	 * Returns the first row with this url, active or not, or null when none match; more than one
	 * match is only logged.
	 */
	public HttpTaskInfo findHttpTaskByUrl(String url) {
		synchronized (AsyncHttpDbAdapter.class) {
			openHelper();
			try {
				Cursor cursor = AsyncHttpTaskSQLHelper.getDatabase().rawQuery(
						"SELECT * FROM async_http_task_list WHERE url = ?", new String[] { url });

				try {
					if (cursor.getCount() > 1)
						Monetization.errorLog(context, "findHttpTaskByUrl: not unique url in db: " + url);

					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						return readTaskInfo(cursor);
					} else
						return null;
				} finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
			} finally {
				closeHelper();
			}
		}
	}

	/**
	 * Maps one row by column name; the cursor must already sit on a row. The name and event_date
	 * columns are not read.
	 */
	private static HttpTaskInfo readTaskInfo(Cursor cursor) {
		HttpTaskInfo info = new HttpTaskInfo();
		info.setId(cursor.getInt(cursor.getColumnIndex("id")));
		info.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		info.setHttps(cursor.getInt(cursor.getColumnIndex("https")) > 0);
		info.setClassName(cursor.getString(cursor.getColumnIndex("class_name")));
		info.setActive(cursor.getInt(cursor.getColumnIndex("active")) > 0);
		info.setNotificationId(cursor.getInt(cursor.getColumnIndex("notification_id")));
		info.setStartAfter(cursor.getLong(cursor.getColumnIndex("start_after")));
		return info;
	}

	/**
	 * Deletes every row, active or inactive.
	 */
	public void clearAllTasks() {
		synchronized (AsyncHttpDbAdapter.class) {
			openHelper();
			try {
				SQLiteStatement statement = AsyncHttpTaskSQLHelper.getDatabase().compileStatement(
						"DELETE FROM async_http_task_list");
				try {
					statement.executeInsert();
				} finally {
					statement.close();
				}
			} finally {
				closeHelper();
			}
		}
	}

	/**
	 * Marks every row with this url inactive; getUrlDirectrly calls it after a direct fetch
	 * returns.
	 */
	public void makeTaskInactive(String url) {
		synchronized (AsyncHttpDbAdapter.class) {
			openHelper();
			try {
				SQLiteStatement statement = AsyncHttpTaskSQLHelper.getDatabase().compileStatement(
						"UPDATE async_http_task_list set active = 0 where url = ?");
				try {
					statement.bindString(1, url);
					statement.executeInsert();
				} finally {
					statement.close();
				}
			} finally {
				closeHelper();
			}
		}
	}
}
