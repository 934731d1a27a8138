/*
 * Fills one row's icon, title and subtitle from an item whose class depends on the view type given
 * at construction: 0 is a LunHandle, 1 an MtpFileSystem, 2 a StorageInfo, and any other value a
 * FileCategory. Every branch sets the holder itself as the row's click listener before filling the
 * views.
 */
package app.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.measurement.d2_2;
import com.lanmebex.nexususb.viewer.R;

import app.bits.LunDescriptor;
import app.filebrowser.FileCategory;
import app.mtp.MtpFileSystem;
import app.mtp.MtpDevice;
import app.mtp.ObjectInfo;
import app.storage.FileSystemType;
import app.storage.StorageInfo;
import app.usb.command.LunHandle;
import app.usb2.UsbInterfaceItem;

public final class ItemViewHolder extends ItemViewHolder2
{
	/**
	 * Fixed at construction. It chooses both the cast and the branch in bind, so it must match the
	 * class of the items the adapter hands over.
	 */
	public final int viewType;
	public final ImageView iconView;
	public final TextView titleView;
	public final TextView subtitleView;

	public ItemViewHolder(View v, int viewType)
	{
		super(v);
		this.viewType = viewType;
		// The row layout needs views with the ids icon, name and details. Otherwise these fields
		// are null and bind fails.
		iconView = v.findViewById(R.id.icon);
		titleView = v.findViewById(R.id.name);
		subtitleView = v.findViewById(R.id.details);
	}

