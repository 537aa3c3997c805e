// Stand-ins for the host app's side of a landscape: the view, its camera and light, the stage
// effects, the actor slots, and the context (weather, local time, season, sun, mode).
package landscape

import geom.WorldPosition
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import timer.Ticker

class LandscapeView(private val context: LandscapeContext) {
    private var landscape: Landscape? = null
    private val stage = Container()
    private val camera = Camera()
    private val colorHelper = ColorHelper(context)
    /** The light layer of the view, as scenes reach it. */
    val layer get() = colorHelper

    fun getContext() = context
    fun getLandscape(): Landscape = checkNotNull(landscape)
    fun setLandscape(value: Landscape) { landscape = value }
    fun getStage() = stage
    fun getCamera() = camera
    fun getScale() = 1f
    fun getColorHelper() = colorHelper
}

/** The view's camera. Nothing is drawn, so update and invalidate have nothing to re-project. */
class Camera {
    var focus: WorldPosition? = null
    var distance = 60f
    val distanceMeters get() = distance

    fun getWidth() = 960f
    fun getHeight() = 960f
    fun update() {}
    fun invalidate() {}
}

class ColorHelper(private val context: LandscapeContext) {
    /** Scales the colour multipliers of [transform] in place by the landscape's light level. */
    fun applyLight(transform: FloatArray, distanceMeters: Float, layer: String) {
        val level = context.settings.light.getLevel().toFloat()
        for (i in 0..2) transform[i] *= level
    }

    fun applyTint(transform: FloatArray, distanceMeters: Float, layer: String) = applyLight(transform, distanceMeters, layer)
}

class LandscapeStage {
    private val effects = Effects()

    fun getEffects() = effects
}

class Effects {
    private val musicController = MusicController()

    fun getMusicController() = musicController
}

class MusicController {
    private var enabled = false
    private var speed = 1f
    private var range = 0f
    private var volume = 1f

    fun setEnabled(value: Boolean) { enabled = value }
    fun isEnabled() = enabled
    fun setSpeed(value: Float) { speed = value }
    fun getSpeed() = speed
    fun setRange(value: Float) { range = value }
    fun getRange() = range
    fun setVolume(value: Float) { volume = value }
    fun getVolume() = volume
}

class Horizon {
    private var start = 0f
    private var end = 0f

    fun setStart(value: Float) { start = value }
    fun getStart() = start
    fun setEnd(value: Float) { end = value }
    fun getEnd() = end
}

class Background {
    private var offset = 0f

    fun setOffset(value: Float) { offset = value }
    fun getOffset() = offset
}

class ActorList {
    private val slots = ArrayList<ActorSlot>()

    fun getSlots(): List<ActorSlot> = slots
    fun add(target: DisplayObject) { slots.add(ActorSlot(target)) }
}

class ActorSlot(target: DisplayObject) {
    val content = SlotContent(target)
}

class SlotContent(private val target: DisplayObject) {
    var locked = false
    private var shown = true

    fun setShown(value: Boolean) {
        shown = value
        target.setVisible(value)
    }

    fun isShown() = shown
}

class LandscapeContext(season: String, hour: Int) {
    private val weather = Weather()
    private val seasonModel = SeasonModel(season)
    val time = LandscapeTime(hour)
    val sunModel = SunModel(time)
    var mode = 0
    val settings = Settings()
    val tint = Tint()
    val config = Config(seasonModel)

    fun getWeather() = weather
    fun getSeasonModel() = seasonModel
}

class Weather {
    val temperature = WeatherValue<Float>(null)
    val apparent = Apparent()
    val sky = Sky()
    /** A listener added twice is called once. */
    val onChange = LinkedHashSet<(Any?) -> Unit>()

    /** Tells the listeners that the weather was changed. */
    fun changed() = onChange.toList().forEach { it(this) }
}

class Apparent {
    val temperature = WeatherValue<Float>(null)
}

class Sky {
    /** "clear", "partlyCloudy", "mostlyCloudy" or "overcast". */
    val cover = WeatherValue<String>(null)
    val precipitation = Precipitation()
    var fog = false

    fun hasFog() = fog
}

class Precipitation {
    /** "rain" or "snow", or null when nothing falls. */
    var mode: String? = null

    fun isFalling() = mode != null
}

class WeatherValue<T>(private var value: T?) {
    fun isProvided() = value != null
    fun getValue(): T = checkNotNull(value)
    fun setValue(newValue: T?) { value = newValue }
}

/** Local time: the start hour plus the virtual time of the ticker. */
class LandscapeTime(private val startHour: Int) {
    fun getLocalTime(): Long = startHour * 3_600_000L + (Ticker.current?.time ?: 0L)
}

class SunModel(private val time: LandscapeTime) {
    fun isNight() = (time.getLocalTime() / 3_600_000L % 24).let { it < 6 || it >= 21 }
}

class SeasonModel(private val id: String) {
    fun getSeasonId() = id
    fun seasonName() = id
}

class Config(val seasonInfo: SeasonModel)

class Settings {
    val light = Light()
}

class Light {
    private var level = 1.0

    fun setLevel(value: Double) { level = value }
    fun getLevel() = level
}

class Tint {
    private var color = 0xFFFFFF

    fun setColor(value: Int) { color = value }
    fun getColor() = color
}
