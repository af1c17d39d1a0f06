/*
 * Exposes per-user endpoints under /api/icon to create, list, read, update and delete link
 * shortcuts, each holding an external and/or internal URL and a logo image. Every handler first
 * reads the caller's User from the request attribute currentUser, then works inside a try block
 * that turns any exception into an error Result carrying the exception message. Create and update
 * validate fields from a raw JSON map, write through IconRepository, may fetch a logo from the
 * link via IconLogoFetcher, then re-read the row to build an ordered response map. Logo upload
 * checks the file, stores it through MinioUtil and repoints the icon's logoUrl at the stored
 * object.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.IconRepository;
import com.prinemex.common.entity.Icon;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.IconLogoFetcher;
import com.prinemex.common.util.MinioUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.springframework.web.multipart.MultipartFile;

/**
 * Icon 管理接口
 */
@RestController
@RequireAuth
@RequestMapping("/api/icon")
@CrossOrigin(
    origins = "*", 
    allowCredentials = "false"
)
public class IconController {
    
    private static final Logger log = LoggerFactory.getLogger(IconController.class);
    
    /**
     * The only data-access dependency, injected through the constructor; every icon row this
     * controller reads or writes goes through it.
     */
    private final IconRepository iconRepository;
    
    public IconController(IconRepository iconRepository) {
        this.iconRepository = iconRepository;
    }
    
    /**
     * 从request属性中获取当前用户
     */
    private User getCurrentUser(HttpServletRequest request) {
        // Returns null when the attribute is absent and throws ClassCastException if it holds
        // another type; every handler calls this before entering its try block.
        return (User) request.getAttribute("currentUser");
    }
    
