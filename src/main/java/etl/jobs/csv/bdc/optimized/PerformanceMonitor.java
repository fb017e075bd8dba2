package etl.jobs.csv.bdc.optimized;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PerformanceMonitor -- Times named operations of a job.
 *
 * <p>Each operation is timed from {@link #startOperation(String)} to {@link #endOperation(String)};
 * the statistics keep how many times it ran and its total and average time, in the order the
 * operations were first started.
 */
public class PerformanceMonitor {

    /** Start time in nanoseconds of each running operation */
    private final Map<String, Long> startTimes = new HashMap<>();

    /** Completed runs of each operation, in order of first start */
    private final Map<String, OperationStats> operations = new LinkedHashMap<>();

    /**
     * Start timing an operation.
     *
     * @param name the operation name
     */
    public void startOperation(String name) {
        operations.putIfAbsent(name, new OperationStats(0, 0));
        startTimes.put(name, System.nanoTime());
    }

    /**
     * Stop timing an operation and add the run to its statistics.
     *
     * @param name the operation name
     */
    public void endOperation(String name) {
        long elapsed = System.nanoTime() - startTimes.remove(name);
        OperationStats stats = operations.get(name);
        operations.put(name, new OperationStats(stats.count + 1, stats.totalNanos + elapsed));
    }

    /**
     * Get the statistics of all operations so far.
     *
     * @return the statistics
     */
    public Statistics getStatistics() {
        return new Statistics(new LinkedHashMap<>(operations));
    }

    /**
     * Figures of one operation
     *
     * @param count      number of completed runs
     * @param totalNanos total time of the completed runs in nanoseconds
     */
    public record OperationStats(long count, long totalNanos) {

        public double totalMs() {
            return totalNanos / 1_000_000.0;
        }

        public double averageMs() {
            return count > 0 ? totalMs() / count : 0.0;
        }
    }

    /**
     * Statistics of all operations, in order of first start
     *
     * @param operations figures of each operation by name
     */
    public record Statistics(Map<String, OperationStats> operations) {

        /**
         * One line per operation: its runs, total and average milliseconds.
         *
         * @return the report
         */
        public String getDetailedReport() {
            StringBuilder sb = new StringBuilder();
            operations.forEach((name, stats) -> sb.append(String.format("%s: %d runs, total %.2f ms, average %.2f ms%n",
                    name, stats.count(), stats.totalMs(), stats.averageMs())));
            return sb.toString();
        }
    }
}
