/*
 * Binds one file row of a media list: the name, size and date (or the name alone for entries with
 * type code 16), the file's thumbnail, and a per-row overflow menu. The date format is built once
 * per MainActivity and shared by all rows. Tapping the menu button builds a popup from menu
 * resources for the row's entry. A chosen item is passed, with that entry, to
 * MainActivity.onFileAction, while other clicks go to MediaViewHolder.
 */
package app.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.media2.MediaEntry;
import app.storage.VirtualFile;
import app.ui.RoundedBitmapPainter;

import com.google.android.gms.internal.measurement.d2_2;
import com.lorsalor.widget.BitmapView;
import com.lorsalor.widget.SelectableFrameLayout;

import java.text.DateFormat;
import java.util.Date;

public final class FileViewHolder extends MediaViewHolder implements PopupMenu.OnMenuItemClickListener {
    public final DateFormat dateFormat;
    public final TextView dateView;
    /**
     * Read from R.dimen.min_icon_size. When it is 0, showBitmap draws the bitmap plainly instead
     * of through RoundedBitmapPainter.
     */
    public final float minIconSize;
    public final View menuButton;
    public final TextView nameView;
    public final TextView sizeView;

    public FileViewHolder(SelectableFrameLayout selectableFrameLayout, VolumeAdapter2 volumeAdapter2) {
        super(selectableFrameLayout, (BitmapView) selectableFrameLayout.findViewById(R.id.image), volumeAdapter2);
        this.minIconSize = this.imageView.getResources().getDimension(R.dimen.min_icon_size);
        this.nameView = selectableFrameLayout.findViewById(R.id.filename);
        this.sizeView = selectableFrameLayout.findViewById(R.id.size);
        this.dateView = selectableFrameLayout.findViewById(R.id.date);
        this.menuButton = selectableFrameLayout.findViewById(R.id.menu);
        // Menu button clicks come to onClick, which tells them apart from clicks on the row
        // itself.
        this.menuButton.setOnClickListener(this);
        // The host fragment's activity is cast to MainActivity, which holds the shared date
        // format.
        MainActivity mainActivity = (MainActivity) volumeAdapter2.host.getActivity();
        // Only the first holder of an activity creates the format, and later holders reuse it.
        // Style 2 (MEDIUM) is used when either screen side is at least 888 dp, and style 3 (SHORT)
        // otherwise.
        if (mainActivity.dateFormat == null) {
            Configuration configuration = mainActivity.getResources().getConfiguration();
            int max = (configuration.screenWidthDp >= 888 || configuration.screenHeightDp >= 888) ? 2 : 3;
            mainActivity.dateFormat = java.text.DateFormat.getDateTimeInstance(max, max);
        }
        this.dateFormat = mainActivity.dateFormat;
    }

    @Override
    public final void bindItem(MediaEntry mediaEntry) {
        super.bindItem(mediaEntry);
        byte typeCode = mediaEntry.getTypeCode();
        VirtualFile file = mediaEntry.file;
        TextView dateView = this.dateView;
        TextView sizeView = this.sizeView;
        // Entries of type 16 show only their name, vertically centered.
        int gravity = 16;
        int visibility;
        // Visibility 8 is GONE, so the hidden size and date take up no space.
        if (typeCode == 16) {
            visibility = 8;
        } else {
            sizeView.setText(d2_2.p(file.getSize()));
            Date date = new Date(mediaEntry.getTimestamp());
            dateView.setText(this.dateFormat.format(date));
            // 8388659 is START | TOP, which puts the name in the top corner above the visible size
            // and date.
            gravity = 8388659;
            visibility = 0;
        }
        TextView nameView = this.nameView;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nameView.getLayoutParams();
        // Layout params and visibility are set only when they change, because recycled rows often
        // match already and setLayoutParams requests a new layout each time.
        if (layoutParams.gravity != gravity) {
            layoutParams.gravity = gravity;
            nameView.setLayoutParams(layoutParams);
        }
        if (sizeView.getVisibility() != visibility) {
            sizeView.setVisibility(visibility);
        }
        if (dateView.getVisibility() != visibility) {
            dateView.setVisibility(visibility);
        }
        nameView.setText(file.getName());
    }

    @Override
    public final void showBitmap(Bitmap bitmap, int i) {
        // i is passed on unchanged, as a float, to setBitmap or to RoundedBitmapPainter.
        float f = i;
        BitmapView bitmapView = this.imageView;
        // The image is cleared first, so a bitmap with no width leaves the image empty instead of
        // keeping the previous row's picture.
        bitmapView.clearImage();
        if (bitmap.getWidth() <= 0) {
            return;
        }
        float f2 = this.minIconSize;
        if (f2 == 0.0f) {
            bitmapView.setBitmap(bitmap, f);
        } else {
            // A nonzero minimum size installs a RoundedBitmapPainter as the view's renderer, and
            // updateLayout then applies it.
            bitmapView.renderer = new RoundedBitmapPainter(bitmapView, bitmap, f, f2);
            bitmapView.updateLayout();
        }
    }

    @Override
    public final void setCheckState(boolean z, boolean z2) {
        super.setCheckState(z, z2);
        View view = this.menuButton;
        int i = 0;
        // While z is true the menu button is INVISIBLE (4), so it keeps its space; otherwise it is
        // VISIBLE (0).
        if (z) {
            i = 4;
        }
        view.setVisibility(i);
    }

    @Override
    public final void onClick(View view) {
        // Clicks on anything other than the menu button keep the base class behavior.
        if (view != this.menuButton) {
            super.onClick(view);
        } else {
            Context context = view.getContext();
            PopupMenu popupMenu = new PopupMenu(context, view);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            Menu menu = popupMenu.getMenu();
            FileListFragment fileListFragment = (FileListFragment) this.adapter.host;
            SortedItemList sortedItemList = fileListFragment.adapter;
            int position = getBindingAdapterPosition();
            // A row that is not bound to an adapter position (-1) opens no menu.
            if (position == -1) return;
            String name = ((MediaEntry) sortedItemList.items.get(position)).file.getName();
            // 46 is '.', and the extension is compared in lower case. "Backup.ZIP" gives ".zip",
            // while a name without a dot gives null, which never matches.
            int lastIndexOf = name.lastIndexOf(46);
            if (".zip".equals(lastIndexOf >= 0 ? name.substring(lastIndexOf).toLowerCase() : null)) {
                MenuItem findItem = menu.findItem(R.id.zip_extract);
                if (findItem != null) {
                    findItem.setVisible(true);
                }
            }
            // The file menu is always added. The delete items are added only when the fragment's
            // file system is not write-protected.
            menuInflater.inflate(R.menu.menu_file, menu);
            if (!fileListFragment.getFileSystem().isWriteProtected()) {
                menuInflater.inflate(R.menu.menu_delete, menu);
            }
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        }
    }

    /**
     * An item of the row's menu acts on the row's entry.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        FileListFragment fileListFragment = (FileListFragment) this.adapter.host;
        int position = getBindingAdapterPosition();
        // Returns false, leaving the click unhandled, when the row has lost its position.
        // Otherwise it returns whatever onFileAction returns for the item created at that
        // position.
        if (position == -1) return false;
        return ((MainActivity) fileListFragment.getActivity()).onFileAction(item, fileListFragment.createItemAt(position));
    }

    /**
     * Generic entry point. obj must be a MediaEntry, or the cast throws ClassCastException.
     */
    @Override
    public final void bind(Object obj) {
        bindItem((MediaEntry) obj);
    }
}
