package village

import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.spine.SpineCache

/**
 * What the village's parts need from the landscape that hosts them.
 */
interface VillageLandscapeContext {
    val camera: LandscapeView
    fun assetsPath(): String
    fun getRenderer(): Renderer
    fun spineCache(): SpineCache
    fun getContext(): landscape.LandscapeContext
    fun isTraceEnabled(): Boolean
}

/**
 * The Village landscape, created by the host: on start it builds the village's life.
 */
class VillageLandscape(view: LandscapeView, private val style: VillageStyle = VillageStyle()) : Landscape(view), VillageLandscapeContext {
    private val spineCache = SpineCache()
    private var traceEnabled = false
    lateinit var life: VillageLife
        private set

    override val camera get() = getView()
    override fun assetsPath() = "landscape/share/village"
    override fun getRenderer() = Renderer
    override fun spineCache() = spineCache
    override fun isTraceEnabled() = traceEnabled
    fun setTraceEnabled(value: Boolean) { traceEnabled = value }
    fun getStyle() = style

    fun getHomeScene() = life.homeScene

    /** The actor whose script is the village's main scene. */
    fun scriptRunner() = life.grandpa

    /** Stops everyone's motion; their walks go on. */
    fun stopMoving() = listOf(life.grandpa, life.grandma, life.dog, life.cat).forEach { it.physics.stop() }

    /** An x just outside the view on [side] (1 left, 2 right) at depth [z]. */
    fun getCenterXOffViewport(side: Int, z: Float) = (getView().getCamera().getWidth() / 2 + 100f) * (if (side == 1) -1 else 1)

    override fun start() {
        life = VillageLife(this)
    }

    override fun onAction(id: String) = VillageActions.play(life, id)

    val shotDirector by lazy { VillageShotDirector(life) }

    override fun dispose() = life.dispose()
}

/**
 * The look of the village, by the region it is set in.
 */
class VillageStyle(private val region: Region = Region.EAST) {
    enum class Region { WEST, EAST }

    fun getRegion() = region
}
