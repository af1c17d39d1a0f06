/*
 * Serves the per-user movie REST endpoints under /api/movies: folder-grouped and flat listings,
 * detail, scrape-status polling, create, update, delete, batch delete, daily recommendations and
 * statistics. Every handler first reads the current user from the request attribute "currentUser"
 * and scopes its repository calls by that user's id. Listings come from driveMovieRepository,
 * while detail, create, update, delete, recommendation and statistics calls go through
 * movieRepository. The flat /all listing keeps assembled pages in an in-memory map for five
 * minutes. On its keyword-free first page it puts a random batch ahead of the sorted rest, and its
 * keyword-free later pages pass that batch's ids to the repository as exclusions.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.dataobject.DailyRecommendDO;
import com.prinemex.common.dal.dataobject.DriveMovieDO;
import com.prinemex.common.dal.repository.DailyRecommendRepository;
import com.prinemex.common.dal.repository.DriveMovieRepository;
import com.prinemex.common.dal.repository.MovieRepository;
import com.prinemex.common.entity.Movie;
import com.prinemex.common.entity.User;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 电影管理接口 — 支持分页、搜索、排序
 */
@RestController
@RequireAuth
@RequestMapping("/api/movies")
@CrossOrigin(origins = "*", allowCredentials = "false")
public class MovieController {

    private static final Logger log = LoggerFactory.getLogger(MovieController.class);

    /** 缓存过期时间：5 分钟 */
    private static final long CACHE_EXPIRE_MS = 300000L;

    /**
     * 简单的缓存条目
     */
    private static class CacheEntry {
        /**
         * The assembled page map returned to the client as-is on a cache hit, so it must not be
         * changed after it is stored.
         */
        private final Map<String, Object> data;
        /**
         * Absolute deadline in epoch milliseconds, set by the caller as the current time plus
         * CACHE_EXPIRE_MS.
         */
        private final long expireTime;

        public CacheEntry(Map<String, Object> data, long expireTime) {
            this.data = data;
            this.expireTime = expireTime;
        }

        /**
         * Uses a strict comparison, so an entry still counts as valid at exactly its expireTime
         * millisecond.
         */
        public boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }

    /**
     * 电影列表缓存（key → CacheEntry），超过 100 条时清理过期条目
     */
    private final ConcurrentHashMap<String, CacheEntry> movieListCache = new ConcurrentHashMap<>();

    /**
     * Handles single-movie detail, create, update, delete, batch delete, random picks and
     * statistics.
     */
    private final MovieRepository movieRepository;
    /**
     * Backs every listing in this controller, plus the drive-side record lookup used for scrape
     * status.
     */
    private final DriveMovieRepository driveMovieRepository;
    /**
     * Stores one comma-joined id string per user for the current day, which is read back by
     * getRecommendations.
     */
    private final DailyRecommendRepository dailyRecommendRepository;

    public MovieController(MovieRepository movieRepository, DriveMovieRepository driveMovieRepository,
                           DailyRecommendRepository dailyRecommendRepository) {
        this.movieRepository = movieRepository;
        this.driveMovieRepository = driveMovieRepository;
        this.dailyRecommendRepository = dailyRecommendRepository;
    }

    /**
     * Returns null if the attribute was never set. Every handler dereferences the result at once,
     * so the attribute must be populated before any handler runs.
     */
    private User getCurrentUser(HttpServletRequest request) {
        return (User) request.getAttribute("currentUser");
    }

