/*
 * Mirrors an OpenList directory tree into local drive, folder and movie records without scraping
 * any metadata. syncFromOpenList looks up the user's config, lists the root and splits the entries
 * into directories and files. Each root directory becomes its own drive, found or created by mount
 * path, and root files go into one default drive. syncDirectory walks directories recursively,
 * reuses existing folders by name and skips movies whose OpenList path is already stored, so a
 * re-run adds only new entries. One SyncResult is passed through the whole walk and collects
 * counts and error messages.
 */
package com.prinemex.service;

import com.prinemex.common.dal.repository.DriveFolderRepository;
import com.prinemex.common.dal.repository.DriveMovieRepository;
import com.prinemex.common.dal.repository.DriveRepository;
import com.prinemex.common.entity.Drive;
import com.prinemex.common.entity.DriveFolder;
import com.prinemex.common.entity.DriveMovie;
import com.prinemex.common.entity.UserOpenlist;
import com.prinemex.common.util.OpenListClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * OpenList 同步服务（不扫刮削）
 * <p>
 * 从 OpenList 递归拉取目录树和视频文件清单，在网盘中创建对应的
 * 网盘、文件夹和电影记录。
 * <p>
 * 同步策略：
 * - OpenList 根目录下的每个文件夹 → 各对应一个网盘
 * - OpenList 根目录下的文件 → 归入一个默认网盘
 * - 同步时不扫刮削，只记录 fileSize/extension/mimeType 等基础信息
 * - movie.openlistFilePath 字段记录文件在 OpenList 上的路径
 */
@Service
public class OpenListSyncService {

    private static final Logger log = LoggerFactory.getLogger(OpenListSyncService.class);

