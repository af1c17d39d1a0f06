/*
 * Exposes HTTP endpoints that start TMDB scrapes for local movies, search TMDB for candidates, and
 * page through cached TMDB data and scrape logs, with the actual work handed to
 * TmdbScraperService, the repositories and TmdbScheduler. Each handler first takes the caller's
 * User from the request attribute. The three scrape endpoints (single, confirm and batch) share
 * one per-user cooldown map, so any one of them blocks the other two for five seconds. Service
 * results come back as maps whose success, message and data keys are turned into Result responses.
 */
package com.prinemex.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.MovieRepository;
import com.prinemex.common.dal.repository.TmdbCacheRepository;
import com.prinemex.common.dal.repository.TmdbScraperLogRepository;
import com.prinemex.common.entity.Movie;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.EncryptUtil;
import com.prinemex.listener.TmdbScheduler;
import com.prinemex.service.TmdbScraperService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * TMDB 刮削控制器
 *
 * 路径前缀：/api/tmdb-scraper
 *
 * 端点列表：
 * - POST   /scrape            单部电影刮削（movieId 可来自请求参数或 JSON body）
 * - GET    /search            搜索TMDB电影（返回候选列表）
 * - POST   /confirm           确认刮削指定候选电影（传入tmdbId）
 * - POST   /batch-scrape      批量刮削电影
 * - GET    /caches            分页查询TMDB缓存列表
 * - GET    /stats             查询刮削统计信息
 * - POST   /trigger           手动触发定时扫描（后台执行 executeScan("manual")）
 * - GET    /scraper-logs      分页查询刮削日志
 * - GET    /scraper-logs/{id} 查询刮削日志详情
 * - DELETE /cache/{movieId}   删除指定电影的TMDB缓存
 *
 * 刮削类接口按用户ID做冷却限流。
 */
@RestController
@RequireAuth
@RequestMapping("/api/tmdb-scraper")
@CrossOrigin(origins = "*", allowCredentials = "false")
public class TmdbScraperController {

    private static final Logger log = LoggerFactory.getLogger(TmdbScraperController.class);

    /** 每页最大记录数 */
    private static final int MAX_PAGE_SIZE = 50;

    /** 同一用户两次触发刮削之间的最小间隔（毫秒） */
    private static final long SCRAPE_COOLDOWN_MS = 5000;

    /** 记录每个用户最近一次触发刮削的时间戳: userId -> 毫秒时间戳 */
    private final ConcurrentHashMap<Long, Long> userLastScrapeTime = new ConcurrentHashMap<>();

    /**
     * Supplies local Movie rows, both for checking that an id exists and for picking which movies
     * a batch scrape should cover.
     */
    private final MovieRepository movieRepository;
    /**
     * Backs the cache listing, statistics and per-movie cache deletion endpoints.
     */
    private final TmdbCacheRepository tmdbCacheRepository;
    /**
     * Read-only here: it supplies the paged scrape-log list, its total count and single log
     * records.
     */
    private final TmdbScraperLogRepository scraperLogRepository;
    /**
     * Does the TMDB work; each scrape call returns a map read by its success, message and data
     * keys.
     */
    private final TmdbScraperService scraperService;
    private final TmdbScheduler tmdbScheduler;

    /**
     * Constructor injection; all five collaborators are final and never reassigned.
     */
    public TmdbScraperController(MovieRepository movieRepository,
                                  TmdbCacheRepository tmdbCacheRepository,
                                  TmdbScraperLogRepository scraperLogRepository,
                                  TmdbScraperService scraperService,
                                  TmdbScheduler tmdbScheduler) {
        this.movieRepository = movieRepository;
        this.tmdbCacheRepository = tmdbCacheRepository;
        this.scraperLogRepository = scraperLogRepository;
        this.scraperService = scraperService;
        this.tmdbScheduler = tmdbScheduler;
    }

    /**
     * Reads the User stored under the request attribute currentUser and returns it without checks;
     * handlers that call getId on it need that attribute to be set.
     */
    private User getCurrentUser(HttpServletRequest request) {
        return (User) request.getAttribute("currentUser");
    }

