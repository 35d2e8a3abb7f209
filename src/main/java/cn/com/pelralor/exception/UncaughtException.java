/*
 * Handles an uncaught exception by printing its stack trace to standard error. It also passes the
 * time-stamped trace text to Utils.writeFileByString for a log file under external storage, then
 * kills the app's own process. The handler that was the default at construction time is kept in
 * mUeHandler.
 */
package cn.com.pelralor.exception;

import android.os.Environment;

import cn.com.pelralor.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UncaughtException implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mUeHandler;

	public UncaughtException() {

		mUeHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		throwable.printStackTrace();

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		printWriter.close();

		String filepath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/wwj/log/log.txt";
		Utils.writeFileByString(String.format("%s %s", getCurTime(), result.toString()), filepath);

		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}

	private String getCurTime() {
		// Uses a two-digit year and millisecond precision; Locale.ENGLISH keeps the output
		// independent of the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
		return sdf.format(new Date(System.currentTimeMillis()));
	}
}
