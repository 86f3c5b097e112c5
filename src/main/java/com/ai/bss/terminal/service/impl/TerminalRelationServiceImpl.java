/*
 * Stores, validates, deletes and queries parent/child links between terminals, and turns those
 * links into terminal objects, enriched list rows and a one-level topology. Every save passes
 * through checkRelation first, which rejects incomplete or self links and fills in a missing type,
 * so the repository only receives relations with two distinct, non-empty ends. Lookups by parent
 * use findByResourceId and lookups by child use findByRelResourceId. The two finders that return
 * terminals share findValidTerminals, which loads all ids in one query and keeps their order. The
 * paged list adds child details through fillChildInfo, and topology rows come from
 * TerminalService.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.TerminalRelationDto;
import com.ai.bss.terminal.dto.TopologicDto;
import com.ai.bss.terminal.dto.TopologicalRelationDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.repository.TerminalRelationRepository;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.TerminalRelationService;
import com.ai.bss.terminal.service.TerminalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Parent/child relations of terminals. A relation row holds the parent in resourceId and the
 * child in relResourceId; terminalRelType is "1" (compose) unless the caller says otherwise.
 * Field injection is used on purpose: this bean and TerminalServiceImpl depend on each other.
 */
@Service
public class TerminalRelationServiceImpl implements TerminalRelationService {

    private static final Logger log = LoggerFactory.getLogger(TerminalRelationServiceImpl.class);

    /**
     * Relation type used when a relation is saved without one: a composed (parent/child) relation.
     */
    private static final String DEFAULT_RELATION_TYPE = TerminalConsts.TERMINAL_RELA_TYPE_COMPOSE;

    @Autowired
    TerminalRelationRepository terminalRelationRepository;

    @Autowired
    TerminalRepository terminalRepository;

    @Autowired
    TerminalService terminalService;

    @Autowired
    ResourceSpecService resourceSpecService;

    @Override
    @Transactional(noRollbackFor = BaseException.class)
    public TerminalRelation saveTerminalRelation(TerminalRelation terminalRelation) {
        // checkRelation throws BaseException before the repository is touched and may set the type
        // on the caller's object, so the saved entity always has a non-empty terminalRelType.
        checkRelation(terminalRelation);
        return terminalRelationRepository.save(terminalRelation);
    }

    @Override
    @Transactional(noRollbackFor = BaseException.class)
    public List<TerminalRelation> saveTerminalRelation(Iterable<TerminalRelation> terminalRelations) {
        // Every element is checked inside the loop before saveAll is reached, so one bad element
        // throws and this method saves nothing from the batch.
        List<TerminalRelation> toSave = new ArrayList<TerminalRelation>();
        if (terminalRelations == null) {
            return toSave;
        }
        for (TerminalRelation terminalRelation : terminalRelations) {
            checkRelation(terminalRelation);
            toSave.add(terminalRelation);
        }
        // An iterable with no elements returns an empty list without calling the repository.
        if (toSave.isEmpty()) {
            return toSave;
        }
        return terminalRelationRepository.saveAll(toSave);
    }