	@Override
	public final void bind(Object item)
	{
		View view = itemView;
		ImageView iconView = this.iconView;
		TextView titleView = this.titleView;
		TextView subtitleView = this.subtitleView;
		switch (viewType)
		{
			case 0:
			{
				@NonNull LunHandle t = (LunHandle) item;
				view.setOnClickListener(this);

				int icon;
				// openCount picks the icon: 1, 200 and 1000 each map to their own drive icon, and
				// every other value maps to the unknown-drive icon.
				switch (t.openCount)
				{
					case 1:
						icon = R.drawable.ic_usb_flash_disk;
						break;
					case 200:
						icon = R.drawable.ic_usb_disk;
						break;
					case 1000:
						icon = R.drawable.ic_sdcard_black_24dp;
						break;
					default:
						icon = R.drawable.ic_drive_unknown;
						break;
				}
				iconView.setImageResource(icon);
				Context context = titleView.getContext();
				// Only rows with openCount 1000 show a file system name and a size subtitle. All
				// other rows show a name or an error text and hide the subtitle.
				if (t.openCount == 1000)
				{
					LunDescriptor info = t.info;  // get file system type from partition type
					FileSystemType type = info != null ? info.getFileSystemType() : null;
					Resources r = context.getResources();
					int fsName;
					// An unknown type falls through to the default name
					switch (type == null ? 0 : type.ordinal())
					{
						// Ordinal 0 (also used for a null type) and any ordinal above 7 end in
						// fs_unknown. For example, ordinal 3 shows fs_fat32.
						case 1:
							fsName = R.string.fs_fat12;
							break;
						case 2:
							fsName = R.string.fs_fat16;
							break;
						case 3:
							fsName = R.string.fs_fat32;
							break;
						case 4:
							fsName = R.string.fs_exfat;
							break;
						case 5:
							fsName = R.string.fs_ntfs;
							break;
						case 6:
							fsName = R.string.fs_ext;
							break;
						case 7:
							fsName = R.string.fs_local;
							break;
						default:
							fsName = R.string.fs_unknown;
							break;
					}
					titleView.setText(r.getString(fsName));

					subtitleView.setVisibility(View.VISIBLE);
					LunDescriptor descriptor = t.info;
					// The size is the sector count times the sector size; for example, 1,000,000
					// sectors of 512 bytes give 512,000,000.
					long totalBytes = (descriptor != null ? descriptor.getSectorCount() * t.info.getSectorSize() : 0);  // 0 when there is no LUN info
					CharSequence description = d2_2.p(totalBytes);
					subtitleView.setText(description);
				}
				else
				{
					// openCount 100 shows the handle's own name. Any other value looks up a string
					// id in ERROR_MESSAGES and falls back to R.string.error when no id is mapped.
					if (t.openCount == 100)
						titleView.setText(t.name);
					else
					{
						Integer stringId = (Integer) LunHandle.ERROR_MESSAGES.get(t.openCount);
						titleView.setText(context.getString(stringId != null ? stringId : R.string.error));
					}
					// GONE, rather than INVISIBLE, also frees the space the subtitle would take.
					subtitleView.setVisibility(View.GONE);
				}
				break;
			}

			case 1:
			{
				@NonNull MtpFileSystem t = (MtpFileSystem) item;

				view.setOnClickListener(this);
				int icon = R.drawable.ic_sdcard_black_24dp;
				ObjectInfo objectInfo = t.info;
				// The short at byte 0 of the info buffer picks the icon: 4 shows a folder, and any
				// other value the SD card icon. The long at byte 6 is passed to d2_2.p for the
				// subtitle.
				if (objectInfo.buffer.getShort(0) == 4)
					icon = R.drawable.x_folder;
				iconView.setImageResource(icon);

				titleView.setText(objectInfo.name);
				subtitleView.setText(d2_2.p(objectInfo.buffer.getLong(6)));
				break;
			}

			case 2:
			{
				@NonNull StorageInfo t = (StorageInfo) item;
				String name;
				String details = null;
				int icon = R.drawable.ic_sdcard_black_24dp;
				view.setOnClickListener(this);
				// Compared by identity: the placeholderVolume instance becomes a settings row with
				// the USB icon and a null subtitle.
				if (t != StorageFragment.placeholderVolume)
				{
					name = t.getName();
					String state = t.getState();

					// A null state, or one starting with "mounted", shows the path. Any other
					// state follows the storage_dialog_state label, as in "<label> - unmounted".
					if (state == null || state.startsWith("mounted"))
					{
						details = t.getPath();
					}
					else
					{
						Context context = subtitleView.getContext();
						details = context.getString(R.string.storage_dialog_state) + " - " + state;
					}

					// A USB interface gets the remote icon when MtpDevice.isMtp accepts its device
					// and the USB icon otherwise. A DocumentTreeVolume gets the input icon, and
					// every other volume keeps the SD card icon.
					if (t instanceof UsbInterfaceItem)
					{
						if (MtpDevice.isMtp(((UsbInterfaceItem) t).device))
							icon = R.drawable.ic_baseline_settings_remote_24;
						else
							icon = R.drawable.ic_baseline_usb_24;
					}
					else if (t instanceof DocumentTreeVolume)
						icon = R.drawable.ic_baseline_input_24;
				}
				else
				{
					name = titleView.getContext().getString(R.string.settings);
					icon = R.drawable.ic_baseline_usb_24;
				}
				iconView.setImageResource(icon);
				titleView.setText(name);
				subtitleView.setText(details);
				break;
			}

			default:
			{
				final FileCategory t = (FileCategory) item;

				view.setOnClickListener(this);
				iconView.setImageResource(t.iconRes);
				titleView.setText(titleView.getContext().getText(t.titleRes));
				// The count is formatted with the configuration's locale, so its digits follow
				// that locale.
				subtitleView.setText(String.format(titleView.getResources().getConfiguration().locale, "%1$d", t.count));  // subtitle

				GradientDrawable gradientDrawable = new GradientDrawable();
				Resources resources = titleView.getResources();
				int inset = resources.getDimensionPixelSize(R.dimen.x_2);
				gradientDrawable.setCornerRadius(resources.getDimension(R.dimen.keyline_margin));
				// Both colours keep the category's RGB and mask its alpha: the stroke alpha
				// becomes alpha AND 0xA0, the fill alpha alpha AND 0x20. An opaque colour
				// therefore gives 0xA0 and 0x20, which is 32/256 = 12.5%.
				gradientDrawable.setStroke(resources.getDimensionPixelSize(R.dimen.x_min_stroke), t.color & 0xA0FFFFFF);
				gradientDrawable.setColor(t.color & 0x20FFFFFF);  // alpha = 12.5%
				// The x_2 inset on every side keeps the rounded outline away from the row's edges.
				InsetDrawable insetDrawable = new InsetDrawable(gradientDrawable, inset);
				view.setBackground(insetDrawable);
				break;
			}
		}
	}
}
