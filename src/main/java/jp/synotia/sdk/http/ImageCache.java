/*
 * Loads images by URL in the background and keeps decoded Bitmaps in an LRU cache sized in bytes.
 * A cache hit calls back at once on the caller's thread. A miss records a pending request, and
 * only the first pending request for a URL starts a download through RequestFactory and
 * BitmapLoader. When that download ends, deliver calls every pending callback for the URL and
 * removes them, so requests made for the same URL in the meantime share one fetch.
 */
package jp.synotia.sdk.http;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import jp.synotia.sdk.internal.util.BackgroundTask;
import jp.synotia.sdk.internal.util.TaskExecutor;

/**
 * 非同期で画像を取得する
 */
public class ImageCache {

	/** 指定された URL と画像の情報を提供する */
	public interface ImageCallback {
		void onImage(String url, Bitmap bitmap, BackgroundTask.ErrorResult error);
	}
	
	public class PendingRequest {	
		public PendingRequest(String url, ImageCallback cb) {
			this.url = url;
			callback = cb;
		}
		public String url;
		public ImageCallback callback;
	}
	
	/**
	 * Lazily created shared instance; see getInstance.
	 */
	public static ImageCache instance;
	/**
	 * Capacity in bytes (16 MiB), because sizeOf measures each entry with Bitmap.getByteCount. It
	 * is read only when an ImageCache is constructed, so later changes do not resize existing
	 * caches.
	 */
	public static int maxCacheSize = 1024 * 1024 * 16;
	
	public LruCache<String, Bitmap> cache;
	public ArrayList<PendingRequest> pending;
	
	public ImageCache() {
		pending = new ArrayList<ImageCache.PendingRequest>();
		cache = new LruCache<String, Bitmap>(maxCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
			
			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				
				if (oldValue.isRecycled()) {
					oldValue.recycle();
				}
			}
		};
	}
	
	/**
	 * Synchronized so that two threads calling this for the first time at once still get one
	 * instance.
	 */
	public synchronized static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
	/**
	 * 指定された URL のデータをコールバックに渡す。
	 * コールバックが実行されるスレッドは呼び出し元スレッドとは限らない。
	 * @param url データをリクエストする URL
	 * @param callback 画像を受け取るコールバック 
	 */
	public void load(final String url, ImageCallback callback) {
	
		checkUrl(url);
		
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			
			// A cache hit is delivered synchronously, before load returns.
			callback.onImage(url, bitmap, null);
		} else {
			// ペンディングの中に含まれている場合は処理を行わずにペンディングに登録
			// 画像はすでに問い合わせ済み
			
			boolean isProcessing = hasPending(url);
			
			// The request is added even when a fetch is already running, so its callback is
			// included when that fetch delivers.
			pending.add(new PendingRequest(url, callback));
			
			if (!isProcessing) {
				// 画像はすでに問い合わせ済みではないので
				
				Request request = RequestFactory.create(url);
				Executor executor = TaskExecutor.getExecutor();
				request.execute(executor, new BitmapLoader(), new Request.ResponseHandler<Bitmap>() {

					@Override
					public void onResponse(Response response, Bitmap result, BackgroundTask.ErrorResult error) {
						// On success the bitmap is cached before dispatch, so a load for the same
						// URL that arrives after dispatch is a cache hit.
						if (error == null) {
							// レスポンスがエラー無しで返ってきた場合
							
							if (result == null) {
								// 画像が読み込めなかった場合
								int code = response.getStatusCode();
								String message = null;
								// A null bitmap without an error gets a code: 400 and above keeps the
								// server message, otherwise it becomes -2 with a decode message.
								if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
									// サーバー側エラー
									message = response.getMessage();
								} else {
									// ビットマップが生成できなかった場合
									code = -2;
									message = "Failed to decode image";
								}
								result = null;
								error = new BackgroundTask.ErrorResult(code, message, null);
							} else {
								// キャッシュに登録
								getCache(ImageCache.this).put(url, result);
							}
						} else {
							// レスポンスがエラー付きで返ってきた場合
							result = null;
						}
						
						// ペンディング情報を元にコールバックを呼び出す
						dispatch(ImageCache.this, url, result, error);
					}
					
				});
			}
		}
	}

	public static void dispatch(ImageCache cache, String url, Bitmap bitmap, BackgroundTask.ErrorResult error) {
		
		cache.deliver(url, bitmap, error);
	}

	private void deliver(String url, Bitmap bitmap, BackgroundTask.ErrorResult error) {
		// Walking backward lets pending.remove(i) run without skipping the next entry, so
		// callbacks are called newest first.
		for (int i = pending.size() - 1; i >= 0; --i) {
			PendingRequest request = pending.get(i);
			if (url.equals(request.url)) {
				if (request.callback != null) {
					request.callback.onImage(url, bitmap, error);
				}
				// 処理したので消す
				pending.remove(i);
			}
		}
	}

	/** 指定された URLの処理が保留中の場合 true を返します */
	private boolean hasPending(String url) {
		
		for (int i = 0; i < pending.size(); ++i) {
			PendingRequest request = pending.get(i);
			if (url.equals(request.url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Exposes an instance's LruCache. The response handler uses it to store a decoded bitmap.
	 */
	public static LruCache getCache(ImageCache cache) {
		return cache.cache;
	}
	
	/**
	 * Rejects null with NullPointerException and an empty string with IllegalArgumentException
	 * before any cache lookup.
	 */
	private void checkUrl(String url) {

		if (url == null) {
			throw new NullPointerException("url is null");
		}
		if (url.isEmpty()) {
			throw new IllegalArgumentException("url is empty");
		}
	}
}
