/*
 * Shares the text, link and image held in the companion fields to a social platform chosen by the
 * user, and settles a shared promise with the outcome. onCreate reads the available platforms from
 * SocialPlatformUtils. With no platforms it rejects. With exactly one it shares at once. Otherwise
 * it shows a selector whose buttons reach share through onClick. share records the current
 * platform and dispatches by platform: Facebook goes through ShareDialog, VK through a login
 * activity and then a helper found by reflection, and LINE, WhatsApp, Kakao and Messenger through
 * an ACTION_SEND intent aimed at the app's package. Outcomes end in resolvePromise or
 * rejectPromise, which log, settle the promise and finish the activity, so startSelf must fill the
 * fields before the activity starts.
 */
package com.ralledor.sdk.share

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import androidx.core.net.toUri

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.ralledor.core.entities.ShareContent
import com.ralledor.core.entities.ShareResult
import com.ralledor.core.entities.ShareStatus
import com.ralledor.core.entities.SocialPlatform
import com.ralledor.core.events.ShareFinishedEvent
import com.ralledor.core.logging.mdebug
import com.ralledor.core.tracking.TrackingKit
import com.ralledor.core.utils.Promise
import com.ralledor.core.utils.PromiseInterface
import com.ralledor.core.utils.PromiseState
import com.ralledor.core.utils.SocialPlatformUtils
import com.ralledor.sdk.NovaKit
import com.ralledor.sdk.R
import com.ralledor.sdk.common.bridge.AdapterUtil
import com.ralledor.sdk.common.core.Constant
import com.ralledor.sdk.common.core.reflection.ClazzUtil
import com.ralledor.sdk.common.ui.base.BaseActivity
import com.ralledor.sdk.widget.IconFontTextView

import java.io.File

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * startSelf launches this activity with an intent that carries no extras, so the content comes
 * from the companion fields, not from the intent.
 */
internal class ShareActivity : BaseActivity() {
    /**
     * Stays null on the direct-share paths, because setContentView is skipped there; onClick hides
     * it after a platform is picked.
     */
    var parentView: LinearLayout? = null
    /**
     * Created only in shareFaceBook. onActivityResult reads it only when currentSocialPlatform is
     * FACEBOOK, which share sets before calling shareFaceBook.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Passed to startActivityForResult in shareVK and matched again in onActivityResult to
     * recognise the VK login result.
     */
    val requestCodeVK = 1001
    /**
     * Maps each platform to a URL, evaluated once when the activity is constructed; share uses the
     * URL as the link when the companion shareLink is empty.
     */
    val availableShareContent: Map<SocialPlatform, String> =
        SocialPlatformUtils.getAvailableSocialPlatform()
    /**
     * Stays UNKNOWN until share runs, so a rejection from the empty-map path is logged with
     * UNKNOWN as its platform.
     */
    private var currentSocialPlatform: SocialPlatform = SocialPlatform.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no platforms nothing is laid out; the promise is rejected and the activity
        // finishes.
        if (availableShareContent.isEmpty()) {
            mdebug("ShareActivity no available social platform")
            rejectPromise("no available social platform")
            finish()
            return
        }

        // if return only one share platform, start share directly
        if (availableShareContent.size == 1) {
            // If the single entry is UNKNOWN, Facebook is used. The map has no FACEBOOK key in
            // that case, so with an empty shareLink the fallback lookup in share leaves the link
            // as "".
            val shareSocialPlatform: SocialPlatform = availableShareContent.entries.first().key
            if (shareSocialPlatform == SocialPlatform.UNKNOWN) {
                share(SocialPlatform.FACEBOOK)
            } else {
                share(shareSocialPlatform)
            }
            return
        }

        // else show share platform selector page
        setContentView(R.layout.share)
        this.parentView = findViewById(R.id.view_parent)

