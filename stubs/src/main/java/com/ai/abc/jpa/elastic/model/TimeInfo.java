// Stand-in for the platform framework's search time range: a field name with start and end given as epoch-millis text.
package com.ai.abc.jpa.elastic.model;

import lombok.Data;

/**
 * Time range of a document search: {@code fieldName} is the time field, {@code startTime} and
 * {@code endTime} are epoch milliseconds written as text.
 */
@Data
public class TimeInfo {

    private String fieldName;

    private String startTime;

    private String endTime;
}
