package app.taskfragment

/** Hears the progress of a long job: step `secondary` of `progress`, and tells when the job is to stop. */
interface ProgressListener {
    fun setProgress(progress: Int, secondary: Int)

    fun isFinished(): Boolean
}
