/*
 * Exposes the /api/openlist endpoints that let the signed-in user test, bind, unbind, inspect and
 * manually sync an OpenList connection. Each handler reads the User stored under the request
 * attribute "currentUser" and delegates to OpenListClient. Most handlers then turn the client's
 * map, with its "success" and "message" entries, into Result.success or Result.error. A successful
 * bind starts a background thread that runs OpenListSyncService. A manual sync refreshes the token
 * first and then runs the same sync on the request thread. The info endpoint reuses a stored token
 * while it is valid; otherwise it re-tests the saved credentials and writes any new token with an
 * expiry of now plus OpenListClient.TOKEN_TTL_MS.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.UserOpenlistRepository;
import com.prinemex.common.entity.User;
import com.prinemex.common.entity.UserOpenlist;
import com.prinemex.common.util.OpenListClient;
import com.prinemex.service.OpenListSyncService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * OpenList 连接控制器
 * 处理 OpenList 账号测试、绑定、解绑
 */
@RestController
@RequireAuth
@RequestMapping("/api/openlist")
@CrossOrigin(origins = "*", allowCredentials = "false")
public class OpenListController {

    /**
     * Used mainly by the background sync thread and the token paths, whose outcome is never
     * returned to the caller.
     */
    private static final Logger log = LoggerFactory.getLogger(OpenListController.class);

    /**
     * Every endpoint goes through this client, either for remote OpenList calls or to read the
     * user's stored binding.
     */
    @Autowired
    private OpenListClient openListClient;

    @Autowired
    private OpenListSyncService openListSyncService;

    /**
     * Only getConnectionInfo uses this repository, to persist a token obtained by a fresh
     * connection test.
     */
    @Autowired
    private UserOpenlistRepository userOpenlistRepository;

    /**
     * Returns null when the attribute is absent, and the handlers call getId() on the result
     * without a check, so each request must carry a User under this name.
     */
    private User getCurrentUser(HttpServletRequest request) {
        return (User) request.getAttribute("currentUser");
    }

    /**
     * 测试 OpenList 连接
     * POST /api/openlist/test
     */
    @PostMapping("/test")
    public Result<?> testConnection(@RequestBody Map<String, Object> data) {
        // 1. 参数校验
        String openlistUrl = (String) data.get("openlistUrl");
        // Values are cast straight to String, so a non-string JSON value such as a number throws
        // ClassCastException instead of producing an error Result.
        String openlistUsername = (String) data.get("openlistUsername");
        String openlistPassword = (String) data.get("openlistPassword");

        // Checks run in the order URL, username, password, and the first failure returns its own
        // message; blank means empty or whitespace only.
        if (openlistUrl == null || openlistUrl.isBlank()) {
            return Result.error("测试连接失败：OpenList 地址不能为空");
        }
        if (openlistUsername == null || openlistUsername.isBlank()) {
            return Result.error("测试连接失败：账号不能为空");
        }
        if (openlistPassword == null || openlistPassword.isBlank()) {
            return Result.error("测试连接失败：密码不能为空");
        }

        // 2. 格式化地址
        openlistUrl = openlistUrl.trim().replaceAll("/+$", "");

        // 3. 调用 OpenList API 测试连接
        Map<String, Object> result = openListClient.testConnection(openlistUrl, openlistUsername, openlistPassword);

        // Unboxing needs a Boolean under "success"; a missing entry would throw
        // NullPointerException here.
        boolean success = (boolean) result.get("success");
        String message = (String) result.get("message");

        if (success) {
            return Result.success(message);
        } else {
            return Result.error(message);
        }
    }

    /**
     * 绑定 OpenList 连接，成功后在后台同步文件
     * POST /api/openlist/bind
     */
    @PostMapping("/bind")
    public Result<?> bindConnection(@RequestBody Map<String, Object> data, HttpServletRequest request) {
        // The user id keys the stored binding and is also passed to the background sync.
        User user = getCurrentUser(request);

        // 1. 参数校验
        String openlistUrl = (String) data.get("openlistUrl");
        // Validation matches testConnection, but the messages use the bind prefix so the client
        // can tell the two flows apart.
        String openlistUsername = (String) data.get("openlistUsername");
        String openlistPassword = (String) data.get("openlistPassword");

        if (openlistUrl == null || openlistUrl.isBlank()) {
            return Result.error("绑定失败：OpenList 地址不能为空");
        }
        if (openlistUsername == null || openlistUsername.isBlank()) {
            return Result.error("绑定失败：账号不能为空");
        }
        if (openlistPassword == null || openlistPassword.isBlank()) {
            return Result.error("绑定失败：密码不能为空");
        }

        // 2. 格式化地址
        openlistUrl = openlistUrl.trim().replaceAll("/+$", "");

        // 3. 调用 OpenList API 绑定连接
        Map<String, Object> result = openListClient.bindConnection(user.getId(), openlistUrl, openlistUsername, openlistPassword);

        boolean success = (boolean) result.get("success");
        String message = (String) result.get("message");

        // Sync starts only after the client reports a successful bind, so a failed bind never
        // triggers a sync.
        if (success) {
            // 4. 绑定成功，后台异步同步文件（非阻塞）
            triggerAsyncSync(user.getId());
            // The response returns before the sync has run, so the caller sees only that a sync
            // was started; its result appears only in the log.
            return Result.success(message + "，正在后台同步文件...");
        } else {
            return Result.error(message);
        }
    }

