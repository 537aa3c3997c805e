package grandpacore

object GrandpaAssets {
    /** Slots that only the skins with seasonal clothes show. */
    fun getSeasonalSlots() = listOf("scarf", "hat_winter", "gloves")

    /** The slots whose colour a shot resets: the ones the village darkens, and the seasonal ones. */
    fun getNames() = listOf("hat", "hat_1", "wite") + getSeasonalSlots()

    fun getHomeOutAnimations() = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")
}
