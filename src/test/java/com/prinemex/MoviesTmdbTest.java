package com.prinemex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.prinemex.listener.TmdbScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Against the TMDB stand-in (stubs/tmdb) and s3rver */
class MoviesTmdbTest extends ApiTestBase {

    private static final String KEY = System.getenv().getOrDefault("TMDB_STUB_API_KEY", "stub-api-key");
    private static final String IMAGE_BASE = System.getenv().getOrDefault("TMDB_IMAGE_BASE",
            "http://127.0.0.1:8091/t/p/original");

    @Autowired
    private TmdbScheduler tmdbScheduler;

    private long movie(String token, Map<String, Object> body) throws Exception {
        Resp resp = call("POST", "/api/movies", token, body);
        assertEquals(200, resp.code(), resp.message());
        return resp.data().path("id").asLong();
    }

    private String keyedUser(String key) throws Exception {
        String token = newUser(uniqueName("tm"), "pw");
        assertEquals(200, call("PUT", "/api/profile/tmdb-key", token, Map.of("tmdbApiKey", key)).code());
        return token;
    }

    private Map<String, Object> row(long movieId) {
        return jdbc.queryForMap("SELECT * FROM wp_drive_movie WHERE id = ?", movieId);
    }

    @Test
    void moviesAreCreatedWithAClampedRatingMergedOnUpdateAndDeleted() throws Exception {
        String token = newUser(uniqueName("mv"), "pw");
        long id = movie(token, Map.of("title", "Paper Lanterns", "rating", 150, "tags", "drama"));
        assertEquals(0, call("GET", "/api/movies/" + movie(token, Map.of("title", "Low", "rating", -5)), token, null)
                .data().path("rating").asInt());
        assertEquals(500, call("POST", "/api/movies", token, Map.of("rating", 5)).code());

        JsonNode got = call("GET", "/api/movies/" + id, token, null).data();
        assertEquals(100, got.path("rating").asInt());
        Resp updated = call("PUT", "/api/movies/" + id, token, Map.of("title", "Paper Lanterns II", "rating", "x"));
        assertEquals("Paper Lanterns II", updated.data().path("title").asText());
        assertEquals("drama", updated.data().path("tags").asText());
        assertEquals(100, updated.data().path("rating").asInt());

        String stranger = newUser(uniqueName("mv"), "pw");
        assertEquals(404, call("GET", "/api/movies/" + id, stranger, null).code());
        assertEquals(404, call("DELETE", "/api/movies/" + id, stranger, null).code());
        assertEquals(200, call("DELETE", "/api/movies/" + id, token, null).code());
        assertEquals(404, call("GET", "/api/movies/" + id, token, null).code());
    }

    @Test
    void batchDeleteSkipsIdsThatAreNotNumbers() throws Exception {
        String token = newUser(uniqueName("bd"), "pw");
        long a = movie(token, Map.of("title", "A"));
        long b = movie(token, Map.of("title", "B"));
        long kept = movie(token, Map.of("title", "C"));
        Resp resp = call("POST", "/api/movies/batch-delete", token, Map.of("ids", List.of(a, "x", String.valueOf(b))));
        assertEquals(2, resp.data().path("deletedCount").asInt());
        assertEquals(400, call("POST", "/api/movies/batch-delete", token, Map.of("ids", List.of("x"))).code());
        assertEquals(400, call("POST", "/api/movies/batch-delete", token, Map.of("ids", List.of())).code());
        assertEquals("active", row(kept).get("status"));
        assertEquals("deleted", row(a).get("status"));
    }

