// Stand-in for the platform's characteristic spec module: characteristic spec look-ups over rb_cha_spec.
package com.ai.bss.characteristic.spec.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.characteristic.spec.model.CharacteristicSpec;

/**
 * Characteristic specs by id.
 */
@Service
public class CharacteristicSpecService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The spec, or null when the id is null or unknown.
     */
    @Transactional(readOnly = true)
    public CharacteristicSpec findCharacteristicSpecByCharSpecId(Long charSpecId) {
        if (charSpecId == null) {
            return null;
        }
        return entityManager.find(CharacteristicSpec.class, charSpecId);
    }

    /**
     * The spec, or null when the id is null or unknown.
     */
    @Transactional(readOnly = true)
    public CharacteristicSpec acquireCharacteristicSpec(Long charSpecId) {
        return findCharacteristicSpecByCharSpecId(charSpecId);
    }
}
