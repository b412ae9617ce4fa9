/*
 * Shows a Compose dialog for picking when a message will be sent. It opens the platform date
 * picker and then the time picker, clamps the chosen moment, and reports it. The chosen time lives
 * in the Compose state `sel`. It starts one hour ahead, only the time picker's callback changes
 * it, and both the summary text and the confirm button read it. The pickers open once when the
 * dialog enters composition and again on each button press. `findActivity` walks the context
 * wrapper chain to find an Activity to host them.
 */
package ru.bridelio.flowchat.ui.main

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * `onPick` receives `sel / 1000`, so epoch seconds with milliseconds truncated. `onDismiss` runs
 * on cancel, on an outside tap, or when no live activity can host the pickers.
 */
@Composable
fun ChatScheduleSendPicker(
    onDismiss: () -> Unit,
    onPick: (scheduleSec: Long) -> Unit,
) {
    // The app's LocalContext is a localized configuration context, no Activity: the dialogs take the
    // activity that MainActivity provides as the result registry owner (as the security settings do).
    val context = (androidx.activity.compose.LocalActivityResultRegistryOwner.current as? Activity) ?: LocalContext.current
    // Captured once per composition entry and used as the date picker's minimum, so it does not
    // advance while the dialog stays open.
    val now = remember { Calendar.getInstance() }
    // One year ahead minus one day, at the same clock time as when the dialog opened.
    val maxDate =
        remember {
            Calendar.getInstance().apply {
                add(Calendar.YEAR, 1)
                add(Calendar.DAY_OF_YEAR, -1)
            }
        }
    // Only seeds `sel`: the current time plus 3,600,000 ms (one hour).
    val selectedCal = remember {
        Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + 60 * 60 * 1000L }
    }
    // Epoch milliseconds, kept as state so the summary text recomposes when the time picker sets
    // it.
    var sel by remember { mutableStateOf(selectedCal.timeInMillis) }
    val fmt = remember { SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()) }

    // Shows the date picker followed by the time picker; closes the dialog when no live activity is available.
    fun openPicker() {
        val activity = findActivity(context)
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            onDismiss()
            return
        }
        // A fresh copy of `sel`, so cancelling either picker leaves `sel` untouched; the date
        // callback writes into `c` and the time callback reads from it.
        val c = Calendar.getInstance().apply { timeInMillis = sel }
        val dp =
            DatePickerDialog(
                activity,
                { _, y, m, d ->
                    c.set(Calendar.YEAR, y)
                    c.set(Calendar.MONTH, m)
                    c.set(Calendar.DAY_OF_MONTH, d)
                    // The date is already in `c`, but if the activity is gone the time picker is
                    // skipped and `sel` stays as it was.
                    if (activity.isFinishing || activity.isDestroyed) return@DatePickerDialog
                    val tp =
                        TimePickerDialog(
                            activity,
                            { _, hour, minute ->
                                c.set(Calendar.HOUR_OF_DAY, hour)
                                c.set(Calendar.MINUTE, minute)
                                // Milliseconds are not cleared, so they carry over from `sel`.
                                c.set(Calendar.SECOND, 0)
                                // Example: with now at 12:00:20, picking 12:00 gives 12:00:00,
                                // which is below 12:01:20, so `t` becomes 12:02:20.
                                var t = c.timeInMillis
                                val nowMs = System.currentTimeMillis()
                                // Too close to now: push two minutes ahead; never beyond the max date.
                                if (t < nowMs + 60_000) {
                                    t = nowMs + 2 * 60_000L
                                }
                                // The upper clamp carries the clock time from composition, so late
                                // hours on the last allowed day fall back to that time.
                                if (t > maxDate.timeInMillis) {
                                    t = maxDate.timeInMillis
                                }
                                sel = t
                            },
                            c.get(Calendar.HOUR_OF_DAY),
                            c.get(Calendar.MINUTE),
                            true,
                        )
                    tp.show()
                },
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH),
            )
        // Only whole days are limited here; the time picker has no bounds, and its callback clamps
        // instead.
        dp.datePicker.minDate = now.timeInMillis
        dp.datePicker.maxDate = maxDate.timeInMillis
        dp.show()
    }

    // The `Unit` key runs this once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) {
        openPicker()
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "Отложенная отправка",
                fontFamily = interFontFamily,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "Сообщение будет отправлено: ${fmt.format(Date(sel))}",
                    fontFamily = interFontFamily,
                )
                // Reopens both pickers seeded from the current `sel`.
                OutlinedButton(
                    onClick = { openPicker() },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                ) {
                    Text("Выбрать дату и время", fontFamily = interFontFamily)
                }
            }
        },
        confirmButton = {
            Button(onClick = { onPick(sel / 1000L) }) {
                Text("Запланировать", fontFamily = interFontFamily)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена", fontFamily = interFontFamily) }
        },
    )
}

/**
 * Unwraps `ContextWrapper` layers until it finds an Activity; it returns null when a context that
 * is not a wrapper is reached first.
 */
private fun findActivity(context: Context): Activity? {
    var ctx: Context? = context
    while (ctx != null) {
        if (ctx is Activity) return ctx
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
}
