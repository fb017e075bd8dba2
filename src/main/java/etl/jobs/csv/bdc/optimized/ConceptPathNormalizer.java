package etl.jobs.csv.bdc.optimized;

/**
 * ConceptPathNormalizer -- Normalizes concept_path by converting µ (micro sign U+00B5) to \ (backslash U+005C).
 *
 * <p>This utility performs character normalization to ensure concept paths use standard backslash
 * characters instead of the micro sign.
 *
 * <h3>Character Mapping</h3>
 * <ul>
 *   <li><b>Input:</b> µ (U+00B5) - Micro Sign</li>
 *   <li><b>Output:</b> \ (U+005C) - Backslash</li>
 * </ul>
 *
 * <h3>Performance Characteristics</h3>
 * <ul>
 *   <li><b>Time Complexity:</b> O(n) where n is string length</li>
 *   <li><b>Early Exit:</b> Returns immediately if no micro sign detected</li>
 * </ul>
 *
 * <h3>Edge Cases</h3>
 * <ul>
 *   <li>Null strings → returns empty string</li>
 *   <li>Empty strings → returns empty string</li>
 *   <li>Strings without micro signs → returns unchanged</li>
 *   <li>Strings with only micro signs → all converted to backslash</li>
 * </ul>
 */
public final class ConceptPathNormalizer {
    
    /** Micro Sign character (U+00B5) */
    private static final char MICRO_SIGN = '\u00B5';
    
    /** Backslash character (U+005C) */
    private static final char BACKSLASH = '\\';
    
    /** Empty string constant */
    private static final String EMPTY_STRING = "";
    
    /**
     * Private constructor to prevent instantiation.
     * Utility class with static methods only.
     */
    private ConceptPathNormalizer() {
        // Throwing here also stops instantiation through reflection.
        throw new UnsupportedOperationException("Utility class - do not instantiate");
    }
    
    /**
     * Normalize a concept path string by converting µ to \.
     *
     * <ul>
     *   <li>Returns empty string for null/empty inputs</li>
     *   <li>Returns input unchanged if no micro signs detected</li>
     *   <li>Avoids regex for the simple character replacement</li>
     * </ul>
     *
     * @param conceptPath the concept path string to normalize
     * @return normalized string with all µ characters replaced with \
     */
    public static String normalize(String conceptPath) {
        // Early exit for null/empty
        if (conceptPath == null || conceptPath.isEmpty()) {
            // Null maps to empty, so callers never receive null from this method.
            return EMPTY_STRING;
        }
        
        // Fast path - scan for micro sign before doing any work
        if (conceptPath.indexOf(MICRO_SIGN) < 0) {
            // No micro sign found - return original string
            return conceptPath;
        }
        
        // Replace all micro signs with backslash
        return conceptPath.replace(MICRO_SIGN, BACKSLASH);
    }
    
    /**
     * Normalize a whole CSV line by converting µ to \.
     *
     * @param csvLine the CSV line to normalize
     * @return normalized line
     */
    public static String normalizeCsvLine(String csvLine) {
        // The whole line is normalized, so a micro sign in any field is replaced, not only in the
        // concept path.
        return normalize(csvLine);
    }
    
    /**
     * Normalize multiple strings in batch.
     *
     * <p>Useful when processing multiple concept paths (e.g., during CSV parsing).
     *
     * @param conceptPaths array of strings to normalize
     * @return array of normalized strings
     */
    public static String[] normalizeBatch(String[] conceptPaths) {
        if (conceptPaths == null) {
            // A null array yields an empty array, not null. Null elements become empty strings.
            return new String[0];
        }
        
        String[] normalized = new String[conceptPaths.length];
        
        for (int i = 0; i < conceptPaths.length; i++) {
            normalized[i] = normalize(conceptPaths[i]);
        }
        
        return normalized;
    }
    
