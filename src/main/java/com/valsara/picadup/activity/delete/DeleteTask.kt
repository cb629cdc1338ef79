/*
 * Runs deletion in the background: a non-null ImageGroup goes to deleteFilesT(item), a null one
 * makes it call deleteFilesT with the fragment; exceptions are swallowed and the result is always
 * null.
 */
package com.valsara.picadup.activity.delete

import app.digest.ImageGroup
import app.digest.ModelManager
import app.taskfragment.Task
import app.taskfragment.TaskFragment

internal class DeleteTask(
	private val model: ModelManager,
	private val item: ImageGroup?
) : Task<Void>() {

	override suspend fun doInBackgroundT(fragment: TaskFragment): Void? {
		try {
			if (item != null) {
				model.deleteFilesT(item)
			} else {
				model.deleteFilesT(fragment)
			}
		} catch (_: Exception) {
		}
		return null
	}
}
