/*
 * Boots the Spring application with Jasypt decryption of encrypted configuration properties and
 * scheduled tasks enabled, then prints a console banner once SpringApplication.run has returned.
 */
package com.prinemex;

import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableEncryptableProperties  // 启用Jasypt配置解密
@EnableScheduling  // 启用定时任务
public class DriveServiceApplication {
    public static void main(String[] args) {
        SpringApplication.run(DriveServiceApplication.class, args);
        System.out.println("========================================");
        System.out.println("  网盘管理服务启动成功！");
        System.out.println("========================================");
    }
}
