package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the app's account and community server (Constants.SERVER; see StandInServer), which
 * can't be had. Each action is a form post (multipart when a file comes with it) to /ACTION and is
 * answered with {"RetState", "Msg", "Data"}: Login, Register, ForgotPassword, EditProfile,
 * EditPhoto, lenscode_activate (lens activation is the lens's purchase check and stays in force:
 * it always refuses, so no account holds a lens), AppNewVersion, CreatePanoID, UploadPano,
 * EditPanoInfo, PanoList. What changes an account or its panoramas needs the account's
 * UserKey (else RetState 3). Accounts, panoramas and stored files live in memory while it runs;
 * stored files are served at /files/NAME on the host the request came to. The newest release is
 * the app's own until one is published with a post of Version, ApkURL and UpdateInfo to
 * /standin/release.
 */
class AccountServer {

	static class Account {
		int id;
		String email, nickName, password, photo, userKey;
	}

	static class Pano {
		int id, accountId;
		String localId, name = "", detail = "", url, gisX = "", gisY = "", shootTime;
		boolean isPublic;
	}

	private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final Map<String, Account> byEmail = new HashMap<String, Account>();
	private static final Map<Integer, Account> byId = new HashMap<Integer, Account>();
	private static final Map<Integer, Pano> panos = new LinkedHashMap<Integer, Pano>();
	private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static String[] release = { "1.2.0", "", "" };
	private static int lastId = 100;

	static void register(HttpServer server) throws IOException {
		// the photo of an account that has set none: a plain grey square
		BufferedImage photo = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = photo.getGraphics();
		g.setColor(java.awt.Color.GRAY);
		g.fillRect(0, 0, 96, 96);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(photo, "png", png);
		files.put("photo.png", png.toByteArray());
		server.createContext("/", AccountServer::action);
		server.createContext("/files/", AccountServer::file);
	}

