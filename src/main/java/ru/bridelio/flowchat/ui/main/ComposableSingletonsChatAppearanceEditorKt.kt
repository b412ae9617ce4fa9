/*
 * Supplies four fixed text labels set in interFontFamily and read from string resources: three
 * RowScope lambdas and one without a receiver. Each is wrapped once by composableLambdaInstance
 * with tracking off. It is then cast to the Function type that matches its shape, with the
 * Composer and change-flag Int following any receiver.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Lambda-кэши для ChatAppearanceEditor.kt. */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsChatAppearanceEditorKt {
    /**
     * stringResource runs inside the lambda body, not when this object initializes. The label is
     * therefore looked up again each time it composes, so it follows the current locale and
     * configuration.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-900844041, false, ChatAppearanceEditorLambda1) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(615197000, false, ChatAppearanceEditorLambda2) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Only this entry has no receiver, which is why it is a Function2 rather than a Function3. It
     * is also the only label drawn SemiBold.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-321548189, false, ChatAppearanceEditorLambda3) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(546172852, false, ChatAppearanceEditorLambda4) as Function3<RowScope, Composer, Int, Unit>
}

/** Подпись кнопки «Готово». */
private val ChatAppearanceEditorLambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.chat_appearance_done), fontFamily = interFontFamily)
}

/** Подпись кнопки отмены. */
private val ChatAppearanceEditorLambda2: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.feed_cancel), fontFamily = interFontFamily)
}

/** Заголовок редактора. */
private val ChatAppearanceEditorLambda3: @Composable () -> Unit = {
    Text(
        stringResource(R.string.chat_appearance_title_simple),
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily,
    )
}

/** Подпись кнопки сброса. */
private val ChatAppearanceEditorLambda4: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.chat_appearance_reset), fontFamily = interFontFamily)
}
