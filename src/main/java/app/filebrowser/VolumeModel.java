package app.filebrowser;

import app.bits.FileSystem;
import app.media.ImageUtils;
import app.media2.MediaEntry;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The list state of one opened volume. Subclasses narrow the listing to the media types of a mask
 * through selectType. typeSet gathers the extensions of the files listed, for the type filter.
 * As a FileSource it hands out the selection, for the file actions.
 */
public abstract class VolumeModel extends ResultBase implements FileSource {
    public final NexusViewerApplication app;
    public final FileSystem fileSystem;
    public final Set<String> typeSet = ConcurrentHashMap.newKeySet();

    public VolumeModel(NexusViewerApplication app, FileSystem fileSystem) {
        super(app);
        this.app = app;
        this.fileSystem = fileSystem;
        subtitle.setValue(fileSystem.getLabel());
    }

    /**
     * Narrows the list to the types of the mask that this model supports; returns the type chosen.
     */
    public abstract byte selectType(byte mask);

    @Override
    public void setItems(List list) {
        typeSet.clear();
        addTypes(list);
        super.setItems(list);
    }

    @Override
    public void addItems(ArrayList list) {
        addTypes(list);
        super.addItems(list);
    }

    @Override
    public final Collection getItems() {
        synchronized (selection) {
            return new HashSet(selection);
        }
    }

    @Override
    public final FileSystem getFileSystem() {
        return fileSystem;
    }

    public final void addTypes(List list) {
        for (Object item : list) {
            if (item instanceof MediaEntry && !((MediaEntry) item).file.isDirectory()) {
                String extension = ImageUtils.getExtension(((MediaEntry) item).file.getName());
                if (extension != null) typeSet.add(extension);
            }
        }
    }
}
