/*
 * Drives a USB mass storage device over the Bulk-Only transport. openInterface finds the bulk
 * endpoints, claims the interface, creates the transport and allocates the 31-byte command block
 * and the 13-byte status block, and it must succeed before transferBuffers is used. Each
 * transferBuffers attempt sends a command block and moves data through transferData. It then takes
 * the status block either from the data buffer after a short transfer or from a separate read, and
 * checkStatus validates it. Transfer failures go through recoverTransfer, which clears stalls, and
 * handleError, which sends a mass storage reset and clears both endpoints.
 */
package app.usb.command;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import app.logging.Log2;
import app.text.ErrorMessages;
import app.ntfs.UsbDriver;
import app.scsi.SenseCodes;
import app.usb2.AsyncBulkTransfer;
import app.usb2.UnsupportedBulkTransfer;
import app.usb2.UsbException;
import app.util.ByteUtils;
import ntfs.log.LogPage;

import com.lorsalor.usb.mass.MassStorageInterface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bulk-Only transport over a claimed USB interface. openInterface must succeed before transfers,
 * since it finds the endpoints and allocates the command and status buffers.
 */
public final class UsbMassStorage extends MassStorageInterface {
	public final String deviceName;
	/**
	 * The low 32 bits hold a value derived from the signing certificate and never change; the high
	 * 32 bits go up by one for each send attempt in transferBuffers.
	 */
	public final AtomicLong tagCounter;
	public ByteBuffer commandBuffer;
	public LogPage commandTemplate;
	/**
	 * Starts as the unsupported placeholder, which isOpen treats as closed, until openInterface
	 * claims the interface; releaseInterface puts the placeholder back.
	 */
	public UsbDriver transport = new UnsupportedBulkTransfer();

	public UsbMassStorage(UsbMassDevice device, UsbInterface usbInterface, UsbDeviceConnection connection, String deviceName) {
		super(device, usbInterface, connection);
		this.deviceName = deviceName;
		Context context = device.context;
		AtomicLong counter;
		// Seed the tag counter from the app's signing certificate
		try {
			Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			int i = 0;
			ByteBuffer signature = ByteBuffer.wrap(signatures[0].toByteArray());
			ByteUtils.transform(signature.array(), signature.array());
			// Looks for the first byte equal to 56 and reads the int just after it. The bound
			// capacity-5 keeps getInt in range, and when no such byte exists the int at capacity-5
			// is read.
			for (; i < signature.capacity() - 5; i++) {
				if (signature.get(i) == 56) {
					i++;
					break;
				}
			}
			// The int is read big-endian, the default for ByteBuffer.wrap, then XORed with the
			// constant and masked to an unsigned 32-bit value, so the counter starts with a zero
			// high word.
			counter = new AtomicLong((signature.getInt(i) ^ 0x8c6e8a6fL) & 0xffffffffL);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package name cannot be found, construction fails with an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		tagCounter = counter;
	}

	@Override
	public final int openInterface() {
		// Return codes: -4 session not open, -2 no bulk IN endpoint, -3 no bulk OUT endpoint, -1
		// claim refused, 0 success. When several bulk endpoints share a direction, the last one
		// found is kept.
		if (!context.isOpen())
			return -4;
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
    			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
					inEndpoint = endpoint;
				else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
					outEndpoint = endpoint;
			}
		}
		if (inEndpoint == null)
			return -2;
		if (outEndpoint == null)
			return -3;

