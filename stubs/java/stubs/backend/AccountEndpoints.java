/*
 * Stand-in for the account side of the event backend (Services: LEA login, registration, forgot
 * and change password, profile update, link with Facebook, notification settings, push token) and
 * for the TIC single sign-on pages that TicLoginFragment loads. Users are kept in memory: an LEA
 * account is made by registration (also through Facebook), a TIC account by addTicAccount (the
 * TIC side is not part of this backend). Each call checks what the client sends (the MD5 token,
 * the password) and answers from that state in the shape that AccountManager and
 * AbstractNotificationSettingsFragment parse.
 */
package stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class AccountEndpoints {

    /** The status that the client takes for success (LoginStatus.SUCCESS in lower case). */
    static final String SUCCESS = "success";
    static final String FAILED = "failed";

    /** A user of the backend: an LEA account ("lea-" id) or a TIC account ("tid-" id). */
    public static class User {
        public final String endUserId;
        public final String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String gender = "ns";
        public String socialMediaType;
        public String socialMediaToken;
        public String socialMediaUserId;

        User(String endUserId, String email, String password) {
            this.endUserId = endUserId;
            this.email = email;
            this.password = password;
        }
    }

    private final Map<String, User> leaUsers = new HashMap<>();
    private final Map<String, User> ticUsers = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    /** Per user id (also a device's "did-" id): push and e-mail notifications, push token. */
    private final Map<String, Boolean> pushNotifications = new HashMap<>();
    private final Map<String, Boolean> mailNotifications = new HashMap<>();
    private final Map<String, String> firebaseTokens = new HashMap<>();
    private int lastId;

    AccountEndpoints(Map<String, HttpHandler> endpoints) {
        endpoints.put("POST /api/leaLogin", this::leaLogin);
        endpoints.put("POST /api/leaRegistration", this::leaRegistration);
        endpoints.put("POST /api/leaForgotPassword", this::leaForgotPassword);
        endpoints.put("POST /api/leaChangePassword", this::leaChangePassword);
        endpoints.put("POST /api/leaUpdateUserInfo", this::leaUpdateUserInfo);
        endpoints.put("POST /api/linkWithSocialMedia", this::linkWithSocialMedia);
        endpoints.put("POST /api/updateFirebaseToken", this::updateFirebaseToken);
        endpoints.put("GET /api/userSettings", this::userSettings);
        endpoints.put("GET /api/mailNotificationSettings", exchange -> notificationSettings(exchange, mailNotifications));
        endpoints.put("GET /api/pushNotificationSettings", exchange -> notificationSettings(exchange, pushNotifications));
        endpoints.put("GET /tic/login", this::ticLoginPage);
        endpoints.put("POST /tic/login", this::ticLogin);
    }

    /** Makes an account at the TIC identity provider, which its sign-on page then accepts. */
    public synchronized void addTicAccount(String email, String password) {
        User user = new User("tid-" + (++lastId), email, password);
        ticUsers.put(email, user);
        usersById.put(user.endUserId, user);
    }

    public synchronized User user(String email) {
        return leaUsers.containsKey(email) ? leaUsers.get(email) : ticUsers.get(email);
    }

    /** Push notifications of a user or device id as last sent; null if never sent. */
    public synchronized Boolean pushNotifications(String userId) {
        return pushNotifications.get(userId);
    }

    public synchronized Boolean mailNotifications(String userId) {
        return mailNotifications.get(userId);
    }

    public synchronized String firebaseToken(String userId) {
        return firebaseTokens.get(userId);
    }

    /** POST leaLogin: username, email, password (Base64), token = md5(email + "lea" + password). */
    private synchronized void leaLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("email");
        String password = decodePassword(form.get("password"));
        JsonObject answer = new JsonObject();
        User user = leaUsers.get(email);
        if (!md5(email + "lea" + password).equals(form.get("token"))) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "Invalid request token.");
        } else if (user == null || !user.password.equals(password)) {
            // no error text: the app shows its own login failure message
            answer.addProperty("status", FAILED);
        } else {
            answer = loggedIn(user);
        }
        BackendStub.sendJson(exchange, answer);
    }

    /**
     * POST leaRegistration: the login parameters and firstName, lastName, gender, deviceId. From
     * Facebook also socialMediaType, socialMediaUserId, socialMediaToken and the Facebook id as
     * password: the first time the account is made, later it is logged in.
     */
    private synchronized void leaRegistration(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("email");
        String password = decodePassword(form.get("password"));
        String facebookId = form.get("socialMediaUserId");
        JsonObject answer = new JsonObject();
        answer.addProperty("status", FAILED);
        User user = leaUsers.get(email);
        if (!md5(email + "lea" + password).equals(form.get("token"))) {
            answer.addProperty("error", "Invalid request token.");
        } else if (email.isEmpty() || password.isEmpty()) {
            answer.addProperty("error", "E-mail and password are required.");
        } else if (user != null && facebookId != null && facebookId.equals(user.socialMediaUserId)) {
            user.socialMediaToken = form.get("socialMediaToken");
            answer = loggedIn(user);
        } else if (user != null) {
            answer.addProperty("error", "An account with this e-mail already exists.");
        } else {
            user = new User("lea-" + (++lastId), email, password);
            user.firstName = form.get("firstName");
            user.lastName = form.get("lastName");
            user.gender = form.get("gender");
            if (facebookId != null) {
                user.socialMediaType = form.get("socialMediaType");
                user.socialMediaUserId = facebookId;
                user.socialMediaToken = form.get("socialMediaToken");
            }
            leaUsers.put(email, user);
            usersById.put(user.endUserId, user);
            answer = loggedIn(user);
        }
        BackendStub.sendJson(exchange, answer);
    }

    /** POST leaForgotPassword: username, email, token = md5(email + "lea" + email). */
    private synchronized void leaForgotPassword(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("email");
        JsonObject answer = new JsonObject();
        if (!md5(email + "lea" + email).equals(form.get("token"))) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "Invalid request token.");
        } else if (!leaUsers.containsKey(email)) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "No account with the e-mail " + email + ".");
        } else {
            answer.addProperty("status", SUCCESS);
            answer.addProperty("message", "A link to reset your password was sent to " + email + ".");
        }
        BackendStub.sendJson(exchange, answer);
    }

    /** POST leaChangePassword: username, oldPassword, newPassword (Base64), token = md5(email + "lea" + old + "lea" + new). */
    private synchronized void leaChangePassword(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String email = form.get("username");
        String oldPassword = decodePassword(form.get("oldPassword"));
        String newPassword = decodePassword(form.get("newPassword"));
        User user = leaUsers.get(email);
        JsonObject answer = new JsonObject();
        if (!md5(email + "lea" + oldPassword + "lea" + newPassword).equals(form.get("token"))) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "Invalid request token.");
        } else if (user == null || !user.password.equals(oldPassword)) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "The current password is wrong.");
        } else if (newPassword.isEmpty()) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "The new password is empty.");
        } else {
            user.password = newPassword;
            answer.addProperty("status", SUCCESS);
            answer.addProperty("message", "Password changed.");
        }
        BackendStub.sendJson(exchange, answer);
    }

    /** POST leaUpdateUserInfo: userId, firstName, lastName, gender. */
    private synchronized void leaUpdateUserInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        User user = usersById.get(form.get("userId"));
        JsonObject answer = new JsonObject();
        if (user == null) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "Unknown user " + form.get("userId") + ".");
        } else {
            user.firstName = form.get("firstName");
            user.lastName = form.get("lastName");
            user.gender = form.get("gender");
            answer.addProperty("status", SUCCESS);
            answer.addProperty("message", "Profile saved.");
        }
        BackendStub.sendJson(exchange, answer);
    }

    /** POST linkWithSocialMedia: endUserId, socialMediaType, socialMediaToken, socialMediaUserId. */
    private synchronized void linkWithSocialMedia(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        User user = usersById.get(form.get("endUserId"));
        JsonObject answer = new JsonObject();
        if (user == null || form.get("socialMediaUserId") == null) {
            answer.addProperty("status", FAILED);
            answer.addProperty("error", "Cannot link user " + form.get("endUserId") + ".");
        } else {
            user.socialMediaType = form.get("socialMediaType");
            user.socialMediaToken = form.get("socialMediaToken");
            user.socialMediaUserId = form.get("socialMediaUserId");
            answer = loggedIn(user);
        }
        BackendStub.sendJson(exchange, answer);
    }

    /** POST updateFirebaseToken?userId=&amp;lang=: firebaseToken. */
    private synchronized void updateFirebaseToken(HttpExchange exchange) throws IOException {
        String userId = BackendStub.query(exchange).get("userId");
        firebaseTokens.put(userId, form(exchange).get("firebaseToken"));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", SUCCESS);
        BackendStub.sendJson(exchange, answer);
    }

    /** GET userSettings?userId=: the e-mail notification setting last sent, true before that. */
    private synchronized void userSettings(HttpExchange exchange) throws IOException {
        String userId = BackendStub.query(exchange).get("userId");
        JsonObject answer = new JsonObject();
        answer.addProperty("status", SUCCESS);
        answer.addProperty("mailNotificationSettings", !Boolean.FALSE.equals(mailNotifications.get(userId)));
        BackendStub.sendJson(exchange, answer);
    }

    /** GET mail/pushNotificationSettings?userId=&amp;enabled=. */
    private synchronized void notificationSettings(HttpExchange exchange, Map<String, Boolean> settings)
            throws IOException {
        Map<String, String> query = BackendStub.query(exchange);
        settings.put(query.get("userId"), Boolean.valueOf(query.get("enabled")));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", SUCCESS);
        BackendStub.sendJson(exchange, answer);
    }

    /** GET tic/login?tenantId=&amp;userId=&amp;lang=: the sign-on form. */
    private void ticLoginPage(HttpExchange exchange) throws IOException {
        sendTicPage(exchange, "");
    }

    /**
     * POST tic/login: email, password. A TIC account is sent on to the app's ticSsoLogin command
     * URL with its e-mail and id; anything else gets the form again.
     */
    private synchronized void ticLogin(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        User user = ticUsers.get(form.get("email"));
        if (user == null || !user.password.equals(form.get("password"))) {
            sendTicPage(exchange, "<p>Wrong e-mail or password.</p>");
            return;
        }
        String location = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + "/command?commandName=ticSsoLogin&email=" + URLEncoder.encode(user.email, "UTF-8")
                + "&userId=" + URLEncoder.encode(user.endUserId, "UTF-8");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void sendTicPage(HttpExchange exchange, String notice) throws IOException {
        BackendStub.send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>TIC login</h1>" + notice
                + "<form method=\"post\" action=\"/tic/login\"><input name=\"email\"/>"
                + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Log in</button></form></body></html>");
    }

    /** The answer of a successful login: status and the user's fields. */
    private static JsonObject loggedIn(User user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", SUCCESS);
        answer.addProperty("endUserId", user.endUserId);
        answer.addProperty("username", user.email);
        answer.addProperty("firstName", user.firstName);
        answer.addProperty("lastName", user.lastName);
        answer.addProperty("gender", user.gender);
        if (user.socialMediaUserId != null) {
            answer.addProperty("socialMediaType", user.socialMediaType);
            answer.addProperty("socialMediaToken", user.socialMediaToken);
            answer.addProperty("socialMediaUserId", user.socialMediaUserId);
        }
        return answer;
    }

    /** The url-encoded form of a POST body. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> result = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return result;
    }

    /** Passwords come Base64-encoded with line breaks (Base64.DEFAULT). */
    private static String decodePassword(String encoded) throws UnsupportedEncodingException {
        return encoded == null ? "" : new String(Base64.getMimeDecoder().decode(encoded), "UTF-8");
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
