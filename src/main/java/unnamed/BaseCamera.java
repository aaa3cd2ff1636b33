/*
 * Keeps an orbit camera's state and turns it into a view transform: either the position is placed
 * from pitch, yaw and distance around the target, or in smooth mode those three are measured from
 * a given position. lookAt then builds the view matrix, adds a top-inset zoom and a screen offset,
 * and writes the first three rows into viewData in screen axes, which transformPoint applies to
 * points. The constructor loads rotation and distance limits from a camera config into GameConfig.
 */
package unnamed;

public class BaseCamera {
    private static final Vec3 upVector = new Vec3(0.0F, 1.0F, 0.0F);
    public float distance;
    public float pitch;
    public float yaw;
    public float offsetX;
    public float offsetY;
    public float currentHeight;
    public boolean frozen;
    public boolean smoothMode;
    public float pitchSetting;
    public float yawSetting;
    public boolean smoothDefault;
    public float offsetXSetting;
    public float offsetYSetting;
    public float extraTilt;
    public float fieldOfView = 30.0F;
    public final Vec3 target = new Vec3();
    public final Vec3 position = new Vec3();
    public float zoomScale = 1.0F;
    public final Vec3 targetPosition = new Vec3();
    public final Vec3 defaultPosition = new Vec3();
    public boolean clampEnabled = true;
    public final Matrix viewMatrix = new Matrix();
    public float[] viewData = new float[16];
    public float zoomSetting = 10.0F;
    public float heightOffset;

    public BaseCamera() {
        try {
            // If the file or any key fails to parse, the stack trace is printed; values parsed
            // before the failure stay set and the rest keep their earlier GameConfig values.
            StatusFile cfg = new StatusFile(ResourceLoader.instance, "_sys/camera/config.txt");
            GameConfig.maxHpRate = Float.parseFloat(cfg.getValue("ROTATE_LIMIT_UP"));
            GameConfig.maxSpRate = Float.parseFloat(cfg.getValue("ROTATE_LIMIT_DOWN"));
            GameConfig.baseRate = Float.parseFloat(cfg.getValue("ROTATE_SPEED"));
            GameConfig.minRate = Float.parseFloat(cfg.getValue("NEAR_LIMIT"));
            GameConfig.rateCap = Float.parseFloat(cfg.getValue("FAR_LIMIT"));
            GameConfig.ratio = Float.parseFloat(cfg.getValue("DISTANCE_HIEGHTMAP"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        heightOffset = 1.34F;
    }

    public void lookAt() {
        try {
            if (!frozen) {
                if (!smoothMode) {
                    Geometry.placeOnSphere(position, target, pitch, yaw, distance);
                } else {
                    pitch = Geometry.pitchOf(position, target, pitch);
                    distance = Geometry.distanceOf(position, target);
                    yaw = Geometry.yawOf(position, target, yaw);
                }

                try {
                    viewMatrix.lookAt(position, target, upVector);
                } catch (Exception ex) {
                    // upVector is a shared static, so after rolling it by yaw for the retry it is
                    // set back to straight up in finally, even if the retry also throws.
                    Geometry.rollUp(upVector, yaw);
                    try {
                        viewMatrix.lookAt(position, target, upVector);
                    } finally {
                        upVector.set(0.0F, 1.0F, 0.0F);
                    }
                }

                Matrix look = new Matrix();
                look.set(viewMatrix);
                viewMatrix.setIdentity();
                if (GameLoop.instance.getTopInset() > 0) {
                    // Enlarges the view so it fills the screen minus the top inset: an 800-high
                    // screen with a 100 inset gives 800 / 700, about 1.14, which is also kept in
                    // zoomScale.
                    float scale = (float) Screen2.getHeight() / (Screen2.getHeight() - GameLoop.instance.getTopInset());
                    viewMatrix.scale(scale, scale, 1.0F);
                    zoomScale = scale;
                } else {
                    zoomScale = 1.0F;
                }

                // Half the visible height and width at the target's distance, so offsetX and
                // offsetY are fractions of that half-extent: an offsetX of 1 shifts the view by a
                // full half-width.
                float halfHeight = distance * MathUtil.tan(fieldOfView / 2.0F);
                float halfWidth = Screen2.getWidth() * halfHeight / Screen2.getHeight();
                viewMatrix.translate(-halfWidth * offsetX, -halfHeight * offsetY, 0.0F);
                viewMatrix.multiply(look);
                // viewData holds the view by rows in screen axes: x right, y down and z (the
                // depth) away from the camera, which turns the view's y and z round.
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 4; column++) {
                        viewData[row * 4 + column] = (row == 0 ? 1.0F : -1.0F) * viewMatrix.get(column, row);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged together with the position and target instead of being thrown,
            // and the method returns normally.
            ex.printStackTrace();
            GameLoop.dispatchStrings(new String[]{
                    "lookAt_err",
                    VectorFormat.format(position),
                    VectorFormat.format(target)
            });
        }
    }

    public void advanceDistance(float step) {
        float tx = target.getX();
        float ty = target.getY();
        float tz = target.getZ();
        float dx = position.getX() - tx;
        float dy = position.getY() - ty;
        float dz = position.getZ() - tz;
        float dist = Geometry.distanceOf(position, target);
        // Scales the target-to-position offset so the new distance is dist + step: at 10 with step
        // -2 the ratio is 0.8 and the position ends 8 from the target. A step of exactly -dist
        // would put the position on the target, which is reported and thrown.
        float ratio = (dist + step) / dist;
        if (ratio == 0.0F) {
            GameLoop.logError("frame_pos_dist_add");
            throw new RuntimeException();
        }

        position.set(tx + dx * ratio, ty + ratio * dy, tz + ratio * dz);
    }

    // Transforms a point by the first three rows of viewData.
    public final void transformPoint(Vec3 out, Vec3 in) {
        float ix = in.getX();
        float iy = in.getY();
        float iz = in.getZ();
        // Reads only indices 0 to 11, the ones lookAt writes, so the result reflects the view of
        // the last lookAt call.
        out.set(
                viewData[0] * ix + viewData[1] * iy + viewData[2] * iz + viewData[3],
                viewData[4] * ix + viewData[5] * iy + viewData[6] * iz + viewData[7],
                ix * viewData[8] + iy * viewData[9] + iz * viewData[10] + viewData[11]
        );
    }
}
