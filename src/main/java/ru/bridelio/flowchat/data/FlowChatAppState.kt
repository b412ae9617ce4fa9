/*
 * Tracks at process level whether the app is in the foreground. bindProcessLifecycle stores the
 * application context and, on its first call only, registers a process lifecycle observer. The
 * observer sets the flag on start and clears it on stop. On stop it also triggers push polling and
 * scheduling.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Состояние процесса: находится ли приложение на переднем плане.
 */
object FlowChatAppState {
    @Volatile
    internal var appContext: Context? = null

    private val foreground = AtomicBoolean(false)
    private val lifecycleBound = AtomicBoolean(false)

    /** Идемпотентно: наблюдатель жизненного цикла процесса добавляется один раз. */
    fun bindProcessLifecycle(context: Context) {
        appContext = context.applicationContext
        // compareAndSet lets only the first caller register the observer. Later calls only refresh
        // appContext.
        if (!lifecycleBound.compareAndSet(false, true)) return
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                foreground.set(true)
            }

            // При уходе в фон опрашиваем пуши и планируем фоновые проверки.
            override fun onStop(owner: LifecycleOwner) {
                foreground.set(false)
                // If no context is stored, only the flag changes.
                val ctx = appContext ?: return
                MobilePushPoller.pollNow()
                MobilePushAlarmScheduler.schedule(ctx)
                MobilePushWorker.enqueueImmediate(ctx)
            }
        })
    }

    /**
     * Manual override. The observer replaces this value on the next start or stop.
     */
    fun setForeground(value: Boolean) {
        foreground.set(value)
    }

    /**
     * Reads false until the first onStart or setForeground(true).
     */
    fun isInForeground(): Boolean = foreground.get()
}
