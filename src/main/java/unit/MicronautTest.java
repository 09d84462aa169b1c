/*
 * Compares, for four lookup patterns, a list-based or revisiting version against a set-based or
 * memoised version, each producing a synthetic operation count rather than a timing. The slow
 * variants charge the cost of a linear scan (current list size plus one) or one count per
 * recursive call. The fast variants charge one per insertion, or per call, with already visited
 * nodes cut short. main runs each pair on the same inputs and checks that the slow count exceeds
 * the fast one by a fixed factor. It also runs small checks that both approaches keep the same
 * members, prints PASS or FAIL for each check, and exits with status 1 unless every check passes.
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
import java.util.concurrent.atomic.AtomicLong;

/*
 * Four cases: hierarchy traversal, repeatable stereotype,
 *             env filter, meta-annotation cycle
 * Consolidated unit test: each case's slow path vs fast path in isolation.
 */

public class MicronautTest {

  // --- Hierarchy traversal: list lookups vs set lookups ---

  static long slowResolveHierarchy(int C, int I) {
    // Each new class, method or parameter id is charged the length of the list scanned before it,
    // plus one. Method ids (c*100+i) and parameter ids (meth*100+p) can collide. For C=1, I=2 the
    // parameter of method 0 is 0 itself and is skipped, so ops = 1 + 1 + 2 + 3 = 7, against 4 in
    // the fast version.
    long ops = 0;
    List<Integer> orderedClasses = new ArrayList<>();
    List<Integer> methods = new ArrayList<>();
    for (int c = 0; c < C; c++) {
      // Classes have their own list, so this charge grows with c, while method and parameter
      // charges grow with the shared methods list.
      if (!orderedClasses.contains(c)) { ops += orderedClasses.size() + 1; orderedClasses.add(c); }
      for (int i = 0; i < I; i++) {
        int meth = c * 100 + i;
        if (!methods.contains(meth)) { ops += methods.size() + 1; methods.add(meth); }
        // I/2 is integer division, so I=5 gives two parameters per method and I=1 gives none.
        for (int p = 0; p < I / 2; p++) {
          int param = meth * 100 + p;
          if (!methods.contains(param)) { ops += methods.size() + 1; methods.add(param); }
        }
      }
    }
    return ops;
  }

  /**
   * Uses the same ids and skip rules as the slow walk, but each newly added id costs exactly one,
   * so the result is the number of distinct ids inserted.
   */
  static long fastResolveHierarchy(int C, int I) {
    long ops = 0;
    Set<Integer> orderedSet = new LinkedHashSet<>();
    Set<Integer> methodSet = new LinkedHashSet<>();
    for (int c = 0; c < C; c++) {
      if (!orderedSet.contains(c)) { ops++; orderedSet.add(c); }
      for (int i = 0; i < I; i++) {
        int meth = c * 100 + i;
        if (!methodSet.contains(meth)) { ops++; methodSet.add(meth); }
        for (int p = 0; p < I / 2; p++) {
          int param = meth * 100 + p;
          if (!methodSet.contains(param)) { ops++; methodSet.add(param); }
        }
      }
    }
    return ops;
  }

  // --- Repeatable stereotype: list dedup vs set dedup ---

  static long slowAddRepeatableStereotype(int P, int E) {
    // The E seeded names never match the "parent-" names, so all P candidates are added. Their
    // charges run from E+1 up to E+P, totalling P*E + P(P+1)/2, e.g. 10*30 + 465 = 765 for P=30,
    // E=10.
    long ops = 0;
    List<String> annotations = new ArrayList<>();
    for (int i = 0; i < E; i++) annotations.add("existing-" + i);
    for (int p = 0; p < P; p++) {
      String rep = "parent-" + p;
      if (!annotations.contains(rep)) { ops += annotations.size() + 1; annotations.add(rep); }
    }
    return ops;
  }

  /**
   * With no duplicates among the inputs, every candidate costs one, so the result is simply P.
   */
  static long fastAddRepeatableStereotype(int P, int E) {
    long ops = 0;
    Set<String> annotationSet = new LinkedHashSet<>();
    for (int i = 0; i < E; i++) annotationSet.add("existing-" + i);
    for (int p = 0; p < P; p++) {
      String rep = "parent-" + p;
      if (!annotationSet.contains(rep)) { ops++; annotationSet.add(rep); }
    }
    return ops;
  }

