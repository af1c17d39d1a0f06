/*
 * Guards controller methods before they run. Handlers not marked @RequireAuth or @RequireAdmin, on
 * the method or its class, pass through untouched. For marked handlers it reads the Bearer token,
 * takes the user id from it, confirms the token against the stored tokens, loads the user and, on
 * admin routes, checks the role. The loaded User is left in the request attribute currentUser for
 * the handler. A refusal is written straight to the response as a JSON Result with status 401 or
 * 403, and the handler is not called.
 */
package com.prinemex.common.interceptor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.prinemex.common.Result;
import com.prinemex.common.annotation.RequireAdmin;
import com.prinemex.common.annotation.RequireAuth;
import com.prinemex.common.dal.repository.TokenRepository;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.User;
import com.prinemex.common.util.TokenUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 读取 @RequireAuth / @RequireAdmin：校验 Bearer 令牌（JWT + wp_user_token），把当前用户放入请求属性
 * currentUser；未登录 401，非管理员访问 @RequireAdmin 403
 */
@Component
public class AuthInterceptor implements HandlerInterceptor {

    private final TokenRepository tokenRepository;
    private final UserRepository userRepository;
    private final ObjectMapper objectMapper;

    public AuthInterceptor(TokenRepository tokenRepository, UserRepository userRepository, ObjectMapper objectMapper) {
        this.tokenRepository = tokenRepository;
        this.userRepository = userRepository;
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        // Non-method handlers such as static resources carry no annotations. CORS preflight
        // OPTIONS requests are sent without the Authorization header, so they are let through as
        // well.
        if (!(handler instanceof HandlerMethod method) || "OPTIONS".equals(request.getMethod())) {
            return true;
        }
        // @RequireAdmin on its own is enough to require a valid token, because it implies login.
        boolean admin = has(method, RequireAdmin.class);
        if (!admin && !has(method, RequireAuth.class)) {
            return true;
        }

        String header = request.getHeader("Authorization");
        // The "Bearer " prefix is matched case-sensitively; any other header value, or none, gives
        // a null token.
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        Long userId = TokenUtil.getUserId(token);
        // Three gates in order: the token must carry a user id, match a live stored token, and
        // lead to a user that is not soft-deleted. Failing any of them gives a 401.
        User user = userId != null && tokenRepository.isValid(token) ? userRepository.findById(userId) : null;
        if (user == null) {
            return refuse(response, HttpServletResponse.SC_UNAUTHORIZED, Result.unauthorized("未登录或令牌已失效"));
        }
        if (admin && !user.isAdmin()) {
            return refuse(response, HttpServletResponse.SC_FORBIDDEN, Result.error(403, "需要管理员权限"));
        }
        request.setAttribute("currentUser", user);
        return true;
    }

    private static boolean has(HandlerMethod method, Class<? extends java.lang.annotation.Annotation> type) {
        // A class-level annotation on the controller covers all of its methods.
        return method.hasMethodAnnotation(type)
                || AnnotatedElementUtils.hasAnnotation(method.getBeanType(), type);
    }

    /**
     * Returning false tells Spring MVC to stop the chain, so the handler never runs after the body
     * is written.
     */
    private boolean refuse(HttpServletResponse response, int status, Result<?> body) throws Exception {
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(objectMapper.writeValueAsString(body));
        return false;
    }
}
