package testing

import actors.Human
import landscape.LandscapeContext
import landscape.LandscapeView
import timer.Ticker
import village.VillageLandscape
import village.VillageStyle

/**
 * A running village as the host starts it, on a fresh ticker.
 */
class TestVillage(season: String = "summer", hour: Int = 12, region: VillageStyle.Region = VillageStyle.Region.EAST, setup: (LandscapeContext) -> Unit = {}) {
    val ticker = Ticker()
    val context = LandscapeContext(season, hour)
    val view = LandscapeView(context)
    val landscape = VillageLandscape(view, VillageStyle(region))
    val life get() = landscape.life

    init {
        context.getWeather().temperature.setValue(20f)
        context.getWeather().sky.cover.setValue("clear")
        setup(context)
        landscape.start()
    }

    fun run(seconds: Float) = ticker.advance((seconds * 1000).toLong())

    /** Runs until [done] holds, up to [seconds]; fails if it never does. */
    fun runUntil(seconds: Float = 120f, done: () -> Boolean) {
        var left = seconds
        while (!done()) {
            check(left > 0f) { "not done after $seconds s" }
            run(0.1f)
            left -= 0.1f
        }
    }

    /** The clips that [actor] starts on track 0 while [block] runs, in order. */
    fun clips(actor: Human, seconds: Float, track: Int = 0): List<String> {
        val seen = ArrayList<String>()
        var last: Any? = null
        repeat((seconds * 50).toInt()) {
            run(0.02f)
            val entry = actor.tracks()[track]
            if (entry != null && entry !== last) seen.add(entry.animationName)
            last = entry
        }
        return seen
    }
}
