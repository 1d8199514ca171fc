// The game's image pack loader: frame tables from /image/MBH, frame images from /image/MBM.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack {
	/** [pack][frame][pivotX, pivotY, width, height] */
	public int[][][] frameInfo = new int[49][][];

	public ResourcePack(String path, int bufferSize, int unused, boolean unused2) {
		open(path, 0);
	}

	/**
	 * Reads a pack's frame table once. The .mbh file is big-endian shorts: the frame count,
	 * then pivotX, pivotY, width, height for each frame. The pack number is the file name.
	 */
	public void open(String path, int unused) {
		// The digits between the last '/' and the last '.': "/image/MBH/7.mbh" is pack 7. A name
		// that is not a number throws NumberFormatException.
		int pack = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')));
		// Each table is read only once per pack.
		if (frameInfo[pack] != null)
			return;
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null)
			throw new Error("missing " + path);
		DataInputStream data = new DataInputStream(in);
		try {
			int count = data.readShort();
			int[][] table = new int[count][4];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < 4; j++) {
					table[i][j] = data.readShort();
				}
			}
			// Stored only after a full read, so a short file leaves the slot null and throws.
			frameInfo[pack] = table;
		} catch (IOException e) {
			throw new Error(e.toString());
		} finally {
			try {
				data.close();
			} catch (IOException e) {}
		}
	}

	public Image loadImage(String name, int pack) {
		// loadFrame reads frameInfo[pack] without opening the pack, so the table is read here if needed.
		if (frameInfo[pack] == null)
			open("/image/MBH/" + pack + ".mbh", 0);
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			throw new Error(e.toString() + " " + name);
		}
	}

	/**
	 * The frames read through this overload are those drawn facing the other way; the drawing
	 * (drawFrameMirrored, drawImageAtMirrored) flips them, so they are read as they are.
	 */
	public Image loadImage(String name, boolean facingOther, boolean unused, int pack) {
		// Both flags are ignored.
		return loadImage(name, pack);
	}
}
