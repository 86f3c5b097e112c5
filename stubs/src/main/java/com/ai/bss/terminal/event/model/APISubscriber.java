// Stand-in for the terminal event module's API subscriber: who subscribed to which API (e.g. uploadDevice) for which product, table api_subscriber.
package com.ai.bss.terminal.event.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A subscription to an API's pushes. params is the subscription's parameter, for "uploadDevice"
 * the product spec id as text.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "api_subscriber")
public class APISubscriber {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String apiName;

    private String params;

    private String callbackUrl;

    private String topic;
}
