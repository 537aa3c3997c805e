// Stand-ins for the engine's small display types and its renderer; nothing is drawn.
package rs.lib.mp.pixi

import timer.Ticker

class RsMotionEvent(val x: Float = 0f, val y: Float = 0f)

class Rectangle(private val w: Float, private val h: Float) {
    fun getWidth() = w
    fun getHeight() = h
}

open class ColorRect : Container() {
    private var width = 0f
    private var height = 0f
    private var color = 0

    fun setWidth(value: Float) { width = value }
    fun getWidth() = width
    fun setHeight(value: Float) { height = value }
    fun getHeight() = height
    fun setColor(value: Int) { color = value }
    fun getColor() = color
}

/** A debug path drawn behind an actor. */
class TraceLine(val stage: Container, val target: Container) : ColorRect() {
    private var thickness = 1f

    fun setThickness(value: Float) { thickness = value }
}

/** The renderer stand-in. With [trace] on it prints one line per animation set and per sound. */
object Renderer {
    var trace = false
    var printer: (String) -> Unit = ::println

    fun animation(actor: String?, track: Int, name: String) =
        log(String.format("%8.2f %-10s %d %s", (Ticker.current?.time ?: 0L) / 1000.0, actor ?: "-", track, name))

    fun sound(actor: String?, file: String) = log(String.format("%8.2f %-10s sound %s", (Ticker.current?.time ?: 0L) / 1000.0, actor ?: "-", file))

    private fun log(line: String) {
        if (trace) printer(line)
    }
}
