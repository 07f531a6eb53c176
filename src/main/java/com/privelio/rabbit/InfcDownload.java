/*
 * Fetches URLs over HTTP away from the caller's thread and hands results back by polling. Plain
 * downloads go through one background thread that drains a shared queue, and download_url is
 * called again with the same URL until it returns a non-null result. Full HTTP requests are queued
 * by make_http_request and started on their own threads by finish_http_requests. A later
 * finish_http_requests call runs each callback once that thread has marked its request complete.
 * Client certificates and custom trust roots are built into an SSLSocketFactory for each security
 * bundle.
 */
package com.privelio.rabbit;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

class InfcDownload {
	/**
	 * The constructor starts this thread, and it runs do_run; the download queue below is its only
	 * input.
	 */
	Thread downloadthread = new Thread(new Runner());
	/**
	 * Keyed by URL, so repeated polls for one URL share a single entry; the entry is removed when
	 * its finished result is handed back.
	 */
	Map<String, DownloadEntry> map = new HashMap<String, DownloadEntry>();
	LinkedList<DownloadEntry> downloadqueue = new LinkedList<DownloadEntry>();
	/**
	 * Requests whose threads have been started and whose callbacks have not yet run.
	 */
	LinkedList<RequestRunner> requests = new LinkedList<RequestRunner>();
	/**
	 * Requests queued by make_http_request but not yet started; finish_http_requests moves them
	 * into requests.
	 */
	LinkedList<RequestRunner> pending = new LinkedList<RequestRunner>();

	InfcDownload() {
		downloadthread.start();
	}

	class Runner implements Runnable {
		public void run() {
			do_run();
		}
	}

	/**
	 * Blocks until the queue has an entry, then removes the oldest one. wait releases the lock so
	 * download_url can add entries, and an interrupt just loops back to wait again.
	 */
	DownloadEntry get_entry() {
		while (true) {
			synchronized (downloadqueue) {
				try {
					if (downloadqueue.size() == 0) {
						downloadqueue.wait();
						continue;
					}

					return downloadqueue.remove(0);
				} catch (InterruptedException e) {
				}
			}
		}
	}


	/**
	 * Downloads one queued entry at a time, filling either data and mimetype or error. It then
	 * sets finished under the entry's lock, so download_url sees the result fields once it reads
	 * finished as true.
	 */
	public void do_run() {
		while (true) {
			DownloadEntry entry = get_entry();
			if (entry == null)
				break;
			InputStream in = null;

			try {
				URL url = new URL(entry.url);
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				try {
					// The same 64 KB buffer serves as the read chunk and, with length 0, as the
					// empty stream for error responses.
					byte[] data = new byte[65536];
					// getInputStream throws for an error status, so only a success's body is read and
					// an error keeps the server's message.
					in = new BufferedInputStream(urlConnection.getResponseCode()/100 == 2 ? urlConnection.getInputStream() : new ByteArrayInputStream(data, 0, 0));
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					while (true) {
						int nread = in.read(data, 0, data.length);
						if (nread == -1)
							break;
						out.write(data, 0, nread);
					}

					out.flush();
					// Any 2xx code counts as success: 204 / 100 == 2, but 302 / 100 == 3 takes the
					// error branch.
					if (urlConnection.getResponseCode()/100 == 2) {
						entry.data = out.toByteArray();						
						entry.mimetype = urlConnection.getContentType();
					} else {						
						String message = urlConnection.getResponseMessage();
						// With no reason phrase, a 404 becomes "HTTP error response 404".
						if (message == null || message.length() == 0)
							message = String.format("HTTP error response %d", urlConnection.getResponseCode());
						entry.error = message;
					}
				} finally {
					urlConnection.disconnect();
				}
			} catch (IOException e) {
				// Malformed URLs and connection failures end here, with the exception text as the
				// error.
				entry.error = e.toString();
				if (entry.error == null || entry.error.length() == 0)
					entry.error = "Internal Error";					
			}
			synchronized(entry) {entry.finished = true;}
		}
	}

	/**
	 * Non-blocking poll: the first call for a URL queues it and returns null, and later calls
	 * return null until the thread finishes. The call that sees it finished returns the result and
	 * forgets the entry, so a further call starts a fresh download.
	 */
	public InfcLib.DownloadResult download_url(String url) {
		DownloadEntry entry = map.get(url);

		if (entry == null) {
			entry = new DownloadEntry();
			entry.finished = false;
			entry.url = url;
			map.put(url, entry);
			synchronized(downloadqueue) {
				downloadqueue.add(entry);
				downloadqueue.notify();
			}
		}

		// Reading finished under the same lock the download thread uses makes the fields that
		// thread wrote beforehand visible here.
		synchronized(entry) {
			if (entry.finished) {
				map.remove(url);
				InfcLib.DownloadResult result = new InfcLib.DownloadResult();
				result.mimetype = entry.mimetype;
				result.error = entry.error;
				result.data = entry.data;
				return result;
			}
		}

		return null;
	}

	public static interface HttpResponseCallback {
		public void func(InfcLib.HttpResponse response);
	}

