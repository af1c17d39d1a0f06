/*
 * Exposes JSON endpoints under /api that sign users in, register them and check a token. Login and
 * registration read a flat string map from the request body and pass its values to UserService.
 * They then turn the service's result map (keys success and message, plus user for login) into a
 * Result, choosing failure status codes by searching the message text. A successful login asks
 * TokenUtil for a JWT built from the user id and records it through TokenRepository with a
 * seven-day expiry. It returns the token together with a profile map that leaves out the password.
 * Token validation passes only when TokenUtil yields a user id and the repository also reports the
 * token valid.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.dal.repository.TokenRepository;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.EncryptUtil;
import com.prinemex.common.util.TokenUtil;
import com.prinemex.service.UserService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证控制器（用户服务版）
 * <p>
 * 处理登录请求：登录参数校验 → 调用 UserService.login() → 登录成功后签发JWT令牌
 * </p>
 * <p>
 * 登录成功后返回的JWT令牌用于受保护资源的API调用（Authorization: Bearer xxx）。
 * </p>
 * <p>
 * 接口列表：
 * <ul>
 *   <li>POST /api/login - 用户登录</li>
 *   <li>POST /api/register - 用户注册</li>
 *   <li>GET  /api/token/validate - 验证令牌有效性</li>
 * </ul>
 * </p>
 */
@RestController
@RequestMapping("/api")
@CrossOrigin(origins = "*", allowCredentials = "false")
public class AuthController {
    /** 日志记录器 */
    private static final Logger log = LoggerFactory.getLogger(AuthController.class);

    /** 用户业务逻辑处理接口（构造注入） */
    private final UserService userService;

    /** 令牌数据访问接口（构造注入，用于将JWT持久化到数据库） */
    private final TokenRepository tokenRepository;

    /**
     * Both collaborators arrive through this constructor and are held in final fields, so the
     * controller keeps no per-request state in fields.
     */
    public AuthController(UserService userService, TokenRepository tokenRepository) {
        this.userService = userService;
        this.tokenRepository = tokenRepository;
    }

    /**
     * 处理用户登录请求
     *
     * @param loginData 包含username和password的JSON对象
     * @param request   HTTP请求对象（用于获取客户端IP）
     * @return 登录成功返回用户信息 + JWT令牌，失败返回错误信息
     */
    @PostMapping("/login")
    public Result<?> login(@RequestBody Map<String, String> loginData,
                                          HttpServletRequest request) {
        // Any exception thrown below, whether from UserService or from casting a result-map entry,
        // is logged and answered with a generic error instead of propagating.
        try {
            // ==================== 第一步：参数校验 ====================

            if (loginData == null || loginData.isEmpty()) {
                // Only an absent or empty body is rejected here; a body without username or
                // password still reaches UserService with null values.
                return Result.badRequest("请提供登录参数");
            }

            String username = loginData.get("username");
            String password = loginData.get("password");

            // 客户端信息（用于登录日志和令牌记录）
            String clientIp = getClientIp(request);
            // The User-Agent header may be null; truncate passes null through unchanged when the
            // token is saved.
            String userAgent = request.getHeader("User-Agent");

            // The username is logged as received, before any check, so it can be null here.
            log.info("收到登录请求：{} | IP：{}", username, clientIp);

            // ==================== 第二步：调用Service层验证身份 ====================

            Map<String, Object> loginResult = userService.login(
                    username, password, clientIp, userAgent);

            // ==================== 第三步：处理登录结果 ====================

            if (Boolean.TRUE.equals(loginResult.get("success"))) {
                // 登录成功！构建用户信息（不含敏感字段）
                User user = (User) loginResult.get("user");

                // 生成JWT令牌（用于所有受保护资源的认证）
                String token = TokenUtil.generateToken(user.getId());

                // 将JWT持久化到wp_user_token表（失败不影响登录流程）
                try {
                    // 168 hours is 7 × 24 hours, or 604800 seconds, the same span sent to the
                    // client as expireIn, so the two must change together. The user agent is cut
                    // to 200 characters first, so a 250-character header is stored as its first
                    // 200.
                    tokenRepository.save(user.getId(), token, truncate(userAgent, 200),
                            clientIp, LocalDateTime.now().plusHours(168));
                } catch (Exception e) {
                    // Only the exception message is logged, and the login still succeeds with the
                    // newly issued token.
                    log.warn("保存令牌失败（不影响登录）: {}", e.getMessage());
                }

                // The response data is the buildUserData profile plus the token, tokenType and
                // expireIn entries.
                return Result.success("登录成功", buildUserDataWithToken(user, token));
            } else {
                // 登录失败，根据错误信息判断状态码
                String errorMsg = (String) loginResult.get("message");
                // The status is derived from the message wording, so rewording failure messages in
                // UserService changes the code the client sees; a null message yields 500.
                return Result.error(determineErrorCode(errorMsg), errorMsg);
            }
        } catch (Exception e) {
            log.error("系统内部错误", e);
            return Result.error("系统内部错误，请稍后重试");
        }
    }

