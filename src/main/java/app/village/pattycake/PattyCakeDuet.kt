/*
 * Runs a patty-cake routine between the grandpa and grandma village actors. GrandpaScript.update
 * creates and starts a PattyCakeDuet once both actors have the "patty_cake" animation and grandma
 * is not already playing it. The duet's playTurn queues tasks on grandpa's script and
 * playGrandmaTurn queues them on grandma's, and both turns share tapCount, isFirstTurn and
 * useAltLines. Start clips play until grandma's first turn clears isFirstTurn, then default claps
 * play until two are counted, and then each side queues a confused clap, consolation clips and a
 * finish task. ClapAnimation and GrandpaWinAnimation drive spine track 0 and react to named
 * animation events with sound effects or depth changes.
 */
package app.village.pattycake

import behavior.BaseSpineAnimationBehavior
import task.ClearTask as ClearTasksBehavior
import task.FinishTask as FinishBehavior
import task.ReturnHomeBehavior
import grandma.Grandma
import grandma.GrandmaScriptBase
import app.scenes.fishing.Grandpa
import grandpa.GrandpaScriptBase
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import character.AnimationRequest as AnimationOptions
import actors.Human
import task.ActorTaskSequence
import util.RandomUtil as ListUtils
import village.IdleSequenceTask
import village.VillageActorBehavior
import village.VillageGoHouseBehavior
import kotlin.random.Random

class PattyCakeDuet(a: IdleSequenceTask, b: IdleSequenceTask, startNow: DuetBase.StartNow): DuetBase(a, b, startNow) {
    /**
     * Divides the tap pairs in getStepScale and sets the clap limit to stepDivisor * 2, so with 1
     * only two default claps are played in total, counted across both actors.
     */
    private val stepDivisor = 1;
    /**
     * Shared by both turns and only incremented while below the limit, so it never goes past 2
     * here.
     */
    private var tapCount = 0;
    /**
     * Only grandma's turn clears this, so grandpa's turns keep playing the start clip until
     * grandma has had her first turn.
     */
    private var isFirstTurn = true;
    /**
     * True with probability 0.7 and fixed for the whole duet. It picks the confused and
     * consolation variants, whether grandma laughs, whether grandpa uses GrandpaWinAnimation, and
     * which actor dances afterwards (grandma when true, grandpa when false).
     */
    private val useAltLines = Random.nextFloat() < 0.7
    val isUsingAltLines get() = useAltLines;

    /**
     * Routes the clip through ClapAnimation, so its clap events play sound effects and its speed
     * follows getStepScale.
     */
    private fun playAnim(task: IdleSequenceTask, name:String) {
        task.add(ClapAnimation(name));
    }

    private fun getConfusedAnim(): String {
        return if (useAltLines) "patty_cake/confused"
               else "patty_cake/confused2"
    }

    private fun getConsolationAnim(): String {
        return if (useAltLines) "patty_cake/consolation"
               else "patty_cake/consolation2"
    }

    // the clap tempo grows every two taps
    private fun getStepScale(): Float {
        // Example: tapCount 0 or 1 gives (0 / 1 + 1) * 1.5 = 1.5, and tapCount 2 gives (1 + 1) *
        // 1.5 = 3.0. The confused clap is only reached at tapCount 2, so it runs twice as fast as
        // the default claps.
        return (Math.floor((tapCount / 2.0f).toDouble()).toFloat() / stepDivisor + 1) * 1.5f
    }

