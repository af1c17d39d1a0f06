/*
 * Fetches movie metadata from the TMDB web API for a stored movie, copies its poster and backdrop
 * into MinIO, caches the result and writes selected fields back to the movie row. scrapeMovie
 * searches by title, picks the result whose title is most similar, then loads the detail record
 * with credits. scrapeMovieByTmdbId skips the search for an ID the caller already chose, and
 * batchScrape runs scrapeMovie over a list with pauses between calls. After decrypting the user's
 * stored API key and marking the movie as scraping, each path goes through buildCacheData,
 * saveOrUpdate and updateMovieFromScrape, which sets the final success status. Results come back
 * as maps with success, message and data keys, and scrapeMovie records each failure after the
 * movie is loaded as a failed scrape status.
 */
package com.prinemex.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinemex.common.dal.dataobject.TmdbCacheDO;
import com.prinemex.common.dal.repository.MovieRepository;
import com.prinemex.common.dal.repository.TmdbCacheRepository;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.Movie;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.EncryptUtil;
import com.prinemex.common.util.MinioUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * TMDB 电影元数据自动刮削服务。
 *
 * 搜索→匹配→下载海报→缓存→返回，TMDB API Key 从用户设置获取。
 *
 * - 用户隔离：每个用户存储自己的 TMDB API Key（加密保存）
 * - 海报存储：上传到 MinIO，URL 加密后写入缓存
 *
 * 入口：
 * - scrapeMovie(movieId, userId)                 — 单条刮削入口
 * - batchScrape(movies)                          — 批量刮削入口
 * - searchMovies(title, apiKey)                  — 多候选搜索入口（供用户选择匹配结果）
 * - scrapeMovieByTmdbId(movieId, userId, tmdbId) — 按用户选择的 TMDB ID 刮削
 */
@Service
public class TmdbScraperService {

    private static final Logger LOGGER = Logger.getLogger(TmdbScraperService.class.getName());

    // TMDB API 配置（以下为默认值，配置 tmdb.api-base / tmdb.image-base 可覆盖）
    public static String TMDB_API_BASE = "https://tmdb-mirror.example/3";
    /**
     * Base for full-size image downloads in downloadPoster; the TMDB poster_path or backdrop_path
     * is appended with no separator, so it must carry its own leading slash.
     */
    public static String TMDB_IMAGE_BASE = "https://image.tmdb.org/t/p/original";
    /**
     * Smaller-size base used for candidate previews in searchMovies and for the remote fallback
     * URLs written in updateMovieFromScrape, backdrops included.
     */
    public static final String TMDB_IMAGE_W500 = "https://image.tmdb.org/t/p/w500";  // 小图

    // HTTP 超时
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Read limit in milliseconds for JSON calls in httpGet; with the connect limit above, a
     * stalled server surfaces as an IOException that the entry points catch, instead of blocking
     * the scrape.
     */
    private static final int READ_TIMEOUT = 15000;
    /**
     * Used for both connect and read on image downloads; a timeout there only drops that one
     * image, because downloadPoster turns it into a null return.
     */
    private static final int IMAGE_TIMEOUT = 30000;

    // 速率限制：每请求间隔 300ms
    private static final long RATE_LIMIT_DELAY_MS = 300;

    // 匹配阈值
    private static final double MATCH_THRESHOLD = 0.5;

    // MinIO 海报文件夹前缀
    private static final String POSTER_PREFIX = "posters";

    /**
     * Shared by every call; only readTree is used on it, so no per-request configuration is
     * involved.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final MovieRepository movieRepository;
    private final TmdbCacheRepository tmdbCacheRepository;
    private final UserRepository userRepository;

    /**
     * The sole constructor, so Spring injects all three repositories through it.
     */
    public TmdbScraperService(MovieRepository movieRepository,
                              TmdbCacheRepository tmdbCacheRepository,
                              UserRepository userRepository) {
        this.movieRepository = movieRepository;
        this.tmdbCacheRepository = tmdbCacheRepository;
        this.userRepository = userRepository;
    }

    /**
     * Spring calls this while creating the bean and uses the default after the colon when
     * tmdb.api-base is unset; it writes the static field, so every reader of TMDB_API_BASE sees
     * the configured value, while reads made before the bean exists see the initializer value.
     */
    @Value("${tmdb.api-base:https://tmdb-mirror.example/3}")
    void setApiBase(String apiBase) {
        TMDB_API_BASE = apiBase;
    }

    /**
     * Same pattern as setApiBase for the full-size image base used by downloadPoster.
     */
    @Value("${tmdb.image-base:https://image.tmdb.org/t/p/original}")
    void setImageBase(String imageBase) {
        TMDB_IMAGE_BASE = imageBase;
    }

    // =====================================================
    // 入口 1：单条刮削
    // =====================================================

