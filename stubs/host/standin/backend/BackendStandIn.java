// Stand-in for the app's backend HTTP API, which can't be had here.
// It does the real work from what it is sent: requests are checked and answered from state kept
// in memory (users, shows, badges and leads loaded from stubs/data.json; new scans, notes and
// free scans are added to that state), export files are written to a work folder.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class BackendStandIn {
  static final int PAGE_SIZE = 5;
  private static final String DATE_PATTERN = "yyyy/M/dd HH:mm:ss";
  private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  static {
    System.setProperty("java.awt.headless", "true");
    SERVER_LOG.setLevel(Level.WARNING); // MockWebServer logs every request at INFO
  }

  // Shapes of stubs/data.json (filled by Gson).
  static final class Data { List<User> users; List<Show> shows; List<Badge> badges; List<Lead> leads; }
  static final class User { String id, username, password, email, name; List<String> shows; }
  static final class Show { String show_code, show_name, show_start, show_end; }
  static final class Badge { String barcode, barcode_type, name, job_title, company, email, phone, mobile; }
  static final class Lead { String show_code, barcode, scanned_date, scanned_by, notes; int scan_id; }

  private final Data data;
  private final Path workDir;
  private final MockWebServer server = new MockWebServer();
  private final Map<String, List<String>> freeScans = new LinkedHashMap<>();
  private final List<String> requests = new ArrayList<>();

  private BackendStandIn(Data data, Path workDir) {
    this.data = data;
    this.workDir = workDir;
  }

  public static BackendStandIn start(Path dataFile, Path workDir) throws IOException {
    Data data;
    try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
      data = GSON.fromJson(in, Data.class);
    } catch (RuntimeException e) {
      throw new IOException("Cannot read " + dataFile + ": " + e.getMessage(), e);
    }
    if (data == null) throw new IOException("Empty data file " + dataFile);
    if (data.users == null) data.users = new ArrayList<>();
    if (data.shows == null) data.shows = new ArrayList<>();
    if (data.badges == null) data.badges = new ArrayList<>();
    if (data.leads == null) data.leads = new ArrayList<>();
    for (Lead lead : data.leads) lead.show_code = baseCode(lead.show_code);
    Files.createDirectories(workDir);
    BackendStandIn standIn = new BackendStandIn(data, workDir);
    standIn.server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        return standIn.handle(request);
      }
    });
    standIn.server.start(InetAddress.getByName("127.0.0.1"), 0);
    return standIn;
  }

  public String url() {
    return "http://127.0.0.1:" + server.getPort() + "/";
  }

  public void stop() {
    try {
      server.shutdown();
    } catch (IOException ignored) {
      // already down
    }
  }

  public synchronized List<Map<String, Object>> leads(String showCode) {
    List<Map<String, Object>> result = new ArrayList<>();
    for (Lead lead : leadsOf(baseCode(showCode))) result.add(leadJson(lead));
    return result;
  }

  public synchronized List<String> freeScans(String email) {
    return new ArrayList<>(freeScans.getOrDefault(email, List.of()));
  }

  /** Each request so far as "METHOD /path?query", in arrival order. */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  public static void main(String[] args) throws Exception {
    BackendStandIn standIn = start(Paths.get("stubs/data.json"), Paths.get("target/backend-standin"));
    Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    System.out.println(standIn.url());
    Thread.currentThread().join();
  }

  // ---- request handling ----

  private synchronized MockResponse handle(RecordedRequest request) {
    requests.add(request.getMethod() + " " + request.getPath());
    try {
      HttpUrl url = request.getRequestUrl();
      List<String> path = url.pathSegments();
      String method = request.getMethod();
      String first = path.get(0);
      boolean get = "GET".equals(method), put = "PUT".equals(method);
      if (path.size() == 2 && get && first.equals("logo") && path.get(1).endsWith(".png")) {
        String code = path.get(1).substring(0, path.get(1).length() - 4);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(logo(code)));
      }
      if (path.size() == 2 && put && first.equals("freescans")) {
        freeScans.computeIfAbsent(path.get(1), k -> new ArrayList<>()).add(request.getBody().readUtf8());
        return json(200, message("ok", "Scan recorded"));
      }
      if (path.size() != 1) return notFound();
      if (get && first.equals("forgot_password")) return forgotPassword(param(url, "email"));
      boolean authed = (get && List.of("user", "scans", "export", "logout").contains(first))
          || (put && first.equals("scans"));
      if (!authed) return notFound();
      User user = authenticate(request.getHeader("Authorization"));
      if (user == null) {
        return json(401, message("error", "unauthorized")).setStatus("HTTP/1.1 401 UNAUTHORIZED");
      }
      switch (put ? "PUT " + first : first) {
        case "user": return json(200, Map.of("shows", showsOf(user)));
        case "scans": return json(200, page(baseCode(param(url, "show_code")),
            toInt(param(url, "start")), param(url, "filter"), param(url, "order")));
        case "PUT scans": return putScan(request.getBody().readUtf8());
        case "export": return export(baseCode(param(url, "show_code")));
        default: return json(200, Map.of("status", "ok")); // logout
      }
    } catch (RuntimeException | IOException e) {
      return json(500, message("error", "internal error: " + e));
    }
  }

  private User authenticate(String header) {
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
    String[] parts = header.substring(7).trim().split("\\.", -1);
    if (parts.length != 3) return null;
    try {
      String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
      JsonObject claims = GSON.fromJson(payload, JsonObject.class);
      JsonElement sub = claims.get("sub"), exp = claims.get("exp");
      if (sub == null || exp == null || exp.getAsLong() <= System.currentTimeMillis() / 1000) return null;
      for (User user : data.users) if (sub.getAsString().equals(user.id)) return user;
    } catch (RuntimeException e) {
      return null; // not base64url, not JSON, or claims of the wrong type
    }
    return null;
  }

  private List<Map<String, Object>> showsOf(User user) {
    List<Map<String, Object>> shows = new ArrayList<>();
    for (String code : user.shows == null ? List.<String>of() : user.shows) {
      for (Show show : data.shows) {
        if (!code.equals(show.show_code)) continue;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("show_logo", url() + "logo/" + baseCode(code) + ".png");
        json.put("show_name", s(show.show_name));
        json.put("show_start", s(show.show_start));
        json.put("show_end", s(show.show_end));
        json.put("show_code", show.show_code);
        shows.add(json);
      }
    }
    return shows;
  }

  private MockResponse putScan(String body) {
    JsonObject req;
    try {
      req = GSON.fromJson(body, JsonObject.class);
    } catch (RuntimeException e) {
      req = null;
    }
    if (req == null) return json(400, message("error", "bad request"));
    int scanId = req.has("scan_id") && !req.get("scan_id").isJsonNull() ? req.get("scan_id").getAsInt() : 0;
    String show = baseCode(str(req, "showCode"));
    if (scanId == 0) {
      String barcode = str(req, "barcode"), date = str(req, "scannedDate");
      if (badge(barcode) == null) return json(200, message("error", "Unknown badge " + barcode));
      boolean duplicate = leadsOf(show).stream()
          .anyMatch(l -> barcode.equals(l.barcode) && date.equals(l.scanned_date));
      if (!duplicate) {
        Lead lead = new Lead();
        lead.show_code = show;
        lead.scan_id = data.leads.stream().mapToInt(l -> l.scan_id).max().orElse(0) + 1;
        lead.barcode = barcode;
        lead.scanned_by = str(req, "scannedBy");
        lead.scanned_date = date;
        lead.notes = str(req, "notes");
        data.leads.add(lead);
      }
    } else {
      Lead lead = leadsOf(show).stream().filter(l -> l.scan_id == scanId).findFirst().orElse(null);
      if (lead == null) return json(200, message("error", "Unknown scan " + scanId));
      lead.notes = str(req, "notes");
    }
    return json(200, page(show, 0, "scan_date", "desc"));
  }

  private Map<String, Object> page(String show, int start, String filter, String order) {
    List<Lead> sorted = sorted(show, filter, !"desc".equalsIgnoreCase(order));
    int from = Math.min(Math.max(start, 0), sorted.size());
    List<Map<String, Object>> page = new ArrayList<>();
    for (Lead lead : sorted.subList(from, Math.min(from + PAGE_SIZE, sorted.size()))) page.add(leadJson(lead));
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("status", "ok");
    json.put("total", sorted.size());
    json.put("data", page);
    return json;
  }

  private List<Lead> sorted(String show, String filter, boolean ascending) {
    Function<Lead, String> name = l -> s(badgeOrEmpty(l.barcode).name).trim().toLowerCase(Locale.ROOT);
    Comparator<Lead> order;
    switch (filter == null ? "" : filter) {
      case "company_name":
        order = Comparator.comparing(l -> s(badgeOrEmpty(l.barcode).company).toLowerCase(Locale.ROOT));
        break;
      case "first_name":
        order = Comparator.comparing(l -> name.apply(l).split(" ", 2)[0]);
        break;
      case "last_name":
        order = Comparator.comparing(l -> { String[] p = name.apply(l).split(" ", 2); return p[p.length - 1]; });
        break;
      default: // scan_date
        order = Comparator.comparing(l -> parseDate(l.scanned_date), Comparator.nullsFirst(Comparator.naturalOrder()));
    }
    order = order.thenComparingInt(l -> l.scan_id);
    List<Lead> leads = leadsOf(show);
    leads.sort(ascending ? order : order.reversed());
    return leads;
  }

  private MockResponse export(String show) throws IOException {
    List<Lead> leads = sorted(show, "scan_date", true);
    if (leads.isEmpty()) return json(200, message("error", "No leads to export"));
    StringBuilder csv = new StringBuilder();
    List<String> header = new ArrayList<>(leadJson(leads.get(0)).keySet());
    csv.append(String.join(",", header)).append("\r\n");
    for (Lead lead : leads) {
      List<String> cells = new ArrayList<>();
      for (Object value : leadJson(lead).values()) cells.add(csvCell(String.valueOf(value)));
      csv.append(String.join(",", cells)).append("\r\n");
    }
    Files.write(workDir.resolve(show + ".csv"), csv.toString().getBytes(StandardCharsets.UTF_8));
    return json(200, message("ok", "Export sent"));
  }

  private MockResponse forgotPassword(String email) {
    String e = s(email);
    boolean known = data.users.stream().anyMatch(u -> e.equalsIgnoreCase(u.email));
    return json(200, known ? message("ok", "A password reset link has been sent to " + e)
        : message("error", "No account for " + e));
  }

  private static byte[] logo(String code) throws IOException {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    int hash = baseCode(code).hashCode();
    Color colour = Color.getHSBColor((hash & 0xffff) / 65536f, 0.65f, 0.85f);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, colour.getRGB());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  // ---- helpers ----

  private List<Lead> leadsOf(String show) {
    List<Lead> leads = new ArrayList<>();
    for (Lead lead : data.leads) if (lead.show_code.equals(show)) leads.add(lead);
    return leads;
  }

  private Badge badge(String barcode) {
    for (Badge badge : data.badges) if (badge.barcode != null && badge.barcode.equals(barcode)) return badge;
    return null;
  }

  private Badge badgeOrEmpty(String barcode) {
    Badge badge = badge(barcode);
    return badge != null ? badge : new Badge();
  }

  private Map<String, Object> leadJson(Lead lead) {
    Badge badge = badgeOrEmpty(lead.barcode);
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("scan_id", lead.scan_id);
    json.put("barcode", s(lead.barcode));
    json.put("barcode_type", s(badge.barcode_type));
    json.put("scanned_date", s(lead.scanned_date));
    json.put("scanned_by", s(lead.scanned_by));
    json.put("name", s(badge.name));
    json.put("job_title", s(badge.job_title));
    json.put("company", s(badge.company));
    json.put("email", s(badge.email));
    json.put("phone", s(badge.phone));
    json.put("mobile", s(badge.mobile));
    json.put("notes", s(lead.notes));
    return json;
  }

  static String baseCode(String code) {
    String c = s(code);
    for (String suffix : new String[] {"-svat", "-ecv", "-necv"}) {
      if (c.endsWith(suffix)) return c.substring(0, c.length() - suffix.length());
    }
    return c;
  }

  private static Date parseDate(String text) {
    try {
      return new SimpleDateFormat(DATE_PATTERN).parse(s(text));
    } catch (ParseException e) {
      return null;
    }
  }

  private static String csvCell(String value) {
    boolean quote = value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r");
    return quote ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
  }

  private static int toInt(String text) {
    try {
      return Integer.parseInt(s(text).trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String param(HttpUrl url, String name) {
    return url.queryParameter(name);
  }

  private static String str(JsonObject object, String name) {
    JsonElement value = object.get(name);
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }

  private static String s(String value) {
    return value == null ? "" : value;
  }

  private static Map<String, Object> message(String status, String message) {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("status", status);
    json.put("message", message);
    return json;
  }

  private static MockResponse notFound() {
    return json(404, message("error", "not found"));
  }

  private static MockResponse json(int code, Object body) {
    return new MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
  }
}
