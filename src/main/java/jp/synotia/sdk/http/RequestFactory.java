package jp.synotia.sdk.http;

/**
 * 指定された URL への Request を生成します。
 * リクエストの生成は createRequest をオーバライドすることで差し替えられます。
 */
public class RequestFactory {

	/**
	 * Replacing this instance changes what create returns for every caller.
	 */
	public static RequestFactory instance = new RequestFactory();
	
	/**
	 * Requestを作成します。
	 * @param url リクエスト先のURL
	 */
	public static Request create(String url) {
		
		// A null url is rejected here, so createRequest overrides never receive null.
		if (url == null) {
			throw new NullPointerException("url is null");
		}

		return instance.createRequest(url);
	}
	
	/**
	 * Request を派生実装で作成します。
	 */
	public Request createRequest(final String url) {
		
		return new HttpRequest(url);
	}
}
