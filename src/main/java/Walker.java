/*
 * Places a person in the scene from a little-endian record and keeps three things in step: its
 * offsets, which are relative to its region's origin in GameWorld.regionData, a skinned model and
 * a physics body. load applies update commands read from the stream, and step steers the body's
 * velocity toward a target point each tick. The body-moved event writes the body position back
 * into the offsets, places the model, moves the camera for the controlled walker and advances the
 * animation frame.
 */
import java.io.InputStream;

public final class Walker extends Item implements CommandListener2
{

	/**
	 * Stream order: int index, unsigned-short cell, three offset floats, heading float, then a
	 * mode byte and a name for class 8 only, the cloth short, and a hand short for class 8 only. A
	 * targetX of 100000 means no target; later code tests for it with < 99999.
	 */
	public Walker(InputStream is, int cls) throws Exception
	{
		variant = cls;
		index = IoVectorUtil.readInt(is);
		cellId = IoVectorUtil.readUnsignedShort(is);
		row = GameWorld.findRegion(cellId);

		offsetX = IoVectorUtil.readFloat(is);
		targetX = 100000;
		offsetY = IoVectorUtil.readFloat(is);
		offsetZ = IoVectorUtil.readFloat(is);
		heading = IoVectorUtil.readFloat(is);
		targetHeading = heading;
		if (cls == 8)
		{
			mode = IoVectorUtil.readUnsignedByte(is);
			name = IoVectorUtil.readByteString(is);
		} else
			name = "Бот";
		clothId = IoVectorUtil.readUnsignedShort(is);
		if (cls == 8)
		{
			handId = IoVectorUtil.readUnsignedShort(is);
		}

		buildModel();

		if (handId > 0) updateHand();
	}

