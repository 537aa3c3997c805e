package dog

import action.Animate
import action.Pause
import action.SetGait
import action.Walk
import geom.WorldPosition
import pose.Pose
import task.ActorTask

/** The dog among the flowers (spot 18): it sniffs them and lies down in them. */
class FlowerTask(dog: Dog) : ActorTask("dog_flowers", dog) {
    override fun defineSteps() {
        actor.setVisible(true)
        add(Walk(18, WorldPosition(-120f, -10f)))
        repeat(3) { play("flowers/sniff") }
        add(DogChangePose(Pose.LIE))
        play("lie/idle")
    }
}

/** The dog runs to the cow's pasture (spot 42) and herds around it, barking. */
class FlockTask(dog: Dog) : ActorTask("dog_flock", dog) {
    override fun defineSteps() {
        actor.setVisible(true)
        add(SetGait("run"))
        for (offset in listOf(-80f, 80f, -80f)) {
            add(Walk(42, WorldPosition(offset, 40f)))
            play("bark")
        }
    }
}

/** The dog lies down and rests for [ms] milliseconds; 0 rests until something else comes. */
class RestTask(dog: Dog, private val ms: Long) : ActorTask("dog_rest", dog) {
    override fun defineSteps() {
        actor.setVisible(true)
        add(DogChangePose(Pose.LIE))
        add(Animate("lie/idle"))
        add(Pause(if (ms > 0) ms.toInt() else -1))
    }
}
