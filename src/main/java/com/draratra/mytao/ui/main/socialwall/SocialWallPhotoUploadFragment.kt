/*
 * Lets the user choose a gallery image or take a camera photo, shows it cropped in ivPhoto, lets
 * them add text drawables on top, and publishes the result to the social wall. Picking, capturing
 * and adding text each start another activity, and onActivityResult sorts the returned results by
 * request code. Publishing runs three steps in a chain: get an upload token for a timestamped file
 * name, upload ivPhoto's bitmap to the token's signed request, then publish an entry that points
 * at the token's url. Each step's handle is kept in a field so that onDestroyView can stop it.
 */
package com.draratra.mytao.ui.main.socialwall

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.view.View

import androidx.core.content.FileProvider

import com.draratra.mytao.R
import com.draratra.mytao.data.api.socialwall.SocialWallPostManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.PictureUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.social_wall_photo_upload_fragment.*

import java.io.File

class SocialWallPhotoUploadFragment : MainActivityBaseFragment() {

    /**
     * Set by takePicture before the camera starts, and read back in onActivityResult to decode the
     * captured image from its path.
     */
    var file: File? = null
    /**
     * Content URI for file, given to the camera as EXTRA_OUTPUT; a camera result is decoded only
     * when this is non-null.
     */
    var fileUri: Uri? = null

    // The upload steps' callbacks touch the view, so they are disposed or cancelled with the view.
    private var tokenDisposable: Disposable? = null
    private var uploadTask: AsyncTask<Void, Void, Boolean>? = null
    private var publishDisposable: Disposable? = null

