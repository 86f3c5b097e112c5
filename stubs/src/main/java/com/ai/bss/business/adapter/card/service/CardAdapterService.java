// Stand-in for the card platform (a host not available here): which customer a card belongs to, answered from table card_subscriber.
package com.ai.bss.business.adapter.card.service;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.ai.bss.business.dto.adapter.card.request.CustomerIdAndCardIdReqDto;
import com.ai.bss.business.dto.adapter.card.response.QuerySubscriberStatusRespDto;

/**
 * The card platform: cards (CARD_NO) with their customer and numbers.
 */
@Service
public class CardAdapterService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The card's customer with its ICCID, MSISDN and IMSI, when the card exists and its customer is
     * one of req.customerIdList; null otherwise (unknown card, other customer, empty list).
     */
    public QuerySubscriberStatusRespDto querySubscriberStatus(CustomerIdAndCardIdReqDto req) {
        if (req == null || StringUtils.isBlank(req.getCardNo())
                || req.getCustomerIdList() == null || req.getCustomerIdList().isEmpty()) {
            return null;
        }
        List<QuerySubscriberStatusRespDto> cards = jdbcTemplate.query(
                "select CUSTOMER_ID, ICCID, MSISDN, IMSI from card_subscriber where CARD_NO = ?",
                new Object[] {req.getCardNo().trim()},
                (rs, rowNum) -> {
                    QuerySubscriberStatusRespDto dto = new QuerySubscriberStatusRespDto();
                    long customerId = rs.getLong("CUSTOMER_ID");
                    dto.setCustomerId(rs.wasNull() ? null : customerId);
                    dto.setIccid(rs.getString("ICCID"));
                    dto.setMsisdn(rs.getString("MSISDN"));
                    dto.setImsi(rs.getString("IMSI"));
                    return dto;
                });
        if (cards.isEmpty()) {
            return null;
        }
        QuerySubscriberStatusRespDto card = cards.get(0);
        if (card.getCustomerId() == null || !req.getCustomerIdList().contains(card.getCustomerId())) {
            return null;
        }
        return card;
    }
}
