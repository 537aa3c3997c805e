package testing

import actors.Human
import landscape.LandscapeContext
import landscape.LandscapeView
import rs.lib.mp.pixi.Renderer
import timer.Ticker
import village.IdleSequenceTask
import village.VillageLandscape
import village.VillageStyle

/**
 * A running village as the host starts it, on a fresh ticker.
 */
class TestVillage(
    season: String = "summer",
    hour: Int = 12,
    region: VillageStyle.Region = VillageStyle.Region.EAST,
    warmUp: Boolean = true,
    setup: TestVillage.() -> Unit = {},
) {
    val ticker = Ticker()
    val context = LandscapeContext(season, hour)
    val view = LandscapeView(context)
    val landscape = VillageLandscape(view, VillageStyle(region))
    val life get() = landscape.life

    init {
        context.getWeather().temperature.setValue(20f)
        context.getWeather().sky.cover.setValue("clear")
        setup()
        landscape.start()
        if (warmUp) run(0.1f)
    }

    /** Grandpa standing with no day running and grandma in the house: both free for what a test starts. */
    fun quiet() {
        life.grandpa.resetState()
        life.grandma.currentScript?.cancel()
        life.grandma.setVisible(false)
    }

    fun run(seconds: Float) = ticker.advance((seconds * 1000).toLong())

    /** Runs until [done] holds, up to [seconds]; fails if it never does. */
    fun runUntil(seconds: Float = 120f, done: () -> Boolean) {
        var left = seconds
        while (!done()) {
            check(left > 0f) { "not done after $seconds s" }
            run(0.02f)
            left -= 0.02f
        }
    }

    /** The scripts that [actor] starts over [seconds], in order. */
    fun scripts(actor: Human, seconds: Float): List<IdleSequenceTask> {
        val seen = ArrayList<IdleSequenceTask>()
        repeat((seconds * 10).toInt()) {
            run(0.1f)
            actor.currentScript?.let { if (seen.lastOrNull() !== it) seen.add(it) }
        }
        return seen
    }

    /** The clips that [actor] starts on [track] over [seconds], in order, from the renderer's trace. */
    fun clips(actor: Human, seconds: Float, track: Int = 0): List<String> {
        val seen = ArrayList<String>()
        Renderer.trace = true
        Renderer.printer = { line ->
            val parts = line.trim().split(Regex("\\s+"))
            if (parts[1] == actor.name && parts[2] == track.toString()) seen.add(parts[3])
        }
        try {
            run(seconds)
        } finally {
            Renderer.trace = false
        }
        return seen
    }
}
