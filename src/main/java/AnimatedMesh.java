import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.VertexBuffer;

/**
 * Mesh with an optional keyframe animation set; getData/setData carry an arbitrary user object.
 */
public final class AnimatedMesh extends Mesh implements AnimatedNode
{
	public AnimationSet animation;
	public Object userData = null;
	public AnimatedMesh(VertexBuffer vb, IndexBuffer ib, Appearance ap, String animFile) 
	{
		super(vb, ib, ap);
	}

	/**
	 * Null takes off and unloads the current set, if any; otherwise only track 0 of the set is
	 * attached.
	 */
	public void setAnimation(AnimationSet track)
	{
                if (track==null)
		{
                        if (this.animation!=null)
                        {
                                removeAnimationTrack(this.animation.tracks[0]);
                                AnimationSet.unload(this.animation);
                        }
                        this.animation=null;
                }
                else
		{
			// A set already attached is taken off first, so its track does not mix with the new one.
			if (this.animation!=null) setAnimation(null);
			this.animation=track;
			addAnimationTrack(this.animation.tracks[0]);
		}
	}

	/**
	 * Does nothing until an animation set is attached.
	 */
	public void applyAnimation(int frame)
	{
		if (animation==null) return;

		animate(frame);
	}

	/**
	 * Unloads the texture of appearance 0, which is assumed to be a CachedTexture, and any
	 * attached animation set.
	 */
	public void release()
	{
		Appearance app=getAppearance(0);
		CachedTexture.unload((CachedTexture) app.getTexture(0));
		if (animation!=null) AnimationSet.unload(animation);
	}
	public Object getData()
	{
		return userData;
	}
	public void setData(Object data)
	{
		this.userData=data;
	}
}
