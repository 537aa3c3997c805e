package hash

/**
 * The hash by which display objects are looked up by name.
 */
object NameHash {
    fun of(name: String) = name.hashCode()
    fun hash(name: String) = of(name)
}