    /**
     * 1. 创建 Icon
     * 接口路径：POST /api/icon
     */
    @PostMapping
    public Result<?> createIcon(@RequestBody Map<String, Object> body, HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 创建 Icon", user.getUsername());
        
        // Exceptions raised in this block are caught below and returned as an error Result,
        // including a ClassCastException when a field arrives with the wrong JSON type.
        try {
            // 参数提取与验证
            String name = (String) body.get("name");
            String url = (String) body.get("url");
            String internalUrl = (String) body.get("internalUrl");
            String linkType = (String) body.get("linkType");
            String description = (String) body.get("description");
            // Any JSON number is accepted and truncated by intValue, e.g. 3.9 becomes 3; an absent
            // or null sortOrder defaults to 0.
            Integer sortOrder = body.get("sortOrder") != null ? 
                ((Number) body.get("sortOrder")).intValue() : 0;
            
            // 参数验证
            if (name == null || name.trim().isEmpty()) {
                return Result.error("Icon 名称不能为空");
            }
            // The limit is measured on the untrimmed string, so 99 letters plus two surrounding
            // spaces (101 chars) is rejected even though only 99 would be stored.
            if (name.length() > 100) {
                return Result.error("Icon 名称不能超过 100 个字符");
            }
            
            // 链接类型验证
            if (linkType == null || linkType.trim().isEmpty()) {
                // A null or blank linkType falls back to external, which then makes url mandatory
                // below.
                linkType = "external"; // 默认外网
            }
            // The comparison is case-sensitive, so External or BOTH is rejected.
            if (!linkType.equals("external") && !linkType.equals("internal") && !linkType.equals("both")) {
                return Result.error("linkType 只能是 external、internal 或 both");
            }
            
            // 根据链接类型验证对应的 URL
            if (linkType.equals("external") || linkType.equals("both")) {
                if (url == null || url.trim().isEmpty()) {
                    return Result.error("外网链接不能为空");
                }
                if (url.length() > 500) {
                    return Result.error("外网链接不能超过 500 个字符");
                }
            }
            
            if (linkType.equals("internal") || linkType.equals("both")) {
                if (internalUrl == null || internalUrl.trim().isEmpty()) {
                    return Result.error("内网链接不能为空");
                }
                if (internalUrl.length() > 500) {
                    return Result.error("内网链接不能超过 500 个字符");
                }
            }
            
            // Description is optional; only its length is checked, again before trimming.
            if (description != null && description.length() > 500) {
                return Result.error("Icon 描述不能超过 500 个字符");
            }
            
            // 创建实体
            Icon icon = new Icon();
            icon.setUserId(user.getId());
            icon.setName(name.trim());
            icon.setUrl(url != null ? url.trim() : null);
            icon.setInternalUrl(internalUrl != null ? internalUrl.trim() : null);
            icon.setLinkType(linkType);
            icon.setDescription(description != null ? description.trim() : null);
            icon.setSortOrder(sortOrder);
            // New icons always start as active; status is never taken from the request body.
            icon.setStatus("active");
            
            // 自动抓取 logo（优先使用 url，如果没有则使用 internalUrl）
            String logoSourceUrl = url != null ? url.trim() : (internalUrl != null ? internalUrl.trim() : null);
            if (logoSourceUrl != null) {
                log.info("开始抓取 logo: {}", logoSourceUrl);
                // The fetch runs synchronously within the request and before the insert; a null
                // result leaves logoUrl unset instead of failing the creation.
                String logoUrl = IconLogoFetcher.fetchAndUploadLogo(logoSourceUrl, user.getId());
                if (logoUrl != null) {
                    icon.setLogoUrl(logoUrl);
                    log.info("Logo 抓取成功: {}", logoUrl);
                } else {
                    log.warn("Logo 抓取失败，将保存为空");
                }
            }
            icon.setCreateTime(LocalDateTime.now());
            icon.setUpdateTime(LocalDateTime.now());
            
            // 插入数据库
            Long iconId = iconRepository.insert(icon);
            log.info("用户 [{}] 创建 Icon 成功，ID={}", user.getUsername(), iconId);
            
            // 返回创建结果
            Icon createdIcon = iconRepository.findById(iconId);
            // LinkedHashMap keeps the JSON fields in insertion order; timestamps are sent as the
            // ISO-8601 text of LocalDateTime.toString.
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", createdIcon.getId());
            result.put("name", createdIcon.getName());
            result.put("url", createdIcon.getUrl());
            result.put("internalUrl", createdIcon.getInternalUrl());
            result.put("linkType", createdIcon.getLinkType());
            result.put("description", createdIcon.getDescription());
            result.put("sortOrder", createdIcon.getSortOrder());
            result.put("status", createdIcon.getStatus());
            result.put("logoUrl", createdIcon.getLogoUrl());
            result.put("createTime", createdIcon.getCreateTime() != null ? 
                createdIcon.getCreateTime().toString() : null);
            
            return Result.success("创建成功", result);
            
        } catch (Exception e) {
            log.error("用户 [{}] 创建 Icon 失败", user.getUsername(), e);
            return Result.error("创建失败：" + e.getMessage());
        }
    }
    
    /**
     * 2. 查询 Icon 列表
     * 接口路径：GET /api/icon
     */
    @GetMapping
    public Result<?> listIcons(HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 查询 Icon 列表", user.getUsername());
        
        try {
            // Rows already come back as maps and are returned as they are; total is simply the
            // list size, with no paging.
            List<Map<String, Object>> iconList = iconRepository.queryByUserId(user.getId());
            
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("list", iconList);
            result.put("total", iconList.size());
            
            return Result.success("查询成功", result);
            
        } catch (Exception e) {
            log.error("用户 [{}] 查询 Icon 列表失败", user.getUsername(), e);
            return Result.error("查询失败：" + e.getMessage());
        }
    }
    
