/*
 * Extracts MP3 metadata into an AudioEntry. scanTags reads the first 10 bytes through a 512-byte
 * FileBufferReader. If an ID3 tag is present, it picks a tag format from the version word and
 * walks the frames up to the tag size, storing text fields under short keys, cover art through
 * OffsetSource and private frames through MediaFiles. It then calls parseXingHeader just past the
 * tag; with no tag, or an unknown version, it calls it at offset 0. parseXingHeader decodes the
 * first MPEG audio frame header into a sampling rate and a duration. decodeSyncSafe unpacks
 * 7-bit-per-byte integers.
 */
package app.media;

import app.id3.FrameHeader;
import app.logging.Log2;
import app.storage.VirtualFile;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.logging.Level;

public abstract class Mp3MetadataReader
{
	public static final byte[] PNG_MAGIC = {(byte) 'P', (byte) 'N', (byte) 'G'};
	public static final byte[] JPG_MAGIC = {(byte) 'J', (byte) 'P', (byte) 'G'};
	public static final Charset[] CHARSETS = {
			Charset.forName("ISO-8859-1"), null, null, null
	};

	/**
	 * Charset.forName throws if the runtime lacks the charset, so this lookup can stop class
	 * initialization even though its result is dropped.
	 */
	static
	{
		// Looked up, but the result is not kept
		Charset.forName("Shift_JIS");
	}

