/*
 * Exercises the OpenList integration end to end through the HTTP API and the database: checking
 * credentials, binding, token renewal, syncing the remote tree into drives, folders and movies,
 * play URLs, unbinding and the heartbeat scheduler. Credentials come from a JSON account file. The
 * heartbeat test relies on the OpenList server checking logins against that file, so rewriting the
 * password there makes the stored credentials fail. Assertions check both the API answers and the
 * rows in wp_user_openlist, wp_drive_folder and wp_drive_movie.
 */
package com.prinemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.prinemex.common.util.EncryptUtil;
import com.prinemex.common.util.OpenListClient;
import com.prinemex.listener.OpenListHeartbeatScheduler;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Against the OpenList stand-in (stubs/openlist) serving stubs/openlist/sample */
class OpenListTest extends ApiTestBase {

    /**
     * Base URL without a trailing slash. The routes are sent this URL plus "/", yet the stored and
     * reported URL must equal this bare value, so the tests also check that the slash is trimmed.
     */
    private static final String URL = System.getenv().getOrDefault("OPENLIST_STUB_URL", "http://127.0.0.1:5244");
    /**
     * JSON file holding the account's username and password. It is read again on every account()
     * call and rewritten for a while by the heartbeat test.
     */
    private static final Path ACCOUNT = Path.of(System.getenv().getOrDefault("OPENLIST_STUB_ACCOUNT",
            ".run/openlist-account.json"));

    @Autowired
    private OpenListClient openListClient;

    @Autowired
    private OpenListHeartbeatScheduler heartbeatScheduler;

    /**
     * Builds the request body for the test and bind routes. A null password takes the file's
     * password; any other value replaces it, which is how the wrong-password case is provoked.
     */
    private static Map<String, Object> account(String password) throws Exception {
        JsonNode file = JSON.readTree(Files.readString(ACCOUNT));
        return Map.of("openlistUrl", URL + "/", "openlistUsername", file.path("username").asText(),
                "openlistPassword", password != null ? password : file.path("password").asText());
    }

    /** A user bound without the bind route's background sync */
    private String boundUser(String name) throws Exception {
        // A fresh user and its login token; binding happens afterwards so the user id already
        // exists.
        String token = newUser(name, "pw");
        Map<String, Object> account = account(null);
        // Binds through the client directly with the bare URL, so no background sync runs. The
        // explicit sync in the sync test therefore still reports non-zero counts.
        openListClient.bindConnection(userId(name), URL, (String) account.get("openlistUsername"),
                (String) account.get("openlistPassword"));
        return token;
    }

    private JsonNode drives(String token) throws Exception {
        // The drive listing wraps its items in data.list.
        return call("GET", "/api/drive", token, null).data().path("list");
    }

    private JsonNode driveNamed(String token, String name) throws Exception {
        // Linear search by exact name. When several drives share a name, the first one listed
        // wins.
        for (JsonNode drive : drives(token)) {
            if (name.equals(drive.path("name").asText())) {
                return drive;
            }
        }
        // Null means no such drive yet; the polling loop in the bind test reads it as "not synced
        // yet".
        return null;
    }

    @Test
    void testConnectionRefusesBlankFieldsAndReportsTheServersAnswer() throws Exception {
        String token = newUser(uniqueName("olt"), "pw");
        // A HashMap copy, because the Map.of result is immutable and put would throw.
        Map<String, Object> blank = new java.util.HashMap<>(account(null));
        // A whitespace-only URL counts as blank and must be refused with 500.
        blank.put("openlistUrl", " ");
        assertEquals(500, call("POST", "/api/openlist/test", token, blank).code());
        Resp wrong = call("POST", "/api/openlist/test", token, account("not-the-password"));
        assertEquals(500, wrong.code());
        // The server's own error text must be passed through in the message.
        assertTrue(wrong.message().contains("password is incorrect"), wrong.message());
        assertEquals(200, call("POST", "/api/openlist/test", token, account(null)).code());
    }