    // ==================== 刮削操作 ====================

    /**
     * 刮削单部电影
     *
     * @param movieId  电影ID（请求参数；未提供时从 body 的 movieId 读取）
     * @return 刮削结果
     */
    @PostMapping("/scrape")
    public Result<?> scrape(
            @RequestParam(required = false) String movieId,
            @RequestBody(required = false) Map<String, Object> body,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 支持 RequestParam 或 Body 中的 movieId
        if (movieId == null && body != null) {
            // String.valueOf turns a missing or null body entry into the text "null", which the
            // next check rejects just like an absent parameter.
            movieId = String.valueOf(body.get("movieId"));
        }
        if (movieId == null || "null".equals(movieId)) {
            return Result.badRequest("请提供 movieId 参数");
        }

        // 转换为Long型
        Long mid;
        try {
            // Whitespace is trimmed before parsing, so " 42 " becomes 42, while "4.2" or "abc"
            // land in the catch and get a 400.
            mid = Long.parseLong(movieId.trim());
        } catch (NumberFormatException e) {
            return Result.badRequest("movieId 格式错误，需要数字");
        }

        // 频率限流（检查与记录一并完成，同一用户的并发请求只放行一个）
        synchronized (userLastScrapeTime) {
            // The check and the put run under one lock on the shared map, so two concurrent
            // requests from the same user cannot both see an old timestamp and both pass.
            Long lastTime = userLastScrapeTime.get(user.getId());
            if (lastTime != null && System.currentTimeMillis() - lastTime < SCRAPE_COOLDOWN_MS) {
                // Integer division rounds down, so with 4200 ms left the message says 4 seconds,
                // and with under one second left it says 0.
                long remaining = (SCRAPE_COOLDOWN_MS - (System.currentTimeMillis() - lastTime)) / 1000;
                return Result.error("操作过于频繁，请等待 " + remaining + " 秒后再试");
            }
            // The timestamp is stored before the scrape runs, so a scrape that fails still uses up
            // the user's cooldown window.
            userLastScrapeTime.put(user.getId(), System.currentTimeMillis());
        }

        log.info("用户 {} 触发刮削: movieId={}", user.getId(), mid);

        // The service result must carry a message whenever it is read below; a missing or non-true
        // success key counts as failure, because Boolean.TRUE.equals is false for null.
        Map<String, Object> result = scraperService.scrapeMovie(mid, user.getId());
        boolean success = Boolean.TRUE.equals(result.get("success"));

        if (success) {
            return Result.success(result.get("message").toString(), result.get("data"));
        } else {
            return Result.error(result.get("message").toString());
        }
    }

    /**
     * 搜索TMDB电影，供前端展示候选列表
     *
     * @param movieId  关联的电影ID
     * @param keyword  搜索关键词（可选，默认使用电影标题）
     * @return 搜索结果列表
     */
    @GetMapping("/search")
    public Result<?> searchMovies(
            @RequestParam Long movieId,
            @RequestParam(required = false) String keyword,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 校验电影存在
        Movie movie = movieRepository.findById(movieId);
        // The movie must exist before the API key is even looked at, so an unknown id gives 404
        // whatever the key state.
        if (movie == null) {
            return Result.notFound("电影不存在");
        }

        // 获取TMDB API Key
        String encryptedKey = user.getTmdbApiKey();
        if (encryptedKey == null || encryptedKey.isBlank()) {
            return Result.error("用户未配置TMDB API Key，请先设置");
        }

        String apiKey;
        try {
            // The key is stored encrypted on the user; any exception from decryption becomes an
            // error result rather than a thrown error.
            apiKey = EncryptUtil.decrypt(encryptedKey);
        } catch (Exception e) {
            return Result.error("TMDB API Key解密失败");
        }

        // A null or blank keyword falls back to the movie's own title, which is then echoed back
        // as the keyword in the response.
        String searchTitle = (keyword != null && !keyword.isBlank()) ? keyword : movie.getTitle();

        log.info("用户 {} 搜索TMDB: movieId={}, keyword={}", user.getId(), movieId, searchTitle);

        // The decrypted key is passed straight to the service; the controller does not cache or
        // store it.
        List<Map<String, Object>> results = scraperService.searchMovies(searchTitle, apiKey);

        Map<String, Object> data = new HashMap<>();
        data.put("movieId", movieId);
        data.put("keyword", searchTitle);
        data.put("total", results.size());
        data.put("list", results);

        return Result.success("搜索成功", data);
    }

