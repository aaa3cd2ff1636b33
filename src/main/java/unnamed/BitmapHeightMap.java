/*
 * Builds a width-by-height grid of float heights from an 8-bit palettized BMP resource: each of
 * the 256 palette entries is first turned into a height, then every pixel copies the height of its
 * palette index. The height range comes from two header fields read as float bits, unless a
 * companion .txt file supplies min and max. sampleAt reads the grid shifted by offsetX and offsetY
 * and gives negative infinity outside it. Any load failure leaves an empty grid and reports an
 * error.
 */
package unnamed;

import java.io.InputStream;

public class BitmapHeightMap extends HeightSampler {

	public BitmapHeightMap(ResourceLoader loader, String filename, float brightnessScale) {
		this.heights = (float[][]) null;
		this.width = 0;
		this.height = 0;

		try {
			// load the optional min/max range
			String datFilename = AssetReader.replaceExtension(filename, ".txt");
			if (loader.exists(datFilename)) {
				StatusFile statusFile = new StatusFile(loader, datFilename);
				// Missing keys default to 0; once set, these values replace the header range below
				// and turn off the alpha-default mode.
				this.minValue = new Float(statusFile.getFloat("min", 0.0F));
				this.maxValue = new Float(statusFile.getFloat("max", 0.0F));
			}

			InputStream inputStream = loader.openRequired(filename);

			try {
				// magic numbers for BMP images
				// B	M
				if (inputStream.read() != 0x42 || inputStream.read() != 0x4D) {
					throw new Exception("no bitmap");
				}

				// Skips to offset 10, where the pixel data offset is read; the following reads
				// land on offset 18 for width, 22 for height and 28 for bits per pixel.
				inputStream.skip(8L);
				int dataOff = AssetReader.readInt(inputStream);
				inputStream.skip(4L);
				this.width = AssetReader.readInt(inputStream);
				this.height = AssetReader.readInt(inputStream);
				// Indexed [x][y], not by row first.
				this.heights = new float[this.width][this.height];
				inputStream.skip(2L);
				if (AssetReader.readShort(inputStream) != 8) {
					throw new Exception("no 8bit");
				}

				inputStream.skip(8L);

				// These two ints at offsets 38 and 42 are reinterpreted as float bits for min and
				// max; equal ints select either the float-palette mode or the alpha-default mode.
				int minInt = AssetReader.readInt(inputStream);
				int maxInt = AssetReader.readInt(inputStream);
				boolean equalMinMax = minInt == maxInt;
				float min = Float.intBitsToFloat(minInt);

				float height = Float.intBitsToFloat(maxInt) - min;
				boolean alphaDefault = minInt == maxInt;

				inputStream.skip(8L);

				if (this.minValue != null) {
					min = this.minValue;
					height = this.maxValue - min;
					alphaDefault = false;
				}

				float[] floatPalette = new float[256];
				int[] packedPalette = new int[2];
				boolean isFloatType = false;

				// The first two entries are read ahead: when the header ints are equal, an entry
				// that ArrayUtil.isGrayEntry rejects switches to float mode, where entries 0 and 1
				// carry the range.
				for (int pal = 0; pal < packedPalette.length; pal++) {
					packedPalette[pal] = AssetReader.readInt(inputStream);
					if (equalMinMax && !ArrayUtil.isGrayEntry(packedPalette[pal])) {
						isFloatType = true;
					}
				}

				// translate every palette entry into a height value
				for (int palIndex = 0; palIndex < floatPalette.length; palIndex++) {
					int iptColour;
					if (palIndex < packedPalette.length) {
						iptColour = packedPalette[palIndex];
					} else {
						iptColour = AssetReader.readInt(inputStream);
					}

					int colourel = iptColour & 255;
					float floatColour;
					// Entries 0 and 1 come first, so min and height are set before entries 2 to
					// 255 use them; each holds a signed 16-bit value in tenths, so low bits 0xFFCE
					// give -50 and then -5.0, and entry 1 stores max minus min.
					if (isFloatType) {
						if (palIndex == 0) {
							floatColour = (float) ((short) iptColour) / 10.0F;
							min = floatColour;
						} else if (palIndex == 1) {
							floatColour = (float) ((short) iptColour) / 10.0F - min;
							height = floatColour;
						} else if (ArrayUtil.isNegativeInfinityEntry(iptColour)) {
							floatColour = Float.NEGATIVE_INFINITY;
						} else if (ArrayUtil.isPositiveInfinityEntry(iptColour)) {
							floatColour = Float.POSITIVE_INFINITY;
						} else {
							// Low byte 252 gives 252 * height / 252 + min, which is min + height.
							floatColour = (float) colourel * height / 252.0F + min;
						}
					} else {
						// Alpha-default inverts brightness: low byte 0 is positive infinity, 1 is
						// negative infinity, and 200 gives (255 - 200) * brightnessScale = 55 *
						// brightnessScale.
						if (alphaDefault) {
							if (colourel == 0) {
								floatColour = Float.POSITIVE_INFINITY;
							} else if (colourel == 1) {
								floatColour = Float.NEGATIVE_INFINITY;
							} else {
								floatColour = (float) (255 - colourel) * brightnessScale;
							}
						} else if (colourel == 0) {
							floatColour = Float.NEGATIVE_INFINITY;
						} else if (colourel == 255) {
							floatColour = Float.POSITIVE_INFINITY;
						} else {
							// Low bytes 1 to 254 spread linearly over the range: with min 0 and
							// height 254, byte 128 gives 127 * 254 / 254 = 127.0.
							floatColour = (float) (colourel - 1) * height / 254.0F + min;
						}
					}

					floatPalette[palIndex] = floatColour;
				}

				// 1078 is the first byte after a 54-byte header and 256 four-byte palette entries,
				// so any larger data offset is skipped here.
				int xPaddingBytes = dataOff - 1078;
				if (xPaddingBytes > 0) {
					inputStream.skip(xPaddingBytes);
				}

				// Rows are padded to a multiple of four bytes: width 10 gives 12 - 10 = 2 padding
				// bytes per row.
				xPaddingBytes = (this.width + 3) / 4 * 4 - this.width;

				// Rows are stored bottom-up, so the first row read fills y = height - 1.
				for (int y = this.height - 1; y >= 0; y--) {
					for (int x = 0; x < this.width; x++) {
						int paletteIndex = inputStream.read() & 255;
						this.heights[x][y] = floatPalette[paletteIndex];
					}

					inputStream.skip(xPaddingBytes);
				}
			} finally {
				inputStream.close();
			}
		} catch (Exception e) {
			// An empty grid with zero size makes sampleAt return negative infinity everywhere.
			this.heights = new float[0][0];
			this.width = 0;
			this.height = 0;
			ErrorReporter.report(MessageLog.getMessage(118), e);
		}
	}

	@Override
	public float sampleAt(int i, float f, int i2) {
		// The offsets are removed before the bounds check.
		i -= this.offsetX;
		i2 -= this.offsetY;

		return i >= 0 && i < this.width && i2 >= 0 && i2 < this.height
				? this.heights[i][i2] : Float.NEGATIVE_INFINITY;
	}

	@Override
	public void reset() {
		// Width and height also drop to 0, so sampleAt fails the bounds check instead of indexing
		// the null grid.
		this.heights = (float[][]) null;
		this.width = 0;
		this.height = 0;
	}

	int offsetX;
	int offsetY;
	float[][] heights;
	int width;
	int height;
	Float minValue;
	Float maxValue;
}
