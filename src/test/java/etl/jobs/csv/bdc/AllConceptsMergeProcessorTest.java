/*
 * Tests AllConceptsMergeProcessor end to end: one test merges a temporary directory of CSV files
 * named through the beforeRemoval.dir property and compares allConcepts.csv with the input rows,
 * micro signs turned into backslashes; the other runs the job in a child JVM and expects exit
 * status 1 with an error message on bad input.
 */
package etl.jobs.csv.bdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AllConceptsMergeProcessorTest {

    private static final String HEADER = "PATIENT_NUM,CONCEPT_PATH,NVAL_NUM,TVAL_CHAR,DATE_TIME";
    private static final int ROWS = 5000;

    @TempDir
    Path tempDir;

    /** Writes an input file of ROWS rows under one root node and returns its rows, normalized. */
    private List<String> writeInput(Path dir, String name, String root, String separator) throws IOException {
        // Only data rows are returned: the header and the blank line added after row 10 go into
        // the file but are not expected in the output.
        List<String> lines = new ArrayList<>(List.of(HEADER));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < ROWS; i++) {
            // With separator µ, row 0 of a1 gets the path µROOTAµa1_allConcepts.csvµvar0µ, which
            // the expected copy holds as \ROOTA\a1_allConcepts.csv\var0\.
            String path = separator + root + separator + name + separator + "var" + i + separator;
            String row = i + "," + path + "," + (i * 0.5) + ",text " + i + " of " + name + ",2020-01-01";
            lines.add(row);
            expected.add(row.replace('\u00B5', '\\'));
            if (i == 10) {
                lines.add("");
            }
        }
        Files.write(dir.resolve(name), lines, StandardCharsets.UTF_8);
        return expected;
    }

    @Test
    void mergesEveryRowWholeWithMicroSignsTurnedIntoBackslashes() throws IOException {
        Path input = Files.createDirectory(tempDir.resolve("beforeRemoval"));
        Path output = tempDir.resolve("out");
        List<String> expected = new ArrayList<>();
        expected.addAll(writeInput(input, "a1_allConcepts.csv", "ROOTA", "\u00B5"));
        expected.addAll(writeInput(input, "a2_allConcepts.csv", "ROOTA", "\\"));
        expected.addAll(writeInput(input, "b1_allConcepts_part.csv", "ROOTB", "\u00B5"));
        // Neither the header-only file nor other.csv adds expected rows, so the row of other.csv
        // must not reach the output.
        Files.writeString(input.resolve("empty_allConcepts.csv"), HEADER + "\n");
        Files.writeString(input.resolve("other.csv"), HEADER + "\n1,\u00B5OTHER\u00B5x\u00B5,1,,\n");

        // Cleared in finally so the property does not leak into later tests in the same JVM.
        System.setProperty("beforeRemoval.dir", input.toString());
        try {
            AllConceptsMergeProcessor.main(new String[]{"-writedir", output.toString()});
        } finally {
            System.clearProperty("beforeRemoval.dir");
        }

        List<String> lines = Files.readAllLines(output.resolve("allConcepts.csv"), StandardCharsets.UTF_8);
        assertEquals("\"PATIENT_NUM\",\"CONCEPT_PATH\",\"NVAL_NUM\",\"TVAL_CHAR\",\"DATE_TIME\"", lines.get(0));
        List<String> rows = new ArrayList<>(lines.subList(1, lines.size()));
        Set<String> inputRows = new HashSet<>(expected);
        // Shows at most three output rows that match no input row, so a failure gives samples
        // instead of thousands of lines.
        assertEquals(List.of(), rows.stream().filter(row -> !inputRows.contains(row)).limit(3).toList(),
                "rows that no input file holds");
        // Sorting both lists makes row order free, while every row must still appear exactly as
        // often as in the input.
        rows.sort(null);
        expected.sort(null);
        assertTrue(expected.equals(rows), "output rows differ from the input rows");
    }

    /** Runs the job in its own JVM, as a user starts it, and returns its exit status and output. */
    private String runInChildJvm(Path input) throws Exception {
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-DbeforeRemoval.dir=" + input,
                AllConceptsMergeProcessor.class.getName(),
                "-writedir", tempDir.resolve("out").toString())
                .redirectErrorStream(true)
                .start();
        // The merged output is read to its end before waitFor, so a full pipe cannot stall the
        // child; stderr joins it through redirectErrorStream.
        String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return "exit " + process.waitFor() + "\n" + printed;
    }

    @Test
    void failuresExitWithStatusOne() throws Exception {
        String printed = runInChildJvm(tempDir.resolve("missing"));
        assertTrue(printed.startsWith("exit 1\n") && printed.contains("ERROR: Input directory does not exist"), printed);

        Path input = Files.createDirectory(tempDir.resolve("latin1"));
        // ISO-8859-1 stores µ as the single byte 0xB5, which is not valid UTF-8, so reading this
        // file is expected to fail.
        Files.write(input.resolve("latin1_allConcepts.csv"),
                (HEADER + "\n1,\u00B5ROOTA\u00B5x\u00B5,1,,\n").getBytes(StandardCharsets.ISO_8859_1));
        printed = runInChildJvm(input);
        assertTrue(printed.startsWith("exit 1\n") && printed.contains("ERROR: Error reading file latin1_allConcepts.csv"), printed);
    }
}
