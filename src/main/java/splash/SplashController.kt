package splash

/**
 * Tells MainActivity whether JavaScript is ready, so the splash screen can go.
 */
object SplashController {
    @Volatile
    private var ready = false

    fun isReady(): Boolean = ready

    fun hide(ready: Boolean) {
        this.ready = ready
    }
}
