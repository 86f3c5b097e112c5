/*
 * Builds CSV exports of terminal data and writes them to the HTTP response. Each data download
 * checks the DTO and fetches terminals from TerminalService. It then turns each terminal into one
 * comma-joined line whose field order matches a fixed header string, and passes header, lines and
 * a timestamped file name to ExportCsvUtils.exportFile. A false result from exportFile is only
 * logged, so the caller gets no exception when the file cannot be produced. The template download
 * sends just a header, with no data lines.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckParamsUtils;
import com.ai.bss.infrastructure.util.DateUtils;
import com.ai.bss.infrastructure.util.ExportCsvUtils;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.repository.ResourceSpecRepository;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.software.service.IotApplicationTypeService;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.TerminalExportService;
import com.ai.bss.terminal.service.TerminalPositionService;
import com.ai.bss.terminal.service.TerminalService;
import com.ai.bss.terminal.utils.CharacterValueMapUtil;
import com.ai.bss.terminal.utils.ResourceSpecMapUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalExportServiceImpl implements TerminalExportService {
    private static final Logger log = LoggerFactory.getLogger(TerminalExportServiceImpl.class);
    @Autowired
    TerminalService terminalService;
    @Autowired
    TerminalRepository terminalRepository;
    @Autowired
    ResourceSpecRepository resourceSpecRepository;
    @Autowired
    ResourceSpecService resourceSpecService;
    @Autowired
    TerminalPositionService terminalPositionService;
    @Autowired
    IotApplicationTypeService iotApplicationTypeService;
    @Autowired
    TerminalEventService terminalEventService;
    @Autowired
    CharacterValueMapUtil characterValueUtil;
    @Autowired
    ResourceSpecMapUtil resourceSpecMapUtil;

    /***
     * 设备生命周期导出
     * @param terminalDto
     * @param response
     */
    @Override
    public void downloadTerminalAllInfo(TerminalDto terminalDto, HttpServletResponse response) {
        // CheckParamsUtils.isEmpty guards both the DTO and the customer ID array; the second
        // argument labels the parameter, and the reaction to empty input is decided inside that
        // utility.
        CheckParamsUtils.isEmpty(terminalDto, "参数");
        Long[] customerIdList = terminalDto.getCustomerIdList();
        CheckParamsUtils.isEmpty(customerIdList, "customerIdList");
        // The SQL-based lookup is expected to supply display strings for spec name, management
        // state and resource state directly. Unlike downloadTerminalDetails, no per-row spec or
        // characteristic lookup follows.
        List<Terminal> terminalList = terminalService.findTerminalViaSQL(terminalDto);
        List<String> csvList = new ArrayList<>();

        // When the lookup returns null, no file is written and the response is left untouched. An
        // empty list still reaches exportFile with only the header and no lines.
        if (null != terminalList) {
            for (Terminal terminal : terminalList) {

                StringBuffer lineData = new StringBuffer();
                // Five values per line match the five header columns. ID and name become empty
                // cells when null, while the three display fields are appended as they are, so a
                // null one is written as the text "null" by StringBuffer. Each line ends with a
                // trailing comma.
                lineData.append(terminal.getResourceId() == null ? "" : terminal.getResourceId()).append(",")
                        .append(terminal.getResourceName() == null ? "" : terminal.getResourceName()).append(",")
                        .append(terminal.getSpecName()).append(",").append(terminal.getMgmtStateDisplay()).append(",")
                        .append(terminal.getResourceStateDisplay())
                        .append(",");
                csvList.add(lineData.toString());

            }
            String sTitle = "设备ID,设备名称,所属产品,生命周期,设备状态";
            String fileName = "设备生命周期管理导出结果_" + DateUtils.getCurFullDateString() + ".csv";
            // The same 1000000 limit argument is used by every export in this class; its meaning
            // is defined by ExportCsvUtils.
            if (!ExportCsvUtils.exportFile(fileName, sTitle, csvList, 1000000, response))
            {
                log.error("生成csv文件失败");
            }
        }

    }

    @Override
    public void downloadTerminalDetails(TerminalDto terminalDto, HttpServletResponse response) {
        // Validation here is written inline and throws BaseException code 10013 for a null DTO, or
        // for a customer ID array that is null or has length 0.
        if (terminalDto == null) {
            throw new BaseException("10013", "terminalDto 必传");
        }
        Long[] customerIdList = terminalDto.getCustomerIdList();
        if (customerIdList == null || customerIdList.length == 0) {
            throw new BaseException("10013", "customerIdList 请至少填写一个");
        }
        // Terminals from findTerminal are enriched row by row below. State display values come
        // from characterValueUtil, and the spec name needs one resourceSpecService call per
        // terminal, so the number of lookups grows with the number of rows.
        List<Terminal> terminalList = terminalService.findTerminal(terminalDto);
        List<String> csvList = new ArrayList<>();

        if (null != terminalList) {

            for (Terminal terminalInfo : terminalList) {

                // The terminal's management state and resource state values are each turned into a
                // CharacteristicSpecValue, whose display value fills the lifecycle and status
                // columns.
                CharacteristicSpecValue mgmtValue = characterValueUtil.get(terminalInfo.getMgmtState());
                CharacteristicSpecValue resValue = characterValueUtil.get(terminalInfo.getResourceState());
                ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminalInfo.getSpecId());
                // The spec name is replaced only when the spec is found. Otherwise the terminal
                // keeps whatever specName it already had, and a null one becomes an empty cell.
                if (resourceSpec != null) {
                    terminalInfo.setSpecName(resourceSpec.getSpecName());
                }
                StringBuffer lineData = new StringBuffer();
                // Eight values follow the eight header columns. The resource ID is appended
                // without a null check, every other field becomes empty when null, and validDate
                // is written in its toString form, followed by a trailing comma.
                lineData.append(terminalInfo.getResourceId()).append(",")
                        .append(terminalInfo.getResourceName() == null ? "" : terminalInfo.getResourceName()).append(",")
                        .append(terminalInfo.getCustomerName() == null ? "" : terminalInfo.getCustomerName()).append(",")
                        .append(terminalInfo.getMsisdn() == null ? "" : terminalInfo.getMsisdn()).append(",")
                        .append(terminalInfo.getSpecName() == null ? "" : terminalInfo.getSpecName()).append(",")
                        .append(mgmtValue.getDisplayValue() == null ? "" : mgmtValue.getDisplayValue()).append(",")
                        .append(resValue.getDisplayValue() == null ? "" : resValue.getDisplayValue()).append(",")
                        .append(terminalInfo.getValidDate() == null ? "" : terminalInfo.getValidDate()).append(",")
                ;
                csvList.add(lineData.toString());

            }
            String sTitle = "设备ID,设备名称,所属EC客户,MSISDN,所属产品,设备生命周期,设备状态,激活时间";
            String fileName = "设备综合信息查询导出结果_" + DateUtils.getCurFullDateString() + ".csv";
            if (!ExportCsvUtils.exportFile(fileName, sTitle, csvList, 1000000, response))
            {
                log.error("生成csv文件失败");
            }
        }
    }

    @Override
    public void downloadBindingCardAndTerminalAllInfo(TerminalDto terminalInfo, HttpServletResponse response) {

        if (terminalInfo == null) {
            throw new BaseException("10013", "terminalDto 必传");
        }
        Long[] customerIdList = terminalInfo.getCustomerIdList();
        // Only a null customer ID array is rejected here, so an empty array passes on to
        // findBindingCard, unlike in downloadTerminalDetails.
        if (customerIdList == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("客户ID"));
        }
        PageInfo pageInfo=new PageInfo(0,500000);