    override fun playTurn(s: IdleSequenceTask) {
        require(s is GrandpaScriptBase)
        (s as GrandpaActor.GrandpaScript).setDancing(!useAltLines)
        val grandpa = s.actor as Grandpa;

        // The first turn only places grandpa behind grandma, plays the start clip and hides
        // grandma's frame; it counts no tap.
        if (isFirstTurn) {
            s.actor.pseudoZ = ownTask.root.worldZ - 1.0f; // grandpa goes behind grandma

            s.addAnim("patty_cake/start");
            grandpa.hideGrandmaFrame();
            return;
        }

        // The limit is shared with grandma's turn, so either actor's claps move the count toward
        // the ending.
        if (tapCount < stepDivisor * 2) {
            s.add(ClearTasksBehavior())
            playAnim(s, "patty_cake/default");
            tapCount++;
        } else {
            s.add(ClearTasksBehavior())

            playAnim(s, getConfusedAnim())
            // Queued after the confused clap, so grandpa moves one unit in front of the root's
            // worldZ only once that clip is in the queue ahead of it.
            s.then { it ->
                grandpa.showGrandmaFrame();
                s.actor.pseudoZ = ownTask.root.worldZ + 1.0f; // grandpa goes before grandma
            }

            s.add(ClearTasksBehavior())

            // GrandpaWinAnimation can move grandpa back behind grandma on its after_candy_pass
            // event; the plain clip keeps him in front until pseudoZ is reset below.
            if (!useAltLines) {
                s.add(GrandpaWinAnimation(getConsolationAnim()));
            } else {
                s.addAnim(getConsolationAnim());
            }
            // Same NaN value that resetActors assigns.
            s.then { it  -> s.actor.pseudoZ = Float.NaN }

            s.root.play();

            s.add(FinishBehavior())
        }
    }

    override fun resetActors() {
        // Clears grandpa's depth value and calls showGrandmaFrame when grandma is not visible.
        grandpaActor.pseudoZ = Float.NaN;
        if (!grandmaActor.isVisible()) {
            grandpaActor.showGrandmaFrame();
        }
    }

    override fun playGrandmaTurn(s: IdleSequenceTask) {
        require(s is GrandmaScriptBase)
        (s as GrandmaActor.GrandmaScript).setDancing(useAltLines)
        // Grandma's first turn is the only place isFirstTurn becomes false.
        if (isFirstTurn) {
            s.addAnim("patty_cake/start");
            isFirstTurn = false;
            return;
        }

        if (tapCount < (stepDivisor * 2)) {
            s.add(ClearTasksBehavior())
            playAnim(s, "patty_cake/default");
            tapCount++;
        } else {
            s.add(ClearTasksBehavior())
            playAnim(s, getConfusedAnim())

            // Laughter between the confused clap and the consolation clip only happens with alt
            // lines.
            if (useAltLines) {
                s.addAnim("patty_cake/laughter")
            }

            s.add(ClearTasksBehavior())
            s.addAnim(getConsolationAnim());

            s.root.play();

            s.add(FinishBehavior())
        }
    }

    val grandpaActor: Grandpa
        get() = partnerTask.actor as Grandpa;

    val grandmaActor: Grandma
        get() = ownTask.actor as Grandma;

    // actor modules
    public class GrandmaActor: VillageActorBehavior() {
        init {
            type = 0;
            distance = 83f;
            range = 50f;
            maxCount = 1;
            isLoop = true;
        }

        /**
         * The cast throws ClassCastException if the actor is not a Grandma.
         */
        override fun createTask(spineActor: Human): GrandmaScript {
            return GrandmaScript(spineActor as Grandma)
        }

        class GrandmaScript(grandma: Grandma): GrandmaScriptBase("go", grandma) {
            val grandpaActor: Grandpa
                get() = scene.grandpaNpc

            private var dancing = false;

            fun setDancing(value: Boolean) {
                dancing = value;
            }

            override fun onEnter() {
                grandma.play()
            }

            override fun isBlockedAnim(baseAnim: String): Boolean {
                // patty cake, dance and idle animations are never blocked
                return if (baseAnim.startsWith("patty_cake") || baseAnim.startsWith("dance") || baseAnim.startsWith("idle")) {
                    false
                } else {
                    super.isBlockedAnim(baseAnim)
                }
            }

            override fun initAnims() {
                taskActor.setAnimSet("patty_cake")
            }

            override fun update() {
                // While both actors have the patty_cake animation, grandma does nothing else and
                // only idles if grandpa is already playing it.
                if (taskActor.hasAnim("patty_cake") && grandpaActor.hasAnim("patty_cake")) {
                    if (grandpaActor.currentAnim == "patty_cake") {
                        addAnim("idle/0");
                    }
                    return
                }

                if (dancing) {
                    addAnim("dance/happy/start");
                    addAnim("dance/happy/default");
                    addAnim("dance/happy/end");
                }
                // Otherwise, after an optional happy dance, she loops the go-house sequence and
                // then returns home.
                addTask(ActorTaskSequence(taskActor, VillageGoHouseBehavior().also {
                    it.isLoop = true;
                }));
                add(ReturnHomeBehavior())
            }
        }
    }

