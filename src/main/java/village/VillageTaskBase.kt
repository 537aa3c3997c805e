package village

/**
 * What a village scheduler knows of a task it may give an actor: its kind, how near the actor must
 * be, how many may run, whether it repeats, and its weight and priority.
 */
abstract class VillageTaskBase {
    var type = 0
    var distance = 0f
    var range = 0f
    var maxCount = 1
    var isLoop = false
    private var weight = 1
    private var priority = 0

    fun setWeight(value: Int) { weight = value }
    fun setPriority(value: Int) { priority = value }
}
