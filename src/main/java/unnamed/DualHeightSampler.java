/*
 * Samples terrain height from two bitmap height maps, the second shifted to the config's junction
 * position, and returns whichever sample lies closest to the queried height y.
 */
package unnamed;

public class DualHeightSampler extends HeightSampler {
	BitmapHeightMap[] sources;

	public DualHeightSampler(ResourceLoader loader, String path1, String path2, float scale, SceneConfig config) {
		super();
		this.sources = new BitmapHeightMap[] { new BitmapHeightMap(loader, path1, scale),
				new BitmapHeightMap(loader, path2, scale) };
		this.sources[1].offsetX = config.junctionX;
		this.sources[1].offsetY = config.junctionY;
	}

	@Override
	public float sampleAt(int x, float y, int z) {
		float result = this.sources[0].sampleAt(x, y, z);
		float bestDiff = Math.abs(y - result);
		for (int k = 1; k < this.sources.length; ++k) {
			float candidate = this.sources[k].sampleAt(x, y, z);
			if (!Float.isInfinite(candidate)) {
				float candidateDiff = Math.abs(y - candidate);
				if (candidateDiff < bestDiff) {
					bestDiff = candidateDiff;
					result = candidate;
				}
			}
		}
		return result;
	}
}
