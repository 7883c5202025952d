/*
 * Stand-in backend for the app's tests and start command: what the old generation's client
 * (model/conn/ConnProxyImpl and its Gson_* classes) reads beyond the answers the new one reads.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
		if (!r.path().contains("/carshare/") || !(answer instanceof JsonObject)) {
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
