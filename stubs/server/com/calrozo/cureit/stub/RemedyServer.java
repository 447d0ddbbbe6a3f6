/*
 * Stand-in for the remedy web service (the real one can't be had here): a small working server on
 * this machine. It keeps its data in memory, loaded from stubs/server/seed.json, and answers every
 * request the app's ServerClient makes: TLS on 443 for the service, plain http on 80 for pictures.
 * The service's host names reach it through the hosts file stubs/hosts.
 */
package com.calrozo.cureit.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemedyServer {
	static final String HOSTS = "api.service.example,api.remedy-service.example,api.remedies.example,api.sample-host.example";
	private static RemedyServer running;

	private HttpsServer https;
	private HttpServer http;
	private List<JSONObject> users, ailments, ingredients, remedies, comments, activities, ads;
	private Map<String, Set<String>> remedyFavs, ailmentFavs;
	private int nextId;

	/** Starts the server, or gives the running one a fresh copy of its data. */
	public static synchronized RemedyServer start() throws Exception {
		if (running == null) {
			RemedyServer s = new RemedyServer();
			s.reset();
			s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			for (HttpServer server : new HttpServer[] { s.https, s.http }) {
				server.createContext("/", s::handle);
				server.setExecutor(Executors.newFixedThreadPool(4));
				server.start();
			}
			running = s;
		} else {
			running.reset();
		}
		return running;
	}

	public static synchronized void stop() {
		if (running != null) {
			running.https.stop(0);
			running.http.stop(0);
			running = null;
		}
	}

	public synchronized void reset() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
		users = list(seed, "users");
		ailments = list(seed, "ailments");
		ingredients = list(seed, "ingredients");
		remedies = list(seed, "remedies");
		comments = list(seed, "comments");
		activities = list(seed, "activities");
		ads = list(seed, "ads");
		remedyFavs = new HashMap<>();
		ailmentFavs = new HashMap<>();
		nextId = 100;
	}

	/** A self-signed certificate naming the service's hosts, made once with the JDK's keytool. */
	private static SSLContext sslContext() throws Exception {
		File store = new File("target/stub-server.p12");
		if (!store.exists()) {
			StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
			for (String host : HOSTS.split(","))
				san.append(",dns:").append(host);
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit",
					"-dname", "CN=api.service.example", "-ext", san.toString()).inheritIO().start();
			if (p.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void handle(HttpExchange ex) {
		int status = 200;
		String type = "application/json";
		byte[] body;
		try {
			String path = ex.getRequestURI().getPath().toLowerCase();
			if (path.startsWith("/img/")) {
				body = png(path);
				type = "image/png";
			} else {
				String answer;
				synchronized (this) {
					answer = "POST".equals(ex.getRequestMethod())
							? post(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
							: get(path, query(ex.getRequestURI().getRawQuery()));
				}
				if (answer == null) {
					status = 404;
					type = "text/html";
					answer = "<html><head><title>Not Found</title></head><body><h1>No resource at " + path
							+ "</h1></body></html>";
				}
				body = answer.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			status = 500;
			type = "text/html";
			body = ("<html><head><title>Server Error</title></head><body><h1>" + e + "</h1></body></html>")
					.getBytes(StandardCharsets.UTF_8);
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception ignored) {
		}
	}

	private String get(String path, Map<String, String> query) throws Exception {
		String[] p = path.replaceFirst("^/", "").split("/");
		if (path.startsWith("/advertiserservice/json/displayads/remedyguid/")) {
			JSONArray remedyAds = adsOf(p[4]);
			return answer(remedyAds.length() > 0, remedyAds.length() > 0 ? "" : "No ads for this remedy", remedyAds, new JSONObject());
		}
		if (!path.startsWith("/remedyservice/json/"))
			return null;
		String what = p.length > 2 ? p[2] : "";
		if (what.equals("ailments") && (p.length == 3 || (p.length == 5 && p[3].equals("userid"))))
			return ailmentsAnswer(p.length == 5 ? p[4] : null);
		if (what.equals("activities") && p.length == 3)
			return activitiesAnswer();
		if (what.equals("ingredients") && p.length == 5 && p[3].equals("ailmentguid"))
			return answer(true, "", ingredientsOf(p[4]), new JSONObject());
		if (!what.equals("remedies") || p.length < 4)
			return null;
		List<JSONObject> found = new ArrayList<>();
		String user = null;
		String kind = p[3];
		if (kind.equals("remedyguid") && p.length == 5) {
			JSONObject r = find(remedies, "RemedyGUID", p[4]);
			return r == null ? null : detail(r, null);
		} else if ((kind.equals("newest") || kind.equals("popular")) && p.length == 4) {
			found.addAll(remedies);
			found.sort(kind.equals("newest") ? newest() : mostLiked());
		} else if (kind.equals("ailmentguid") && p.length == 7 && p[5].equals("sortby")) {
			for (JSONObject r : remedies)
				if (has(r.getJSONArray("AilmentGUIDs"), p[4]))
					found.add(r);
			found.sort(p[6].equals("nooflikes") ? mostLiked() : newest());
		} else if (kind.equals("favorites") && p.length == 5) {
			user = p[4];
			for (JSONObject r : remedies)
				if (favs(remedyFavs, user).contains(r.getString("RemedyGUID")))
					found.add(r);
		} else if (kind.equals("search") && p.length == 5) {
			for (JSONObject r : remedies)
				if ((r.getString("Title") + " " + r.getString("Description")).toLowerCase().contains(p[4]))
					found.add(r);
		} else if (kind.equals("matches") && p.length == 8) {
			for (JSONObject r : remedies) {
				boolean match = has(r.getJSONArray("AilmentGUIDs"), p[4]);
				for (int i = 5; i < 8; i++)
					match &= p[i].equals("0") || has(r.getJSONArray("Ingredients"), p[i]);
				if (match)
					found.add(r);
			}
			found.sort(newest());
		} else {
			return null;
		}
		if (query.containsKey("page") && query.containsKey("count")) {
			int count = Integer.parseInt(query.get("count"));
			int from = Math.min(found.size(), (Integer.parseInt(query.get("page")) - 1) * count);
			found = found.subList(from, Math.min(found.size(), from + count));
		}
		JSONArray value = new JSONArray();
		Set<String> linked = new LinkedHashSet<>();
		for (JSONObject r : found) {
			value.put(remedyJson(r, user));
			linked.addAll(strings(r.getJSONArray("AilmentGUIDs")));
		}
		return answer(true, "", value, new JSONObject().put("Ailments", ailmentsJson(linked, null)));
	}

	private String post(String path, String xml) throws Exception {
		String user = tag(xml, "UserId");
		switch (path) {
		case "/userservice/json/authenticate": {
			JSONObject u = find(users, "Email", tag(xml, "EmailAddress"));
			if (u == null || !u.getString("Password").equals(tag(xml, "Password")))
				return answer(false, "Wrong e-mail address or password", new JSONArray(), new JSONObject());
			return answer(true, "", new JSONArray().put(userJson(u)), new JSONObject());
		}
		case "/userservice/json/createorupdate": {
			String email = tag(xml, "EmailAddress");
			if (find(users, "Email", email) != null)
				return answer(false, "The e-mail address " + email + " is already registered", new JSONArray(), new JSONObject());
			JSONObject u = new JSONObject().put("UserId", "u" + (nextId++)).put("UserName", tag(xml, "UserName"))
					.put("Email", email).put("Password", tag(xml, "Password")).put("ImageUrl", "");
			users.add(u);
			return answer(true, "", new JSONArray().put(userJson(u)), new JSONObject());
		}
		case "/userservice/json/resetpassword":
			if (find(users, "Email", tag(xml, "EmailAddress")) == null)
				return answer(false, "No account uses that e-mail address", new JSONArray(), new JSONObject());
			return answer(true, "", new JSONArray(), new JSONObject());
		case "/remedyservice/json/ailments/createfavorite":
		case "/remedyservice/json/ailment/deletefavorite": {
			String guid = tag(xml, "AilmentGUID");
			if (find(ailments, "AilmentGUID", guid) == null)
				return answer(false, "Unknown ailment", new JSONArray(), new JSONObject());
			if (path.contains("create"))
				favs(ailmentFavs, user).add(guid);
			else
				favs(ailmentFavs, user).remove(guid);
			return answer(true, "", new JSONArray(), new JSONObject());
		}
		case "/remedyservice/json/remedies/createremedy": {
			String guid = "r" + (nextId++);
			remedies.add(new JSONObject().put("RemedyGUID", guid).put("Title", tag(xml, "Title"))
					.put("Description", tag(xml, "Description")).put("CreatedBy", tag(xml, "CreatedBy"))
					.put("Created", nextId).put("NoOfLikes", 0).put("NoOfDisLikes", 0)
					.put("TinyUrl", "http://tiny.example/" + guid).put("Source", "")
					.put("AilmentGUIDs", new JSONArray().put(tag(xml, "a:guid"))).put("Ingredients", new JSONArray()));
			activity("17", guid, tag(xml, "CreatedBy"), "");
			return answer(true, "", new JSONArray(), new JSONObject());
		}
		}
		String guid = tag(xml, "RemedyGUID");
		JSONObject r = find(remedies, "RemedyGUID", guid);
		if (r == null)
			return path.startsWith("/remedyservice/json/remedies/") ? answer(false, "Unknown remedy", new JSONArray(), new JSONObject()) : null;
		switch (path) {
		case "/remedyservice/json/remedies/createvote": {
			boolean up = tag(xml, "IsHelpful") != null;
			String counter = up ? "NoOfLikes" : "NoOfDisLikes";
			r.put(counter, r.getInt(counter) + 1);
			activity(up ? "15" : "21", guid, user, "");
			break;
		}
		case "/remedyservice/json/remedies/createcomment": {
			user = tag(xml, "CreatedBy");
			String parent = tag(xml, "HierarchyCommentId");
			int id = nextId++;
			comments.add(new JSONObject().put("CommentId", id).put("RemedyGUID", guid).put("Comments", tag(xml, "Comments"))
					.put("HierarchyCommentId", parent == null ? "" : parent).put("CreatedBy", user));
			activity("16", guid, user, String.valueOf(id));
			break;
		}
		case "/remedyservice/json/remedies/createfavorite":
			favs(remedyFavs, user).add(guid);
			break;
		case "/remedyservice/json/remedies/deletefavorite":
			favs(remedyFavs, user).remove(guid);
			break;
		default:
			return null;
		}
		return detail(r, user);
	}

	private String ailmentsAnswer(String user) throws Exception {
		Set<String> all = new LinkedHashSet<>();
		for (JSONObject a : ailments)
			all.add(a.getString("AilmentGUID"));
		return answer(true, "", ailmentsJson(all, user), new JSONObject());
	}

	private String activitiesAnswer() throws Exception {
		JSONArray value = new JSONArray(), linkedRemedies = new JSONArray(), commentsJson = new JSONArray();
		Set<String> remedyIds = new LinkedHashSet<>(), ailmentIds = new LinkedHashSet<>(), userIds = new LinkedHashSet<>();
		for (int i = activities.size() - 1; i >= 0; i--) {
			JSONObject a = activities.get(i);
			value.put(a);
			userIds.add(a.getString("UserId"));
			if (remedyIds.add(a.getString("RemedyGUID"))) {
				JSONObject r = find(remedies, "RemedyGUID", a.getString("RemedyGUID"));
				linkedRemedies.put(remedyJson(r, null));
				ailmentIds.addAll(strings(r.getJSONArray("AilmentGUIDs")));
			}
			JSONObject c = find(comments, "CommentId", a.getString("CommentId"));
			if (c != null) {
				commentsJson.put(commentJson(c));
				userIds.add(c.getString("CreatedBy"));
			}
		}
		JSONObject links = new JSONObject().put("Remedies", linkedRemedies).put("Ailments", ailmentsJson(ailmentIds, null))
				.put("Users", usersJson(userIds)).put("RemedyComments", commentsJson);
		return answer(true, "", value, links);
	}

	/** The remedy as remedyguid answers it, with its ailments, ingredients, comments and their users. */
	private String detail(JSONObject r, String user) throws Exception {
		String guid = r.getString("RemedyGUID");
		JSONArray commentsJson = new JSONArray(), ingredientsJson = new JSONArray();
		Set<String> userIds = new LinkedHashSet<>();
		for (JSONObject c : comments)
			if (c.getString("RemedyGUID").equals(guid)) {
				commentsJson.put(commentJson(c));
				userIds.add(c.getString("CreatedBy"));
			}
		for (String id : strings(r.getJSONArray("Ingredients")))
			ingredientsJson.put(find(ingredients, "IngredientId", id));
		JSONObject links = new JSONObject().put("Ailments", ailmentsJson(new LinkedHashSet<>(strings(r.getJSONArray("AilmentGUIDs"))), null))
				.put("Ingredients", ingredientsJson).put("Users", usersJson(userIds)).put("RemedyComments", commentsJson);
		return answer(true, "", new JSONArray().put(remedyJson(r, user)), links);
	}

	private JSONObject remedyJson(JSONObject r, String user) throws Exception {
		String guid = r.getString("RemedyGUID");
		int noOfComments = 0;
		for (JSONObject c : comments)
			if (c.getString("RemedyGUID").equals(guid))
				noOfComments++;
		JSONObject o = new JSONObject();
		for (String key : new String[] { "RemedyGUID", "Title", "Description", "CreatedBy", "NoOfLikes", "NoOfDisLikes", "TinyUrl", "Source", "AilmentGUIDs" })
			o.put(key, r.get(key));
		return o.put("NoOfComments", noOfComments).put("IsFavorite", user != null && favs(remedyFavs, user).contains(guid));
	}

	private JSONArray ailmentsJson(Set<String> ids, String user) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : ailments) {
			String guid = a.getString("AilmentGUID");
			if (!ids.contains(guid))
				continue;
			int count = 0;
			for (JSONObject r : remedies)
				if (has(r.getJSONArray("AilmentGUIDs"), guid))
					count++;
			out.put(new JSONObject().put("AilmentGUID", guid).put("Name", a.getString("Name")).put("NoOfRemedies", count)
					.put("IsFavorite", user != null && favs(ailmentFavs, user).contains(guid)));
		}
		return out;
	}

	/** The ingredients that the ailment's remedies use. */
	private JSONArray ingredientsOf(String ailment) throws Exception {
		Set<String> ids = new HashSet<>();
		for (JSONObject r : remedies)
			if (has(r.getJSONArray("AilmentGUIDs"), ailment))
				ids.addAll(strings(r.getJSONArray("Ingredients")));
		JSONArray out = new JSONArray();
		for (JSONObject i : ingredients)
			if (ids.contains(i.getString("IngredientId")))
				out.put(i);
		return out;
	}

	private JSONArray adsOf(String remedy) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject ad : ads) {
			if (!ad.getString("RemedyGUID").equals(remedy))
				continue;
			JSONObject o = new JSONObject();
			for (String key : new String[] { "Type", "Priority", "RefreshInSeconds", "ShowForSeconds", "AccountId" })
				o.put(key, ad.get(key));
			if (ad.has("Website")) {
				o.put("Website", URLEncoder.encode(ad.getString("Website"), "UTF-8"));
				JSONArray urls = new JSONArray();
				for (String url : strings(ad.getJSONArray("ImageUrls")))
					urls.put(new JSONObject().put("Url", URLEncoder.encode(url, "UTF-8")));
				o.put("ImageUrls", urls);
			}
			out.put(o);
		}
		return out;
	}

	private JSONObject commentJson(JSONObject c) throws Exception {
		return new JSONObject().put("CommentId", c.getInt("CommentId")).put("HierarchyCommentId", c.getString("HierarchyCommentId"))
				.put("CreatedBy", c.getString("CreatedBy")).put("Comments", URLEncoder.encode(c.getString("Comments"), "UTF-8"));
	}

	private JSONArray usersJson(Set<String> ids) throws Exception {
		JSONArray out = new JSONArray();
		for (String id : ids) {
			JSONObject u = find(users, "UserId", id);
			if (u != null)
				out.put(userJson(u));
		}
		return out;
	}

	private static JSONObject userJson(JSONObject u) throws Exception {
		return new JSONObject().put("UserId", u.getString("UserId")).put("UserName", u.getString("UserName"))
				.put("ImageUrl", u.getString("ImageUrl"));
	}

	private void activity(String type, String remedy, String user, String commentId) throws Exception {
		activities.add(new JSONObject().put("ActivityId", String.valueOf(nextId++)).put("Type", type)
				.put("RemedyGUID", remedy).put("UserId", user).put("CommentId", commentId));
	}

	private static String answer(boolean ok, String message, JSONArray value, JSONObject links) throws Exception {
		return new JSONObject().put("IsSuccess", ok).put("Message", message).put("Value", value).put("Links", links).toString();
	}

	private static Comparator<JSONObject> newest() {
		return Comparator.comparingInt((JSONObject r) -> r.optInt("Created")).reversed();
	}

	private static Comparator<JSONObject> mostLiked() {
		return Comparator.comparingInt((JSONObject r) -> r.optInt("NoOfLikes")).reversed();
	}

	private static Set<String> favs(Map<String, Set<String>> favs, String user) {
		return favs.computeIfAbsent(user, k -> new HashSet<>());
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.optString(key).equalsIgnoreCase(value))
				return o;
		return null;
	}

	private static boolean has(JSONArray array, String value) throws Exception {
		return strings(array).contains(value);
	}

	private static List<String> strings(JSONArray array) throws Exception {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			out.add(array.getString(i));
		return out;
	}

	private static List<JSONObject> list(JSONObject seed, String key) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		JSONArray array = seed.getJSONArray(key);
		for (int i = 0; i < array.length(); i++)
			out.add(array.getJSONObject(i));
		return out;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> out = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					out.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		return out;
	}

	/** The text of the first element with this name, XML entities undone; null when absent. */
	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return null;
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
	}

	/** A plain square picture whose colour follows the file name. */
	private static byte[] png(String path) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
		for (int x = 0; x < 48; x++)
			for (int y = 0; y < 48; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
