/*
 * Checks that the RedisTemplate<String, Object> bean stores objects as JSON that read back as
 * their own class, both as a plain value and as a hash field value, and that the
 * StringRedisTemplate bean reads back the strings it wrote. Each test gets a fresh random key, and
 * removeKey deletes it through stringRedisTemplate after every test. Reading the raw JSON through
 * stringRedisTemplate only works if both templates reach the same key in the same database.
 */
package com.yh.zq.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class CacheConfigTest {

    /** A class of the test's own: no getters, and a list field. */
    static class Item {
        /**
         * Private fields with no getters, so the JSON written must come from the fields themselves
         * for the name check below to pass.
         */
        private String name;
        /**
         * Filled with a mutable ArrayList; the later comparison with List.of still passes because
         * List equality compares elements in order.
         */
        private List<String> tags;

        Item() {
        }

        Item(String name, List<String> tags) {
            this.name = name;
            this.tags = tags;
        }
    }

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * JUnit makes a new test instance per method by default, so every test method works on its own
     * random key.
     */
    private final String key = "test:cache:" + UUID.randomUUID();

    @AfterEach
    void removeKey() {
        stringRedisTemplate.delete(key);
    }

    @Test
    void jsonValueAndHashValueReadBackAsTheirOwnClass() {
        redisTemplate.opsForValue().set(key, new Item("a", new ArrayList<>(List.of("x", "y"))));

        // assertInstanceOf fails if the read gives back another type, such as a map, and otherwise
        // returns the value already cast.
        Item value = assertInstanceOf(Item.class, redisTemplate.opsForValue().get(key));
        assertEquals("a", value.name);
        assertEquals(List.of("x", "y"), value.tags);
        // the key is the plain string, in the database stringRedisTemplate reads
        assertTrue(stringRedisTemplate.opsForValue().get(key).contains("\"name\":\"a\""));

        // A hash write to a key that still holds a string value is refused by Redis as the wrong
        // type, so the key is cleared first.
        stringRedisTemplate.delete(key);
        redisTemplate.opsForHash().put(key, "item", new Item("b", new ArrayList<>(List.of("z"))));
        Item hashValue = assertInstanceOf(Item.class, redisTemplate.opsForHash().get(key, "item"));
        assertEquals("b", hashValue.name);
        assertEquals(List.of("z"), hashValue.tags);
    }

    @Test
    void stringTemplateReadsBackWhatItWrote() {
        stringRedisTemplate.opsForValue().set(key, "value");

        assertEquals("value", stringRedisTemplate.opsForValue().get(key));
    }
}
