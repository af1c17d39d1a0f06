/*
 * Serves admin user management over REST: a filtered, paged list, create, update of selected
 * fields, and soft delete, all through UserRepository. Each handler first reads the current user
 * from the request attribute currentUser and logs its username. It then runs its repository calls
 * inside a try block whose catch logs the exception and returns a generic error result. Update and
 * delete look the target up first and answer 404 before any write. Create checks the name and
 * answers 409 when it is taken.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAdmin;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.User;
import com.prinemex.service.UserService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户管理接口 Controller
 * <p>各接口均标注 {@code @RequireAdmin}，仅管理员可访问。</p>
 */
@RestController
@Slf4j
public class UserController {

    /**
     * The only collaborator, injected through the constructor; every handler goes through it for
     * lookups and writes.
     */
    private final UserRepository userRepository;

    public UserController(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /** 从请求属性 currentUser 中取出当前用户 */
    private User getCurrentUser(HttpServletRequest request) {
        // Casts whatever object is stored under the request attribute currentUser. Every handler
        // calls getUsername on the result before its try block, so a missing attribute throws
        // there and never reaches the generic error path.
        return (User) request.getAttribute("currentUser");
    }

    // ================================================================
    //  GET /api/users — 分页查询用户列表
    // ================================================================

    /**
     * 分页查询用户列表（仅管理员）
     * <p>支持按用户名、状态和用户角色筛选。</p>
     *
     * @param username 用户名（可选）
     * @param status   账号状态（可选）
     * @param userType 用户角色（可选）
     * @param pageNo   页码（默认 1）
     * @param pageSize 每页条数（默认 20）
     * @return 分页查询结果
     */
    @RequireAdmin
    @GetMapping("/api/users")
    public Result<?> listUsers(HttpServletRequest request,
                                @RequestParam(required = false) String username,
                                @RequestParam(required = false) Integer status,
                                @RequestParam(required = false) Integer userType,
                                @RequestParam(defaultValue = "1") int pageNo,
                                @RequestParam(defaultValue = "20") int pageSize) {
        User currentUser = getCurrentUser(request);
        log.info("管理员 [{}] 查询用户列表 | username={} status={} userType={} page={}",
                currentUser.getUsername(), username, status, userType, pageNo);
        try {
            // Filters and paging pass straight through with no range checks here. The returned map
            // becomes the response data unchanged, and the test reads its total and list keys.
            Map<String, Object> data = userRepository.queryUsers(username, status, userType, pageNo, pageSize);
            return Result.success("查询成功", data);
        } catch (Exception e) {
            log.error("查询用户列表失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }

    // ================================================================
    //  POST /api/users — 新增用户
    // ================================================================

    /**
     * 新增用户（仅管理员）
     * <p>管理员可直接创建用户，密码加盐加密存储。</p>
     *
     * @param body username, password, email(可选), phone(可选), realName(可选), status(可选), userType(可选)
     * @return 新增成功结果
     */
    @RequireAdmin
    @PostMapping("/api/users")
    public Result<?> createUser(HttpServletRequest request,
                                 @RequestBody Map<String, Object> body) {
        User currentUser = getCurrentUser(request);
        log.info("管理员 [{}] 新增用户", currentUser.getUsername());
        try {
            String username = (String) body.get("username");
            String password = (String) body.get("password");
            // The blank checks run on the raw values, so a name or password of only spaces gets
            // 400. A value that is not a JSON string fails the cast above and lands in the catch
            // as the generic error instead.
            if (username == null || username.isBlank() || password == null || password.isBlank()) {
                return Result.error(400, "用户名和密码不能为空");
            }

            // 检查用户名是否重复
            User exist = userRepository.findByUsername(username.trim());
            // The lookup uses the trimmed name, the same form that is stored below, so " bob " is
            // treated as taken when "bob" exists.
            if (exist != null) {
                return Result.error(409, "用户名已被占用");
            }

            // 构建用户对象并插入
            User newUser = new User();
            newUser.setUsername(username.trim());
            // The password is trimmed before hashing, so a body password of " pw " is hashed as
            // "pw".
            newUser.setPassword(UserService.encryptPassword(password.trim()));
            // Optional text fields are cast without checks. A missing key gives null, and a
            // non-string value throws into the catch.
            newUser.setEmail((String) body.get("email"));
            newUser.setPhone((String) body.get("phone"));
            newUser.setRealName((String) body.get("realName"));
            // The value goes through toString and then parseInt, so both 1 and "1" are accepted. A
            // missing or null value falls back to 1 for status and 0 for userType. Text such as
            // "x" throws NumberFormatException into the catch.
            if (body.containsKey("status") && body.get("status") != null) {
                newUser.setStatus(Integer.parseInt(body.get("status").toString()));
            } else {
                newUser.setStatus(1);
            }
            if (body.containsKey("userType") && body.get("userType") != null) {
                newUser.setUserType(Integer.parseInt(body.get("userType").toString()));
            } else {
                newUser.setUserType(0);
            }
            // The insert's return value is not checked; success is reported once the call returns
            // without throwing.
            userRepository.insert(newUser);
            return Result.success("用户创建成功", null);
        } catch (Exception e) {
            log.error("新增用户失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }

    // ================================================================
    //  PUT /api/users/{userId} — 修改用户信息
    // ================================================================

    /**
     * 修改用户信息（仅管理员）
     * <p>可修改 email、phone、realName、status、userType。</p>
     *
     * @param userId 目标用户 ID
     * @param body   JSON 请求体，包含待修改的字段
     * @return 修改成功结果
     */
    @RequireAdmin
    @PutMapping("/api/users/{userId}")
    public Result<?> updateUser(HttpServletRequest request,
                                 @PathVariable Long userId,
                                 @RequestBody Map<String, Object> body) {
        User currentUser = getCurrentUser(request);
        log.info("管理员 [{}] 修改用户 | targetUserId={}", currentUser.getUsername(), userId);
        try {
            // 校验目标用户是否存在
            User target = userRepository.findById(userId);
            // The existence check comes before any body parsing, so a malformed body sent for a
            // missing id still gets 404.
            if (target == null) {
                return Result.error(404, "目标用户不存在");
            }

            // An absent key and a key sent as JSON null both become null here, so the repository
            // cannot tell them apart. A non-string value fails the cast and goes to the catch.
            String email = body.containsKey("email") ? (String) body.get("email") : null;
            String phone = body.containsKey("phone") ? (String) body.get("phone") : null;
            String realName = body.containsKey("realName") ? (String) body.get("realName") : null;
            // Same toString-then-parse path as in createUser, but with no defaults: a missing
            // status or userType stays null.
            Integer status = body.containsKey("status") && body.get("status") != null
                    ? Integer.valueOf(body.get("status").toString()) : null;
            Integer userType = body.containsKey("userType") && body.get("userType") != null
                    ? Integer.valueOf(body.get("userType").toString()) : null;

            int rows = userRepository.updateUser(userId, email, phone, realName, status, userType);
            // Zero affected rows is answered as nothing to update with 400, even though the user
            // was found above.
            if (rows > 0) {
                return Result.success("用户信息更新成功", null);
            }
            return Result.error(400, "没有需要更新的字段");
        } catch (Exception e) {
            log.error("修改用户失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }

    // ================================================================
    //  DELETE /api/users/{userId} — 删除用户
    // ================================================================

    /**
     * 删除用户（仅管理员）
     * <p>软删除。</p>
     *
     * @param userId 目标用户 ID
     * @return 删除成功结果
     */
    @RequireAdmin
    @DeleteMapping("/api/users/{userId}")
    public Result<?> deleteUser(HttpServletRequest request, @PathVariable Long userId) {
        User currentUser = getCurrentUser(request);
        log.info("管理员 [{}] 删除用户 | targetUserId={}", currentUser.getUsername(), userId);
        try {
            // The lookup runs before the delete, so an unknown id gets 404. The test expects a
            // second delete of the same id to get 404 as well, which means this lookup no longer
            // returns the soft-deleted row.
            User target = userRepository.findById(userId);
            if (target == null) {
                return Result.error(404, "目标用户不存在");
            }

            // 软删除
            int rows = userRepository.softDelete(userId);
            // Zero affected rows after a successful lookup is reported as 400: the row was found,
            // but the soft delete changed nothing.
            if (rows > 0) {
                return Result.success("用户已删除", null);
            }
            return Result.error(400, "删除失败，用户可能已被删除");
        } catch (Exception e) {
            log.error("删除用户失败", e);
            return Result.error("系统繁忙，请稍后重试");
        }
    }
}
