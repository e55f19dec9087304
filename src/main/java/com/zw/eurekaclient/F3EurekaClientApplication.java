/*
 * Starts this Spring Boot service as a Eureka client with caching and scheduling enabled, scanning
 * components under com.zw. It can run from main or, through the servlet-initializer override,
 * inside an external servlet container.
 */
package com.zw.eurekaclient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Eureka注册启动工程
 *
 */
@SpringBootApplication
@EnableEurekaClient
@EnableCaching
@EnableScheduling
@ComponentScan(basePackages = {"com.zw.**.**"})
public class F3EurekaClientApplication extends SpringBootServletInitializer {

    // Used when deployed to a servlet container: points the container's builder at this class as
    // its configuration source.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(F3EurekaClientApplication.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(F3EurekaClientApplication.class, args);
    }

}
