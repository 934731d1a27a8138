/*
 * Drives a SCSI mass-storage interface over four bulk pipes: a command pipe, a status pipe and one
 * data pipe per direction, exchanging commands, statuses and data-phase notices as information
 * units (IUs). openInterface must succeed first, because it fills the endpoint fields, claims the
 * interface and starts the asynchronous engine in usbFs. readMaxLun sends REPORT LUNS and fills
 * lunIds, which executeCommand indexes by each command's LUN. transferBuffers gathers or scatters
 * several buffers through a reusable direct spare buffer and passes a single buffer to
 * executeCommand. executeCommand retries the exchange and decodes each status IU with
 * parseSenseResponse.
 */
package app.usb.command;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.logging.Log;
import app.uas.EndpointTypeDescriptor;
import app.usb2.UsbException;
import app.usb3.ConfigurationDesc;
import app.usb3.ContainerDesc;
import app.usb3.DescriptorFactory;
import app.usb3.DescriptorParser;
import app.usb3.Descriptor;
import app.usb3.DeviceDesc;
import app.usb3.EndpointDesc;
import app.usb3.InterfaceDesc;

import com.lorsalor.usb.AsyncIoException;
import com.lorsalor.usb.UsbFs;
import com.lorsalor.usb.mass.MassStorageInterface;

import lombok.SneakyThrows;