    @Test
    void bindStoresTheAccountEncryptedThenTheBackgroundSyncBuildsDrives() throws Exception {
        String name = uniqueName("olb");
        String token = newUser(name, "pw");
        assertEquals(200, call("POST", "/api/openlist/bind", token, account(null)).code());

        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM wp_user_openlist WHERE user_id = ?", userId(name));
        // The stored URL must not be plain text, yet it must decrypt back to the exact URL.
        assertNotEquals(URL, row.get("openlist_url"));
        assertEquals(URL, EncryptUtil.decrypt((String) row.get("openlist_url")));
        assertEquals(account(null).get("openlistPassword"), EncryptUtil.decrypt((String) row.get("openlist_password")));
        // Expects a token that lives for 24 hours. The window (23 h, 24 h] leaves an hour for
        // delays; a check made 2 s after binding gives 24 h − 2000 ms, which passes.
        long expire = ((Number) row.get("token_expire_time")).longValue() - System.currentTimeMillis();
        assertTrue(expire > 23 * 3600_000L && expire <= 24 * 3600_000L, String.valueOf(expire));

        // Polls up to 50 times at 200 ms, about 10 s in all, until the background sync has built
        // Series with at least one file. A timeout ends the loop silently, and the assertions
        // below then fail.
        for (int i = 0; i < 50 && (driveNamed(token, "Series") == null
                || driveNamed(token, "Series").path("fileCount").asInt() < 1); i++) {
            Thread.sleep(200);
        }
        assertEquals("/Movies", driveNamed(token, "Movies").path("openlistMountPath").asText());
        assertEquals(1, driveNamed(token, "Series").path("fileCount").asInt());
    }

    @Test
    void infoHidesThePasswordAndRenewsAnExpiredToken() throws Exception {
        String name = uniqueName("oli");
        String token = boundUser(name);
        JsonNode info = call("GET", "/api/openlist/info", token, null).data();
        assertTrue(info.path("connected").asBoolean());
        assertFalse(info.has("openlistPassword"));
        assertEquals(URL, info.path("openlistUrl").asText());

        // Expiry 0 lies in the past, so the next info call must log in again and store a fresh
        // token with a future expiry.
        jdbc.update("UPDATE wp_user_openlist SET token = 'old', token_expire_time = 0 WHERE user_id = ?", userId(name));
        assertTrue(call("GET", "/api/openlist/info", token, null).data().path("connected").asBoolean());
        Map<String, Object> row = jdbc.queryForMap("SELECT token, token_expire_time FROM wp_user_openlist WHERE user_id = ?",
                userId(name));
        assertNotEquals("old", row.get("token"));
        assertTrue(((Number) row.get("token_expire_time")).longValue() > System.currentTimeMillis());

        // A user without a binding gets null data rather than an error.
        assertTrue(call("GET", "/api/openlist/info", newUser(uniqueName("oli"), "pw"), null).data().isNull());
    }

