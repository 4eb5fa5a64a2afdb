package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the app server (http://app.example/api.php and its files) and the shop API
 * (http and https://api.shop.example/mobile/index.php), with the shop's share icon and the QR code
 * pictures of qr.liantu.com: not the real services; one process-wide instance on ports 80 and 443
 * of this machine, answering from its own state (State) that the seed file stubs/seed.json (or the
 * file named by the system property stub.seed) fills, so that a run can read and change it.
 * For https it makes a certificate of its own for the shop's names with the JDK's keytool, and
 * makes this process trust it, as a device trusts the shop's real one.
 */
public class StubServer implements HttpHandler {
	private static StubServer instance;

	public final State state = new State();
	/** A run that holds this lock delays every answer until it lets go. */
	public final Object gate = new Object();
	private final AppApi api = new AppApi(this);
	private HttpServer http;

	/** Starts the one server of this process (a second call returns the same one). */
	public static synchronized StubServer start() {
		if (instance == null) {
			System.setProperty("java.awt.headless", "true");
			StubServer server = new StubServer();
			server.reset();
			try {
				server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), 80), 0);
			} catch (IOException e) {
				throw new UncheckedIOException("stub server: port 80 of the address app.example names", e);
			}
			server.http.createContext("/", server);
			server.http.start();
			server.startHttps();
			instance = server;
		}
		return instance;
	}

	private void startHttps() {
		try {
			File store = File.createTempFile("stub-tls", ".p12");
			store.delete();
			char[] pass = "stubpass".toCharArray();
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "shop", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=api.shop.example", "-ext", "SAN=dns:api.shop.example,dns:shop.example",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass))
					.redirectErrorStream(true).start();
			String said = new String(keytool.getInputStream().readAllBytes());
			if (keytool.waitFor() != 0)
				throw new IOException("keytool: " + said);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(store)) {
				keys.load(in, pass);
			}
			store.delete();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, pass);
			SSLContext serving = SSLContext.getInstance("TLS");
			serving.init(kmf.getKeyManagers(), null, null);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keys);
			SSLContext trusting = SSLContext.getInstance("TLS");
			trusting.init(null, tmf.getTrustManagers(), null);
			SSLContext.setDefault(trusting);
			HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());

			HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.shop.example"), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(serving));
			https.createContext("/", this);
			https.start();
		} catch (Exception e) {
			throw new IllegalStateException("stub server: https on port 443 of the address api.shop.example names", e);
		}
	}

	public static synchronized StubServer get() {
		return instance;
	}

	/** Reloads the seed file, so the state is as the seed gives it and the codes are gone. */
	public void reset() {
		String path = System.getProperty("stub.seed", "stubs/seed.json");
		try {
			state.load(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("stub server: can't read the seed " + path, e);
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub server listening on port 80");
		Thread.currentThread().join();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		synchronized (gate) {
		}
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> params = form(ex.getRequestURI().getRawQuery());
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("application/x-www-form-urlencoded"))
				params.putAll(form(new String(body, StandardCharsets.UTF_8)));

			if (path.equals("/api.php") && host.equals("qr.liantu.com")) {
				String size = params.get("w");
				reply(ex, 200, "image/png", Media.qr(params.getOrDefault("text", ""),
						size == null ? 300 : Integer.parseInt(size)));
			} else if (path.equals("/api.php")) {
				JSONObject answer = api.call(new JSONObject(new String(body, StandardCharsets.UTF_8).trim()));
				reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/vertification.php")) {
				String code = state.captchaCode(params.get("code"));
				if (code == null)
					reply(ex, 404, "text/plain", "no such captcha".getBytes());
				else
					reply(ex, 200, "image/png", Media.captcha(code));
			} else if (path.startsWith("/files/") && state.serves(State.FILES + path.substring(7))) {
				String name = path.substring(7);
				reply(ex, 200, Media.contentType(name), Media.file(name));
			} else if (path.equals("/mobile/index.php") && !(ex instanceof HttpsExchange)
					&& (params.containsKey("key") || params.containsKey("member_key"))) {
				reply(ex, 403, "text/plain", "keys are taken over https only".getBytes());
			} else if (path.equals("/mobile/index.php")) {
				JSONObject answer = api.shop(params);
				reply(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/img/share-icon.png")) {
				reply(ex, 200, "image/png", Media.file("share-icon_120x120.png"));
			} else {
				reply(ex, 404, "text/plain", ("not found: " + host + path).getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text != null && !text.isEmpty())
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				map.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}
}
