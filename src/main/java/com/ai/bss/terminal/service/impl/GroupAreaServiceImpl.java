/*
 * Manages a tree of areas, at most three levels deep, in which each area points to its parent
 * through upGroupId and 0 marks a root, and reports on the terminals bound to areas through
 * relation rows. createGroupArea and updateGroupArea check input, the cap of 100 children per
 * parent and the depth limit before saving; deleteGroupArea refuses an area that still has
 * children. The read methods build a detail view with terminal counts and a root-first path, a
 * flat or nested tree, a paged list of children, and the terminal ids found anywhere under an
 * area. Failures are raised as BaseException, mostly with code "10013".
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.constant.GroupAreaConsts;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.GroupAreaDto;
import com.ai.bss.terminal.model.GroupArea;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalGroupAreaRelation;
import com.ai.bss.terminal.repository.GroupAreaRepository;
import com.ai.bss.terminal.repository.TerminalGroupAreaRelaRepository;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.GroupAreaService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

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

/**
 * 区域service
 */
@Service
public class GroupAreaServiceImpl implements GroupAreaService {
    private static final Logger log = LoggerFactory.getLogger(GroupAreaServiceImpl.class);
    /**
     * Spring-injected repository for the area rows; every method here reads or writes through it.
     */
    @Autowired
    GroupAreaRepository groupAreaRepository;

    /**
     * Relation rows that bind a terminal id to an area id; used here for the terminal counts in
     * queryGroupAreaInfoById.
     */
    @Autowired
    private TerminalGroupAreaRelaRepository terminalGroupAreaRelaRepository;

    /**
     * Used to load the terminals named by the relation rows so that their online and activation
     * states can be counted.
     */
    @Autowired
    private TerminalRepository terminalRepository;

    /**
     * Used here only by queryTerminalIdInGroupArea, which needs a native SQL query.
     */
    @Autowired
    EntityManager entityManager;