    /**
     * 在独立线程中异步同步 OpenList 文件
     */
    private void triggerAsyncSync(Long userId) {
        // Each call creates a new unpooled thread named "openlist-sync-" plus the user id, and
        // nothing here waits on it or keeps a reference to it.
        new Thread(() -> {
            try {
                log.info("用户 {} 绑定成功，开始异步同步 OpenList 文件", userId);
                // The result exposes folderCount, movieCount and an errors list, which are
                // summarised in the log line below.
                var syncResult = openListSyncService.syncFromOpenList(userId);
                log.info("用户 {} 异步同步完成: 文件夹={}, 电影={}, 错误={}",
                        userId, syncResult.folderCount, syncResult.movieCount, syncResult.errors.size());
            } catch (Exception e) {
                // The thread has no caller to report to, so any exception is logged and the thread
                // ends.
                log.error("用户 {} 异步同步失败", userId, e);
            }
        }, "openlist-sync-" + userId).start();
    }

    /**
     * 解绑 OpenList 连接
     * DELETE /api/openlist/unbind
     */
    @DeleteMapping("/unbind")
    public Result<?> unbindConnection(HttpServletRequest request) {
        User user = getCurrentUser(request);

        // Unbinding is delegated entirely to the client, which supplies both the outcome and the
        // message.
        Map<String, Object> result = openListClient.unbindConnection(user.getId());

        boolean success = (boolean) result.get("success");
        String message = (String) result.get("message");

        if (success) {
            return Result.success(message);
        } else {
            return Result.error(message);
        }
    }

    /**
     * 获取用户的 OpenList 绑定信息
     * GET /api/openlist/info
     */
    @GetMapping("/info")
    public Result<?> getConnectionInfo(HttpServletRequest request) {
        User user = getCurrentUser(request);

        // A null map means the user has no binding, and the endpoint then succeeds with null data,
        // so clients must check the data and not the status.
        Map<String, Object> info = openListClient.getUserOpenlistInfo(user.getId());

        if (info == null) {
            return Result.success(null); // 用户未绑定 OpenList
        }

        // 获取配置信息用于测试连接状态
        UserOpenlist config = openListClient.getUserOpenlist(user.getId());
        // The config is fetched separately from the info map, and a missing config is reported as
        // disconnected rather than as an error.
        if (config != null) {
            // ★ 优先检查 token 是否有效
            if (config.isTokenValid()) {
                // Token 在有效期内，直接返回连接正常，不触发重新测试
                info.put("connected", true);
                // On this branch no network call is made, so "connected" reflects only the stored
                // token's validity, not a live check.
                info.put("connectMessage", "连接正常");
                log.info("用户 {} 的 OpenList Token 缓存有效，无需重新登录", user.getId());
            } else {
                // Token 无效，重新测试连接
                Map<String, Object> testResult = openListClient.testConnection(
                        config.getOpenlistUrl(),
                        config.getOpenlistUsername(),
                        config.getOpenlistPassword()
                );

                // The re-test performs a full login with the stored username and password, and its
                // outcome and message are copied into the response.
                boolean connected = (boolean) testResult.get("success");
                info.put("connected", connected);
                info.put("connectMessage", testResult.get("message"));

                // ★ 将新的 Token 持久化到数据库（有效期 24 小时）
                if (connected && testResult.get("token") != null) {
                    // The token is stored only when the test succeeded and returned one, so a
                    // failed test leaves the previous stored token as it was.
                    String newToken = (String) testResult.get("token");
                    // The expiry is an absolute epoch-millisecond time, the current clock plus the
                    // client's TTL constant.
                    long expireTime = System.currentTimeMillis() + OpenListClient.TOKEN_TTL_MS;
                    userOpenlistRepository.updateToken(user.getId(), newToken, expireTime);
                    log.info("用户 {} 的 OpenList Token 已更新到数据库", user.getId());
                }
            }
        } else {
            info.put("connected", false);
            info.put("connectMessage", "未找到连接配置");
        }

        return Result.success(info);
    }

    /**
     * 手动同步 OpenList 文件到数据库
     * POST /api/openlist/sync
     */
    @PostMapping("/sync")
    public Result<?> syncFiles(HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 1. 检查用户是否已绑定 OpenList
        UserOpenlist config = openListClient.getUserOpenlist(user.getId());
        // A missing binding stops the request before any token refresh or sync is attempted.
        if (config == null) {
            return Result.error("同步失败：用户未绑定 OpenList，请先绑定");
        }

        log.info("用户 {} 手动触发 OpenList 同步", user.getId());

        // 2. 先刷新并验证 OpenList Token（手动同步前确保 Token 有效）
        boolean tokenRefreshed = openListClient.refreshAndVerifyToken(user.getId());
        // If the refresh fails, the sync is not attempted, because it would run without a usable
        // token.
        if (!tokenRefreshed) {
            return Result.error("同步失败：无法刷新 OpenList Token，请检查用户名和密码");
        }

        // 3. 调用同步服务
        var syncResult = openListSyncService.syncFromOpenList(user.getId());

        // 4. 判断是否有错误
        if (syncResult.errors.isEmpty()) {
            // Reaching this branch requires an empty errors list, and the counts from toMap are
            // returned as data.
            return Result.success("同步完成", syncResult.toMap());
        } else {
            // 有错误时返回详细信息
            String errorDetails = String.join("; ", syncResult.errors);
            // Any single error makes the whole call fail, even if other items synced. For example,
            // errors ["a", "b"] become the message "同步失败: a; b".
            String message = "同步失败: " + errorDetails;
            return Result.error(message);
        }
    }
}
