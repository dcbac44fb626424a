/*
 * Base class for placed world items: it holds the variant, index, region row and offsets from that
 * region's origin, and supplies defaults that subclasses override. load, refresh and changeRegion
 * throw when not overridden, step does nothing, release frees nothing and getName returns null for
 * no name.
 */
import java.io.InputStream;

public class Item
{
	public int variant;
	public int index;
	public int row;
    /**
     * Offsets are added to the region origin from GameWorld.regionData to get the world position.
     */
    public float offsetX;
    public float offsetY;
    public float offsetZ;
	
	public void release()
	{
		;
	}
	//*************************************************************************************************
	
	public void load(InputStream in)
	throws Exception
	{
		throw new Exception("This function must not be executed (1)");
	}
	//*************************************************************************************************
	
	public void refresh()
	throws Exception
	{
		// Calling the base refresh or changeRegion throws; subclasses that need them override.
		throw new Exception("Stub1");
	}
	//*************************************************************************************************
	
	public void changeRegion(int regionId)
	throws Exception
	{
		throw new Exception("Stub2");
	}
	//*************************************************************************************************
	
	public void step(float dt)
	throws Exception
	{
		// By default an item does not move.
		;
	}
	//*************************************************************************************************
	
	public String getName()
	{
		return null;
	}
}
