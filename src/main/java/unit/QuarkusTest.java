/*
 * Counts abstract operations for three pairs of algorithms and checks each pair against a fixed
 * ratio. The pairs are list-scan versus set-based dedup of interceptor ids, dependency lookup by
 * scanning per-bean lists versus one prebuilt set, and recursive transitive-closure building with
 * and without a visited set. The first two pairs tally operations by hand in local counters, and
 * the recursive pair counts calls through an AtomicLong. main runs nine checks, each in its own
 * block, prints a PASS/FAIL line per check and exits with status 1 unless all pass. The
 * correctness checks rebuild small inputs inline rather than reusing the counting methods' data.
 */
package unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Operation-count comparisons between naive and optimized variants, reported as quarkus-0001,
 * quarkus-0002 and quarkus-0003.
 *
 * quarkus-0001: ArrayList.contains dedup in getBoundInterceptors → LinkedHashSet dedup
 * quarkus-0002: scanning every dependency list in isDependency → pre-built HashSet lookup
 * quarkus-0003: repeated re-traversal of shared nodes in a recursive build → visited set
 */
public class QuarkusTest {

    // ── quarkus-0001: getBoundInterceptors ArrayList dedup → LinkedHashSet ─────────
    // Slow: for each method (M), for each binding (I), check ArrayList.contains → O(N) scan
    // Fast: LinkedHashSet.add gives O(1) dedup

    static long slowGetBoundInterceptors(int methodCount, int interceptorCount) {
        // ops charges contains() as a scan of the whole current list plus one, even when the
        // element would be found earlier. Example (20, 8): the first 8 checks cost 1..8 = 36, and
        // the remaining 152 each cost 9, giving 1404.
        long ops = 0;
        // The list never holds more than interceptorCount entries, since every method offers the
        // same ids 0..interceptorCount-1.
        List<Integer> boundInterceptors = new ArrayList<>();
        // Class-level bindings
        for (int m = 0; m < methodCount / 2; m++) {
            // Methods are split at methodCount / 2, and with an odd count the second loop gets the
            // extra method. So every method contributes interceptorCount checks.
            for (int b = 0; b < interceptorCount; b++) {
                ops += boundInterceptors.size() + 1;  // contains() scan
                if (!boundInterceptors.contains(b)) {
                    boundInterceptors.add(b);
                }
            }
        }
        // Method-level bindings
        for (int m = methodCount / 2; m < methodCount; m++) {
            for (int b = 0; b < interceptorCount; b++) {
                ops += boundInterceptors.size() + 1;  // contains() scan
                if (!boundInterceptors.contains(b)) {
                    boundInterceptors.add(b);
                }
            }
        }
        return ops;
    }

    /**
     * One operation per add, so for non-negative methodCount the total is methodCount ×
     * interceptorCount, e.g. 160 for (20, 8) and 750 for (50, 15).
     */
    static long fastGetBoundInterceptors(int methodCount, int interceptorCount) {
        long ops = 0;
        // LinkedHashSet keeps first-insertion order, which matches the order the list variant
        // builds, while add silently drops duplicates.
        Set<Integer> boundInterceptors = new LinkedHashSet<>();
        // Class-level bindings
        for (int m = 0; m < methodCount / 2; m++) {
            for (int b = 0; b < interceptorCount; b++) {
                ops++;
                boundInterceptors.add(b);  // O(1) dedup
            }
        }
        // Method-level bindings
        for (int m = methodCount / 2; m < methodCount; m++) {
            for (int b = 0; b < interceptorCount; b++) {
                ops++;
                boundInterceptors.add(b);  // O(1) dedup
            }
        }
        return ops;
    }

    // ── quarkus-0002: isDependency list scans → pre-built HashSet ────
    // Slow: for each bean id (B), scan the dependency lists of the beans until one contains it
    // Fast: pre-build set of all dependency ids → O(1) lookup per bean id

