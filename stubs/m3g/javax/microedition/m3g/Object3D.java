// Stand-in for the JSR-184 (M3G) class of this name: no registry serves M3G, so this keeps what the game gives it and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    final Vector tracks = new Vector();

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }

    public void removeAnimationTrack(AnimationTrack track) {
        tracks.removeElement(track);
    }

    /** Nothing is posed: the stand-in keeps the tracks and answers that no refresh is needed. */
    public int animate(int worldTime) {
        return 0;
    }
}
