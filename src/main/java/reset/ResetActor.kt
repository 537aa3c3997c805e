package reset

import actors.Human
import landscape.LandscapeView

/** An actor that loads hidden and holds no clip. */
class ResetActor(view: LandscapeView) : Human(view) {
    init {
        setName("reset")
        setSkeletonFiles(arrayOf("reset.skel"))
    }
}
