/*
 * Bridges React Native JavaScript to Android media pickers: it picks images from the library or
 * camera, picks videos with their metadata, compresses photos to JPEG under a byte limit, and
 * streams video uploads with OkHttp. All picks share one pending promise, so only one can run at a
 * time, and results come back through the activity listener keyed by request code. A camera
 * capture writes into a cache temp file exposed through FileProvider, which the listener hands on
 * and the decode step deletes. Decoding, compression, metadata reads and uploads each run on a new
 * thread that settles its own promise.
 */
package com.telmetra.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max

class MediaPickerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "MediaPicker"

  /**
   * Promise of the pick in progress. While it is non-null new picks are rejected as "busy", and
   * whichever of the activity listener or settle runs first clears it, so each promise is settled
   * once.
   */
  private var pending: Promise? = null
  /**
   * Set only by launchCamera just before the capture starts and cleared by the listener; when it
   * is non-null, the result came from the camera rather than the library.
   */
  private var cameraUri: Uri? = null
  private var cameraTemp: File? = null

  /**
   * Sends video results to extractVideoMeta and image results (library and camera share
   * REQUEST_CODE) to decodeInBackground; any other request code is ignored.
   */
  private val activityListener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode == REQUEST_CODE_VIDEO) {
        // A null pending means no pick from this module is waiting, so the result is dropped.
        val promise = pending ?: return
        pending = null
        // A cancelled or failed picker resolves null rather than rejecting, so JavaScript sees a
        // cancel as "no result".
        if (resultCode != Activity.RESULT_OK) {
          promise.resolve(null)
          return
        }
        val uri = data?.data
        if (uri == null) {
          promise.resolve(null)
          return
        }
        extractVideoMeta(uri, promise)
        return
      }
      if (requestCode != REQUEST_CODE) return
      val promise = pending ?: return
      pending = null
      // The camera fields are read and cleared before any branch, so a later library pick cannot
      // reuse a stale capture uri.
      val capturedUri = cameraUri
      val tempFile = cameraTemp
      cameraUri = null
      cameraTemp = null
      if (resultCode != Activity.RESULT_OK) {
        tempFile?.delete()
        promise.resolve(null)
        return
      }
      // Camera captures write to our own uri; library picks return theirs in the intent.
      val uri = capturedUri ?: data?.data
      if (uri == null) {
        tempFile?.delete()
        promise.resolve(null)
        return
      }
      // The temp file goes along so the background thread deletes it only after the image bytes
      // have been read.
      decodeInBackground(uri, promise, tempFile)
    }
  }

  init {
    // Registered once at construction so results are received for the module's whole lifetime.
    reactContext.addActivityEventListener(activityListener)
  }

  @ReactMethod
  fun compressPhoto(uriString: String, maxDimension: Int, maxBytes: Int, promise: Promise) {
    compress(uriString, null, maxDimension, maxBytes, promise)
  }

  /**
   * Crop edges are fractions from 0 to 1 of the image after EXIF rotation; left 0.25 and right
   * 0.75 keep the middle half of the width.
   */
  @ReactMethod
  fun compressPhotoCropped(
    uriString: String,
    left: Double,
    top: Double,
    right: Double,
    bottom: Double,
    maxDimension: Int,
    maxBytes: Int,
    promise: Promise,
  ) {
    compress(uriString, doubleArrayOf(left, top, right, bottom), maxDimension, maxBytes, promise)
  }

  /**
   * Prefers the system photo picker with a video type and falls back to the document picker when
   * no activity handles it; the chosen uri comes back under REQUEST_CODE_VIDEO.
   */
  @ReactMethod
  fun pickVideo(promise: Promise) {
    if (pending != null) {
      promise.reject("busy", "a pick is already in progress")
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "no foreground activity")
      return
    }
    // Set before launching so the listener or settle can find it; a launch failure rejects through
    // settle, which clears it again.
    pending = promise
    val intent = Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "video/*" }
    val available = intent.resolveActivity(activity.packageManager) != null
    val action = if (available) intent else Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "video/*"
    }
    try {
      activity.startActivityForResult(action, REQUEST_CODE_VIDEO)
    } catch (e: Exception) {
      settle(false, "launch_failed", e)
    }
  }

  /**
   * Runs on a new thread and resolves with the HTTP status and body text for any response code,
   * including errors; only exceptions such as network failures or an unreadable uri reject.
   */
  @ReactMethod
  fun uploadVideo(uriString: String, url: String, authorization: String, contentType: String, promise: Promise) {
    Thread {
      try {
        val uri = Uri.parse(uriString)
        val resolver = reactApplicationContext.contentResolver
        // -1 lets OkHttp stream the body when the provider doesn't report a size.
        var length = -1L
        // A failed size query is ignored and leaves the length at -1.
        try {
          resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
              val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
              if (idx >= 0 && !cursor.isNull(idx)) length = cursor.getLong(idx)
            }
          }
        } catch (_: Exception) {}
        val body = VideoRequestBody(contentType.toMediaTypeOrNull(), length, resolver, uri)
        val request = Request.Builder()
          .url(url)
          .addHeader("Authorization", authorization)
          .post(body)
          .build()
        val client = OkHttpClient.Builder()
          .connectTimeout(30, TimeUnit.SECONDS)
          .writeTimeout(300, TimeUnit.SECONDS)
          .readTimeout(120, TimeUnit.SECONDS)
          .build()
        client.newCall(request).execute().use { response ->
          val result = Arguments.createMap()
          result.putInt("status", response.code)
          // The whole response body is read into a string; a missing body becomes "".
          result.putString("body", response.body?.string() ?: "")
          promise.resolve(result)
        }
      } catch (e: Exception) {
        promise.reject("upload_failed", e)
      }
    }.start()
  }

  /**
   * Always resolves, never rejects: each lookup that throws leaves its default (0 for numbers,
   * "video/mp4" for mime) in the result map.
   */
  private fun extractVideoMeta(uri: Uri, promise: Promise) {
    Thread {
      val resolver = reactApplicationContext.contentResolver
      var mime: String? = null
      var size = 0L
      try {
        resolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
          if (cursor.moveToFirst()) {
            val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (idx >= 0 && !cursor.isNull(idx)) size = cursor.getLong(idx)
          }
        }
      } catch (_: Exception) {}
      var duration = 0L
      var width = 0
      var height = 0
      val retriever = MediaMetadataRetriever()
      try {
        retriever.setDataSource(reactApplicationContext, uri)
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0
        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
      } catch (_: Exception) {
      } finally {
        // Released in finally so the retriever's resources are freed even when setDataSource
        // throws.
        try { retriever.release() } catch (_: Exception) {}
      }
      try {
        mime = resolver.getType(uri)
      } catch (_: Exception) {}
      val map: WritableMap = Arguments.createMap()
      map.putString("uri", uri.toString())
      map.putString("mime", mime ?: "video/mp4")
      // Long values are sent as doubles because the bridge map has no long type; doubles hold
      // whole numbers exactly up to 2^53.
      map.putDouble("sizeBytes", size.toDouble())
      map.putDouble("durationMs", duration.toDouble())
      map.putInt("width", width)
      map.putInt("height", height)
      promise.resolve(map)
    }.start()
  }

  /**
   * Any source other than "camera", including null, opens the library; both paths finish in the
   * listener under REQUEST_CODE.
   */
  @ReactMethod
  fun pickImage(source: String?, promise: Promise) {
    if (pending != null) {
      promise.reject("busy", "a pick is already in progress")
      return
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("no_activity", "no foreground activity")
      return
    }
    if (source == "camera") {
      pending = promise
      ensureCameraThenCapture(activity)
    } else {
      pending = promise
      launchLibrary(activity)
    }
  }

  /**
   * Launches at once when CAMERA permission is held; otherwise it asks through the React activity
   * and launches only if the first result is granted. A denial, or an activity that cannot request
   * permissions, resolves null like a cancel.
   */
  private fun ensureCameraThenCapture(activity: Activity) {
    val granted = ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    if (granted) {
      launchCamera(activity)
      return
    }
    val aware = activity as? PermissionAwareActivity
    if (aware == null) {
      settle(true)
      return
    }
    val listener = PermissionListener { code, _, grantResults ->
      if (code != CAMERA_PERM_CODE) return@PermissionListener false
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchCamera(activity)
      } else {
        settle(true)
      }
      true
    }
    aware.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERM_CODE, listener)
  }

  /**
   * Uses the same photo-picker-then-document-picker fallback as pickVideo, but with an image type.
   */
  private fun launchLibrary(activity: Activity) {
    val intent = Intent(MediaStore.ACTION_PICK_IMAGES).apply { type = "image/*" }
    val available = intent.resolveActivity(activity.packageManager) != null
    val action = if (available) intent else Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "image/*"
    }
    try {
      activity.startActivityForResult(action, REQUEST_CODE)
    } catch (e: Exception) {
      settle(false, "launch_failed", e)
    }
  }

  /**
   * With no camera app available the pick resolves null. Otherwise the camera writes its full-size
   * photo into a new temp JPEG under cache/camera, reached through a FileProvider uri with read
   * and write grants. The authority must match a provider declared as packageName plus
   * ".fileprovider".
   */
  private fun launchCamera(activity: Activity) {
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    if (intent.resolveActivity(activity.packageManager) == null) {
      settle(true)
      return
    }
    try {
      val dir = File(reactApplicationContext.cacheDir, "camera")
      dir.mkdirs()
      val file = File.createTempFile("cap_", ".jpg", dir)
      val uri = FileProvider.getUriForFile(
        reactApplicationContext,
        reactApplicationContext.packageName + ".fileprovider",
        file,
      )
      cameraTemp = file
      cameraUri = uri
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      activity.startActivityForResult(intent, REQUEST_CODE)
    } catch (e: Exception) {
      // The temp file and both fields are reset on any launch failure so a later result cannot use
      // them.
      cameraTemp?.delete()
      cameraTemp = null
      cameraUri = null
      settle(false, "launch_failed", e)
    }
  }

  /**
   * Finishes the pending pick outside the result path: a cancel resolves null; otherwise it
   * rejects with the code (default "error") and the exception, or with the code as its message. It
   * does nothing when no pick is pending.
   */
  private fun settle(cancelled: Boolean, code: String? = null, err: Exception? = null) {
    val promise = pending ?: return
    pending = null
    if (cancelled) {
      promise.resolve(null)
    } else if (err != null) {
      promise.reject(code ?: "error", err)
    } else {
      promise.reject(code ?: "error", code ?: "error")
    }
  }

  /**
   * On a new thread it reads the bounds, decodes with subsampling, applies EXIF rotation and the
   * optional crop, then searches quality and size until the JPEG fits maxBytes. It writes the
   * result to the cache and resolves with its file uri, byte count and dimensions.
   */
  private fun compress(
    sourceUri: String,
    crop: DoubleArray?,
    maxDimension: Int,
    maxBytes: Int,
    promise: Promise,
  ) {
    Thread {
      try {
        val uri = Uri.parse(sourceUri)
        val resolver = reactApplicationContext.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
          promise.reject("decode_failed", "could not read image")
          return@Thread
        }
        // Power-of-two subsampling keeps the decoded bitmap near twice the target size.
        var sample = 1
        // Example: a 4000 px long edge with maxDimension 1000: 4000 > 2000 so sample becomes 2,
        // then 2000 is not > 2000, so it decodes at 2000 px.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxDimension * 2) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
          ?: run {
            promise.reject("decode_failed", "could not read image")
            return@Thread
          }

        var base = applyExifRotation(uri, decoded)

        // Crop rectangle is given as fractions of the rotated image; tiny crops are ignored.
        if (crop != null) {
          val left = crop[0].coerceIn(0.0, 1.0)
          val top = crop[1].coerceIn(0.0, 1.0)
          val right = crop[2].coerceIn(0.0, 1.0)
          val bottom = crop[3].coerceIn(0.0, 1.0)
          val px = (left * base.width).toInt()
          val py = (top * base.height).toInt()
          val pw = (right * base.width).toInt() - px
          val ph = (bottom * base.height).toInt() - py
          // Crops narrower or shorter than 16 px, including reversed edges that give a negative
          // size, are skipped. Example: width 1000, left 0.1, right 0.105 gives pw 105 - 100 = 5,
          // so the whole image is kept.
          if (pw >= 16 && ph >= 16) {
            val cropped = Bitmap.createBitmap(base, px, py, pw, ph)
            // createBitmap can return its source when the crop covers the whole bitmap, so the
            // source is recycled only when a new bitmap was made.
            if (cropped != base) base.recycle()
            base = cropped
          }
        }

        // Lower JPEG quality first, then shrink the dimensions until the size limit is met.
        var dim = maxDimension
        // Each round tries qualities 85, 75, 65, 55 and 45, then shrinks dim by 0.8 and never
        // scales up. Starting at 1600, the sizes go 1600, 1280, 1024, 819, 655; the 655 round is
        // final because dim is then at most 800, and it rejects if still too large.
        while (true) {
          val ratio = dim.toFloat() / max(base.width, base.height)
          val scaled = if (ratio < 1f) Bitmap.createScaledBitmap(
            base,
            (base.width * ratio).toInt(),
            (base.height * ratio).toInt(),
            true,
          ) else base
          var quality = 85
          var out: ByteArrayOutputStream
          do {
            out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            quality -= 10
          } while (out.size() > maxBytes && quality >= 45)
          val bytes = out.toByteArray()
          val width = scaled.width
          val height = scaled.height
          // The scaled copy is freed each round, but base is kept for the next smaller attempt
          // until the loop ends.
          if (scaled != base) scaled.recycle()
          if (bytes.size <= maxBytes || dim <= 800) {
            base.recycle()
            if (bytes.size > maxBytes) {
              promise.reject("too_large", "image exceeds size limit")
              return@Thread
            }
            val file = File(reactApplicationContext.cacheDir, "upload-${System.currentTimeMillis()}.jpg")
            file.writeBytes(bytes)
            uri.path?.let { if (uri.scheme == "file") File(it).delete() }
            val result = Arguments.createMap()
            result.putString("uri", Uri.fromFile(file).toString())
            result.putInt("bytes", bytes.size)
            result.putInt("width", width)
            result.putInt("height", height)
            promise.resolve(result)
            return@Thread
          }
          dim = (dim * 0.8f).toInt()
        }
      } catch (e: Exception) {
        promise.reject("decode_failed", e)
      }
    }.start()
  }

  /**
   * Unlike compress, it resolves with the JPEG inline as base64 and rejects above MAX_BYTES
   * without retrying. The finally block deletes the camera temp file on success and on failure
   * alike.
   */
  private fun decodeInBackground(uri: Uri, promise: Promise, tempFile: File?) {
    Thread {
      try {
        val encoded = downscaleToJpeg(uri)
        if (encoded == null) {
          promise.reject("decode_failed", "could not read image")
          return@Thread
        }
        if (encoded.bytes.size > MAX_BYTES) {
          promise.reject("too_large", "image exceeds size limit")
          return@Thread
        }
        val result: WritableMap = Arguments.createMap()
        result.putString("mime", "image/jpeg")
        result.putString("base64", Base64.encodeToString(encoded.bytes, Base64.NO_WRAP))
        result.putInt("width", encoded.width)
        result.putInt("height", encoded.height)
        promise.resolve(result)
      } catch (e: Exception) {
        promise.reject("decode_failed", e)
      } finally {
        tempFile?.delete()
      }
    }.start()
  }

  /**
   * Makes one pass at MAX_DIM and JPEG_QUALITY and returns null when the bounds or decode fail.
   * Example: 6000x4000 gets sample 2 and decodes to 3000x2000; scale 1600/3000 ≈ 0.5333 then gives
   * 1600x1066.
   */
  private fun downscaleToJpeg(uri: Uri): EncodedImage? {
    val resolver = reactApplicationContext.contentResolver
    val boundsOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, boundsOptions) }
    val rawWidth = boundsOptions.outWidth
    val rawHeight = boundsOptions.outHeight
    if (rawWidth <= 0 || rawHeight <= 0) return null

    var sampleSize = 1
    val longestEdge = max(rawWidth, rawHeight)
    while (longestEdge / sampleSize > MAX_DIM * 2) sampleSize *= 2

    val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
    var sampled = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
      ?: return null
    // The JPEG written below keeps no EXIF, so the stored orientation is applied to the pixels.
    sampled = applyExifRotation(uri, sampled)

    val scale = MAX_DIM.toFloat() / max(sampled.width, sampled.height)
    val bitmap = if (scale < 1f) {
      Bitmap.createScaledBitmap(
        sampled,
        (sampled.width * scale).toInt(),
        (sampled.height * scale).toInt(),
        true,
      )
    } else {
      sampled
    }

    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
    val width = bitmap.width
    val height = bitmap.height
    // The scaled copy is recycled only when it differs from sampled, and sampled is always
    // recycled; only the encoded bytes and sizes outlive the call.
    if (bitmap != sampled) bitmap.recycle()
    sampled.recycle()
    return EncodedImage(out.toByteArray(), width, height)
  }

  /**
   * Returns the bitmap turned by the EXIF orientation of the image at uri. Only the three rotations
   * are applied. Mirrored orientations and an unopenable stream leave it as it is.
   */
  private fun applyExifRotation(uri: Uri, bitmap: Bitmap): Bitmap {
    val degrees = reactApplicationContext.contentResolver.openInputStream(uri)?.use { stream ->
      when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
      }
    } ?: 0f
    if (degrees == 0f) return bitmap
    val matrix = Matrix().apply { postRotate(degrees) }
    val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    // createBitmap can return its source, so the source is recycled only when a new bitmap was made.
    if (rotated != bitmap) bitmap.recycle()
    return rotated
  }

  /**
   * Width and height are those of the bitmap that was encoded, after rotation and scaling.
   */
  private data class EncodedImage(val bytes: ByteArray, val width: Int, val height: Int)

  /**
   * The MAX_DIM, JPEG_QUALITY and MAX_BYTES limits apply only to pickImage results; compress uses
   * the caller's limits.
   */
  companion object {
    private const val REQUEST_CODE = 2832
    private const val REQUEST_CODE_VIDEO = 2834
    private const val CAMERA_PERM_CODE = 2833
    private const val MAX_DIM = 1600
    private const val JPEG_QUALITY = 80
    private const val MAX_BYTES = 4 * 1024 * 1024
  }
}
