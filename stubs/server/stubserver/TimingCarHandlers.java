/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's
 * time-split services TimingCar/freecarnum, timinginfo, allopatrylist and submit.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Map;

/**
 * Each store keeps a fleet of time-split cars per service type (a timing's value); a time-split
 * order takes car_num of them from store_from for its span. Fees follow the timing: the hourly
 * price times the discount for each half hour started within the stores' opening hours, plus the
 * night fee for each night the cars stay out.
 */
final class TimingCarHandlers {

	private TimingCarHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("TimingCar/freecarnum", TimingCarHandlers::freeCarNum);
		routes.put("TimingCar/timinginfo", TimingCarHandlers::timingInfo);
		routes.put("TimingCar/allopatrylist", TimingCarHandlers::allopatryList);
		routes.put("TimingCar/submit", TimingCarHandlers::submit);
	}

	/** Cars of the service type free at the store for the whole span. */
	static int free(State s, State.Store store, String serviceType, Calendar from, Calendar to) {
		Integer fleet = store.fleet.get(serviceType);
		int n = fleet == null ? 0 : fleet.intValue();
		for (State.Order o : s.orders.values()) {
			if ("TIMING".equals(o.order_type) && s.holdsCar(o) && store.store.equals(o.store_from)
					&& serviceType.equals(o.service_type)
					&& State.overlaps(from, to, State.parse(o.time_from), State.parse(o.time_to))) {
				n -= o.car_num;
			}
		}
		return Math.max(0, n);
	}

	static Object freeCarNum(State s, Req r) {
		State.Timing t = s.timing(r.get("service_type"));
		State.Store store = s.store(r.get("store_from"));
		Calendar from = State.parse(r.get("time_from"));
		Calendar to = State.parse(r.get("time_to"));
		if (t == null || store == null || from == null || to == null || !to.after(from)) {
			return StubServer.fail("Please choose the store and times");
		}
		JsonObject o = StubServer.pass();
		o.addProperty("car_nums", free(s, store, t.value, from, to));
		o.addProperty("price", t.price);
		return o;
	}

	/** The city's stores with the cars free from time_from, and where cars may be returned. */
	static Object timingInfo(State s, Req r) {
		State.Timing t = s.timing(r.get("service_type"));
		if (t == null) {
			return StubServer.fail("No such service");
		}
		Calendar from = State.parse(r.get("time_from"));
		if (from == null) {
			from = Calendar.getInstance();
		}
		JsonObject o = cityStores(s, r.get("city_from"), t, from);
		JsonObject spec = new JsonObject();
		spec.addProperty("version", 1);
		spec.addProperty("title", t.title + " offer");
		JsonArray content = new JsonArray();
		content.add("Pay " + (int) Math.round(t.discount * 100) + "% of the hourly price.");
		content.add("Nights cost " + State.money(t.nightfee) + " each.");
		spec.add("content", content);
		o.add("spec_info", spec);
		return o;
	}

	/** Where cars taken in city_from may be returned: every city with time-split stores. */
	static Object allopatryList(State s, Req r) {
		State.Timing t = s.timings.get(0);
		return cityStores(s, r.get("city_from"), t, Calendar.getInstance());
	}

	private static JsonObject cityStores(State s, String city, State.Timing t, Calendar from) {
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.MINUTE, 30);
		JsonArray here = new JsonArray();
		JsonArray cities = new JsonArray();
		for (String name : s.locations.keySet()) {
			JsonArray stores = new JsonArray();
			for (State.Store st : s.stores) {
				if (st.city.equals(name) && st.fleet.containsKey(t.value)) {
					JsonObject j = StubServer.GSON.toJsonTree(st).getAsJsonObject();
					j.addProperty("car_nums", free(s, st, t.value, from, to));
					j.addProperty("price", t.price);
					stores.add(j);
					if (name.equals(city)) {
						here.add(j);
					}
				}
			}
			if (stores.size() > 0) {
				JsonObject c = new JsonObject();
				c.addProperty("city", name);
				c.add("store_list", stores);
				cities.add(c);
			}
		}
		JsonObject o = StubServer.pass();
		o.addProperty("open_from", s.openFrom);
		o.addProperty("open_to", s.openTo);
		o.add("store_cars_list", here);
		o.add("avail_city_list", cities);
		return o;
	}

	/**
	 * Books car_num cars of service_type from store_from (returned at store_to) for the span.
	 * The renter must be a verified renter, and a member when the cars come back on another day.
	 */
	static Object submit(State s, Req r) {
		State.User u = s.user(r.get("renter"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if (!"PASS".equals(u.verify_status)) {
			return StubServer.fail("Please have your renter identity verified first");
		}
		State.Timing t = s.timing(r.get("service_type"));
		State.Store from = s.store(r.get("store_from"));
		State.Store to = s.store(r.get("store_to"));
		Calendar start = State.parse(r.get("time_from"));
		Calendar end = State.parse(r.get("time_to"));
		if (t == null || from == null || to == null) {
			return StubServer.fail("Please choose the stores");
		}
		if (start == null || end == null || !end.after(start)) {
			return StubServer.fail("Please choose the pick-up and return times");
		}
		boolean sameDay = start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
				&& start.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR);
		if (!sameDay && !u.isMember()) {
			return StubServer.fail("Only members may return the car on another day");
		}
		int num = r.getInt("car_num", 0);
		if (num < 1) {
			return StubServer.fail("Please choose at least one car");
		}
		if (free(s, from, t.value, start, end) < num) {
			return StubServer.fail("Not enough free cars at the store");
		}
		double fee = fee(s, t, num, start, end);
		State.Order o = new State.Order();
		o.order_no = s.nextOrderNo();
		o.order_type = "TIMING";
		o.renter = u.phone;
		o.brand = t.title;
		o.model = "";
		o.cover = t.photo;
		o.store_from = from.store;
		o.store_to = to.store;
		o.time_from = State.format(start);
		o.time_to = State.format(end);
		o.area_type = t.area_type;
		o.service_type = t.value;
		o.car_num = num;
		o.rent_fee = State.money(fee);
		o.service_fee = State.money(0);
		o.insurer = s.insurer;
		o.total = fee;
		o.submitted = true;
		o.order_status = "1";
		o.order_step = "1";
		o.order_time = State.now();
		s.orders.put(o.order_no, o);
		JsonObject answer = StubServer.pass();
		answer.addProperty("order_no", o.order_no);
		return answer;
	}

	/** The fee of num cars from start to end, day by day within the opening hours. */
	static double fee(State s, State.Timing t, int num, Calendar start, Calendar end) {
		int[] open = hourMinute(s.openFrom);
		int[] close = hourMinute(s.openTo);
		double hours = 0;
		int nights = 0;
		Calendar at = (Calendar) start.clone();
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		Calendar closing = (Calendar) start.clone();
		closing.set(Calendar.HOUR_OF_DAY, close[0]);
		closing.set(Calendar.MINUTE, close[1]);
		closing.set(Calendar.SECOND, 0);
		closing.set(Calendar.MILLISECOND, 0);
		while (!at.after(end)) {
			if (end.after(closing)) {
				hours += halfHours(at, closing);
				nights++;
				at.add(Calendar.DAY_OF_MONTH, 1);
				at.set(Calendar.HOUR_OF_DAY, open[0]);
				at.set(Calendar.MINUTE, open[1]);
				closing.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				hours += halfHours(at, end);
				break;
			}
		}
		return num * (hours * t.price * t.discount + nights * t.nightfee);
	}

	/** Whole hours, plus a half for 1 to 30 more minutes or a whole for 31 to 59. */
	private static double halfHours(Calendar from, Calendar to) {
		long minutes = (to.getTimeInMillis() - from.getTimeInMillis()) / 60000L;
		double hours = minutes / 60;
		long rest = minutes % 60;
		if (rest > 0) {
			hours += rest > 30 ? 1 : 0.5;
		}
		return hours;
	}

	private static int[] hourMinute(String hhmm) {
		return new int[] {Integer.parseInt(hhmm.substring(0, 2)), Integer.parseInt(hhmm.substring(3, 5))};
	}
}
