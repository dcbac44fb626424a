/*
 * Reads a zone from a stream in this order: a region id resolved through GameWorld.findRegion,
 * three float offsets, a radius for type 58 only, then a count byte followed by that many name and
 * id pairs. release drops the arrays afterwards.
 */
import java.io.InputStream;

public final class Zone extends Item {

    public String[] names;
    public int[] ids;
    public float[] radiusSq;

    public Zone(final InputStream stream, final int type) throws Exception {
        this.variant = type;
        this.index = -1;
        row = GameWorld.findRegion(IoVectorUtil.readUnsignedShort(stream));
        this.offsetX = IoVectorUtil.readFloat(stream);
        this.offsetY = IoVectorUtil.readFloat(stream);
        this.offsetZ = IoVectorUtil.readFloat(stream);
        // The radius is stored squared, so 3 is kept as 9. Other types leave radiusSq null.
        if (type == 58) {
            radiusSq = new float[]{IoVectorUtil.readFloat(stream)};
            radiusSq[0] *= radiusSq[0];
        }
        // The count is one unsigned byte, so a zone holds 0 to 255 entries, and 0 gives empty
        // arrays.
        final int count = IoVectorUtil.readUnsignedByte(stream);
        this.names = new String[count];
        this.ids = new int[count];
        for (int j = 0; j < count; ++j) {
            this.names[j] = IoVectorUtil.readByteString(stream);
            this.ids[j] = IoVectorUtil.readUnsignedShort(stream);
        }
        System.out.println("Zone " + ids + " " + (int) this.offsetX + " " + (int) this.offsetY + " " + (int) this.offsetZ);
    }

    // A zone has no mesh or body to move when the regions change.
    public final void refresh() {
    }

    public final void release() {
        this.names = null;
        this.ids = null;
        this.radiusSq = null;
    }
}