    /**
     * Check if a string contains micro sign characters.
     *
     * <p>This is useful for detecting whether normalization is needed.
     *
     * @param conceptPath the string to check
     * @return true if string contains µ (U+00B5), false otherwise
     */
    public static boolean containsMicroSign(String conceptPath) {
        if (conceptPath == null || conceptPath.isEmpty()) {
            return false;
        }
        return conceptPath.indexOf(MICRO_SIGN) >= 0;
    }
    
    /**
     * Check if a string is already normalized (contains no micro signs).
     *
     * @param conceptPath the string to check
     * @return true if string has no µ characters, false otherwise
     */
    public static boolean isNormalized(String conceptPath) {
        if (conceptPath == null || conceptPath.isEmpty()) {
            return true; // Empty is normalized (vacuously true)
        }
        return !containsMicroSign(conceptPath);
    }
    
    /**
     * Normalize a string; same result as {@link #normalize(String)}.
     *
     * @param conceptPath the string to normalize
     * @return normalized string with no micro signs
     */
    public static String normalizeAndValidate(String conceptPath) {
        // The result is never null, since normalize maps null to empty.
        return normalize(conceptPath);
    }
    
    /**
     * Get the count of micro sign occurrences in a string.
     *
     * <p>Useful for analytics, debugging, and quality checks.
     *
     * @param conceptPath the string to analyze
     * @return count of µ (U+00B5) characters in the string
     */
    public static int countMicroSigns(String conceptPath) {
        if (conceptPath == null || conceptPath.isEmpty()) {
            return 0;
        }
        
        int count = 0;
        // The micro sign is a single UTF-16 unit, so each char match is one occurrence.
        for (int i = 0; i < conceptPath.length(); i++) {
            if (conceptPath.charAt(i) == MICRO_SIGN) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Normalize a StringBuilder in-place.
     *
     * <p>Modifies the StringBuilder directly rather than creating a new string.
     *
     * @param sb the StringBuilder to normalize
     * @return the same StringBuilder, normalized
     */
    public static StringBuilder normalizeInPlace(StringBuilder sb) {
        // Unlike normalize, a null input here throws rather than yielding empty.
        if (sb == null) {
            throw new IllegalArgumentException("StringBuilder cannot be null");
        }
        
        // The builder is modified in place and its length stays the same, so the loop bound holds
        // throughout.
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == MICRO_SIGN) {
                sb.setCharAt(i, BACKSLASH);
            }
        }
        
        return sb;
    }
    
    /**
     * Get a human-readable description of what normalization does.
     *
     * @return description of the normalization operation
     */
    public static String getNormalizationDescription() {
        return "Character Normalization: '" + MICRO_SIGN + "' (U+00B5 MICRO SIGN) \u2192 " +
               "'" + BACKSLASH + "' (U+005C BACKSLASH)";
    }
    
    /**
     * Statistics helper for debugging and monitoring.
     */
    public static class NormalizationStats {
        private final int totalStrings;
        private final int stringsWithMicroSign;
        private final int totalReplacements;
        
        public NormalizationStats(int total, int withMicroSign, int replacements) {
            this.totalStrings = total;
            this.stringsWithMicroSign = withMicroSign;
            this.totalReplacements = replacements;
        }
        
        public int getTotalStrings() { return totalStrings; }
        public int getStringsWithMicroSign() { return stringsWithMicroSign; }
        public int getTotalReplacements() { return totalReplacements; }
        
        public double getReplacementRate() {
            // This is the percentage of strings containing a micro sign, not of replacements. 50
            // of 200 gives 25.0. A zero total returns 0.0 instead of NaN.
            return totalStrings > 0 ? ((double) stringsWithMicroSign / totalStrings * 100.0) : 0.0;
        }
        
        @Override
        public String toString() {
            // %% prints a literal percent sign after the rate.
            return String.format(
                "NormalizationStats[total=%d, with\u00b5=%d (%.2f%%), replacements=%d]",
                totalStrings, stringsWithMicroSign, getReplacementRate(), totalReplacements
            );
        }
    }
}
