/*
 * Makes the dog sit, then at each step picks one weighted action: a random sit animation, an ear
 * scratch, or a counted script.
 */
package app.dog.sit

import dog.Dog
import dog.DogBehavior
import kotlin.random.Random
import pose.Pose as DogPose
import util.RandomUtil
import village.DogActionScript

class SitDog(private val dog: Dog) : DogActionScript(dog) {

    private fun playSitAnim() { playAnim(RandomUtil.pick<String>(DogBehavior.sitAnims())) }
    private fun scratchEar() { playAnim("sit/old/scratching_behind_the_ear") }
    /**
     * Random.nextInt(1, 3) excludes 3, so the counted script gets a count of 1 or 2.
     */
    private fun startCountedScript() { queue((dog.getScript() as DogBehavior).CountedScript(Random.nextInt(1, 3))) }

    override fun doStart() {
        makeVisible()
        setChance(0.5f)
        queue(dog.createPoseScript(DogPose.SIT))
    }

    override fun doNextStep() {
        RandomUtil.runWeighted(arrayOf(0.6f to { playSitAnim() }, 0.1f to { scratchEar() }, 0.1f to { startCountedScript() }))
    }
}
