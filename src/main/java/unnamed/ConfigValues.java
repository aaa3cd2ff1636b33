package unnamed;

/**
 * Reads compound values of settings sections: "r,g,b" or "r,g,b,a" colours, "x,y,z" vectors and
 * blend modes. A missing key gives the default.
 */
public class ConfigValues {
    /**
     * An opaque colour from "r,g,b", or any colour from "r,g,b,a", as 0xAARRGGBB.
     */
    public static int readColor(StatusFile section, String key, int def) {
        String[] parts = section.getStringArray(key);
        if (parts == null || parts.length < 3) {
            return def;
        }
        int alpha = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 255;
        return (alpha & 255) << 24 | readRgb(parts);
    }

    /**
     * "r,g,b" as 0xRRGGBB.
     */
    public static int readRgb(StatusFile section, String key, int def) {
        String[] parts = section.getStringArray(key);
        return (parts == null || parts.length < 3) ? def : readRgb(parts);
    }

    static int readRgb(String[] parts) {
        return (Integer.parseInt(parts[0].trim()) & 255) << 16 | (Integer.parseInt(parts[1].trim()) & 255) << 8
                | (Integer.parseInt(parts[2].trim()) & 255);
    }

    /**
     * "x,y,z" into dst; a missing key copies def.
     */
    public static void readVec3(Vec3 dst, StatusFile section, String key, Vec3 def) {
        String[] parts = section.getStringArray(key);
        if (parts == null || parts.length < 3) {
            dst.set(def);
        } else {
            dst.set(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()), Float.parseFloat(parts[2].trim()));
        }
    }

    /**
     * ALPHA or ADD, as ScratchpadStore.readBlendFlag reads them.
     */
    public static int readBlendMode(StatusFile section, String key, int def) {
        return ScratchpadStore.readBlendFlag(section, key, def);
    }
}
