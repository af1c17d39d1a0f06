/*
 * Serves the /api/drive REST endpoints through which a signed-in user manages their own drives,
 * the nested folders inside a drive, and movie records placed in those folders. Each handler takes
 * the user from a request attribute and compares that user's id with the userId on the loaded row
 * before reading or writing through the three repositories. After inserts, moves and deletes, the
 * cached folder and movie counters are recounted from the repositories instead of being
 * incremented. Drive logos are decoded from base64, checked as images by their bytes and uploaded
 * to MinIO. Movies can carry an OpenList file path built from a mount path and the folder chain,
 * which the play-url and sync endpoints pass to OpenListClient.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.DriveFolderRepository;
import com.prinemex.common.dal.repository.DriveMovieRepository;
import com.prinemex.common.dal.repository.DriveRepository;
import com.prinemex.common.entity.Drive;
import com.prinemex.common.entity.DriveFolder;
import com.prinemex.common.entity.DriveMovie;
import com.prinemex.common.entity.User;
import com.prinemex.common.entity.UserOpenlist;
import com.prinemex.common.util.MinioUtil;
import com.prinemex.common.util.OpenListClient;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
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
 * 网盘控制器
 * 
 * 接口列表：
 * - POST   /api/drive                              创建网盘
 * - GET    /api/drive                              查询网盘列表
 * - GET    /api/drive/{id}                         查询单个网盘
 * - PUT    /api/drive/{id}                         更新网盘
 * - DELETE /api/drive/{id}                         删除网盘
 * - POST   /api/drive/{driveId}/folders             创建文件夹
 * - GET    /api/drive/{driveId}/folders             查询文件夹列表
 * - GET    /api/drive/{driveId}/folders/{folderId}  查询单个文件夹
 * - PUT    /api/drive/{driveId}/folders/{folderId}  更新文件夹
 * - DELETE /api/drive/{driveId}/folders/{folderId}  删除文件夹
 * - POST   /api/drive/{driveId}/movies              创建电影
 * - GET    /api/drive/{driveId}/folders/{folderId}/movies  查询电影列表
 * - GET    /api/drive/{driveId}/movies/{movieId}    查询单个电影
 * - PUT    /api/drive/{driveId}/movies/{movieId}    更新电影
 * - DELETE /api/drive/{driveId}/movies/{movieId}    删除电影
 */
@RestController
@RequireAuth
@RequestMapping("/api/drive")
@CrossOrigin(origins = "*", allowCredentials = "false")
public class DriveController {

    private static final Logger log = LoggerFactory.getLogger(DriveController.class);
    /**
     * Upper bound for pageSize in listDrives and listMovies, which clamp the value into 1..100, so
     * 500 becomes 100 and 0 or -3 becomes 1; pageNo is passed on unclamped.
     */
    private static final int MAX_PAGE_SIZE = 100;

    /**
     * Repositories arrive through the constructor and are never reassigned, so one controller
     * instance shares them across all requests.
     */
    private final DriveRepository driveRepository;
    private final DriveFolderRepository folderRepository;
    private final DriveMovieRepository movieRepository;

    /**
     * Field-injected, unlike the repositories; it is used only by createMovie, getMoviePlayUrl and
     * syncFilesFromOpenList.
     */
    @Autowired
    private OpenListClient openListClient;

    public DriveController(DriveRepository driveRepository,
            DriveFolderRepository folderRepository,
            DriveMovieRepository movieRepository) {
        this.driveRepository = driveRepository;
        this.folderRepository = folderRepository;
        this.movieRepository = movieRepository;
    }

    /**
     * Reads the "currentUser" request attribute and returns null if it is absent; handlers call
     * getId on the result without a null check, so they rely on the attribute being set before
     * they run.
     */
    private User getCurrentUser(HttpServletRequest request) {
        return (User) request.getAttribute("currentUser");
    }

    // ==================== 网盘管理 ====================

    /**
     * 创建网盘
     * POST /api/drive
     * Body: { "name": "我的电影库", "description": "个人收藏电影", "logoData": "data:image/png;base64,..." }
     */
    @PostMapping
    public Result<?> createDrive(@RequestBody Map<String, Object> data, HttpServletRequest request) {
        User user = getCurrentUser(request);

        // The cast requires "name" to be a JSON string; a missing or blank name is rejected before
        // any upload or database write happens.
        String name = (String) data.get("name");
        if (name == null || name.isBlank()) {
            return Result.error("创建网盘失败：网盘名称不能为空");
        }

        // Only the name is trimmed; the description is stored exactly as sent, null included.
        Drive drive = new Drive(user.getId(), name.trim(), (String) data.get("description"));

        // The logo is optional and is uploaded before the insert, so a failed upload returns an
        // error without creating the drive row.
        String logoData = (String) data.get("logoData");
        if (logoData != null && !logoData.isBlank()) {
            try {
                String logoUrl = uploadDriveLogo(logoData);
                drive.setLogoUrl(logoUrl);
                // The logo status and access time are set only when a logo was uploaded; otherwise
                // they keep whatever the Drive constructor gives them.
                drive.setLogoStatus("normal");
                drive.setLogoLastAccessTime(LocalDateTime.now());
            } catch (Exception e) {
                log.error("Logo上传失败", e);
                return Result.error("创建网盘失败：Logo图片上传失败");
            }
        }

        // insert returns the generated key or null; the id is copied back so the map returned to
        // the client includes it.
        Long id = driveRepository.insert(drive);
        if (id != null) {
            drive.setId(id);
            return Result.success("创建成功", driveToMap(drive));
        }
        return Result.error("创建网盘失败：数据库写入失败，请稍后重试");
    }