// Rows come from findBindingCard, which supplies the card identifiers (ICCID, MSISDN, IMSI) read
// below alongside the terminal fields.
List<Terminal> terminalList =terminalService.findBindingCard(terminalInfo);
        List<String> csvList = new ArrayList<>();
        if (null != terminalList) {
            for (Terminal terminal : terminalList) {

                StringBuffer lineData = new StringBuffer();
                // Seven values in header order, starting with the customer name. Only the resource
                // ID is appended without a null check, and the line ends with a trailing comma.
                lineData
                        .append(terminal.getCustomerName() == null ? "" : terminal.getCustomerName()).append(",")
                        .append(terminal.getResourceId()).append(",")
                        .append(terminal.getResourceName() == null ? "" : terminal.getResourceName()).append(",")
                        .append(terminal.getIccid() == null ? "" : terminal.getIccid()).append(",")
                        .append(terminal.getMsisdn() == null ? "" : terminal.getMsisdn()).append(",")
                        .append(terminal.getImsi() == null ? "" : terminal.getImsi()).append(",")
                        .append(terminal.getCreateDate() == null ? "" : terminal.getCreateDate()).append(",")
                        ;
                csvList.add(lineData.toString());

            }
            String sTitle = "EC客户名称,设备ID,设备名称,ICCID,MSISDN,IMSI,创建时间";
            String fileName = "卡设备关联管理导出结果_" + DateUtils.getCurFullDateString() + ".csv";
            if (!ExportCsvUtils.exportFile(fileName, sTitle, csvList, 1000000, response))
            {
                log.error("生成csv文件失败");
            }
        }

    }


    @Override
    public void downloadTemplate(HttpServletResponse response) {
        // The header lists the import columns: the ID is marked optional, name, product ID and
        // serial number are marked required, and longitude, latitude and remark carry no marker.
        String title = "设备ID(非必填),设备名称(必填),产品ID(必填),设备序列号(必填),经度,纬度,备注";
        String fileName = "设备导入模板.csv";
        // No data lines are supplied (the list is null), and unlike the other exports the file
        // name has no timestamp, so every download gets the same name.
        if (!ExportCsvUtils.exportFile(fileName, title, null, 1000000, response))
        {
            log.error("生成csv文件失败");
        }

    }

}
