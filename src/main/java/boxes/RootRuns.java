package boxes;

import com.lorsalor.iso.Element;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The top level of a box tree. It also lists the deferred elements: those whose last value the
 * parser keeps during a parse, for elements read later that depend on it (a sample description
 * on its track's handler type, a track header on the movie's time scale, item references on the
 * version of their 'iref').
 */
public class RootRuns extends Runs {
    public final Set<Element> deferred = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());

    public void addDeferred(Element element) {
        deferred.add(element);
    }

    public boolean isDeferred(Element element) {
        return deferred.contains(element);
    }
}
