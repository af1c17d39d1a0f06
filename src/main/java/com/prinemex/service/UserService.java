/*
 * Authenticates and registers users, keeping user records in a user repository and writing one
 * login-log row for each login attempt. Login checks the input and looks up the user, then runs
 * the record through the lock-expiry check, the failure-threshold check (which may apply a new
 * lock), the status check and the password match, and finishes with the success bookkeeping. The
 * stored failure count and lock-until time carry state between calls: a wrong password adds to the
 * count, reaching the threshold sets a lock time, and an expired lock or a successful login resets
 * both. Every public entry point returns a map with success and message keys, plus user after a
 * successful login.
 */
package com.prinemex.service;

import com.prinemex.common.dal.repository.LoginLogRepository;
import com.prinemex.common.dal.repository.UserRepository;
import com.prinemex.common.entity.User;

import jakarta.annotation.Resource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 用户业务层
 * 核心职责：处理登录校验、账号锁定/解锁、登录失败计数、用户注册
 * 崩溃防护：
 * 1. 输入参数全空判空（避免空指针）
 * 2. 数据库操作全量异常捕获（避免逃逸导致崩溃）
 * 3. 日志输出分级（成功/失败/异常），便于问题定位
 * 4. 锁定到期后自动解除（避免无限锁定）
 */
@Service
public class UserService {

	@Resource
	private UserRepository userRepository;
	@Resource
	private LoginLogRepository loginLogRepository;

	//连续登录失败次数阈值
	private static final int MAX_LOGIN_FAILURES = 3;
	//账号锁定时长（1分钟）
	private static final int LOCKOUT_DURATION_MINUTES = 1;
	//时间格式化工具
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	//密码加密器（PBKDF2，每个密码随机加盐）
	private static final Pbkdf2PasswordEncoder PASSWORD_ENCODER = Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8();