    static long slowIsDependency(int beanCount, int deps) {
        // ops adds the full size of every list examined, modelling contains as a full scan
        // wherever the match sits.
        long ops = 0;
        // each bean i depends on the next `deps` beans (modulo beanCount)
        Map<Integer, List<Integer>> depMatrix = new TreeMap<>();
        // Example with beanCount 100 and deps 5: bean 7's list is [8, 9, 10, 11, 12], and at the
        // wrap bean 98's list is [99, 0, 1, 2, 3]. If deps >= beanCount, a list repeats ids and
        // contains the bean itself.
        for (int i = 0; i < beanCount; i++) {
            List<Integer> d = new ArrayList<>();
            for (int j = 0; j < deps; j++) d.add((i + j + 1) % beanCount);
            depMatrix.put(i, d);
        }
        // Slow: for each bean id (b), for each bean's dep list: check contains, stop at first hit
        for (int b = 0; b < beanCount; b++) {
            // TreeMap yields lists in ascending bean order, so the search stops at the
            // lowest-numbered owner. For bean 10 that is bean 5's list, the sixth examined,
            // costing 30. Bean 0 is owned only by beans 95..99, so it costs 96 × 5 = 480. An id in
            // no list scans every list.
            for (List<Integer> d : depMatrix.values()) {
                ops += d.size();
                if (d.contains(b)) break;
            }
        }
        return ops;
    }

    /**
     * Builds the same matrix as the slow version but tallies only the beanCount membership
     * queries, so building the set costs nothing in the count; fast ops equals beanCount, e.g. 100
     * in gate 1.
     */
    static long fastIsDependency(int beanCount, int deps) {
        long ops = 0;
        Map<Integer, List<Integer>> depMatrix = new TreeMap<>();
        for (int i = 0; i < beanCount; i++) {
            List<Integer> d = new ArrayList<>();
            for (int j = 0; j < deps; j++) d.add((i + j + 1) % beanCount);
            depMatrix.put(i, d);
        }
        // Fast: pre-build set of all dep ids → O(E) build then O(B) query
        Set<Integer> allDepIds = new HashSet<>();
        for (List<Integer> d : depMatrix.values()) allDepIds.addAll(d);
        for (int b = 0; b < beanCount; b++) {
            ops++;
            allDepIds.contains(b);
        }
        return ops;
    }

    // ── quarkus-0003: recursive build with re-traversal → visited set ──
    // Diamond: each level has a left and a right node, both pointing to both nodes of the level below,
    // down to a single "leaf"; "root" points to the top level
    // Slow: recursive with no visited set; every node re-traversed per parent chain
    // Fast: visited set prevents re-traversal

    static Map<String, Set<String>> buildDiamond(int depth) {
        // Example depth 4: the L3 pair points to leaf, the L2 pair to both L3 nodes, the L1 pair
        // to both L2 nodes, and root to both L1 nodes. For depth <= 1 the loop does not run and
        // root points straight at leaf.
        Map<String, Set<String>> edges = new HashMap<>();
        String leaf = "leaf";
        edges.put(leaf, new HashSet<>());
        // s1 and s2 hold the pair made by the previous iteration; s2 is null only before the first
        // level, which therefore points to leaf alone.
        String s1 = leaf, s2 = null;
        for (int i = depth - 1; i >= 1; i--) {
            String L = "L" + i + "_left", R = "L" + i + "_right";
            Set<String> kids = s2 == null ? new HashSet<>(Set.of(s1)) : new HashSet<>(Set.of(s1, s2));
            // Each node gets its own HashSet because the recursive builds grow these sets in
            // place; one shared set would make expanding the left node expand the right one too.
            edges.put(L, new HashSet<>(kids));
            edges.put(R, new HashSet<>(kids));
            s1 = L; s2 = R;
        }
        Set<String> rootKids = new HashSet<>(); rootKids.add(s1); if (s2 != null) rootKids.add(s2);
        edges.put("root", rootKids);
        return edges;
    }