    @Test
    void syncTurnsRootFoldersIntoDrivesSubFoldersIntoFoldersAndVideosIntoMovies() throws Exception {
        // Syncing without a binding is refused with 500.
        assertEquals(500, call("POST", "/api/openlist/sync", newUser(uniqueName("ols"), "pw"), null).code());

        String name = uniqueName("ols");
        String token = boundUser(name);
        Resp first = call("POST", "/api/openlist/sync", token, null);
        assertEquals(200, first.code(), first.message());
        // These counts are fixed by the sample tree that the server at URL serves. The three
        // drives include the one holding the root-level files.
        assertEquals(3, first.data().path("driveCount").asInt());
        assertEquals(1, first.data().path("folderCount").asInt());
        assertEquals(5, first.data().path("movieCount").asInt());
        assertEquals(2, first.data().path("skippedFileCount").asInt());
        assertEquals(1, first.data().path("skippedFolderCount").asInt());

        // The Movies id is kept to prove that the second sync reuses the drive instead of
        // recreating it.
        long movies = driveNamed(token, "Movies").path("id").asLong();
        Map<String, Object> folder = jdbc.queryForMap("SELECT id, depth, parent_id FROM wp_drive_folder"
                + " WHERE drive_id = ? AND name = 'Sci-Fi'", movies);
        // A folder directly under the drive root has depth 1.
        assertEquals(1, ((Number) folder.get("depth")).intValue());
        Map<String, Object> movie = jdbc.queryForMap("SELECT folder_id, openlist_file_path, storage_type"
                + " FROM wp_drive_movie WHERE drive_id = ? AND title = 'Orbit Garden'", movies);
        assertEquals(folder.get("id"), movie.get("folder_id"));
        // The title drops the extension, while the file path keeps the full remote path including
        // the mount folder.
        assertEquals("/Movies/Sci-Fi/Orbit Garden.mp4", movie.get("openlist_file_path"));
        assertEquals("openlist", movie.get("storage_type"));
        // files at the root go to a drive of their own, mounted at the root
        assertEquals("/", driveNamed(token, "OpenList 网盘").path("openlistMountPath").asText());
        assertEquals(1, driveNamed(token, "OpenList 网盘").path("fileCount").asInt());

        // a second run adds nothing that the first one synced
        String rows = "SELECT (SELECT COUNT(*) FROM wp_drive_folder WHERE user_id = ?) + (SELECT COUNT(*)"
                + " FROM wp_drive_movie WHERE user_id = ?)";
        int before = jdbc.queryForObject(rows, Integer.class, userId(name), userId(name));
        Resp second = call("POST", "/api/openlist/sync", token, null);
        assertEquals(0, second.data().path("movieCount").asInt());
        assertEquals(before, jdbc.queryForObject(rows, Integer.class, userId(name), userId(name)));
        assertEquals(3, drives(token).size());
        assertEquals(movies, driveNamed(token, "Movies").path("id").asLong());
        // fileCount stays at 3 after the second run, so no file was counted twice.
        assertEquals(3, driveNamed(token, "Movies").path("fileCount").asInt());
    }

    @Test
    void unbindRemovesTheBindingOnce() throws Exception {
        String token = boundUser(uniqueName("olu"));
        assertEquals(200, call("DELETE", "/api/openlist/unbind", token, null).code());
        assertTrue(call("GET", "/api/openlist/info", token, null).data().isNull());
        Resp again = call("DELETE", "/api/openlist/unbind", token, null);
        assertEquals(500, again.code());
        assertTrue(again.message().contains("未绑定"));
    }

    @Test
    void boundMoviesPlayThroughOpenListAndFolderFilesSyncOnce() throws Exception {
        String token = boundUser(uniqueName("olp"));
        call("POST", "/api/openlist/sync", token, null);
        long drive = driveNamed(token, "Movies").path("id").asLong();
        long sciFi = jdbc.queryForObject("SELECT id FROM wp_drive_folder WHERE drive_id = ? AND name = 'Sci-Fi'",
                Long.class, drive);
        // the film the OpenList sync recorded is not added again
        assertEquals(0, call("POST", "/api/drive/" + drive + "/folders/" + sciFi + "/sync-files", token, null)
                .data().path("syncCount").asInt());

        // For a bound user, a movie created in a folder gets openlist storage, and its path is
        // built from the mount, the folder chain and the title. This title keeps its extension, so
        // it yields the synced film's path.
        Resp created = call("POST", "/api/drive/" + drive + "/movies", token,
                Map.of("title", "Orbit Garden.mp4", "folderId", sciFi));
        assertEquals("openlist", created.data().path("storageType").asText());
        assertEquals("/Movies/Sci-Fi/Orbit Garden.mp4", created.data().path("openlistFilePath").asText());
        Resp play = call("GET", "/api/drive/" + drive + "/movies/" + created.data().path("id").asLong() + "/play-url",
                token, null);
        String playUrl = play.data().path("playUrl").asText();
        // The play URL uses the server's /d/ download route, and fetching it must return the
        // sample file's content.
        assertTrue(playUrl.startsWith(URL + "/d/"), playUrl);
        assertEquals("sample video bytes", new String(fetch(playUrl), StandardCharsets.UTF_8).trim());

        // Extras exists only in the app. The folder sync then lists /Movies/Extras remotely and
        // records readme.txt even though it is not a video.
        long extras = call("POST", "/api/drive/" + drive + "/folders", token, Map.of("name", "Extras")).data().path("id").asLong();
        Resp first = call("POST", "/api/drive/" + drive + "/folders/" + extras + "/sync-files", token, null);
        assertEquals(200, first.code(), first.message());
        assertEquals(1, first.data().path("syncCount").asInt());
        assertEquals("/Movies/Extras/readme.txt", jdbc.queryForObject("SELECT openlist_file_path FROM wp_drive_movie"
                + " WHERE folder_id = ?", String.class, extras));
        // A second folder sync records nothing new.
        assertEquals(0, call("POST", "/api/drive/" + drive + "/folders/" + extras + "/sync-files", token, null)
                .data().path("syncCount").asInt());

        // A user without a binding gets metadata storage and no play URL, so the play-url route
        // answers 500.
        String plain = newUser(uniqueName("olp"), "pw");
        long plainDrive = call("POST", "/api/drive", plain, Map.of("name", "P")).data().path("id").asLong();
        Resp metadata = call("POST", "/api/drive/" + plainDrive + "/movies", plain, Map.of("title", "Local.mp4"));
        assertEquals("metadata", metadata.data().path("storageType").asText());
        assertEquals(500, call("GET", "/api/drive/" + plainDrive + "/movies/" + metadata.data().path("id").asLong()
                + "/play-url", plain, null).code());
    }

