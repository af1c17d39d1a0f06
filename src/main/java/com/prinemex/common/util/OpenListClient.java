/*
 * Talks to an OpenList server through JSON POST requests on behalf of a user whose server address,
 * credentials and cached token are stored through UserOpenlistRepository. Binding first proves the
 * credentials with a login, then stores them with the returned token and an expiry computed
 * locally as now plus 24 hours. The listing and detail calls load the user's record, reuse its
 * token while isTokenValid holds, and otherwise log in again through login, which writes the new
 * token back. listAll pages through listFiles until the server runs out of entries. Answers come
 * back as raw maps parsed from the response body, and the HTTP status is never inspected.
 */
package com.prinemex.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinemex.common.dal.repository.UserOpenlistRepository;
import com.prinemex.common.entity.UserOpenlist;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OpenList HTTP API 客户端：登录取 token（缓存 24 小时），列目录、取文件详情；绑定信息保存在 wp_user_openlist
 */
@Component
public class OpenListClient {

    private static final Logger log = LoggerFactory.getLogger(OpenListClient.class);

    /**
     * 24 h = 86,400,000 ms; added to the current time to get the expiry stored with each new
     * token.
     */
    public static final long TOKEN_TTL_MS = 24L * 60 * 60 * 1000;
    /**
     * Page size used by listAll; a page shorter than this counts as the last page.
     */
    private static final int LIST_PAGE_SIZE = 200;

