/*
 * Runs SnapshotModule against real HTTP servers on loopback. ApiServer stores uploaded JPEGs under
 * a temp folder and swaps refresh tokens, while refusingApi answers 401 to everything and logs
 * each request. Frames go in through a camera track. Tests then read stored files, emitted token
 * events and getTokens to check upload and rotation, the refresh-once-then-retry rule, pausing on
 * a refused refresh token, resuming after updateTokens, and captureJpeg scaling.
 */
package pl.com.norrodex.neighbourseyesmobileapp.snapshot

import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import host.ApiServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pl.com.norrodex.neighbourseyesmobileapp.JsSide
import pl.com.norrodex.neighbourseyesmobileapp.call
import pl.com.norrodex.neighbourseyesmobileapp.camera
import pl.com.norrodex.neighbourseyesmobileapp.frame
import pl.com.norrodex.neighbourseyesmobileapp.map
import pl.com.norrodex.neighbourseyesmobileapp.show

// Real pixels: the app decodes, turns and scales JPEGs with android.graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class SnapshotCaptureTest {
    private val dir = Files.createTempDirectory("snapshots")
    /**
     * Port 0 picks a free port; access tokens live 60 s, far longer than any test.
     */
    private val api = ApiServer(0, 60, dir)
    private val js = JsSide()
    private val snapshots = js.module<SnapshotModule>("SnapshotCapture")
    private val track = js.camera("cam0")

    // An API that answers every request with a 401 and no body, holding each refresh until refreshGate opens.
    private val refusedRequests = CopyOnWriteArrayList<String>()
    /**
     * A zero-count latch lets refreshes through at once; a test that wants to hold one swaps in a
     * latch of 1 before starting.
     */
    @Volatile private var refreshGate = CountDownLatch(0)
    private val refusingApi = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/") { exchange ->
            val body = exchange.requestBody.readAllBytes().decodeToString()
            val path = exchange.requestURI.path
            // Records refreshes with their body and uploads with their Authorization header, in
            // arrival order.
            refusedRequests += if (path == "/api/refreshToken") "refresh $body" else "upload ${exchange.requestHeaders.getFirst("Authorization")}"
            if (path == "/api/refreshToken") refreshGate.await()
            // A length of -1 sends the 401 with no body at all.
            exchange.sendResponseHeaders(401, -1)
            exchange.close()
        }
        start()
    }

    /**
     * Stops the module's uploads before the servers close, then shuts both servers down.
     */
    @After
    fun stop() {
        call { snapshots.stop(it) }
        api.stop()
        refusingApi.stop(0)
    }

    /**
     * ApiServer names files 1.jpg, 2.jpg and so on; sorting by number keeps 10.jpg after 9.jpg.
     */
    private fun uploads() = dir.resolve("gate").toFile().listFiles().orEmpty().sortedBy { it.name.removeSuffix(".jpg").toInt() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 10 s, then fails naming what was awaited.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun start(jwt: String, refreshToken: String, port: Int = api.port()) = call {
        // intervalMs 300 sets the upload period; the 700 ms waits below span more than two such
        // periods.
        snapshots.start(
            map("trackId" to "cam0", "facilityId" to "gate", "apiUrl" to "http://127.0.0.1:$port/", "jwt" to jwt, "refreshToken" to refreshToken, "intervalMs" to 300),
            it,
        )
    }

    private fun tokens() = (call { snapshots.getTokens(it) }.value as ReadableMap).toHashMap()

    @Test
    fun `frames are uploaded upright, and a 401 refreshes the pair once and retries`() {
        // issuePair makes the returned refresh token the only one the server accepts; "expired"
        // was never issued, so the first upload gets a 401.
        val (_, refresh) = api.issuePair()
        assertEquals(true, start("expired", refresh).value)
        // Luma x*4 runs from 0 to 252 across 64 columns; rotation 90 should make the stored image
        // 48 wide and 64 tall.
        track.show(frame(64, 48, rotation = 90) { x, _ -> x * 4 })

        waitFor("an upload") { uploads().isNotEmpty() }
        val image = ImageIO.read(uploads()[0])
        assertEquals(48 to 64, image.width to image.height)
        // Luma grew left to right; turned 90° clockwise it grows top to bottom.
        assertTrue(image.getRGB(24, 4) and 0xff < (image.getRGB(24, 59) and 0xff) - 100)
        val refreshed = js.events("snapshotTokensRefreshed").single().toHashMap()
        // getTokens uses the keys jwt and refreshToken, and the event uses authToken and
        // refreshToken; both must hold the refreshed pair.
        assertEquals(mapOf("jwt" to refreshed["authToken"], "refreshToken" to refreshed["refreshToken"]), tokens())
    }

    @Test
    fun `a refused refresh token pauses uploads until updateTokens brings a new one`() {
        // "revoked" was never issued, so the refresh after the first 401 fails.
        start("expired", "revoked")
        track.show(frame(64, 48) { _, _ -> 90 })
        waitFor("the refresh failure") { js.events("snapshotTokenRefreshFailed").isNotEmpty() }
        Thread.sleep(700)
        // Still one failure after more than two intervals: uploads stop instead of refreshing
        // again.
        assertEquals(1, js.events("snapshotTokenRefreshFailed").size)
        assertEquals(emptyList<File>(), uploads())

        val (jwt, refresh) = api.issuePair()
        // A valid pair restarts uploads without restarting the module.
        call { snapshots.updateTokens(map("jwt" to jwt, "refreshToken" to refresh), it) }
        waitFor("uploads to resume") { uploads().isNotEmpty() }
        assertEquals(mapOf("jwt" to jwt, "refreshToken" to refresh), tokens())
    }

    @Test
    fun `401s with no body still refresh once, and the refused refresh token pauses uploads`() {
        start("expired", "revoked", refusingApi.address.port)
        track.show(frame(64, 48) { _, _ -> 90 })
        waitFor("the refresh failure") { js.events("snapshotTokenRefreshFailed").isNotEmpty() }
        Thread.sleep(700)
        // Exactly these two requests are made: one upload with the starting jwt, then one refresh
        // whose JSON body holds the refresh token. Nothing follows within the 700 ms wait.
        assertEquals(listOf("upload Bearer expired", "refresh {\"refreshToken\":\"revoked\"}"), refusedRequests)
    }

    @Test
    fun `a pair given while the old refresh token is being refused keeps uploading with it`() {
        // Holds the refresh request open, so updateTokens can arrive while it is still pending.
        refreshGate = CountDownLatch(1)
        start("expired", "old", refusingApi.address.port)
        track.show(frame(64, 48) { _, _ -> 90 })
        waitFor("the refresh") { refusedRequests.isNotEmpty() && refusedRequests.last().startsWith("refresh") }
        call { snapshots.updateTokens(map("jwt" to "fresh", "refreshToken" to "new"), it) }
        // The held refresh now gets its 401, yet uploads must carry on with the new pair rather
        // than pause.
        refreshGate.countDown()
        waitFor("an upload with the new pair") { "upload Bearer fresh" in refusedRequests }
    }

    @Test
    fun `captureJpeg gives the newest frame as Base64 JPEG scaled to maxWidth, null before any`() {
        // Before start and before any frame, captureJpeg resolves null.
        assertNull(call { snapshots.captureJpeg(map(), it) }.value)
        start("jwt", "refresh")
        track.show(frame(64, 48) { _, y -> y * 5 })
        val base64 = call { snapshots.captureJpeg(map("maxWidth" to 32, "quality" to 80), it) }.value as String
        val image = ImageIO.read(Base64.decode(base64, Base64.NO_WRAP).inputStream())
        // maxWidth 32 halves the 64×48 frame and keeps the aspect ratio, giving 32×24.
        assertEquals(32 to 24, image.width to image.height)
    }

    @Test
    fun `start rejects a missing required option`() {
        // jwt, refreshToken and intervalMs are absent.
        val result = call { snapshots.start(map("trackId" to "cam0", "facilityId" to "gate", "apiUrl" to "http://127.0.0.1:1"), it) }
        assertEquals("ERR_SNAPSHOT_START", result.code)
    }
}
