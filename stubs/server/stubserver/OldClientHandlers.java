/*
 * Stand-in backend for the app's tests and start command: what the old generation's client
 * (model/conn/ConnProxyImpl and its Gson_* classes) reads beyond the answers the new one reads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The old client calls the same Controller/action services as the new one; where its answers need
 * more, the handler registered for the new client is wrapped here.
 */
final class OldClientHandlers {

	private OldClientHandlers() {
	}

	/** Runs after the other handlers have registered. */
	static void register(Map<String, StubServer.Handler> routes) {
		final StubServer.Handler authenUser = routes.get("Authenticate/authenuser");
		routes.put("Authenticate/authenuser", (s, r) -> withInviteCode(s, authenUser.handle(s, r)));
		final StubServer.Handler calcFee = routes.get("Order/calcfee");
		final StubServer.Handler submit = routes.get("Order/submit");
		routes.put("Order/submit", (s, r) -> r.has("order_no") ? submit.handle(s, r) : submitUnpriced(s, r, calcFee, submit));
		final StubServer.Handler status = routes.get("Order/orderstatus");
		routes.put("Order/orderstatus", (s, r) -> withOldSteps(s, r, status.handle(s, r)));
		final StubServer.Handler orderList = routes.get("Order/orderlist");
		routes.put("Order/orderlist", (s, r) -> withOldSteps(s, r, orderList.handle(s, r)));
		final StubServer.Handler cancel = routes.get("Order/cancel");
		routes.put("Order/cancel", (s, r) -> ownerAcceptedSince(s, r) ? StubServer.fail("OWNER ACCEPTED") : cancel.handle(s, r));
		final StubServer.Handler orderManage = routes.get("MyCar/ordermanage");
		routes.put("MyCar/ordermanage", (s, r) -> orderManage.handle(s, withCaller(s, r)));
		final StubServer.Handler carOrders = routes.get("Order/mycarorderlist");
		routes.put("Order/mycarorderlist", (s, r) -> OLD_ROOT.equals(r.root) ? ownerOrders(s, r) : carOrders.handle(s, r));
		final StubServer.Handler carOrder = routes.get("Order/mycarorderstatus");
		routes.put("Order/mycarorderstatus", (s, r) -> OLD_ROOT.equals(r.root) ? ownerOrder(s, r) : carOrder.handle(s, r));
		final StubServer.Handler addCoupon = routes.get("Others/addCoupon");
		routes.put("Others/addCoupon", (s, r) -> refusedAsNoCoupon(r, addCoupon.handle(s, r)));
	}

	/**
	 * The old client (model/item/Item_Others) reads any answer as the added coupon; a refused
	 * code reaches it as an empty answer, which holds no coupon.
	 */
	private static Object refusedAsNoCoupon(Req r, Object answer) {
		boolean refused = answer instanceof JsonObject && "FAILED".equals(((JsonObject) answer).get("result").getAsString());
		return OLD_ROOT.equals(r.root) && refused ? "" : answer;
	}

	/**
	 * The old client's order steps: 1 deposit (payment) due, 2 waiting for the owner, 4 waiting
	 * for pick-up, 5 car in use, 7 comment due, 8 over. The new one's (OrderHandlers) are 1 unpaid,
	 * 2 paid, 3 car taken, 4 returned, 5 commented; a paid order waits for the owner until he has
	 * accepted it, or at once when his car accepts orders by itself.
	 */
	static String oldStep(State s, State.Order o) {
		switch (o.step()) {
		case 1:
			return "1";
		case 2:
			return accepted(s, o) ? "4" : "2";
		case 3:
			return "5";
		case 4:
			return "7";
		default:
			return "8";
		}
	}

	private static boolean accepted(State s, State.Order o) {
		State.Car car = o.car_no == null ? null : s.cars.get(o.car_no);
		return o.accepted || car != null && "1".equals(car.auto_accept);
	}

	/**
	 * The order as the old client reads it: its step; as the deposit its step 1 asks for, the
	 * payment the order takes, with what has been paid; and as its rating, the renter's comment's.
	 * The old client (ConnProxyImpl) calls the Order services under /carshare/, the new one
	 * elsewhere.
	 */
	private static Object withOldSteps(State s, Req r, Object answer) {
		if (!OLD_ROOT.equals(r.root) || !(answer instanceof JsonObject)) {
			return answer;
		}
		JsonObject o = (JsonObject) answer;
		List<JsonObject> orders = new ArrayList<JsonObject>();
		if (o.has("order_list")) {
			for (JsonElement e : o.getAsJsonArray("order_list")) {
				orders.add(e.getAsJsonObject());
			}
		} else if (o.has("order_no")) {
			orders.add(o);
		}
		for (JsonObject order : orders) {
			State.Order kept = s.order(order.get("order_no").getAsString());
			order.addProperty("order_step", oldStep(s, kept));
			order.addProperty("deposite", kept.total);
			order.addProperty("deposite_payed", kept.paidBalance + kept.paidExternal);
			if (kept.renterComment != null) {
				order.addProperty("rating", kept.renterComment.rating);
			}
		}
		return o;
	}

	/** The old client cancels at step 2 (order_step 2) an order its owner has accepted since. */
	private static boolean ownerAcceptedSince(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		return "2".equals(r.get("order_step")) && o != null && o.isOngoing() && o.step() == 2 && accepted(s, o);
	}

