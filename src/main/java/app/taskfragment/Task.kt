/*
 * Defines the hooks of a background job. Only doInBackgroundT must be written, and its result may
 * be null.
 */
package app.taskfragment

/**
 * A job that TaskFragment runs: onPreExecute and onPostExecute on the main thread, doInBackgroundT in the
 * background, onError when any of them throws.
 */
abstract class Task<Result> {
    open fun onPreExecute(fragment: TaskFragment) {}

    abstract suspend fun doInBackgroundT(fragment: TaskFragment): Result?

    open fun onPostExecute(fragment: TaskFragment, result: Result?) {}

    /**
     * By default the error is ignored.
     */
    open fun onError(fragment: TaskFragment, error: Throwable) {}
}
