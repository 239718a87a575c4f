/*
 * Builds a single-server Redisson client from the same spring.redis properties and wraps it in the
 * RedisLock bean that runs actions under a distributed lock. The configuration is registered only
 * when a CacheConfig bean exists, and the client's shutdown method runs when the context closes.
 */
package com.yh.zq.config.Redission;

import com.yh.zq.config.CacheConfig;
import com.yh.zq.config.Redission.bean.RedisLock;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * 使用redis分布式锁 使提前确保 RedisTemplate
 */
@Configuration
@RefreshScope
@ConditionalOnBean(CacheConfig.class)
public class DistributeLockConfig {

    // redis链接池 ip
    @Value("${spring.redis.host}")
    private String cacheRedisHost;
    // redis链接池 port
    @Value("${spring.redis.port}")
    private Integer cacheRedisPort;
    // redis链接池 password
    @Value("${spring.redis.password}")
    private String cacheRedisPassword;
    // redis链接池 database
    @Value("${spring.redis.database:0}")
    private Integer cacheRedisDatabase;


    /**
     * 使用 Redisson 的方式实现分布式锁  单机
     */
    @Primary
    @Bean(destroyMethod = "shutdown", name = "redissonClient")
    public RedissonClient redissonClient() {
        Config config = new Config();

        // Values kept in Redisson structures are encoded as JSON by Jackson.
        config.setCodec(new JsonJacksonCodec());
        config.useSingleServer().setAddress("redis://" + cacheRedisHost + ":" + cacheRedisPort);
        // Both null and empty passwords are skipped here, so an empty setting connects without
        // authentication.
        if (cacheRedisPassword != null && !cacheRedisPassword.equals("")) {
            config.useSingleServer().setPassword(cacheRedisPassword);
        }

        config.useSingleServer().setDatabase(cacheRedisDatabase);

        config.useSingleServer().setClientName("redissonClient");

        /**
         * 最小空闲连接数，Redisson 初始化时会建立这些连接。
         */
        config.useSingleServer().setConnectionMinimumIdleSize(1);
        // The client is built and its connections opened here, so an unreachable server fails bean
        // creation.
        return Redisson.create(config);
    }

    /**
     * The qualifier binds the lock helper to the client built above.
     */
    @Bean
    public RedisLock redisLock(@Qualifier("redissonClient") RedissonClient redissonClient) {
        return new RedisLock(redissonClient);
    }
}
