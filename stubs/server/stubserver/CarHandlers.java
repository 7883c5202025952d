/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's Car/*
 * services (search, detail, airport parking) and FavorCar/* (favourites).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CarHandlers {

	private CarHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("Car/carlist", CarHandlers::carList);
		routes.put("Car/cardetail", CarHandlers::carDetail);
		routes.put("Car/parkinfo", CarHandlers::parkInfo);
		routes.put("Car/freepark", CarHandlers::freePark);
		routes.put("FavorCar/submit", CarHandlers::favor);
		routes.put("FavorCar/favcarlist", CarHandlers::favorList);
	}

	/** A car renters can find: verified and offered for rent. */
	static boolean listed(State.Car car) {
		return "PASS".equals(car.verify_status) && !"0".equals(car.rent_indicator);
	}

	/**
	 * Cars of the city (and store, service_type) that match the conditions of searchlist (a JSON
	 * object: price_from, price_to, gear_box, brand, carriable, volume, config) and are free from
	 * time_from to time_to, sorted by sort_item (comment_rate, price_per_day, accept_rate,
	 * publish_time; none: nearest to latitude/longitude first), paged by cursor.
	 */
	static Object carList(State s, Req r) {
		JsonObject search = new JsonObject();
		if (r.has("searchlist")) {
			JsonElement e = JsonParser.parseString(r.get("searchlist"));
			if (e.isJsonObject()) {
				search = e.getAsJsonObject();
			}
		}
		Calendar from = State.parse(r.get("time_from"));
		Calendar to = State.parse(r.get("time_to"));
		List<State.Car> found = new ArrayList<State.Car>();
		for (State.Car c : s.cars.values()) {
			if (!listed(c)
					|| r.has("city") && !r.get("city").equals(c.city)
					|| r.has("store_from") && !r.get("store_from").equals(c.location)
					|| r.has("service_type") && !OldClientHandlers.allServiceTypes(r) && !r.get("service_type").equals(c.service_type)
					|| c.price_per_day < number(search, "price_from", 0)
					|| number(search, "price_to", 0) > 0 && c.price_per_day > number(search, "price_to", 0)
					|| !matches(search, "gear_box", c.gear_box)
					|| !matches(search, "brand", c.brand)
					|| !matches(search, "carriable", c.carriable)
					|| number(search, "volume", 0) > 0 && !matches(search, "volume", c.volume)
					|| (number(search, "config", 0) & ~number(c.config)) != 0
					|| from != null && to != null && OrderHandlers.conflict(s, c, from, to, null) != null
					|| !OldClientHandlers.matchesOldConditions(s, r, search, c)) {
				continue;
			}
			found.add(c);
		}
		final String sort = r.get("sort_item");
		final double lat = r.getDouble("latitude", 0);
		final double lon = r.getDouble("longitude", 0);
		Collections.sort(found, new Comparator<State.Car>() {
			@Override
			public int compare(State.Car a, State.Car b) {
				if ("comment_rate".equals(sort)) {
					return Integer.compare(b.rating, a.rating);
				} else if ("price_per_day".equals(sort)) {
					return Integer.compare(a.price_per_day, b.price_per_day);
				} else if ("accept_rate".equals(sort)) {
					return Integer.compare(b.accept_rate, a.accept_rate);
				} else if ("publish_time".equals(sort)) {
					return Long.compare(b.published, a.published);
				} else if (lat != 0 || lon != 0) {
					return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
				}
				return 0;
			}
		});
		return listOf(found, r.cursor());
	}

	/** A page of cars as CarListBean reads it. */
	static JsonObject listOf(List<State.Car> cars, int cursor) {
		JsonArray list = new JsonArray();
		for (State.Car c : State.page(cars, cursor)) {
			JsonObject item = new JsonObject();
			item.addProperty("cover", c.cover());
			item.addProperty("car_no", c.car_no);
			item.addProperty("brand", c.brand);
			item.addProperty("model", c.model);
			item.addProperty("reg_time", c.reg_time);
			item.addProperty("price_per_day", c.price_per_day);
			item.addProperty("gear_box", c.gear_box);
			item.addProperty("location", c.location);
			item.addProperty("longitude", c.longitude);
			item.addProperty("latitude", c.latitude);
			item.addProperty("rating", c.rating);
			item.addProperty("comment_count", c.comment_count);
			list.add(item);
		}
		JsonObject o = new JsonObject();
		o.add("car_list", list);
		o.addProperty("car_remaining", State.remaining(cars, cursor));
		return o;
	}

	/**
	 * The car as CarBeanBean reads it: its own fields, the times it is rented, the renters'
	 * comments, and favor for the phone when one is sent.
	 */
	static Object carDetail(State s, Req r) {
		State.Car c = s.cars.get(r.get("car_no"));
		if (c == null) {
			return StubServer.fail("No such car");
		}
		JsonObject o = StubServer.passWith(c);
		o.add("rent_time_list", StubServer.GSON.toJsonTree(rentTimes(s, c)));
		JsonArray comments = new JsonArray();
		for (State.Order order : s.orders.values()) {
			if (c.car_no.equals(order.car_no) && order.renterComment != null) {
				State.User renter = s.user(order.renter);
				JsonObject comment = new JsonObject();
				comment.addProperty("content", order.renterComment.content);
				comment.addProperty("rating", order.renterComment.rating);
				comment.addProperty("time", order.renterComment.time);
				comment.addProperty("real_name", renter.real_name);
				comment.addProperty("sex", renter.sex);
				comments.add(comment);
			}
		}
		o.add("comment_list", comments);
		o.addProperty("accept_rate", c.accept_rate);
		o.addProperty("responsive", c.responsive);
		o.addProperty("total_rate", c.rating);
		State.User u = s.user(r.get("phone"));
		o.addProperty("favor", u != null && u.favors.contains(c.car_no) ? 1 : 0);
		return o;
	}

	/** The periods the car is taken by submitted, ongoing orders. */
	static List<State.Time> rentTimes(State s, State.Car c) {
		List<State.Time> times = new ArrayList<State.Time>();
		for (State.Order o : s.orders.values()) {
			if (c.car_no.equals(o.car_no) && s.holdsCar(o)) {
				times.add(new State.Time(o.time_from, o.time_to));
			}
		}
		return times;
	}

	/** operate ADD or DEL the car in the user's favourites. */
	static Object favor(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if (!s.cars.containsKey(r.get("car_no"))) {
			return StubServer.fail("No such car");
		}
		if ("ADD".equals(r.get("operate"))) {
			u.favors.add(r.get("car_no"));
		} else if ("DEL".equals(r.get("operate"))) {
			u.favors.remove(r.get("car_no"));
		} else {
			return StubServer.fail("Unknown operation");
		}
		return StubServer.pass();
	}

	static Object favorList(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		List<State.Car> cars = new ArrayList<State.Car>();
		for (String no : u.favors) {
			if (s.cars.containsKey(no)) {
				cars.add(0, s.cars.get(no));
			}
		}
		return listOf(cars, r.cursor());
	}

	/** The user's parking booking that has not ended yet. */
	static Object parkInfo(State s, Req r) {
		State.Park p = activePark(s, r.get("phone"));
		if (p == null) {
			return StubServer.fail("No parking booked");
		}
		return p;
	}

	/**
	 * Books parking at an airport store from time_from to time_to: the user's first booking is
	 * free, later ones cost 20 a started day.
	 */
	static Object freePark(State s, Req r) {
		if (s.user(r.get("phone")) == null) {
			return StubServer.fail("Unknown user");
		}
		if (activePark(s, r.get("phone")) != null) {
			return StubServer.fail("You have a parking booking already");
		}
		State.Store store = s.store(r.get("store"));
		if (store == null || !airport(store)) {
			return StubServer.fail("Parking is offered at airport stores only");
		}
		Calendar from = State.parse(r.get("time_from"));
		Calendar to = State.parse(r.get("time_to"));
		if (from == null || to == null || !to.after(from)) {
			return StubServer.fail("Please choose the parking times");
		}
		if (!r.has("car_no")) {
			return StubServer.fail("Please give the car number");
		}
		int before = 0;
		for (State.Park p : s.parks) {
			if (p.phone.equals(r.get("phone"))) {
				before++;
			}
		}
		State.Park p = new State.Park();
		p.phone = r.get("phone");
		p.car_no = r.get("car_no");
		p.time_from = State.format(from);
		p.time_to = State.format(to);
		p.store = store.store;
		p.name = r.get("name");
		p.flight_no = r.get("flight_no");
		p.brand = r.get("brand");
		p.model = r.get("model");
		p.parkcode = "P" + (100000 + ++s.seq);
		p.rtncode = "R" + (100000 + s.seq);
		long days = (to.getTimeInMillis() - from.getTimeInMillis() + 86399999L) / 86400000L;
		p.amount = before == 0 ? 0 : 20 * days;
		p.real_amount = (int) p.amount;
		s.parks.add(p);
		return StubServer.pass();
	}

	/** The app's rule: the third binary digit of store_type from the right marks an airport store ("5" is 101). */
	static boolean airport(State.Store store) {
		return (number(store.store_type) & 4) != 0;
	}

	private static State.Park activePark(State s, String phone) {
		for (State.Park p : s.parks) {
			if (p.phone.equals(phone) && State.parse(p.time_to).after(Calendar.getInstance())) {
				return p;
			}
		}
		return null;
	}

	private static boolean matches(JsonObject search, String key, String value) {
		return !search.has(key) || search.get(key).getAsString().length() == 0
				|| search.get(key).getAsString().equals(value);
	}

	private static int number(JsonObject search, String key, int fallback) {
		return search.has(key) ? number(search.get(key).getAsString()) : fallback;
	}

	static int number(String v) {
		try {
			return (int) Double.parseDouble(v.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static double distance(State.Car c, double lat, double lon) {
		double dLat = Math.toRadians(c.latitude - lat);
		double dLon = Math.toRadians(c.longitude - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(c.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