    // Slow: no visited set — re-traverses every shared subtree per parent
    static Set<String> slowRecursiveBuild(String name, Map<String, Set<String>> edges, AtomicLong calls) {
        calls.incrementAndGet();
        // Mutates edges: once a node's children are processed, its set holds its full transitive
        // closure, and that same grown set is returned. A name missing from edges yields an
        // immutable empty set.
        Set<String> deps = edges.get(name);
        if (deps == null) return Collections.emptySet();
        // Iterates a snapshot because addAll grows deps inside the loop, which would make the
        // HashSet iterator throw ConcurrentModificationException. A later visit to an expanded
        // node walks its enlarged set and so recurses into grandchildren too; buildDiamond(4)
        // costs 25 calls this way.
        for (String dep : new ArrayList<>(deps)) {
            // Only names that are keys are recursed into; any other child stays in the result
            // unexpanded.
            if (edges.containsKey(dep)) {
                deps.addAll(slowRecursiveBuild(dep, edges, calls));
            }
        }
        return deps;
    }

    // Fast: visited set prevents re-traversal of shared nodes
    static Set<String> fastRecursiveBuildWithVisited(String name, Map<String, Set<String>> edges,
                                                      Set<String> visited, AtomicLong calls) {
        // Each node is expanded once and each expansion calls every original child once, so calls
        // = 1 + edges followed. For buildDiamond(4) that is 12 edges plus one, 13 calls, and for
        // buildDiamond(8) it is 29.
        calls.incrementAndGet();
        // visited.add returns false on a repeat, so a revisited node returns its current set
        // without recursing. visited is shared by the whole traversal and is marked before the
        // null check, so unknown names get recorded too.
        if (!visited.add(name)) return edges.getOrDefault(name, Collections.emptySet());
        Set<String> deps = edges.get(name);
        if (deps == null) return Collections.emptySet();
        // When a node is first expanded its set still holds only its original children, because
        // only its own expansion grows it; List.copyOf freezes that list before addAll runs.
        for (String dep : List.copyOf(deps)) {
            if (edges.containsKey(dep)) {
                deps.addAll(fastRecursiveBuildWithVisited(dep, edges, visited, calls));
            }
        }
        return deps;
    }

    /**
     * Same traversal with calls and visited swapped in the parameter list; the caller supplies the
     * visited set.
     */
    static Set<String> fastRecursiveBuildInner(String name, Map<String, Set<String>> edges, AtomicLong calls,
                                               Set<String> visited) {
        return fastRecursiveBuildWithVisited(name, edges, visited, calls);
    }