    @Test
    void theGroupedListShowsTheMoviesOfEachFolder() throws Exception {
        String token = newUser(uniqueName("gr"), "pw");
        long drive = call("POST", "/api/drive", token, Map.of("name", "D")).data().path("id").asLong();
        long folder = call("POST", "/api/drive/" + drive + "/folders", token, Map.of("name", "F")).data().path("id").asLong();
        for (Object folderId : List.of(0, folder, folder)) {
            call("POST", "/api/drive/" + drive + "/movies", token, Map.of("title", "M", "folderId", folderId));
        }
        JsonNode data = call("GET", "/api/movies", token, null).data();
        assertEquals(2, data.path("totalFolders").asInt());
        JsonNode groups = data.path("folderGroups");
        assertEquals(folder, groups.get(1).path("folderId").asLong());
        assertEquals(2, groups.get(1).path("movieCount").asInt());
    }

    @Test
    void listAllSearchesSortsAndPagesAndCachesTheDailyFirstPage() throws Exception {
        String token = newUser(uniqueName("all"), "pw");
        for (int i = 1; i <= 25; i++) {
            movie(token, Map.of("title", String.format("T%02d", i), "rating", i));
        }
        // pages of 10: the day's random first page, then the rest in order, each film once
        HashSet<String> titles = new HashSet<>();
        for (int pageNo = 1; pageNo <= 3; pageNo++) {
            JsonNode page = call("GET", "/api/movies/all?pageNo=" + pageNo + "&pageSize=10&sortBy=rating&sortOrder=asc",
                    token, null).data();
            assertEquals(25, page.path("total").asInt());
            assertEquals(3, page.path("pages").asInt());
            assertEquals(pageNo < 3 ? 10 : 5, page.path("list").size());
            titles.addAll(page.path("list").findValuesAsText("title"));
        }
        assertEquals(25, titles.size());
        JsonNode search = call("GET", "/api/movies/all?pageNo=1&keyword=T1&sortBy=title&sortOrder=desc", token, null).data();
        assertEquals(10, search.path("total").asInt());
        assertEquals("T19", search.path("list").get(0).path("title").asText());
        assertEquals(200, call("GET", "/api/movies/all?pageNo=2&sortBy=title%3Bdrop", token, null).code());

        Resp first = call("GET", "/api/movies/all", token, null);
        assertEquals(25, first.data().path("total").asInt());
        assertEquals(1, first.data().path("pages").asInt());
        assertEquals(25, first.data().path("list").size());
        assertEquals(25, new HashSet<>(first.data().path("list").findValuesAsText("title")).size());
        movie(token, Map.of("title", "Late"));
        Resp cached = call("GET", "/api/movies/all", token, null);
        assertEquals("查询成功（缓存）", cached.message());
        assertEquals(first.data(), cached.data());
    }

    @Test
    void scrapeStatusReportsPendingFailedAndSuccess() throws Exception {
        String token = newUser(uniqueName("st"), "pw");
        long id = movie(token, Map.of("title", "S"));
        assertEquals("scraping", call("GET", "/api/movies/" + id + "/scrape-status", token, null).data().path("status").asText());
        jdbc.update("UPDATE wp_drive_movie SET scrape_status = 'failed', scrape_error = 'boom' WHERE id = ?", id);
        JsonNode failed = call("GET", "/api/movies/" + id + "/scrape-status", token, null).data();
        assertEquals("failed", failed.path("status").asText());
        assertEquals("boom", failed.path("error").asText());
        jdbc.update("UPDATE wp_drive_movie SET scrape_status = 'success', casts = 'A' WHERE id = ?", id);
        assertEquals("A", call("GET", "/api/movies/" + id + "/scrape-status", token, null).data().path("casts").asText());
        assertEquals(404, call("GET", "/api/movies/" + id + "/scrape-status", newUser(uniqueName("st"), "pw"), null).code());
    }

