package xyz.ixberix.teletune.ui.screens.explore

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas shared by the folder browser tree.
object `ComposableSingletons$FolderBrowserTreeKt` {
    /**
     * This single cached icon body uses the same key as the trace call in
     * ComposableSingletonsFolderBrowserTreeKt1.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1752764919, false, ComposableSingletonsFolderBrowserTreeKt1) as Function2<Composer, Int, Unit>
}
