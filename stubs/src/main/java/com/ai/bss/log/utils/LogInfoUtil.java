// Stand-in for the platform's operation-log module: writes operation-log rows into sys_operation_log with JdbcTemplate.
package com.ai.bss.log.utils;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.log.constant.LogInfoState;
import com.alibaba.fastjson.JSON;

/**
 * Operation log. Each call inserts one row into sys_operation_log: state, operation name, the
 * signed-in user's id (null when none) and the data as JSON. Failures are logged, never thrown.
 */
@Component
public class LogInfoUtil {

    private static final Logger log = LoggerFactory.getLogger(LogInfoUtil.class);

    private static final String INSERT_SQL = "insert into sys_operation_log "
            + "(LOG_STATE, OPERATION, OP_ID, LOG_DATA, CREATE_DATE) values (?, ?, ?, ?, ?)";

    private static final int MAX_OPERATION_LENGTH = 255;

    /** LOG_DATA is TEXT (65535 bytes); 16000 characters fit even at 4 bytes each. */
    private static final int MAX_DATA_LENGTH = 16000;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Inserts an operation-log row. {@code data} may be null; it is stored as fastjson text.
     */
    public void insertLog(LogInfoState state, String operation, Object data) {
        try {
            String opId = currentUserId();
            String logData = toJson(data);
            String op = operation != null && operation.length() > MAX_OPERATION_LENGTH
                    ? operation.substring(0, MAX_OPERATION_LENGTH) : operation;
            jdbcTemplate.update(INSERT_SQL, state == null ? null : state.name(), op, opId, logData,
                    new Timestamp(System.currentTimeMillis()));
        } catch (Exception e) {
            log.error("insertLog {} {} failed: {}", state, operation, e.getMessage());
        }
    }

    private static String currentUserId() {
        try {
            IotSecSessionUser user = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
            return user == null ? null : user.getUserId();
        } catch (Exception e) {
            log.debug("insertLog: no session user: {}", e.getMessage());
            return null;
        }
    }

    private static String toJson(Object data) {
        if (data == null) {
            return null;
        }
        try {
            String json = JSON.toJSONString(data);
            return json.length() > MAX_DATA_LENGTH ? json.substring(0, MAX_DATA_LENGTH) : json;
        } catch (Exception e) {
            log.warn("insertLog: data not serialisable as JSON ({}), stored as text", e.getMessage());
            String text = String.valueOf(data);
            return text.length() > MAX_DATA_LENGTH ? text.substring(0, MAX_DATA_LENGTH) : text;
        }
    }
}
