/*
 * Runs DogFetchScene in a quiet TestVillage and checks what it shows: the actors' positions
 * against map spots, track clips, slot colours, and the fetch events collected in posted. Time is
 * driven through the village's run and runUntil. Some tests play whole games repeatedly, since
 * which throws a game contains varies from game to game.
 */
package dogs

import app.dog.events.EventBus
import app.dog.lie.LieDog
import app.scenes.fishing.DogFetchScene
import dog.DogFetch
import testing.TestVillage
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DogFetchTest {
    private val village = TestVillage().also { it.quiet() }
    private val grandpa = village.life.grandpa
    private val dog = village.life.dog
    private val spots = village.life.actorsState
    private val posted = ArrayList<EventBus.Event>()

    init {
        val bus = village.life.eventBus
        val recorder = object : EventBus.EventListener {
            override fun onEvent(event: EventBus.Event) { posted.add(event) }
        }
        // Only these six event types reach posted. Other events on the bus, such as dog_fetch
        // itself, are not recorded.
        listOf("dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_throwover_start", "dog_fetch_go_to_initial", "dog_fetch_pet", "dog_fetch_finish")
            .forEach { bus.addListener(it, recorder) }
    }

    private fun distance(a: geom.WorldPosition, b: geom.WorldPosition) = a.subtract(b).length()

    @Test
    fun theGameStartsWithGrandpaAtHisPointAndTheDogSittingAtItsSpot() {
        val scene = DogFetchScene(grandpa)
        grandpa.startScript(scene)
        val fetch = dog.currentScript as DogFetch
        // Starting the scene gives the dog a DogFetch script at once and puts dog_fetch on the
        // bus.
        assertTrue(dog.isFetching() && village.life.eventBus.hasEvent("dog_fetch"))
        village.runUntil(30f) { fetch.finished }
        assertEquals("sit/start", dog.tracks()[0]!!.animationName)
        // Each actor is expected 30 deeper in z than its spot, the dog at spot 0 and grandpa at
        // spot 1, within 1.
        assertTrue(distance(spots.spot(0).position.add(geom.WorldPosition(0f, 30f)), dog.getWorldPositionXZ()) < 1f)
        assertTrue(distance(spots.spot(1).position.add(geom.WorldPosition(0f, 30f)), grandpa.getWorldPositionXZ()) < 1f)
        village.run(1f)
        assertTrue(posted.isNotEmpty(), "the game goes on with the fetch events")

        // A fresh village with flag 1 must have the dog at its spot after only 0.04 s of running.
        val placed = TestVillage().also { it.quiet() }
        placed.life.grandpa.startScript(DogFetchScene(placed.life.grandpa).apply { setFlag(1) })
        placed.run(0.04f)
        assertTrue(distance(placed.life.actorsState.spot(0).position.add(geom.WorldPosition(0f, 30f)), placed.life.dog.getWorldPositionXZ()) < 1f)
    }

    @Test
    fun eachThrowIsAnsweredAndTheGameEndsWithThePetting() {
        val kinds = HashSet<String>()
        var games = 0
        // Plays up to 12 games until all four kinds (jump, sausage, throw-over and the walk back)
        // have been seen.
        while (kinds.size < 4 && games++ < 12) {
            posted.clear()
            val scene = DogFetchScene(grandpa)
            grandpa.startScript(scene)
            var eaten = false
            var landing: Float? = null
            var lastAngle = 0
            village.runUntil(400f) {
                // The priority of a throwover_start event carries the throw's angle, which is used
                // below to locate the landing.
                posted.lastOrNull()?.let { if (it.getType() == "dog_fetch_throwover_start") lastAngle = it.getPriority() }
                // The sausage counts as eaten when its slot's alpha (index 3 of the colour
                // transform) is 1 while the eat clip plays on track 0.
                if (dog.spine.getSlotColorTransform("Dog_profile-sausage_1")?.get(3) == 1f && dog.tracks()[0]?.animationName == "scene/eat/sausage") eaten = true
                // The landing is taken once, on the first frame head_stick_up plays on track 2, as
                // the dog's x minus (spot 5's x minus the angle). The check below wants 0 within
                // 1.
                if (dog.tracks()[2]?.animationName == "idle/tracks/head_stick_up" && landing == null) landing = dog.worldX - (spots.spot(5).x - lastAngle)
                scene.isDone
            }
            val types = posted.map { it.getType() }
            val throws = types.count { it in setOf("dog_fetch_jump", "dog_fetch_sausage", "dog_fetch_throwover_start") }
            // Jumps, sausages and throw-overs together must number 3 to 8 per game.
            assertTrue(throws in 3..8, "$types")
            // The game must end with pet then finish. When the log ends with finish, finish, one
            // finish is dropped: [pet, finish, finish] gives takeLast(3) = [pet, finish, finish],
            // and dropLast(1) leaves [pet, finish].
            assertEquals(listOf("dog_fetch_pet", "dog_fetch_finish"), types.takeLast(2).let { if (it[0] == "dog_fetch_finish") types.takeLast(3).dropLast(1) else it }, "$types")
            if ("dog_fetch_jump" in types) kinds.add("jump")
            if ("dog_fetch_sausage" in types) kinds.add("sausage").also { assertTrue(eaten, "the dog ate the sausage from its slot") }
            if ("dog_fetch_throwover_start" in types) kinds.add("over").also { assertEquals(0f, checkNotNull(landing) { "$types" }, 1f) }
            if ("dog_fetch_go_to_initial" in types) kinds.add("back")
            assertFalse(dog.isFetching())
            assertEquals("", dog.spine.getAttachment("Stick-stick"))
            assertTrue(village.life.scene.getChildren().none { it.name == "stick" || it.name == "sosiska" }, "the finish freed the sprites")
        }
        assertEquals(setOf("jump", "sausage", "over", "back"), kinds)
    }

    @Test
    fun anEndedGameQueuesOnlyItsEndingAndASecondSausageHidesTheFirstOnesSprite() {
        val scene = DogFetchScene(grandpa)
        grandpa.startScript(scene)
        village.runUntil(30f) { (dog.currentScript as DogFetch).finished }
        // second is built first but queued after another SausageAction. When it becomes current,
        // the first sausage sprite must be hidden while grandpa's sosiska slot is fully opaque.
        val second = scene.SausageAction()
        scene.add(scene.SausageAction())
        scene.add(second)
        village.runUntil(20f) { scene.currentStep() === second }
        assertFalse(checkNotNull(scene.getSausageSprite()).isVisible)
        assertEquals(1f, grandpa.spine.getSlotColorTransform("sosiska")?.get(3))

        village.runUntil(20f) { scene.hasNoSteps() && (dog.currentScript as DogFetch).finished }
        posted.clear()
        // With the queue drained and the fetch finished, ending the game must post finish events
        // and nothing else.
        scene.setGameEnded(true)
        village.runUntil(60f) { scene.isDone }
        assertEquals(setOf("dog_fetch_finish"), posted.map { it.getType() }.toSet())
    }

    @Test
    fun grandpaWalksOffAndHisSceneEndsWhenTheFetchIsReplacedMidGame() {
        val scene = DogFetchScene(grandpa)
        grandpa.startScript(scene)
        val fetch = dog.currentScript as DogFetch
        village.runUntil(30f) { fetch.finished }
        village.run(1f)
        // Replacing the fetch with LieDog mid-game must send grandpa to within 1 of spot 2 and end
        // his scene.
        dog.runScript(LieDog(dog))
        var walkedOff = false
        village.runUntil(60f) {
            if (distance(spots.spot(2).position, grandpa.getWorldPositionXZ()) < 1f) walkedOff = true
            scene.isDone
        }
        assertTrue(walkedOff)
    }

    @Test
    fun aDogThatIsNotFetchingIgnoresARepeatedFinish() {
        grandpa.startScript(DogFetchScene(grandpa))
        val fetch = dog.currentScript as DogFetch
        village.run(1f)
        // The first finish ends the fetch. The second finds a dog that is not fetching and must
        // leave the stick hold set in between untouched.
        village.life.eventBus.postEvent(EventBus.Event("dog_fetch_finish", null))
        assertTrue(fetch.isDone && !dog.isFetching())
        dog.setStickHold(0.5f)
        village.life.eventBus.postEvent(EventBus.Event("dog_fetch_finish", null))
        assertEquals(0.5f, dog.stickHold())
    }
}