	static class RequestRunner implements Runnable
	{
		/**
		 * The native callback and context are opaque longs, passed back unchanged to
		 * InfcLib.http_request_complete.
		 */
		RequestRunner(InfcLib.HttpRequest r, InfcLib.SecurityBundle sec, long nativeCallback, long context) {
			nativeCB = nativeCallback;
			localCB = null;
			cx = context;
			request = r;
			secbundle = sec;
			complete = false;
			response = new InfcLib.HttpResponse();
			// A failure before any status is received leaves -1 here, with message holding the
			// exception text.
			response.statusCode = -1;
		}
		RequestRunner(InfcLib.HttpRequest r, InfcLib.SecurityBundle sec, HttpResponseCallback localCallback) {
			Log.v("privelio", "RequestRunner");
			localCB = localCallback;
			nativeCB = 0;
			request = r;
			secbundle = sec;
			complete = false;
			response = new InfcLib.HttpResponse();
			response.statusCode = -1;
		}

		long nativeCB;
		HttpResponseCallback localCB;
		long cx;
		InfcLib.HttpRequest request;
		InfcLib.SecurityBundle secbundle;
		InfcLib.HttpResponse response;
		/**
		 * Set under the runner's lock at the end of run; finish_http_requests checks it under the
		 * same lock before reading response.
		 */
		boolean complete;

		SocketFactoryMap socketFactoryMap = new SocketFactoryMap();

		static class SocketFactoryMap {
			LinkedList<SocketFactoryItem> socketFactories;
			SocketFactoryMap() {
				socketFactories = new LinkedList<SocketFactoryItem>();
			}
			static class SocketFactoryItem {
				InfcLib.SecurityBundle secbundle;
				SSLSocketFactory factory;
			}

			/**
			 * Returns a listed factory when a listed bundle has byte-equal identity or byte-equal
			 * authority. Otherwise it builds one from the bundle's PKCS12 identity and X.509
			 * authority.
			 */
			SSLSocketFactory getFactory(InfcLib.SecurityBundle secbundle) throws Exception {
				synchronized(this) {
					for (SocketFactoryItem item : socketFactories) {
						boolean matching = false;
						if (secbundle.identity != null && item.secbundle.identity != null)
							matching = Arrays.equals(secbundle.identity, item.secbundle.identity);
						if (secbundle.authority != null && item.secbundle.authority != null)
							matching = matching || Arrays.equals(secbundle.authority, item.secbundle.authority);
						if (matching) {
							if (item.factory == null)
								throw new RuntimeException("Failed to create SSLSocketFactory");			
							return item.factory;
						}
					}

					SocketFactoryItem item = new SocketFactoryItem();
					item.secbundle = secbundle;
					// The item is listed before its factory is built. If building throws, the item
					// keeps a null factory, and a later matching bundle gets the RuntimeException
					// above instead of a retry.
					socketFactories.add(item);

					KeyManagerFactory kmf = null;

					if (secbundle.identity != null && secbundle.identity.length > 0) {
					    // keystore password, stored XOR-encoded
					    char[] password = new char[]{'C', 'H', 'A', 'N', 'G', 'E'};
					    // Each of the six characters is XORed with a rolling byte key that starts
					    // at 0xb3 and steps by 0x49 modulo 256. The result is the password both
					    // for loading the keystore and for unlocking its keys.
					    char xn=0xb3;
					    for (int i=0; i<6; ++i) {
					    	password[i] = (char)((password[i]^xn)&0xff);
					    	xn=(char)((xn+0x49)&0xff);
					    }

						kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						KeyStore keyStore = KeyStore.getInstance("PKCS12");
						InputStream is = new ByteArrayInputStream(secbundle.identity);						
						keyStore.load(is, password);							
						is.close();
						kmf.init(keyStore, password);

					    for (int i=0; i<6; ++i) {  // scramble password after use
					    	password[i] ^= xn;
					    	xn += 0x49;
					    }						
					}

					TrustManagerFactory tmf = null;
					if (secbundle.authority != null && secbundle.authority.length > 0) {
						CertificateFactory ca = CertificateFactory.getInstance("X.509");
						InputStream is = new ByteArrayInputStream(secbundle.authority);
						Certificate cert = ca.generateCertificate(is);
						is.close();

						// Create a KeyStore containing our trusted CAs
						KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						keyStore.load(null, null);
						// With this keystore the trust manager trusts only this one certificate,
						// in place of the platform's default roots, for connections using this
						// factory.
						keyStore.setCertificateEntry("root", cert);

						// Create a TrustManager that trusts the CAs in our KeyStore
						String tmf_algo = TrustManagerFactory.getDefaultAlgorithm();
			 			tmf = TrustManagerFactory.getInstance(tmf_algo);
						tmf.init(keyStore);
					}

			        SSLContext ctx = SSLContext.getInstance("TLS");
			        // A null key-manager or trust-manager array makes SSLContext use its default
			        // for that side, so a bundle with only an authority still connects without a
			        // client certificate.
			        ctx.init(kmf != null ? kmf.getKeyManagers() : null, tmf != null ? tmf.getTrustManagers() : null, new SecureRandom());
					
			        item.factory = ctx.getSocketFactory();
					return item.factory;
				}
			}
		}

