/*
 * Parses village/script_conditions.json with Gson into a map from script id to the seasons, sky
 * covers, temperature ranges, hours and flags under which that script may run. Each load call
 * reads and parses the resource anew, and throws if the resource is absent.
 */
package village

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * When a drawn script may run, by its id, read from village/script_conditions.json. All ranges
 * include both ends.
 */
object ScriptConditionsTable {
    fun load(): Map<String, ScriptConditions> {
        val text = checkNotNull(javaClass.getResource("/village/script_conditions.json")).readText()
        return Gson().fromJson(text, object : TypeToken<Map<String, ScriptConditions>>() {}.type)
    }
}

class ScriptConditions(
    private val seasons: List<String>,
    private val skyCovers: List<String>,
    private val temperature: Range,
    private val feelsLike: Range,
    private val hours: List<Int>,
    private val tired: Boolean,
    private val precipitation: Boolean,
    private val fog: Boolean,
) {
    fun getSeasons() = seasons
    /** Empty means any cover. */
    fun getSkyCovers() = skyCovers
    fun getTemperature() = temperature
    fun getFeelsLike() = feelsLike
    /**
     * The hours list holds the first and last hour. For example, [6, 21] gives 6..21, and a list
     * with fewer than two entries throws.
     */
    fun getHours() = hours[0]..hours[1]
    fun allowsTired() = tired
    fun allowsPrecipitation() = precipitation
    fun allowsFog() = fog

    class Range(private val min: Float, private val max: Float) {
        fun getMin() = min
        fun getMax() = max
    }
}
