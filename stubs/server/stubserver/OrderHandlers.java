/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's Order/*
 * services and the payment services TimingCar/pay and TimingCar/dealcoupon.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * An order's life. order_status: "1" ongoing, "2" done, "0" cancelled, "3" refused by the owner.
 * order_step: "1" submitted, waiting for payment; "2" paid, waiting for pick-up; "3" car taken
 * (Order/acknowledge RENTER); "4" car returned (Order/acknowledge OWNER; the order is done);
 * "5" the renter has commented.
 *
 * A day rent starts with Order/calcfee, which prices a draft (and answers its order_no);
 * Order/submit turns the draft into an order. Payment (TimingCar/pay, or Order/pay) from the
 * balance alone (category BRAVARIO) pays at once; with WEIXIN, UPMP or ZHIFUBAO it only starts a
 * payment, which the channel's notice (StubServer.confirmPayment) completes; the order then stays
 * unpaid, and Order/wxorderquery says NOTPAY, until that notice.
 */
final class OrderHandlers {

	static final double SERVICE_RATE = 0.1;

	private OrderHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("Order/calcfee", OrderHandlers::calcFee);
		routes.put("Order/submit", OrderHandlers::submit);
		routes.put("Order/orderstatus", OrderHandlers::status);
		routes.put("Order/mycarorderstatus", OrderHandlers::status);
		routes.put("Order/cancel", OrderHandlers::cancel);
		routes.put("Order/prepay", OrderHandlers::prepay);
		routes.put("Order/pay", OrderHandlers::pay);
		routes.put("TimingCar/pay", OrderHandlers::pay);
		routes.put("TimingCar/dealcoupon", OrderHandlers::dealCoupon);
		routes.put("Order/upmpback", OrderHandlers::payCancelled);
		routes.put("Order/wxorderquery", OrderHandlers::payQuery);
		routes.put("Order/acknowledge", OrderHandlers::acknowledge);
		routes.put("Order/acceptance", OrderHandlers::acceptance);
		routes.put("Order/orderlist", OrderHandlers::orderList);
		routes.put("Order/mycarorderlist", OrderHandlers::myCarOrderList);
	}

	/**
	 * Prices a day rent: price_per_day for each started day, a service fee of 10% of the rent,
	 * insurance of base_insurer_amount a day (or once, when insurance is not by days); the
	 * violation deposit is held apart from the total. Fills the given draft, or a new one.
	 */
	static State.Order dayRentQuote(State s, State.Car car, State.User renter, Calendar from, Calendar to,
			State.Order draft) {
		State.Order o = draft;
		if (o == null) {
			o = new State.Order();
			o.order_no = s.nextOrderNo();
			s.orders.put(o.order_no, o);
		}
		long minutes = (to.getTimeInMillis() - from.getTimeInMillis()) / 60000L;
		int days = (int) Math.max(1, (minutes + 1439) / 1440);
		double rent = car.price_per_day * days;
		double service = Math.round(rent * SERVICE_RATE * 100) / 100.0;
		double insurance = "0".equals(s.insurerSwitch) ? s.baseInsurerAmount * days : s.baseInsurerAmount;
		o.order_type = "SELF";
		o.renter = renter.phone;
		o.car_no = car.car_no;
		o.brand = car.brand;
		o.model = car.model;
		o.cover = car.cover();
		o.store_from = car.location;
		o.store_to = car.location;
		o.time_from = State.format(from);
		o.time_to = State.format(to);
		o.price_per_day = String.valueOf(car.price_per_day);
		o.area_type = car.area_type;
		o.service_type = car.service_type;
		o.car_num = 1;
		o.rent_day = days;
		o.rent_fee = State.money(rent);
		o.service_fee = State.money(service);
		o.insurer = s.insurer;
		o.insurance_pay = insurance;
		o.violation_deposite = s.violationDeposite;
		o.save = 0;
		o.coupon_no = null;
		o.total = rent + service + insurance;
		return o;
	}

	/** Why the car can't be rented from..to (outside its offered times, or taken), or null. */
	static String conflict(State s, State.Car car, Calendar from, Calendar to, State.Order except) {
		if (car.available_time_list != null) {
			boolean offered = false;
			for (State.Time t : car.available_time_list) {
				Calendar f = State.parse(t.time_from);
				Calendar e = State.parse(t.time_to);
				if (f != null && e != null && !from.before(f) && !to.after(e)) {
					offered = true;
				}
			}
			if (!offered) {
				return "The car is not offered at that time";
			}
		}
		for (State.Order o : s.orders.values()) {
			if (o != except && car.car_no.equals(o.car_no) && s.holdsCar(o)
					&& State.overlaps(from, to, State.parse(o.time_from), State.parse(o.time_to))) {
				return "The car is taken at that time";
			}
		}
		return null;
	}

	/** The first coupon_no of a coupon_list ([{"coupon_no":"C1"}]), or "". */
	static String couponOf(Req r) {
		if (!r.has("coupon_list")) {
			return "";
		}
		JsonElement e = JsonParser.parseString(r.get("coupon_list"));
		if (e.isJsonArray() && e.getAsJsonArray().size() > 0) {
			JsonObject first = e.getAsJsonArray().get(0).getAsJsonObject();
			if (first.has("coupon_no")) {
				return first.get("coupon_no").getAsString();
			}
		}
		return "";
	}

	/** Why the renter can't use the coupon on the order, or null. */
	static String couponProblem(State s, State.Order o, State.Coupon c) {
		if (c == null || !o.renter.equals(c.owner)) {
			return "No such coupon";
		}
		ConfigHandlers.expire(c);
		if (!"0".equals(c.available)) {
			return "This coupon can no longer be used";
		}
		return null;
	}

	/** Puts the coupon on the order (none for ""): the total drops by its saving. */
	static String applyCoupon(State s, State.Order o, String couponNo) {
		double base = o.total + o.save;
		if (couponNo.length() == 0) {
			o.coupon_no = null;
			o.save = 0;
			o.total = base;
			return null;
		}
		State.Coupon c = s.coupon(couponNo);
		String problem = couponProblem(s, o, c);
		if (problem != null) {
			return problem;
		}
		o.coupon_no = c.coupon_no;
		o.save = (int) Math.min(c.save, base);
		o.total = base - o.save;
		return null;
	}

	static Object calcFee(State s, Req r) {
		State.User renter = s.user(r.get("renter"));
		if (renter == null) {
			return StubServer.fail("Unknown user");
		}
		State.Car car = s.cars.get(r.get("car_no"));
		if (car == null || !CarHandlers.listed(car)) {
			return StubServer.fail("No such car");
		}
		if (car.owner_phone.equals(renter.phone)) {
			return StubServer.fail("You can't rent your own car");
		}
		Calendar from = State.parse(r.get("time_from"));
		Calendar to = State.parse(r.get("time_to"));
		if (from == null || to == null || !to.after(from)) {
			return StubServer.fail("Please choose the pick-up and return times");
		}
		State.Order draft = null;
		if (r.has("order_no")) {
			draft = s.order(r.get("order_no"));
			if (draft == null || draft.submitted || !renter.phone.equals(draft.renter)) {
				return StubServer.fail("No such order");
			}
		}
		String problem = conflict(s, car, from, to, draft);
		if (problem != null) {
			return StubServer.fail(problem);
		}
		State.Order o = dayRentQuote(s, car, renter, from, to, draft);
		problem = applyCoupon(s, o, couponOf(r));
		if (problem != null) {
			return StubServer.fail(problem);
		}
		JsonObject answer = StubServer.pass();
		answer.addProperty("order_no", o.order_no);
		answer.addProperty("rent_fee", o.rent_fee);
		answer.addProperty("service_fee", o.service_fee);
		answer.addProperty("insurer", o.insurer);
		answer.addProperty("insurance_pay", o.insurance_pay);
		answer.addProperty("insurar_fee", o.insurance_pay);
		answer.addProperty("violation_deposite", o.violation_deposite);
		answer.addProperty("save", o.save);
		answer.addProperty("total", o.total);
		return answer;
	}

	/** Submits the draft priced by Order/calcfee, with its coupon and gas payment type. */
	static Object submit(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || o.submitted || !o.renter.equals(r.get("renter")) || !o.car_no.equals(r.get("car_no"))) {
			return StubServer.fail("Please have the fee calculated first");
		}
		State.Car car = s.cars.get(o.car_no);
		String problem = conflict(s, car, State.parse(o.time_from), State.parse(o.time_to), o);
		if (problem == null) {
			problem = applyCoupon(s, o, r.has("coupon_list") ? couponOf(r) : "");
		}
		if (problem != null) {
			return StubServer.fail(problem);
		}
		if (r.has("store_from")) {
			o.store_from = r.get("store_from");
		}
		if (r.has("store_to")) {
			o.store_to = r.get("store_to");
		}
		o.gas_pay_type = r.has("gas_pay_type") ? r.get("gas_pay_type") : "BY_SAME";
		o.submitted = true;
		o.order_status = "1";
		o.order_step = "1";
		o.order_time = State.now();
		JsonObject answer = StubServer.pass();
		answer.addProperty("order_no", o.order_no);
		return answer;
	}

	/** The order as OrderBean reads it, with the renter's details and comment. */
	static JsonObject orderJson(State s, State.Order o) {
		JsonObject j = StubServer.GSON.toJsonTree(o).getAsJsonObject();
		State.User renter = s.user(o.renter);
		if (renter != null) {
			j.addProperty("real_name", renter.real_name);
			j.addProperty("sex", renter.sex);
			j.addProperty("age", renter.age);
			j.addProperty("drive_age", renter.drive_age);
			j.addProperty("id_no", renter.id_no);
			j.addProperty("join_time", renter.join_time);
		}
		State.Car car = o.car_no == null ? null : s.cars.get(o.car_no);
		if (car != null) {
			j.addProperty("rating", car.rating);
			j.addProperty("comment_count", car.comment_count);
			j.addProperty("accept_rate", car.accept_rate);
			j.addProperty("responsive", car.responsive);
		}
		if (o.renterComment != null) {
			double[] rates = State.unpackRating(o.renterComment.rating);
			j.addProperty("content", o.renterComment.content);
			j.addProperty("total_rate", String.valueOf(rates[0]));
			j.addProperty("car_rate", String.valueOf(rates[1]));
			j.addProperty("owner_rate", String.valueOf(rates[2]));
		}
		if (o.ownerComment != null) {
			j.addProperty("renter_rating", o.ownerComment.rating);
		}
		j.addProperty("current_time", State.now());
		return j;
	}

	static Object status(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		return orderJson(s, o);
	}

	/** The renter cancels before the car is taken; what he paid goes back to his balance. */
	static Object cancel(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		if (!o.isOngoing() || o.step() > 2) {
			return StubServer.fail("The order can no longer be cancelled");
		}
		refund(s, o);
		o.order_status = "0";
		return StubServer.pass();
	}

	/** Gives back what was paid (to the balance) and the coupon used. */
	static void refund(State s, State.Order o) {
		State.User renter = s.user(o.renter);
		renter.balance_available += o.paidBalance + o.paidExternal;
		o.paidBalance = 0;
		o.paidExternal = 0;
		o.pending = null;
		State.Coupon c = o.coupon_no == null ? null : s.coupon(o.coupon_no);
		if (c != null && o.order_no.equals(c.order_no)) {
			c.order_no = null;
			c.available = "0";
		}
	}

	static Object prepay(State s, Req r) {
		State.User u = s.user(r.get("renter"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		JsonObject answer = StubServer.pass();
		answer.addProperty("balance_available", State.money(u.balance_available));
		return answer;
	}

	/**
	 * Pays an order waiting for payment, with an optional coupon (coupon_list). category BRAVARIO
	 * pays the whole due amount from the balance. WEIXIN, UPMP and ZHIFUBAO start a payment of
	 * what the balance (up to "available") leaves, answering the channel's request: for WEIXIN the
	 * reason is an object of payment fields, for UPMP the transaction number. A call without
	 * isApp (pay_for DEPOSITE, VIOLATION_DEPOSITE or TOTAL) pays the total with UPMP.
	 */
	static Object pay(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		if (!o.isOngoing() || o.step() != 1) {
			return StubServer.fail("The order is not waiting for payment");
		}
		State.User renter = s.user(o.renter);
		String coupon = couponOf(r);
		if (coupon.length() > 0 && !coupon.equals(o.coupon_no)) {
			String problem = applyCoupon(s, o, coupon);
			if (problem != null) {
				return StubServer.fail(problem);
			}
		}
		String category = r.has("isApp") ? r.get("category") : "UPMP";
		double due = o.total;
		if ("BRAVARIO".equals(category)) {
			if (renter.balance_available + 0.005 < due) {
				return StubServer.fail("Not enough balance");
			}
			renter.balance_available -= due;
			o.paidBalance = due;
			paid(s, o);
			return StubServer.pass();
		}
		if (!"WEIXIN".equals(category) && !"UPMP".equals(category) && !"ZHIFUBAO".equals(category)) {
			return StubServer.fail("Unknown payment channel");
		}
		State.Pending p = new State.Pending();
		p.category = category;
		p.balance = Math.max(0, Math.min(r.has("isApp") ? r.getDouble("available", 0) : 0,
				Math.min(renter.balance_available, due)));
		p.external = due - p.balance;
		o.pending = p;
		String tn = "TN" + o.order_no + (++s.seq);
		if ("WEIXIN".equals(category)) {
			JsonObject req = new JsonObject();
			req.addProperty("appid", "wx0000000000000000");
			req.addProperty("partnerid", "1000000000");
			req.addProperty("prepayid", "wx" + tn);
			req.addProperty("noncestr", Long.toHexString(tn.hashCode() & 0xffffffffL));
			req.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			req.addProperty("package", "Sign=WXPay");
			req.addProperty("sign", Integer.toHexString((tn + p.external).hashCode()).toUpperCase());
			JsonObject answer = new JsonObject();
			answer.addProperty("result", "PASS");
			answer.add("reason", req);
			return answer;
		}
		JsonObject answer = StubServer.pass();
		answer.addProperty("reason", tn);
		return answer;
	}

	/** The channel's notice for the pending payment: the order becomes paid. */
	static boolean confirmPending(State s, String orderNo) {
		State.Order o = s.order(orderNo);
		if (o == null || o.pending == null || o.step() != 1 || !o.isOngoing()) {
			return false;
		}
		State.User renter = s.user(o.renter);
		if (renter.balance_available + 0.005 < o.pending.balance) {
			return false;
		}
		renter.balance_available -= o.pending.balance;
		o.paidBalance = o.pending.balance;
		o.paidExternal = o.pending.external;
		paid(s, o);
		return true;
	}

	private static void paid(State s, State.Order o) {
		o.pending = null;
		o.order_step = "2";
		o.available = State.money(o.paidBalance);
		o.transactionId = "4000" + o.order_no + (++s.seq);
		State.Coupon c = o.coupon_no == null ? null : s.coupon(o.coupon_no);
		if (c != null) {
			c.available = "2";
			c.order_no = o.order_no;
		}
	}

	/** What the coupon would take off the order (save) and what would be left to pay (total). */
	static Object dealCoupon(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted || o.step() != 1 || !o.isOngoing()) {
			return StubServer.fail("The order is not waiting for payment");
		}
		State.Coupon c = s.coupon(couponOf(r));
		String problem = couponProblem(s, o, c);
		if (problem != null) {
			return StubServer.fail(problem);
		}
		double base = o.total + o.save;
		int save = (int) Math.min(c.save, base);
		JsonObject answer = StubServer.pass();
		answer.addProperty("save", save);
		answer.addProperty("total", base - save);
		return answer;
	}

	/** The payment started for the order was given up: it is dropped, the order stays unpaid. */
	static Object payCancelled(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null) {
			return StubServer.fail("No such order");
		}
		o.pending = null;
		return StubServer.pass();
	}

	static Object payQuery(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null) {
			return StubServer.fail("No such order");
		}
		JsonObject answer = new JsonObject();
		boolean paid = o.transactionId != null;
		answer.addProperty("trade_state", paid ? "SUCCESS" : "NOTPAY");
		answer.addProperty("total_fee", State.money(paid ? o.paidExternal : o.pending == null ? 0 : o.pending.external));
		answer.addProperty("transaction_id", paid ? o.transactionId : "");
		return answer;
	}

	/** category RENTER: the renter has taken the car (step 2 to 3); OWNER: it is back (3 to 4, done). */
	static Object acknowledge(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		if ("RENTER".equals(r.get("category")) && o.isOngoing() && o.step() == 2) {
			o.order_step = "3";
			return StubServer.pass();
		}
		if ("OWNER".equals(r.get("category")) && o.isOngoing() && o.step() == 3) {
			o.order_step = "4";
			o.order_status = "2";
			return StubServer.pass();
		}
		return StubServer.fail("The order is not at that step");
	}

	/** The car's owner (phone) accepts or rejects an order before the car is taken. */
	static Object acceptance(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		State.Car car = o == null || o.car_no == null ? null : s.cars.get(o.car_no);
		if (car == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		if (!car.owner_phone.equals(r.get("phone"))) {
			return StubServer.fail("This is not your car");
		}
		if (!o.isOngoing() || o.step() > 2) {
			return StubServer.fail("The order can no longer be answered");
		}
		if ("accept".equals(r.get("operate"))) {
			o.accepted = true;
			return StubServer.pass();
		}
		if ("reject".equals(r.get("operate"))) {
			refund(s, o);
			o.order_status = "3";
			return StubServer.pass();
		}
		return StubServer.fail("Unknown operation");
	}

	/** Whether the order falls in a list category: "1" ongoing, "2" done, "0" cancelled or refused. */
	static boolean inCategory(State.Order o, String category) {
		if ("1".equals(category)) {
			return "1".equals(o.order_status);
		}
		if ("2".equals(category)) {
			return "2".equals(o.order_status);
		}
		return "0".equals(o.order_status) || "3".equals(o.order_status);
	}

	/** The renter's orders of category operate, newest first. */
	static Object orderList(State s, Req r) {
		List<State.Order> all = new ArrayList<State.Order>();
		for (State.Order o : s.orders.values()) {
			if (o.submitted && r.get("phone").equals(o.renter) && inCategory(o, r.get("operate"))) {
				all.add(0, o);
			}
		}
		return orderPage(s, all, r.cursor());
	}

	/** The orders for the owner's car car_no of category, newest first. */
	static Object myCarOrderList(State s, Req r) {
		State.Car car = s.cars.get(r.get("car_no"));
		if (car == null || !car.owner_phone.equals(r.get("phone"))) {
			return StubServer.fail("This is not your car");
		}
		List<State.Order> all = new ArrayList<State.Order>();
		for (State.Order o : s.orders.values()) {
			if (o.submitted && car.car_no.equals(o.car_no) && inCategory(o, r.get("category"))) {
				all.add(0, o);
			}
		}
		return orderPage(s, all, r.cursor());
	}

	private static JsonObject orderPage(State s, List<State.Order> all, int cursor) {
		JsonArray list = new JsonArray();
		for (State.Order o : State.page(all, cursor)) {
			list.add(orderJson(s, o));
		}
		JsonObject answer = new JsonObject();
		answer.add("order_list", list);
		answer.addProperty("order_remaining", State.remaining(all, cursor));
		return answer;
	}
}