    public static void main(String[] args) {
        // total is incremented before each check and pass only when its condition holds.
        int pass = 0, total = 0;

        // ── 0001 gate 1: M=20 I=8 → fast_ops << slow_ops ─────────────────
        total++;
        {
            long slowOps = slowGetBoundInterceptors(20, 8);
            long fastOps = fastGetBoundInterceptors(20, 8);
            // For (20, 8): 1404 against 160, clearing the 480 threshold; the printed ratio is 1404
            // / 160 = 8 by integer division.
            boolean ok = slowOps > fastOps * 3; // slow should do at least 3× more ops
            // Math.max keeps the divisor at least 1 should the fast count be zero.
            System.out.println("[quarkus-0001] M=20 I=8: slow_ops=" + slowOps + " fast_ops=" + fastOps
                + " ratio=" + (slowOps / Math.max(fastOps, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0001 gate 2: M=50 I=15 → larger ratio ─────────────────────────
        total++;
        {
            long slowOps = slowGetBoundInterceptors(50, 15);
            long fastOps = fastGetBoundInterceptors(50, 15);
            // For (50, 15): the first 15 checks cost 1..15 = 120, and the other 735 cost 16 each,
            // 11880 in all against 750; 11880 exceeds 3750, and the printed ratio is 15.
            boolean ok = slowOps > fastOps * 5;
            System.out.println("[quarkus-0001] M=50 I=15: slow_ops=" + slowOps + " fast_ops=" + fastOps
                + " ratio=" + (slowOps / Math.max(fastOps, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0001 correctness: same number of interceptors produced by both ───────────
        total++;
        {
            // compare the number of distinct interceptors collected by slow and fast
            Set<Integer> slowBound = new LinkedHashSet<>();
            Set<Integer> fastBound = new LinkedHashSet<>();
            // simulate: 10 methods each binding interceptors 0,1,2,3,4
            int methods = 10, interceptors = 5;
            List<Integer> slowList = new ArrayList<>();
            for (int m = 0; m < methods; m++) {
                for (int b = 0; b < interceptors; b++) {
                    // Replays both dedup strategies on 10 methods × 5 ids; both end with the 5
                    // distinct ids, so the sizes match.
                    if (!slowList.contains(b)) slowList.add(b);
                }
            }
            Set<Integer> fastSet = new LinkedHashSet<>();
            for (int m = 0; m < methods; m++) {
                for (int b = 0; b < interceptors; b++) fastSet.add(b);
            }
            boolean ok = slowList.size() == fastSet.size();
            System.out.println("[quarkus-0001] correctness: slow=" + slowList.size() + " fast=" + fastSet.size()
                + "  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0002 gate 1: B=100 D=5 → slow_ops > 20× fast_ops ──────────────
        total++;
        {
            long slowOps = slowIsDependency(100, 5);
            long fastOps = fastIsDependency(100, 5);
            // Traced through the scan order, bean 0 costs 480, beans 1..5 cost 5 each and bean b
            // from 6 to 99 costs (b - 4) × 5. That gives 23300 against 100, printed as 233.
            boolean ok = slowOps > fastOps * 20;
            System.out.println("[quarkus-0002] B=100 D=5: slow_ops=" + slowOps + " fast_ops=" + fastOps
                + " ratio=" + (slowOps / Math.max(fastOps, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0002 gate 2: B=300 D=10 → larger ratio ────────────────────────
        total++;
        {
            long slowOps = slowIsDependency(300, 10);
            long fastOps = fastIsDependency(300, 10);
            // Fast is 300 here, so slow must exceed 30000 operations.
            boolean ok = slowOps > fastOps * 100;
            System.out.println("[quarkus-0002] B=300 D=10: slow_ops=" + slowOps + " fast_ops=" + fastOps
                + " ratio=" + (slowOps / Math.max(fastOps, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0002 correctness: slow and fast give same isDep result ─────────
        total++;
        {
            // HashMap iteration order does not matter, since each search only records whether any
            // list holds the id.
            Map<Integer, List<Integer>> dm = new HashMap<>();
            dm.put(0, new ArrayList<>(List.of(1, 2, 3)));
            dm.put(1, new ArrayList<>(List.of(4, 5)));
            dm.put(2, new ArrayList<>(List.of(6)));
            // bean 3 is a dep (of bean 0), bean 7 is not a dep of anything
            boolean slowIsDep3 = false, slowIsDep7 = false;
            for (List<Integer> d : dm.values()) if (d.contains(3)) { slowIsDep3 = true; break; }
            for (List<Integer> d : dm.values()) if (d.contains(7)) { slowIsDep7 = true; break; }
            Set<Integer> fastSet = new HashSet<>();
            for (List<Integer> d : dm.values()) fastSet.addAll(d);
            boolean fastIsDep3 = fastSet.contains(3);
            boolean fastIsDep7 = fastSet.contains(7);
            // Both strategies must agree and must match the expected answer (3 is a dependency, 7
            // is not), so two equally wrong results still fail.
            boolean ok = slowIsDep3 == fastIsDep3 && slowIsDep7 == fastIsDep7 && slowIsDep3 && !slowIsDep7;
            System.out.println("[quarkus-0002] isDependency correctness: bean3=" + fastIsDep3
                + " bean7=" + fastIsDep7 + "  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0003 gate 1: diamond D=4 2 children → slow_calls > fast_calls ─
        total++;
        {
            Map<String, Set<String>> e1 = buildDiamond(4);
            AtomicLong al1 = new AtomicLong(0);
            slowRecursiveBuild("root", e1, al1);

            // A fresh map, because the slow build has already grown e1's sets; reusing them would
            // hand the fast build expanded sets.
            Map<String, Set<String>> e2 = buildDiamond(4);
            AtomicLong al2 = new AtomicLong(0);
            fastRecursiveBuildWithVisited("root", e2, new HashSet<>(), al2);

            long slowCalls = al1.get(), fastCalls = al2.get();
            // For depth 4 the counts are 25 slow against 13 fast calls, printed as a one-decimal
            // ratio.
            boolean ok = slowCalls > fastCalls; // slow re-traverses shared subtrees
            System.out.println("[quarkus-0003] diamond D=4: slow_calls=" + slowCalls
                + " fast_calls=" + fastCalls + " ratio=" + String.format("%.1f", (double)slowCalls/Math.max(fastCalls,1)) + "x  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0003 gate 2: diamond D=8 → larger exponential gap ────────────
        total++;
        {
            Map<String, Set<String>> e1 = buildDiamond(8);
            AtomicLong al1 = new AtomicLong(0);
            slowRecursiveBuild("root", e1, al1);

            Map<String, Set<String>> e2 = buildDiamond(8);
            AtomicLong al2 = new AtomicLong(0);
            fastRecursiveBuildWithVisited("root", e2, new HashSet<>(), al2);

            long slowCalls = al1.get(), fastCalls = al2.get();
            // Fast makes 29 calls at depth 8, so slow needs more than 290.
            boolean ok = slowCalls > fastCalls * 10; // at depth 8, ratio should be > 10×
            System.out.println("[quarkus-0003] diamond D=8: slow_calls=" + slowCalls
                + " fast_calls=" + fastCalls + " ratio=" + (slowCalls / Math.max(fastCalls, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        // ── 0003 correctness: both find the same transitive closure ───────
        total++;
        {
            // diamond: A→{B,C}, B→{D}, C→{D}
            Map<String, Set<String>> base = new HashMap<>();
            base.put("A", new HashSet<>(Set.of("B", "C")));
            base.put("B", new HashSet<>(Set.of("D")));
            base.put("C", new HashSet<>(Set.of("D")));
            base.put("D", new HashSet<>());
            AtomicLong al1 = new AtomicLong(0);
            // slowResult is A's own set in base, grown in place to {B, C, D}; containsAll means
            // extra members would not fail the check.
            Set<String> slowResult = slowRecursiveBuild("A", base, al1);

            // Rebuilt from scratch because the slow build mutated base's sets.
            Map<String, Set<String>> base2 = new HashMap<>();
            base2.put("A", new HashSet<>(Set.of("B", "C")));
            base2.put("B", new HashSet<>(Set.of("D")));
            base2.put("C", new HashSet<>(Set.of("D")));
            base2.put("D", new HashSet<>());
            AtomicLong al2 = new AtomicLong(0);
            Set<String> fastResult = fastRecursiveBuildWithVisited("A", base2, new HashSet<>(), al2);

            // both should find B, C, D as transitive deps
            boolean ok = fastResult.containsAll(Set.of("B","C","D")) && slowResult.containsAll(Set.of("B","C","D"));
            System.out.println("[quarkus-0003] correctness: slow=" + slowResult + " fast=" + fastResult
                + "  " + (ok ? "PASS" : "FAIL"));
            if (ok) pass++;
        }

        System.out.println("\n" + pass + "/" + total + " PASS");
        // Exit status 1 reports any failed check to whatever launched the program.
        if (pass != total) System.exit(1);
    }
}
