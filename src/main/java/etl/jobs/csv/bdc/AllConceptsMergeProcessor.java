package etl.jobs.csv.bdc;

import etl.jobs.Job;
import etl.jobs.csv.bdc.optimized.ConceptPathNormalizer;
import etl.jobs.csv.bdc.optimized.PerformanceMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllConceptsMergeProcessor extends Job {

    private static final Logger logger = LoggerFactory.getLogger(AllConceptsMergeProcessor.class);

    /**
     * CONCEPT_PATH is the second column; extractRootNodeFromFile reads index 1 on that assumption.
     */
    private static final String[] ALL_CONCEPTS_HEADERS = {"PATIENT_NUM", "CONCEPT_PATH", "NVAL_NUM", "TVAL_CHAR", "DATE_TIME"};
    private static final int BUFFER_SIZE_BYTES = 64 * 1024 * 1024; // 64MB buffer

    private static String BEFORE_REMOVAL_DIR = "./beforeRemoval/";

    private static PerformanceMonitor performanceMonitor;
    private static Semaphore rootGroupSemaphore;
    private static Semaphore fileSemaphore;

    public static void main(String[] args) {
        long startTime = System.currentTimeMillis();

        try {
            logger.info("=== AllConceptsMergeProcessor Starting ===");
            logger.info("Java Version: {}", System.getProperty("java.version"));
            logger.info("Available Processors: {}", Runtime.getRuntime().availableProcessors());

            performanceMonitor = new PerformanceMonitor();

            // Parse command line arguments and properties
            setVariables(args, buildProperties(args));

            // Override BEFORE_REMOVAL_DIR if needed
            String beforeRemovalDirProperty = System.getProperty("beforeRemoval.dir");
            if (beforeRemovalDirProperty != null && !beforeRemovalDirProperty.isEmpty()) {
                // The override is applied after setVariables and before validation, so
                // validateDirectories and file discovery both see the final directory.
                BEFORE_REMOVAL_DIR = beforeRemovalDirProperty;
                logger.info("Using beforeRemoval.dir from system property: {}", BEFORE_REMOVAL_DIR);
            } else {
                logger.info("Using default beforeRemoval.dir: {}", BEFORE_REMOVAL_DIR);
            }

            // Validate input and output directories
            validateDirectories();

            // Execute the merge process
            execute();

            long totalTime = System.currentTimeMillis() - startTime;
            logger.info("=== MERGE COMPLETE ===");
            logger.info("Total execution time: {} ms ({} minutes)", totalTime, totalTime / 60000.0);
            logger.info("Performance statistics:\n{}", performanceMonitor.getStatistics().getDetailedReport());

        } catch (Exception e) {
            logger.error("Fatal error during merge processing", e);
            System.err.println("ERROR: " + e.getMessage());
            e.printStackTrace();
            // A nonzero exit status signals failure to whatever launched the job.
            System.exit(1);
        }
    }

    /**
     * Validate that input directory exists and output directory can be created
     *
     * @throws IOException if directory validation fails
     */
    private static void validateDirectories() throws IOException {
        // Check input directory
        Path beforeRemovalPath = Paths.get(BEFORE_REMOVAL_DIR);
        if (!Files.exists(beforeRemovalPath)) {
            throw new IOException("Input directory does not exist: " + BEFORE_REMOVAL_DIR);
        }

        if (!Files.isDirectory(beforeRemovalPath)) {
            throw new IOException("Input path is not a directory: " + BEFORE_REMOVAL_DIR);
        }

        // Create output directory if needed
        Path writeDirPath = Paths.get(WRITE_DIR);
        // Creates any missing parents and does nothing if the directory already exists.
        Files.createDirectories(writeDirPath);

        logger.info("Output directory: {}", WRITE_DIR);
    }

    /**
     * Execute the complete merge process for all allConcepts files
     *
     * @throws IOException          if file operations fail
     * @throws InterruptedException if processing is interrupted
     * @throws ExecutionException   if parallel execution fails
     */
    private static void execute() throws IOException, InterruptedException, ExecutionException {
        logger.info("Starting All Concepts merge process");
        performanceMonitor.startOperation("total_merge");

        // Step 1: Discover and group all allConcepts files by root node
        performanceMonitor.startOperation("file_discovery");
        Map<String, List<String>> rootNodeGroups = sortByRootNodes();
        performanceMonitor.endOperation("file_discovery");

        // With no groups the method returns before the output is created, so an existing
        // allConcepts.csv is left untouched.
        if (rootNodeGroups.isEmpty()) {
            logger.warn("No allConcepts files found in {}", BEFORE_REMOVAL_DIR);
            return;
        }

        logger.info("Found {} root node groups with {} total files",
                rootNodeGroups.size(),
                rootNodeGroups.values().stream().mapToInt(List::size).sum());

        // Step 2: Setup concurrency controls (4 concurrent root groups, 1 file appending at a time)
        rootGroupSemaphore = new Semaphore(4);
        // Both semaphores are static and shared. Each file's writer flushes whenever its buffer
        // fills, not at line ends, so only one file across all groups may append at once, or rows
        // of different files interleave.
        fileSemaphore = new Semaphore(1);

        logger.info("Concurrency limits: {} root groups, {} files per group",
                rootGroupSemaphore.availablePermits(),
                fileSemaphore.availablePermits());

        // Step 3: Create output file with header
        Path outputPath = Paths.get(WRITE_DIR + "allConcepts.csv");
        // The header is written and the file closed before any merge task starts.
        // TRUNCATE_EXISTING empties a previous run's output, so this must never run after the
        // appends.
        try (BufferedWriter headerWriter = Files.newBufferedWriter(outputPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {

            headerWriter.write(formatCsvLine(ALL_CONCEPTS_HEADERS));
            headerWriter.newLine();
        }

        logger.info("Created output file: {}", outputPath);

        // Step 4: Process root node groups in parallel
        AtomicLong totalRowsMerged = new AtomicLong(0);
        AtomicLong totalReplacements = new AtomicLong(0);
        AtomicLong totalFiles = new AtomicLong(0);

        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {

            List<Future<RootNodeResult>> futures = rootNodeGroups.entrySet().stream()
                    .map(entry -> executor.submit(() -> {
                        // An interrupt while waiting for a permit surfaces here as an
                        // ExecutionException and fails the whole merge.
                        rootGroupSemaphore.acquire();
                        try {
                            return processRootNodeGroup(entry.getKey(), entry.getValue(), outputPath);
                        } finally {
                            rootGroupSemaphore.release();
                        }
                    }))
                    .toList();

            // Collect results from all root node groups
            List<RootNodeResult> results = new ArrayList<>();
            // Results are awaited in submission order. The first failure is rethrown as an
            // IOException carrying the task's own cause. Leaving the try block closes the
            // executor, which waits for the tasks still running.
            for (Future<RootNodeResult> future : futures) {
                try {
                    results.add(future.get());
                } catch (ExecutionException e) {
                    throw new IOException("Root node group processing failed", e.getCause());
                }
            }

            // Aggregate final statistics
            for (RootNodeResult result : results) {
                totalRowsMerged.addAndGet(result.rowsMerged);
                totalReplacements.addAndGet(result.replacements);
                totalFiles.addAndGet(result.filesProcessed);

                logger.info("Root node '{}': {} files, {} rows, {} replacements, {} ms",
                        result.rootNode,
                        result.filesProcessed,
                        result.rowsMerged,
                        result.replacements,
                        result.processingTimeMs);
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by future.get before converting to IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Merge interrupted", e);
        }

        performanceMonitor.endOperation("total_merge");

        logger.info("=== MERGE SUMMARY ===");
        logger.info("Total files merged: {}", totalFiles.get());
        logger.info("Total rows merged: {}", totalRowsMerged.get());
        logger.info("Total µ→\\ replacements: {}", totalReplacements.get());
        // Example: 30 replacements over 60,000 rows gives 0.5 per 1000. The guard returns 0.0 when
        // no rows were merged.
        logger.info("Replacement rate: {} per 1000 rows",
                totalRowsMerged.get() > 0 ? (totalReplacements.get() * 1000.0 / totalRowsMerged.get()) : 0.0);
    }

    /**
     * Process all files in a root node group in parallel
     *
     * @param rootNode  the root node identifier
     * @param files     list of file paths to process
     * @param outputPath the output file path
     * @return result containing statistics for this root node group
     * @throws IOException          if file operations fail
     * @throws InterruptedException if processing is interrupted
     * @throws ExecutionException   if file processing fails
     */
    private static RootNodeResult processRootNodeGroup(String rootNode, List<String> files, Path outputPath)
            throws IOException, InterruptedException, ExecutionException {

        long startTime = System.currentTimeMillis();
        logger.info("Processing root node '{}' with {} files", rootNode, files.size());

        AtomicLong rowsMerged = new AtomicLong(0);
        AtomicLong replacements = new AtomicLong(0);

        // Submit each file of the group, limited by the file semaphore
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {

            List<Future<FileMergeResult>> futures = files.stream()
                    .map(filePath -> executor.submit(() -> {
                        fileSemaphore.acquire();
                        try {
                            return mergeFileWithNormalization(filePath, outputPath);
                        } finally {
                            fileSemaphore.release();
                        }
                    }))
                    .toList();

            // Collect results in order
            List<FileMergeResult> results = new ArrayList<>();
            for (Future<FileMergeResult> future : futures) {
                try {
                    results.add(future.get());
                } catch (ExecutionException e) {
                    throw new IOException("File merge failed", e.getCause());
                }
            }

            // Aggregate statistics
            for (FileMergeResult result : results) {
                rowsMerged.addAndGet(result.rowsProcessed);
                replacements.addAndGet(result.replacements);
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, as in execute.
            Thread.currentThread().interrupt();
            throw new IOException("Root node group processing interrupted", e);
        }

        long processingTime = System.currentTimeMillis() - startTime;

        return new RootNodeResult(rootNode, files.size(), rowsMerged.get(), replacements.get(), processingTime);
    }

    /**
     * Merge a single file with µ→\ normalization integrated
     *
     * @param filePath   path to the file to merge
     * @param outputPath path to the output file
     * @return result containing statistics for this file merge
     * @throws IOException if file operations fail
     */
    private static FileMergeResult mergeFileWithNormalization(String filePath, Path outputPath) throws IOException {
        long startTime = System.currentTimeMillis();
        String fileName = Paths.get(filePath).getFileName().toString();

        logger.debug("Merging file: {}", fileName);

        long rowsProcessed = 0;
        long replacements = 0;

        // Each file opens its own appending writer on the shared output, so the header from step 3
        // must already exist and must not be truncated again here.
        try (Stream<String> lines = Files.lines(Paths.get(filePath), StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(outputPath,
                     StandardCharsets.UTF_8,
                     StandardOpenOption.APPEND,
                     StandardOpenOption.WRITE)) {

            // Every input file must start with exactly one header line; the first line is dropped
            // unconditionally, so a file without a header loses its first data row.
            Iterator<String> lineIterator = lines.skip(1).iterator(); // Skip header

            while (lineIterator.hasNext()) {
                String line = lineIterator.next();

                // Blank lines are neither written nor counted in rowsProcessed.
                if (line.trim().isEmpty()) {
                    continue;
                }

                // Normalize the line and count replacements
                if (ConceptPathNormalizer.containsMicroSign(line)) {
                    replacements += ConceptPathNormalizer.countMicroSigns(line);
                }

                String normalizedLine = ConceptPathNormalizer.normalize(line);
                writer.write(normalizedLine);
                writer.newLine();

                rowsProcessed++;

                // Log progress periodically
                if (rowsProcessed % 100000 == 0) {
                    logger.debug("File {}: {} rows merged", fileName, rowsProcessed);
                }
            }
        }

        long processingTime = System.currentTimeMillis() - startTime;

        // Calculate throughput
        long throughput = rowsProcessed > 0 ? (rowsProcessed * 1000L) / Math.max(processingTime, 1) : 0;

        logger.debug("Completed {}: {} rows, {} replacements, {} ms, {} rows/sec",
                fileName, rowsProcessed, replacements, processingTime, throughput);

        return new FileMergeResult(fileName, rowsProcessed, replacements, processingTime);
    }

    /**
     * Discover all allConcepts files and group them by root node
     *
     * @return map of root node names to their file paths, sorted alphabetically
     * @throws IOException if file discovery fails
     */
    private static Map<String, List<String>> sortByRootNodes() throws IOException {
        File dataDir = new File(BEFORE_REMOVAL_DIR);
        // The TreeMap keeps groups in alphabetical order, so tasks are submitted and results
        // logged in that order, even though groups finish in any order.
        Map<String, List<String>> rootNodeMap = new TreeMap<>(); // TreeMap for alphabetical sorting

        if (!dataDir.isDirectory()) {
            throw new IOException("Not a directory: " + BEFORE_REMOVAL_DIR);
        }

        // Find all *_allConcepts*.csv files
        File[] files = dataDir.listFiles((dir, name) ->
                name.contains("_allConcepts") && name.endsWith(".csv"));

        // listFiles returns null on an I/O error, which fails the merge rather than passing for no files.
        if (files == null) {
            throw new IOException("Cannot list files in: " + BEFORE_REMOVAL_DIR);
        }
        if (files.length == 0) {
            logger.warn("No allConcepts files found in {}", BEFORE_REMOVAL_DIR);
            return rootNodeMap;
        }

        logger.info("Discovered {} allConcepts files", files.length);

        // Group files by root node from CONCEPT_PATH
        for (File file : files) {
            // Only the first data row decides a file's group. A file with no data rows returns
            // null and is skipped entirely, not merged.
            String rootNode = extractRootNodeFromFile(file);
            if (rootNode != null && !rootNode.isEmpty()) {
                rootNodeMap.computeIfAbsent(rootNode, k -> new ArrayList<>()).add(file.getAbsolutePath());
                logger.debug("File {} → root node '{}'", file.getName(), rootNode);
            } else {
                logger.warn("Could not extract root node from file: {}", file.getName());
            }
        }

        return rootNodeMap;
    }

    /**
     * Extract root node from the CONCEPT_PATH in the first data row
     *
     * @param file the file to extract root node from
     * @return the root node identifier, or null if no row holds a CONCEPT_PATH
     * @throws IOException if the file cannot be read or decoded as UTF-8
     */
    private static String extractRootNodeFromFile(File file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            boolean firstLine = true;

            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }

                // Skip header line
                if (firstLine && (line.contains("PATIENT_NUM") || line.contains("CONCEPT_PATH"))) {
                    firstLine = false;
                    continue;
                }

                // Parse CSV line to get CONCEPT_PATH (should be second column)
                String[] fields = splitCsvLine(line);
                // A row with fewer than two fields is passed over and the next row is tried.
                if (fields.length >= 2) {
                    String conceptPath = fields[1].trim();

                    // Remove quotes if present
                    if (conceptPath.startsWith("\"") && conceptPath.endsWith("\"")) {
                        conceptPath = conceptPath.substring(1, conceptPath.length() - 1);
                    }

                    return extractRootNode(conceptPath);
                }
            }
        } catch (IOException e) {
            logger.error("Error reading file {}: {}", file.getName(), e.getMessage());
            throw new IOException("Error reading file " + file.getName() + ": " + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Extract root node from CONCEPT_PATH
     * Handles normalized paths and extracts the first component
     *
     * @param conceptPath the full concept path
     * @return the root node (first component of the path)
     */
    private static String extractRootNode(String conceptPath) {
        if (conceptPath == null || conceptPath.isEmpty()) {
            return null;
        }

        // Normalize first to ensure consistent root node identification
        conceptPath = ConceptPathNormalizer.normalize(conceptPath);

        // Remove leading backslash if present
        if (conceptPath.startsWith("\\")) {
            conceptPath = conceptPath.substring(1);
        }

        // Extract first component before next backslash
        int separatorIndex = conceptPath.indexOf('\\');
        if (separatorIndex > 0) {
            return conceptPath.substring(0, separatorIndex);
        }

        return conceptPath;
    }

    /**
     * Split CSV line on commas without quote handling
     *
     * @param line the CSV line to split
     * @return array of field values
     */
    private static String[] splitCsvLine(String line) {
        // Simple split - commas inside quoted fields are not respected
        return line.split(",", -1);
    }

    /**
     * Format array of fields as quoted CSV line
     *
     * @param fields array of field values
     * @return properly quoted CSV line
     */
    private static String formatCsvLine(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(',');
            // Every field is wrapped in double quotes, including ones that need none.
            sb.append('"').append(fields[i]).append('"');
        }
        return sb.toString();
    }

    /**
     * Result container for root node group processing
     *
     * @param rootNode         the root node identifier
     * @param filesProcessed   number of files processed in this root node group
     * @param rowsMerged       total number of rows merged from all files
     * @param replacements     total number of µ→\ replacements made
     * @param processingTimeMs total processing time in milliseconds
     */
    private record RootNodeResult(String rootNode, int filesProcessed, long rowsMerged,
                                  long replacements, long processingTimeMs) {
    }

    /**
     * Result container for single file processing
     *
     * @param fileName         the name of the processed file
     * @param rowsProcessed    number of data rows processed (excluding header)
     * @param replacements     number of µ→\ replacements made in this file
     * @param processingTimeMs processing time in milliseconds
     */
    private record FileMergeResult(String fileName, long rowsProcessed, long replacements, long processingTimeMs) {
    }
}