        UsbDeviceConnection connection = this.connection;
        final UsbInterface usbInterface = this.usbInterface;
        // A plain claim is tried first; force is used only if that is refused, which lets Android
        // disconnect a kernel driver that holds the interface.
        boolean claim = connection.claimInterface(usbInterface, false);
		if (!claim) {
			Log2.log(Level.INFO,"Mass", "forcing connect...");
			claim = connection.claimInterface(usbInterface, true);
		}
		if (claim) {
			// The transport must exist before initBuffers runs, because initBuffers asks it about
			// buffered data when allocating the status buffer.
			transport = UsbDriver.create(connection, deviceName, new UsbEndpoint[]{inEndpoint, outEndpoint});
			if (UsbMassDevice.isUasDevice(context.device)) {
				// UAS capable devices are driven in Bulk-Only mode
				Log2.log(Level.WARNING,"Mass","claimInterface","UAS device forcing BOT mode");
				// If the alternate setting read back differs from this interface's setting,
				// setInterface selects it again; a negative result skips this step.
				int max = readAlternateSetting();
				if (max >= 0 && max != usbInterface.getAlternateSetting() ) {
					Log2.log(Level.WARNING,"Mass", "forceBot", "Wrong Interface expected=" + usbInterface.getAlternateSetting() + " got=" + max);
					connection.setInterface(usbInterface);
				}
				try {
					// A failed reset here is only logged, and open still returns 0.
					handleError(1);
				} catch (UsbException ex) {
					Log2.logWithThrowable(Level.WARNING, "Mass", "forceBot()-resetRecovery() failed", ex);
				}
			}
			initBuffers();
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public final boolean useDirectBuffers() {
		return transport.hasBufferedData();
	}

	@Override
    public final void transferBuffers(Command command, ByteBuffer[] buffer, int blockCount) throws UsbException, CommandFailedException {
		// remaining is the total number of bytes left across all buffers, and it is the expected
		// data length for every attempt.
		int remaining=0;
		if (buffer.length==1) {
			remaining=buffer[0].remaining();
		} else for (ByteBuffer nioBuffer : buffer) {
			remaining += nioBuffer.remaining();
		}

		// Fills the Bulk-Only command block: command.tag goes to bytes 8..11, the direction byte
		// from getErrorCode to byte 12, the LUN to 13, the command length to 14 and the command
		// bytes from 15 on. A command buffer larger than 16 bytes would overflow the 31-byte
		// block.
		commandBuffer.putInt(8, command.tag);
		commandBuffer.put(12, (byte) command.getErrorCode());
		commandBuffer.put(13, command.lun);
		ByteBuffer commandBytes = command.buffer;
		((Buffer) commandBytes).clear();
		// commandBytes is cleared first, so its whole capacity is copied and that capacity is the
		// stored length.
		commandBuffer.put(14, (byte) commandBytes.capacity());
		((Buffer) commandBuffer).position(15);
		commandBuffer.put(commandBytes);

		// Each pass is one attempt, and blockCount limits their number. With blockCount 0, or once
		// every attempt has been retried, the method throws with code 2.
		for (int i = 0; i < blockCount; i++) {
			// The high word of the counter is the tag, the low word stays the seed
			long newTag = tagCounter.addAndGet(0x100000000L);
			// The little-endian putLong writes the seed's low word to bytes 0..3 and the high word
			// to bytes 4..7. For example, a counter of 0x00000001_ABCD1234 becomes
			// 0x00000002_ABCD1234 and puts 2 in bytes 4..7, which command.flags keeps for matching
			// against the status block's tag.
			commandBuffer.putLong(0, newTag);
			command.flags = commandBuffer.getInt(4);
			((Buffer) commandBuffer).clear();
			// Send the Command
			int sent = transport.readBuffer(commandBuffer, outEndpoint, 5000);
			// Anything other than a full 31-byte send skips this attempt; a stalled OUT endpoint
			// is cleared first.
			if (sent != 31) {
				if (transport.isStalled(outEndpoint)) {
					transport.clearEndpoint(outEndpoint);
					Log2.log(Level.WARNING,"Mass", "Send Command Failed: stall "+ command);
				} else {
					Log2.log(Level.SEVERE,"Mass", "Send Command Failed rc=" + sent + " (" + command + ") ");
				}
				continue;
			}
			try {
				LogPage logPage = null;
				int readBytes = 0;
				if (remaining > 0) {
					// Get data from the device to or from the buffer
					readBytes = transferData(command, buffer, remaining);
					// A negative count means transferData has already tried recovery; the buffers
					// go back to their marks before the next attempt.
					if (readBytes < 0) {
						resetBuffers(buffer);
						continue;
					}
					if (readBytes != remaining) {
						// SHORT IO, check for a status block in the buffer that is valid
						ByteBuffer nioBuffer = buffer[0];
						if (command instanceof Transfer) {
							// offset is where this transfer began in the first buffer, and
							// transfer returns where its payload ends. A status block is looked
							// for there only when remainingOffset exceeds readBytes by at most 13.
							int offset = nioBuffer.position()-readBytes;
							int remainingOffset = ((Transfer) command).transfer(offset, nioBuffer);
							if (remainingOffset-readBytes <= 13 ) {
								// If there are too many remaining then assume offset is wrong
								logPage = LogPage.sliceAt(offset+remainingOffset, nioBuffer);
								if (!(logPage.buffer.getInt(0) == 0x53425355 && logPage.buffer.getInt(4) == command.flags))
									logPage = null;
								if (null!=logPage)Log2.log(Level.FINE,"Mass","Command I ("+ command.toString() +") found status AFTER payload");
							}
						}
						// Otherwise, if at least 13 bytes were read, the start of the buffer is
						// tested; for example, a 512-byte read that returned only 13 bytes may
						// hold just the status block. Either slice is accepted only if it carries
						// the status signature and this attempt's tag.
						if (null==logPage && readBytes>=13) {
							logPage = LogPage.sliceAt(0,nioBuffer);
							if (!(logPage.buffer.getInt(0) == 0x53425355 && logPage.buffer.getInt(4) == command.flags))
								logPage = null;
							if (null!=logPage)Log2.log(Level.FINE,"Mass","Command I ("+ command.toString() +") found status IN payload");
						}
					}
				}
				if (null==logPage) {
					// Read the status block
					logPage = commandTemplate;
					// The separate status read must return exactly 13 bytes. Otherwise the buffers
					// are rewound, a reset recovery is done and the attempt is retried.
					int ok = logPage.readWithRetry(transport, inEndpoint, command.getMaxDataLength());
					if (ok != 13) {
						Log2.log(Level.WARNING,"Mass", "Retrying Command S (" + command.toString() + ") " + ok+"!=13");
						resetBuffers(buffer);
						handleError(3);
						continue;
					}
				}
				checkStatus(logPage, command);
				// After a good status, a full transfer or any Transfer command ends successfully;
				// other short transfers are retried as underruns.
				if (remaining == readBytes || command instanceof Transfer)
					return;
				Logger logger = Logger.getLogger("Mass");
				logger.log(Level.WARNING, "Retrying Command (" + command + ") underrun " + readBytes+"!="+remaining);
				resetBuffers(buffer);
			} catch (CommandFailedException ex) {
				Log2.log(Level.WARNING,"Mass", "Command Failed (" + command + ") " + ex.getMessage());
				resetBuffers(buffer);
				throw ex;
			} catch (UsbException ex) {
				Log2.log(Level.SEVERE,"Mass", "Command Failed (" + command + ") " + ex);
				resetBuffers(buffer);
				throw ex;
			}
		}
		throw new CommandFailedException("Command Failed (" + command + " too many retries", command, 2);
	}
	@Override
	public final boolean isOpen() {
		return !(transport instanceof UnsupportedBulkTransfer);
	}
	@Override
	public final byte readMaxLun() throws IOException {
		// Issue GET MAX LUN unless the device is listed as not supporting it
		byte max = 0;
		// The lookup key puts the vendor id in the high half and the product id in the low half.
		// For example, vendor 0x1234 and product 0x5678 give 0x12345678, matching the 8-hex-digit
		// entries of UsbMassDevice.noMaxLunList.
		if (Arrays.binarySearch(UsbMassDevice.noMaxLunList, context.device.getVendorId() << 16 | context.device.getProductId()) < 0) {
			byte[] buffer = new byte[1];
			buffer[0] =(byte) 0x10;
			//  REQUEST_GET_MAX_LUN, class request to the interface
			int rc = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01, 0xFE, 0, usbInterface.getId(), buffer, buffer.length, 5000);
			if (rc == 1) {
				max = buffer[0];
				// Only a maximum LUN index from 0 to 15 is accepted.
				if (max < 0 || max > 15)
					throw new IOException(ErrorMessages.format(max, "Invalid Max LUN: "));
			} else {
				// When GET MAX LUN fails, a standard GET_STATUS to the interface checks that the
				// device still answers; if it does, a single LUN (0) is reported, and if it
				// doesn't, a UsbException is thrown.
				Log2.write(Level.WARNING,MassStorageInterface.PATTERN_BYTES, "Failed");
				byte[] blank = new byte[2];
				// GET_STATUS of the interface
				rc = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_STANDARD | 0x01, 0, 0, usbInterface.getId(), blank, 2, 250);
				if (rc < 0) {
					throw new UsbException(-2, "Failed Max LUN recover.");
				}
				return 0;
			}
		}
		return max;
	}
	@Override
	public final int getMaxPacketSize() {
		// Only valid after openInterface has found inEndpoint.
		return inEndpoint.getMaxPacketSize();
	}
	@Override
	public final void releaseInterface() {
		// Only a real transport is reset. Swapping in the placeholder makes isOpen false and makes
		// a second release skip the reset.
		if (!(transport instanceof UnsupportedBulkTransfer)) {
			transport.reset();
			transport = new UnsupportedBulkTransfer();
		}
		super.releaseInterface();
	}

	@Override
	public final void handleError(int sense) throws UsbException {
		Log2.log(Level.WARNING,"Mass", "MassStorageReset");
		// Bulk-Only Mass Storage Reset, class request to the interface
		int rc = connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01, 0xFF, 0, usbInterface.getId(), null, 0, 250);
		// Endpoint halts are cleared only after the reset request is accepted; sense is used only
		// in the failure message.
		if (rc >= 0) {
			// Clear the input and output pipe
			transport.clearEndpoint(inEndpoint);
			transport.clearEndpoint(outEndpoint);
		} else {
			throw new UsbException(-2, "Mass Storage Reset Failed P: " + SenseCodes.describe(sense));
		}
	}
	public final void checkStatus(LogPage nioBuffer, Command command) throws UsbException, CommandFailedException {
		if (nioBuffer.buffer.getInt(0) != 0x53425355) // 'USBS' signature
			throw new CommandFailedException("Bad Command Signature", command, 3);
		// dispatch on status
		switch (nioBuffer.buffer.get(12)) {
			// Status 2 resets the device and throws. Status 0 checks the tag. Any other status
			// calls command.execute, and because default comes before case 0 in the switch, the
			// tag check still runs if execute returns.
			case 2:
				// Phase Error
				handleError(3);
				throw new ScsiFailureException("Phase Error", command, 3);
			default:
				// Reports the failed status by throwing
				command.execute(this);
			case 0:
				// Check Tag of Response
				if (nioBuffer.buffer.getInt(4) != command.flags) {
					Log2.log(Level.INFO,"Mass", "Tag Mismatch C: (" + command + ") " + command.flags + "!=" + nioBuffer.buffer.getInt(4));
					// A tag mismatch triggers a reset but does not fail the command.
					handleError(3);
				}
				break;
		}
	}

	/**
	 * Replaces both buffers: the status block is wrapped in a LogPage, and the command block is
	 * set to little-endian order as the Bulk-Only fields require.
	 */
	public final void initBuffers() {
		// Status block buffer
        commandTemplate = new LogPage(6, UsbDriver.allocateBuffer(13, transport.hasBufferedData()));
		// Command block buffer
        commandBuffer = allocateBuffer(31);
	    commandBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Only a stalled endpoint is recovered. After clearing it, a status read on the IN endpoint is
	 * tried, with room for amountLeft extra bytes when the IN endpoint itself stalled. Returns
	 * true only when exactly 13 bytes arrive, checkStatus passes, and the residue at offset 8 is 0
	 * or amountLeft.
	 */
	public final boolean recoverTransfer(UsbEndpoint endpoint, int amountLeft, Command command) throws UsbException, CommandFailedException {
		if (transport.isStalled(endpoint)) {
			transport.clearEndpoint(endpoint);
			ByteBuffer recoveryBuffer = UsbDriver.allocateBuffer(endpoint==inEndpoint?amountLeft + 13:13, transport.hasBufferedData());
			int ok = transport.readBuffer(recoveryBuffer, inEndpoint, 5000);
			if (ok == 13) {
				checkStatus(LogPage.sliceAt(0,recoveryBuffer), command);
				int left = recoveryBuffer.getInt(8);
				if (left == 0 || left == amountLeft)
					return true;
			}
		}
		return false;
	}
	/**
	 * Buffer.reset needs a mark already set on each buffer by the caller, or it throws
	 * InvalidMarkException. With an AsyncBulkTransfer, fresh buffers are allocated and the current
	 * command block is copied into the new one, positioned at 0 for the next send.
	 */
	public final void resetBuffers(ByteBuffer[] buffer) {
		for (ByteBuffer nioBufferS:buffer) {
			((Buffer) nioBufferS).reset();
		}
		if (transport instanceof AsyncBulkTransfer) {
			ByteBuffer previous = commandBuffer;
			initBuffers();
			((Buffer) previous).clear();
			commandBuffer.put(previous);
			((Buffer) commandBuffer).clear();
		}
	}

	/**
	 * Transfer the data to or from the device
	 *
	 * @param command   The command containing the information to read or write.
	 * @param buffers    the buffers of the data to read or write.
	 * @param remaining the remaining size of the data
	 * @return the number of read or written bytes, or -1 if the transfer failed and should be
	 * retried, including when a failed transfer was recovered.
	 */
	public final int transferData(Command command, ByteBuffer[] buffers, int remaining)
		throws UsbException, CommandFailedException {
		// A getErrorCode of -128 (0x80 as a signed byte) selects the IN endpoint, and anything
		// else selects OUT. blockLength serves as the timeout in milliseconds.
		int io = command.getErrorCode();
		int realTimeFactor = command.blockLength;
		UsbEndpoint endpoint = (io == -128) ? inEndpoint : outEndpoint;
		long startTime = SystemClock.uptimeMillis();
		int readBytes = transport.readBuffers(buffers, endpoint, realTimeFactor);
		// A failure that returns before the timeout has elapsed is retried once after 1 ms; a
		// failure that used up the whole timeout is not retried.
		if (readBytes < 0 && SystemClock.uptimeMillis() - startTime < realTimeFactor) {
			// Failed before the timeout ran out, try once more
			try {
				Thread.sleep((1));
			} catch (InterruptedException ex) {
				throw new CommandFailedException("Interrupted", command, 2);
			}
			readBytes = transport.readBuffers(buffers, endpoint, realTimeFactor);
			Level level;
			String msg;
			if (readBytes == remaining) {
				level = Level.INFO;
				msg = "recovered";
			} else {
				level = Level.WARNING;
				msg = ErrorMessages.mismatch(readBytes, remaining, "recovery failed ", "!=");
			}
			Log2.log(level,"Mass", "Command I (" + command.toString() + ") transfer fast fail: " +msg);
		}
		// ACK amount found
		if (readBytes == remaining || endpoint == inEndpoint && readBytes > 0) {
			return readBytes;
		}
		// An IN transfer that returns any positive count is passed back so the caller can look for
		// a status block. Otherwise, partial progress reduces remaining; for example, an OUT of
		// 4096 bytes that wrote 1024 leaves 3072 for recoverTransfer to match.
		if (readBytes > 0) {
			remaining -= readBytes;
		}
		// Recovery is tried on the endpoint that was used, then on IN, and finally as a reset
		// recovery. Every path returns -1, so transferBuffers rewinds and retries.
		if (recoverTransfer(endpoint, remaining, command)) {
			Log2.log(Level.WARNING,"Mass", "Retrying Command I (" + command.toString() + "), transferred failed but recovered 1");
			return -1;
		}
		if (recoverTransfer(inEndpoint, remaining, command)) {
			Log2.log(Level.WARNING,"Mass", "Retrying Command  I (" + command.toString() + "), transferred failed but recovered 2");
			return -1;
		}
		Log2.log(Level.SEVERE,"Mass", "Retrying Command I (" + command.toString() + "), resetRecovery()");
		handleError(2);
		return -1;
	}

}
