/*
 * Feeds in-memory CSV files to TerminalImportService and reads TerminalExportService downloads
 * from mock HTTP responses. importFile prepends the header for the chosen import kind, details and
 * assertLog read the batch log and its per-row entries back from the log tables, and csv and row
 * parse a download and find a device in it. card inserts a subscriber row that binding imports
 * look up by customer and card number. Every test creates its own product, devices and cards with
 * unique values, so the tests can run against a shared database.
 */
package com.ai.bss.terminal;

import com.ai.bss.business.importlog.model.ImportLog;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.service.TerminalExportService;
import com.ai.bss.terminal.service.TerminalImportService;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** S17 (CSV imports of devices and of card bindings) and S18 (the four CSV downloads), through the service beans. */
public class TerminalImportExportTest extends ApiTestSupport {

    @Autowired
    private TerminalImportService importService;
    @Autowired
    private TerminalExportService exportService;

    private ImportLog importFile(boolean binding, String... rows) {
        // The binding header has a "-" placeholder column, so data rows also carry a second cell
        // that the import does not read.
        String text = (binding ? "设备ID,-,EC客户ID,卡号\n" : "设备ID,设备名称,产品ID,设备序列号,经度,纬度,备注\n")
                + String.join("\n", rows);
        // A unique file name keeps concurrent or repeated imports apart.
        MockMultipartFile file = new MockMultipartFile("file", "f" + unique() + ".csv", "text/csv",
                text.getBytes(StandardCharsets.UTF_8));
        return binding ? importService.importBindingCardAndTerminal(file) : importService.importTerminalInfo(file);
    }

    /** "result:reason" of each detail row of the log, in file order. */
    private List<String> details(ImportLog log) {
        // coalesce turns a missing reason into "", so a successful row reads "0:" and a failed one
        // "1:<reason>". Ordering by DETAIL_ID follows the order of lines in the file.
        return jdbcTemplate.queryForList("select concat(IMPORT_RESULT, ':', coalesce(FAILED_REASON, '')) from "
                + "imp_import_log_detail where LOG_ID = ? order by DETAIL_ID", String.class, log.getLogId());
    }

    /** The stored batch log: total, successes, failures and status ("1" when a row failed). */
    private void assertLog(ImportLog log, long total, long ok, long failed) {
        // For example, total 3, ok 2 and failed 1 must read "3,2,1,1", while 10 rows with no
        // failure read "10,10,0,0".
        assertEquals(total + "," + ok + "," + failed + "," + (failed == 0 ? 0 : 1), jdbcTemplate.queryForObject(
                "select concat_ws(',', TOTAL_COUNT, SUCCESS_COUNT, FAILED_COUNT, STATUS) from imp_import_log "
                        + "where LOG_ID = ?", String.class, log.getLogId()));
    }

