package app.recycler;

import android.view.View;

/**
 * A prefetch task of a list: its view, whether it is urgent, the view's speed and the distance
 * to it.
 */
public class RecyclerTask {
    public View view;
    public boolean urgent;
    public int speed;
    public int distance;
}