    @Test
    void aMovieIsCreatedInAFolderThatIsItsOwnParent() throws Exception {
        String token = boundUser(uniqueName("olc"));
        long drive = call("POST", "/api/drive", token, Map.of("name", "D")).data().path("id").asLong();
        long folder = call("POST", "/api/drive/" + drive + "/folders", token, Map.of("name", "A")).data().path("id").asLong();
        // the move route refuses this; a folder saved as its own parent by earlier data still answers
        assertEquals(500, call("PUT", "/api/drive/" + drive + "/folders/" + folder, token, Map.of("parentId", folder)).code());
        // Writes the self-parent straight into the database, since the move route refuses it.
        jdbc.update("UPDATE wp_drive_folder SET parent_id = id WHERE id = ?", folder);

        // The preemptive timeout aborts the call after 10 s if building the path keeps walking the
        // parent cycle. The expected path names A only once.
        Resp created = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> call("POST", "/api/drive/" + drive
                + "/movies", token, Map.of("title", "x.mp4", "folderId", folder)));
        assertEquals(200, created.code(), created.message());
        assertEquals("/A/x.mp4", created.data().path("openlistFilePath").asText());
    }

    @Test
    void heartbeatRecordsSuccessThenTheServersFailureAfterThePasswordChanges() throws Exception {
        String name = uniqueName("olh");
        boundUser(name);
        long id = userId(name);
        String sql = "SELECT heartbeat_status, heartbeat_error FROM wp_user_openlist WHERE user_id = ?";

        // Runs the scheduler's check synchronously instead of waiting for its schedule.
        heartbeatScheduler.checkHeartbeat();
        assertEquals("success", jdbc.queryForMap(sql, id).get("heartbeat_status"));

        // The original content is restored in finally even if the check throws, because the other
        // tests read the same file.
        String original = Files.readString(ACCOUNT);
        try {
            JsonNode file = JSON.readTree(original);
            // A unique new password makes the server reject the password stored at binding.
            Files.writeString(ACCOUNT, JSON.writeValueAsString(Map.of("username", file.path("username").asText(),
                    "password", "changed-" + System.nanoTime())));
            // Expiry 0 forces a fresh login, so the check tries the password instead of reusing
            // the cached token.
            jdbc.update("UPDATE wp_user_openlist SET token_expire_time = 0 WHERE user_id = ?", id);
            heartbeatScheduler.checkHeartbeat();
        } finally {
            Files.writeString(ACCOUNT, original);
        }
        // Read after the file is restored; the recorded status is left as the failed check wrote
        // it.
        Map<String, Object> row = jdbc.queryForMap(sql, id);
        assertEquals("failed", row.get("heartbeat_status"));
        assertTrue(String.valueOf(row.get("heartbeat_error")).contains("password is incorrect"));
    }
}
