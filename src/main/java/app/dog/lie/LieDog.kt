/*
 * Makes the dog lie on its paws, then plays a random lie animation at each later step.
 */
package app.dog.lie

import dog.Dog
import dog.DogBehavior
import pose.Pose as DogPose
import util.RandomUtil
import village.DogActionScript

class LieDog(dog: Dog) : DogActionScript(dog) {

    private val dog: Dog = dog

    override fun doStart() {
        makeVisible()
        setChance(0.8f)
        queue(dog.createPoseScript(DogPose.LIE_ON_PAWS))
    }

    override fun doNextStep() { playAnim(RandomUtil.pick<String>(DogBehavior.lieAnims())) }
}