    /**
     * 刮削单部电影的元数据。
     *
     * 步骤：获取电影信息 → 缓存检查 → 获取用户 Key → API 搜索 → 下载海报 → 保存缓存 → 更新电影表
     *
     * @param movieId 电影 ID
     * @param userId  当前用户 ID（用于获取用户自己的 TMDB API Key）
     * @return 刮削结果（Map，含 success/message/data）
     */
    public Map<String, Object> scrapeMovie(Long movieId, Long userId) {
        // Every step runs inside one try, so a repository, decryption, network or JSON failure
        // falls through to the catch, which still records a failed status and returns an error map
        // instead of throwing.
        try {
            // 1. 获取电影信息
            Movie movie = movieRepository.findById(movieId);
            // A missing movie returns without touching scrape status, since there is no row to
            // update.
            if (movie == null) {
                return errorResult("电影不存在（ID=" + movieId + "）");
            }
            // The title is the only search input on this path; a blank one fails before any key
            // lookup or network work.
            if (movie.getTitle() == null || movie.getTitle().isBlank()) {
                movieRepository.updateScrapeStatus(movieId, "failed", "电影标题为空，无法刮削");
                return errorResult("电影标题为空，无法刮削");
            }

            // 2. 检查缓存（7 天内复用）
            TmdbCacheDO existingCache = tmdbCacheRepository.findByMovieId(movieId);
            // A cache row is reused only if its time parses and is no more than seven days old;
            // for example, a row cached six days ago returns at once with success status and no
            // network calls, while one cached eight days ago, or with an unparsable time, falls
            // through to a fresh scrape.
            if (existingCache != null && existingCache.getCacheTime() != null) {
                if (!isCacheExpired(existingCache.getCacheTime().toString())) {
                    movieRepository.updateScrapeStatus(movieId, "success", null);
                    return successResult("使用缓存数据（" + existingCache.getTitle() + "）",
                            tmdbCacheRepository.toMap(existingCache));
                }
            }

            // 3. 获取用户 TMDB API Key
            User user = userRepository.findById(userId);
            // The key comes from the user ID passed in, not from the movie; batchScrape passes the
            // movie's own user ID here.
            if (user == null) {
                movieRepository.updateScrapeStatus(movieId, "failed", "用户不存在");
                return errorResult("用户不存在");
            }
            String encryptedKey = user.getTmdbApiKey();
            if (encryptedKey == null || encryptedKey.isBlank()) {
                movieRepository.updateScrapeStatus(movieId, "failed", "用户未配置TMDB API Key");
                return errorResult("用户未配置TMDB API Key，请先设置");
            }
            // Stored keys are encrypted; a decryption error lands in the catch below and marks the
            // movie failed.
            String apiKey = EncryptUtil.decrypt(encryptedKey);

            // 4. 更新状态为 scraping
            movieRepository.updateScrapeStatus(movieId, "scraping", null);

            // 5. TMDB API 搜索
            LOGGER.info("[TmdbScraper] 开始搜索电影: " + movie.getTitle());
            // searchMovie returns null for any non-200 status, which is why a null here is
            // reported as an API key or request problem.
            JsonNode searchResult = searchMovie(movie.getTitle(), apiKey);

            if (searchResult == null) {
                movieRepository.updateScrapeStatus(movieId, "failed",
                        "TMDB API请求失败，请检查API Key是否有效");
                return errorResult("TMDB API请求失败，请检查API Key是否有效");
            }

            // A 200 reply without a results field is treated as malformed rather than as no match.
            if (!searchResult.has("results")) {
                movieRepository.updateScrapeStatus(movieId, "failed", "TMDB返回数据格式异常");
                return errorResult("TMDB返回数据格式异常");
            }

            JsonNode results = searchResult.get("results");
            // An empty results array means the search ran but found nothing, which is reported
            // separately from the low-similarity case below.
            if (results.isEmpty() || results.size() == 0) {
                movieRepository.updateScrapeStatus(movieId, "failed", "TMDB未找到匹配的电影");
                return errorResult("TMDB未找到匹配的电影: " + movie.getTitle());
            }

            // 6. 找最佳匹配
            JsonNode bestMatch = findBestMatch(movie.getTitle(), results);
            // Null when no candidate reaches MATCH_THRESHOLD, so a weak best guess is rejected
            // rather than scraped.
            if (bestMatch == null) {
                movieRepository.updateScrapeStatus(movieId, "failed", "未找到匹配度足够高的结果");
                return errorResult("未找到匹配度足够高的结果: " + movie.getTitle());
            }

            JsonNode idNode = bestMatch.get("id");
            JsonNode titleNode = bestMatch.get("title");

            // Only id and title are required here; every other field is read with presence checks
            // later.
            if (idNode == null || titleNode == null) {
                movieRepository.updateScrapeStatus(movieId, "failed", "TMDB返回数据格式异常：缺少必要字段");
                return errorResult("TMDB返回数据格式异常：缺少必要字段");
            }

            // This ID becomes part of the MinIO object names, so rescraping a movie to the same
            // TMDB entry produces the same object names.
            long tmdbId = idNode.asLong();
            LOGGER.info("[TmdbScraper] 匹配成功: " + titleNode.asText() + " (TMDB ID=" + tmdbId + ")");

            // 速率限制：请求详情前等待
            rateLimitDelay();

            // 7. 获取详细信息
            JsonNode detailResult = getMovieDetail(tmdbId, apiKey);

            // 8. 下载海报图片并上传到 MinIO
            String localPosterPath = null;
            // Detail may be null after a failed request; the scrape then continues without images
            // and builds the cache from the search hit instead. Missing, JSON null and blank paths
            // are skipped so no URL is built from an empty path.
            if (detailResult != null && detailResult.has("poster_path")
                    && !detailResult.get("poster_path").isNull()
                    && !detailResult.get("poster_path").asText().isBlank()) {
                String posterPath = detailResult.get("poster_path").asText();
                // Returns an encrypted MinIO URL or null; a null does not fail the scrape, and
                // updateMovieFromScrape then falls back to the remote TMDB image.
                localPosterPath = downloadPoster(posterPath, movieId, tmdbId, "poster");
            }

            // 9. 下载背景图并上传到 MinIO
            String localBackdropPath = null;
            if (detailResult != null && detailResult.has("backdrop_path")
                    && !detailResult.get("backdrop_path").isNull()
                    && !detailResult.get("backdrop_path").asText().isBlank()) {
                String backdropPath = detailResult.get("backdrop_path").asText();
                localBackdropPath = downloadPoster(backdropPath, movieId, tmdbId, "backdrop");
            }

            // 10. 构建并保存缓存数据
            Map<String, Object> cacheData = buildCacheData(
                    detailResult != null ? detailResult : bestMatch,
                    movieId, userId, localPosterPath, localBackdropPath);

            // The cache is saved before the movie row is updated, so if an update throws, the
            // catch marks the movie failed while the new cache row stays, and a call within seven
            // days then reports success from that cache.
            tmdbCacheRepository.saveOrUpdate(cacheData);

            // 11. 更新电影表字段
            updateMovieFromScrape(movie, cacheData, localPosterPath, localBackdropPath);

            LOGGER.info("[TmdbScraper] 刮削完成: " + cacheData.get("title"));
            return successResult("刮削成功", cacheData);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[TmdbScraper] 刮削异常: movieId=" + movieId, e);
            // Some exceptions carry no message; the simple class name, such as
            // NullPointerException, keeps the stored status text non-empty.
            String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            movieRepository.updateScrapeStatus(movieId, "failed", "刮削异常: " + errorMsg);
            return errorResult("刮削异常: " + errorMsg);
        }
    }