	/**
	 * 用户登录核心方法
	 * 关键抗崩溃点：
	 * 1. 全程try-catch包裹，无未捕获异常
	 * 2. 输入参数二次校验（防止前端/中间件穿透）
	 * @param username 用户名
	 * @param password 密码（明文）
	 * @param loginIp 登录IP
	 * @param userAgent 客户端标识
	 * @return 包含success/message/user的结果集（无未检查的null返回）
	 */
	public Map<String, Object> login(String username,
									 String password,
									 String loginIp,
									 String userAgent) {
		// One map is passed into the helpers and filled by them, so every return path hands back
		// the same object with success and message set.
		Map<String, Object> result = new HashMap<>();

		try {
			//二次入参校验（即使前端做了校验，也要做，防止中间件穿透）
			if (username == null || username.isBlank()) {
				return failResult(result, "用户名不能为空");
			}
			if (password == null || password.isBlank()) {
				return failResult(result, "密码不能为空");
			}
			username = username.trim(); //去除首尾空格，避免匹配不上
			password = password.trim();

			//查询用户（核心查询，兜底判空）
			User user = userRepository.findByUsername(username);
			LocalDateTime now = LocalDateTime.now();
			// Three states: null means no lock record, false means still locked with the result
			// already filled in, and true means a lock had just expired and was cleared.
			Boolean wasJustUnlocked = null;
			//找不到用户时，failCount默认为0
			int currentFailCount = 0;

			//检查并处理账号锁定状态
			if (user != null) {
				wasJustUnlocked = checkAndHandleLockStatus(user, username, loginIp, userAgent, now, result);
				// Boolean.FALSE.equals is used because the value may be null, and unboxing null
				// would throw.
				if (Boolean.FALSE.equals(wasJustUnlocked)) {
					return result;
				}
				//兼容failCount为null的情况
				currentFailCount = user.getFailCount() != null ? user.getFailCount() : 0;
				// An account locked on this attempt never reaches the password check. For example,
				// a stored count of 3 with no lock time locks the account one minute ahead, even
				// if the password is right. The just-unlocked case is skipped because its count
				// was already reset to 0.
				if (!Boolean.TRUE.equals(wasJustUnlocked) && currentFailCount >= MAX_LOGIN_FAILURES) {
					return handleAccountLock(user, username, loginIp, userAgent, now, result);
				}
			}

			//用户不存在的短路返回
			if (user == null) {
				//用户不存在，插入日志（user_id传null）
				loginLogRepository.insert(
						null,  //用户ID设为null
						username,
						loginIp,
						"fail",
						"用户名或密码错误",
						userAgent
				);
				// No failure count is incremented here because there is no record to update, and
				// the log row carries a null user id.
				return failResult(result, "用户名或密码错误");
			}

			//校验账号状态（禁用/锁定）
			if (!user.isActive()) {
				final String statusMsg;
				// getStatus returns a boxed value, so a null status throws during the switch and
				// ends in the catch with the generic internal-error message.
				switch (user.getStatus()) {
					case 0: statusMsg = "账户已被禁用"; break;
					case 2: statusMsg = "账户已被锁定"; break;
					default: statusMsg = "账户状态异常"; break;
				}
				//插入日志（此处user不为null，user.getId()安全）
				loginLogRepository.insert(
						user.getId(),
						username,
						loginIp,
						"fail",
						statusMsg,
						userAgent
				);
				return failResult(result, statusMsg + "，请联系管理员");
			}

			//密码校验（与库中加盐密文比对）
			if (!passwordMatches(password, user.getPassword())) {
				//插入日志（此处user不为null，user.getId()安全）
				loginLogRepository.insert(
						user.getId(),
						username,
						loginIp,
						"fail",
						"密码错误",
						userAgent
				);
				//更新失败次数
				userRepository.incrementFailCount(user.getId());
				//构造提示信息
				currentFailCount++;
				// The lock is applied on the next attempt, not this one. A stored count of 1
				// becomes 2, so one attempt remains. A count that reaches 3 leaves 0 and gets the
				// plain message, and the next login hits the threshold check.
				int remainingAttempts = MAX_LOGIN_FAILURES - currentFailCount;
				String msg;
				// The upper bound always holds here, since currentFailCount is at least 1 after
				// the increment.
				if (remainingAttempts > 0 && remainingAttempts <= MAX_LOGIN_FAILURES) {
					msg = "用户名或密码错误，还剩" + remainingAttempts + "次尝试机会";
				} else {
					msg = "用户名或密码错误";
				}
				return failResult(result, msg);
			}

			//登录成功：清除锁定记录+重置失败次数+更新最后登录信息+插入成功日志
			handleLoginSuccess(user, username, loginIp, now, userAgent);

			//返回成功结果（不返回密码）
			result.put("success", true);
			result.put("message", "登录成功");
			// handleLoginSuccess has already nulled the password on this object, so the returned
			// user carries no hash.
			result.put("user", user);
			//登录成功的控制台日志（便于排查）
			System.out.println("✓ 用户 [" + username + "] 登录成功，IP：" + loginIp);
			return result;

		} catch (Exception e) {
			//关键防护：捕获所有异常（含空指针/数据库异常），打印日志+返回失败结果（禁止抛出）
			System.err.println("✗ 登录过程发生异常：" + e.getMessage());
			// Repository failures land here as well. failResult overwrites success and message, so
			// any partial state in the map is replaced.
			e.printStackTrace(); //生产环境建议替换为日志框架（如Log4j/Slf4j）
			//返回通用错误，避免暴露内部异常信息（安全最佳实践）
			return failResult(result, "系统内部错误");
		}
	}

