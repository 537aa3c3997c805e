// Stand-in for the host weather app: does the host's part and no more. It loads the landscape
// infos, builds the landscape context from its options, creates the Village landscape, advances the
// ticker for the given virtual seconds, forwards what a user does (taps, actions, shots, tracks) and
// tells the landscape when precipitation starts.
package host

import landscape.LandscapeContext
import landscape.LandscapeView
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.RsMotionEvent
import runtime.GameFlags
import timer.Ticker
import village.VillageLandscape
import village.VillageStyle
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

private const val VILLAGE_ID = "com.yowindow.village2"

fun main(args: Array<String>) {
    val options = HashMap<String, MutableList<String>>()
    var i = 0
    while (i < args.size) {
        val key = args[i++]
        val flag = key in setOf("--list", "--trace", "--fog")
        options.getOrPut(key) { ArrayList() }.add(if (flag) "" else args.getOrElse(i++) { error("$key needs a value") })
    }
    fun option(key: String) = options[key]?.last()

    NativeLandscapeInfos.load()
    if (option("--list") != null) {
        for (info in LandscapeInfoCollection.getAll()) {
            val trial = if (info.trialDaysCounter > 0) "  trial ${info.trialDaysCounter} days" else ""
            println("${info.id}  ${info.name}  ${info.width}x${info.height}  horizon ${info.horizonLevel ?: "-"}$trial")
        }
        return
    }

    val ticker = Ticker()
    val context = LandscapeContext(option("--season") ?: "summer", option("--hour")?.toInt() ?: 12)
    context.mode = option("--mode")?.toInt() ?: 0
    val weather = context.getWeather()
    weather.temperature.setValue(option("--temp")?.toFloat() ?: 20f)
    weather.apparent.temperature.setValue(option("--feels")?.toFloat())
    weather.sky.cover.setValue(option("--sky") ?: "clear")
    weather.sky.precipitation.mode = option("--precip")?.takeUnless { '@' in it }
    weather.sky.fog = option("--fog") != null
    Renderer.trace = option("--trace") != null

    val view = LandscapeView(context)
    val region = if (option("--region") == "west") VillageStyle.Region.WEST else VillageStyle.Region.EAST
    val landscape = VillageLandscape(view, VillageStyle(region))
    landscape.setTraceEnabled(Renderer.trace)
    landscape.start()

    val actions = checkNotNull(LandscapeInfoCollection.get(VILLAGE_ID)).actions
    fun at(value: String, run: (String) -> Unit) {
        val name = value.substringBeforeLast('@')
        ticker.postDelayed({ run(name) }, (value.substringAfterLast('@', "1").toFloat() * 1000).toInt())
    }
    options["--tap"]?.forEach { at(it) { name -> view.getStage().findByName(name)?.tap(RsMotionEvent()) } }
    options["--action"]?.forEach {
        require(it.substringBeforeLast('@') in actions) { "not in the Village action list: $it" }
        at(it) { id -> landscape.onAction(id) }
    }

    option("--shot")?.let {
        // The ids that VillageShotDirector.playShot sets up; it leaves any other alone.
        require(it.substringBeforeLast('@') in setOf("village_summer", "village_new_year")) { "not a Village shot: $it" }
        at(it) { id ->
            GameFlags.shotMode = true
            landscape.shotDirector.playShot(id)
        }
    }
    option("--track")?.let { at(it) { id -> landscape.shotDirector.playTrack(id) } }
    option("--precip")?.takeIf { '@' in it }?.let {
        at(it) { mode ->
            weather.sky.precipitation.mode = mode
            weather.changed()
        }
    }

    ticker.advance((option("--seconds")?.toFloat() ?: 60f).times(1000).toLong())
}
