/*
 * Parses a storage info dataset, keeping the storage id passed in and reading two strings at
 * offset 26 as the volume name and identity.
 */
package app.mtp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ObjectInfo extends MtpDataset
{
    public final int storageId;
    public final String name;
    public final String identity;

    public ObjectInfo(final int storageId, final ByteBuffer data)
	{
    	super(data);
        this.storageId = storageId;
        // the strings follow the fixed-size fields
        ((Buffer) data).position(26);
        name = readString();
        identity = readString();
    }
}
