// Stand-in for a skeletal-animation track entry: keeps time, time scale, loop, listeners and
// completion, and fires the animation's registered events (type 5) when their time passes.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import rs.lib.mp.pixi.Renderer;

/**
 * Counts down the start delay, then advances track time by dt times the time scale, with none of
 * the frame's leftover delay carried over. Each update fires every event whose time, shifted by
 * whole durations when looping, lies after the previous time and no later than the new one. When
 * track time first reaches the duration, it notifies the listener with type 4 once and runs the
 * complete callbacks.
 */
public class SpineTrackEntry {
    public static final int EVENT_COMPLETE = 4;
    public static final int EVENT_CUSTOM = 5;

    private final SpineAnimationState state;
    private final String animationName;
    private final boolean loop;
    private float trackTime, timeScale = 1f, alpha = 1f, delay, mixDuration;
    private boolean stopped, completed;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private final List<Function0<Unit>> completeCallbacks = new ArrayList<>();

    SpineTrackEntry(SpineAnimationState state, String animationName, boolean loop, float delay) {
        this.state = state;
        this.animationName = animationName;
        this.loop = loop;
        this.delay = delay;
    }

    public String getAnimationName() { return animationName; }
    public boolean getLoop() { return loop; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float trackTime) { this.trackTime = trackTime; }
    public float getTrackDuration() { return state.duration(animationName); }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float mixDuration) { this.mixDuration = mixDuration; }
    public boolean isComplete() { return trackTime >= getTrackDuration(); }
    public boolean isStopped() { return stopped; }
    /** Freezes the entry at its current track time. */
    public void stop() { stopped = true; }
    public void runOnComplete(Function0<Unit> callback) { completeCallbacks.add(callback); }
    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() { return listener; }
    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) { this.listener = listener; }

    void update(float dt) {
        if (delay > 0f) {
            delay -= dt;
            return;
        }
        if (stopped) return;
        float previous = trackTime;
        trackTime += dt * timeScale;
        float duration = getTrackDuration();
        for (Pair<Float, String> event : state.events(animationName)) {
            float time = event.getFirst();
            for (int cycle = Math.max(0, (int) Math.floor((previous - time) / duration)); ; cycle++) {
                float at = time + cycle * duration;
                if (at > trackTime) break;
                if (at > previous) fire(event.getSecond());
                if (!loop) break;
            }
        }
        if (!completed && isComplete()) {
            completed = true;
            if (listener != null) listener.invoke(state, EVENT_COMPLETE, this, animationName);
            for (Function0<Unit> callback : new ArrayList<>(completeCallbacks)) callback.invoke();
        }
    }

    private void fire(String eventName) {
        if (eventName.startsWith("snd")) {
            Renderer.INSTANCE.sound(state.actorName(), eventName.length() > 4 ? eventName.substring(4) : animationName);
        }
        if (listener != null) listener.invoke(state, EVENT_CUSTOM, this, eventName);
    }
}