    /**
     * 3. 查询 Icon 详情
     * 接口路径：GET /api/icon/{id}
     */
    @GetMapping("/{id}")
    public Result<?> getIconById(@PathVariable Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 查询 Icon 详情，ID={}", user.getUsername(), id);
        
        try {
            // Looking up by id and owner together means a missing id and another user's icon both
            // yield null and the same error message.
            Icon icon = iconRepository.findByIdAndUserId(id, user.getId());
            if (icon == null) {
                return Result.error("Icon 不存在或无权访问");
            }
            
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", icon.getId());
            result.put("name", icon.getName());
            result.put("url", icon.getUrl());
            result.put("internalUrl", icon.getInternalUrl());
            result.put("linkType", icon.getLinkType());
            result.put("description", icon.getDescription());
            result.put("sortOrder", icon.getSortOrder());
            result.put("status", icon.getStatus());
            result.put("logoUrl", icon.getLogoUrl());
            result.put("createTime", icon.getCreateTime() != null ? 
                icon.getCreateTime().toString() : null);
            result.put("updateTime", icon.getUpdateTime() != null ? 
                icon.getUpdateTime().toString() : null);
            
            return Result.success("查询成功", result);
            
        } catch (Exception e) {
            log.error("用户 [{}] 查询 Icon 详情失败，ID={}", user.getUsername(), id, e);
            return Result.error("查询失败：" + e.getMessage());
        }
    }
    
    /**
     * 4. 修改 Icon
     * 接口路径：PUT /api/icon/{id}
     */
    @PutMapping("/{id}")
    public Result<?> updateIcon(@PathVariable Long id, @RequestBody Map<String, Object> body, 
            HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 更新 Icon，ID={}", user.getUsername(), id);
        
        try {
            // 参数提取
            String name = (String) body.get("name");
            String url = (String) body.get("url");
            String internalUrl = (String) body.get("internalUrl");
            String linkType = (String) body.get("linkType");
            String description = (String) body.get("description");
            // Unlike create, an absent sortOrder stays null here instead of defaulting to 0.
            Integer sortOrder = body.get("sortOrder") != null ? 
                ((Number) body.get("sortOrder")).intValue() : null;
            
            // 参数验证
            if (name != null) {
                if (name.trim().isEmpty()) {
                    return Result.error("Icon 名称不能为空");
                }
                if (name.length() > 100) {
                    return Result.error("Icon 名称不能超过 100 个字符");
                }
                name = name.trim();
            }
            
            if (url != null) {
                if (url.trim().isEmpty()) {
                    return Result.error("外网链接不能为空");
                }
                if (url.length() > 500) {
                    return Result.error("外网链接不能超过 500 个字符");
                }
                url = url.trim();
            }
            
            if (internalUrl != null) {
                if (internalUrl.trim().isEmpty()) {
                    return Result.error("内网链接不能为空");
                }
                if (internalUrl.length() > 500) {
                    return Result.error("内网链接不能超过 500 个字符");
                }
                internalUrl = internalUrl.trim();
            }
            
            // linkType is checked only against the three allowed values; it is not cross-checked
            // against which URLs the stored icon holds.
            if (linkType != null && !linkType.equals("external") && !linkType.equals("internal") && !linkType.equals("both")) {
                return Result.error("linkType 只能是 external、internal 或 both");
            }
            
            if (description != null && description.length() > 500) {
                return Result.error("Icon 描述不能超过 500 个字符");
            }
            
            if (description != null) {
                description = description.trim();
            }
            
            // 更新数据库
            boolean success = iconRepository.update(id, user.getId(), name, url, internalUrl, linkType, description, sortOrder);
            if (!success) {
                return Result.error("Icon 不存在或无权修改");
            }
            
            // 如果 URL 更新了，重新抓取 logo（只要有 URL 就抓取）
            if (url != null) {
                log.info("URL 已更新，重新抓取 logo: {}", url);
                String newLogoUrl = IconLogoFetcher.fetchAndUploadLogo(url, user.getId());
                if (newLogoUrl != null) {
                    // 只更新 logoUrl 字段，不更新其他字段
                    iconRepository.updateLogoUrl(id, newLogoUrl);
                    log.info("Logo 重新抓取成功: {}", newLogoUrl);
                }
            }
            
            log.info("用户 [{}] 更新 Icon 成功，ID={}", user.getUsername(), id);
            
            // 返回更新后的数据
            Icon updatedIcon = iconRepository.findByIdAndUserId(id, user.getId());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", updatedIcon.getId());
            result.put("name", updatedIcon.getName());
            result.put("url", updatedIcon.getUrl());
            result.put("internalUrl", updatedIcon.getInternalUrl());
            result.put("linkType", updatedIcon.getLinkType());
            result.put("description", updatedIcon.getDescription());
            result.put("sortOrder", updatedIcon.getSortOrder());
            result.put("status", updatedIcon.getStatus());
            result.put("logoUrl", updatedIcon.getLogoUrl());
            result.put("createTime", updatedIcon.getCreateTime() != null ? 
                updatedIcon.getCreateTime().toString() : null);
            result.put("updateTime", updatedIcon.getUpdateTime() != null ? 
                updatedIcon.getUpdateTime().toString() : null);
            
            return Result.success("更新成功", result);
            
        } catch (Exception e) {
            log.error("用户 [{}] 更新 Icon 失败，ID={}", user.getUsername(), id, e);
            return Result.error("更新失败：" + e.getMessage());
        }
    }
    
    
    /**
     * 5. 删除 Icon
     * 接口路径：DELETE /api/icon/{id}
     */
    @DeleteMapping("/{id}")
    public Result<?> deleteIcon(@PathVariable Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 删除 Icon，ID={}", user.getUsername(), id);
        
        try {
            boolean success = iconRepository.delete(id, user.getId());
            if (!success) {
                return Result.error("Icon 不存在或无权删除");
            }
            
            log.info("用户 [{}] 删除 Icon 成功，ID={}", user.getUsername(), id);
            return Result.success("删除成功", null);
            
        } catch (Exception e) {
            log.error("用户 [{}] 删除 Icon 失败，ID={}", user.getUsername(), id, e);
            return Result.error("删除失败：" + e.getMessage());
        }
    }
    