    /**
     * 确认刮削指定TMDB电影（用户勾选搜索结果后调用）
     *
     * @param body  请求体，包含本地电影ID movieId 和 TMDB电影ID tmdbId
     * @return 刮削结果
     */
    @PostMapping("/confirm")
    public Result<?> confirmScrape(@RequestBody Map<String, Object> body,
                                    HttpServletRequest request) {
        User user = getCurrentUser(request);

        // JSON numbers and numeric strings are both accepted, since each value goes through
        // String.valueOf before parsing, so 42 and "42" give the same id.
        Object movieIdObj = body.get("movieId");
        Object tmdbIdObj = body.get("tmdbId");

        if (movieIdObj == null || tmdbIdObj == null) {
            return Result.badRequest("请提供 movieId 和 tmdbId 参数");
        }

        Long mid, tmdbId;
        try {
            // If movieId fails to parse, tmdbId is never parsed, and both cases share one 400
            // message.
            mid = Long.parseLong(String.valueOf(movieIdObj).trim());
            tmdbId = Long.parseLong(String.valueOf(tmdbIdObj).trim());
        } catch (NumberFormatException e) {
            return Result.badRequest("movieId 和 tmdbId 必须为数字");
        }

        // 频率限流（检查与记录一并完成，同一用户的并发请求只放行一个）
        synchronized (userLastScrapeTime) {
            // Same cooldown as the single scrape and sharing its map, so a confirm within five
            // seconds of any scrape by the same user is refused.
            Long lastTime = userLastScrapeTime.get(user.getId());
            if (lastTime != null && System.currentTimeMillis() - lastTime < SCRAPE_COOLDOWN_MS) {
                long remaining = (SCRAPE_COOLDOWN_MS - (System.currentTimeMillis() - lastTime)) / 1000;
                return Result.error("操作过于频繁，请等待 " + remaining + " 秒后再试");
            }
            userLastScrapeTime.put(user.getId(), System.currentTimeMillis());
        }

        log.info("用户 {} 确认刮削: movieId={}, tmdbId={}", user.getId(), mid, tmdbId);

        // Scrapes against the TMDB id the user picked rather than searching again by title.
        Map<String, Object> result = scraperService.scrapeMovieByTmdbId(mid, user.getId(), tmdbId);
        boolean success = Boolean.TRUE.equals(result.get("success"));

        if (success) {
            return Result.success(result.get("message").toString(), result.get("data"));
        } else {
            return Result.error(result.get("message").toString());
        }
    }

