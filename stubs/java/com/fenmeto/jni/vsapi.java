// Stands in for the native travel SDK (a JNI library that cannot be had): its static calls, working on the backend stand-in's store in this JVM.
package com.fenmeto.jni;

import backend.Backend;
import backend.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class vsapi {
	public static String msServer = Store.HOST;
	public static String sSession = null;
	public static String sName = null;
	public static String sPortrait = null;
	public static String sPhone = null;
	public static String sEmail = null;
	public static String sError = null;
	public static int iGender = 0;
	public static long uUserID = 0;

	private static List<Store.Social> twitters = new ArrayList<Store.Social>();
	private static List<Store.Zone> zones = new ArrayList<Store.Zone>();
	private static List<String> sites = new ArrayList<String>();
	private static List<String> files = new ArrayList<String>();
	private static final Map<String, String> settings = new HashMap<String, String>();

	private static int fail(int code, String error) {
		sError = error;
		return code;
	}

	/** Copies the signed-in member into the state fields; null clears them. */
	private static void load(Store.Member m) {
		uUserID = m == null ? 0 : m.id;
		sName = m == null ? null : m.name;
		sPortrait = m == null ? null : m.portrait;
		sPhone = m == null ? null : m.phone;
		sEmail = m == null ? null : m.email;
		iGender = m == null ? 0 : m.gender;
	}

	/** Opens a session with the server, or keeps the current one while the server knows it. */
	public static synchronized int start() {
		Store store = Store.get();
		if (!store.hasSession(sSession)) {
			sSession = store.newSession();
		}
		load(store.member(sSession));
		return 0;
	}

	/** Closes the open result lists; the session stays for the next start. */
	public static synchronized int stop() {
		twitters = new ArrayList<Store.Social>();
		zones = new ArrayList<Store.Zone>();
		sites = new ArrayList<String>();
		files = new ArrayList<String>();
		return 0;
	}

	/** Signs in by phone, login, mail address or name with the password's MD5. 0 on success. */
	public static synchronized int signIn(String asPartner, long aiNumber, String asLogin, String asName,
			String asEmail, String asPhone, String asPass, int aiPrivileges) {
		sError = null;
		String login = asPhone != null ? asPhone : asLogin != null ? asLogin : asEmail != null ? asEmail : asName;
		Store.Member m = Store.get().login(login, asPass);
		if (m == null) {
			return fail(501, "用户名或密码错误");
		}
		Store.get().signIn(sSession, m);
		load(m);
		return 0;
	}

	/**
	 * aiCode 1 sends a code to asEmail, 2 sends a code to asPhone. A larger aiCode is a code the user
	 * got: for a phone it becomes that member's password (the caller signs in with its MD5 and then
	 * sets a new one), for a mail address it confirms the address for the signed-in member. Without a
	 * code (-1) it registers asName with the password MD5 asPass and signs in.
	 */
	public static synchronized int signUp(String asName, String asPass, int aiGender, String asPhone,
			String asEmail, int aiCode) {
		sError = null;
		Store store = Store.get();
		String to = asPhone != null ? asPhone : asEmail;
		String purpose = asPhone != null ? "phone" : "email";
		if (aiCode == 1 || aiCode == 2) {
			if (to == null) {
				return fail(-1, "请填写手机号码或邮箱");
			}
			store.sendCode(to, purpose, "您的验证码是%s");
			return 0;
		}
		if (aiCode > 2) {
			if (!store.checkCode(to, purpose, String.valueOf(aiCode))) {
				return fail(1, "验证码不正确");
			}
			Store.Member m = asPhone != null ? store.memberByPhone(asPhone) : store.member(sSession);
			if (m != null && asPhone != null) {
				m.password = Store.md5(String.valueOf(aiCode));
			} else if (m != null) {
				m.email = asEmail;
				sEmail = asEmail;
			}
			return 0;
		}
		if (asName == null || asPass == null) {
			return fail(-1, "请填写用户名和密码");
		}
		if (asPhone != null && store.memberByPhone(asPhone) != null) {
			return fail(505, "手机号码已注册");
		}
		Store.Member m = store.addMember(asPhone, "", asName);
		m.password = asPass;
		m.gender = aiGender;
		m.email = asEmail == null ? "" : asEmail;
		store.signIn(sSession, m);
		load(m);
		return 0;
	}

	/**
	 * Changes what is given (null or -1: unchanged) for the signed-in member and reloads the state
	 * fields. A new password needs asOld to be the current one (500 otherwise). Returns how many of
	 * the member's social accounts, at most aiTwitters, twittersRead can read; -1 when signed out.
	 */
	public static synchronized int profile(int aiNumber, String asLogin, String asName, int aiGender,
			String asEmail, String asPhone, String asOld, String asPassword, int aiTwitters) {
		sError = null;
		Store.Member m = Store.get().member(sSession);
		load(m);
		twitters = new ArrayList<Store.Social>();
		if (m == null) {
			return fail(-1, "未登录");
		}
		if (asPassword != null) {
			if (asOld == null || !asOld.equalsIgnoreCase(m.password)) {
				return fail(500, "原密码错误");
			}
			m.password = asPassword;
		}
		if (asName != null) m.name = asName;
		if (aiGender >= 0) m.gender = aiGender;
		if (asEmail != null) m.email = asEmail;
		if (asPhone != null) m.phone = asPhone;
		load(m);
		twitters = new ArrayList<Store.Social>(m.socials);
		return Math.min(twitters.size(), aiTwitters);
	}

	public static synchronized int twittersRead(int aiIndex, vsapiTwitter aTwitter) {
		if (aiIndex < 0 || aiIndex >= twitters.size()) {
			return -1;
		}
		aTwitter.iTwitterID = twitters.get(aiIndex).type;
		aTwitter.sName = twitters.get(aiIndex).name;
		return 0;
	}

	public static synchronized void twittersClose() {
		twitters = new ArrayList<Store.Social>();
	}

	/** Unbinds the signed-in member's social account of this type. 0 on success. */
	public static synchronized int twittersRelease(int aiTwitterID) {
		Store.Member m = Store.get().member(sSession);
		if (m == null || !Store.get().releaseSocial(m, aiTwitterID)) {
			return fail(-1, "没有绑定该账号");
		}
		return 0;
	}

	public static synchronized int signOut() {
		Store.get().signOut(sSession);
		load(null);
		return 0;
	}

	public static synchronized int UserSignOut() {
		return signOut();
	}

	/** Uploads a file: with content 0 the signed-in member's portrait, else a picture of that content. 1 on success, -1 on failure. */
	public static synchronized int uploadFile(int aiColumnID, int aiContentID, String asName, String asFile,
			int aiTypeID, int aiReturnFileID) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(asFile).toPath());
		} catch (Exception e) {
			return fail(-1, "文件读取失败");
		}
		if (aiContentID != 0) {
			Store.get().putFile(aiContentID, asName, data);
			return 1;
		}
		Store.Member m = Store.get().member(sSession);
		if (m == null) {
			return fail(-1, "未登录");
		}
		m.portrait = Store.BASE + "/files/" + Store.get().putFile(0, asName, data);
		sPortrait = m.portrait;
		return 1;
	}

	/**
	 * Opens a page of zones (see Store.zones for columns, refColumn as a zone id, keyword, the
	 * coordinates in degrees times 3600000, meters and sort). aiSql and the two flags narrow nothing
	 * here. Returns the number of rows zonesRead can read.
	 */
	public static synchronized int zonesOpen(int[] aiColumns, int aiRefColumn, String asKeyword, long aiXStart,
			long aiYStart, long aiXEnd, long aiYEnd, long aiMeters, int aiSql, int aiFlag1, int aiFlag2,
			int aiPageIndex, int aiPageSize, int aiSort) {
		zones = page(Store.get().zones(aiColumns, aiRefColumn, asKeyword, aiXStart, aiYStart, aiXEnd, aiYEnd,
				aiMeters, aiSort), aiPageIndex, aiPageSize);
		return zones.size();
	}

	public static synchronized int zonesRead(int aiIndex, vsapiZone aZone) {
		if (aiIndex < 0 || aiIndex >= zones.size()) {
			return -1;
		}
		Store.Zone z = zones.get(aiIndex);
		aZone.id = z.id;
		aZone.sName = z.name;
		aZone.sAbName = z.abName;
		aZone.latitude = (int) Math.round(z.lat * Store.SCALE);
		aZone.longitude = (int) Math.round(z.lng * Store.SCALE);
		aZone.iPrice = z.price;
		aZone.iListPrice = z.listPrice;
		aZone.uContentID = z.content;
		return 0;
	}

	public static synchronized void zonesClose() {
		zones = new ArrayList<Store.Zone>();
	}

	private static <T> List<T> page(List<T> all, int aiPageIndex, int aiPageSize) {
		int from = Math.min(all.size(), Math.max(0, aiPageIndex * aiPageSize));
		int to = aiPageSize > 0 ? Math.min(all.size(), from + aiPageSize) : all.size();
		return new ArrayList<T>(all.subList(from, to));
	}

	/**
	 * Fills aZone.uContentID for the zone aZone.id and opens a page of its pictures (the zone's own,
	 * then uploads). Returns the rows zoneFilesRead can read; -1 for an unknown zone.
	 */
	public static synchronized int zoneFilesOpen(vsapiZone aZone, int aiColumnID, int aiTypeID, int aiPageIndex,
			int aiPageSize) {
		Store.Zone z = Store.get().zone(aZone.id);
		files = new ArrayList<String>();
		if (z == null) {
			return fail(-1, "没有该景区");
		}
		aZone.uContentID = z.content;
		files = page(Store.get().pictures(z), aiPageIndex, aiPageSize);
		return files.size();
	}

	/** Gives the picture's http URL. 0, or -1 outside the page. */
	public static synchronized int zoneFilesRead(int aiIndex, vsapiFile aFile) {
		if (aiIndex < 0 || aiIndex >= files.size()) {
			return -1;
		}
		aFile.sUrl = files.get(aiIndex);
		return 0;
	}

	public static synchronized void zoneFilesClose() {
		files = new ArrayList<String>();
	}

	/** Opens a page of the zone's sights (those holding asKeyword when given); returns the rows sitesRead can read. */
	public static synchronized int sitesOpen(int aiZone, int aiColumn, int aiFlag1, int aiFlag2, String asKeyword,
			long aiXStart, long aiYStart, long aiXEnd, long aiYEnd, long aiMeters, int aiPageIndex, int aiPageSize,
			int aiSort) {
		Store.Zone z = Store.get().zone(aiZone);
		sites = new ArrayList<String>();
		if (z == null) {
			return fail(-1, "没有该景区");
		}
		List<String> all = new ArrayList<String>();
		for (String site : z.sites) {
			if (asKeyword == null || site.contains(asKeyword)) all.add(site);
		}
		sites = page(all, aiPageIndex, aiPageSize);
		return sites.size();
	}

	/** Gives the sight's name. 0, or -1 outside the page. */
	public static synchronized int sitesRead(int aiIndex, vsapiZone aSite) {
		if (aiIndex < 0 || aiIndex >= sites.size()) {
			return -1;
		}
		aSite.sName = sites.get(aiIndex);
		return 0;
	}

	public static synchronized void sitesClose() {
		sites = new ArrayList<String>();
	}

	/** Keeps the signed-in member's comment on a zone. 0, or -1 with sError. */
	public static synchronized int comment(int aiZone, String asText) {
		Store.Member m = Store.get().member(sSession);
		if (m == null) {
			return fail(-1, "请先登录");
		}
		if (Store.get().zone(aiZone) == null) {
			return fail(-1, "没有该景区");
		}
		if (asText == null || asText.trim().length() == 0) {
			return fail(-1, "请填写评论内容");
		}
		Store.get().comment(aiZone, m, asText);
		return 0;
	}

	/** Sends in a new zone (coordinates in degrees times 3600000); returns its id, or 0 without a name. */
	public static synchronized int contribute(int aiColumnID, int aiParentID, String asPartner, String asLogin,
			String asName, String asAddress, long aiX, long aiY, long aiZ, int aiPrice, String asIntroduction) {
		if (asName == null || asName.length() == 0) {
			return fail(0, "请填写景区名称");
		}
		return Store.get().contribute(asName, asAddress, aiY / Store.SCALE, aiX / Store.SCALE, aiPrice, asIntroduction);
	}

	/** Reads the file kept under asKey, else the zone page kept for offline use under a zone id, into aData.mData; returns its length, or -1. */
	public static synchronized int getFile(String asKey, vsapiData aData) {
		byte[] data = asKey == null ? null : Store.get().file(asKey);
		if (data == null && asKey != null) {
			data = Backend.zonePage(asKey);
		}
		if (data == null) {
			return fail(-1, "没有该文件");
		}
		aData.mData = data;
		return data.length;
	}

	public static synchronized String getString(String asSection, String asKey, String asDefault) {
		String value = settings.get(asSection + "/" + asKey);
		return value == null ? asDefault : value;
	}

	/** The writer of getString's settings (the picture chooser keeps the camera's "URI" here). */
	public static synchronized void setString(String asSection, String asKey, String asValue) {
		settings.put(asSection + "/" + asKey, asValue);
	}
}
