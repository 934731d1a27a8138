package app.state;

/**
 * Where an ActionViewModel's work stands, by kind; kind 3 is the state of a model with no action
 * going on.
 */
public final class ActionState {
    public final int kind;

    public ActionState(int kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return Integer.toString(kind);
    }
}
