/*
 * Stand-in for Twitter's servers: a sign-in service, not rebuilt. A small HTTP server on 127.0.0.1
 * answering what twitter4j 3.0.6 asks when the app logs in and posts: a request token, the
 * authentication page (which sends the browser to the app's callback with a verifier), an access
 * token for an issued request token and its verifier, verify_credentials for an issued access
 * token, and status updates with or without media, kept in STATUSES. Tokens and verifiers are made
 * per request. start() points twitter4j at it through twitter4j's own system properties.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer
{
	/** Each status posted, as its text, followed by " +media <n> bytes" when it carried a picture. */
	public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String> requestTokens = new HashMap<String, String>(); // token -> callback
	private final Map<String, String> verifiers = new HashMap<String, String>(); // request token -> verifier
	private final Map<String, String> accessTokens = new HashMap<String, String>(); // token -> secret
	private HttpServer server;

	/** A restart keeps the port that twitter4j was pointed at. */
	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", server == null ? 0 : server.getAddress().getPort()), 0);
		server.createContext("/", this::handle);
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
	}

	public void stop()
	{
		server.stop(0);
	}

	private static String token()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** The parameters of the Authorization header, the query string and a form body. */
	private static Map<String, String> params(HttpExchange x, String body)
	{
		Map<String, String> p = new HashMap<String, String>();
		String header = x.getRequestHeaders().getFirst("Authorization");
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header == null ? "" : header);
		while (m.find())
			p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		String query = x.getRequestURI().getRawQuery();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			query = query == null ? body : query + "&" + body;
		for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&"))
		{
			String[] kv = pair.split("=", 2);
			p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return p;
	}

	private static void answer(HttpExchange x, int status, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private static String user()
	{
		return "{\"id\":1,\"id_str\":\"1\",\"name\":\"Reader\",\"screen_name\":\"reader\",\"created_at\":\"Thu Dec 17 09:00:00 +0000 2026\"}";
	}

	private synchronized void handle(HttpExchange x) throws IOException
	{
		String path = x.getRequestURI().getPath();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> p = params(x, body);
		String t = p.get("oauth_token");
		if (path.equals("/oauth/request_token"))
		{
			String issued = token();
			requestTokens.put(issued, p.get("oauth_callback"));
			answer(x, 200, "oauth_token=" + issued + "&oauth_token_secret=" + token() + "&oauth_callback_confirmed=true");
		}
		else if (path.equals("/oauth/authenticate") && requestTokens.containsKey(t))
		{
			String verifier = token();
			verifiers.put(t, verifier);
			x.getResponseHeaders().add("Location", requestTokens.get(t) + "?oauth_token=" + t + "&oauth_verifier=" + verifier);
			answer(x, 302, "");
		}
		else if (path.equals("/oauth/access_token") && t != null && p.get("oauth_verifier") != null && p.get("oauth_verifier").equals(verifiers.get(t)))
		{
			requestTokens.remove(t);
			verifiers.remove(t);
			String issued = token(), secret = token();
			accessTokens.put(issued, secret);
			answer(x, 200, "oauth_token=" + issued + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=reader");
		}
		else if (path.startsWith("/1.1/") && accessTokens.containsKey(t))
		{
			if (path.equals("/1.1/account/verify_credentials.json"))
			{
				answer(x, 200, user());
				return;
			}
			String text;
			if (path.equals("/1.1/statuses/update.json"))
				text = p.get("status");
			else if (path.equals("/1.1/statuses/update_with_media.json"))
			{
				Matcher status = Pattern.compile("name=\"status\"[^\\n]*\\n(?:[^\\n]+\\n)*?\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(body);
				Matcher media = Pattern.compile("name=\"media\\[\\]\"[^\\n]*\\n(?:[^\\n]+\\n)*?\\r?\\n(.*?)\\r?\\n--", Pattern.DOTALL).matcher(body);
				if (!status.find() || !media.find())
				{
					answer(x, 400, "{\"errors\":[{\"message\":\"status and media[] are required\",\"code\":44}]}");
					return;
				}
				text = new String(status.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) + " +media " + media.group(1).length() + " bytes";
			}
			else
			{
				answer(x, 404, "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
				return;
			}
			STATUSES.add(text);
			answer(x, 200, "{\"id\":" + STATUSES.size() + ",\"text\":\"\",\"created_at\":\"Thu Dec 17 09:00:00 +0000 2026\",\"user\":" + user() + "}");
		}
		else
			answer(x, 401, "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
	}
}
