// Stand-in for the terminal event module's subscription service: API subscribers read from table api_subscriber.
package com.ai.bss.terminal.event.service;

import com.ai.bss.terminal.event.model.APISubscriber;

import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

/**
 * Looks up who subscribed to an API's pushes.
 */
@Service
public class TerminalSubscribeService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Subscribers of the API whose parameter equals params (for "uploadDevice": the product spec
     * id as text), oldest first. Empty when there are none; never null.
     */
    public ArrayList<APISubscriber> findByParamsAndApiName(String params, String apiName) {
        if (params == null || apiName == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(entityManager.createQuery(
                "select s from APISubscriber s where s.params = :params and s.apiName = :apiName order by s.id",
                APISubscriber.class)
                .setParameter("params", params)
                .setParameter("apiName", apiName)
                .getResultList());
    }
}