    // =====================================================
    // 入口 2：批量刮削
    // =====================================================

    /**
     * 批量刮削多部电影。
     *
     * 每部电影之间间隔 300ms，避免触发 TMDB 速率限制。
     *
     * @param movies 待刮削的电影列表
     * @return 刮削结果汇总
     */
    public Map<String, Object> batchScrape(List<Movie> movies) {
        // success and failed reflect scrapeMovie results, skipped counts fresh cache rows found
        // here; a null list throws before the loop starts.
        int total = movies.size();
        int successCount = 0;
        int skipCount = 0;
        int failCount = 0;
        List<String> messages = new ArrayList<>();

        for (Movie movie : movies) {
            try {
                // 检查缓存
                TmdbCacheDO existingCache = tmdbCacheRepository.findByMovieId(movie.getId());
                // Repeats scrapeMovie's cache test so that fresh rows are counted as skipped
                // instead of as successes, and no delay is spent on them.
                if (existingCache != null && existingCache.getCacheTime() != null
                        && !isCacheExpired(existingCache.getCacheTime().toString())) {
                    skipCount++;
                    continue;
                }

                // Uses the movie's own user ID, so each movie is scraped with its owner's API key;
                // scrapeMovie reloads the movie by ID rather than using this object.
                Map<String, Object> result = scrapeMovie(movie.getId(), movie.getUserId());
                // Boolean.TRUE.equals also handles a missing or null success entry, which counts
                // as a failure.
                if (Boolean.TRUE.equals(result.get("success"))) {
                    successCount++;
                } else {
                    failCount++;
                    messages.add(movie.getTitle() + ": " + result.get("message"));
                }

                // The pause follows every attempted scrape, success or failure, on top of the one
                // scrapeMovie takes before its detail request; ten movies that all reach the
                // detail request sleep 6 seconds in total (2 × 300 ms each).
                rateLimitDelay();

            } catch (Exception e) {
                // scrapeMovie catches its own exceptions, so this mainly guards the cache lookup;
                // one failing movie does not stop the rest of the list.
                failCount++;
                messages.add(movie.getTitle() + ": " + e.getMessage());
            }
        }

        // Map.of returns an immutable map and rejects null values; every value here is non-null,
        // and messages is the list built above.
        Map<String, Object> summary = Map.of(
                "total", total,
                "success", successCount,
                "skipped", skipCount,
                "failed", failCount,
                "messages", messages,
                "scrapeTime", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        );

        LOGGER.info("[TmdbScraper] 批量刮削完成: 总计=" + total
                + ", 成功=" + successCount + ", 跳过=" + skipCount + ", 失败=" + failCount);
        return summary;
    }

    // =====================================================
    // 入口 3：多候选搜索（供用户选择匹配结果）
    // =====================================================

