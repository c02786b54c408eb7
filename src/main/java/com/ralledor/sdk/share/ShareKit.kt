/*
 * Public entry for sharing: forwards content to ShareActivity.startSelf and returns a new promise
 * that takes on the activity promise's result or error. The deprecated array overload shares only
 * the first element and reports plain completion.
 */
package com.ralledor.sdk.share

import android.app.Activity

import com.ralledor.core.entities.ShareContent
import com.ralledor.core.entities.ShareResult
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface

object ShareKit {
    fun share(activity: Activity, shareContent: ShareContent): PromiseInterface<ShareResult> {
        val promise: Promise<ShareResult> = Promise()
        // While a share is pending, startSelf returns an already rejected promise, so the
        // otherwise branch rejects this one with the "Sharing in progress" error.
        val activityPromise = ShareActivity.startSelf(activity, shareContent)
        activityPromise.then { result ->
            println("shareText  $result success")
            promise.resolve(result)
        }
        activityPromise.otherwise { throwable ->
            println("shareText  $throwable fail")
            promise.reject(throwable)
        }
        return promise
    }

    @Deprecated("Use the single ShareContent version instead.")
    fun share(activity: Activity, shareContents: Array<ShareContent>): PromiseInterface<Unit> {
        // An empty array is rejected without starting anything; elements after index 0 are
        // ignored.
        if (shareContents.isEmpty()) {
            return Promise.rejectedPromise(Throwable("Unsupported platform"))
        } else {
            val shareContent = shareContents[0]
            val promise: Promise<Unit> = Promise()
            // The ShareResult is dropped and the promise resolves with Unit; errors pass through
            // unchanged.
            share(activity, shareContent).then { shareResult ->
                promise.resolve(Unit)
            }.otherwise { throwable ->
                promise.reject(throwable)
            }
            return promise
        }
    }
}