  // --- Env filter: list membership checks vs set membership checks ---

  static long slowEnvFilter(int E, int Env) {
    // Each branch is charged Env, the length of the list a failed lookup scans.
    long ops = 0;
    List<String> excluded = new ArrayList<>();
    List<String> included = new ArrayList<>();
    for (int i = 0; i < Env; i++) {
      excluded.add("EXCLUDE_" + i);
      included.add("INCLUDE_" + i);
    }
    Map<String, String> envVars = new HashMap<>();
    for (int i = 0; i < E; i++) envVars.put("ENV_VAR_" + i, "value");

    // HashMap iteration order is unspecified, but the total does not depend on it. The "ENV_VAR_"
    // names match no "EXCLUDE_" or "INCLUDE_" entry, so each one takes the not-included branch:
    // E=500, Env=50 gives 25000, against 500 in the fast version.
    for (String name : envVars.keySet()) {
      if (excluded.contains(name)) {
        ops += Env;
      } else if (!included.contains(name)) {
        ops += Env;
      } else {
        ops += Env * 2;
      }
    }
    return ops;
  }

  /**
   * Charges one per decision, or two in the included branch, instead of a list length.
   */
  static long fastEnvFilter(int E, int Env) {
    long ops = 0;
    Set<String> excluded = new HashSet<>();
    Set<String> included = new HashSet<>();
    for (int i = 0; i < Env; i++) {
      excluded.add("EXCLUDE_" + i);
      included.add("INCLUDE_" + i);
    }
    Map<String, String> envVars = new HashMap<>();
    for (int i = 0; i < E; i++) envVars.put("ENV_VAR_" + i, "value");

    for (String name : envVars.keySet()) {
      if (excluded.contains(name)) {
        ops++;
      } else if (!included.contains(name)) {
        ops++;
      } else {
        ops += 2;
      }
    }
    return ops;
  }

  // --- Meta-annotation processing over a diamond graph: revisiting vs visited set ---

  static Map<String, Set<String>> buildMetaDiamond(int D) {
    // Builds a layered acyclic graph whose value sets are what both traversals recurse into. Level
    // D-1 points only at "leaf", each level L below it has two nodes that both point at the two
    // nodes of level L+1, and "root" points at level 1. That gives 2D entries, e.g. 10 for D=5.
    Map<String, Set<String>> deps = new HashMap<>();
    deps.put("leaf", new HashSet<>());
    String prev = "leaf";
    String prev2 = null;
    for (int L = D - 1; L >= 1; L--) {
      String n1 = "L" + L + "_left";
      String n2 = "L" + L + "_right";
      Set<String> parents = new HashSet<>();
      parents.add(prev);
      // prev2 is null only on the first pass, so the deepest level gets "leaf" as its single
      // target.
      if (prev2 != null) parents.add(prev2);
      deps.put(n1, new HashSet<>(parents));
      deps.put(n2, new HashSet<>(parents));
      prev = n1;
      prev2 = n2;
    }
    // When D is 1 or less the loop never runs and root points straight at "leaf".
    Set<String> rootParents = new HashSet<>();
    rootParents.add(prev);
    if (prev2 != null) rootParents.add(prev2);
    deps.put("root", rootParents);
    return deps;
  }

  static void slowProcessAnnotation(
      String node, Map<String, Set<String>> deps,
      Set<String> currentStack, AtomicLong counter) {
    // Every call is counted, including those that return at once. Shared nodes are re-walked on
    // every path: a level D-1 node costs 2 calls, each level above costs 1 + 2 × the level below,
    // and root costs 3·2^(D-1) − 1, i.e. 383 for D=8 and 1535 for D=10.
    counter.incrementAndGet();
    // currentStack holds only the path from root to here, so it stops cycles but not repeat visits
    // through another path.
    if (currentStack.contains(node)) return;
    Set<String> children = deps.getOrDefault(node, Collections.emptySet());
    // Copying gives each call its own path set, so siblings never see each other's nodes and the
    // caller's set stays unchanged.
    Set<String> newStack = new HashSet<>(currentStack);
    newStack.add(node);
    for (String child : new ArrayList<>(children)) {
      slowProcessAnnotation(child, deps, newStack, counter);
    }
  }

