/*
 * Holds one long-lived composable lambda per field, each made by wrapping a singleton Function
 * object with composableLambdaInstance under a fixed integer key, with tracked set to false.
 * Kotlin creates the object and all its fields together on first access, so every caller shares
 * the same instances. Each field is cast to the function type that fits its wrapped object:
 * Function2 for plain content, Function3 when a RowScope, ColumnScope or LazyItemScope receiver
 * comes first.
 */
package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas shared by the explore screen.
object `ComposableSingletons$ExploreScreenKt` {
    /**
     * Field numbers do not follow the wrapped objects' suffixes: lambda_2 wraps the object ending
     * in 12 and lambda_10 the one ending in 2, so look up the target here rather than inferring it
     * from the name.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1560372662, false, ComposableSingletonsExploreScreenKt1) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1700764647, false, ComposableSingletonsExploreScreenKt12) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Function2 fields take only the Composer and the changed bitmask, with no receiver scope.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-910536354, false, ComposableSingletonsExploreScreenKt17) as Function2<Composer, Int, Unit>
    /**
     * RowScope fields such as this one receive the row scope first, matching the signature of
     * CancelTonalButtonLabel.
     */
    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1213299277, false, ComposableSingletonsExploreScreenKt18) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1308956610, false, ComposableSingletonsExploreScreenKt19) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(509134791, false, ComposableSingletonsExploreScreenKt20) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(370349384, false, ComposableSingletonsExploreScreenKt21) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1516930877, false, ComposableSingletonsExploreScreenKt22) as Function2<Composer, Int, Unit>
    /**
     * LazyItemScope lambdas take the item scope as their first argument, then the Composer and the
     * changed bitmask.
     */
    internal val lambda_9: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(465451774, false, ComposableSingletonsExploreScreenKt23) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-930058976, false, ComposableSingletonsExploreScreenKt2) as Function2<Composer, Int, Unit>
    internal val lambda_11: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1045766751, false, ComposableSingletonsExploreScreenKt3) as Function2<Composer, Int, Unit>
    internal val lambda_12: Function2<Composer, Int, Unit> =
        composableLambdaInstance(511594435, false, ComposableSingletonsExploreScreenKt4) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-34284697, false, ComposableSingletonsExploreScreenKt5) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Key -950295037 is the same number SearchAndListenIcon passes to traceEventStart, so its
     * trace events carry this instance's key; keep the two equal when editing either.
     */
    internal val lambda_14: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-950295037, false, SearchAndListenIcon) as Function2<Composer, Int, Unit>
    /**
     * Likewise, key 1695764177 matches the trace key used inside CancelTonalButtonLabel.
     */
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1695764177, false, CancelTonalButtonLabel) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2100283085, false, ComposableSingletonsExploreScreenKt8) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-777128789, false, ComposableSingletonsExploreScreenKt9) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_18: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1913771669, false, ComposableSingletonsExploreScreenKt10) as Function2<Composer, Int, Unit>
    internal val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1858091050, false, ComposableSingletonsExploreScreenKt11) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * This is the only field taking a ColumnScope receiver.
     */
    internal val lambda_20: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(160608207, false, ComposableSingletonsExploreScreenKt13) as Function3<ColumnScope, Composer, Int, Unit>
    internal val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1227611775, false, ComposableSingletonsExploreScreenKt14) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_22: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1410226536, false, ComposableSingletonsExploreScreenKt15) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * All 23 keys in this object are distinct integers.
     */
    internal val lambda_23: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-964543524, false, ComposableSingletonsExploreScreenKt16) as Function2<Composer, Int, Unit>
}
