/*
 * Compares the slow and fast variants in QuarkusTest by the counts they report, and checks that
 * three transitive-dependency builds return the same set. In the first test, each build gets its
 * own counter and its own freshly built diamond.
 */
package unit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class QuarkusJobTest {

    @Test
    void slowCountsExceedFastCountsByTheDocumentedAmounts() {
        assertEquals(1404, QuarkusTest.slowGetBoundInterceptors(20, 8));
        // Each fast count equals the product of the arguments: 20 × 8 = 160 and 50 × 15 = 750.
        assertEquals(160, QuarkusTest.fastGetBoundInterceptors(20, 8));
        assertEquals(11880, QuarkusTest.slowGetBoundInterceptors(50, 15));
        assertEquals(750, QuarkusTest.fastGetBoundInterceptors(50, 15));
        assertEquals(23300, QuarkusTest.slowIsDependency(100, 5));
        // The fast dependency check reports 100, which is its first argument, against 23300 for
        // the slow check.
        assertEquals(100, QuarkusTest.fastIsDependency(100, 5));

        AtomicLong slow = new AtomicLong();
        QuarkusTest.slowRecursiveBuild("root", QuarkusTest.buildDiamond(4), slow);
        AtomicLong fast = new AtomicLong();
        QuarkusTest.fastRecursiveBuildWithVisited("root", QuarkusTest.buildDiamond(4), new HashSet<>(), fast);
        assertEquals(25, slow.get());
        assertEquals(13, fast.get());
        AtomicLong fast8 = new AtomicLong();
        QuarkusTest.fastRecursiveBuildWithVisited("root", QuarkusTest.buildDiamond(8), new HashSet<>(), fast8);
        // The fast counts of 13 at depth 4 and 29 at depth 8 both fit 4n − 3, which grows linearly
        // with depth.
        assertEquals(29, fast8.get());
    }

    /** A fresh A→{B,C}, B→{D}, C→{D} map each time, since the builds grow its sets in place. */
    private static Map<String, Set<String>> smallDiamond() {
        Map<String, Set<String>> edges = new HashMap<>();
        edges.put("A", new HashSet<>(Set.of("B", "C")));
        edges.put("B", new HashSet<>(Set.of("D")));
        edges.put("C", new HashSet<>(Set.of("D")));
        edges.put("D", new HashSet<>());
        return edges;
    }

    @Test
    void allThreeBuildsFindTheSameTransitiveClosure() {
        Set<String> expected = Set.of("B", "C", "D");
        // The closure from A holds B, C and D but not A itself, and D appears once even though
        // both B and C reach it.
        assertEquals(expected, QuarkusTest.slowRecursiveBuild("A", smallDiamond(), new AtomicLong()));
        assertEquals(expected, QuarkusTest.fastRecursiveBuildWithVisited(
            "A", smallDiamond(), new HashSet<>(), new AtomicLong()));
        // fastRecursiveBuildInner takes its counter before its set, the reverse of the order in
        // fastRecursiveBuildWithVisited.
        assertEquals(expected, QuarkusTest.fastRecursiveBuildInner(
            "A", smallDiamond(), new AtomicLong(), new HashSet<>()));
    }
}