    /**
     * 处理用户注册请求
     * <p>
     * 构建用户对象（含可选的邮箱、手机号、真实姓名）后交由Service层完成校验与注册。
     * </p>
     *
     * @param registerData 包含username/password/email等字段的JSON对象
     * @return 注册成功或失败信息
     */
    @PostMapping("/register")
    public Result<?> register(@RequestBody Map<String, String> registerData) {
        // As in login, any exception from building the user or from the service ends in the
        // generic error below.
        try {
            if (registerData == null || registerData.isEmpty()) {
                // Only an absent or empty body is rejected here; checks on individual fields are
                // left to UserService.
                return Result.badRequest("请求体不能为空");
            }

            // 构建User对象
            User newUser = new User(
                    registerData.get("username"),
                    registerData.get("password")
            );

            // 补充可选字段
            if (registerData.containsKey("email") && registerData.get("email") != null) {
                // Optional fields are set only when the value is non-null, so an omitted key and
                // an explicit JSON null both leave the User's own default.
                newUser.setEmail(registerData.get("email"));
            }

            if (registerData.containsKey("phone") && registerData.get("phone") != null) {
                newUser.setPhone(registerData.get("phone"));
            }

            if (registerData.containsKey("realName") && registerData.get("realName") != null) {
                newUser.setRealName(registerData.get("realName"));
            }

            // The logged username comes from the constructed User, not from the map directly.
            log.info("收到注册请求：{}", newUser.getUsername());

            // 调用Service层注册
            Map<String, Object> registerResult = userService.register(newUser);

            // Boolean.TRUE.equals treats a missing or non-Boolean success entry as failure, the
            // same rule login applies.
            if (Boolean.TRUE.equals(registerResult.get("success"))) {
                return Result.success("注册成功");
            }

            String errorMsg = (String) registerResult.get("message");
            // For example, a message containing "已存在" maps to 400, and any wording the mapper does
            // not recognise maps to 500.
            return Result.error(determineRegisterErrorCode(errorMsg), errorMsg);

        } catch (Exception e) {
            log.error("注册异常", e);
            return Result.error("系统内部错误，请稍后重试");
        }
    }

    // ==================== 令牌验证接口 ====================

    /**
     * 验证令牌是否有效
     *
     * @param token JWT令牌
     * @return 令牌有效返回用户ID，否则返回错误信息
     */
    @GetMapping("/token/validate")
    public Result<?> validateToken(@RequestParam("token") String token) {
        // Any exception from parsing or from the repository check is logged and reported as a
        // failed validation rather than as unauthorized.
        try {
            // 1. 解析JWT获取userId
            Long userId = TokenUtil.getUserId(token);

            // 2. 检查 tokenRepository.isValid（双重验证：JWT合法 + 数据库有效）
            if (userId == null || !tokenRepository.isValid(token)) {
                // The repository is queried only when the JWT yields a user id, because ||
                // short-circuits; a null id and a token the repository rejects both give 401.
                return Result.unauthorized("令牌无效或已过期");
            }
            // Map.of rejects null values, which cannot happen here because userId was checked
            // above.
            return Result.success("令牌有效", Map.of("userId", userId));
        } catch (Exception e) {
            log.error("令牌验证异常", e);
            return Result.error("令牌验证失败");
        }
    }

    // ==================== 数据构建方法 ====================

