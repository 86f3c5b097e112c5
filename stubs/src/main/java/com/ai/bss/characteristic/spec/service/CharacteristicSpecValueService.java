// Stand-in for the platform's characteristic spec module: characteristic value look-ups over rb_cha_spec_val.
package com.ai.bss.characteristic.spec.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;

/**
 * Coded values (with display texts) by id.
 */
@Service
public class CharacteristicSpecValueService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The value, or null when the id is null or unknown.
     */
    @Transactional(readOnly = true)
    public CharacteristicSpecValue acquireCharacteristicSpecValue(Long chaSpecValId) {
        if (chaSpecValId == null) {
            return null;
        }
        return entityManager.find(CharacteristicSpecValue.class, chaSpecValId);
    }
}
