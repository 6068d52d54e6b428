/*
 * Stand-in for WebRTC's video frame (org.webrtc, served as org.jitsi:webrtc, whose track and
 * buffer core is native). Reference-counted like the real one: the last release() releases the
 * buffer.
 */
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    private val refCount = AtomicInteger(1)

    fun retain() {
        refCount.incrementAndGet()
    }

    fun release() {
        if (refCount.decrementAndGet() == 0) buffer.release()
    }

    interface Buffer {
        /** An I420 view of this buffer, with its own reference for the caller to release. */
        fun toI420(): I420Buffer?

        fun release()
    }

    interface I420Buffer : Buffer {
        val width: Int
        val height: Int
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}
