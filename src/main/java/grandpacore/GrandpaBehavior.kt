package grandpacore

import landscape.LandscapeView
import time.TimeUtil

/**
 * Grandpa's day: his activity level grows with the seconds he spends on scripts and idling; the
 * day's start phase lasts until the level reaches 0.1, and he is tired above 0.8. His mood follows
 * the weather; he prefers work in the morning and the garden on summer evenings.
 */
class GrandpaBehavior(private val view: LandscapeView) {
    private var level = 0f

    fun reset() { level = 0f }

    fun update(seconds: Float) { level = (level + seconds / SECONDS_TO_FULL).coerceAtMost(1f) }

    fun getLevel() = level
    fun setLevel(value: Float) { level = value }
    fun getPhase() = if (level < 0.1f) 0 else 1
    fun isTired() = level > 0.8f

    /** 1 happy, 2 sad, 0 neither. */
    fun getMood(): Int {
        val weather = view.getContext().getWeather()
        val temperature = weather.temperature.takeIf { it.isProvided() }?.getValue() ?: 15f
        return when {
            weather.sky.precipitation.isFalling() || temperature < 0f -> 2
            weather.sky.cover.takeIf { it.isProvided() }?.getValue() == "clear" && temperature in 15f..28f -> 1
            else -> 0
        }
    }

    fun prefersWork() = hour() in 7..11 && !isTired()

    fun prefersGarden() = view.getContext().getSeasonModel().getSeasonId() == "summer" && hour() in 16..19

    private fun hour() = TimeUtil.getHours(view.getContext().time.getLocalTime())

    companion object {
        private const val SECONDS_TO_FULL = 300f
    }
}
