/*
 * A headless fragment, found or added by tag, runs one background task at a time and shows a
 * progress dialog for it while the fragment is started. execute stores the title, message and step
 * count, then launches a coroutine on the main dispatcher. That coroutine runs onPreExecute and
 * onPostExecute on the main thread and doInBackgroundT on Dispatchers.Default, and sends any
 * throwable to onError. Its finally block calls cancelTask, which clears the job and closes the
 * dialog. onStop drops the dialog and onStart rebuilds it from the stored fields, so a running
 * task keeps its dialog across activity restarts.
 */
package app.taskfragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.valsara.picadup.R
import androidx.fragment.app.FragmentActivity
import com.norrifen.smartalert.SmartAlertDialog
import com.norrifen.smartalert.SmartAlertType
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TaskFragment : Fragment(), ProgressListener
{
    companion object
    {
        // Looks up the fragment by tag id and, when absent, adds a new one under that tag, so
        // later calls with the same id reuse it once the transaction has run.
        fun getOrCreate(context: FragmentActivity, id: String): TaskFragment
        {
            val fm = context.supportFragmentManager
            var res = fm.findFragmentByTag(id) as TaskFragment?
            if (res == null)
            {
                res = TaskFragment()
                fm.beginTransaction().run {
                    add(res, id)
                    commit()
                }
            }
            return res
        }
    }

    private var title: String? = null
    private var message: String? = null
    private var secondaryProgress: Int = 0
    private var totalSteps: Int = 0
    private var currentStep: Int = 1
    // Mirrors the dialog's maximum, so setProgress only pushes values that changed.
    private var progressMax: Int = 100
    @Volatile
    private var job: Job? = null
    @Volatile
    private var paused: Boolean = false
    private var progressDialog: SmartAlertDialog? = null

    private fun updateDialog()
    {
        progressDialog?.run {
            if (paused)
            {
                // While paused, offer a button that cancels the running task
                setButtonRes(R.string.TaskCancel)
                {
                    // Cancelling makes the coroutine's finally run cancelTask, which closes this
                    // dialog, so the cancelling message shows only until then.
                    getJob()?.cancel()
                    job = null
                    it.setButtonText(null)
                    it.setMessageRes(R.string.TaskCancelling)
                    it.setStatusText(null)
                    it.setIndeterminate(true)
                    false
                }
            }
            else
            {
                setButtonText(null)
            }
        }
    }

    private fun cancelTask()
    {
        job?.cancel()
        job = null
        progressDialog?.cancel()
        progressDialog = null
    }

    private fun showDialog()
    {
        val activity = activity ?: return
        // A dialog is built only when none exists and a task is running; otherwise nothing is
        // shown.
        if (progressDialog == null)
        {
            if (job != null)
            {
                progressDialog = SmartAlertDialog(activity, SmartAlertType.Progress, false, false).apply {
                    setTitleText(title)
                    setMessageText(message)
                }
                // With totalSteps of 0 the determinate progress setup is skipped.
                if (totalSteps > 0)
                {
                    progressDialog!!.run {
                        setIndeterminate(false)
                        setProgressMax(progressMax)
                        setSecondaryProgress(secondaryProgress)
                    }
                    updateMessage()
                }
                updateDialog()
                progressDialog!!.show()
            }
        }
    }

    private fun updateMessage()
    {
        // Status text appears only for more than one step, for example step 2 of 3 formatted
        // through TaskPass.
        if (progressDialog != null && totalSteps > 1)
        {
            val message = String.format(Locale.getDefault(), getString(R.string.TaskPass), currentStep, totalSteps)
            progressDialog!!.setStatusText(message)
        }
    }

    override fun onStart()
    {
        super.onStart()
        showDialog()
    }

    override fun onStop()
    {
        // The task keeps running; onStart rebuilds the dialog from the stored fields.
        progressDialog?.dismiss()
        progressDialog = null
        super.onStop()
    }

    fun <Result>execute(
        title: String?,
        message: String?,
        totalSteps: Int,
        task: Task<Result>)
    : Job?
    {
        // Returns null while another task still holds the job.
        if (job != null)
            return null
        this.totalSteps = totalSteps
        this.title = title
        this.message = message

        // GlobalScope keeps the coroutine alive independently of the fragment's lifecycle.
        job = GlobalScope.launch (Dispatchers.Main) {
            try
            {
                task.onPreExecute(this@TaskFragment)
                val result = withContext(Dispatchers.Default) {
                    task.doInBackgroundT(this@TaskFragment)
                }
                task.onPostExecute(this@TaskFragment, result)
            }
            catch (t: Throwable)
            {
                // A cancel during withContext also arrives here as a CancellationException.
                task.onError(this@TaskFragment, t)
            }
            finally
            {
                // Runs on success, error and cancel, clearing both the job and the dialog.
                cancelTask()
            }
        }
        showDialog()
        return job
    }

    fun getJob(): Job?
    {
        return job
    }

    override fun isFinished(): Boolean
    {
        // True when there is no job or the job is no longer active.
        return !(job?.isActive ?: false)
    }

    fun setPaused(pause: Boolean)
    {
        if (paused == pause)
            return
        paused = pause
        updateDialog()
    }

    // From ProgressListener
    override fun setProgress(max: Int, secondary: Int)
    {
        // Values are ignored when totalSteps is 0 or no dialog exists, so a rebuilt dialog uses
        // the last values that were stored.
        if (totalSteps > 0)
        {
            progressDialog?.also {
                if (max != progressMax)
                {
                    progressDialog!!.setProgressMax(max)
                    progressMax = max
                }
                if (secondary != secondaryProgress)
                {
                    progressDialog!!.setSecondaryProgress(secondary)
                    secondaryProgress = secondary
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its job and fields, across configuration changes.
        retainInstance = true
    }
}
