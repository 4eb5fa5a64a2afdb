package stubserver;

import com.syvania.android.util.TripleDes;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls of the stub server: the app server's methods (the JSON posted to api.php) and the
 * shop API's acts. Each reads or changes the State as its name says.
 */
class AppApi {
	private static final List<String> GUEST_METHODS = Arrays.asList("getSetting", "login", "registerForm",
			"sendAuthCode", "memberRegister", "sendLostPassAuthCode", "setNewPassword");
	private static final List<String> MEMBER_METHODS = Arrays.asList("getAccount", "updateAccount",
			"getPhoneNo", "setNewPhoneNo", "updatePassword", "contact", "getFaq", "getNotice", "dashboard",
			"dashboard_new", "getAdAndNews", "getNewsToMember", "deleteNewsToMember", "saveNewsToMember",
			"getMemberToNews", "pointList", "getGame", "doGame", "getStore", "getProduct", "purchaseProduct",
			"loadAD", "viewAd", "clickAd", "actionAd", "skipAd");
	private static final String[] ACCOUNT_FIELDS = {"birthYear", "gender", "isMarried", "recvName", "recvArea1",
			"recvArea2", "recvAreaDetail", "recvPhoneNo", "recvZipcode", "alipayId"};

	private final State s;
	private final Random random = new Random();

	AppApi(StubServer server) {
		this.s = server.state;
	}

	JSONObject call(JSONObject req) throws JSONException {
		synchronized (s) {
			String method = req.optString("method");
			JSONObject m = s.memberByKey(req.optString("memberKey"));
			if (!GUEST_METHODS.contains(method) && !MEMBER_METHODS.contains(method))
				return fail("UNKNOWN_METHOD", "Unknown method: " + method);
			if (m != null && req.has("deviceId") && !m.optString("deviceId").equals("")
					&& !m.optString("deviceId").equals(req.optString("deviceId")))
				return fail("DIFF_DEVICE_LOGINED", "This account has signed in on another device.");
			if (m == null && MEMBER_METHODS.contains(method))
				return fail("NOT_MEMBER", "Please sign in first.");
			switch (method) {
			case "getSetting": return getSetting(req);
			case "login": return login(req);
			case "registerForm": return registerForm();
			case "sendAuthCode": return sendAuthCode(req);
			case "memberRegister": return memberRegister(req);
			case "sendLostPassAuthCode": return sendLostPassAuthCode(req);
			case "setNewPassword": return setNewPassword(req);
			case "getAccount": return getAccount(m);
			case "updateAccount": return updateAccount(req, m);
			case "getPhoneNo": return ok().put("mobile", enc(m.optString("id") + "|" + m.optString("phone")));
			case "setNewPhoneNo": return setNewPhoneNo(req, m);
			case "updatePassword": return updatePassword(req, m);
			case "contact": return contact(req, m);
			case "getFaq": return ok().put("item", new JSONArray(s.faq));
			case "getNotice": return ok().put("item", new JSONArray(s.notices));
			case "dashboard": return dashboard(m);
			case "dashboard_new": return dashboardNew(m);
			case "getAdAndNews": return getAdAndNews(req);
			case "getNewsToMember": return getNewsToMember(req, m);
			case "deleteNewsToMember": return deleteNewsToMember(req, m);
			case "saveNewsToMember": return saveNewsToMember(req, m);
			case "getMemberToNews":
				return ok(State.has(m, "favorites", req.optString("news_id")) ? "YES" : "NO");
			case "pointList": return pointList(req, m);
			case "getGame": return getGame(req);
			case "doGame": return doGame(req);
			case "getStore": return getStore(req);
			case "getProduct": return getProduct(req);
			case "purchaseProduct": return purchaseProduct(req, m);
			case "loadAD": return loadAD(m);
			case "viewAd": return logAd(req, m, "viewed");
			case "clickAd": return logAd(req, m, "clicked");
			case "actionAd": return logAd(req, m, "acted");
			default: return skipAd(req, m);
			}
		}
	}

	// ---- replies ----

	private static JSONObject ok() throws JSONException {
		return ok("OK");
	}

	private static JSONObject ok(String message) throws JSONException {
		return new JSONObject().put("result", "OK").put("message", message);
	}

	private static JSONObject fail(String result, String message) throws JSONException {
		return new JSONObject().put("result", result).put("message", message);
	}

	private String digits(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(random.nextInt(10));
		return b.toString();
	}