		/**
		 * Runs on its own thread: it sends the request and reads status, body, message and headers
		 * into response. It sets complete whether it succeeded or caught an exception.
		 */
		public void run() 
		{
			InputStream in = null;

			try {
				URL url = new URL(request.url);
				HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				try {
					urlConnection.setRequestMethod(request.method);

					if (request.headers != null) {
						for (InfcLib.HttpHeader h : request.headers) {
							urlConnection.addRequestProperty(h.key, h.value);
						}
					}

					// A bundle is applied only when it carries an identity or an authority. With
					// an http URL the cast fails, and the ClassCastException is caught below and
					// reported as the message.
					if (secbundle != null && ((secbundle.identity != null && secbundle.identity.length > 0) || (secbundle.authority != null && secbundle.authority.length >0))) {
						HttpsURLConnection secureURLConnection = (HttpsURLConnection)urlConnection;
						secureURLConnection.setSSLSocketFactory(socketFactoryMap.getFactory(secbundle));
					}

					if (request.body == null || request.body.length == 0)
					{
					} else {
						urlConnection.setDoOutput(true);
						// Fixed-length streaming sends the body without buffering it all and sets
						// Content-Length; a null or empty body skips output entirely.
						urlConnection.setFixedLengthStreamingMode(request.body.length);
						BufferedOutputStream wr = new BufferedOutputStream(urlConnection.getOutputStream());
						wr.write(request.body, 0, request.body.length);
						wr.close();
					}

					// Asking for the status sends the request; the code is kept locally and stored
					// in response only after the body has been read.
					int statusCode = urlConnection.getResponseCode();

					// error responses are read from the error stream
					InputStream rawIn;
					try {
						rawIn = urlConnection.getInputStream();
					} catch(IOException e) {
						rawIn = urlConnection.getErrorStream();
						// An error with an empty body has no error stream.
						if (rawIn == null) rawIn = new ByteArrayInputStream(new byte[0]);
					}

					byte[] data = new byte[65536];
					in = new BufferedInputStream(rawIn);
					ByteArrayOutputStream out = new ByteArrayOutputStream();

					while (true) {
						int nread = in.read(data, 0, data.length);
						if (nread == -1)
							break;
						out.write(data, 0, nread);
					}

					out.flush();

					response.statusCode = statusCode;
					response.body = out.toByteArray();
					response.message = urlConnection.getResponseMessage();

					// Index 0 is the status line, which has no key, so counting starts at 1. If
					// keys exist at 1 to 3 and index 4 returns null, nheaders ends at 4 and the
					// array holds 3 headers at 0 to 2.
					int nheaders = 1;
					while (urlConnection.getHeaderFieldKey(nheaders) != null)
						nheaders++;
					response.headers = new InfcLib.HttpHeader[nheaders-1];
					for (int i = 1; i < nheaders; ++i) {
						InfcLib.HttpHeader h = new InfcLib.HttpHeader();
						h.key = urlConnection.getHeaderFieldKey(i);
						h.value = urlConnection.getHeaderField(i);
						response.headers[i-1] = h;
					}

				} finally {
					urlConnection.disconnect();
				}
			} catch (IOException e) {
				response.message = e.toString();
				if (response.message == null || response.message.length() == 0)
					response.message = "Internal Error";					
			} catch (Exception e) {
				response.message = e.toString();
				if (response.message == null || response.message.length() == 0)
					response.message = "Internal Error";					
			}

			synchronized(this) {complete=true;}
		}
	}

	/**
	 * Only queues the request; nothing is sent until the next finish_http_requests call starts it.
	 */
	public void make_http_request(InfcLib.HttpRequest r, InfcLib.SecurityBundle sec, long nativeCB, long cx) 
	{
		RequestRunner p = new RequestRunner(r, sec, nativeCB, cx);
		pending.add(p);
	}

	public void make_http_request(InfcLib.HttpRequest r, InfcLib.SecurityBundle sec, HttpResponseCallback cb) 
	{
		Log.v("privelio", "InfcDownload:make_http_request");
		RequestRunner p = new RequestRunner(r, sec, cb);
		pending.add(p);
	}

	/**
	 * Each call first runs the callbacks of completed requests on the calling thread, then starts
	 * one thread per pending request. A request made just before a call is started by it and
	 * reported at the earliest on a later call.
	 */
	public void finish_http_requests() 
	{
		ListIterator<RequestRunner> iter = requests.listIterator();
		while (iter.hasNext()) {
			RequestRunner r = iter.next();
			synchronized(r) {
				if (r.complete) {
					// Removing through the iterator keeps the traversal valid; the callback then
					// runs while the runner's lock is held.
					iter.remove();
					if (r.localCB != null)
						r.localCB.func(r.response);
					else
						InfcLib.http_request_complete(r.response, r.nativeCB, r.cx);
				}
			}
		}

		iter = pending.listIterator();
		while (iter.hasNext()) {
			RequestRunner r = iter.next();
			iter.remove();
			requests.add(r);
			new Thread(r).start();			
		}
	}
}
