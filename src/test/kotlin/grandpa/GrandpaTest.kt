/*
 * Covers grandpa's overall behaviour. It checks which scripts his day draws for a given season,
 * hour and weather, and how finishing a script advances his behaviour level while a weather change
 * resets it. It also checks his skins by season and region and the tap cycle, the variants for
 * going in and out of home, and that every play call starts the matching script class on the given
 * track. Villages are built per test, some with a setup block that sets weather or mode before
 * checks begin.
 */
package grandpa

import app.scenes.fishing.FishingScene
import app.scenes.fishing.GrandpaBenchScene
import app.scenes.fishing.GrandpaCoughScript
import app.scenes.fishing.GrandpaDanceScript
import app.scenes.fishing.GrandpaGreetScript
import app.scenes.fishing.GrandpaJoyScript
import app.scenes.fishing.GrandpaMoodScript
import app.scenes.fishing.GrandpaMowScene
import app.scenes.fishing.GrandpaScript
import app.scenes.fishing.GrandpaWalkScript
import app.scenes.fishing.MonaLisaArtist
import app.scenes.fishing.SnowmanScene
import man.ManScript
import rs.lib.mp.pixi.RsMotionEvent
import testing.TestVillage
import village.VillageStyle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GrandpaTest {
    /**
     * A winter village built with 22 as its second argument, set to -5 degrees, overcast and rain.
     */
    private fun rainyWinterNight(): TestVillage = TestVillage("winter", 22) {
        context.getWeather().temperature.setValue(-5f)
        context.getWeather().sky.cover.setValue("overcast")
        context.getWeather().sky.precipitation.mode = "rain"
    }

    @Test
    fun hisDayDrawsOnlyWhatTheWeatherSeasonAndHourAllow() {
        val summer = TestVillage("summer", 12)
        // In summer the first script drawn must be grandpa_walk.
        val summerIds = summer.scripts(summer.life.grandpa, 400f).map { it.getId() }
        assertEquals("grandpa_walk", summerIds.first(), "the start phase draws only the start walks")
        val night = rainyWinterNight()
        val nightIds = night.scripts(night.life.grandpa, 400f).map { it.getId() }.toSet()
        val shelteredOrIndoors = setOf("grandpa_yawn", "grandpa_scratch", "grandpa_cough", "grandpa_smoke", "grandpa_look_around", "home_out")
        // On the rainy night every script drawn is sheltered or indoor, and there is at least one.
        // Summer must draw at least one script outside that set.
        assertTrue(nightIds.isNotEmpty() && shelteredOrIndoors.containsAll(nightIds), "$nightIds")
        assertTrue(summerIds.toSet().any { it !in shelteredOrIndoors }, "$summerIds")
        assertNotEquals(summerIds.toSet(), nightIds)
    }

    @Test
    fun aFinishedScriptAdvancesTheBehaviourAndAWeatherChangeResetsIt() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val scripts = village.scripts(grandpa, 60f)
        // Finds the first script that ended without being cancelled; a later script must then
        // follow it.
        val finished = scripts.indexOfFirst { it.isDone && !it.isCancelled }
        assertTrue(finished >= 0 && scripts.size > finished + 1, "the next script is drawn")
        // Finishing scripts raises the behaviour level above zero, and a weather change brings it
        // back to exactly 0.
        assertTrue(grandpa.behavior.getLevel() > 0f)
        village.context.getWeather().changed()
        assertEquals(0f, grandpa.behavior.getLevel())
    }

    @Test
    fun hisDayGoesOnAfterARideIsDrawn() {
        // At 3 °C in autumn a ride, which he does not start himself, is drawn within minutes.
        val village = TestVillage("autumn", 12) { context.getWeather().temperature.setValue(3f) }
        val grandpa = village.life.grandpa
        // After 250 s some script other than the one running must appear within the next 50 s.
        village.run(250f)
        val current = grandpa.script
        assertTrue(village.scripts(grandpa, 50f).any { it !== current }, "no script after 250 s")
    }

    @Test
    fun inModeFourHeStartsIdle() {
        // With mode 4 he has no script and shows the idle clip on track 0.
        val village = TestVillage { context.mode = 4 }
        assertNull(village.life.grandpa.script)
        assertEquals("idle", village.life.grandpa.tracks()[0]?.animationName)
    }

    @Test
    fun hisSkinFollowsSeasonAndRegionAndATapCyclesTheRegionsSkins() {
        // Builds a fresh village per call and reads grandpa's current skin name.
        fun skin(season: String, region: VillageStyle.Region) =
            TestVillage(season, region = region).life.grandpa.spine.getSkeleton().getSkin()
        assertEquals("winter2", skin("winter", VillageStyle.Region.EAST))
        assertEquals("winter_american", skin("winter", VillageStyle.Region.WEST))
        assertEquals("american", skin("summer", VillageStyle.Region.WEST))
        // In a summer village in the east, either of two skins is accepted.
        assertTrue(skin("summer", VillageStyle.Region.EAST) in setOf("holiday", "normal"))

        val winter = TestVillage("winter")
        val grandpa = winter.life.grandpa
        // The fourth component of the scarf slot's color transform is 1 in winter and 0 in summer.
        assertEquals(1f, grandpa.spine.getSlotColorTransform("scarf")!![3], "winter skins show the seasonal slots")
        assertEquals(0f, TestVillage("summer").life.grandpa.spine.getSlotColorTransform("scarf")!![3])
        // Six taps on the stage node named "grandpa" step through the region's skins in this fixed
        // order, ending on "holiday".
        val skins = (1..6).map {
            winter.view.getStage().findByName("grandpa")!!.tap(RsMotionEvent())
            grandpa.spine.getSkeleton().getSkin()
        }
        assertEquals(listOf("naked_flowers", "naked_gray", "naked_strip", "normal", "winter", "holiday"), skins)
        // With the home scene not interactive, a direct tap on grandpa leaves the skin unchanged.
        winter.life.homeScene.isInteractive = false
        grandpa.tap(RsMotionEvent())
        assertEquals("holiday", grandpa.spine.getSkeleton().getSkin())
    }

    @Test
    fun heGoesInByTheDirectSceneOrPigVariantAndComesOutByHisMood() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val door = village.life.homeScene.getDoor().getActor()!!
        val variants = HashSet<String>()
        // Forty runs of the go-in state record which clip starts each time; all three variants
        // must turn up.
        repeat(40) {
            val goIn = ManScript("in", grandpa).apply { add(grandpa.createHomeInState()) }
            grandpa.startScript(goIn)
            village.run(0.04f)
            variants.add(grandpa.tracks()[0]!!.animationName)
            // In the pig variant, the pig is visible exactly when the door plays open_scene_pig2;
            // otherwise the door plays open_with_pan.
            if (grandpa.tracks()[0]!!.animationName == "home_in/scene_pig2") {
                assertEquals(door.tracks()[0]!!.animationName == "open_scene_pig2", village.life.homeScene.getPig().isVisible)
                assertTrue(door.tracks()[0]!!.animationName in setOf("open_scene_pig2", "open_with_pan"))
            }
            village.runUntil { goIn.isDone }
            assertTrue(grandpa.isInsideHome() && !grandpa.isVisible)
            // He is sent out again after every run but the last, so he is still inside when the
            // cough script starts.
            if (it < 39) grandpa.leaveHome()
        }
        assertEquals(setOf("home_in/direct", "home_in/scene", "home_in/scene_pig2"), variants)

        // Starting a script while he is inside first plays the happy way out with the matching
        // door clip. He is outside and coughing 1.2 s later.
        grandpa.startScript(GrandpaCoughScript(grandpa))
        village.run(0.04f)
        assertEquals("home_out/homeout_happy", grandpa.tracks()[0]!!.animationName)
        assertEquals("open_home_out_happy", door.tracks()[0]!!.animationName)
        village.run(1.2f)
        assertTrue(!grandpa.isInsideHome() && grandpa.isVisible)
        assertEquals("cough", grandpa.tracks()[0]!!.animationName)
    }

    @Test
    fun inTheRainHeGoesStraightInAndComesOutSad() {
        // In rain he always takes the direct way in, and an "out" script uses the sad way out with
        // the sad door clip.
        val village = TestVillage { context.getWeather().sky.precipitation.mode = "rain" }
        val grandpa = village.life.grandpa
        val goIn = ManScript("in", grandpa).apply { add(grandpa.createHomeInState()) }
        grandpa.startScript(goIn)
        village.run(0.04f)
        assertEquals("home_in/direct", grandpa.tracks()[0]!!.animationName)
        village.runUntil { goIn.isDone }
        grandpa.startScript(ManScript("out", grandpa))
        village.run(0.04f)
        assertEquals("home_out/homeout_sad", grandpa.tracks()[0]!!.animationName)
        assertEquals("open_home_out_sad", village.life.homeScene.getDoor().getActor()!!.tracks()[0]!!.animationName)
    }

    @Test
    fun eachPlayCallStartsItsScriptOnTheGivenTrack() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        // Each call is paired with the script class it must start; 3 is the track each call is
        // given.
        val calls = listOf<Pair<() -> Unit, Class<*>>>(
            { grandpa.playFish(3) } to FishingScene::class.java,
            { grandpa.playJoy(3) } to GrandpaJoyScript::class.java,
            { grandpa.playRandomJoy(3) } to GrandpaJoyScript::class.java,
            { grandpa.playWork(1, 3) } to app.scenes.fishing.GrandpaWorkScript::class.java,
            { grandpa.playTool(1, 3) } to app.scenes.fishing.GrandpaToolScript::class.java,
            { grandpa.playGarden(3) } to app.scenes.fishing.GrandpaGardenScript::class.java,
            { grandpa.playSeasonalScript(3) } to GrandpaMowScene::class.java,
            { grandpa.playNap(3) } to GrandpaBenchScene::class.java,
            { grandpa.playSit(3) } to GrandpaBenchScene::class.java,
            { grandpa.playPaint(3) } to MonaLisaArtist::class.java,
            { grandpa.playMood(3) } to GrandpaMoodScript::class.java,
            { grandpa.playDance(3) } to GrandpaDanceScript::class.java,
            { grandpa.playCough(3) } to GrandpaCoughScript::class.java,
            { grandpa.playScratch(3) } to app.scenes.fishing.GrandpaScratchScript::class.java,
            { grandpa.playStretch(3) } to app.scenes.fishing.GrandpaStretchScript::class.java,
            { grandpa.playRead(3) } to app.scenes.fishing.GrandpaReadScript::class.java,
            { grandpa.playPhone(3) } to app.scenes.fishing.GrandpaPhoneScript::class.java,
            { grandpa.playWater(3) } to app.scenes.fishing.GrandpaWaterScript::class.java,
            { grandpa.playWave(true, 3) } to app.scenes.fishing.GrandpaWaveScript::class.java,
            { grandpa.playYawn(3) } to app.scenes.fishing.GrandpaYawnScript::class.java,
            { grandpa.playAnimationScript("axe", 3) } to app.scenes.fishing.GrandpaAnimationScript::class.java,
            { grandpa.bindPigLoaded(3) } to GrandpaGreetScript::class.java,
        )
        for ((call, type) in calls) {
            call()
            // The track check carries the class name as its message, so a failure names the
            // offending call.
            val script = assertIs<GrandpaScript>(grandpa.script)
            assertEquals(type, script.javaClass)
            assertEquals(3, script.getTrack(), type.simpleName)
        }
        // These three calls are told apart by id or by class rather than by track.
        grandpa.playLookAround()
        assertEquals("grandpa_look_around", grandpa.script!!.getId())
        grandpa.playTalk()
        assertEquals("grandpa_talk", grandpa.script!!.getId())
        grandpa.triggerIdleAction()
        assertEquals<Class<*>?>(GrandpaWalkScript::class.java, grandpa.script?.javaClass)
        // A winter village's seasonal script is the snowman scene, whereas the default village
        // above gives the mow scene.
        assertEquals<Class<*>>(SnowmanScene::class.java, TestVillage("winter").life.grandpa.createSeasonalScript().javaClass)
    }
}
