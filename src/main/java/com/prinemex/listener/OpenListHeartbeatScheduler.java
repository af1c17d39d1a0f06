/*
 * Runs a periodic connectivity check over every active user OpenList configuration and records
 * each outcome through the repository. For each config it first trusts the cached token. Only when
 * that token is not valid does it log in again through the client, and on success it stores the
 * new token with an expiry of now plus the client's TTL. Each config is checked inside its own try
 * block, so a failure is recorded and the loop moves on, and the run ends by logging the success
 * and failure totals.
 */
package com.prinemex.listener;

import com.prinemex.common.dal.repository.UserOpenlistRepository;
import com.prinemex.common.entity.UserOpenlist;
import com.prinemex.common.util.OpenListClient;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * OpenList 心跳检测定时任务
 * <p>
 * 每 24 小时检测所有活跃用户的 OpenList 连接状态（心跳），
 * 即使没有任何对网盘的访问，也会定期检测连接是否有效。
 */
@Component
public class OpenListHeartbeatScheduler {

    private static final Logger log = LoggerFactory.getLogger(OpenListHeartbeatScheduler.class);

    @Autowired
    private UserOpenlistRepository userOpenlistRepository;

    @Autowired
    private OpenListClient openListClient;

    /**
     * 每 24 小时执行一次心跳检测
     */
    @Scheduled(fixedDelay = 24 * 60 * 60 * 1000L, initialDelay = 5 * 60 * 1000L)  // 24小时(86400000ms)，首次延迟5分钟
    public void checkHeartbeat() {
        log.info("========== OpenList 心跳检测开始 ==========");
        
        // Spring starts the next run a full day after the previous one finishes, so a slow run
        // pushes later runs back; the first run comes five minutes after startup.
        List<UserOpenlist> configs = userOpenlistRepository.findAllActive();
        if (configs.isEmpty()) {
            log.info("没有活跃的用户 OpenList 配置，跳过心跳检测");
            return;
        }

        log.info("共检测到 {} 个用户 OpenList 配置，开始逐个检测", configs.size());

        int successCount = 0;
        int failCount = 0;

        for (UserOpenlist config : configs) {
            Long userId = config.getUserId();
            try {
                // 如果 Token 缓存有效，不需要重新登录，直接更新心跳成功时间
                if (config.isTokenValid()) {
                    // A valid cached token counts as success without any network call, so no token
                    // is written on this path.
                    userOpenlistRepository.updateHeartbeat(userId, "success", null);
                    successCount++;
                    log.info("用户 {} OpenList 心跳检测成功（Token 缓存有效）: {}", userId, config.getOpenlistUrl());
                    continue;
                }

                // Token 无效，尝试重新登录
                Map<String, Object> testResult = openListClient.testConnection(
                        config.getOpenlistUrl(),
                        config.getOpenlistUsername(),
                        config.getOpenlistPassword()
                );

                // If the success entry is missing, the Boolean unboxing throws; the catch below
                // then records the config as failed.
                boolean success = (Boolean) testResult.get("success");
                String message = (String) testResult.get("message");

                if (success) {
                    // 更新心跳时间
                    userOpenlistRepository.updateHeartbeat(userId, "success", null);

                    // 更新 Token 缓存
                    String token = (String) testResult.get("token");
                    if (token != null) {
                        // The expiry is an absolute epoch-millisecond time. A successful login
                        // that returns no token still counts as success but leaves the stored
                        // token unchanged.
                        long expireTime = System.currentTimeMillis() + OpenListClient.TOKEN_TTL_MS;
                        userOpenlistRepository.updateToken(userId, token, expireTime);
                    }

                    successCount++;
                    log.info("用户 {} OpenList 心跳检测成功: {}", userId, config.getOpenlistUrl());
                } else {
                    // 更新失败状态
                    userOpenlistRepository.updateHeartbeat(userId, "failed", message);
                    failCount++;
                    log.warn("用户 {} OpenList 心跳检测失败: {} - {}", userId, config.getOpenlistUrl(), message);
                }

            } catch (Exception e) {
                // An exception is stored with the same failed status as a rejected login, so the
                // two cases differ only in their message text.
                String errorMsg = "检测异常：" + e.getMessage();
                userOpenlistRepository.updateHeartbeat(userId, "failed", errorMsg);
                failCount++;
                log.error("用户 {} OpenList 心跳检测异常: {}", userId, config.getOpenlistUrl(), e);
            }
        }

        log.info("========== OpenList 心跳检测完成：成功 {} 个，失败 {} 个 ==========", successCount, failCount);
    }
}
