/*
 * Writes a list of row objects to the servlet response as a one-sheet xlsx download. Both public
 * methods funnel into write, where EasyExcel builds the columns from the row class and any I/O
 * failure becomes a business exception.
 */
package com.eltavel.outpatient.api.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.support.ExcelTypeEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把数据写成 xlsx 下载
 */
public class EasyExcelUtil {

    private static final Logger log = LoggerFactory.getLogger(EasyExcelUtil.class);

    /**
     * 按表头类导出一页
     */
    public static <T> void exportExcel(HttpServletResponse response, String fileName, String sheetName, List<T> data, Class<T> clazz) {
        write(response, fileName, sheetName, data, clazz, null);
    }

    /**
     * 按表头对象的类导出一页，可排除部分列（字段名）
     */
    public static <T> void exportExcelSheet(HttpServletResponse response, String fileName, String sheetName, T head, List<T> data,
                                            Set<String> excludeColumnFieldNames) {
        // Only head's runtime class is used, so head must not be null, and its field values are
        // never written.
        write(response, fileName, sheetName, data, head.getClass(), excludeColumnFieldNames);
    }

    private static void write(HttpServletResponse response, String fileName, String sheetName, List<?> data, Class<?> clazz,
                              Set<String> excludeColumnFieldNames) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        try {
            // URLEncoder turns spaces into +, which does not mean a space in a percent-encoded
            // filename*, so each + becomes %20. For example, "month report" is sent as
            // month%20report.xlsx.
            String name = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
            response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + name + ExcelTypeEnum.XLSX.getValue());
            OutputStream out = response.getOutputStream();
            EasyExcel.write(out, clazz).excludeColumnFieldNames(excludeColumnFieldNames).sheet(sheetName).doWrite(data);
        } catch (IOException e) {
            // A true condition always throws, so the caller sees a BusinessException with code 500
            // instead of the IOException.
            ExceptionUtils.createException(log, true, "500", "导出Excel失败：" + fileName + "，" + e.getMessage());
        }
    }
}
