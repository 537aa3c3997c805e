package village

/**
 * The two people of the village.
 */
enum class HumanType { GRANDPA, GRANDMA }
