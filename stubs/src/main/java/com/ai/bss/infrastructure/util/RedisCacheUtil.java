// Stand-in for the platform's Redis cache helper: device-id sequence (INCR) and key/value cache over Spring Data Redis.
package com.ai.bss.infrastructure.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis access of the terminal module.
 * <p>
 * Storage: integral numbers (Long, Integer, Short, Byte, BigInteger) are stored as their decimal
 * text, so Redis INCR works on them; every other value is stored JDK-serialised (it must be
 * Serializable, e.g. a fastjson JSONObject). Reading gives back the stored object, and a Long for
 * decimal text (also for counters made by INCR).
 * <p>
 * The device-id sequence lives under {@link #RESOURCE_ID_SEQ_KEY}; its start value can be set with
 * {@code setValueByKey(RESOURCE_ID_SEQ_KEY, someLong)}; the next {@link #getResourceIdSeq()} then
 * returns someLong + 1.
 */
@Component("redisCacheUtil")
public class RedisCacheUtil {

    /** Redis key of the device-id sequence. */
    public static final String RESOURCE_ID_SEQ_KEY = "RESOURCE_ID_SEQ";

    private static final Logger log = LoggerFactory.getLogger(RedisCacheUtil.class);

    private static final Pattern INTEGER_TEXT = Pattern.compile("-?\\d{1,18}");

    /** First two bytes of every JDK serialisation stream. */
    private static final byte JDK_MAGIC_0 = (byte) 0xAC;

    private static final byte JDK_MAGIC_1 = (byte) 0xED;

    private final StringRedisTemplate stringTemplate;

    private final RedisTemplate<String, Object> objectTemplate;

    private final JdkSerializationRedisSerializer jdkSerializer;

    @Autowired
    public RedisCacheUtil(RedisConnectionFactory connectionFactory) {
        this.jdkSerializer = new JdkSerializationRedisSerializer(getClass().getClassLoader());

        this.stringTemplate = new StringRedisTemplate(connectionFactory);

        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(jdkSerializer);
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setHashValueSerializer(jdkSerializer);
        template.afterPropertiesSet();
        this.objectTemplate = template;
    }

    /** Next value of the device-id sequence (atomic INCR on {@link #RESOURCE_ID_SEQ_KEY}), as text. */
    public String getResourceIdSeq() {
        Long next = stringTemplate.opsForValue().increment(RESOURCE_ID_SEQ_KEY);
        if (next == null) {
            throw new IllegalStateException("INCR " + RESOURCE_ID_SEQ_KEY + " gave no value");
        }
        return String.valueOf(next);
    }

    /**
     * Stores {@code value} under {@code key} without expiry; integral numbers as decimal text, other
     * values JDK-serialised. A null value deletes the key.
     */
    public void setValueByKey(String key, Object value) {
        if (value == null) {
            stringTemplate.delete(key);
            return;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger) {
            stringTemplate.opsForValue().set(key, value.toString());
        } else {
            objectTemplate.opsForValue().set(key, value);
        }
    }

    /** The value stored under {@code key}, or null; see the class comment for the types. */
    public Object getValueByKey(String key) {
        return get(key);
    }

    /** The value stored under {@code key}, or null; see the class comment for the types. */
    public Object get(String key) {
        final byte[] rawKey = key.getBytes(StandardCharsets.UTF_8);
        byte[] raw = stringTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(rawKey));
        return decode(key, raw);
    }

    private Object decode(String key, byte[] raw) {
        if (raw == null) {
            return null;
        }
        if (raw.length >= 2 && raw[0] == JDK_MAGIC_0 && raw[1] == JDK_MAGIC_1) {
            return jdkSerializer.deserialize(raw);
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        if (INTEGER_TEXT.matcher(text).matches()) {
            return Long.valueOf(text);
        }
        log.debug("Redis key {} holds plain text", key);
        return text;
    }
}
