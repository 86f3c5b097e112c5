/*
 * Imports terminals, and card-to-terminal bindings, from uploaded comma-separated text files, and
 * records a batch log with one detail entry per row. Each public entry point reads every line of
 * the upload as UTF-8 through getFileData and hands the lines to a synchronized batch method. That
 * method skips the first line as a header and saves an initial batch log to obtain its id. It then
 * validates and processes each remaining row and saves the log again with final counts and status.
 * Row outcomes go through generateImportDetailLog and bump the shared sucessCount and failedCount
 * fields, while unique-index violations raised by saves are mapped to specific messages by
 * catchIdxException.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.business.adapter.card.service.CardAdapterService;
import com.ai.bss.business.dto.adapter.card.request.CustomerIdAndCardIdReqDto;
import com.ai.bss.business.dto.adapter.card.response.QuerySubscriberStatusRespDto;
import com.ai.bss.business.importlog.model.ImportLog;
import com.ai.bss.business.importlog.model.ImportLogDetail;
import com.ai.bss.business.importlog.service.ImportLogDetailService;
import com.ai.bss.business.importlog.service.ImportLogService;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalPosition;
import com.ai.bss.terminal.service.TerminalImportService;
import com.ai.bss.terminal.service.TerminalPositionService;
import com.ai.bss.terminal.service.TerminalService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TerminalImportServiceImpl implements TerminalImportService {

  private static final Logger log = LoggerFactory.getLogger(TerminalImportServiceImpl.class);

  @Autowired
  private TerminalService terminalService;


  @Autowired
  private ImportLogService importLogService;

  @Autowired
  private ImportLogDetailService importLogDetailService;

  @Autowired
  private TerminalPositionService terminalPositionService;

  @Autowired
  private ResourceSpecService resourceSpecService;

  @Autowired
  private CardAdapterService cardAdapterService;

  /**
   * Column positions within a split row; index4 also serves as the array length for binding rows.
   */
  private static int index0 = 0;
  private static int index1 = 1;
  private static int index2 = 2;
  private static int index3 = 3;
  private static int index4 = 4;
  private static int index5 = 5;
  private static int index6 = 6;

  /**
   * Upper bound for stored failure reasons; messages at or past this length are cut to 3999
   * characters in the terminal import and 3998 in the binding import.
   */
  private static int errMsgLength = 4000;

  /**
   * These counters are instance fields shared by both import methods; each batch resets them to
   * zero before its loop and copies them into the batch log afterwards. The two batch methods are
   * synchronized, so one batch at a time uses them.
   */
  private long sucessCount = 0;
  private long failedCount = 0;

  /**
   * @param file
   * @Description: 导入终端
   */
  @Override
  public ImportLog importTerminalInfo(MultipartFile file) {

    // The whole upload is read into memory before any row is processed; a read failure throws
    // BaseException before any batch log id exists.
    List<String> listTerminal = getFileData(file, "4");
    return saveTerminalInfo(listTerminal, file.getOriginalFilename());

  }

  /**
   * @param file
   * @Description: 批量导入EC卡绑定终端关系
   */
  @Override
  public ImportLog importBindingCardAndTerminal(MultipartFile file) {

    // Binding rows carry the terminal id in column 0, the customer id in column 2 and the card
    // number in column 3; column 1 is not checked.
    List<String> listTerminal = getFileData(file, "5");

    return saveBindingCardAndTerminal(listTerminal, file.getOriginalFilename());
  }

  /**
   * @param d
   * @param logId
   * @param data
   * @Description: 捕捉终端唯一索引异常，转换为自定义错误
   */
  private void catchIdxException(DataIntegrityViolationException d, Long logId, String data) {

    // These three index names get their own message; any other violation is logged with its
    // message (cut under the 4000 limit) and counted as failed too.
    if (d.getMessage().contains("IDX_TERMINAL_MSISDN")) {

      // Matching is by substring of the database error message, checked in the order MSISDN,
      // ICCID, IMSI, so the first index name found decides the message.
      generateImportDetailLog(logId, data, "1",
          TerminalConsts.DUPLICATE_MSISDN, "");
      failedCount++;

    } else if (d.getMessage().contains("IDX_TERMINAL_ICCID")) {
      generateImportDetailLog(logId, data, "1",
          TerminalConsts.DUPLICATE_ICCID, "");
      failedCount++;
    } else if (d.getMessage().contains("IDX_TERMINAL_IMSI")) {
      generateImportDetailLog(logId, data, "1",
          TerminalConsts.DUPLICATE_IMSI, "");
      failedCount++;
    } else {
      // StringUtils.left keeps at most 3999 characters, e.g. a 4500-character message is stored as
      // its first 3999.
      generateImportDetailLog(logId, data, "1", StringUtils.left(d.getMessage(), errMsgLength - 1), "");
      failedCount++;
    }
  }

  /**
   * @param data:      导入的一行数据
   * @param arrayLength:  返回的数组长度，有冗余
   * @Description: 将导入的数据按照逗号分隔，将元素前后的空格trim掉, 返回一个数组
   */
  private String[] terminalInfoTrim(String data, int arrayLength) {

    // Sized by the caller rather than by the split, so columns the row omits stay null; a row with
    // more fields than arrayLength throws ArrayIndexOutOfBoundsException, which the callers'
    // generic catch records as a failed row.
    String[] terminalInfo = new String[arrayLength];
    // String.split drops trailing empty fields, e.g. "id,name,12,SN,,," yields four elements and
    // leaves indexes 4 to 6 null, which StringUtils.isEmpty treats as empty.
    String temp[] = data.split(",");
    //对temp的所有元素进行trim操作
    for (int j = 0; j < temp.length; j++) {
      terminalInfo[j] = temp[j].trim();
    }

    return terminalInfo;
  }

  /**
   * @param terminalInfo:    一行导入的数据字串数组
   * @param data:            一行导入的数据
   * @param logId            日志批次号
   * @param querySubscriberStatusRespDto: 卡状态查询结果（未使用）
   * @Description: 从导入数据保存终端，设备序列号重复时记为失败
   */
  private void saveTerminalFromImport(String[] terminalInfo, String data, long logId,
      QuerySubscriberStatusRespDto querySubscriberStatusRespDto) {
    // 获取资源ID和资源秘钥
    ResourceSecret resourceSecret = terminalService.findResourceSecret();

    Terminal terminal = new Terminal();
    //终端id为空，则自动生成放到表中
    if (StringUtils.isEmpty(terminalInfo[index0].trim())) {
      // A blank column 0 falls back to the id fetched from findResourceSecret for this row; the
      // secret from the same call is stored in either case.
      terminal.setResourceId(resourceSecret.getResourceId());
    } else { //否则，设置终端id
      terminal.setResourceId(terminalInfo[index0].trim());
    }

    terminal.setResourceName(terminalInfo[index1].trim());
    // Column 2 was already checked with CommonUtils.isInteger and matched to a spec by
    // saveTerminalInfo, the only caller, so the parse expects a numeric value here.
    terminal.setSpecId(Long.parseLong(terminalInfo[index2]));
    // Every terminal from this import gets the fixed customer id TerminalConsts.custId rather than
    // a value from the row.
    terminal.setCustomerId(TerminalConsts.custId);
    terminal.setTerminalSN(terminalInfo[index3]);//设备序列号
    terminal.setResourceSecret(resourceSecret.getResourceSecret());
    // Column 6 is null when the row has fewer than seven fields, so remarks can be stored as null.
    terminal.setRemarks(terminalInfo[index6]);//备注
    terminal.setMgmtState(TerminalConsts.RESOURCE_STATUS_REGISTERED);
    terminal.setResourceState(TerminalConsts.RESOURCE_STATUS_OFFLINE);
    terminal.setDataStatus(TerminalConsts.DATA_STATUS_EFFECTIVE);

    // Columns 4 and 5 are read as longitude and latitude. A position is saved and linked when
    // either column is non-empty.
    if (!StringUtils.isEmpty(terminalInfo[4]) || !StringUtils.isEmpty(terminalInfo[5])) {
      TerminalPosition terminalPosition = new TerminalPosition();
      terminalPosition.setLatitude(terminalInfo[5]);
      terminalPosition.setLongitude(terminalInfo[4]);
      // The saved position supplies the generated positionId that links it to the terminal.
      terminalPosition = terminalPositionService.saveTerminalPosition(terminalPosition);
      terminal.setPositionId(terminalPosition.getPositionId());
    }

    // When checkTerminalSN returns false, the row is recorded as a duplicate serial number and
    // ends here without saving the terminal.
    if (!terminalService.checkTerminalSN(terminal)) {
      generateImportDetailLog(logId, data, "1",
          ExceptionMsgConsts.duplicateParam("设备序列号"), "");
      failedCount++;
      return;
    }

    // A unique-index violation thrown here propagates to saveTerminalInfo, whose catch hands it to
    // catchIdxException to log the matching duplicate message.
    terminalService.saveTerminal(terminal);

    generateImportDetailLog(logId, data, "0", "",
        "");
    sucessCount++;
  }

  /**
   * Seven columns: id, name, spec id, serial number, longitude, latitude and remarks, as read by
   * saveTerminalFromImport.
   */
  private static int terminalInfoArrayLength = 7;

  /**
   * @Description: 批量导入终端
   */
  private synchronized ImportLog saveTerminalInfo(List<String> dataList, String fileName) {

    // The first line is treated as a header and excluded, e.g. 11 lines give a total of 10; an
    // empty file gives 0 rather than -1.
    Long totalCount = (long) Math.max(dataList.size() - 1, 0);
    sucessCount = 0;
    failedCount = 0;

    ImportLog importLog = new ImportLog();
    importLog.setName(fileName);
    importLog.setLogType("4");
    importLog.setTotalCount(totalCount);
    importLog.setSuccessCount(0L);
    importLog.setFailedCount(0L);
    importLog.setStatus("0");
    // 保存导入日志
    importLog = importLogService.saveImportLog(importLog);
    Long logId = importLog.getLogId();

    String data = null;
    String terminalInfo[] = null;
    ResourceSpec resourceSpec = null;
    if (!(dataList == null) && !dataList.isEmpty()) {
      // Starts at 1 to skip the header; rejections, saves and caught exceptions each write a
      // detail entry and bump one counter.
      for (int i = 1; i < dataList.size(); i++) {
        data = dataList.get(i);

        try {
          //将导入的每一行数据的元素都使用逗号分隔并trim掉
          terminalInfo = terminalInfoTrim(data, terminalInfoArrayLength);
          // 1、终端基本信息验证
          if (!(terminalInfo[index1] != null && !StringUtils.isEmpty(terminalInfo[index1].trim()))) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.ESSENTIAL_TERMINALNAME_ERROR, "");
            failedCount++;
          } else if (!(terminalInfo[index2] != null && !StringUtils
              .isEmpty(terminalInfo[index2].trim()))) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.ESSENTIAL_RESOURCEID_ERROR, "");
            failedCount++;
          } else if (!(terminalInfo[index3] != null && !StringUtils
              .isEmpty(terminalInfo[index3].trim()))) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.ESSENTIAL_TERMINALSN_ERROR, "");
            failedCount++;
          } else if (!CommonUtils.isInteger(terminalInfo[index2])) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.RESOURCE_FOMART_ERROR, "");
            failedCount++;
          } else {
            // 2、查询产品ID是否存在
            resourceSpec = resourceSpecService
                .findResourceSpecSimpleBySpecId(Long.parseLong(terminalInfo[index2]));
            if (resourceSpec == null) {
              generateImportDetailLog(logId, data, "1",
                  TerminalConsts.FIND_RESOURCE_FAILED, "");
              failedCount++;
            } else {
              // 3、保存终端信息
              saveTerminalFromImport(terminalInfo, data, logId, null);
            }
          }

        } catch (DataIntegrityViolationException d) {
          catchIdxException(d, logId, data);
        } catch (Exception ex) {
          log.error("saveTerminalInfo error: ", ex);
          String errMsg = ex.getMessage();
          // Messages of 4000 or more characters are cut to their first 3999; a null message is
          // stored as null.
          if (errMsg != null && errMsg.length() >= errMsgLength) {
            errMsg = errMsg.substring(0, (errMsgLength - 1));
          }
          generateImportDetailLog(logId, data, "1",
              errMsg, "");
          failedCount++;
        }

      }
    }

    // 4、更新导入批次日志（成功数、失败数、日志状态）
    importLog.setName(fileName);
    importLog.setLogType("4");
    importLog.setTotalCount(totalCount);
    importLog.setSuccessCount(sucessCount);
    importLog.setFailedCount(failedCount);
    // Status "1" marks a batch with any failed row; "0" means every row succeeded or there were no
    // rows, e.g. 10 rows with 1 failure give "1".
    if (failedCount == 0) {
      importLog.setStatus("0");
    } else {
      importLog.setStatus("1");
    }
    // Saved again on the object returned by the first save, which carries the logId, so the final
    // counts and status belong to the same batch log.
    importLog = importLogService.saveImportLog(importLog);

    return importLog;

  }


  /**
   * @param logId
   * @param importData
   * @param importResult
   * @param failReason
   * @param remarks
   * @Description: 创建导入日志明细
   */
  private void generateImportDetailLog(Long logId, String importData, String importResult,
      String failReason, String remarks) {

    // Throughout this class, result "0" marks successful rows and "1" failed ones; remarks carry
    // the terminal id in the binding import and are empty in the terminal import.
    ImportLogDetail importLogDetail = new ImportLogDetail();
    importLogDetail.setLogId(logId);
    importLogDetail.setImportData(importData);
    importLogDetail.setImportResult(importResult);
    importLogDetail.setFailedReason(failReason);
    importLogDetail.setRemarks(remarks);

    importLogDetailService.saveImportLogDetail(importLogDetail);
  }

  /**
   * @param file
   * @param logType
   * @Description: 文件流转换为数组列表
   */

  private List<String> getFileData(MultipartFile file, String logType) {

    List<String> dataList = new ArrayList<String>();
    String tempString = "";
    BufferedReader br = null;

    try {
      //打开文件
      try (InputStreamReader reader = new InputStreamReader(file.getInputStream(),
          StandardCharsets.UTF_8)) {
        //将文件内容列表存入
        br = new BufferedReader(reader);
        // Lines, header included, are kept as read, without trimming or filtering, so a blank line
        // becomes a row that fails the first required-column check.
        while ((tempString = br.readLine()) != null) {
          dataList.add(tempString);
        }
      }
    } catch (Exception e) {
      log.error("读取文件数据失败: ", e);

      ImportLog importLog = new ImportLog();
      importLog.setName(file.getOriginalFilename());
      importLog.setLogType(logType);
      importLog.setTotalCount(0L);
      importLog.setSuccessCount(0L);
      importLog.setFailedCount(0L);
      importLog.setStatus("1");
      // Any read failure is rethrown as BaseException, so the caller never starts a batch for an
      // unreadable upload.
      throw new BaseException("读取文件数据失败：", e.getMessage());
    } finally {
      // br wraps the reader that try-with-resources has already closed; closing it again here only
      // logs an IOException if one occurs.
      try {
        if (null != br) {
          br.close();
          br = null;
        }
      } catch (IOException e) {
        log.error("close reader exception: ", e);
      }
    }

    return dataList;

  }

  /**
   * @param dataList
   * @param fileName
   * @Description: 批量导入EC卡和终端绑定关系
   */
  private synchronized ImportLog saveBindingCardAndTerminal(List<String> dataList, String fileName) {
    // Same header rule as the terminal import, e.g. 6 lines give a total of 5; counters are reset
    // under the method's lock before the loop.
    Long totalCount = (long) Math.max(dataList.size() - 1, 0);
    sucessCount = 0;
    failedCount = 0;

    ImportLog importLog = new ImportLog();
    importLog.setName(fileName);
    importLog.setLogType("5");
    importLog.setTotalCount(totalCount);
    importLog.setSuccessCount(0L);
    importLog.setFailedCount(0L);
    importLog.setStatus("0");
    // 保存导入日志
    importLog = importLogService.saveImportLog(importLog);
    Long logId = importLog.getLogId();

    if (!(dataList == null) && dataList.size() != 0) {

      List<Long> customerIds = null;

      CustomerIdAndCardIdReqDto customerIdAndCardIdReqDto = null;
      QuerySubscriberStatusRespDto querySubscriberStatusRespDto = null;

      String data = null;
      String terminalInfo[] = null;
      for (int i = 1; i < dataList.size(); i++) {
        data = dataList.get(i);
        try {
          // Four slots hold columns 0 to 3; a row with a fifth field throws from terminalInfoTrim
          // and is recorded as a generic failure.
          terminalInfo = terminalInfoTrim(data, index4);
          // Checks terminal id (column 0), customer id (column 2) and card number (column 3) in
          // that order and reports only the first one missing.
          if (terminalInfo[0] == null || StringUtils.isEmpty(terminalInfo[0].trim())) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.ESSENTIAL_TERMINALID_ERROR, "");
            failedCount++;
          } else if (terminalInfo[2] == null || StringUtils.isEmpty(terminalInfo[2].trim())) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.ESSENTIAL_CUSTID_ERROR, "");
            failedCount++;
          } else if (terminalInfo[3] == null || StringUtils.isEmpty(terminalInfo[3].trim())) {
            generateImportDetailLog(logId, data, "1",
                TerminalConsts.ESSENTIAL_CARDNO_ERROR, "");
            failedCount++;
          } else {
            customerIds = new ArrayList<Long>();
            // A non-numeric customer id throws NumberFormatException here, which the generic catch
            // records with its message.
            customerIds.add(Long.parseLong(terminalInfo[2]));

            customerIdAndCardIdReqDto = new CustomerIdAndCardIdReqDto();
            customerIdAndCardIdReqDto.setCustomerIdList(customerIds);
            customerIdAndCardIdReqDto.setCardNo(terminalInfo[index3]);
            // The card query takes a one-element customer list plus the card number; its response
            // supplies the customer and card identifiers applied in saveTerminalForBuildCard.
            querySubscriberStatusRespDto = cardAdapterService.querySubscriberStatus(customerIdAndCardIdReqDto);

            saveTerminalForBuildCard(querySubscriberStatusRespDto, terminalInfo, data, logId);
          }

        } catch (DataIntegrityViolationException d) {
          catchIdxException(d, logId, data);

        } catch (Exception ex) {
          log.error("saveCardInfo error: ", ex);
          String errMsg = ex.getMessage();
          if (errMsg != null && errMsg.length() >= errMsgLength) {
            // Here the cut keeps 3998 characters, e.g. a 4000-character message becomes its first
            // 3998.
            errMsg = errMsg.substring(0, (errMsgLength - 2));
          }
          generateImportDetailLog(logId, data, "1",
              errMsg, "");
          failedCount++;
        }
      }
    }

    // logId is set again explicitly so the final save carries the id of the batch log created
    // above.
    importLog.setLogId(logId);
    importLog.setName(fileName);
    importLog.setLogType("5");
    importLog.setTotalCount(totalCount);
    importLog.setSuccessCount(sucessCount);
    importLog.setFailedCount(failedCount);
    if (failedCount == 0) {
      importLog.setStatus("0");
    } else {
      importLog.setStatus("1");
    }

    importLog = importLogService.saveImportLog(importLog);

    return importLog;

  }

  /**
   * Attaches card data to an existing terminal, which must already exist under the customer id
   * returned by the card query; otherwise the row fails with TERMINAL_CUSTOMER_DIFFERENCE. Both
   * failed and successful rows record the terminal id in the detail remarks.
   */
  private void saveTerminalForBuildCard(QuerySubscriberStatusRespDto querySubscriberStatusRespDto,
      String[] terminalInfo, String data, Long logId) {

    // 卡查询结果为空时无法取得客户ID
    if (querySubscriberStatusRespDto == null) {
      generateImportDetailLog(logId, data, "1",
          TerminalConsts.FIND_CARDNO_FAILED, terminalInfo[0].toString());
      failedCount++;
      return;
    }

    // The lookup uses the customer id from the card query, not column 2 of the row, so column 2
    // matters only as the query input.
    Terminal terminal = terminalService
        .findByResourceIdAndCustomerId(terminalInfo[0], querySubscriberStatusRespDto.getCustomerId());
    TerminalDto terminalDto = new TerminalDto();
    terminalDto.setResourceId(terminalInfo[0]);

    if (terminal == null) {
      generateImportDetailLog(logId, data, "1",
          TerminalConsts.TERMINAL_CUSTOMER_DIFFERENCE, terminalInfo[0].toString());
      failedCount++;
    } else {

      // ICCID, MSISDN and IMSI come from the card query; saving them can hit the unique indexes
      // that catchIdxException recognizes, through the caller's catch.
      terminal.setCustomerId(querySubscriberStatusRespDto.getCustomerId());
      terminal.setIccid(querySubscriberStatusRespDto.getIccid());
      terminal.setMsisdn(querySubscriberStatusRespDto.getMsisdn());
      terminal.setImsi(querySubscriberStatusRespDto.getImsi());

      terminalService.saveTerminal(terminal);

      generateImportDetailLog(logId, data, "0", "",
          terminal.getResourceId().toString());
      sucessCount++;
    }
  }


}
