/*
 * Finds the largest grace period reachable through a node's parents, in a memoized form and in an
 * unmemoized counting form, and tests both on layered diamond graphs. findAndVerifyWindowGrace
 * walks parent links up from a node and returns the grace value at each GracePeriodGraphNode. It
 * takes the maximum across parents and caches each plain node's result in an identity map made per
 * top-level call. A TopologyException is raised when the walk hits null or a plain node without
 * parents, carrying the chain of names walked. buildDiamond links every node of a layer to all
 * nodes of the layer before, so shared ancestors are reached along many paths, and main tallies
 * seven checks into static pass and fail counters.
 */
package unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Grace-period search over a diamond topology.
 *
 * Without memoization the call count grows as 2^depth on a diamond topology;
 * with memoization (Map<Node,Long>) each node is expanded once.
 */
public class KafkaGraphGraceSearchDiamondTest {

    // ── Exception types ───────────────────────────────────────────────────────
    static class TopologyException extends RuntimeException {
        TopologyException(String msg) { super(msg); }
    }

    // ── Lightweight graph nodes ───────────────────────────────────────────────
    static class GraphNode {
        /**
         * Insertion-ordered and duplicate-free, so adding the same parent twice keeps one link,
         * and walks visit parents in the order they were added.
         */
        private final Collection<GraphNode> parentNodes = new LinkedHashSet<>();
        private final String name;
        GraphNode(String name) { this.name = name; }
        String nodeName()                         { return name; }
        /**
         * Returns a copy, so a caller iterating it cannot alter the node's own links.
         */
        Collection<GraphNode> parentNodes()       { return new LinkedHashSet<>(parentNodes); }
        void addParent(GraphNode p)               { parentNodes.add(p); }
        boolean parentNodes_isEmpty()             { return parentNodes.isEmpty(); }
    }

    /**
     * Ends every walk that reaches it: its grace is returned directly, and its parents, if any
     * were added, are never looked at.
     */
    static class GracePeriodGraphNode extends GraphNode {
        private final long grace;
        GracePeriodGraphNode(String name, long grace) { super(name); this.grace = grace; }
        long gracePeriod() { return grace; }
    }

    // ── Memoized grace search ─────────────────────────────────────────────────
    // Results of non-grace nodes are cached by identity, so shared parents are expanded once.
    static long findAndVerifyWindowGrace(final GraphNode node) {
        // Each call starts with an empty cache, so results never carry over between searches.
        return findAndVerifyWindowGrace(node, "", new IdentityHashMap<>());
    }

    private static long findAndVerifyWindowGrace(final GraphNode node,
                                                  final String chain,
                                                  final Map<GraphNode, Long> memo) {
        // A null start or a null parent ends the search; the message shows the chain walked so
        // far, which is empty for a null start.
        if (node == null) {
            throw new TopologyException(
                "Window close time is only defined for windowed computations. Got [" + chain + "].");
        }
        // Checked before the cache, so grace nodes are never stored and add no name to the chain.
        if (node instanceof GracePeriodGraphNode) {
            return ((GracePeriodGraphNode) node).gracePeriod();
        }
        // A cached maximum is returned whatever chain led here, since the chain only feeds error
        // messages; at depth 2 the second layer-1 node finds both layer-0 nodes here.
        if (memo.containsKey(node)) {
            return memo.get(node);
        }
        // Names are prepended, so the chain reads from the current node back to the start, for
        // example mid_0_0->suppress.
        final String newChain = chain.isEmpty() ? node.nodeName() : node.nodeName() + "->" + chain;
        // A plain node with no parents has no grace source; in T6 the walk reaches plain_root and
        // reports plain_root->mid.
        if (node.parentNodes_isEmpty()) {
            throw new TopologyException(
                "Window close time is only defined for windowed computations. Got [" + newChain + "].");
        }
        // Any parent grace above -1 replaces this start value; only if every parent returns -1 or
        // less does the check below throw.
        long maxGrace = -1; // sentinel
        for (final GraphNode parent : node.parentNodes()) {
            final long parentGrace = findAndVerifyWindowGrace(parent, newChain, memo);
            maxGrace = Math.max(maxGrace, parentGrace);
        }
        if (maxGrace == -1) throw new IllegalStateException();
        // Stored only after all parents returned, so a thrown exception leaves no entry for this
        // node.
        memo.put(node, maxGrace);
        return maxGrace;
    }

    // ── Exponential (no memo) version for comparison ──────────────────────────
    static int callCount;

    /**
     * The same walk without a cache and with shorter messages, counting every call including grace
     * leaves. On buildDiamond(d) a layer-i node costs 3*2^i - 1 calls and the terminal 3*2^d - 1:
     * 5 at d=1 (suppress, mid_0_0, grace, mid_0_1, grace) and 3071 at d=10.
     */
    static long findAndVerifyWindowGrace_DEFECT(final GraphNode node, final String chain) {
        callCount++;
        if (node == null)
            throw new TopologyException("null");
        if (node instanceof GracePeriodGraphNode)
            return ((GracePeriodGraphNode) node).gracePeriod();
        final String newChain = chain.isEmpty() ? node.nodeName() : node.nodeName() + "->" + chain;
        if (node.parentNodes_isEmpty())
            throw new TopologyException("no grace: " + newChain);
        long maxGrace = -1;
        for (final GraphNode parent : node.parentNodes()) {
            final long g = findAndVerifyWindowGrace_DEFECT(parent, newChain);
            if (g > maxGrace) maxGrace = g;
        }
        if (maxGrace == -1) throw new IllegalStateException();
        return maxGrace;
    }