	/**
	 * With handId at 0, updateHand detaches and releases the held mesh and loads nothing, because
	 * 0 is below 32768.
	 */
	public void release()
	{
		handId = 0;
		try
		{
			updateHand();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		GameCanvas.scene.removeMesh(model);
		if (body != null) GameWorld.world.detachBody(body);
	}

	/**
	 * Cloth ids below 512 pick one of eight textures by clothId % 8 and use walk2.ani; for
	 * example, cloth 13 gives person5.png. Ids of 512 and up name the texture directly and use
	 * walk.ani. The model stands 0.905 above the offset point and the body 0.9 above it.
	 */
	private void buildModel()
		throws Exception {
		model = (SkinnedModel) GameCanvas.scene.loadMesh("/msh/person8.msh");
		model.setTexture("/img/person" + (clothId < 512 ? (clothId % 8) : clothId) + ".png");
		System.out.println("Cloth " + clothId);
		model.setData(this);
		model.setAnimation(AnimationSet.load("/ani/walk" + (clothId < 512 ? "2" : "") + ".ani"));

		float x = offsetX + GameWorld.regionData[row][0];
		float y = offsetY + GameWorld.regionData[row][1];
		float z = offsetZ + GameWorld.regionData[row][2];
		System.out.println("Person " + variant + " " + name + " " + (int) offsetX + " " + (int) offsetY + " " + (int) offsetZ);
		SceneRenderer.translateNode(model, x, y, z + 0.905f);
		SceneRenderer.rotateNode(model, heading, 0.0f, 0.0f, 1.0f);
		GameCanvas.scene.addNode(model);

		// Variant 9 passes 0.0 as the last argument, and step returns at once for variant 9, so it
		// never steers.
		body = new SpinningNode(this, 0.9f, 0.3f, variant == 9 ? 0.0f : 1.0f);

		body.setPosition(x, y, z + 0.9f);
		GameWorld.world.addBody(body);
	}

	/**
	 * Only the first matching branch runs: bit 1 is a position correction, bit 2 a speed, target
	 * and heading, exactly 4 a mode, exactly 8 a hand, and bit 0x10 a cloth change. For example,
	 * code 3 takes only the correction branch, and code 12 matches nothing, so nothing more is
	 * read.
	 */
	public void load(InputStream is)
		throws Exception
	{
		int commandCode = IoVectorUtil.readUnsignedByte(is);
		if ((commandCode & 1) != 0)
		{
			// The correction is kept as a difference from the current offset, which step then
			// eases out. A vertical difference under 2 is dropped.
			targetDx = IoVectorUtil.readFloat(is) - offsetX;
			targetDy = IoVectorUtil.readFloat(is) - offsetY;
			targetDz = IoVectorUtil.readFloat(is) - offsetZ;
			if (Math.abs(targetDz) < 2) targetDz = 0;
			// fourth value is read but not used
			IoVectorUtil.readFloat(is);
			System.out.println((System.currentTimeMillis() / 1000) + " Need to move from " + offsetX + " " + offsetY + " " + offsetZ);
			System.out.println((System.currentTimeMillis() / 1000) + " Need to move by " + targetDx + " " + targetDy + " " + targetDz);
		} else
		if ((commandCode & 2) != 0)
		{
			speed = IoVectorUtil.readFloat(is);
			targetX = IoVectorUtil.readFloat(is);
			targetY = IoVectorUtil.readFloat(is);
			velX = 0.0f;
			velY = 0.0f;
			targetHeading = IoVectorUtil.readFloat(is);
			while (targetHeading - heading > (float) Math.PI) targetHeading -= Math.PI * 2;
			while (targetHeading - heading < -(float) Math.PI) targetHeading += Math.PI * 2;

			System.out.println("Need to change " + (int) speed);
		} else
		if (commandCode == 4)
		{
			mode = IoVectorUtil.readUnsignedByte(is);
		} else
		if (commandCode == 8)
		{
			handId = IoVectorUtil.readUnsignedShort(is);
			System.out.println("Now hand " + handId);
			updateHand();
		} else
		if ((commandCode & 0x10) != 0)
		{
			// release() empties the hand, so the held item is put back on the new model.
			int heldId = handId;
			release();
			handId = heldId;
			clothId = IoVectorUtil.readUnsignedShort(is);
			buildModel();
			updateHand();
		}

		System.out.println("Pos " + index + " " + offsetX + " " + offsetY + " " + offsetZ);

	}

	/**
	 * Any held mesh is taken off bone 4 and released first. Only ids of 32768 and up load a mesh
	 * named by the id. A failed load is printed and leaves the hand null.
	 */
	private void updateHand()
		throws Exception
	{
		if (hand != null)
		{
			model.detachFromBone(4, hand);
			hand.release();
			hand = null;
		}
		if (handId < 32768) return;

		System.out.println("updateHand. Loading");
		try
		{
			hand = (AnimatedMesh) GameCanvas.scene.loadMesh("/msh/" + handId + ".msh");
			System.out.println("updateHand. Loaded");
			model.attachToBone(4, hand);
			
			SceneRenderer.translateNode(hand, 0.0f, 0.0f, -0.35f);
			
			System.out.println("updateHand. Child added");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Places the model and body straight from the offsets. The transform reset stops translations
	 * from adding up.
	 */
	public void refresh()
	{
		System.out.println((System.currentTimeMillis() / 1000) + " Old offset " + index + " " + body.position[0] + " " + body.position[1] + " " + body.position[2]);
		float x = offsetX + GameWorld.regionData[row][0];
		float y = offsetY + GameWorld.regionData[row][1];
		float z = offsetZ + GameWorld.regionData[row][2];
		SceneRenderer.resetTransform(model);
		SceneRenderer.translateNode(model, x, y, z + 0.905f);
		SceneRenderer.rotateNode(model, heading, 0.0f, 0.0f, 1.0f);
		body.setPosition(x, y, z + 0.9f);
		System.out.println((System.currentTimeMillis() / 1000) + " New offset " + index + " " + body.position[0] + " " + body.position[1] + " " + body.position[2]);
	}

	/**
	 * Rebases the offsets from the old region origin to the new one, so the world position stays
	 * put; for example, an old origin x of 100, a new one of 60 and offsetX 5 give 45. If the
	 * region is not found, cellId changes but row and the offsets do not.
	 */
	public void changeRegion(int regionId)
		throws Exception
	{
		System.out.println((System.currentTimeMillis() / 1000) + " Old coords " + index + " " + row + " " + offsetX + " " + offsetY + " " + offsetZ);
		cellId = regionId;
		int newRow = GameWorld.findRegion(regionId);
		if (newRow == -1)
		{
			System.out.println("Need to be removed");
		} else
		{
			float regionDx = GameWorld.regionData[row][0] - GameWorld.regionData[newRow][0];
			float regionDy = GameWorld.regionData[row][1] - GameWorld.regionData[newRow][1];
			float regionDz = GameWorld.regionData[row][2] - GameWorld.regionData[newRow][2];
			offsetX += regionDx;
			offsetY += regionDy;
			offsetZ += regionDz;
			if (targetX < 99999)
			{
				targetX += regionDx;
				targetY += regionDy;
			}
			System.out.println((System.currentTimeMillis() / 1000) + " New coords " + index + " " + regionId + " " + offsetX + " " + offsetY + " " + offsetZ);

			row = newRow;
		}
	}


	public void step(float dt)
	{
		if (variant == 9) return;
		// A negative dot product between the direction to the target and the last velocity means
		// the walker has passed the target. It then stops, and the leftover distance becomes a
		// correction.
		if (targetX < 99999)
		{
			float[] tputDir = new float[]{targetX - offsetX, targetY - offsetY, 0.0f};
			float lastDot = tputDir[0] * velX + tputDir[1] * velY;
			if (lastDot < 0)
			{
				// moved past the target
				targetDx = targetX - offsetX;
				targetDy = targetY - offsetY;
				speed = 0.0f;
				targetX = 100000;
			} else
			{
				IoVectorUtil.normalize(tputDir);
				body.velocity[0] = speed * tputDir[0];
				body.velocity[1] = speed * tputDir[1];
			}
		} else
		{
			body.velocity[0] = 0.0f;
			body.velocity[1] = 0.0f;
		}
		// Gravity takes 3 per second off vertical speed. velX and velY keep this tick's velocity
		// for the next pass test.
		body.velocity[2] -= 3.0f * dt;
		velX = body.velocity[0];
		velY = body.velocity[1];
		
		// Turns at 2 radians per second and is clamped so it lands exactly on the target heading.
		if (heading < targetHeading)
		{
			heading += 2.0f * dt;
			if (heading > targetHeading) heading = targetHeading;
		} else
		if (heading > targetHeading)
		{
			heading -= 2.0f * dt;
			if (heading < targetHeading) heading = targetHeading;
		}
		
		// Each tick 10% of the correction goes to body.translate, divided by dt, and 90% stays, so
		// a correction of 1 moves 0.1, then 0.09. If any axis is 10 or more, the whole correction
		// is applied at once.
		if (Math.abs(targetDx) >= 0.005f || Math.abs(targetDy) >= 0.005f || Math.abs(targetDz) >= 0.005f)
		{
			float KStep = 0.1f;
			if (Math.abs(targetDx) >= 10 || Math.abs(targetDy) >= 10 || Math.abs(targetDz) >= 10) KStep = 1.0f;

			body.translate(targetDx * KStep / dt, targetDy * KStep / dt, targetDz * KStep / dt);

			targetDx *= (1 - KStep);
			targetDy *= (1 - KStep);
			targetDz *= (1 - KStep);
		}

	}

	public SpinningNode body = null;

	public void onEvent(int eventName, Object[] params)
	{
		if (eventName == 4) // collision
		{
			boolean revert = params[1] == body;
			float[] normal;
			if (revert)
			{
				normal=new float[3];
				IoVectorUtil.negate(normal, (float[]) params[3]);
			} else
				normal = (float[]) params[3];
			if (normal[2] > -0.8f)
			{
			}
		} else
		if (eventName == 32) // body moved
		{
			float[] pos = body.position;

			{
				// Only logs a vertical mismatch of 0.2 or more; nothing is corrected.
				if (Math.abs(pos[2] - GameWorld.regionData[row][2] - 0.9f - offsetZ) >= 0.2)
				{
					System.out.println("Z jump!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + Math.abs(pos[2] - GameWorld.regionData[row][2] - 0.9f - offsetZ));
				}
			}
			offsetX = pos[0] - GameWorld.regionData[row][0];
			offsetY = pos[1] - GameWorld.regionData[row][1];
			offsetZ = pos[2] - GameWorld.regionData[row][2] - 0.9f;
			SceneRenderer.resetTransform(model);
			SceneRenderer.translateNode(model, pos[0], pos[1], pos[2] - 0.9f + 0.905f);
			SceneRenderer.rotateNode(model, heading, 0.0f, 0.0f, 1.0f);

			// Camera distance moves by 0.1 per event within 1 to 6: nearer when horizontal speed
			// is under 0.25, farther otherwise. The camera is placed back along the yaw using a
			// pitch lowered by 0.15.
			if (GameWorld.controlled == this)
			{
				double spd2 = Math.sqrt(body.velocity[0] * body.velocity[0] + body.velocity[1] * body.velocity[1]);
				if (spd2 < 0.25)
				{
					GameWorld.distance -= 0.1f;
					if (GameWorld.distance < 1) GameWorld.distance = 1;
				} else
				{
					GameWorld.distance += 0.1f;
					if (GameWorld.distance > 6) GameWorld.distance = 6;
				}

				float r = GameWorld.distance;
				float cyaw = GameWorld.yaw;
				float cpitch = (GameWorld.pitch - 0.15f);

				float r1 = (float) Math.cos(cpitch);
				float co = (float) Math.cos(cyaw);
				float si = (float) Math.sin(cyaw);
				float cx = pos[0] - co * r * r1;
				float cy = pos[1] - si * r * r1;
				float cz = pos[2] + 0.9f - (float) Math.sin(cpitch) * r;
				GameCanvas.scene.setCameraPose(cx, cy, cz, cyaw, GameWorld.pitch);
			}

			// Frames 0-49 are the walk cycle, 50-99 are used by mode 1 and 100-149 by modes 2 and
			// 3. A frame outside its mode's range counts down by 2 before jumping to the start of
			// that range. Walking steps by 2 when |speed| is under 1.5 and by 4 otherwise. Idle
			// runs the cycle on to 0 and then stops animating.
			if (mode == 0)
			{
				if (animFrame <= 50)
				{
					if (Math.sqrt(body.velocity[0] * body.velocity[0] + body.velocity[1] * body.velocity[1]) >= 0.25)
					{
						animFrame = (animFrame + (Math.abs(speed) < 1.5 ? 2 : 4)) % 50;
					} else
					{
						if (animFrame <= 0) return; // do not animate this. IDLE.
						animFrame = (animFrame >= (48)) ? (0) : (animFrame + 2);
					}
				} else
					animFrame = animFrame - 2;
			} else
			if (mode == 1)
			{
				if (animFrame >= 50)
				{
					animFrame++;
					if (animFrame >= 100) animFrame -= 50;
				} else
					animFrame = (animFrame >= 2) ? (animFrame - 2) : (50);
			} else
			if (mode == 2 || mode == 3)
			{
				if (animFrame >= 100)
				{
					animFrame++;
					if (animFrame >= 150)
					{
						// mode 2 plays once and returns to mode 0, mode 3 loops
						if (mode == 2) {mode = 0;animFrame = 0;} else   animFrame-=50;
					}
				} else
					animFrame = (animFrame >= 2) ? (animFrame - 2) : (100);
			} else
				return;

			model.applyAnimation(animFrame);
		}
	}

	public int mode;
	public int animFrame = 0;
	public String name;
	public float targetDx;
	public float targetDy;
	public float targetDz;
	public float targetHeading;
	public int clothId;
	public float speed;
	public float targetX;
	public float targetY;
	public float velX;
	public float velY;
	public float heading;
	public int handId;
	public AnimatedMesh hand;
	public int cellId;
	public SkinnedModel model;

	public String getName()
	{
		return name;
	}

}
