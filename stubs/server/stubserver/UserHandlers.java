/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's User/*
 * services (profile, balance and cash-out, invitations and member requests).
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Membership: a member (invite_status PASS) hands out invitation codes, one per remaining
 * invite_num; a user who enters such a code (on registration or with User/acceptinvite) becomes a
 * member. A user may also ask member friends for membership (User/sendrequest); the friend who
 * accepts spends one of his invitations on him.
 */
final class UserHandlers {

	private UserHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("User/update", UserHandlers::update);
		routes.put("User/submitinfo", UserHandlers::submitInfo);
		routes.put("User/acceptinvite", UserHandlers::acceptInvite);
		routes.put("User/enchashment", UserHandlers::cash);
		routes.put("User/balancedetail", UserHandlers::balanceDetail);
		routes.put("User/invitelist", UserHandlers::inviteList);
		routes.put("User/requestlist", UserHandlers::requestList);
		routes.put("User/processrequest", UserHandlers::processRequest);
		routes.put("User/sendinvite", UserHandlers::sendInvite);
		routes.put("User/sendrequest", UserHandlers::sendRequest);
		routes.put("User/uploadaddr", UserHandlers::uploadAddr);
	}

	/**
	 * verify_status may only be set to PENDING (asking for renter verification), and only with
	 * both the ID and driver licence photos uploaded; bank and bank_card are stored as given.
	 */
	static Object update(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if (r.has("verify_status")) {
			if (!"PENDING".equals(r.get("verify_status"))) {
				return StubServer.fail("The verification status is set by the service");
			}
			if (empty(u.id) || empty(u.driver_license)) {
				return StubServer.fail("Please upload the ID and driver licence photos first");
			}
			if (!"PASS".equals(u.verify_status)) {
				u.verify_status = "PENDING";
			}
		}
		if (r.has("bank")) {
			u.bank = r.get("bank");
		}
		if (r.has("bank_card")) {
			u.bank_card = r.get("bank_card");
		}
		return StubServer.pass();
	}

	/**
	 * Personal data: any of real_name, sex, age, mail, signature, emergency. A member application
	 * sends company, comp_mail and wx_id, and then waits for review (send_code_ind 1).
	 */
	static Object submitInfo(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if (r.has("comp_mail")) {
			if (u.isMember()) {
				return StubServer.fail("You are a member already");
			}
			u.company = r.get("company");
			u.comp_mail = r.get("comp_mail");
			u.wx_id = r.get("wx_id");
			u.send_code_ind = 1;
		}
		if (r.has("real_name")) {
			u.real_name = r.get("real_name");
		}
		if (r.has("sex")) {
			u.sex = r.get("sex");
		}
		if (r.has("age")) {
			u.age = r.get("age");
		}
		if (r.has("mail")) {
			u.mail = r.get("mail");
		}
		if (r.has("signature")) {
			u.signature = r.get("signature");
		}
		if (r.has("emergency")) {
			u.emergency = r.get("emergency");
		}
		return StubServer.pass();
	}

	static Object acceptInvite(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if (u.isMember()) {
			return StubServer.fail("You are a member already");
		}
		String reason = useInvite(s, u, r.get("invite_code").trim());
		return reason == null ? StubServer.pass() : StubServer.fail(reason);
	}

	/** Makes the user a member with an unused invitation code; the reason it can't, or null. */
	static String useInvite(State s, State.User u, String code) {
		for (State.Invite i : s.invites) {
			if (code.equals(i.invite_code)) {
				if (i.invitee != null) {
					return "This invitation code has been used";
				}
				if (i.inviter.equals(u.phone)) {
					return "This is your own invitation code";
				}
				i.invitee = u.phone;
				i.invitee_name = u.real_name;
				u.invite_status = "PASS";
				return null;
			}
		}
		return "No such invitation code";
	}

	/** Cash-out of whole hundreds from the available balance, which waits for the bank (PENDING). */
	static Object cash(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		double money = r.getDouble("money", 0);
		if (money < 100 || money % 100 != 0) {
			return StubServer.fail("Only whole hundreds can be cashed out");
		}
		if (money > u.balance_available) {
			return StubServer.fail("Not enough balance");
		}
		if (!r.has("card") || !r.has("bank")) {
			return StubServer.fail("Please give the bank and card");
		}
		u.bank = r.get("bank");
		u.bank_card = r.get("card");
		u.balance_available -= money;
		u.balance_freezed += money;
		u.pay_count++;
		u.pay_total += (int) money;
		State.Cash c = new State.Cash();
		c.payment = money;
		c.pay_time = State.now();
		c.pay_status = "PENDING";
		u.cashes.add(c);
		return StubServer.pass();
	}

	/** The user's cash-outs, newest first. */
	static Object balanceDetail(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		List<State.Cash> all = new ArrayList<State.Cash>(u.cashes);
		Collections.reverse(all);
		JsonObject o = new JsonObject();
		o.add("pay_list", StubServer.GSON.toJsonTree(State.page(all, r.cursor())));
		o.addProperty("balance_remaining", State.remaining(all, r.cursor()));
		return o;
	}

	/** The invitations the user handed out, newest first, and how many he may still hand out. */
	static Object inviteList(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		List<State.Invite> all = new ArrayList<State.Invite>();
		for (State.Invite i : s.invites) {
			if (u.phone.equals(i.inviter)) {
				all.add(0, i);
			}
		}
		JsonObject o = new JsonObject();
		o.add("invite_list", StubServer.GSON.toJsonTree(State.page(all, r.cursor())));
		o.addProperty("invite_remaining", State.remaining(all, r.cursor()));
		o.addProperty("invite_total", all.size());
		o.addProperty("invite_pagesize", State.PAGE_SIZE);
		o.addProperty("invite_count", u.invite_num);
		return o;
	}

	/** category MINE: the user's own open requests; FRIEND: the open requests sent to him. */
	static Object requestList(State s, Req r) {
		String phone = r.get("phone");
		boolean mine = "MINE".equals(r.get("category"));
		List<State.Invite> all = new ArrayList<State.Invite>();
		for (State.Invite i : s.requests) {
			if (phone.equals(mine ? i.inviter : i.invitee)) {
				all.add(0, i);
			}
		}
		String key = mine ? "my_rqst" : "friend_rqst";
		JsonObject o = new JsonObject();
		o.add(key + "_list", StubServer.GSON.toJsonTree(State.page(all, r.cursor())));
		o.addProperty(key + "_remaining", State.remaining(all, r.cursor()));
		o.addProperty(key + "_total", all.size());
		o.addProperty(key + "_pagesize", State.PAGE_SIZE);
		return o;
	}

	/**
	 * The requestee answers the requests of the requesters (phones joined with ';'): ACCEPT makes
	 * each a member for one of his invitations, IGNORE drops the requests.
	 */
	static Object processRequest(State s, Req r) {
		State.User requestee = s.user(r.get("requestee"));
		if (requestee == null) {
			return StubServer.fail("Unknown user");
		}
		boolean accept = "ACCEPT".equals(r.get("category"));
		int done = 0;
		for (String requester : r.get("requester").split(";")) {
			Iterator<State.Invite> it = s.requests.iterator();
			while (it.hasNext()) {
				State.Invite i = it.next();
				if (!requester.equals(i.inviter) || !requestee.phone.equals(i.invitee)) {
					continue;
				}
				if (accept) {
					if (!requestee.isMember() || requestee.invite_num <= 0) {
						return StubServer.fail("You have no invitations left");
					}
					State.User u = s.user(requester);
					if (u != null && !u.isMember()) {
						u.invite_status = "PASS";
						requestee.invite_num--;
						State.Invite invite = new State.Invite();
						invite.send_time = State.now();
						invite.invite_code = newInviteCode(s);
						invite.inviter = requestee.phone;
						invite.inviter_name = requestee.real_name;
						invite.invitee = u.phone;
						invite.invitee_name = i.inviter_name;
						s.invites.add(invite);
					}
				}
				it.remove();
				done++;
			}
		}
		if (done == 0) {
			return StubServer.fail("No such request");
		}
		Iterator<State.Invite> it = s.requests.iterator();
		while (it.hasNext()) {
			State.User requester = s.user(it.next().inviter);
			if (requester != null && requester.isMember()) {
				it.remove();
			}
		}
		return StubServer.pass();
	}

	/**
	 * category SEND: a member takes a new invitation code to share (answering the share text);
	 * ACK: sharing that code failed, so it is taken back.
	 */
	static Object sendInvite(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if ("ACK".equals(r.get("category"))) {
			Iterator<State.Invite> it = s.invites.iterator();
			while (it.hasNext()) {
				State.Invite i = it.next();
				if (r.get("invite_code").equals(i.invite_code) && u.phone.equals(i.inviter) && i.invitee == null) {
					it.remove();
					u.invite_num++;
					JsonObject o = StubServer.pass();
					o.addProperty("invite_code", i.invite_code);
					return o;
				}
			}
			return StubServer.fail("No such invitation code");
		}
		if (!u.isMember()) {
			return StubServer.fail("Only members can invite");
		}
		if (u.invite_num <= 0) {
			return StubServer.fail("You have no invitations left");
		}
		State.Invite i = new State.Invite();
		i.send_time = State.now();
		i.invite_code = newInviteCode(s);
		i.inviter = u.phone;
		i.inviter_name = u.real_name;
		s.invites.add(i);
		u.invite_num--;
		JsonObject o = StubServer.pass();
		o.addProperty("invite_code", i.invite_code);
		o.addProperty("photo_url", State.PIC + "invite.png");
		o.addProperty("title", "Join me as a member");
		o.addProperty("content", "Use invitation code " + i.invite_code + " to become a member.");
		o.addProperty("share_url", "http://www.carrental.example/app/invite.html?code=" + i.invite_code);
		return o;
	}

	/** Asks the member friends in rqstlist ("phone:name;phone:name") for membership. */
	static Object sendRequest(State s, Req r) {
		State.User u = s.user(r.get("phone"));
		if (u == null) {
			return StubServer.fail("Unknown user");
		}
		if (u.isMember()) {
			return StubServer.fail("You are a member already");
		}
		int sent = 0;
		for (String entry : r.get("rqstlist").split(";")) {
			int colon = entry.indexOf(':');
			String phone = colon < 0 ? entry : entry.substring(0, colon);
			State.User friend = s.user(phone);
			if (friend == null || !friend.isMember() || friend.phone.equals(u.phone)) {
				continue;
			}
			State.Invite request = null;
			for (State.Invite i : s.requests) {
				if (u.phone.equals(i.inviter) && phone.equals(i.invitee)) {
					request = i;
				}
			}
			if (request == null) {
				request = new State.Invite();
				s.requests.add(request);
			}
			request.send_time = State.now();
			request.inviter = u.phone;
			request.inviter_name = r.has("name") ? r.get("name") : u.real_name;
			request.invitee = phone;
			request.invitee_name = colon < 0 ? friend.real_name : entry.substring(colon + 1);
			sent++;
		}
		return sent > 0 ? StubServer.pass() : StubServer.fail("None of them is a member");
	}

	/** Which of the address book's phones (addrlist, joined with ';') belong to members. */
	static Object uploadAddr(State s, Req r) {
		StringBuilder members = new StringBuilder();
		for (String phone : r.get("addrlist").split(";")) {
			State.User u = s.user(phone.trim());
			if (u != null && u.isMember() && !u.phone.equals(r.get("phone"))) {
				if (members.length() > 0) {
					members.append(';');
				}
				members.append(u.phone);
			}
		}
		JsonObject o = StubServer.pass();
		o.addProperty("members", members.toString());
		return o;
	}

	static String newInviteCode(State s) {
		return "INV" + (200000 + ++s.seq);
	}

	static boolean empty(String v) {
		return v == null || v.trim().length() == 0;
	}
}
