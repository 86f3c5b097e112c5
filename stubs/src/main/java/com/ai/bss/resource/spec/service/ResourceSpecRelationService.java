// Stand-in for the platform's resource spec module: product compositions (res_resource_spec_rela).
package com.ai.bss.resource.spec.service;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.resource.spec.model.ResourceSpecRelation;

/**
 * Which products a product is composed of.
 */
@Service
public class ResourceSpecRelationService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Relations of product specId to child product resSpecId; resSpecId null = to any child.
     * Empty (never null) when specId is null or nothing matches.
     */
    @Transactional(readOnly = true)
    public List<ResourceSpecRelation> findBySpecIdAndResSpecId(Long specId, Long resSpecId) {
        if (specId == null) {
            return new ArrayList<ResourceSpecRelation>();
        }
        String jpql = "select r from ResourceSpecRelation r where r.specId = :specId"
                + (resSpecId == null ? "" : " and r.resSpecId = :resSpecId") + " order by r.relId";
        TypedQuery<ResourceSpecRelation> query = entityManager.createQuery(jpql, ResourceSpecRelation.class);
        query.setParameter("specId", specId);
        if (resSpecId != null) {
            query.setParameter("resSpecId", resSpecId);
        }
        return query.getResultList();
    }
}