	private String hex(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(Character.forDigit(random.nextInt(16), 16));
		return b.toString();
	}

	private static String enc(String text) {
		try {
			return TripleDes.encrypt(text);
		} catch (Exception e) {
			throw new IllegalStateException("TripleDes.encrypt", e);
		}
	}

	private static String dec(String text) {
		try {
			return TripleDes.decrypt(text);
		} catch (Exception e) {
			return "";
		}
	}

	private static JSONArray page(List<JSONObject> list, int page, int limit) {
		JSONArray a = new JSONArray();
		int from = (Math.max(page, 1) - 1) * (limit < 1 ? 20 : limit);
		for (int i = from; i < list.size() && i < from + (limit < 1 ? 20 : limit); i++)
			a.put(list.get(i));
		return a;
	}

	// ---- start, sign-in and register ----

	private JSONObject getSetting(JSONObject req) throws JSONException {
		JSONObject r = ok();
		JSONArray keys = req.optJSONArray("key");
		for (int i = 0; keys != null && i < keys.length(); i++)
			r.put(keys.getString(i), s.settings.optString(keys.getString(i)));
		return r;
	}

	private JSONObject login(JSONObject req) throws JSONException {
		JSONObject m = s.member(req.optString("phoneNo"));
		if (m == null || m.optBoolean("isTempUser") || !m.optString("password").equals(req.optString("password")))
			return fail("FAIL", "The phone number or the password is wrong.");
		m.put("deviceId", req.optString("deviceId"));
		return ok().put("memberKey", m.getString("memberKey"));
	}

	private JSONObject registerForm() throws JSONException {
		String token = hex(12);
		s.captchas.put(token, digits(4));
		s.lastCaptchaToken = token;
		return ok().put("recommendPoint", s.settings.optString("recommend_point")).put("vertificationCode", token);
	}

	/** A new six-digit code for the phone: the SMS the gateway would send. The app gets a token, not the code. */
	private JSONObject sms(String phone) throws JSONException {
		String code = digits(6);
		s.smsCodes.put(phone, code);
		return ok("The code has been sent to " + phone + ".").put("code", hex(12));
	}

	private boolean smsMatches(String phone, String code) {
		return s.smsCodes.containsKey(phone) && s.smsCodes.get(phone).equals(code);
	}

	private JSONObject sendAuthCode(JSONObject req) throws JSONException {
		String phone = req.optString("phoneNo");
		if (!phone.matches("1\\d{10}"))
			return fail("FAIL", "Please enter a valid mobile phone number.");
		if (s.member(phone) != null)
			return fail("FAIL", "This phone number is already registered.");
		return sms(phone);
	}

	private JSONObject sendLostPassAuthCode(JSONObject req) throws JSONException {
		JSONObject m = s.member(req.optString("phoneNo"));
		if (m == null || m.optBoolean("isTempUser"))
			return fail("FAIL", "No member has this phone number.");
		return sms(m.getString("phone"));
	}

	private JSONObject memberRegister(JSONObject req) throws JSONException {
		String phone = req.optString("mobile"), pass = req.optString("pass");
		String captcha = s.captchas.get(req.optString("strVertificationCode"));
		if (!phone.matches("1\\d{10}"))
			return fail("FAIL", "Please enter a valid mobile phone number.");
		if (pass.length() < 4 || !pass.equals(req.optString("rePass")))
			return fail("FAIL", "The passwords must match and have at least 4 characters.");
		if (!smsMatches(phone, req.optString("authCode")))
			return fail("FAIL", "The SMS code is wrong.");
		if (captcha == null || !captcha.equalsIgnoreCase(req.optString("vertificationCode")))
			return fail("FAIL", "The verification code is wrong.");
		if (s.member(phone) != null)
			return fail("FAIL", "This phone number is already registered.");
		String recommendId = req.optString("recommendId");
		JSONObject recommender = s.member(recommendId);
		if (!recommendId.equals("") && (recommender == null || recommender.optBoolean("isTempUser")))
			return fail("FAIL", "The recommender " + recommendId + " is not a member.");

		// A temp user registering keeps its key and points; anyone else becomes a new member.
		JSONObject m = s.memberByKey(req.optString("memberKey"));
		if (m == null || !m.optBoolean("isTempUser")) {
			m = new JSONObject().put("memberKey", hex(32)).put("points", 0).put("history", new JSONArray())
					.put("shopMemberId", 1000 + s.members.size());
			s.members.add(m);
		}
		m.put("id", phone).put("phone", phone).put("password", pass).put("isTempUser", false)
				.put("deviceId", req.optString("deviceId"));
		if (recommender != null) {
			m.put("recommender", recommender.getString("phone"));
			s.credit(recommender, s.settings.optInt("recommend_point"), "Recommended member " + phone);
		}
		s.smsCodes.remove(phone);
		s.captchas.remove(req.optString("strVertificationCode"));
		return ok("Welcome!").put("memberKey", m.getString("memberKey"));
	}