    /**
     * 按标题搜索 TMDB 电影，返回多个候选项（供用户选择精确匹配）。
     *
     * @param title  搜索关键词
     * @param apiKey 用户的 TMDB API Key
     * @return 匹配候选列表
     */
    public List<Map<String, Object>> searchMovies(String title, String apiKey) {
        // An empty list is the result for no hits, for a non-200 reply and for any exception
        // alike.
        List<Map<String, Object>> results = new ArrayList<>();

        try {
            // The trimmed title is URL-encoded as UTF-8 so spaces and CJK characters survive in
            // the query string; a null title throws here and is caught below.
            String encodedTitle = URLEncoder.encode(title.trim(), StandardCharsets.UTF_8);
            // Unlike scrapeMovie, apiKey is appended exactly as given, so the caller must pass the
            // decrypted key.
            String urlString = TMDB_API_BASE + "/search/movie?query=" + encodedTitle
                    + "&api_key=" + apiKey + "&language=zh-CN";

            String jsonText = httpGet(urlString);
            if (jsonText == null) return results;

            JsonNode root = objectMapper.readTree(jsonText);
            if (!root.has("results")) return results;

            // Every result is kept in TMDB's order with no similarity filtering; absent fields
            // become empty strings, a null ID or a 0.0 rating.
            for (JsonNode item : root.get("results")) {
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                map.put("tmdbId", item.has("id") ? item.get("id").asLong() : null);
                map.put("title", item.has("title") ? item.get("title").asText() : "");
                map.put("originalTitle", item.has("original_title") ? item.get("original_title").asText() : "");
                map.put("releaseDate", item.has("release_date") && !item.get("release_date").isNull()
                        ? item.get("release_date").asText() : "");
                map.put("overview", item.has("overview") && !item.get("overview").isNull()
                        ? item.get("overview").asText() : "");
                // The preview uses the w500 base, so a client can show a thumbnail without
                // anything being uploaded to MinIO.
                map.put("posterPath", item.has("poster_path") && !item.get("poster_path").isNull()
                        ? TMDB_IMAGE_W500 + item.get("poster_path").asText() : "");
                map.put("voteAverage", item.has("vote_average") ? item.get("vote_average").asDouble() : 0.0);
                results.add(map);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[TmdbScraper] 搜索电影异常: " + title, e);
        }

        return results;
    }

    /**
     * 根据指定的 TMDB ID 刮削电影（用户从多候选中选择后调用）。
     *
     * @param movieId 电影 ID
     * @param userId  当前用户 ID
     * @param tmdbId  用户选择的 TMDB ID
     * @return 刮削结果
     */
    public Map<String, Object> scrapeMovieByTmdbId(Long movieId, Long userId, Long tmdbId) {
        // Unlike scrapeMovie there is no cache check and no title check, so each call that passes
        // the user and key checks fetches details again; those early failures return before any
        // status is written.
        try {
            Movie movie = movieRepository.findById(movieId);
            if (movie == null) return errorResult("电影不存在（ID=" + movieId + "）");

            User user = userRepository.findById(userId);
            if (user == null) return errorResult("用户不存在");

            String encryptedKey = user.getTmdbApiKey();
            if (encryptedKey == null || encryptedKey.isBlank()) {
                return errorResult("用户未配置TMDB API Key，请先设置");
            }
            String apiKey = EncryptUtil.decrypt(encryptedKey);

            movieRepository.updateScrapeStatus(movieId, "scraping", null);

            // 直接获取电影详情（不搜索，因为用户已选择）
            rateLimitDelay();
            // A null here stops the scrape, unlike scrapeMovie, because there is no search hit to
            // fall back to.
            JsonNode detailResult = getMovieDetail(tmdbId, apiKey);
            if (detailResult == null) {
                movieRepository.updateScrapeStatus(movieId, "failed", "获取TMDB电影详情失败");
                return errorResult("获取TMDB电影详情失败");
            }

            // 下载海报和背景图
            String localPosterPath = null;
            // Same image rules as in scrapeMovie: missing, JSON null or blank paths skip the
            // download.
            if (detailResult.has("poster_path") && !detailResult.get("poster_path").isNull()
                    && !detailResult.get("poster_path").asText().isBlank()) {
                localPosterPath = downloadPoster(detailResult.get("poster_path").asText(),
                        movieId, tmdbId, "poster");
            }

            String localBackdropPath = null;
            if (detailResult.has("backdrop_path") && !detailResult.get("backdrop_path").isNull()
                    && !detailResult.get("backdrop_path").asText().isBlank()) {
                localBackdropPath = downloadPoster(detailResult.get("backdrop_path").asText(),
                        movieId, tmdbId, "backdrop");
            }

            // 保存缓存
            Map<String, Object> cacheData = buildCacheData(detailResult,
                    movieId, userId, localPosterPath, localBackdropPath);
            // Saved before the movie row is updated, as in scrapeMovie, so an update failure
            // leaves this cache row in place.
            tmdbCacheRepository.saveOrUpdate(cacheData);

            // 更新电影表
            updateMovieFromScrape(movie, cacheData, localPosterPath, localBackdropPath);

            LOGGER.info("[TmdbScraper] 用户选择刮削完成: " + cacheData.get("title")
                    + " (TMDB ID=" + tmdbId + ")");
            return successResult("刮削成功", cacheData);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[TmdbScraper] 刮削异常: movieId=" + movieId
                    + ", tmdbId=" + tmdbId, e);
            String errorMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            movieRepository.updateScrapeStatus(movieId, "failed", "刮削异常: " + errorMsg);
            return errorResult("刮削异常: " + errorMsg);
        }
    }

    // =====================================================
    // HTTP 请求
    // =====================================================

