/*
 * Handles the logged-in user's profile over four REST endpoints: reading it, renaming the user,
 * replacing the avatar and storing an encrypted TMDB key. Each handler takes the caller from the
 * User object held in the request attribute currentUser and uses only its id and username. Reads
 * and writes go through UserRepository, and each write counts as done only when it reports at
 * least one changed row. The avatar flow runs from a base64 request body through byte decoding and
 * image type detection, then a MinIO upload via MinioUtil, and ends by saving the resulting URL on
 * the user row.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.EncryptUtil;
import com.prinemex.common.util.MinioUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 个人资料管理 Controller
 * <p>
 * 基础路径：/api/profile
 *
 * <pre>
 * #  | 方法 | 路径                   | 功能     | 权限
 * 1  | GET  | /api/profile            | 查询资料   | 当前用户
 * 2  | PUT  | /api/profile/username   | 修改用户名 | 当前用户
 * 3  | PUT  | /api/profile/avatar     | 修改头像   | 当前用户
 * 4  | PUT  | /api/profile/tmdb-key   | 设置TMDB Key | 当前用户
 * </pre>
 */
@RestController
@RequireAuth
public class ProfileController {

    private static final Logger log = LoggerFactory.getLogger(ProfileController.class);

    /**
     * The only store this controller touches, and every update method on it returns an
     * affected-row count.
     */
    private final UserRepository userRepository;

