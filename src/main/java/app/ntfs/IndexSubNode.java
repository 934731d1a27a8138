/*
 * A final UsbDriver that only passes its DirtyNode parent on.
 */
package app.ntfs;

public final class IndexSubNode
extends UsbDriver
{
   public IndexSubNode(DirtyNode parent)
   {
      super(parent);
   }
}
