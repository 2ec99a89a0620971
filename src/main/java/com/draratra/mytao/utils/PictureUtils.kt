package com.draratra.mytao.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Environment

import com.draratra.mytao.utils.view.PhotoView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

object PictureUtils {
    @Suppress("MemberVisibilityCanBePrivate")
    val IMAGE_DIRECTORY_NAME = "Camera"

    /**
     * Timestamp names the file, and createTempFile adds random digits before ".jpg", so two calls
     * within the same second still get distinct files.
     */
    fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_$timeStamp"
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // createTempFile throws IOException if the directory is missing, so it is created first.
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        )

        return image
    }

    fun decodeImageBitmap(imageFilePath: String, targetW: Int, targetH: Int): Bitmap {
        // Get the dimensions of the bitmap
        val bmOptions = BitmapFactory.Options()
        // The first pass reads only outWidth and outHeight and allocates no pixels.
        bmOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageFilePath, bmOptions)

        // Determine how much to scale down the image
        val scaleFactor = min(bmOptions.outWidth / targetW, bmOptions.outHeight / targetH)

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false
        // Integer division, e.g. 4000x3000 into 1000x1000 gives min(4, 3) = 3. The decoder rounds
        // to the power of two below, 2, giving 2000x1500. A factor of 0 (image smaller than
        // target) is treated as 1.
        bmOptions.inSampleSize = scaleFactor
        bmOptions.inPurgeable = true

        return BitmapFactory.decodeFile(imageFilePath, bmOptions)
    }

    @Throws(IOException::class)
    fun handleExifRotation(filename: String, bitmap: Bitmap): Bitmap {
        var bitmap = bitmap
        val ei = ExifInterface(filename)
        // EXIF orientation 6 needs 90° clockwise, 8 needs 270° and 3 needs 180°. Any other value
        // returns the bitmap unchanged.
        if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equals("6", ignoreCase = true)) {
            bitmap = rotate(bitmap, 90f)
        } else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equals("8", ignoreCase = true)) {
            bitmap = rotate(bitmap, 270f)
        } else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equals("3", ignoreCase = true)) {
            bitmap = rotate(bitmap, 180f)
        }
        return bitmap
    }

    /**
     * For 90 and 270 degrees the result has width and height swapped. The source bitmap is left as
     * is.
     */
    fun rotate(bitmap: Bitmap, degree: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val mtx = Matrix()
        mtx.setRotate(degree)
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true)
    }

    /**
     * Center crop. The bitmap is scaled so that it covers the view in both dimensions (the side
     * whose ratio to the view is smaller is scaled to the view), then the middle is cut out. The
     * view must be measured, or createBitmap throws.
     */
    fun crop(bitmap: Bitmap, ivPhoto: PhotoView): Bitmap {
        var bitmap = bitmap
        if (bitmap.width * ivPhoto.height < ivPhoto.width * bitmap.height) {
            // Multiply before dividing. For a 3000x4000 bitmap in a 1000x1000 view, newHeight =
            // 1333 and the crop starts at y = 166.
            val newHeight = ivPhoto.width * bitmap.height / bitmap.width
            bitmap = Bitmap.createScaledBitmap(bitmap, ivPhoto.width, newHeight, false)
            bitmap = Bitmap.createBitmap(bitmap, 0, (newHeight - ivPhoto.height) / 2,
                    ivPhoto.width, ivPhoto.height)
        } else {
            val newWidth = ivPhoto.height * bitmap.width / bitmap.height
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, ivPhoto.height, false)
            bitmap = Bitmap.createBitmap(bitmap, (newWidth - ivPhoto.width) / 2, 0,
                    ivPhoto.width, ivPhoto.height)
        }
        return bitmap
    }
}
