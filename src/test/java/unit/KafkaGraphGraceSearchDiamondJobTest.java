/*
 * Exercises the grace-period search of KafkaGraphGraceSearchDiamondTest. findAndVerifyWindowGrace
 * must return a grace from diamond graphs and reject start points that have none.
 * findAndVerifyWindowGrace_DEFECT is measured through the static callCount it increments, so
 * callCount is zeroed before each measured run.
 */
package unit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import unit.KafkaGraphGraceSearchDiamondTest.GracePeriodGraphNode;
import unit.KafkaGraphGraceSearchDiamondTest.GraphNode;
import unit.KafkaGraphGraceSearchDiamondTest.TopologyException;

class KafkaGraphGraceSearchDiamondJobTest {

    @Test
    void memoizedSearchFindsGraceAndUnmemoizedCallsGrowExponentially() {
        // Depth 20 goes only through the plain search, while depths 10 and 1 go through the
        // call-counting variant.
        assertEquals(9999L, KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace(
            KafkaGraphGraceSearchDiamondTest.buildDiamond(20, 9999L)));
        KafkaGraphGraceSearchDiamondTest.callCount = 0;
        assertEquals(1000L, KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace_DEFECT(
            KafkaGraphGraceSearchDiamondTest.buildDiamond(10, 1000L), ""));
        // 3071 and the 5 below both fit 3 · 2^n − 1 calls: 3 · 1024 − 1 at depth 10 and 3 · 2 − 1
        // at depth 1.
        assertEquals(3071, KafkaGraphGraceSearchDiamondTest.callCount);
        KafkaGraphGraceSearchDiamondTest.callCount = 0;
        KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace_DEFECT(
            KafkaGraphGraceSearchDiamondTest.buildDiamond(1, 3000L), "");
        assertEquals(5, KafkaGraphGraceSearchDiamondTest.callCount);
    }

    @Test
    void searchRejectsMissingGraceAndTakesTheLargestParentGrace() {
        TopologyException nullStart = assertThrows(TopologyException.class,
            () -> KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace(null));
        // Compared with the next case, the bracket holds nothing for a null start and holds
        // plain_root->mid when a node has a grace-free parent.
        assertEquals("Window close time is only defined for windowed computations. Got [].",
            nullStart.getMessage());

        GraphNode mid = new GraphNode("mid");
        mid.addParent(new GraphNode("plain_root"));
        TopologyException plain = assertThrows(TopologyException.class,
            () -> KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace(mid));
        assertEquals("Window close time is only defined for windowed computations. Got [plain_root->mid].",
            plain.getMessage());

        GraphNode negative = new GraphNode("suppress");
        negative.addParent(new GracePeriodGraphNode("g1", -1L));
        negative.addParent(new GracePeriodGraphNode("g2", -5L));
        // Two parents with only negative graces are refused with IllegalStateException rather than
        // TopologyException.
        assertThrows(IllegalStateException.class,
            () -> KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace(negative));

        GraphNode top = new GraphNode("suppress");
        top.addParent(new GracePeriodGraphNode("g1", 100L));
        top.addParent(new GracePeriodGraphNode("g2", 500L));
        // With graces of 100 and 500 on two parents, the larger value, 500, is returned.
        assertEquals(500L, KafkaGraphGraceSearchDiamondTest.findAndVerifyWindowGrace(top));
    }
}
