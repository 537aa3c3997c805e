package village

import com.google.gson.Gson
import geom.WorldPosition
import landmark.Landmark

/**
 * The village map: its numbered spots (0 to 42), the road's centre line and the landmarks, read
 * from village/map.json. Every spot, node, point and anchor lookup of the scripts is this one map.
 */
class WorldMap private constructor(private val spots: List<Spot>, private val roadZ: Float, private val landmarks: Map<String, Int>) {

    fun spot(index: Int) = spots[index]
    fun getNode(index: Int) = spot(index)
    fun point(index: Int) = spot(index)
    fun at(index: Int) = spot(index)
    fun getPoint(index: Int) = spot(index)
    fun road() = Road(roadZ)
    fun find(kind: Landmark.Kind) = Landmark(spot(checkNotNull(landmarks[kind.name])).z)

    class Spot(val x: Float, val z: Float) {
        /** A new position each time, so a caller may change it. */
        @get:JvmName("positionCopy")
        val position get() = WorldPosition(x, z)
        fun position() = position
        fun getPosition() = position
        fun getAnchor() = this
    }

    class Road(private val z: Float) {
        fun centerZ() = z
    }

    private class Data(val spots: List<Spot>, val roadZ: Float, val landmarks: Map<String, Int>)

    companion object {
        fun load(): WorldMap {
            val text = checkNotNull(WorldMap::class.java.getResource("/village/map.json")).readText()
            val data = Gson().fromJson(text, Data::class.java)
            return WorldMap(data.spots, data.roadZ, data.landmarks)
        }
    }
}
