/*
 * Simulates a list of scene bodies. step moves each body by its velocity, tests every pair with
 * boxes, and hands overlapping pairs to a sphere-against-sphere or mesh-against-sphere test chosen
 * by body type. Those tests call resolveCollision, which tells both listeners with event 4 and
 * then pushes velocities and positions apart in inverse proportion to mass. After each step every
 * listener gets event 32. Steps longer than 0.1 are split into pieces of 0.09, each a full step.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Bodies move linearly and are tested pairwise with boxes of half-size halfSize. A mass of 0
 * marks a body that never moves or takes impulses.
 */
public final class PhysicsWorld 
{
    /**
     * SceneNode bodies. Each body is tested only against earlier elements, so list order decides
     * which body of a pair is bb2.
     */
    public Vector bodies;
    
    public PhysicsWorld()
    {
        bodies = new Vector();
    }
    
    public final void clear()
    {
        bodies.removeAllElements();
    }
    
    /**
     * There is no duplicate check: a node added twice is moved twice per step, and one detach
     * removes only the first copy.
     */
    public final void addBody(SceneNode sceneNode) throws Exception
    {
        bodies.addElement(sceneNode);
    }
    
    /**
     * Compares by identity and removes the first match; an absent node is ignored.
     */
    private void removeBody(SceneNode sceneNode)
    {
        int size = bodies.size();
        for(int i = 0; i < size; i++)
            if (bodies.elementAt(i) == sceneNode)
            {
                bodies.removeElementAt(i);
                return;
            }
    }

    public final void detachBody(SceneNode sceneNode)
    {
        removeBody(sceneNode);
    }

    public final void step(float delta)
    {
        // A delta of 0.25 runs step(0.09) twice and then 0.07 here. Each piece is a full step, so
        // listeners get three 32 events.
        while (delta > 0.1f)
        {
            step(0.09f);
            delta -= 0.09f;
        }
        int size = bodies.size();
        // Each body is moved before it is tested against earlier ones, which were already moved,
        // so every pair is tested once with both bodies in their new positions. A null velocity
        // leaves a body in place.
        for (int i=0;i<size;i++)
        {
            SceneNode bb1 = (SceneNode)bodies.elementAt(i);
            if (bb1.velocity != null)
            {
              bb1.position[0] += bb1.velocity[0]*delta;
              bb1.position[1] += bb1.velocity[1]*delta;
              bb1.position[2] += bb1.velocity[2]*delta;
            }
            for (int j=0;j<i;j++)
            {
                SceneNode bb2 = (SceneNode)bodies.elementAt(j);
                // Tests overlap of axis-aligned boxes, and touching faces count as overlap. Pairs
                // where both masses are 0 are skipped, so resolveCollision never divides by two
                // zero masses.
                if (!(bb1.position[0] + bb1.halfSize < bb2.position[0] - bb2.halfSize) && 
                    !(bb1.position[1] + bb1.halfSize < bb2.position[1] - bb2.halfSize) && 
                    !(bb1.position[2] + bb1.halfSize < bb2.position[2] - bb2.halfSize) && 
                    !(bb1.position[0] - bb1.halfSize > bb2.position[0] + bb2.halfSize) && 
                    !(bb1.position[1] - bb1.halfSize > bb2.position[1] + bb2.halfSize) && 
                    !(bb1.position[2] - bb1.halfSize > bb2.position[2] + bb2.halfSize) && 
                    (bb1.mass != 0 || bb2.mass != 0))
                {
                        // The higher type goes first, so in a mesh and sphere pair (8 and 0)
                        // collide receives the mesh first; with equal types the earlier body goes
                        // first.
                        if (bb1.type > bb2.type) collide(bb1, bb2);
                        else collide(bb2, bb1);
                }
            }
        }
        // Every listener gets event 32 with null data, whether it collided or not; Car uses it to
        // copy its body's position to its model.
        int count = bodies.size();
        for(int i = 0; i < count; i++)
        {
            SceneNode b = (SceneNode)bodies.elementAt(i);
            if (b.listener != null)
            {
                    b.listener.onEvent(32, null);
            }
        }
    }
    
