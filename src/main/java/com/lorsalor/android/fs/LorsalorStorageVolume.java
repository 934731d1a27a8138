/*
 * Wraps a platform StorageVolume parcelable and answers UUID, path, label, state and flag queries
 * for it. The constructor copies fields out of the volume: on API 30 and later it uses
 * StorageVolumeHelper. On earlier levels it writes the volume into a Parcel and reads the fields
 * back in the order each API level lays them out. On API 24 and later most getters ignore those
 * copies and query the wrapped volume again. Static helpers list the device's volumes, find one by
 * UUID or document-tree URI, and copy labels and UUIDs onto VolumeBase objects whose root matches
 * a volume path.
 */
package com.lorsalor.android.fs;

import compat.StorageVolumeHelper;

import app.logging.Log2;

import app.storage.StorageInfo;

import app.colors.VolumeBase;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import parcels.ParcelReader;

public class LorsalorStorageVolume implements StorageInfo {
	
	public static final String TAG = "LorsalorStorageVolume";
	
	/**
	 * Fallbacks returned by getUuid when the volume reports no UUID: UUID_PRIMARY for the primary
	 * volume and UUID_UNKNOWN otherwise. getDocumentTreeUri returns null for UUID_UNKNOWN.
	 */
	public static final String UUID_PRIMARY = "primary";
	public static final String UUID_UNKNOWN = "FFFF-FFFF";
	
	private static final String TREE_PATH = "/tree/";
	public static final long VOLUME_ID_PRIMARY = -1;
	
	private String mId;
	private File mPath;
	private File mInternalPath;
	private boolean mPrimary;
	private boolean mRemovable;
	private boolean mEmulated;
	private long mMaxFileSize;
	private UserHandle mOwner;
	private String mFsUuid;
	private String mState;
	private String mUserLabel;
	/**
	 * On API 24 and later the UUID, state, label and flag getters read this object rather than the
	 * parsed fields.
	 */
	private final Parcelable mStorageVolume;
	private boolean mAllowMassStorage;
	
