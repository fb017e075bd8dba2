/*
 * Checks that PerformanceMonitor reports one line per operation, in order of first start, with
 * repeated runs counted together.
 */
package etl.jobs.csv.bdc.optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PerformanceMonitorTest {

    @Test
    void reportHasOneLinePerOperationWithItsRuns() {
        PerformanceMonitor monitor = new PerformanceMonitor();
        // total_merge starts first and stays open around both file_discovery runs, so it leads the
        // report with 1 run while file_discovery has 2.
        monitor.startOperation("total_merge");
        monitor.startOperation("file_discovery");
        monitor.endOperation("file_discovery");
        monitor.startOperation("file_discovery");
        monitor.endOperation("file_discovery");
        monitor.endOperation("total_merge");

        // \R splits on any line break, as the report ends lines with %n, the platform separator.
        String[] lines = monitor.getStatistics().getDetailedReport().split("\\R");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("total_merge: 1 runs"), lines[0]);
        assertTrue(lines[1].startsWith("file_discovery: 2 runs"), lines[1]);
    }
}
