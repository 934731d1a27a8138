/*
 * A Dirtyable that also takes a UsbDriver value through process.
 */
package app.ntfs;

public interface DirtyNode extends Dirtyable {
    void process(UsbDriver value);
}