    /**
     * 6. 上传自定义图标
     * 接口路径：POST /api/icon/{id}/logo
     */
    @PostMapping("/{id}/logo")
    public Result<?> uploadLogo(@PathVariable Long id, @RequestParam("file") MultipartFile file, 
            HttpServletRequest request) {
        User user = getCurrentUser(request);
        log.info("用户 [{}] 上传自定义图标，Icon ID={}", user.getUsername(), id);
        
        try {
            // 参数验证
            if (file.isEmpty()) {
                return Result.error("文件不能为空");
            }
            
            // 限制文件大小：1MB
            long maxSize = 1024 * 1024;
            if (file.getSize() > maxSize) {
                return Result.error("文件大小不能超过 1MB");
            }
            
            // 验证文件类型（只允许图片格式）
            String originalFilename = file.getOriginalFilename();
            // The extension is lower-cased from the last dot, so logo.PNG gives png and a.tar.ico
            // gives ico; a name with no dot gives an empty string, which the whitelist rejects.
            String ext = getFileExtension(originalFilename);
            if (!isAllowedImageType(ext)) {
                return Result.error("仅支持 png、jpg、jpeg、gif、webp、ico 格式的图片");
            }
            
            // 验证 Icon 是否存在且属于当前用户
            Icon icon = iconRepository.findByIdAndUserId(id, user.getId());
            if (icon == null) {
                return Result.error("Icon 不存在或无权访问");
            }
            
            // 保存旧图标 URL
            String oldLogoUrl = icon.getLogoUrl();
            
            // 文件类型按文件头识别（不取客户端声明的类型），识别不出时按扩展名
            String contentType = MinioUtil.imageContentType(file.getBytes());
            // When header sniffing gives nothing, guessContentType maps the already whitelisted
            // extension, so its octet-stream default is not reached on this path.
            if (contentType == null || contentType.isEmpty()) {
                contentType = guessContentType(ext);
            }
            
            // 生成 MinIO 路径：icons/{userId}/{timestamp}.{ext}
            String objectName = "icons/" + user.getId() + "/" + System.currentTimeMillis() + "." + ext;
            
            // 上传到 MinIO
            String uploadedObjectName = MinioUtil.uploadFile(objectName, file.getBytes(), contentType);
            // A null return means the object was not stored, and the icon row is left untouched.
            if (uploadedObjectName == null) {
                return Result.error("文件上传失败，请重试");
            }
            
            // 获取 MinIO 文件访问 URL
            String newLogoUrl = MinioUtil.getFileUrl(uploadedObjectName);
            if (newLogoUrl == null) {
                return Result.error("获取文件 URL 失败");
            }
            
            // 更新数据库中的 logoUrl（立即更新）
            iconRepository.updateLogoUrl(id, newLogoUrl);
            log.info("图标更新成功，新 URL: {}", newLogoUrl);
            
            // 注意：旧图标不立即删除，由后台定时任务清理
            if (oldLogoUrl != null && !oldLogoUrl.isEmpty()) {
                log.info("旧图标将在 3 天后自动清理: {}", oldLogoUrl);
            }
            
            // 查询更新后的 Icon 信息
            Icon updatedIcon = iconRepository.findByIdAndUserId(id, user.getId());
            
            // 返回更新后的数据
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("id", updatedIcon.getId());
            result.put("name", updatedIcon.getName());
            result.put("logoUrl", updatedIcon.getLogoUrl());
            result.put("updateTime", updatedIcon.getUpdateTime() != null ? 
                updatedIcon.getUpdateTime().toString() : null);
            
            return Result.success("图标上传成功", result);
            
        } catch (Exception e) {
            log.error("用户 [{}] 上传自定义图标失败，ID={}", user.getUsername(), id, e);
            return Result.error("上传失败：" + e.getMessage());
        }
    }
    
    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String filename) {
        // Null and dotless names map to the empty string instead of null, so callers can compare
        // the result without a null check.
        if (filename == null || !filename.contains(".")) {
            return "";
        }
        return filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
    }
    
    /**
     * 验证是否为允许的图片类型
     */
    private boolean isAllowedImageType(String ext) {
        // Expects lower-case input, as produced by getFileExtension; the six accepted extensions
        // match those listed in the error message shown to the user.
        return ext.equals("png") || ext.equals("jpg") || ext.equals("jpeg") || 
               ext.equals("gif") || ext.equals("webp") || ext.equals("ico");
    }
    
    /**
     * 根据扩展名猜测 Content-Type
     */
    private String guessContentType(String ext) {
        // Both jpg and jpeg map to image/jpeg; any other extension falls back to the generic
        // binary type.
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "ico": return "image/x-icon";
            default: return "application/octet-stream";
        }
    }
    
    /**
     * 从文件 URL 中提取 MinIO objectName
     */
    private String extractObjectName(String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            return null;
        }
        
        try {
            String bucketName = MinioUtil.getBucketName();
            String endpoint = MinioUtil.getEndpoint();
            
            if (bucketName == null || endpoint == null) {
                return null;
            }
            
            // URL 格式：{endpoint}/{bucketName}/{objectName}
            String prefix = endpoint + "/" + bucketName + "/";
            if (fileUrl.startsWith(prefix)) {
                return fileUrl.substring(prefix.length());
            }
            
            // 如果格式不匹配，尝试从 bucketName 后面提取
            int bucketIndex = fileUrl.indexOf("/" + bucketName + "/");
            if (bucketIndex >= 0) {
                String afterBucket = fileUrl.substring(bucketIndex + bucketName.length() + 2);
                // 移除查询参数
                int queryIndex = afterBucket.indexOf('?');
                if (queryIndex >= 0) {
                    return afterBucket.substring(0, queryIndex);
                }
                return afterBucket;
            }
            
            return null;
        } catch (Exception e) {
            log.warn("提取 objectName 失败: {}", fileUrl, e);
            return null;
        }
    }
}
