package grandpacore

object GrandpaAssets {
    /** Slots that only the skins with seasonal clothes show. */
    fun getSeasonalSlots() = listOf("scarf", "hat_winter", "gloves")

    fun getHomeOutAnimations() = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")
}
