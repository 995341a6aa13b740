package com.zalritro.dv8.util;

/**
 * Defines utility methods associates with integer intervals.
 */
public final class IntegerIntervalUtil {
  /**
   * Suppress default constructor for a utility class.
   */
  private IntegerIntervalUtil() {
  }

  /**
   * Finds deepest interval node within the tree that contains both indices.
   *
   * @param start first index to be contained
   * @param end second index to be contained
   * @param node node to search through.
   * @return deepest interval node within the tree that contains both indices
   */
  public static TreeNode<IntegerInterval> findIntervalNode(
      final int start,
      final int end,
      final TreeNode<IntegerInterval> node) {

    // The root's own interval is never checked, so the root comes back when no child holds both
    // indices. Among siblings, the first child holding both wins.
    for (TreeNode<IntegerInterval> child : node) {
      IntegerInterval interval = child.getValue();

      if (interval.contains(start) && interval.contains(end)) {
        return findIntervalNode(start, end, child);
      }
    }

    return node;
  }

  /**
   * Finds whether {@code start} is at the start and/or last index of intervals in the tree
   * that also contain {@code end}.
   *
   * @param start index to compare with interval boundaries
   * @param end second index that matching intervals must contain
   * @param node node to search through
   * @return combined interval result for the node and its subordinate nodes
   */
  public static IntervalResult findInterval(
      final int start,
      final int end,
      final TreeNode<IntegerInterval> node) {

    IntegerInterval interval = node.getValue();

    IntervalResult result = IntervalResult.NONE;

    // Intervals are end-exclusive, so the last index is getEnd() - 1. For [3, 7): start 3 gives
    // START, start 6 gives END. For [5, 6): start 5 gives BOTH.
    if (interval.getStart() == start && interval.contains(end)) {
      result = result.combine(IntervalResult.START);
    }
    if ((interval.getEnd() - 1) == start && interval.contains(end)) {
      result = result.combine(IntervalResult.END);
    }

    // BOTH cannot grow any further, so the search stops here.
    if (result == IntervalResult.BOTH) {
      return result;
    }

    // Only the first child containing start is searched, which assumes siblings do not overlap.
    for (TreeNode<IntegerInterval> child : node) {
      if (child.getValue().contains(start)) {
        result = result.combine(findInterval(start, end, child));
        break;
      }
    }

    return result;
  }
}
