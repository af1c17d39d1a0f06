/*
 * Serves a single paged query of login records under /api/login-logs, on a controller annotated
 * @RequireAuth. The handler reads the caller from the request attribute currentUser and narrows
 * the query to that user's id unless the caller is an admin. It clamps the page size and passes
 * every filter to LoginLogRepository, returning the repository's map as the response data. Any
 * failure, including a missing current user, is logged and reported as a generic error.
 */
package com.prinemex.controller;

import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.LoginLogRepository;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.User;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录日志查询控制器（用户服务版）
 * <p>
 * 接口列表：
 * <ul>
 *   <li>GET /api/login-logs - 分页查询登录日志</li>
 * </ul>
 * </p>
 * <p>
 * 权限说明：
 * <ul>
 *   <li>管理员：无 userId 限制，可查询所有用户的登录日志</li>
 *   <li>普通用户：自动附加 userId 条件，只能查询自己的记录</li>
 * </ul>
 * </p>
 */
@RestController
@RequireAuth
@RequestMapping("/api/login-logs")
@CrossOrigin(origins = "*", allowCredentials = "false")
public class LoginLogController {
    /** 日志记录器 */
    private static final Logger log = LoggerFactory.getLogger(LoginLogController.class);

    /** 每页最大记录数 */
    private static final int MAX_PAGE_SIZE = 100;

    /** 登录日志数据访问接口（构造注入） */
    private final LoginLogRepository loginLogRepository;

    /** 用户数据访问接口（构造注入） */
    private final UserRepository userRepository;

    public LoginLogController(LoginLogRepository loginLogRepository, UserRepository userRepository) {
        this.loginLogRepository = loginLogRepository;
        this.userRepository = userRepository;
    }

    /**
     * 获取当前登录用户（从拦截器注入的请求属性中读取）
     */
    private User getCurrentUser(HttpServletRequest request) {
        // Returns null when the attribute was never set, and the cast throws if another type was
        // stored; either case ends in the handler's catch block.
        return (User) request.getAttribute("currentUser");
    }

    /**
     * 分页查询登录日志
     * <p>
     * 支持按用户名、登录结果、日期范围筛选。
     * 管理员可查看所有用户的登录日志，普通用户只能查看自己的。
     * </p>
     * <p>
     * pageSize 限制在 [1, MAX_PAGE_SIZE] 范围内，
     * 防止客户端传入超大pageSize导致数据库压力或内存溢出。
     * </p>
     *
     * @param username   用户名筛选（可选）
     * @param result     登录结果筛选（可选：success/fail）
     * @param startDate  开始日期（可选）
     * @param endDate    结束日期（可选）
     * @param pageNo     页码（默认1）
     * @param pageSize   每页记录数（默认20，最大值100）
     * @param request    HTTP请求对象（用于获取当前用户身份）
     * @return 登录日志列表 + 分页信息
     */
    @GetMapping
    public Result<?> queryLoginLogs(
            // 筛选参数（@RequestParam(required=false)表示可选参数）
            @RequestParam(required = false) String username,
            @RequestParam(required = false) String result,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate,
            // 分页参数（带默认值）
            @RequestParam(defaultValue = "1") int pageNo,
            @RequestParam(defaultValue = "20") int pageSize,
            HttpServletRequest request) {

        // A null current user makes the isAdmin call throw, which lands in the catch block and
        // returns the generic failure message rather than 401.
        try {
            User currentUser = getCurrentUser(request);

            // 权限判断：管理员 → 查询全部；普通用户 → 只查自己
            Long filterUserId = currentUser.isAdmin() ? null : currentUser.getId();

            // 限制pageSize范围在[1, MAX_PAGE_SIZE]之间
            pageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

            // The log line records the filters and page number but not the clamped page size.
            log.info("用户 [{}] 角色={} 查询登录日志 | 用户名={} 结果={} 日期={}~{} 页码={}",
                    currentUser.getUsername(),
                    currentUser.isAdmin() ? "管理员" : "普通用户",
                    username, result, startDate, endDate, pageNo);

            // pageSize arrives already clamped: 0 or a negative value becomes 1, 500 becomes 100,
            // and 20 stays 20. A null filterUserId applies no user restriction, leaving an admin's
            // username filter as the only narrowing by user.
            Map<String, Object> logData = loginLogRepository.queryLoginLogs(
                    username, result, startDate, endDate, filterUserId, pageNo, pageSize);

            // The repository's map is returned unchanged, so its keys define the shape of the
            // response data.
            return Result.success("查询成功", logData);

        } catch (Exception e) {
            log.error("查询登录日志失败", e);
            // The exception detail goes only to the log; the client always receives this fixed
            // message.
            return Result.error("查询登录日志失败");
        }
    }
}
