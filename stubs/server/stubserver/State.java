/*
 * Stand-in backend for the app's tests and start command: the stand-in car-rental server's
 * in-memory data and the seed it starts from.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server knows. The classes below carry, as plain fields, exactly what the app
 * reads from the answers (serialized with Gson); what the app never sees is transient.
 *
 * Seed: cities 深圳 and 广州 with two stores each; ten cars; users 13800000001 (the test user:
 * verified renter, member, owner of one car, balance 500), 13800000002 (owner of seven cars, who
 * has rented 粤B89012 four times), 13800000003 (new, unverified) and 13800000004 (owner of two
 * cars, who has rented 粤B34567 twice); each types the password "123456", which the app sends as
 * its MD5 hex.
 */
final class State {

	static final String PIC = "http://www.carrental.example/pic/";
	static final int PAGE_SIZE = 5;
	static final String SEED_PASSWORD_MD5 = "e10adc3949ba59abbe56e057f20f883e"; // MD5 of "123456"

	// ---- what the app sees ----

	static final class User {
		String phone;
		transient String password;
		String id;
		String driver_license;
		String verify_status = "IDLE";
		String invite_status = "IDLE";
		int invite_num;
		int send_code_ind;
		String real_name;
		String sex;
		String age;
		String mail = ""; // answered even when not given: the profile editor compares the field with it
		String emergency;
		String portrait;
		String signature;
		String join_time;
		String company;
		String comp_mail;
		String wx_id;
		String bank_card;
		String bank;
		String id_no;
		String drive_age;
		int pay_count;
		int pay_total;
		double balance_freezed;
		double balance_available;
		transient Set<String> favors = new LinkedHashSet<String>();
		transient List<Cash> cashes = new ArrayList<Cash>();

		boolean isMember() {
			return "PASS".equals(invite_status);
		}
	}

	static final class Cash {
		double payment;
		String pay_time;
		String pay_status;
	}

	static final class Time {
		String time_from;
		String time_to;

		Time(String from, String to) {
			time_from = from;
			time_to = to;
		}
	}

	/** A car as MyCarBean reads it. */
	static final class Car {
		String car_no;
		String owner_phone;
		String owner_name;
		String sex;
		String driving_license;
		String insurance;
		String verify_status = "IDLE";
		String description;
		String how_get;
		String brand;
		String model;
		String gear_box;
		String volume;
		String reg_time;
		String carriable;
		String mileage;
		String config;
		String photos;
		int price_per_hour;
		int price_per_day;
		int price_per_week;
		String city;
		String location;
		double longitude;
		double latitude;
		String area_type;
		String service_type;
		String trust;
		List<Time> available_time_list;
		String rent_indicator;
		String short_rent_config;
		String long_rent_config;
		String auto_accept;
		String start_time;
		String end_time;
		int comment_count;
		int rating;
		transient long published;
		transient int accept_rate = 100;
		transient int responsive = 10;

		String cover() {
			if (photos == null) {
				return null;
			}
			int i = photos.indexOf(';');
			return i > 0 ? photos.substring(0, i).trim() : null;
		}
	}

	/** A comment left on an order: content, packed rating and time. */
	static final class Comment {
		String content;
		int rating;
		String time;

		Comment(String content, int rating, String time) {
			this.content = content;
			this.rating = rating;
			this.time = time;
		}
	}

	/** A payment started with an outside channel, waiting for the channel's notice. */
	static final class Pending {
		String category;
		double external;
		double balance;
		String couponNo;
		int save;
	}

	/** An order as OrderBean reads it (day rent "SELF" or time-split "TIMING"). */
	static final class Order {
		String order_no;
		String order_type;
		String renter;
		String car_no;
		String brand;
		String model;
		String cover;
		String store_from;
		String store_to;
		String time_from;
		String time_to;
		String order_time;
		String order_status;
		String order_step;
		String rent_fee;
		String service_fee;
		String insurer;
		double insurance_pay;
		double violation_deposite;
		double total;
		int save;
		String coupon_no;
		String available;
		String gas_pay_type;
		String price_per_day;
		String area_type;
		int car_num;
		int rent_day;
		transient String service_type;
		transient boolean submitted;
		transient boolean accepted;
		transient double paidBalance;
		transient double paidExternal;
		transient String transactionId;
		transient Pending pending;
		transient Comment renterComment; // the renter's comment on the owner and car (category OWNER)
		transient Comment ownerComment; // the owner's comment on the renter (category RENTER), rated in tenths

