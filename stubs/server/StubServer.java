package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the app's HTTP backend, which we do not have: a JDK-only server on 127.0.0.1, ports 7777 and 9999,
 * with one shared in-memory state. It does the real work (accounts, sessions, SMS codes, friends, records,
 * uploads, consultations, trainings, bindings, measurements, notices); the catalog comes from data.txt beside it.
 * It is also the stand-in of the SMS gateway: each code is logged on its output as "SMS mobile code".
 * Replies keep the keys in the order the app's parsers read them (see the project's api.md).
 *
 * Run: java stubs/server/StubServer.java stubs/server/data.txt
 */
public class StubServer {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] USER_KEYS = {"id", "name", "loginid", "idcard", "mobile", "gender", "intro", "birthday",
			"email", "photo", "token", "jpushRegID", "deviceType"};
	private static final String[] RECORD_KEYS = {"id", "user_id", "title", "create_time", "blood", "analyzed", "suggest",
			"last_update", "hospital_id", "contact", "description", "result", "status", "patient", "birthday", "gender"};
	private static final String[] PURCHASE_KEYS = {"id", "ih_ids", "user_id", "doc_id", "comment", "purchasedate", "reply",
			"replydate", "docicourl", "docdepart", "doctitle", "docname", "hospitalname"};
	private static final String[] NOTICE_KEYS = {"id", "user_id", "type_id", "title", "date", "address", "username", "name",
			"icourl", "typename", "typeicourl", "mobile", "qq", "description", "type", "publishdate"};

	private final List<HttpServer> servers = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	public final Map<String, List<Map<String, Object>>> catalog = new HashMap<>();
	public final List<Map<String, Object>> users = new ArrayList<>();
	public final Map<String, Integer> sessions = new HashMap<>();
	public final Map<String, String> smsCodes = new HashMap<>();
	public final List<Map<String, Object>> friends = new ArrayList<>();
	public final List<Map<String, Object>> records = new ArrayList<>();
	public final List<Map<String, Object>> images = new ArrayList<>();
	public final Map<String, byte[]> files = new HashMap<>();
	public final List<Map<String, Object>> purchases = new ArrayList<>();
	public final List<Map<String, Object>> trainLogs = new ArrayList<>();
	public final List<Map<String, Object>> finishes = new ArrayList<>();
	public final List<Map<String, Object>> bindings = new ArrayList<>();
	public final List<Map<String, Object>> measureItems = new ArrayList<>();
	public final List<Map<String, Object>> measureLogs = new ArrayList<>();
	public final List<Map<String, Object>> notices = new ArrayList<>();
	private int nextId = 1;
	/** While true every request fails with HTTP 503, as when the backend cannot be reached. */
	public volatile boolean down;

	public static void main(String[] args) throws IOException {
		start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data.txt"));
		System.out.println("stub server listening on 127.0.0.1:7777 and 127.0.0.1:9999");
	}

	public static StubServer start(Path data) throws IOException {
		StubServer server = new StubServer();
		server.load(data);
		for (int port : new int[] {7777, 9999}) {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
			http.createContext("/", server::handle);
			http.start();
			server.servers.add(http);
		}
		return server;
	}

	public void stop() {
		for (HttpServer http : servers) {
			http.stop(0);
		}
	}

	private void load(Path data) throws IOException {
		Map<String, String[]> keys = new HashMap<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			if (cells[0].startsWith("@")) {
				keys.put(cells[0].substring(1), Arrays.copyOfRange(cells, 1, cells.length));
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<>();
			String[] names = keys.get(cells[0]);
			for (int i = 0; i < names.length; i++) {
				row.put(names[i], cells[i + 1]);
			}
			catalog.computeIfAbsent(cells[0], k -> new ArrayList<>()).add(row);
		}
	}

	// ---------------------------------------------------------------- accounts

	/** What /register does; the status is the one the app shows. */
	public synchronized String register(String mobile, String code, String username, String name, String gender,
			String password, String email) {
		if (empty(mobile)) {
			return "mobileIsNull";
		}
		if (code == null || !code.equals(smsCodes.get(mobile))) {
			return "checkCodeError";
		}
		if (find(users, "mobile", mobile) != null) {
			return "mobileIsExist";
		}
		if (empty(username)) {
			return "usernameIsNull";
		}
		if (find(users, "username", username) != null) {
			return "usernameIsExist";
		}
		if (empty(password)) {
			return "passwordIsNull";
		}
		int id = nextId++;
		Map<String, Object> user = row("id", id, "name", name, "loginid", id, "idcard", null, "mobile", mobile,
				"gender", "1".equals(gender) ? 1 : 2, "intro", null, "birthday", null, "email", email, "photo", null,
				"token", Long.toHexString(random.nextLong()), "jpushRegID", null, "deviceType", null);
		user.put("username", username);
		user.put("password", hash(password));
		users.add(user);
		return "ok";
	}

	public synchronized String sendSms(String mobile) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		smsCodes.put(mobile, code);
		// No text message leaves the process, unlike an SMS gateway, which delivers the code to
		// the phone.
		System.out.println("SMS " + mobile + " " + code);
		return code;
	}

	public static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> user13(Map<String, Object> user, boolean withToken) {
		Map<String, Object> out = pick(user, USER_KEYS);
		if (!withToken) {
			out.put("token", null);
		}
		return out;
	}

	private Object account(Request req) {
		Map<String, Object> me = req.user;
		Map<String, String> in = req.form;
		switch (req.path) {
		case "/sms/send":
			sendSms(in.get("mobile"));
			return status("ok");
		case "/sms/check":
			String code = smsCodes.get(in.get("mobile"));
			return obj("result", ok(), "checked", code != null && code.equals(in.get("code")));
		case "/register": {
			Map<String, Object> j = req.json();
			return status(register(str(j.get("mobile")), str(j.get("checkCode")), str(j.get("username")),
					str(j.get("name")), str(j.get("gender")), str(j.get("password")), str(j.get("email"))));
		}
		case "/login/mobilePassword": {
			Map<String, Object> user = find(users, "mobile", in.get("mobile"));
			if (user == null || in.get("password") == null || !hash(in.get("password")).equals(user.get("password"))) {
				return obj("result", ok(), "status", "fail", "user", null);
			}
			user.put("jpushRegID", in.get("registrationid"));
			user.put("deviceType", in.get("devicetype"));
			String session = Long.toHexString(random.nextLong());
			sessions.put(session, (Integer) user.get("id"));
			req.setCookie = "SESSION=" + session + "; Path=/";
			return obj("result", ok(), "status", "ok", "user", user13(user, true));
		}
		case "/user/heart": {
			Map<String, Object> user = find(users, "token", in.get("token"));
			if (user == null) {
				return status("fail");
			}
			user.put("heartbeat", LocalDateTime.now().format(TIME));
			return status("ok");
		}
		case "/register/resetPwd": {
			Map<String, Object> user = find(users, "mobile", in.get("mobile"));
			String sent = smsCodes.get(in.get("mobile"));
			if (user == null || sent == null || !sent.equals(in.get("checkcode")) || empty(in.get("password"))) {
				return status("fail");
			}
			user.put("password", hash(in.get("password")));
			return status("ok");
		}
		case "/user/changepwd":
			if (me == null || in.get("oldPwd") == null || !hash(in.get("oldPwd")).equals(me.get("password"))
					|| empty(in.get("newPwd"))) {
				return status("fail");
			}
			me.put("password", hash(in.get("newPwd")));
			return status("ok");
		case "/user/changeInfo": {
			Map<String, Object> j = req.json();
			Map<String, Object> owner = find(users, "mobile", str(j.get("mobile")));
			if (me == null || empty(str(j.get("name"))) || empty(str(j.get("mobile"))) || owner != null && owner != me) {
				return obj("result", ok(), "status", "fail", "user", null);
			}
			int gender = Integer.parseInt(str(j.get("gender")));
			for (String key : new String[] {"name", "idcard", "mobile", "birthday", "email"}) {
				me.put(key, str(j.get(key)));
			}
			if (gender == 1 || gender == 2) {
				me.put("gender", gender);
			}
			return obj("result", ok(), "status", "ok", "user", user13(me, true));
		}
		case "/version/version": {
			Map<String, Object> version = catalog.get("version").get(0);
			return obj("result", ok(), "version", pick(version, "name", "version", "url"));
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- friends

	private Map<String, Object> friendship(Object owner, Object friend) {
		for (Map<String, Object> f : friends) {
			if (f.get("owner").equals(owner) && f.get("friend").equals(friend)) {
				return f;
			}
		}
		return null;
	}

	/** A relation as the friend lists show it: the friend's user id, the owner's note and relation. */
	private Map<String, Object> friendItem(Map<String, Object> f) {
		Map<String, Object> u = find(users, "id", f.get("friend"));
		return obj("id", String.valueOf(u.get("id")), "name", f.get("name"), "iconurl", nz(u.get("photo")),
				"mobile", u.get("mobile"), "username", u.get("name"), "intro", u.get("intro"),
				"gender", String.valueOf(u.get("gender")), "relation", f.get("relation"), "status", f.get("status"));
	}

	private boolean areFriends(Object a, Object b) {
		Map<String, Object> f = friendship(a, b);
		return f != null && "1".equals(f.get("status"));
	}

	private Object friends(Request req) {
		Map<String, Object> me = req.user;
		Map<String, String> in = req.form;
		switch (req.path) {
		case "/friend/list": {
			List<Object> list = new ArrayList<>();
			if (me != null) {
				for (Map<String, Object> f : friends) {
					if (f.get("owner").equals(me.get("id"))) {
						list.add(friendItem(f));
					}
				}
			}
			return obj("result", me == null ? notLoggedIn() : ok(), "status", me == null ? "fail" : "ok",
					"list", page(list, req.query));
		}
		case "/friend/find": {
			Map<String, Object> user = find(users, "mobile", req.query.get("mobile"));
			return user == null ? null : obj("result", ok(), "status", "ok", "user", user13(user, false));
		}
		case "/friend/add": {
			Map<String, Object> friend = find(users, "id", toInt(in.get("friendid")));
			if (me == null || friend == null || friend == me) {
				return status("fail");
			}
			if (areFriends(me.get("id"), friend.get("id"))) {
				return status("already_friend");
			}
			Map<String, Object> f = friendship(me.get("id"), friend.get("id"));
			if (f == null) {
				f = row("owner", me.get("id"), "friend", friend.get("id"), "status", "0");
				friends.add(f);
			}
			f.put("name", in.get("name"));
			f.put("relation", in.get("relation"));
			return obj("result", ok(), "status", "ok", "friend", friendItem(f));
		}
		case "/friend/confirm": {
			Integer requester = toInt(in.get("friendid"));
			Map<String, Object> request = me == null ? null : friendship(requester, me.get("id"));
			if (request == null) {
				return status("fail");
			}
			request.put("status", "1");
			Map<String, Object> back = friendship(me.get("id"), requester);
			if (back == null) {
				back = row("owner", me.get("id"), "friend", requester, "name", find(users, "id", requester).get("name"),
						"relation", "", "status", "1");
				friends.add(back);
			}
			back.put("status", "1");
			return status("ok");
		}
		case "/friend/update": {
			Map<String, Object> f = me == null ? null : friendship(me.get("id"), toInt(in.get("friendid")));
			if (f == null) {
				return status("fail");
			}
			f.put("name", nz(in.get("name")));
			f.put("relation", nz(in.get("relation")));
			return status("ok");
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- medical records and consultations

	/** The user whose records or devices are asked for: the caller, or with userid= a friend of the caller. */
	private Integer owner(Request req) {
		if (req.user == null) {
			return null;
		}
		String userid = req.query.get("userid");
		if (userid == null) {
			return (Integer) req.user.get("id");
		}
		Integer friend = toInt(userid);
		return areFriends(req.user.get("id"), friend) ? friend : null;
	}

	private Object records(Request req) {
		Map<String, Object> me = req.user;
		boolean own = req.query.get("userid") == null;
		switch (req.path) {
		case "/illness/history/create": {
			Map<String, Object> j = req.json();
			if (me == null || empty(str(j.get("title")))) {
				return obj("result", me == null ? notLoggedIn() : error("400", "请填写病历标题"), "id", "");
			}
			String now = LocalDateTime.now().format(TIME);
			Map<String, Object> r = row("id", nextId++, "user_id", me.get("id"), "title", str(j.get("title")),
					"create_time", now, "blood", str(j.get("blood")), "analyzed", "", "suggest", "", "last_update", now,
					"hospital_id", null, "contact", str(j.get("contact")), "description", str(j.get("description")),
					"result", "", "status", "0", "patient", str(j.get("patient")), "birthday", str(j.get("birthday")),
					"gender", str(j.get("gender")), "illness", "");
			records.add(r);
			return obj("result", ok(), "id", String.valueOf(r.get("id")));
		}
		case "/illness/history/upload": {
			Map<String, Object> r = find(records, "id", toInt(req.query.get("id")));
			byte[] file = req.multipartFile();
			if (me == null || r == null || !r.get("user_id").equals(me.get("id")) || file == null) {
				return obj("result", error("400", "上传失败"), "image", null);
			}
			String id = String.valueOf(nextId++);
			files.put(id, file);
			int sequence = 1;
			for (Map<String, Object> image : images) {
				sequence += image.get("for_id").equals(String.valueOf(r.get("id"))) ? 1 : 0;
			}
			Map<String, Object> image = row("id", id, "type", "illness", "innertype", "image",
					"for_id", String.valueOf(r.get("id")), "sequence", String.valueOf(sequence),
					"url", "http://api.example:7777/files/" + id);
			images.add(image);
			return obj("result", ok(), "image", image);
		}
		case "/illness/history/list": {
			Integer owner = owner(req);
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> r : records) {
				if (r.get("user_id").equals(owner)) {
					list.add(own ? new LinkedHashMap<>(r) : pick(r, RECORD_KEYS));
				}
			}
			return obj("result", owner == null ? notLoggedIn() : ok(), "list", page(list, req.query));
		}
		case "/illness/history/detail": {
			Integer owner = owner(req);
			Map<String, Object> r = find(records, "id", toInt(req.query.get("id")));
			if (r == null || !r.get("user_id").equals(owner)) {
				return obj("result", error("404", "没有该病历"), "detail",
						obj("illnessHistory", obj(), "user", null, "hospital", null, "images", new ArrayList<>()));
			}
			List<Object> pictures = new ArrayList<>();
			for (Map<String, Object> image : images) {
				if (image.get("for_id").equals(String.valueOf(r.get("id")))) {
					pictures.add(image);
				}
			}
			return obj("result", ok(), "detail", obj("illnessHistory", own ? r : pick(r, RECORD_KEYS),
					"user", user13(find(users, "id", owner), false), "hospital", null, "images", pictures));
		}
		case "/hospital/search":
			return obj("result", ok(), "hospitals", page(new ArrayList<Object>(catalog.get("hospital")), req.query));
		case "/doctor/listByHospital": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> d : catalog.get("doctor")) {
				if (d.get("hospital_id").equals(req.query.get("hospitalid"))) {
					list.add(d);
				}
			}
			return obj("result", ok(), "list", page(list, req.query));
		}
		case "/doctor/detail": {
			Map<String, Object> doctor = find(catalog.get("doctor"), "id", req.query.get("id"));
			return obj("result", doctor == null ? error("404", "没有该医生") : ok(), "doctor", doctor == null ? obj() : doctor);
		}
		case "/purchase/create": {
			Map<String, Object> doctor = find(catalog.get("doctor"), "id", req.form.get("doctor_id"));
			List<Object> ids = new ArrayList<>();
			for (String id : nz(req.form.get("ih_ids")).split(",")) {
				Map<String, Object> r = find(records, "id", toInt(id));
				if (r != null && me != null && r.get("user_id").equals(me.get("id"))) {
					ids.add(r.get("id"));
				}
			}
			if (me == null || doctor == null || ids.isEmpty()) {
				return obj("result", me == null ? notLoggedIn() : error("400", "请选择病历和医生"), "purchase", null);
			}
			Map<String, Object> hospital = find(catalog.get("hospital"), "id", doctor.get("hospital_id"));
			Map<String, Object> p = row("id", nextId++, "ih_ids", ids, "user_id", me.get("id"), "doc_id", doctor.get("id"),
					"comment", nz(req.form.get("comment")), "purchasedate", LocalDateTime.now().format(TIME), "reply", "",
					"replydate", "", "docicourl", doctor.get("photo"), "docdepart", doctor.get("department"),
					"doctitle", doctor.get("title"), "docname", doctor.get("name"), "hospitalname", hospital.get("name"));
			purchases.add(p);
			return obj("result", ok(), "purchase", p);
		}
		case "/purchase/list": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> p : purchases) {
				if (me != null && p.get("user_id").equals(me.get("id"))) {
					list.add(p);
				}
			}
			return obj("result", me == null ? notLoggedIn() : ok(), "list", page(list, req.query));
		}
		case "/purchase/detail": {
			Map<String, Object> p = find(purchases, "id", toInt(req.query.get("id")));
			boolean mine = p != null && me != null && p.get("user_id").equals(me.get("id"));
			return obj("result", mine ? ok() : error("404", "没有该问诊"), "purchase", mine ? p : obj());
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- trainings

	private Map<String, Object> logItem(Map<String, Object> log) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : log.entrySet()) {
			if (!e.getKey().startsWith("_")) {
				out.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return out;
	}

	private Object trainings(Request req) {
		Map<String, Object> me = req.user;
		Object myId = me == null ? null : me.get("id");
		switch (req.path) {
		case "/train/list":
			return obj("result", ok(), "trainList", page(new ArrayList<Object>(catalog.get("train")), req.query));
		case "/train/detail": {
			Map<String, Object> train = find(catalog.get("train"), "id", req.query.get("id"));
			return obj("result", ok(), "train", train == null ? obj() : train);
		}
		case "/usertrain/create": {
			Map<String, Object> train = find(catalog.get("train"), "id", req.form.get("trainid"));
			if (me == null || train == null) {
				return obj("result", me == null ? notLoggedIn() : error("404", "没有该训练"), "log", obj());
			}
			for (Map<String, Object> log : trainLogs) {
				if (log.get("user_id").equals(myId) && log.get("train_id").equals(train.get("id")) && "0".equals(log.get("status"))) {
					return obj("result", ok(), "log", logItem(log));
				}
			}
			Map<String, Object> log = row("id", nextId++, "train_id", train.get("id"), "user_id", myId,
					"title", train.get("title"), "percent", 0, "status", "0", "train_date", LocalDate.now().toString(),
					"period_times", 0, "iconurl", train.get("iconurl"), "_last", "");
			trainLogs.add(log);
			return obj("result", ok(), "log", logItem(log));
		}
		case "/usertrain/finish": {
			Map<String, Object> log = find(trainLogs, "id", toInt(req.form.get("logid")));
			if (log == null || !log.get("user_id").equals(myId)) {
				return obj("result", error("404", "没有该训练记录"), "log", obj());
			}
			String today = LocalDate.now().toString();
			// one session a day counts; a second report of the same day changes nothing
			if (!today.equals(log.get("_last")) && "0".equals(log.get("status"))) {
				Map<String, Object> train = find(catalog.get("train"), "id", log.get("train_id"));
				int days = (Integer) log.get("period_times") + 1;
				int lastday = Integer.parseInt((String) train.get("lastday"));
				log.put("period_times", days);
				log.put("percent", Math.min(100, days * 100 / lastday));
				log.put("train_date", today);
				log.put("status", days >= lastday ? "1" : "0");
				log.put("_last", today);
				finishes.add(row("user_id", myId, "date", today, "calorie", Integer.parseInt((String) train.get("calorie"))));
			}
			return obj("result", ok(), "log", logItem(log));
		}
		case "/usertrain/listNow":
		case "/usertrain/list": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> log : trainLogs) {
				String status = req.query.get("status");
				if (log.get("user_id").equals(myId) && (status == null || status.equals(log.get("status")))) {
					list.add(logItem(log));
				}
			}
			return obj("result", me == null ? notLoggedIn() : ok(), "logList", page(list, req.query));
		}
		case "/usertrain/sum": {
			int trained = 0, calorie = 0, finished = 0;
			Set<Object> days = new HashSet<>();
			for (Map<String, Object> f : finishes) {
				if (f.get("user_id").equals(myId)) {
					trained++;
					calorie += (Integer) f.get("calorie");
					days.add(f.get("date"));
				}
			}
			for (Map<String, Object> log : trainLogs) {
				finished += log.get("user_id").equals(myId) && "1".equals(log.get("status")) ? 1 : 0;
			}
			return obj("result", ok(), "sum", obj("trained", String.valueOf(trained), "calorie", String.valueOf(calorie),
					"finishtimes", String.valueOf(finished), "days", String.valueOf(days.size())));
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- devices and measurements

	/** The user's measurement items of one type, made from the type's items in data.txt on first use. */
	private List<Map<String, Object>> items(Object userId, Map<String, Object> type) {
		List<Map<String, Object>> mine = new ArrayList<>();
		for (Map<String, Object> item : measureItems) {
			if (item.get("userid").equals(String.valueOf(userId)) && item.get("_type") == type) {
				mine.add(item);
			}
		}
		if (mine.isEmpty()) {
			for (String nameUnit : ((String) type.get("items")).split(",")) {
				String[] nu = nameUnit.split(":");
				Map<String, Object> item = row("id", String.valueOf(nextId++), "userid", String.valueOf(userId),
						"typename", type.get("name"), "name", nu[0], "unit", nu[1], "date", null, "value", null, "_type", type);
				measureItems.add(item);
				mine.add(item);
			}
		}
		return mine;
	}

	private Object devices(Request req) {
		Map<String, Object> me = req.user;
		switch (req.path) {
		case "/device/list":
			return obj("result", ok(), "deviceList", page(new ArrayList<Object>(catalog.get("device")), req.query));
		case "/userdevice/link": {
			Map<String, Object> device = find(catalog.get("device"), "id", req.form.get("deviceid"));
			if (me == null || device == null || empty(req.form.get("serial"))) {
				return status("fail");
			}
			if (find(bindings, "serial", req.form.get("serial")) != null) {
				return status("data_error");
			}
			bindings.add(row("userid", String.valueOf(me.get("id")), "deviceid", device.get("id"), "name", device.get("name"),
					"iconurl", device.get("iconurl"), "intro", device.get("intro"), "serial", req.form.get("serial")));
			return status("ok");
		}
		case "/userdevice/list": {
			Integer owner = owner(req);
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> b : bindings) {
				if (b.get("userid").equals(String.valueOf(owner))) {
					list.add(b);
				}
			}
			return obj("result", owner == null ? notLoggedIn() : ok(), "deviceList", page(list, req.query));
		}
		case "/userrecord/listtype": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> type : catalog.get("recordtype")) {
				list.add(pick(type, "id", "name"));
			}
			return obj("result", ok(), "list", list);
		}
		case "/userrecord/list": {
			Map<String, Object> type = find(catalog.get("recordtype"), "id", req.query.get("typeid"));
			List<Object> list = new ArrayList<>();
			if (me != null && type != null) {
				for (Map<String, Object> item : items(me.get("id"), type)) {
					list.add(pick(item, "id", "userid", "typename", "name", "unit", "date", "value"));
				}
			}
			return obj("result", me == null ? notLoggedIn() : ok(), "list", list);
		}
		case "/userrecord/create": {
			List<Map<String, Object>> logged = new ArrayList<>();
			for (Object o : (List<?>) Json.parse(req.body())) {
				Map<?, ?> value = (Map<?, ?>) o;
				Map<String, Object> item = find(measureItems, "id", str(value.get("recordid")));
				if (me == null || item == null || !item.get("userid").equals(String.valueOf(me.get("id")))
						|| empty(str(value.get("value")))) {
					return status("fail");
				}
				item.put("value", str(value.get("value")));
				item.put("date", str(value.get("date")));
				logged.add(row("id", String.valueOf(nextId++), "userid", item.get("userid"), "typename", item.get("typename"),
						"name", item.get("name"), "unit", item.get("unit"), "date", item.get("date"), "value", item.get("value")));
			}
			measureLogs.addAll(0, logged);
			return status("ok");
		}
		case "/userrecord/listlog": {
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> log : measureLogs) {
				if (me != null && log.get("userid").equals(String.valueOf(me.get("id")))) {
					list.add(log);
				}
			}
			return obj("result", me == null ? notLoggedIn() : ok(), "list", page(list, req.query));
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- lost and found

	private Object notices(Request req) {
		Map<String, Object> me = req.user;
		switch (req.path) {
		case "/useritem/list": {
			// the same path serves both tabs: api.service.example is the caller's own notices
			boolean own = req.host.startsWith("api.service.example");
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> n : notices) {
				if (!own || me != null && n.get("user_id").equals(String.valueOf(me.get("id")))) {
					list.add(n);
				}
			}
			return obj("result", ok(), "list", page(list, req.query));
		}
		case "/useritem/detail": {
			Map<String, Object> n = find(notices, "id", req.query.get("id"));
			return obj("result", n == null ? error("404", "没有该启事") : ok(), "item", n == null ? obj() : n);
		}
		case "/useritem/create": {
			Map<String, Object> j = req.json();
			Map<String, Object> type = find(catalog.get("helpertype"), "id", str(j.get("type_id")));
			if (me == null || type == null || empty(str(j.get("title")))) {
				return status("fail");
			}
			Map<String, Object> n = new LinkedHashMap<>();
			for (String key : NOTICE_KEYS) {
				n.put(key, str(j.get(key)));
			}
			n.putAll(row("id", String.valueOf(nextId++), "user_id", String.valueOf(me.get("id")), "type_id", type.get("id"),
					"username", me.get("name"), "icourl", nz(me.get("photo")), "typename", type.get("typename"),
					"typeicourl", type.get("typeicourl"), "publishdate", LocalDateTime.now().format(TIME)));
			notices.add(0, n);
			return status("ok");
		}
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		if (down) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		byte[] reply;
		int code = 200;
		String type = "application/json; charset=UTF-8";
		try {
			Request req = new Request(exchange);
			Object out;
			synchronized (this) {
				String session = req.cookie("SESSION");
				Integer userId = session == null ? null : sessions.get(session);
				req.user = userId == null ? null : find(users, "id", userId);
				out = route(req);
			}
			if (req.setCookie != null) {
				exchange.getResponseHeaders().add("Set-Cookie", req.setCookie);
			}
			if (out instanceof byte[]) {
				reply = (byte[]) out;
				type = "application/octet-stream";
			} else if (out instanceof String) {
				reply = ((String) out).getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=UTF-8";
			} else if (out == null) {
				reply = new byte[0];
				code = 404;
			} else {
				reply = Json.write(out).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new byte[0];
			code = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		if (reply.length > 0) {
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	private Object route(Request req) {
		String p = req.path;
		if (p.startsWith("/files/")) {
			return files.get(p.substring("/files/".length()));
		}
		if (p.equals("/version/file")) {
			return ((String) catalog.get("version").get(0).get("content")).getBytes(StandardCharsets.UTF_8);
		}
		if (p.startsWith("/friend/")) {
			return friends(req);
		}
		if (p.startsWith("/illness/") || p.startsWith("/hospital/") || p.startsWith("/doctor/") || p.startsWith("/purchase/")) {
			return records(req);
		}
		if (p.startsWith("/train/") || p.startsWith("/usertrain/")) {
			return trainings(req);
		}
		if (p.startsWith("/device/") || p.startsWith("/userdevice/") || p.startsWith("/userrecord/")) {
			return devices(req);
		}
		if (p.startsWith("/useritem/")) {
			return notices(req);
		}
		return account(req);
	}

	/** One request: its path, host, query, form fields, body and the caller found by the session cookie. */
	static class Request {
		final String path;
		final String host;
		final Map<String, String> query;
		final Map<String, String> form;
		final byte[] bytes;
		final String contentType;
		final String cookies;
		Map<String, Object> user;
		String setCookie;

		Request(HttpExchange exchange) throws IOException {
			path = exchange.getRequestURI().getPath();
			host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
			query = decode(exchange.getRequestURI().getRawQuery());
			contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
			cookies = exchange.getRequestHeaders().getFirst("Cookie");
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			bytes = out.toByteArray();
			form = contentType.startsWith("application/x-www-form-urlencoded") ? decode(body()) : new HashMap<>();
		}

		String body() {
			return new String(bytes, StandardCharsets.UTF_8);
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> json() {
			return (Map<String, Object>) Json.parse(body());
		}

		String cookie(String name) {
			if (cookies != null) {
				for (String c : cookies.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(name)) {
						return kv[1];
					}
				}
			}
			return null;
		}

		/** The first file of a multipart/form-data body. */
		byte[] multipartFile() {
			int b = contentType.indexOf("boundary=");
			if (b < 0) {
				return null;
			}
			byte[] boundary = ("\r\n--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
			String text = new String(bytes, StandardCharsets.ISO_8859_1);
			int start = text.indexOf("\r\n\r\n");
			int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start);
			return start < 0 || end < 0 ? null : Arrays.copyOfRange(bytes, start + 4, end);
		}

		static Map<String, String> decode(String s) {
			Map<String, String> out = new HashMap<>();
			if (s != null && !s.isEmpty()) {
				for (String pair : s.split("&")) {
					String[] kv = pair.split("=", 2);
					out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
			}
			return out;
		}
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> ok() {
		return error("200", "");
	}

	static Map<String, Object> notLoggedIn() {
		return error("401", "未登录");
	}

	static Map<String, Object> error(String resCode, String errMsg) {
		return obj("resCode", resCode, "errMsg", errMsg);
	}

	static Map<String, Object> status(String status) {
		return obj("result", ok(), "status", status);
	}

	/** An insertion-ordered object from key, value pairs. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			out.put((String) kv[i], kv[i + 1]);
		}
		return out;
	}

	static Map<String, Object> row(Object... kv) {
		return obj(kv);
	}

	static Map<String, Object> pick(Map<String, Object> from, String... keys) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (String key : keys) {
			out.put(key, from.get(key));
		}
		return out;
	}

	public static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
		for (Map<String, Object> r : rows) {
			if (value != null && value.equals(r.get(key))) {
				return r;
			}
		}
		return null;
	}

	static List<Object> page(List<Object> all, Map<String, String> query) {
		int start = Math.max(0, query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0);
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 10;
		return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
	}

	static Integer toInt(String s) {
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	static String str(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	static Object nz(Object o) {
		return o == null ? "" : o;
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	/** A small JSON reader and writer; objects keep their key order. */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object value = j.value();
			j.space();
			if (j.i != s.length()) {
				throw new IllegalArgumentException("trailing text");
			}
			return value;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private Object value() {
			space();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> map = new LinkedHashMap<>();
				i++;
				space();
				if (s.charAt(i) == '}') {
					i++;
					return map;
				}
				do {
					space();
					String key = (String) value();
					space();
					expect(':');
					map.put(key, value());
					space();
				} while (s.charAt(i++) == ',');
				check(s.charAt(i - 1) == '}');
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				i++;
				space();
				if (s.charAt(i) == ']') {
					i++;
					return list;
				}
				do {
					list.add(value());
					space();
				} while (s.charAt(i++) == ',');
				check(s.charAt(i - 1) == ']');
				return list;
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							ch = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
						}
					}
					out.append(ch);
				}
				i++;
				return out.toString();
			}
			for (String word : new String[] {"true", "false", "null"}) {
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			check(i > start);
			return s.substring(start, i);
		}

		private void expect(char c) {
			check(s.charAt(i++) == c);
		}

		private void check(boolean ok) {
			if (!ok) {
				throw new IllegalArgumentException("bad JSON at " + i);
			}
		}

		static String write(Object o) {
			StringBuilder out = new StringBuilder();
			write(o, out);
			return out.toString();
		}

		private static void write(Object o, StringBuilder out) {
			if (o == null || o instanceof Number || o instanceof Boolean) {
				out.append(o);
			} else if (o instanceof Map) {
				out.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
					if (String.valueOf(e.getKey()).startsWith("_")) {
						continue;
					}
					out.append(sep);
					write(e.getKey(), out);
					out.append(':');
					write(e.getValue(), out);
					sep = ",";
				}
				out.append('}');
			} else if (o instanceof List) {
				out.append('[');
				String sep = "";
				for (Object item : (List<?>) o) {
					out.append(sep);
					write(item, out);
					sep = ",";
				}
				out.append(']');
			} else {
				out.append('"');
				for (char c : o.toString().toCharArray()) {
					if (c == '"' || c == '\\') {
						out.append('\\').append(c);
					} else if (c < 0x20) {
						out.append(String.format("\\u%04x", (int) c));
					} else {
						out.append(c);
					}
				}
				out.append('"');
			}
		}
	}
}