	public static final String[] ENCODING_NAMES = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};

	/**
	 * Reads three bytes as an unsigned 24-bit value, with the short as the high 16 bits; in a
	 * big-endian buffer, bytes 01 02 03 give 0x010203.
	 */
	public static int readUInt24(ByteBuffer buffer)
	{
		return ((buffer.getShort() & 0xffff) << 8) | (buffer.get() & 0xff);
	}

	/**
	 * Returns early, without error, at the first header field that fails a check.
	 */
	public static void parseXingHeader(AudioEntry mi, FileBufferReader reader, long offset)
	{
		reader.seek(offset);
		// 52 bytes cover the 4-byte header, the largest skip of 34 bytes and the three ints read
		// after it.
		if(!reader.ensureAvailable(52))
			return;
		ByteBuffer buffer = reader.buffer;
		long remainingSpace = reader.size - offset;
		buffer.order(ByteOrder.BIG_ENDIAN);
		if(buffer.get() != (byte) 0xff)
			return;
		int flags = buffer.get() & 0xff;
		// A cleared low bit means a CRC follows the header.
		boolean crcProtection = (flags & 1) == 0;
		int layer = (flags >> 1) & 3;
		int version = (flags >> 3) & 3;
		// Requires the three remaining sync bits to be set and rejects version value 1 and layer
		// value 0.
		if((flags >> 5 & 7) != 7 || version == 1 || layer == 0)
			return;
		flags = buffer.get() & 0xff;
		int bitrateIndex = (flags >> 4);
		int sampleRateIndex = (flags >> 2) & 3;
		if(sampleRateIndex >= 3 || bitrateIndex == 0 || bitrateIndex == 0xf)
			return;
		int samplingRate = MediaFiles.sampleRates[sampleRateIndex];
		// The table rate is halved for version 2 and quartered for version 0.
		if(version == 2)
			samplingRate /= 2;
		else if(version == 0)
			samplingRate /= 4;
		mi.put((short) 770, samplingRate);
		int samplesPerFrame = 1152;
		switch(layer)
		{
			case 1:
				samplesPerFrame = version != 3 ? 576 : 1152;
				break;
			case 2:
				samplesPerFrame = 1152;
				break;
			case 3:
				samplesPerFrame = 384;
				break;
			default:
				return;
		}
		// Bytes skipped after the header: 2 CRC bytes if a CRC is present, plus, for layer 1, a
		// side-information size chosen by version and channel mode. For example, version 3,
		// channel mode other than 3, with CRC skips 2 + 32 = 34 bytes.
		int length = 2;
		flags = buffer.get() & 0xff;
		flags >>= 6;
		if(!crcProtection)
			length = 0;
		if(layer == 1)
		{
			if(flags == 3)
			{
				if(version != 3)
					length += 9;
				else
					length += 17;
			}
			else
			{
				if(version == 3)
					length += 32;
				else
					length += 17;
			}
		}
		buffer.position(buffer.position() + length);
		int magic = buffer.getInt();
		if(magic == 0x58696e67 || magic == 0x496e666f)
		{ // XING VBR header
			if((buffer.getInt() & 1) == 1)
			{
				long duration = buffer.getInt();
				// The frame count is multiplied by samples per frame and then by 1000 /
				// samplingRate, in two steps. For example, 1000 frames of 1152 samples at 44100
				// give 11520000 / 441 = 26122.
				duration *= samplesPerFrame;
				duration *= 10;
				duration /= (samplingRate / 100);
				mi.setDuration((int) duration);
			}
		}
		else if(mi.get((short) 2) == null)
		{
			short[] bitRateTab;
			if(version == 3)
			{
				switch(layer)
				{
					case 1 -> bitRateTab = MediaFiles.layer1Bitrates;
					case 2 -> bitRateTab = MediaFiles.layer2Bitrates;
					case 3 -> bitRateTab = MediaFiles.layer3Bitrates;
					default -> {
						return;
					}
				}
			}
			else
			{
				bitRateTab = layer == 3 ? MediaFiles.bitrates2x3 : MediaFiles.lsfBitrates;
			}
			int duration = (int) (remainingSpace / bitRateTab[bitrateIndex] * 8);
			mi.setDuration(duration);
		}
	}

	public static void scanTags(VirtualFile f, AudioEntry mi) throws IOException
	{
		// Try-with-resources closes the reader on every exit, including the early returns.
		try(FileBufferReader fileReader = new FileBufferReader(f, 512))
		{
			fileReader.seek(0);
			ByteBuffer buffer = fileReader.buffer;
			if(!fileReader.ensureAvailable(10))
				return;
			if(readUInt24(buffer) == 0x4944_33)
			{ // ID3 magic
				int version = buffer.getShort();
				TagFormat tagFormat;
				// The version word selects the tag format variant. Any other version is treated as
				// having no usable tag, and frame parsing starts at offset 0.
				switch(version)
				{
					case 0x0200:
						tagFormat = new Id3v2TagFormat(0, buffer);
						break;
					case 0x0300:
						tagFormat = new Id3v2TagFormat(1, buffer);
						break;
					case 0x0400:
						tagFormat = new Id3v2TagFormat(2, buffer);
						break;
					default:
						parseXingHeader(mi, fileReader, 0);
						return;
				}
				int coverType = 0;
				int frameId;
				// Each frame handler ends by seeking to dataOff + frameLen, so a handler that
				// reads fewer or more bytes than the frame still leaves the walk aligned.
				while(fileReader.position2() < tagFormat.tagSize && fileReader.ensureAvailable(10))
				{
					FrameHeader header = tagFormat.readFrameHeader(buffer);
					frameId = header.id;
					int frameLen = header.size;
					if(frameLen < 0)
					{
						Log2.log(Level.FINE, "Mp3ID3TagScanner: Frame header len", f.getCanonicalPath());
						break;
					}
					long dataOff = fileReader.position2();
					switch(frameId)
					{
						// A zero id breaks out of the switch and reaches the break after it, which
						// ends the frame walk.
						case 0:
							break;
						case 0x54414C: // TAL
						case 0x54414C42: // TALB
							mi.put((short) 785, tagFormat.readText(fileReader, frameLen));
							fileReader.seek(dataOff + frameLen);
							continue;
						case 0x544C45: // TLE
						case 0x544C454E: // TLEN
						{
							String lengthStr = tagFormat.readText(fileReader, frameLen);
							if(lengthStr != null)
							{
								try
								{
									mi.setDuration(Integer.parseInt(lengthStr.trim()));
								}
								catch(NumberFormatException ignored)
								{

								}
							}
							fileReader.seek(dataOff + frameLen);
							continue;
						}
						case 0x545031: // TP1
						case 0x545032: // TP2
						case 0x54504531: // TPE1
						case 0x54504532: // TPE2
							// Only the first artist-type frame is kept.
							if(mi.get((short) 784) == null)
								mi.put((short) 784, tagFormat.readText(fileReader, frameLen));
							fileReader.seek(dataOff + frameLen);
							continue;
						case 0x54524B: // TRK
						case 0x5452434B: // TRCK
						{
							String track = tagFormat.readText(fileReader, frameLen);
							mi.setTrackNumber(track);
							fileReader.seek(dataOff + frameLen);
							continue;
						}
						case 0x545432: // TT2
						case 0x54495432: // TIT2
							mi.put((short) 1, tagFormat.readText(fileReader, frameLen));
							fileReader.seek(dataOff + frameLen);
							continue;
						case 0x504943: // PIC
						case 0x41504943: // APIC
						{
							// If the picture fields do not fit in 48 buffered bytes, picture
							// handling is skipped and the walk moves to the next frame.
							if(fileReader.ensureAvailable(48))
							{
								int fileOff = (int) fileReader.position2();
								byte encoding = buffer.get();
								int pictureType;
								if(frameId == 0x504943)
								{
									byte[] cb = new byte[3];
									buffer.get(cb);
									boolean png = !Arrays.equals(cb, JPG_MAGIC) && Arrays.equals(cb, PNG_MAGIC);
								}
								else
								{
									StringBuilder mimeType = new StringBuilder(10);
									while(true)
									{
										byte b = buffer.get();
										// An overlong MIME type ends the scan
										if(mimeType.length() > 42)
											return;
										if(b == 0)
										{
											String type = mimeType.toString().toLowerCase();
											if(type.endsWith("jpeg") || type.endsWith("jpg")) { }
											else if(type.endsWith("png")) { }
											break;
										}
										mimeType.append((char) b);
									}
								}
								pictureType = buffer.get();
								byte b;
								do
								{
									b = buffer.get();
								} while(b != 0 && fileReader.ensureAvailable(1));
								// Once a picture of type 3 has been stored, later pictures are not
								// considered.
								if(coverType != 3)
								{
									int dataOffset = (int) fileReader.position2();
									// adjLen is the frame length minus the picture fields just
									// read. For example, frameLen 5000 with 20 bytes of fields
									// leaves 4980 bytes starting at dataOffset.
									int adjLen = frameLen - dataOffset + fileOff;
									if(adjLen > 0)
									{
										if(AudioEntry.replaceCoverArt(mi, OffsetSource.withOffset(adjLen, dataOffset)))
											coverType = pictureType;
									}
								}
							}
							fileReader.seek(dataOff + frameLen);
							continue;
						}
						case 0x50524956: // PRIV
						{
							// Only 34-byte frames are examined: 17 bytes are compared with the
							// collection tag, one byte is skipped, and the rest of the buffer is
							// passed on.
							if(frameLen != 34 || !fileReader.ensureAvailable(frameLen))
							{
								fileReader.seek(dataOff + frameLen);
								continue;
							}
							byte[] collectionId = MediaFiles.collectionIdTag;
							byte[] frameText = new byte[17];
							buffer.get(frameText);
							if(Arrays.equals(frameText, collectionId))
							{
								buffer.get();
								MediaFiles.saveAlbumArt(mi, f, buffer);
							}
							fileReader.seek(dataOff + frameLen);
							continue;
						}
						default:
							fileReader.seek(dataOff + frameLen);
							continue;
					}
					break;
				}
				// Frame parsing resumes after the 10-byte header read at the start plus tagSize.
				parseXingHeader(mi, fileReader, tagFormat.tagSize + 10);
			}
			else
				parseXingHeader(mi, fileReader, 0);
		}
	}

	/**
	 * Keeps the low 7 bits of each byte and packs them into 28 bits. For example, 0x00000201 gives
	 * 0x101, which is 257.
	 */
	public static int decodeSyncSafe(int value)
	{
		int out = value & 0x7f;
		out |= ((value & 0x7f00) >> 1);
		out |= ((value & 0x7f_0000) >> 2);
		out |= ((value & 0x7f00_0000) >> 3);
		return out;
	}
}
