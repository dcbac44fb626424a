// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

/** A 4x4 matrix, row-major, applied to column vectors. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void postMultiply(Transform t) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++) r[i * 4 + j] += m[i * 4 + k] * t.m[k * 4 + j];
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float x, float y, float z) {
        Transform t = new Transform();
        t.m[3] = x;
        t.m[7] = y;
        t.m[11] = z;
        postMultiply(t);
    }

    /** Angle in degrees about the axis; a zero axis leaves the matrix as it is. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0) return;
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / len;
        postRotateQuat(ax * s, ay * s, az * s, (float) Math.cos(half));
    }

    public void postRotateQuat(float qx, float qy, float qz, float qw) {
        float len = (float) Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        if (len == 0) return;
        qx /= len; qy /= len; qz /= len; qw /= len;
        Transform t = new Transform();
        t.m[0] = 1 - 2 * (qy * qy + qz * qz);
        t.m[1] = 2 * (qx * qy - qz * qw);
        t.m[2] = 2 * (qx * qz + qy * qw);
        t.m[4] = 2 * (qx * qy + qz * qw);
        t.m[5] = 1 - 2 * (qx * qx + qz * qz);
        t.m[6] = 2 * (qy * qz - qx * qw);
        t.m[8] = 2 * (qx * qz - qy * qw);
        t.m[9] = 2 * (qy * qz + qx * qw);
        t.m[10] = 1 - 2 * (qx * qx + qy * qy);
        postMultiply(t);
    }

    /** Transforms each 4-component vector of the array in place. */
    public void transform(float[] vectors) {
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float[] r = new float[4];
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < 4; k++) r[i] += m[i * 4 + k] * vectors[v + k];
            System.arraycopy(r, 0, vectors, v, 4);
        }
    }
}
