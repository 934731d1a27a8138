/*
 * Adapts media entries for the pager of a MediaPagerFragment. The constructor builds an icon cache
 * and a ViewerContextProvider holding the display's real size. If the host already has a view, the
 * constructor registers this adapter to track whether system bars are shown. It uses window insets
 * on API 30 and later and the system UI visibility callback before that, and both paths keep
 * uiVisible current. n maps each entry to a view type, g inflates a ThumbnailViewHolder for it,
 * and setSelectedHolder keeps at most one holder highlighted.
 */
package app.browser;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.lorsalor.widget.BitmapView;

import app.actions.Callback;
import app.filebrowser.SharedModel;
import app.media.ImageUtils;
import app.media2.BitmapRequest;
import app.media2.MediaEntry;
import app.media2.MediaFile;
import app.report.CrashReporter;

public final class GalleryAdapter extends MediaAdapterBase
        implements OnApplyWindowInsetsListener, View.OnSystemUiVisibilityChangeListener {

    public final ViewerContextProvider viewportProvider;
    public boolean uiVisible = true;
    public ThumbnailViewHolder selectedHolder;
    public final IconDrawableCache thumbnails;
    public boolean clickDisabled;

    public GalleryAdapter(MediaPagerFragment parent) {
        super(parent);
        FragmentActivity a = parent.requireActivity();
        thumbnails = new IconDrawableCache(a);
        viewportProvider = new ViewerContextProvider(a);
        BitmapRequest.defaultConfig(parent.getContext());

        View v = parent.getView();
        // With no host view yet, no listener is attached and uiVisible stays at its initial true.
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ViewCompat.setOnApplyWindowInsetsListener(v, this);
            } else {
                //noinspection deprecation
                v.setOnSystemUiVisibilityChangeListener(this);
            }
        }
    }

    @Override
    public final ItemViewHolder2 g(ViewGroup viewGroup, int type) {
        Context context = viewGroup.getContext();

        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.media_view, viewGroup, false);
        BitmapView imageView = new BitmapView(context, null);
        imageView.setImageDrawable(thumbnails.getIcon((byte) type));
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ThumbnailViewHolder holder =
                new ThumbnailViewHolder(view, this, viewportProvider);
        holder.setClickListener(host);

        // clickDisabled is read only when a holder is created, so changing it later leaves
        // existing holders as they are.
        if (!clickDisabled) {
            holder.itemView.setOnClickListener(new Callback(4, this));
        }
        return holder;
    }

    @Override
    public final int n(Object item) {
        // An item that is not a MediaEntry throws ClassCastException. A file named clip.gif maps
        // to type 0, while photo.jpg falls through to getTypeCode.
        MediaEntry mediaEntry = (MediaEntry) item;
        if (mediaEntry instanceof MediaFile) {
            String extension = ImageUtils.getExtension(((MediaFile) mediaEntry).file.getName());
            // Animated images use their own view type
            if ("gif".equals(extension) || "webp".equals(extension)) {
                return 0;
            }
        }
        return mediaEntry.getTypeCode();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View v,
            WindowInsetsCompat insets) {
        // Only the status bars decide visibility here.
        final boolean visible = insets.isVisible(WindowInsetsCompat.Type.statusBars());
        if (uiVisible != visible) {
            uiVisible = visible;
        }
        return insets;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // Only the hide-navigation flag counts. A value carrying just other flags, such as
        // fullscreen, leaves uiVisible true.
        boolean visible = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        if (uiVisible != visible) {
            uiVisible = visible;
        }
    }

    /**
     * Passing the current holder again does nothing. Passing null unhighlights the current holder
     * and clears the selection.
     */
    public final void setSelectedHolder(ThumbnailViewHolder vh) {
        if (selectedHolder != vh) {
            if (selectedHolder != null) {
                selectedHolder.setHighlighted(false);
            }
            if ((selectedHolder = vh) != null) {
                vh.setHighlighted(true);
            }
        }
    }

    /**
     * Fetch the shared model if it exists
     *
     * @return {@link SharedModel} or null
     */
    public final SharedModel obtainSharedModel() {
        // get a reference to the FileBrowser viewModel (may be null)
        MediaPagerFragment fragment = (MediaPagerFragment) this.host;
        // requireActivity throws IllegalStateException when the host is detached. That case is
        // reported and null is returned, so callers must check the result.
        try {
            return new ViewModelProvider(fragment.requireActivity(),
                            new ViewModelProvider.NewInstanceFactory()).get(SharedModel.class);
        } catch (IllegalStateException e) {
            CrashReporter.getInstance().report(e);
            return null;
        }
    }
}
