// Replacement for the catalog's content server, which can't be had here: a small HTTP server on
// localhost that answers the app's requests from the data in catalog.json beside it, zips the
// project's skin folder for skin updates, builds the offline package and makes the favourites PDF.
package contentserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

	public static final int PORT = 8765;
	static final String HOST = "http://localhost:" + PORT;
	static final String API = HOST + "/api/";
	static final String IMAGES = HOST + "/img/";
	static final String[] REQUIRED = {"name", "email"};

	public final JSONObject data;
	final File folder;
	public File skinFolder;
	/** Each form post that was accepted: its kind and fields. */
	public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** Each request's method, path and status, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;

	public ContentServer(File folder, File skinFolder) throws IOException, JSONException {
		this.folder = folder;
		this.skinFolder = skinFolder;
		data = new JSONObject(new String(Files.readAllBytes(new File(folder, "catalog.json").toPath()), StandardCharsets.UTF_8));
	}

	public ContentServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		new ContentServer(new File("stubs/contentserver"), new File("src/main/skin")).start();
		System.out.println("content server on " + HOST);
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		try {
			if (path.startsWith("/api/promat/getNewsViewerHtml")) {
				send(ex, 200, "text/html", gzip(data.getJSONObject("pages").getString("news.html")), null);
			} else if (path.startsWith("/api")) {
				sendJson(ex, reply(path.substring(4)));
			} else if (path.startsWith("/request/")) {
				sendJson(ex, post(path.substring(9), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
			} else if (path.startsWith("/pdf/")) {
				Matcher m = Pattern.compile("/pdf/\\w+/generate_pdf/(.+)/\\d$").matcher(path);
				m.find();
				String ids = new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8);
				send(ex, 200, "application/json", gzip(JSONObject.quote(HOST + "/files/favorites_" + ids.replace(",", "-") + ".pdf")), null);
			} else if (path.startsWith("/files/")) {
				send(ex, 200, "application/pdf", pdf(path.substring(7)), null);
			} else if (path.startsWith("/img/")) {
				send(ex, 200, "image/png", Files.readAllBytes(new File(folder, "img/" + new File(path).getName()).toPath()), null);
			} else if (path.startsWith("/web/")) {
				send(ex, 200, "text/html", data.getJSONObject("pages").getString(path.substring(5)).getBytes(StandardCharsets.UTF_8), null);
			} else if (path.startsWith("/skin/")) {
				send(ex, 200, "application/zip", skinZip(), null);
			} else if (path.startsWith("/offline/")) {
				sendRange(ex, offlineZip());
			} else {
				send(ex, 404, "text/plain", new byte[0], null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
		}
		requests.add(ex.getRequestMethod() + " " + path + " " + ex.getResponseCode());
	}

	// ---- JSON replies, by path ----

	JSONObject reply(String path) throws JSONException {
		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		String name = p[0].equals("promat") || p[0].equals("app") || p[0].equals("data") ? (p.length > 1 ? p[1] : "") : p[0];
		String id = p.length > 3 ? p[3] : "";
		switch (name) {
			case "": return catalog("1", true);
			case "getCatalog": return catalog(id, false);
			case "getReload": return reload(Integer.parseInt(p[3]));
			case "getGroupList": return items(data.getJSONObject("groups").getJSONObject(id));
			case "getMore": return items(data.getJSONObject("more"));
			case "getMagazineList": return magazines();
			case "getVideoList": return videos();
			case "getManufacturerList": return manufacturers(p, false);
			case "getToppartnerList": return manufacturers(p, true);
			case "getDesignerList": return designers(p);
			case "getProductList": case "getFamilyList": case "getCollectionList": return grid(name, p);
			case "getFamily": return family(find("families", Integer.parseInt(id)));
			case "getProduct": return product(Integer.parseInt(id));
			case "getProjectList": return projects();
			case "getProject": return project(find("projects", Integer.parseInt(id)));
			case "getFamilyByQrCodeUrl": return qr(path.substring(path.indexOf("/url/") + 5));
			case "getNewsFeed": return news(data.getJSONArray("news"), "News");
			case "getNewsFeedDetail": return news(new JSONArray().put(find("news", Integer.parseInt(id))), "News");
			case "getProfile": return profile();
			case "getAbout": return meta("About");
			case "getRetailerList": return retailers();
			case "getOfflineList": return offlineList();
			case "getRequestList": return requestList(id);
			case "getFavoriteToolList": return favoriteTools();
			case "getLinkHomepage": case "getLinkPrice": return link(Integer.parseInt(id), name);
			case "getUserBranchList": return options(data.getJSONArray("branches"));
			case "getCountryList": return options(data.getJSONArray("countries"));
			case "getStateList": return options(data.getJSONArray("states"));
			default:
				for (JSONObject r : objects(data.getJSONArray("requests"))) {
					if (r.getString("template").equals(name)) {
						return meta(r.getString("title"));
					}
				}
				throw new JSONException("no reply for " + path);
		}
	}

	JSONObject meta(String title) throws JSONException {
		JSONArray wording = new JSONArray();
		JSONObject words = data.getJSONObject("wording");
		for (String key : (Iterable<String>) words::keys) {
			wording.put(new JSONObject().put("keyword", key).put("name", words.getString(key)));
		}
		return new JSONObject().put("meta", new JSONObject().put("page_title", title).put("image_host", IMAGES).put("wording_list", wording));
	}

	static JSONObject list(String template, String prefix) throws JSONException {
		return new JSONObject().put("_attributes", new JSONObject().put("template", template).put("link_prefix", prefix));
	}

	static JSONObject row(String name, String template, String link) throws JSONException {
		return new JSONObject().put("name", name).put("template", template).put("link", link);
	}

	static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			objects.add(array.getJSONObject(i));
		}
		return objects;
	}

	JSONObject find(String kind, int id) throws JSONException {
		for (JSONObject o : objects(data.getJSONArray(kind))) {
			if (o.getInt("id") == id) {
				return o;
			}
		}
		throw new JSONException("no " + kind + " " + id);
	}

	JSONObject catalog(String id, boolean root) throws JSONException {
		JSONObject reply = items(data.getJSONObject("catalogs").getJSONObject(id));
		if (root) {
			JSONObject tabs = new JSONObject();
			JSONArray list = data.getJSONArray("tabs");
			for (int i = 0; i < list.length(); i++) {
				tabs.put(String.valueOf(i), new JSONObject(list.getJSONObject(i).toString()).put("index", i).put("image", ""));
			}
			reply.getJSONObject("meta").put("toolbar_list", tabs);
		}
		return reply;
	}

	JSONObject items(JSONObject source) throws JSONException {
		JSONObject list = list("", "");
		JSONArray items = source.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			list.put(String.valueOf(i), items.get(i));
		}
		JSONObject reply = meta(source.getString("title")).put("list", list);
		if (source.has("popup")) {
			reply.getJSONObject("meta").put("popup_item", source.getJSONObject("popup"));
		}
		return reply;
	}

	JSONObject reload(int timestamp) throws JSONException {
		String link = skinTimestamp() > timestamp ? HOST + "/skin/skin_1.zip" : "";
		return meta("").put("list", new JSONObject().put("0", new JSONObject().put("link", link).put("timestamp", skinTimestamp())));
	}

	int skinTimestamp() {
		try {
			Matcher m = Pattern.compile("<timestamp>(\\d+)</timestamp>").matcher(new String(Files.readAllBytes(new File(skinFolder, "skin.xml").toPath()), StandardCharsets.UTF_8));
			return m.find() ? Integer.parseInt(m.group(1)) : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	JSONObject magazines() throws JSONException {
		JSONObject list = list("getPdf", HOST + "/files/");
		JSONArray all = data.getJSONArray("magazines");
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			list.put(String.valueOf(i), new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
					.put("pdf", m.optString("pdf", "magazine_" + m.getInt("id") + ".pdf")).put("image", "").put("template", "getPdf"));
		}
		return meta("Magazines").put("list", list);
	}

	JSONObject videos() throws JSONException {
		JSONObject list = list("", "");
		JSONArray all = data.getJSONArray("videos");
		for (int i = 0; i < all.length(); i++) {
			JSONObject v = all.getJSONObject(i);
			list.put(String.valueOf(i), new JSONObject(v.toString()).put("link", HOST + v.getString("link")).put("image", ""));
		}
		return meta("Videos").put("list", list);
	}

	/** A filter group: its items link to the list of the entities of each value. */
	JSONObject filter(String title, String template, String prefix, JSONArray values, String key) throws JSONException {
		JSONObject f = new JSONObject().put("_attributes", new JSONObject().put("title", title).put("template", template).put("link_prefix", prefix));
		for (int i = 0; i < values.length(); i++) {
			JSONObject v = values.getJSONObject(i);
			f.put(String.valueOf(i), new JSONObject().put("id", v.getInt("id")).put("name", v.getString("name")).put("link", String.valueOf(v.get(key))).put("template", template));
		}
		return f;
	}

	/** Rows sorted by name, with abc_id counting the first letters from 1; every letter goes in abc_list. */
	static JSONObject abc(List<JSONObject> rows, JSONObject reply) throws JSONException {
		rows.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
		JSONObject list = reply.getJSONObject("list");
		JSONObject letters = new JSONObject();
		String letter = null;
		int group = 0;
		for (int i = 0; i < rows.size(); i++) {
			String first = rows.get(i).getString("name").substring(0, 1).toUpperCase();
			if (!first.equals(letter)) {
				letters.put(String.valueOf(group), new JSONObject().put("name", first));
				group++;
				letter = first;
			}
			list.put(String.valueOf(i), rows.get(i).put("abc_id", group));
		}
		return reply.put("abc_list", letters);
	}

	JSONObject manufacturers(String[] p, boolean topPartners) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : objects(data.getJSONArray("manufacturers"))) {
			boolean shown = !topPartners || m.getBoolean("toppartner");
			if (p.length > 3) {
				shown &= m.getString(p[2]).equals(p[3]);
			}
			if (shown) {
				rows.add(row(m.getString("name"), "getFamilyList", "/promat/getFamilyList/man/" + m.getInt("id")).put("id", m.getInt("id")).put("logo", m.getString("logo")));
			}
		}
		String own = topPartners ? "getToppartnerList" : "getManufacturerList";
		JSONObject reply = meta(topPartners ? "Top partners" : "Manufacturers").put("list", list("getFamilyList", ""))
				.put("filters", new JSONArray()
						.put(filter("Country", own, "/promat/" + own + "/country/", data.getJSONArray("countries"), "code"))
						.put(filter("Category", own, "/promat/" + own + "/category/", data.getJSONArray("categories"), "code")));
		return abc(rows, reply);
	}

	JSONObject designers(String[] p) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject d : objects(data.getJSONArray("designers"))) {
			boolean shown = true;
			if (p.length > 3) {
				shown = false;
				for (JSONObject family : objects(data.getJSONArray("families"))) {
					shown |= family.getInt("designer") == d.getInt("id") && String.valueOf(family.getInt("manufacturer")).equals(p[3]);
				}
			}
			if (shown) {
				rows.add(row(d.getString("name"), "getFamilyList", "/promat/getFamilyList/designer/" + d.getInt("id")).put("id", d.getInt("id")));
			}
		}
		JSONObject reply = meta("Designers").put("list", list("getFamilyList", ""))
				.put("filters", new JSONArray().put(filter("Manufacturer", "getDesignerList", "/promat/getDesignerList/man/", data.getJSONArray("manufacturers"), "id")));
		return abc(rows, reply);
	}

	boolean matches(JSONObject family, String key, String value, JSONObject product) throws JSONException {
		switch (key) {
			case "man": return String.valueOf(family.getInt("manufacturer")).equals(value);
			case "designer": return String.valueOf(family.getInt("designer")).equals(value);
			case "category": return family.getString("category").equals(value);
			case "search":
				String name = product != null ? product.getString("name") : family.getString("name");
				return name.toLowerCase().contains(value.toLowerCase());
			default: return true;
		}
	}

	/** Products (or families) of the grid, filtered by the path's key and value, one page of them. */
	JSONObject grid(String name, String[] p) throws JSONException {
		String key = "", value = "";
		int page = 1, perPage = Integer.MAX_VALUE;
		for (int i = 2; i + 1 < p.length; i += 2) {
			if (p[i].equals("page")) {
				page = Integer.parseInt(p[i + 1]);
			} else if (p[i].equals("perpage")) {
				perPage = Integer.parseInt(p[i + 1]);
			} else {
				key = p[i];
				value = URLDecoder.decode(p[i + 1], StandardCharsets.UTF_8);
			}
		}
		boolean products = name.equals("getProductList");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject f : objects(data.getJSONArray("families"))) {
			if (name.equals("getCollectionList") && !f.getBoolean("collection")) {
				continue;
			}
			if (products) {
				for (JSONObject product : products(f)) {
					if (matches(f, key, value, product)) {
						rows.add(new JSONObject().put("id", product.getInt("id")).put("name", product.getString("name")).put("template", "getProduct")
								.put("link", "/promat/getProduct/id/" + product.getInt("id")).put("image", "product.png").put("is_new", f.getBoolean("is_new") ? "1" : "0"));
					}
				}
			} else if (matches(f, key, value, null)) {
				rows.add(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name")).put("template", "getFamily")
						.put("link", "/promat/getFamily/id/" + f.getInt("id")).put("image", f.getString("image")).put("is_new", f.getBoolean("is_new") ? "1" : "0"));
			}
		}
		int from = Math.min(rows.size(), (page - 1) * Math.min(perPage, rows.size() + 1));
		int to = (int) Math.min(rows.size(), (long) from + perPage);
		JSONObject list = list("", "");
		list.getJSONObject("_attributes").put("total", String.valueOf(rows.size()));
		for (int i = from; i < to; i++) {
			list.put(String.valueOf(i - from), rows.get(i));
		}
		JSONArray filters = new JSONArray()
				.put(filter("Manufacturer", name, "/promat/" + name + "/man/", data.getJSONArray("manufacturers"), "id"))
				.put(filter("Designer", name, "/promat/" + name + "/designer/", data.getJSONArray("designers"), "id"));
		return meta(products ? "Products" : name.equals("getFamilyList") ? "Families" : "Collections").put("list", list).put("filters", filters);
	}

	List<JSONObject> products(JSONObject family) throws JSONException {
		List<JSONObject> products = new ArrayList<JSONObject>();
		JSONArray variants = family.getJSONArray("variants");
		for (int i = 0; i < variants.length(); i++) {
			products.add(new JSONObject().put("id", family.getInt("id") * 100 + i + 1).put("name", family.getString("name") + ", " + variants.getString(i)));
		}
		return products;
	}

	JSONObject toolbar(int id) throws JSONException {
		return new JSONObject()
				.put("0", row("Favorites", "getFavoriteToolList", "/promat/getFavoriteToolList").put("index", 0).put("image", ""))
				.put("1", row("Request", "getRequestList", "/promat/getRequestList/id/" + id).put("index", 1).put("image", ""))
				.put("2", row("Homepage", "getLinkHomepage", "/promat/getLinkHomepage/id/" + id).put("index", 2).put("image", ""))
				.put("3", row("Price list", "getLinkPrice", "/promat/getLinkPrice/id/" + id).put("index", 3).put("image", ""));
	}

	JSONObject item(JSONObject family, int id, String name, JSONObject gallery) throws JSONException {
		return new JSONObject().put("id", id).put("pro_1st_id", family.getInt("id")).put("name", name).put("image", family.getString("image"))
				.put("text", family.getString("text")).put("designer1", find("designers", family.getInt("designer")).getString("name"))
				.put("man_name", find("manufacturers", family.getInt("manufacturer")).getString("name")).put("year", family.getString("year"))
				.put("man_num", "N-" + id).put("gallery", gallery);
	}

	static JSONObject gallery(String... images) throws JSONException {
		JSONObject gallery = new JSONObject();
		for (int i = 0; i < images.length; i++) {
			gallery.put(String.valueOf(i), new JSONObject().put("id", i + 1).put("image", images[i]).put("text", "").put("photographer", ""));
		}
		return gallery;
	}

	/** A family; its gallery shows its products, so the same reply serves the product gallery. */
	JSONObject family(JSONObject f) throws JSONException {
		int id = f.getInt("id");
		JSONObject rows = list("getProduct", "/promat/getProduct");
		List<JSONObject> products = products(f);
		String[] images = new String[products.size()];
		for (int i = 0; i < products.size(); i++) {
			JSONObject product = products.get(i);
			images[i] = "product.png";
			rows.put(String.valueOf(i), product.put("man_id", f.getInt("manufacturer")).put("man_name", find("manufacturers", f.getInt("manufacturer")).getString("name"))
					.put("image", "product.png").put("designer1", "").put("designer2", JSONObject.NULL).put("designer3", JSONObject.NULL)
					.put("link", "/id/" + product.getInt("id")).put("is_new", "0").put("man_num", JSONObject.NULL).put("year", JSONObject.NULL).put("text", JSONObject.NULL));
		}
		JSONObject projects = list("getProject", "");
		if (f.has("project")) {
			JSONObject p = find("projects", f.getInt("project"));
			projects.put("0", row(p.getString("name"), "getProject", "/promat/getProject/id/" + p.getInt("id")).put("id", p.getInt("id"))
					.put("profile", p.getString("profile")).put("image", p.getJSONArray("images").getString(0)).put("link_to_image", p.getJSONArray("images").getString(1)));
		}
		JSONObject reply = meta(f.getString("name")).put("item", item(f, id, f.getString("name"), gallery(images))).put("product_list", rows).put("project_list", projects);
		reply.getJSONObject("meta").put("tabbar_list", toolbar(id));
		return reply;
	}

	JSONObject product(int id) throws JSONException {
		JSONObject f = find("families", id / 100);
		String name = products(f).get(id % 100 - 1).getString("name");
		JSONObject reply = meta(name).put("item", item(f, id, name, gallery("product.png", f.getString("image"))));
		reply.getJSONObject("meta").put("tabbar_list", toolbar(id));
		return reply;
	}

	JSONObject projects() throws JSONException {
		JSONObject list = list("getProject", "");
		JSONArray all = data.getJSONArray("projects");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			list.put(String.valueOf(i), row(p.getString("name"), "getProject", "/promat/getProject/id/" + p.getInt("id")).put("id", p.getInt("id"))
					.put("profile", p.getString("profile")).put("image", p.getJSONArray("images").getString(0)));
		}
		return meta("Projects").put("list", list);
	}

	JSONObject project(JSONObject p) throws JSONException {
		int productId = p.getInt("product");
		JSONObject product = row(products(find("families", productId / 100)).get(productId % 100 - 1).getString("name"), "getProduct", "/promat/getProduct/id/" + productId)
				.put("id", productId).put("image", "product.png");
		JSONArray images = new JSONArray();
		JSONArray all = p.getJSONArray("images");
		for (int i = 0; i < all.length(); i++) {
			images.put(new JSONObject().put("id", i + 1).put("image", all.getString(i)).put("sub_title", "")
					.put("photographer", p.getString("photographer")).put("product_image", "product.png"));
		}
		JSONObject item = new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("sub_title", p.getString("sub_title"))
				.put("profile", p.getString("profile")).put("text", p.getString("text"));
		return meta(p.getString("name")).put("item", item).put("product_list", new JSONArray().put(product)).put("project_list", images);
	}

	/** The family whose QR text (its page address or its seven-digit id) is given in Base64. */
	JSONObject qr(String base64) throws JSONException {
		String text = new String(Base64.getMimeDecoder().decode(base64.replace("%2B", "+").replace("%2F", "/").replace("%3D", "=")), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(text);
		int id = m.find() ? Integer.parseInt(m.group(1)) : -1;
		JSONObject list = list("getFamily", "");
		list.put("0", new JSONObject().put("template", "getFamily").put("link", "/promat/getFamily/id/" + find("families", id).getInt("id")));
		return meta("QR").put("list", list);
	}

	JSONObject news(JSONArray all, String title) throws JSONException {
		JSONObject list = list("", "");
		for (int i = 0; i < all.length(); i++) {
			JSONObject n = all.getJSONObject(i);
			list.put(String.valueOf(i), new JSONObject().put("id", n.getInt("id")).put("name", n.getString("name")).put("text", n.getString("text"))
					.put("image", n.getString("image").isEmpty() ? "" : IMAGES + n.getString("image")).put("imageWidth", "60").put("imageHeight", "60")
					.put("template", "getNewsFeedDetail").put("link", n.getJSONArray("links")));
		}
		return meta(title).put("list", list);
	}

	JSONObject profile() throws JSONException {
		return meta("Profile").put("list", data.getJSONArray("profile"));
	}

	JSONObject retailers() throws JSONException {
		JSONObject list = new JSONObject();
		JSONArray all = data.getJSONArray("retailers");
		for (int i = 0; i < all.length(); i++) {
			list.put(String.valueOf(i), new JSONObject(all.getJSONObject(i).toString()).put("link", "").put("template", "getLinkHomepage"));
		}
		return meta("Retailers").put("list", list);
	}

	JSONObject offlineList() throws JSONException {
		JSONObject offline = data.getJSONObject("offline");
		JSONObject list = list("", "");
		list.put("0", new JSONObject().put("name", offline.getString("name")).put("template", "getOfflineFile")
				.put("link", HOST + "/offline/cache_" + offline.getInt("timestamp") + ".zip").put("timestamp", offline.getInt("timestamp"))
				.put("size", Math.max(0.01, Math.round(offlineZip().length / 10485.76) / 100.0)));
		list.put("1", row("Delete offline files", "clearOfflineFiles", ""));
		return meta("Offline").put("list", list);
	}

	JSONObject requestList(String id) throws JSONException {
		JSONObject list = new JSONObject();
		JSONArray all = data.getJSONArray("requests");
		for (int i = 0; i < all.length(); i++) {
			JSONObject r = all.getJSONObject(i);
			list.put(String.valueOf(i), row(r.getString("name"), r.getString("template"), "/promat/" + r.getString("template") + "/id/" + id));
		}
		return meta("Requests").put("list", list);
	}

	JSONObject favoriteTools() throws JSONException {
		JSONObject list = new JSONObject();
		JSONArray all = data.getJSONArray("favoriteTools");
		for (int i = 0; i < all.length(); i++) {
			list.put(String.valueOf(i), new JSONObject(all.getJSONObject(i).toString()).put("link", ""));
		}
		return meta("Favorites").put("list", list);
	}

	/** The homepage or price list address of the manufacturer of a family, or of a product (id = family id * 100 + n). */
	JSONObject link(int id, String name) throws JSONException {
		JSONObject m = find("manufacturers", find("families", id < 100 ? id : id / 100).getInt("manufacturer"));
		String link = m.getString("homepage") + (name.equals("getLinkPrice") ? "prices" : "");
		return meta("").put("list", new JSONObject().put("0", new JSONObject().put("link", link)));
	}

	JSONObject options(JSONArray all) throws JSONException {
		JSONObject list = new JSONObject();
		for (int i = 0; i < all.length(); i++) {
			list.put(String.valueOf(i), all.get(i));
		}
		return meta("").put("list", list);
	}

	/** A form post: its name and e-mail must be filled and its fields be the form's; an accepted post is kept. */
	JSONObject post(String kind, String body) throws JSONException {
		Map<String, String> fields = new ConcurrentHashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1), URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1));
			}
		}
		if (!data.getJSONObject("forms").has(kind)) {
			return new JSONObject().put("error", "unknown request " + kind);
		}
		for (String field : REQUIRED) {
			if (!fields.containsKey(field)) {
				return new JSONObject().put("error", field + " is missing");
			}
		}
		String known = data.getJSONObject("forms").getJSONArray(kind).toString() + "[\"mobile\",\"id\"]";
		for (String field : fields.keySet()) {
			if (!known.contains("\"" + field + "\"")) {
				return new JSONObject().put("error", field + " is not a field of " + kind);
			}
		}
		fields.put("kind", kind);
		posts.add(fields);
		return new JSONObject().put("success", true);
	}

	// ---- files ----

	/** A one-page PDF that lists the favourites' products, or names the magazine. */
	byte[] pdf(String name) throws JSONException {
		List<String> lines = new ArrayList<String>();
		Matcher m = Pattern.compile("favorites_([\\d-]+)\\.pdf").matcher(name);
		if (m.matches()) {
			lines.add("Favorites");
			for (String id : m.group(1).split("-")) {
				int productId = Integer.parseInt(id);
				lines.add(productId + " " + products(find("families", productId / 100)).get(productId % 100 - 1).getString("name"));
			}
		} else {
			Matcher mag = Pattern.compile("magazine_(\\d+)\\.pdf").matcher(name);
			mag.matches();
			lines.add(find("magazines", Integer.parseInt(mag.group(1))).getString("title"));
		}
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 18 TL");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
		};
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	byte[] skinZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, skinFolder, "");
		}
		return bytes.toByteArray();
	}

	void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				addToZip(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
	}

	/** The offline package: the replies of its links and their images, named as the app names its cache files. */
	public byte[] offlineZip() throws JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			JSONArray links = data.getJSONObject("offline").getJSONArray("links");
			for (int i = 0; i < links.length(); i++) {
				String link = links.getString(i);
				zip.putNextEntry(new ZipEntry(md5((API + link).replace("//", "/").replace("http:/", "http://"))));
				zip.write(reply(link).toString().getBytes(StandardCharsets.UTF_8));
			}
			for (File image : new File(folder, "img").listFiles()) {
				zip.putNextEntry(new ZipEntry(md5(IMAGES + image.getName())));
				zip.write(Files.readAllBytes(image.toPath()));
			}
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
		return bytes.toByteArray();
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- transport ----

	static byte[] gzip(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
			gz.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** A gzip JSON reply with its ETag, or 304 when the client has that ETag already. */
	void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
		String body = reply.toString();
		String etag = "\"" + md5(body) + "\"";
		String asked = ex.getRequestHeaders().getFirst("If-None-Match");
		if (asked != null && !asked.isEmpty() && asked.equals(etag)) {
			addETag(ex, etag);
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		send(ex, 200, "application/json", gzip(body), etag);
	}

	/**
	 * The app reads the header as exactly "ETag", and the JDK's Headers would send "Etag", so the
	 * header goes into their map as it is (the build opens com.sun.net.httpserver for this).
	 */
	@SuppressWarnings("unchecked")
	static void addETag(HttpExchange ex, String etag) {
		try {
			Field map = Headers.class.getDeclaredField("map");
			map.setAccessible(true);
			((Map<String, List<String>>) map.get(ex.getResponseHeaders())).put("ETag", Collections.singletonList(etag));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void send(HttpExchange ex, int status, String type, byte[] body, String etag) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		if (etag != null) {
			addETag(ex, etag);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The whole file, or with "Range: bytes=n-" the part from byte n on; it goes out as over a
	 * slow line, 128 bytes each 20 ms, so that its download shows progress.
	 */
	void sendRange(HttpExchange ex, byte[] file) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		ex.getResponseHeaders().add("Content-Type", "application/zip");
		if (from > 0) {
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
		}
		ex.sendResponseHeaders(from > 0 ? 206 : 200, file.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = from; i < file.length; i += 128) {
				out.write(file, i, Math.min(128, file.length - i));
				out.flush();
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