		boolean isOngoing() {
			return "1".equals(order_status);
		}

		int step() {
			try {
				return Integer.parseInt(order_step);
			} catch (NumberFormatException e) {
				return 1;
			}
		}
	}

	static final class Coupon {
		String coupon_no;
		int save;
		String valid_date;
		String order_no;
		String available; // "0" valid, "1" expired, "2" used
		transient String owner;
	}

	/** An invitation of a member (or a request to a member), as RequestInviteBean.Invite reads it. */
	static final class Invite {
		String send_time;
		String invite_code;
		String invitee;
		String invitee_name;
		String inviter;
		String inviter_name;
	}

	static final class Park {
		String phone;
		String car_no;
		String time_from;
		String time_to;
		String store;
		String name;
		String flight_no;
		String brand;
		String model;
		String parkcode;
		String rtncode;
		double amount;
		int real_amount;
	}

	/** A store as StoreBean reads it; fleet holds its time-split cars per service type. */
	static final class Store {
		String store;
		String exchg_addr;
		String store_type;
		double longitude;
		double latitude;
		String assistant;
		String dist;
		String open_from;
		String open_to;
		int car_nums;
		double price;
		String address;
		transient String city;
		transient Map<String, Integer> fleet = new HashMap<String, Integer>();
	}

	static final class Location {
		String location;
		double longitude;
		double latitude;
		String assistant;
	}

	static final class Category {
		String title;
		String value;
		int size;
		String slogan;
		String photo;
		String area_type;
	}

	static final class Timing {
		String title;
		String value;
		String slogan;
		String photo;
		String area_type;
		String power_type;
		double price;
		double discount;
		double nightfee;
		double weekendfee;
		double per_mile_fee;
	}

	static final class Model {
		String model;
		String market_price;
	}

	static final class Brand {
		String brand;
		String letter;
		List<Model> model_list = new ArrayList<Model>();
		String disabled = "0";
	}

	static final class VeriCode {
		String code;
		long issued;
		boolean verified;
	}

	// ---- the data ----

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Car> cars = new LinkedHashMap<String, Car>();
	final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	final List<Coupon> coupons = new ArrayList<Coupon>();
	final List<Invite> invites = new ArrayList<Invite>();
	final List<Invite> requests = new ArrayList<Invite>();
	final List<Park> parks = new ArrayList<Park>();
	final Map<String, VeriCode> codes = new HashMap<String, VeriCode>();
	final List<String[]> feedbacks = new ArrayList<String[]>();
	final List<String[]> fraudChecks = new ArrayList<String[]>();
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	final List<Store> stores = new ArrayList<Store>();
	final Map<String, List<Location>> locations = new LinkedHashMap<String, List<Location>>();
	final List<Category> categories = new ArrayList<Category>();
	final List<Timing> timings = new ArrayList<Timing>();
	final List<Brand> brands = new ArrayList<Brand>();
	int configVersion = 2;
	int brandVersion = 2;
	int latestVersion = 1;
	int targetVersion = 1;
	String openFrom = "08:00";
	String openTo = "21:00";
	int bookingAdvanced = 72;
	String customService = "4000000000";
	String insurerSwitch = "0";
	int baseInsurerAmount = 30;
	String insurer = "Sample Insurance";
	double violationDeposite = 2000;
	int seq;

	// ---- lookups and helpers ----

	User user(String phone) {
		return users.get(phone);
	}

	Order order(String orderNo) {
		return orders.get(orderNo);
	}

	Store store(String name) {
		for (Store s : stores) {
			if (s.store.equals(name)) {
				return s;
			}
		}
		return null;
	}

	Timing timing(String value) {
		for (Timing t : timings) {
			if (t.value.equals(value)) {
				return t;
			}
		}
		return null;
	}

	Coupon coupon(String couponNo) {
		for (Coupon c : coupons) {
			if (c.coupon_no.equals(couponNo)) {
				return c;
			}
		}
		return null;
	}