    /** The CSV lines split into cells; the header must be the first; each data row ends with one separator. */
    private List<List<String>> csv(Consumer<MockHttpServletResponse> download) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        download.accept(response);
        String text = response.getContentAsString();
        // Every download must start with the U+FEFF byte-order mark, which substring(1) then drops
        // before splitting.
        assertTrue(text.startsWith("\uFEFF"));
        List<List<String>> lines = new ArrayList<>();
        for (String line : text.substring(1).split("\r\n")) {
            // The header is kept whole; each data row loses its last character, the trailing
            // separator.
            String cells = lines.isEmpty() ? line : line.substring(0, line.length() - 1);
            // A limit of -1 keeps trailing empty cells, so "a,," yields three cells and the width
            // check in row still holds.
            lines.add(Arrays.asList(cells.split(",", -1)));
        }
        return lines;
    }

    /** The data row with id in the given column, checked to be as wide as the header. */
    private List<String> row(List<List<String>> csv, int column, String id) {
        // Only data rows are scanned; every row before the match is also checked to be as wide as
        // the header.
        for (List<String> line : csv.subList(1, csv.size())) {
            assertEquals(line.toString(), csv.get(0).size(), line.size());
            if (id.equals(line.get(column))) {
                return line;
            }
        }
        // On a miss, the whole parsed CSV goes into the failure message.
        throw new AssertionError(id + " not in " + csv);
    }

    private String card(long customerId) {
        long u = unique();
        // The five values share u: "C"+u is the card number used in import rows, and "IC", "MS"
        // and "IM" plus u are the identifiers later expected on the bound device.
        jdbcTemplate.update("insert into card_subscriber values (?, ?, ?, ?, ?)", "C" + u, customerId, "IC" + u,
                "MS" + u, "IM" + u);
        return String.valueOf(u);
    }

    @Test
    public void importTerminalInfoSavesRowsWithPositionsAndLogsEachLine() {
        long spec = newProduct("导入" + unique(), 701002001L, 701003001L);
        String id = String.valueOf(unique()), sn = "SN" + unique();
        // Row one has no device id and a product id padded with spaces, yet it succeeds. Row two
        // gives its own id but no coordinates. Row three has no serial and must fail.
        ImportLog log = importFile(false, ",甲,  " + spec + "," + sn + "a,116.39,39.91,备注",
                id + ",乙," + spec + "," + sn + "b", ",丙," + spec + ",,1,2");
        assertLog(log, 3, 2, 1);
        assertEquals(Arrays.asList("0:", "0:", "1:设备序列号不能为空"), details(log));
        Map<String, Object> a = jdbcTemplate.queryForMap("select t.RESOURCE_NAME, t.CUST_ID, t.REMARKS, "
                + "p.LONGITUDE, p.LATITUDE from res_terminal t join res_position p on p.POSITION_ID = t.POSITION_ID "
                + "where t.SPEC_ID = ? and t.TERMINAL_SN = ?", spec, sn + "a");
        // The expected values are, in order, name, customer 114, remark, longitude and latitude.
        assertEquals(Arrays.asList("甲", 114L, "备注", "116.39", "39.91"), new ArrayList<>(a.values()));
        assertEquals(sn + "b", jdbcTemplate.queryForObject("select TERMINAL_SN from res_terminal where RESOURCE_ID = ?",
                String.class, id));
    }

    @Test
    public void importTerminalInfoRejectsMissingColumnsBadProductsAndDuplicateSerials() {
        long spec = newProduct("导入" + unique(), 701002001L, 701003001L);
        String sn = jdbcTemplate.queryForObject("select TERMINAL_SN from res_terminal where RESOURCE_ID = ?",
                String.class, newTerminal(spec, "已有"));
        // Each of the five rows fails a different check: no name; only two cells; "x" as product
        // id; an unknown product id; and a serial already held by a stored terminal.
        ImportLog log = importFile(false, ",," + spec + ",SN1", ",丁", ",丁,x,SN2", ",丁,99999999999,SN3",
                ",丁," + spec + "," + sn);
        assertLog(log, 5, 0, 5);
        assertEquals(Arrays.asList("1:设备名称不能为空", "1:产品ID不能为空", "1:设备ID格式错误", "1:产品ID不存在",
                "1:设备序列号已存在"), details(log));
    }

    @Test
    public void concurrentImportsCountOnlyTheirOwnRows() throws Exception {
        long spec = newProduct("并发" + unique(), 701002001L, 701003001L);
        // Every good row is valid and every bad row lacks a name, so the two logs must differ
        // completely.
        String[] good = new String[10], bad = new String[10];
        for (int i = 0; i < 10; i++) {
            good[i] = ",并发" + i + "," + spec + ",SN" + unique();
            bad[i] = ",," + spec + ",SN" + unique();
        }
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // The latch releases both imports at the same moment so that they overlap.
        CountDownLatch start = new CountDownLatch(1);
        Future<ImportLog> a = pool.submit(() -> { start.await(); return importFile(false, good); });
        Future<ImportLog> b = pool.submit(() -> { start.await(); return importFile(false, bad); });
        start.countDown();
        pool.shutdown();
        // Each log counts only the rows of its own file, despite running in parallel with the
        // other import.
        assertLog(a.get(), 10, 10, 0);
        assertLog(b.get(), 10, 0, 10);
    }

    @Test
    public void importBindingCardAndTerminalWritesTheCardOntoTheCustomersDevice() {
        long spec = newProduct("绑卡" + unique(), 701002001L, 701003001L);
        String d1 = newTerminal(spec, "设备1"), d2 = newTerminal(spec, "设备2"), d3 = newTerminal(spec, "设备3");
        // Two cards belong to customer 114 and one to customer 115.
        String c1 = card(114), c2 = card(114), other = card(115);
        // The second row leaves the placeholder empty, and still binds. The third pairs customer
        // 114 with customer 115's card and fails.
        ImportLog log = importFile(true, d1 + ",-,114,C" + c1, d2 + ",,114,C" + c2, d3 + ",-,114,C" + other);
        assertLog(log, 3, 2, 1);
        assertEquals(Arrays.asList("0:", "0:", "1:该EC客户下没有此卡"), details(log));
        assertEquals(Arrays.asList("IC" + c1, "MS" + c1, "IM" + c1), new ArrayList<>(jdbcTemplate.queryForMap(
                "select ICCID, MSISDN, IMSI from res_terminal where RESOURCE_ID = ?", d1).values()));
        // The failed binding leaves d3's ICCID null.
        assertEquals(null, jdbcTemplate.queryForObject("select ICCID from res_terminal where RESOURCE_ID = ?",
                String.class, d3));
    }

    @Test
    public void importBindingCardAndTerminalRejectsMissingColumnsForeignDevicesAndBoundCards() {
        long spec = newProduct("绑卡" + unique(), 701002001L, 701003001L);
        String d1 = newTerminal(spec, "设备1"), d2 = newTerminal(spec, "设备2");
        long customer = unique();
        String c1 = card(114), foreign = card(customer);
        // The seven rows are: no device; no customer; only three cells; customer "x"; a device
        // that is not the new customer's; a valid binding; and the same card again for a second
        // device.
        ImportLog log = importFile(true, ",-,114,C" + c1, d1 + ",-,,C" + c1, d1 + ",-,114", d1 + ",-,x,C" + c1,
                d1 + ",-," + customer + ",C" + foreign, d1 + ",-,114,C" + c1, d2 + ",-,114,C" + c1);
        assertLog(log, 7, 1, 6);
        List<String> details = details(log);
        assertEquals(Arrays.asList("1:设备ID不能为空", "1:EC客户ID不能为空", "1:卡号不能为空"), details.subList(0, 3));
        // The message for the non-numeric customer is not fixed; it only has to be a failure that
        // mentions "x".
        assertTrue(details.get(3), details.get(3).startsWith("1:") && details.get(3).contains("x"));
        assertEquals(Arrays.asList("1:该用户下没有此设备", "0:"), details.subList(4, 6));
        // Rebinding an already bound card is refused, naming whichever of its three identifiers
        // was checked.
        assertTrue(details.get(6), details.get(6).matches("1:(MSISDN|ICCID|IMSI)号不能重复绑定"));
    }

    @Test
    public void downloadsWriteRowsUnderTheirHeaders() throws Exception {
        signIn(session);
        String product = "导出" + unique();
        long spec = newProduct(product, 701002001L, 701003001L);
        String name = "导出" + unique(), d1 = newTerminal(spec, name), d2 = newTerminal(spec, name + "b");
        long u = unique();
        // Only d1 gets card identifiers and a VALID_DATE, so the detail and binding exports have
        // values to show for it.
        jdbcTemplate.update("update res_terminal set ICCID = ?, MSISDN = ?, IMSI = ?, VALID_DATE = now() "
                + "where RESOURCE_ID = ?", "IC" + u, "MS" + u, "IM" + u, d1);
        TerminalDto query = new TerminalDto();
        query.setCustomerIdList(new Long[] {114L});
        query.setSpecId(spec);

        // The export is filtered by customer 114 and by this test's product.
        List<List<String>> all = csv(r -> exportService.downloadTerminalAllInfo(query, r));
        assertEquals(Arrays.asList("设备ID", "设备名称", "所属产品", "生命周期", "设备状态"), all.get(0));
        assertEquals(Arrays.asList(d2, name + "b", product, "注册", "离线"), row(all, 0, d2));

        List<List<String>> details = csv(r -> exportService.downloadTerminalDetails(query, r));
        // There are three lines: the header and one row for each of the two devices.
        assertEquals(3, details.size());
        List<String> detail = row(details, 0, d1);
        // Column 2 is left unchecked; the rest are compared by index.
        assertEquals(Arrays.asList(d1, name, "MS" + u, product, "注册", "离线"),
                Arrays.asList(detail.get(0), detail.get(1), detail.get(3), detail.get(4), detail.get(5), detail.get(6)));
        // Column 7 must start with a four-digit year, which comes from VALID_DATE being set with
        // now().
        assertTrue(detail.get(7), detail.get(7).matches("\\d{4}-.+"));

        query.setResourceIdOrNa(name);
        List<List<String>> bound = csv(r -> exportService.downloadBindingCardAndTerminalAllInfo(query, r));
        // With the name filter set, the binding export has only the header and d1's row, even
        // though d2's name also starts with name.
        assertEquals(2, bound.size());
        // In this export the device id sits in column 1, and columns 1 to 5 are id, name, ICCID,
        // MSISDN and IMSI.
        assertEquals(Arrays.asList(d1, name, "IC" + u, "MS" + u, "IM" + u), row(bound, 1, d1).subList(1, 6));

        // The template has only the header, whose labels mark required and optional columns.
        assertEquals(Arrays.asList(Arrays.asList("设备ID(非必填)", "设备名称(必填)", "产品ID(必填)", "设备序列号(必填)",
                "经度", "纬度", "备注")), csv(exportService::downloadTemplate));
    }
}