    /**
     * ev holds the first body, the second body, a contact point, the unit normal from first toward
     * second, a slot filled here with the relative velocity, and a one-element array with the
     * penetration depth.
     */
    private static void resolveCollision(Object[] ev)
    {
        SceneNode node1 = (SceneNode)ev[0];
        SceneNode node2 = (SceneNode)ev[1];
        float[] normal = (float[])ev[3];
        float[] data = (float[])ev[5];
        float[] relSpeed = new float[3];
        
        // Relative velocity is second minus first. A mass-0 body counts as still, and its velocity
        // array is not read.
        if (node2.mass == 0)
        {
            IoVectorUtil.negate(relSpeed,node1.velocity);
        }
        else if (node1.mass == 0)
        {
            IoVectorUtil.copyVector(relSpeed,node2.velocity);
        }
        else
        {
            IoVectorUtil.subtract(relSpeed,node2.velocity,node1.velocity);
        }
        ev[4] = relSpeed;
        // Listeners see the event before any velocity or position changes, and they tell the two
        // bodies apart by identity with ev[0] and ev[1].
        if (node1.listener != null) node1.listener.onEvent(4,ev);
        if (node2.listener != null) node2.listener.onEvent(4,ev);
        
        //  Применяем отталкивающий импульс, только если тела сближаются
        float speed = IoVectorUtil.dot(normal,relSpeed);
        float[] buf = new float[3];
        // A negative speed means the bodies approach. j removes the whole approach speed with no
        // bounce: masses 1 and 1, normal (1,0,0), first velocity (2,0,0) and a still second body
        // give speed -2 and j 1, and both end at (1,0,0).
        if (speed < 0)
        {
            float j;
            // Against a mass-0 body the moving one takes the whole impulse, j = -speed times its
            // mass.
            if (node1.mass == 0) j = (-1*speed)/(1/node2.mass);			    // Статический объект, a тело "отскакивает"
            else if (node2.mass == 0) j = -1*speed/(1/node1.mass);
            else j = (-1*speed)/(1/node1.mass + 1/node2.mass);	// Тела "отскакивают" симметричнo
            if (node1.mass != 0)
            {
                IoVectorUtil.scale(buf,normal,j/node1.mass);
                IoVectorUtil.subtract(node1.velocity,node1.velocity,buf);
            }
            if (node2.mass != 0)
            {
                IoVectorUtil.scale(buf,normal,j/node2.mass);
                IoVectorUtil.add(node2.velocity,node2.velocity,buf);
            }
        }
        //  Расталкиваем тела на глубину проникновения
        float dep;
        // The double negation leaves plain depth. dep is the depth over the sum of inverse masses,
        // and each body moves dep over its mass: masses 1 and 3 with depth 0.4 give dep 0.3 and
        // moves of 0.3 and 0.1, together the full 0.4. A body against a mass-0 one moves the full
        // depth.
        if (node1.mass == 0) dep = -1*((-1) * data[0])/(1/node2.mass);
        else if (node2.mass == 0) dep = -1*((-1) * data[0])/(1/node1.mass);
        else dep = -1*((-1) * data[0])/(1/node1.mass + 1/node2.mass);
        if (node1.mass != 0)
        {
            IoVectorUtil.scale(buf,normal,dep/node1.mass);
            IoVectorUtil.subtract(node1.position,node1.position,buf);
        }
        if (node2.mass != 0)
        {
            IoVectorUtil.scale(buf,normal,dep/node2.mass);
            IoVectorUtil.add(node2.position,node2.position,buf);
        }
    }
    
    /**
     * Reads a format byte. Only 8 builds a MorphModel from the rest of the stream, and any other
     * value returns null; the stream is closed after a read that does not throw.
     */
    public final SceneNode loadBody(String path) throws IOException
    {
        SceneNode result = null;
        InputStream in = this.getClass().getResourceAsStream(path);
        int format = IoVectorUtil.readUnsignedByte(in);
        if (format == 8) result = new MorphModel(in);
        in.close();
        return result;
    }
    
    /**
     * The first argument is the body of higher type. Only the type pairs 8 with 0 and 0 with 0 get
     * a response. Type 0 bodies are cast to SpinningNode and type 8 bodies to MorphModel.
     */
    private void collide(SceneNode node2, SceneNode node1)
    {
        if (node2.type == 8 && node1.type == 0)   collideMesh(node2, node1);
        else if (node2.type == 0 && node1.type == 0)   collideSpheres(node2, node1);
    }
    
