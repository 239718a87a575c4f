/*
 * Builds the Redis access beans from the spring.redis properties: a Jedis pool config, a
 * single-server connection factory that draws from that pool, and two templates that share the
 * factory. The factory takes the pool bean by qualifier, so the pool limits apply to every
 * connection either template opens. Values injected into the fields are read only when each bean
 * method runs.
 */
package com.yh.zq.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Description: 缓存配置
 */
@Configuration
@RefreshScope
public class CacheConfig {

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
    // redis链接池 connTimeout
    @Value("${spring.redis.connTimeout:3000}")
    private Integer cacheRedisConnTimeout;
    // redis链接池 最大链接
    @Value("${spring.redis.jedis.pool.maxActive:500}")
    private Integer cacheRedisMaxActive;
    // redis链接池 最大空闲
    @Value("${spring.redis.jedis.pool.maxIdle:10}")
    private Integer cacheRedisMaxIdle;
    // redis链接池 最小空闲
    @Value("${spring.redis.jedis.pool.minIdle:5}")
    private Integer cacheRedisMinIdle;
    // redis链接池 最大等待
    @Value("${spring.redis.jedis.pool.maxWait:5000}")
    private Long cacheRedisMaxWait;

    /**
     * Pool limits come from properties with defaults: at most 500 connections in total, at most 10
     * kept idle, at least 5 kept idle, and a 5000 ms wait for a free connection when the pool is
     * exhausted.
     */
    @Bean(name = "jedisPoolConfig")
    public JedisPoolConfig jedisPoolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(cacheRedisMaxActive);
        poolConfig.setMaxIdle(cacheRedisMaxIdle);
        poolConfig.setMaxWaitMillis(cacheRedisMaxWait);
        poolConfig.setMinIdle(cacheRedisMinIdle);
        // Connections are checked when borrowed and while idle but not on return, so a dropped
        // connection is found before a caller gets it, at the cost of a check on each borrow.
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(false);
        poolConfig.setTestWhileIdle(true);
        return poolConfig;
    }

    /**
     * redisConnectionFactory Connection Factory
     */
    @Bean(name = "redisConnectionFactory")
    public RedisConnectionFactory redisConnectionFactory(@Qualifier("jedisPoolConfig") JedisPoolConfig poolConfig) {
        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration(); //redis单机版配置
        redisStandaloneConfiguration.setHostName(cacheRedisHost); //设置服务器地址
        redisStandaloneConfiguration.setPort(cacheRedisPort); //设置端口
        // Only null is skipped; any non-null value, including an empty string, is passed on as the
        // password.
        if (null != cacheRedisPassword) {
            redisStandaloneConfiguration.setPassword(cacheRedisPassword); //密码配置
        }
        redisStandaloneConfiguration.setDatabase(cacheRedisDatabase); //设置数据库 默认0
        JedisClientConfiguration.JedisClientConfigurationBuilder jedisClientConfiguration = JedisClientConfiguration.builder();
        // The integer is read as milliseconds, so the default 3000 gives a 3-second connect
        // timeout.
        jedisClientConfiguration.connectTimeout(Duration.ofMillis(cacheRedisConnTimeout)); //设置链接超时
        jedisClientConfiguration.usePooling().poolConfig(poolConfig); //配置连接池
        return new JedisConnectionFactory(redisStandaloneConfiguration, jedisClientConfiguration.build());
    }


    @Primary
    @Bean(name = "redisTemplate")
    public RedisTemplate<?, ?> redisTemplate(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory) {
        Jackson2JsonRedisSerializer jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer(Object.class);

        ObjectMapper objectMapper = new ObjectMapper();
        // Visibility ANY lets Jackson read and write fields directly, with no getters or setters
        // needed, and NON_FINAL default typing stores the class name with each non-final value, so
        // reads give back the stored type and not a plain map.
        objectMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
        objectMapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_FINAL);
        jackson2JsonRedisSerializer.setObjectMapper(objectMapper);
        RedisTemplate redisTemplate = new RedisTemplate();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Keys are written as strings, so callers of this template must pass String keys.
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        redisTemplate.setValueSerializer(jackson2JsonRedisSerializer);
        redisTemplate.setHashValueSerializer(new StringRedisSerializer());
        // This second call replaces the string serializer set just above, so hash values are
        // written as typed JSON like plain values.
        redisTemplate.setHashValueSerializer(jackson2JsonRedisSerializer);
        return redisTemplate;
    }

    // stringTemplate
    @Bean
    public StringRedisTemplate stringRedisTemplate(@Qualifier("redisConnectionFactory") RedisConnectionFactory connectionFactory) {
        // StringRedisTemplate reads and writes plain strings throughout, so for a value written
        // through redisTemplate it returns the raw JSON text.
        StringRedisTemplate stringRedisTemplate = new StringRedisTemplate();
        stringRedisTemplate.setConnectionFactory(connectionFactory);
        return stringRedisTemplate;
    }
}
