/*
 * Exercises InfcLib's HTTP paths against local com.sun.net.httpserver servers. download_url is
 * polled and answers null until its result is ready, while make_http_request delivers its answer
 * to a Java callback or to the engine's http_request_complete log line, and only when infc_pulse
 * runs. serve installs the same four contexts on a plain server and on a TLS server, and the last
 * test builds a certificate authority with keytool to check how SecurityBundle authority and
 * identity bytes are handled. Each test gets a fresh plain server from start, which stop shuts
 * down.
 */
package com.privelio.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privelio.marvelavengers.MarvelAvengers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
	/**
	 * Holds the keytool working files, and JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	/**
	 * The /book handler waits on this latch, so downloads of /book cannot finish until a test
	 * counts it down once; every later /book request then goes through.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	private static void answer(HttpExchange x, int status, String type, String body) throws java.io.IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", type);
		// A length of -1 tells HttpExchange that there is no body, which the empty 404 needs; 0
		// would mean a chunked body of unknown length.
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private void serve(HttpServer s)
	{
		s.createContext("/book", x -> {
			// An interrupted wait still answers normally.
			try { release.await(); } catch (InterruptedException e) { }
			answer(x, 200, "text/plain", "chapter one");
		});
		s.createContext("/missing", x -> answer(x, 404, "text/plain", ""));
		// Echoes the method, the X-Token header and the body: POST with token t1 and body hello
		// gives POST t1 hello, 13 bytes, the body=13 expected later.
		s.createContext("/echo", x -> answer(x, 201, "text/plain", x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Token")
				+ " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		s.createContext("/fail", x -> answer(x, 500, "text/plain", "broken"));
		s.start();
	}

	@Before
	public void start() throws Exception
	{
		Robolectric.setupActivity(MarvelAvengers.class);
		// Port 0 lets the system choose a free port, which url reads back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve(server);
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private String url(HttpServer s, String path)
	{
		return (s instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + s.getAddress().getPort() + path;
	}

	private static InfcLib.DownloadResult download(String url) throws InterruptedException
	{
		InfcLib.DownloadResult r;
		// Asks download_url for the same URL up to 1000 times, 10 ms apart, which is about ten
		// seconds, and returns null if no result came in that time.
		for (int i = 0; (r = InfcLib.download_url(url)) == null && i < 1000; i++)
			Thread.sleep(10);
		return r;
	}

	private static InfcLib.HttpRequest request(String url, String method, String body)
	{
		InfcLib.HttpRequest r = new InfcLib.HttpRequest();
		r.url = url;
		r.method = method;
		// A null body stays null, as the GET requests need.
		r.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	/** Makes the request with the Java callback and pulses until it is answered. */
	private static InfcLib.HttpResponse send(InfcLib.HttpRequest request, InfcLib.SecurityBundle sec) throws InterruptedException
	{
		AtomicReference<InfcLib.HttpResponse> got = new AtomicReference<InfcLib.HttpResponse>();
		InfcLib.make_http_request(request, sec, got::set);
		// Pulses while waiting, because answers reach the callback only on a pulse; returns null
		// if none came within about ten seconds.
		for (int i = 0; got.get() == null && i < 1000; i++)
		{
			InfcLib.infc_pulse();
			Thread.sleep(10);
		}
		return got.get();
	}

	@Test
	public void downloadIsPolledUntilItsBodyArrives() throws Exception
	{
		String url = url(server, "/book");
		// While the latch holds /book, each poll still answers null.
		assertNull(InfcLib.download_url(url));
		assertNull(InfcLib.download_url(url));
		release.countDown();
		InfcLib.DownloadResult r = download(url);
		assertEquals("chapter one", new String(r.data, StandardCharsets.UTF_8));
		assertEquals("text/plain", r.mimetype);
		assertNull(r.error);
	}

	@Test
	public void downloadErrorsCarryTheServersMessageOrTheFailure() throws Exception
	{
		InfcLib.DownloadResult missing = download(url(server, "/missing"));
		// A 404 gives no data, and the error is the server's reason phrase.
		assertEquals("Not Found", missing.error);
		assertNull(missing.data);

		int closed;
		// Opening and then closing a socket yields a port with nothing listening on it, so the
		// download fails with a refused connection, and its error names the exception.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		assertTrue(download("http://127.0.0.1:" + closed + "/book").error.contains("ConnectException"));
	}

	@Test
	public void requestsGoOutAndTheirAnswersComeBackOnAPulse() throws Exception
	{
		InfcLib.HttpRequest echo = request(url(server, "/echo"), "POST", "hello");
		InfcLib.HttpHeader token = new InfcLib.HttpHeader();
		token.key = "X-Token";
		token.value = "t1";
		echo.headers = new InfcLib.HttpHeader[] {token};
		// The two ints come back as cb and cx in the engine's completion line, and the line is
		// awaited by polling the log while pulsing.
		InfcLib.make_http_request(echo, null, 5, 6);
		for (int i = 0; i < 1000 && Engine.log().stream().noneMatch(l -> l.startsWith("http_request_complete")); i++)
		{
			InfcLib.infc_pulse();
			Thread.sleep(10);
		}
		assertTrue(Engine.log().contains("http_request_complete status=201 body=13 message=Created cb=5 cx=6"));

		InfcLib.HttpResponse failed = send(request(url(server, "/fail"), "GET", null), null);
		assertEquals(500, failed.statusCode);
		assertEquals("broken", new String(failed.body, StandardCharsets.UTF_8));
		// Unlike download_url, a 404 here comes back as an ordinary response carrying its status
		// code.
		assertEquals(404, send(request(url(server, "/missing"), "GET", null), null).statusCode);
		boolean typed = false;
		for (InfcLib.HttpHeader h : failed.headers)
			typed |= "Content-type".equalsIgnoreCase(h.key) && "text/plain".equals(h.value);
		assertTrue(typed);
	}

	private void keytool(String... args) throws Exception
	{
		String[] cmd = new String[args.length + 1];
		// Uses keytool from the running JDK, and the working directory is the temporary folder, so
		// the relative file names land there.
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// The output is drained so that the process cannot block on a full pipe, and a non-zero
		// exit fails the test.
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void securityBundlesTrustTheirAuthorityAndReportWhatFails() throws Exception
	{
		// a CA, and a server certificate for 127.0.0.1 that it signs
		String[] store = {"-storetype", "PKCS12", "-storepass", "changeit"};
		keytool(concat(new String[] {"-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", "ca.p12"}, store));
		keytool(concat(new String[] {"-exportcert", "-alias", "ca", "-keystore", "ca.p12", "-rfc", "-file", "ca.pem"}, store));
		keytool(concat(new String[] {"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", "server.p12"}, store));
		keytool(concat(new String[] {"-certreq", "-alias", "server", "-keystore", "server.p12", "-file", "server.csr"}, store));
		keytool(concat(new String[] {"-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "server.csr", "-outfile", "server.pem", "-rfc", "-ext", "san=ip:127.0.0.1"}, store));
		// The authority certificate is imported before the signed reply, so keytool can chain the
		// reply to the server's key.
		keytool(concat(new String[] {"-importcert", "-alias", "ca", "-keystore", "server.p12", "-file", "ca.pem", "-noprompt"}, store));
		keytool(concat(new String[] {"-importcert", "-alias", "server", "-keystore", "server.p12", "-file", "server.pem"}, store));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(new File(tmp.getRoot(), "server.p12")), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are given, so the server presents the signed chain and uses the
		// defaults for everything else.
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		serve(secure);
		try
		{
			InfcLib.SecurityBundle ca = new InfcLib.SecurityBundle();
			// The bundle carries the authority's PEM bytes, which let the client accept the secure
			// server's chain.
			ca.authority = Files.readAllBytes(new File(tmp.getRoot(), "ca.pem").toPath());
			InfcLib.HttpResponse ok = send(request(url(secure, "/echo"), "GET", null), ca);
			assertEquals(ok.message, 201, ok.statusCode);

			InfcLib.HttpResponse plain = send(request(url(server, "/echo"), "GET", null), ca);
			// The same bundle on a plain http URL fails with status -1, and the message names
			// ClassCastException.
			assertEquals(-1, plain.statusCode);
			assertTrue(plain.message, plain.message.contains("ClassCastException"));

			InfcLib.SecurityBundle junk = new InfcLib.SecurityBundle();
			// Identity bytes that are not a keystore make the request fail with -1 and a non-empty
			// message.
			junk.identity = "no keystore".getBytes(StandardCharsets.UTF_8);
			InfcLib.HttpResponse refused = send(request(url(secure, "/echo"), "GET", null), junk);
			assertEquals(-1, refused.statusCode);
			assertTrue(refused.message.length() > 0);
		}
		finally
		{
			// The secure server is stopped even when an assertion fails.
			secure.stop(0);
		}
	}

	private static String[] concat(String[] a, String[] b)
	{
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
