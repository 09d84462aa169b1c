/*
 * Compares the slow and fast variants in MicronautTest by the amount of work each one reports. It
 * also checks that the two annotation walks reach every node of a buildMetaDiamond graph and stop
 * on a two-node cycle.
 */
package unit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class MicronautJobTest {

    @Test
    void slowCountsExceedFastCountsByTheDocumentedAmounts() {
        assertEquals(7, MicronautTest.slowResolveHierarchy(1, 2));
        assertEquals(4, MicronautTest.fastResolveHierarchy(1, 2));
        assertEquals(765, MicronautTest.slowAddRepeatableStereotype(30, 10));
        assertEquals(30, MicronautTest.fastAddRepeatableStereotype(30, 10));
        // 25000 is 500 × 50, while the fast filter reports just the 500.
        assertEquals(25000, MicronautTest.slowEnvFilter(500, 50));
        assertEquals(500, MicronautTest.fastEnvFilter(500, 50));

        AtomicLong slow = new AtomicLong();
        MicronautTest.slowProcessAnnotation("root", MicronautTest.buildMetaDiamond(10), new HashSet<>(), slow);
        AtomicLong fast = new AtomicLong();
        MicronautTest.fastProcessAnnotation(
            "root", MicronautTest.buildMetaDiamond(10), new HashSet<>(), new HashSet<>(), fast);
        // Each walk gets a freshly built graph. The slow count of 1535 fits 3 · 2^9 − 1, against
        // 37 for the fast walk.
        assertEquals(1535, slow.get());
        assertEquals(37, fast.get());
    }

    @Test
    void traversalsVisitEveryNodeAndStopOnCycles() {
        Map<String, Set<String>> deps = MicronautTest.buildMetaDiamond(5);
        Set<String> visited = new HashSet<>();
        // The fourth argument collects the visited nodes, which are checked below against every
        // key of the graph.
        MicronautTest.fastProcessAnnotation("root", deps, new HashSet<>(), visited, new AtomicLong());
        assertEquals(10, deps.size());
        assertEquals(deps.keySet(), visited);

        Map<String, Set<String>> cycle = Map.of("a", Set.of("b"), "b", Set.of("a"));
        AtomicLong slow = new AtomicLong();
        MicronautTest.slowProcessAnnotation("a", cycle, new HashSet<>(), slow);
        AtomicLong fast = new AtomicLong();
        MicronautTest.fastProcessAnnotation("a", cycle, new HashSet<>(), new HashSet<>(), fast);
        // Both walks return on the a↔b cycle, each with 3 counted steps.
        assertEquals(3, slow.get());
        assertEquals(3, fast.get());
    }
}