    override fun getLayout() = R.layout.social_wall_photo_upload_fragment
    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_social_wall_string)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        tagAnalytics()
        initTitle()
        init()
        ivPhoto.unloadImages()
    }

    override fun onDestroyView() {
        tokenDisposable?.dispose()
        // cancel(false) does not interrupt an upload already running on its worker thread; it only
        // marks the task as cancelled.
        uploadTask?.cancel(false)
        publishDisposable?.dispose()
        super.onDestroyView()
    }

    override fun tagAnalytics() {
    }

    private fun init() {
        // Each action has both an icon button and a larger row, and both are wired to the same
        // handler.
        ibSocialWallUploadGallery.setOnClickListener {
            openCollections()
        }
        mrlSocialWallUploadGallery.setOnClickListener {
            openCollections()
        }

        ibSocialWallUploadTakePhoto.setOnClickListener {
            takePicture()
        }
        mrlSocialWallUploadTakePhoto.setOnClickListener {
            takePicture()
        }

        mrlAddText.setOnClickListener {
            val intent = Intent(context, SocialWallAddTextActivity::class.java)
            startActivityForResult(intent, MainActivity.REQUEST_CODE_ADD_TEXT)
        }

        // Publishing asks for confirmation first, and only the positive button starts the chain.
        // The progress bar stays visible until a step fails or the publish completes.
        ibSocialWallUploadConfirm.setOnClickListener {
            AlertDialog.Builder(context).setTitle(R.string.caution_string).setMessage(R.string.msg_accept_publish_string)
                    .setPositiveButton(R.string.accept_string) { dialog, _ ->
                        dialog.dismiss()

                        // One millisecond timestamp names the file for both the token request and
                        // the published entry, so the two refer to the same object.
                        val fileName = "${System.currentTimeMillis()}.jpg"
                        uploadProgressBar.visibility = View.VISIBLE
                        tokenDisposable = SocialWallPostManager.getUploadToken(fileName)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ uploadTokenResponseModel ->
                                    AppLog.debug("Upload token retrieved")
                                    // The token response supplies both the signed request used for
                                    // the upload and the url that is later stored in the published
                                    // entry.
                                    val signedRequest = uploadTokenResponseModel.signed_request
                                    val bitmap = ivPhoto.bitmap
                                    // The entry is published only when the upload reports success; a
                                    // failed upload hides the progress.
                                    uploadTask = SocialWallPostManager.UploadPhotoTask(signedRequest, bitmap, { isOk ->
                                        if (isOk) {
                                            // Add photo entry
                                            publishDisposable = SocialWallPostManager.publishPhoto("${AppPrefs.userV2?.firstName.orEmpty()} ${AppPrefs.userV2?.lastName.orEmpty()}",
                                                    AppPrefs.loginEmail, uploadTokenResponseModel.url,
                                                    getString(R.string.social_wall_upload_description), fileName)
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe({
                                                        uploadProgressBar.visibility = View.GONE
                                                        // After a successful publish the screen goes back to
                                                        // the social wall.
                                                        NavigationManager.goToSocialWall(fragmentManager!!)
                                                    }, { error ->
                                                        uploadProgressBar.visibility = View.GONE
                                                        AppLog.error(error.localizedMessage)
                                                    })
                                        } else {
                                            uploadProgressBar.visibility = View.GONE
                                        }
                                    }).execute()
                                }, { error ->
                                    uploadProgressBar.visibility = View.GONE
                                    // A token failure is only logged, and the user is told nothing
                                    // beyond the progress bar disappearing.
                                    AppLog.error(error.localizedMessage)
                                })
                    }
                    .setNegativeButton(R.string.cancel_string) { dialog, _ -> dialog.dismiss() }.show()
        }
    }

    private fun openCollections() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), MainActivity.REQUEST_CODE_GALLERY)
    }

    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the camera intent, the tap does nothing.
        if (takePictureIntent.resolveActivity(context!!.packageManager) != null) {
            // The file is created before the intent is sent so the camera can write into it.
            // FileProvider hands the camera a content URI for that file instead of a raw path.
            file = PictureUtils.createImageFile(context!!)
            fileUri = FileProvider.getUriForFile(context!!, "com.draratra.mytao.fileproviderp1", file!!)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
            startActivityForResult(takePictureIntent, MainActivity.REQUEST_CODE_TAKE_PHOTO)
        }
    }

    /**
     * The path of the picked image, from its DATA column. A picker whose row holds no path (such as
     * a documents provider) gives the path of the newest external image instead. If there are no
     * rows, moveToFirst fails and getString throws.
     */
    private fun getRealPathFromURI(uri: Uri): String {
        val proj = arrayOf(MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA)
        context!!.contentResolver.query(uri, proj, null, null, null)?.use { c ->
            val data = c.getColumnIndex(MediaStore.Images.Media.DATA)
            // A row whose DATA is null falls through to the fallback query instead of returning
            // null.
            if (c.moveToFirst() && data >= 0) c.getString(data)?.let { return it }
        }
        val cursor = context!!.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.ImageColumns._ID + " DESC")
        // use closes the cursor even when getString throws.
        return cursor.use { c ->
            c.moveToFirst()
            c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A gallery result must carry a data URI. The image is read from the stream, and its path
        // is looked up separately so the EXIF rotation can be read.
        if (requestCode == MainActivity.REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            // decodeStream is given no target size, so the picked image is decoded at its full
            // resolution.
            val decodingBitmap = BitmapFactory.decodeStream(context!!.contentResolver.openInputStream(data.data))
            var bitmap = PictureUtils.handleExifRotation(getRealPathFromURI(data.data), decodingBitmap)
            bitmap = PictureUtils.crop(bitmap, ivPhoto)
            val drawable = BitmapDrawable(activity!!.resources, bitmap)
            // The cropped photo is shown as ivPhoto's background.
            ivPhoto.setBackgroundDrawable(drawable)
            ivPhoto.unloadImages()
            // Change layout visibility
            mrlAddText.visibility = View.VISIBLE
            rlSocialWallUploadHeader.visibility = View.VISIBLE
            llSocialWallUploadBigButtons.visibility = View.GONE
        } else if (requestCode == MainActivity.REQUEST_CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            if (fileUri != null) {
                val filePath = file!!.absolutePath
                // The decoder is given ivPhoto's width and height along with the path of the
                // captured file.
                val bmp = PictureUtils.decodeImageBitmap(filePath, ivPhoto.width, ivPhoto.height)
                var bitmap = PictureUtils.handleExifRotation(filePath, bmp)
                bitmap = PictureUtils.crop(bitmap, ivPhoto)
                val drawable = BitmapDrawable(activity!!.resources, bitmap)
                ivPhoto.setBackgroundDrawable(drawable)
                ivPhoto.unloadImages()
                // Change layout visibility
                mrlAddText.visibility = View.VISIBLE
                rlSocialWallUploadHeader.visibility = View.VISIBLE
                llSocialWallUploadBigButtons.visibility = View.GONE
            }
        } else if (requestCode == MainActivity.REQUEST_CODE_ADD_TEXT && resultCode == Activity.RESULT_OK && data != null) {
            // -1 stands for a missing extra. Any other value is used as a drawable resource id and
            // passed to ivPhoto.addImage.
            val textId = data.getIntExtra("textId", -1)
            if (textId != -1) {
                val drawable = resources.getDrawable(textId)
                ivPhoto.addImage(drawable)
            }
        }
    }

    companion object {
        /**
         * The factory passes no arguments, and the fragment reads none.
         */
        fun newInstance() = SocialWallPhotoUploadFragment()
    }
}
