/*
 * Owns the M3G world, its camera and ambient light, and renders the world into a Graphics target.
 * loadMesh reads a binary resource into either an AnimatedMesh or a SkinnedModel with bone groups,
 * taking textures from the CachedTexture cache. Callers place meshes with the static transform
 * helpers and add them with addNode. init must run before the other instance methods because it
 * creates the world, camera and light; only render checks for this and does nothing until then.
 * Picking casts a ray through the screen centre.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class SceneRenderer
{
	public Graphics3D renderer=null;
	public World world;
	public Light light;
	
	public SceneRenderer()
	{
	}
	//*************************************************************************************************
	
	public final void init(int width,int height)
	{
		renderer=Graphics3D.getInstance();
		
		world=new World();

		//default camera
		Camera camera=new Camera(); 
	    // A 240 by 320 screen gives aspect 0.75; the view spans 60 degrees vertically, with depth
	    // from 0.25 to 1000.
	    float aspect=(float)width/(float)height; 
	    camera.setPerspective(60.0f, aspect, 0.25f, 1000.0f); 
	    world.addChild(camera); 
	    world.setActiveCamera(camera); 
	    
	    Background background=new Background();
	    background.setColor(0x0);
	    world.setBackground(background);
		
		//ambient light
		light=new Light();
		light.setMode(Light.AMBIENT);
		light.setColor(0x00FFFFFF);
		// White ambient light at intensity 4 lights every mesh evenly; setLightColor later changes
		// this light's colour.
		light.setIntensity(4.0f);
		world.addChild(light);
	}
	//*************************************************************************************************

	public final void setLightColor(int color)
	{
		light.setColor(color);
	}
	//*************************************************************************************************
	
	public final void render(Graphics g2)
	{
		if(renderer==null){
			return;
		}
		
		try{
			// true requests a depth buffer; releaseTarget in finally frees the Graphics target
			// even when rendering throws.
			renderer.bindTarget(g2,true,Graphics3D.DITHER|Graphics3D.TRUE_COLOR);
			renderer.render(world);
		}
		finally{
			renderer.releaseTarget();
		}
	}
	//*************************************************************************************************

	public final void setBackgroundColor(int r,int g,int b)
	{
		// Packs channels into 0xRRGGBB with alpha 0: r 255, g 128, b 0 gives 0xFF8000. Channels
		// must stay within 0-255 or they overlap.
		world.getBackground().setColor((r<<16)|g<<8|b);
	}
	//*************************************************************************************************
	
	public final void setCameraPosition(float x,float y,float z)
	{
		Camera camera=world.getActiveCamera();
		camera.setTranslation(x,y,z);
		// A zero angle clears any rotation left by setCameraPose, so the camera looks down its
		// default -Z axis.
		camera.setOrientation(0,0,0,0);
	}
	//*************************************************************************************************

	public final void setCameraPose(float x,float y,float z,float angleX,float angleY)
	{
		Camera camera=world.getActiveCamera();
		camera.setTranslation(x,y,z);

		// 57.295776 converts radians to degrees. The first angle turns about Z with a -90 degree
		// offset, then postRotate turns about the camera's already-rotated X axis with a +90
		// degree offset.
		camera.setOrientation(angleX*57.295776f-90,0,0,1);
		camera.postRotate(angleY*57.295776f+90,1,0,0);
	}
	//*************************************************************************************************

	public final float[] pickPoint()
	{
		RayIntersection isect=new RayIntersection();
		// Scope -1 matches every node, and 0.5,0.5 is the viewport centre. The ray holds origin
		// then direction, and the hit is origin plus direction times distance: origin (0,0,12),
		// direction (0,0,-1) and distance 12 give (0,0,0).
		if(world.pick(-1,0.5f,0.5f,world.getActiveCamera(),isect)){
			float distance=isect.getDistance();
			float[] ray=new float[6];
			isect.getRay(ray);
			return new float[]{ray[0]+ray[3]*distance,ray[1]+ray[4]*distance,ray[2]+ray[5]*distance};
		}
		return null;
	}
	//*************************************************************************************************
	
	public final Object pickObject()
	{
		RayIntersection isect=new RayIntersection();
		if(world.pick(-1,0.5f,0.5f,world.getActiveCamera(),isect)){
			// The hit node must implement AnimatedNode or the cast throws; the result is whatever
			// setData stored, such as a ModelItem.
			return ((AnimatedNode)isect.getIntersected()).getData();
		}
		return null;
	}
	//*************************************************************************************************

	public final void addNode(Object node)
	throws Exception
	{
		// A null node only prints a message and is still passed on to addChild.
		if(node==null){
			System.out.println("It's null");
		}
		
		world.addChild((Node)node);
	}
	//*************************************************************************************************
	
	private void removeNode(Object node)
	{
		if(node==null){
			System.out.println("It's null");
		}

		world.removeChild((Node)node);
	}
	//*************************************************************************************************
	
	public final void removeMesh(AnimatedNode mesh)
	{
		// The mesh is detached from the world first, and release then lets it give back its cached
		// resources.
		removeNode(mesh);
		mesh.release();
	}
	//*************************************************************************************************
	
	public final AnimatedNode loadMesh(String id)
	throws Exception
	{
		System.out.println("load "+id);
		final InputStream in=getClass().getResourceAsStream(id);

		AnimatedNode mesh=null;
		
		try{
			final int type=IoVectorUtil.readUnsignedByte(in);
			// The first byte picks the kind: 0 is a plain mesh and 1 a skinned one; any other
			// value returns null.
			if(type==0 || type==1){
				mesh=parseMesh(in,type&1);
			}
		}
		finally{
			in.close();
		}
		return mesh;
	}
	//*************************************************************************************************

	private static AnimatedNode parseMesh(InputStream in,int type)
	throws Exception
	{
		System.out.println("Loading mesh");

		final String name=IoVectorUtil.readByteString(in);
		// Pack factors divide the stored bytes: with coordPackFactor 16, a position byte of 48
		// becomes 3.0. Texture coordinates work the same way with their own factor.
		final int coordPackFactor=IoVectorUtil.readUnsignedByte(in);
		final int texPackFactor=IoVectorUtil.readUnsignedByte(in);

		//Load vertices
		final int numVert=IoVectorUtil.readUnsignedByte(in);
		System.out.println("Vertices: "+numVert);

		final byte[] vertices=new byte[numVert*3];
		int readLen=in.read(vertices);
		// Each vertex takes three position bytes, then three normal bytes and two texcoord bytes
		// in separate blocks; any read shorter than its block throws.
		if(readLen!=numVert*3){
			throw new IOException("addObject error 1");
		}
		final VertexArray arrayPositions=new VertexArray(numVert,3,1);
		arrayPositions.set(0,numVert,vertices);

		final byte[] normals=new byte[numVert*3];
		readLen=in.read(normals);
		if(readLen!=numVert*3){
			throw new IOException("addObject error 2");
		}
		VertexArray arrayNormals=new VertexArray(numVert,3,1);
		arrayNormals.set(0,numVert,normals);

		final byte[] texcoords=new byte[numVert*2];
		readLen=in.read(texcoords);
		if(readLen!=numVert*2){
			throw new IOException("addObject error 3");
		}
		VertexArray arrayTexCoords=new VertexArray(numVert,2,1);
		arrayTexCoords.set(0,numVert,texcoords);

		VertexBuffer vertexBuffer=new VertexBuffer();
		vertexBuffer.setPositions(arrayPositions,1.0f/coordPackFactor,null);
		vertexBuffer.setNormals(arrayNormals);
		vertexBuffer.setTexCoords(0,arrayTexCoords,1.0f/texPackFactor,null);
		
		//Load indices
		final int numStrips=IoVectorUtil.readUnsignedByte(in);
		System.out.println("Indices: "+numStrips);
		
		int[] indices2=new int[numStrips];
		for(int p=0;p<numStrips;p++){
			// Every strip is three indices long, so each strip is one triangle: numStrips 2 reads
			// 6 indices and gives lengths {3,3}.
			indices2[p]=3;
		}

		int[] stripIndex=new int[numStrips*3];
		for(int p=0;p<stripIndex.length;p++){
			stripIndex[p]=IoVectorUtil.readUnsignedByte(in);
		}

		TriangleStripArray triangles=new TriangleStripArray(stripIndex,indices2);
		
		
		Appearance appearance=new Appearance();
		final CompositingMode compositingMode=new CompositingMode();		
		compositingMode.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(compositingMode);

		//Load texture
		if(name.length()>0){
			appearance.setTexture(0,CachedTexture.load(name));
		}

		final Material material=new Material();
		appearance.setMaterial(material);

		material.setColor(Material.DIFFUSE,0xFFFFFFFF);
		material.setColor(Material.SPECULAR,0xFFFFFFFF);
		material.setShininess(100.0f);

		//enable perspective correction
		final PolygonMode polygonMode=new PolygonMode();
		polygonMode.setPerspectiveCorrectionEnable(true);
		appearance.setPolygonMode(polygonMode);

		// Type 0 ends here; the skeleton and weights below are present only in skinned meshes.
		if(type==0){
			return new AnimatedMesh(vertexBuffer,triangles,appearance,name);
		}
		
		//SkinnedMesh
		final int groupNum=IoVectorUtil.readUnsignedByte(in);
		System.out.println("Groups "+groupNum);
		
		final Group[] groups=new Group[groupNum];
		for(int p=0;p<groupNum;p++){
			groups[p]=new Group();

			final int parentGroup=IoVectorUtil.readUnsignedByte(in);
			// Parents must come before children. A parent byte not below the current index leaves
			// the group unattached, which is how group 0 becomes the root passed to SkinnedModel.
			if(parentGroup<p){
				groups[parentGroup].addChild(groups[p]);
			}

			groups[p].setTranslation(
				IoVectorUtil.readFloat(in),
				IoVectorUtil.readFloat(in),
				IoVectorUtil.readFloat(in));
			
			//orientation is read but not applied
			final float[] rotation={
				IoVectorUtil.readFloat(in),
				IoVectorUtil.readFloat(in),
				IoVectorUtil.readFloat(in),
				IoVectorUtil.readFloat(in),
			};
		}
		
		final SkinnedModel model=new SkinnedModel(vertexBuffer,triangles,appearance,groups,name);
		
		//Bones
		final int topologyNum=IoVectorUtil.readUnsignedByte(in);
		System.out.println("Weights "+topologyNum);

		// Each weight record is four bytes: group, first vertex, vertex count and weight.
		// addTransform takes the weight before the vertices.
		for(int p=0;p<topologyNum;p++){
			final int group=IoVectorUtil.readUnsignedByte(in);
			final int vIndex1=IoVectorUtil.readUnsignedByte(in);
			final int vIndex2=IoVectorUtil.readUnsignedByte(in);
			final int weight=IoVectorUtil.readUnsignedByte(in);
			// The record 2,10,5,255 binds vertices 10 to 14 to group 2 with weight 255.
			model.addTransform(groups[group],weight,vIndex1,vIndex2);
		}
		return model;
	}
	//*************************************************************************************************

	public static void resetTransform(Object node)
	{
		// Replacing the generic transform with identity drops earlier translate and rotate calls;
		// the node's separate translation and orientation components are left as they are.
		Transform transform=new Transform();
		transform.setIdentity();
		((Transformable)node).setTransform(transform);
	}
	//*************************************************************************************************
	
	public static void translateNode(Object node,float x,float y,float z)
	{
		Transform transform=new Transform();
		((Transformable)node).getTransform(transform);
		// Post-multiplying takes the offset in the node's current local frame, so the order of
		// helper calls matters.
		transform.postTranslate(x,y,z);
		((Transformable)node).setTransform(transform);
	}
	//*************************************************************************************************

	public static void rotateNode(Object node,float angle,float x,float y,float z)
	{
		Transform transform=new Transform();
		((Transformable)node).getTransform(transform);
		// The angle is taken in radians and converted to the degrees M3G expects.
		transform.postRotate(angle*57.295776f,x,y,z);
		((Transformable)node).setTransform(transform);
	}
	//*************************************************************************************************
	
	public static void rotateNodeQuat(Object node,float x,float y,float z,float w)
	{
		Transform transform=new Transform();
		((Transformable)node).getTransform(transform);
		transform.postRotateQuat(x,y,z,w);
		((Transformable)node).setTransform(transform);
	}
	//*************************************************************************************************
}
