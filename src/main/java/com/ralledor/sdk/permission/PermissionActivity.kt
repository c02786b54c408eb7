/*
 * Asks the user for a list of runtime permissions one at a time and reports the result through one
 * static Promise. startSelf stores a new promise and starts the activity with the keys, optional
 * per-key texts and a guide flag. onCreate resolves at once if every key is already granted;
 * otherwise it shows an explanatory dialog and then the system prompt for the first key. Each
 * grant moves on to the next key. A denial rejects, or it offers the app settings page, after
 * which onResume checks all keys again. Since the promise is static, each startSelf call replaces
 * the one held before.
 */
package com.ralledor.sdk.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.sdk.R
import com.ralledor.sdk.common.ui.base.BaseActivity

class PermissionActivity : BaseActivity() {

    /**
     * Request order: the first key is asked first, and the callback walks the array by index.
     */
    private lateinit var permissionKeys: Array<String>
    /**
     * Matched to permissionKeys by index; a missing or empty entry falls back to the built-in text
     * for that key.
     */
    private var contents: Array<String>? = null
    /**
     * Together with currentPermissionNumber, marks the key now being asked; only the launcher
     * callback advances them.
     */
    private var currentPermissionKey = ""
    private var currentPermissionNumber = 0
    /**
     * Nullable because it is assigned in onCreate; the callback uses it to launch the next key.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * True only after the user is sent to app settings, so onResume settles the promise when they
     * come back and not on the first resume.
     */
    private var isResumeCheck = false