	private static void action(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		byte[] file = StandInServer.readForm(ex, form);
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		String reply;
		synchronized (AccountServer.class) {
			reply = answer(ex.getRequestURI().getPath().substring(1), form, file, host);
		}
		if (reply == null) {
			StandInServer.send(ex, 404, "text/plain", "no such action".getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String answer(String action, Map<String, String> f, byte[] file, String host) {
		Account me = byId.get(number(f.get("DoAccountID")));
		Pano pano = panos.get(number(f.get("PanoID")));
		switch (action) {
		case "Login": {
			Account a = byEmail.get(lower(f.get("Account")));
			if (empty(f.get("Account")) || empty(f.get("PassWord"))) {
				return reply(0, "Please enter your account and password", null);
			}
			if (a == null || !a.password.equals(f.get("PassWord"))) {
				return reply(0, "Wrong account or password", null);
			}
			return reply(1, "", user(a));
		}
		case "Register": {
			String email = f.get("Account");
			if (empty(email) || empty(f.get("NickName")) || empty(f.get("PassWord"))) {
				return reply(0, "Please fill in email, nickname and password", null);
			}
			if (!email.contains("@")) {
				return reply(0, "Please enter a valid email", null);
			}
			if (byEmail.containsKey(lower(email))) {
				return reply(0, "This email is already registered", null);
			}
			Account a = new Account();
			a.id = ++lastId;
			a.email = email;
			a.nickName = f.get("NickName");
			a.password = f.get("PassWord");
			a.userKey = UUID.randomUUID().toString();
			a.photo = host + "/files/photo.png";
			byEmail.put(lower(email), a);
			byId.put(a.id, a);
			return reply(1, "", user(a));
		}
		case "ForgotPassword":
			return byEmail.containsKey(lower(f.get("Email"))) ? reply(1, "The password was sent to your email", null)
					: reply(0, "No account with this email", null);
		case "EditProfile":
			if (me == null || !me.userKey.equals(f.get("UserKey"))) {
				return reply(3, "Please log in again", null);
			}
			if (empty(f.get("NickName"))) {
				return reply(0, "The nickname can't be empty", null);
			}
			me.nickName = f.get("NickName");
			return reply(1, "", null);
		case "EditPhoto":
			if (me == null || !me.userKey.equals(f.get("UserKey"))) {
				return reply(3, "Please log in again", null);
			}
			if (file == null) {
				return reply(0, "No photo was sent", null);
			}
			me.photo = host + "/files/" + store("photo" + me.id + "_", file, ".png");
			return reply(1, "", null);
		case "lenscode_activate":
			return reply(0, "This lens code can't be activated", null);
		case "AppNewVersion": {
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("Version", release[0]);
			d.put("ApkURL", release[1]);
			d.put("UpdateInfo", release[2]);
			return reply(1, "", d);
		}
		case "standin/release":
			release = new String[] { f.get("Version"), f.get("ApkURL"), f.get("UpdateInfo") };
			return reply(1, "", null);
		case "CreatePanoID": {
			if (me == null || !me.userKey.equals(f.get("UserKey"))) {
				return reply(3, "Please log in again", null);
			}
			Pano p = new Pano();
			p.id = ++lastId;
			p.accountId = me.id;
			p.localId = f.get("LocalPanoID");
			p.shootTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			panos.put(p.id, p);
			return reply(1, "", Map.of("PanoID", p.id));
		}
		case "UploadPano":
		case "EditPanoInfo":
			if (me == null || !me.userKey.equals(f.get("UserKey")) || pano == null || pano.accountId != me.id) {
				return reply(3, "Please log in again", null);
			}
			if (action.equals("UploadPano")) {
				if (file == null) {
					return reply(0, "No panorama was sent", null);
				}
				pano.url = host + "/files/" + store("pano" + pano.id + "_", file, ".jpg");
				return reply(1, "", Map.of("PanoUrl", pano.url));
			}
			pano.name = f.getOrDefault("PanoName", "");
			pano.detail = f.getOrDefault("PanoDetail", "");
			pano.isPublic = "1".equals(f.get("IsPublic"));
			pano.gisX = f.getOrDefault("GisX", "");
			pano.gisY = f.getOrDefault("GisY", "");
			return reply(1, "", null);
		case "PanoList": {
			List<Pano> shown = new ArrayList<Pano>();
			for (Pano p : panos.values()) {
				if (p.isPublic && p.url != null) {
					shown.add(p);
				}
			}
			shown.sort((a, b) -> a.shootTime.equals(b.shootTime) ? b.id - a.id : b.shootTime.compareTo(a.shootTime));
			int size = Math.max(1, number(f.get("Pagesize")));
			int from = Math.max(0, (number(f.get("Pageindex")) - 1) * size);
			List<Object> page = new ArrayList<Object>();
			for (Pano p : shown.subList(Math.min(from, shown.size()), Math.min(from + size, shown.size()))) {
				page.add(panoNet(p));
			}
			return reply(1, "", page);
		}
		default:
			return null;
		}
	}

	/** The user object Login and Register give: every field the app's saveAccount reads. */
	private static Map<String, Object> user(Account a) {
		int count = 0;
		for (Pano p : panos.values()) {
			count += p.accountId == a.id && p.url != null ? 1 : 0;
		}
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("AccountID", a.id);
		u.put("Email", a.email);
		u.put("ContactEmail", a.email);
		u.put("NickName", a.nickName);
		u.put("Photo", a.photo);
		u.put("UserKey", a.userKey);
		u.put("PanoCount", count);
		for (String k : new String[] { "FollowerCount", "FollowingCount", "NewCommentCount", "NewFollowerCount",
				"ZipCode", "PanoLogoType" }) {
			u.put(k, 0);
		}
		for (String k : new String[] { "Country", "City", "State", "Address", "Gender", "Mobile", "LensCode",
				"PushToken", "Intro", "PanoLogoUrl" }) {
			u.put(k, "");
		}
		u.put("Version", release[0]);
		u.put("HasLensCode", false);
		u.put("CameraLensList", new ArrayList<Object>());
		return u;
	}

	/** A community panorama with the fields of the app's PanoNet. */
	private static Map<String, Object> panoNet(Pano p) {
		Account a = byId.get(p.accountId);
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("PanoID", p.id);
		n.put("AccountID", a.id);
		n.put("NickName", a.nickName);
		n.put("Photo", a.photo);
		n.put("PanoName", p.name);
		n.put("PanoDetail", p.detail);
		n.put("PanoUrl", p.url);
		n.put("PanoPath", p.url);
		n.put("PanoPathSmall", p.url);
		n.put("Thumbnail", p.url);
		n.put("LocalPanoID", p.localId);
		n.put("CreateTime", p.shootTime);
		n.put("ShootTime", p.shootTime);
		n.put("IsPublic", true);
		n.put("IsVideo", false);
		n.put("GisX", p.gisX);
		n.put("GisY", p.gisY);
		n.put("Uploaded", 1);
		return n;
	}

	private static String store(String prefix, byte[] data, String suffix) {
		String name = prefix + files.size() + suffix;
		files.put(name, data);
		return name;
	}

	private static void file(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		byte[] data;
		synchronized (AccountServer.class) {
			data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		}
		if (data == null) {
			StandInServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(ex, 200, "application/octet-stream", data);
		}
	}

	private static String reply(int state, String msg, Object data) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("RetState", state);
		r.put("Msg", msg);
		r.put("Data", data);
		return gson.toJson(r);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String lower(String s) {
		return s == null ? null : s.trim().toLowerCase();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
