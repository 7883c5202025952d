/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's
 * Authenticate/* services (verification codes, log-on, registration, passwords, fraud check).
 */
package stubserver;

import java.util.Map;
import java.util.Random;

/**
 * Passwords arrive as the app sends them (the MD5 hex of what the user typed) and are compared
 * without regard to case. A verification code is good for VALID_SECONDS; a registration or a
 * password reset needs the phone's code to have passed Authenticate/authencode first.
 */
final class AuthHandlers {

	static final int VALID_SECONDS = 120;
	private static final Random RANDOM = new Random();

	private AuthHandlers() {
	}

	static void register(Map<String, StubServer.Handler> routes) {
		routes.put("Authenticate/vericode", AuthHandlers::veriCode);
		routes.put("Authenticate/authencode", AuthHandlers::authenCode);
		routes.put("Authenticate/authenuser", AuthHandlers::authenUser);
		routes.put("Authenticate/changepwd", AuthHandlers::changePassword);
		routes.put("Authenticate/fraudcheck", AuthHandlers::fraudCheck);
	}

	/** Sends a new six-digit code to the phone (read it with StubServer.veriCode). */
	static Object veriCode(State s, Req r) {
		String phone = r.get("phone").trim();
		if (!phone.matches("1\\d{10}")) {
			return StubServer.fail("Invalid phone number");
		}
		State.VeriCode code = new State.VeriCode();
		code.code = String.format("%06d", RANDOM.nextInt(1000000));
		code.issued = System.currentTimeMillis();
		s.codes.put(phone, code);
		com.google.gson.JsonObject o = StubServer.pass();
		o.addProperty("valid_period", VALID_SECONDS);
		return o;
	}

	static Object authenCode(State s, Req r) {
		State.VeriCode code = s.codes.get(r.get("phone").trim());
		if (code == null || !code.code.equals(r.get("vericode").trim())) {
			return StubServer.fail("Incorrect phone or code");
		}
		if (System.currentTimeMillis() - code.issued > VALID_SECONDS * 1000L) {
			return StubServer.fail("The code has expired");
		}
		code.verified = true;
		return StubServer.pass();
	}

	/** operate LOGON answers the user; REGISTER creates one and answers it; RESET sets a new password. */
	static Object authenUser(State s, Req r) {
		String phone = r.get("phone").trim();
		String password = r.get("password");
		String operate = r.get("operate");
		State.User user = s.user(phone);
		if ("LOGON".equals(operate)) {
			if (user == null) {
				return StubServer.fail("This phone is not registered");
			}
			if (!user.password.equalsIgnoreCase(password)) {
				return StubServer.fail("Incorrect password");
			}
			return user;
		}
		if ("REGISTER".equals(operate)) {
			if (user != null) {
				return StubServer.fail("This phone is already registered");
			}
			if (!takeVerified(s, phone)) {
				return StubServer.fail("Please verify the phone first");
			}
			if (password.length() == 0) {
				return StubServer.fail("The password is empty");
			}
			user = new State.User();
			user.phone = phone;
			user.password = password;
			user.join_time = State.now();
			s.users.put(phone, user);
			if (r.has("invite_code")) {
				UserHandlers.useInvite(s, user, r.get("invite_code").trim());
			}
			return user;
		}
		if ("RESET".equals(operate)) {
			if (user == null) {
				return StubServer.fail("This phone is not registered");
			}
			if (!takeVerified(s, phone)) {
				return StubServer.fail("Please verify the phone first");
			}
			user.password = password;
			return StubServer.pass();
		}
		return StubServer.fail("Unknown operation");
	}

	static Object changePassword(State s, Req r) {
		State.User user = s.user(r.get("phone"));
		if (user == null) {
			return StubServer.fail("Unknown user");
		}
		if (!user.password.equalsIgnoreCase(r.get("old_password"))) {
			return StubServer.fail("Incorrect password");
		}
		if (!r.has("password")) {
			return StubServer.fail("The password is empty");
		}
		user.password = r.get("password");
		return StubServer.pass();
	}

	/** Keeps the device fingerprint sent at LOGON or REGISTER. */
	static Object fraudCheck(State s, Req r) {
		if (!r.has("black_box")) {
			return StubServer.fail("No device data");
		}
		s.fraudChecks.add(new String[] {r.get("phone"), r.get("type"), r.get("state"), r.get("black_box")});
		return StubServer.pass();
	}

	/** True once per passed code: the code is used up. */
	private static boolean takeVerified(State s, String phone) {
		State.VeriCode code = s.codes.get(phone);
		if (code == null || !code.verified) {
			return false;
		}
		s.codes.remove(phone);
		return true;
	}
}
