// Stand-in for the platform's CSV export helper: streams a UTF-8 CSV attachment (BOM, title, rows) into the response.
package com.ai.bss.infrastructure.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV downloads.
 */
public final class ExportCsvUtils {

    private static final Logger log = LoggerFactory.getLogger(ExportCsvUtils.class);

    private static final String LINE_END = "\r\n";

    private static final char BOM = '\uFEFF';

    private ExportCsvUtils() {
    }

    /**
     * Writes a CSV attachment into {@code response}: Content-Type text/csv;charset=UTF-8, the file
     * name URL-encoded as UTF-8 (".csv" added when the name has no extension), a UTF-8 BOM, the
     * {@code title} line, then at most {@code limit} lines of {@code dataList} (all when limit &lt;= 0;
     * a null list gives the title only). The stream is flushed and closed, so nothing written to
     * the response afterwards reaches the client.
     *
     * @return true when written, false on an I/O (or other) failure; never throws
     */
    public static boolean exportFile(String fileName, String title, List<String> dataList, int limit,
            HttpServletResponse response) {
        if (response == null) {
            log.error("exportFile {}: no response", fileName);
            return false;
        }
        String name = fileName == null || fileName.trim().isEmpty() ? "export" : fileName.trim();
        if (name.lastIndexOf('.') <= 0) {
            name = name + ".csv";
        }
        try {
            String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/csv;charset=UTF-8");
            response.setHeader("Content-Disposition",
                    "attachment;filename=" + encoded + ";filename*=UTF-8''" + encoded);
            OutputStream out = response.getOutputStream();
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            writer.write(BOM);
            if (title != null) {
                writer.write(title);
                writer.write(LINE_END);
            }
            if (dataList != null) {
                int max = limit <= 0 ? dataList.size() : Math.min(limit, dataList.size());
                for (int i = 0; i < max; i++) {
                    String line = dataList.get(i);
                    writer.write(line == null ? "" : line);
                    writer.write(LINE_END);
                }
            }
            writer.flush();
            writer.close();
            return true;
        } catch (IOException e) {
            log.error("exportFile {} failed: {}", name, e.getMessage());
            return false;
        } catch (RuntimeException e) {
            log.error("exportFile {} failed", name, e);
            return false;
        }
    }
}