    companion object {
        const val PERMISSION_KEYS = "permission_key"
        const val PERMISSION_CONTENTS = "permission_content"
        const val PERMISSION_GUIDE = "permission_guide"
        /**
         * Settled by onCreate, the launcher callback, the dialogs or onResume of whichever
         * PermissionActivity is running.
         */
        private lateinit var activityPromise: Promise<Unit>
        fun startSelf(
            activity: Activity,
            permissionKeys: Array<String>,
            contents: Array<String> = arrayOf(),
            isGuide: Boolean = true
        ): PromiseInterface<Unit> {
            // An empty array rejects without starting the activity, so onCreate normally receives
            // at least one key.
            return if (permissionKeys.isEmpty()) Promise.rejectedPromise(Throwable("permissionKeys is null"))
            else {
                activityPromise = Promise()
                activity.startActivity(
                    Intent(activity, PermissionActivity::class.java)
                        .putExtra(PERMISSION_KEYS, permissionKeys)
                        .putExtra(PERMISSION_CONTENTS, contents)
                        .putExtra(PERMISSION_GUIDE, isGuide)
                )
                // Returned before the activity has run; the caller learns the outcome when a later
                // step settles it.
                activityPromise
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isResumeCheck = false
        // The !! relies on the activity being started through startSelf, which always puts this
        // extra.
        permissionKeys = intent.getStringArrayExtra(PERMISSION_KEYS)!!
        contents = intent.getStringArrayExtra(PERMISSION_CONTENTS)
        // This guards starts that skip startSelf's check; finish() does not return, so the rest of
        // onCreate still runs.
        if (permissionKeys.isEmpty()) {
            activityPromise.reject(Throwable("permissionKeys is null"))
            finish()
        } else {
            currentPermissionKey = permissionKeys[0]
            currentPermissionNumber = 0
        }

        // AndroidX requires registering before the activity is started, which is why this happens
        // in onCreate rather than when the dialog button is tapped.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isSuccess ->
                if (isSuccess) {
                    // For example, with keys [CAMERA, RECORD_AUDIO], granting CAMERA makes the
                    // index 1, which is below 2, so RECORD_AUDIO is asked; granting it makes the
                    // index 2, so the promise resolves.
                    ++currentPermissionNumber
                    if (currentPermissionNumber < permissionKeys.size) {
                        currentPermissionKey = permissionKeys[currentPermissionNumber]
                        requestPermissionLauncher?.launch(currentPermissionKey)
                    } else {
                        activityPromise.resolve(Unit)
                        finish()
                    }
                } else {
                    // After a denial, a false rationale means the system will not show its prompt
                    // again, so only the settings page can grant the key; with the guide on, the
                    // dialog's second button opens it and sets isResumeCheck.
                    if (shouldShowRequestPermissionRationale(currentPermissionKey).not()) {
                        // Case 2. Denied twice (DENIED -> DENIED).
                        if (intent.getBooleanExtra(PERMISSION_GUIDE, true)) {
                            // Guide the user to the app settings page.
                            showDialog(
                                title = getString(R.string.permission_notice),
                                content = handleText(
                                    getPermissionName(currentPermissionKey),
                                    getString(R.string.permission_description)
                                ),
                                left = getString(R.string.permission_confirm),
                                right = getString(R.string.permission_auth),
                                onNegativeClick = {
                                    it.dismiss()
                                    activityPromise.reject(Throwable())
                                    finish()
                                }, onPositiveClick = {
                                    it.dismiss()
                                    isResumeCheck = true
                                    val uri = Uri.parse("package:$packageName")
                                    startActivity(
                                        Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        ).setData(
                                            uri
                                        )
                                    )
                                })
                        } else {
                            // With the guide turned off, a permanent denial rejects at once and
                            // the settings route is not offered.
                            activityPromise.reject(Throwable())
                            finish()
                        }
                    } else {
                        // Case 1. The first time to denied request permission.
                        activityPromise.reject(Throwable())
                        finish()
                    }
                }
            }

        // Checks every key, so if all are already granted the promise resolves with no dialog or
        // prompt.
        if (checkPermissions()) {
            activityPromise.resolve(Unit)
            finish()
        } else {
            val title: String
            val content: String

            // With one key, its name is put into the instructions title; with several, a generic
            // title is used. Both cases use the same body text.
            if (permissionKeys.count() == 1) {
                title = handleText(
                    getPermissionName(currentPermissionKey), getString(R.string.permission_instructions)
                )
                content = getPermissionInstruction()
            } else {
                title = getString(R.string.permission_instructions_android)
                content = getPermissionInstruction()
            }

            // The dialog cannot be dismissed by back or an outside tap, so only its two buttons
            // move the flow on; confirming starts the chain of system prompts at the first key.
            showDialog(
                title = title,
                content = content,
                left = getString(R.string.cancel),
                right = getString(R.string.permission_confirm),
                onNegativeClick = {
                    it.dismiss()
                    activityPromise.reject(Throwable())
                    finish()
                },
                onPositiveClick = {
                    it.dismiss()
                    requestPermissionLauncher?.launch(currentPermissionKey)
                }
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Set only by the settings button, so a normal first resume does nothing here.
        if (isResumeCheck) {
            // Checks all keys again, not only the one that was denied, since the user may have
            // changed any of them in settings.
            if (checkPermissions()) {
                activityPromise.resolve(Unit)
            } else {
                activityPromise.reject(Throwable())
            }
            finish()
        }
    }

    /**
     * Returns false at the first key still denied; an empty array yields true.
     */
    private fun checkPermissions(): Boolean {
        permissionKeys.forEach {
            if (ContextCompat.checkSelfPermission(
                    this, it
                ) == PackageManager.PERMISSION_DENIED
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Builds one line per key. Unknown keys without custom text share one generic line, added once
     * through the contains check. For example, [CAMERA, A, B] with no contents gives the camera
     * line plus one generic line.
     */
    private fun getPermissionInstruction(): String {
        var instruction = ""
        (permissionKeys.indices).forEach { index ->
            instruction += if (contents?.size!! > index && contents!![index].isNotEmpty()) {
                "${contents!![index]}\n"
            } else {
                when (permissionKeys[index]) {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> "${getString(R.string.permission_wirte_external_instructions)}\n"
                    Manifest.permission.CAMERA -> "${getString(R.string.permission_camera_instructions)}\n"
                    Manifest.permission.RECORD_AUDIO -> "${getString(R.string.permission_record_audio_instructions)}\n"
                    Manifest.permission.READ_EXTERNAL_STORAGE -> "${getString(R.string.permission_read_external_instructions)}\n"
                    Manifest.permission.CAPTURE_AUDIO_OUTPUT -> "${getString(R.string.permission_capture_audio_instructions)}\n"
                    else -> if (!instruction.contains(getString(R.string.permission_other_instructions))) {
                        "${getString(R.string.permission_other_instructions)}\n"
                    } else ""
                }
            }
        }
        return instruction
    }

    /**
     * Unknown keys map to an empty name, so the placeholder in the texts is replaced with nothing.
     */
    private fun getPermissionName(permissionKey: String): String = when (permissionKey) {
        Manifest.permission.WRITE_EXTERNAL_STORAGE -> getString(R.string.permission_wirte_external)
        Manifest.permission.CAMERA -> getString(R.string.permission_camera)
        Manifest.permission.RECORD_AUDIO -> getString(R.string.permission_record_audio)
        Manifest.permission.READ_EXTERNAL_STORAGE -> getString(R.string.permission_read_external)
        Manifest.permission.CAPTURE_AUDIO_OUTPUT -> getString(R.string.permission_capture_audio)
        else -> ""
    }

    /**
     * The escaped dollars make the search target the literal text $mark$ from the string
     * resources.
     */
    private fun handleText(permission: String, content: String): String = content.replace("\$mark\$", permission)

    /**
     * Shows a custom layout inside an AlertDialog. Each callback receives the dialog so it can
     * dismiss it itself, and a null callback leaves its button doing nothing.
     */
    private fun showDialog(
        title: String,
        content: String,
        left: String,
        right: String,
        onNegativeClick: ((AlertDialog) -> Unit)?,
        onPositiveClick: ((AlertDialog) -> Unit)?
    ) {
        val builder = AlertDialog.Builder(this)
        // Along with setCanceledOnTouchOutside below, this keeps the user in the dialog until a
        // button is tapped.
        builder.setCancelable(false)
        val dialog = builder.create()
        val view = LayoutInflater.from(this).inflate(R.layout.permission, null, false)
        view.findViewById<TextView>(R.id.permission_title).text = title
        view.findViewById<TextView>(R.id.permission_content).text = content
        view.findViewById<AppCompatButton>(R.id.permission_cancel).apply {
            this.text = left
            this.setOnClickListener {
                onNegativeClick?.invoke(dialog)
            }
        }
        view.findViewById<AppCompatButton>(R.id.permission_agree).apply {
            this.text = right
            this.setOnClickListener {
                onPositiveClick?.invoke(dialog)
            }
        }
        // A transparent window background lets the inflated layout's own background show without
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The zero spacing makes the custom view fill the dialog with no extra padding.
        dialog.setView(view, 0, 0, 0, 0)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
