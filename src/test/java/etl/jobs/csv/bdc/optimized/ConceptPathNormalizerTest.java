/*
 * Tests the micro-sign replacement of ConceptPathNormalizer, its handling of null, and the
 * replacement rate of NormalizationStats.
 */
package etl.jobs.csv.bdc.optimized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ConceptPathNormalizerTest {

    @Test
    void normalizeTurnsEveryMicroSignIntoABackslash() {
        assertEquals("\\Pheno\\lab\\", ConceptPathNormalizer.normalize("\u00B5Pheno\u00B5lab\u00B5"));
        String plain = "\\Pheno\\lab\\";
        // assertSame requires the very same instance back when there is nothing to replace.
        assertSame(plain, ConceptPathNormalizer.normalize(plain));
        assertEquals("", ConceptPathNormalizer.normalize(null));
        assertEquals(3, ConceptPathNormalizer.countMicroSigns("1,\u00B5a\u00B5b\u00B5,2"));
        assertEquals(0, ConceptPathNormalizer.countMicroSigns(null));
    }

    @Test
    void normalizeInPlaceChangesTheBuilderAndRejectsNull() {
        StringBuilder sb = new StringBuilder("\u00B5a\u00B5b");
        // normalizeInPlace edits and returns the given builder, while null is rejected with
        // IllegalArgumentException instead of being mapped to empty as normalize does.
        assertSame(sb, ConceptPathNormalizer.normalizeInPlace(sb));
        assertEquals("\\a\\b", sb.toString());
        assertThrows(IllegalArgumentException.class, () -> ConceptPathNormalizer.normalizeInPlace(null));
    }

    @Test
    void replacementRateIsThePercentageOfStringsWithAMicroSign() {
        // 25.0 is 50 out of 200 as a percentage; with all zeros the rate must be 0.0 rather than a
        // division result.
        assertEquals(25.0, new ConceptPathNormalizer.NormalizationStats(200, 50, 120).getReplacementRate());
        assertEquals(0.0, new ConceptPathNormalizer.NormalizationStats(0, 0, 0).getReplacementRate());
    }
}
