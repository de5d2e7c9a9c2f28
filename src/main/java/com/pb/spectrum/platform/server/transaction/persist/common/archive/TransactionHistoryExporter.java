package com.pb.spectrum.platform.server.transaction.persist.common.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes archived history items as Excel (.xls) workbooks into one folder, and zips that folder.
 */
public class TransactionHistoryExporter {

    private static final String[] ITEM_HEADER = {"Id", "Number", "Name", "User", "Type", "Started", "Finished",
            "Status", "Processed", "Succeeded", "Failed", "Malformed", "Comments", "Reports"};

    private static final String[] CHILD_HEADER = {"", "Activity", "State", "Return Code", "Started", "Finished",
            "Comment"};

    private final String directory;

    public TransactionHistoryExporter(String directory) {
        this.directory = directory;
    }

    /**
     * Writes the items into a new workbook "name.xls" in the folder, which is created when missing.
     * A row follows each item for each of its children, the child's values starting in the second
     * column. An existing file is never overwritten: the next free of "name_1.xls", "name_2.xls"…
     * is used instead.
     */
    public void createReportXLS(List<TransactionHistoryItem> items, String name) throws IOException {
        Path dir = Files.createDirectories(Paths.get(directory));
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet(name);
            HSSFCellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
            int rowNum = 0;
            writeRow(sheet.createRow(rowNum++), dateStyle, (Object[]) ITEM_HEADER);
            if (items.stream().anyMatch(i -> !i.getChildren().isEmpty())) {
                writeRow(sheet.createRow(rowNum++), dateStyle, (Object[]) CHILD_HEADER);
            }
            for (TransactionHistoryItem item : items) {
                writeRow(sheet.createRow(rowNum++), dateStyle, item.getId(), item.getNum(), item.getName(),
                        item.getUser(), item.getType(), item.getStarted(), item.getFinished(), item.getStatus(),
                        item.getProcessed(), item.getSucceeded(), item.getFailed(), item.getMalformed(),
                        String.join("\n", item.getComments()), item.getReportCount());
                for (TransactionHistoryItemChild child : item.getChildren()) {
                    writeRow(sheet.createRow(rowNum++), dateStyle, null, child.getLabel(), child.getState(),
                            child.getReturnCode(), child.getStarted(), child.getFinished(), child.getComment());
                }
            }
            Path file = dir.resolve(name + ".xls");
            for (int i = 1; Files.exists(file); i++) {
                file = dir.resolve(name + "_" + i + ".xls");
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                workbook.write(out);
            }
        }
    }

    /** Numbers become numeric cells, dates date cells, nulls stay empty, anything else text. */
    private static void writeRow(HSSFRow row, HSSFCellStyle dateStyle, Object... values) {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value == null) {
                continue;
            }
            HSSFCell cell = row.createCell(i);
            if (value instanceof Number) {
                cell.setCellValue(((Number) value).doubleValue());
            } else if (value instanceof Date) {
                cell.setCellValue((Date) value);
                cell.setCellStyle(dateStyle);
            } else {
                cell.setCellValue(value.toString());
            }
        }
    }

    /**
     * Zips the files under the folder into zipFileName, entry names relative to the folder. A
     * missing folder gives an empty zip; the zip's parent folder is created when missing.
     */
    public static void zipDir(String zipFileName, String directory) throws IOException {
        Path dir = Paths.get(directory);
        File zipFile = new File(zipFileName).getAbsoluteFile();
        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (!Files.isDirectory(dir)) {
                return;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir)) {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
