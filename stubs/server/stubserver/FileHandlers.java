/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's
 * FileManager/upload service.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Keeps an uploaded photo (the multipart part image_file), serves it at the address it answers
 * (img_url), and files that address where image_for/image_for_key/image_which say: AUTH_RENTER
 * (a user's phone) USER_ID or DRIVER_LICENSE, USER_PORTRAIT, or MY_CAR (a car number)
 * DRIVING_LICENSE, INSURANCE or MY_CAR_0 to MY_CAR_7 (photo slots, 0 the cover).
 */
final class FileHandlers {

	private FileHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("FileManager/upload", FileHandlers::upload);
	}

	static Object upload(State s, Req r) {
		byte[] bytes = r.file("image_file");
		if (bytes == null || bytes.length == 0) {
			return StubServer.fail("No image");
		}
		String which = r.get("image_which");
		String key = r.get("image_for_key");
		String name = r.fileName("image_file");
		String path = "/pic/upload/" + (++s.seq) + (name != null && name.toLowerCase().endsWith(".png") ? ".png" : ".jpg");
		String url = "http://www.carrental.example" + path;
		if ("MY_CAR".equals(r.get("image_for"))) {
			State.Car c = s.cars.get(key);
			if (c == null) {
				return StubServer.fail("No such car");
			}
			if ("DRIVING_LICENSE".equals(which)) {
				c.driving_license = url;
			} else if ("INSURANCE".equals(which)) {
				c.insurance = url;
			} else if (which.matches("MY_CAR_[0-7]")) {
				c.photos = withPhoto(c.photos, which.charAt(7) - '0', url);
			} else {
				return StubServer.fail("Unknown image");
			}
		} else {
			State.User u = s.user(key);
			if (u == null) {
				return StubServer.fail("Unknown user");
			}
			if ("USER_ID".equals(which)) {
				u.id = url;
			} else if ("DRIVER_LICENSE".equals(which)) {
				u.driver_license = url;
			} else if ("USER_PORTRAIT".equals(which)) {
				u.portrait = url;
			} else {
				return StubServer.fail("Unknown image");
			}
		}
		s.uploads.put(path, bytes);
		JsonObject o = StubServer.pass();
		o.addProperty("img_url", url);
		return o;
	}

	/** The photos string ("a;b;;;;;;;", eight slots each ended by ';') with one slot replaced. */
	static String withPhoto(String photos, int index, String url) {
		String[] slots = new String[8];
		String[] old = (photos == null ? "" : photos).split(";", -1);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			slots[i] = i < old.length ? old[i].trim() : "";
			if (i == index) {
				slots[i] = url;
			}
			b.append(slots[i]).append(';');
		}
		return b.toString();
	}
}
