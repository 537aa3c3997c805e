package man

import action.Action
import actors.Human
import village.VillageScript
import kotlin.reflect.KClass

/**
 * A script of a man. Its states are its steps; a man inside the house first comes out.
 */
open class ManScript(id: String, man: Human) : VillageScript(id, man) {

    fun getStateMachine() = this

    fun getCurrentStateClass(): KClass<*>? = currentStep()?.let { it::class }

    override fun start() {
        if ((actor as Man).isInsideHome()) queue.addFirst(HomeOutState())
        super.start()
    }

    /** Comes out of the house with the door. */
    class HomeOutState : Action() {
        override fun start() {
            val man = owner().actor as Man
            val (animation, doorAnimation) = man.getHomeOutAnimations(0)
            man.leaveHome()
            man.animator.setAnimation(0, animation, false)
            man.landscape.getHomeScene().getDoor().playAnimation(doorAnimation, man.getTimeScale())
        }

        override fun update(deltaTime: Float) = whenTrackEnds(0, deltaTime) {}
    }

    /**
     * Goes into the house; [enter] sets the clips. It lasts the duration factor times his clip, and
     * leaves him inside.
     */
    abstract class BaseHomeInState : Action() {
        private var durationFactor = 1f
        private val forcedAnimations: Pair<String, String>? = null
        private var waited = 0f

        open fun enter() {}
        override fun start() = enter()

        fun getOwner() = owner().actor as Man
        fun canPlayScene() = getOwner().landscape.getHomeScene().isInteractive
        fun getForcedAnimations() = forcedAnimations
        fun setDurationFactor(value: Float) { durationFactor = value }

        override fun update(deltaTime: Float) {
            waited += deltaTime
            if (waited < durationFactor * (getOwner().tracks()[0]?.trackDuration ?: 0f)) return
            getOwner().hideInHome()
            done()
        }
    }
}
