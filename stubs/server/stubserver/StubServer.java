/*
 * Stand-in backend for the app's tests and start command: stands in for the car-rental server the
 * app calls at www.carrental.example, carrental.example, www.carshare.example, www.rental.example
 * and www.rental-app.example. This file holds the listeners, the router and the static API.
 *
 * It answers each call after a pause (stub.pause, in milliseconds, default 50), as a network round
 * trip takes: answered at once, a second call of one android-async-http client can come back while
 * the first is still between its answer and its end, and the library then loses the first.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One handler serves http on 127.0.0.1:80 and https on 127.0.0.1:443. A call is routed by the
 * Controller/action pair in its path, whatever the host and prefix: ".../rental/Order/cancel" goes
 * to "Order/cancel". Path parts after the action are read as key/value parameters
 * ("Authenticate/vericode/phone/13800000001" gives phone=13800000001). Paths under /pic/ answer
 * images, /download/ the upgrade package.
 *
 * Tests run it in the same JVM as Robolectric, whose sandbox loads its own copy of this class; the
 * static API therefore hands every call to the copy on the system class loader, so the listeners
 * and the state exist once per JVM.
 */
public final class StubServer {

	/** A route: computes the answer (serialized to JSON) from the state and the request. */
	interface Handler {
		Object handle(State state, Req req);
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static final Map<String, Handler> ROUTES = new HashMap<String, Handler>();
	private static final Object LOCK = new Object();
	private static State sState;
	private static boolean sStarted;
	private static volatile boolean sReachable = true;
	private static final long PAUSE = Long.getLong("stub.pause", 50L);
	private static final Object CALLS = new Object();
	private static int sOpenCalls;
	private static long sLastCall;

	static {
		ConfigHandlers.register(ROUTES);
		AuthHandlers.register(ROUTES);
		UserHandlers.register(ROUTES);
		CarHandlers.register(ROUTES);
		OrderHandlers.register(ROUTES);
		TimingCarHandlers.register(ROUTES);
		MyCarHandlers.register(ROUTES);
		CommentHandlers.register(ROUTES);
		FileHandlers.register(ROUTES);
		OldClientHandlers.register(ROUTES);
	}

	private StubServer() {
	}

	// ---- static API for the tests ----

	/** Starts both listeners once per JVM, reading stub.keystore and stub.storepass; later calls do nothing. */
	public static void start() {
		if (delegated()) {
			callSystemCopy("start");
			return;
		}
		synchronized (LOCK) {
			if (sStarted) {
				return;
			}
			sState = State.seed();
			try {
				HttpHandler handler = new Router();
				// The address the hosts file maps the backend's names to (stub.address, default 127.0.0.1).
				String address = System.getProperty("stub.address", "127.0.0.1");
				HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
				http.createContext("/", handler);
				http.start();
				HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				https.createContext("/", handler);
				https.start();
			} catch (Exception e) {
				throw new IllegalStateException("stub server did not start", e);
			}
			sStarted = true;
		}
	}

	/** Puts every user, car, order and the rest back to the seed state. */
	public static void reset() {
		if (delegated()) {
			callSystemCopy("reset");
			return;
		}
		synchronized (LOCK) {
			sState = State.seed();
		}
		sReachable = true;
	}

	/** While false, every call is answered 503, as when the phone has lost its network. */
	public static void setReachable(boolean reachable) {
		if (delegated()) {
			callSystemCopy("setReachable", Boolean.valueOf(reachable));
			return;
		}
		sReachable = reachable;
	}

	/** The verification code last sent to this phone (the code a user would read from the SMS), or null. */
	public static String veriCode(String phone) {
		if (delegated()) {
			return (String) callSystemCopy("veriCode", phone);
		}
		synchronized (LOCK) {
			State.VeriCode code = sState.codes.get(phone);
			return code == null ? null : code.code;
		}
	}

	/** Makes Others/ota announce this version code from now on (the seed announces 1). */
	public static void setLatestVersion(int versionCode) {
		if (delegated()) {
			callSystemCopy("setLatestVersion", Integer.valueOf(versionCode));
			return;
		}
		synchronized (LOCK) {
			sState.latestVersion = versionCode;
		}
	}

	/**
	 * The payment provider's notice that the payment started for this order (WEIXIN, UPMP or
	 * ZHIFUBAO) went through: the order becomes paid. Returns false when no payment is pending.
	 */
	public static boolean confirmPayment(String orderNo) {
		if (delegated()) {
			return ((Boolean) callSystemCopy("confirmPayment", orderNo)).booleanValue();
		}
		synchronized (LOCK) {
			return OrderHandlers.confirmPending(sState, orderNo);
		}
	}

