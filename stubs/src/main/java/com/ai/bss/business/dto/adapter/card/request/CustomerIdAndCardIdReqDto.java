// Stand-in for the platform's business module: request to the card platform (which customer owns a card).
package com.ai.bss.business.dto.adapter.card.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A card number and the customers it may belong to.
 */
@Data
public class CustomerIdAndCardIdReqDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> customerIdList;

    private String cardNo;
}