    /**
     * One client is shared by all calls; it bounds only connection setup, and post adds a
     * 30-second limit per request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final UserOpenlistRepository userOpenlistRepository;

    public OpenListClient(UserOpenlistRepository userOpenlistRepository) {
        this.userOpenlistRepository = userOpenlistRepository;
    }

    /** 登录测试：success、message，成功时带 token */
    public Map<String, Object> testConnection(String url, String username, String password) {
        // Insertion order keeps the keys as success, message and then token in serialized output.
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // Login is the one call sent without a token. Map.of throws on a null username or
            // password, which the catch below reports as a failed connection.
            Map<String, Object> answer = post(url, "/api/auth/login", null,
                    Map.of("username", username, "password", password));
            // The code is compared as an Integer, as Jackson parses a small JSON number; a code
            // sent as a string or a long would count as failure.
            if (Integer.valueOf(200).equals(answer.get("code"))) {
                // If the answer carries no data object, data.get throws; the catch reports that as
                // a failed connection as well.
                Map<?, ?> data = (Map<?, ?>) answer.get("data");
                result.put("success", true);
                result.put("message", "连接成功");
                result.put("token", data.get("token"));
            } else {
                result.put("success", false);
                result.put("message", "连接失败：" + answer.get("message"));
            }
        } catch (Exception e) {
            result.put("success", false);
            result.put("message", "连接失败：" + e.getMessage());
        }
        return result;
    }

    /** 登录成功后保存绑定（挂载路径为根目录 /） */
    public Map<String, Object> bindConnection(Long userId, String url, String username, String password) {
        // Credentials are stored only after a successful login, and a failure hands the test map
        // back unchanged, so the caller sees the same success and message keys.
        Map<String, Object> test = testConnection(url, username, password);
        if (!Boolean.TRUE.equals(test.get("success"))) {
            return test;
        }
        // A fresh entity is built on every bind; whether an existing binding for this user is
        // replaced depends on how the repository's save handles it.
        UserOpenlist config = new UserOpenlist();
        config.setUserId(userId);
        config.setOpenlistUrl(url);
        config.setOpenlistUsername(username);
        config.setOpenlistPassword(password);
        config.setMountPath("/");
        config.setToken((String) test.get("token"));
        // The expiry is computed on this side, not read from the server: a login at 1,000,000 ms
        // stores 87,400,000.
        config.setTokenExpireTime(System.currentTimeMillis() + TOKEN_TTL_MS);
        userOpenlistRepository.save(config);
        return Map.of("success", true, "message", "绑定成功");
    }

    public Map<String, Object> unbindConnection(Long userId) {
        // The delete count tells the two outcomes apart: zero rows means the user had no binding.
        if (userOpenlistRepository.deleteByUserId(userId) > 0) {
            return Map.of("success", true, "message", "解绑成功");
        }
        return Map.of("success", false, "message", "解绑失败：用户未绑定 OpenList");
    }

    public UserOpenlist getUserOpenlist(Long userId) {
        return userOpenlistRepository.findByUserId(userId);
    }

    /** 绑定信息（不含密码），未绑定返回 null */
    public Map<String, Object> getUserOpenlistInfo(Long userId) {
        // Password and token are left out, so the map can be returned to a client as is.
        UserOpenlist config = userOpenlistRepository.findByUserId(userId);
        if (config == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("openlistUrl", config.getOpenlistUrl());
        info.put("openlistUsername", config.getOpenlistUsername());
        info.put("mountPath", config.getMountPath());
        info.put("status", config.getStatus());
        info.put("heartbeatStatus", config.getHeartbeatStatus());
        info.put("heartbeatError", config.getHeartbeatError());
        info.put("lastHeartbeatTime", config.getLastHeartbeatTime());
        info.put("createTime", config.getCreateTime());
        return info;
    }

    /** 重新登录并保存新 token */
    public boolean refreshAndVerifyToken(Long userId) {
        UserOpenlist config = userOpenlistRepository.findByUserId(userId);
        // Always logs in again, even if the cached token is still valid; false means either no
        // binding or a failed login.
        return config != null && login(config) != null;
    }

    /** POST /api/fs/list 的原始应答 {code, message, data} */
    public Map<String, Object> listFiles(Long userId, String path, int page, int perPage) throws Exception {
        // Throws IllegalStateException when the user has no binding, before any request is sent.
        UserOpenlist config = requireConfig(userId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("path", path);
        body.put("password", "");
        body.put("page", page);
        body.put("per_page", perPage);
        body.put("refresh", false);
        // token(config) may perform a login first, so this can send two requests.
        return post(config.getOpenlistUrl(), "/api/fs/list", token(config), body);
    }

    /** POST /api/fs/get 的原始应答，data.raw_url 为下载地址 */
    public Map<String, Object> getFileDetail(Long userId, String path) throws Exception {
        UserOpenlist config = requireConfig(userId);
        return post(config.getOpenlistUrl(), "/api/fs/get", token(config), Map.of("path", path, "password", ""));
    }

    /** 分页拉取整个目录，应答出错时抛异常 */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> listAll(Long userId, String path) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int page = 1; ; page++) {
            Map<String, Object> answer = listFiles(userId, path, page, LIST_PAGE_SIZE);
            // Any code other than 200 stops the whole listing, and items gathered from earlier
            // pages are discarded.
            if (!Integer.valueOf(200).equals(answer.get("code"))) {
                throw new IllegalStateException("OpenList 返回错误：" + answer.get("message"));
            }
            Map<String, Object> data = (Map<String, Object>) answer.get("data");
            List<Map<String, Object>> content = data == null ? null : (List<Map<String, Object>>) data.get("content");
            // An empty or missing content list ends the loop, including on the first page, which
            // gives an empty result.
            if (content == null || content.isEmpty()) {
                return items;
            }
            items.addAll(content);
            // Without a numeric total, total equals the items collected so far, so the loop ends
            // after the first non-empty page.
            long total = data.get("total") instanceof Number n ? n.longValue() : items.size();
            // With total 450 and pages of 200, the loop stops after page 3: 200, 400, then 450
            // items, and 450 >= 450.
            if (items.size() >= total || content.size() < LIST_PAGE_SIZE) {
                return items;
            }
        }
    }

    private UserOpenlist requireConfig(Long userId) {
        UserOpenlist config = userOpenlistRepository.findByUserId(userId);
        if (config == null) {
            throw new IllegalStateException("用户未绑定 OpenList");
        }
        return config;
    }

    private String token(UserOpenlist config) {
        // Validity is judged by the entity's own isTokenValid; only an invalid token triggers a
        // login.
        if (config.isTokenValid()) {
            return config.getToken();
        }
        String token = login(config);
        // Unlike login, this path throws, so callers of listFiles and getFileDetail see an
        // exception instead of null.
        if (token == null) {
            throw new IllegalStateException("OpenList 登录失败");
        }
        return token;
    }

    private String login(UserOpenlist config) {
        Map<String, Object> test = testConnection(config.getOpenlistUrl(), config.getOpenlistUsername(),
                config.getOpenlistPassword());
        if (!Boolean.TRUE.equals(test.get("success"))) {
            log.warn("用户 {} OpenList 登录失败: {}", config.getUserId(), test.get("message"));
            return null;
        }
        String token = (String) test.get("token");
        // The new token and expiry are written to the repository, but the config object passed in
        // keeps its old token fields.
        userOpenlistRepository.updateToken(config.getUserId(), token, System.currentTimeMillis() + TOKEN_TTL_MS);
        return token;
    }

    private Map<String, Object> post(String baseUrl, String api, String token, Map<String, Object> body)
            throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl.replaceAll("/+$", "") + api))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(body)));
        if (token != null) {
            // The token is sent as the raw header value, with no scheme prefix.
            request.header("Authorization", token);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The body is parsed whatever the HTTP status was, so a non-JSON error page surfaces as a
        // Jackson exception.
        return objectMapper.readValue(response.body(), new TypeReference<Map<String, Object>>() { });
    }
}
