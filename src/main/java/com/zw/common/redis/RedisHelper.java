/*
 * Wraps a Jedis pool built from redis.host and redis.port once injection is done and closed when
 * the bean is destroyed. Each read borrows a connection, selects the requested database, reads,
 * and returns the connection when the try block closes it.
 */
package com.zw.common.redis;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Component
public class RedisHelper {

    @Value("${redis.host}")
    private String host;

    @Value("${redis.port}")
    private int port;

    private JedisPool pool;

    @PostConstruct
    public void init() {
        pool = new JedisPool(new JedisPoolConfig(), host, port);
    }

    @PreDestroy
    public void close() {
        pool.close();
    }

    public String get(String key, int db) {
        try (Jedis jedis = pool.getResource()) {
            // A pooled connection keeps whatever database it last selected, so each call selects
            // its own db before reading.
            jedis.select(db);
            return jedis.get(key);
        }
    }

    public Map<String, String> getHashAllValues(String key, int db) {
        try (Jedis jedis = pool.getResource()) {
            jedis.select(db);
            return jedis.hgetAll(key);
        }
    }
}
