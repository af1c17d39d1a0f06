/*
 * Runs periodic TMDB metadata scraping for every user whose account has a TMDB key, and records
 * each run. A daemon Timer is created when the bean starts. It first fires after five minutes and
 * then every six hours, and each firing calls executeScan. A scan walks the users from
 * findUsersWithTmdbKey in list order and asks the repository for each user's movies that need
 * scraping. It passes capped batches to batchScrape and adds up the counts. One 50-movie cap is
 * shared by all users in a scan, so later users may get a partial batch or none. Apart from the
 * early exit when no user has a key, every scan ends with a summary map and a database log row.
 */
package com.prinemex.listener;

import com.prinemex.common.dal.repository.MovieRepository;
import com.prinemex.common.dal.repository.TmdbScraperLogRepository;
import com.prinemex.common.entity.Movie;
import com.prinemex.service.TmdbScraperService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

/**
 * TMDB 定时刮削调度器
 *
 * <p>使用 {@link Timer} 定时扫描：
 * <ol>
 *   <li>查询所有配置了 TMDB API Key 的用户</li>
 *   <li>对每个用户查找需要刮削的电影</li>
 *   <li>调用 {@link TmdbScraperService#batchScrape} 批量刮削</li>
 * </ol></p>
 *
 * <p><b>调度策略</b>：
 * <ul>
 *   <li>首次延迟 5 分钟</li>
 *   <li>扫描间隔 6 小时</li>
 *   <li>单次扫描上限 50 部</li>
 *   <li>使用 AtomicBoolean 防止并发执行</li>
 * </ul></p>
 */
@Component
public class TmdbScheduler {

    private static final Logger LOGGER = Logger.getLogger(TmdbScheduler.class.getName());

    /** 定时器实例 */
    private Timer timer;

    /** TMDB 刮削服务 */
    private final TmdbScraperService scraperService;
    /** 电影数据库 */
    private final MovieRepository movieRepository;
    /** 刮削执行日志仓库 */
    private final TmdbScraperLogRepository scraperLogRepository;

    /** 防并发标志 */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    // ============ 调度参数 ============

    /** 首次延迟 5 分钟 */
    private static final long INITIAL_DELAY_MS = 5 * 60 * 1000L;
    /** 扫描间隔 6 小时 */
    private static final long PERIOD_MS = 6 * 60 * 60 * 1000L;
    /** 单次扫描上限 */
    private static final int MAX_MOVIES_PER_SCAN = 50;
    /** 元数据缓存过期天数 */
    private static final int CACHE_EXPIRE_DAYS = 7;

    /**
     * Only stores the collaborators; no timer exists until init runs after injection.
     */
    public TmdbScheduler(TmdbScraperService scraperService,
                         MovieRepository movieRepository,
                         TmdbScraperLogRepository scraperLogRepository) {
        this.scraperService = scraperService;
        this.movieRepository = movieRepository;
        this.scraperLogRepository = scraperLogRepository;
    }

    /**
     * Spring calls this once the bean is fully constructed, so scheduling starts with the
     * application context.
     */
    @PostConstruct
    public void init() {
        start();
    }

    /** 启动调度器 */
    public void start() {
        // A non-null timer means a schedule already exists; creating a second one would add
        // another thread and double the scans.
        if (timer != null) {
            LOGGER.warning("[TmdbScheduler] 调度器已在运行中，跳过重复启动");
            return;
        }

        // The true flag makes the timer thread a daemon, so it will not keep the JVM alive on
        // shutdown.
        timer = new Timer("Tmdb-Scraper-Scheduler", true);
        // Fixed-rate scheduling means that if a run is delayed, the missed runs can fire back to
        // back on the single timer thread.
        timer.scheduleAtFixedRate(new ScrapeTask(), INITIAL_DELAY_MS, PERIOD_MS);

        LOGGER.info("[TmdbScheduler] 定时刮削调度器已启动 | 首次延迟=5分钟 | 间隔=6小时 | 单次上限=50部");
    }

    /** 停止调度器（应用关闭时） */
    @PreDestroy
    public void stop() {
        // Cancelling stops future runs but lets a run in progress finish. Setting the field to
        // null lets start build a new timer later.
        if (timer != null) {
            timer.cancel();
            timer = null;
            LOGGER.info("[TmdbScheduler] 定时刮削调度器已停止");
        }
    }

