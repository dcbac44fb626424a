/**
 * Mesh contract for releasing resources, attaching and playing animation, and carrying a user
 * object.
 */
public interface AnimatedNode
{
	public void release();

	public void setAnimation(AnimationSet anim);
	public Object getData();
	public void setData(Object data);

	public void applyAnimation(int time);
}