    /**
     * 查询电影列表 — 按文件夹分组显示（限10部）
     */
    @GetMapping
    public Result<?> listMovies(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String scrapeType,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) String sortOrder,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize,
            HttpServletRequest request) {
        // Folder pages are counted in folders, not movies. With pageSize 20, one page holds up to
        // 20 folders, each carrying at most 10 movies.
        User user = getCurrentUser(request);
        log.info("用户 [{}] 按文件夹查询电影列表 | 关键词={} 页码={}", user.getUsername(), keyword, pageNo);

        // 查询文件夹列表
        List<Long> folderIds = driveMovieRepository.queryFolderIdsByUser(user.getId(), pageNo, pageSize);
        // The total is counted separately from the paged id query, so totalFolders is the user's
        // full folder count while folderGroups holds only this page.
        int totalFolders = driveMovieRepository.countFoldersByUser(user.getId());

        // 每个文件夹查询前 10 部电影
        List<Map<String, Object>> folderGroups = new ArrayList<>();
        // Issues one repository query per folder on the page, so a 20-folder page costs 20 extra
        // queries.
        for (Long folderId : folderIds) {
            List<Map<String, Object>> movies = driveMovieRepository.queryByFolder(user.getId(), folderId, 10);
            Map<String, Object> group = new HashMap<>();
            group.put("folderId", folderId);
            group.put("movies", movies);
            // This is the size of the capped list returned, at most 10, not the number of movies
            // in the folder.
            group.put("movieCount", movies.size());
            folderGroups.add(group);
        }

        Map<String, Object> resultData = new HashMap<>();
        resultData.put("totalFolders", totalFolders);
        resultData.put("folderGroups", folderGroups);
        resultData.put("pageNo", pageNo);
        resultData.put("pageSize", pageSize);
        return Result.success("查询成功", resultData);
    }

    /**
     * 查询所有电影列表 — 支持关键词搜索、排序、分页
     * 第1页每日随机刷新（20部随机 + 其余按原排序，同天走缓存，缓存5分钟过期）
     */
    @GetMapping("/all")
    public Result<?> listAllMovies(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String sortBy,
            @RequestParam(required = false) String sortOrder,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "50") int pageSize,
            HttpServletRequest request) {
        // The user is read before clamping so that the log and the cache key both use the clamped
        // page size.
        User user = getCurrentUser(request);
        // Clamps pageSize to 1..100. For example, 0 becomes 1, 500 becomes 100 and 50 stays 50.
        pageSize = Math.min(100, Math.max(1, pageSize));
        log.info("用户 [{}] 查询所有电影列表 | 关键词={} 排序={} 页码={} 每页={}",
                user.getUsername(), keyword, sortBy, pageNo, pageSize);

        // ========== 第1页每日随机逻辑 ==========
        // 构建缓存键
        String cacheKey;
        // A blank keyword such as "   " counts as no keyword here, matching the branch choice
        // further down.
        if (pageNo == 1 && (keyword == null || keyword.isBlank())) {
            // 第1页无关键词：使用每日随机缓存
            String today = LocalDate.now().toString();
            // Puts "daily_" plus the ISO date from LocalDate.toString in the keyword slot, so the
            // first page gets a fresh key each calendar day of the server's default zone, even
            // within the five-minute window.
            cacheKey = buildCacheKey(user.getId(), "daily_" + today, sortBy, sortOrder, pageNo, pageSize);
        } else {
            // 其他页或有关键词：使用普通缓存
            cacheKey = buildCacheKey(user.getId(), keyword, sortBy, sortOrder, pageNo, pageSize);
        }

        // 检查缓存
        CacheEntry cachedEntry = movieListCache.get(cacheKey);
        // An expired entry is not removed here. It is overwritten by the put below or later
        // dropped by cleanExpiredCache.
        if (cachedEntry != null && !cachedEntry.isExpired()) {
            log.info("用户 [{}] 命中电影列表缓存 | key={}", user.getUsername(), cacheKey);
            return Result.success("查询成功（缓存）", cachedEntry.getData());
        }

        // 缓存未命中或过期 → 查数据库
        try {
            Map<String, Object> pageInfo;

            // The branch conditions repeat the key choice above, so a cached page and a freshly
            // built one always come from the same query path.
            if (pageNo == 1 && (keyword == null || keyword.isBlank())) {
                // 第1页每日随机：20部随机 + 其余按原排序
                pageInfo = queryFirstPageWithDailyRandom(user.getId(), sortBy, sortOrder, pageSize);
            } else if (keyword == null || keyword.isBlank()) {
                // 其他页（无关键词）：排除第1页当天的随机电影，接着第1页的原排序部分往后分页
                pageInfo = queryPageAfterDailyRandom(user.getId(), sortBy, sortOrder, pageNo, pageSize);
            } else {
                // 其他页：正常分页
                pageInfo = driveMovieRepository.queryAllMoviesByUser(user.getId(), keyword, sortBy, sortOrder, pageNo, pageSize);
            }

            // 存入缓存
            long expireTime = System.currentTimeMillis() + CACHE_EXPIRE_MS;
            // The entry is stored only after a successful query, so failures inside the try block
            // are never cached.
            movieListCache.put(cacheKey, new CacheEntry(pageInfo, expireTime));
            // Cleanup removes only expired entries, so the map can stay above 100 when every entry
            // is still fresh. Each further put then triggers another full scan.
            if (movieListCache.size() > 100) {
                // 清理过期条目（防止内存泄漏）
                cleanExpiredCache();
            }

            log.info("用户 [{}] 电影列表查询完成 | 总数={}", user.getUsername(), pageInfo.get("total"));
            return Result.success("查询成功", pageInfo);
        } catch (Exception e) {
            // Any repository or cast failure becomes an error Result whose message carries the
            // exception text, instead of propagating out of the handler.
            log.error("查询电影列表失败", e);
            return Result.error("查询失败：" + e.getMessage());
        }
    }

    /** 第1页每日随机数量 */
    private static final int DAILY_RANDOM_COUNT = 20;

    /**
     * 第1页每日随机查询：20部随机 + 其余按原排序
     * 合并结果返回
     */
    private Map<String, Object> queryFirstPageWithDailyRandom(Long userId, String sortBy, String sortOrder, int pageSize) {
        // 1. 随机查20部（每页不足20部时按每页条数）
        List<DriveMovieDO> randomMovies = driveMovieRepository.queryRandomMovies(userId,
                Math.min(DAILY_RANDOM_COUNT, pageSize));

        // Returns early with zeroed totals when the random query finds nothing. The
        // remaining-movies query is skipped and pages is 0 rather than derived.
        if (randomMovies.isEmpty()) {
            // 没有数据，正常返回空
            Map<String, Object> emptyResult = new HashMap<>();
            emptyResult.put("total", 0L);
            emptyResult.put("pages", 0L);
            emptyResult.put("pageNo", 1L);
            emptyResult.put("pageSize", (long) pageSize);
            emptyResult.put("list", new ArrayList<>());
            return emptyResult;
        }

        // 2. 提取随机结果的 ID 列表
        List<Long> randomIds = randomMovies.stream()
                .map(DriveMovieDO::getId)
                .toList();

        // 3. 按原排序查询剩余数据（排除随机的ID）
        //    剩余数量 = pageSize - 随机数，不大于0时只取总数、不并入列表
        int remainingSize = Math.max(0, pageSize - randomIds.size());
        // When remainingSize is 0, for example pageSize 10 with 10 random rows, the query still
        // runs with size 1 so its total is available. Its list is then discarded by the check
        // below.
        Map<String, Object> remainingResult = driveMovieRepository.queryAllMoviesExcludeIds(
                userId, randomIds, null, sortBy, sortOrder, 1, Math.max(1, remainingSize));

        // 4. 合并结果：随机在前 + 原排序在后
        List<Map<String, Object>> mergedList = new ArrayList<>();
        // Random rows are DriveMovieDO objects and are converted with toMap. The remaining rows
        // already arrive as maps from the repository.
        for (DriveMovieDO movieDO : randomMovies) {
            mergedList.add(toMap(movieDO));
        }
        // Both conditions are needed. remainingSize 0 means the one-row list fetched only for its
        // total must be left out.
        if (remainingSize > 0 && remainingResult.get("list") != null) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> remainingList = (List<Map<String, Object>>) remainingResult.get("list");
            mergedList.addAll(remainingList);
        }

        // 5. 计算总数（实际总数 = 随机数 + 剩余排除后的总数）
        long totalCount = randomIds.size();
        if (remainingResult != null && remainingResult.get("total") != null) {
            totalCount += ((Number) remainingResult.get("total")).longValue();
        }

        Map<String, Object> pageInfo = new HashMap<>();
        pageInfo.put("total", totalCount);
        // Ceiling division: (200 + 50 - 1) / 50 gives 4 pages for pageSize 50.
        pageInfo.put("pages", (totalCount + pageSize - 1) / pageSize);
        // Values are stored as Long here, while the folder listing stores pageNo and pageSize as
        // int.
        pageInfo.put("pageNo", 1L);
        pageInfo.put("pageSize", (long) pageSize);
        pageInfo.put("list", mergedList);

        log.info("第1页每日随机刷新 | 随机数={} 总数={}", randomIds.size(), totalCount);
        return pageInfo;
    }

    /**
     * 第2页起（无关键词）：排除当天第1页的随机电影，从原排序部分在第1页之后的位置接着取
     */
    private Map<String, Object> queryPageAfterDailyRandom(Long userId, String sortBy, String sortOrder,
                                                          int pageNo, int pageSize) {
        // Requests the same count as the first page, min(20, pageSize), and passes those ids to
        // the repository as exclusions.
        List<Long> randomIds = driveMovieRepository.queryRandomMovies(userId, Math.min(DAILY_RANDOM_COUNT, pageSize))
                .stream().map(DriveMovieDO::getId).toList();
        // The repository map is copied into a new HashMap so that total and pages can be
        // overwritten. The trailing randomIds.size() argument is handed to the repository along
        // with pageNo and pageSize.
        Map<String, Object> pageInfo = new HashMap<>(driveMovieRepository.queryAllMoviesExcludeIds(
                userId, randomIds, null, sortBy, sortOrder, pageNo, pageSize, randomIds.size()));
        // Adds the excluded ids back so that total and pages match the first page's figures. With
        // 180 remaining rows and 20 random ids, total is 200 and pages is 4 at pageSize 50.
        long totalCount = ((Number) pageInfo.get("total")).longValue() + randomIds.size();
        pageInfo.put("total", totalCount);
        pageInfo.put("pages", (totalCount + pageSize - 1) / pageSize);
        return pageInfo;
    }

    /** DriveMovieDO 转 Map */
    private Map<String, Object> toMap(DriveMovieDO movieDO) {
        // Builds the same keys the merged first-page list uses for random rows, so the client sees
        // one shape whatever the source.
        Map<String, Object> map = new HashMap<>();
        map.put("id", movieDO.getId());
        map.put("driveId", movieDO.getDriveId());
        map.put("folderId", movieDO.getFolderId());
        map.put("title", movieDO.getTitle());
        map.put("originalName", movieDO.getOriginalName());
        map.put("mimeType", movieDO.getMimeType());
        map.put("fileSize", movieDO.getFileSize());
        map.put("extension", movieDO.getExtension());
        map.put("description", movieDO.getDescription());
        map.put("scrapeStatus", movieDO.getScrapeStatus());
        map.put("rating", movieDO.getRating());
        map.put("tags", movieDO.getTags());
        map.put("casts", movieDO.getCasts());
        map.put("directors", movieDO.getDirectors());
        map.put("posterUrl", movieDO.getPosterUrl());
        map.put("backdropUrl", movieDO.getBackdropUrl());
        map.put("minioUrl", movieDO.getMinioUrl());
        // Null timestamps are stored as explicit null values, while movieToMap leaves the key out
        // entirely.
        map.put("createTime", movieDO.getCreateTime() != null ? movieDO.getCreateTime().toString() : null);
        map.put("updateTime", movieDO.getUpdateTime() != null ? movieDO.getUpdateTime().toString() : null);
        return map;
    }

    /**
     * 查询电影详情
     */
    @GetMapping("/{id}")
    public Result<?> getMovie(@PathVariable("id") Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);
        // findById takes the user id as well, and a null result covers both a missing movie and a
        // movie owned by someone else. Both give the same not-found reply.
        Movie movie = null;
        try {
            movie = movieRepository.findById(id, user.getId());
        } catch (Exception e) {
            log.error("查询电影详情失败", e);
            return Result.error("查询电影详情失败");
        }
        if (movie == null) {
            return Result.notFound("电影不存在或无权访问");
        }
        return Result.success("查询成功", movieToMap(movie));
    }

    /**
     * 查询电影的刮削状态
     * <p>前端可轮询此接口获取刮削进度</p>
     *
     * @param id 电影ID
     * @return 刮削状态信息（scraping/success/failed/unknown）
     */
    @GetMapping("/{id}/scrape-status")
    public Result<?> getScrapeStatus(@PathVariable("id") Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 查询电影 ID={} 的刮削状态", user.getUsername(), id);

        // The lookup is by id alone, so the ownership check below is what limits the result to the
        // caller's own movies.
        DriveMovieDO movieDO = driveMovieRepository.findByIdAsDO(id);
        if (movieDO == null) {
            return Result.notFound("电影不存在");
        }

        // 权限校验：只能查自己的电影
        if (!Objects.equals(user.getId(), movieDO.getUserId())) {
            // Another user's movie gets the same not-found status as a missing one, so the reply
            // does not show whether that id exists.
            return Result.notFound("电影不存在或无权访问");
        }

        Map<String, Object> resultData = new HashMap<>();
        resultData.put("movieId", id);
        resultData.put("title", movieDO.getTitle());

        // The stored status is mapped onto four client states. Both "pending" and "scraping"
        // become "scraping", and null or any other value becomes "unknown".
        String scrapeStatus = movieDO.getScrapeStatus();
        if ("pending".equals(scrapeStatus) || "scraping".equals(scrapeStatus)) {
            resultData.put("status", "scraping");
            resultData.put("message", "正在刮削中，请稍候...");
        } else if ("failed".equals(scrapeStatus)) {
            resultData.put("status", "failed");
            resultData.put("message", "刮削失败");
            // Only the failed state carries the error text. Only the success state carries poster,
            // rating, category, tags, cast and director fields.
            resultData.put("error", movieDO.getScrapeError());
        } else if ("success".equals(scrapeStatus)) {
            resultData.put("status", "success");
            resultData.put("message", "刮削成功");
            resultData.put("posterUrl", movieDO.getPosterUrl());
            resultData.put("backdropUrl", movieDO.getBackdropUrl());
            resultData.put("rating", movieDO.getRating());
            resultData.put("category", movieDO.getCategory());
            resultData.put("tags", movieDO.getTags());
            resultData.put("casts", movieDO.getCasts());
            resultData.put("directors", movieDO.getDirectors());
        } else {
            resultData.put("status", "unknown");
            resultData.put("message", "未进行刮削或状态未知");
        }

        return Result.success("查询成功", resultData);
    }

    /**
     * 新增电影
     */
    @PostMapping
    public Result<?> createMovie(@RequestBody Map<String, Object> requestData, HttpServletRequest request) {
        User user = getCurrentUser(request);
        // The movie's owner comes from the current user, never from the body, so a userId field in
        // the request has no effect.
        if (requestData == null) {
            return Result.badRequest("请求体不能为空");
        }

        // A missing or blank title reaches the constructor as null, because getStringParam turns
        // both into null.
        Movie movie = new Movie(user.getId(), getStringParam(requestData, "title"));
        movie.setSubtitle(getStringParam(requestData, "subtitle"));
        movie.setResourceLibrary(getStringParam(requestData, "resourceLibrary"));
        movie.setMaintainer(getStringParam(requestData, "maintainer"));
        movie.setStatus(getStringParam(requestData, "status"));
        movie.setCategory(getStringParam(requestData, "category"));
        movie.setScrapeType(getStringParam(requestData, "scrapeType"));

        // String.valueOf turns an absent key into the text "null", which the "null" comparison
        // then skips.
        String ratingStr = String.valueOf(requestData.get("rating"));
        if (ratingStr != null && !"null".equals(ratingStr) && !ratingStr.isBlank()) {
            try {
                // Only whole numbers parse. "150" is stored as 100, "-5" as 0, and "7.5" or "abc"
                // are silently ignored, leaving the rating unset.
                int rating = Integer.parseInt(ratingStr);
                movie.setRating(Math.max(0, Math.min(100, rating)));
            } catch (NumberFormatException ignored) {
            }
        }

        movie.setPosterUrl(getStringParam(requestData, "posterUrl"));
        movie.setTags(getStringParam(requestData, "tags"));

        Long newId = movieRepository.insert(movie);
        // The insert result is compared as a positive id. On success the new id is copied onto the
        // movie before it is mapped for the reply.
        if (newId > 0) {
            movie.setId(newId);
            log.info("用户 [{}] 新增电影：{}", user.getUsername(), movie.getTitle());
            return Result.success("新增成功", movieToMap(movie));
        }
        return Result.error("新增失败");
    }

    /**
     * 更新电影
     */
    @PutMapping("/{id}")
    public Result<?> updateMovie(@PathVariable("id") Long id, @RequestBody Map<String, Object> requestData,
                                 HttpServletRequest request) {
        User user = getCurrentUser(request);
        if (requestData == null) {
            return Result.badRequest("请求体不能为空");
        }

        Movie existingMovie = null;
        try {
            // Loads the movie scoped to the user, so editing someone else's movie ends in
            // not-found before any field is touched.
            existingMovie = movieRepository.findById(id, user.getId());
        } catch (Exception e) {
            log.error("查询电影失败", e);
            return Result.error("查询电影失败");
        }
        if (existingMovie == null) {
            return Result.notFound("电影不存在或无权访问");
        }

        // Each updateField call overwrites only when the body holds a non-blank value. Absent,
        // null, "null" or blank values keep the stored value, so this endpoint cannot clear a
        // field.
        updateField(existingMovie::setTitle, requestData, "title");
        updateField(existingMovie::setSubtitle, requestData, "subtitle");
        updateField(existingMovie::setResourceLibrary, requestData, "resourceLibrary");
        updateField(existingMovie::setMaintainer, requestData, "maintainer");
        updateField(existingMovie::setStatus, requestData, "status");
        updateField(existingMovie::setCategory, requestData, "category");
        updateField(existingMovie::setScrapeType, requestData, "scrapeType");

        Object ratingValue = requestData.get("rating");
        // Unlike createMovie, a blank rating string is not checked for, but parseInt then fails on
        // it and the rating is kept.
        if (ratingValue != null && !"null".equals(String.valueOf(ratingValue))) {
            try {
                // Clamps the same way as createMovie: 250 becomes 100 and -3 becomes 0.
                existingMovie.setRating(Math.max(0, Math.min(100, Integer.parseInt(String.valueOf(ratingValue)))));
            } catch (NumberFormatException ignored) {
            }
        }
        updateField(existingMovie::setPosterUrl, requestData, "posterUrl");
        updateField(existingMovie::setTags, requestData, "tags");

        // Writes the whole merged object back, so unchanged fields are saved with their loaded
        // values.
        int rowsAffected = movieRepository.update(existingMovie);
        if (rowsAffected > 0) {
            log.info("用户 [{}] 更新电影 ID={}", user.getUsername(), id);
            return Result.success("更新成功", movieToMap(existingMovie));
        }
        return Result.error("更新失败");
    }

    /**
     * 删除电影
     */
    @DeleteMapping("/{id}")
    public Result<?> deleteMovie(@PathVariable("id") Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);
        // The delete is scoped to the user, so zero affected rows covers both a missing movie and
        // another user's movie.
        int rowsAffected = movieRepository.deleteById(id, user.getId());
        if (rowsAffected > 0) {
            log.info("用户 [{}] 删除电影 ID={}", user.getUsername(), id);
            return Result.success("删除成功", null);
        }
        return Result.notFound("电影不存在或无权访问");
    }

    /**
     * 批量删除电影
     */
    @PostMapping("/batch-delete")
    public Result<?> batchDelete(@RequestBody Map<String, Object> requestData, HttpServletRequest request) {
        User user = getCurrentUser(request);
        if (requestData == null) {
            return Result.badRequest("请求体不能为空");
        }

        @SuppressWarnings("unchecked")
        List<Object> idsList = (List<Object>) requestData.get("ids");
        if (idsList == null || idsList.isEmpty()) {
            return Result.badRequest("请提供要删除的ID列表");
        }

        List<Long> ids = new ArrayList<>();
        // Unparseable elements are skipped instead of failing the request. For example [3, "4",
        // "x"] becomes [3, 4].
        for (Object item : idsList) {
            try {
                ids.add(Long.valueOf(item.toString()));
            } catch (NumberFormatException ignored) {
            }
        }
        if (ids.isEmpty()) {
            return Result.badRequest("没有有效的ID");
        }

        // deletedCount comes from the repository and can be lower than ids.size(). The response
        // still reports success either way.
        int deletedCount = movieRepository.batchDelete(ids, user.getId());
        log.info("用户 [{}] 批量删除 {} 条电影", user.getUsername(), deletedCount);

        Map<String, Object> result = new HashMap<>();
        result.put("deletedCount", deletedCount);
        return Result.success("批量删除成功", result);
    }

    /**
     * 获取今日推荐电影（每日3部随机）
     */
    @GetMapping("/recommend")
    public Result<?> getRecommendations(HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 请求今日推荐", user.getUsername());

        try {
            // 先查询当天是否已有推荐记录
            DailyRecommendDO cached = dailyRecommendRepository.findTodayRecommend(user.getId());
            List<Map<String, Object>> recommendList;

            // Reuses today's stored id string only when it is non-blank. Otherwise it picks three
            // new random movies and saves them.
            if (cached != null && cached.getMovieIds() != null && !cached.getMovieIds().isBlank()) {
                // 当天已有缓存，解析ID列表
                log.info("用户 [{}] 使用今日推荐缓存", user.getUsername());
                List<Long> movieIds = parseMovieIds(cached.getMovieIds());
                // Rows are loaded by the stored ids alone, so a movie deleted since it was picked
                // simply drops out, and count then reflects fewer than three.
                recommendList = movieRepository.findByIds(movieIds);
            } else {
                // 当天无缓存，生成新的3部随机推荐并写入表
                log.info("用户 [{}] 生成新的今日推荐", user.getUsername());
                List<Map<String, Object>> randomMovies = movieRepository.findRandomMovies(user.getId(), 3);

                if (randomMovies.isEmpty()) {
                    recommendList = new ArrayList<>();
                } else {
                    // 提取ID并保存到每日推荐表
                    List<Long> movieIds = randomMovies.stream()
                            .map(m -> ((Number) m.get("id")).longValue())
                            .collect(Collectors.toList());
                    // Stored as comma-joined ids, for example "12,15,40", which is the format
                    // parseMovieIds reads back.
                    String movieIdsStr = movieIds.stream().map(String::valueOf).collect(Collectors.joining(","));
                    dailyRecommendRepository.saveOrUpdateTodayRecommend(user.getId(), movieIdsStr);
                    // The freshly picked rows are returned directly, which saves a second lookup
                    // by id on the first request of the day.
                    recommendList = randomMovies;
                }
            }

            Map<String, Object> result = new HashMap<>();
            result.put("list", recommendList);
            result.put("count", recommendList.size());
            return Result.success("查询成功", result);
        } catch (Exception e) {
            log.error("获取今日推荐失败", e);
            return Result.error("获取推荐失败");
        }
    }

    /**
     * 解析逗号分隔的ID字符串为List<Long>
     */
    private List<Long> parseMovieIds(String movieIdsStr) {
        List<Long> ids = new ArrayList<>();
        // Splits on commas and trims each piece. Empty or non-numeric pieces are skipped, so " 12,
        // ,x,40" yields [12, 40].
        for (String id : movieIdsStr.split(",")) {
            try {
                ids.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    /**
     * 获取统计信息
     */
    @GetMapping("/stats")
    public Result<?> getStats(HttpServletRequest request) {
        User user = getCurrentUser(request);
        Map<String, Object> stats = null;
        try {
            // The statistics map is returned as the repository built it. Exceptions become an
            // error Result rather than an HTTP failure.
            stats = movieRepository.getStatistics(user.getId());
        } catch (Exception e) {
            log.error("查询统计信息失败", e);
            return Result.error("查询统计信息失败");
        }
        return Result.success("查询成功", stats);
    }

    // ==================== 工具方法 ====================

    private Map<String, Object> movieToMap(Movie movie) {
        // Serves detail, create and update replies. Subtitle, resource library and description are
        // not included even though create and update accept some of them.
        Map<String, Object> map = new HashMap<>();
        map.put("id", movie.getId());
        map.put("userId", movie.getUserId());
        map.put("title", movie.getTitle());
        map.put("maintainer", movie.getMaintainer());
        map.put("status", movie.getStatus());
        map.put("category", movie.getCategory());
        map.put("scrapeType", movie.getScrapeType());
        map.put("rating", movie.getRating());
        map.put("posterUrl", movie.getPosterUrl());
        map.put("backdropUrl", movie.getBackdropUrl());
        map.put("tags", movie.getTags());
        map.put("casts", movie.getCasts());
        map.put("directors", movie.getDirectors());
        if (movie.getUpdateTime() != null) {
            // Replaces the 'T' in the timestamp's string form with a space, and adds the key only
            // when the value is non-null.
            map.put("updateTime", movie.getUpdateTime().toString().replace("T", " "));
        }
        if (movie.getCreateTime() != null) {
            map.put("createTime", movie.getCreateTime().toString().replace("T", " "));
        }
        return map;
    }

    /**
     * Normalizes one body value to a trimmed string. Null, the literal text "null" and blank
     * values all become null, and a non-string such as the number 5 becomes "5".
     */
    private String getStringParam(Map<String, Object> data, String key) {
        Object value = data.get(key);
        if (value == null || "null".equals(String.valueOf(value))) {
            return null;
        }
        String strVal = String.valueOf(value).trim();
        return strVal.isBlank() ? null : strVal;
    }

    /**
     * Applies the setter only for non-null results, which is why updates leave fields alone when
     * their key is absent or blank.
     */
    private void updateField(Consumer<String> setter, Map<String, Object> data, String key) {
        String value = getStringParam(data, key);
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * 构建缓存键
     */
    private String buildCacheKey(Long userId, String keyword, String sortBy, String sortOrder, int pageNo, int pageSize) {
        // Joins the parts with ':' and uses "" for nulls. User 7, no keyword, sortBy "rating", no
        // sortOrder, page 2 and size 50 give "7::rating::2:50".
        return userId + ":" +
                (keyword != null ? keyword : "") + ":" +
                (sortBy != null ? sortBy : "") + ":" +
                (sortOrder != null ? sortOrder : "") + ":" +
                pageNo + ":" + pageSize;
    }

    /**
     * 清理过期的缓存条目
     */
    private void cleanExpiredCache() {
        // removeIf on the ConcurrentHashMap entry view can run while other requests read and write
        // the map. It drops only entries past their deadline.
        movieListCache.entrySet().removeIf(entry -> entry.getValue().isExpired());
    }
}