    // ── Diamond topology builder ──────────────────────────────────────────────
    static GraphNode buildDiamond(int depth, long grace) {
        // The only GracePeriodGraphNode in the graph, so every search from the terminal returns
        // its value.
        GracePeriodGraphNode root = new GracePeriodGraphNode("grace", grace);
        List<GraphNode> layer = new ArrayList<>(List.of(root));
        for (int i = 0; i < depth; i++) {
            GraphNode left  = new GraphNode("mid_" + i + "_0");
            GraphNode right = new GraphNode("mid_" + i + "_1");
            // The first layer links to the root alone and later layers to both nodes of the layer
            // before, so the number of paths from the terminal to the root doubles per layer,
            // reaching 2^depth.
            for (GraphNode prev : layer) {
                left.addParent(prev);
                right.addParent(prev);
            }
            layer = new ArrayList<>(List.of(left, right));
        }
        GraphNode terminal = new GraphNode("suppress");
        // The terminal joins the last layer; with depth 0 it links straight to the grace root.
        for (GraphNode prev : layer) terminal.addParent(prev);
        return terminal;
    }

    // ── Test helpers ──────────────────────────────────────────────────────────
    static int passed = 0, failed = 0;

    /**
     * Records a result instead of throwing, so every check runs and the totals decide the exit
     * status.
     */
    static void assertEq(String name, long expected, long actual) {
        if (expected == actual) {
            System.out.println("PASS " + name);
            passed++;
        } else {
            System.out.println("FAIL " + name + " expected=" + expected + " got=" + actual);
            failed++;
        }
    }

    static void assertTrue(String name, boolean cond) {
        if (cond) {
            System.out.println("PASS " + name);
            passed++;
        } else {
            System.out.println("FAIL " + name);
            failed++;
        }
    }

    public static void main(String[] args) {
        // T1: linear chain — grace propagates correctly
        GracePeriodGraphNode g1 = new GracePeriodGraphNode("grace", 5000L);
        GraphNode top1 = new GraphNode("suppress");
        top1.addParent(g1);
        assertEq("T1 linear-chain grace", 5000L, findAndVerifyWindowGrace(top1));

        // T2: diamond D=1 — finds correct grace
        assertEq("T2 D=1 diamond grace", 3000L, findAndVerifyWindowGrace(buildDiamond(1, 3000L)));

        // T3: diamond D=3 — finds correct grace
        assertEq("T3 D=3 diamond grace", 7000L, findAndVerifyWindowGrace(buildDiamond(3, 7000L)));

        // T4: diamond D=20 — patched completes in < 1 s and returns correct value
        long t0 = System.nanoTime();
        // Timing starts before buildDiamond, so the measured span covers building the 20-layer
        // graph as well as the search.
        long result20 = findAndVerifyWindowGrace(buildDiamond(20, 9999L));
        long elapsed20 = System.nanoTime() - t0;
        assertEq("T4 D=20 diamond grace value", 9999, result20);
        assertTrue("T4 D=20 patched completes in < 1s", elapsed20 < 1_000_000_000L);
        System.out.println("    (D=20 patched took " + elapsed20 / 1000 + " us)");

        // T5: diamond D=10 without memo — call count exceeds 1000 (exponential blowup)
        callCount = 0;
        // Started with an empty chain, as the public memoized entry does internally.
        findAndVerifyWindowGrace_DEFECT(buildDiamond(10, 1000L), "");
        int defectCalls = callCount;
        assertTrue("T5 DEFECT D=10 has exponential calls (> 1000)", defectCalls > 1000);
        System.out.println("    (D=10 defect calls=" + defectCalls + ", expected ~2048)");

        // T6: exception when no grace defined
        boolean threw = false;
        try {
            GraphNode plain = new GraphNode("plain_root");
            GraphNode node  = new GraphNode("mid");
            node.addParent(plain);
            findAndVerifyWindowGrace(node);
        } catch (TopologyException e) {
            threw = true;
        }
        assertTrue("T6 no-grace throws TopologyException", threw);

        // T7: two grace parents — picks max
        GracePeriodGraphNode gA = new GracePeriodGraphNode("g1", 100L);
        GracePeriodGraphNode gB = new GracePeriodGraphNode("g2", 500L);
        GraphNode topMax = new GraphNode("suppress");
        topMax.addParent(gA);
        topMax.addParent(gB);
        // Both parents are grace nodes returned directly, and Math.max keeps 500 over 100.
        assertEq("T7 max of two grace parents", 500L, findAndVerifyWindowGrace(topMax));

        System.out.println();
        System.out.println("Results: " + passed + " passed, " + failed + " failed");
        // A non-zero exit status tells whatever launched the run that a check failed.
        if (failed > 0) {
            System.exit(1);
        }
    }
}
