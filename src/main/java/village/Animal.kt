package village

/** An animal of the village, of a kind. */
interface Animal {
    fun getKind(): Int
}