    /**
     * Checks come first (null DTO, empty name, remarks over 300 characters, a name the repository
     * already matches), then the session user and the caps, and the area is saved only when all of
     * them pass.
     */
    @Override
    public GroupArea createGroupArea(GroupAreaDto groupAreaDto) {
        if (groupAreaDto == null) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_IS_NULL);
        }
        if (StringUtils.isEmpty(groupAreaDto.getGroupName())) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_NAME_IS_NULL);
        }
        if (!StringUtils.isEmpty(groupAreaDto.getRemarks()) && groupAreaDto.getRemarks().length() > 300) {
            throw new BaseException("10013","区域描述超过300字符");
        }
        // Any match from the repository's name lookup rejects the create, so area names stay
        // unique as far as that lookup sees them.
        List<GroupArea> list = groupAreaRepository.findByGroupNameLike(groupAreaDto.getGroupName());
        if (!CommonUtils.isEmptyList(list)) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_NAME_IS_EXIST);
        }
        // 权限控制
        IotSecSessionUser iotSecSessionUser = null;
        // A failed session lookup is logged and fails the create. Without a session user (no
        // request) the area is saved without orgId or createOpId, and the per-user cap below is skipped.
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }
        GroupArea groupArea = new GroupArea();
        if (iotSecSessionUser != null) {
            String userId = iotSecSessionUser.getUserId();
            String orgId = iotSecSessionUser.getOrgId();
            groupArea.setOrgId(orgId);
            groupArea.setCreateOpId(userId);
            // 判断当前用户是否超过上限
            long userCount = groupAreaRepository.count(((root, query, criteriaBuilder) -> {
                Path opId = root.get("createOpId");
                return criteriaBuilder.equal(opId, userId);
            }));
            if (userCount >= 1000) {
                throw new BaseException("10013","该用户下创建区域已满");
            }
        }
        // A missing parent makes the new area a root (upGroupId 0) and skips the child cap and the
        // depth check.
        if (groupAreaDto.getUpGroupId() == null) {
            groupArea.setUpGroupId(0L);
        } else {
            groupArea.setUpGroupId(groupAreaDto.getUpGroupId());
            // 判断当前区域是否超过上限
            long count = groupAreaRepository.count(((root, query, criteriaBuilder) -> {
                Path upGroupAreaId = root.get("upGroupId");
                return criteriaBuilder.equal(upGroupAreaId, groupArea.getUpGroupId());
            }));
            if (count >= 100) {
                throw new BaseException("10013","区域下的子区域已满");
            }
            // 判断父级组是否为二级
            Optional<GroupArea> fatherGroupArea = groupAreaRepository.findById(groupArea.getUpGroupId());
            if (fatherGroupArea.isPresent()) {
                GroupArea father = fatherGroupArea.get();
                Long upGroupAreaId = father.getUpGroupId();
                if (upGroupAreaId != null && upGroupAreaId != 0) {
                    Optional<GroupArea> grandfatherGroupArea = groupAreaRepository.findById(upGroupAreaId);
                    if (grandfatherGroupArea.isPresent()) {
                        GroupArea grandfather = grandfatherGroupArea.get();
                        if (grandfather.getUpGroupId() != 0L) {
                            throw new BaseException("10013","只允许存在三层结构");
                        }
                    }
                }
            } else if (groupArea.getUpGroupId() != 0L) {
                throw new BaseException("10013","上级区域不存在");
            }
        }
        groupArea.setGroupName(groupAreaDto.getGroupName());
        groupArea.setRemarks(groupAreaDto.getRemarks());
        return groupAreaRepository.save(groupArea);
    }

    /**
     * Only remarks and the parent can change here. The transaction rolls back on any exception, so
     * a failed check leaves nothing written.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public GroupArea updateGroupArea(GroupAreaDto groupAreaDto) {
        if (groupAreaDto == null) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_IS_NULL);
        }
        if (groupAreaDto.getGroupId() == null) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_ID_IS_NULL);
        }
        // A non-empty name is rejected rather than ignored, so callers have to leave groupName
        // empty when updating.
        if (!StringUtils.isEmpty(groupAreaDto.getGroupName())) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_NAME_CANNOT_MODIFY);
        }
        if (!StringUtils.isEmpty(groupAreaDto.getRemarks()) && groupAreaDto.getRemarks().length() > 300) {
            throw new BaseException("10013","区域描述超过300字符");
        }
        GroupArea groupArea = groupAreaRepository.findById(groupAreaDto.getGroupId()).orElse(null);
        if (groupArea != null) {
            // Empty remarks keep the stored text, so remarks cannot be cleared through this
            // method.
            if (!StringUtils.isEmpty(groupAreaDto.getRemarks())) {
                groupArea.setRemarks(groupAreaDto.getRemarks());
            }
            // A null upGroupId keeps the parent; 0 moves the area to the root.
            Long upGroupId = groupAreaDto.getUpGroupId();
            // Checks run only when the area moves under a different nonzero parent. Moving to the
            // root (0) or keeping the same parent skips them.
            if (upGroupId != null && upGroupId != 0L && !upGroupId.equals(groupArea.getUpGroupId())) {
                // The checks of create: at most 100 children, three levels, and no parent inside
                // the area's own subtree (or the area itself).
                if (groupAreaRepository.findByUpGroupId(upGroupId).size() >= 100) {
                    throw new BaseException("10013","区域下的子区域已满");
                }
                // Levels of the area and its descendants, plus those of the new parent and its ancestors.
                int levels = 1;
                for (GroupArea child : groupAreaRepository.findByUpGroupId(groupArea.getGroupId())) {
                    levels = Math.max(levels, groupAreaRepository.findByUpGroupId(child.getGroupId()).isEmpty() ? 2 : 3);
                }
                // Walks up from the new parent and adds one level per ancestor. The walk stops at
                // a root, once the total passes 3, or on reaching the area itself. Example: an
                // area with childless children (height 2) moved under a root P gives 2 + 1 = 3,
                // which is allowed; if P had a parent the total would reach 4 and the move would
                // be refused.
                Long id = upGroupId;
                while (id != 0L && levels <= 3 && !id.equals(groupArea.getGroupId())) {
                    id = groupAreaRepository.findById(id).orElseThrow(() -> new BaseException("10013","上级区域不存在")).getUpGroupId();
                    levels++;
                }
                // Reaching the area's own id means the new parent lies inside its subtree, for
                // example its own child C, whose upGroupId leads straight back. Such a move would
                // form a cycle and is rejected with the same message as the depth limit.
                if (levels > 3 || id.equals(groupArea.getGroupId())) {
                    throw new BaseException("10013","只允许存在三层结构");
                }
            }
            // An upGroupId of 0 or the current parent is written without any checks; a null
            // upGroupId leaves the parent unchanged.
            if (upGroupId != null) {
                groupArea.setUpGroupId(upGroupId);
            }
            groupAreaRepository.save(groupArea);
        } else {
            throw new BaseException("10011", "区域不存在");
        }
        return groupArea;
    }

    /**
     * Only areas without children can be deleted, so a subtree has to be removed leaf-first.
     */
    @Override
    public void deleteGroupArea(Long groupAreaId) {
        if (groupAreaId == null) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_ID_IS_NULL);
        }
        List<GroupArea> byUpGroupAreaId = groupAreaRepository.findByUpGroupId(groupAreaId);
        if (byUpGroupAreaId != null && !byUpGroupAreaId.isEmpty()) {
            throw new BaseException("10013","存在子区域禁止删除");
        }
        groupAreaRepository.deleteById(groupAreaId);
    }

    /**
     * An id with no stored area returns an empty DTO instead of an error.
     */
    @Override
    public GroupAreaDto queryGroupAreaInfoById(Long groupAreaId) {
        if (groupAreaId == null) {
            throw new BaseException("10013",GroupAreaConsts.PARAM_GROUP_ID_IS_NULL);
        }
        GroupArea groupArea = groupAreaRepository.findById(groupAreaId).orElse(null);
        GroupAreaDto groupAreaDto = new GroupAreaDto();
        if (groupArea != null) {
            groupAreaDto.setGroupId(groupArea.getGroupId());
            groupAreaDto.setGroupCode(groupArea.getGroupCode());
            groupAreaDto.setGroupName(groupArea.getGroupName());
            groupAreaDto.setRemarks(groupArea.getRemarks());
            // upGroupName starts as the area's own name, and the steps below prefix the parent and
            // grandparent names to it. For C under B under A it ends as "A/B/C".
            groupAreaDto.setUpGroupName(groupArea.getGroupName());

            List<TerminalGroupAreaRelation> groupAreaBindRelation = terminalGroupAreaRelaRepository
                    .findAll((root, query, criteriaBuilder) -> {
                        return criteriaBuilder.equal(root.get("groupId"), groupAreaId);
                    });
            if (CommonUtils.isNotEmptyList(groupAreaBindRelation)) {
                // The total is the number of relation rows for this area only, not for its
                // descendants.
                groupAreaDto.setTerminalTotalNum((long) groupAreaBindRelation.size());
                // Midnight today in the server's default time zone. Relations created strictly
                // after it count as new today, so a row stamped exactly at midnight does not.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date todayZero = calendar.getTime();
                long todayNew = groupAreaBindRelation.stream().filter(e -> e.getCreateDate().after(todayZero)).count();
                groupAreaDto.setTodayNewTerminalNum(todayNew);
                // The IN list takes one value per relation row. The list is non-empty here because
                // this branch runs only when at least one relation exists.
                List<Terminal> terminalList = terminalRepository.findAll(((root, query, criteriaBuilder) -> {
                    CriteriaBuilder.In<String> in = criteriaBuilder.in(root.get("resourceId"));
                    groupAreaBindRelation.forEach(e -> in.value(e.getTerminalId()));
                    return in;
                }));
                // If none of the related terminals is found, the activation and online counts are
                // left unset rather than 0.
                if (CommonUtils.isNotEmptyList(terminalList)) {
                    // AtomicReference serves as a mutable holder, since the lambda can only
                    // capture effectively final locals.
                    AtomicReference<Long> activeCount = new AtomicReference<>(0L);
                    AtomicReference<Long> onlineCount = new AtomicReference<>(0L);
                    terminalList.forEach(e -> {
                        Long active = e.getMgmtState();
                        Long online = e.getResourceState();
                        // Online is decided by resourceState, activation by mgmtState.
                        if (TerminalConsts.RESOURCE_STATUS_ONLIN.equals(online)) {
                            onlineCount.getAndSet(onlineCount.get() + 1);
                        }
                        if (TerminalConsts.RESOURCE_STATUS_ACTIVATION.equals(active)) {
                            activeCount.getAndSet(activeCount.get() + 1);
                        }
                    });
                    groupAreaDto.setActivationTerminalNum(activeCount.get());
                    groupAreaDto.setCurrentOnlineTerminalNum(onlineCount.get());
                }
            } else {
                groupAreaDto.setTerminalTotalNum(0L);
                groupAreaDto.setTodayNewTerminalNum(0L);
                groupAreaDto.setActivationTerminalNum(0L);
                groupAreaDto.setCurrentOnlineTerminalNum(0L);
            }
            // Builds groupPath root-first. Each ancestor is inserted at index 0, so for C under B
            // under A the path is [A, B, C]. At most three entries are built, which matches the
            // depth limit.
            if (groupArea.getUpGroupId() != 0) {
                groupAreaDto.setUpGroupId(groupArea.getUpGroupId());
                List<Map<String, String>> groupAreaPath = new ArrayList<>();
                Map<String, String> groupAreaInfo = new HashMap<>(2);
                groupAreaInfo.put("groupId", String.valueOf(groupArea.getGroupId()));
                groupAreaInfo.put("groupName", groupArea.getGroupName());
                groupAreaPath.add(groupAreaInfo);
                Optional<GroupArea> upGroupAreaOptional = groupAreaRepository.findById(groupArea.getUpGroupId());
                if (upGroupAreaOptional.isPresent()) {
                    GroupArea upGroupArea = upGroupAreaOptional.get();
                    groupAreaDto.setUpGroupName(upGroupArea.getGroupName() + "/" + groupAreaDto.getUpGroupName());
                    Map<String, String> upGroupAreaInfo = new HashMap<>(2);
                    upGroupAreaInfo.put("groupId", String.valueOf(upGroupArea.getGroupId()));
                    upGroupAreaInfo.put("groupName", upGroupArea.getGroupName());
                    groupAreaPath.add(0, upGroupAreaInfo);
                    if (upGroupArea.getUpGroupId() != 0) {
                        Optional<GroupArea> upUpGroupAreaOp = groupAreaRepository.findById(upGroupArea.getUpGroupId());
                        if (upUpGroupAreaOp.isPresent()) {
                            GroupArea upUpGroupArea = upUpGroupAreaOp.get();
                            groupAreaDto.setUpGroupName(upUpGroupArea.getGroupName() + "/" + groupAreaDto.getUpGroupName());
                            Map<String, String> upUpGroupAreaInfo = new HashMap<>(2);
                            upUpGroupAreaInfo.put("groupId", String.valueOf(upUpGroupArea.getGroupId()));
                            upUpGroupAreaInfo.put("groupName", upUpGroupArea.getGroupName());
                            groupAreaPath.add(0, upUpGroupAreaInfo);
                        }
                    }
                }
                groupAreaDto.setGroupPath(groupAreaPath);
            } else {
                List<Map<String, String>> groupAreaPath = new ArrayList<>();
                Map<String, String> groupAreaInfo = new HashMap<>(2);
                groupAreaInfo.put("groupId", String.valueOf(groupArea.getGroupId()));
                groupAreaInfo.put("groupName", groupArea.getGroupName());
                groupAreaPath.add(groupAreaInfo);
                groupAreaDto.setGroupPath(groupAreaPath);
            }
        }
        return groupAreaDto;
    }

    /**
     * Requires the parent id and hands off to the paged query, which also applies an optional name
     * filter.
     */
    @Override
    public List<GroupArea> queryGroupAreaByUpGroupId(GroupAreaDto groupAreaDto, PageInfo page) {
        Long upGroupAreaId = groupAreaDto.getUpGroupId();
        if (upGroupAreaId == null) {
            throw new BaseException("10013","区域标识不能为空");
        }
        return getGroupAreaList(groupAreaDto, page);
    }

    /**
     * Returns a nested tree of roots with their children, unless a name or time filter is given,
     * in which case the matching areas come back as a flat list.
     */
    @Override
    public List<GroupArea> queryGroupAreaTree(GroupAreaDto groupAreaDto) {
        List<GroupArea> groupAreaList = groupAreaRepository.findAll(((root, query, criteriaBuilder) -> {
            Predicate predicate = criteriaBuilder.conjunction();
            // 名称搜索
            if (StringUtils.isNotBlank(groupAreaDto.getGroupName())) {
                // Setting tree to false inside the specification works only because findAll builds
                // the predicate before isTree() is read below.
                groupAreaDto.setTree(false);
                Path groupAreaName = root.get("groupName");
                predicate.getExpressions().add(criteriaBuilder.like(groupAreaName, "%" + groupAreaDto.getGroupName() + "%"));
            }
            // 时间搜索
            if (StringUtils.isNotBlank(groupAreaDto.getStartTime())) {
                groupAreaDto.setTree(false);
                // createDate is compared as a string, so startTime and endTime must use a format
                // that sorts the same way as the column's string form.
                predicate.getExpressions().add(criteriaBuilder.greaterThanOrEqualTo(root.get("createDate").as(String.class), groupAreaDto.getStartTime()));
            }
            if (StringUtils.isNotBlank(groupAreaDto.getEndTime())) {
                groupAreaDto.setTree(false);
                predicate.getExpressions().add(criteriaBuilder.lessThanOrEqualTo(root.get("createDate").as(String.class), groupAreaDto.getEndTime()));
            }
            return predicate;
        }));
        if (groupAreaDto.isTree()) {
            // Each area first gets a fresh children list, so repeated calls do not pile up entries
            // on cached entities.
            Map<Long, GroupArea> groupAreaById = groupAreaList.stream().peek(e -> e.setChildren(new ArrayList<>())).collect(Collectors.toMap(GroupArea::getGroupId, e -> e));
            // sequential: children lists are plain ArrayLists filled from the mapping step
            groupAreaList = groupAreaList.stream().map(e -> {
                // Roots are kept. Any other area is appended to its parent's children and then
                // dropped from the top level. An area whose parent is not in the result set is
                // dropped entirely.
                if (e.getUpGroupId() == 0) {
                    return groupAreaById.get(e.getGroupId());
                }
                GroupArea parentGroupArea = groupAreaById.get(e.getUpGroupId());
                GroupArea childGroupArea = groupAreaById.get(e.getGroupId());
                if (parentGroupArea != null) {
                    parentGroupArea.getChildren().add(childGroupArea);
                }
                return null;
            }).filter(Objects::nonNull).collect(Collectors.toList());
        }
        // Only the top-level list is sorted, newest createDate first; children keep the order in
        // which the stream met them.
        groupAreaList.sort((o1, o2) -> o2.getCreateDate().compareTo(o1.getCreateDate()));
        return groupAreaList;
    }

    /**
     * Matches the area, its children and its grandchildren. A terminal related to more than one
     * appears once per relation row.
     */
    @Override
    public List<Long> queryTerminalIdInGroupArea(Long groupAreaId) {
        // Because the WHERE clause filters on t1, the left join keeps only relation rows that have
        // a matching area.
        StringBuilder sql = new StringBuilder("select t2.TERMINAL_ID terminalId from res_terminal_group_area_rel t2 left join res_group_area t1 on t1.GROUP_ID = t2.GROUP_ID ");
        // The first two conditions take the id as literal text, while the subquery for
        // grandchildren binds it as :groupAreaId.
        sql.append("where t1.GROUP_ID = ").append(groupAreaId);
        sql.append(" or t1.UP_GROUP_ID = ").append(groupAreaId);
        sql.append(" or t1.UP_GROUP_ID in (select g.GROUP_ID from res_group_area g where g.UP_GROUP_ID = :groupAreaId)");
        Query query = entityManager.createNativeQuery(sql.toString());
        query.setParameter("groupAreaId", groupAreaId);
        // Maps the terminalId column to Long through the Hibernate query, so the raw result list
        // holds Long values.
        query.unwrap(SQLQuery.class).addScalar("terminalId", StandardBasicTypes.LONG);
        return query.getResultList();
    }

    /**
     * Shared paged query, sorted by groupId descending. It also writes the total row count back
     * into the caller's PageInfo.
     */
    private List<GroupArea> getGroupAreaList(GroupAreaDto groupAreaDto, PageInfo page) {
        Specification<GroupArea> specification = new Specification<GroupArea>() {
            // 拼接自定义的 where 条件的方法
            @Override
            public Predicate toPredicate(Root<GroupArea> root, CriteriaQuery<?> criteriaQuery,
                    CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<>();
                // 区域查询
                if (groupAreaDto.getUpGroupId() != null) {
                    list.add(criteriaBuilder.equal(root.get("upGroupId"), groupAreaDto.getUpGroupId()));
                }
                // 区域名称查询
                if (!StringUtils.isEmpty(groupAreaDto.getGroupName())) {
                    list.add(criteriaBuilder.like(root.get("groupName"), "%" + groupAreaDto.getGroupName() + "%"));
                }
                // With no filters, the array is empty and criteriaBuilder.and of nothing matches
                // every row.
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        // 排序设置
        Sort sort = new Sort(Sort.Direction.DESC, "groupId");
        // 分页初始页从0开始
        Pageable pageable = PageRequest.of(page.getPageNumber(), page.getPageSize(), sort);
        // 返回值为Page<T>
        Page<GroupArea> groupAreaPage = groupAreaRepository.findAll(specification, pageable);
        // The page number is used as given and is zero-based. The total is stored in the page
        // object so the caller can read it after the call.
        page.setTotalNumber(groupAreaPage.getTotalElements());
        return groupAreaPage.getContent();
    }

}