    /**
     * Each body is two spheres of the body\'s radius, centred at position plus or minus (halfSize -
     * radius) on z. With halfSize 1 and radius 0.3, the centres sit at z ± 0.7 and reach ±1,
     * like the box. When the offset is below 0.001, only one sphere is tested.
     */
    private void collideSpheres(SceneNode node2, SceneNode node1)
    {
        float[] normal = new float[3];
        float[] center1 = new float[3];
        float[] center2 = new float[3];
        float h11 = node2.halfSize - ((SpinningNode)node2).radius;
        float h21 = node1.halfSize - ((SpinningNode)node1).radius;
        for (int h1=0; h1<2; ++h1)
        {
            center1[0] = node2.position[0];
            center1[1] = node2.position[1];
            center1[2] = node2.position[2] + (h1 == 0 ? h11 : -h11);
            for (int h2=0; h2<2; ++h2)
            {
                center2[0] = node1.position[0];
                center2[1] = node1.position[1];
                center2[2] = node1.position[2] + (h2 == 0 ? h21 : -h21);
                IoVectorUtil.subtract(normal,center2,center1);
                float dist = IoVectorUtil.length(normal);
                // All four centre pairs are tested, so two bodies side by side can resolve up to
                // four contacts in one call. Centres are reread from the positions, so each test
                // sees the moves made by the ones before it.
                if (dist <= ((SpinningNode)node2).radius + ((SpinningNode)node1).radius)
                {
                    float[] vec1 = new float[3];
                    IoVectorUtil.scaleInPlace(normal, 1/dist);
                    // The contact point is the midpoint of the two centres.
                    vec1[0] = (center1[0] + center2[0])*0.5f;
                    vec1[1] = (center1[1] + center2[1])*0.5f;
                    vec1[2] = (center1[2] + center2[2])*0.5f;
                    // Depth is the radius sum minus the distance: radii 0.3 and 0.3 at distance
                    // 0.5 give 0.1.
                    resolveCollision(new Object[]{node2, node1, vec1, normal, null,new float[]{((SpinningNode)node2).radius+((SpinningNode)node1).radius-dist}});
                }
                if (h21 < 0.001f) break;
            }
            if (h11 < 0.001f) break;
        }
    }
    
