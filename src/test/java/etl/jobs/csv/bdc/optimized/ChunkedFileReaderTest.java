/*
 * Tests ChunkedFileReader: chunks must tile the file and give back its lines in order, a line
 * break inside a quoted field must not end a chunk, and an empty file gives no chunks.
 */
package etl.jobs.csv.bdc.optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkedFileReaderTest {

    @TempDir
    Path tempDir;

    @Test
    void chunksCoverTheFileAndSplitOnlyAtLineEnds() throws IOException {
        List<String> lines = new ArrayList<>();
        for (int i = 0; lines.size() < 40000; i++) {
            lines.add(i + ",\u00B5ROOT\u00B5var" + i + "\u00B5," + (i * 0.5) + ",text " + i + ",2020-01-01");
        }
        Path file = tempDir.resolve("big_allConcepts.csv");
        Files.write(file, lines, StandardCharsets.UTF_8);
        // Guards the test input: the file must pass 2 MiB before the reader is expected to split
        // it into two or more chunks.
        assertTrue(Files.size(file) > 2 * 1024 * 1024);

        ChunkedFileReader reader = new ChunkedFileReader(file, 1);
        List<ChunkedFileReader.FileChunk> chunks = reader.splitIntoChunks();

        assertTrue(chunks.size() >= 2);
        long offset = 0;
        List<String> readBack = new ArrayList<>();
        for (ChunkedFileReader.FileChunk chunk : chunks) {
            // Each chunk must begin where the previous one ended, leaving no gap or overlap.
            assertEquals(offset, chunk.offset);
            offset += chunk.length;
            readBack.addAll(reader.readChunkAsLines(chunk));
        }
        assertEquals(Files.size(file), offset);
        assertEquals(lines, readBack);
    }

    @Test
    void quotedLineBreakAtTheTargetOffsetStaysInItsRow() throws IOException {
        String quotedRow = "1,\"" + "a".repeat(1024 * 1024) + "\nend of field\",x\n";
        Path file = tempDir.resolve("quoted_allConcepts.csv");
        Files.writeString(file, quotedRow + "2,b\n".repeat(100000));

        // The quoted field holds 1 MiB of 'a' and then a line break; the first chunk must run to
        // the end of the whole row, and since the row is ASCII its character count equals its byte
        // length.
        assertEquals(quotedRow.length(), new ChunkedFileReader(file, 1).splitIntoChunks().get(0).length);
    }

    @Test
    void emptyFileHasNoChunks() throws IOException {
        Path file = Files.createFile(tempDir.resolve("empty.csv"));
        assertEquals(List.of(), new ChunkedFileReader(file, 1).splitIntoChunks());
    }
}
