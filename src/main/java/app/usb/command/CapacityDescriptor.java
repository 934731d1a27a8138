/*
 * Holds the latest BlockInfo for a LUN. Until apply supplies one, it reports a block size of 0 and
 * a block count of -1.
 */
package app.usb.command;

public class CapacityDescriptor extends Lun {
	private BlockInfo capacityData;
	
	public CapacityDescriptor(byte lun, InquiryData inquiry) {
		super(lun, inquiry);
	}

	@Override
	public int getBlockSize() {
		return capacityData == null ? 0 : capacityData.getBlockSize();
	}

	@Override
	public long getBlockCount() {
		return capacityData == null ? -1L : capacityData.getBlockCount();
	}

	@Override
	public void apply(BlockInfo data) {
		this.capacityData = data;
	}
}
