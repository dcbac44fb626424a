/*
 * Places a car read from a stream into the scene and the physics world, and keeps its position as
 * an offset from a region origin in GameWorld.regionData. The constructor adds a mesh and a
 * SpinningNode body, and release removes both. onEvent with code 32 copies the body's position
 * back into the offset and the mesh, and changeRegion rebases the offset when the region changes.
 */
import java.io.InputStream;

public final class Car extends Item implements CommandListener2
{
    public int carNumber;
    public AnimatedNode model;
    public SpinningNode body;
    
    public Car(InputStream mm, int tag) throws Exception
    {
        // Stream layout: an int index, an unsigned short region code, three float offsets, four
        // skipped floats, and an unsigned short car number.
        variant = tag;
        index = IoVectorUtil.readInt(mm);
        int rg = IoVectorUtil.readUnsignedShort(mm);
        row = GameWorld.findRegion(rg);
        offsetX = IoVectorUtil.readFloat(mm);
        offsetY = IoVectorUtil.readFloat(mm);
        offsetZ = IoVectorUtil.readFloat(mm);
        IoVectorUtil.readFloat(mm);
        IoVectorUtil.readFloat(mm);
        IoVectorUtil.readFloat(mm);
        IoVectorUtil.readFloat(mm);
        carNumber = IoVectorUtil.readUnsignedShort(mm);
        model = GameCanvas.scene.loadMesh("/msh/13.msh");
        // World position is the offset plus the region origin: offset (10, 0, 5) in a region at
        // (100, 200, 0) gives (110, 200, 5).
        float px = offsetX + GameWorld.regionData[row][0];
        float py = offsetY + GameWorld.regionData[row][1];
        float pz = offsetZ + GameWorld.regionData[row][2];
        System.out.println("Car " + carNumber + " " + (int)offsetX + " " + (int)offsetY + " " + (int)offsetZ);
        SceneRenderer.translateNode(model,px,py,pz);
        GameCanvas.scene.addNode(model);
        body = new SpinningNode(this,0.9f, 0.3f, 1.0f);
        body.setPosition(px,py,pz);
        GameWorld.world.addBody(body);
    }
    
    public final void release()
    {
        GameCanvas.scene.removeMesh(model);
        GameWorld.world.detachBody(body);
    }
    
    public final void load(InputStream mm) throws Exception
    {
      IoVectorUtil.readUnsignedByte(mm);
    }
    
    public final void changeRegion(int code) throws Exception
    {
        System.out.println("Change region to " + code);
        int rg = GameWorld.findRegion(code);
        if (rg == -1)
        {// Машина удалилась
            System.out.println("Need to be removed");
            return;
        }
        // Uses the old row before row is replaced, so the world position stays put: an origin x
        // moving from 100 to 150 with offset 10 gives -40.
        offsetX += GameWorld.regionData[row][0] - GameWorld.regionData[rg][0];
        offsetY += GameWorld.regionData[row][1] - GameWorld.regionData[rg][1];
        offsetZ += GameWorld.regionData[row][2] - GameWorld.regionData[rg][2];
        System.out.println("Now coords " + (int)offsetX + " " + (int)offsetY + " " + (int)offsetZ);
        row = rg;
    }
    
    public final void step(float dt)
    {
    }
    
    public final void onEvent(int collision, Object[] data)
    {
        if (collision == 4)
        {
            // dir is the collision normal turned to point from this car toward the other body,
            // because the physics world's normal points from data[0] to data[1].
            boolean inv = data[1] == body;
            float[] dir = inv ? new float[3] : (float[])data[3];
            if (inv) IoVectorUtil.negate(dir,(float[])data[3]);
            if (dir[2] > -0.8f) return;
        }
        else if (collision == 32)
        {
            float[] poss = body.position;
            // Each physics step cuts velocity by a tenth, so after ten steps about 0.35 of it
            // remains.
            IoVectorUtil.scaleInPlace(body.velocity,0.9f);
            offsetX = poss[0] - GameWorld.regionData[row][0];
            offsetY = poss[1] - GameWorld.regionData[row][1];
            offsetZ = poss[2] - GameWorld.regionData[row][2];
            SceneRenderer.resetTransform(model);
            SceneRenderer.translateNode(model,poss[0],poss[1],poss[2]);
        }
    }
    
}
