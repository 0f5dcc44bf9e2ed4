package jp.synotia.sdk.internal.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A background task: run() calls call() on the worker, then hands the result and the error that
 * fail() recorded, if any, to handleResponse on the main looper.
 *
 * @param <T> the result of call()
 */
public abstract class BackgroundTask<T> implements Runnable {

	public static class ErrorResult {
		public final int code;
		public final String message;
		public final Exception cause;

		public ErrorResult(int code, String message, Exception cause) {
			this.code = code;
			this.message = message;
			this.cause = cause;
		}
	}

	private ErrorResult error = null;

	public abstract T call();

	/** responseCode is the error's code, 0 without an error. */
	public abstract void handleResponse(int responseCode, T result, ErrorResult error);

	public void fail(int code, String message, Exception cause) {
		error = new ErrorResult(code, message, cause);
	}

	@Override
	public void run() {
		final T result = call();
		final ErrorResult failure = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handleResponse(failure == null ? 0 : failure.code, result, failure);
			}
		});
	}
}
