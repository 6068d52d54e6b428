/*
 * Stand-in for WebRTC's media tracks (see VideoFrame.kt). The camera is a device that cannot be had
 * here: whoever plays it hands frames to a video track with deliverFrame().
 */
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

open class MediaStreamTrack

class VideoTrack : MediaStreamTrack() {
    private val sinks = CopyOnWriteArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.addIfAbsent(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    /** The camera's side: hands one frame to every sink, on the caller's thread. */
    fun deliverFrame(frame: VideoFrame) {
        sinks.forEach { it.onFrame(frame) }
    }
}
