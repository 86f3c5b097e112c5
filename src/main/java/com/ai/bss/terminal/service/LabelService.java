/*
 * Declares label management: creating, updating and deleting labels, looking them up, listing them
 * by page, and finding the terminals that carry a label. Deletion and lookup come both as a form
 * taking a String of ids and as a form taking a single Long id.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.LabelDto;
import com.ai.bss.terminal.model.Label;

import java.util.List;

/**
 * @description: 标签管理服务
 */
public interface LabelService {
    /**
     * 新增标签
     *
     * @param labelDto
     */
    Label createLabel(LabelDto labelDto);

    /**
     * 编辑标签
     *
     * @param labelDto
     */
    Label updateLabel(LabelDto labelDto);

    /**
     * 删除标签
     *
     * @param labelIds
     */
    void deleteLabel(String labelIds);
    /**
     * Overload that deletes a label by one numeric id instead of a String of ids.
     */
    void deleteLabel(Long labelId);

    /**
     * 查询标签信息
     *
     * @param labelId
     */
    LabelDto queryLabelInfoById(Long labelId);

    /**
     * 分页查询标签
     */
    List<Label> queryLabelList(LabelDto labelDto, PageInfo pageInfo);

    /**
     * 查询标签下终端id
     */
    List<Long> queryTerminalIdInLabel(Long labelId);

    /**
     * 根据标签id查询标签
     */
    List<Label> queryLabelListByLabelIdIn(String labelIds);
}
