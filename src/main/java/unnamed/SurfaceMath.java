/*
 * Small float helpers: linear interpolation, and finding where the ray under a screen point meets
 * the z = 0 plane.
 */
package unnamed;

public class SurfaceMath {
    
    /** 
     * Linear interpolation.
     *
     */
    public static float lerp(float a, float b, float mu) {
       // mu 0 gives a, mu 1 gives b, and mu 0.5 gives the midpoint.
       return (b - a) * mu + a;
    }
    /**
     * Projects the screen point (u, v) at depths 0 and 1 and intersects
     * the resulting ray with the z = 0 plane.
     *
     */
    public static void computeNormal(float u, float v, Matrix4 viewMatrix, 
            Matrix4 projectionMatrix, Matrix4 viewportMatrix, Matrix4 worldMatrix, Vec32 outPosition) {
        
        Vec32 start = new Vec32();
        Vec32 end = new Vec32();
        Vec32 planeNormal = new Vec32();
        Vec32 screenPoint = new Vec32();
        Vec32 direction = new Vec32(0.0f, 0.0f, 1.0f);
        
        screenPoint.x = u;
        screenPoint.y = v;
        screenPoint.z = 0.0f;
        
        Matrix4.project(screenPoint, viewMatrix, projectionMatrix, viewportMatrix, worldMatrix, start);
        
        screenPoint.x = u;
        screenPoint.y = v;
        screenPoint.z = 1.0f;
        
        Matrix4.project(screenPoint, viewMatrix, projectionMatrix, viewportMatrix, worldMatrix, end);
        
        Vec32.subtract(end, start, planeNormal);
        planeNormal.normalize();
        
        // a is the ray's z component, and d is minus start's z, which the two negations restore
        // afterwards. Stepping d/a along the ray cancels start's z: for start z 4 and ray z -0.5,
        // the step is 8. When a is 0 the ray runs parallel to the plane, and start is returned.
        float a = Vec32.dot(planeNormal, direction);
        start.negate();
        float d = Vec32.dot(start, direction);
        start.negate();
        
        if(a != 0) {
            Vec32.scale(planeNormal, d / a, outPosition);
            Vec32.add(start, outPosition, outPosition);
        }
        else {
            outPosition.x = start.x;
            outPosition.y = start.y;
            outPosition.z = start.z;
        }
    }
}
