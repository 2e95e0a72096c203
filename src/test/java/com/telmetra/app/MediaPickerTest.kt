/*
 * Drives MediaPickerModule under Robolectric. Picks are answered by handing the result of the
 * activity the module started back to the React context. Camera capture covers permission handling
 * and the FileProvider output. compressPhoto covers rotation, crop, scaling and byte limits, and
 * uploadVideo runs against a MockWebServer.
 */
package com.telmetra.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {
  private val host = Host()
  private val picker = host.module<MediaPickerModule>()

  init {
    // FileProvider keeps its roots across tests, each of which has a new data dir.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  /**
   * Writes a solid-color bitmap as a JPEG at quality 90 into cacheDir; reusing a name overwrites
   * the earlier file.
   */
  private fun jpeg(width: Int, height: Int, name: String = "photo.jpg"): File =
    File(host.app.cacheDir, name).also { file ->
      val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 200)) }
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

  /** Hands the result of the activity the module started back to the context, as React Native does. */
  private fun finishStarted(resultCode: Int, data: Intent? = null): Intent {
    // Taking the next started activity removes it from the shadow's queue, and its request code is
    // what routes the result to the module's listener.
    val started = shadowOf(host.activity).nextStartedActivityForResult
    host.context.onActivityResult(host.activity, started.requestCode, resultCode, data)
    return started.intent
  }

  private fun pick(source: String?) = JsPromise().also { picker.pickImage(source, it) }

  private fun decodedSize(base64: String) =
    BitmapFactory.decodeStream(Base64.decode(base64, Base64.DEFAULT).inputStream()).let { it.width to it.height }

  @Test
  fun libraryPickDownscalesTheImageAndCancelResolvesNull() {
    val pending = pick(null)
    // A second pick while the first still waits for its result rejects with busy.
    assertEquals("busy", pick("library").await().code)
    finishStarted(Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg(3200, 2400))))
    val image = pending.map
    assertEquals("image/jpeg", image.getString("mime"))
    assertEquals(1600 to 1200, image.getInt("width") to image.getInt("height"))
    // The base64 is decoded as well, so the actual pixels, not only the reported size, must come
    // to 1600x1200 from 3200x2400.
    assertEquals(1600 to 1200, decodedSize(image.getString("base64")!!))

    val turned = jpeg(3200, 2400, "turned.jpg")
    // EXIF orientation 90 is expected to swap the reported sides to 1200x1600.
    ExifInterface(turned.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
    val upright = pick(null)
    finishStarted(Activity.RESULT_OK, Intent().setData(Uri.fromFile(turned)))
    assertEquals(1200 to 1600, upright.map.let { it.getInt("width") to it.getInt("height") })

    val cancelled = pick(null)
    finishStarted(Activity.RESULT_CANCELED)
    // Cancelling resolves null rather than rejecting.
    assertNull(cancelled.await().value)

    val unreadable = pick(null)
    // A missing file rejects with decode_failed.
    finishStarted(Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(host.app.cacheDir, "gone.jpg"))))
    assertEquals("decode_failed", unreadable.await().code)
  }

  @Test
  fun cameraCapturesToTheFileProviderOrResolvesNullWhenDenied() {
    // Registers a camera activity for ACTION_IMAGE_CAPTURE so the capture intent resolves under
    // Robolectric.
    val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "Capture" } }
    shadowOf(host.app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
    val captured = pick("camera")
    // peek leaves the start in the queue for finishStarted to take.
    val started = shadowOf(host.activity).peekNextStartedActivityForResult().intent
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.action)
    val output = started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The camera is handed a content URI from the app's FileProvider, not a file URI.
    assertTrue(output.toString(), output.toString().startsWith("content://com.telmetra.app.fileprovider/"))
    // Plays the camera's part by writing an 800x600 JPEG through that URI.
    host.app.contentResolver.openOutputStream(output)!!.use { it.write(jpeg(800, 600).readBytes()) }
    finishStarted(Activity.RESULT_OK)
    assertEquals(800, captured.map.getInt("width"))
    val temp = File(host.app.cacheDir, "camera")
    // The temporary capture is deleted off the main thread after the promise settles, so the test
    // polls for an empty camera folder.
    waitUntil { temp.list()!!.isEmpty() }
    assertEquals(emptyList<String>(), temp.list()!!.toList())

    shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
    val denied = pick("camera")
    val asked = shadowOf(host.activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
    // Feeding a denied result back through the activity is expected to resolve the pick with null.
    host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertNull(denied.await().value)
  }

  /**
   * With a crop, the four fractions go to compressPhotoCropped ahead of the limits.
   */
  private fun compress(file: File, maxDimension: Int, maxBytes: Int, crop: DoubleArray? = null) = JsPromise().also {
    val uri = Uri.fromFile(file).toString()
    if (crop == null) picker.compressPhoto(uri, maxDimension, maxBytes, it)
    else picker.compressPhotoCropped(uri, crop[0], crop[1], crop[2], crop[3], maxDimension, maxBytes, it)
  }.await()

  @Test
  fun compressPhotoRotatesCropsScalesAndFitsTheLimit() {
    val whole = compress(jpeg(3000, 2000), 1000, 20_000).map
    val out = File(Uri.parse(whole.getString("uri")).path!!)
    assertEquals(host.app.cacheDir, out.parentFile)
    // The output lands in cacheDir, fits within 20 000 bytes, and its reported byte count equals
    // its file length.
    assertTrue(out.length() <= 20_000 && out.length() == whole.getInt("bytes").toLong())
    // 3000x2000 capped at 1000 gives 1000 by 2000×1000/3000 = 666.67, cut to 666.
    assertEquals(1000 to 666, BitmapFactory.decodeFile(out.path).let { it.width to it.height })

    val turned = jpeg(3000, 2000, "turned.jpg")
    ExifInterface(turned.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
    val rotated = compress(turned, 1000, 200_000).map
    // The EXIF rotation swaps the sides to 666x1000.
    assertEquals(666 to 1000, rotated.getInt("width") to rotated.getInt("height"))

    // The expected 1500x1000 matches reading the fractions as edges: (0.6−0.1)×3000 and
    // (0.6−0.1)×2000, with the 4000 cap leaving it unscaled.
    val cropped = compress(jpeg(3000, 2000), 4000, 2_000_000, doubleArrayOf(0.1, 0.1, 0.6, 0.6)).map
    assertEquals(1500 to 1000, cropped.getInt("width") to cropped.getInt("height"))

    assertEquals("decode_failed", compress(File(host.app.cacheDir, "gone.jpg"), 1000, 20_000).code)
    // No JPEG fits in one byte, so this rejects with too_large.
    assertEquals("too_large", compress(jpeg(1200, 900), 1000, 1).code)
  }

  @Test
  fun pickVideoResolvesItsMetadata() {
    val picked = JsPromise().also { picker.pickVideo(it) }
    // 4096 bytes of zeros under cacheDir/camera, reached through a FileProvider URI.
    val video = File(host.app.cacheDir, "camera/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
    val uri = FileProvider.getUriForFile(host.app, "com.telmetra.app.fileprovider", video)
    // The metadata is registered on the same data source that the module is expected to open for
    // this URI.
    val source = DataSource.toDataSource(host.context, uri)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
    finishStarted(Activity.RESULT_OK, Intent().setData(uri))
    val meta = picked.map
    // Size and duration come back as doubles, the sides as ints.
    assertEquals(listOf<Any?>(uri.toString(), "video/mp4", 4096.0, 4200.0, 1280, 720),
      listOf(meta.getString("uri"), meta.getString("mime"), meta.getDouble("sizeBytes"), meta.getDouble("durationMs"), meta.getInt("width"), meta.getInt("height")))

    val cancelled = JsPromise().also { picker.pickVideo(it) }
    finishStarted(Activity.RESULT_CANCELED)
    assertNull(cancelled.await().value)
  }

  @Test
  fun uploadVideoStreamsThePostAndRejectsWhenUnreachable() {
    // 3000 bytes counting 0 to 255 and wrapping, so the body check catches reordering or
    // truncation.
    val video = File(host.app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setResponseCode(201).setBody("stored"))
      val sent = JsPromise().also { picker.uploadVideo(Uri.fromFile(video).toString(), server.url("/videos").toString(), "Bearer t", "video/mp4", it) }
      assertEquals(201 to "stored", sent.map.let { it.getInt("status") to it.getString("body") })
      val request = server.takeRequest()
      assertEquals(listOf("Bearer t", "video/mp4"), listOf(request.getHeader("Authorization"), request.getHeader("Content-Type")))
      // The whole file must go out as the request body.
      assertTrue(request.body.readByteArray().contentEquals(video.readBytes()))
    }
    // Nothing is expected to listen on port 1 of the loopback address, so the connection fails.
    val failed = JsPromise().also { picker.uploadVideo(Uri.fromFile(video).toString(), "http://127.0.0.1:1/videos", "Bearer t", "video/mp4", it) }
    assertEquals("upload_failed", failed.await().code)
  }
}
