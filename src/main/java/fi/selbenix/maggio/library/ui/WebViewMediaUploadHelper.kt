/*
 * Lets a WebView file input pick images or videos through a system chooser that offers a content
 * picker and, when a camera app exists, a camera capture into a newly inserted MediaStore image
 * row. showMediaChooserIfSupported stores the page's callback and launches the chooser through a
 * launcher registered on the fragment, and handleActivityResult returns the chosen or captured Uri
 * to that callback. The callback, the camera Uri and its resolver are shared between these two
 * calls and are cleared after each result. Because registration happens in the constructor, the
 * helper must be built before the fragment is created.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.standalone.R

class WebViewMediaUploadHelper(fragment: Fragment) {
    private val webViewUploadSupportedMimeTypes = arrayOf("image/", "video/")

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Registered at construction time, since a fragment rejects registration once it has been
     * created.
     */
    private val activityResultLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleActivityResult(result)
    }

    /**
     * The page callback waiting for the current request's result.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Image row made for the camera; it is deleted after the result unless it is the Uri handed
     * back.
     */
    private var photoUploadUri: Uri? = null
    private var photoUploadResolver: ContentResolver? = null

    fun showMediaChooserIfSupported(
        context: Context,
        fileUploadCallback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A request still pending is closed with no files before the new one replaces it.
        this.fileUploadCallback?.onReceiveValue(null)
        this.fileUploadCallback = null

        // Returning false before storing the callback leaves the caller to answer it.
        val acceptTypes = params?.acceptTypes ?: return false
        val supportedAcceptTypes = acceptTypes.filter { acceptedType -> webViewUploadSupportedMimeTypes.any { acceptedType.startsWith(it) } }

        if (supportedAcceptTypes.isEmpty()) {
            return false
        }

        this.fileUploadCallback = fileUploadCallback

        val cameraIntent = cameraIntent(context)
        val contentSelectionIntent = contentSelectionIntent(supportedAcceptTypes)

        val chooserIntent = chooserIntent(cameraIntent, contentSelectionIntent)

        activityResultLauncher.launch(chooserIntent)

        return true
    }

    private fun cameraIntent(context: Context): Intent? {
        // The capture intent is offered only when some activity resolves it; an empty
        // ContentValues insert creates the row the camera writes into.
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).takeIf { intent -> intent.resolveActivity(context.packageManager) != null }?.also { intent ->
            val contentValues = ContentValues()
            val imageUri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            photoUploadUri = imageUri
            // The application context resolver is kept for the later delete.
            photoUploadResolver = context.applicationContext.contentResolver
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        }
        return cameraIntent
    }

    private fun contentSelectionIntent(supportedAcceptTypes: List<String>): Intent {
        return Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = supportedAcceptTypes[0]
            if (supportedAcceptTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, supportedAcceptTypes.subList(1, supportedAcceptTypes.size).toTypedArray())
            }
        }
    }

    private fun chooserIntent(
        cameraIntent: Intent?,
        contentSelectionIntent: Intent
    ) = Intent(Intent.ACTION_CHOOSER).apply {
        putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        putExtra(Intent.EXTRA_TITLE, localeContext.getString(R.string.ui_web_view_media_upload))
        // The camera appears as an extra chooser entry, or none when no camera app resolved.
        putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntent?.let { arrayOf(it) } ?: emptyArray<Parcelable>())
    }

    fun handleActivityResult(result: ActivityResult) {
        val fileUri = if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // Without result data the camera wrote the photo to photoUploadUri
            if (data == null) {
                photoUploadUri?.let { arrayOf(it) }
            } else {
                // Result data without a data string also falls back to the camera row.
                data.dataString?.let { arrayOf(Uri.parse(it)) } ?: photoUploadUri?.let { arrayOf(it) }
            }
        } else {
            // A cancelled chooser gives null, which the callback receives as no files.
            null
        }

        fileUploadCallback?.onReceiveValue(fileUri)
        fileUploadCallback = null

        // The image row created for the camera is removed when no photo was taken into it.
        val unusedPhotoUri = photoUploadUri?.takeIf { fileUri?.contains(it) != true }
        if (unusedPhotoUri != null) {
            photoUploadResolver?.delete(unusedPhotoUri, null, null)
        }
        photoUploadUri = null
        photoUploadResolver = null
    }
}
