/*
 * Compares two recursive walks that order foreign-key edges on a layered graph in which each rung
 * splits into two parallel paths that rejoin. buildDiamondGraph returns a map from each referenced
 * table to the FKs pointing at it. main passes every key of that map as a root into each walk, and
 * each variant collects FKs into its own LinkedHashSet. Both walks bump a shared static counter
 * per call, so main zeroes the counter before a run and reads it right after. main then prints
 * call counts for depths 1 to 13 and checks the depth-10 call ratio, that both variants collect
 * equal FK sets, and the depth-20 call count of the visited-set variant.
 */
package unit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * FK ordering on a diamond-ladder FK graph.
 *
 * buildOrdered(table) without a visited-set re-expands every shared table once
 * per path that reaches it, so the number of calls grows exponentially with
 * the ladder depth. The fixed variant expands each table once per root.
 */
public class HibernateFkDiamondRecursionTest {

    // Graph types
    static class FK {
        final String from; // the FK column table name (fromTable)
        final String to;   // the target table (toTable)
        FK(String from, String to) { this.from = from; this.to = to; }
        @Override public String toString() { return from + "->" + to; }
        /**
         * Value equality on both endpoints, paired with hashCode, so sets treat two FKs with the
         * same from and to as one edge and compare equal by content.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof FK)) return false;
            FK fk = (FK) o;
            return from.equals(fk.from) && to.equals(fk.to);
        }
        @Override public int hashCode() { return Objects.hash(from, to); }
    }

    // Counter for recursive calls
    static int buggyCount = 0;
    /**
     * Counts every call to buildOrdered_FIXED, including calls that return at once on a visited
     * table; like buggyCount it is static and shared across runs, so callers zero it first.
     */
    static int fixedCount = 0;

    // Buggy buildOrdered: no memo, no visited-set
    static void buildOrdered_BUGGY(LinkedHashSet<FK> ordered,
                                   Map<String,Set<FK>> outEdges,
                                   String targetTable,
                                   String currentTable) {
        // Counted before any check, so a call on a table that nothing references, such as top,
        // still adds one.
        buggyCount++;
        Set<FK> fks = outEdges.get(currentTable);
        // A table with no referencing FKs ends the descent; in the diamond graph only top has
        // none.
        if (fks == null) return;
        // Sort for deterministic output (simulates stable ordering)
        List<FK> sorted = sorted(fks);
        for (FK fk : sorted) {
            String sourceTable = fk.from;
            // Recursion is skipped only when the source is the root table itself, so a source
            // already expanded through another path is walked again: from root bottom at depth 1,
            // top is reached once through left_0 and once through right_0, for 5 calls.
            if (!sourceTable.equals(targetTable)) {
                buildOrdered_BUGGY(ordered, outEdges, targetTable, sourceTable);
            }
            // Added after the recursive call, so FKs pointing at the source table enter the set
            // before the FK leading from that source; adding an FK already present keeps its first
            // position.
            ordered.add(fk);
        }
    }

    // Fixed buildOrdered: with visited-set to prevent re-expansion
    static void buildOrdered_FIXED(LinkedHashSet<FK> ordered,
                                   Map<String,Set<FK>> outEdges,
                                   String targetTable,
                                   String currentTable,
                                   Set<String> visited) {
        // Counted before the visited check, so revisits still count: from root bottom at depth 1
        // the calls are bottom, left_0, top, right_0 and top again, 5 in all, the last returning
        // at once.
        fixedCount++;
        // A table already expanded in this root's walk returns here, so each table's FKs are
        // walked at most once per visited set.
        if (!visited.add(currentTable)) return; // already expanded
        Set<FK> fks = outEdges.get(currentTable);
        if (fks == null) return;
        List<FK> sorted = sorted(fks);
        for (FK fk : sorted) {
            String sourceTable = fk.from;
            if (!sourceTable.equals(targetTable)) {
                buildOrdered_FIXED(ordered, outEdges, targetTable, sourceTable, visited);
            }
            ordered.add(fk);
        }
    }

    /**
     * Returns a new list ordered by from, then to, by plain string comparison, so iteration order
     * does not depend on set order; left_10 sorts before left_2.
     */
    static List<FK> sorted(Set<FK> set) {
        List<FK> list = new ArrayList<>(set);
        list.sort(Comparator.comparing((FK fk) -> fk.from).thenComparing(fk -> fk.to));
        return list;
    }

    // Build diamond-ladder FK graph
    // Nodes: bottom, left_0, right_0, mid_1, left_1, right_1, mid_2, ..., top
    // FKs per rung i (current starts at bottom):
    //   left_i -> current, right_i -> current
    //   next -> left_i, next -> right_i  (next is mid_{i+1}, or top at the last rung)
    static Map<String,Set<FK>> buildDiamondGraph(int N) {
        // outEdges: referenced table -> FKs pointing to it
        Map<String,Set<FK>> outEdges = new LinkedHashMap<>();

        // Build bottom-up, starting from bottom
        String current = "bottom";
        // Each rung adds four FKs and hands the next mid to the following rung, so keys arrive as
        // bottom, left_0, right_0, mid_1, left_1 and so on, giving 3N keys and 4N FKs; N=1 yields
        // keys bottom, left_0, right_0 and FKs left_0->bottom, right_0->bottom, top->left_0,
        // top->right_0.
        for (int i = 0; i < N; i++) {
            String L = "left_" + i;
            String R = "right_" + i;
            // The last rung joins to top, which nothing references, so top never becomes a key.
            String mid = (i < N - 1) ? ("mid_" + (i + 1)) : "top";

            // L_i -> current
            outEdges.computeIfAbsent(current, k -> new LinkedHashSet<>()).add(new FK(L, current));
            // R_i -> current
            outEdges.computeIfAbsent(current, k -> new LinkedHashSet<>()).add(new FK(R, current));
            // mid (or top at the last rung) -> L_i
            outEdges.computeIfAbsent(L, k -> new LinkedHashSet<>()).add(new FK(mid, L));
            // mid -> R_i
            outEdges.computeIfAbsent(R, k -> new LinkedHashSet<>()).add(new FK(mid, R));

            current = mid;
        }
        return outEdges;
    }

