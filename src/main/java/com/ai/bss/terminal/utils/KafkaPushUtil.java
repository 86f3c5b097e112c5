/*
 * Sends one keyed text message to a Kafka topic and waits up to five seconds for the broker's
 * acknowledgement. It reuses one producer per trimmed server list, held in a static concurrent map
 * shared by all callers. A blank or "Empty" server setting, or a blank topic, skips the send.
 * Every failure is logged and swallowed, and a producer whose send failed is dropped from the map
 * and closed, so the next call builds a new one.
 */
package com.ai.bss.terminal.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * @description: 向 Kafka 推送设备消息（设备新增/修改/删除通知订阅方）。
 * 推送失败只记录日志，从不抛出异常：调用方处于事务中，异常会回滚设备变更。
 */
public final class KafkaPushUtil {

    private static final Logger log = LoggerFactory.getLogger(KafkaPushUtil.class);

    /** 未配置 kafka.producer.servers 时的默认值 */
    private static final String EMPTY_SERVERS = "Empty";

    /** 等待 broker 确认的最长时间（毫秒） */
    private static final long SEND_TIMEOUT_MS = 5000L;

    /** 每个 bootstrapServers 一个生产者 */
    private static final Map<String, Producer<String, String>> PRODUCERS = new ConcurrentHashMap<>();

    private KafkaPushUtil() {
    }

    /**
     * 发送一条消息并等待确认。
     *
     * @param key              消息键（设备ID）
     * @param bootstrapServers Kafka 地址，为空或 "Empty" 时不发送
     * @param topic            主题
     * @param message          消息内容（JSON）
     */
    public static void sendForKafka(String key, String bootstrapServers, String topic, String message) {
        // The match ignores case and surrounding spaces, so " empty " also turns pushing off.
        if (StringUtils.isBlank(bootstrapServers) || EMPTY_SERVERS.equalsIgnoreCase(bootstrapServers.trim())) {
            log.debug("kafka servers not configured, skip push, topic={}, key={}", topic, key);
            return;
        }
        if (StringUtils.isBlank(topic)) {
            log.error("kafka topic is empty, skip push, key={}", key);
            return;
        }
        // The trimmed text is the map key, so "a:9092" and " a:9092 " share one producer.
        String servers = bootstrapServers.trim();
        Producer<String, String> producer = null;
        try {
            // computeIfAbsent builds at most one producer per key even under concurrent calls. If
            // building it throws, nothing is stored and producer stays null, so the catch below
            // removes nothing.
            producer = PRODUCERS.computeIfAbsent(servers, KafkaPushUtil::createProducer);
            // Waiting on the future makes the push synchronous. The caller is held until the
            // leader confirms or SEND_TIMEOUT_MS passes, and a timeout counts as a failure that
            // discards the producer.
            RecordMetadata metadata = producer.send(new ProducerRecord<>(topic, key, message))
                    .get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            log.debug("kafka push ok, topic={}, key={}, partition={}, offset={}",
                    topic, key, metadata.partition(), metadata.offset());
        } catch (InterruptedException e) {
            // This restores the interrupt flag so the calling thread still sees it. The producer
            // stays in the map in this branch.
            Thread.currentThread().interrupt();
            log.error("kafka push interrupted, topic={}, key={}", topic, key);
        } catch (Exception e) {
            log.error("kafka push failed, servers={}, topic={}, key={}: {}", servers, topic, key, e.toString());
            // 连接异常后丢弃该生产者，下次重新创建
            if (producer != null && PRODUCERS.remove(servers, producer)) {
                // The two-argument remove succeeds only while the map still holds this same
                // producer. When several sends fail at once, only one thread closes it, and a
                // replacement built by another thread is left in place.
                closeQuietly(producer);
            }
        }
    }

    private static Producer<String, String> createProducer(String servers) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, servers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // With acks "1" only the partition leader confirms. With zero retries a failed send is
        // reported at once and not resent, and linger 0 sends without waiting to batch.
        props.put(ProducerConfig.ACKS_CONFIG, "1");
        props.put(ProducerConfig.RETRIES_CONFIG, 0);
        // Both limits match SEND_TIMEOUT_MS, so a blocked metadata fetch or request is bounded by
        // the same five seconds.
        props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, 5000);
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 5000);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 0);
        return new KafkaProducer<>(props);
    }

    private static void closeQuietly(Producer<String, String> producer) {
        try {
            // Pending sends get at most one second. A failure here is only logged, since the
            // producer is already out of the map.
            producer.close(1000L, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.warn("kafka producer close failed: {}", e.toString());
        }
    }
}
