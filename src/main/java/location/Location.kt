package location

/**
 * Where an actor is.
 */
class Location {
    enum class LocationType { ROAD, HOUSE }
}
