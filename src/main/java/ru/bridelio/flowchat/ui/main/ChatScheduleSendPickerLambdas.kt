/*
 * Two RowScope button labels in interFontFamily that use fixed Russian literals instead of string
 * resources, so they show the same text in every locale.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val chatScheduleSendPickerLambda1: @Composable RowScope.() -> Unit = { Text("Запланировать", fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }

internal val chatScheduleSendPickerLambda2: @Composable RowScope.() -> Unit = { Text("Отмена", fontFamily = ru.bridelio.flowchat.ui.theme.interFontFamily) }
