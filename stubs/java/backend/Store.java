// Stands in for the travel backend's database: one in-memory store, seeded from stubs/data, used by the HTTP backend and by the vsapi replacement.
package backend;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
	/** The server as the app names it (res/values/server.xml); stubs/data/hosts resolves it to the backend. */
	public static final String HOST = "m.sampletrip.example:" + Backend.PORT;
	public static final String BASE = "http://" + HOST;
	/** Coordinates travel as integers: degrees times this. */
	public static final double SCALE = 3600000.0;

	public static class Member {
		public long id;
		public String phone, password, name, email, portrait, cash;
		public int gender;
		public final List<Social> socials = new ArrayList<Social>();
	}

	public static class Social {
		public int type;
		public String uid, name;
	}

	public static class Zone {
		public int id, city, price, listPrice, stars, content;
		public String name, abName, level, address, businessTime, intro;
		public double lat, lng;
		public boolean pending;
		public final Set<Integer> columns = new HashSet<Integer>();
		public final List<String> sites = new ArrayList<String>();
		/** Captions of the zone's own pictures, served as generated images. */
		public final List<String> photos = new ArrayList<String>();
		public JSONArray tickets = new JSONArray();
	}

	static class StoredFile {
		int content;
		String name;
		byte[] data;
	}

	private static Store store;

	private final Random random = new Random();
	private JSONObject provinces;
	private final Map<Integer, Zone> zones = new TreeMap<Integer, Zone>();
	private final Map<Long, Member> members = new TreeMap<Long, Member>();
	private JSONArray orders;
	private JSONArray messages;
	private final Map<String, Long> sessions = new HashMap<String, Long>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final List<StoredFile> files = new ArrayList<StoredFile>();
	private final List<String[]> comments = new ArrayList<String[]>();

	/** The store, seeded on first use from the directory in system property backend.data (default stubs/data). */
	public static synchronized Store get() {
		if (store == null) {
			try {
				store = new Store(new File(System.getProperty("backend.data", "stubs/data")));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read the backend data", e);
			}
		}
		return store;
	}

	/** Drops every change; the next get() seeds a fresh store. */
	public static synchronized void reset() {
		store = null;
	}

	private Store(File dir) throws Exception {
		provinces = new JSONObject(read(dir, "provinces.json"));
		JSONArray jZones = new JSONArray(read(dir, "zones.json"));
		for (int i = 0; i < jZones.length(); i++) {
			JSONObject j = jZones.getJSONObject(i);
			Zone z = new Zone();
			z.id = j.getInt("id");
			z.name = j.getString("name");
			z.abName = j.getString("ab_name");
			z.city = j.getInt("city");
			z.lat = j.getDouble("lat");
			z.lng = j.getDouble("lng");
			z.price = j.getInt("price");
			z.listPrice = j.getInt("list_price");
			z.level = j.getString("level");
			z.stars = j.getInt("stars");
			z.content = j.getInt("content");
			z.address = j.getString("address");
			z.businessTime = j.getString("business_time");
			z.tickets = j.getJSONArray("tickets");
			z.columns.add(z.city);
			JSONArray a = j.getJSONArray("columns");
			for (int k = 0; k < a.length(); k++) {
				z.columns.add(a.getInt(k));
			}
			a = j.getJSONArray("sites");
			for (int k = 0; k < a.length(); k++) {
				z.sites.add(a.getString(k));
			}
			a = j.getJSONArray("photos");
			for (int k = 0; k < a.length(); k++) {
				z.photos.add(a.getString(k));
			}
			zones.put(z.id, z);
		}
		JSONArray jMembers = new JSONArray(read(dir, "members.json"));
		for (int i = 0; i < jMembers.length(); i++) {
			JSONObject j = jMembers.getJSONObject(i);
			Member m = addMember(j.getString("phone"), j.getString("password"), j.getString("name"));
			m.email = j.getString("email");
			m.gender = j.getInt("gender");
			m.cash = j.getString("cash");
			m.portrait = BASE + "/images/portrait/" + m.id + ".png";
			JSONArray a = j.getJSONArray("socials");
			for (int k = 0; k < a.length(); k++) {
				JSONObject s = a.getJSONObject(k);
				bindSocial(m, s.getInt("type"), s.getString("uid"), s.getString("name"));
			}
		}
		orders = new JSONArray(read(dir, "orders.json"));
		messages = new JSONArray(read(dir, "messages.json"));
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- sessions and members

	public synchronized String newSession() {
		String s = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(s, 0L);
		return s;
	}

	public synchronized boolean hasSession(String session) {
		return session != null && sessions.containsKey(session);
	}

	/** The member signed in on this session, or null. */
	public synchronized Member member(String session) {
		Long id = session == null ? null : sessions.get(session);
		return id == null ? null : members.get(id);
	}

	public synchronized void signIn(String session, Member m) {
		sessions.put(session, m.id);
	}

	public synchronized void signOut(String session) {
		if (hasSession(session)) {
			sessions.put(session, 0L);
		}
	}

	/** A new member; password is the plain text (kept as its MD5, as the app sends it). For tests too. */
	public synchronized Member addMember(String phone, String password, String name) {
		Member m = new Member();
		m.id = members.isEmpty() ? 1 : Collections.max(members.keySet()) + 1;
		m.phone = phone;
		m.password = md5(password);
		m.name = name;
		m.email = "";
		m.portrait = "";
		m.cash = "0.00";
		members.put(m.id, m);
		return m;
	}

	public synchronized Member memberByPhone(String phone) {
		for (Member m : members.values()) {
			if (phone != null && phone.equals(m.phone)) return m;
		}
		return null;
	}

	public synchronized Member memberByEmail(String email) {
		for (Member m : members.values()) {
			if (email != null && email.length() > 0 && email.equalsIgnoreCase(m.email)) return m;
		}
		return null;
	}

	/** The member known by phone number, mail address or name whose password MD5 is md5Pass, or null. */
	public synchronized Member login(String login, String md5Pass) {
		for (Member m : members.values()) {
			if (login != null && (login.equals(m.phone) || login.equalsIgnoreCase(m.email) || login.equals(m.name))
					&& m.password.equalsIgnoreCase(md5Pass)) {
				return m;
			}
		}
		return null;
	}

	public synchronized Member memberBySocial(int type, String uid) {
		for (Member m : members.values()) {
			for (Social s : m.socials) {
				if (s.type == type && s.uid.equals(uid)) return m;
			}
		}
		return null;
	}

	public synchronized void bindSocial(Member m, int type, String uid, String name) {
		releaseSocial(m, type);
		Social s = new Social();
		s.type = type;
		s.uid = uid;
		s.name = name;
		m.socials.add(s);
	}

	public synchronized boolean releaseSocial(Member m, int type) {
		for (Social s : m.socials) {
			if (s.type == type) return m.socials.remove(s);
		}
		return false;
	}

	// ---- verification codes

	/** Makes a six-digit code for this phone number or address and purpose, and sends text (%s is the code). */
	public synchronized String sendCode(String to, String purpose, String text) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		codes.put(to + "|" + purpose, code);
		Sms.send(to, code, String.format(text, code));
		return code;
	}

	/** True once for the code last sent to this address for this purpose. */
	public synchronized boolean checkCode(String to, String purpose, String code) {
		String key = to + "|" + purpose;
		if (code != null && code.equals(codes.get(key))) {
			codes.remove(key);
			return true;
		}
		return false;
	}

	// ---- zones

	public synchronized Zone zone(int id) {
		return zones.get(id);
	}

	/**
	 * Published zones in every column of columns (null: any), with id ref when ref is above 0, whose
	 * name or short name holds keyword. Coordinates are degrees times SCALE: with only x1/y1 set the
	 * zones within meters of that point, with x2/y2 set too the zones in that box. sort 2 puts the
	 * best rated first; otherwise nearest first around a point, else by id.
	 */
	public synchronized List<Zone> zones(int[] columns, int ref, String keyword, long x1, long y1, long x2, long y2,
			long meters, int sort) {
		final double lng = x1 / SCALE, lat = y1 / SCALE;
		final boolean around = (x1 != 0 || y1 != 0) && x2 == 0 && y2 == 0;
		List<Zone> list = new ArrayList<Zone>();
		for (Zone z : zones.values()) {
			boolean in = !z.pending && (ref <= 0 || z.id == ref);
			for (int k = 0; in && columns != null && k < columns.length; k++) {
				in = z.columns.contains(columns[k]);
			}
			if (in && keyword != null && keyword.length() > 0) {
				in = z.name.contains(keyword) || z.abName.contains(keyword);
			}
			if (in && around) {
				in = distance(lat, lng, z.lat, z.lng) <= meters;
			}
			if (in && (x2 != 0 || y2 != 0)) {
				long zx = (long) (z.lng * SCALE), zy = (long) (z.lat * SCALE);
				in = zx >= Math.min(x1, x2) && zx <= Math.max(x1, x2) && zy >= Math.min(y1, y2) && zy <= Math.max(y1, y2);
			}
			if (in) list.add(z);
		}
		if (sort == 2) {
			Collections.sort(list, new Comparator<Zone>() {
				public int compare(Zone a, Zone b) {
					int c = b.level.compareTo(a.level);
					return c != 0 ? c : b.stars - a.stars;
				}
			});
		} else if (around) {
			Collections.sort(list, new Comparator<Zone>() {
				public int compare(Zone a, Zone b) {
					return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
				}
			});
		}
		return list;
	}

	/** Great-circle distance in metres. */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** A zone sent in by a member; it waits for review, so queries leave it out. Returns its id. */
	public synchronized int contribute(String name, String address, double lat, double lng, int price, String intro) {
		Zone z = new Zone();
		z.id = zones.isEmpty() ? 1 : Collections.max(zones.keySet()) + 1;
		int content = 0;
		for (Zone o : zones.values()) {
			content = Math.max(content, o.content);
		}
		z.content = content + 1;
		z.name = name;
		z.abName = "";
		z.address = address;
		z.lat = lat;
		z.lng = lng;
		z.price = price;
		z.listPrice = price;
		z.level = "";
		z.businessTime = "";
		z.intro = intro;
		z.pending = true;
		zones.put(z.id, z);
		return z.id;
	}

	/** Provinces with their cities as the city list sends them: coordinates scaled, zone counts computed. */
	public synchronized JSONObject provinces() throws JSONException {
		JSONObject out = new JSONObject(provinces.toString());
		JSONArray ps = out.getJSONArray("provinces");
		for (int i = 0; i < ps.length(); i++) {
			JSONArray cs = ps.getJSONObject(i).getJSONArray("citys");
			for (int k = 0; k < cs.length(); k++) {
				JSONObject c = cs.getJSONObject(k);
				int discount = 0, free = 0;
				for (Zone z : zones.values()) {
					if (z.pending || z.city != c.getInt("id")) continue;
					if (z.price == 0) free++;
					else if (z.price < z.listPrice) discount++;
				}
				c.put("discount", discount);
				c.put("free", free);
				c.put("lat", (int) Math.round(c.getDouble("lat") * SCALE));
				c.put("lng", (int) Math.round(c.getDouble("lng") * SCALE));
			}
		}
		return out;
	}

	// ---- files

	/** Keeps an uploaded file under a content id (0: a portrait); returns its id. */
	public synchronized int putFile(int content, String name, byte[] data) {
		StoredFile f = new StoredFile();
		f.content = content;
		f.name = name;
		f.data = data;
		files.add(f);
		return files.size();
	}

	public synchronized byte[] file(int id) {
		return id > 0 && id <= files.size() ? files.get(id - 1).data : null;
	}

	/** The last file kept under this name, or null. */
	public synchronized byte[] file(String name) {
		for (int i = files.size() - 1; i >= 0; i--) {
			if (files.get(i).name.equals(name)) return files.get(i).data;
		}
		return null;
	}

	/** The URLs of a zone's pictures: its own, then those uploaded under its content id. */
	public synchronized List<String> pictures(Zone z) {
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < z.photos.size(); i++) {
			urls.add(BASE + "/images/zone/" + z.id + "/" + (i + 1) + ".png");
		}
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).content == z.content) urls.add(BASE + "/files/" + (i + 1));
		}
		return urls;
	}

	// ---- comments

	public synchronized void comment(int zone, Member m, String text) {
		comments.add(new String[] { String.valueOf(zone), m.name, text });
	}

	/** The zone's comments, newest first, as member name and text. */
	public synchronized List<String[]> comments(int zone) {
		List<String[]> out = new ArrayList<String[]>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			if (comments.get(i)[0].equals(String.valueOf(zone))) out.add(new String[] { comments.get(i)[1], comments.get(i)[2] });
		}
		return out;
	}

	// ---- orders and messages

	static String statusName(int status) {
		switch (status) {
		case 1: return "待支付";
		case 94: return "待游玩";
		case 7: return "已验证";
		case 8: return "已退款";
		default: return "处理中";
		}
	}

	/** The orders placed with this phone number, newest first; status 0 means all. */
	public synchronized JSONArray orders(String phone, int status) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = new JSONObject(orders.getJSONObject(i).toString());
			if (!o.getString("phone").equals(phone) || (status != 0 && o.getInt("status") != status)) continue;
			Zone z = zones.get(o.getInt("zone_id"));
			int unit = z.price;
			for (int k = 0; k < z.tickets.length(); k++) {
				if (z.tickets.getJSONObject(k).getString("name").equals(o.getString("ticket_type"))) {
					unit = z.tickets.getJSONObject(k).getInt("price");
				}
			}
			o.put("price", unit * o.getInt("count"));
			o.put("zone_name", z.name);
			o.put("product_name", z.name + o.getString("ticket_type"));
			o.put("tickets_address", z.address);
			o.put("address", z.address + " 游客中心取票处");
			o.put("business_time", z.businessTime);
			o.put("status_name", statusName(o.getInt("status")));
			out.put(o);
		}
		return out;
	}

	/** Messages to this phone number and to everyone, newest (last in the data) first, as title and content. */
	public synchronized JSONArray messages(String phone) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = messages.length() - 1; i >= 0; i--) {
			JSONObject m = messages.getJSONObject(i);
			if (m.getString("phone").length() == 0 || m.getString("phone").equals(phone)) {
				JSONObject o = new JSONObject();
				o.put("title", m.getString("title"));
				o.put("content", m.getString("content"));
				out.put(o);
			}
		}
		return out;
	}
}
