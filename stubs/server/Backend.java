// A stand-in for the app's ASP.NET backend (the /cardate/*.aspx pages, see shared/notes/backend-contract.md):
// a small HTTP server on 127.0.0.1:80 keeping users, cars, friends, blocks and pictures in memory, and creating
// the users' XMPP accounts (prosodyctl) and roster friendships (Smack 3.2.1) on the stand-in prosody server.
// Run by stubs/start.sh: java -cp target/backend:<smack and smackx 3.2.1 jars> Backend <absolute path of stubs/>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.RosterPacket;

public class Backend {
	static final int PAGE_SIZE = 10;
	static final String XMPP_DOMAIN = "localhost";

	static class User {
		int id, pminage = 17, pmaxage = 127, pnearby, moodId = -1;
		String userName, email, password, facebookId = "", gender = "", birthDate = "", pgender = "All";
		String name = "", lastName = "", country = "", city = "", pic = "";
		Double lat, lng;
		Set<Integer> friends = new TreeSet<>(), blocked = new TreeSet<>();
	}

	static class Car {
		int id, userId, brandId = -1;
		String colorId = "", year = "", plate = "", model = "", pic = "";
	}

	static File stubs, pics, prosodyCfg;
	static final Map<Integer, User> users = new TreeMap<>();
	static final Map<Integer, Car> cars = new TreeMap<>();
	static final List<String> installs = new ArrayList<>();
	static List<String[]> brands, colors, moods;
	static int nextUserId = 1, nextCarId = 1, nextPic = 1;

	public static void main(String[] args) throws Exception {
		stubs = new File(args[0]).getAbsoluteFile();
		prosodyCfg = new File(stubs, "xmpp/prosody.cfg.lua");
		pics = new File(stubs, "run/pics");
		pics.mkdirs();
		brands = csv("brands.csv");
		colors = csv("colors.csv");
		moods = csv("moods.csv");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/cardate/", Backend::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		System.out.println("backend listening on 127.0.0.1:80");
	}

	static List<String[]> csv(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(stubs, "server/" + name).toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				rows.add(line.split(",", -1));
		return rows;
	}

	// ---- HTTP ----

