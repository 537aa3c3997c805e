/*
 * Names a Human orange_tree and gives it one skeleton file.
 */
package orangetree

import actors.Human
import landscape.LandscapeView

class OrangeTree(view: LandscapeView) : Human(view) {
    init {
        setName("orange_tree")
        setSkeletonFiles(arrayOf("orange_tree.skel"))
    }
}
