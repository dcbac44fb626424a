// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

/**
 * Keeps the camera and background exactly as set, and picks by casting a camera ray against the
 * triangle strips of each Mesh, recursing into groups and into the skeletons of skinned meshes.
 */
public class World extends Group {
    private Camera activeCamera;
    private Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    /**
     * Casts the ray from the camera through viewport point (x, y) (0..1, y down) against the
     * triangles of every Mesh in this world and reports the nearest hit.
     */
    public boolean pick(int scope, float x, float y, Camera camera, RayIntersection ri) {
        // The scope argument is never read, so every Mesh is tested; in M3G only nodes whose scope
        // mask shares a bit with it take part in picking.
        Transform cam = camera.toRoot();
        float h = (float) Math.tan(Math.toRadians(camera.fovy) / 2);
        float[] ray = {0, 0, 0, 1, (2 * x - 1) * h * camera.aspect, (1 - 2 * y) * h, -1, 0};
        cam.transform(ray);
        float len = (float) Math.sqrt(ray[4] * ray[4] + ray[5] * ray[5] + ray[6] * ray[6]);
        float[] r = {ray[0], ray[1], ray[2], ray[4] / len, ray[5] / len, ray[6] / len};
        ri.distance = Float.MAX_VALUE;
        ri.intersected = null;
        pickIn(this, r, ri);
        if (ri.intersected == null) return false;
        System.arraycopy(r, 0, ri.ray, 0, 6);
        return true;
    }

    private static void pickIn(Group group, float[] r, RayIntersection ri) {
        for (int i = 0; i < group.getChildCount(); i++) {
            Node node = group.getChild(i);
            if (node instanceof Mesh) pickMesh((Mesh) node, r, ri);
            if (node instanceof Group) pickIn((Group) node, r, ri);
            if (node instanceof SkinnedMesh) pickIn(((SkinnedMesh) node).getSkeleton(), r, ri);
        }
    }

    private static void pickMesh(Mesh mesh, float[] r, RayIntersection ri) {
        Transform t = mesh.toRoot();
        VertexBuffer vb = mesh.getVertexBuffer();
        VertexArray va = vb.positions;
        float[] v = new float[va.count * 4];
        for (int i = 0; i < va.count; i++) {
            for (int c = 0; c < 3; c++)
                v[i * 4 + c] = va.values[i * va.components + c] * vb.positionScale + (vb.positionBias == null ? 0 : vb.positionBias[c]);
            v[i * 4 + 3] = 1;
        }
        t.transform(v);
        TriangleStripArray tsa = (TriangleStripArray) mesh.getIndexBuffer();
        for (int s = 0, start = 0; s < tsa.stripLengths.length; start += tsa.stripLengths[s++])
            for (int k = start; k + 2 < start + tsa.stripLengths[s]; k++) {
                float d = hit(v, tsa.indices[k] * 4, tsa.indices[k + 1] * 4, tsa.indices[k + 2] * 4, r);
                if (d > 0 && d < ri.distance) {
                    ri.distance = d;
                    ri.intersected = mesh;
                }
            }
    }

    /** Distance along the ray to triangle (a, b, c), or -1 (Moller-Trumbore, both sides). */
    private static float hit(float[] v, int a, int b, int c, float[] r) {
        float[] e1 = {v[b] - v[a], v[b + 1] - v[a + 1], v[b + 2] - v[a + 2]};
        float[] e2 = {v[c] - v[a], v[c + 1] - v[a + 1], v[c + 2] - v[a + 2]};
        float[] p = {r[4] * e2[2] - r[5] * e2[1], r[5] * e2[0] - r[3] * e2[2], r[3] * e2[1] - r[4] * e2[0]};
        float det = e1[0] * p[0] + e1[1] * p[1] + e1[2] * p[2];
        if (Math.abs(det) < 1e-9f) return -1;
        float[] s = {r[0] - v[a], r[1] - v[a + 1], r[2] - v[a + 2]};
        float u = (s[0] * p[0] + s[1] * p[1] + s[2] * p[2]) / det;
        if (u < 0 || u > 1) return -1;
        float[] q = {s[1] * e1[2] - s[2] * e1[1], s[2] * e1[0] - s[0] * e1[2], s[0] * e1[1] - s[1] * e1[0]};
        float w = (r[3] * q[0] + r[4] * q[1] + r[5] * q[2]) / det;
        if (w < 0 || u + w > 1) return -1;
        return (e2[0] * q[0] + e2[1] * q[1] + e2[2] * q[2]) / det;
    }
}
