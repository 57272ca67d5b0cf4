/*
 * Decodes images from one resource bundle and caches up to 20 of them. The bundle begins with a
 * table of 16-bit little-endian offsets: image n starts at entry n and ends where entry n+1
 * begins. Slot 0 holds the newest image and the oldest is pushed out at slot 19. loadResource must
 * run before getImage.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ImageCache {

	public static Image[] images;

	public static int[] imageIds;

	public static byte[] data;

	private static Image decodeImage(int imgNum) {
		// Get the position of image in the bundle:
		int i = imgNum << 1;
		// For imgNum 3, i is 6, so start comes from bytes 6 and 7 and end comes from bytes 8 and
		// 9.
		int start = ((data[i + 1] & 0xff) << 8) | (data[i] & 0xff);
		int end = ((data[i + 3] & 0xff) << 8) | (data[i + 2] & 0xff);
		int length = end - start;

		// Shift cache:
		for (i = 19; i > 0; i--) {
			imageIds[i] = imageIds[i - 1];
			images[i] = images[i - 1];
		}

		images[0] = null;
		imageIds[0] = imgNum;

		while (images[0] == null) {
			try {
				System.gc();  
				
				byte[] buf = new byte[length];
				
				System.arraycopy(data, start, buf, 0, length);

				System.gc();

				// When memory is almost exhausted and another cached image exists, this forces the
				// failure path so a cached image is freed before decoding.
				if ((Runtime.getRuntime().freeMemory() < 10) &&
						images[1] != null) {
					throw new Exception();
				}

				images[0] = Image.createImage(buf, 0, length);
			} catch (Throwable exc) {
				images[0] = null;

				// Free the last cached image and retry, or give up.
				for (i = 19; i > 0; i--) {
					if (images[i] != null) {
						break;
					}
				}

				if (i > 0) {
					images[i] = null;
				} else {
					return null;
				}
			}
		}

		return images[0];
	}

	public static void loadResource(MIDlet midlet, String name)
			throws IOException {
		System.gc();

		images = new Image[20];
		imageIds = new int[20];

		DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(name));
		byte[] cnt = new byte[2];

		in.readFully(cnt);
		// The bundle length is a 2-byte little-endian count; for example, bytes 0x10 and 0x02 give
		// 528 bytes.
		in.readFully(data = new byte[((cnt[1] & 0xff) << 8) | (cnt[0] & 0xff)]);
		in.close();
	}

	public static synchronized Image getImage(int imageIx) {
		// Slots fill from the front, so the first empty slot ends the search.
		for (int i = 0; i < 20; i++) {
			if (images[i] == null) {
				break;
			}

			if (imageIds[i] == imageIx) {
				return touchImage(i);
			}
		}

		return decodeImage(imageIx);
	}

	// Entries beyond the first ten are moved to the front of the cache.
	private static Image touchImage(int pos) {
		// A hit within the first ten slots is returned without reordering; a later hit is moved to
		// slot 0 so it is evicted last.
		if (pos < 10) {
			return images[pos];
		}

		Image res = images[pos];
		int imgId = imageIds[pos];

		for (int i = pos; i > 0; i--) {
			imageIds[i] = imageIds[i - 1];
			images[i] = images[i - 1];
		}

		imageIds[0] = imgId;
		images[0] = res;

		return res;
	}

}
