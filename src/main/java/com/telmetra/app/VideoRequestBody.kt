/*
 * Sends the content behind a uri as an OkHttp request body, copying the stream straight into the
 * sink so the video never sits whole in memory; a length of -1 marks an unknown size.
 */
package com.telmetra.app

import android.content.ContentResolver
import android.net.Uri
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.IOException

internal class VideoRequestBody(
  private val mediaType: MediaType?,
  private val length: Long,
  private val resolver: ContentResolver,
  private val uri: Uri,
) : RequestBody() {
  override fun contentType(): MediaType? = mediaType
  override fun contentLength(): Long = length
  override fun writeTo(sink: BufferedSink) {
    // A null stream becomes an IOException, which fails the call and rejects the upload promise.
    val stream = resolver.openInputStream(uri) ?: throw IOException("cannot open video")
    stream.use { sink.writeAll(it.source()) }
  }
}