    /** 视频文件扩展名过滤 */
    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg",
            "3gp", "ts", "rm", "rmvb", "vob", "iso"
    );

    @Autowired
    private OpenListClient openListClient;

    @Autowired
    private DriveRepository driveRepository;

    @Autowired
    private DriveFolderRepository folderRepository;

    @Autowired
    private DriveMovieRepository movieRepository;

    /**
     * 同步结果
     */
    public static class SyncResult {
        /**
         * All counters start at zero and are mutated in place by every step of one sync;
         * folderCount can go down again when a newly created empty folder is removed.
         */
        public int driveCount = 0;
        public int folderCount = 0;
        public int movieCount = 0;
        public int skippedFileCount = 0;
        public int skippedFolderCount = 0;
        public List<String> errors = new ArrayList<>();

        /**
         * LinkedHashMap keeps the keys in insertion order for the caller. errorCount is derived
         * from the list, and the errors list itself is put into the map, not a copy.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("driveCount", driveCount);
            map.put("folderCount", folderCount);
            map.put("movieCount", movieCount);
            map.put("skippedFileCount", skippedFileCount);
            map.put("skippedFolderCount", skippedFolderCount);
            map.put("errorCount", errors.size());
            map.put("errors", errors);
            return map;
        }
    }

    /**
     * 从 OpenList 同步到网盘
     *
     * @param userId 用户 ID
     * @return 同步结果
     */
    public SyncResult syncFromOpenList(Long userId) {
        SyncResult result = new SyncResult();

        // 获取用户的 OpenList 连接配置
        UserOpenlist config = openListClient.getUserOpenlist(userId);
        // With no bound config, the result carries one error and zero counts, and no drive is
        // touched.
        if (config == null) {
            result.errors.add("用户未绑定 OpenList");
            return result;
        }

        log.info("用户 {} 开始从 OpenList 同步: {}", userId, config.getOpenlistUrl());

        // 直接从根目录列出所有内容，然后判断是文件夹还是视频文件
        log.info("用户 {} 尝试从根目录列出所有内容", userId);
        return syncFromRootDirectory(userId, config, result);
    }

    /**
     * 从 OpenList 根目录同步
     * <p>
     * 根目录下的每个文件夹 → 各对应一个网盘
     * 根目录下有文件 → 归入一个默认网盘
     */
    private SyncResult syncFromRootDirectory(Long userId, UserOpenlist config,
                                             SyncResult result) {
        // 拉取根目录
        List<Map<String, Object>> rootItems;
        try {
            log.info("用户 {} 开始列出 OpenList 根目录内容", userId);
            // The listing is called with "/" as the path, so every later path is built from a
            // leading slash.
            rootItems = openListClient.listAll(userId, "/");
        } catch (Exception e) {
            log.error("用户 {} 列出 OpenList 根目录失败", userId, e);
            result.errors.add("列出 OpenList 根目录失败: " + e.getMessage());
            return result;
        }

        // An empty root is reported as an error, whereas an empty subdirectory below it is only
        // logged and skipped.
        if (rootItems.isEmpty()) {
            result.errors.add("OpenList 根目录为空，请检查 OpenList 是否已添加存储");
            return result;
        }

        log.info("用户 {} 的 OpenList 根目录有 {} 个项目", userId, rootItems.size());

        // 分类：文件夹 vs 文件
        List<Map<String, Object>> storages = new ArrayList<>();
        List<Map<String, Object>> rootFiles = new ArrayList<>();

        // is_dir is true only for Boolean true, Integer 1, or a String equal to "true" in any case
        // or to "1". Any other value, including null or a Long, makes the entry a file.
        for (Map<String, Object> item : rootItems) {
            // 处理 is_dir 字段的各种可能值（true/false/1/0/"true"/"false"）
            Object isDirObj = item.get("is_dir");
            boolean isDir = false;
            if (isDirObj instanceof Boolean) {
                isDir = (Boolean) isDirObj;
            } else if (isDirObj instanceof Integer) {
                isDir = (Integer) isDirObj == 1;
            } else if (isDirObj instanceof String) {
                isDir = "true".equalsIgnoreCase((String) isDirObj) || "1".equals(isDirObj);
            }
            
            if (isDir) {
                storages.add(item);
            } else {
                rootFiles.add(item);
            }
        }

        log.info("用户 {} 的 OpenList 根目录有 {} 个文件夹，{} 个文件", userId, storages.size(), rootFiles.size());

        // 为每个 storage 创建一个网盘
        for (Map<String, Object> storage : storages) {
            String storageName = (String) storage.get("name");
            // For example, a storage named Movies gets the mount path "/Movies", which is also the
            // key used to find its drive on later runs.
            String storagePath = "/" + storageName;

            Drive drive = findOrCreateDriveForStorage(userId, config, storageName, storagePath);
            // When no drive comes back, the error is recorded and this storage is skipped, while
            // the remaining storages still sync.
            if (drive == null) {
                result.errors.add("创建存储 " + storageName + " 的网盘失败");
                continue;
            }
            result.driveCount++;

            // 递归同步该 storage 的内容
            syncDirectory(userId, drive.getId(), storagePath, 0L, 0, result);
            // Stats are refreshed after each storage's walk, so they reflect that drive's rows in
            // the database.
            updateDriveStats(drive.getId(), userId);
        }

        // 如果有根目录文件，创建一个默认网盘
        if (!rootFiles.isEmpty()) {
            // Only root files force the default drive to exist. If the lookup returns null, the
            // root files are silently left unsynced and no error is added.
            Drive defaultDrive = findOrCreateDrive(userId, config);
            if (defaultDrive != null) {
                result.driveCount++;
                syncRootFiles(userId, defaultDrive.getId(), rootFiles, result);
                updateDriveStats(defaultDrive.getId(), userId);
            }
        }

        return result;
    }

    /**
     * 为 OpenList 的 storage 创建或查找独立网盘
     */
    private Drive findOrCreateDriveForStorage(Long userId, UserOpenlist config,
                                              String storageName, String storagePath) {
        // 查找是否已有同名挂载路径的网盘
        List<Map<String, Object>> drives = driveRepository.queryByUserId(userId, 1, 100);
        for (Map<String, Object> driveMap : drives) {
            String mountPath = (String) driveMap.get("openlistMountPath");
            if (storagePath.equals(mountPath)) {
                log.info("复用已有网盘: id={}, mountPath={}", driveMap.get("id"), mountPath);
                // The id is read through Number so that either an Integer or a Long from the query
                // row works.
                return driveRepository.findById(((Number) driveMap.get("id")).longValue());
            }
        }

        // 创建新网盘
        Drive drive = new Drive(userId, storageName, "从 OpenList 同步的网盘: " + storagePath);
        drive.setOpenlistMountPath(storagePath); // 记录 OpenList 路径
        // The generated id is set back on the new object so that callers can use getId as they do
        // with a reused drive.
        Long driveId = driveRepository.insert(drive);
        drive.setId(driveId);
        log.info("创建新网盘: id={}, name={}, mountPath={}", driveId, storageName, storagePath);
        return drive;
    }

    /**
     * 同步 OpenList 根目录下的视频文件
     */
    private void syncRootFiles(Long userId, Long driveId, List<Map<String, Object>> rootFiles,
                               SyncResult result) {
        // Root files sit in folder 0, and their stored paths have the form "/name", which is the
        // same form built in the check below.
        Set<Object> syncedPaths = syncedFilePaths(userId, driveId, 0L);
        for (Map<String, Object> fileItem : rootFiles) {
            String fileName = (String) fileItem.get("name");

            if (isVideoFile(fileName)) {
                if (syncedPaths.contains("/" + fileName)) {
                    continue; // 已同步过
                }
                // A missing size becomes 0; reading it through Number accepts Integer or Long
                // values from the listing.
                long fileSize = ((Number) fileItem.getOrDefault("size", 0L)).longValue();

                // 创建电影条目（不扫刮削）
                String extension = getFileExtension(fileName);
                // 记录 OpenList 完整路径
                String openlistFilePath = "/" + fileName; // 根目录文件，路径就是 /文件名
                DriveMovie movie = new DriveMovie(driveId, 0L, userId,
                        getMovieTitle(fileName), fileName);
                movie.setFileSize(fileSize);
                movie.setExtension(extension);
                // The MIME type keeps the extension's original case, so "a.MP4" gives "video/MP4".
                movie.setMimeType("video/" + extension);
                movie.setOpenlistFilePath(openlistFilePath);
                movie.setStorageType("openlist");
                movie.setScrapeType("none");
                movie.setScrapeStatus("pending");
                movieRepository.insert(movie);

                result.movieCount++;
            } else {
                // Non-video root files are only counted; they create no record.
                result.skippedFileCount++;
            }
        }
    }

    /**
     * 更新网盘统计信息
     */
    private void updateDriveStats(Long driveId, Long userId) {
        // Counts come from the database rather than from this run, so rows from earlier syncs are
        // included.
        int totalFolders = folderRepository.countByDrive(driveId, userId);
        int totalMovies = movieRepository.countByDrive(driveId, userId);
        driveRepository.updateStats(driveId, totalFolders, totalMovies, 0L);
    }

    /**
     * 查找或创建存放根目录文件的默认网盘记录
     */
    private Drive findOrCreateDrive(Long userId, UserOpenlist config) {
        // 查找是否已有默认网盘（挂载路径为 OpenList 根路径；各 storage 的网盘挂载在其子路径，不算在内）
        String rootPath = config.getMountPath() != null ? config.getMountPath() : "/";
        List<Map<String, Object>> drives = driveRepository.queryByUserId(userId, 1, 100);
        for (Map<String, Object> driveMap : drives) {
            String mountPath = (String) driveMap.get("openlistMountPath");
            if (rootPath.equals(mountPath)) {
                log.info("复用已有网盘: id={}", driveMap.get("id"));
                return driveRepository.findById(((Number) driveMap.get("id")).longValue());
            }
        }

        // 创建新网盘
        Drive drive = new Drive(userId, "OpenList 网盘", "从 OpenList 同步的网盘");
        // Storing the root path on the new drive lets the loop above find and reuse it on the next
        // run.
        drive.setOpenlistMountPath(rootPath);
        Long driveId = driveRepository.insert(drive);
        drive.setId(driveId);
        log.info("创建新网盘: id={}", driveId);
        return drive;
    }

    /**
     * 递归同步目录
     * <p>
     * 只同步有视频或子文件夹的目录（跳过空文件夹）
     *
     * @param userId          用户 ID
     * @param driveId         网盘 ID
     * @param openlistPath    OpenList 上的路径
     * @param parentFolderId  父文件夹在本地 DB 的 ID
     * @param depth           当前深度
     * @param result          同步结果（会更新计数）
     */
    private void syncDirectory(Long userId, Long driveId, String openlistPath,
                               Long parentFolderId, int depth, SyncResult result) {
        // The whole directory is wrapped in one try, so a listing or database failure adds one
        // error and returns, and the caller's loop continues with the next sibling folder.
        try {
            // 拉取该目录的完整内容
            List<Map<String, Object>> items = openListClient.listAll(userId, openlistPath);
            log.info("用户 {} 路径 {} 获取到 {} 个内容项", userId, openlistPath, items.size());

            // An empty listing returns without touching skippedFolderCount; a caller that has just
            // created the folder then removes it in its emptiness check.
            if (items.isEmpty()) {
                log.warn("用户 {} 路径 {} 为空，跳过同步", userId, openlistPath);
                return;
            }

            // 打印前 3 个项目的详细信息用于调试
            for (int i = 0; i < Math.min(3, items.size()); i++) {
                Map<String, Object> item = items.get(i);
                log.info("项目 {}: name={}, is_dir={}, type={}", i, item.get("name"), item.get("is_dir"), item.get("type"));
            }

            // 分类：文件夹 vs 视频文件
            List<Map<String, Object>> folders = new ArrayList<>();
            List<Map<String, Object>> videoFiles = new ArrayList<>();

            for (Map<String, Object> item : items) {
                String name = (String) item.get("name");

                // 处理 is_dir 字段的各种可能值（true/false/1/0/"true"/"false"）
                Object isDirObj = item.get("is_dir");
                boolean isDir = false;
                if (isDirObj instanceof Boolean) {
                    isDir = (Boolean) isDirObj;
                } else if (isDirObj instanceof Integer) {
                    isDir = (Integer) isDirObj == 1;
                } else if (isDirObj instanceof String) {
                    isDir = "true".equalsIgnoreCase((String) isDirObj) || "1".equals(isDirObj);
                }

                // Directories are always kept whatever their name, while non-video files are
                // counted as skipped and produce no record.
                if (isDir) {
                    folders.add(item);
                } else if (isVideoFile(name)) {
                    videoFiles.add(item);
                } else {
                    result.skippedFileCount++;
                }
            }

            // 跳过空文件夹（没有视频也没有子文件夹）
            if (folders.isEmpty() && videoFiles.isEmpty()) {
                // A directory with only non-video files is counted once here, and nothing below it
                // is created.
                result.skippedFolderCount++;
                return;
            }

            // 同步子文件夹
            for (Map<String, Object> folderItem : folders) {
                String folderName = (String) folderItem.get("name");
                // Joining with "/" and normalizing avoids double slashes, so "/Movies" and "A"
                // give "/Movies/A".
                String childPath = normalizePath(openlistPath + "/" + folderName);

                // 创建文件夹记录（已同步过的同名文件夹复用）
                Long folderId = folderRepository.queryByDriveAndParent(driveId, parentFolderId, userId).stream()
                        .filter(f -> folderName.equals(f.get("name")))
                        .map(f -> ((Number) f.get("id")).longValue()).findFirst().orElse(null);
                // The existing folder is matched by exact name among the children of
                // parentFolderId; only when none matches is a new folder inserted and counted.
                boolean created = folderId == null;
                if (created) {
                    DriveFolder folder = new DriveFolder(driveId, userId, parentFolderId, folderName, null);
                    folder.setDepth(depth + 1);
                    folderId = folderRepository.insert(folder);
                    result.folderCount++;
                }

                // The recursive call below uses the same driveId and result, and the local folder
                // id becomes the parent for everything found inside.
                log.debug("同步文件夹: {} -> 本地ID={}", childPath, folderId);

                // 递归同步子文件夹
                syncDirectory(userId, driveId, childPath, folderId, depth + 1, result);

                // 跳过空文件夹：新建的文件夹没有同步到子文件夹或视频时删去
                if (created && folderRepository.countByDriveAndParent(driveId, folderId, userId) == 0
                        && movieRepository.countByDriveAndFolder(driveId, folderId, userId) == 0) {
                    // Only a folder created in this run is deleted, and only after its subtree
                    // left no subfolder and no movie; a reused folder stays even when it is empty.
                    // The decrement cancels the earlier increment.
                    folderRepository.delete(folderId, userId);
                    result.folderCount--;
                }
            }

            // 同步视频文件（已同步过的路径跳过）
            Set<Object> syncedPaths = syncedFilePaths(userId, driveId, parentFolderId);
            for (Map<String, Object> fileItem : videoFiles) {
                String fileName = (String) fileItem.get("name");
                long fileSize = ((Number) fileItem.getOrDefault("size", 0L)).longValue();

                // 创建电影条目（不扫刮削）
                String extension = getFileExtension(fileName);
                // 记录 OpenList 完整路径
                String openlistFilePath = normalizePath(openlistPath + "/" + fileName);
                // The check uses the normalized full path, the same value stored in
                // openlistFilePath, so a re-run matches a movie saved earlier.
                if (syncedPaths.contains(openlistFilePath)) {
                    continue;
                }
                // The movie is placed in parentFolderId, the local folder of the directory being
                // listed, or 0 at the top of a drive.
                DriveMovie movie = new DriveMovie(driveId, parentFolderId, userId,
                        getMovieTitle(fileName), fileName);
                movie.setFileSize(fileSize);
                movie.setExtension(extension);
                movie.setMimeType("video/" + extension);
                movie.setOpenlistFilePath(openlistFilePath);
                movie.setStorageType("openlist");
                movie.setScrapeType("none");
                movie.setScrapeStatus("pending");
                movieRepository.insert(movie);

                result.movieCount++;
                log.debug("同步视频: {} ({} bytes) -> 本地ID={}", openlistFilePath, fileSize, movie.getId());
            }

        } catch (Exception e) {
            // The message names the OpenList path, so a failure deep in the tree shows which
            // directory failed.
            String errorMsg = "同步目录 " + openlistPath + " 失败: " + e.getMessage();
            result.errors.add(errorMsg);
            log.error("用户 {} 同步目录 {} 失败", userId, openlistPath, e);
        }
    }

    /** 文件夹中已有电影的 OpenList 路径 */
    private Set<Object> syncedFilePaths(Long userId, Long driveId, Long folderId) {
        // Each row contributes its openlistFilePath value. Contains with a String key finds it by
        // equality, and only the rows returned for arguments 1 and 1000 are included.
        return movieRepository.queryByDriveAndFolder(driveId, folderId, userId, 1, 1000).stream()
                .map(m -> m.get("openlistFilePath")).collect(Collectors.toSet());
    }

    private boolean isVideoFile(String fileName) {
        // Null or blank names are never treated as video, so such files are counted as skipped.
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        // The extension is lowercased before the set lookup, so "a.MKV" matches "mkv"; a name
        // without a dot gives "" and never matches.
        String ext = getFileExtension(fileName).toLowerCase();
        return VIDEO_EXTENSIONS.contains(ext);
    }

    private String getFileExtension(String fileName) {
        if (fileName == null || !fileName.contains(".")) {
            return "";
        }
        // Only the part after the last dot is taken, so "a.b.mp4" gives "mp4" and "a." gives "".
        return fileName.substring(fileName.lastIndexOf('.') + 1);
    }

    private String getMovieTitle(String fileName) {
        if (fileName == null) {
            return "";
        }
        String title = fileName;
        if (title.contains(".")) {
            // Only the last extension is removed and the result is trimmed, so " My Film .mkv"
            // becomes "My Film".
            title = title.substring(0, title.lastIndexOf('.'));
        }
        return title.trim();
    }

    /**
     * 规范化路径（去掉多余斜杠）
     */
    private String normalizePath(String path) {
        if (path == null) {
            return "/";
        }
        // Runs of slashes collapse to one, so "//a//b/" becomes "/a/b/" before the trailing slash
        // is removed below.
        path = path.replaceAll("/+", "/");
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // The length check keeps a lone "/" intact while dropping a trailing slash from any longer
        // path.
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }
}
