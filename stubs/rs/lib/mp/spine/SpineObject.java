// Stand-in for the engine's skeleton display object. The skeleton has every animation asked for
// (the art is a blank placeholder); skins, slots, attachments and colour transforms are stored and
// read back, and the tracks advance on update.
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private final SpineAnimationState state = new SpineAnimationState(this);
    private final Skeleton skeleton = new Skeleton(this);
    private final SpineAnimationData stateData;
    private String skeletonFile;
    private boolean loaded, playing = true, useCulling = true;
    private float defaultMix;
    private final Map<String, float[]> slotTransforms = new HashMap<>();
    private final Map<String, String> attachments = new HashMap<>();
    private final Map<String, Integer> attachmentColors = new HashMap<>();
    private final float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};

    public SpineObject() { this(null, new SpineAnimationData()); }

    public SpineObject(String skeletonFile, SpineAnimationData stateData) {
        this.skeletonFile = skeletonFile;
        this.stateData = stateData;
    }

    public SpineAnimationState getState() { return state; }
    public Skeleton getSkeleton() { return skeleton; }
    public SpineAnimationData getStateData() { return stateData; }
    public boolean isLoaded() { return loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float defaultMix) { this.defaultMix = defaultMix; }
    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }
    public String getSkeletonFile() { return skeletonFile; }
    public void setSkeleton(String skeletonFile) { this.skeletonFile = skeletonFile; }

    /** Eight floats: RGBA multipliers, then RGBA offsets. An alpha of -1 removes the override. */
    public void setSlotColorTransform(String slot, float[] transform) {
        if (transform[3] == -1f) slotTransforms.remove(slot);
        else slotTransforms.put(slot, transform.clone());
    }

    public void setSlotColorTransform(String slot, float[] transform, boolean additive) { setSlotColorTransform(slot, transform); }
    public float[] getSlotColorTransform(String slot) { return slotTransforms.get(slot); }
    public void setAttachment(String slot, String attachment) { attachments.put(slot, attachment); }
    public String getAttachment(String slot) { return attachments.get(slot); }
    void clearAttachments() { attachments.clear(); }
    public void setAttachmentColor(String attachment, int color) { attachmentColors.put(attachment, color); }
    /** The object's own colour transform, to be changed in place and then applied. */
    public float[] requestColorTransform() { return colorTransform; }

    public void setColorTransform(float[] transform) {
        System.arraycopy(transform, 0, colorTransform, 0, colorTransform.length);
        applyColorTransform();
    }

    /** Draws nothing: the colour transform is only kept. */
    public void applyColorTransform() {}
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) { return state.setAnimation(track, name, loop); }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queued) {
        return queued ? state.addAnimation(track, name, loop, 0f) : state.setAnimation(track, name, loop);
    }

    public Map<Integer, SpineTrackEntry> getTrackEntries() { return state.getTracks(); }

    public void update(float dt) {
        if (playing) state.update(dt);
    }
}
