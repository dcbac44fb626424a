/*
 * Item read from a level stream as a region, an offset, a quaternion and a model code, and turned
 * into a scene mesh plus, when one loads, a MorphModel physics body. loadModel places both at the
 * region origin plus the offset. refresh places them again after region data changes, load may
 * swap the model, and release removes both. The mesh carries this item as its data, so
 * SceneRenderer.pickObject returns the item.
 */
import java.io.InputStream;

public final class ModelItem
extends Item
{
	public int modelCode;
	public float quatX,quatY,quatZ,quatW;
	public AnimatedNode mesh;
	public MorphModel morph=null;

	public ModelItem(InputStream in,int type)
	throws Exception
	{
		variant=type;
		
		// Variant 0 records have no index field and get -1; any other variant reads an int first.
		index=variant==0?-1:IoVectorUtil.readInt(in);
		row=GameWorld.findRegion(IoVectorUtil.readUnsignedShort(in));
		offsetX=IoVectorUtil.readFloat(in);
		offsetY=IoVectorUtil.readFloat(in);
		offsetZ=IoVectorUtil.readFloat(in);
		System.out.println("Static "+type+" "+index+" "+row+" "+Float.floatToIntBits(offsetX)+" "+offsetY+" "+offsetZ);
		
		quatX=IoVectorUtil.readFloat(in);
		quatY=IoVectorUtil.readFloat(in);
		quatZ=IoVectorUtil.readFloat(in);
		quatW=IoVectorUtil.readFloat(in);

		final int code=IoVectorUtil.readUnsignedShort(in);
		loadModel(code);
	}
	//*************************************************************************************************
	
	public final void release()
	{
		GameCanvas.scene.removeMesh(mesh);
		if(morph!=null){
			GameWorld.world.detachBody(morph);
			morph=null;
		}
	}
	//*************************************************************************************************

	private void loadModel(int code)
	throws Exception
	{		
		// modelCode keeps the raw code; the switch below changes only the local code used to build
		// resource paths.
		modelCode=code;
		
		{
			// Codes 32768 and 256 use the resource files of code 14, and 300 uses those of 16;
			// other codes name their files directly.
			switch(modelCode){
				case 32768: code=14; break;
				case   256: code=14; break;
				case   300: code=16; break;
			}
		}
		 
		final float x=offsetX+GameWorld.regionData[row][0];
		final float y=offsetY+GameWorld.regionData[row][1];
		final float z=offsetZ+GameWorld.regionData[row][2];
		System.out.println("Static "+modelCode+" "+(int)x+" "+(int)y+" "+(int)z);

		{
			boolean isLoaded=true;

			// Only codes of 32768 and up are probed. When their mesh resource is missing, the
			// generic item mesh is used: a code 32770 with no /msh/32770.msh shows /msh/item.msh.
			if(modelCode>=32768){
				try{
					final InputStream probe=getClass().getResourceAsStream("/msh/"+code+".msh");
					isLoaded=probe!=null;
					if(isLoaded) probe.close();
				}
				catch(Exception e){
					isLoaded=false;
				}
			}
			
			mesh=isLoaded?GameCanvas.scene.loadMesh("/msh/"+code+".msh"):GameCanvas.scene.loadMesh("/msh/item.msh");
			mesh.setData(this);
		}

		// Translating before rotating post-multiplies, so the model turns about its own origin at
		// the placed point.
		SceneRenderer.translateNode(mesh,x,y,z);
		SceneRenderer.rotateNodeQuat(mesh,quatX,quatY,quatZ,quatW);
		GameCanvas.scene.addNode(mesh);
		
		try{
			final Object o=GameWorld.world.loadBody("/phz/"+code+".phz");
			// A missing file and a body of another type both end in the catch below, which leaves
			// morph null.
			if(!(o instanceof MorphModel)){
				throw new Exception("Wrong type");
			}
			
			morph=(MorphModel)o;
			morph.setPosition(x,y,z);
			morph.setOrientation(quatX,quatY,quatZ,quatW);
			GameWorld.world.addBody(morph);
		}
		catch(Exception e){
			//model has no physics body
		}
	}
	//*************************************************************************************************
	
	public final void load(InputStream in)
	throws Exception
	{
		final int flags=IoVectorUtil.readUnsignedByte(in);

		// Bit 0 means the model changed: the old mesh and body are released before the new code is
		// loaded at the same place.
		if((flags&1)!=0){
			release();
			loadModel(IoVectorUtil.readUnsignedShort(in));
		}
	}
	//*************************************************************************************************

	public final void refresh()
	{
		final float x=offsetX+GameWorld.regionData[row][0];
		final float y=offsetY+GameWorld.regionData[row][1];
		final float z=offsetZ+GameWorld.regionData[row][2];
		
		// Clearing first is needed because the translate and rotate helpers multiply onto the
		// current transform; without it each refresh would add the offset again.
		SceneRenderer.resetTransform(mesh);
		SceneRenderer.translateNode(mesh,x,y,z);
		SceneRenderer.rotateNodeQuat(mesh,quatX,quatY,quatZ,quatW);
		
		if(morph!=null){
			morph.setPosition(x,y,z);
		}
	}
	//*************************************************************************************************
	
	public final String getName()
	{
		return modelCode>=32768?GameWorld.getItemName(modelCode):null;
	}
}