	private JSONObject setNewPassword(JSONObject req) throws JSONException {
		String phone = req.optString("phoneNo"), pass = req.optString("newPassword");
		JSONObject m = s.member(phone);
		if (m == null || m.optBoolean("isTempUser"))
			return fail("FAIL", "No member has this phone number.");
		if (!smsMatches(phone, req.optString("authCode")))
			return fail("FAIL", "The SMS code is wrong.");
		if (pass.length() < 4 || !pass.equals(req.optString("newRePassword")))
			return fail("FAIL", "The passwords must match and have at least 4 characters.");
		m.put("password", pass).put("deviceId", req.optString("deviceId"));
		s.smsCodes.remove(phone);
		return ok("Your password has been changed.").put("memberKey", m.getString("memberKey"));
	}

	// ---- settings menu ----

	private JSONObject getAccount(JSONObject m) throws JSONException {
		JSONObject r = ok().put("id", enc(m.optString("id")));
		for (String f : ACCOUNT_FIELDS)
			r.put(f, m.optString(f));
		if (m.optString("birthYear").equals(""))
			r.put("birthYear", JSONObject.NULL);
		return r;
	}

	private JSONObject updateAccount(JSONObject req, JSONObject m) throws JSONException {
		String birth = req.optString("birthYear");
		if (!birth.equals("") && !birth.matches("\\d{4}-\\d{2}-\\d{2}"))
			return fail("FAIL", "The birthday must be written as yyyy-MM-dd.");
		for (String f : ACCOUNT_FIELDS)
			if (req.has(f))
				m.put(f, req.optString(f));
		return ok("Your account has been saved.");
	}

	private JSONObject setNewPhoneNo(JSONObject req, JSONObject m) throws JSONException {
		String phone = req.optString("phoneNo");
		if (!phone.matches("1\\d{10}"))
			return fail("FAIL", "Please enter a valid mobile phone number.");
		if (s.member(phone) != null)
			return fail("FAIL", "This phone number is already registered.");
		if (!smsMatches(phone, req.optString("authCode")))
			return fail("FAIL", "The SMS code is wrong.");
		m.put("phone", phone);
		s.smsCodes.remove(phone);
		return ok("Your phone number is now " + phone + ".");
	}

	private JSONObject updatePassword(JSONObject req, JSONObject m) throws JSONException {
		String pass = req.optString("newPassword");
		if (!m.optString("password").equals(req.optString("nowPassword")))
			return fail("FAIL", "The current password is wrong.");
		if (pass.length() < 4 || !pass.equals(req.optString("newRePassword")))
			return fail("FAIL", "The new passwords must match and have at least 4 characters.");
		m.put("password", pass);
		return ok("Your password has been changed.");
	}

	private JSONObject contact(JSONObject req, JSONObject m) throws JSONException {
		if (req.optString("subject").trim().equals("") || req.optString("message").trim().equals(""))
			return fail("FAIL", "Please enter your email and your message.");
		s.contacts.add(new JSONObject().put("memberKey", m.getString("memberKey")).put("phone", m.optString("phone"))
				.put("subject", req.optString("subject")).put("message", req.optString("message"))
				.put("date", State.today()));
		return ok("Thank you, your message has been sent.");
	}

	// ---- dashboards ----

	private String shortUrl(JSONObject m) {
		String who = m.optString("phone").equals("") ? m.optString("id") : m.optString("phone");
		return s.settings.optString("short_url") + who;
	}

	/** The tutorial steps: an ad viewed, an ad clicked, an action ad credited. */
	private JSONObject steps(JSONObject r, JSONObject m) throws JSONException {
		boolean acted = false;
		for (JSONObject a : s.ads)
			acted |= a.optInt("ad_type") >= 3 && State.has(m, "credited", a.optString("sq_ad"));
		return r.put("do_step1", m.optJSONArray("viewed") != null && m.optJSONArray("viewed").length() > 0 ? "1" : "0")
				.put("do_step2", m.optJSONArray("clicked") != null && m.optJSONArray("clicked").length() > 0 ? "1" : "0")
				.put("do_step3", acted ? "1" : "0");
	}

