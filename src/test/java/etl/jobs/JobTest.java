/*
 * Checks how Job chooses its output folder: the writedir property gets a trailing slash, a
 * -writedir argument wins over it, and naming a missing properties file makes buildProperties
 * throw.
 */
package etl.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobTest {

    @TempDir
    Path tempDir;

    @Test
    void writeDirComesFromThePropertiesFileUnlessGivenOnTheCommandLine() throws IOException {
        Path properties = Files.writeString(tempDir.resolve("job.properties"), "writedir=from/properties\n");

        String[] args = {"-propertiesfile", properties.toString()};
        Job.setVariables(args, Job.buildProperties(args));
        assertEquals("from/properties/", Job.WRITE_DIR);

        // WRITE_DIR is static, so this run overwrites the earlier value; "from/args/" already ends
        // in '/' and stays as given.
        String[] both = {"-propertiesfile", properties.toString(), "-writedir", "from/args/"};
        Job.setVariables(both, Job.buildProperties(both));
        assertEquals("from/args/", Job.WRITE_DIR);

        String[] missing = {"-propertiesfile", tempDir.resolve("missing.properties").toString()};
        assertThrows(IOException.class, () -> Job.buildProperties(missing));
    }
}