    /** 检查调度器是否运行中 */
    public boolean isRunning() {
        // Reports only whether a schedule exists, not whether a scan is in progress; that is
        // tracked by the isRunning field.
        return timer != null;
    }

    /**
     * 执行一次完整扫描，触发类型为 auto（定时调度）
     * 手动触发请使用 {@link #executeScan(String)} 并传入 "manual"
     *
     * @return 扫描结果
     */
    public synchronized Map<String, Object> executeScan() {
        // Both overloads synchronize on this instance, and the lock is reentrant, so delegating
        // from one to the other does not deadlock.
        return executeScan("auto");
    }

    /**
     * 执行一次完整扫描
     *
     * <p>扫描流程：
     * <ol>
     *   <li>查询所有配置了TMDB Key的用户</li>
     *   <li>对每个用户查找需要刮削的电影</li>
     *   <li>批量刮削</li>
     *   <li>保存执行日志到数据库</li>
     * </ol></p>
     *
     * @param triggerType 触发类型："auto"（定时调度）或 "manual"（手动触发）
     * @return 扫描结果摘要
     */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> executeScan(String triggerType) {
        // When the flag is already set, the method returns a skipped map and writes nothing to the
        // database. The finally block clears the flag on every other path.
        if (!isRunning.compareAndSet(false, true)) {
            LOGGER.warning("[TmdbScheduler] 上次扫描仍在进行中，跳过本次");
            return Map.of("skipped", true, "reason", "上次扫描仍在进行中");
        }

        // Used both for the log header and as the base for durationMs in the result.
        LocalDateTime startTime = LocalDateTime.now();
        StringBuilder scanLog = new StringBuilder();
        // The counters are declared outside the try so that the catch block can report the totals
        // reached before an exception.
        int totalProcessed = 0;
        int totalSuccess = 0;
        int totalSkipped = 0;
        int totalFailed = 0;
        int userCount = 0;

        // 收集每个用户的执行结果（用于写入数据库）
        List<Map<String, Object>> userResults = new ArrayList<>();

        try {
            scanLog.append("\n========== TMDB 自动刮削扫描 ").append(startTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)).append(" ==========\n");

            // 1. 查询所有配置了TMDB API Key的用户
            List<Map<String, Object>> usersWithKey = movieRepository.findUsersWithTmdbKey();

            // Returns early without printing scanLog and without inserting a database log row.
            if (usersWithKey == null || usersWithKey.isEmpty()) {
                scanLog.append("> 未找到配置了TMDB API Key的用户\n");
                LOGGER.info("[TmdbScheduler] 无用户配置TMDB Key，跳过扫描");
                return buildScanResult(0, 0, 0, 0, "无用户配置TMDB API Key", startTime, triggerType);
            }

            scanLog.append("> 发现 ").append(usersWithKey.size()).append(" 个用户配置了TMDB Key\n");

            // 2. 逐个用户处理
            for (Map<String, Object> user : usersWithKey) {
                // The id must be a non-null Number. Anything else throws, which ends the whole
                // scan in the catch block rather than skipping just this user.
                long userId = ((Number) user.get("id")).longValue();
                String username = user.get("username") != null ? user.get("username").toString() : "未知";

                scanLog.append("\n--- 用户: ").append(username).append(" (ID=").append(userId).append(") ---\n");

                // 3. 查找该用户需要刮削的电影
                List<Movie> moviesToScrape = movieRepository.findMoviesNeedingScrape(userId);

                // Users with nothing to scrape are skipped before the quota check, so they never
                // appear in userResults or userCount.
                if (moviesToScrape == null || moviesToScrape.isEmpty()) {
                    scanLog.append("  无需刮削的电影\n");
                    continue;
                }

                // 4. 应用单次扫描上限
                int remainingQuota = MAX_MOVIES_PER_SCAN - totalProcessed;
                if (remainingQuota <= 0) {
                    scanLog.append("  已达单次扫描上限(").append(MAX_MOVIES_PER_SCAN).append(")，停止\n");
                    break;
                }

                // subList is a view backed by the repository's list, not a copy.
                List<Movie> batch = moviesToScrape.size() <= remainingQuota
                        ? moviesToScrape
                        : moviesToScrape.subList(0, remainingQuota);

                scanLog.append("  待刮削: ").append(batch.size()).append(" 部电影\n");

                // 5. 执行批量刮削
                Map<String, Object> result = scraperService.batchScrape(batch);

                // batchScrape must return numeric success, skipped and failed entries. A missing
                // key throws a NullPointerException, which aborts the scan.
                int success = ((Number) result.get("success")).intValue();
                int skipped = ((Number) result.get("skipped")).intValue();
                int failed = ((Number) result.get("failed")).intValue();

                // The quota is charged with the batch size, not with success plus skipped plus
                // failed, so the cap holds whatever batchScrape reports.
                totalProcessed += batch.size();
                totalSuccess += success;
                totalSkipped += skipped;
                totalFailed += failed;
                userCount++;

                // 收集用户级别结果
                Map<String, Object> userResult = new HashMap<>();
                userResult.put("username", username);
                userResult.put("userId", userId);
                userResult.put("processed", batch.size());
                userResult.put("success", success);
                userResult.put("skipped", skipped);
                userResult.put("failed", failed);
                // 收集该用户的失败原因
                List<String> failMessages = (List<String>) result.get("messages");
                // An empty list stands in for a missing one, so the detail data always holds a
                // list.
                userResult.put("messages", failMessages != null ? failMessages : new ArrayList<>());
                userResults.add(userResult);

                scanLog.append("  结果: 成功=").append(success)
                       .append(", 跳过=").append(skipped)
                       .append(", 失败=").append(failed).append("\n");

                // 记录详细信息
                if (failMessages != null && !failMessages.isEmpty()) {
                    for (String msg : failMessages) {
                        scanLog.append("    ✗ ").append(msg).append("\n");
                    }
                }
            }

            scanLog.append("\n========== 扫描完成 | 总计=").append(totalProcessed)
                   .append(" 成功=").append(totalSuccess)
                   .append(" 跳过=").append(totalSkipped)
                   .append(" 失败=").append(totalFailed).append(" ==========\n");

            // The whole text report is logged in one call at the end. On an exception it is never
            // logged, only the stack trace.
            LOGGER.info(scanLog.toString());

            // 构建结果并保存到数据库（无异常路径）
            Map<String, Object> scanResult = buildScanResult(totalProcessed, totalSuccess, totalSkipped, totalFailed, "扫描完成", startTime, triggerType);
            // A null error message marks this as the normal path in the stored log row.
            saveScanLogToDb(scanResult, userResults, null);
            return scanResult;

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[TmdbScheduler] 扫描异常", e);
            // The message is built by concatenation, so it is never null even when e.getMessage()
            // is null. That matters because Map.of rejects null values.
            Map<String, Object> scanResult = buildScanResult(totalProcessed, totalSuccess, totalSkipped, totalFailed, "异常: " + e.getMessage(), startTime, triggerType);
            // 即使异常也保存日志到数据库
            saveScanLogToDb(scanResult, userResults, e.getMessage());
            return scanResult;

        } finally {
            // Runs on every exit, including the early return and the catch path, so one failing
            // scan cannot block the next.
            isRunning.set(false);
        }
    }

    /** TimerTask：周期性扫描 */
    private class ScrapeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the timer thread. executeScan catches Exception itself, so an ordinary
            // failure does not end the timer.
            executeScan();
        }
    }

    /**
     * 构建扫描结果 Map
     *
     * @param processed 处理数
     * @param success 成功数
     * @param skipped 跳过数
     * @param failed 失败数
     * @param message 提示信息
     * @param startTime 开始时间
     * @param triggerType 触发类型
     * @return 结果 Map
     */
    private Map<String, Object> buildScanResult(int processed, int success, int skipped, int failed,
                                                 String message, LocalDateTime startTime, String triggerType) {
        // endTime below comes from a second now() call, so it may be a few milliseconds later than
        // startTime plus durationMs.
        long duration = Duration.between(startTime, LocalDateTime.now()).toMillis();
        // Map.of is immutable, throws on any null value (such as a null triggerType), and has
        // overloads for at most ten pairs. This call uses all ten, so another key would need
        // Map.ofEntries.
        return Map.of(
            "processed", processed,
            "success", success,
            "skipped", skipped,
            "failed", failed,
            "message", message,
            "startTime", startTime.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            "endTime", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
            "durationMs", duration,
            "triggerType", triggerType,
            "timestamp", System.currentTimeMillis()
        );
    }

    /**
     * 保存扫描执行日志到数据库
     *
     * <p>失败不影响主流程（独立 try-catch）。</p>
     *
     * @param scanResult 扫描结果摘要
     * @param userResults 用户级别详细结果
     * @param errorMessage 错误信息（无错误为 null）
     */
    @SuppressWarnings("unchecked")
    private void saveScanLogToDb(Map<String, Object> scanResult, List<Map<String, Object>> userResults, String errorMessage) {
        // Any exception while building or inserting the row is only logged, so the scan result
        // returned to the caller is the same either way.
        try {
            Map<String, Object> log = new HashMap<>();
            log.put("triggerType", scanResult.get("triggerType"));
            log.put("status", determineStatus(scanResult));
            log.put("totalProcessed", scanResult.get("processed"));
            log.put("totalSuccess", scanResult.get("success"));
            log.put("totalSkipped", scanResult.get("skipped"));
            log.put("totalFailed", scanResult.get("failed"));
            // Counts only users who had movies to scrape, not every user with a key.
            log.put("userCount", userResults.size());
            log.put("detailJson", buildDetailJson(userResults));
            log.put("errorMessage", errorMessage);
            log.put("durationMs", scanResult.get("durationMs"));
            log.put("startTime", scanResult.get("startTime"));
            log.put("endTime", scanResult.get("endTime"));

            scraperLogRepository.insert(log);

        } catch (Exception e) {
            // 保存日志失败不影响主流程
            LOGGER.warning("[TmdbScheduler] 保存执行记录到数据库失败: " + e.getMessage());
        }
    }

    /**
     * 根据扫描结果判断执行状态
     *
     * @param result 扫描结果 Map
     * @return 状态：success / partial / skipped / failed
     */
    private String determineStatus(Map<String, Object> result) {
        // The int casts work because buildScanResult stored these as boxed Integers.
        int processed = (int) result.get("processed");
        int success = (int) result.get("success");
        int failed = (int) result.get("failed");
        // Checks run in order. With 10 processed and all 10 skipped, failed is 0, so the result is
        // success. With 5 processed, 2 succeeded and 3 failed, the result is partial.
        if (processed == 0) return "skipped";
        if (failed == 0) return "success";
        if (success == 0) return "failed";
        return "partial";
    }

    /**
     * 构建用户级别详细结果的 JSON 字符串
     *
     * <p>使用简单 JSON 序列化，仅含基础类型和字符串。</p>
     *
     * @param userResults 用户级别详细结果列表
     * @return JSON 字符串，空列表返回 null
     */
    private String buildDetailJson(List<Map<String, Object>> userResults) {
        // Returns null rather than "[]", so the stored detail is empty when no user had movies.
        if (userResults == null || userResults.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < userResults.size(); i++) {
            if (i > 0) sb.append(",");
            Map<String, Object> ur = userResults.get(i);
            // Numbers are appended unquoted through their toString. The username is never null
            // here because executeScan substitutes a fallback.
            sb.append("{")
              .append("\"username\":\"").append(escapeJson(ur.get("username").toString())).append("\"")
              .append(",\"userId\":").append(ur.get("userId"))
              .append(",\"processed\":").append(ur.get("processed"))
              .append(",\"success\":").append(ur.get("success"))
              .append(",\"skipped\":").append(ur.get("skipped"))
              .append(",\"failed\":").append(ur.get("failed"));
            // 附加 messages（失败原因列表）
            List<String> messages = (List<String>) ur.get("messages");
            // The messages key is omitted entirely when there are no failure messages.
            if (messages != null && !messages.isEmpty()) {
                sb.append(",\"messages\":[");
                for (int j = 0; j < messages.size(); j++) {
                    if (j > 0) sb.append(",");
                    sb.append("\"").append(escapeJson(messages.get(j))).append("\"");
                }
                sb.append("]");
            }
            sb.append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * JSON 字符串转义
     *
     * <p>仅转义反斜杠、双引号、换行、回车和制表符。</p>
     *
     * @param s 原始字符串
     * @return 转义后的字符串，null 返回空串
     */
    private String escapeJson(String s) {
        // A null input yields an empty string. The backslash is replaced first so that the
        // backslashes added by the later replacements are not doubled.
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
