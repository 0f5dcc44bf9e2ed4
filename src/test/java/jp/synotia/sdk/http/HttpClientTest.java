/*
 * Tests the HTTP layer against a local MockWebServer under Robolectric with native graphics.
 * Requests come from RequestFactory and are sent either synchronously with send() or on a
 * background executor with execute(), and their bodies are read through StringLoader or
 * BitmapLoader. Each test enqueues canned responses before sending, and the server answers them in
 * that order, so each test sends its requests in the same order as its enqueues. The server is
 * started before and shut down after every test. ImageCache.getInstance() is shared by all tests,
 * and each test loads its own paths.
 */
package jp.synotia.sdk.http;

import static com.calvotor.popolocrois.Game.idleUntil;
import static com.calvotor.popolocrois.Game.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.synotia.sdk.internal.util.BackgroundTask;
import jp.synotia.sdk.internal.util.TaskExecutor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpClientTest {
	/**
	 * JUnit builds a new instance for each test method, so every test gets its own server for
	 * start() and stop().
	 */
	private final MockWebServer server = new MockWebServer();

	@Before
	public void start() throws IOException {
		server.start();
	}

	@After
	public void stop() throws IOException {
		server.shutdown();
	}

	/** Runs execute() and waits for what the handler is given. */
	private static <T> Object[] execute(Request request, ContentLoader<T> loader) throws Exception {
		// The handler stores a two-slot array of data then error, so a null reference means it has
		// not run yet, and idleUntil waits on exactly that condition.
		final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
		request.execute(TaskExecutor.getExecutor(), loader, (response, data, error) -> answer.set(new Object[] {data, error}));
		idleUntil(() -> answer.get() != null);
		return answer.get();
	}

	@Test
	public void getSendsParamsInTheQueryAndReadsTheResponse() throws Exception {
		server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "yes"));
		Request request = RequestFactory.create(server.url("/api").toString());
		// server.url() gives an http URL, for which the factory is expected to build an
		// HttpRequest.
		assertTrue(request instanceof HttpRequest);
		// The recorded query is decoded before comparing, so this only checks that the space
		// round-trips, not how it was escaped.
		request.addParam("name", "a b");
		request.addHeader("X-Client", "sdk");

		Response response = request.send();
		assertEquals(200, response.getStatusCode());
		// MockWebServer gives a 2xx status the reason phrase "OK", 4xx "Client Error" and 5xx
		// "Server Error", which is where the later expected messages come from.
		assertEquals("OK", response.getMessage());
		// Headers map each name to the list of its values, so a single header still comes back as
		// a one-element list.
		assertEquals(Arrays.asList("yes"), response.headers.get("X-Reply"));
		assertEquals("hello", response.load(new StringLoader()));
		response.close();
		// After close() the body is gone, and load must refuse with IllegalStateException rather
		// than return empty content.
		try {
			response.load(new StringLoader());
			fail("a closed response loads nothing");
		} catch (IllegalStateException expected) {
		}

		RecordedRequest recorded = server.takeRequest();
		assertEquals("GET", recorded.getMethod());
		assertEquals("a b", recorded.getRequestUrl().queryParameter("name"));
		assertEquals("sdk", recorded.getHeader("X-Client"));
	}

	@Test
	public void postSendsUrlEncodedOrMultipartBodies() throws Exception {
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		Request form = RequestFactory.create(server.url("/form").toString());
		// The lower-case "post" here and the upper-case "POST" below must both be sent as POST.
		form.setMethod("post");
		form.addParam("user", "a&b");
		form.send().close();
		RecordedRequest recorded = server.takeRequest();
		assertEquals("POST", recorded.getMethod());
		assertTrue(recorded.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
		// The ampersand in the value must be percent-encoded as %26, or the form would read as two
		// fields.
		assertEquals("user=a%26b", recorded.getBody().readUtf8());
		assertNull(recorded.getRequestUrl().queryParameter("user"));

		Request upload = RequestFactory.create(server.url("/upload").toString());
		upload.setMethod("POST");
		upload.addParam("title", "shot");
		MultipartBody.FormFile file = new MultipartBody.FormFile();
		file.name = "image";
		file.contentType = "text/plain";
		file.path = "/sdcard/shot.txt";
		file.stream = new ByteArrayInputStream("file-bytes".getBytes("UTF-8"));
		upload.body = new MultipartBody();
		upload.body.parts = new ArrayList<MultipartBody.FormFile>(Arrays.asList(file));
		upload.send().close();
		recorded = server.takeRequest();
		// The boundary is generated per request, so it is read back from the header to build the
		// expected body.
		String boundary = recorded.getHeader("Content-Type").split("boundary=")[1];
		assertTrue(recorded.getHeader("Content-Type").startsWith("multipart/form-data"));
		// Plain params come before file parts, every line ends in CRLF, the filename is the last
		// segment of path ("/sdcard/shot.txt" gives "shot.txt"), and the closing boundary carries
		// a trailing "--".
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nshot\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"shot.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nfile-bytes\r\n--" + boundary + "--\r\n", recorded.getBody().readUtf8());
		// Sending consumes the file's stream and clears the field.
		assertNull(file.stream);
	}

	@Test
	public void errorStatusGivesTheErrorStream() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(404).setBody("no such page"));
		Response response = RequestFactory.create(server.url("/none").toString()).send();
		assertEquals(404, response.getStatusCode());
		// A 404 still has a readable body, which load reads from the error stream.
		assertEquals("no such page", response.load(new StringLoader()));
	}

	@Test
	public void bitmapLoaderDecodesImagesAndRefusesOtherBytes() throws Exception {
		server.enqueue(new MockResponse().setBody(png()));
		server.enqueue(new MockResponse().setBody("not an image"));
		Bitmap bitmap = RequestFactory.create(server.url("/icon.png").toString()).send().load(new BitmapLoader());
		// 96 is the width of the png() fixture.
		assertEquals(96, bitmap.getWidth());
		try {
			RequestFactory.create(server.url("/text").toString()).send().load(new BitmapLoader());
			fail("text is no bitmap");
		} catch (IOException expected) {
		}
	}

	@Test
	public void executeHandsTheResultOrTheErrorToTheHandler() throws Exception {
		server.enqueue(new MockResponse().setBody("in background"));
		Object[] answer = execute(RequestFactory.create(server.url("/ok").toString()), new StringLoader());
		assertEquals("in background", answer[0]);
		assertNull(answer[1]);

		// A read that fails on a 400+ answer keeps the server's status and message.
		server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
		answer = execute(RequestFactory.create(server.url("/busy").toString()), new BitmapLoader());
		assertNull(answer[0]);
		// A 503 answer makes BitmapLoader fail, and the error carries the server's status and
		// reason phrase.
		assertEquals(503, ((BackgroundTask.ErrorResult) answer[1]).code);
		assertEquals("Server Error", ((BackgroundTask.ErrorResult) answer[1]).message);

		// A read that fails below 400, or a request that fails, is -2.
		server.enqueue(new MockResponse().setBody("not an image"));
		answer = execute(RequestFactory.create(server.url("/text").toString()), new BitmapLoader());
		assertEquals(-2, ((BackgroundTask.ErrorResult) answer[1]).code);
		String url = server.url("/gone").toString();
		// The server is shut down here so that the next request fails to connect.
		server.shutdown();
		answer = execute(RequestFactory.create(url), new StringLoader());
		assertEquals(-2, ((BackgroundTask.ErrorResult) answer[1]).code);
	}

	@Test
	public void imageCacheFetchesOnceForAllWaitingCallbacksThenAnswersFromTheCache() throws Exception {
		server.enqueue(new MockResponse().setBody(png()));
		final String url = server.url("/cached.png").toString();
		final List<Bitmap> images = new ArrayList<Bitmap>();
		ImageCache.ImageCallback callback = (u, bitmap, error) -> images.add(bitmap);

		ImageCache.getInstance().load(url, callback);
		// The second load starts while the first fetch is still pending and is attached to that
		// same fetch.
		ImageCache.getInstance().load(url, callback);
		idleUntil(() -> images.size() == 2);
		assertNotNull(images.get(0));
		assertSame(images.get(0), images.get(1));
		assertEquals(1, server.getRequestCount());

		// No wait follows this call: a cached URL calls back before load returns, with the same
		// Bitmap and no new request.
		ImageCache.getInstance().load(url, callback);
		assertEquals(3, images.size());
		assertSame(images.get(0), images.get(2));
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void imageCacheFailuresAndRefusedUrls() throws Exception {
		server.enqueue(new MockResponse().setBody("not an image"));
		server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
		final List<BackgroundTask.ErrorResult> errors = new ArrayList<BackgroundTask.ErrorResult>();
		ImageCache.ImageCallback callback = (u, bitmap, error) -> errors.add(error);
		ImageCache.getInstance().load(server.url("/broken.png").toString(), callback);
		idleUntil(() -> errors.size() == 1);
		ImageCache.getInstance().load(server.url("/missing.png").toString(), callback);
		idleUntil(() -> errors.size() == 2);
		// A 200 answer whose body is not an image gives -2, while a 404 keeps its status and
		// reason phrase.
		assertEquals(-2, errors.get(0).code);
		assertEquals(404, errors.get(1).code);
		assertEquals("Client Error", errors.get(1).message);

		// A null URL throws NullPointerException and an empty one throws IllegalArgumentException.
		try {
			ImageCache.getInstance().load(null, callback);
			fail("null url");
		} catch (NullPointerException expected) {
		}
		try {
			ImageCache.getInstance().load("", callback);
			fail("empty url");
		} catch (IllegalArgumentException expected) {
		}
	}
}
