/*
 * Checks the two ordered foreign-key walks of HibernateFkDiamondRecursionTest on diamond graphs.
 * runBoth starts buildOrdered_BUGGY and buildOrdered_FIXED from every key of a graph, and the
 * tests compare the ordered FK lists the walks collect and the static call counters they raise.
 * Those counters are shared static state, so a test resets them before the run it measures.
 */
package unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import unit.HibernateFkDiamondRecursionTest.FK;

class HibernateFkDiamondRecursionJobTest {

    /** Runs both walks from every key into one shared result set each, as main does. */
    private static List<List<FK>> runBoth(Map<String, Set<FK>> graph) {
        // Insertion order is kept and repeats are dropped, so each list records the order in which
        // an FK was first added across all roots.
        LinkedHashSet<FK> buggy = new LinkedHashSet<>();
        LinkedHashSet<FK> fixed = new LinkedHashSet<>();
        for (String root : graph.keySet()) {
            HibernateFkDiamondRecursionTest.buildOrdered_BUGGY(buggy, graph, root, root);
        }
        for (String root : graph.keySet()) {
            // Each root starts the FIXED walk with an empty HashSet of its own.
            HibernateFkDiamondRecursionTest.buildOrdered_FIXED(fixed, graph, root, root, new HashSet<>());
        }
        return List.of(new ArrayList<>(buggy), new ArrayList<>(fixed));
    }

    @Test
    void depthTenBuggyWalkBlowsUpAgainstFixedWalk() {
        // Both counters are static and add up across calls, so they must start at zero here.
        HibernateFkDiamondRecursionTest.buggyCount = 0;
        HibernateFkDiamondRecursionTest.fixedCount = 0;
        List<List<FK>> results = runBoth(HibernateFkDiamondRecursionTest.buildDiamondGraph(10));
        assertEquals(16298, HibernateFkDiamondRecursionTest.buggyCount);
        assertEquals(630, HibernateFkDiamondRecursionTest.fixedCount);
        // 16298 / 630 is about 25.9, which is above the asserted factor of 20.
        assertTrue(16298.0 / 630 >= 20.0);
        // Forty is 4 × 10, the same 4n rule the next test checks at depths 1 to 6.
        assertEquals(40, results.get(1).size());
    }

    @Test
    void buggyAndFixedWalksGiveTheSameOrderedFks() {
        for (int n = 1; n <= 6; n++) {
            List<List<FK>> results = runBoth(HibernateFkDiamondRecursionTest.buildDiamondGraph(n));
            assertEquals(results.get(0), results.get(1), "depth " + n);
            assertEquals(4 * n, results.get(1).size(), "depth " + n);
        }
        // At depth 1 the left branch comes before the right, each as top to side and then side to
        // bottom.
        assertEquals("[top->left_0, left_0->bottom, top->right_0, right_0->bottom]",
            runBoth(HibernateFkDiamondRecursionTest.buildDiamondGraph(1)).get(1).toString());
    }

    @Test
    void bothWalksCountEveryCallIncludingRevisitsAndTop() {
        Map<String, Set<FK>> graph = HibernateFkDiamondRecursionTest.buildDiamondGraph(1);
        // The key order is fixed here, and top is not a key, so runBoth never roots a walk at top
        // itself.
        assertEquals(List.of("bottom", "left_0", "right_0"), new ArrayList<>(graph.keySet()));
        HibernateFkDiamondRecursionTest.buggyCount = 0;
        HibernateFkDiamondRecursionTest.buildOrdered_BUGGY(new LinkedHashSet<>(), graph, "bottom", "bottom");
        assertEquals(5, HibernateFkDiamondRecursionTest.buggyCount);
        HibernateFkDiamondRecursionTest.fixedCount = 0;
        HibernateFkDiamondRecursionTest.buildOrdered_FIXED(
            new LinkedHashSet<>(), graph, "bottom", "bottom", new HashSet<>());
        // Equal counts for a depth-1 start mean the two walks only part ways on deeper graphs.
        assertEquals(5, HibernateFkDiamondRecursionTest.fixedCount);
    }
}