	public LorsalorStorageVolume(Parcelable storageVolume) {
		// Below API 30 the fields are read back from the volume's parcel layout
		Parcel parcel = Parcel.obtain();
		// Writing and then rewinding to position 0 lets the reads below walk the volume's
		// serialized fields from the start.
		storageVolume.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		mStorageVolume = storageVolume;
		int apiLevel = Build.VERSION.SDK_INT;
		boolean nougat = apiLevel >= 24;
		if (nougat) {
			if (apiLevel < 30) {
				// The API 28 and 29 layout: strings go through ParcelReader, while the ints, the
				// long and the owner are read straight from the parcel.
				if (apiLevel >= 28) {
					ParcelReader streamReader = new ParcelReader(4, parcel);
					// The reflective probe runs only on Samsung devices; when semGetSubSystem is
					// absent the flag stays false and no int is skipped.
					boolean subsystemPartition = Build.MANUFACTURER.equals("samsung");
					boolean semGetSubSystem = false;
					if (subsystemPartition) {
						try {
							Class<?> cls = mStorageVolume.getClass();
							cls.getDeclaredMethod("semGetSubSystem");
							semGetSubSystem = true;
						} catch (NoSuchMethodException unused) {
						}
					}
					try {
						mId = streamReader.readString();
						if (semGetSubSystem) {
							// Skip the extra int present when semGetSubSystem exists
							((Parcel)streamReader.source).readInt();
						}
						mPath = getFile(streamReader.readString());
						mInternalPath = getFile(streamReader.readString());
						mUserLabel = streamReader.readString();
						mPrimary = parcel.readInt() != 0;
						mRemovable = parcel.readInt() != 0;
						mEmulated = parcel.readInt() != 0;
						mAllowMassStorage = parcel.readInt() != 0;
						mMaxFileSize = parcel.readLong();
						ClassLoader classLoader = getClass().getClassLoader();
						Parcelable owner = null;
						// A failing owner read leaves mOwner null but lets the UUID and state
						// reads continue.
						try {
							owner = parcel.readParcelable(classLoader);
						} catch (Exception unused) {
						}
						mOwner = (UserHandle) owner;
						mFsUuid = streamReader.readString();
						mState = streamReader.readString();
					} catch (Exception ex) {
						Log2.logException(Level.INFO, TAG, "Deparcel failed", ex);
					}
				} else {
					// The API 24–27 layout: an int after the ID and a long after mEmulated are
					// read and discarded to keep later reads aligned. mInternalPath is not read.
					try {
						mId = parcel.readString();
						parcel.readInt();
						mPath = getFile(parcel);
						mUserLabel = parcel.readString();
						mPrimary = parcel.readInt() != 0;
						mRemovable = parcel.readInt() != 0;
						mEmulated = parcel.readInt() != 0;
						parcel.readLong();
						mAllowMassStorage = parcel.readInt() != 0;
						mMaxFileSize = parcel.readLong();
						mOwner = getUserHandle(parcel);
						mFsUuid = parcel.readString();
						mState = parcel.readString();
					} catch (Exception ex) {
						Log2.logException(Level.INFO, TAG, "Deparcel failed", ex);
					}
				}
			} else {
				// API 30 and later read nothing from the parcel. Both path fields take the
				// volume's directory, and mId, mEmulated, mMaxFileSize and mOwner stay unset.
				StorageVolume volume = StorageVolumeHelper.fromParcelable(storageVolume);
				mUserLabel = StorageVolumeHelper.getUserLabel(volume);
				mInternalPath = volume.getDirectory();
				mPath = mInternalPath;
				mState = StorageVolumeHelper.getState(volume);
				mFsUuid = StorageVolumeHelper.getUuid(volume);
				mPrimary = StorageVolumeHelper.isPrimary(volume);
				mRemovable = StorageVolumeHelper.isRemovable(volume);
			}
		} else {
			// Below API 24 the same sequence as the 24–27 branch is read, but without a catch, so
			// a read failure propagates out of the constructor.
			mId = parcel.readString();
			parcel.readInt();
			mPath = getFile(parcel);
			mUserLabel = parcel.readString();
			mPrimary = parcel.readInt() != 0;
			mRemovable = parcel.readInt() != 0;
			mEmulated = parcel.readInt() != 0;
			parcel.readLong();
			mAllowMassStorage = parcel.readInt() != 0;
			mMaxFileSize = parcel.readLong();
			mOwner = getUserHandle(parcel);
			mFsUuid = parcel.readString();
			mState = parcel.readString();
		}
		parcel.recycle();
	}
	
	/**
	 * A URI whose tree document ID has no UUID prefix yields null without scanning any volumes.
	 */
	public static LorsalorStorageVolume findByUri(Uri uri, Context context) {
		String uuid = getUuid(uri);
		if (uuid == null) {
			return null;
		}
		return findByUuid(uuid, context);
	}
	
	/**
	 * Returns the first volume whose getUuid equals the argument, including the primary and
	 * unknown fallbacks; returns null when none match.
	 */
	public static LorsalorStorageVolume findByUuid(String uuid, Context context) {
		Iterator it = getLorsalorStorageVolumeList(context).iterator();
		while (it.hasNext()) {
			LorsalorStorageVolume next = (LorsalorStorageVolume) it.next();
			if (uuid.equals(next.getUuid())) {
				return next;
			}
		}
		return null;
	}
	
	private File getFile(String path) {
		if (path == null) {
			return null;
		}
		return new File(path);
	}
	
	/**
	 * On API 24 and later the list comes from getStorageVolumeList. Below that, StorageManager's
	 * getVolumeList is called by reflection, and a failure or null result returns null rather than
	 * an empty list. Each entry is parsed by the constructor.
	 */
	public static List<LorsalorStorageVolume> getLorsalorStorageVolumeList(Context context) {
		List<?> storageVolumes;
		if (Build.VERSION.SDK_INT >= 24) {
			storageVolumes = getStorageVolumeList(context);
		} else {
			StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Parcelable[] result = null;
			try {
				result = (Parcelable[]) storageManager.getClass().getMethod("getVolumeList").invoke(storageManager);
			} catch (Exception e) {
			}
			if (result == null) {
				return null;
			}
			storageVolumes = Arrays.asList(result);
		}
		List<LorsalorStorageVolume> returnList = new ArrayList<>();
		Iterator it = storageVolumes.iterator();
		while (it.hasNext()) {
			Object volume = it.next();
			returnList.add(new LorsalorStorageVolume((Parcelable) volume));
		}
		return returnList;
	}
	
