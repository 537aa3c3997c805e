package yo.lib.mp.model.landscape

import com.google.gson.JsonParser

/**
 * What the host knows of one landscape before loading it.
 */
class LandscapeInfo(val id: String, val name: String, val width: Int, val height: Int, val horizonLevel: Int?, val about: String, val actions: List<String>) {
    /** Days of trial; 0 means no trial. */
    var trialDaysCounter = 0
    var rewardedTrial = true
}

/**
 * The infos by id, in the order they were put.
 */
object LandscapeInfoCollection {
    private val infos = LinkedHashMap<String, LandscapeInfo>()

    fun put(info: LandscapeInfo) { infos[info.id] = info }

    fun get(id: String): LandscapeInfo? = infos[id]

    fun getAll(): List<LandscapeInfo> = infos.values.toList()
}

/**
 * One landscape description as written in NativeLandscapeInfos: JSON with unquoted keys and line
 * breaks inside strings, which Gson's lenient parser reads.
 */
class NativeLandscapeDescription(private val json: String) {

    fun createInfo(): LandscapeInfo {
        val o = JsonParser.parseString(json).asJsonObject
        return LandscapeInfo(
            o.get("id").asString,
            o.get("name").asString,
            o.get("width").asInt,
            o.get("height").asInt,
            o.get("horizonLevel")?.asInt,
            o.get("about")?.asString ?: "",
            o.getAsJsonArray("actions")?.map { it.asString } ?: emptyList(),
        )
    }
}