import ntfs.log.LogPage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BulkMassStorage extends MassStorageInterface {
	public final UsbFs usbFs = new UsbFs();
	/**
	 * Starts as a single LUN id of 0, so executeCommand can index LUN 0 before readMaxLun has run.
	 */
	public long[] lunIds = {0L};
	/**
	 * openInterface stores the command pipe in inEndpoint2 and the status pipe in outEndpoint2,
	 * next to the inherited data endpoints.
	 */
	public UsbEndpoint inEndpoint2, outEndpoint2;
	public byte inAddress, outAddress; //Endpoint addresses of inEndpoint2 and outEndpoint2
	public ArrayDeque[] queues;
	/**
	 * True when the data-in endpoint has a 1024-byte max packet size; executeCommand then sends
	 * all IUs and data in one streamed request.
	 */
	public boolean highSpeed;
	/**
	 * At most one transferBuffers call holds this buffer at a time: getSpareBuffer takes it and
	 * nulls the field, and it is put back only when the call ends normally.
	 */
	public ByteBuffer spareBuffer;

	public BulkMassStorage(UsbMassDevice context, UsbInterface usbInterface, UsbDeviceConnection connection) {
		super(context, usbInterface, connection);
	}

	@Override
	public byte readMaxLun() throws CommandFailedException, UsbException {
		// The CDB asks for 24 bytes: an 8-byte header plus two 8-byte LUN entries, which matches
		// the buffer below.
		final Command command = new ReportLunsCommand(ReportLunsCommand.REPORT_LUNS_CDB, (byte) 0);
		command.tag = 24;
		final ByteBuffer buffer = ByteBuffer.allocateDirect(24);
		buffer.order(ByteOrder.BIG_ENDIAN);
		transferBuffer(command, buffer);
		// The header's first int is the list length in bytes, capped by the 16 bytes of entries
		// that fit. For example, a reported length of 32 gives min(32, 16) / 8 = 2 ids, and a
		// length of 8 gives 1.
		final int count = Math.min(buffer.getInt(0), buffer.limit() - 8) / 8;
		final long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = buffer.getLong(i * 8 + 8);
		}
		lunIds = ids;
		//Identical first two LUN ids count as a single LUN
		if (count > 1 && ids[0] == ids[1]) {
			return 0;
		}
		// Returns the highest LUN index; an empty list gives count 0 and therefore -1.
		return (byte) (count - 1);
	}

    /**
     * Sets up the pipes. Returns 0 on success, else the first failure: -10
     * closed, -1 no configuration, -2 no matching interface, -3 fewer than four endpoints, -4 to
     * -7 a missing pipe, -9 claim failed, -8 async init failed.
     */
    @Override
	public int openInterface() {
		if (!context.isOpen()) return -10;
		final UsbInterface foundInterface = usbInterface;
		final UsbDeviceConnection newConnection = connection;
		final byte[] rawDescriptors = newConnection.getRawDescriptors();
		final DescriptorParser parser = new DescriptorParser();
		//Factory for the mass storage class (0x08), SCSI subclass (0x06)
		parser.classFactories.put(0x0806, new DescriptorFactory(1));
		final DeviceDesc deviceDesc = new DeviceDesc(ByteBuffer.wrap(rawDescriptors));
		final ByteBuffer buffer = ByteBuffer.wrap(rawDescriptors);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Byte 0 of the device descriptor is its length, so parsing starts at the first descriptor
		// after it.
		buffer.position(deviceDesc.buffer.get(0) & 0xFF);
		// parents acts as a stack of open container descriptors, rooted at the device descriptor.
		final ArrayList<ContainerDesc> parents = parser.parents;
		parents.clear();
		parents.add(deviceDesc);
		// The loop ends only if each factory call moves the buffer past the descriptor it reads.
		while (buffer.hasRemaining()) {
			// Byte 1 of every descriptor is its type.
			final byte type = buffer.get(buffer.position() + 1);
			// The factory of the current interface class is tried first, and the default factory
			// is used when it returns null.
			Descriptor descriptor = parser.classFactory != null ? parser.classFactory.create(type, buffer) : null;
			if (descriptor == null) {
				descriptor = parser.defaultFactory.create(type, buffer);
			}
			if (descriptor instanceof InterfaceDesc) {
				//Switch to the factory of the interface class and subclass
				final ByteBuffer ifaceData = ((InterfaceDesc) descriptor).buffer;
				// Bytes 5 and 6 are the interface class and subclass. For example, 0x08 and 0x06
				// give key 0x0806, the factory registered above, while any other interface maps to
				// null and only the default factory applies.
				parser.classFactory = parser.classFactories.get((ifaceData.get(5) & 0xFF) << 8 | ifaceData.get(6) & 0xFF);
			}
			ContainerDesc parent = null;
			// Search from the innermost container outward, and drop every container above the one
			// that accepts the descriptor. A new interface descriptor therefore closes the
			// previous interface and its endpoints.
			for (int i = parents.size() - 1; i >= 0; i--) {
				final ContainerDesc candidate = parents.get(i);
				if (descriptor.accepts(candidate)) {
					parents.subList(i + 1, parents.size()).clear();
					parent = candidate;
					break;
				}
			}
			if (parent != null) {
				parent.children.add(descriptor);
				if (descriptor instanceof ContainerDesc) {
					parents.add((ContainerDesc) descriptor);
				}
				continue;
			}
			// A descriptor that no open container accepts is logged and dropped, and parsing
			// continues.
			Log.LOGGER.logp(Level.WARNING, DescriptorParser.TAG, null,
					"Parent not found for ".concat(String.valueOf(descriptor)), (Throwable) null);
		}

		final ConfigurationDesc configDesc = (ConfigurationDesc) ContainerDesc.findChild(deviceDesc, ConfigurationDesc.class);
		if (configDesc == null) return -1;
		final int interfaceId = foundInterface.getId();
		final byte alternateSetting = (byte) foundInterface.getAlternateSetting();
		InterfaceDesc ifaceDesc = null;
		for (final Descriptor descriptor : Collections.unmodifiableList(configDesc.children)) {
			if (!(descriptor instanceof InterfaceDesc)) {
				continue;
			}
			final InterfaceDesc candidate = (InterfaceDesc) descriptor;
			// Bytes 2 and 3 are the interface number and alternate setting; these must match the
			// Android UsbInterface being opened.
			if ((candidate.buffer.get(2) & 0xFF) == interfaceId && candidate.buffer.get(3) == alternateSetting) {
				ifaceDesc = candidate;
				break;
			}
		}
		if (ifaceDesc == null) return -2;
		final List<EndpointDesc> endpoints = getEndpointDescs(ifaceDesc);
		// Four endpoints are needed, one for each pipe.
		if (endpoints.size() < 4) {
	        return -3;
        }
		// Keyed by address, so that each parsed endpoint descriptor can be paired with the Android
		// UsbEndpoint object. An address that the UsbInterface lacks yields null, which the checks
		// below catch.
		final HashMap<Integer, UsbEndpoint> endpointMap = new HashMap<>();
		for (int i = 0; i < foundInterface.getEndpointCount(); i++) {
			final UsbEndpoint endpoint = foundInterface.getEndpoint(i);
			endpointMap.put(endpoint.getAddress(), endpoint);
		}
		for (EndpointDesc endpointDesc : endpoints) {
			final EndpointTypeDescriptor child = (EndpointTypeDescriptor) ContainerDesc.findChild(endpointDesc, EndpointTypeDescriptor.class);
			if (child == null) {
				continue;
			}
			// Byte 2 of the pipe-usage descriptor gives the pipe ID. Endpoints without that
			// descriptor are skipped, and when two endpoints share a pipe ID the later one wins.
			switch (child.buffer.get(2)) {
				case 1: //Command pipe
					inEndpoint2 = endpointMap.get(endpointDesc.getAddress());
					inAddress = (byte) endpointDesc.getAddress();
					break;
				case 2: //Status pipe
					outEndpoint2 = endpointMap.get(endpointDesc.getAddress());
					outAddress = (byte) endpointDesc.getAddress();
					break;
				case 3: //Data in pipe
					inEndpoint = endpointMap.get(endpointDesc.getAddress());
					break;
				case 4: //Data out pipe
					outEndpoint = endpointMap.get(endpointDesc.getAddress());
					break;
			}
		}
		if (inEndpoint2 == null) {
			return -4;
		} else if (outEndpoint2 == null) {
			return -5;
		} else if (inEndpoint == null) {
			return -6;
		} else {
			// highSpeed is evaluated only after the command, status and data-in pipes have all
			// been found.
			highSpeed = inEndpoint.getMaxPacketSize() == 1024;
		}
		if (outEndpoint == null) {
			return -7;
		}
		// Claiming is tried first without forcing and then with force set, which lets Android
		// detach a kernel driver that holds the interface.
		boolean claimResult = newConnection.claimInterface(foundInterface, false);
		if (!(claimResult) && !(claimResult = newConnection.claimInterface(foundInterface, true))) {
			return -9;
		}
		newConnection.setInterface(foundInterface);

		// Initialize asynchronous bulk transfers
		AsyncIoException aioe = new AsyncIoException(0, 0);
		if (usbFs.bulkTransferAsyncInit(aioe) != 0) {
			return -8;
		}

		// Streams are allocated only in high-speed mode, for the data-out, data-in and status
		// endpoints. The last argument is buff.position(), which is 3 after the three puts.
		if (highSpeed) {
			final ByteBuffer buff = ByteBuffer.allocateDirect(3);
			buff.put((byte) outEndpoint.getAddress());
			buff.put((byte) inEndpoint.getAddress());
			buff.put((byte) outEndpoint2.getAddress());
			usbFs.allocStreams(newConnection.getFileDescriptor(), 2, buff, buff.position());
		}

		final int maxProbe = Math.max(Math.max(Math.max(outEndpoint.getEndpointNumber(),
				outEndpoint2.getEndpointNumber()),
				inEndpoint2.getEndpointNumber()),
				inEndpoint.getEndpointNumber());
		// Sized by the highest endpoint number, so a queue can be indexed directly by endpoint
		// number. For example, endpoint numbers 1 to 4 give five deques, indexed 0 to 4.
		queues = new ArrayDeque[maxProbe + 1];
		for (int i = 0; i < queues.length; ++i) {
			queues[i] = new ArrayDeque();
		}

		return 0;

	}

	/**
	 * Collects the endpoint children in descriptor order and skips other child descriptors.
	 */
	private static List<EndpointDesc> getEndpointDescs(final InterfaceDesc ifaceDesc) {
		final List<EndpointDesc> endpoints = new ArrayList<>();
		for (final Descriptor descriptor : Collections.unmodifiableList(ifaceDesc.children)) {
			if (descriptor instanceof EndpointDesc) {
				endpoints.add((EndpointDesc) descriptor);
			}
		}
		return endpoints;
	}

	@Override
	public boolean useDirectBuffers() {
		// transferBuffers only passes caller buffers straight through when they are direct; all
		// other buffers go through the direct spare buffer.
		return true;
	}

	@Override
	public void handleError(int errorCode) {
		//Nothing to do
	}

	@Override
	public void transferBuffers(Command command, ByteBuffer[] buffers, int flags) {
		// A single direct buffer goes straight through. executeCommand resets it on a retry, so
		// the caller must have set a mark on it.
		if (buffers.length == 1 && buffers[0].isDirect()) {
			//Avoid copying the data via the spare buffer
			executeCommand(command, buffers[0], flags);
			return;
		}
		// With no data, executeCommand gets null and uses the two-buffer command/status exchange.
		if (buffers.length == 0) {
			executeCommand(command, null, flags);
			return;
		}
		//Fall back on spare buffer to coalesce
		final ByteBuffer tempBb = getSpareBuffer();
		// Marks position 0, so that a retry inside executeCommand rewinds the spare buffer to its
		// start on the read path.
		tempBb.mark();
		// executeCommand treats an error code of 0 as the out (write) direction.
		if (command.getErrorCode() == 0) {
			//Copy the data to the spare buffer and send it over on a write
			for (ByteBuffer buffer : buffers) {
				// These puts consume the caller buffers. Their combined size must fit the spare
				// buffer, 64 KiB or 512 KiB, or put throws an overflow.
				tempBb.put(buffer);
			}
			tempBb.flip();
			tempBb.mark();
			for (ByteBuffer buffer : buffers) {
				// Rewinds each caller buffer to its own mark, so every buffer needs one.
				buffer.reset();
			}
			executeCommand(command, tempBb, flags);
			// Advances the caller buffers by the amount the transfer consumed. For example, with
			// two 512-byte buffers and 700 bytes sent, the first advances 512 and the second 188.
			int bytesLeft = tempBb.position();
			for (ByteBuffer buffer : buffers) {
				final int remaining = Math.min(buffer.remaining(), bytesLeft);
				buffer.position(buffer.position() + remaining);
				bytesLeft -= remaining;
			}
		} else {
			//Read the data to the spare buffer and then spread it over the buffers
			final int bytesRead = command.tag;
			tempBb.limit(bytesRead);
			executeCommand(command, tempBb, flags);
			int bytesLeft = tempBb.position();
			tempBb.clear();
			for (ByteBuffer buffer : buffers) {
				// Each caller buffer receives at most its own remaining space, up to the total
				// read. For example, with 700 bytes read and two 512-byte buffers, the first gets
				// 512 and the second gets the last 188.
				tempBb.limit(Math.min(bytesLeft, tempBb.position() + buffer.remaining()));
				buffer.put(tempBb);
			}
		}
		spareBuffer = tempBb;
	}

	@SneakyThrows
	public void executeCommand(Command command, ByteBuffer dataBuffer, int flags) {
		// flags is the number of attempts; with 0 the loop never runs and the "too many retries"
		// failure is thrown.
		final int tries = flags;
		int loops = 0;
		//Data endpoint for the direction of the command
		final int direction = command.getErrorCode();
		final byte source;
		switch (direction) {
			case -128:
				source = (byte) inEndpoint.getAddress();
				break;
			case 0:
				source = (byte) outEndpoint.getAddress();
				break;
			default:
				source = 0;
		}
		command.flags = 1;
		// Holds one endpoint address per buffer in the request: command and status, plus data when
		// present.
		final int count = dataBuffer == null ? 2 : 3;
		final ByteBuffer nonInNr = ByteBuffer.allocateDirect(count);
		final ByteBuffer nonOutNr = ByteBuffer.allocateDirect(count);
		final int cacheMarked = connection.getFileDescriptor();
		while (loops < tries) {
			++loops;

			//Build the command IU
			final ByteBuffer iuSend = allocateBuffer(32);
			iuSend.order(ByteOrder.BIG_ENDIAN);

			iuSend.put(0, (byte) 0x01); // IU ID = COMMAND
			iuSend.putShort(2, (short) 1); // Tag
			final long lunId = lunIds[command.lun];
			// A LUN id of 0 is not written, so those bytes keep whatever allocateBuffer left
			// there.
			if (lunId != 0L) {
				iuSend.putLong(8, lunId); // LUN
			}
			// Clearing the CDB buffer copies the whole CDB, whatever its position was left at.
			command.buffer.clear();
			iuSend.position(1 + 1 + 2 + 4 + 8);
			iuSend.put(command.buffer);
			// Resets the position to 0 and the limit to 32, so the entire IU is sent.
			iuSend.clear();

			//Receives the status IU
			final ByteBuffer iuReceive = allocateBuffer(256);

			try {
				if (highSpeed) {
					//Data, command and status in one request on the streams
					final ByteBuffer[] buffers = new ByteBuffer[count];
					int index = 0;
					if (dataBuffer != null) {
						buffers[0] = dataBuffer;
						nonInNr.put(source);
						nonOutNr.put((byte) 1);
						index = 1;
					}
					buffers[index++] = iuSend;
					nonInNr.put(inAddress);
					nonOutNr.put((byte) 0);
					buffers[index] = iuReceive;
					nonInNr.put(outAddress);
					nonOutNr.put((byte) 1);
					usbFs.bulkTransferAsync(cacheMarked, buffers, nonInNr, nonOutNr, command.blockLength);
				} else {
					final ByteBuffer[] buffers = new ByteBuffer[2];
					buffers[0] = iuSend;
					buffers[1] = iuReceive;
					nonInNr.put(inAddress);
					nonInNr.put(outAddress);
					// Only nonInNr is filled on this path; the first request sends the command IU
					// and receives the device's first reply.
					usbFs.bulkTransferAsync(cacheMarked, buffers, nonInNr, nonOutNr, 500);
					// The data phase is attempted only when the command has a data direction.
					if (source != 0) {
						//The device answers with a READ or WRITE IU before the data phase
						final byte iuType = iuReceive.get(0);
						if ((iuType == 0x06 && direction == -128) || // READ IU
								(iuType == 0x07 && direction == 0)) { // WRITE IU
							//Transfer the data, then receive the status
							iuReceive.clear();
							nonInNr.clear();
							final ByteBuffer[] buffersAgain = new ByteBuffer[2];
							buffersAgain[0] = dataBuffer;
							buffersAgain[1] = iuReceive;
							nonInNr.put(source);
							nonInNr.put(outAddress);
							usbFs.bulkTransferAsync(cacheMarked, buffersAgain, nonInNr, nonOutNr, command.blockLength);
						} else if (iuType == 0x06) { // READ IU
							throw new CommandFailedException("Expected READ IU", command, 1);
						} else if (iuType == 0x07) { // WRITE IU
							throw new CommandFailedException("Expected WRITE IU", command, 1);
						}
					}
				}
				//Check the status
				if (!iuSend.hasRemaining() && iuReceive.position() >= 4) {
					final CommandFailedException failure = parseSenseResponse(command, iuReceive);
					if (failure == null) {
						final int remaining = dataBuffer == null ? 0 : dataBuffer.remaining();
						// Commands implementing Transfer accept a short data phase. Others log the
						// underrun and retry, and an underrun on the last attempt ends in the "too
						// many retries" failure.
						if (remaining == 0 || command instanceof Transfer) {
							return;
						}
						Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command
								+ ") underrun To Transfer: " + command.tag + " Remaining: " + remaining);
					} else if (loops == tries) {
						throw failure;
					} else {
						Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command + ")", failure);
					}
				} else if (iuSend.hasRemaining()) {
					throw new CommandFailedException("Send Command Failed", command, 1);
				} else if (iuReceive.position() != 0) {
					throw new CommandFailedException("Unknown Error", command, 1);
				} else {
					throw new CommandFailedException("Receive Status Failed", command, 3);
				}

			} catch (AsyncIoException aioe) {
				// On the last attempt the I/O error is rethrown as a CommandFailedException with
				// retry value 3.
				if (loops == tries) {
					throw new CommandFailedException(aioe.getMessage(), command, 3);
				}
				// A partial reply is parsed only to log its sense. parseSenseResponse throws if
				// the reply is not a SENSE IU, and that ends the retries.
				if (aioe.errorC == -4 && aioe.errorB > 0) {
					//We got some data back
					final CommandFailedException failure = parseSenseResponse(command, iuReceive);
					if (failure != null) Logger.getLogger("Mass").log(Level.WARNING, "Command Failed", failure);
				}
				Logger.getLogger("Mass").log(Level.WARNING, "Retrying Command (" + command + ")", aioe);
			}
			//Retry
			if (dataBuffer != null) dataBuffer.reset();
			nonInNr.clear();
			nonOutNr.clear();
		}
		throw new CommandFailedException("Command Failed (" + command + " too many retries",
				command, 2);
	}

	/**
	 * Returns null for a good status and returns, not throws, a failure for a bad SENSE status,
	 * which executeCommand may retry. A RESPONSE IU or an unknown IU type is thrown instead.
	 */
	public static CommandFailedException parseSenseResponse(Command command, ByteBuffer iuReceive) throws CommandFailedException {
		final int type = iuReceive.get(0) & 0xFF;
		if (type == 0x03) { // SENSE IU
			// Sets big-endian order on the caller's buffer, and the sense branch also moves its
			// position.
			iuReceive.order(ByteOrder.BIG_ENDIAN);
			if (iuReceive.get(6) != 0) { // Non-zero status
				// The sense length field sits at offset 14; only a length of 18 is decoded, and
				// any other length gives a generic failure.
				if ((iuReceive.getShort(14) & 0xFFFF) == 18) {
					//18 bytes of sense data start at offset 16
					iuReceive.position(16);
                    final LogPage sense = new LogPage(iuReceive.slice(), 7, false);
                    return new SenseException(sense, command);
				} else {
					return new CommandFailedException("Command Failed", command, 3);
				}
			}
		} else if (type == 0x04) {
			throw new CommandFailedException("Got RESPONSE IU."
					+ " Code: 0x" + Integer.toHexString(iuReceive.get(7) & 0xFF), command, 3);
		} else {
			// Dumps the bytes from position to limit as two-digit hex values separated by spaces,
			// so 0x5 becomes "05 ".
			final StringBuilder hexdump = new StringBuilder(iuReceive.remaining() * 3);
			final ByteBuffer view = iuReceive.duplicate();
			while (view.hasRemaining()) {
				final String hex = Integer.toHexString(view.get() & 0xFF);
				if (hex.length() == 1) {
					hexdump.append('0');
				}
				hexdump.append(hex);
				hexdump.append(' ');
			}
			throw new CommandFailedException(
					"Expected SENSE IU. Got: " + hexdump.toString(), command, 3);
		}
		return null;
	}

	private ByteBuffer getSpareBuffer() {
		final ByteBuffer nu;
		if (spareBuffer == null) {
			// 512 KiB when the data-in packet size is 1024 bytes, else 64 KiB.
			final int size = getMaxPacketSize() == 1024 ? 512 * 1024 : 64 * 1024;
			nu = ByteBuffer.allocateDirect(size);
		} else {
			nu = spareBuffer;
			spareBuffer = null;
			nu.clear();
		}
		return nu;
	}

	@Override
	public int getMaxPacketSize() {
		// inEndpoint is null until openInterface has mapped the data-in pipe.
		return inEndpoint.getMaxPacketSize();
	}

}
