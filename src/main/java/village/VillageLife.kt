package village

import app.dog.events.EventBus
import app.village.pattycake.DuetBase
import rs.lib.mp.pixi.Container

/**
 * The village's running life: its scene, map, event bus, activities and cast.
 */
class VillageLife(val landscape: VillageLandscape) {
    val villageLandscape: VillageLandscapeContext get() = landscape
    val view get() = landscape.getView()
    val scene = Container()
    val actorsState = WorldMap.load()
    val eventBus = EventBus()
    var isDisposed = false
        private set
    private val activities = HashMap<String, DuetBase?>()

    init {
        view.getStage().addChild(scene)
    }

    /** Opens the shared activity [name], if it is not open yet. */
    fun openActivity(name: String) { if (name !in activities) activities[name] = null }
    fun isActivityOpen(name: String) = name in activities
    fun closeActivity(name: String) { activities.remove(name) }
    /** The duet that runs activity [name], once one does. */
    fun activityDuet(name: String?) = activities[name]
    fun bindActivity(name: String, duet: DuetBase) { activities[name] = duet }

    fun dispose() {
        isDisposed = true
    }
}