        // The back icon is hidden; the close button and the system back key both cancel through
        // onUserCancel.
        findViewById<IconFontTextView?>(R.id.common_back)?.visibility = View.INVISIBLE
        findViewById<TextView?>(R.id.common_title)?.text = getString(R.string.share_to)
        findViewById<IconFontTextView?>(R.id.common_close)?.setOnClickListener {
            onUserCancel("by close button")
        }

        // Only platforms present in the map get their button made visible; any other key, UNKNOWN
        // included, is only logged.
        for (entry in availableShareContent.entries) {
            when (entry.key) {
                SocialPlatform.FACEBOOK -> findViewById<Button?>(R.id.share_facebook)?.visibility = View.VISIBLE
                SocialPlatform.VK -> findViewById<Button?>(R.id.share_vk)?.visibility = View.VISIBLE
                SocialPlatform.LINE -> findViewById<Button?>(R.id.share_line)?.visibility = View.VISIBLE
                SocialPlatform.WHATSAPP -> findViewById<Button?>(R.id.share_whatsapp)?.visibility = View.VISIBLE
                SocialPlatform.KAKAO -> findViewById<Button?>(R.id.share_kakao)?.visibility = View.VISIBLE
                SocialPlatform.MESSENGER -> findViewById<Button?>(R.id.share_messenger)?.visibility = View.VISIBLE
                else -> {
                    mdebug("ShareActivity: unsupported platform ${entry.key.platform}")
                }
            }
        }

