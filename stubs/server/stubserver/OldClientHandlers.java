/*
 * Stand-in backend for the app's tests and start command: what the old generation's client
 * (model/conn/ConnProxyImpl and its Gson_* classes) reads beyond the answers the new one reads.
 */
package stubserver;

import com.google.gson.JsonObject;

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
