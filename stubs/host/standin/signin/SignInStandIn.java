// Plain stand-in for the Okta sign-in service (the authn API and an OpenID Connect authorization
// server), serving HTTPS on 127.0.0.1. A sign-in service is not rebuilt here: this only lets the
// app's code and Okta's real libraries run. Users come from stubs/data.json; session tokens, codes,
// access and refresh tokens are generated per request, kept in memory and checked when presented;
// ID tokens are JWTs signed RS256 with the key of the PKCS12 key store that also serves TLS.
package standin.signin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Every request goes through answer, which picks a handler by method and path and keeps all grants
 * in four in-memory maps; unlike a real Okta org, the clients and their redirect URIs are fixed in
 * CLIENTS, no client secret is read, and the only way to sign in is the authn session token handed
 * to authorize, with no hosted login page and no browser session.
 */
public final class SignInStandIn {
  private static final Gson GSON = new Gson();
  private static final String AS = "/oauth2/default"; // the authorization server's path
  private static final long TOKEN_SECONDS = 3600, SESSION_TOKEN_SECONDS = 300, CODE_SECONDS = 120;
  /** The app's OIDC clients (src/main/res/raw/*.json) and the redirect URIs each may use. */
  private static final List<String> REDIRECTS =
      List.of("com.vptarasov.montgomery_app:/callback", "com.vptarasov.montgomery_app:/logout");
  private static final Map<String, List<String>> CLIENTS =
      Map.of("lead-capture-app", REDIRECTS, "lead-capture-profile", REDIRECTS);

  static {
    Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
  }

  static final class Data { List<User> users; }
  /** apps: the clients the user is assigned to; none given means every client. */
  static final class User { String id, username, password, email, name; List<String> apps; }
  /** What a session token, code, access or refresh token stands for. */
  private static final class Grant {
    final User user; final String client, scope; final long expires; String redirect, nonce, challenge;
    Grant(User user, String client, String scope, long seconds) {
      this.user = user; this.client = client; this.scope = scope; expires = Instant.now().getEpochSecond() + seconds;
    }
    boolean live() { return Instant.now().getEpochSecond() < expires; }
    boolean has(String s) { return Arrays.asList(scope.split(" ")).contains(s); }
  }

  private final List<User> users;
  private final PrivateKey signingKey;
  private final RSAPublicKey publicKey;
  private final String keyId;
  private final MockWebServer server = new MockWebServer();
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Grant> sessionTokens = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>(),
      accessTokens = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>();

  private SignInStandIn(List<User> users, PrivateKey key, RSAPublicKey publicKey, String keyId) {
    this.users = users;
    this.signingKey = key;
    this.publicKey = publicKey;
    this.keyId = keyId;
  }