	/** True when every call received has been answered and none came or ended in the last quietMillis. */
	public static boolean quiet(long quietMillis) {
		if (delegated()) {
			return ((Boolean) callSystemCopy("quiet", Long.valueOf(quietMillis))).booleanValue();
		}
		synchronized (CALLS) {
			return sOpenCalls == 0 && System.currentTimeMillis() - sLastCall >= quietMillis;
		}
	}

	private static void countCall(int change) {
		synchronized (CALLS) {
			sOpenCalls += change;
			sLastCall = System.currentTimeMillis();
		}
	}

	/** Runs the server by hand: java -Dstub.keystore=... -Dstub.storepass=... stubserver.StubServer */
	public static void main(String[] args) {
		start();
		System.out.println("stub server on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	private static boolean delegated() {
		return StubServer.class.getClassLoader() != ClassLoader.getSystemClassLoader();
	}

	private static Object callSystemCopy(String method, Object... args) {
		try {
			Class<?> c = Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			for (java.lang.reflect.Method m : c.getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(method);
		} catch (Exception e) {
			throw new IllegalStateException("stub server call failed: " + method, e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("stub.storepass", "").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(System.getProperty("stub.keystore"));
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---- answers ----

	static JsonObject pass() {
		JsonObject o = new JsonObject();
		o.addProperty("result", "PASS");
		o.addProperty("reason", "");
		return o;
	}

	static JsonObject fail(String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("result", "FAILED");
		o.addProperty("reason", reason);
		return o;
	}

	/** Wraps an object's fields into a JsonObject with result PASS, so more fields can be added. */
	static JsonObject passWith(Object bean) {
		JsonObject o = GSON.toJsonTree(bean).getAsJsonObject();
		o.addProperty("result", "PASS");
		o.addProperty("reason", "");
		return o;
	}

	// ---- the router ----

	private static final class Router implements HttpHandler {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			countCall(1);
			try {
				String path = ex.getRequestURI().getRawPath();
				byte[] body = readAll(ex.getRequestBody());
				Thread.sleep(PAUSE);
				if (!sReachable) {
					send(ex, 503, "text/plain", new byte[0]);
					return;
				}
				if (path.startsWith("/pic/")) {
					byte[] bytes;
					synchronized (LOCK) {
						bytes = sState.uploads.get(path);
					}
					if (bytes == null) {
						send(ex, 200, "image/png", png(path.hashCode()));
					} else {
						send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
					}
					return;
				}
				if (path.startsWith("/download/")) {
					send(ex, 200, "application/vnd.android.package-archive",
							("upgrade package " + path).getBytes(StandardCharsets.UTF_8));
					return;
				}
				String[] parts = path.split("/");
				for (int i = 0; i < parts.length; i++) {
					parts[i] = decode(parts[i]);
				}
				for (int i = 0; i + 1 < parts.length; i++) {
					Handler h = ROUTES.get(parts[i] + "/" + parts[i + 1]);
					if (h != null) {
						Req req = new Req(ex, parts, i + 2, body);
						Object answer;
						synchronized (LOCK) {
							answer = h.handle(sState, req);
						}
						String json = answer instanceof String ? (String) answer : GSON.toJson(answer);
						send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
				send(ex, 404, "application/json; charset=UTF-8",
						GSON.toJson(fail("no such service: " + path)).getBytes(StandardCharsets.UTF_8));
			} catch (RuntimeException | InterruptedException e) {
				e.printStackTrace();
				send(ex, 500, "application/json; charset=UTF-8",
						GSON.toJson(fail("server error: " + e)).getBytes(StandardCharsets.UTF_8));
			} finally {
				countCall(-1);
			}
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// Each call on its own connection: the app's client then never reuses one the server dropped.
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A 64x48 PNG of one colour taken from the seed, so each address gets its own picture. */
	static byte[] png(int seed) {
		int w = 64, h = 48;
		byte r = (byte) (seed >> 16), g = (byte) (seed >> 8), b = (byte) seed;
		byte[] raw = new byte[h * (1 + w * 3)];
		int p = 0;
		for (int y = 0; y < h; y++) {
			raw[p++] = 0;
			for (int x = 0; x < w; x++) {
				raw[p++] = r;
				raw[p++] = g;
				raw[p++] = b;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
		chunk(out, "IHDR", ihdr);
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		writeInt(out, data.length);
		out.write(t, 0, 4);
		out.write(data, 0, data.length);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
