/*
 * Holds a user and a group SID as raw bytes, flags and two ACLs, and formats them for display;
 * toString includes the default ACL but never the access ACL.
 */
package app.ntfs;

import app.thumbnail.ImageSource;

import java.nio.ByteBuffer;

public final class OwnerInfo {

    public short flags;
    public byte[] user;
    public byte[] group;
    public ImageSource accessAcl;
    public ImageSource defaultAcl;

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder().append("User: ");
        stringBuilder.append(NtfsRecords.toSid(ByteBuffer.wrap(user)));
        stringBuilder.append(" Group: ");
        stringBuilder.append(NtfsRecords.toSid(ByteBuffer.wrap(group)));
        stringBuilder.append(" Flags: ");
        stringBuilder.append("0x");
        // The mask prints the short as unsigned, so -1 shows as ffff.
        stringBuilder.append(Integer.toHexString((int) flags & 0xFFFF));
        if (defaultAcl != null) {
            stringBuilder.append(' ').append(defaultAcl);
        }
        return stringBuilder.toString();
    }
}