    /**
     * 查询网盘列表
     * GET /api/drive?pageNo=1&pageSize=20
     */
    @GetMapping
    public Result<?> listDrives(
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize,
            HttpServletRequest request) {
        User user = getCurrentUser(request);
        // Clamped here so the echoed pageSize in the response is the value actually used for the
        // query.
        pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // The page rows and the total come from two separate queries keyed only by the user id.
        List<Map<String, Object>> list = driveRepository.queryByUserId(user.getId(), pageNo, pageSize);
        int total = driveRepository.countByUserId(user.getId());

        // 更新每个网盘的Logo访问时间
        for (Map<String, Object> driveMap : list) {
            // Reads each row's id as Long and its logoUrl as String, so the repository must build
            // rows with those types. One update is issued per drive that has a logo, and it runs
            // after the query, so the returned rows still show the previous access time.
            Long driveId = (Long) driveMap.get("id");
            String logoUrl = (String) driveMap.get("logoUrl");
            if (logoUrl != null && !logoUrl.isBlank()) {
                driveRepository.updateLogoAccessTime(driveId);
            }
        }

        // LinkedHashMap keeps the JSON keys in insertion order: list, total, pageNo, pageSize.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", list);
        result.put("total", total);
        result.put("pageNo", pageNo);
        result.put("pageSize", pageSize);

        return Result.success("查询成功", result);
    }

    /**
     * 查询单个网盘
     * GET /api/drive/{id}
     */
    @GetMapping("/{id}")
    public Result<?> getDrive(@PathVariable("id") Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);