	//--------------------------辅助方法--------------------------
	/**
	 * 检查锁定状态+自动过期处理
	 * @return false：仍在锁定期内；true：锁定刚过期并已解除；null：无锁定记录
	 */
	private Boolean checkAndHandleLockStatus(User user,
											 String username,
											 String loginIp,
											 String userAgent,
											 LocalDateTime now,
											 Map<String, Object> result) {
		//兼容lockUntil为null的情况
		LocalDateTime lockUntilTime = user.getLockUntil();
		// Returning null lets login go on to the failure-count threshold check.
		if (lockUntilTime == null) {
			//无锁定记录，正常继续后续校验
			return null;
		}

		//仍在锁定期内
		if (now.isBefore(lockUntilTime)) {
			//计算剩余锁定时间
			long remainingSeconds = Duration.between(now, lockUntilTime).getSeconds();
			// The minutes are rounded up: 61 seconds gives (61+59)/60 = 2. getSeconds drops
			// fractional seconds before the rounding.
			long remainingMinutes = (remainingSeconds + 59) / 60; //向上取整
			String unlockTimeStr = lockUntilTime.format(TIME_FORMATTER);

			//剩余时间边界处理（60秒内显示“即将解锁”）
			String message;
			// A lock set by handleAccountLock leaves at most 60 seconds, so it always shows the
			// "about to unlock" text. The minute count appears only for lock times set further
			// out.
			if (remainingSeconds > 60) {
				message = "账户已锁定，剩余 " + remainingMinutes + " 分钟后解锁（" + unlockTimeStr + "）";
			} else {
				message = "账户已锁定，即将解锁（" + unlockTimeStr + "）";
			}

			//锁定期内登录，user.getId()安全（user非null）
			loginLogRepository.insert(
					user.getId(),
					username,
					loginIp,
					"fail",
					"锁定期内尝试登录",
					userAgent
			);

			result.put("success", false);
			result.put("message", message);
			// The map already holds the failure message, so login returns it unchanged.
			return false;
		} else {
			//锁定已过期，自动解除锁定
			userRepository.clearLockUntil(user.getId());
			//兜底：确保lockUntil为null
			user.setLockUntil(null);
			//恢复账户状态为正常，避免解锁后仍为锁定状态
			user.setStatus(1);
			//重置失败次数
			userRepository.resetFailCount(user.getId());
			//兜底：确保failCount为0
			user.setFailCount(0);
			System.out.println("✓ 用户 [" + username + "] 锁定时间已过，自动解除锁定");
			// The database and in-memory failure counts are both 0 now. Returning true tells login
			// to skip the threshold check for this attempt.
			return true;
		}
	}

	/**
	 * 处理账号锁定逻辑
	 */
	private Map<String, Object> handleAccountLock(User user,
												  String username,
												  String loginIp,
												  String userAgent,
												  LocalDateTime now,
												  Map<String, Object> result) {
		//计算新的锁定到期时间（1分钟后）
		LocalDateTime newLockUntil = now.plusMinutes(LOCKOUT_DURATION_MINUTES);
		// The unlock time is formatted once and reused in the console line and the user message.
		String unlockTimeStr = newLockUntil.format(TIME_FORMATTER);

		if (user != null) {
			//更新数据库：锁定到期时间
			userRepository.updateLockUntil(
					user.getId(),
					newLockUntil
			);
			System.out.println("✗ 用户 [" + username + "] 因多次失败已被锁定至 " + unlockTimeStr);
			//同步内存对象（避免后续逻辑使用旧数据）
			user.setLockUntil(newLockUntil);
			//同步更新内存中的账户状态（避免后续逻辑判断错误）
			user.setStatus(2); //账户锁定状态
		}

		//插入锁定日志（user为null时传null，避免空指针）
		loginLogRepository.insert(
				user != null ? user.getId() : null,
				username,
				loginIp,
				"fail",
				"因多次失败尝试被锁定",
				userAgent
		);

		result.put("success", false);
		// With the current constants the text reads as locked for 1 minute until the formatted
		// unlock time.
		result.put("message", "登录失败次数过多，账户已锁定 " + LOCKOUT_DURATION_MINUTES + " 分钟（至 " + unlockTimeStr + "）");
		return result;
	}

	/**
	 * 处理登录成功逻辑
	 */
	private void handleLoginSuccess(User user,
									String username,
									String loginIp,
									LocalDateTime now,
									String userAgent) {
		//存在锁定记录时清除
		if (user.getLockUntil() != null) {
			// The stored lock time is cleared before the in-memory field, so the object reflects
			// what was written.
			userRepository.clearLockUntil(user.getId());
			user.setLockUntil(null);
			System.out.println("✓ 用户 [" + username + "] 登录成功，已清除之前的锁定记录");
		}

		//重置失败次数
		userRepository.resetFailCount(user.getId());
		//更新最后登录信息
		userRepository.updateLastLoginInfo(
				user.getId(),
				loginIp,
				now
		);
		//同步内存对象
		user.setLastLoginIp(loginIp);
		// The in-memory record is updated so the user returned to the caller shows this login's IP
		// and time.
		user.setLastLoginTime(now);

		//登录成功后隐藏密码
		user.setPassword(null);

		//插入成功日志（此处user不为null，getId()安全）
		loginLogRepository.insert(
				user.getId(),
				username,
				loginIp,
				"success",
				null,
				userAgent
		);
	}

