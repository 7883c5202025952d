/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's
 * Configuration/* and Others/* services.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class ConfigHandlers {

	private ConfigHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("Configuration/general", ConfigHandlers::general);
		routes.put("Configuration/brandlist", ConfigHandlers::brandList);
		routes.put("Others/ota", ConfigHandlers::ota);
		routes.put("Others/feedback", ConfigHandlers::feedback);
		routes.put("Others/couponlist", ConfigHandlers::couponList);
		routes.put("Others/addCoupon", ConfigHandlers::addCoupon);
	}

	/**
	 * client_version: the version the app holds. An older one gets the whole configuration, the
	 * current one (or a newer) just the server's version, which the app keeps as it is.
	 */
	static Object general(State s, Req r) {
		JsonObject o = new JsonObject();
		o.addProperty("server_version", s.configVersion);
		if (r.getInt("client_version", 0) >= s.configVersion) {
			return o;
		}
		o.addProperty("booking_advanced", s.bookingAdvanced);
		o.addProperty("custom_service", s.customService);
		o.addProperty("insurer_switch_ind", s.insurerSwitch);
		o.addProperty("base_insurer_amount", s.baseInsurerAmount);
		o.addProperty("tip_ind", "1");
		o.addProperty("open_from", s.openFrom);
		o.addProperty("open_to", s.openTo);
		JsonArray cities = new JsonArray();
		for (Map.Entry<String, List<State.Location>> e : s.locations.entrySet()) {
			JsonObject city = new JsonObject();
			city.addProperty("city", e.getKey());
			city.add("location_list", StubServer.GSON.toJsonTree(e.getValue()));
			List<State.Store> stores = new ArrayList<State.Store>();
			for (State.Store st : s.stores) {
				if (st.city.equals(e.getKey())) {
					stores.add(st);
				}
			}
			city.add("store_list", StubServer.GSON.toJsonTree(stores));
			cities.add(city);
		}
		o.add("city_list", cities);
		for (State.Category c : s.categories) {
			c.size = 0;
			for (State.Car car : s.cars.values()) {
				if (c.value.equals(car.service_type) && CarHandlers.listed(car)) {
					c.size++;
				}
			}
		}
		o.add("category_list", StubServer.GSON.toJsonTree(s.categories));
		o.add("timing_list", StubServer.GSON.toJsonTree(s.timings));
		return o;
	}

	/** Same version rule as general, for the brand and model catalogue. */
	static Object brandList(State s, Req r) {
		JsonObject o = new JsonObject();
		o.addProperty("server_version", s.brandVersion);
		if (r.getInt("client_version", 0) < s.brandVersion) {
			o.add("brand_list", StubServer.GSON.toJsonTree(s.brands));
		}
		return o;
	}

	/**
	 * The newest version (version_code, server_version for the old screens) and the oldest one
	 * still allowed (target_version), whatever version_code the app sends.
	 */
	static Object ota(State s, Req r) {
		JsonObject o = new JsonObject();
		o.addProperty("version_code", s.latestVersion);
		o.addProperty("server_version", s.latestVersion);
		o.addProperty("target_version", s.targetVersion);
		o.addProperty("new_version_name", "1." + (s.latestVersion - 1));
		o.addProperty("new_version_desc", r.getInt("version_code", 0) < s.latestVersion
				? "A newer version is ready." : "This is the newest version.");
		o.addProperty("download_url", "http://www.carrental.example/download/bravario-" + s.latestVersion + ".apk");
		return o;
	}

	static Object feedback(State s, Req r) {
		if (!r.has("feedback")) {
			return StubServer.fail("Feedback is empty");
		}
		s.feedbacks.add(new String[] {r.get("phone"), r.get("feedback"), State.now()});
		return StubServer.pass();
	}

	/**
	 * category: ALL, UNUSED (valid), USED or EXPIRED; paged by cursor, which starts at 0 here (both
	 * generations ask for 0 first and then 1 for the second page).
	 */
	static Object couponList(State s, Req r) {
		String category = r.get("category");
		int page = Math.max(0, r.getInt("cursor", 0)) + 1;
		List<State.Coupon> all = new ArrayList<State.Coupon>();
		for (State.Coupon c : s.coupons) {
			if (!r.get("phone").equals(c.owner)) {
				continue;
			}
			expire(c);
			if ("UNUSED".equals(category) && !"0".equals(c.available)
					|| "USED".equals(category) && !"2".equals(c.available)
					|| "EXPIRED".equals(category) && !"1".equals(c.available)) {
				continue;
			}
			all.add(c);
		}
		JsonObject o = new JsonObject();
		o.add("coupon_list", StubServer.GSON.toJsonTree(State.page(all, page)));
		o.addProperty("coupon_remaining", State.remaining(all, page));
		o.addProperty("coupon_total", all.size());
		return o;
	}

	/** Redeems a coupon code that nobody holds yet for the user; answers the coupon. */
	static Object addCoupon(State s, Req r) {
		if (s.user(r.get("phone")) == null) {
			return StubServer.fail("Unknown user");
		}
		State.Coupon c = s.coupon(r.get("coupon").trim());
		if (c == null) {
			return StubServer.fail("No such coupon");
		}
		if (c.owner != null) {
			return StubServer.fail("This coupon has been taken");
		}
		expire(c);
		if (!"0".equals(c.available)) {
			return StubServer.fail("This coupon has expired");
		}
		c.owner = r.get("phone");
		return StubServer.passWith(c);
	}

	/** A valid coupon past its date becomes expired. */
	static void expire(State.Coupon c) {
		if ("0".equals(c.available) && c.valid_date.compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
			c.available = "1";
		}
	}
}
