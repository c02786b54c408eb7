/*
 * Posts to the current user's wall through the VK Android SDK, either as text only or as text with
 * one image. For an image, each step starts the next from its success callback: get a wall upload
 * server, upload the file there by multipart POST on an IO coroutine, save the uploaded photo, and
 * then call wall.post with the saved photo attached. Every fail callback and a failed upload
 * report to the caller's onError, and onSuccess runs only after wall.post succeeds. No state is
 * kept between calls.
 */
package com.ralledor.sdk.share

import android.net.Uri
import com.ralledor.core.logging.mdebug
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.requests.VKRequest
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * The callbacks can run on the IO coroutine started below, for example onError after a failed
 * upload, so callers should not assume they are on the main thread.
 */
object VKShareHelper {

    fun shareTextAndImage(
        imageFilePath: String,
        message: String,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val getServerRequest = object : VKRequest<JSONObject>("photos.getWallUploadServer") {
            override fun parse(responseJson: JSONObject): JSONObject {
                mdebug("VKShareHelper: getWallUploadServer response: $responseJson")
                // The API wraps results in a response object, and its upload_url field is read in
                // success.
                return responseJson.getJSONObject("response")
            }
        }

        VK.execute(getServerRequest, object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                mdebug("VKShareHelper: getWallUploadServer success: $result")
                val uploadUrl = result.getString("upload_url")

                // uploadImage makes a blocking OkHttp call, so it runs on Dispatchers.IO. The
                // scope is created here and is held by nothing, so nothing cancels it.
                CoroutineScope(Dispatchers.IO).launch {

                    // This lambda runs inside uploadImage's try block, so a missing photo, server
                    // or hash field becomes an upload failure handled below instead of escaping
                    // the coroutine.
                    val uploadResult = uploadImage(uploadUrl, imageFilePath) { uploadData ->
                        val photo = uploadData.getString("photo")
                        val server = uploadData.getString("server")
                        val hash = uploadData.getString("hash")

                        val saveRequest = object : VKRequest<JSONObject>("photos.saveWallPhoto") {
                            override fun parse(responseJson: JSONObject): JSONObject {
                                mdebug("VKShareHelper: saveWallPhoto response: $responseJson")
                                // saveWallPhoto answers with an array of saved photos, and only
                                // the first is used because one file was uploaded.
                                return responseJson.getJSONArray("response").getJSONObject(0)
                            }
                        }.apply {
                            addParam("photo", photo)
                            addParam("server", server)
                            addParam("hash", hash)
                        }

                        VK.execute(saveRequest, object : VKApiCallback<JSONObject> {
                            override fun success(result: JSONObject) {
                                val photoOwnerId = result.getString("owner_id")
                                val photoId = result.getString("id")
                                // With owner_id "-5" and id "42", this gives "photo-5_42".
                                val photoAttachment = "photo$photoOwnerId" + "_$photoId"

                                mdebug("VKShareHelper: saveWallPhoto success: $result, attachment: $photoAttachment")

                                val wallRequest = object : VKRequest<JSONObject>("wall.post") {
                                    override fun parse(responseJson: JSONObject): JSONObject {
                                        mdebug("VKShareHelper: wall.post response: $responseJson")
                                        return responseJson.getJSONObject("response")
                                    }
                                }.apply {
                                    addParam("message", message)
                                    addParam("attachments", photoAttachment)
                                }

                                VK.execute(wallRequest, object : VKApiCallback<JSONObject> {
                                    override fun success(result: JSONObject) {
                                        mdebug("VKShareHelper: wall.post success: $result")
                                        onSuccess()
                                    }

                                    override fun fail(error: Exception) {
                                        mdebug("VKShareHelper: wall.post failed: ${error.message}")
                                        onError(error)
                                    }
                                })
                            }

                            override fun fail(error: Exception) {
                                mdebug("VKShareHelper: saveWallPhoto failed: ${error.message}")
                                onError(error)
                            }
                        })
                    }

                    // Only failures are handled here, because success is reported later by the
                    // wall.post callback.
                    uploadResult.onFailure { error ->
                        mdebug("VKShareHelper: uploadImage failed: ${error.message}")
                        onError(error)
                    }
                }
            }

            override fun fail(error: Exception) {
                mdebug("VKShareHelper: getWallUploadServer failed: ${error.message}")
                onError(error)
            }
        })
    }

    /**
     * Makes the same wall.post call as the last step of shareTextAndImage, but with no attachments
     * parameter.
     */
    fun shareText(
        message: String,
        onSuccess: () -> Unit,
        onError: (Throwable) -> Unit
    ) {
        val request = object : VKRequest<JSONObject>("wall.post") {
            override fun parse(responseJson: JSONObject): JSONObject {
                mdebug("VKShareHelper: wall.post response: $responseJson")
                return responseJson.getJSONObject("response")
            }
        }.apply {
            addParam("message", message)
        }

        VK.execute(request, object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                mdebug("VKShareHelper: wall.post success: $result")
                onSuccess()
            }

            override fun fail(error: Exception) {
                mdebug("VKShareHelper: wall.post failed: ${error.message}")
                onError(error)
            }
        })
    }

    /**
     * Blocks the calling thread on the network. It returns success only when the reply body parses
     * as JSON and onResult returns without throwing. Any exception, including a bad path or a
     * missing body, is logged and returned as a failure.
     */
    private fun uploadImage(
        uploadUrl: String,
        imageFilePath: String,
        onResult: (JSONObject) -> Unit
    ): Result<Unit> {
        return try {
            // Uri.path is null for a URI that has no path part, and that case is turned into an
            // exception here.
            val file = File(Uri.parse(imageFilePath).path
                ?: throw IllegalArgumentException("Invalid file path: $imageFilePath"))

            mdebug("VKShareHelper: uploadImage to $uploadUrl with file ${file.name}")

            val client = OkHttpClient()
            // The file goes in a form part named photo with the wildcard image type, and the
            // server's JSON reply carries the fields that saveWallPhoto needs.
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("photo", file.name,
                    file.asRequestBody("image/*".toMediaTypeOrNull()))
                .build()

            val request = Request.Builder().url(uploadUrl).post(multipartBody).build()
            val response = client.newCall(request).execute()
            // The body is read completely as a string. A missing body throws into the catch below
            // and becomes a failure.
            val responseBody = response.body?.string() ?: throw IllegalStateException(
                "Upload failed: no body")

            val jsonResponse = JSONObject(responseBody)
            onResult(jsonResponse)
            Result.success(Unit)
        } catch (e: Exception) {
            mdebug("VKShareHelper: uploadImage error: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }
}