	private JSONObject dashboard(JSONObject m) throws JSONException {
		List<JSONObject> ranked = new ArrayList<JSONObject>(s.members);
		Collections.sort(ranked, (a, b) -> b.optInt("points") - a.optInt("points"));
		JSONArray notice = new JSONArray(), ranking = new JSONArray();
		for (JSONObject n : s.notices)
			notice.put(new JSONObject().put("title", n.optString("title")));
		for (int i = 0; i < ranked.size() && i < 10; i++)
			ranking.put(new JSONObject().put("no", i + 1).put("id", ranked.get(i).optString("id"))
					.put("point", ranked.get(i).optInt("points")));
		return steps(ok(), m).put("nowPoint", m.optInt("points")).put("myRank", ranked.indexOf(m) + 1)
				.put("notice", notice).put("ranking", ranking).put("id", m.optString("id"))
				.put("shortUrl", shortUrl(m)).put("updateMinute", s.settings.optString("update_minute"))
				.put("isTempUser", m.optBoolean("isTempUser") ? "1" : "0");
	}

	private JSONObject dashboardNew(JSONObject m) throws JSONException {
		JSONObject r = steps(ok(), m).put("shortUrl", shortUrl(m))
				.put("updateMinute", s.settings.optString("update_minute"));
		if (!s.slides.isEmpty())
			r.put("slide", new JSONArray(s.slides));
		return r;
	}

	// ---- news, ads list and favorites ----

