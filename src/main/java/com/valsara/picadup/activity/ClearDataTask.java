/*
 * Background task for the task fragment that empties the shared digest cache and finishes with a
 * null result.
 */
package com.valsara.picadup.activity;

import app.taskfragment.Task;
import app.taskfragment.TaskFragment;
import app.model.digest.DigestCache;

import kotlin.coroutines.Continuation;

final class ClearDataTask extends Task<Void> {

    @Override
    public Object doInBackgroundT(TaskFragment fragment, Continuation<? super Void> continuation) {
        DigestCache.INSTANCE.clearCache();
        return null;
    }
}