        Drive drive = driveRepository.findById(id);
        // A missing drive and a drive owned by someone else give the same error, so the response
        // does not reveal which case applied.
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("查询失败：网盘不存在或无权访问");
        }

        // 更新Logo访问时间
        if (drive.getLogoUrl() != null && !drive.getLogoUrl().isBlank()) {
            // Runs after the entity was loaded, so driveToMap still reports the access time from
            // before this call.
            driveRepository.updateLogoAccessTime(id);
        }

        return Result.success("查询成功", driveToMap(drive));
    }

    /**
     * 更新网盘
     * PUT /api/drive/{id}
     * Body: { "name": "新名称", "description": "新描述" }
     */
    @PutMapping("/{id}")
    public Result<?> updateDrive(@PathVariable("id") Long id, @RequestBody Map<String, Object> data, HttpServletRequest request) {
        User user = getCurrentUser(request);

        Drive drive = driveRepository.findById(id);
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("更新失败：网盘不存在或无权访问");
        }

        String name = (String) data.get("name");
        // A missing or blank name keeps the stored name; only a non-blank value replaces it,
        // trimmed.
        if (name != null && !name.isBlank()) {
            drive.setName(name.trim());
        }

        // Unlike the name, the description is passed straight to update, including null when the
        // key is absent.
        String description = (String) data.get("description");
        // Defaults to the current logo URL so that the row update keeps the existing logo when no
        // new logoData is sent.
        String logoUrl = drive.getLogoUrl();

        String logoData = (String) data.get("logoData");
        if (logoData != null && !logoData.isBlank()) {
            try {
                // The new logo is uploaded and its access time touched before the row update; if
                // that update then fails, those two effects have already happened.
                logoUrl = uploadDriveLogo(logoData);
                driveRepository.updateLogoAccessTime(id);
            } catch (Exception e) {
                log.error("Logo更新失败", e);
                return Result.error("更新网盘失败：Logo图片上传失败");
            }
        }

        boolean success = driveRepository.update(id, drive.getName(), description, logoUrl);
        if (success) {
            return Result.success("更新成功");
        }
        return Result.error("更新网盘失败：数据库写入失败，请稍后重试");
    }

    /**
     * 删除网盘
     * DELETE /api/drive/{id}
     */
    @DeleteMapping("/{id}")
    public Result<?> deleteDrive(@PathVariable("id") Long id, HttpServletRequest request) {
        User user = getCurrentUser(request);

        // Ownership is enforced by passing the user id into delete, so false covers both a missing
        // drive and a drive owned by someone else.
        boolean success = driveRepository.delete(id, user.getId());
        if (success) {
            return Result.success("删除成功");
        }
        return Result.error("删除网盘失败：网盘不存在或无权操作");
    }

    // ==================== 文件夹管理 ====================

    /**
     * 创建文件夹
     * POST /api/drive/{driveId}/folders
     * Body: { "name": "动漫", "parentId": 0, "description": "动画电影" }
     */
    @PostMapping("/{driveId}/folders")
    public Result<?> createFolder(@PathVariable("driveId") Long driveId, @RequestBody Map<String, Object> data,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 验证网盘权限
        Drive drive = driveRepository.findById(driveId);
        // Only the drive's owner may add folders to it.
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("创建文件夹失败：网盘不存在或无权访问");
        }

        String name = (String) data.get("name");
        if (name == null || name.isBlank()) {
            return Result.error("创建文件夹失败：文件夹名称不能为空");
        }

        // 0 means the new folder sits at the top level of the drive; any JSON number is accepted
        // and truncated by longValue, so 3.9 becomes 3.
        Long parentId = 0L;
        Object parentIdObj = data.get("parentId");
        if (parentIdObj != null) {
            parentId = ((Number) parentIdObj).longValue();
        }

        // The folder is built before its depth is known; the depth is set below only for folders
        // that have a parent.
        DriveFolder folder = new DriveFolder(driveId, user.getId(), parentId, name.trim(),
                (String) data.get("description"));

        // 计算深度
        if (parentId > 0) {
            // The parent must exist, belong to the same user and sit in the same drive; the depth
            // is one more than the parent's, so a parent at depth 2 gives a new folder depth 3.
            DriveFolder parent = folderRepository.findById(parentId);
            if (parent == null || !parent.getUserId().equals(user.getId())
                    || !driveId.equals(parent.getDriveId())) {
                return Result.error("创建文件夹失败：父文件夹不存在或无权访问");
            }
            folder.setDepth(parent.getDepth() + 1);
        }

        // Stats are refreshed only after a successful insert: the drive's folder count is
        // recounted, and for a nested folder so is the parent's child count.
        Long id = folderRepository.insert(folder);
        if (id != null) {
            folder.setId(id);
            updateDriveStats(driveId, user.getId());
            if (parentId > 0) {
                updateFolderStats(parentId, user.getId());
            }
            return Result.success("创建成功", folderToMap(folder));
        }
        return Result.error("创建文件夹失败：数据库写入失败，请稍后重试");
    }

    /**
     * 查询文件夹列表（按层级）
     * GET /api/drive/{driveId}/folders?parentId=0
     */
    @GetMapping("/{driveId}/folders")
    public Result<?> listFolders(@PathVariable("driveId") Long driveId,
            @RequestParam(defaultValue = "0") Long parentId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 验证网盘权限
        Drive drive = driveRepository.findById(driveId);
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("查询失败：网盘不存在或无权访问");
        }

        // Returns just the direct children of parentId (the default 0 lists the top level), not
        // the whole subtree.
        List<Map<String, Object>> list = folderRepository.queryByDriveAndParent(driveId, parentId, user.getId());

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", list);
        result.put("parentId", parentId);

        return Result.success("查询成功", result);
    }

    /**
     * 查询单个文件夹
     * GET /api/drive/{driveId}/folders/{folderId}
     */
    @GetMapping("/{driveId}/folders/{folderId}")
    public Result<?> getFolder(@PathVariable("driveId") Long driveId,
            @PathVariable("folderId") Long folderId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // Access is decided by comparing the folder's userId with the current user.
        DriveFolder folder = folderRepository.findById(folderId);
        if (folder == null || !folder.getUserId().equals(user.getId())) {
            return Result.error("查询失败：文件夹不存在或无权访问");
        }

        return Result.success("查询成功", folderToMap(folder));
    }

    /**
     * 更新文件夹
     * PUT /api/drive/{driveId}/folders/{folderId}
     */
    @PutMapping("/{driveId}/folders/{folderId}")
    public Result<?> updateFolder(@PathVariable("driveId") Long driveId,
            @PathVariable("folderId") Long folderId,
            @RequestBody Map<String, Object> data,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        DriveFolder folder = folderRepository.findById(folderId);
        if (folder == null || !folder.getUserId().equals(user.getId())) {
            return Result.error("更新失败：文件夹不存在或无权访问");
        }

        // Absent keys give null name or description, which are handed to update as they are.
        String name = (String) data.get("name");
        String description = (String) data.get("description");
        // null means the request does not move the folder; 0 moves it to the top level of the
        // drive.
        Long parentId = null;
        Object parentIdObj = data.get("parentId");
        if (parentIdObj != null) {
            parentId = ((Number) parentIdObj).longValue();
        }

        // Stays 0 for a move to the top level; a positive parentId replaces it with the parent's
        // depth plus one.
        int depth = 0;
        if (parentId != null && parentId > 0) {
            DriveFolder parent = folderRepository.findById(parentId);
            // The new parent must belong to the same user and the same drive as the folder being
            // moved.
            if (parent == null || !parent.getUserId().equals(user.getId())
                    || !folder.getDriveId().equals(parent.getDriveId())) {
                return Result.error("更新失败：父文件夹不存在或无权访问");
            }
            // 新父文件夹不能是自身或其子文件夹（沿新父文件夹向上查找，回到已经过的文件夹即停止）
            Set<Long> passed = new HashSet<>();
            // Walks upward from the new parent until reaching the top level (parentId 0) or a
            // missing row; meeting folderId means the target is the folder itself or one of its
            // descendants. Example: moving folder 5 under 9, where 9's parent is 7 and 7's parent
            // is 5, visits 9, 7, 5 and rejects. passed.add returns false on a revisited id, so a
            // cycle in the stored data ends the walk instead of looping forever.
            for (DriveFolder up = parent; up != null && passed.add(up.getId());
                    up = up.getParentId() > 0 ? folderRepository.findById(up.getParentId()) : null) {
                if (up.getId().equals(folderId)) {
                    return Result.error("更新失败：不能移动到自身或其子文件夹下");
                }
            }
            // Computed only after the ancestor walk accepts the move.
            depth = parent.getDepth() + 1;
        }

        // The row update runs before depth and stats are refreshed, so the later steps see the new
        // parent.
        boolean success = folderRepository.update(folderId, name, description, parentId);
        if (success) {
            // 移动后更新层级深度（含各级子文件夹）和原、新父文件夹的统计
            if (parentId != null && !parentId.equals(folder.getParentId())) {
                // Runs only when the parent really changed; folder still holds the row loaded
                // before the update, so getParentId is the old parent.
                folderRepository.updateDepth(folderId, depth);
                // Both the old and the new parent have their child counts recounted; id 0 stands
                // for the top level, has no row, and is skipped. The drive's totals are left alone
                // because a move does not change how many folders the drive holds.
                for (Long statsId : List.of(folder.getParentId(), parentId)) {
                    if (statsId > 0) {
                        updateFolderStats(statsId, user.getId());
                    }
                }
            }
            return Result.success("更新成功");
        }
        return Result.error("更新文件夹失败：数据库写入失败，请稍后重试");
    }

    /**
     * 删除文件夹
     * DELETE /api/drive/{driveId}/folders/{folderId}
     */
    @DeleteMapping("/{driveId}/folders/{folderId}")
    public Result<?> deleteFolder(@PathVariable("driveId") Long driveId,
            @PathVariable("folderId") Long folderId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        DriveFolder folder = folderRepository.findById(folderId);
        if (folder == null || !folder.getUserId().equals(user.getId())) {
            return Result.error("删除失败：文件夹不存在或无权访问");
        }

        // 检查文件夹是否为空
        if (folder.getChildFolderCount() > 0 || folder.getFileCount() > 0) {
            // Emptiness is judged from the cached counters kept by updateFolderStats rather than
            // from a live query.
            return Result.error("删除失败：文件夹不为空，请先删除文件夹内的子文件夹和电影");
        }

        // The delete also receives the user id, so false covers both a missing row and a foreign
        // one.
        boolean success = folderRepository.delete(folderId, user.getId());
        if (success) {
            // Uses the drive id stored on the folder row rather than the path variable to refresh
            // the drive totals.
            updateDriveStats(folder.getDriveId(), user.getId());
            if (folder.getParentId() > 0) {
                updateFolderStats(folder.getParentId(), user.getId());
            }
            return Result.success("删除成功");
        }
        return Result.error("删除文件夹失败：数据库操作失败，请稍后重试");
    }

    // ==================== 电影管理 ====================

    /**
     * 创建电影
     * POST /api/drive/{driveId}/movies
     * Body: { "folderId": 1, "title": "奥本海默" }
     */
    @PostMapping("/{driveId}/movies")
    public Result<?> createMovie(@PathVariable("driveId") Long driveId, @RequestBody Map<String, Object> data,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 验证网盘权限
        Drive drive = driveRepository.findById(driveId);
        // Only the drive's owner may create movies in it.
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("创建电影失败：网盘不存在或无权访问");
        }

        String title = (String) data.get("title");
        if (title == null || title.isBlank()) {
            return Result.error("创建电影失败：文件名不能为空");
        }

        // 0 places the movie at the top level of the drive; a positive id must name a folder of
        // this user in this drive.
        Long folderId = 0L;
        Object folderIdObj = data.get("folderId");
        if (folderIdObj != null) {
            folderId = ((Number) folderIdObj).longValue();
        }

        if (folderId > 0) {
            DriveFolder targetFolder = folderRepository.findById(folderId);
            if (targetFolder == null || !targetFolder.getUserId().equals(user.getId())
                    || !driveId.equals(targetFolder.getDriveId())) {
                return Result.error("创建电影失败：文件夹不存在或无权访问");
            }
        }

        try {
            // The trimmed title is passed for both name arguments of the constructor, while MIME
            // type and extension are derived from the title as received; "Film.MKV" gives
            // video/x-matroska and extension "mkv".
            DriveMovie movie = new DriveMovie(driveId, folderId, user.getId(), title.trim(), title.trim());
            movie.setMimeType(detectMimeType(title));
            movie.setExtension(getExtension(title));

            // 获取用户的 OpenList 配置
            UserOpenlist userOpenlist = openListClient.getUserOpenlist(user.getId());
            // With an OpenList binding the movie gets a file path, and the drive's own mount path
            // takes precedence over the user's; without a binding only metadata is stored and
            // there is no path for play-url to use.
            if (userOpenlist != null && userOpenlist.getMountPath() != null) {
                // 构建 OpenList 文件路径
                String openlistPath = buildOpenlistPath(drive.getOpenlistMountPath() != null
                        ? drive.getOpenlistMountPath() : userOpenlist.getMountPath(), folderId, title.trim());
                // Example: mount "/media", movie in folder "动漫" at the top level, title "a.mp4"
                // gives "/media/动漫/a.mp4".
                movie.setOpenlistFilePath(openlistPath);
                movie.setStorageType("openlist");
            } else {
                movie.setStorageType("metadata");
            }

            // Counters are recounted only once the insert has returned an id.
            Long id = movieRepository.insert(movie);
            if (id != null) {
                movie.setId(id);
                // 更新网盘和文件夹统计
                updateDriveStats(driveId, user.getId());
                if (folderId > 0) {
                    updateFolderStats(folderId, user.getId());
                }
                return Result.success("创建成功", movieToMap(movie));
            }
            return Result.error("创建电影失败：数据库写入失败，请稍后重试");
        } catch (Exception e) {
            // Any exception in this block, including from OpenListClient or the repositories, is
            // logged and mapped to one generic message.
            log.error("创建电影异常", e);
            return Result.error("创建电影失败：系统异常，请联系管理员");
        }
    }

    /**
     * 查询电影列表
     * GET /api/drive/{driveId}/folders/{folderId}/movies?pageNo=1&pageSize=20
     */
    @GetMapping("/{driveId}/folders/{folderId}/movies")
    public Result<?> listMovies(@PathVariable("driveId") Long driveId,
            @PathVariable("folderId") Long folderId,
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 验证网盘权限
        Drive drive = driveRepository.findById(driveId);
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("查询失败：网盘不存在或无权访问");
        }

        // Same clamp as listDrives, and the clamped value is echoed back in the response.
        pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // The page and the total use the same drive, folder and user filters, so total describes
        // the whole result set of which list is one page.
        List<Map<String, Object>> list = movieRepository.queryByDriveAndFolder(driveId, folderId, user.getId(), pageNo,
                pageSize);
        int total = movieRepository.countByDriveAndFolder(driveId, folderId, user.getId());

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", list);
        result.put("total", total);
        result.put("pageNo", pageNo);
        result.put("pageSize", pageSize);

        return Result.success("查询成功", result);
    }

    /**
     * 查询单个电影
     * GET /api/drive/{driveId}/movies/{movieId}
     */
    @GetMapping("/{driveId}/movies/{movieId}")
    public Result<?> getMovie(@PathVariable("driveId") Long driveId,
            @PathVariable("movieId") Long movieId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        DriveMovie movie = movieRepository.findById(movieId);
        // Access is decided by comparing the movie's userId with the current user.
        if (movie == null || !movie.getUserId().equals(user.getId())) {
            return Result.error("查询失败：电影不存在或无权访问");
        }

        return Result.success("查询成功", movieToMap(movie));
    }

    /**
     * 更新电影
     * PUT /api/drive/{driveId}/movies/{movieId}
     */
    @PutMapping("/{driveId}/movies/{movieId}")
    public Result<?> updateMovie(@PathVariable("driveId") Long driveId,
            @PathVariable("movieId") Long movieId,
            @RequestBody Map<String, Object> data,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        DriveMovie movie = movieRepository.findById(movieId);
        if (movie == null || !movie.getUserId().equals(user.getId())) {
            return Result.error("更新失败：电影不存在或无权访问");
        }

        // Keys missing from the body become null and are handed to update unchanged.
        String title = (String) data.get("title");
        String description = (String) data.get("description");
        String tags = (String) data.get("tags");

        // 刮削信息更新
        Integer rating = null;
        // Any JSON number is accepted and truncated by intValue, so 8.7 becomes 8.
        Object ratingObj = data.get("rating");
        if (ratingObj != null) {
            rating = ((Number) ratingObj).intValue();
        }

        String posterUrl = (String) data.get("posterUrl");
        String backdropUrl = (String) data.get("backdropUrl");
        String casts = (String) data.get("casts");
        String directors = (String) data.get("directors");
        String resourceLibrary = (String) data.get("resourceLibrary");
        String maintainer = (String) data.get("maintainer");

        // Writes every field except casts and directors in one call; the result reported to the
        // client depends only on this call.
        boolean success = movieRepository.update(movieId, title, description, rating, tags, posterUrl, backdropUrl,
                resourceLibrary, maintainer);

        // 单独更新演员和导演（避免覆盖空值）
        if (casts != null) {
            // Cast and director lists are written only when their keys are present, so leaving
            // them out keeps the stored values; these writes run even if the main update returned
            // false.
            movieRepository.updateCasts(movieId, casts);
        }
        if (directors != null) {
            movieRepository.updateDirectors(movieId, directors);
        }
        if (success) {
            return Result.success("更新成功");
        }
        return Result.error("更新电影失败：数据库写入失败，请稍后重试");
    }

    /**
     * 删除电影
     * DELETE /api/drive/{driveId}/movies/{movieId}
     */
    @DeleteMapping("/{driveId}/movies/{movieId}")
    public Result<?> deleteMovie(@PathVariable("driveId") Long driveId,
            @PathVariable("movieId") Long movieId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        DriveMovie movie = movieRepository.findById(movieId);
        if (movie == null || !movie.getUserId().equals(user.getId())) {
            return Result.error("删除失败：电影不存在或无权访问");
        }

        // logicalDelete is called with the user id; counters are refreshed only when it reports
        // success.
        boolean success = movieRepository.logicalDelete(movieId, user.getId());
        if (success) {
            // 更新网盘和文件夹统计
            updateDriveStats(movie.getDriveId(), user.getId());
            if (movie.getFolderId() > 0) {
                updateFolderStats(movie.getFolderId(), user.getId());
            }
            return Result.success("删除成功");
        }
        return Result.error("删除电影失败：数据库操作失败，请稍后重试");
    }

    // ==================== 辅助方法 ====================

    /**
     * 更新网盘统计
     */
    private void updateDriveStats(Long driveId, Long userId) {
        // Both counts are recomputed from the repositories rather than adjusted by one, so calling
        // this repeatedly gives the same totals.
        int folderCount = folderRepository.countByDrive(driveId, userId);
        int movieCount = movieRepository.countByDrive(driveId, userId);
        // 总大小暂不统计，固定传 0
        driveRepository.updateStats(driveId, folderCount, movieCount, 0L);
    }

    /**
     * 更新文件夹统计
     */
    private void updateFolderStats(Long folderId, Long userId) {
        // A folder id with no row is skipped silently; otherwise the child count is the number of
        // direct subfolders and the file count is the number of movies directly in the folder.
        DriveFolder folder = folderRepository.findById(folderId);
        if (folder != null) {
            int childCount = folderRepository.countByDriveAndParent(folder.getDriveId(), folderId, userId);
            int movieCount = movieRepository.countByDriveAndFolder(folder.getDriveId(), folderId, userId);
            folderRepository.updateStats(folderId, childCount, movieCount, 0L);
        }
    }

    /**
     * 检测文件 MIME 类型
     */
    private String detectMimeType(String fileName) {
        // Matches the lowercased name's suffix, so "CLIP.Mp4" gives video/mp4; ".doc" and ".docx"
        // both map to application/msword, and any unlisted suffix, or none, falls back to
        // application/octet-stream.
        if (fileName == null)
            return "application/octet-stream";
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".mp4"))
            return "video/mp4";
        if (lower.endsWith(".mkv"))
            return "video/x-matroska";
        if (lower.endsWith(".avi"))
            return "video/x-msvideo";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".gif"))
            return "image/gif";
        if (lower.endsWith(".webp"))
            return "image/webp";
        if (lower.endsWith(".pdf"))
            return "application/pdf";
        if (lower.endsWith(".doc") || lower.endsWith(".docx"))
            return "application/msword";
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        return "application/octet-stream";
    }

    /**
     * 上传Drive Logo到MinIO
     */
    private String uploadDriveLogo(String logoData) throws Exception {
        // Accepts either a bare base64 string or a data URL.
        String base64Content = logoData;
        String mimeType = "image/png"; // 默认类型

        // For "data:image/png;base64,AAAA" the semicolon is at index 14 and the comma at 21, so
        // the prefix type is "image/png" and decoding starts at index 22. If the semicolon is
        // missing or comes after the comma, the whole string is decoded as base64.
        if (logoData.startsWith("data:")) {
            int semicolonIndex = logoData.indexOf(';');
            int commaIndex = logoData.indexOf(',');
            if (semicolonIndex > 0 && commaIndex > semicolonIndex) {
                mimeType = logoData.substring(5, semicolonIndex);
                base64Content = logoData.substring(commaIndex + 1);
            }
        }

        // java.util.Base64 throws IllegalArgumentException on characters outside the base64
        // alphabet, and both callers turn that into a logo upload error.
        byte[] imageBytes = Base64.getDecoder().decode(base64Content);

        // 按文件头确认是图片，并按识别出的类型存储
        mimeType = MinioUtil.imageContentType(imageBytes);
        // The type declared in the data URL is discarded; the type detected from the bytes
        // decides, and null means the bytes were not recognised as an image.
        if (mimeType == null) {
            throw new IllegalArgumentException("Logo 数据不是图片");
        }

        // image/png, and any other type not listed here, gets ".png".
        String extension = switch (mimeType) {
            case "image/jpeg", "image/jpg" -> ".jpg";
            case "image/gif" -> ".gif";
            case "image/webp" -> ".webp";
            default -> ".png";
        };

        // The object key combines the current epoch milliseconds with a random number from 0 to
        // 9999, giving keys like "drive-logo/<millis>_4821.webp".
        String objectName = "drive-logo/" + System.currentTimeMillis() + "_" + ((int)(Math.random() * 10000)) + extension;

        // try-with-resources closes the stream; a null return from upload becomes a
        // RuntimeException, which callers report as a logo upload failure.
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes)) {
            String uploadedName = MinioUtil.upload(inputStream, objectName, mimeType);
            if (uploadedName == null) {
                throw new RuntimeException("文件上传到存储服务失败");
            }
        }

        // The URL returned here is what gets stored as the drive's logoUrl.
        return MinioUtil.getFileUrl(objectName);
    }

    /**
     * Returns the text after the last dot, lowercased without the dot: "a.b.MKV" gives "mkv"; a
     * name without a dot, or one ending in a dot, gives "".
     */
    private String getExtension(String fileName) {
        if (fileName == null || !fileName.contains("."))
            return "";
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * 构建 OpenList 文件路径
     * @param mountPath 网盘的 OpenList 路径（无则用户的挂载路径）
     * @param folderId 文件夹ID（路径含其各级父文件夹）
     * @param fileName 文件名
     * @return 完整的文件路径
     */
    private String buildOpenlistPath(String mountPath, Long folderId, String fileName) {
        StringBuilder path = new StringBuilder();
        // A null or "/" mount path contributes nothing, so the result still starts with a single
        // "/" from a folder or the file name, e.g. "/x.mp4".
        if (mountPath != null && !mountPath.equals("/")) {
            path.append(mountPath);
        }

        // 如果有文件夹，按文件夹及其各级父文件夹构建路径（回到已经过的文件夹即停止）
        StringBuilder folderPath = new StringBuilder();
        Set<Long> passed = new HashSet<>();
        // Climbs from the folder to the top level, prepending each name: folder 12 "科幻" under
        // folder 3 "电影" under the top level, with mount "/data", gives "/data/电影/科幻/x.mp4". A
        // missing row stops the climb with the names gathered so far, and passed stops it if an id
        // repeats.
        for (Long id = folderId; id > 0 && passed.add(id); ) {
            DriveFolder folder = folderRepository.findById(id);
            if (folder == null) {
                break;
            }
            folderPath.insert(0, "/" + folder.getName());
            id = folder.getParentId();
        }
        path.append(folderPath);

        // With an empty fileName, as in the sync endpoint, the path ends in "/" so callers can
        // append a file name directly.
        path.append("/").append(fileName);
        return path.toString();
    }

    private Map<String, Object> driveToMap(Drive drive) {
        // Timestamps are sent as their toString text and nulls stay null; the counters are copied
        // from the entity as it stands.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", drive.getId());
        map.put("name", drive.getName());
        map.put("description", drive.getDescription());
        map.put("logoUrl", drive.getLogoUrl());
        map.put("logoStatus", drive.getLogoStatus());
        map.put("logoLastAccessTime",
                drive.getLogoLastAccessTime() != null ? drive.getLogoLastAccessTime().toString() : null);
        map.put("folderCount", drive.getFolderCount());
        map.put("fileCount", drive.getFileCount());
        map.put("totalSize", drive.getTotalSize());
        map.put("status", drive.getStatus());
        map.put("createTime", drive.getCreateTime() != null ? drive.getCreateTime().toString() : null);
        map.put("updateTime", drive.getUpdateTime() != null ? drive.getUpdateTime().toString() : null);
        return map;
    }

    private Map<String, Object> folderToMap(DriveFolder folder) {
        // Same shape as driveToMap; the depth and counters are read from the entity as loaded or
        // built by the caller.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", folder.getId());
        map.put("driveId", folder.getDriveId());
        map.put("parentId", folder.getParentId());
        map.put("name", folder.getName());
        map.put("description", folder.getDescription());
        map.put("depth", folder.getDepth());
        map.put("childFolderCount", folder.getChildFolderCount());
        map.put("fileCount", folder.getFileCount());
        map.put("totalSize", folder.getTotalSize());
        map.put("createTime", folder.getCreateTime() != null ? folder.getCreateTime().toString() : null);
        map.put("updateTime", folder.getUpdateTime() != null ? folder.getUpdateTime().toString() : null);
        return map;
    }

    /**
     * 电影重复检查
     * GET /api/drive/movies/duplicates
     */
    @GetMapping("/movies/duplicates")
    public Result<?> checkDuplicateMovies(HttpServletRequest request) {
        User user = getCurrentUser(request);

        // The fixed path "/movies/duplicates" has two segments, so it never collides with the
        // one-segment GET "/{id}". Each group returned by the repository must carry a numeric
        // "cnt".
        List<Map<String, Object>> duplicates = movieRepository.findDuplicateMovies(user.getId());

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("duplicateGroups", duplicates);
        result.put("totalGroups", duplicates.size());
        // Sums the group sizes: groups with cnt 2 and 3 give totalGroups 2 and totalDuplicates 5.
        int totalDuplicates = duplicates.stream().mapToInt(g -> ((Number) g.get("cnt")).intValue()).sum();
        result.put("totalDuplicates", totalDuplicates);

        return Result.success("查询成功", result);
    }

    private Map<String, Object> movieToMap(DriveMovie movie) {
        // Tags, storage type and OpenList path are always returned, while the detail fields
        // further down are returned only after a successful scrape.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", movie.getId());
        map.put("driveId", movie.getDriveId());
        map.put("folderId", movie.getFolderId());
        map.put("title", movie.getTitle());
        map.put("mimeType", movie.getMimeType());
        map.put("fileSize", movie.getFileSize());
        map.put("extension", movie.getExtension());
        map.put("description", movie.getDescription());
        map.put("resourceLibrary", movie.getResourceLibrary());
        map.put("maintainer", movie.getMaintainer());
        map.put("status", movie.getStatus());
        // 刮削相关信息
        map.put("scrapeType", movie.getScrapeType());
        map.put("scrapeStatus", movie.getScrapeStatus());
        map.put("scrapeError", movie.getScrapeError());
        // 标签和存储信息（不需要刮削成功也显示）
        map.put("tags", movie.getTags());
        map.put("openlistFilePath", movie.getOpenlistFilePath());
        map.put("storageType", movie.getStorageType());
        map.put("createTime", movie.getCreateTime() != null ? movie.getCreateTime().toString() : null);
        map.put("updateTime", movie.getUpdateTime() != null ? movie.getUpdateTime().toString() : null);
        // 刮削成功时才返回详情
        boolean scrapeSuccess = "success".equals(movie.getScrapeStatus());
        map.put("rating", scrapeSuccess ? movie.getRating() : null);
        map.put("casts", scrapeSuccess ? movie.getCasts() : null);
        map.put("directors", scrapeSuccess ? movie.getDirectors() : null);
        map.put("posterUrl", scrapeSuccess ? movie.getPosterUrl() : null);
        map.put("backdropUrl", scrapeSuccess ? movie.getBackdropUrl() : null);
        return map;
    }

    /**
     * 获取电影播放链接（通过 OpenList）
     * GET /api/drive/{driveId}/movies/{movieId}/play-url
     */
    @GetMapping("/{driveId}/movies/{movieId}/play-url")
    public Result<?> getMoviePlayUrl(
            @PathVariable("driveId") Long driveId,
            @PathVariable("movieId") Long movieId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        DriveMovie movie = movieRepository.findById(movieId);
        if (movie == null || !movie.getUserId().equals(user.getId())) {
            return Result.error("获取失败：电影不存在或无权访问");
        }

        // Movies stored as "metadata" have no OpenList path, so they are turned away before
        // OpenList is called.
        if (!"openlist".equals(movie.getStorageType())) {
            return Result.error("获取失败：该电影不是 OpenList 管理的文件");
        }

        try {
            // 获取文件详情（包含下载链接）
            Map<String, Object> result = openListClient.getFileDetail(user.getId(), movie.getOpenlistFilePath());

            // Success requires a response code of 200; the "raw_url" inside "data" becomes
            // playUrl, while the name and size come from the stored movie row.
            if (result != null && (Integer) result.get("code") == 200) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                String rawUrl = (String) data.get("raw_url");

                Map<String, Object> response = new LinkedHashMap<>();
                response.put("playUrl", rawUrl);
                response.put("fileName", movie.getTitle());
                response.put("fileSize", movie.getFileSize());

                return Result.success("获取成功", response);
            } else {
                // For any code other than 200 the message text from the OpenList response is
                // passed on to the client.
                return Result.error("获取播放链接失败：" + result.get("message"));
            }
        } catch (Exception e) {
            log.error("获取播放链接异常", e);
            return Result.error("获取播放链接失败：系统异常");
        }
    }

    /**
     * 同步文件夹中的文件列表（从 OpenList 获取最新文件）
     * POST /api/drive/{driveId}/folders/{folderId}/sync-files
     */
    @PostMapping("/{driveId}/folders/{folderId}/sync-files")
    public Result<?> syncFilesFromOpenList(
            @PathVariable("driveId") Long driveId,
            @PathVariable("folderId") Long folderId,
            HttpServletRequest request) {
        User user = getCurrentUser(request);

        // 验证网盘权限
        Drive drive = driveRepository.findById(driveId);
        // The drive and the folder are checked separately, each against the current user.
        if (drive == null || !drive.getUserId().equals(user.getId())) {
            return Result.error("同步失败：网盘不存在或无权访问");
        }

        DriveFolder folder = folderRepository.findById(folderId);
        if (folder == null || !folder.getUserId().equals(user.getId())) {
            return Result.error("同步失败：文件夹不存在或无权访问");
        }

        // 获取用户的 OpenList 配置
        UserOpenlist userOpenlist = openListClient.getUserOpenlist(user.getId());
        // Unlike createMovie, which falls back to metadata storage, syncing requires an OpenList
        // binding.
        if (userOpenlist == null || userOpenlist.getMountPath() == null) {
            return Result.error("同步失败：用户未绑定 OpenList，请先在设置中绑定 OpenList 连接");
        }

        // The folder path is built with an empty file name so it ends in "/", and only page 1 with
        // up to 100 entries is requested from OpenList.
        try {
            // 构建路径
            String openlistPath = buildOpenlistPath(drive.getOpenlistMountPath() != null
                    ? drive.getOpenlistMountPath() : userOpenlist.getMountPath(), folderId, "");

            // 从 OpenList 获取文件列表
            Map<String, Object> result = openListClient.listFiles(user.getId(), openlistPath, 1, 100);

            // The response body must contain "data" with a "content" list whose entries carry
            // "name", "is_dir" and a numeric "size".
            if (result != null && (Integer) result.get("code") == 200) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                List<Map<String, Object>> files = (List<Map<String, Object>>) data.get("content");

                int syncCount = 0;
                for (Map<String, Object> file : files) {
                    String fileName = (String) file.get("name");
                    boolean isDir = (Boolean) file.get("is_dir");
                    long fileSize = ((Number) file.get("size")).longValue();

                    // 只同步文件，不同步文件夹
                    if (!isDir) {
                        // 检查是否已存在（同名，或 OpenList 同步时已按路径记录）
                        List<Map<String, Object>> existingList = movieRepository.queryByDriveAndFolder(
                                driveId, folderId, user.getId(), 1, 1000);

                        // Existing movies are fetched again for every file, so movies inserted
                        // earlier in this loop count as existing; a match on either the title or
                        // the full OpenList path skips the file.
                        boolean exists = existingList.stream()
                                .anyMatch(m -> fileName.equals(m.get("title"))
                                        || (openlistPath + fileName).equals(m.get("openlistFilePath")));

                        if (!exists) {
                            // 创建新的电影记录
                            DriveMovie movie = new DriveMovie(driveId, folderId, user.getId(), fileName, fileName);
                            movie.setMimeType(detectMimeType(fileName));
                            movie.setExtension(getExtension(fileName));
                            movie.setFileSize(fileSize);
                            movie.setStorageType("openlist");
                            movie.setOpenlistFilePath(openlistPath + fileName);

                            movieRepository.insert(movie);
                            // Counts only newly inserted files; directories and files that already
                            // exist are skipped.
                            syncCount++;
                        }
                    }
                }

                // 更新统计
                updateDriveStats(driveId, user.getId());
                if (folderId > 0) {
                    updateFolderStats(folderId, user.getId());
                }

                Map<String, Object> response = new LinkedHashMap<>();
                response.put("syncCount", syncCount);
                // totalFiles counts every listed entry, directories included, so it can be larger
                // than syncCount plus the skipped files.
                response.put("totalFiles", files.size());

                return Result.success("同步成功", response);
            } else {
                return Result.error("同步失败：" + result.get("message"));
            }
        } catch (Exception e) {
            log.error("同步文件异常", e);
            return Result.error("同步失败：系统异常");
        }
    }
}
