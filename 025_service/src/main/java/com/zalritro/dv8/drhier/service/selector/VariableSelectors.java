package com.zalritro.dv8.drhier.service.selector;

import com.zalritro.dv8.drhier.service.VariableSelector;
import com.zalritro.dv8.matrix.FilteredBidiDependencyMatrix;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;

/**
 * The control variable selectors. Both count, for every enabled variable, the cells it depends on
 * inside the module (its outgoing cells whose target is enabled) and keep the highest count.
 */
public final class VariableSelectors {

   private VariableSelectors() {
   }

   /**
    * The one variable with the most outgoing dependencies inside the module; of several with the
    * same count, the one with the lowest index.
    */
   public static <T> VariableSelector<T> maxOutgoing() {
      return module -> {
         TIntList best = mostOutgoing(module);
         TIntList result = new TIntArrayList(1);
         if (!best.isEmpty()) {
            result.add(best.get(0));
         }
         return result;
      };
   }

   /**
    * All variables that share the highest count of outgoing dependencies inside the module, in
    * index order; no tie is broken.
    */
   public static <T> VariableSelector<T> strictMaxOutgoing() {
      return VariableSelectors::mostOutgoing;
   }

   private static TIntList mostOutgoing(FilteredBidiDependencyMatrix<?> module) {
      int[] indices = module.getEnabledVariableIndices().toArray();
      Arrays.sort(indices);

      TIntList result = new TIntArrayList();
      int max = -1;
      for (int i : indices) {
         int count = module.getOutgoing(i).size();
         if (count > max) {
            max = count;
            result.clear();
         }
         if (count == max) {
            result.add(i);
         }
      }
      return result;
   }
}