	String nextOrderNo() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++seq);
	}

	/** The submitted orders that still hold their car (or store cars) at some time. */
	boolean holdsCar(Order o) {
		return o.submitted && o.isOngoing();
	}

	/** The page of a list asked for by cursor (1 = first). */
	static <T> List<T> page(List<T> all, int cursor) {
		int from = Math.min(all.size(), (cursor - 1) * PAGE_SIZE);
		int to = Math.min(all.size(), from + PAGE_SIZE);
		return new ArrayList<T>(all.subList(from, to));
	}

	/** How many items come after the page asked for by cursor. */
	static int remaining(List<?> all, int cursor) {
		return Math.max(0, all.size() - cursor * PAGE_SIZE);
	}

	static String now() {
		return format(Calendar.getInstance());
	}

	static String format(Calendar c) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	static String money(double v) {
		return String.format("%.2f", v);
	}

	/**
	 * Reads the app's times, padded or not ("2015-3-7 9:5:00", "2015-03-07 09:05"): the numbers
	 * in order are year, month, day, hour, minute and second. Null when there are fewer than five.
	 */
	static Calendar parse(String s) {
		if (s == null) {
			return null;
		}
		String[] n = s.trim().split("\\D+");
		if (n.length < 5) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Integer.parseInt(n[0]), Integer.parseInt(n[1]) - 1, Integer.parseInt(n[2]),
				Integer.parseInt(n[3]), Integer.parseInt(n[4]), n.length > 5 ? Integer.parseInt(n[5]) : 0);
		return c;
	}

	static boolean overlaps(Calendar from1, Calendar to1, Calendar from2, Calendar to2) {
		return to1.after(from2) && from1.before(to2);
	}

	/**
	 * A comment rating packs three ratings (total, car, owner; 0 to 5 in halves) as tenths in one
	 * int: total*10*10000 + car*10*100 + owner*10, e.g. 4.5, 4, 5 gives 454050.
	 */
	static int packRating(double total, double car, double owner) {
		return (int) Math.round(total * 10) * 10000 + (int) Math.round(car * 10) * 100 + (int) Math.round(owner * 10);
	}

	static double[] unpackRating(int rating) {
		return new double[] {rating / 10000 / 10.0, rating / 100 % 100 / 10.0, rating % 100 / 10.0};
	}

	/** Recomputes a car's rating and comment count from the renters' comments on its orders. */
	void rate(Car car) {
		double[] sum = new double[3];
		int n = 0;
		for (Order o : orders.values()) {
			if (car.car_no.equals(o.car_no) && o.renterComment != null) {
				double[] r = unpackRating(o.renterComment.rating);
				for (int i = 0; i < 3; i++) {
					sum[i] += r[i];
				}
				n++;
			}
		}
		car.comment_count = n;
		car.rating = n == 0 ? 0 : packRating(sum[0] / n, sum[1] / n, sum[2] / n);
	}

	// ---- the seed ----

	static State seed() {
		State s = new State();
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		s.location("深圳", "Nanshan", 113.930476, 22.533013);
		s.location("深圳", "Futian", 114.055036, 22.521541);
		s.location("广州", "Tianhe", 113.361597, 23.124817);
		s.location("广州", "Baiyun", 113.273157, 23.157290);
		s.store("深圳", "Nanshan", "Nanshan Store", "2", 113.949614, 22.534592, "12 Keyuan Road, Nanshan", null, 3);
		s.store("深圳", "Bao'an", "Bao'an Airport Store", "4", 113.821705, 22.639258, "Bao'an Airport, Terminal 3",
				"Terminal 3 arrivals, gate 5", 2);
		s.store("广州", "Tianhe", "Tianhe Store", "2", 113.330803, 23.137903, "88 Tianhe Road", null, 2);
		s.store("广州", "Baiyun", "Baiyun Airport Store", "5", 113.306532, 23.388292, "Baiyun Airport, Terminal 2",
				"Terminal 2 arrivals, gate 8", 2);

		s.category("Airport pick-up", "1", "Cars waiting at the airport", "category_airport.png");
		s.category("City stores", "2", "Pick up in town", "category_city.png");
		Timing t = new Timing();
		t.title = "Hourly electric";
		t.value = "11";
		t.slogan = "By the half hour";
		t.photo = PIC + "timing_electric.png";
		t.area_type = "3";
		t.power_type = "ELECTRIC";
		t.price = 40;
		t.discount = 0.8;
		t.nightfee = 50;
		t.weekendfee = 20;
		t.per_mile_fee = 1;
		s.timings.add(t);

		s.brand("Volkswagen", "D", "Lavida:150", "Passat:220");
		s.brand("Toyota", "F", "Corolla:180", "Camry:260");
		s.brand("Honda", "B", "Civic:190", "Accord:270");
		s.brand("Buick", "B", "Excelle:160");
		s.brand("Nissan", "R", "Sylphy:170");
		s.brand("Tesla", "T", "Model 3:450");

		User u1 = s.user("13800000001", "Li Ming", "男", "1988-05-12", "2014-03-01 10:00:00");
		u1.id = PIC + "user1_id.png";
		u1.driver_license = PIC + "user1_license.png";
		u1.verify_status = "PASS";
		u1.invite_status = "PASS";
		u1.invite_num = 3;
		u1.send_code_ind = 2;
		u1.id_no = "440301198805120011";
		u1.drive_age = "2008-06-01";
		u1.mail = "liming@example.com";
		u1.portrait = PIC + "user1_portrait.png";
		u1.signature = "Weekend driver";
		u1.emergency = "13900000009";
		u1.bank = "Sample Bank";
		u1.bank_card = "6222000011112222";
		u1.balance_available = 500;
		u1.pay_count = 1;
		u1.pay_total = 200;
		Cash cash = new Cash();
		cash.payment = 200;
		cash.pay_time = "2014-06-01 12:00:00";
		cash.pay_status = "FINISH";
		u1.cashes.add(cash);

		User u2 = s.user("13800000002", "Wang Fang", "女", "1985-09-20", "2014-01-15 09:30:00");
		u2.id = PIC + "user2_id.png";
		u2.driver_license = PIC + "user2_license.png";
		u2.verify_status = "PASS";
		u2.invite_status = "PASS";
		u2.invite_num = 2;
		u2.send_code_ind = 2;
		u2.id_no = "440301198509200022";
		u2.drive_age = "2005-03-01";
		u2.balance_available = 1200;

		User u3 = s.user("13800000003", "Zhao Lei", "男", "1995-02-02", "2015-01-10 18:00:00");
		u3.invite_num = 0;

		String[] days = {format(today), null};
		Calendar until = (Calendar) today.clone();
		until.add(Calendar.DAY_OF_MONTH, 50); // within the two months the app's date pickers show
		days[1] = format(until);
		s.car(u2, "粤B12345", "Volkswagen", "Lavida", "2", "2013", 168, "深圳", "Nanshan Store", "2", days);
		s.car(u2, "粤B23456", "Toyota", "Corolla", "2", "2014", 198, "深圳", "Nanshan Store", "2", days);
		s.car(u2, "粤B34567", "Honda", "Civic", "2", "2014", 228, "深圳", "Bao'an Airport Store", "1", days);
		s.car(u2, "粤B45678", "Buick", "Excelle", "1", "2012", 188, "深圳", "Bao'an Airport Store", "1", days);
		s.car(u2, "粤B56789", "Nissan", "Sylphy", "2", "2013", 178, "深圳", "Nanshan Store", "2", days);
		s.car(u2, "粤A11111", "Volkswagen", "Passat", "2", "2014", 258, "广州", "Tianhe Store", "2", days);
		s.car(u2, "粤A22222", "Toyota", "Camry", "2", "2015", 298, "广州", "Baiyun Airport Store", "1", days);
		s.car(u1, "粤B67890", "Tesla", "Model 3", "2", "2015", 398, "深圳", "Nanshan Store", "2", days);
		u1.favors.add("粤B12345");

		s.coupon(u1, "C1001", 20, 60, "0");
		s.coupon(u1, "C1002", 50, 30, "0");
		s.coupon(u1, "C1004", 30, -10, "1");
		s.coupon(null, "WELCOME30", 30, 90, "0");
		s.coupon(null, "WELCOME20", 20, 90, "0");

		// A finished and commented rental of the test user, and a cancelled one.
		Calendar from = (Calendar) today.clone();
		from.add(Calendar.DAY_OF_MONTH, -20);
		from.set(Calendar.HOUR_OF_DAY, 10);
		Calendar to = (Calendar) from.clone();
		to.add(Calendar.DAY_OF_MONTH, 2);
		Order done = s.dayOrder(u1, s.cars.get("粤B23456"), from, to);
		done.order_status = "2";
		done.order_step = "5";
		Coupon used = s.coupon(u1, "C1003", 20, 30, "2");
		used.order_no = done.order_no;
		done.coupon_no = used.coupon_no;
		done.save = used.save;
		done.total -= used.save;
		done.paidExternal = done.total;
		done.renterComment = new Comment("Clean car and an easy pick-up.", packRating(4.5, 4, 5), format(to));
		done.ownerComment = new Comment("On time and careful with the car.", 50, format(to));
		from.add(Calendar.DAY_OF_MONTH, 5);
		to.add(Calendar.DAY_OF_MONTH, 5);
		Order cancelled = s.dayOrder(u1, s.cars.get("粤B12345"), from, to);
		cancelled.order_status = "0";
		cancelled.order_step = "1";

		// A paid rental of the test user's own car by the owner user, waiting for pick-up.
		from = (Calendar) today.clone();
		from.add(Calendar.DAY_OF_MONTH, 3);
		from.set(Calendar.HOUR_OF_DAY, 9);
		to = (Calendar) from.clone();
		to.add(Calendar.DAY_OF_MONTH, 1);
		Order paid = s.dayOrder(u2, s.cars.get("粤B67890"), from, to);
		paid.order_status = "1";
		paid.order_step = "2";
		paid.paidBalance = paid.total;
		paid.available = money(paid.total);
		u2.balance_available -= paid.total;

		// A fourth user: two more Shenzhen city cars (the area's list runs over a page), and two
		// finished, commented rentals of 粤B34567.
		User u4 = s.user("13800000004", "Chen Jie", "男", "1990-07-07", "2014-08-08 08:00:00");
		u4.verify_status = "PASS";
		u4.invite_status = "PASS";
		s.car(u4, "粤B78901", "Toyota", "Camry", "1", "2015", 238, "深圳", "Nanshan Store", "2", days);
		s.car(u4, "粤B89012", "Honda", "Accord", "2", "2014", 248, "深圳", "Nanshan Store", "2", days);
		for (int i = 1; i <= 2; i++) {
			from = (Calendar) today.clone();
			from.add(Calendar.DAY_OF_MONTH, -30 * i);
			from.set(Calendar.HOUR_OF_DAY, 9);
			to = (Calendar) from.clone();
			to.add(Calendar.DAY_OF_MONTH, 1);
			Order rented = s.dayOrder(u4, s.cars.get("粤B34567"), from, to);
			rented.order_status = "2";
			rented.order_step = "5";
			rented.paidExternal = rented.total;
			rented.renterComment = new Comment(i == 1 ? "Easy airport pick-up." : "Good value for a weekend.",
					packRating(4 + i / 2, 4, 5), format(to));
		}

		// Four finished rentals of 粤B89012 by the owner user, each commented: more comments than
		// a car's detail shows.
		for (int i = 1; i <= 4; i++) {
			from = (Calendar) today.clone();
			from.add(Calendar.DAY_OF_MONTH, -7 * (5 - i));
			from.set(Calendar.HOUR_OF_DAY, 10);
			to = (Calendar) from.clone();
			to.add(Calendar.DAY_OF_MONTH, 2);
			Order rented = s.dayOrder(u2, s.cars.get("粤B89012"), from, to);
			rented.order_status = "2";
			rented.order_step = "5";
			rented.paidExternal = rented.total;
			rented.renterComment = new Comment("Trip " + i + ": smooth and clean.", packRating(5 - i / 2.0, 5, 5 - (i - 1) / 2.0),
					format(to));
		}

		for (Car c : s.cars.values()) {
			s.rate(c);
		}

		Invite accepted = new Invite();
		accepted.send_time = "2014-02-01 10:00:00";
		accepted.invite_code = "INV100001";
		accepted.inviter = u1.phone;
		accepted.inviter_name = u1.real_name;
		accepted.invitee = u2.phone;
		accepted.invitee_name = u2.real_name;
		s.invites.add(accepted);
		Invite open = new Invite();
		open.send_time = "2015-01-05 10:00:00";
		open.invite_code = "INV100002";
		open.inviter = u1.phone;
		open.inviter_name = u1.real_name;
		s.invites.add(open);
		Invite request = new Invite();
		request.send_time = "2015-01-11 08:00:00";
		request.inviter = u3.phone;
		request.inviter_name = u3.real_name;
		request.invitee = u1.phone;
		request.invitee_name = u1.real_name;
		s.requests.add(request);
		return s;
	}

	private void location(String city, String name, double lon, double lat) {
		List<Location> list = locations.get(city);
		if (list == null) {
			list = new ArrayList<Location>();
			locations.put(city, list);
		}
		Location l = new Location();
		l.location = name;
		l.longitude = lon;
		l.latitude = lat;
		l.assistant = "1";
		list.add(l);
	}

	private void store(String city, String dist, String name, String type, double lon, double lat, String address,
			String exchange, int timingCars) {
		Store st = new Store();
		st.city = city;
		st.dist = dist;
		st.store = name;
		st.store_type = type;
		st.longitude = lon;
		st.latitude = lat;
		st.assistant = "1";
		st.open_from = openFrom;
		st.open_to = openTo;
		st.address = address;
		st.exchg_addr = exchange;
		st.fleet.put("11", timingCars);
		stores.add(st);
	}

	private void category(String title, String value, String slogan, String photo) {
		Category c = new Category();
		c.title = title;
		c.value = value;
		c.slogan = slogan;
		c.photo = PIC + photo;
		c.area_type = "2";
		categories.add(c);
	}

	private void brand(String name, String letter, String... models) {
		Brand b = new Brand();
		b.brand = name;
		b.letter = letter;
		for (String m : models) {
			Model model = new Model();
			model.model = m.substring(0, m.indexOf(':'));
			model.market_price = m.substring(m.indexOf(':') + 1);
			b.model_list.add(model);
		}
		brands.add(b);
	}

	private User user(String phone, String name, String sex, String birthday, String joined) {
		User u = new User();
		u.phone = phone;
		u.password = SEED_PASSWORD_MD5;
		u.real_name = name;
		u.sex = sex;
		u.age = birthday;
		u.join_time = joined;
		users.put(phone, u);
		return u;
	}

	private void car(User owner, String no, String brand, String model, String gearBox, String year, int price,
			String city, String storeName, String serviceType, String[] available) {
		Car c = new Car();
		int n = cars.size() + 1;
		Store st = store(storeName);
		c.car_no = no;
		c.owner_phone = owner.phone;
		c.owner_name = owner.real_name;
		c.sex = owner.sex;
		c.driving_license = PIC + "car" + n + "_license.png";
		c.insurance = PIC + "car" + n + "_insurance.png";
		c.verify_status = "PASS";
		c.description = brand + " " + model + ", non-smoking, serviced every 5000 km.";
		c.how_get = "Ask at the desk of " + storeName + ".";
		c.brand = brand;
		c.model = model;
		c.gear_box = gearBox;
		c.volume = "2";
		c.reg_time = year;
		c.carriable = "5";
		c.mileage = "2";
		c.config = "3";
		c.photos = PIC + "car" + n + "_0.png;" + PIC + "car" + n + "_1.png;" + PIC + "car" + n + "_2.png;;;;;;";
		c.price_per_hour = price / 8;
		c.price_per_day = price;
		c.price_per_week = price * 6;
		c.city = city;
		c.location = storeName;
		c.longitude = st.longitude;
		c.latitude = st.latitude;
		c.area_type = "2";
		c.service_type = serviceType;
		c.trust = "1";
		c.available_time_list = new ArrayList<Time>(Arrays.asList(new Time(available[0], available[1])));
		c.rent_indicator = "1";
		c.short_rent_config = "1";
		c.long_rent_config = "14";
		c.auto_accept = "1";
		c.published = n;
		cars.put(no, c);
	}

	private Coupon coupon(User owner, String no, int save, int validDays, String available) {
		Coupon c = new Coupon();
		c.coupon_no = no;
		c.save = save;
		Calendar valid = Calendar.getInstance();
		valid.add(Calendar.DAY_OF_MONTH, validDays);
		c.valid_date = new SimpleDateFormat("yyyy-MM-dd").format(valid.getTime());
		c.available = available;
		c.owner = owner == null ? null : owner.phone;
		coupons.add(c);
		return c;
	}

	private Order dayOrder(User renter, Car car, Calendar from, Calendar to) {
		Order o = OrderHandlers.dayRentQuote(this, car, renter, from, to, null);
		o.submitted = true;
		o.order_time = format(from);
		o.store_from = car.location;
		o.store_to = car.location;
		o.gas_pay_type = "BY_SAME";
		return o;
	}
}