    /**
     * 批量刮削电影
     *
     * @return 批量刮削结果
     */
    @PostMapping("/batch-scrape")
    public Result<?> batchScrape(
            @RequestBody(required = false) Map<String, Object> body,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 解析 movieIds 参数（数字列表，非数字元素被忽略）
        List<Long> movieIds = null;
        // A missing body, or a movieIds value that is not a JSON array, leaves movieIds null,
        // which later selects the user's pending movies.
        if (body != null) {
            Object idsObj = body.get("movieIds");
            if (idsObj instanceof List<?> idList) {
                movieIds = new ArrayList<>();
                for (Object item : idList) {
                    // Only numeric elements are kept: "5" as a string is skipped, and 3.7 becomes
                    // 3 through longValue.
                    if (item instanceof Number) {
                        movieIds.add(((Number) item).longValue());
                    }
                }
            }
        }

        // 频率限流（检查与记录一并完成，同一用户的并发请求只放行一个）
        synchronized (userLastScrapeTime) {
            // Shared cooldown again; it is checked after parsing but before any movie lookup.
            Long lastTime = userLastScrapeTime.get(user.getId());
            if (lastTime != null && System.currentTimeMillis() - lastTime < SCRAPE_COOLDOWN_MS) {
                long remaining = (SCRAPE_COOLDOWN_MS - (System.currentTimeMillis() - lastTime)) / 1000;
                return Result.error("操作过于频繁，请等待 " + remaining + " 秒后再试");
            }
            // Stored even when the batch later turns out to have no movies, so an empty batch
            // still starts the five-second wait.
            userLastScrapeTime.put(user.getId(), System.currentTimeMillis());
        }

        // 如果指定了 movieIds，只刮削指定的；否则刮削需要刮削的
        List<Movie> moviesToScrape;
        // A list whose elements were all non-numeric ends up empty and falls through to the
        // pending-movie query, the same as giving no list.
        if (movieIds != null && !movieIds.isEmpty()) {
            moviesToScrape = new ArrayList<>();
            for (Long mid : movieIds) {
                try {
                    // Unknown ids are skipped without notice, but an exception while reading any
                    // id stops the whole batch before anything is scraped.
                    Movie movie = movieRepository.findById(mid);
                    if (movie != null) {
                        moviesToScrape.add(movie);
                    }
                } catch (Exception e) {
                    log.error("批量刮削读取电影失败: movieId={}", mid, e);
                    return Result.error("批量刮削失败：读取电影 " + mid + " 出错");
                }
            }
        } else {
            // Without explicit ids, the repository picks the movies for this user that need
            // scraping.
            moviesToScrape = movieRepository.findMoviesNeedingScrape(user.getId());
        }

        // Both an empty list and a null list from the repository give a success response with
        // total 0, not an error.
        if (moviesToScrape == null || moviesToScrape.isEmpty()) {
            return Result.success("没有需要刮削的电影", Map.of("total", 0, "message", "所有电影已刮削完成或无需刮削"));
        }

        log.info("用户 {} 触发批量刮削: 共{}部", user.getId(), moviesToScrape.size());

        // The whole list is scraped in one service call inside this request, and its summary map
        // is returned as is.
        Map<String, Object> summary = scraperService.batchScrape(moviesToScrape);

        return Result.success("批量刮削完成", summary);
    }

    // ==================== 查询操作 ====================

    /**
     * 分页查询当前用户的TMDB缓存列表
     *
     * @param pageNo   页码（默认1）
     * @param pageSize 每页条数（默认20，最大50）
     */
    @GetMapping("/caches")
    public Result<?> getCaches(
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 参数校验
        pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // pageSize has already been clamped to 1..50 (0 becomes 1, 100 becomes 50); pageNo is
        // passed on unchanged.
        Map<String, Object> cacheData = tmdbCacheRepository.queryByUserId(user.getId(), pageNo, pageSize);

        return Result.success("查询成功", cacheData);
    }

    /**
     * 查询 TMDB 刮削统计信息
     *
     * @return 统计信息
     */
    @GetMapping("/stats")
    public Result<?> getStats(HttpServletRequest request) {
        User user = getCurrentUser(request);

        Map<String, Object> stats = tmdbCacheRepository.getStatistics(user.getId());
        // The user id is written into the map returned by the repository before it is sent back.
        stats.put("userId", user.getId());

        return Result.success("查询成功", stats);
    }

    /**
     * 手动触发定时扫描：在独立线程中执行 executeScan("manual")，立即返回
     *
     * @return 触发状态
     */
    @PostMapping("/trigger")
    public Result<?> trigger(HttpServletRequest request) {
        User user = getCurrentUser(request);

        log.info("用户 {} 手动触发定时扫描", user.getId());

        // Each call starts its own named thread and returns at once; the response never reflects
        // whether the scan succeeded.
        new Thread(() -> tmdbScheduler.executeScan("manual"), "tmdb-manual-scan-" + user.getId()).start();

        // Map.of gives an immutable map whose values must all be non-null.
        Map<String, Object> result = Map.of(
            "message", "扫描任务已触发",
            "triggeredBy", user.getId(),
            "triggerType", "manual"
        );

        return Result.success("扫描任务已触发", result);
    }