        // Registered with this activity as its lifecycle owner, so back presses reject the pending
        // share instead of leaving the promise unsettled.
        object : OnBackPressedCallback(true) { // true 表示拦截返回键
            override fun handleOnBackPressed() {
                onUserCancel("by system back pressed")
            }
        }.also {
            onBackPressedDispatcher.addCallback(this, it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mdebug("onActivityResult $requestCode $resultCode")
        // Routing follows the platform stored by share, not the request code, so a Facebook result
        // is forwarded whatever its code.
        when (currentSocialPlatform) {
            SocialPlatform.FACEBOOK -> {
                // Forwarding lets the ShareDialog callback registered in shareFaceBook fire
                // onSuccess, onCancel or onError.
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }

            SocialPlatform.VK -> {
                // VK counts as a success only when data is non-null and resultCode equals
                // Constant.SUCCESS; then executeVK runs the actual share.
                if (requestCode == requestCodeVK) {
                    if (data != null) {
                        if (resultCode == Constant.SUCCESS) {
                            executeVK()
                        } else {
                            mdebug("VK error")
                            rejectPromise("VK auth failed")
                        }
                    } else {
                        mdebug("VK error, data is null")
                        rejectPromise("VK auth failed")
                    }
                }
            }
            else -> {}
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A click on view_parent cancels. Each platform button calls share and then hides the
     * selector.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.view_parent -> onUserCancel("by parent view click")

            R.id.share_facebook -> {
                share(SocialPlatform.FACEBOOK)
                this.parentView?.visibility = View.GONE
            }

            R.id.share_vk -> {
                share(SocialPlatform.VK)
                this.parentView?.visibility = View.GONE
            }

            R.id.share_line -> {
                share(SocialPlatform.LINE)
                this.parentView?.visibility = View.GONE
            }

            R.id.share_whatsapp -> {
                share(SocialPlatform.WHATSAPP)
                this.parentView?.visibility = View.GONE
            }

            R.id.share_kakao -> {
                share(SocialPlatform.KAKAO)
                this.parentView?.visibility = View.GONE
            }

            R.id.share_messenger -> {
                share(SocialPlatform.MESSENGER)
                this.parentView?.visibility = View.GONE
            }
        }
    }

    private fun executeVK() {
        // The VK API class is checked again after login before the reflective share is attempted.
        if (ClazzUtil.checkClazz("com.vk.api.sdk.VK")) {
            performActualVKShare()
        } else {
            mdebug("VK SDK is missing even after login success. This should not happen.")
            rejectPromise("VK SDK missing")
        }
    }

    private fun share(socialPlatform: SocialPlatform) {
        // Set first so that onActivityResult routing and every later log entry use this platform.
        this.currentSocialPlatform = socialPlatform
        // Because shareLink is a companion field, a fallback URL written here stays in place until
        // the next startSelf overwrites it; a link passed to startSelf is kept.
        if (shareLink.isEmpty()) {
            shareLink = availableShareContent[socialPlatform] ?: ""
        }

        mdebug("share platform: ${socialPlatform.platform}, link: $shareLink, text: $shareText, imagePath: $shareImagePath, platformUrl: ${availableShareContent[socialPlatform]}")
        when (socialPlatform) {
            SocialPlatform.FACEBOOK -> shareFaceBook()
            SocialPlatform.LINE -> shareLine()
            SocialPlatform.VK -> {
                // VK needs the VK ID auth callback class on the classpath; without it the share is
                // rejected before any login is launched.
                if (ClazzUtil.checkClazz("com.vk.id.auth.VKIDAuthCallback")) {
                    shareVK()
                } else {
                    rejectPromise("unsupported platform ${socialPlatform.platform}, please import VK libs")
                }
            }

            // These, like LINE through shareLine, differ only in the target package handed to
            // shareCommon.
            SocialPlatform.WHATSAPP -> shareCommon(socialPlatform, "com.whatsapp")
            SocialPlatform.KAKAO -> shareCommon(socialPlatform, "com.kakao.talk")
            SocialPlatform.MESSENGER -> shareCommon(socialPlatform, "com.facebook.orca")
            else -> {
                mdebug("ShareActivity: unsupported platform ${socialPlatform.platform}")
                rejectPromise("unsupported platform ${socialPlatform.platform}")
            }
        }
    }

    private fun getImageContentUri(): Uri? {
        if (!TextUtils.isEmpty(shareImagePath)) {
            try {
                val imageUri = shareImagePath.toUri()
                val path = imageUri.path ?: throw IllegalArgumentException("Invalid file path: $shareImagePath")
                val file = File(path)
                return FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    private fun shareCommon(socialPlatform: SocialPlatform, targetPackageName: String) {
        // The finally block turns the overlay off again; resolvePromise and rejectPromise also
        // clear it.
        isShowLoadingOverlay(true)

        val finalImageUri = getImageContentUri()
        try {
            // The image intent is tried only when a content URI exists and some activity resolves
            // it; otherwise control falls through to the text-only intent.
            if (finalImageUri != null) {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, finalImageUri)
                    // Text and link are joined by a newline, so with both empty the extra is just
                    // "\n".
                    putExtra(Intent.EXTRA_TEXT, "$shareText\n$shareLink")
                    // The read grant lets the target app open the FileProvider URI.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    setPackage(targetPackageName)
                }

                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                    // Resolution happens as soon as the target activity starts, so success means
                    // the app opened, not that anything was posted.
                    resolvePromise(socialPlatform)
                    return
                }
            }

            // The fallback skips the resolve check; a missing app makes startActivity throw
            // ActivityNotFoundException, which the first catch handles.
            val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "$shareText\n$shareLink")
                setPackage(targetPackageName)
            }
            startActivity(fallbackIntent)
            resolvePromise(socialPlatform)
        } catch (e: ActivityNotFoundException) {
            mdebug("$socialPlatform App not installed: ${e.message}")
            rejectPromise("$socialPlatform App not installed")
        } catch (e: Exception) {
            mdebug("Share error: ${e.message}")
            rejectPromise("Share failed: ${e.localizedMessage}")
        } finally {
            isShowLoadingOverlay(false)
        }
    }

    private fun shareFaceBook() {
        // A fresh manager is made on each call and stored in the field that onActivityResult
        // forwards to.
        this.callbackManager = CallbackManager.Factory.create()
        val shareDialog = ShareDialog(this)

        shareDialog.registerCallback(
            this.callbackManager,
            object : FacebookCallback<Sharer.Result> {
                override fun onCancel() {
                    // A cancel in the Facebook dialog is reported as a rejection carrying this
                    // message.
                    onUserCancel("facebook share cancel")
                }

                override fun onError(error: FacebookException) {
                    error.printStackTrace()
                    rejectPromise("facebook share error")
                }

                override fun onSuccess(result: Sharer.Result) {
                    resolvePromise(SocialPlatform.FACEBOOK)
                }
            }
        )
        var shareContent: com.facebook.share.model.ShareContent<*, *>
        // 判断是图片分享还是链接分享
        if (!TextUtils.isEmpty(shareImagePath)) {
            // Drops everything before the first slash: "file:/data/a.png" becomes "/data/a.png", a
            // path starting with "/" is kept as is, and a string with no slash is used whole.
            val firstSlash = shareImagePath.indexOf("/")
            val path = if (firstSlash < 0) shareImagePath else shareImagePath.substring(firstSlash)
            // 图片分享  传入Bitmap
            val sharePhoto = SharePhoto.Builder()
                .setBitmap(BitmapFactory.decodeFile(path))
                .build()
            // When an image exists, only the photo is shared; text and link are not added to the
            // photo content.
            shareContent =
                SharePhotoContent.Builder()
                    .setPhotos(mutableListOf(sharePhoto))
                    .build()
        } else {
            val builder = ShareLinkContent.Builder()

            mdebug("facebook share url -》 setContentUrl：$shareLink")

            // Link content is built without a URL when shareLink is empty.
            if (shareLink.isNotEmpty()) {
                builder.setContentUrl(shareLink.toUri())
            }

            shareContent = builder.build()
        }
        // When the dialog cannot show this content, the share is rejected instead of shown.
        if (shareDialog.canShow(shareContent)) {
            mdebug("facebook can show true")
            shareDialog.show(shareContent)
        } else {
            mdebug("facebook can show false")
            rejectPromise("facebook can't show")
            finish()
        }
    }

    private fun shareLine() {
        shareCommon(SocialPlatform.LINE, "jp.naver.line.android")
    }

    private fun shareVK() {
        // On a successful launch the overlay stays up until the VK result reaches
        // onActivityResult; every rejection path clears it.
        isShowLoadingOverlay(true)

        // Both the login activity class and the VK API class must be present, or the share is
        // rejected.
        if (!ClazzUtil.checkClazz("com.ralledor.sdk.auth.login.vk.LoginByVK") || !ClazzUtil.checkClazz("com.vk.api.sdk.VK")) {
            mdebug("VK SDK or LoginActivity not found")
            rejectPromise("VK not supported")
            return
        }

        try {
            // The login activity is loaded by name, and its result comes back to onActivityResult
            // under requestCodeVK.
            val intent = Intent(this, Class.forName("com.ralledor.sdk.auth.login.vk.LoginByVK"))
            startActivityForResult(intent, requestCodeVK)
        } catch (e: Exception) {
            mdebug("Failed to launch VK Activity: ${e.message}")
            rejectPromise("VK launch failed")
        }
    }

    private fun performActualVKShare() {
        val fullContent = "$shareText\n$shareLink"

        try {
            // INSTANCE is read with get(null) as a static field. The methods are looked up by
            // exact parameter types, and the Kotlin lambdas below implement Function0 and
            // Function1.
            val shareHelperClass = Class.forName("com.ralledor.sdk.share.VKShareHelper")
            val instance = shareHelperClass.getDeclaredField("INSTANCE").get(null)

            // Both callbacks settle through resolvePromise or rejectPromise, whose pending check
            // ignores any settlement after the first.
            val onSuccess: () -> Unit = {
                mdebug("VK -》分享成功")
                resolvePromise(SocialPlatform.VK)
            }
            val onFail: (Throwable) -> Unit = { error ->
                mdebug("VK -〉 分享失败, message:${error.message}")
                rejectPromise("VK share error: ${error.message}")
            }

            // A non-empty image path is passed unchanged, together with the joined text and link.
            if (shareImagePath.isNotEmpty()) {
                // 如果有图片
                val method = shareHelperClass.getMethod(
                    "shareTextAndImage",
                    String::class.java,
                    String::class.java,
                    Function0::class.java,
                    Function1::class.java
                )
                method.invoke(instance, shareImagePath, fullContent, onSuccess, onFail)
            } else {
                // 如果只有文字
                val method = shareHelperClass.getMethod(
                    "shareText",
                    String::class.java,
                    Function0::class.java,
                    Function1::class.java
                )
                method.invoke(instance, fullContent, onSuccess, onFail)
            }
        } catch (e: Exception) {
            mdebug("VKShareHelper invocation failed: ${e.message}")
            rejectPromise("VK share failed: ${e.message}")
        }
    }

    /**
     * Every cancel route rejects, so callers see cancellation as a failure carrying the message.
     */
    private fun onUserCancel(msg: String) {
        rejectPromise(msg)
    }

    /**
     * The steps run in order: hide the overlay, log the failure under currentSocialPlatform,
     * reject only if the promise is still pending, then finish. A second call still logs and
     * finishes but leaves the promise as it is.
     */
    private fun rejectPromise(message: String) {
        isShowLoadingOverlay(false)
        logEventForShareResult(ShareResult.failure(this.currentSocialPlatform, message))
        activityPromise?.let { promise ->
            if (promise.state == PromiseState.PENDING) {
                promise.reject(Throwable(message))
            }
        }
        finish()
    }

    /**
     * Mirrors rejectPromise: the success is logged and the activity finishes on every call, but
     * the promise is resolved only while pending.
     */
    private fun resolvePromise(socialPlatform: SocialPlatform) {
        isShowLoadingOverlay(false)
        val shareResult = ShareResult.success(socialPlatform)
        logEventForShareResult(shareResult)
        activityPromise?.let { promise ->
            if (promise.state == PromiseState.PENDING) {
                promise.resolve(shareResult)
            }
        }
        finish()
    }

    private fun logEventForShareResult(shareResult: ShareResult) {
        // Two sinks receive the result: a background event with a success flag, and an "sdkShare"
        // tracking event that also records the shared text, link and image path.
        AdapterUtil.backgroundEvents?.shareFinished?.notify(ShareFinishedEvent(this.currentSocialPlatform, shareResult.status == ShareStatus.SUCCESS))
        NovaKit.logEvent(
            "sdkShare",
            mapOf(
                "share_platform" to this.currentSocialPlatform.platform,
                "share_result" to shareResult.status,
                "message" to shareResult.message,

                "share_text" to shareText,
                "share_link" to shareLink,
                "share_image_path" to shareImagePath
            ),
            TrackingKit.TD
        )
    }

    companion object {
        /**
         * Shared static state: startSelf overwrites the promise and all three fields unless a share
         * is still pending, and the activity reads them from here rather than from its intent.
         */
        var activityPromise: Promise<ShareResult>? = null

        /**
         * All three are overwritten by each accepted startSelf; share may also replace an empty
         * shareLink.
         */
        var shareText: String = ""
        var shareLink: String = ""
        var shareImagePath: String = ""

        fun startSelf(activity: Activity, content: ShareContent): PromiseInterface<ShareResult> {
            // A share still pending keeps its promise and content; the new request is refused.
            if (activityPromise?.state == PromiseState.PENDING) return Promise.rejectedPromise(Throwable("Sharing in progress"))
            // A new promise replaces any earlier one that is already settled.
            this.activityPromise = Promise()

            // Missing content fields become empty strings, which the share paths treat as absent.
            shareText = content.text ?: ""
            shareLink = content.url ?: ""
            shareImagePath = content.imagePath ?: ""

            val intent = Intent(activity, ShareActivity::class.java)
            activity.startActivity(intent)

            // The caller receives the same promise that the activity later settles through
            // resolvePromise or rejectPromise.
            return this.activityPromise!!
        }
    }
}
