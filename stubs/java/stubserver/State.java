package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's data: what the seed file gives (settings, members, ads, news, notices, FAQ,
 * games, products, slides) and what the calls add (SMS and captcha codes, shopping keys, contact
 * messages, skipped ads, orders). Members, ads and the rest are kept as JSONObjects with the
 * seed's field names, so a test reads and changes them as the server does.
 */
public class State {
	public static final String FILES = "http://app.example/files/";

	public JSONObject settings = new JSONObject();
	public List<JSONObject> members = new ArrayList<JSONObject>();
	public List<JSONObject> ads = new ArrayList<JSONObject>();
	public List<JSONObject> news = new ArrayList<JSONObject>();
	public List<JSONObject> notices = new ArrayList<JSONObject>();
	public List<JSONObject> faq = new ArrayList<JSONObject>();
	public List<JSONObject> games = new ArrayList<JSONObject>();
	public List<String> productCategories = new ArrayList<String>();
	public List<JSONObject> products = new ArrayList<JSONObject>();
	public List<JSONObject> slides = new ArrayList<JSONObject>();

	/** phone -> six-digit SMS code last sent to it (the SMS gateway's stand-in). */
	public Map<String, String> smsCodes = new HashMap<String, String>();
	/** captcha token (registerForm's vertificationCode) -> the code its picture shows. */
	public Map<String, String> captchas = new HashMap<String, String>();
	public String lastCaptchaToken = null;
	/** shop API shopping key -> member key; guest tokens handed to keys of no member. */
	public Map<String, String> shoppingKeys = new HashMap<String, String>();
	public List<String> guestTokens = new ArrayList<String>();
	/** {memberKey, subject, message, date} of each contact call, and {memberKey, sq_ad, date} of each skipAd. */
	public List<JSONObject> contacts = new ArrayList<JSONObject>();
	public List<JSONObject> skips = new ArrayList<JSONObject>();
	/** {memberKey, sq, title, price, date} of each purchase. */
	public List<JSONObject> orders = new ArrayList<JSONObject>();

	synchronized void load(JSONObject seed) throws JSONException {
		expandFiles(seed);
		settings = seed.getJSONObject("settings");
		members = list(seed, "members");
		ads = list(seed, "ads");
		news = list(seed, "news");
		notices = list(seed, "notices");
		faq = list(seed, "faq");
		games = list(seed, "games");
		products = list(seed, "products");
		slides = list(seed, "slides");
		productCategories = new ArrayList<String>();
		JSONArray cats = seed.getJSONArray("productCategories");
		for (int i = 0; i < cats.length(); i++)
			productCategories.add(cats.getString(i));
		smsCodes.clear();
		captchas.clear();
		lastCaptchaToken = null;
		shoppingKeys.clear();
		guestTokens.clear();
		contacts.clear();
		skips.clear();
		orders.clear();
	}

	private static List<JSONObject> list(JSONObject seed, String name) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = seed.optJSONArray(name);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** Turns each bare file name of the seed ("ad1.png") into the URL the server serves it under. */
	private static void expandFiles(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
				String k = it.next();
				if (j.get(k) instanceof String && isFileName(j.getString(k)))
					j.put(k, FILES + j.getString(k));
				else
					expandFiles(j.get(k));
			}
		} else if (o instanceof JSONArray) {
			JSONArray a = (JSONArray) o;
			for (int i = 0; i < a.length(); i++)
				if (a.get(i) instanceof String && isFileName(a.getString(i)))
					a.put(i, FILES + a.getString(i));
				else
					expandFiles(a.get(i));
		}
	}

	private static boolean isFileName(String s) {
		return s.matches("[\\w.-]+\\.(png|mp4|apk)");
	}

	/** Whether a URL of the settings, ads, news, games, products or slides is this one. */
	public synchronized boolean serves(String url) {
		return names(settings, url) || names(ads, url) || names(news, url) || names(games, url)
				|| names(products, url) || names(slides, url);
	}

	private static boolean names(Object o, String url) {
		if (o instanceof JSONObject) {
			for (java.util.Iterator<String> it = ((JSONObject) o).keys(); it.hasNext();)
				if (names(((JSONObject) o).opt(it.next()), url))
					return true;
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				if (names(((JSONArray) o).opt(i), url))
					return true;
		} else if (o instanceof List) {
			for (Object e : (List<?>) o)
				if (names(e, url))
					return true;
		}
		return url.equals(o);
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	// ---- look-ups for the server and the tests ----

	/** The first entry of the list whose field is the value, or null. */
	private static JSONObject find(List<JSONObject> list, String field, String value) {
		for (JSONObject o : list)
			if (o.optString(field).equals(value))
				return o;
		return null;
	}

	public synchronized JSONObject member(String phone) {
		return phone == null || phone.equals("") ? null : find(members, "phone", phone);
	}

	public synchronized JSONObject memberByKey(String key) {
		return key == null || key.equals("") ? null : find(members, "memberKey", key);
	}

	public synchronized int points(String phone) {
		return member(phone).optInt("points");
	}

	/** The member's point history, oldest first: [{date, title, point}]. */
	public synchronized JSONArray history(String phone) {
		return member(phone).optJSONArray("history");
	}

	public synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	public synchronized String captchaCode(String token) {
		return captchas.get(token);
	}

	public synchronized String lastCaptchaCode() {
		return lastCaptchaToken == null ? null : captchas.get(lastCaptchaToken);
	}

	public synchronized JSONObject lastContact() {
		return contacts.isEmpty() ? null : contacts.get(contacts.size() - 1);
	}

	public synchronized JSONObject ad(String sq) {
		return find(ads, "sq_ad", sq);
	}

	public synchronized JSONObject newsItem(String id) {
		return find(news, "id", id);
	}

	public synchronized JSONObject product(String sq) {
		return find(products, "sq", sq);
	}

	public synchronized JSONObject game(String packageName) {
		return find(games, "package_name", packageName);
	}

	/** Adds points (negative for a spending) to the member with a history entry. */
	public synchronized void credit(JSONObject m, int point, String title) throws JSONException {
		m.put("points", m.optInt("points") + point);
		JSONArray h = m.optJSONArray("history");
		if (h == null)
			m.put("history", h = new JSONArray());
		h.put(new JSONObject().put("date", today()).put("title", title).put("point", point));
	}

	/** Adds value to the member's list field (favorites, viewed, clicked, credited) unless there. */
	static boolean addTo(JSONObject m, String field, String value) throws JSONException {
		if (has(m, field, value))
			return false;
		if (m.optJSONArray(field) == null)
			m.put(field, new JSONArray());
		m.getJSONArray(field).put(value);
		return true;
	}

	static boolean has(JSONObject m, String field, String value) {
		JSONArray a = m.optJSONArray(field);
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optString(i).equals(value))
				return true;
		return false;
	}
}
