/*
 * Reports a device's block count and block size; Lun.apply accepts one.
 */
package app.usb.command;

public interface BlockInfo {
    long getBlockCount();

    int getBlockSize();
}
