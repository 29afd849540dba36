/*
 * Reads a grading matrix CSV into a GradingMatrixModel, adding one test group per record from its
 * "test group", "minus percent" and "description" columns. Input comes from a Supplier so the
 * stream can be opened twice: the file is first parsed with commas, and if that yields fewer than
 * three header names it is reopened and parsed with semicolons. A leading UTF-8 byte order mark is
 * skipped before parsing. load tries a file of the default name in the working directory and falls
 * back to the classpath resource.
 */
package hr.fer.junit.grading.csv;

import hr.fer.junit.grading.GradingMatrixModel;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class GradingMatrixCsvLoader {

    public static final String DEFAULT_FILE_NAME = "gradingMatrix.csv";

    private static final String DESCRIPTION_HEADER = "description";
    private static final String MINUS_PERCENT_HEADER = "minus percent";
    private static final String TEST_GROUP_HEADER = "test group";

    /**
     * Needs a stream that supports mark and reset, which is why both loaders wrap their streams in
     * BufferedInputStream. If the first three bytes are not the UTF-8 BOM, reset rewinds so
     * nothing is consumed; if fewer than three bytes exist, the unread slots stay zero and the
     * stream is also rewound.
     */
    private static InputStream skipBomIfExists(InputStream in) {
        try {
            in.mark(10);
            byte[] bom = new byte[3];
            in.read(bom);

            if (bom[0] != (byte) 0xEF || bom[1] != (byte) 0xBB || bom[2] != (byte) 0xBF)
                in.reset();


        } catch (IOException e) {
            throw new RuntimeException("Can not read CSV file", e);
        }

        return in;
    }

    static CSVParser loadCsv(Supplier<InputStream> inputStreamSupplier) throws IOException {
        // The BOM must go before the reader is created, otherwise it would become part of the
        // first header name and the lookups by name would miss that column.
        Reader in = new InputStreamReader(skipBomIfExists(inputStreamSupplier.get()), StandardCharsets.UTF_8);
        CSVParser records = createExcelParserWithCommaDelimiter().parse(in);

        // A semicolon-separated file parsed with commas gives a single header such as "test
        // group;minus percent;description", so the count is 1 and the file is read again from a
        // fresh stream with ';'.
        if (records.getHeaderNames().size() < 3) {
            records.close();
            in = new InputStreamReader(skipBomIfExists(inputStreamSupplier.get()), StandardCharsets.UTF_8);
            records = createExcelParserWithSemiColonDelimiter().parse(in);
        }

        return records;
    }

    private static CSVFormat createExcelParserWithCommaDelimiter() {
        // setHeader with no names takes the first record as the header, and setSkipHeaderRecord
        // keeps that row out of the records; missing column names are allowed, so empty header
        // cells do not stop parsing.
        return CSVFormat.DEFAULT
                .builder()
                .setIgnoreEmptyLines(false)
                .setAllowMissingColumnNames(true)
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();
    }

    private static CSVFormat createExcelParserWithSemiColonDelimiter() {
        return CSVFormat.DEFAULT
                .builder()
                .setIgnoreEmptyLines(false)
                .setAllowMissingColumnNames(true)
                .setDelimiter(';')
                .setHeader()
                .setSkipHeaderRecord(true)
                .build();
    }

    public static GradingMatrixModel loadGradingMatrix(Supplier<InputStream> inputStreamSupplier) throws IOException {
        try (CSVParser parser = loadCsv(inputStreamSupplier)) {
            // try-with-resources closes the parser, and with it the underlying reader, after
            // conversion or on failure.
            return convertToGradingMatrix(parser);
        }
    }

    private static GradingMatrixModel convertToGradingMatrix(Iterable<CSVRecord> iterator) {
        GradingMatrixModel model = new GradingMatrixModel();

        for (var record : iterator) {
            // Columns are found by exact header name, so their order in the file does not matter;
            // a minus percent such as "10%" makes Integer.parseInt throw NumberFormatException.
            model.addTestGroup(record.get(TEST_GROUP_HEADER), Integer.parseInt(record.get(MINUS_PERCENT_HEADER)), record.get(DESCRIPTION_HEADER));
        }

        return model;
    }

    public static GradingMatrixModel loadFromClasspath() throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return loadGradingMatrix(() -> {
            // Buffered so skipBomIfExists can mark and reset the resource stream.
            return new BufferedInputStream(classLoader.getResourceAsStream(DEFAULT_FILE_NAME));
        });
    }

    public static GradingMatrixModel loadFromFile(Path path) throws IOException {
        return loadGradingMatrix(() -> {
            try {
                // Supplier cannot throw checked exceptions, so a failure to open the file is
                // rethrown as an unchecked RuntimeException.
                return new BufferedInputStream(Files.newInputStream(path));
            } catch (IOException e) {
                throw new RuntimeException("Can not load file " + path, e);
            }
        });
    }

    public static GradingMatrixModel load() throws IOException {
        try {
            // Any RuntimeException or IOException from the local file, including a bad number or a
            // missing column as well as a missing file, makes the loader use the classpath
            // resource instead.
            return loadFromFile(Path.of(DEFAULT_FILE_NAME));
        } catch (RuntimeException | IOException re) {
            return loadFromClasspath();
        }
    }
}