    /**
     * 按标题搜索 TMDB 电影，返回完整的搜索结果 JSON（供 scrapeMovie 使用）。
     */
    private JsonNode searchMovie(String title, String apiKey) throws IOException {
        // Same query as searchMovies, but the raw tree is returned so scrapeMovie can inspect
        // results itself; a parse error from readTree is an IOException and reaches the caller's
        // catch.
        String encodedTitle = URLEncoder.encode(title.trim(), StandardCharsets.UTF_8);
        String urlString = TMDB_API_BASE + "/search/movie?query=" + encodedTitle
                + "&api_key=" + apiKey + "&language=zh-CN";

        String jsonText = httpGet(urlString);
        if (jsonText == null) return null;

        return objectMapper.readTree(jsonText);
    }

    /**
     * 获取电影详细信息（含 credits 演职人员）。
     */
    private JsonNode getMovieDetail(Long tmdbId, String apiKey) throws IOException {
        // append_to_response=credits folds cast and crew into this single reply, which
        // buildCacheData reads under the credits key; language=zh-CN asks for Chinese text.
        String urlString = TMDB_API_BASE + "/movie/" + tmdbId
                + "?api_key=" + apiKey
                + "&language=zh-CN&append_to_response=credits";

        String jsonText = httpGet(urlString);
        if (jsonText == null) return null;

        return objectMapper.readTree(jsonText);
    }

    /**
     * 通用 HTTP GET 请求，返回 JSON 字符串。
     */
    private String httpGet(String urlStr) throws IOException {
        // Throws MalformedURLException, which is an IOException, when the configured base does not
        // form a valid URL.
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "PrineMex-TMDB-Scraper/1.0");

            int responseCode = conn.getResponseCode();
            // Any status other than 200 returns null; the logged URL has the api_key value
            // replaced up to the next ampersand, so api_key=abc&language=zh-CN is logged as
            // api_key=***&language=zh-CN.
            if (responseCode != 200) {
                // 日志中隐藏 API Key
                LOGGER.warning("[TmdbScraper] HTTP请求失败: " + responseCode + " URL="
                        + urlStr.replaceAll("api_key=[^&]*", "api_key=***"));
                return null;
            }

            try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {
                // The whole body is read into memory and decoded as UTF-8, the encoding JSON uses.
                byte[] buffer = bis.readAllBytes();
                return new String(buffer, StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the early null return and read failures, to release
            // the connection.
            conn.disconnect();
        }
    }

    // =====================================================
    // 海报/背景图上传 MinIO
    // =====================================================

