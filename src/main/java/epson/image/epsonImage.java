/*
 * Finds the image type from the first two bytes and reads width and height straight from the
 * header, without decoding any pixels. For JPEG it walks the marker segments until it reaches a
 * start-of-frame. For PNG and BMP it reads fields at fixed offsets. The result goes into the
 * caller's two-element array, with the status as the return value.
 */
package epson.image;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the picture size from the header of a JPEG, PNG or BMP file.
 */
public class epsonImage {

	public epsonImage() {
	}

	/**
	 * Fills size[0] with the width and size[1] with the height.
	 *
	 * @return 0 on success, -1 when the file cannot be read or is no known image
	 */
	public int epsmpGetImageSize2(String path, int[] size) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(path));
			// On a file shorter than the header, readUnsignedByte throws EOFException, which the
			// IOException catch below turns into -1.
			int b0 = in.readUnsignedByte();
			int b1 = in.readUnsignedByte();
			if (b0 == 0xFF && b1 == 0xD8) {
				return readJpeg(in, size);
			} else if (b0 == 0x89 && b1 == 'P') {
				// signature (8 bytes), IHDR length and type, then width and height
				in.skipBytes(14);
				size[0] = in.readInt();
				size[1] = in.readInt();
				return 0;
			} else if (b0 == 'B' && b1 == 'M') {
				// file header (14 bytes), info header size, then little-endian width and height
				in.skipBytes(16);
				size[0] = Integer.reverseBytes(in.readInt());
				// A BMP with top-down rows stores a negative height, so the absolute value is
				// kept.
				size[1] = Math.abs(Integer.reverseBytes(in.readInt()));
				return 0;
			}
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached for unknown signatures and after any read error; size may already be partly
		// written by then.
		return -1;
	}

	private static int readJpeg(DataInputStream in, int[] size) throws IOException {
		while (true) {
			// Each segment must start with 0xFF; any other byte means the scan has lost the marker
			// structure and gives up. The loop ends only by a return or by EOFException.
			int marker = in.readUnsignedByte();
			if (marker != 0xFF) {
				return -1;
			}
			int type = in.readUnsignedByte();
			// Fill bytes of 0xFF may come before the marker type and are skipped.
			while (type == 0xFF) {
				type = in.readUnsignedByte();
			}
			// SOI, TEM and RST markers have no length field, so the scan moves past them without
			// reading one.
			if (type == 0xD8 || type == 0x01 || (type >= 0xD0 && type <= 0xD7)) {
				continue;
			}
			// The length counts its own two bytes but not the marker, hence the skip of length - 2
			// below.
			int length = in.readUnsignedShort();
			// start-of-frame markers, except DHT (C4), JPG (C8) and DAC (CC)
			if (type >= 0xC0 && type <= 0xCF && type != 0xC4 && type != 0xC8 && type != 0xCC) {
				// This skips the sample precision byte; the frame header then stores the height
				// before the width.
				in.readUnsignedByte();
				size[1] = in.readUnsignedShort();
				size[0] = in.readUnsignedShort();
				return 0;
			}
			in.skipBytes(length - 2);
		}
	}
}