	private JSONObject getAdAndNews(JSONObject req) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray cats = req.optJSONArray("category_ids");
		if (req.optInt("type") == 1) {
			for (JSONObject n : s.news) {
				boolean wanted = cats == null || cats.length() == 0;
				for (int i = 0; cats != null && i < cats.length(); i++)
					wanted |= cats.optInt(i) == n.optInt("category");
				if (wanted)
					items.add(n);
			}
		} else {
			for (JSONObject a : s.ads)
				items.add(adItem(a, "id"));
		}
		return ok().put("item", page(items, req.optInt("page"), req.optInt("limit")));
	}

	/** An ad as a list row: id (under idName), title, content, ad_file, ad_url, its picture. */
	private static JSONObject adItem(JSONObject a, String idName) throws JSONException {
		JSONObject r = new JSONObject().put(idName, a.optString("sq_ad")).put("title", a.optString("ad_title"))
				.put("content", a.optString("ad_desc")).put("ad_file", a.optString("ad_file"))
				.put("ad_url", a.optString("ad_url")).put("ad_cate", a.optInt("ad_cate", 1));
		if (a.optInt("ad_media") == 1)
			r.put("image_list", new JSONArray().put(a.optString("ad_file")));
		return r;
	}

	/** A favorite: a news item by its id, or a news ad (NTHNewsBrowser) by its sq_ad. */
	private JSONObject favorite(String id) throws JSONException {
		JSONObject n = s.newsItem(id);
		if (n != null) {
			JSONArray pics = n.optJSONArray("image_list");
			return new JSONObject().put("news_id", id).put("title", n.optString("title"))
					.put("content", n.optString("content")).put("ad_url", n.optString("ad_url"))
					.put("ad_file", pics != null && pics.length() > 0 ? pics.getString(0) : "")
					.put("ad_cate", n.optInt("category")).put("image_list", pics == null ? new JSONArray() : pics);
		}
		JSONObject a = s.ad(id);
		return a == null || a.optInt("ad_infor") != 4 ? null : adItem(a, "news_id");
	}

	private JSONObject getNewsToMember(JSONObject req, JSONObject m) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray fav = m.optJSONArray("favorites");
		for (int i = fav == null ? -1 : fav.length() - 1; i >= 0; i--)
			if (favorite(fav.getString(i)) != null)
				items.add(favorite(fav.getString(i)));
		return ok().put("item", page(items, req.optInt("page"), req.optInt("limit")));
	}

	private JSONObject saveNewsToMember(JSONObject req, JSONObject m) throws JSONException {
		String id = req.optString("news_id");
		if (favorite(id) == null)
			return fail("FAIL", "This news no longer exists.");
		if (!State.addTo(m, "favorites", id))
			return fail("FAIL", "ALREADY_SAVED");
		return ok("Saved to your favorites.");
	}

	private JSONObject deleteNewsToMember(JSONObject req, JSONObject m) throws JSONException {
		JSONArray ids = req.optJSONArray("news_ids"), fav = m.optJSONArray("favorites"), kept = new JSONArray();
		int removed = 0;
		for (int i = 0; fav != null && i < fav.length(); i++) {
			boolean gone = false;
			for (int j = 0; ids != null && j < ids.length(); j++)
				gone |= ids.optString(j).equals(fav.getString(i));
			if (gone)
				removed++;
			else
				kept.put(fav.getString(i));
		}
		m.put("favorites", kept);
		return ok(removed + " removed from your favorites.");
	}

	// ---- points, games, store ----

	private JSONObject pointList(JSONObject req, JSONObject m) throws JSONException {
		int type = req.optInt("type", 1);
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray h = m.optJSONArray("history");
		for (int i = h == null ? -1 : h.length() - 1; i >= 0; i--) {
			int point = h.getJSONObject(i).optInt("point");
			if (type == 2 && point <= 0 || type == 3 && point >= 0)
				continue;
			items.add(h.getJSONObject(i));
		}
		return ok().put("nowPoint", m.optInt("points"))
				.put("item", page(items, req.optInt("page"), req.optInt("limit")));
	}

	private JSONObject getGame(JSONObject req) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject g : s.games) {
			String apk = g.optString("download_url");
			long size = apk.startsWith(State.FILES) ? Media.file(apk.substring(State.FILES.length())).length : 0;
			items.add(new JSONObject(g.toString()).put("size", String.format(Locale.US, "%.1f KB", size / 1024.0)));
		}
		return ok().put("item", page(items, req.optInt("page"), 20));
	}

	private JSONObject doGame(JSONObject req) throws JSONException {
		JSONObject g = s.game(req.optString("gamePackageName"));
		if (g == null)
			return fail("FAIL", "No such game.");
		String counter = req.optString("mode").equals("download") ? "download_count" : "play_count";
		g.put(counter, g.optInt(counter) + 1);
		return ok();
	}

	private JSONObject getStore(JSONObject req) throws JSONException {
		int category = req.optInt("category");
		JSONArray items = new JSONArray();
		for (JSONObject p : s.products)
			if (category == 0 || p.optInt("category") == category)
				items.put(new JSONObject().put("sq", p.optString("sq")).put("title", p.optString("title"))
						.put("thumb", p.optString("thumb")).put("description", p.optString("description"))
						.put("price", p.optInt("price")));
		return ok().put("categories", new JSONArray(s.productCategories)).put("item", items);
	}

	private JSONObject getProduct(JSONObject req) throws JSONException {
		JSONObject p = s.product(req.optString("sq"));
		if (p == null)
			return fail("FAIL", "This product is no longer sold.");
		int cat = p.optInt("category");
		return ok().put("sq", p.optString("sq")).put("title", p.optString("title"))
				.put("category", cat >= 1 && cat <= s.productCategories.size() ? s.productCategories.get(cat - 1) : "")
				.put("thumb", p.optString("thumb")).put("salesCount", p.optInt("salesCount"))
				.put("description", p.optString("description")).put("price", p.optInt("price"));
	}

	private JSONObject purchaseProduct(JSONObject req, JSONObject m) throws JSONException {
		JSONObject p = s.product(req.optString("sq"));
		if (p == null)
			return fail("FAIL", "This product is no longer sold.");
		if (m.optBoolean("isTempUser"))
			return fail("FAIL", "Please register before purchasing.");
		if (m.optString("recvName").equals("") || m.optString("recvArea1").equals("")
				|| m.optString("recvAreaDetail").equals("") || m.optString("recvPhoneNo").equals(""))
			return fail("FAIL", "EMPTY_RECEIVE_ADDRESS");
		if (m.optString("alipayId").equals(""))
			return fail("FAIL", "EMPTY_ALIPAY_ID");
		int price = p.optInt("price");
		if (m.optInt("points") < price)
			return fail("FAIL", "Not enough points: this product costs " + price + ", you have " + m.optInt("points") + ".");
		s.credit(m, -price, "Purchase: " + p.optString("title"));
		p.put("salesCount", p.optInt("salesCount") + 1);
		s.orders.add(new JSONObject().put("memberKey", m.getString("memberKey")).put("sq", p.optString("sq"))
				.put("title", p.optString("title")).put("price", price).put("date", State.today()));
		return ok("Thank you for your purchase.");
	}

	// ---- lock-screen ads ----

	private JSONObject loadAD(JSONObject m) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject a : s.ads) {
			JSONObject item = new JSONObject(a.toString());
			String file = a.optString("ad_file");
			for (String f : new String[] {"ad_lat", "ad_lng", "ad_area", "ad_play_limit"})
				item.put(f, a.optString(f));
			item.put("ad_file_size", file.startsWith(State.FILES)
					? Media.file(file.substring(State.FILES.length())).length : a.optLong("ad_file_size"));
			items.put(item);
		}
		return steps(ok(), m).put("appDownloadUrl", s.settings.optString("app_download_url"))
				.put("appVersionCode", s.settings.optString("app_version_code")).put("item", items);
	}

	/**
	 * Records a view, click or action of an ad and credits its points once: a CPV (1) on view,
	 * a CPC (2) on click, a CPA, CPI or CPE (3, 4, 5) on an action after a click.
	 */
	private JSONObject logAd(JSONObject req, JSONObject m, String what) throws JSONException {
		JSONObject a = s.ad(req.optString("sq_ad"));
		if (a == null)
			return fail("FAIL", "No such ad.").put("income", 0);
		String sq = a.optString("sq_ad");
		int type = a.optInt("ad_type"), income = 0;
		State.addTo(m, what, sq);
		boolean due = what.equals("viewed") ? type == 1 : what.equals("clicked") ? type == 2
				: type >= 3 && State.has(m, "clicked", sq);
		if (due && State.addTo(m, "credited", sq)) {
			income = a.optInt("ad_point");
			s.credit(m, income, "Ad: " + a.optString("ad_title"));
		}
		return ok().put("income", income);
	}

	private JSONObject skipAd(JSONObject req, JSONObject m) throws JSONException {
		if (s.ad(req.optString("sq_ad")) == null)
			return fail("FAIL", "No such ad.");
		s.skips.add(new JSONObject().put("memberKey", m.getString("memberKey")).put("sq_ad", req.optString("sq_ad"))
				.put("date", State.today()));
		return ok();
	}

	// ---- shop API ----

	JSONObject shop(Map<String, String> p) throws JSONException {
		synchronized (s) {
			JSONObject r = new JSONObject().put("code", 200);
			if ("login".equals(p.get("act")) && "from_zhuike_key".equals(p.get("op"))) {
				String key = p.getOrDefault("member_key", "");
				JSONObject m = s.memberByKey(key);
				if (m == null && !key.equals(""))
					m = s.memberByKey(dec(key));
				if (m == null && !key.equals(""))
					m = s.memberByKey(dec(URLDecoder.decode(key, StandardCharsets.UTF_8)));
				String device = "";
				try {
					device = new JSONObject(p.getOrDefault("dev_info", "{}")).optString("deviceId");
				} catch (JSONException e) {
					// no device details: the device can't match a member's
				}
				if (m == null) {
					String token = hex(32);
					s.guestTokens.add(token);
					return r.put("datas", new JSONObject().put("member_id", 0).put("token", token));
				}
				if (!m.optString("deviceId").equals("") && !m.optString("deviceId").equals(device))
					return r.put("content", new JSONObject().put("result", "DIFF_DEVICE_LOGINED").toString());
				String shoppingKey = hex(32);
				s.shoppingKeys.put(shoppingKey, m.getString("memberKey"));
				m.put("pushToken", p.getOrDefault("push_token", ""));
				return r.put("datas", new JSONObject().put("key", shoppingKey).put("member_id", m.optInt("shopMemberId")));
			}
			if ("member_index".equals(p.get("act"))) {
				JSONObject m = s.memberByKey(s.shoppingKeys.get(p.getOrDefault("key", "")));
				if (m == null)
					return r.put("datas", new JSONObject().put("error", "Please sign in again."));
				return r.put("datas", new JSONObject().put("member_info", new JSONObject()
						.put("member_id", m.optInt("shopMemberId")).put("member_name", m.optString("id"))
						.put("member_mobile", m.optString("phone")).put("member_points", m.optInt("points"))));
			}
			return new JSONObject().put("code", 400).put("datas", new JSONObject().put("error", "Unknown act."));
		}
	}
}
