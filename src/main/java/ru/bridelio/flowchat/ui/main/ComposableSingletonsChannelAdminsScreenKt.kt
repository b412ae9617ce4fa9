/*
 * Holds twelve composable lambdas as fields of one internal object. Each field is made by
 * composableLambdaInstance from a key, a tracked flag of false and a value named
 * ChannelAdminsScreenLambdaN. All fields are built together when the object first initializes, so
 * every later read returns the same instance. At runtime a composable lambda takes the Composer
 * and an Int of change flags after any receiver, so each result is cast to Function2 or Function3.
 * Those casts are unchecked, hence the suppression on the object.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Lambda-кэши для ChannelAdminsScreen.kt. */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ChannelAdminsScreenKt` {
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -292972120,
        false,
        ChannelAdminsScreenLambda1,
    ) as Function2<Composer, Int, Unit>

    /**
     * Field suffixes and source lambda numbers don't line up. lambda_1 takes
     * ChannelAdminsScreenLambda1, but lambda_2 takes Lambda5, and Lambda2 to Lambda4 end up in
     * lambda_10 to lambda_12. Look a field up by the value it passes, not by its suffix.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1098786259,
        false,
        ChannelAdminsScreenLambda5,
    ) as Function2<Composer, Int, Unit>

    /**
     * This is the one field whose receiver is LazyItemScope; the other Function3 fields take
     * RowScope.
     */
    internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1469766411, false, ChannelAdminsScreenLambda6) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1221772862,
        false,
        ChannelAdminsScreenLambda7,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        685258881,
        false,
        ChannelAdminsScreenLambda8,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        146148550,
        false,
        ChannelAdminsScreenLambda9,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -260598741,
        false,
        ChannelAdminsScreenLambda10,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1554129110,
        false,
        ChannelAdminsScreenLambda11,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        51885615,
        false,
        ChannelAdminsScreenLambda12,
    ) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1266156229,
        false,
        ChannelAdminsScreenLambda2,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        160239609,
        false,
        ChannelAdminsScreenLambda3,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        328958548,
        false,
        ChannelAdminsScreenLambda4,
    ) as Function2<Composer, Int, Unit>
}
