/*
 * Keeps four icon lambdas, each built once through composableLambdaInstance with tracking off.
 * Each is cast to Function2 because none of them has a receiver. Two icons draw CallEnd, one draws
 * Call and one draws KeyboardArrowDown, each with a fixed dp size and a constant tint passed
 * positionally to Icon.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R

/** Lambda-кэши для ChatCallOverlay.kt. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsChatCallOverlayKt {
    /**
     * Only this entry and lambda_2 pass a string resource as the content description, so
     * accessibility services announce them. lambda_3 and lambda_4 pass null, which Icon treats as
     * decorative.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-110202214, false, ChatCallOverlayLambda1) as Function2<Composer, Int, Unit>

    /**
     * The white tint goes through copy with alpha 0.9, which lowers only opacity and leaves the
     * color channels as they are. At 32.dp this is the largest of the four icons.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(263700405, false, ChatCallOverlayLambda2) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1875630323, false, ChatCallOverlayLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1639222492, false, ChatCallOverlayLambda4) as Function2<Composer, Int, Unit>
}

/** Иконка завершения звонка. */
private val ChatCallOverlayLambda1: @Composable () -> Unit = {
    Icon(
        Icons.Filled.CallEnd,
        stringResource(R.string.calls_hangup),
        Modifier.size(26.dp),
        Color(0xFFFCA5A5),
    )
}

/** Иконка сворачивания. */
private val ChatCallOverlayLambda2: @Composable () -> Unit = {
    Icon(
        Icons.Filled.KeyboardArrowDown,
        stringResource(R.string.calls_minimize),
        Modifier.size(32.dp),
        Color.White.copy(alpha = 0.9f),
    )
}

/** Иконка отклонения звонка. */
private val ChatCallOverlayLambda3: @Composable () -> Unit = {
    Icon(Icons.Filled.CallEnd, null, Modifier.size(30.dp), Color.White)
}

/** Иконка принятия звонка. */
private val ChatCallOverlayLambda4: @Composable () -> Unit = {
    Icon(Icons.Filled.Call, null, Modifier.size(30.dp), Color.White)
}
