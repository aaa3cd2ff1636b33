/*
 * Base for height sources that answer integer-cell queries through sampleAt, where an infinite
 * value means there is no usable height. The float entry points truncate x and z to cells.
 * clampSample turns a sample lying too far above or below y into positive or negative infinity,
 * using the filter's limits. sampleHeightFiltered starts from that clamped value and smooths it
 * with the four surrounding cells.
 */
package unnamed;

public abstract class HeightSampler implements SceneCamera, SampleTerrain {
	public abstract float sampleAt(int x, float y, int z);

	public float sampleHeight(float x, float y, float z) {
		return this.sampleAt((int) x, y, (int) z);
	}

	public float sampleHeightWithDefault(float x, float y, float z, float defaultValue) {
		return this.sampleAtOrDefault((int) x, y, (int) z, defaultValue);
	}

	/**
	 * Cells are centred at integer+0.5, so x=3.7 gives fx=3.2 and cells 3 and 4, at x-distances
	 * 0.2 and -0.8. Neighbours that are infinite, or that fall outside the filter band around the
	 * clamped value, are skipped. If none remain, the clamped value is returned unchanged.
	 */
	public float sampleHeightFiltered(float x, float y, float z, SceneConfig filter) {
		float clamped = this.clampSample(x, y, z, filter);
		if (!Float.isInfinite(clamped)) {
			float weightSum = 0.0f;
			float weightedSum = 0.0f;
			float fx = x - 0.5f;
			float fz = z - 0.5f;
			int ix = (int) fx;
			int iz = (int) fz;
			// inverse-distance weighting over the four neighbouring cells
			for (int dx = 0; dx < 2; ++dx) {
				int sx = ix + dx;
				for (int dz = 0; dz < 2; ++dz) {
					int sz = iz + dz;
					float sample = this.sampleAt(sx, y, sz);
					if (Float.isInfinite(sample)) {
						continue;
					}
					if (filter != null) {
						float diff = sample - clamped;
						if (!(diff < filter.characterDumpUp) || !(-diff < filter.characterDumpDown)) {
							continue;
						}
					}
					float dxCell = fx - (float) sx;
					float dzCell = fz - (float) sz;
					float distSq = dzCell * dzCell + dxCell * dxCell;
					// A neighbour sitting on the sample point would get an infinite weight, so its
					// height is returned directly.
					if (distSq < 1.0E-9f) {
						return sample;
					}
					float weight = 1.0f / distSq;
					weightSum += weight;
					weightedSum += sample * weight;
				}
			}
			clamped = weightSum == 0.0f ? clamped : weightedSum / weightSum;
		}
		return clamped;
	}

	public float sampleAtOrDefault(int x, float y, int z, float defaultValue) {
		float sample = this.sampleAt(x, y, z);
		return !Float.isInfinite(sample) ? sample : defaultValue;
	}

	public void reset() {
	}

	/**
	 * With a null filter the raw sample passes through. Otherwise a sample more than
	 * characterDumpUp above y becomes positive infinity, and one more than characterDumpDown below
	 * y becomes negative infinity.
	 */
	public float clampSample(float x, float y, float z, SceneConfig filter) {
		float sample = this.sampleHeight(x, y, z);
		if (!Float.isInfinite(sample) && filter != null) {
			float delta = sample - y;
			if (delta > filter.characterDumpUp) {
				sample = Float.POSITIVE_INFINITY;
			} else if (-delta > filter.characterDumpDown) {
				sample = Float.NEGATIVE_INFINITY;
			}
		}
		return sample;
	}
}