	static void handle(HttpExchange ex) throws IOException {
		try {
			String page = ex.getRequestURI().getPath().substring("/cardate/".length());
			if (page.startsWith("pics/")) {
				File f = new File(pics, page.substring(5));
				if (page.indexOf('/', 5) >= 0 || !f.isFile()) {
					send(ex, 404, "application/json; charset=utf-8", json(result("Picture not found")).getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
				}
				return;
			}
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			if (query != null)
				for (String pair : query.split("&")) {
					if (pair.isEmpty())
						continue;
					int eq = pair.indexOf('=');
					String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
					p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary="))
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p, files);
			String host = ex.getRequestHeaders().getFirst("Host");
			Object reply;
			synchronized (Backend.class) {
				reply = page(page, p, files, "http://" + (host == null ? "127.0.0.1" : host) + "/cardate/pics/");
			}
			if (reply == null)
				send(ex, 404, "application/json; charset=utf-8", json(result("Unknown page " + page)).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", json(result("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	/** Splits a multipart/form-data body: file parts go to files, plain fields to p. */
	static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headersEnd < 0 || next < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			String name = attribute(headers, "name");
			if (name != null) {
				if (attribute(headers, "filename") != null)
					files.put(name, data);
				else
					p.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0)
			i = headers.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		int s = i + key.length() + 3;
		return headers.substring(s, headers.indexOf('"', s));
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- pages ----

	static Object page(String page, Map<String, String> p, Map<String, byte[]> files, String picUrl) throws Exception {
		User u = users.get(toInt(p.get(p.containsKey("userid") ? "userid" : "from_id"), -1));
		switch (page) {
		case "Registration.aspx": {
			String fb = get(p, "facebookid");
			if (!fb.isEmpty())
				for (User o : users.values())
					if (fb.equals(o.facebookId))
						return loginPayload(o, picUrl);
			String name = get(p, "UserName").trim(), email = get(p, "email").trim();
			if (name.isEmpty())
				return result("User name is required");
			for (User o : users.values()) {
				if (o.userName.equalsIgnoreCase(name))
					return result("User name is already taken");
				if (!email.isEmpty() && o.email.equalsIgnoreCase(email))
					return result("Email is already registered");
			}
			User n = new User();
			n.id = nextUserId;
			n.userName = name;
			n.email = email;
			n.password = get(p, "Password");
			n.facebookId = fb;
			n.gender = get(p, "gender");
			n.birthDate = get(p, "birthdate");
			n.pgender = get(p, "pgender");
			n.pminage = toInt(p.get("pminage"), 17);
			n.pmaxage = toInt(p.get("pmaxage"), 127);
			n.pnearby = toInt(p.get("pnearby"), 0);
			if (prosodyctl("register", "" + n.id, XMPP_DOMAIN, n.password) != 0)
				return result("The chat account could not be created");
			nextUserId++;
			users.put(n.id, n);
			Map<String, Object> r = result("ok");
			r.put("ID", n.id);
			return r;
		}
		case "Login.aspx":
			for (User o : users.values())
				if (o.userName.equalsIgnoreCase(get(p, "UserName").trim()) && o.password.equals(get(p, "Password")))
					return loginPayload(o, picUrl);
			return result("Wrong user name or password");
		case "ResetPassword.aspx":
			for (User o : users.values())
				if (!o.email.isEmpty() && o.email.equalsIgnoreCase(get(p, "email").trim())) {
					if (prosodyctl("register", "" + o.id, XMPP_DOMAIN, get(p, "password")) != 0)
						return result("The chat password could not be changed");
					o.password = get(p, "password");
					return result("ok");
				}
			return result("No account uses this email");
		case "DeleteUser.aspx":
			if (u == null)
				return result("User not found");
			for (int f : new ArrayList<>(u.friends))
				rosterFriends(u, users.get(f), false);
			for (User o : users.values()) {
				o.friends.remove(u.id);
				o.blocked.remove(u.id);
			}
			for (Iterator<Car> it = cars.values().iterator(); it.hasNext();) {
				Car c = it.next();
				if (c.userId == u.id) {
					deletePic(c.pic);
					it.remove();
				}
			}
			deletePic(u.pic);
			users.remove(u.id);
			prosodyctl("deluser", u.id + "@" + XMPP_DOMAIN);
			return result("ok");
		case "GetProfile.aspx":
		case "GetProfileByDeviceID.aspx": {
			if (u == null)
				return result("User not found");
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("Result", profile(u, p, picUrl, onlineUsers()));
			return r;
		}
		case "UpdateProfile.aspx": {
			if (u == null)
				return result("User not found");
			u.name = get(p, "name", u.name);
			u.lastName = get(p, "lastname", u.lastName);
			u.gender = get(p, "gender", u.gender);
			u.birthDate = get(p, "Dateofbirth", u.birthDate);
			u.country = get(p, "Country", u.country);
			u.city = get(p, "City", u.city);
			u.moodId = toInt(p.get("mood"), u.moodId);
			u.pgender = get(p, "pgender", u.pgender);
			u.pminage = toInt(p.get("pminage"), u.pminage);
			u.pmaxage = toInt(p.get("pmaxage"), u.pmaxage);
			u.pnearby = toInt(p.get("pnearby"), u.pnearby);
			if (files.containsKey("ProfilePic")) {
				deletePic(u.pic);
				u.pic = savePic("user" + u.id, files.get("ProfilePic"));
			}
			Map<String, Object> r = result("ok");
			r.put("ProfilePic", url(picUrl, u.pic));
			return r;
		}
		case "UpdateLocation.aspx":
			if (u == null)
				return result("User not found");
			u.lat = Double.valueOf(get(p, "latitude"));
			u.lng = Double.valueOf(get(p, "longitude"));
			return result("ok");
		case "install.aspx":
			installs.add(new Date() + " " + p);
			System.out.println("install " + p);
			return result("ok");
		case "GetCarBrands.aspx":
			return list(brands, "ID", "Name");
		case "GetColors.aspx":
			return list(colors, "ColorID", "ColorName", "ColorHex");
		case "GetMoods.aspx":
			return list(moods, "ID", "Name");
		case "AddCar.aspx":
		case "UpdateCar.aspx": {
			Car c;
			if (page.equals("AddCar.aspx")) {
				if (u == null)
					return result("User not found");
				c = new Car();
				c.userId = u.id;
			} else if ((c = cars.get(toInt(p.get("carid"), -1))) == null)
				return result("Car not found");
			c.colorId = get(p, "color", c.colorId);
			c.year = get(p, "Year", c.year);
			c.plate = get(p, "Platenumber", c.plate).trim();
			c.brandId = toInt(p.get("Brandid"), c.brandId);
			c.model = get(p, "Model", c.model);
			if (c.plate.isEmpty())
				return result("The plate number is required");
			if (c.id == 0) {
				c.id = nextCarId++;
				cars.put(c.id, c);
			}
			if (files.containsKey("CarPic")) {
				deletePic(c.pic);
				c.pic = savePic("car" + c.id, files.get("CarPic"));
			}
			Map<String, Object> r = result("ok");
			r.put("Picture", url(picUrl, c.pic));
			return r;
		}
		case "DeleteCar.aspx": {
			Car c = cars.remove(toInt(p.get("carid"), -1));
			if (c == null)
				return result("Car not found");
			deletePic(c.pic);
			return result("ok");
		}
		case "GetMyCars.aspx": {
			if (u == null)
				return result("User not found");
			List<Object> list = new ArrayList<>();
			for (Car c : cars.values())
				if (c.userId == u.id)
					list.add(car(c, picUrl));
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("Result", list);
			return r;
		}
		case "SearchPlateNumbers.aspx":
		case "GetAllUsers.aspx":
			return search(locatedAt(u, p), picUrl);
		case "GetMyFriendList.aspx": {
			if (u == null)
				return result("User not found");
			return friendLists(u, locatedAt(u, p), picUrl, new LinkedHashMap<>());
		}
		case "AddFriend.aspx":
		case "UnfriendUser.aspx":
		case "BlockFriend.aspx":
		case "UnBlockFriend.aspx": {
			User to = users.get(toInt(p.get("to_id"), -1));
			if (u == null || to == null)
				return result("User not found");
			if (u == to)
				return result("This is your own account");
			if (page.equals("BlockFriend.aspx"))
				u.blocked.add(to.id);
			else if (page.equals("UnBlockFriend.aspx"))
				u.blocked.remove(to.id);
			else {
				boolean add = page.equals("AddFriend.aspx");
				if (!rosterFriends(u, to, add))
					return result("The chat roster could not be updated");
				if (add) {
					u.friends.add(to.id);
					to.friends.add(u.id);
				} else {
					u.friends.remove(to.id);
					to.friends.remove(u.id);
				}
			}
			return result("ok");
		}
		}
		return null;
	}

	static Map<String, Object> loginPayload(User u, String picUrl) {
		Map<String, Object> r = result("ok");
		r.put("ID", u.id);
		Map<String, Object> criteria = new LinkedHashMap<>();
		criteria.put("pgender", u.pgender);
		criteria.put("pminage", u.pminage);
		criteria.put("pmaxage", u.pmaxage);
		criteria.put("pnearby", u.pnearby);
		r.put("DefaultSearchCriteria", criteria);
		return friendLists(u, new HashMap<>(), picUrl, r);
	}

	/** FriendList: the user's friends, flagged Blocked if the user blocked them; NoneFriendBlockedList: blocked others. */
	static Map<String, Object> friendLists(User u, Map<String, String> p, String picUrl, Map<String, Object> r) {
		Set<Integer> online = onlineUsers();
		List<Object> friends = new ArrayList<>(), blocked = new ArrayList<>();
		for (int id : u.friends)
			friends.add(friend(users.get(id), u.blocked.contains(id), p, picUrl, online));
		for (int id : u.blocked)
			if (!u.friends.contains(id) && users.containsKey(id))
				blocked.add(friend(users.get(id), true, p, picUrl, online));
		r.put("FriendList", friends);
		r.put("NoneFriendBlockedList", blocked);
		return r;
	}

	static Map<String, Object> friend(User f, boolean blocked, Map<String, String> p, String picUrl, Set<Integer> online) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ID", f.id);
		m.put("UserName", f.userName);
		m.put("Name", f.name);
		m.put("LastName", f.lastName);
		m.put("Distance", distance(f, p));
		m.put("Online", online.contains(f.id));
		m.put("ProfilePic", url(picUrl, f.pic));
		m.put("Gender", f.gender);
		m.put("Mood", moodName(f.moodId));
		m.put("IDMood", f.moodId);
		m.put("Blocked", blocked);
		return m;
	}

	static Map<String, Object> profile(User u, Map<String, String> p, String picUrl, Set<Integer> online) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("UserName", u.userName);
		m.put("Name", u.name);
		m.put("LastName", u.lastName);
		m.put("Gender", u.gender);
		m.put("BirthDate", u.birthDate);
		m.put("Country", u.country);
		m.put("City", u.city);
		m.put("ProfilePic", url(picUrl, u.pic));
		m.put("Thumbnail", url(picUrl, u.pic));
		m.put("IDMood", u.moodId);
		m.put("Mood", moodName(u.moodId));
		m.put("Online", online.contains(u.id));
		m.put("Distance", distance(u, p));
		m.put("pgender", u.pgender);
		m.put("pminage", u.pminage);
		m.put("pmaxage", u.pmaxage);
		m.put("pnearby", u.pnearby);
		List<Object> list = new ArrayList<>();
		for (Car c : cars.values())
			if (c.userId == u.id)
				list.add(car(c, picUrl));
		m.put("Cars", list);
		return m;
	}

	static Map<String, Object> car(Car c, String picUrl) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("ID", c.id);
		m.put("ColorID", c.colorId);
		String[] color = row(colors, c.colorId);
		m.put("ColorName", color == null ? "" : color[1]);
		m.put("ColorHex", color == null ? "00000000" : color[2]);
		m.put("Year", c.year);
		m.put("PlateNumber", c.plate);
		m.put("ModelName", c.model);
		m.put("BrandID", c.brandId);
		String[] brand = row(brands, "" + c.brandId);
		m.put("BrandName", brand == null ? "" : brand[1]);
		m.put("picurl", url(picUrl, c.pic));
		return m;
	}

	/** SearchPlateNumbers and GetAllUsers: one item per other user with a car that passes every filter sent. */
	static Map<String, Object> search(Map<String, String> p, String picUrl) {
		int self = toInt(p.get("userid"), -1), minAge = toInt(p.get("minage"), 17), maxAge = toInt(p.get("maxage"), 127);
		int mood = toInt(p.get("mood"), -1), brand = toInt(p.get(p.containsKey("brand") ? "brand" : "brandid"), -1);
		double maxDistance = toDouble(get(p, "distance"), 0);
		String plate = get(p, "platenumber").replace(" ", "").toLowerCase(), color = get(p, "colorid");
		String gender = get(p, "gender"), country = get(p, "country").trim(), pics = get(p, "pics"), onlineOnly = get(p, "online");
		Set<Integer> online = onlineUsers();
		List<Object> found = new ArrayList<>();
		for (User u : users.values()) {
			if (u.id == self)
				continue;
			if (!gender.isEmpty() && !gender.equals("All") && !gender.equalsIgnoreCase(u.gender))
				continue;
			int age = age(u.birthDate);
			if (age < 0 ? (minAge > 17 || maxAge < 127) : (age < minAge || age > maxAge))
				continue;
			if (!country.isEmpty() && !country.equalsIgnoreCase(u.country.trim()))
				continue;
			if (mood > 0 && u.moodId != mood)
				continue;
			if (pics.equals("yes") && u.pic.isEmpty() || pics.equals("no") && !u.pic.isEmpty())
				continue;
			if (onlineOnly.equals("true") && !online.contains(u.id) || onlineOnly.equals("false") && online.contains(u.id))
				continue;
			double d = distance(u, p);
			if (maxDistance > 0 && (d < 0 || d > maxDistance))
				continue;
			for (Car c : cars.values()) {
				if (c.userId != u.id || !c.plate.replace(" ", "").toLowerCase().contains(plate))
					continue;
				if (brand > 0 && c.brandId != brand || !color.isEmpty() && !color.equals("-1") && !color.equals(c.colorId))
					continue;
				Map<String, Object> item = car(c, picUrl);
				item.put("ID", u.id);
				item.put("UserName", u.userName);
				item.put("Thumbnail", url(picUrl, u.pic));
				item.put("Gender", u.gender);
				item.put("BirthDate", u.birthDate);
				item.put("Distance", d);
				item.put("Online", online.contains(u.id));
				item.put("IDMood", u.moodId);
				item.put("Mood", moodName(u.moodId));
				found.add(item);
				break;
			}
		}
		int page = Math.max(0, toInt(p.get("pageindex"), 0));
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("Result", found.subList(Math.min(found.size(), page * PAGE_SIZE), Math.min(found.size(), (page + 1) * PAGE_SIZE)));
		r.put("TotalPages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		return r;
	}

	/** The request's parameters, with the requesting user's last reported location where it carries no lat/lng. */
	static Map<String, String> locatedAt(User me, Map<String, String> p) {
		if (me == null || me.lat == null || !get(p, "lat").isEmpty() && !get(p, "lng").isEmpty())
			return p;
		Map<String, String> located = new HashMap<>(p);
		located.put("lat", "" + me.lat);
		located.put("lng", "" + me.lng);
		return located;
	}

	/** Great-circle distance in km from the request's lat/lng to the user's last location, -1 if either is unknown. */
	static double distance(User u, Map<String, String> p) {
		double lat = toDouble(get(p, "lat"), Double.NaN), lng = toDouble(get(p, "lng"), Double.NaN);
		if (u.lat == null || Double.isNaN(lat) || Double.isNaN(lng))
			return -1;
		double dLat = Math.toRadians(u.lat - lat), dLng = Math.toRadians(u.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(u.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return Math.round(2 * 6371.0 * Math.asin(Math.sqrt(a)) * 100) / 100.0;
	}

	/** Age in years from a M/D/YYYY birth date, -1 if unknown. */
	static int age(String birthDate) {
		String[] mdy = birthDate.trim().split("/");
		try {
			LocalDate born = LocalDate.of(Integer.parseInt(mdy[2]), Integer.parseInt(mdy[0]), Integer.parseInt(mdy[1]));
			return born.until(LocalDate.now()).getYears();
		} catch (Exception e) {
			return -1;
		}
	}

	// ---- XMPP (prosody) ----

	static int prosodyctl(String... args) {
		List<String> cmd = new ArrayList<>(Arrays.asList("prosodyctl", "--config", prosodyCfg.getPath()));
		cmd.addAll(Arrays.asList(args));
		return run(cmd, null);
	}

	static int run(List<String> cmd, StringBuilder out) {
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null"));
			pb.environment().put("PROSODY_HOME", prosodyCfg.getParent());
			Process proc = pb.start();
			String text = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (out != null)
				out.append(text);
			if (!proc.waitFor(20, TimeUnit.SECONDS))
				proc.destroyForcibly();
			if (proc.exitValue() != 0)
				System.err.println(cmd + " -> " + proc.exitValue() + ": " + text);
			return proc.exitValue();
		} catch (Exception e) {
			System.err.println(cmd + ": " + e);
			return -1;
		}
	}

	/** The users with an XMPP session now (prosody's admin shell), leaving out the backend's own sessions. */
	static Set<Integer> onlineUsers() {
		StringBuilder out = new StringBuilder();
		Set<Integer> ids = new HashSet<>();
		if (run(Arrays.asList("prosodyctl", "--config", prosodyCfg.getPath(), "shell", "c2s:show()"), out) == 0)
			for (String word : out.toString().split("[\\s|]+"))
				if (word.contains("@" + XMPP_DOMAIN + "/") && !word.endsWith("/backend"))
					ids.add(toInt(word.substring(0, word.indexOf('@')), -1));
		return ids;
	}

	/** Makes a and b roster friends (subscription both, each other's user names) or removes those entries. */
	static boolean rosterFriends(User a, User b, boolean add) {
		XMPPConnection ca = null, cb = null;
		try {
			ca = xmppLogin(a);
			cb = xmppLogin(b);
			String ja = a.id + "@" + XMPP_DOMAIN, jb = b.id + "@" + XMPP_DOMAIN;
			if (!add) {
				removeEntry(ca.getRoster(), jb);
				removeEntry(cb.getRoster(), ja);
				return true;
			}
			ca.getRoster().createEntry(jb, b.userName, null);
			cb.getRoster().createEntry(ja, a.userName, null);
			for (int i = 0; i < 100; i++) {
				RosterEntry ea = ca.getRoster().getEntry(jb), eb = cb.getRoster().getEntry(ja);
				if (ea != null && eb != null && ea.getType() == RosterPacket.ItemType.both && eb.getType() == RosterPacket.ItemType.both)
					return true;
				Thread.sleep(50);
			}
			System.err.println("roster of " + ja + " and " + jb + " did not reach subscription both");
			return false;
		} catch (Exception e) {
			System.err.println("roster " + a.id + " " + b.id + ": " + e);
			return false;
		} finally {
			if (ca != null)
				ca.disconnect();
			if (cb != null)
				cb.disconnect();
		}
	}

	static void removeEntry(Roster roster, String jid) throws Exception {
		RosterEntry entry = roster.getEntry(jid);
		if (entry != null)
			roster.removeEntry(entry);
	}

	static XMPPConnection xmppLogin(User u) throws Exception {
		ConnectionConfiguration conf = new ConnectionConfiguration("127.0.0.1", 5222, XMPP_DOMAIN);
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		conf.setReconnectionAllowed(false);
		XMPPConnection c = new XMPPConnection(conf);
		c.connect();
		c.login("" + u.id, u.password, "backend");
		c.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		return c;
	}

	// ---- helpers ----

	static String savePic(String prefix, byte[] data) throws IOException {
		boolean png = data.length > 4 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		String name = prefix + "-" + (nextPic++) + (png ? ".png" : ".jpg");
		Files.write(new File(pics, name).toPath(), data);
		return name;
	}

	static void deletePic(String name) {
		if (!name.isEmpty())
			new File(pics, name).delete();
	}

	static String url(String picUrl, String name) {
		return name.isEmpty() ? "" : picUrl + name;
	}

	static String moodName(int id) {
		String[] mood = row(moods, "" + id);
		return mood == null ? "" : mood[1];
	}

	static String[] row(List<String[]> rows, String id) {
		for (String[] r : rows)
			if (r[0].equals(id))
				return r;
		return null;
	}

	static Map<String, Object> list(List<String[]> rows, String... keys) {
		List<Object> list = new ArrayList<>();
		for (String[] r : rows) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < keys.length; i++)
				m.put(keys[i], keys[i].equals("ID") ? (Object) Integer.valueOf(r[i]) : r[i]);
			list.add(m);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("Result", list);
		return result;
	}

	static Map<String, Object> result(String text) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("Result", text);
		return r;
	}

	static String get(Map<String, String> p, String key) {
		return get(p, key, "");
	}

	static String get(Map<String, String> p, String key, String fallback) {
		String v = p.get(key);
		return v == null ? fallback : v;
	}

	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static double toDouble(String s, double fallback) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static String json(Object o) {
		if (o == null)
			return "null";
		if (o instanceof Number || o instanceof Boolean)
			return o.toString();
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			sb.append('[');
			for (Object e : (List<?>) o)
				sb.append(sb.length() > 1 ? "," : "").append(json(e));
			return sb.append(']').toString();
		}
		sb.append('"');
		for (char ch : o.toString().toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
