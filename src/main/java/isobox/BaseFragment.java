package isobox;

import boxes.MarkerReader;

/**
 * a marker or location reader under the name BoxTreeSpec uses; the reading is MarkerReader's.
 */
public class BaseFragment extends MarkerReader {
    public BaseFragment(int kind) {
        super(kind);
    }
}
