/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's
 * Comment/* services and the comment lists Order/ownercomment and Order/rentercomment.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * After the car is back (step 4) the renter comments on the owner and car (category OWNER; the
 * order moves to step 5) and the owner on the renter (category RENTER). The renter's ratings are
 * packed as State.packRating describes; the owner's rating of a renter is one number in tenths.
 */
final class CommentHandlers {

	private CommentHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("Comment/comment", CommentHandlers::comment);
		routes.put("Comment/historylist", CommentHandlers::historyList);
		routes.put("Comment/pendinglist", CommentHandlers::pendingList);
		routes.put("Order/ownercomment", CommentHandlers::carComments);
		routes.put("Order/rentercomment", CommentHandlers::renterComments);
	}

	static Object comment(State s, Req r) {
		State.Order o = s.order(r.get("order_no"));
		if (o == null || !o.submitted) {
			return StubServer.fail("No such order");
		}
		if (!"2".equals(o.order_status)) {
			return StubServer.fail("The car has not been returned yet");
		}
		if (!r.has("content")) {
			return StubServer.fail("The comment is empty");
		}
		State.Comment c = new State.Comment(r.get("content"), r.getInt("rating", 0), State.now());
		if ("OWNER".equals(r.get("category"))) {
			if (o.renterComment != null) {
				return StubServer.fail("You have commented already");
			}
			o.renterComment = c;
			o.order_step = "5";
			State.Car car = o.car_no == null ? null : s.cars.get(o.car_no);
			if (car != null) {
				s.rate(car);
			}
			return StubServer.pass();
		}
		if ("RENTER".equals(r.get("category"))) {
			if (o.ownerComment != null) {
				return StubServer.fail("You have commented already");
			}
			o.ownerComment = c;
			return StubServer.pass();
		}
		return StubServer.fail("Unknown category");
	}

	/** A comment as CommentListBean.Comment reads it; real_name and sex are the commenter's. */
	private static JsonObject commentJson(State.Order o, State.Comment c, State.User by) {
		JsonObject j = new JsonObject();
		j.addProperty("car_no", o.car_no);
		j.addProperty("order_no", o.order_no);
		j.addProperty("order_status", o.order_status);
		j.addProperty("order_step", o.order_step);
		j.addProperty("order_time", o.order_time);
		j.addProperty("renter", o.renter);
		j.addProperty("time_from", o.time_from);
		j.addProperty("time_to", o.time_to);
		j.addProperty("content", c.content);
		j.addProperty("rating", c.rating);
		j.addProperty("time", c.time);
		if (by != null) {
			j.addProperty("real_name", by.real_name);
			j.addProperty("sex", by.sex);
		}
		return j;
	}

	/** Renters' comments on the car car_no, or (car_no empty) owners' comments on renter phone, newest first. */
	private static List<JsonObject> comments(State s, String carNo, String renter) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (State.Order o : s.orders.values()) {
			if (carNo.length() > 0 && carNo.equals(o.car_no) && o.renterComment != null) {
				list.add(0, commentJson(o, o.renterComment, s.user(o.renter)));
			} else if (carNo.length() == 0 && renter.equals(o.renter) && o.ownerComment != null) {
				State.Car car = s.cars.get(o.car_no);
				list.add(0, commentJson(o, o.ownerComment, car == null ? null : s.user(car.owner_phone)));
			}
		}
		return list;
	}

	static Object carComments(State s, Req r) {
		return page(comments(s, r.get("car_no"), ""), r.cursor(), "comment");
	}

	static Object renterComments(State s, Req r) {
		return page(comments(s, "", r.get("phone")), r.cursor(), "comment");
	}

	/**
	 * category RENTER: owners' comments on the user as renter; OWNER: renters' comments on car_no.
	 * With the count, the share of comments rated 4 or more, and the average rating (packed, or
	 * in tenths for an owner's rating of a renter).
	 */
	static Object historyList(State s, Req r) {
		boolean ofCar = "OWNER".equals(r.get("category"));
		List<JsonObject> all = ofCar ? comments(s, r.get("car_no"), "") : comments(s, "", r.get("phone"));
		JsonObject o = page(all, r.cursor(), "commented");
		double[] sum = new double[3];
		int good = 0;
		for (JsonObject c : all) {
			int rating = c.get("rating").getAsInt();
			double[] rates = ofCar ? State.unpackRating(rating) : new double[] {rating / 10.0, 0, 0};
			for (int i = 0; i < 3; i++) {
				sum[i] += rates[i];
			}
			if (rates[0] >= 4) {
				good++;
			}
		}
		int n = all.size();
		o.addProperty("commented_count", n);
		o.addProperty("commented_percent", n == 0 ? 0 : good * 100 / n);
		o.addProperty("commented_rating", n == 0 ? 0 : ofCar ? State.packRating(sum[0] / n, sum[1] / n, sum[2] / n)
				: (int) Math.round(sum[0] / n * 10));
		return o;
	}

	/**
	 * Returned orders still waiting for the user's comment: category OWNER, those he rented;
	 * RENTER, those of his cars.
	 */
	static Object pendingList(State s, Req r) {
		String phone = r.get("phone");
		boolean asRenter = "OWNER".equals(r.get("category"));
		List<JsonObject> all = new ArrayList<JsonObject>();
		for (State.Order o : s.orders.values()) {
			if (!o.submitted || !"2".equals(o.order_status)) {
				continue;
			}
			State.Car car = o.car_no == null ? null : s.cars.get(o.car_no);
			boolean mine = asRenter ? phone.equals(o.renter) && o.renterComment == null
					: car != null && phone.equals(car.owner_phone) && o.ownerComment == null;
			if (mine) {
				JsonObject j = new JsonObject();
				j.addProperty("car_no", o.car_no);
				j.addProperty("order_no", o.order_no);
				j.addProperty("order_status", o.order_status);
				j.addProperty("order_step", o.order_step);
				j.addProperty("order_time", o.order_time);
				j.addProperty("renter", o.renter);
				j.addProperty("time_from", o.time_from);
				j.addProperty("time_to", o.time_to);
				all.add(0, j);
			}
		}
		return page(all, r.cursor(), "pending_comment");
	}

	private static JsonObject page(List<JsonObject> all, int cursor, String key) {
		JsonArray list = new JsonArray();
		for (JsonObject j : State.page(all, cursor)) {
			list.add(j);
		}
		JsonObject o = new JsonObject();
		o.add(key + "_list", list);
		o.addProperty(key + "_remaining", State.remaining(all, cursor));
		return o;
	}
}
