/*
 * A singleton completion listener for a Play Core task that only logs and ignores the task's
 * outcome.
 */
package com.dradano.gehaltverwalter

import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

object ReviewCompleteListener : OnCompleteListener<Void> {
    override fun onComplete(result: Task<Void>) {
        ActivityMain.logD("レビュー完了")
    }
}