    /**
     * A relation needs a parent and a child that differ; the type defaults to "1".
     */
    private void checkRelation(TerminalRelation terminalRelation) {
        if (terminalRelation == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备关联关系"));
        }
        // StringUtils.isEmpty treats null and "" as empty; an id made only of spaces passes this
        // check.
        if (StringUtils.isEmpty(terminalRelation.getResourceId())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("上级设备ID"));
        }
        if (StringUtils.isEmpty(terminalRelation.getRelResourceId())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("子设备ID"));
        }
        // This is an exact string comparison, so ids that differ only in case or surrounding
        // spaces are accepted as different terminals.
        if (terminalRelation.getResourceId().equals(terminalRelation.getRelResourceId())) {
            throw new BaseException("10013", "设备不能关联自身！");
        }
        // Here the type is set on the caller's object itself, which is why the entity passed to
        // save already carries the default.
        if (StringUtils.isEmpty(terminalRelation.getTerminalRelType())) {
            terminalRelation.setTerminalRelType(DEFAULT_RELATION_TYPE);
        }
    }

    @Override
    @Transactional
    public void deleteTerminalRelation(TerminalRelationDto terminalRelationDto) {
        // A null dto and a dto without an id raise the same not-null error.
        if (terminalRelationDto == null || terminalRelationDto.getTerminalRelaId() == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备关联关系ID"));
        }
        // The explicit existence check makes an unknown id fail with the not-exist message, before
        // any delete is attempted.
        if (!terminalRelationRepository.existsById(terminalRelationDto.getTerminalRelaId())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotExist("设备关联关系"));
        }
        terminalRelationRepository.deleteById(terminalRelationDto.getTerminalRelaId());
    }

    @Override
    @Transactional
    public void deleteTerminalRelations(Iterable<TerminalRelation> terminalRelations) {
        if (terminalRelations == null) {
            return;
        }
        // An empty iterable is passed through and removes nothing; a null one returns early.
        terminalRelationRepository.deleteAll(terminalRelations);
    }

    @Override
    @Transactional
    public void deleteTerminalRelationByResourceId(TerminalRelation terminalRelation) {
        if (terminalRelation == null || StringUtils.isEmpty(terminalRelation.getResourceId())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("上级设备ID"));
        }
        // Only the links where this terminal is the parent are removed; links where it is the
        // child stay.
        terminalRelationRepository.deleteByResourceId(terminalRelation.getResourceId());
    }

    /**
     * Returns null when the id is not given or no such relation exists.
     */
    @Override
    public TerminalRelationDto findTerminalRelationByTerminalRelationId(TerminalRelationDto terminalRelationDto) {
        if (terminalRelationDto == null || terminalRelationDto.getTerminalRelaId() == null) {
            return null;
        }
        TerminalRelation terminalRelation = terminalRelationRepository
                .findById(terminalRelationDto.getTerminalRelaId()).orElse(null);
        if (terminalRelation == null) {
            return null;
        }
        // Copies the relation fields into a fresh dto and adds the child's name; when the child
        // terminal is not found, relResourceName stays null.
        TerminalRelationDto result = new TerminalRelationDto();
        result.setTerminalRelaId(terminalRelation.getTerminalRelaId());
        result.setResourceId(terminalRelation.getResourceId());
        result.setRelResourceId(terminalRelation.getRelResourceId());
        result.setTerminalRelType(terminalRelation.getTerminalRelType());
        Terminal child = terminalRepository.findByResourceId(terminalRelation.getRelResourceId());
        result.setRelResourceName(child == null ? null : child.getResourceName());
        return result;
    }

    /**
     * Relations whose parent is the probe's resourceId (the device's children), narrowed by the
     * probe's relResourceId and terminalRelType when those are set. Without a resourceId the
     * result is empty.
     */
    @Override
    public List<TerminalRelation> findTerminalRelations(TerminalRelation terminalRelation) {
        if (terminalRelation == null || StringUtils.isEmpty(terminalRelation.getResourceId())) {
            return new ArrayList<TerminalRelation>();
        }
        // The probe's values are copied into final locals so the lambda captures fixed values; the
        // specification only runs when findAll builds the query.
        final String resourceId = terminalRelation.getResourceId();
        final String relResourceId = terminalRelation.getRelResourceId();
        final String relType = terminalRelation.getTerminalRelType();
        return terminalRelationRepository.findAll((Specification<TerminalRelation>) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<Predicate>();
            // resourceId is always a predicate here because the guard above returned early without
            // it, so this query can never return relations of every parent.
            predicates.add(cb.equal(root.get("resourceId"), resourceId));
            if (!StringUtils.isEmpty(relResourceId)) {
                predicates.add(cb.equal(root.get("relResourceId"), relResourceId));
            }
            if (!StringUtils.isEmpty(relType)) {
                predicates.add(cb.equal(root.get("terminalRelType"), relType));
            }
            // Results are sorted ascending by terminalRelaId.
            return cb.and(predicates.toArray(new Predicate[0]));
        }, Sort.by(Sort.Direction.ASC, "terminalRelaId"));
    }

    /**
     * The child terminals of the given parent; relations pointing at terminals that no longer
     * exist (or are invalid) are skipped.
     */
    @Override
    public List<Terminal> findTerminalRelationsByResourceId(String resourceId) {
        if (StringUtils.isEmpty(resourceId)) {
            return new ArrayList<Terminal>();
        }
        // The LinkedHashSet keeps one entry per child id in repository order. A child linked twice
        // to the same parent, for example under two relation types, therefore comes back once.
        Set<String> childIds = new LinkedHashSet<String>();
        for (TerminalRelation terminalRelation : terminalRelationRepository.findByResourceId(resourceId)) {
            childIds.add(terminalRelation.getRelResourceId());
        }
        return findValidTerminals(childIds);
    }

    @Override
    public List<TerminalRelation> findTerminalRelationByResourceIdAndRelResourceId(String resourceId,
                                                                                   String relResourceId) {
        if (StringUtils.isEmpty(resourceId) || StringUtils.isEmpty(relResourceId)) {
            return new ArrayList<TerminalRelation>();
        }
        // Unlike the terminal finders, this returns raw relation rows with no removal of
        // duplicates.
        return terminalRelationRepository.findByResourceIdAndRelResourceId(resourceId, relResourceId);
    }

    /**
     * Relations in which the probe's resourceId is the child, i.e. the links to its parents.
     */
    @Override
    public List<TerminalRelation> findUpTerminalRelations(TerminalRelation terminalRelation) {
        if (terminalRelation == null || StringUtils.isEmpty(terminalRelation.getResourceId())) {
            return new ArrayList<TerminalRelation>();
        }
        // The probe's resourceId is looked up in the child column; its other fields are ignored.
        return terminalRelationRepository.findByRelResourceId(terminalRelation.getResourceId());
    }

    /**
     * The parent terminals of the given child.
     */
    @Override
    public List<Terminal> findUpTerminalByRelTermianlId(String relTerminalId) {
        if (StringUtils.isEmpty(relTerminalId)) {
            return new ArrayList<Terminal>();
        }
        Set<String> parentIds = new LinkedHashSet<String>();
        for (TerminalRelation terminalRelation : terminalRelationRepository.findByRelResourceId(relTerminalId)) {
            parentIds.add(terminalRelation.getResourceId());
        }
        return findValidTerminals(parentIds);
    }

    /**
     * Loads the terminals with the given ids in the given order, leaving out missing ones and
     * those whose dataStatus is "0".
     */
    private List<Terminal> findValidTerminals(Set<String> resourceIds) {
        List<Terminal> result = new ArrayList<Terminal>();
        if (resourceIds.isEmpty()) {
            return result;
        }
        // One IN query loads all terminals, and a map keyed by resourceId restores the set's order
        // afterwards. Example: ids {b, a} with rows returned as [a, b] give [b, a].
        List<Terminal> found = terminalRepository.findByResourceIdIn(resourceIds.toArray(new String[0]));
        Map<String, Terminal> byId = new HashMap<String, Terminal>();
        if (found != null) {
            for (Terminal terminal : found) {
                byId.put(terminal.getResourceId(), terminal);
            }
        }
        for (String resourceId : resourceIds) {
            Terminal terminal = byId.get(resourceId);
            // Ids with no terminal row are dropped, and so are terminals marked invalid; a
            // terminal whose dataStatus is null is kept.
            if (terminal != null && !TerminalConsts.DATA_STATUS_INVALID.equals(terminal.getDataStatus())) {
                result.add(terminal);
            }
        }
        return result;
    }

    @Override
    public Long countByResourceId(String resourceId) {
        if (StringUtils.isEmpty(resourceId)) {
            return 0L;
        }
        // A null count from the repository is reported as 0, so callers always get a number.
        Long count = terminalRelationRepository.countByResourceId(resourceId);
        return count == null ? 0L : count;
    }

    /**
     * Filters by terminalRelaId, resourceId, relResourceId and terminalRelType (equal) and by the
     * child's name (relResourceName, contains); newest relation first. pageInfo is 0-based; without
     * it every match is returned. Each row carries the child's name and product id and name.
     */
    @Override
    public ResponseResult<List> findTerminalRelationList(TerminalRelationDto terminalRelationDto, PageInfo pageInfo) {
        // A null dto becomes an empty one, which adds no predicates, so every relation matches.
        final TerminalRelationDto filter = terminalRelationDto == null ? new TerminalRelationDto() : terminalRelationDto;
        Specification<TerminalRelation> specification = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<Predicate>();
            if (filter.getTerminalRelaId() != null) {
                predicates.add(cb.equal(root.get("terminalRelaId"), filter.getTerminalRelaId()));
            }
            if (!StringUtils.isEmpty(filter.getResourceId())) {
                predicates.add(cb.equal(root.get("resourceId"), filter.getResourceId()));
            }
            if (!StringUtils.isEmpty(filter.getRelResourceId())) {
                predicates.add(cb.equal(root.get("relResourceId"), filter.getRelResourceId()));
            }
            if (!StringUtils.isEmpty(filter.getTerminalRelType())) {
                predicates.add(cb.equal(root.get("terminalRelType"), filter.getTerminalRelType()));
            }
            if (!StringUtils.isEmpty(filter.getRelResourceName())) {
                // The name filter keeps a relation when its child id is among the resourceIds of
                // terminals whose resourceName contains the text. The text goes into the LIKE
                // pattern unchanged, so any % or _ in it act as wildcards.
                Subquery<String> children = query.subquery(String.class);
                Root<Terminal> terminal = children.from(Terminal.class);
                children.select(terminal.<String>get("resourceId"))
                        .where(cb.like(terminal.<String>get("resourceName"), "%" + filter.getRelResourceName() + "%"));
                predicates.add(root.get("relResourceId").in(children));
            }
            // With no predicates, cb.and over an empty array is an always-true conjunction.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        Sort sort = Sort.by(Sort.Direction.DESC, "terminalRelaId");

        List<TerminalRelation> rows;
        long total;
        // Without paging, total is simply the number of rows fetched.
        if (pageInfo == null) {
            rows = terminalRelationRepository.findAll(specification, sort);
            total = rows.size();
        } else {
            // A negative page number becomes 0 and a size of 0 or less becomes 10. Example: page 2
            // with size 10 returns matches 21 to 30 in the descending order.
            int pageNumber = Math.max(pageInfo.getPageNumber(), 0);
            int pageSize = pageInfo.getPageSize() > 0 ? pageInfo.getPageSize() : 10;
            Page<TerminalRelation> page = terminalRelationRepository
                    .findAll(specification, PageRequest.of(pageNumber, pageSize, sort));
            rows = new ArrayList<TerminalRelation>(page.getContent());
            total = page.getTotalElements();
            // The total is also written back into the caller's pageInfo.
            pageInfo.setTotalNumber(total);
        }
        // Enrichment runs after paging, so only the rows of the current page trigger terminal and
        // product lookups.
        fillChildInfo(rows);
        return ResponseResult.sucess(total, rows);
    }

    /**
     * Sets relResourceName, relResSpecId and relResSpecName from the child terminal and its product.
     */
    private void fillChildInfo(List<TerminalRelation> rows) {
        // The cache lives for one call and is keyed by specId; containsKey also remembers null
        // results. Example: ten rows whose children share specId 5 lead to a single
        // findResourceSpecSimpleBySpecId call.
        Map<Long, ResourceSpec> specs = new HashMap<Long, ResourceSpec>();
        for (TerminalRelation row : rows) {
            // Each row costs one terminal lookup. A row without a child id, or whose child is not
            // found, gets empty strings rather than nulls.
            Terminal child = StringUtils.isEmpty(row.getRelResourceId()) ? null
                    : terminalRepository.findByResourceId(row.getRelResourceId());
            if (child == null) {
                row.setRelResourceName("");
                row.setRelResSpecId("");
                row.setRelResSpecName("");
                continue;
            }
            row.setRelResourceName(child.getResourceName());
            // The numeric specId is turned into its decimal text by string concatenation.
            row.setRelResSpecId(child.getSpecId() == null ? "" : child.getSpecId() + "");
            ResourceSpec spec = null;
            if (child.getSpecId() != null) {
                if (!specs.containsKey(child.getSpecId())) {
                    specs.put(child.getSpecId(), resourceSpecService.findResourceSpecSimpleBySpecId(child.getSpecId()));
                }
                spec = specs.get(child.getSpecId());
            }
            row.setRelResSpecName(spec == null ? "" : spec.getSpecName());
        }
    }

    /**
     * The device as the node and its direct children; children whose topology row cannot be
     * read (e.g. no product) are skipped.
     */
    @Override
    public TopologicalRelationDto getDeviceTopologicalRelation(String deviceId) {
        if (StringUtils.isEmpty(deviceId)) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        // The device's own topology row is required; without it the call fails with code 21101
        // instead of returning an empty topology.
        TopologicDto node = terminalService.findTerminalTopDtoViaSQL(deviceId);
        if (node == null) {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备"));
        }
        List<TopologicDto> children = new ArrayList<TopologicDto>();
        Set<String> seen = new LinkedHashSet<String>();
        for (TerminalRelation terminalRelation : terminalRelationRepository.findByResourceId(deviceId)) {
            String childId = terminalRelation.getRelResourceId();
            // seen.add returns false for an id already handled, so repeated children and empty ids
            // are skipped. Only direct children are read, one level deep.
            if (StringUtils.isEmpty(childId) || !seen.add(childId)) {
                continue;
            }
            TopologicDto child = terminalService.findTerminalTopDtoViaSQL(childId);
            if (child != null) {
                children.add(child);
            } else {
                log.debug("topology: child {} of {} has no topology row", childId, deviceId);
            }
        }
        TopologicalRelationDto result = new TopologicalRelationDto();
        result.setNode(node);
        result.setChildren(children);
        return result;
    }

    /**
     * Deletes every relation in which one of the given terminals is the parent or the child.
     */
    @Override
    @Transactional
    public void deleteBatchRelations(List<String> terminalProfileIds) {
        if (terminalProfileIds == null || terminalProfileIds.isEmpty()) {
            return;
        }
        // Null and empty ids are removed first, and if none remain no delete query is issued.
        List<String> ids = new ArrayList<String>();
        for (String id : terminalProfileIds) {
            if (!StringUtils.isEmpty(id)) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // All remaining ids go into a single repository delete, whose returned row count is only
        // logged.
        int deleted = terminalRelationRepository.deleteByResourceIdOrRelResourceIdIn(ids);
        log.debug("deleteBatchRelations removed {} relations", deleted);
    }
}
