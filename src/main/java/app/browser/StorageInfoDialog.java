/*
 * Builds an alert dialog about the storage volume passed in the arguments. It shows a heading,
 * then bullets: the first says writing is restricted or allowed, and two fixed bullets follow. Its
 * three buttons each get a DialogClickListener with its own index: 0 open, 1 settings, 2 mass
 * storage.
 */
package app.browser;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageVolume;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanmebex.nexususb.viewer.R;

import java.io.File;
import java.util.Objects;

public class StorageInfoDialog extends DialogFragment
{
	/**
	 * Each bullet starts on a new line, and the span covers only the appended text, from its start
	 * index to start plus its length.
	 */
	public final void appendBullet(@NonNull SpannableStringBuilder ssb, @StringRes int id)
	{
		ssb.append('\n');
		String description = getString(id);
		int start = ssb.length();
		ssb.append(description);
		ssb.setSpan(new BulletSpan(), start, start + description.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	}

	public final StorageVolume getStorageVolume()
	{
		Bundle args = requireArguments();
		StorageVolume storageVolume;
		// API 33 and later read the volume through BackInvokeCompat.getStorageVolume with the
		// expected class. Older releases use the deprecated getParcelable with the storage volume
		// extra key.
		if (Build.VERSION.SDK_INT >= 33)
			storageVolume = (StorageVolume) BackInvokeCompat.getStorageVolume(args, StorageVolume.class);
		else //noinspection deprecation
			storageVolume = (StorageVolume) args.getParcelable("android.os.storage.extra.STORAGE_VOLUME");
		// A missing volume throws NullPointerException here rather than later in a caller.
		return Objects.requireNonNull(storageVolume);
	}

	@Override
	@NonNull
	public final Dialog onCreateDialog(Bundle savedInstanceState)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.storage_dialog_volume));
		ssb.append('\n');

		// Only known to be read-only when the volume directory is available and not writable
		Boolean readOnly = null;
		// The directory is checked only on API 30 and later. Below that, or when getDirectory
		// returns null, readOnly stays null and the allow-writing bullet is shown.
		if (Build.VERSION.SDK_INT >= 30)
		{
			File directory = getStorageVolume().getDirectory();
			if (directory != null)
				readOnly = !directory.canWrite();
		}
		// This is an identity check. Autoboxing the result of canWrite yields the cached
		// Boolean.TRUE or Boolean.FALSE, so a true result matches.
		if (readOnly == Boolean.TRUE)
			appendBullet(ssb, R.string.storage_dialog_restrict_writing);
		else
			appendBullet(ssb, R.string.storage_dialog_allow_writing);

		appendBullet(ssb, R.string.storage_dialog_view_files);
		appendBullet(ssb, R.string.storage_dialog_manage_files);

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.storage_dialog_title);
		builder.setMessage(ssb);

		DialogClickListener positiveListener = new DialogClickListener(this, 0);
		builder.setPositiveButton(R.string.storage_dialog_open, positiveListener);
		DialogClickListener negativeListener = new DialogClickListener(this, 1);
		builder.setNegativeButton(R.string.storage_dialog_settings, negativeListener);
		DialogClickListener neutralListener = new DialogClickListener(this, 2);
		builder.setNeutralButton(R.string.storage_dialog_mass_storage, neutralListener);

		return builder.create();
	}
}