    /**
     * 构建登录成功的用户数据（含JWT令牌）
     * <p>
     * 在基础用户信息之上追加令牌字段。
     * </p>
     *
     * @param user  用户实体对象
     * @param token JWT令牌字符串
     * @return 包含用户信息和令牌的Map结构
     */
    private Map<String, Object> buildUserDataWithToken(User user, String token) {
        // buildUserData returns a fresh HashMap, which is why the token fields can be added to it.
        Map<String, Object> data = buildUserData(user);
        data.put("token", token);
        data.put("tokenType", "Bearer");
        // 7 days × 86400 seconds = 604800, matching the 168-hour expiry saved with the token at
        // login.
        data.put("expireIn", 604800L); // 令牌有效期（秒），7天
        return data;
    }

    /**
     * 构建用户数据Map（不含密码等敏感字段）
     *
     * @param user 用户实体对象
     * @return 用户数据的Map结构
     */
    private Map<String, Object> buildUserData(User user) {
        // HashMap accepts null values, so profile fields the user never filled in are sent as null
        // rather than omitted.
        Map<String, Object> userData = new HashMap<>();
        userData.put("id", user.getId());
        userData.put("username", user.getUsername());
        userData.put("email", user.getEmail());
        userData.put("phone", user.getPhone());
        userData.put("realName", user.getRealName());
        userData.put("avatarUrl", user.getAvatarUrl());
        userData.put("userType", user.getUserType());
        userData.put("status", user.getStatus());
        userData.put("lastLoginIp", user.getLastLoginIp());
        userData.put("lastLoginTime", user.getLastLoginTime());
        // TMDB API Key：存储值为加密值，这里解密后返回原始Key
        String key = user.getTmdbApiKey();
        // A null or blank stored key and a key that fails to decrypt produce the same output,
        // tmdbApiKey null and hasTmdbKey false, so the client cannot tell the cases apart.
        if (key != null && !key.isBlank()) {
            try {
                // The stored value is decrypted before being placed in the response, so the client
                // receives the plain key.
                userData.put("tmdbApiKey", EncryptUtil.decrypt(key));
                userData.put("hasTmdbKey", true);
            } catch (Exception e) {
                // 解密失败，不影响登录
                userData.put("tmdbApiKey", null);
                // The decryption error is swallowed without logging so that login still returns a
                // profile.
                userData.put("hasTmdbKey", false);
            }
        } else {
            userData.put("tmdbApiKey", null);
            userData.put("hasTmdbKey", false);
        }
        return userData;
    }

    // ==================== 工具方法 ====================

    /**
     * 获取客户端IP地址
     * <p>
     * 考虑反向代理、负载均衡器等场景，优先从HTTP头获取真实IP。
     * 支持常见的代理标识头：
     * <ul>
     *   <li>X-Forwarded-For：标准代理转发标识（可能包含多个IP，取第一个）</li>
     *   <li>Proxy-Client-IP：Apache/Squid等代理服务器标识</li>
     *   <li>WL-Proxy-Client-IP：WebLogic代理标识</li>
     *   <li>HTTP_CLIENT_IP / HTTP_X_FORWARDED_FOR：其他代理变体</li>
     * </ul>
     * </p>
     *
     * @param request HTTP请求对象
     * @return 客户端真实IP地址（已标准化处理）
     */
    private String getClientIp(HttpServletRequest request) {
        // The headers are tried in turn, and the first one that is non-null, non-empty and not
        // "unknown" in any letter case wins. The socket's remote address is used only when all
        // five fail.
        String ip = null;

        // 优先级1：X-Forwarded-For（标准代理转发，最常用）
        if ((ip = request.getHeader("X-Forwarded-For")) == null || !isValidHeader(ip)) {
            // 优先级2：Proxy-Client-IP（Apache系）
            if ((ip = request.getHeader("Proxy-Client-IP")) == null || !isValidHeader(ip)) {
                // 优先级3：WL-Proxy-Client-IP（WebLogic）
                if ((ip = request.getHeader("WL-Proxy-Client-IP")) == null || !isValidHeader(ip)) {
                    // 优先级4：HTTP_CLIENT_IP / HTTP_X_FORWARDED_FOR
                    if ((ip = request.getHeader("HTTP_CLIENT_IP")) == null || !isValidHeader(ip)) {
                        // Last header in the chain; if it is also unusable, the remote address
                        // below is taken as is.
                        if ((ip = request.getHeader("HTTP_X_FORWARDED_FOR")) == null || !isValidHeader(ip)) {
                            // 兜底：直接获取远程地址
                            ip = request.getRemoteAddr();
                        }
                    }
                }
            }
        }

        // 处理X-Forwarded-For可能包含多个IP的情况（客户端IP在第一个）
        if (ip != null && ip.contains(",")) {
            ip = ip.split(",")[0].trim();
        }

        // 统一格式化：IPv6本地地址转为IPv4格式
        ip = normalizeIp(ip != null ? ip : "unknown");

        // The result is the normalised address, or "unknown" when every source was null. It is
        // null when the chosen value is whitespace only, because isValidHeader accepts such a
        // value and normalizeIp maps blank input to null.
        return ip;
    }

