// Stand-in for the platform's characteristic spec module: links between characteristic specs over rb_cha_spec_rela.
package com.ai.bss.characteristic.spec.service;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.characteristic.spec.model.CharacteristicSpecRelation;

/**
 * Links whose CHAR_SPEC_ID is a characteristic whose value follows another (REL_CHAR_SPEC_ID).
 */
@Service
public class CharacteristicSpecRelationService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Links of characteristic chaSpecId (rows with CHAR_SPEC_ID = chaSpecId); empty, never null.
     */
    @Transactional(readOnly = true)
    public List<CharacteristicSpecRelation> findCharacteristicSpecRelations(Long chaSpecId) {
        if (chaSpecId == null) {
            return new ArrayList<CharacteristicSpecRelation>();
        }
        return entityManager.createQuery("select r from CharacteristicSpecRelation r where r.charSpecId = :id order by r.relId",
                CharacteristicSpecRelation.class)
                .setParameter("id", chaSpecId)
                .getResultList();
    }

    /**
     * The link from charSpecId to relCharSpecId, or null.
     */
    @Transactional(readOnly = true)
    public CharacteristicSpecRelation findByCharSpecIdAndRelCharSpecId(Long charSpecId, Long relCharSpecId) {
        if (charSpecId == null || relCharSpecId == null) {
            return null;
        }
        List<CharacteristicSpecRelation> list = entityManager.createQuery(
                "select r from CharacteristicSpecRelation r where r.charSpecId = :id and r.relCharSpecId = :relId order by r.relId",
                CharacteristicSpecRelation.class)
                .setParameter("id", charSpecId)
                .setParameter("relId", relCharSpecId)
                .setMaxResults(1)
                .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }
}
