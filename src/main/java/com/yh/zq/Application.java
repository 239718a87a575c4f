package com.yh.zq;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;

/**
 * Starts the back end; CacheConfig builds the Redis beans, so Boot's own Redis auto-configuration
 * stays out.
 */
@SpringBootApplication(exclude = RedisAutoConfiguration.class)
public class Application {

    /**
     * Command-line arguments reach Boot as property sources, so settings can be overridden at
     * start.
     */
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