    /**
     * 验证请求头值是否有效
     *
     * @param header 请求头的值
     * @return true-有效，false-无效（null、空字符串或"unknown"）
     */
    private boolean isValidHeader(String header) {
        // The comparison ignores case, so "Unknown" and "UNKNOWN" are rejected as well.
        return header != null && !header.isEmpty() && !"unknown".equalsIgnoreCase(header);
    }

    /**
     * 标准化IP地址格式
     * <p>将IPv6本地回环地址统一转换为IPv4格式</p>
     *
     * @param ip 原始IP地址
     * @return 标准化后的IP地址
     */
    private String normalizeIp(String ip) {
        if (ip == null || ip.isBlank()) {
            // Reached for blank input, such as a whitespace-only header that passed isValidHeader.
            return null;
        }

        // Only the two spellings of the IPv6 loopback are rewritten; the match uses the trimmed
        // text, but the default branch returns the value untrimmed.
        return switch (ip.trim()) {
            case "0:0:0:0:0:0:0:1" -> "127.0.0.1";
            case "::1" -> "127.0.0.1";
            default -> ip;
        };
    }

    /**
     * 截断字符串到指定长度
     * <p>防止存储超长字符串导致数据库错误</p>
     *
     * @param value  原始字符串
     * @param maxLen 最大长度
     * @return 截断后的字符串
     */
    private String truncate(String value, int maxLen) {
        if (value == null) return null;
        // For example, with maxLen 200 a 250-character value becomes its first 200 characters,
        // while a 150-character value is returned unchanged.
        return value.length() > maxLen ? value.substring(0, maxLen) : value;
    }

    /**
     * 根据登录失败的错误消息确定HTTP状态码
     * <p>
     * 根据不同的错误类型返回对应的业务状态码，便于前端做差异化处理：
     * <ul>
     *   <li>400 - 参数为空</li>
     *   <li>401 - 用户名/密码错误或用户不存在</li>
     *   <li>403 - 账号被禁用</li>
     *   <li>429 - 连续失败锁定（提示多次失败）</li>
     *   <li>500 - 其他错误</li>
     * </ul>
     * </p>
     *
     * @param errorMessage 错误提示消息
     * @return 对应的HTTP状态码
     */
    private int determineErrorCode(String errorMessage) {
        if (errorMessage == null) {
            return 500;
        }

        // The tests run in a fixed order and the first match wins, so a message containing both
        // "禁用" and "错误" yields 403, not 401.
        if (errorMessage.contains("不能为空")) {
            return 400;
        } else if (errorMessage.contains("禁用")) {
            return 403;
        } else if (errorMessage.contains("锁定") && errorMessage.contains("分钟")) {
            // "锁定15分钟" 等限流提示，返回429状态码表示请求过多
            return 429;
        } else if (errorMessage.contains("错误") || errorMessage.contains("不存在")) {
            // Reached only after the earlier tests fail, so a lock message without "分钟" but
            // containing "错误" lands here as 401.
            return 401;
        } else {
            // Any wording not matched above becomes 500.
            return 500;
        }
    }

    /**
     * 根据注册失败的错误消息确定HTTP状态码
     *
     * @param errorMsg 错误提示消息
     * @return 对应的HTTP状态码
     */
    private int determineRegisterErrorCode(String errorMsg) {
        if (errorMsg == null) {
            return 500;
        }

        // Wording about missing or malformed fields and wording about duplicate accounts both map
        // to 400; the two branches differ only in the substrings they test.
        if (errorMsg.contains("不能为空") || errorMsg.contains("格式")) {
            return 400;
        } else if (errorMsg.contains("已存在") || errorMsg.contains("已被注册")) {
            return 400;
        } else {
            // Any other failure message, including an unrecognised one, is reported as 500.
            return 500;
        }
    }
}