	/**
	 * 失败结果封装（统一格式）
	 */
	private static Map<String, Object> failResult(Map<String, Object> result, String message) {
		// Existing success and message entries are overwritten, which makes it safe to call after
		// partial filling.
		result.put("success", false);
		result.put("message", message);
		return result;
	}

	/**
	 * 用户注册方法
	 * 关键防护：
	 * 1. 用户名查重兜底（空指针/数据库异常捕获）
	 * 2. 密码加密无崩溃（try-catch包裹）
	 * 3. 插入失败返回明确提示，不抛出
	 * @param user 注册用户信息
	 * @return 注册结果
	 */
	public Map<String, Object> register(User user) {
		Map<String, Object> result = new HashMap<>();

		try {
			//校验用户名/密码格式（二次校验）
			if (user.getUsername() == null || user.getUsername().isBlank()) {
				// A null user argument throws here and is caught below, returning the "system
				// busy" message.
				return failResult(result, "用户名不能为空");
			}
			if (user.getPassword() == null || user.getPassword().isBlank()) {
				return failResult(result, "密码不能为空");
			}

			//校验用户名是否已存在
			User existingUser = userRepository.findByUsername(user.getUsername().trim());
			if (existingUser != null) {
				return failResult(result, "用户名已被注册");
			}

			//密码加盐加密（与登录一致，先去除首尾空格）
			user.setPassword(encryptPassword(user.getPassword().trim()));
			//设置默认值
			user.setUsername(user.getUsername().trim()); //去除首尾空格
			// Defaults fill only null fields, so values set by the caller are kept.
			if (user.getStatus() == null) {
				user.setStatus(1); //默认启用
			}
			if (user.getUserType() == null) {
				user.setUserType(0); //默认普通用户
			}
			if (user.getIsDeleted() == null) {
				user.setIsDeleted(0); //默认未删除
			}

			//插入数据库
			int rows = userRepository.insert(user);
			// An insert that affects zero rows is reported as a retryable failure, not as an
			// exception.
			if (rows > 0) {
				result.put("success", true);
				result.put("message", "注册成功");
				System.out.println("✓ 新用户注册成功：" + user.getUsername());
			} else {
				result.put("success", false);
				result.put("message", "注册失败，请稍后重试");
			}

		} catch (Exception e) {
			//捕获注册过程所有异常，避免崩溃
			System.err.println("✗ 注册过程发生异常：" + e.getMessage());
			result.put("success", false);
			result.put("message", "系统繁忙，请稍后重试");
		}

		// The result is returned after the try/catch, so every path except an early validation
		// return leaves through this line.
		return result;
	}

	/**
	 * 密码加密（PBKDF2，随机盐）
	 * @param plainText 明文
	 * @return 加盐密文
	 */
	public static String encryptPassword(String plainText) {
		// The encoder adds a random salt, so encoding the same password twice gives different
		// strings. Checks must go through passwordMatches, not string equality.
		return PASSWORD_ENCODER.encode(plainText);
	}

	/**
	 * 密码比对：早先存下的 32 位 MD5 摘要仍按 MD5 比对，其余按 PBKDF2 校验
	 */
	public static boolean passwordMatches(String plainText, String storedPassword) {
		// A 32-character stored value matches the length of the hex MD5 digest produced by
		// encryptMD5, so it is compared against that digest.
		if (storedPassword != null && storedPassword.length() == 32) {
			return encryptMD5(plainText).equals(storedPassword);
		}
		// A null stored password never matches.
		return storedPassword != null && PASSWORD_ENCODER.matches(plainText, storedPassword);
	}

	/**
	 * MD5加密工具方法
	 * @param plainText 明文
	 * @return MD5加密字符串
	 */
	public static String encryptMD5(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] hashBytes = md.digest(plainText.getBytes(StandardCharsets.UTF_8));
			// Each digest byte becomes two lowercase hex characters, so the 16-byte MD5 digest
			// gives the 32 characters that passwordMatches tests for.
			StringBuilder sb = new StringBuilder(hashBytes.length * 2);
			for (byte b : hashBytes) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is wrapped in an unchecked one, so callers do not need to
			// declare it.
			throw new RuntimeException("密码加密失败", e);
		}
	}
}
