// Stand-in for the platform's resource spec module: the thing model of a product (message specs and their output parameters).
package com.ai.bss.resource.spec.service;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.resource.spec.dto.CharacteristicSpecDto;
import com.ai.bss.resource.spec.dto.TerminalMessageSpecDto;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;

/**
 * Message specs of products (res_terminal_message_spec) with the characteristic specs of their
 * output parameters (res_message_spec_param joined with rb_cha_spec).
 */
@Service
public class ResourceSpecModelService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private TerminalMessageSpecService terminalMessageSpecService;

    /**
     * The message spec with id specId (res_terminal_message_spec.SPEC_ID) and its output
     * parameters in PARAM_ID order (an empty list when it has none); null when the spec is unknown.
     */
    @Transactional(readOnly = true)
    public TerminalMessageSpecDto findTerminalMessageSpecDto(Long specId) {
        TerminalMessageSpec messageSpec = terminalMessageSpecService.findTerminalMessageSpecById(specId);
        if (messageSpec == null) {
            return null;
        }
        List<?> rows = entityManager.createNativeQuery(
                "select c.CHAR_SPEC_ID, c.CHAR_SPEC_CODE, c.CHAR_SPEC_NAME from res_message_spec_param p "
                        + " join rb_cha_spec c on c.CHAR_SPEC_ID = p.CHAR_SPEC_ID "
                        + " where p.MESSAGE_SPEC_ID = :specId order by p.PARAM_ID")
                .setParameter("specId", messageSpec.getSpecId())
                .getResultList();
        List<CharacteristicSpecDto> params = new ArrayList<CharacteristicSpecDto>(rows.size());
        for (Object row : rows) {
            Object[] r = (Object[]) row;
            CharacteristicSpecDto dto = new CharacteristicSpecDto();
            dto.setCharSpecId(r[0] == null ? null : ((Number) r[0]).longValue());
            dto.setCharSpecCode((String) r[1]);
            dto.setCharSpecName((String) r[2]);
            params.add(dto);
        }
        TerminalMessageSpecDto dto = new TerminalMessageSpecDto();
        dto.setEventOutputParams(params);
        return dto;
    }
}
