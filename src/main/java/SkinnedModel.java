/*
 * M3G skinned mesh whose bones are the Group array built by SceneRenderer.parseMesh, with group 0
 * as the skeleton root. It plays an AnimationSet by adding each track to the bone named in
 * subjectIndices and calling animate on those bones. It holds one cache reference to the set and
 * one to its texture, and carries a user object for picking. release gives the references back.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.VertexBuffer;

public final class SkinnedModel
extends SkinnedMesh
implements AnimatedNode
{
	public Group[] groups;
	public AnimationSet anim;
	public Object userData=null;

	public SkinnedModel(VertexBuffer vertices,
						 IndexBuffer triangles,
						 Appearance appearance,
						 Group[] groups,
						 String name)
	{
		super(vertices,triangles,appearance,groups[0]);
		this.groups=groups;
		anim=null;
	}
	//*************************************************************************************************

	public final void release()
	{
		//Release texture resources
		final Appearance appearance=getAppearance(0);
		// Returns the texture reference taken by parseMesh or setTexture.
		CachedTexture.unload((CachedTexture)appearance.getTexture(0));

		//Release bone groups
		for(int p=0,n=groups.length;p<n;p++){
			groups[p]=null;
		}
		groups=null;

		if(anim!=null){
			AnimationSet.unload(anim);
		}
	}
	//*************************************************************************************************

	public final Object getData()
	{
		return userData;
	}
	//*************************************************************************************************

	public final void setData(Object data)
	{
		userData=data;
	}
	//*************************************************************************************************

	public final void setTexture(String id)
	{
		try{
			// Loading before unloading keeps a shared entry alive when the new id equals the old
			// one: the count goes to 2 and back to 1, instead of reaching 0 and evicting the
			// texture in use.
			final CachedTexture texture=CachedTexture.load(id);
			final Appearance appearance=getAppearance(0);
			// The texture replaced gives back its reference to the shared cache.
			if(appearance.getTexture(0)!=null){
				CachedTexture.unload((CachedTexture)appearance.getTexture(0));
			}
			appearance.setTexture(0,texture);
		}
		catch(Exception e){
			;
		}
	}
	//*************************************************************************************************

	public final void attachToBone(int childIndex,AnimatedNode child)
	throws Exception
	{
		// childIndex indexes groups, so the child moves with that bone.
		groups[childIndex].addChild((Node)child);
	}
	//*************************************************************************************************

	public final void detachFromBone(int childIndex,AnimatedNode child)
	{
		System.out.println("removeChild "+child+" "+groups[childIndex].getChildCount());
		groups[childIndex].removeChild((Node)child);
	}
	//*************************************************************************************************

	public final void setAnimation(AnimationSet anim)
	{
		if(anim!=null){
			// A set already attached is taken off first, so its tracks do not mix with the new ones.
			if(this.anim!=null){
				setAnimation(null);
			}
			// The set is kept without another load, so the caller's reference passes to this mesh.
			this.anim=anim;

			for(int p=0,n=anim.subjectIndices.length; p<n; p++){
				// subjectIndices {3,3} puts a translation and an orientation track on bone group
				// 3.
				groups[anim.subjectIndices[p]].addAnimationTrack(anim.tracks[p]);
			}
		}
		else if(this.anim!=null){
			// Null takes the tracks off the bones and gives back the reference held by this mesh.
			for(int p=0,n=this.anim.subjectIndices.length; p<n; p++){
				groups[this.anim.subjectIndices[p]].removeAnimationTrack(this.anim.tracks[p]);
			}
			AnimationSet.unload(this.anim); this.anim=null;
		}
	}
	//*************************************************************************************************
	
	public final void applyAnimation(int time)
	{
		if(anim==null){
			return;
		}
		
		for(int p=0,n=anim.subjectIndices.length; p<n; p++){
			// time is in the keyframe units read by AnimationSet; LogoScreen passes frame*2.
			groups[anim.subjectIndices[p]].animate(time);
		}
	}
	//*************************************************************************************************
}
