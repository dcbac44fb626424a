/*
 * Collision shape for the physics world: a small triangle mesh read from a packed stream and
 * placed by the position and orientation inherited from SceneNode. The setters mark the cached
 * world-space vertices stale, and getPositions rebuilds them once on the next call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Transform;

public final class MorphModel
extends SceneNode
{
	public int[] indices;
	public float[] basePositions;
	public float[] transformedPositions;
	public boolean upToDate=false;

	public MorphModel(InputStream in)
	throws IOException
	{
		type=8;
		position=new float[3];
		orientation=new float[]{1,0,0,0};

		// Every coordinate and the half size are stored as bytes divided by this scale; with scale
		// 16, a byte of -32 gives -2.0.
		final float scaleFix=IoVectorUtil.readUnsignedByte(in);
		halfSize=IoVectorUtil.readUnsignedByte(in)/scaleFix;
		
		// Counts and indices are unsigned bytes, so a shape has at most 255 vertices and 255
		// triangles.
		final int vertices=IoVectorUtil.readUnsignedByte(in);
		basePositions=new float[vertices*3];
		transformedPositions=new float[vertices*3];
		for(int p=0;p<vertices*3;p++){
			basePositions[p]=IoVectorUtil.readByte(in)/scaleFix;
			transformedPositions[p]=basePositions[p];
		}
		
		final int triangles=IoVectorUtil.readUnsignedByte(in);
		indices=new int[triangles*3];
		for(int p=0;p<triangles*3;p++){
			indices[p]=IoVectorUtil.readUnsignedByte(in);
		}
	}
	//*************************************************************************************************

	public final void setPosition(float x,float y,float z)
	{
		super.setPosition(x,y,z);
		upToDate=false;
	}
	//*************************************************************************************************

	public final void setOrientation(float x,float y,float z,float w)
	{
		super.setOrientation(x,y,z,w);
		upToDate=false;
	}
	//*************************************************************************************************

	public final float[] getPositions()
	{
		// Recomputed on the first call and after a setter call; otherwise the last result is
		// returned.
		if(!upToDate){
			Transform transform=new Transform();
			transform.postTranslate(position[0],position[1],position[2]);
			// Post-multiplying translate then rotate turns each vertex before moving it: position
			// (10,0,0) with no rotation maps base vertex (1,2,3) to (11,2,3).
			transform.postRotateQuat(orientation[0],orientation[1],orientation[2],orientation[3]);
			
			float[] tmp=new float[4];
			for(int p=0,n=(basePositions.length); p<n; p+=3){
				tmp[0]=basePositions[p];
				tmp[1]=basePositions[p+1];
				tmp[2]=basePositions[p+2];
				// A w of 1 makes the translation part of the matrix apply.
				tmp[3]=1;
				transform.transform(tmp);
				transformedPositions[p]  =tmp[0];
				transformedPositions[p+1]=tmp[1];
				transformedPositions[p+2]=tmp[2];
			}

			upToDate=true;
		}
		
		// The returned array is this object's own buffer, which the next recompute overwrites.
		return transformedPositions;
	}
	//*************************************************************************************************
}
