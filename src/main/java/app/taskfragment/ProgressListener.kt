/*
 * Lets a long job report its progress and ask whether it should stop.
 */
package app.taskfragment

/** Hears the progress of a long job: step `secondary` of `max`, and tells when the job is to stop. */
interface ProgressListener {
    fun setProgress(max: Int, secondary: Int)

    fun isFinished(): Boolean
}
