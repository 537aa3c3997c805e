package time

object TimeUtil {
    /** The hour of a local time given in milliseconds. */
    fun getHours(localTime: Long) = (localTime / 3_600_000L % 24).toInt()
}
