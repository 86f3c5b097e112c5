// Stand-in for the platform's terminal message spec module: message spec look-ups over res_terminal_message_spec.
package com.ai.bss.terminal.message.spec.service;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;

/**
 * Message specs by id, or by topic and product.
 */
@Service
public class TerminalMessageSpecService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The spec of topic messageTopic for product resourceSpecId (the lowest id when several
     * match); null when either is null or nothing matches.
     */
    @Transactional(readOnly = true)
    public TerminalMessageSpec findByMessageTopicAndResoureSpecId(String messageTopic, Long resourceSpecId) {
        if (messageTopic == null || resourceSpecId == null) {
            return null;
        }
        List<TerminalMessageSpec> list = entityManager.createQuery(
                "select m from TerminalMessageSpec m where m.messageTopic = :topic and m.resourceSpecId = :specId order by m.specId",
                TerminalMessageSpec.class)
                .setParameter("topic", messageTopic)
                .setParameter("specId", resourceSpecId)
                .setMaxResults(1)
                .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The spec, or null when the id is null or unknown.
     */
    @Transactional(readOnly = true)
    public TerminalMessageSpec findTerminalMessageSpecById(Long specId) {
        if (specId == null) {
            return null;
        }
        return entityManager.find(TerminalMessageSpec.class, specId);
    }
}
