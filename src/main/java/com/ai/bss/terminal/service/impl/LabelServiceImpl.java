/*
 * Manages label records for terminals: it validates, creates, updates, deletes and looks up labels
 * through LabelRepository, and builds criteria Specifications for filtered, optionally paged
 * listing. Creation reads the current session user to stamp the owner and org, and to cap how many
 * labels one user may own. Deleting by a comma-separated id list first clears each label's
 * terminal-label relations through TerminalLabelRelaService, then removes the labels in one batch.
 * The terminal ids that carry a label come from a native SQL join run on the injected
 * EntityManager.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.infrastructure.util.SpringUtil;
import com.ai.bss.terminal.constant.LabelConsts;
import com.ai.bss.terminal.dto.LabelDto;
import com.ai.bss.terminal.model.Label;
import com.ai.bss.terminal.model.TerminalLabelRelation;
import com.ai.bss.terminal.repository.LabelRepository;
import com.ai.bss.terminal.service.LabelService;
import com.ai.bss.terminal.service.TerminalLabelRelaService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class LabelServiceImpl implements LabelService{
    private static final Logger log = LoggerFactory.getLogger(LabelServiceImpl.class);
    @Autowired
    LabelRepository labelRepository;
    /**
     * Used only by queryTerminalIdInLabel, to run native SQL.
     */
    @Autowired
    EntityManager entityManager;
    @Autowired
    TerminalLabelRelaService terminalLabelRelaService;

    /**
     * The checks run in a fixed order: a non-null DTO, a non-empty name, a name that passes
     * SpringUtil.validateIllegalChar, remarks of at most 300 characters, then no label returned by
     * findByLabelNameLike for the name. Each failure throws BaseException with code 10013 before
     * any session or save work starts.
     */
    @Override
    public Label createLabel(LabelDto labelDto) {
        if (labelDto == null) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_IS_NULL);
        }
        if (StringUtils.isEmpty(labelDto.getLabelName())) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_NAME_IS_NULL);
        }
        if (SpringUtil.validateIllegalChar(labelDto.getLabelName())) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_NAME_IS_INVAL);
        }
        // Null or empty remarks skip the length check; 300 characters pass and 301 are rejected.
        if (!StringUtils.isEmpty(labelDto.getRemarks())
                && labelDto.getRemarks().length() > 300) {
            throw new BaseException("10013", "标签描述超过300字符");
        }
        List<Label> list = labelRepository.findByLabelNameLike(labelDto.getLabelName());
        if (!CommonUtils.isEmptyList(list)) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_NAME_IS_EXIST);
        }
        // 获取用户信息
        IotSecSessionUser iotSecSessionUser = null;
        // Any exception while reading the session is logged and rethrown as a BaseException
        // without an error code, so nothing is saved.
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }
        Label label = new Label();
        // A null session user leaves orgId and createOpId unset and skips the per-user limit, so
        // the label is still saved.
        if (iotSecSessionUser != null) {
            final String userId = iotSecSessionUser.getUserId();
            String orgId = iotSecSessionUser.getOrgId();
            label.setOrgId(orgId);
            label.setCreateOpId(userId);
            // 校验该用户下标签是否达到最大值
            long userCount = labelRepository.count((Specification & Serializable) (root, query, criteriaBuilder) -> {
                Path<Object> user = root.get("createOpId");
                return criteriaBuilder.equal(user, userId);
            });
            if (userCount >= 1000) {
                throw new BaseException("10013", "该用户下创建标签已满");
            }
        }

        label.setLabelName(labelDto.getLabelName());
        label.setRemarks(labelDto.getRemarks());
        label.setStyleColor(labelDto.getStyleColor());
        return labelRepository.save(label);
    }

    /**
     * This is a partial update in a transaction that rolls back on any exception. Only a non-empty
     * name, remarks or styleColor overwrites the stored value, so none of these can be cleared to
     * empty through this method.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public Label updateLabel(LabelDto labelDto) {
        if (labelDto == null) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_IS_NULL);
        }
        if (labelDto.getLabelId() == null) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_ID_IS_NULL);
        }
        if (!StringUtils.isEmpty(labelDto.getRemarks())
                && labelDto.getRemarks().length() > 300) {
            throw new BaseException("10013", "标签描述超过300字符");
        }
        // An unknown id falls to the else branch, which throws code 10011 rather than 10013.
        Label label = labelRepository.findById(labelDto.getLabelId()).orElse(null);
        if (label != null) {
            if (!StringUtils.isEmpty(labelDto.getRemarks())) {
                label.setRemarks(labelDto.getRemarks());
            }
            if (!StringUtils.isEmpty(labelDto.getLabelName())) {
                label.setLabelName(labelDto.getLabelName());
            }
            if (!StringUtils.isEmpty(labelDto.getStyleColor())) {
                label.setStyleColor(labelDto.getStyleColor());
            }
            // The same managed instance that was modified is returned after the explicit save.
            labelRepository.save(label);
            return label;
        } else {
            throw new BaseException("10011", "标签不存在");
        }
    }

    /**
     * An empty or null id string leaves labelList null, so nothing is deleted and nothing is
     * thrown. For each label, its relations are looked up and batch-deleted before the labels
     * themselves go in one deleteInBatch after the loop.
     */
    @Override
    public void deleteLabel(String labelIds) {
        List<Label> labelList = null;
        if (!StringUtils.isEmpty(labelIds)) {
            labelList = queryLabelListByLabelIdIn(labelIds);
        }
        if (labelList != null) {
            // One probe object is reused across iterations; only its labelId changes before each
            // relation lookup.
            TerminalLabelRelation terminalLabelRela = new TerminalLabelRelation();
            for (Label label : labelList) {
                terminalLabelRela.setLabelId(label.getLabelId());
                List<TerminalLabelRelation> terminalLabelRelationList = terminalLabelRelaService
                        .getTerminalLabelRelationList(terminalLabelRela);
                terminalLabelRelaService.deleteTerminalLabelRelationBatch(terminalLabelRelationList);
            }
            labelRepository.deleteInBatch(labelList);
        }

    }

    /**
     * Removes only the label row by id and does not touch terminal-label relations, unlike the
     * comma-separated variant.
     */
    @Override
    public void deleteLabel(Long labelId) {
        if (labelId == null) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_ID_IS_NULL);
        }
        labelRepository.deleteById(labelId);
    }

    /**
     * Parses a comma-separated id string, so "3,7,12" becomes [3, 7, 12], and empty input returns
     * a new empty list. A trailing comma is dropped by split, but an empty middle segment as in
     * "3,,7" makes Long.parseLong throw NumberFormatException.
     */
    @Override
    public List<Label> queryLabelListByLabelIdIn(String labelIds) {
        if (StringUtils.isEmpty(labelIds)) {
            return new ArrayList<>();
        }
        long[] ids = Arrays.asList(labelIds.split(",")).stream().mapToLong(Long::parseLong).toArray();
        return labelRepository.findByLabelIdIn(ids);
    }

    /**
     * A null id throws code 10013; an unknown id returns an empty LabelDto rather than null.
     */
    @Override
    public LabelDto queryLabelInfoById(Long labelId) {
        if (labelId == null) {
            throw new BaseException("10013", LabelConsts.PARAM_LABEL_ID_IS_NULL);
        }
        Label label = labelRepository.findById(labelId).orElse(null);
        LabelDto labelDto = new LabelDto();
        if (label != null) {
            labelDto.setLabelId(label.getLabelId());
            labelDto.setLabelCode(label.getLabelCode());
            labelDto.setLabelName(label.getLabelName());
            labelDto.setStyleColor(label.getStyleColor());
            labelDto.setRemarks(label.getRemarks());
        }
        return labelDto;
    }

    /**
     * With a PageInfo, returns one page sorted by createDate descending and writes the total match
     * count back into page. With a null page, it returns every match without that sort.
     */
    @Override
    public List<Label> queryLabelList(LabelDto labelDto, PageInfo page) {
        Specification<Label> specification = getLabelSpecification(labelDto);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        Pageable pageable = null;
        if (page != null) {
            // PageRequest counts pages from zero, and the PageInfo number is passed to it
            // unchanged.
            pageable = new PageRequest(page.getPageNumber(), page.getPageSize(), sort);
            Page<Label> labelList = labelRepository.findAll(specification, pageable);
            page.setTotalNumber(labelList.getTotalElements());
            return labelList.getContent();
        }
        return labelRepository.findAll(specification);
    }

    /**
     * 拼接查询条件
     *
     * @param labelDto
     * @return
     */
    private Specification<Label> getLabelSpecification(LabelDto labelDto) {
        // A null DTO, or one with no filled fields, gives an AND over an empty array, which
        // matches every label. The name becomes a trimmed contains match, so " ab " turns into
        // %ab%, and labelId becomes an exact match; both are combined with AND.
        return new Specification<Label>() {

            @Override
            public Predicate toPredicate(Root<Label> root, CriteriaQuery<?> criteriaQuery,
                                         CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<>();
                if (labelDto != null) {
                    if (!org.springframework.util.StringUtils.isEmpty(labelDto.getLabelName())) {
                        list.add(criteriaBuilder.like(root.get("labelName"), "%" + labelDto.getLabelName().trim() + "%"));
                    }

                    if (labelDto.getLabelId() != null) {
                        list.add(criteriaBuilder.equal(root.get("labelId"), labelDto.getLabelId()));
                    }
                }
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
    }

    /**
     * Joins relation rows to labels and returns TERMINAL_ID for each relation row of the given
     * label. A terminal linked by several rows appears once per row.
     */
    @Override
    public List<Long> queryTerminalIdInLabel(Long labelId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select t2.TERMINAL_ID terminalId from res_terminal_Label_rel t2 " +
                "left join res_label t1 on t1.label_ID = t2.label_ID ");
        sql.append("where t1.label_ID = ").append(labelId);
        Query query = entityManager.createNativeQuery(sql.toString());
        // unwrap reaches Hibernate's SQLQuery so the terminalId alias can be typed as Long, making
        // the raw result list hold Long values.
        query.unwrap(SQLQuery.class)
                .addScalar("terminalId", StandardBasicTypes.LONG);
        return query.getResultList();
    }

    /**
     * Filters by an untrimmed name contains match, sorts by labelId descending, and writes the
     * total into page. Both labelDto and page must be non-null.
     */
    private List<Label> getLabelList(LabelDto labelDto, PageInfo page) {
        Specification<Label> specification = new Specification<Label>() {

            @Override
            public Predicate toPredicate(Root<Label> root, CriteriaQuery<?> criteriaQuery,
                                         CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<>();
                if (!StringUtils.isEmpty(labelDto.getLabelName())) {
                    list.add(criteriaBuilder.like(root.get("labelName"), "%" + labelDto.getLabelName() + "%"));
                }
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        Sort sort = new Sort(Sort.Direction.DESC, "labelId");
        Pageable pageable = PageRequest.of(page.getPageNumber(), page.getPageSize(), sort);
        Page<Label> labelPage = labelRepository.findAll(specification, pageable);

        page.setTotalNumber(labelPage.getTotalElements());
        return labelPage.getContent();
    }
}
