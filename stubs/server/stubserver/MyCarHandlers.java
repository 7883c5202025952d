/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's MyCar/*
 * services (an owner's cars).
 */
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An owner's car starts IDLE; once its details, prices, service place, licence and insurance
 * photos, cover photo and the owner's ID photo are all there, the owner may ask for verification
 * (verify_status PENDING). Photos come in through FileManager/upload.
 */
final class MyCarHandlers {

	private MyCarHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("MyCar/carlist", MyCarHandlers::carList);
		routes.put("MyCar/submit", MyCarHandlers::submit);
		routes.put("MyCar/availtime", MyCarHandlers::availTime);
		routes.put("MyCar/ordermanage", MyCarHandlers::orderManage);
	}

	static JsonObject carJson(State s, State.Car c) {
		JsonObject j = StubServer.GSON.toJsonTree(c).getAsJsonObject();
		j.add("rent_time_list", StubServer.GSON.toJsonTree(CarHandlers.rentTimes(s, c)));
		return j;
	}

	/** The owner's cars, newest first. */
	static Object carList(State s, Req r) {
		List<State.Car> all = new ArrayList<State.Car>();
		for (State.Car c : s.cars.values()) {
			if (c.owner_phone.equals(r.get("owner_phone"))) {
				all.add(0, c);
			}
		}
		List<JsonObject> page = new ArrayList<JsonObject>();
		for (State.Car c : State.page(all, r.cursor())) {
			page.add(carJson(s, c));
		}
		JsonObject o = new JsonObject();
		o.add("mycar_list", StubServer.GSON.toJsonTree(page));
		o.addProperty("mycar_remaining", State.remaining(all, r.cursor()));
		return o;
	}

	/** Adds the owner's car car_no, or changes the fields sent of his existing one. */
	static Object submit(State s, Req r) {
		State.User owner = s.user(r.get("owner_phone"));
		if (owner == null) {
			return StubServer.fail("Unknown user");
		}
		String no = r.get("car_no").trim();
		if (no.length() < 3) {
			return StubServer.fail("Please give the car number");
		}
		State.Car c = s.cars.get(no);
		if (c == null) {
			if (!r.has("brand") || !r.has("model")) {
				return StubServer.fail("Please give the brand and model");
			}
			c = new State.Car();
			c.car_no = no;
			c.owner_phone = owner.phone;
			c.published = System.currentTimeMillis();
			s.cars.put(no, c);
		} else if (!c.owner_phone.equals(owner.phone)) {
			return StubServer.fail("This car is registered by someone else");
		}
		c.owner_name = owner.real_name;
		c.sex = owner.sex;
		String[] texts = {"description", "how_get", "brand", "model", "gear_box", "volume", "reg_time", "carriable",
				"mileage", "config", "city", "trust", "auto_accept", "start_time", "end_time", "rent_indicator",
				"short_rent_config", "long_rent_config", "area_type", "service_type"};
		for (String key : texts) {
			if (r.has(key)) {
				set(c, key, r.get(key));
			}
		}
		if (r.has("price_per_hour")) {
			c.price_per_hour = r.getInt("price_per_hour", c.price_per_hour);
		}
		if (r.has("price_per_day")) {
			c.price_per_day = r.getInt("price_per_day", c.price_per_day);
		}
		if (r.has("price_per_week")) {
			c.price_per_week = r.getInt("price_per_week", c.price_per_week);
		}
		if (r.has("location")) {
			c.location = r.get("location");
			c.longitude = r.getDouble("longitude", 0);
			c.latitude = r.getDouble("latitude", 0);
			State.Store store = s.store(c.location);
			if (store != null && c.longitude == 0 && c.latitude == 0) {
				c.longitude = store.longitude;
				c.latitude = store.latitude;
			}
		}
		if (r.has("available_time_list")) {
			c.available_time_list = StubServer.GSON.fromJson(r.get("available_time_list"),
					new TypeToken<List<State.Time>>() {
					}.getType());
		}
		if ("PENDING".equals(r.get("verify_status")) && !"PASS".equals(c.verify_status)) {
			if (!complete(c, owner)) {
				return StubServer.fail("The car's information is not complete");
			}
			c.verify_status = "PENDING";
		}
		return StubServer.pass();
	}

	private static void set(State.Car c, String key, String value) {
		try {
			State.Car.class.getDeclaredField(key).set(c, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Everything needed for verification is there. */
	static boolean complete(State.Car c, State.User owner) {
		return !UserHandlers.empty(c.brand) && !UserHandlers.empty(c.model) && !UserHandlers.empty(c.gear_box)
				&& !UserHandlers.empty(c.volume) && !UserHandlers.empty(c.reg_time) && !UserHandlers.empty(c.carriable)
				&& !UserHandlers.empty(c.mileage) && !UserHandlers.empty(c.city) && !UserHandlers.empty(c.location)
				&& c.price_per_hour > 0 && c.price_per_day > 0 && c.price_per_week > 0
				&& !UserHandlers.empty(c.driving_license) && !UserHandlers.empty(c.insurance)
				&& !UserHandlers.empty(c.cover()) && !UserHandlers.empty(owner.id);
	}

	static Object availTime(State s, Req r) {
		State.Car c = s.cars.get(r.get("car_no"));
		if (c == null || !c.owner_phone.equals(r.get("phone"))) {
			return StubServer.fail("This is not your car");
		}
		JsonObject o = StubServer.pass();
		o.add("available_time_list", StubServer.GSON.toJsonTree(c.available_time_list));
		o.add("rent_time_list", StubServer.GSON.toJsonTree(CarHandlers.rentTimes(s, c)));
		return o;
	}

	/** Counts of the car's orders: waiting for the owner, ongoing, done, to comment, cancelled. */
	static Object orderManage(State s, Req r) {
		State.Car c = s.cars.get(r.get("car_no"));
		if (c == null || !c.owner_phone.equals(r.get("phone"))) {
			return StubServer.fail("This is not your car");
		}
		int pending = 0, ongoing = 0, done = 0, commenting = 0, cancel = 0;
		for (State.Order o : s.orders.values()) {
			if (!o.submitted || !c.car_no.equals(o.car_no)) {
				continue;
			}
			if (o.isOngoing()) {
				ongoing++;
				if (o.step() <= 2 && !o.accepted) {
					pending++;
				}
			} else if ("2".equals(o.order_status)) {
				done++;
				if (o.ownerComment == null) {
					commenting++;
				}
			} else {
				cancel++;
			}
		}
		JsonObject o = StubServer.pass();
		o.addProperty("order_pending", pending);
		o.addProperty("order_ongoing", ongoing);
		o.addProperty("order_done", done);
		o.addProperty("order_commenting", commenting);
		o.addProperty("order_cancel", cancel);
		return o;
	}
}
