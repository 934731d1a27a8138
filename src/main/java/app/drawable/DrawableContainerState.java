/*
 * Holds the state shared by the drawables of a container of child drawables: the children, their
 * state sets and id map, padding, size, opacity, tint and fade settings. A new state either starts
 * empty with ten slots or copies a source state. When copying, children that have a ConstantState
 * are kept as cached states and built lazily through getChild or inflateCachedDrawables. addChild
 * appends children and clears the cached size, padding and opacity so they are worked out again,
 * and computeConstantSize fills the size fields from all children. newDrawable wraps this state in
 * a RecordExtension, which is also set as the callback of children this state adds or builds.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.StateSet;

import search.BinarySearch;

import sparse.IntSparseMap;
import sparse.LongSparseMap;
import sparse.Markers;

public final class DrawableContainerState extends Drawable.ConstantState {
    /**
     * Meaningful only while hasConstantPadding is true; the constructor copies it from the source
     * rather than sharing the Rect.
     */
    public Rect constantPadding;
    public boolean autoMirrored;
    public boolean checkedPadding;
    public boolean variablePadding = false;
    public boolean constantSize = false;
    public boolean dither = true;
    /**
     * Maps a child index to a ConstantState whose drawable has not been built yet; it is set to
     * null once emptied.
     */
    public SparseArray<Drawable.ConstantState> drawableCache;
    public LongSparseMap stateCache;
    /**
     * The density that the cached padding and size values were measured at.
     */
    public int densityDpi;
    public boolean hasConstantPadding;
    public boolean hasConstantSize;
    public boolean hasColorFilter;
    public boolean hasTintList;
    public boolean hasTintMode;
    public int constantWidth;
    public int constantHeight;
    public int constantMinimumWidth;
    public int constantMinimumHeight;
    public boolean checkedConstantSize;
    public int constantOpacity;
    public boolean hasOpaque;
    public boolean hasConstantOpacity;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public IntSparseMap childIdMap;
    public Resources resources;
    public Drawable[] drawables;
    public int numChildren;
    public int ownChangingConfigurations;
    public int childChangingConfigurations;
    public int layoutDirection;
    public int enterFadeDuration = 0;
    public int exitFadeDuration = 0;
    public int[][] stateSets;
    /**
     * Set as the Drawable.Callback of each child that addChild, getChild or inflateCachedDrawables
     * handles.
     */
    public final RecordExtension callbackOwner;
    public ColorFilter colorFilter;

    public DrawableContainerState(DrawableContainerState source, RecordExtension owner, Resources res) {

        this.callbackOwner = owner;
        Resources sourceResources;
        // Explicit resources take precedence over the source's resources.
        if (res != null) {
            sourceResources = res;
        } else if (source != null) {
            sourceResources = source.resources;
        } else {
            sourceResources = null;
        }

        this.resources = sourceResources;
        int density;
        if (source != null) {
            density = source.densityDpi;
        } else {
            density = 0;
        }

        int flags = RecordExtension.FLAGS;
        // The given resources override the source's density.
        if (res != null) {
            DisplayMetrics metrics = res.getDisplayMetrics();
            density = metrics.densityDpi;
        }

        // Zero means no density is known; for example, a null res and a null source give 0 here,
        // which ends as 160, the platform's default density.
        if (density == 0) {
            density = 160;
        }

        this.densityDpi = density;
        if (source != null) {
            this.ownChangingConfigurations = source.ownChangingConfigurations;
            this.childChangingConfigurations = source.childChangingConfigurations;
            this.checkedConstantSize = true;
            this.checkedPadding = true;
            this.variablePadding = source.variablePadding;
            this.constantSize = source.constantSize;
            this.dither = source.dither;
            this.layoutDirection = source.layoutDirection;
            this.enterFadeDuration = source.enterFadeDuration;
            this.exitFadeDuration = source.exitFadeDuration;
            this.autoMirrored = source.autoMirrored;
            this.colorFilter = source.colorFilter;
            this.hasColorFilter = source.hasColorFilter;
            this.tintList = source.tintList;
            this.tintMode = source.tintMode;
            this.hasTintList = source.hasTintList;
            this.hasTintMode = source.hasTintMode;
            // Padding and size are pixel values, so they are copied only when the new density
            // equals the source's; otherwise they stay unset and are computed again later.
            if (source.densityDpi == density) {
                if (source.hasConstantPadding) {
                    Rect padding = source.constantPadding;
                    if (padding != null) {
                        this.constantPadding = new Rect(source.constantPadding);
                    } else {
                        this.constantPadding = null;
                    }

                    this.hasConstantPadding = true;
                }

                if (source.hasConstantSize) {
                    this.constantWidth = source.constantWidth;
                    this.constantHeight = source.constantHeight;
                    this.constantMinimumWidth = source.constantMinimumWidth;
                    this.constantMinimumHeight = source.constantMinimumHeight;
                    this.hasConstantSize = true;
                }
            }

            if (source.hasConstantOpacity) {
                this.constantOpacity = source.constantOpacity;
                this.hasConstantOpacity = true;
            }

            if (source.hasOpaque) {
                this.hasOpaque = true;
            }

            // The new array has the source's capacity but starts with no drawables; only children
            // without a ConstantState are shared directly.
            Drawable[] sourceDrawables = source.drawables;
            this.drawables = new Drawable[sourceDrawables.length];
            this.numChildren = source.numChildren;
            SparseArray<Drawable.ConstantState> sourceCache = source.drawableCache;
            // Cloning keeps the states the source had not built yet, so each state builds its own
            // drawables from them.
            if (sourceCache != null) {
                this.drawableCache = sourceCache.clone();
            } else {
                this.drawableCache = new SparseArray<>(this.numChildren);
            }

            int count = this.numChildren;

            for (int index = 0; index < count; ++index) {
                Drawable child = sourceDrawables[index];
                // A child with a ConstantState is cached and built again on first use; a child
                // whose getConstantState returns null is put in the same slot as the very object
                // the source holds.
                if (child != null) {
                    Drawable.ConstantState childState = child.getConstantState();
                    if (childState != null) {
                        this.drawableCache.put(index, childState);
                    } else {
                        this.drawables[index] = sourceDrawables[index];
                    }
                }
            }
        } else {
            this.drawables = new Drawable[10];
            this.numChildren = 0;
        }

        // State sets, the state cache and the id map are taken by reference from the source, not
        // copied, so changes made to them in place are seen by both states.
        if (source != null) {
            this.stateSets = source.stateSets;
        } else {
            // Sized to the ten-slot children array so the indices line up.
            this.stateSets = new int[this.drawables.length][];
        }

        if (source != null) {
            this.stateCache = source.stateCache;
            this.childIdMap = source.childIdMap;
        } else {
            this.stateCache = new LongSparseMap();
            this.childIdMap = new IntSparseMap();
        }
    }

    @Override
    public final int getChangingConfigurations() {
        // Combines this state's own flags with those gathered from children in addChild.
        return this.ownChangingConfigurations | this.childChangingConfigurations;
    }

    public final int addChild(Drawable drawable) {
        // The new child's index is the current count. When the array is full, both arrays grow by
        // ten; for example, a full array of 10 becomes 20, with the first 10 entries copied.
        int index = this.numChildren;
        if (index >= this.drawables.length) {
            int newSize = index + 10;
            Drawable[] grown = new Drawable[newSize];
            Drawable[] current = this.drawables;
            if (current != null) {
                System.arraycopy(current, 0, grown, 0, index);
            }

            this.drawables = grown;
            int[][] grownStateSets = new int[newSize][];
            System.arraycopy(this.stateSets, 0, grownStateSets, 0, index);
            this.stateSets = grownStateSets;
        }

        // Each child is mutated so its state is not shared with other drawables from the same
        // resource, is hidden, and gets the owner as its callback.
        drawable.mutate();
        drawable.setVisible(false, true);
        drawable.setCallback(this.callbackOwner);
        this.drawables[index] = drawable;
        this.numChildren++;
        int configurations = this.childChangingConfigurations;
        this.childChangingConfigurations = drawable.getChangingConfigurations() | configurations;
        // A new child can change opacity, padding and size, so the cached values are marked stale.
        this.hasConstantOpacity = false;
        this.hasOpaque = false;
        this.constantPadding = null;
        this.hasConstantPadding = false;
        this.hasConstantSize = false;
        this.checkedConstantSize = false;
        return index;
    }

    @Override
    public final boolean canApplyTheme() {
        int count = this.numChildren;
        Drawable[] children = this.drawables;
        int index = 0;

        while (index < count) {
            Drawable child = children[index];
            if (child != null) {
                if (child.canApplyTheme()) {
                    return true;
                }
            } else {
                // Unbuilt children are asked through their cached ConstantState, so this check
                // does not force them to be created.
                Drawable.ConstantState state = (Drawable.ConstantState) this.drawableCache.get(index);
                if (state != null && state.canApplyTheme()) {
                    return true;
                }
            }

            ++index;
        }

        return false;
    }

    public final void computeConstantSize() {
        this.hasConstantSize = true;
        // All cached children are built first, because the loop reads every slot below numChildren
        // and expects a drawable there.
        this.inflateCachedDrawables();
        int count = this.numChildren;
        Drawable[] children = this.drawables;
        // Widths and heights start at -1, so children without an intrinsic size (-1) leave them at
        // -1; for example, widths 24, -1 and 48 give constantWidth 48. The minimums start at 0.
        this.constantHeight = -1;
        this.constantWidth = -1;
        this.constantMinimumHeight = 0;
        this.constantMinimumWidth = 0;

        for (int index = 0; index < count; ++index) {
            Drawable child = children[index];
            int intrinsicWidth = child.getIntrinsicWidth();
            if (intrinsicWidth > this.constantWidth) {
                this.constantWidth = intrinsicWidth;
            }

            int intrinsicHeight = child.getIntrinsicHeight();
            if (intrinsicHeight > this.constantHeight) {
                this.constantHeight = intrinsicHeight;
            }

            int minimumWidth = child.getMinimumWidth();
            if (minimumWidth > this.constantMinimumWidth) {
                this.constantMinimumWidth = minimumWidth;
            }

            int minimumHeight = child.getMinimumHeight();
            if (minimumHeight > this.constantMinimumHeight) {
                this.constantMinimumHeight = minimumHeight;
            }
        }
    }

    public final Drawable getChild(int index) {
        // A built child is returned as it is; otherwise it is created from drawableCache the first
        // time it is requested.
        Drawable child = this.drawables[index];
        if (child != null) {
            return child;
        } else {
            SparseArray<Drawable.ConstantState> cache = this.drawableCache;
            if (cache != null) {
                int cacheIndex = cache.indexOfKey(index);
                if (cacheIndex >= 0) {
                    Drawable.ConstantState state = (Drawable.ConstantState) this.drawableCache.valueAt(cacheIndex);
                    Drawable created = state.newDrawable(this.resources);
                    created.setLayoutDirection(this.layoutDirection);
                    Drawable mutated = created.mutate();
                    mutated.setCallback(this.callbackOwner);
                    // The built child replaces its cache entry. Once the last entry is gone, the
                    // cache becomes null, which the other methods read as nothing left to build.
                    this.drawables[index] = mutated;
                    this.drawableCache.removeAt(cacheIndex);
                    if (this.drawableCache.size() == 0) {
                        this.drawableCache = null;
                    }

                    return mutated;
                }
            }

            // Null when the slot is empty and no cached state exists for that index.
            return null;
        }
    }

    public final int getChildIndex(int id) {
        // Negative ids map to index 0, as do ids that are absent or whose entry is marked deleted.
        if (id < 0) {
            return 0;
        } else {
            IntSparseMap map = this.childIdMap;
            Object result = 0;
            int[] keys = map.keys;
            // Searches only the first count keys; a non-negative position means the id was found.
            int position = BinarySearch.find(map.count, id, keys);
            if (position >= 0) {
                Object value = map.values[position];
                if (value != Markers.DELETED) {
                    result = value;
                }
            }

            return (Integer) result;
        }
    }

    /**
     * The first matching child wins, so an earlier child takes precedence when several match; -1
     * means none matched.
     */
    public final int indexOfStateSet(int[] stateSet) {
        int[][] sets = this.stateSets;
        int count = this.numChildren;

        int index = 0;
        while (index < count) {
            boolean matches = StateSet.stateSetMatches(sets[index], stateSet);
            if (matches) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    public final void inflateCachedDrawables() {
        SparseArray<Drawable.ConstantState> cache = this.drawableCache;
        if (cache != null) {
            // Each cached state is built into the drawables slot named by its key, with the same
            // setup as getChild; then the whole cache is dropped.
            int size = cache.size();

            for (int position = 0; position < size; ++position) {
                int key = this.drawableCache.keyAt(position);
                Drawable.ConstantState state = (Drawable.ConstantState) this.drawableCache.valueAt(position);
                Drawable[] children = this.drawables;
                Drawable created = state.newDrawable(this.resources);
                created.setLayoutDirection(this.layoutDirection);
                Drawable mutated = created.mutate();
                mutated.setCallback(this.callbackOwner);
                children[key] = mutated;
            }

            this.drawableCache = null;
        }

    }

    @Override
    public final Drawable newDrawable() {
        // Each call returns a new RecordExtension that shares this state; this form passes null
        // resources.
        RecordExtension drawable = new RecordExtension(this, null);
        return drawable;
    }

    @Override
    public final Drawable newDrawable(Resources res) {
        RecordExtension drawable = new RecordExtension(this, res);
        return drawable;
    }
}
