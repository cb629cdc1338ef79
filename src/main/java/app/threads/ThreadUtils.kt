/*
 * Thread helpers: one throws unless called on the main looper, the other suspends and polls a
 * condition every 10 ms until it holds or times out.
 */
package app.threads

import android.os.Looper
import kotlinx.coroutines.delay

fun checkMainThread()
{
    if (Looper.myLooper() != Looper.getMainLooper())
        throw IllegalStateException("Not in main Thread")
}

suspend fun waitForCondition(timeoutMs: Long, cond: () -> Boolean) : Boolean {
    // A timeout of zero or less waits indefinitely.
    val end = if (timeoutMs > 0) System.currentTimeMillis() + timeoutMs else Long.MAX_VALUE
    while (!cond())
    {
        if (System.currentTimeMillis() > end)
            return false
        delay(10)
    }
    return true
}
