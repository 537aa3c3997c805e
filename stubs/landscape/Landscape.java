// Stand-in for the host app's landscape base class, which a landscape plug-in extends.
package landscape;

public class Landscape {
    private final LandscapeView view;
    private final LandscapeStage stage = new LandscapeStage();
    private final Horizon horizon = new Horizon();
    private final ActorList actorList = new ActorList();
    private final Background background = new Background();

    public Landscape(LandscapeView view) {
        this.view = view;
        view.setLandscape(this);
    }

    public LandscapeContext getContext() { return view.getContext(); }
    public LandscapeView getView() { return view; }
    public LandscapeStage getStage() { return stage; }
    public Horizon getHorizon() { return horizon; }
    public ActorList getActorList() { return actorList; }
    public Background getBackground() { return background; }
    /** Called by the host once the landscape is shown. */
    public void start() {}
    /** Called by the host for an id of the landscape's action list. */
    public void onAction(String id) {}
    public void dispose() {}
}
