/*
 * Drives the account endpoints end to end over HTTP: registration, login with lockout and logging,
 * token validation, the request guard, profile edits, and admin management of users and login
 * logs. Each test makes fresh users with uniqueName and newUser from ApiTestBase and sends
 * requests through call. It then checks both the response and the rows left in wp_user,
 * wp_user_token and wp_login_log, read through jdbc. Tests also write those tables directly to
 * reach states the API offers no call for, such as admin type, a disabled or deleted account, or
 * an expired lock.
 */
package com.prinemex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.prinemex.common.util.EncryptUtil;
import com.prinemex.common.util.TokenUtil;
import com.prinemex.service.UserService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccountsTest extends ApiTestBase {

    /**
     * Counts every wp_login_log row for a username, whatever the outcome. Tests that use a name
     * created earlier compare against a count taken before their own attempts.
     */
    private int logRows(String name) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM wp_login_log WHERE login_username = ?", Integer.class, name);
    }

    /**
     * Hands back the whole response, so tests can check failure codes and messages as well as
     * successes.
     */
    private Resp loginResp(String name, String password) throws Exception {
        return call("POST", "/api/login", null, Map.of("username", name, "password", password));
    }

    /**
     * Creates a plain user, sets user_type to 2 in the database, and only then logs in. The
     * returned token therefore belongs to an account that is already of admin type.
     */
    private String admin() throws Exception {
        String name = uniqueName("admin");
        newUser(name, "pw");
        jdbc.update("UPDATE wp_user SET user_type = 2 WHERE username = ?", name);
        return login(name, "pw");
    }

    @Test
    void registerStoresASaltedPasswordAndRefusesBlankPasswordsAndTakenNames() throws Exception {
        String name = uniqueName("reg");
        String twin = uniqueName("reg");
        assertEquals(200, call("POST", "/api/register", null, Map.of("username", name, "password", "pw1")).code());
        // Two users with the same password show the salting. Their stored values must differ from
        // each other and from the plain MD5 digest, yet passwordMatches still accepts the stored
        // value.
        assertEquals(200, call("POST", "/api/register", null, Map.of("username", twin, "password", "pw1")).code());
        String sql = "SELECT password FROM wp_user WHERE username = ?";
        String stored = jdbc.queryForObject(sql, String.class, name);
        assertNotEquals(UserService.encryptMD5("pw1"), stored);
        assertNotEquals(jdbc.queryForObject(sql, String.class, twin), stored);
        assertTrue(UserService.passwordMatches("pw1", stored));
        login(name, "pw1");

        // a password kept as an MD5 digest from before still logs in
        jdbc.update("UPDATE wp_user SET password = ? WHERE username = ?", UserService.encryptMD5("pw1"), twin);
        login(twin, "pw1");
        // spaces around the password: registration and login take it alike
        String spaced = uniqueName("reg");
        assertEquals(200, call("POST", "/api/register", null, Map.of("username", spaced, "password", " pw2 ")).code());
        login(spaced, " pw2 ");

        // Reusing the name registered above hits the taken-name branch, which returns 400 with its
        // fixed message. The last call shows that a password of a single space counts as blank.
        Resp taken = call("POST", "/api/register", null, Map.of("username", name, "password", "x"));
        assertEquals(400, taken.code());
        assertEquals("用户名已被注册", taken.message());
        assertEquals(400, call("POST", "/api/register", null, Map.of("username", uniqueName("r"), "password", " ")).code());
    }

    @Test
    void wrongPasswordsCountDownThenLockForAMinuteAndTheAccountUnlocksItself() throws Exception {
        String name = uniqueName("lock");
        newUser(name, "right");
        int rowsBefore = logRows(name);

        // Each wrong password lowers the remaining count in the message, first two, then one. The
        // third wrong password is a plain 401 and starts the lock.
        assertTrue(loginResp(name, "bad").message().contains("还剩2次"));
        assertTrue(loginResp(name, "bad").message().contains("还剩1次"));
        assertEquals(401, loginResp(name, "bad").code());
        // While the lock holds, even the right password gets 429. lock_until must be more than 50
        // seconds ahead, which leaves room for the time the test itself takes against a one-minute
        // lock.
        Resp locked = loginResp(name, "right");
        assertEquals(429, locked.code());
        LocalDateTime lockUntil = jdbc.queryForObject("SELECT lock_until FROM wp_user WHERE username = ?",
                LocalDateTime.class, name);
        assertTrue(lockUntil.isAfter(LocalDateTime.now().plusSeconds(50)));
        assertNotEquals(200, loginResp(name, "right").code());

        // the minute passes
        jdbc.update("UPDATE wp_user SET lock_until = ? WHERE username = ?", LocalDateTime.now().minusSeconds(1), name);
        // Once lock_until is in the past, the right password works twice. The next wrong password
        // shows two attempts left again, so the counter was reset.
        assertEquals(200, loginResp(name, "right").code());
        assertEquals(200, loginResp(name, "right").code());
        assertTrue(loginResp(name, "bad").message().contains("还剩2次"));
        // Eight attempts were made after rowsBefore: three bad, two refused while locked, two good
        // and one more bad. Every attempt is logged whatever its outcome.
        assertEquals(rowsBefore + 8, logRows(name));
    }

    @Test
    void disabledAccountsGet403AndUnknownNames401WithALogRow() throws Exception {
        String name = uniqueName("off");
        newUser(name, "pw");
        // Status 0 disables the account, and the right password then gets 403 rather than 401.
        jdbc.update("UPDATE wp_user SET status = 0 WHERE username = ?", name);
        assertEquals(403, loginResp(name, "pw").code());

        String unknown = uniqueName("ghost");
        Resp resp = loginResp(unknown, "pw");
        assertEquals(401, resp.code());
        assertEquals("用户名或密码错误", resp.message());
        // An unknown name gets the generic wrong-credentials message and still leaves exactly one
        // log row under that name.
        assertEquals(1, logRows(unknown));
    }

    @Test
    void loginSavesTheTokenForSevenDaysAndValidateAcceptsOnlySavedGenuineTokens() throws Exception {
        String name = uniqueName("tok");
        String token = newUser(name, "pw");
        long id = userId(name);
        LocalDateTime expire = jdbc.queryForObject("SELECT MAX(expire_time) FROM wp_user_token WHERE user_id = ?",
                LocalDateTime.class, id);
        // The newest expire_time must fall between six and eight days from now, a margin around
        // the seven days the test name states.
        assertTrue(expire.isAfter(LocalDateTime.now().plusDays(6)) && expire.isBefore(LocalDateTime.now().plusDays(8)));

        Resp ok = call("GET", "/api/token/validate?token=" + token, null, null);
        assertEquals(200, ok.code());
        assertEquals(id, ok.data().path("userId").asLong());

        // A token signed with a different secret and a correctly signed token that was never saved
        // both get 401. Validation therefore depends on both the signature and the saved token
        // rows.
        String forged = JWT.create().withClaim("userId", id).sign(Algorithm.HMAC256("another secret"));
        assertEquals(401, call("GET", "/api/token/validate?token=" + forged, null, null).code());
        String neverSaved = TokenUtil.generateToken(id);
        assertEquals(401, call("GET", "/api/token/validate?token=" + neverSaved, null, null).code());
    }

    @Test
    void theGuardRefusesMissingOrBadTokensNonAdminsAndDeletedUsers() throws Exception {
        String name = uniqueName("guard");
        String token = newUser(name, "pw");
        // Guard refusals are read from status(), while handler outcomes elsewhere use code(). No
        // token and a malformed token both give 401, and a plain user calling the admin-only list
        // gets 403.
        assertEquals(401, call("GET", "/api/profile", null, null).status());
        assertEquals(401, call("GET", "/api/drive", "not-a-token", null).status());
        assertEquals(403, call("GET", "/api/users", token, null).status());
        assertEquals(200, call("GET", "/api/profile", token, null).code());

        // Marking the row deleted makes the same token fail with 401, so the guard checks the
        // user's row on each request, not just the token.
        jdbc.update("UPDATE wp_user SET is_deleted = 1 WHERE username = ?", name);
        assertEquals(401, call("GET", "/api/profile", token, null).status());
    }

    @Test
    void usernameChangeRules() throws Exception {
        String name = uniqueName("nm");
        String other = uniqueName("nm");
        String token = newUser(name, "pw");
        newUser(other, "pw");

        assertEquals(name, call("GET", "/api/profile", token, null).data().path("username").asText());
        // A blank name and the unchanged name are both 400, and another user's name is 409. After
        // a rename, the new name logs in and the old one gets 401.
        assertEquals(400, call("PUT", "/api/profile/username", token, Map.of("username", " ")).code());
        assertEquals(400, call("PUT", "/api/profile/username", token, Map.of("username", name)).code());
        assertEquals(409, call("PUT", "/api/profile/username", token, Map.of("username", other)).code());
        String renamed = uniqueName("nm");
        assertEquals(200, call("PUT", "/api/profile/username", token, Map.of("username", renamed)).code());
        login(renamed, "pw");
        assertEquals(401, loginResp(name, "pw").code());
    }

    @Test
    void avatarIsStoredInMinioAndBadBase64OrNonImagesAre400() throws Exception {
        String token = newUser(uniqueName("av"), "pw");
        // A few bytes are sent as a base64 data URL. The returned URL must end in .png, fetching
        // it must give back the same bytes, and the profile must report the same URL.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        Resp resp = call("PUT", "/api/profile/avatar", token,
                Map.of("avatarData", "data:image/png;base64," + Base64.getEncoder().encodeToString(image)));
        String url = resp.data().path("avatarUrl").asText();
        assertTrue(url.contains("/avatar/") && url.endsWith(".png"), url);
        assertArrayEquals(image, fetch(url));
        assertEquals(url, call("GET", "/api/profile", token, null).data().path("avatarUrl").asText());

        // Undecodable base64 and a data URL with a non-image type are both refused with 400.
        assertEquals(400, call("PUT", "/api/profile/avatar", token, Map.of("avatarData", "data:image/png;base64,@@")).code());
        String page = Base64.getEncoder().encodeToString("<script>alert(1)</script>".getBytes());
        assertEquals(400, call("PUT", "/api/profile/avatar", token, Map.of("avatarData", "data:text/html;base64," + page)).code());
    }

    @Test
    void tmdbKeyIsStoredEncryptedAndShownOnTheNextLogin() throws Exception {
        String name = uniqueName("key");
        String token = newUser(name, "pw");
        // A blank key is refused. A saved key must differ from the input in the column, yet
        // EncryptUtil.decrypt gives it back, and the next login returns hasTmdbKey along with the
        // decrypted key.
        assertEquals(400, call("PUT", "/api/profile/tmdb-key", token, Map.of("tmdbApiKey", " ")).code());
        assertEquals(200, call("PUT", "/api/profile/tmdb-key", token, Map.of("tmdbApiKey", "k-123")).code());

        String stored = jdbc.queryForObject("SELECT tmdb_api_key FROM wp_user WHERE username = ?", String.class, name);
        assertNotEquals("k-123", stored);
        assertEquals("k-123", EncryptUtil.decrypt(stored));
        Resp login = loginResp(name, "pw");
        assertTrue(login.data().path("hasTmdbKey").asBoolean());
        assertEquals("k-123", login.data().path("tmdbApiKey").asText());
    }

    @Test
    void adminListsCreatesUpdatesAndSoftDeletesUsers() throws Exception {
        String admin = admin();
        String name = uniqueName("managed");
        // userType is sent as a JSON number and the password with surrounding spaces. Logging in
        // with the spaced password afterwards must succeed.
        assertEquals(200, call("POST", "/api/users", admin, Map.of("username", name, "password", " pw ", "userType", 1)).code());
        assertEquals(409, call("POST", "/api/users", admin, Map.of("username", name, "password", "pw")).code());
        login(name, " pw ");
        long id = userId(name);

        // The filters combine: name, status 1 and type 1 match exactly one row, and that row must
        // not carry a password field. The same name with type 0 matches none.
        Resp list = call("GET", "/api/users?username=" + name + "&status=1&userType=1", admin, null);
        assertEquals(1, list.data().path("total").asInt());
        assertEquals(name, list.data().path("list").get(0).path("username").asText());
        assertFalse(list.data().path("list").get(0).has("password"));
        assertEquals(0, call("GET", "/api/users?username=" + name + "&userType=0", admin, null).data().path("total").asInt());
        // With pageSize 1, page 2 must hold one row, which needs at least two users in the table;
        // the admin and the managed user already provide them.
        assertEquals(1, call("GET", "/api/users?pageSize=1&pageNo=2", admin, null).data().path("list").size());

        assertEquals(404, call("PUT", "/api/users/99999999", admin, Map.of("email", "a@b.c")).code());
        // Setting status 0 through the update disables the account, which shows as 403 on the next
        // login.
        assertEquals(200, call("PUT", "/api/users/" + id, admin, Map.of("email", "a@b.c", "status", 0)).code());
        assertEquals(403, loginResp(name, "pw").code());

        // After the soft delete the user drops out of the list and login gets 401. A second delete
        // gets 404, not the 400 branch, because the lookup no longer finds the row.
        assertEquals(200, call("DELETE", "/api/users/" + id, admin, null).code());
        assertEquals(0, call("GET", "/api/users?username=" + name, admin, null).data().path("total").asInt());
        assertEquals(401, loginResp(name, "pw").code());
        assertEquals(404, call("DELETE", "/api/users/" + id, admin, null).code());
    }

    @Test
    void loginLogsShowAdminsEveryUserAndUsersTheirOwnRows() throws Exception {
        String admin = admin();
        String a = uniqueName("la");
        String b = uniqueName("lb");
        String tokenA = newUser(a, "pw");
        newUser(b, "pw");
        loginResp(b, "bad");

        // A plain user's query returns only their own rows even with a page of 100, so b's name
        // must be absent.
        Resp own = call("GET", "/api/login-logs?pageSize=100", tokenA, null);
        List<String> names = own.data().path("list").findValuesAsText("loginUsername");
        assertTrue(names.contains(a) && !names.contains(b), names.toString());

        // b is expected to have two rows. Filtering on failures leaves only the bad-password
        // attempt, with the wrong-password reason.
        assertEquals(2, call("GET", "/api/login-logs?username=" + b, admin, null).data().path("total").asInt());
        Resp fails = call("GET", "/api/login-logs?result=fail&username=" + b, admin, null);
        assertEquals(1, fails.data().path("total").asInt());
        assertEquals("密码错误", fails.data().path("list").get(0).path("failReason").asText());
        String today = LocalDate.now().toString();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // A range from today to today still includes today's rows, so endDate covers its whole
        // day. A range starting tomorrow returns none.
        assertEquals(2, call("GET", "/api/login-logs?username=" + b + "&startDate=" + today + "&endDate=" + today, admin,
                null).data().path("total").asInt());
        assertEquals(0, call("GET", "/api/login-logs?username=" + b + "&startDate=" + tomorrow, admin, null)
                .data().path("total").asInt());
    }
}
