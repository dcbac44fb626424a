/**
 * Loads the logo mesh and its animation into the scene with the camera at z 12, and switches to
 * state 1 if loading throws. Each step plays time frame*2 and queues state 1 once frame reaches
 * 500, so the last time shown is 998; finish queues the state at once, and release removes and
 * frees the mesh.
 */
public final class LogoScreen
{
	public AnimatedNode logo;
	public int frame=0;

	public LogoScreen()
	{
		try{
			logo=GameCanvas.scene.loadMesh("/msh/logo.msh");
			logo.setAnimation(AnimationSet.load("/ani/logo.ani"));

			GameCanvas.scene.addNode(logo);

			GameCanvas.scene.setCameraPosition(0,0,12);
		}
		catch(Exception e){
			e.printStackTrace();
			Main.gameCanvas.setState(1);
		}
	}
	//*************************************************************************************************
	
	public final void release()
	{
		GameCanvas.scene.removeMesh(logo);
		logo=null;
	}
	//*************************************************************************************************
	
	public final void step()
	{
		logo.applyAnimation(frame*2);
		
		if(++frame>=500){
			Main.gameCanvas.queueState(1);
		}
	}
	//*************************************************************************************************

	public static void finish()
	{
		Main.gameCanvas.queueState(1);
	}
	//*************************************************************************************************
}
