/*
 * Texture2D built from an image resource and shared through a reference-counted static cache keyed
 * by the image path. load and unload count references the same way AnimationSet does, and each
 * load needs one matching unload.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class CachedTexture
extends Texture2D
{
	/**
	 * Read only in the constructor, so it affects textures created afterwards; a cached texture
	 * keeps the filtering it was built with.
	 */
	public static boolean useFiltering=false;

	private static Hashtable cache=new Hashtable();
	
	public Object key;
	public int refCount;
	//*************************************************************************************************

	public static CachedTexture load(Object name)
	throws Exception
	{
		CachedTexture texture=(CachedTexture)cache.get(name);
		if(texture==null){
			texture=new CachedTexture(name);
			
			cache.put(name,texture);
			System.out.println("RTexture.load len="+cache.size());
		}
		else{
			++texture.refCount;
		}
		return texture;
	}
	//*************************************************************************************************

	public static void unload(CachedTexture texture)
	{
		if(--texture.refCount==0){
			cache.remove(texture.key);
			texture.key=null;
		}
		
		System.out.println("RTexture.unload len="+cache.size());
	}
	//*************************************************************************************************
			
	private CachedTexture(Object name)
	throws Exception
	{
		// RGBA keeps the image's alpha channel, which the alpha blending set on meshes in
		// SceneRenderer uses.
		super(new Image2D(Image2D.RGBA,Image.createImage((String)name)));

		if(useFiltering){
			setFiltering(Texture2D.FILTER_LINEAR,Texture2D.FILTER_LINEAR);
		}

		key=name;
		refCount=1;
	}
	//*************************************************************************************************
}