    public class GrandpaActor: VillageActorBehavior() {
        init {
            type = 0;
            range = 50f;
            maxCount = 2;
            isLoop = true;
        }

        override fun createTask(spineActor: Human): GrandpaScript {
            return GrandpaScript(spineActor as Grandpa)

        }

        class GrandpaScript(grandpa: Grandpa): GrandpaScriptBase("go", grandpa) {
            val grandmaActor: Grandma
                get() = scene.grandmaNpc

            private var dancing = false;

            fun setDancing(value: Boolean) {
                dancing = value;
            }

            override fun onEnter() {
                grandpa.play()
            }

            override fun isBlockedAnim(baseAnim: String): Boolean {
                // patty cake animations are never blocked
                return if (baseAnim.startsWith("patty_cake") ) {
                    false
                } else {
                    super.isBlockedAnim(baseAnim)
                }
            }

            override fun initAnims() {
                taskActor.setAnimSet("patty_cake")
            }

            override fun update() {
                // If grandma is already in patty_cake, grandpa scratches his head instead of
                // starting another duet.
                if (taskActor.hasAnim("patty_cake") && grandmaActor.hasAnim("patty_cake")) {
                    if (grandmaActor.currentAnim == "patty_cake") {
                        addAnim("mini_scene/scratch_head");
                        return
                    }
                    then {
                        // The cast throws if grandma's current script is not a GrandmaScriptBase.
                        val duet = PattyCakeDuet(this, grandmaActor.currentScript as GrandmaScriptBase, DuetBase.StartNow.BOTH)
                        // Mirrors the setDancing call in playTurn, so grandpa dances when alt
                        // lines are off.
                        dancing = !duet.isUsingAltLines
                        startTask(duet)
                    }

                    return
                }

                if (dancing) {
                    // One random entry from Grandpa.joyAnimations is queued before he heads home.
                    addAnim(ListUtils.pickRandom(Grandpa.joyAnimations));
                }
                addTask(ActorTaskSequence(grandpa, VillageGoHouseBehavior().also {
                    it.isLoop = true;
                }));
                add(ReturnHomeBehavior())
            }
        }
    }

    private inner class ClapAnimation(private val animName: String) : BaseSpineAnimationBehavior() {

        override fun getAnimName(): String = "clap"

        override fun advance(timeMs: Float) {
            advanceTrack(0, timeMs);
        }

        override fun onStart() {
            // getStepScale is read when the clip starts, not when it is queued. The false argument
            // is passed along with the clip name and time scale.
            val track = script.spine.setAnimation(0, AnimationOptions(animName, false, timeScale = getStepScale()))
            track?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == 5) {
                    // The upper bound is exclusive, so effectNumber is 1 to 9, giving effect names clap1 to
                    // clap9 or clapd1 to clapd9.
                    val effectNumber = Random.nextInt(1, 10);
                    // Event names other than clap and clap_double leave this null, so no effect is
                    // triggered.
                    var effectName: String? = null;

                    when (eventName) {
                        "clap" ->  effectName = "clap" + effectNumber;
                        "clap_double" -> effectName = "clapd" + effectNumber;
                    }

                    if (effectName != null) {
                        script.effects.trigger(effectName);
                    }
                }
            }
        }
    }

    private inner class GrandpaWinAnimation(private val animName: String) : BaseSpineAnimationBehavior() {
        override fun getAnimName(): String = "grandpaWin"

        override fun advance(timeMs: Float) {
            advanceTrack(0, timeMs);
        }

        override fun onStart() {
            // Unlike the claps, this clip is given no time scale.
            val track = script.spine.setAnimation(0, AnimationOptions(animName, false))
            // On after_candy_pass, grandpa is placed one unit behind the root's worldZ, the same
            // offset used on his first turn.
            track?.listener = { _: SpineAnimationState, type: Int, _: SpineTrackEntry, eventName: String ->
                if (type == 5 && eventName == "after_candy_pass") {
                    // grandma goes before grandpa
                    script.actor.pseudoZ = ownTask.root.worldZ - 1.0f
                }
            }
        }
    }
}
