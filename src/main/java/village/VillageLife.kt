/*
 * Builds and owns the village's running state. It puts its scene container on the view's stage,
 * creates the cast through DecorFactory, starts spine loads for the door, trees, well, stump and
 * snowman, and hooks weather and event-bus listeners. Each load's callback attaches what it
 * loaded, so tree stays unset until its callback has run. dispose cancels every load started here,
 * unhooks the rain listener and disposes the cast, the tractor and the props.
 */
package village

import action.Action
import actors.Human
import app.dog.events.EventBus
import app.scenes.fishing.Grandpa
import app.village.pattycake.DuetBase
import cat.Cat
import cat.ScriptCat
import characters.Fisherman
import core.Threads
import cow.ShadowActor
import dog.Dog
import grandma.Grandma
import horse.GreyHorse
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import tractor.TractorActor

/**
 * The village's running life: its scene, map, event bus, activities, and the cast that
 * DecorFactory builds and loads.
 */
class VillageLife(val landscape: VillageLandscape) {
    val villageLandscape: VillageLandscapeContext get() = landscape
    val view get() = landscape.getView()
    val app get() = this
    /**
     * Construction throws unless Threads.current() reports a thread.
     */
    val ticker = checkNotNull(Threads.current())
    val scene = rs.lib.mp.pixi.Container()
    /**
     * Each VillageLife reads its own map from the resource.
     */
    val actorsState = WorldMap.load()
    val eventBus = EventBus()
    val benchController = BenchController()
    val shadowColor = 0x33402A
    val loader = Loader()
    var isDisposed = false
        private set
    var snowmanSpine: SpineObject? = null
        private set
    /**
     * A name maps to null while it is open but unbound, and to its duet after bindActivity.
     * Absence means closed, which is why isActivityOpen tests the key and not the value.
     */
    private val activities = HashMap<String, DuetBase?>()
    private val chickens = Chickens()
    private val persistentData = PersistentData()
    private val tasks = ArrayList<SpineLoadTask>()
    /**
     * Created before the init block, which builds the whole cast through it.
     */
    val decor = DecorFactory(this)
    val homeScene: HomeScene
    @get:JvmName("grandpaActor")
    val grandpa: Grandpa
    val grandma: Grandma
    @get:JvmName("dogActor")
    val dog: Dog
    @get:JvmName("catActor")
    val cat: Cat
    val cow: ShadowActor
    val horse: GreyHorse
    val tractor: TractorActor
    lateinit var tree: Human
        private set
    private val props: List<Human>
    val grandpaNpc get() = grandpa
    val grandmaNpc get() = grandma
    /**
     * Posts a "rain" event on every weather change while precipitation is falling, so two changes
     * during one rain post two events.
     */
    private val rainListener: (Any?) -> Unit = { if (landscape.context.getWeather().sky.precipitation.isFalling()) eventBus.postEvent(EventBus.Event("rain", null)) }

    init {
        // The scene goes on the stage before anything is added to it, so the cat and the door join
        // a container that is already shown.
        view.getStage().addChild(scene)
        grandpa = decor.createWoodcutterActor()
        // The throw clip releases the stick on its "stick" event, which its art carries.
        grandpa.loader.onPrepared { it.spine.getStateData().addEvent("dog/throw_stick", 50, "stick") }
        grandma = decor.createRussianActor()
        dog = decor.createDogActor()
        cow = decor.createShadowActor()
        horse = decor.createGreyHorseActor()
        tractor = decor.createTractorActor()
        // The cat stays hidden and off the scene until it has loaded. It is then added and left
        // waiting in ScriptCat.
        cat = Cat(view)
        cat.setVisible(false)
        cat.whenLoaded {
            scene.addChild(cat)
            cat.runScript(ScriptCat(cat, waiting = true))
        }
        homeScene = HomeScene(this)
        props = listOf(decor.createOrangeTree(), decor.createSkeletonActor("chicken").also { it.setName("chicken") }, decor.createResetActor(), homeScene.getPig())
        decor.attachMoodIndicator()
        // Every load goes through load(), which keeps the task for dispose to cancel. Its callback
        // gets the loaded object and casts it to SpineObject.
        load(decor.loadDoor {
            val door = Human(view, it as SpineObject)
            door.setName("door")
            scene.addChild(door)
            homeScene.getDoor().setActor(door)
        })
        load(decor.loadTree { tree = decor.createTree(it as SpineObject) })
        load(decor.loadTreeAdd { decor.createTreeAdd(it as SpineObject) })
        load(decor.loadWell { decor.createWell(it as SpineObject) })
        load(decor.loadWoodLog { decor.createStump(it as SpineObject) })
        // Only the snowman's callback casts to a nullable SpineObject, so snowmanSpine may be
        // registered as null.
        load(decor.loadSnowman {
            registerSnowman(it as SpineObject?)
            decor.createSnowman(it)
        })
        landscape.context.getWeather().onChange.add(rainListener)
        // On fishing_sleep, the cat switches to Fisherman only while it has a waiting script.
        eventBus.addListener("fishing_sleep", object : EventBus.EventListener {
            override fun onEvent(event: EventBus.Event) {
                if (cat.getWaitingScript() != null) cat.runScript(Fisherman(cat))
            }
        })
        for (actor in listOf(grandpa, cow, grandma, cat, dog, horse)) landscape.getActorList().add(actor)
    }

    private fun load(task: SpineLoadTask) {
        tasks.add(task)
        task.start()
    }

    fun cast() = listOf(grandpa, grandma, dog, cat, cow, horse)
    fun getGrandpa() = grandpa
    fun getDog() = dog
    fun getCat() = cat
    fun chickens() = chickens
    fun benchArea() = benchController
    fun persistentData() = persistentData

    /** A step that reserves the bench for its actor. */
    fun benchObject(): Action = object : Action() {
        // done() follows the reservation at once, so the owner's next step starts straight away.
        override fun start() {
            benchController.sit(owner().actor)
            done()
        }
    }

    fun registerSnowman(spine: SpineObject?) { snowmanSpine = spine }

    /** Opens the shared activity [name], if it is not open yet. */
    fun openActivity(name: String) { if (name !in activities) activities[name] = null }
    fun isActivityOpen(name: String) = name in activities
    fun closeActivity(name: String) { activities.remove(name) }
    /** The duet that runs activity [name], once one does. */
    fun activityDuet(name: String?) = activities[name]
    /**
     * Replaces any duet already bound, and opens the name if it was closed.
     */
    fun bindActivity(name: String, duet: DuetBase) { activities[name] = duet }

    fun dispose() {
        isDisposed = true
        tasks.forEach { it.cancel() }
        landscape.context.getWeather().onChange.remove(rainListener)
        for (actor in listOf(grandpa, grandma, dog, cat, cow, horse, tractor) + props) actor.dispose()
    }

    /** Attaches a loaded snowman to the scene at once. */
    inner class Loader {
        /**
         * Goes straight to decor, so snowmanSpine is not updated by this path.
         */
        fun load(snowman: SpineObject?) = decor.createSnowman(snowman)
    }
}
