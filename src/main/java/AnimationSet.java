/*
 * Loads keyframe animation from a binary resource into one M3G AnimationTrack per animated bone,
 * and shares each loaded set through a static cache keyed by resource name. load returns the
 * cached set and counts one more reference, or parses a new set. unload drops a reference and
 * evicts the set when the count reaches zero, so each load must be matched by one unload.
 * SkinnedModel adds the tracks to the bone groups listed in subjectIndices and drives them with
 * animate.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.KeyframeSequence;

public final class AnimationSet
{
	/**
	 * Maps resource name to loaded set; an entry stays while its refCount is above zero.
	 */
	public static Hashtable cache=new Hashtable();

	public Object key;
	/**
	 * Number of load calls not yet matched by unload; the first load counts as 1.
	 */
	public int refCount;

	//Array of animation tracks
	public AnimationTrack[] tracks;
	//Array of indices of subjects (groups) which tracks are attached to
	public int[] subjectIndices;
	/**
	 * Length of the whole set in keyframe time units, applied to every track's sequence.
	 */
	public int duration;
	//*************************************************************************************************

	public static AnimationSet load(Object name)
	throws IOException
	{
		AnimationSet animation=(AnimationSet)cache.get(name);
		if(animation==null){
			animation=new AnimationSet(name);

			cache.put(name,animation);
			System.out.println("RAnimation.load len="+cache.size());
		}
		else{
			++animation.refCount;
		}
		
		return animation;
	}
	//*************************************************************************************************

	public static void unload(AnimationSet anim)
	{
		// Only the last holder evicts the entry; clearing key marks the set as no longer cached.
		if(--anim.refCount==0){
			cache.remove(anim.key);
			anim.key=null;
		}
		
		System.out.println("RAnimation.unload len="+cache.size());
	}
	//*************************************************************************************************

	private AnimationSet(Object name)
	throws IOException
	{
		key=name;
		refCount=1;
		
		final InputStream in=getClass().getResourceAsStream((String)name);
		// Stream layout: unsigned short duration, unsigned byte track count, then per track a bone
		// byte, a type byte, an unsigned short keyframe count and the keyframes.
		duration=IoVectorUtil.readUnsignedShort(in);
		final int numAnimations=IoVectorUtil.readUnsignedByte(in);

		System.out.println("RAnimation.RAnimation. Num "+numAnimations);
		
		subjectIndices=new int[numAnimations];
		tracks=new AnimationTrack[numAnimations];

		for(int p=0;p<numAnimations;p++){
			//Load bone
			subjectIndices[p]=IoVectorUtil.readUnsignedByte(in);
			
			//Load animation type. 0 - translation, 1 - orientation
			final int animType=IoVectorUtil.readUnsignedByte(in);
			System.out.println("Animation type "+animType);

			//Load number of keyframes
			final int keyframeCount=IoVectorUtil.readUnsignedShort(in);
			System.out.println("Animation frames "+keyframeCount);

			//Create animation track object; spherical interpolation takes quaternions only
			final KeyframeSequence sequence=new KeyframeSequence(
				keyframeCount,
				(animType==0 ? 3 : 4),
				(animType==0 ? KeyframeSequence.LINEAR : KeyframeSequence.SLERP));
			
			//Read keyframes
			for(int n=0;n<keyframeCount;n++){
				// Any type other than 0 is read as orientation; each keyframe is an unsigned short
				// time followed by three position floats or four quaternion floats.
				if(animType==0){//Position
					sequence.setKeyframe(
						n,
						IoVectorUtil.readUnsignedShort(in),
						new float[]{
							IoVectorUtil.readFloat(in),
							IoVectorUtil.readFloat(in),
							IoVectorUtil.readFloat(in),
						});
				}
				else{//Orientation
					sequence.setKeyframe(
						n,
						IoVectorUtil.readUnsignedShort(in),
						new float[]{
							IoVectorUtil.readFloat(in),
							IoVectorUtil.readFloat(in),
							IoVectorUtil.readFloat(in),
							IoVectorUtil.readFloat(in),
						});
				}
			}

			sequence.setDuration(duration);
			tracks[p]=new AnimationTrack(sequence,
				(animType==0 ? AnimationTrack.TRANSLATION : AnimationTrack.ORIENTATION));
			// Each track gets its own controller because M3G applies a track during animate only
			// when it has one; the default weight and speed play it at world time.
			AnimationController controller=new AnimationController();
			tracks[p].setController(controller);
		}
		
		in.close();
	}
	//*************************************************************************************************
}