    private void collideMesh(SceneNode node2, SceneNode node1)
    {
        // Координаты вершин треугольника
        float[] normal         = new float[3];
        float[] t0             = new float[3];
        float[] t1             = new float[3];
        float[] t2             = new float[3];
        float[] centre         = new float[3];
        float[] vec0           = new float[3];
        float[] vec1           = new float[3];
        float[] vec2           = new float[3];
        float[] buf            = new float[3];
        float[] buf2            = new float[3];
        float r1 = node1.halfSize - ((SpinningNode)node1).radius;
        // Vertex positions come in xyz triples and indices in triples per triangle. They are
        // compared with the sphere centre as given, with no offset by the mesh node's position.
        float[] pos = ((MorphModel)node2).getPositions();
        int[] ind = ((MorphModel)node2).indices;
        for (int h1=0; h1<2; ++h1)
        {
            centre[0] = node1.position[0];
            centre[1] = node1.position[1];
            centre[2] = node1.position[2] + (h1 == 0 ? r1 : -r1);
            // Each triangle is tested on its own, so a centre near shared edges can resolve
            // against several faces in one call.
            for (int face = 0; face < ind.length/3; face++)
            {
                t0[0] = pos[ind[face*3 + 0]*3 + 0];
                t0[1] = pos[ind[face*3 + 0]*3 + 1];
                t0[2] = pos[ind[face*3 + 0]*3 + 2];

                t1[0] = pos[ind[face*3 + 1]*3 + 0];
                t1[1] = pos[ind[face*3 + 1]*3 + 1];
                t1[2] = pos[ind[face*3 + 1]*3 + 2];

                t2[0] = pos[ind[face*3 + 2]*3 + 0];
                t2[1] = pos[ind[face*3 + 2]*3 + 1];
                t2[2] = pos[ind[face*3 + 2]*3 + 2];

                // Рассчитываем нормаль
                IoVectorUtil.subtract(vec0,t1,t0);
                IoVectorUtil.subtract(vec1,t2,t1);
                IoVectorUtil.cross(normal,vec0,vec1);
                IoVectorUtil.normalize(normal);
                
                // First we will check if sphere is colliding with the plane.
                // Рассчитываем расстояние от центра сферы до плоскости треугольника
                IoVectorUtil.subtract(buf,centre,t1);
                // Signed distance of the centre from the plane. Comparing its absolute value with
                // the radius lets a sphere touch from either side.
                float distanceFromPlane = IoVectorUtil.dot(buf,normal);
                
                if(Math.abs(distanceFromPlane) > ((SpinningNode)node1).radius){
                                // We didn't hit the plane!
                }
                else{
                                // The sphere intersected the plane, now we must test
                                // If the center of the sphere is within the bounds of the polygon.
    							IoVectorUtil.subtract(vec2,t0,t2);
                                // Центр внутри, если он не лежит снаружи ни от одного из рёбер
                                IoVectorUtil.cross(buf2,vec0,normal);
                                // Each edge vector (t0 to t1, t1 to t2, t2 to t0) crossed with the
                                // normal points out of the triangle, so a positive dot with the
                                // centre's offset from a point on that edge puts the centre
                                // outside. The first two edges both pass through t1, so buf
                                // relative to t1 serves them, and the third is measured from t2.
                                boolean centerOnTriangle = !(IoVectorUtil.dot(buf2,buf) > 0);
                                if (centerOnTriangle)
                                {
                                        IoVectorUtil.cross(buf2,vec1,normal);
                                        centerOnTriangle = !(IoVectorUtil.dot(buf2,buf) > 0);
                                }
                                if (centerOnTriangle)
                                {
                                        IoVectorUtil.subtract(buf,centre,t2);
                                        IoVectorUtil.cross(buf2,vec2,normal);
                                        centerOnTriangle = !(IoVectorUtil.dot(buf2,buf) > 0);
                                }

                                if( !centerOnTriangle )
                                {
                                        // Частный случай - нет пересечений внутри основания, возможно, пересечение на одном из сторон
                                        //Рассчитываем расстояние для первой линии
                                        IoVectorUtil.subtract(buf,centre,t1);
                                        float ver = -IoVectorUtil.dot(vec0,buf);
                                        float edge1 = IoVectorUtil.dot(vec0,vec0);
                                        float distance;

                                        if (!(ver >= 0 && ver <= edge1))
                                        {
                                        	//Рассчитываем расстояние для второй линии
                                        		ver = IoVectorUtil.dot(vec1,buf);
                                        		edge1 = IoVectorUtil.dot(vec1,vec1);
                                        		float ss = IoVectorUtil.dot(buf,buf);
                                        		if (!(ver >= 0 && ver <= edge1)){
                                        			//Рассчитываем расстояние для третьей линии
                                        			IoVectorUtil.subtract(buf,centre,t2);
                                        			ver = IoVectorUtil.dot(vec2,buf);
                                        			edge1 = IoVectorUtil.dot(vec2,vec2);
                                        			ss = IoVectorUtil.dot(buf,buf);
                                        			if ((ver >= 0) && (ver <= edge1)){
                                                			distance = (float)Math.sqrt(ss - ver*ver / edge1);
                                                			if (distance <= ((SpinningNode)node1).radius){
                                                                		//!--- пересечение!  Она где-то в стороне от треугольника!
                                                                				System.out.println("Third line " + (int)(distance*100));
                                                			}
                                                	}
                                        		}
                                        		else{
                                        			distance = (float)Math.sqrt(ss - ver*ver / edge1);
                                        			if (distance <= ((SpinningNode)node1).radius){
                                        				System.out.println("Second line " + (int)(distance*100));
                                                                //!--- пересечение!  Она где-то в стороне от треугольника!

                                                	}
                                        		}
                                        }
                                        else{
                                        		float ss = IoVectorUtil.dot(buf,buf);
                                        		distance = (float)Math.sqrt(ss - ver*ver / edge1);
                                                if (distance <= ((SpinningNode)node1).radius){
                                                                //!--- пересечение!  Она где-то в стороне от треугольника!
                                        				System.out.println("First line " + (int)(distance*100));
                                                	}
                                        }
                                }
                                else {
                                    // The contact point is the centre projected onto the plane:
                                    // the centre minus the normal times the signed distance.
                                    IoVectorUtil.scale(buf,normal,distanceFromPlane);
                                    IoVectorUtil.subtract(buf,centre,buf);
                                    float[] pt = new float[3];
                                    // Copies give the event its own arrays, because buf and normal
                                    // are reused for the next face.
                                    IoVectorUtil.copyVector(pt, buf);
                                    float[] nrm = new float[3];
                                    IoVectorUtil.copyVector(nrm, normal);
                                    // Depth is the radius minus the plane distance: radius 0.3 at
                                    // distance 0.1 gives 0.2. The sphere is second in the event,
                                    // so any move it gets is along the face normal.
                                    resolveCollision(new Object[]{node2, node1, pt, nrm,null, new float[]{((SpinningNode)node1).radius - Math.abs(distanceFromPlane)}});
                                    // The centre is read again because resolveCollision may have
                                    // moved the sphere, and later faces must test its new place.
                                    centre[0] = node1.position[0];
                                    centre[1] = node1.position[1];
                                    centre[2] = node1.position[2] + (h1 == 0 ? r1 : -r1);
                                } 
                }
            }
            // When the offset is below 0.001, only the +z centre is tested.
            if (r1 < 0.001f) break;
        } 
    }
}
