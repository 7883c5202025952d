/*
 * Stand-in backend for the app's tests and start command: one parsed request to the stand-in
 * car-rental server.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one call, from its path (key/value parts after the action), its query string
 * and its body: a form post (application/x-www-form-urlencoded) or a multipart upload
 * (multipart/form-data, as android-async-http's RequestParams sends a file).
 */
final class Req {

	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> fileNames = new HashMap<String, String>();
	/** The path part before Controller/action ("carshare", "app", "rental"...). */
	final String root;

	Req(HttpExchange ex, String[] path, int from, byte[] body) {
		root = from >= 3 ? path[from - 3] : "";
		for (int i = from; i + 1 < path.length; i += 2) {
			if (path[i].length() > 0 && path[i + 1].length() > 0) {
				params.put(path[i], path[i + 1]);
			}
		}
		parseForm(ex.getRequestURI().getRawQuery());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim());
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The parameter, or "" when absent. */
	String get(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	/** Sets a parameter the call left out, for a handler that passes the call on. */
	void set(String name, String value) {
		params.put(name, value);
	}

	boolean has(String name) {
		return get(name).length() > 0;
	}

	int getInt(String name, int fallback) {
		try {
			return Integer.parseInt(get(name).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	double getDouble(String name, double fallback) {
		try {
			return Double.parseDouble(get(name).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** The page asked for by "cursor": 1 for the first page. */
	int cursor() {
		return Math.max(1, getInt("cursor", 1));
	}

	byte[] file(String name) {
		return files.get(name);
	}

	String fileName(String name) {
		return fileNames.get(name);
	}

	private void parseForm(String form) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(StubServer.decode(pair.substring(0, eq)), StubServer.decode(pair.substring(eq + 1)));
			} else if (pair.length() > 0) {
				params.put(StubServer.decode(pair), "");
			}
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int dataEnd = next - 2; // CRLF before the next delimiter
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			if (name != null) {
				if (fileName != null) {
					files.put(name, data);
					fileNames.put(name, fileName);
				} else {
					params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		String marker = " " + key + "=\"";
		int i = headers.indexOf(marker);
		if (i < 0) {
			marker = ";" + key + "=\"";
			i = headers.indexOf(marker);
		}
		if (i < 0) {
			return null;
		}
		int from = i + marker.length();
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