    @Test
    void recommendationsAreThreeFilmsKeptForTheDayAndStatsCountTheLibrary() throws Exception {
        String name = uniqueName("rec");
        String token = newUser(name, "pw");
        assertEquals(0, call("GET", "/api/movies/recommend", token, null).data().path("count").asInt());
        for (int i = 0; i < 6; i++) {
            movie(token, Map.of("title", "R" + i, "rating", 50));
        }
        List<String> ids = call("GET", "/api/movies/recommend", token, null).data().path("list").findValuesAsText("id");
        assertEquals(3, ids.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(new HashSet<>(ids),
                    new HashSet<>(call("GET", "/api/movies/recommend", token, null).data().path("list").findValuesAsText("id")));
        }
        assertEquals(new HashSet<>(ids), new HashSet<>(List.of(jdbc.queryForObject("SELECT movie_ids FROM wp_daily_recommend"
                + " WHERE user_id = ? AND recommend_date = CURDATE()", String.class, userId(name)).split(","))));

        JsonNode stats = call("GET", "/api/movies/stats", token, null).data();
        assertEquals(6, stats.path("totalMovies").asInt());
        assertEquals(6, stats.path("pendingCount").asInt());
        assertEquals(50.0, stats.path("avgRating").asDouble());
    }

    @Test
    void scrapeFetchesTheBestMatchStoresImagesCachesAndCoolsDown() throws Exception {
        String noKey = newUser(uniqueName("nk"), "pw");
        Resp refused = call("POST", "/api/tmdb-scraper/scrape?movieId=" + movie(noKey, Map.of("title", "Nebula Drift")),
                noKey, null);
        assertTrue(refused.message().contains("请先设置"), refused.message());

        String token = keyedUser(KEY);
        long id = movie(token, Map.of("title", "nebula drift", "tags", "mine"));
        Resp scraped = call("POST", "/api/tmdb-scraper/scrape", token, Map.of("movieId", id));
        assertEquals(200, scraped.code(), scraped.message());
        assertEquals(900001, scraped.data().path("tmdbId").asLong());
        Map<String, Object> movie = row(id);
        assertEquals("success", movie.get("scrape_status"));
        assertEquals(74, movie.get("rating"));
        assertEquals("mine, Science Fiction, Adventure, Thriller", movie.get("tags"));
        assertEquals("Corin Ashgrove, Lena Ashgrove", movie.get("directors"));
        assertEquals(5, ((String) movie.get("casts")).split(", ").length);
        assertTrue(((String) movie.get("description")).startsWith("A salvage crew"));
        String poster = (String) movie.get("poster_url");
        assertTrue(poster.contains("/posters/poster_" + id + "_900001"), poster);
        assertArrayEquals(fetch(IMAGE_BASE + "/nebula-drift-poster.png"), fetch(poster));
        assertArrayEquals(fetch(IMAGE_BASE + "/nebula-drift-backdrop.png"), fetch((String) movie.get("backdrop_url")));
        assertEquals(900001L, jdbc.queryForObject("SELECT tmdb_id FROM wp_tmdb_cache WHERE movie_id = ?", Long.class, id));

        assertTrue(call("POST", "/api/tmdb-scraper/scrape?movieId=" + id, token, null).message().contains("频繁"));
        Thread.sleep(5100);
        assertTrue(call("POST", "/api/tmdb-scraper/scrape?movieId=" + id, token, null).message().startsWith("使用缓存数据"));

        String wrongKey = keyedUser("wrong-key");
        long other = movie(wrongKey, Map.of("title", "Nebula Drift"));
        assertTrue(call("POST", "/api/tmdb-scraper/scrape?movieId=" + other, wrongKey, null).message().contains("API Key"));
        assertEquals("failed", row(other).get("scrape_status"));
    }

    @Test
    void searchListsCandidatesAndConfirmScrapesTheChosenFilm() throws Exception {
        String token = keyedUser(KEY);
        long id = movie(token, Map.of("title", "My home video"));
        JsonNode search = call("GET", "/api/tmdb-scraper/search?movieId=" + id + "&keyword=orbit", token, null).data();
        assertEquals(1, search.path("total").asInt());
        long tmdbId = search.path("list").get(0).path("tmdbId").asLong();
        assertEquals(0, call("GET", "/api/tmdb-scraper/search?movieId=" + id, token, null).data().path("total").asInt());

        Resp confirmed = call("POST", "/api/tmdb-scraper/confirm", token, Map.of("movieId", id, "tmdbId", tmdbId));
        assertEquals(200, confirmed.code(), confirmed.message());
        assertEquals("Orbit Garden", confirmed.data().path("title").asText());
        assertEquals("success", row(id).get("scrape_status"));
        assertEquals(400, call("POST", "/api/tmdb-scraper/confirm", token, Map.of("movieId", id)).code());
    }