    public ProfileController(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * 从 request attribute 获取当前登录用户
     */
    private User getCurrentUser(HttpServletRequest request) {
        // A plain cast, so a missing attribute gives null and a value of another type throws
        // ClassCastException.
        return (User) request.getAttribute("currentUser");
    }

    // ==================== 1. 查询个人资料 ====================

    /**
     * 获取当前用户详细资料
     *
     * <pre>
     * GET /api/profile
     *
     * 返回字段：id, username, email, phone, realName, avatarUrl, userType, status, createTime
     * </pre>
     */
    @GetMapping("/api/profile")
    public Result<?> getProfile(HttpServletRequest request) {
        User currentUser = getCurrentUser(request);
        log.info("用户 [{}] 查询个人资料", currentUser.getUsername());

        try {
            // Reloads the row by id so the response shows stored values rather than the copy held
            // in the request attribute.
            User user = userRepository.findById(currentUser.getId());
            if (user == null) {
                return Result.error(404, "用户不存在");
            }

            // LinkedHashMap keeps insertion order, so the fields are serialized in the order they
            // are put here.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", user.getId());
            data.put("username", user.getUsername());
            data.put("email", user.getEmail());
            data.put("phone", user.getPhone());
            data.put("realName", user.getRealName());
            data.put("avatarUrl", user.getAvatarUrl());
            data.put("userType", user.getUserType());
            data.put("status", user.getStatus());
            // The timestamp is sent as its toString text, and a missing value stays null instead
            // of throwing.
            data.put("createTime", user.getCreateTime() != null ? user.getCreateTime().toString() : null);

            return Result.success("查询成功", data);
        } catch (Exception e) {
            log.error("查询个人资料失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }

    // ==================== 2. 修改用户名 ====================

    /**
     * 修改当前用户用户名
     *
     * <pre>
     * PUT /api/profile/username
     *
     * 请求体：
     * {
     *   "username": "newname"
     * }
     *
     * 业务规则：
     *   - username 不能为空
     *   - 新用户名不能与当前用户名相同
     *   - 新用户名不能被其他用户占用
     *   - 修改成功后返回成功信息
     * </pre>
     */
    @PutMapping("/api/profile/username")
    public Result<?> updateUsername(HttpServletRequest request,
                                    @RequestBody Map<String, Object> body) {
        User currentUser = getCurrentUser(request);
        log.info("用户 [{}] 请求修改用户名", currentUser.getUsername());

        try {
            // A non-string JSON value fails this cast, and the exception falls into the generic
            // error branch.
            String newUsername = (String) body.get("username");

            // The blank check runs before trimming, so an all-whitespace name is rejected here.
            if (newUsername == null || newUsername.isBlank()) {
                return Result.error(400, "用户名不能为空");
            }

            // For example, " bob " becomes "bob", and only the trimmed form is compared, looked up
            // and stored.
            newUsername = newUsername.trim();

            // 检查新用户名是否与当前相同
            if (newUsername.equals(currentUser.getUsername())) {
                return Result.error(400, "新用户名与当前用户名相同");
            }

            // 检查用户名是否已被占用
            User existingUser = userRepository.findByUsername(newUsername);
            if (existingUser != null) {
                return Result.error(409, "用户名已被占用");
            }

            // 更新用户名
            int rows = userRepository.updateUsername(currentUser.getId(), newUsername);
            if (rows > 0) {
                // The first argument is still the old name, because currentUser is not refreshed
                // after the update.
                log.info("用户 [{}] 用户名修改为 [{}]", currentUser.getUsername(), newUsername);
                return Result.success("用户名修改成功", null);
            }
            return Result.error(400, "用户名修改失败");

        } catch (Exception e) {
            log.error("修改用户名失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }

    // ==================== 3. 修改头像 ====================

    /**
     * 修改当前用户头像
     *
     * <pre>
     * PUT /api/profile/avatar
     *
     * 请求体：
     * {
     *   "avatarData": "base64_encoded_image_data"
     * }
     *
     * 业务规则：
     *   - avatarData 不能为空
     *   - 支持 base64 编码图片（可带 data URI 前缀）
     *   - 头像上传到 MinIO，存储路径前缀为 avatar/
     *   - 返回头像 URL
     * </pre>
     */
    @PutMapping("/api/profile/avatar")
    public Result<?> updateAvatar(HttpServletRequest request,
                                  @RequestBody Map<String, Object> body) {
        User currentUser = getCurrentUser(request);
        log.info("用户 [{}] 请求修改头像", currentUser.getUsername());

        try {
            String avatarData = (String) body.get("avatarData");

            if (avatarData == null || avatarData.isBlank()) {
                return Result.error(400, "头像数据不能为空");
            }

            // 解析 base64 编码的图片数据
            String base64Content = avatarData;
            // This default is only used while parsing the prefix, because the detected type
            // replaces it before upload.
            String mimeType = "image/png";

            // 如果 base64 字符串包含 data URI 前缀，则提取纯 base64 内容
            if (avatarData.startsWith("data:")) {
                int semicolonIndex = avatarData.indexOf(';');
                int commaIndex = avatarData.indexOf(',');
                if (semicolonIndex > 0 && commaIndex > semicolonIndex) {
                    mimeType = avatarData.substring(5, semicolonIndex);
                    base64Content = avatarData.substring(commaIndex + 1);
                }
            }

            // 解码 base64
            byte[] imageBytes = Base64.getDecoder().decode(base64Content);

            // 按文件头确认是图片，并按识别出的类型存储
            mimeType = MinioUtil.imageContentType(imageBytes);
            if (mimeType == null) {
                return Result.error(400, "图片数据格式错误");
            }

            // 确定文件后缀
            String extension = switch (mimeType) {
                case "image/jpeg", "image/jpg" -> ".jpg";
                case "image/gif" -> ".gif";
                case "image/webp" -> ".webp";
                default -> ".png";
            };

            // 生成存储文件名：avatar/{用户ID}_{毫秒时间戳}{后缀}
            String objectName = "avatar/" + currentUser.getId() + "_"
                    + System.currentTimeMillis() + extension;

            // 上传到 MinIO
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes)) {
                String uploadedName = MinioUtil.upload(inputStream, objectName, mimeType);
                if (uploadedName == null) {
                    return Result.error(500, "头像上传失败");
                }
            }

            // 获取文件 URL
            String avatarUrl = MinioUtil.getFileUrl(objectName);

            // 更新用户头像 URL
            int rows = userRepository.updateAvatarUrl(currentUser.getId(), avatarUrl);
            if (rows > 0) {
                log.info("用户 [{}] 头像更新成功: {}", currentUser.getUsername(), avatarUrl);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("avatarUrl", avatarUrl);
                return Result.success("头像更新成功", data);
            }
            return Result.error(400, "头像更新失败");

        } catch (IllegalArgumentException e) {
            log.error("Base64解码失败", e);
            return Result.error(400, "图片数据格式错误");
        } catch (Exception e) {
            log.error("修改头像失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }

    // ==================== 4. 设置 TMDB API Key ====================

    /**
     * 设置当前用户的 TMDB API Key（Jasypt 加密存储，刮削时读取）
     *
     * <pre>
     * PUT /api/profile/tmdb-key
     *
     * 请求体：
     * {
     *   "tmdbApiKey": "xxxx"
     * }
     * </pre>
     */
    @PutMapping("/api/profile/tmdb-key")
    public Result<?> updateTmdbKey(HttpServletRequest request,
                                   @RequestBody Map<String, Object> body) {
        User currentUser = getCurrentUser(request);
        log.info("用户 [{}] 请求设置 TMDB API Key", currentUser.getUsername());

        // The value is read as Object and turned into text with toString, so unlike the other
        // handlers a non-string value passes. This check runs outside the try block.
        Object key = body.get("tmdbApiKey");
        if (key == null || key.toString().isBlank()) {
            return Result.error(400, "TMDB API Key 不能为空");
        }
        try {
            // The key is trimmed and then encrypted by EncryptUtil, so only the encrypted text
            // reaches the repository.
            int rows = userRepository.updateTmdbApiKey(currentUser.getId(), EncryptUtil.encrypt(key.toString().trim()));
            if (rows > 0) {
                return Result.success("TMDB API Key 设置成功", null);
            }
            // Zero affected rows, for example when no row matches the caller's id, gives a 400
            // rather than an exception.
            return Result.error(400, "TMDB API Key 设置失败");
        } catch (Exception e) {
            log.error("设置 TMDB API Key 失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }
}