  static void fastProcessAnnotation(
      String node, Map<String, Set<String>> deps,
      Set<String> currentStack, Set<String> visited,
      AtomicLong counter) {
    // The shared visited set lets each node expand only once, but later arrivals still count a
    // call. Calls are therefore one plus the edge count 4D−4: 29 for D=8 and 37 for D=10.
    counter.incrementAndGet();
    if (currentStack.contains(node)) return;
    if (!visited.add(node)) return;
    Set<String> children = deps.getOrDefault(node, Collections.emptySet());
    Set<String> newStack = new HashSet<>(currentStack);
    newStack.add(node);
    for (String child : new ArrayList<>(children)) {
      fastProcessAnnotation(child, deps, newStack, visited, counter);
    }
  }

  public static void main(String[] args) {
    // Each block below increments total before its check and pass only on success.
    int pass = 0, total = 0;

    // --- Hierarchy traversal ---

    // Ratio test at C=20, I=5
    total++;
    {
      long sSlow = slowResolveHierarchy(20, 5);
      long sFast = fastResolveHierarchy(20, 5);
      // The exact counts depend on id collisions, so only a factor above five is asserted.
      boolean ok = sSlow > sFast * 5;
      // The ratio uses integer division with a divisor floor of 1, so a zero fast count cannot
      // divide by zero.
      System.out.println("[micronaut-0001] C=20 I=5: slow_ops=" + sSlow + " fast_ops=" + sFast + " ratio=" + (sSlow / Math.max(sFast, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // Correctness: 30 values with 15 distinct
    total++;
    {
      // i % 15 over 30 iterations repeats each of 0..14 twice, so both collections should end with
      // 15 entries.
      List<Integer> sLin = new ArrayList<>();
      Set<Integer> sSet = new LinkedHashSet<>();
      for (int i = 0; i < 30; i++) {
        int v = i % 15;
        if (!sLin.contains(v)) sLin.add(v);
        sSet.add(v);
      }
      boolean ok = sLin.size() == sSet.size();
      System.out.println("[micronaut-0001] correctness: slow=" + sLin.size() + " fast=" + sSet.size() + "  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // --- Repeatable stereotype ---

    // P=30, existing=10
    total++;
    {
      long s1 = slowAddRepeatableStereotype(30, 10);
      long s2 = fastAddRepeatableStereotype(30, 10);
      // 765 against 30 is a ratio of 25.
      boolean ok = s1 > s2 * 3;
      System.out.println("[micronaut-0002] P=30 existing=10: slow_ops=" + s1 + " fast_ops=" + s2 + " ratio=" + (s1 / Math.max(s2, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // P=100, existing=50
    total++;
    {
      long s1 = slowAddRepeatableStereotype(100, 50);
      long s2 = fastAddRepeatableStereotype(100, 50);
      // Here the count is 100*50 + 5050 = 10050 against 100, a ratio of about 100.
      boolean ok = s1 > s2 * 10;
      System.out.println("[micronaut-0002] P=100 existing=50: slow_ops=" + s1 + " fast_ops=" + s2 + " ratio=" + (s1 / Math.max(s2, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // Dedup correctness: list preserves order and dedups, set preserves insertion order
    total++;
    {
      List<String> sList = new ArrayList<>();
      Set<String> sSet = new LinkedHashSet<>();
      String[] inputs = {"a", "b", "a", "c", "b", "d"};
      for (String v : inputs) {
        if (!sList.contains(v)) sList.add(v);
        sSet.add(v);
      }
      boolean dedupOk = sList.size() == sSet.size();
      // Copying the LinkedHashSet into a list also compares order; both should read a, b, c, d.
      boolean orderOk = new ArrayList<>(sSet).equals(sList);
      boolean ok = dedupOk && orderOk;
      System.out.println("[micronaut-0002] dedup correctness: slow=" + sList.size() + " fast=" + sSet.size() + "  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // --- Env filter ---

    // Scaling test — E=500, Env=50
    total++;
    {
      long s1 = slowEnvFilter(500, 50);
      long s2 = fastEnvFilter(500, 50);
      boolean ok = s1 > s2 * 10;
      System.out.println("[micronaut-0003] E=500 N=50: slow_ops=" + s1 + " fast_ops=" + s2 + " ratio=" + (s1 / Math.max(s2, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // Correctness — filtering results identical
    total++;
    {
      List<String> sList = new ArrayList<>();
      List<String> sSet = new ArrayList<>();
      List<String> excluded = new ArrayList<>();
      Set<String> excludedSet = new HashSet<>();
      List<String> included = new ArrayList<>();
      Set<String> includedSet = new HashSet<>();
      for (int i = 0; i < 5; i++) {
        excluded.add("EX_" + i);
        excludedSet.add("EX_" + i);
        included.add("ENV_VAR_" + i);
        includedSet.add("ENV_VAR_" + i);
      }
      // Names ENV_VAR_0..9 are tested against included ENV_VAR_0..4, so both paths should keep
      // five.
      for (int i = 0; i < 10; i++) {
        String name = "ENV_VAR_" + i;
        if (!excluded.contains(name) && included.contains(name)) sList.add(name);
        if (!excludedSet.contains(name) && includedSet.contains(name)) sSet.add(name);
      }
      boolean ok = sList.size() == sSet.size();
      System.out.println("[micronaut-0003] filter correctness: slow=" + sList.size() + " fast=" + sSet.size() + "  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // --- Meta-annotation processing ---

    // Diamond D=8: ratio (slow/fast) > 5
    total++;
    {
      Map<String, Set<String>> deps1 = buildMetaDiamond(8);
      AtomicLong c1 = new AtomicLong(0);
      slowProcessAnnotation("root", deps1, new HashSet<>(), c1);
      // Each traversal gets a fresh graph and counter, so the counts are independent.
      Map<String, Set<String>> deps2 = buildMetaDiamond(8);
      AtomicLong c2 = new AtomicLong(0);
      fastProcessAnnotation("root", deps2, new HashSet<>(), new HashSet<>(), c2);
      long s1 = c1.get(), s2 = c2.get();
      // 383 against 29 gives 13 in integer division.
      boolean ok = s1 > s2 * 5;
      System.out.println("[micronaut-0004] diamond D=8: slow=" + s1 + " fast=" + s2 + " ratio=" + (s1 / Math.max(s2, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // Diamond D=10: ratio (slow/fast) > 20
    total++;
    {
      Map<String, Set<String>> deps1 = buildMetaDiamond(10);
      AtomicLong c1 = new AtomicLong(0);
      slowProcessAnnotation("root", deps1, new HashSet<>(), c1);
      Map<String, Set<String>> deps2 = buildMetaDiamond(10);
      AtomicLong c2 = new AtomicLong(0);
      fastProcessAnnotation("root", deps2, new HashSet<>(), new HashSet<>(), c2);
      long s1 = c1.get(), s2 = c2.get();
      // 1535 against 37 gives 41.
      boolean ok = s1 > s2 * 20;
      System.out.println("[micronaut-0004] diamond D=10: slow=" + s1 + " fast=" + s2 + " ratio=" + (s1 / Math.max(s2, 1)) + "x  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    // Correctness
    total++;
    {
      Map<String, Set<String>> deps = buildMetaDiamond(5);
      Set<String> visited2 = new HashSet<>();
      AtomicLong c2 = new AtomicLong(0);
      fastProcessAnnotation("root", deps, new HashSet<>(), visited2, c2);
      // For D=5 a full traversal must mark all 10 nodes, both ends included.
      boolean ok = visited2.contains("root") && visited2.contains("leaf") && visited2.size() == deps.size();
      System.out.println("[micronaut-0004] correctness: visited=" + visited2.size() + "/" + deps.size() + " nodes  " + (ok ? "PASS" : "FAIL"));
      if (ok) pass++;
    }

    System.out.println("\n" + pass + "/" + total + " PASS");
    // A non-zero exit status lets a runner detect any failed check.
    if (pass != total) System.exit(1);
  }
}
