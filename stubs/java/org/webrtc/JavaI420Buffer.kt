/* Stand-in for WebRTC's heap I420 buffer (see VideoFrame.kt); planes are unusable once fully released. */
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

class JavaI420Buffer private constructor(override val width: Int, override val height: Int) : VideoFrame.I420Buffer {
    override val strideY = width
    override val strideU = (width + 1) / 2
    override val strideV = strideU
    private val planeY = ByteBuffer.allocate(strideY * height)
    private val planeU = ByteBuffer.allocate(strideU * ((height + 1) / 2))
    private val planeV = ByteBuffer.allocate(strideV * ((height + 1) / 2))
    private val refCount = AtomicInteger(1)

    // Each getter hands out its own view, so callers moving a position don't disturb each other.
    override val dataY: ByteBuffer get() = live(planeY).slice()
    override val dataU: ByteBuffer get() = live(planeU).slice()
    override val dataV: ByteBuffer get() = live(planeV).slice()

    private fun live(plane: ByteBuffer): ByteBuffer {
        check(refCount.get() > 0) { "I420 buffer used after release" }
        return plane
    }

    override fun toI420(): VideoFrame.I420Buffer {
        live(planeY)
        refCount.incrementAndGet()
        return this
    }

    override fun release() {
        check(refCount.decrementAndGet() >= 0) { "I420 buffer released too often" }
    }

    companion object {
        @JvmStatic
        fun allocate(width: Int, height: Int): JavaI420Buffer = JavaI420Buffer(width, height)
    }
}