	/**
	 * Starts from StorageVolumeHelper's list and, on API 30 and later, appends entries from
	 * getRecentStorageVolumes.
	 */
	public static List<StorageVolume> getStorageVolumeList(Context context) {
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		ArrayList<StorageVolume> result = new ArrayList(StorageVolumeHelper.getStorageVolumes(storageManager));
		if (Build.VERSION.SDK_INT >= 30) {
			List<StorageVolume> recentVolumes = storageManager.getRecentStorageVolumes();
			if (!recentVolumes.isEmpty()) {
				// Keyed by UUID, so listed volumes that share a UUID collapse to the last one;
				// this map is the only duplicate check.
				HashMap<String, StorageVolume> uuidMap = getUuidMap(result);
				for (Object volume : recentVolumes) {
					StorageVolume storageVolume = StorageVolumeHelper.asStorageVolume(volume);
					// Add recent volumes with a known state that are not listed yet
					if (!"unknown".equals(StorageVolumeHelper.getState(storageVolume)) && !uuidMap.containsKey(StorageVolumeHelper.getUuid(storageVolume))) {
						result.add(storageVolume);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A failed read is logged at WARNING and yields null, so the later reads continue.
	 */
	private UserHandle getUserHandle(Parcel parcel) {
		try {
			return (UserHandle) parcel.readParcelable(getClass().getClassLoader());
		} catch (Exception ex) {
			Log2.logException(Level.WARNING, TAG, "getUserHandle() failed", ex);
			return null;
		}
	}
	
	/**
	 * Takes the part before the first colon of the tree document ID: '1A2B-3C4D:DCIM' gives
	 * '1A2B-3C4D'. An ID with no colon, or one starting with a colon, gives null.
	 */
	public static String getUuid(Uri uri) {
		String documentId = DocumentsContract.getTreeDocumentId(uri);
		int pos = documentId.indexOf(':');
		if (pos > 0) {
			return documentId.substring(0, pos);
		}
		return null;
	}
	
	public static HashMap<String, StorageVolume> getUuidMap(List<StorageVolume> volumes) {
		HashMap<String, StorageVolume> map = new HashMap<>();
		for (Object volume : volumes) {
			StorageVolume sv = StorageVolumeHelper.asStorageVolume(volume);
			map.put(StorageVolumeHelper.getUuid(sv), sv);
		}
		return map;
	}
	
	/**
	 * Each root is matched to a volume by File equality with its mPath. Unmatched entries keep
	 * their label and cachedVolumeId, and so do all entries when no volumes are found.
	 */
	public static void setVolumeInfo(List<? extends VolumeBase> volumes, Context context) {
		List<LorsalorStorageVolume> storageVolumes = getLorsalorStorageVolumeList(context);
		if (storageVolumes != null && !storageVolumes.isEmpty()) {
			HashMap<File, LorsalorStorageVolume> map = new HashMap<>(storageVolumes.size());
			for (LorsalorStorageVolume volume : storageVolumes) {
				map.put(volume.mPath, volume);
			}
			for (VolumeBase volume : volumes) {
				LorsalorStorageVolume mappedVolume = map.get(volume.getRoot());
				if (mappedVolume != null) {
					volume.label = mappedVolume.getName();
					volume.cachedVolumeId = mappedVolume.getUuid();
				}
			}
		}
	}
	
	/**
	 * Two volumes are equal when their UUIDs match and their states match, with two null states
	 * counting as equal; getUuid never returns null.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof LorsalorStorageVolume) {
			LorsalorStorageVolume o = (LorsalorStorageVolume) other;
			if (o.getUuid().equals(getUuid())) {
				String state = getState();
				String state2 = o.getState();
				return state == state2 || (state != null && state.equals(state2));
			}
		}
		return false;
	}
	
	/**
	 * Prefers mPath and falls back to mInternalPath; the result is null only when both are null.
	 */
	public File getDir() {
		File file = mPath;
		if (file != null) {
			return file;
		}
		return mInternalPath;
	}
	
	/**
	 * Builds a content URI for the external storage documents provider under tree, e.g. UUID
	 * 'primary' gives the final segment 'primary:'.
	 */
	public Uri getDocumentTreeUri() {
		String uuid = getUuid();
		if (!UUID_UNKNOWN.equals(uuid)) {
			Uri.Builder path = new Uri.Builder()
					.scheme(ContentResolver.SCHEME_CONTENT)
					.authority("com.android.externalstorage.documents")
					.path("tree");
			Pattern pattern = VolumeBase.volumeIdPattern;
			return path.appendPath(uuid + ":").build();
		}
		return null;
	}
	
	/**
	 * API 29 and later ask the volume for its own tree intent, and 24–28 go through
	 * StorageVolumeHelper. Older levels get a bare OPEN_DOCUMENT_TREE action with no volume
	 * attached.
	 */
	public Intent getIntent() {
		if (Build.VERSION.SDK_INT >= 29) {
			return getStorageVolume().createOpenDocumentTreeIntent();
		}
		if (Build.VERSION.SDK_INT >= 24) {
			return StorageVolumeHelper.createOpenIntent(getStorageVolume());
		}
		return new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
	}
	
	@Override
	public String getName() {
		return getVolumeLabel(null);
	}
	
	@Override
	public String getPath() {
		// An unknown directory is logged and reported as an empty string rather than null.
		File dir = getDir();
		if (dir == null) {
			Logger.getLogger("LorsalorStorageVolume").warning("Could not get path");
			return "";
		}
		return dir.getAbsolutePath();
	}
	
	/**
	 * getState, getVolumeLabel, isPrimary and isRemovable share one rule: API 24 and later query
	 * the wrapped volume, and older levels return the parsed field.
	 */
	@Override
	public String getState() {
		if (Build.VERSION.SDK_INT >= 24) {
			return StorageVolumeHelper.getState(getStorageVolume());
		}
		return mState;
	}
	
	public StorageVolume getStorageVolume() {
		return StorageVolumeHelper.asStorageVolume(mStorageVolume);
	}
	
	public String getVolumeLabel(Context context) {
		if (Build.VERSION.SDK_INT >= 24) {
			return StorageVolumeHelper.getDescription(getStorageVolume(), context);
		}
		return mUserLabel;
	}
	
	@Override
	public int hashCode() {
		// Hashes the UUID alone, so volumes that are equal under equals also hash alike.
		return getUuid().hashCode();
	}
	
	public boolean isPrimary() {
		if (Build.VERSION.SDK_INT >= 24) {
			return StorageVolumeHelper.isPrimary(getStorageVolume());
		}
		return mPrimary;
	}
	
	public boolean isRemovable() {
		if (Build.VERSION.SDK_INT >= 24) {
			return StorageVolumeHelper.isRemovable(getStorageVolume());
		}
		return mRemovable;
	}
	
	/**
	 * The primary volume gets -1; otherwise VolumeBase parses the UUID. A UUID that fails to parse
	 * is logged and replaced by its String hash code widened to long.
	 */
	public long parseVolumeId() {
		if (isPrimary()) {
			return VOLUME_ID_PRIMARY;
		}
		Long id = VolumeBase.parseVolumeId(getUuid());
		if (id == null) {
			Log2.logMessage(Level.WARNING, TAG, "Failed to parse UUID: " + getUuid());
			return (long) getUuid().hashCode();
		}
		return id.longValue();
	}
	
	@Override
	public String toString() {
		return "StorageVolume{path=" + mPath + "}";
	}
	
	private File getFile(Parcel parcel) {
		return getFile(parcel.readString());
	}
	
	public String getUuid()
	{
		String id;
		if (Build.VERSION.SDK_INT >= 24) {
			id = StorageVolumeHelper.getUuid(getStorageVolume());
		} else {
			id = mFsUuid;
		}
		// A null UUID becomes 'primary' for the primary volume and 'FFFF-FFFF' otherwise, so this
		// method never returns null.
		if (id == null) {
			id = isPrimary() ?
						UUID_PRIMARY :
						UUID_UNKNOWN;
		}
		return id;
	}
}
