// Stand-in for the platform's business module: the card platform's answer about a card (owner and numbers).
package com.ai.bss.business.dto.adapter.card.response;

import java.io.Serializable;

import lombok.Data;

/**
 * The customer a card belongs to, with the card's ICCID, MSISDN and IMSI.
 */
@Data
public class QuerySubscriberStatusRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long customerId;

    private String iccid;

    private String msisdn;

    private String imsi;
}
