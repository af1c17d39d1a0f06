/*
 * Checks that DatabaseInitializer builds the full schema and that running it again changes
 * nothing. It compares a snapshot of every column, taken as text, before and after another init.
 * It then checks that registration, login and the profile route still work. Finally it adds an old
 * overview column with text, runs init, and expects that text in description and the column gone.
 */
package com.prinemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prinemex.config.DatabaseInitializer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StartupTest extends ApiTestBase {

    /**
     * One string per column: name, type, nullability and default, with '-' for a null default.
     * Ordering by table and position keeps the lists comparable with equals.
     */
    private static final String SCHEMA = "SELECT CONCAT(TABLE_NAME, '.', COLUMN_NAME, ' ', COLUMN_TYPE, ' ',"
            + " IS_NULLABLE, ' ', IFNULL(COLUMN_DEFAULT, '-')) FROM information_schema.COLUMNS"
            + " WHERE TABLE_SCHEMA = DATABASE() ORDER BY TABLE_NAME, ORDINAL_POSITION";

    @Autowired
    private DatabaseInitializer initializer;

    @Test
    void startCreatesTheSchemaOfAllPartsAndASecondRunLeavesItAsItIs() throws Exception {
        List<String> before = jdbc.queryForList(SCHEMA, String.class);
        for (String column : List.of("wp_drive.logo_status", "wp_drive.openlist_mount_path", "wp_drive_movie.storage_type",
                "wp_tmdb_cache.movie_id", "wp_daily_recommend.movie_ids", "wp_user.tmdb_api_key",
                "wp_login_log.login_time")) {
            // The trailing space in the prefix stops a column from matching a longer name that
            // starts the same way.
            assertTrue(before.stream().anyMatch(c -> c.startsWith(column + " ")), column);
        }

        initializer.init();
        assertEquals(before, jdbc.queryForList(SCHEMA, String.class));

        String name = uniqueName("start");
        String token = newUser(name, "pw");
        assertFalse(token.isBlank());
        assertEquals(200, call("GET", "/api/profile", login(name, "pw"), null).code());

        // the old overview column is merged into description before it is dropped
        long drive = call("POST", "/api/drive", token, Map.of("name", "D")).data().path("id").asLong();
        long movie = call("POST", "/api/drive/" + drive + "/movies", token, Map.of("title", "Old")).data().path("id").asLong();
        jdbc.execute("ALTER TABLE wp_drive_movie ADD COLUMN overview TEXT DEFAULT NULL");
        jdbc.update("UPDATE wp_drive_movie SET overview = 'kept text' WHERE id = ?", movie);
        // Init must copy overview into description; the next schema comparison shows the column
        // was dropped again.
        initializer.init();
        assertEquals("kept text", jdbc.queryForObject("SELECT description FROM wp_drive_movie WHERE id = ?",
                String.class, movie));
        assertEquals(before, jdbc.queryForList(SCHEMA, String.class));
    }
}