	/**
	 * The path root of the old client's calls (model/conn/IConnProxy's APP_STRING); the new one
	 * asks for a car's orders under "app".
	 */
	static final String OLD_ROOT = "carshare";

	/** The old client names the caller of some calls by its token alone: the phone it stands for is filled in. */
	static Req withCaller(State s, Req r) {
		if (!r.has("phone")) {
			for (State.User u : s.users.values()) {
				if (md5(u.phone + ";" + u.password).equals(r.get("token"))) {
					r.set("phone", u.phone);
				}
			}
		}
		return r;
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The step of an order as the old client's owner screens count it (Gson_Order.getMyCarStepIndex):
	 * 1-2 waiting for the owner, 3 accepted and waiting for payment, 4 paid and waiting for pick-up,
	 * 5 in use, 7 returned and waiting for the owner's comment, 9 finished.
	 */
	static String ownerStep(State.Order o) {
		if (o.isOngoing()) {
			return o.step() >= 3 ? "5" : !o.accepted ? o.order_step : o.step() == 1 ? "3" : "4";
		}
		if ("2".equals(o.order_status)) {
			return o.ownerComment == null ? "7" : "9";
		}
		return o.order_step;
	}

	/**
	 * The order as the owner's screens read it: their step, ongoing until the owner has commented
	 * on the renter, and the owner's own comment.
	 */
	static JsonObject ownerView(State s, State.Order o) {
		JsonObject j = OrderHandlers.orderJson(s, o);
		j.addProperty("order_step", ownerStep(o));
		if ("7".equals(ownerStep(o))) {
			j.addProperty("order_status", "1");
		}
		if (o.ownerComment != null) {
			j.addProperty("content", o.ownerComment.content);
			j.addProperty("rating", o.ownerComment.rating);
		}
		return j;
	}

	static Object ownerOrder(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		return ownerView(s, o);
	}

	/**
	 * The orders of the owner's car car_no in the old client's categories, newest first: 1 waiting
	 * for the owner, 2 ongoing, 3 returned and not yet commented on by the owner, 4 done, 5
	 * cancelled or refused (the counts of MyCar/ordermanage).
	 */
	static Object ownerOrders(State s, Req r) {
		State.Car car = s.cars.get(r.get("car_no"));
		if (car == null || !car.owner_phone.equals(r.get("phone"))) {
			return StubServer.fail("This is not your car");
		}
		String category = r.get("category");
		List<State.Order> all = new ArrayList<State.Order>();
		for (State.Order o : s.orders.values()) {
			boolean done = "2".equals(o.order_status);
			boolean in = "1".equals(category) ? o.isOngoing() && o.step() <= 2 && !o.accepted
					: "2".equals(category) ? o.isOngoing()
					: "3".equals(category) ? done && o.ownerComment == null
					: "4".equals(category) ? done
					: "0".equals(o.order_status) || "3".equals(o.order_status);
			if (o.submitted && car.car_no.equals(o.car_no) && in) {
				all.add(0, o);
			}
		}
		JsonArray list = new JsonArray();
		for (State.Order o : State.page(all, r.cursor())) {
			list.add(ownerView(s, o));
		}
		JsonObject answer = new JsonObject();
		answer.add("order_list", list);
		answer.addProperty("order_remaining", State.remaining(all, r.cursor()));
		return answer;
	}

	/** The old client submits a day rent without a draft: it is priced first, as Order/calcfee does. */
	private static Object submitUnpriced(State s, Req r, StubServer.Handler calcFee, StubServer.Handler submit) {
		JsonObject quote = (JsonObject) calcFee.handle(s, r);
		if (!"PASS".equals(quote.get("result").getAsString())) {
			return quote;
		}
		r.set("order_no", quote.get("order_no").getAsString());
		return submit.handle(s, r);
	}

	/** The old client's car categories 0 (none chosen) and 99 (all) ask for cars of every service type. */
	static boolean allServiceTypes(Req r) {
		return "0".equals(r.get("service_type")) || "99".equals(r.get("service_type"));
	}

	/**
	 * The old client's car conditions beyond the new one's: location, a district of the city
	 * (ALL for all of them), where the car's store is; and in searchlist, distance, the most
	 * kilometres from latitude/longitude, and long_rent_config, the longest rent period level the
	 * car must allow at least.
	 */
	static boolean matchesOldConditions(State s, Req r, JsonObject search, State.Car c) {
		State.Store store = s.store(c.location);
		if (r.has("location") && !"ALL".equals(r.get("location"))
				&& (store == null || !r.get("location").equals(store.dist))) {
			return false;
		}
		if (search.has("distance") && r.has("latitude") && r.has("longitude")
				&& CarHandlers.distance(c, r.getDouble("latitude", 0), r.getDouble("longitude", 0))
						> CarHandlers.number(search.get("distance").getAsString())) {
			return false;
		}
		return !search.has("long_rent_config") || CarHandlers.number(c.long_rent_config)
				>= CarHandlers.number(search.get("long_rent_config").getAsString());
	}

	/** The old client's user (Gson_User) carries the code it shares with friends: its unused invitation code. */
	private static Object withInviteCode(State s, Object answer) {
		if (!(answer instanceof State.User)) {
			return answer;
		}
		State.User u = (State.User) answer;
		JsonObject o = StubServer.GSON.toJsonTree(u).getAsJsonObject();
		for (State.Invite i : s.invites) {
			if (u.phone.equals(i.inviter) && i.invitee == null) {
				o.addProperty("invite_code", i.invite_code);
			}
		}
		return o;
	}
}