  public static SignInStandIn start(Path dataFile, Path keystoreFile, String keystorePassword) throws IOException {
    Data data;
    try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
      data = GSON.fromJson(in, Data.class);
    }
    if (data == null || data.users == null) throw new IOException("No users in " + dataFile);
    char[] password = keystorePassword.toCharArray();
    try (InputStream in = Files.newInputStream(keystoreFile)) {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(in, password);
      String alias = store.containsAlias("standin") ? "standin" : store.aliases().nextElement();
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      SignInStandIn standIn = new SignInStandIn(data.users, (PrivateKey) store.getKey(alias, password),
          (RSAPublicKey) store.getCertificate(alias).getPublicKey(), alias);
      standIn.server.useHttps(tls.getSocketFactory(), false);
      standIn.server.setDispatcher(new Dispatcher() {
        @Override public MockResponse dispatch(RecordedRequest request) {
          return standIn.answer(request);
        }
      });
      standIn.server.start(InetAddress.getByName("127.0.0.1"), 0);
      return standIn;
    } catch (GeneralSecurityException e) {
      throw new IOException("Cannot use key store " + keystoreFile + ": " + e.getMessage(), e);
    }
  }

  public String url() {
    return "https://127.0.0.1:" + server.getPort();
  }

  public void stop() throws IOException {
    server.shutdown();
  }

  /** Runs the stand-in alone: {@code main(dataFile, keystoreFile, keystorePassword)}. */
  public static void main(String[] args) throws Exception {
    SignInStandIn standIn = start(Paths.get(args[0]), Paths.get(args[1]), args[2]);
    System.out.println(standIn.url());
    Thread.currentThread().join();
  }

  private MockResponse answer(RecordedRequest request) {
    HttpUrl url = request.getRequestUrl();
    String body = request.getBody().readUtf8();
    try {
      switch (request.getMethod() + " " + url.encodedPath()) {
        case "POST /api/v1/authn": return authn(body);
        case "GET " + AS + "/.well-known/openid-configuration": return json(200, discovery());
        case "GET " + AS + "/v1/authorize": return authorize(url);
        case "POST " + AS + "/v1/token": return token(form(body));
        case "GET " + AS + "/v1/userinfo":
        case "POST " + AS + "/v1/userinfo": return userInfo(request.getHeader("Authorization"));
        case "GET " + AS + "/v1/keys": return json(200, keys());
        case "POST " + AS + "/v1/revoke": return revoke(form(body));
        case "POST " + AS + "/v1/introspect": return introspect(form(body));
        case "GET " + AS + "/v1/logout": return logout(url);
        default: return json(404, error("not_found", request.getMethod() + " " + url.encodedPath()));
      }
    } catch (RuntimeException e) { // an unreadable body
      return json(400, error("invalid_request", String.valueOf(e.getMessage())));
    } catch (GeneralSecurityException e) {
      return json(500, error("server_error", e.toString()));
    }
  }

  /** A form body (application/x-www-form-urlencoded) read as a URL's query. */
  private static HttpUrl form(String body) {
    return HttpUrl.get("http://form/?" + body);
  }

  // Authn API: username and password in, a one-time session token out.
  private MockResponse authn(String body) {
    JsonObject in = GSON.fromJson(body, JsonObject.class);
    String username = in != null && in.has("username") ? in.get("username").getAsString() : null;
    String password = in != null && in.has("password") ? in.get("password").getAsString() : null;
    User user = users.stream().filter(u -> u.username.equalsIgnoreCase(String.valueOf(username))
        && u.password.equals(password)).findFirst().orElse(null);
    if (user == null) {
      return json(401, obj("errorCode", "E0000004", "errorSummary", "Authentication failed",
          "errorLink", "E0000004", "errorId", "oae" + newToken().substring(0, 20), "errorCauses", List.of()));
    }
    // Only SUCCESS or a 401 failure is ever returned; none of the authn API's other transaction
    // states, such as MFA_REQUIRED, LOCKED_OUT or PASSWORD_EXPIRED, are produced.
    Grant session = new Grant(user, null, "", SESSION_TOKEN_SECONDS);
    String sessionToken = newToken();
    sessionTokens.put(sessionToken, session);
    return json(200, obj("expiresAt", Instant.ofEpochSecond(session.expires).toString(), "status", "SUCCESS",
        "sessionToken", sessionToken,
        "_embedded", obj("user", obj("id", user.id, "profile", obj("login", user.username)))));
  }

  private JsonObject discovery() {
    String issuer = url() + AS;
    // registration_endpoint is advertised here, but answer has no case for it, so a request to it
    // gets the 404 not_found reply.
    return obj("issuer", issuer, "authorization_endpoint", issuer + "/v1/authorize",
        "token_endpoint", issuer + "/v1/token", "userinfo_endpoint", issuer + "/v1/userinfo",
        "registration_endpoint", url() + "/oauth2/v1/clients", "jwks_uri", issuer + "/v1/keys",
        "introspection_endpoint", issuer + "/v1/introspect", "revocation_endpoint", issuer + "/v1/revoke",
        "end_session_endpoint", issuer + "/v1/logout", "response_types_supported", List.of("code"),
        "grant_types_supported", List.of("authorization_code", "refresh_token"),
        "scopes_supported", List.of("openid", "profile", "email", "offline_access"),
        "code_challenge_methods_supported", List.of("S256"), "subject_types_supported", List.of("public"),
        "id_token_signing_alg_values_supported", List.of("RS256"));
  }

  // Authorization code flow with a session token instead of a login page (Okta's prompt-less way).
  private MockResponse authorize(HttpUrl url) {
    String client = url.queryParameter("client_id"), redirect = url.queryParameter("redirect_uri");
    if (!CLIENTS.containsKey(client) || !CLIENTS.get(client).contains(redirect)) {
      return json(400, error("invalid_client", "Unknown client_id or redirect_uri"));
    }
    String state = url.queryParameter("state"), scope = String.valueOf(url.queryParameter("scope"));
    Grant session = url.queryParameter("sessionToken") == null ? null
        : sessionTokens.remove(url.queryParameter("sessionToken"));
    // A missing or spent sessionToken ends in login_required on the redirect, where Okta would
    // show its sign-in page (unless prompt=none). PKCE with S256 is required for every client, and
    // a user whose apps list is null may use any client.
    String problem = !"code".equals(url.queryParameter("response_type")) ? "unsupported_response_type"
        : !Arrays.asList(scope.split(" ")).contains("openid") ? "invalid_scope"
        : url.queryParameter("code_challenge") == null
            || !"S256".equals(url.queryParameter("code_challenge_method")) ? "invalid_request"
        : session == null || !session.live() ? "login_required"
        : session.user.apps != null && !session.user.apps.contains(client) ? "access_denied" : null;
    String location = redirect + (redirect.contains("?") ? "&" : "?");
    if (problem != null) {
      location += "error=" + encode(problem) + "&error_description=" + encode("The request was refused: " + problem);
    } else {
      Grant code = new Grant(session.user, client, scope, CODE_SECONDS);
      code.redirect = redirect;
      code.nonce = url.queryParameter("nonce");
      code.challenge = url.queryParameter("code_challenge");
      String value = newToken();
      codes.put(value, code);
      location += "code=" + encode(value);
    }
    if (state != null) location += "&state=" + encode(state);
    return new MockResponse().setResponseCode(302).setHeader("Location", location);
  }

  private MockResponse token(HttpUrl form) throws GeneralSecurityException {
    String client = form.queryParameter("client_id");
    String grantType = String.valueOf(form.queryParameter("grant_type"));
    if (!CLIENTS.containsKey(client)) return json(401, error("invalid_client", "Unknown client_id"));
    if (grantType.equals("authorization_code")) {
      Grant code = form.queryParameter("code") == null ? null : codes.remove(form.queryParameter("code"));
      String verifier = form.queryParameter("code_verifier");
      if (code == null || !code.live() || !client.equals(code.client)
          || !code.redirect.equals(form.queryParameter("redirect_uri"))) {
        return json(400, error("invalid_grant", "The authorization code is invalid or has expired."));
      }
      if (verifier == null || !code.challenge.equals(base64Url(sha256(verifier)))) {
        return json(400, error("invalid_grant", "PKCE verification failed."));
      }
      return json(200, issue(code.user, client, code.scope, code.nonce));
    }
    if (grantType.equals("refresh_token")) {
      Grant refresh = form.queryParameter("refresh_token") == null ? null
          : refreshTokens.get(form.queryParameter("refresh_token"));
      if (refresh == null || !client.equals(refresh.client)) {
        return json(400, error("invalid_grant", "The refresh token is invalid or expired."));
      }
      return json(200, issue(refresh.user, client, refresh.scope, null));
    }
    return json(400, error("unsupported_grant_type", "Unsupported grant_type " + grantType));
  }

  private JsonObject issue(User user, String client, String scope, String nonce)
      throws GeneralSecurityException {
    Grant access = new Grant(user, client, scope, TOKEN_SECONDS);
    String accessToken = newToken();
    accessTokens.put(accessToken, access);
    JsonObject out =
        obj("token_type", "Bearer", "expires_in", TOKEN_SECONDS, "access_token", accessToken, "scope", scope);
    if (access.has("offline_access")) {
      String refreshToken = newToken();
      refreshTokens.put(refreshToken, new Grant(user, client, scope, Long.MAX_VALUE / 2));
      out.addProperty("refresh_token", refreshToken);
    }
    if (access.has("openid")) out.addProperty("id_token", idToken(user, client, nonce));
    return out;
  }

  private String idToken(User user, String client, String nonce) throws GeneralSecurityException {
    long now = Instant.now().getEpochSecond();
    JsonObject header = obj("kid", keyId, "alg", "RS256");
    JsonObject claims = obj("iss", url() + AS, "aud", client, "sub", user.id, "iat", now,
        "exp", now + TOKEN_SECONDS, "auth_time", now, "jti", "ID." + newToken(), "nonce", nonce,
        "email", user.email, "name", user.name, "preferred_username", user.username);
    String signed = base64Url(GSON.toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
        + base64Url(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
    Signature rs256 = Signature.getInstance("SHA256withRSA");
    rs256.initSign(signingKey);
    rs256.update(signed.getBytes(StandardCharsets.US_ASCII));
    return signed + "." + base64Url(rs256.sign());
  }

  private MockResponse userInfo(String authorization) {
    Grant access = authorization == null || !authorization.startsWith("Bearer ") ? null
        : accessTokens.get(authorization.substring("Bearer ".length()).trim());
    if (access == null || !access.live()) {
      return json(401, error("invalid_token", "The access token is invalid."))
          .setHeader("WWW-Authenticate", "Bearer error=\"invalid_token\"");
    }
    // The claims come straight from the user whatever scope the token was granted, whereas Okta
    // returns the email and profile claims only when the email and profile scopes were granted.
    return json(200, obj("sub", access.user.id, "email", access.user.email, "name", access.user.name,
        "preferred_username", access.user.username));
  }

  private JsonObject keys() {
    return obj("keys", List.of(obj("kty", "RSA", "alg", "RS256", "use", "sig", "kid", keyId,
        "n", base64Url(unsigned(publicKey.getModulus())), "e", base64Url(unsigned(publicKey.getPublicExponent())))));
  }

  private MockResponse revoke(HttpUrl form) {
    String client = form.queryParameter("client_id"), token = form.queryParameter("token");
    if (!CLIENTS.containsKey(client)) return json(401, error("invalid_client", "Unknown client_id"));
    if (token == null) return json(400, error("invalid_request", "token is required"));
    accessTokens.remove(token);
    refreshTokens.remove(token);
    return new MockResponse().setResponseCode(200);
  }

  private MockResponse introspect(HttpUrl form) {
    String client = form.queryParameter("client_id"), token = String.valueOf(form.queryParameter("token"));
    if (!CLIENTS.containsKey(client)) return json(401, error("invalid_client", "Unknown client_id"));
    Grant grant = accessTokens.containsKey(token) ? accessTokens.get(token) : refreshTokens.get(token);
    if (grant == null || !grant.live() || !client.equals(grant.client)) return json(200, obj("active", false));
    boolean access = accessTokens.containsKey(token);
    return json(200, obj("active", true, "token_type", access ? "Bearer" : "refresh_token", "scope", grant.scope,
        "client_id", grant.client, "username", grant.user.username, "sub", grant.user.id,
        "exp", access ? grant.expires : null));
  }

  /**
   * id_token_hint is not read and nothing is ended on the server, since no browser session exists
   * here; only the post_logout_redirect_uri is checked against the known redirect URIs.
   */
  private MockResponse logout(HttpUrl url) {
    String redirect = url.queryParameter("post_logout_redirect_uri"), state = url.queryParameter("state");
    if (redirect == null) return new MockResponse().setResponseCode(200);
    if (CLIENTS.values().stream().noneMatch(uris -> uris.contains(redirect))) {
      return json(400, error("invalid_request", "Unknown post_logout_redirect_uri"));
    }
    return new MockResponse().setResponseCode(302)
        .setHeader("Location", redirect + (state == null ? "" : "?state=" + encode(state)));
  }

  private static JsonObject error(String code, String description) {
    return obj("error", code, "error_description", description);
  }

  /** A JSON object from name, value pairs; null values are left out. */
  private static JsonObject obj(Object... pairs) {
    JsonObject out = new JsonObject();
    for (int i = 0; i < pairs.length; i += 2) {
      if (pairs[i + 1] != null) out.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
    }
    return out;
  }

  private static MockResponse json(int status, JsonObject body) {
    return new MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
  }

  private String newToken() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return base64Url(bytes);
  }

  private static byte[] sha256(String text) throws GeneralSecurityException {
    return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII));
  }

  private static byte[] unsigned(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