    /**
     * 下载海报图片并上传到 MinIO，返回加密后的 URL 字符串。
     *
     * 上传路径：posters/{imageType}_{movieId}_{tmdbId}.jpg
     *   - imageType: "poster" 或 "backdrop"
     *
     * @param posterPath TMDB 图片路径（如 /xxx.jpg）
     * @param movieId    电影 ID
     * @param tmdbId     TMDB ID
     * @param imageType  图片类型（poster/backdrop）
     * @return 加密后的 MinIO URL（解密后可直接访问），失败返回 null
     */
    private String downloadPoster(String posterPath, Long movieId, Long tmdbId, String imageType) {
        // posterPath is appended to the full-size base, so a path like /abc.jpg requests the
        // original-size image.
        String imageUrl = TMDB_IMAGE_BASE + posterPath;
        // The name depends only on type, movie and TMDB ID; imageType poster, movieId 42 and
        // tmdbId 27205 give posters/poster_42_27205.jpg. The .jpg suffix and image/jpeg type are
        // fixed whatever format is served.
        String objectName = POSTER_PREFIX + "/" + imageType + "_" + movieId + "_" + tmdbId + ".jpg";

        // Any exception from the network, MinIO or encryption becomes a null return, so one
        // missing image never fails the whole scrape.
        try {
            LOGGER.info("[TmdbScraper] 正在下载海报: " + imageUrl);

            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setConnectTimeout(IMAGE_TIMEOUT);
                conn.setReadTimeout(IMAGE_TIMEOUT);
                conn.setRequestProperty("User-Agent", "PrineMex-TMDB-Scraper/1.0");

                // Non-200 responses skip the download and return null after logging the code.
                if (conn.getResponseCode() == 200) {
                    // 下载图片数据
                    try (BufferedInputStream bis = new BufferedInputStream(conn.getInputStream())) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The image is buffered fully in memory because its size is logged and the
                        // same bytes are then streamed into MinIO from the array.
                        bis.transferTo(baos);
                        byte[] imageBytes = baos.toByteArray();
                        // Integer division rounds down, so 1500 bytes logs as 1KB and anything
                        // under 1024 bytes as 0KB.
                        int fileSizeKB = imageBytes.length / 1024;

                        LOGGER.info("[TmdbScraper] 正在上传海报到 MinIO: " + objectName + " (" + fileSizeKB + "KB)");

                        // 上传到 MinIO（image/jpeg）
                        try (ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes)) {
                            // A null return from upload is the failure signal checked next; the
                            // URL is then built from objectName, not from the returned name.
                            String uploadedObjectName = MinioUtil.upload(bais, objectName, "image/jpeg");
                            if (uploadedObjectName != null) {
                                // 获取 MinIO 文件 URL 并加密存储
                                String minioUrl = MinioUtil.getFileUrl(objectName);
                                if (minioUrl != null) {
                                    // The URL is stored encrypted in the cache row;
                                    // updateMovieFromScrape decrypts it again before writing the
                                    // plain URL to the movie table.
                                    String encryptedUrl = EncryptUtil.encrypt(minioUrl);
                                    LOGGER.info("[TmdbScraper] 海报上传成功: " + objectName
                                            + " (URL已加密)");
                                    return encryptedUrl;
                                } else {
                                    LOGGER.warning("[TmdbScraper] 获取 MinIO URL 失败: " + objectName);
                                    return null;
                                }
                            } else {
                                LOGGER.warning("[TmdbScraper] MinIO 上传失败: " + objectName);
                                return null;
                            }
                        }
                    }
                } else {
                    LOGGER.warning("[TmdbScraper] 海报下载HTTP错误: " + conn.getResponseCode());
                    return null;
                }
            } finally {
                // Disconnect runs on every inner return and exception before the outer catch sees
                // it.
                conn.disconnect();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[TmdbScraper] 海报下载/上传异常: " + objectName, e);
            return null;
        }
    }

    // =====================================================
    // 最佳匹配查找（标题相似度算法）
    // =====================================================

    /**
     * 在搜索结果中找最佳匹配。
     * 使用字符级相似度算法：计算较短标题的字符在较长标题中出现的比例。
     */
    private JsonNode findBestMatch(String targetTitle, JsonNode results) {
        // Scores each result on its localized title and its original title and keeps the higher,
        // so a result with a Chinese title can still match a stored original-language title.
        JsonNode bestMatch = null;
        double bestScore = 0;
        String normalizedTarget = normalizeTitle(targetTitle);

        for (JsonNode result : results) {
            String resultTitle = result.has("title") ? result.get("title").asText() : "";
            String originalTitle = result.has("original_title") ? result.get("original_title").asText() : "";

            double score1 = calculateSimilarity(normalizedTarget, normalizeTitle(resultTitle));
            double score2 = calculateSimilarity(normalizedTarget, normalizeTitle(originalTitle));
            double score = Math.max(score1, score2);

            // 标题完全匹配加分
            if (normalizedTarget.equalsIgnoreCase(normalizeTitle(resultTitle))
                    || normalizedTarget.equalsIgnoreCase(normalizeTitle(originalTitle))) {
                score = Math.max(score, 0.95);
            }

            // The strict comparison keeps the first of equally scored results, so ties go to the
            // earlier entry in TMDB's order; a best score below 0.5 makes the method return null.
            if (score > bestScore) {
                bestScore = score;
                bestMatch = result;
            }
        }

        // 必须达到匹配阈值才返回
        return (bestScore >= MATCH_THRESHOLD) ? bestMatch : null;
    }

    /**
     * 标准化标题（用于相似度比较）。
     */
    private String normalizeTitle(String title) {
        // Null becomes an empty string, which calculateSimilarity scores 0.
        if (title == null) return "";
        // Lower-cases, then removes whitespace and punctuation, so "The Matrix: Reloaded" becomes
        // thematrixreloaded; without the UNICODE_CHARACTER_CLASS flag, \p{Punct} covers only ASCII
        // punctuation, so full-width CJK marks stay in.
        return title.toLowerCase()
                .replaceAll("[\\s\\p{Punct}]", "")
                .trim();
    }

    /**
     * 计算两个字符串的字符级相似度（0.0-1.0）。
     * 算法：检查 shorter 字符串中有多少比例的字符出现在 longer 字符串中。
     */
    private double calculateSimilarity(String s1, String s2) {
        // Blank input scores 0, so a result missing both titles can never be selected.
        if (s1.isBlank() || s2.isBlank()) return 0;
        if (s1.equals(s2)) return 1.0;

        // Only whether each character of the shorter string occurs anywhere in the longer one
        // counts, ignoring order and repetition; abc against xyzab finds a and b but not c, giving
        // 2/3 ≈ 0.67, which passes 0.5, and avatar against avatarthewayofwater scores 6/6 = 1.0.
        String shorter = s1.length() <= s2.length() ? s1 : s2;
        // The reference comparison is enough here: shorter is one of the two parameters itself, so
        // with equal lengths it is s1 and longer is s2.
        String longer = (shorter == s1) ? s2 : s1;

        int matchCount = 0;
        for (char c : shorter.toCharArray()) {
            if (longer.indexOf(c) >= 0) {
                matchCount++;
            }
        }

        return (double) matchCount / shorter.length();
    }

    // =====================================================
    // 缓存数据构建
    // =====================================================

    /**
     * 构建缓存数据 Map（从 TMDB API 返回的 JSON 提取字段）。
     */
    private Map<String, Object> buildCacheData(JsonNode tmdbData, Long movieId, Long userId,
                                               String localPosterPath, String localBackdropPath) {
        // These keys are read back by updateMovieFromScrape (tmdbRating, posterPath, backdropPath,
        // genres, overview, casts, directors) and are returned as the data of the success result.
        LinkedHashMap<String, Object> data = new LinkedHashMap<>();

        // 基础信息
        data.put("movieId", movieId);
        data.put("userId", userId);
        // Accepts either a detail reply or a bare search hit; fields absent from the input come
        // out as null, 0 or empty strings.
        data.put("tmdbId", tmdbData.has("id") ? tmdbData.get("id").asLong() : null);
        data.put("title", tmdbData.has("title") ? tmdbData.get("title").asText() : "");
        data.put("originalTitle", tmdbData.has("original_title") ? tmdbData.get("original_title").asText() : "");
        data.put("overview", tmdbData.has("overview") ? tmdbData.get("overview").asText() : "");
        data.put("releaseDate", tmdbData.has("release_date") ? tmdbData.get("release_date").asText() : "");
        // posterPath keeps TMDB's relative path, not a URL; updateMovieFromScrape uses it as the
        // fallback source.
        data.put("posterPath", tmdbData.has("poster_path") && !tmdbData.get("poster_path").isNull()
                ? tmdbData.get("poster_path").asText() : "");
        data.put("backdropPath", tmdbData.has("backdrop_path") && !tmdbData.get("backdrop_path").isNull()
                ? tmdbData.get("backdrop_path").asText() : "");
        // Encrypted MinIO URLs, or null when that download failed or was skipped.
        data.put("localPosterUrl", localPosterPath);
        data.put("localBackdropUrl", localBackdropPath);
        // Scaled to an integer out of 100: vote_average 7.85 gives 78.5, which Math.round turns
        // into 79. Math.round returns a long while the default 0 is an Integer, so readers must go
        // through Number.
        data.put("tmdbRating", tmdbData.has("vote_average")
                ? Math.round(tmdbData.get("vote_average").asDouble() * 10.0) : 0);
        data.put("voteCount", tmdbData.has("vote_count") ? tmdbData.get("vote_count").asInt() : 0);
        data.put("runtime", tmdbData.has("runtime") && !tmdbData.get("runtime").isNull()
                ? tmdbData.get("runtime").asInt() : null);

        // 电影类型
        List<String> genres = new ArrayList<>();
        // Genre names are joined with ", ", the same separator updateMovieFromScrape splits on
        // when merging tags.
        if (tmdbData.has("genres")) {
            for (JsonNode g : tmdbData.get("genres")) {
                genres.add(g.get("name").asText());
            }
        }
        data.put("genres", String.join(", ", genres));

        // 导演和演员（从 credits 字段中提取）
        List<String> directors = new ArrayList<>();
        List<String> casts = new ArrayList<>();
        if (tmdbData.has("credits")) {
            JsonNode credits = tmdbData.get("credits");
            if (credits.has("crew")) {
                // Keeps at most two crew members whose job is exactly Director, in crew order.
                for (JsonNode crew : credits.get("crew")) {
                    JsonNode jobNode = crew.get("job");
                    JsonNode nameNode = crew.get("name");
                    if (jobNode != null && nameNode != null && "Director".equals(jobNode.asText())) {
                        directors.add(nameNode.asText());
                        if (directors.size() >= 2) break;
                    }
                }
            }
            if (credits.has("cast")) {
                int count = 0;
                // Takes the first five cast entries that have a name, in the order TMDB lists
                // them.
                for (JsonNode cast : credits.get("cast")) {
                    JsonNode nameNode = cast.get("name");
                    if (nameNode != null) {
                        casts.add(nameNode.asText());
                        if (++count >= 5) break;
                    }
                }
            }
        }
        data.put("directors", String.join(", ", directors));
        data.put("casts", String.join(", ", casts));

        data.put("originalLanguage", tmdbData.has("original_language")
                ? tmdbData.get("original_language").asText() : "");
        data.put("productionCountries", extractProductionCountries(tmdbData));

        // Written as an ISO local date-time string in server local time, the format isCacheExpired
        // parses.
        data.put("cacheTime", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        data.put("status", "active");

        return data;
    }

    /**
     * Joined the same way as genres; with no production_countries field the result is an empty
     * string.
     */
    private String extractProductionCountries(JsonNode tmdbData) {
        if (!tmdbData.has("production_countries")) return "";
        List<String> countries = new ArrayList<>();
        for (JsonNode country : tmdbData.get("production_countries")) {
            countries.add(country.get("name").asText());
        }
        return String.join(", ", countries);
    }

    // =====================================================
    // 更新电影表（刮削结果回写）
    // =====================================================

    /**
     * 将刮削结果更新到电影表的对应字段。
     */
    private void updateMovieFromScrape(Movie movie, Map<String, Object> cacheData,
                                       String encryptedPosterUrl, String encryptedBackdropUrl) {
        // 更新评分（仅当 TMDB 评分更高时）
        Integer tmdbRating = cacheData.get("tmdbRating") != null
                ? ((Number) cacheData.get("tmdbRating")).intValue() : null;
        // The rating only rises: a stored 70 with TMDB 79 writes 79, a stored 85 keeps 85, and a
        // missing stored rating takes TMDB's value, even 0.
        if (tmdbRating != null) {
            if (movie.getRating() == null || movie.getRating() < tmdbRating) {
                movieRepository.updateRating(movie.getId(), tmdbRating);
            }
        }

        // 更新海报 URL：解密后写入电影表，缓存数据中的 localPosterUrl 保持加密
        if (encryptedPosterUrl != null) {
            // The movie table gets the decrypted URL while the cache keeps the encrypted form; if
            // decryption throws, the remote w500 TMDB URL is written instead, provided posterPath
            // is non-blank.
            try {
                String decryptedUrl = EncryptUtil.decrypt(encryptedPosterUrl);
                movieRepository.updatePosterUrl(movie.getId(), decryptedUrl);
            } catch (Exception e) {
                System.err.println("[TmdbScraper] MinIO URL 解密失败，使用 TMDB 远程地址: " + e.getMessage());
                if (cacheData.get("posterPath") != null
                        && !cacheData.get("posterPath").toString().isBlank()) {
                    movieRepository.updatePosterUrl(movie.getId(),
                            TMDB_IMAGE_W500 + cacheData.get("posterPath"));
                }
            }
        } else if (cacheData.get("posterPath") != null
                && !cacheData.get("posterPath").toString().isBlank()) {
            // No MinIO copy exists, so the poster points straight at TMDB: /abc.jpg becomes the
            // w500 base followed by /abc.jpg.
            movieRepository.updatePosterUrl(movie.getId(),
                    TMDB_IMAGE_W500 + cacheData.get("posterPath"));
        }

        // 更新背景图 URL — 同理
        if (encryptedBackdropUrl != null) {
            // The backdrop follows the same rules as the poster, including the w500 remote
            // fallback.
            try {
                String decryptedUrl = EncryptUtil.decrypt(encryptedBackdropUrl);
                movieRepository.updateBackdropUrl(movie.getId(), decryptedUrl);
            } catch (Exception e) {
                System.err.println("[TmdbScraper] MinIO URL 解密失败，使用 TMDB 远程地址: " + e.getMessage());
                if (cacheData.get("backdropPath") != null
                        && !cacheData.get("backdropPath").toString().isBlank()) {
                    movieRepository.updateBackdropUrl(movie.getId(),
                            TMDB_IMAGE_W500 + cacheData.get("backdropPath"));
                }
            }
        } else if (cacheData.get("backdropPath") != null
                && !cacheData.get("backdropPath").toString().isBlank()) {
            movieRepository.updateBackdropUrl(movie.getId(),
                    TMDB_IMAGE_W500 + cacheData.get("backdropPath"));
        }

        // 更新标签（电影类型）
        String genres = cacheData.get("genres") != null
                ? cacheData.get("genres").toString() : "";
        // Genres are merged into the existing comma-separated tags instead of replacing them.
        if (!genres.isBlank()) {
            String existingTags = movie.getTags();
            if (existingTags == null || existingTags.isBlank()) {
                movieRepository.updateTags(movie.getId(), genres);
            } else {
                // 只追加尚未包含的类型
                List<String> existing = List.of(existingTags.trim().split("\\s*,\\s*"));
                // Existing tags are split on commas with surrounding spaces ignored, and only
                // genres not already present, compared case-sensitively, are appended; tags
                // Drama,Action with genres "Action, Comedy" become "Drama,Action, Comedy".
                StringBuilder tags = new StringBuilder(existingTags);
                for (String genre : genres.split(", ")) {
                    if (!existing.contains(genre)) {
                        tags.append(", ").append(genre);
                    }
                }
                // Writes only when something was appended, so an unchanged tag set causes no
                // update.
                if (tags.length() > existingTags.length()) {
                    movieRepository.updateTags(movie.getId(), tags.toString());
                }
            }
        }

        // 更新描述（TMDB overview，始终覆盖）
        String tmdbOverview = cacheData.get("overview") != null
                ? cacheData.get("overview").toString() : "";
        // Overview, casts and directors overwrite the stored values every time, even with an empty
        // string when TMDB has none.
        movieRepository.updateDescription(movie.getId(), tmdbOverview);

        // 更新演员
        String casts = cacheData.get("casts") != null
                ? cacheData.get("casts").toString() : "";
        movieRepository.updateCasts(movie.getId(), casts);

        // 更新导演
        String directors = cacheData.get("directors") != null
                ? cacheData.get("directors").toString() : "";
        // Scrape type auto and the success status are written last, so both scrape paths report
        // success only after every field write above has returned.
        movieRepository.updateDirectors(movie.getId(), directors);

        // 更新刮削类型
        movieRepository.updateScrapeType(movie.getId(), "auto");

        // 最终状态
        movieRepository.updateScrapeStatus(movie.getId(), "success", null);
    }

    // =====================================================
    // 辅助方法
    // =====================================================

    /**
     * 检查缓存是否过期（7 天有效期）。
     */
    private boolean isCacheExpired(String cacheTimeString) {
        try {
            // A row counts as expired only when now is strictly after the seven-day mark, so one
            // exactly seven days old is still reused; any text not in ISO local date-time form
            // counts as expired and triggers a fresh scrape.
            LocalDateTime cacheTime = LocalDateTime.parse(cacheTimeString, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            LocalDateTime expireTime = cacheTime.plusDays(7);
            return LocalDateTime.now().isAfter(expireTime);
        } catch (Exception e) {
            return true; // 解析失败视为过期
        }
    }

    /**
     * 速率限制：两次 TMDB API 请求之间休眠 300ms。
     */
    private void rateLimitDelay() {
        // Blocks the calling thread for 300 ms; an interrupt ends the sleep early and sets the
        // interrupt flag again so code further up can still see it.
        try {
            TimeUnit.MILLISECONDS.sleep(RATE_LIMIT_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The common response shape is success, message and data, in that order; on success, data is
     * the cache map.
     */
    private Map<String, Object> successResult(String message, Map<String, Object> data) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("message", message);
        result.put("data", data);
        return result;
    }

    /**
     * Same shape with data set to null; batchScrape reads success and message from it.
     */
    private Map<String, Object> errorResult(String message) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", false);
        result.put("message", message);
        result.put("data", null);
        return result;
    }
}