    @Test
    void batchScrapeTakesTheGivenIdsOrEveryFilmThatStillNeedsIt() throws Exception {
        String token = keyedUser(KEY);
        long a = movie(token, Map.of("title", "Pilot Light"));
        long b = movie(token, Map.of("title", "The Quiet Harbor"));
        long c = movie(token, Map.of("title", "星河旅人"));
        JsonNode given = call("POST", "/api/tmdb-scraper/batch-scrape", token, Map.of("movieIds", List.of(a, "x"))).data();
        assertEquals(1, given.path("total").asInt());
        assertEquals(1, given.path("success").asInt());
        assertEquals("pending", row(b).get("scrape_status"));

        Thread.sleep(5100);
        JsonNode rest = call("POST", "/api/tmdb-scraper/batch-scrape", token, null).data();
        assertEquals(2, rest.path("total").asInt());
        assertEquals(2, rest.path("success").asInt());
        assertEquals("success", row(c).get("scrape_status"));

        JsonNode caches = call("GET", "/api/tmdb-scraper/caches?pageSize=2", token, null).data();
        assertEquals(3, caches.path("total").asInt());
        assertEquals(2, caches.path("list").size());
        JsonNode stats = call("GET", "/api/tmdb-scraper/stats", token, null).data();
        assertEquals(3, stats.path("totalCached").asInt());
        assertEquals(3, stats.path("successCount").asInt());

        assertEquals("缓存已删除，下次将重新刮削", call("DELETE", "/api/tmdb-scraper/cache/" + a, token, null).message());
        assertEquals("无缓存记录可删除", call("DELETE", "/api/tmdb-scraper/cache/" + a, token, null).message());
        assertEquals(2, call("GET", "/api/tmdb-scraper/caches", token, null).data().path("total").asInt());
    }

    @Test
    void theSchedulerRunsFromStartAndTheTriggerScansInTheBackgroundWritingALog() throws Exception {
        assertTrue(tmdbScheduler.isRunning());
        String token = keyedUser(KEY);
        long id = movie(token, Map.of("title", "Paper Lanterns"));
        long before = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) FROM wp_tmdb_scraper_log", Long.class);

        JsonNode answer = call("POST", "/api/tmdb-scraper/trigger", token, null).data();
        assertEquals("manual", answer.path("triggerType").asText());
        List<Long> logs = new ArrayList<>();
        for (int i = 0; i < 300 && logs.isEmpty(); i++) {
            Thread.sleep(200);
            logs = jdbc.queryForList("SELECT id FROM wp_tmdb_scraper_log WHERE id > ? AND trigger_type = 'manual'",
                    Long.class, before);
        }
        assertEquals("success", row(id).get("scrape_status"));

        JsonNode detail = call("GET", "/api/tmdb-scraper/scraper-logs/" + logs.get(0), token, null).data();
        assertEquals("manual", detail.path("trigger_type").asText());
        JsonNode mine = null;
        for (JsonNode user : detail.path("details")) {
            mine = user.path("userId").asLong() == userIdOf(token) ? user : mine;
        }
        assertNotNull(mine, detail.toString());
        assertEquals(1, mine.path("success").asInt());
        JsonNode list = call("GET", "/api/tmdb-scraper/scraper-logs?pageSize=50", token, null).data();
        assertTrue(list.path("list").findValuesAsText("id").contains(String.valueOf(logs.get(0))));
        assertEquals(404, call("GET", "/api/tmdb-scraper/scraper-logs/99999999", token, null).code());
    }

    private long userIdOf(String token) throws Exception {
        return call("GET", "/api/profile", token, null).data().path("id").asLong();
    }
}