    /**
     * 分页查询刮削日志，detail_json 解析为结构化的 details 字段
     *
     * @param pageNo   页码（默认1）
     * @param pageSize 每页条数（默认20，最大50）
     */
    @GetMapping("/scraper-logs")
    public Result<?> getScraperLogs(
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize,
            HttpServletRequest request) {
        getCurrentUser(request);

        // 参数校验
        pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // 从数据库分页查询
        List<Map<String, Object>> logs = scraperLogRepository.queryRecent(pageNo, pageSize);
        // total counts all log records, so it does not depend on pageNo or pageSize.
        long total = scraperLogRepository.countAll();

        // 解析 detail_json 字段，转换为结构化数据
        List<Map<String, Object>> parsedLogs = new ArrayList<>();
        for (Map<String, Object> logEntry : logs) {
            // Copying keeps the repository's row map untouched; the raw detail_json stays in the
            // copy alongside the parsed details.
            Map<String, Object> parsedLog = new HashMap<>(logEntry);
            
            // 解析 detail_json
            String detailJson = (String) logEntry.get("detail_json");
            if (detailJson != null && !detailJson.isEmpty()) {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // With the raw List.class target, Jackson turns JSON objects into maps and
                    // arrays into lists, so details mirrors the stored JSON structure.
                    List<Map<String, Object>> details = objectMapper.readValue(detailJson, List.class);
                    parsedLog.put("details", details);
                } catch (Exception e) {
                    log.warn("解析刮削日志详情失败: {}", e.getMessage());
                    parsedLog.put("details", null);
                }
            }
            // Entries with a null or empty detail_json are added without a details key at all.
            parsedLogs.add(parsedLog);
        }

        Map<String, Object> result = new HashMap<>();
        result.put("list", parsedLogs);
        result.put("pageNo", pageNo);
        result.put("pageSize", pageSize);
        // pageSize here is the clamped value, so a request for 100 reports 50.
        result.put("total", total);

        return Result.success("查询成功", result);
    }

    /**
     * 查询刮削日志详情，detail_json 解析为结构化的 details 字段
     *
     * @param id 日志ID
     */
    @GetMapping("/scraper-logs/{id}")
    public Result<?> getScraperLogDetail(@PathVariable("id") Long id,
                                          HttpServletRequest request) {
        getCurrentUser(request);

        // 从数据库查询
        Map<String, Object> logRecord = scraperLogRepository.findById(id);
        // A missing id gives 404 before any JSON parsing is tried.
        if (logRecord == null) {
            return Result.notFound("日志不存在");
        }

        // The detail endpoint parses the record the same way as the list endpoint, including null
        // details on a parse failure.
        Map<String, Object> result = new HashMap<>(logRecord);
        
        // 解析 detail_json
        String detailJson = (String) logRecord.get("detail_json");
        if (detailJson != null && !detailJson.isEmpty()) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                List<Map<String, Object>> details = objectMapper.readValue(detailJson, List.class);
                result.put("details", details);
            } catch (Exception e) {
                log.warn("解析刮削日志详情失败: {}", e.getMessage());
                result.put("details", null);
            }
        }

        return Result.success("查询成功", result);
    }

    /**
     * 删除指定电影的TMDB缓存
     *
     * @param movieId 电影ID
     */
    @DeleteMapping("/cache/{movieId}")
    public Result<?> deleteCache(@PathVariable("movieId") Long movieId,
                                  HttpServletRequest request) {
        getCurrentUser(request);

        // The returned row count is the only signal of whether a cache row existed for this movie.
        int rowsAffected = tmdbCacheRepository.deleteByMovieId(movieId);

        // Zero rows is still a success, so deleting twice does not produce an error; only the
        // message differs.
        if (rowsAffected > 0) {
            return Result.success("缓存已删除，下次将重新刮削", null);
        } else {
            return Result.success("无缓存记录可删除", null);
        }
    }
}
