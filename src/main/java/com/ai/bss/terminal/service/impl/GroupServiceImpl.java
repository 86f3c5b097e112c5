/*
 * Manages a tree of groups at most three levels deep, with terminals bound to groups through
 * relation rows. createGroup and updateGroup validate input and enforce three limits: 1000 groups
 * per creating user, 100 children per parent, and the three-level depth. deleteGroup refuses
 * groups that still have children. The query methods build a group's detail view with terminal
 * counts and root-first path, a filtered list or a nested tree, a paged list of children, and the
 * terminal ids under a group. An upGroupId of 0 marks a top-level group, and the hierarchy code
 * relies on that sentinel.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.GroupDto;
import com.ai.bss.terminal.model.Group;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalGroupRelation;
import com.ai.bss.terminal.repository.GroupRepository;
import com.ai.bss.terminal.repository.TerminalGroupRelaRepository;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.GroupService;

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

@Service
public class GroupServiceImpl implements GroupService {

    private static final Logger log = LoggerFactory.getLogger(GroupServiceImpl.class);

    @Autowired
    GroupRepository groupRepository;

    @Autowired
    private TerminalGroupRelaRepository terminalGroupRelaRepository;

    @Autowired
    private TerminalRepository terminalRepository;

    /**
     * Used only by queryTerminalIdInGroup, which needs a native SQL query.
     */
    @Autowired
    EntityManager entityManager;

    /**
     * 分组创建
     *
     * @param groupDto
     * @return
     */
    @Override
    public Group createGroup(GroupDto groupDto) {
        if (groupDto == null) {
            throw new BaseException("10013", "分组对象不能为空");
        }
        if (StringUtils.isEmpty(groupDto.getGroupName())) {
            throw new BaseException("10013", "分组名称不能为空");
        }
        if (!StringUtils.isEmpty(groupDto.getRemarks()) && groupDto.getRemarks().length() > 300) {
            throw new BaseException("10013", "分组描述超过300字符");
        }
        // The name is passed without added % wildcards, so this matches stored names equal to the
        // given one unless the name itself contains LIKE wildcards.
        List<Group> list = groupRepository.findByGroupNameLike(groupDto.getGroupName());
        if (!CommonUtils.isEmptyList(list)) {
            throw new BaseException("10013", "分组名称已存在");
        }

        // Any failure while reading the session becomes a BaseException. A null session user is
        // allowed, and then the org, creator and per-user limit below are all skipped.
        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }


        Group group = new Group();

        if (iotSecSessionUser != null) {
            String userId = iotSecSessionUser.getUserId();
            String orgId = iotSecSessionUser.getOrgId();
            group.setOrgId(orgId);
            group.setCreateOpId(userId);
            // 用户下创建分组不能超过1000
            long count = groupRepository.count((Specification<Group>) (root, criteriaQuery, criteriaBuilder) -> {
                Path<Group> user = root.get("createOpId");
                return criteriaBuilder.equal(user, userId);
            });
            // The check is >= 1000, so a user who already has 1000 groups cannot create a 1001st.
            if (count >= 1000) {
                throw new BaseException("10013", "该用户下创建分组已满");
            }
        }

        // upGroupId 为空时作为顶层分组
        if (groupDto.getUpGroupId() == null) {
            group.setUpGroupId(0L);
        } else {
            // An explicit 0 also lands here, so it counts existing top-level groups against the
            // 100 limit, while a null parent skips that count.
            group.setUpGroupId(groupDto.getUpGroupId());
            //分组下的子分组不能满100
            long count = groupRepository.count((Specification<Group>) (root, criteriaQuery, criteriaBuilder) -> {
                Path<Group> upGroupId = root.get("upGroupId");
                return criteriaBuilder.equal(upGroupId, group.getUpGroupId());
            });
            if (count >= 100) {
                throw new BaseException("10013", "分组下的子分组已满");
            }
            //父节点
            Optional<Group> fatherGroup = groupRepository.findById(group.getUpGroupId());
            if (fatherGroup.isPresent()) {
                Group father = fatherGroup.get();
                Long upGroupId = father.getUpGroupId();
                //父节点有爷节点。
                if (!(upGroupId == null || upGroupId == 0L)) {
                    Optional<Group> grandfatherGroup = groupRepository.findById(upGroupId);
                    if (grandfatherGroup.isPresent()) {
                        Group grandfather = grandfatherGroup.get();
                        if (grandfather.getUpGroupId() != 0L) {
                            throw new BaseException("10013", "只允许存在三层结构");
                        }
                    }
                }
            } else if (group.getUpGroupId() != 0L) {
                throw new BaseException("10013", "上级分组不存在");
            }
        }
        group.setGroupName(groupDto.getGroupName());
        group.setRemarks(groupDto.getRemarks());
        return groupRepository.save(group);
    }

    /**
     * 分组修改
     *
     * @param groupDto
     * @return
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public Group updateGroup(GroupDto groupDto) {
        if (groupDto == null) {
            throw new BaseException("10013", "分组对象不能为空");
        }
        if (groupDto.getGroupId() == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }
        // The name is immutable, so any non-empty name in the request is rejected rather than
        // ignored.
        if (!StringUtils.isEmpty(groupDto.getGroupName())) {
            throw new BaseException("10013", "分组名称不能修改");
        }
        if (!StringUtils.isEmpty(groupDto.getRemarks()) && groupDto.getRemarks().length() > 300) {
            throw new BaseException("10013", "分组描述超过300字符");
        }
        Group group = groupRepository.findById(groupDto.getGroupId()).orElse(null);
        if (group != null) {
            // Remarks are only overwritten with a non-empty value, so an empty value leaves the
            // old description in place.
            if (!StringUtils.isEmpty(groupDto.getRemarks())) {
                group.setRemarks(groupDto.getRemarks());
            }
            // upGroupId 为空时保留原上级分组，为0时移到顶层
            Long upGroupId = groupDto.getUpGroupId();
            // The size and depth checks run only for a move to a different non-zero parent. Moving
            // to the top level (0) needs no depth check.
            if (upGroupId != null && upGroupId != 0L && !upGroupId.equals(group.getUpGroupId())) {
                // 与创建相同：分组下的子分组不能满100，只允许存在三层结构（上级不能是自身或其子分组）
                if (groupRepository.findByUpGroupId(upGroupId).size() >= 100) {
                    throw new BaseException("10013", "分组下的子分组已满");
                }
                // 本分组及其子孙的层数，加上新上级及其祖先的层数
                int levels = 1;
                for (Group child : groupRepository.findByUpGroupId(group.getGroupId())) {
                    levels = Math.max(levels, groupRepository.findByUpGroupId(child.getGroupId()).isEmpty() ? 2 : 3);
                }
                Long id = upGroupId;
                // The loop walks up from the new parent, adding one level per ancestor. It stops
                // at the top (0), once the depth exceeds 3, or on reaching this group, which means
                // the new parent is its own descendant. Example: a group with children (2) moved
                // under a top-level P gives 3 and passes; under P whose parent is top-level Q
                // gives 4 and fails.
                while (id != 0L && levels <= 3 && !id.equals(group.getGroupId())) {
                    id = groupRepository.findById(id).orElseThrow(() -> new BaseException("10013", "上级分组不存在")).getUpGroupId();
                    levels++;
                }
                if (levels > 3 || id.equals(group.getGroupId())) {
                    throw new BaseException("10013", "只允许存在三层结构");
                }
            }
            // Only null keeps the old parent. An explicit 0 makes the group top-level.
            if (upGroupId != null) {
                group.setUpGroupId(upGroupId);
            }
            // Runs inside the transaction, which rolls back on any exception thrown above.
            groupRepository.save(group);
        } else {
            throw new BaseException("10011", "分组不存在");
        }
        return group;
    }

    /**
     * 分组删除
     *
     * @param groupId
     */
    @Override
    public void deleteGroup(Long groupId) {
        if (groupId == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }
        // Only child groups block deletion; this method does not consult terminal bindings.
        List<Group> byUpGroupId = groupRepository.findByUpGroupId(groupId);
        if (byUpGroupId != null && !byUpGroupId.isEmpty()) {
            throw new BaseException("10013", "存在子分组禁止删除");
        }
        groupRepository.deleteById(groupId);
    }

    /**
     * 根据分组标识查询分组信息，包括分组名称，描述，上级分组名称，分组终端统计及分组路径信息
     *
     * @return
     */
    @Override
    public GroupDto queryGroupInfoById(Long groupId) {
        if (groupId == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }

        // An unknown id returns an empty GroupDto with every field null instead of throwing.
        Group group = groupRepository.findById(groupId).orElse(null);
        GroupDto groupDto = new GroupDto();
        if (group != null) {
            groupDto.setGroupId(group.getGroupId());
            groupDto.setGroupCode(group.getGroupCode());
            groupDto.setGroupName(group.getGroupName());
            groupDto.setRemarks(group.getRemarks());
            // Starts as the group's own name and is prefixed below with each ancestor, giving e.g.
            // "A/B/C". For a top-level group it stays the group's own name.
            groupDto.setUpGroupName(group.getGroupName());
            //分组详情 -- 分组标识，分组名称，分组描述
            //分组信息--分组终端总数，今日新增的终端数，激活终端数，在线终端数
            List<TerminalGroupRelation> groupBindRelation = terminalGroupRelaRepository.findAll((Specification<TerminalGroupRelation>) (root, cq, cb) -> {
                return cb.equal(root.get("groupId"), groupId);
            });
            if (CommonUtils.isNotEmptyList(groupBindRelation)) {
                // 分组详情----分组终端总数
                groupDto.setTerminalTotalNum((long) groupBindRelation.size());

                //分组详情----今日新增的终端数
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date todayZero = calendar.getTime();
                long todayNew = groupBindRelation.stream().filter(e -> e.getCreateDate().after(todayZero)).count();
                groupDto.setTodayNewTerminalNum(todayNew);

                //分组详情---- 激活 在线 终端数
                List<Terminal> terminalList = terminalRepository.findAll((Specification<Terminal>) (root, cq, cb) -> {
                    CriteriaBuilder.In<String> in = cb.in(root.get("resourceId"));
                    groupBindRelation.forEach(e -> in.value(e.getTerminalId()));
                    return in;
                });
                // If no terminals match, the activation and online counts stay unset rather than
                // 0.
                if (CommonUtils.isNotEmptyList(terminalList)) {
                    // AtomicReference gives the lambda a mutable holder. Online is judged by
                    // resourceState, activation by mgmtState.
                    AtomicReference<Long> activeCount = new AtomicReference<>(0L);
                    AtomicReference<Long> onlineCount = new AtomicReference<>(0L);
                    terminalList.forEach(e -> {
                        Long active = e.getMgmtState(), online = e.getResourceState();
                        if (TerminalConsts.RESOURCE_STATUS_ONLIN.equals(online)) {
                            onlineCount.getAndSet(onlineCount.get() + 1);
                        }
                        if (TerminalConsts.RESOURCE_STATUS_ACTIVATION.equals(active)) {
                            activeCount.getAndSet(activeCount.get() + 1);
                        }
                    });
                    groupDto.setActivationTerminalNum(activeCount.get());
                    groupDto.setCurrentOnlineTerminalNum(onlineCount.get());
                }
            } else {
                groupDto.setTerminalTotalNum(0L);
                groupDto.setTodayNewTerminalNum(0L);
                groupDto.setActivationTerminalNum(0L);
                groupDto.setCurrentOnlineTerminalNum(0L);
            }
            //分组路径
            if (group.getUpGroupId() != 0L) {
                groupDto.setUpGroupId(group.getUpGroupId());
                List<Map<String, String>> groupPath = new ArrayList<>();
                Map<String, String> groupInfo = new HashMap<>(2);
                groupInfo.put("groupId", String.valueOf(group.getGroupId()));
                groupInfo.put("groupName", group.getGroupName());
                groupPath.add(groupInfo);
                Optional<Group> upGroupOptional = groupRepository.findById(group.getUpGroupId());
                if (upGroupOptional.isPresent()) {
                    Group upGroup = upGroupOptional.get();
                    groupDto.setUpGroupName(upGroup.getGroupName() + "/" + groupDto.getUpGroupName());
                    Map<String, String> upGroupInfo = new HashMap<>(2);
                    upGroupInfo.put("groupId", String.valueOf(upGroup.getGroupId()));
                    upGroupInfo.put("groupName", upGroup.getGroupName());
                    groupPath.add(0, upGroupInfo);
                    if (upGroup.getUpGroupId() != 0L) {
                        Optional<Group> upUpGroupOp = groupRepository.findById(upGroup.getUpGroupId());
                        if (upUpGroupOp.isPresent()) {
                            Group upUpGroup = upUpGroupOp.get();
                            groupDto.setUpGroupName(upUpGroup.getGroupName() + "/" + groupDto.getUpGroupName());
                            Map<String, String> upUpGroupInfo = new HashMap<>(2);
                            upUpGroupInfo.put("groupId", String.valueOf(upUpGroup.getGroupId()));
                            upUpGroupInfo.put("groupName", upUpGroup.getGroupName());
                            groupPath.add(0, upUpGroupInfo);
                        }
                    }
                }
                groupDto.setGroupPath(groupPath);
            } else {
                List<Map<String, String>> groupPath = new ArrayList<>();
                Map<String, String> groupInfo = new HashMap<>(2);
                groupInfo.put("groupId", String.valueOf(group.getGroupId()));
                groupInfo.put("groupName", group.getGroupName());
                groupPath.add(groupInfo);
                groupDto.setGroupPath(groupPath);
            }
        }
        return groupDto;
    }

    /**
     * 分组id 查分组列表，不包含孙节点
     *
     * @param groupDto
     * @return
     */
    @Override
    public List<Group> queryGroupByUpGroupId(GroupDto groupDto, PageInfo page) {
        // Delegates to getGroupList, which also filters by name and pages, and returns only direct
        // children of upGroupId.
        Long upGroupId = groupDto.getUpGroupId();
        if (upGroupId == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }
        return getGroupList(groupDto, page);
    }

    /**
     * 分组查询接口，返回分组列表或分组树，如果groupName和startTime和endTime为空，则返回分组树(包括子分组)，否则返回列表
     *
     * @param groupDto
     * @return
     */
    @Override
    public List<Group> queryGroupTree(GroupDto groupDto) {
        // 按条件查询分组数据
        List<Group> groupList = groupRepository.findAll((Specification<Group>) (root, cq, cb) -> {
            // Each non-blank filter is appended to this conjunction and clears the tree flag. The
            // lambda runs inside findAll, so the flag is already settled when isTree() is read
            // below.
            Predicate predicate = cb.conjunction();

            if (StringUtils.isNotBlank(groupDto.getGroupName())) {
                // 以分组名进行模糊查询
                groupDto.setTree(false);
                Path<String> groupName = root.get("groupName");
                predicate.getExpressions().add(cb.like(groupName, "%" + groupDto.getGroupName() + "%"));
            }
            if (StringUtils.isNotBlank(groupDto.getStartTime())) {
                // 开始时间
                groupDto.setTree(false);
                // createDate is compared as a string, so startTime and endTime must use the same
                // text format the database produces for the column for the range to compare
                // correctly.
                predicate.getExpressions().add(cb.greaterThanOrEqualTo(root.get("createDate").as(String.class), groupDto.getStartTime()));
            }
            if (StringUtils.isNotBlank(groupDto.getEndTime())) {
                // 结束时间
                groupDto.setTree(false);
                predicate.getExpressions().add(cb.lessThanOrEqualTo(root.get("createDate").as(String.class), groupDto.getEndTime()));
            }

            return predicate;
        });

        if (groupDto.isTree()) {
            /**
             * groupId和分组对象map
             */
            Map<Long, Group> groupById = groupList.stream()
                    .peek(e -> e.setChildren(new ArrayList<>()))
                    .collect(Collectors.toMap(Group::getGroupId, e -> e));
            /**
             * 组合成树形结构
             */
            groupList = groupList.stream()
                    .map(e -> {
                        // Roots are kept. Every other group attaches itself to its parent and is
                        // dropped from the top list, and one whose parent is absent from the
                        // result is dropped entirely.
                        if (e.getUpGroupId() == 0L) {
                            return groupById.get(e.getGroupId());
                        }
                        Group parentGroup = groupById.get(e.getUpGroupId());
                        Group childGroup = groupById.get(e.getGroupId());
                        if (parentGroup != null) {
                            parentGroup.getChildren().add(childGroup);
                        }
                        return null;
                    }).filter(Objects::nonNull)
                    .collect(Collectors.toList());

        }
        // 根据创建时间排序
        groupList.sort((o1, o2) -> o2.getCreateDate().compareTo(o1.getCreateDate()));

        return groupList;
    }

    /**
     * 分组下终端id
     *
     * @param groupId
     * @return
     */
    @Override
    public List<Long> queryTerminalIdInGroup(Long groupId) {
        // Collects terminal ids bound to the group, its children and its grandchildren, covering
        // all three levels. The WHERE on t1 discards unmatched join rows, and there is no
        // DISTINCT, so a terminal bound to two of these groups appears twice.
        StringBuilder sql = new StringBuilder("select t2.TERMINAL_ID terminalId from res_terminal_group_rel t2 left join res_group t1 on t1.GROUP_ID = t2.GROUP_ID ");
        sql.append("where t1.GROUP_ID = ").append(groupId);
        sql.append(" or t1.UP_GROUP_ID = ").append(groupId);
        sql.append(" or t1.UP_GROUP_ID in (select g.GROUP_ID from res_group g where g.UP_GROUP_ID = :groupId)");
        Query query = entityManager.createNativeQuery(sql.toString());
        query.setParameter("groupId", groupId);
        // Declaring the scalar as LONG makes the result list hold Long values rather than the
        // driver's own numeric type.
        query.unwrap(SQLQuery.class).addScalar("terminalId", StandardBasicTypes.LONG);
        return query.getResultList();
    }

    /**
     * Fills the caller's page with the total count as a side effect and returns only the requested
     * page's rows.
     */
    private List<Group> getGroupList(GroupDto groupDto, PageInfo page) {
        Specification<Group> specification = new Specification<Group>() {
            @Override
            public Predicate toPredicate(Root<Group> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<>();
                if (groupDto.getUpGroupId() != null) {
                    list.add(criteriaBuilder.equal(root.get("upGroupId"), groupDto.getUpGroupId()));
                }
                if (!StringUtils.isEmpty(groupDto.getGroupName())) {
                    list.add(criteriaBuilder.like(root.get("groupName"), "%" + groupDto.getGroupName() + "%"));
                }
                // With no filters, and() of an empty array is always true, so all groups are
                // paged.
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        Sort sort = new Sort(Sort.Direction.DESC, "groupId");
        // The page number is passed straight to PageRequest, which counts pages from zero, so the
        // caller's value must be zero-based.
        Pageable pageable = PageRequest.of(page.getPageNumber(), page.getPageSize(), sort);
        Page<Group> groupPage = groupRepository.findAll(specification, pageable);
        page.setTotalNumber(groupPage.getTotalElements());
        return groupPage.getContent();
    }
}