    public static void main(String[] args) {
        System.out.println("=== hibernate-0007: Diamond Recursion Test ===\n");
        System.out.printf("%-8s %-12s %-12s %-10s%n", "Depth", "Buggy calls", "Fixed calls", "Ratio");

        // Sweep N=1..13 to show exponential growth
        for (int N = 1; N <= 13; N++) {
            Map<String,Set<FK>> graph = buildDiamondGraph(N);

            // Buggy
            buggyCount = 0;
            LinkedHashSet<FK> buggyResult = new LinkedHashSet<>();
            // Every referenced table serves as both start and target, and all roots share one
            // result set, so an FK reached from several roots is kept once, at its first position.
            for (String root : graph.keySet()) {
                buildOrdered_BUGGY(buggyResult, graph, root, root);
            }
            int bc = buggyCount;

            // Fixed
            fixedCount = 0;
            LinkedHashSet<FK> fixedResult = new LinkedHashSet<>();
            for (String root : graph.keySet()) {
                // A fresh visited set per root, so each root's walk may expand tables that earlier
                // roots already expanded.
                buildOrdered_FIXED(fixedResult, graph, root, root, new HashSet<>());
            }
            int fc = fixedCount;

            // The guard matters only for an empty graph. At N=1 both variants make 9 calls, 5 from
            // bottom and 2 each from left_0 and right_0, giving a ratio of 1.0.
            double ratio = fc > 0 ? (double) bc / fc : 0;
            System.out.printf("%-8d %-12d %-12d %-10.1fx%n", N, bc, fc, ratio);
        }

        // Assert: at N=10, buggy/fixed ratio >= 20x
        Map<String,Set<FK>> graph10 = buildDiamondGraph(10);
        buggyCount = 0;
        LinkedHashSet<FK> bugResult10 = new LinkedHashSet<>();
        for (String root : graph10.keySet()) {
            buildOrdered_BUGGY(bugResult10, graph10, root, root);
        }
        int bc10 = buggyCount;

        fixedCount = 0;
        LinkedHashSet<FK> fixResult10 = new LinkedHashSet<>();
        for (String root : graph10.keySet()) {
            buildOrdered_FIXED(fixResult10, graph10, root, root, new HashSet<>());
        }
        int fc10 = fixedCount;

        double ratio10 = (double) bc10 / fc10;
        System.out.printf("%nDepth-10: buggy=%d, fixed=%d, ratio=%.1fx%n", bc10, fc10, ratio10);
        // Evaluated only when the JVM runs with assertions enabled; the same holds for each assert
        // below.
        assert ratio10 >= 20.0 : "Expected >=20x blowup at depth=10, got " + ratio10;
        System.out.println("ASSERT PASS: buggy/fixed ratio >= 20x at depth=10");

        // Also verify correctness: buggy and fixed must produce the same FK set.
        for (int N = 1; N <= 6; N++) {
            Map<String,Set<FK>> g = buildDiamondGraph(N);
            buggyCount = 0;
            LinkedHashSet<FK> b = new LinkedHashSet<>();
            for (String root : g.keySet()) buildOrdered_BUGGY(b, g, root, root);
            fixedCount = 0;
            LinkedHashSet<FK> f = new LinkedHashSet<>();
            for (String root : g.keySet()) buildOrdered_FIXED(f, g, root, root, new HashSet<>());
            // LinkedHashSet equality is set equality, so this compares which FKs were collected,
            // not their order.
            assert b.equals(f) : "depth=" + N + ": buggy=" + b + " fixed=" + f;
        }
        System.out.println("ASSERT PASS: buggy and fixed produce identical FK sets at depths 1-6");

        // Also check at N=20: fixed should still be fast (O(N) visits)
        Map<String,Set<FK>> graph20 = buildDiamondGraph(20);
        fixedCount = 0;
        LinkedHashSet<FK> fixResult20 = new LinkedHashSet<>();
        for (String root : graph20.keySet()) {
            buildOrdered_FIXED(fixResult20, graph20, root, root, new HashSet<>());
        }
        int fc20 = fixedCount;
        System.out.printf("%nDepth-20 fixed calls: %d (should be small)%n", fc20);
        assert fc20 < 100000 : "Fixed should be O(N) at depth=20: " + fc20;
        System.out.println("ASSERT PASS: fixed is O(N) even at depth=20");

        System.out.println("\n=== ALL ASSERTIONS PASSED ===");
    }
}
