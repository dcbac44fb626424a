/*
 * Runs a PhysicsWorld for single steps and checks the contacts it resolves. The first test covers
 * two spheres that overlap while closing: they end with equal speed and equal momentum, sit
 * exactly touching, and have moved apart in inverse ratio to their masses. It also checks that two
 * bodies of mass 0 never touch. The second test drops one sphere onto a ground mesh read from
 * bytes, where it comes to rest, and a second sphere beside the mesh, which keeps falling.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import org.junit.Test;

/** Contacts of two persons' spheres and of a sphere on a ground triangle. */
public class PhysicsWorldTest {
    /**
     * Builds a free SpinningNode at the given point with the given mass; both tests make their
     * bodies here so that all of them share the same 0.9 and 0.3 settings.
     */
    static SpinningNode body(float x, float y, float z, float mass) {
        SpinningNode n = new SpinningNode(null, 0.9f, 0.3f, mass);
        n.setPosition(x, y, z);
        return n;
    }

    @Test
    public void closingSpheresStopAndSeparateByMass() throws Exception {
        PhysicsWorld world = new PhysicsWorld();
        // The two start 0.5 apart, nearer than the 0.6 that the test expects for touching, so the
        // first step already finds them in contact.
        SpinningNode a = body(0, 0, 0, 1), b = body(0.5f, 0, 0, 3);
        a.velocity[0] = 2;
        world.addBody(a);
        world.addBody(b);
        world.step(0.05f);
        // Equal speeds with momentum 1 * 2 kept give 2 = 1v + 3v, so v = 0.5 for both bodies.
        assertEquals("the impulse takes the approach away", a.velocity[0], b.velocity[0], 0.001f);
        assertTrue("momentum is kept", Math.abs(a.velocity[0] + 3 * b.velocity[0] - 2) < 0.001f);
        assertEquals("pushed apart to touching", 0.6f, b.position[0] - a.position[0], 0.001f);
        // The 0.1 overlap (0.6 - 0.5) is shared by inverse mass, so the body of mass 1 moves three
        // times as far as the body of mass 3.
        assertEquals("the lighter moved more", 3, (0.1f - a.position[0]) / (b.position[0] - 0.5f), 0.01f);

        // Mass 0 on both sides: they stand 0.2 apart, well inside touching, yet s2 must not move
        // at all, which is why the delta is exactly 0.
        SpinningNode s1 = body(5, 0, 0, 0), s2 = body(5.2f, 0, 0, 0);
        world.addBody(s1);
        world.addBody(s2);
        world.step(0.05f);
        assertEquals("two static bodies do not touch", 5.2f, s2.position[0], 0);
    }

    @Test
    public void aSphereStandsOnAnUpwardTriangleAndFallsBesideIt() throws Exception {
        // scale 10, half-size 10, three vertices, one triangle wound to face up
        byte[] ground = {10, 100, 3, -100, -100, 0, 100, -100, 0, 0, 100, 0, 1, 0, 1, 2};
        PhysicsWorld world = new PhysicsWorld();
        MorphModel mesh = new MorphModel(new ByteArrayInputStream(ground));
        mesh.setPosition(0, 0, 0);
        mesh.setOrientation(0, 0, 0, 1);
        world.addBody(mesh);
        // Both spheres start at height 0.85 and move downward; only the one at the origin is
        // expected over the triangle.
        SpinningNode on = body(0, 0, 0.85f, 1), beside = body(9.5f, 9.5f, 0.85f, 1);
        world.addBody(on);
        world.addBody(beside);
        on.velocity[2] = beside.velocity[2] = -1;
        // Ten steps of 0.05 make half a second, enough for the first sphere to settle and the
        // second to fall below 0.5.
        for (int i = 0; i < 10; i++) world.step(0.05f);
        assertEquals("rests with its lower sphere touching", 0.9f, on.position[2], 0.001f);
        assertEquals(0, on.velocity[2], 0.001f);
        assertTrue("outside the triangle it falls", beside.position[2] < 0.5f);
    }
}
