/*
 * Keeps a fixed pool of particles for one scene layer and moves, animates, collides and draws them
 * each frame. Each particle is a ten-int record in one flat array. addParticle finds a free slot
 * by a ring search, and spawnLine needs a run of free slots in a row. update then animates the
 * particles, applies velocity, gravity, drag and tile bounces, tests nearby actors, and writes the
 * screen positions that draw reads. Bit 0x10000 of attributes[1] turns the layer into a line mode,
 * where particles are the corners of coloured lines. attributes[0] picks how tile and actor hits
 * react, and some reactions spawn new particles into the layers at Scene.particleLayerA and
 * particleLayerB.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneParticles extends SceneNode {
	/**
	 * Each table is a series of four-int records found at frame << 2. The four ints are the tag
	 * index into sprite.tagData, a drag factor out of 256, a bounce factor out of 256, and
	 * behaviour bits that update tests: 256 holds the last frame and counts life down, 512 loops,
	 * 1024 adds gravity, 2048 adds drag, 4096 tests tiles, 8192 tests actors, 16384 culls off
	 * screen. spawnLine reads the third and fourth ints as position and speed jitter. Line-mode
	 * draw reads the first two as colours.
	 */
	public static int[] UPDATER_DEBRIS = new int[4]; public static int[] UPDATER_EXPLOSIONS = new int[52]; public static int[] UPDATER_SPARKS = new int[8]; public static int[] UPDATER_BULLETS = new int[68];
	public static int[] UPDATER_ARMS = new int[24];
	
	public static int[] colors;
	
	// Each particle takes 10 ints: life, frame info (animData offset << 0, owner << 16), x, y, vx, vy,
	// animation state (frame | wait << 8), screen x, screen y, spawn delay. -6581 marks an unplaced particle.
	public int frameDelay; private int spriteOffsetX; private int spriteOffsetY; public int[] animData = null;
	/**
	 * cursor is the array offset where the next free-slot search starts, and dataLimit (10 *
	 * capacity) is where the search wraps. Once spawnFull is set, every addParticle call returns
	 * at once until update clears it.
	 */
	private int capacity; public int[] particles; private int cursor; private int dataLimit; public boolean empty; private boolean spawnFull;
	
	static {
		UPDATER_DEBRIS[1] = 256; UPDATER_DEBRIS[2] = 192; UPDATER_DEBRIS[3] = 3840;
		
		UPDATER_EXPLOSIONS[0] = 1;
		UPDATER_EXPLOSIONS[1] = 8; UPDATER_EXPLOSIONS[2] = 224; UPDATER_EXPLOSIONS[3] = 5888; UPDATER_EXPLOSIONS[5] = 160; UPDATER_EXPLOSIONS[6] = 256; UPDATER_EXPLOSIONS[7] = 2048; UPDATER_EXPLOSIONS[8] = 2; UPDATER_EXPLOSIONS[9] = 248; UPDATER_EXPLOSIONS[10] = 192; UPDATER_EXPLOSIONS[11] = 7936; UPDATER_EXPLOSIONS[12] = 1;
		UPDATER_EXPLOSIONS[13] = 8; UPDATER_EXPLOSIONS[14] = 224; UPDATER_EXPLOSIONS[15] = 5888; UPDATER_EXPLOSIONS[16] = 3; UPDATER_EXPLOSIONS[17] = 160; UPDATER_EXPLOSIONS[18] = 256; UPDATER_EXPLOSIONS[19] = 2048; UPDATER_EXPLOSIONS[20] = 4; UPDATER_EXPLOSIONS[21] = 160; UPDATER_EXPLOSIONS[23] = 2048; UPDATER_EXPLOSIONS[24] = 5;
		UPDATER_EXPLOSIONS[25] = 160; UPDATER_EXPLOSIONS[27] = 2048; UPDATER_EXPLOSIONS[28] = 6; UPDATER_EXPLOSIONS[29] = 248; UPDATER_EXPLOSIONS[30] = 160; UPDATER_EXPLOSIONS[31] = 7936; UPDATER_EXPLOSIONS[32] = 8; UPDATER_EXPLOSIONS[33] = 248; UPDATER_EXPLOSIONS[34] = 128; UPDATER_EXPLOSIONS[35] = 7936; UPDATER_EXPLOSIONS[36] = 10;
		UPDATER_EXPLOSIONS[37] = 248; UPDATER_EXPLOSIONS[38] = 128; UPDATER_EXPLOSIONS[39] = 7936; UPDATER_EXPLOSIONS[40] = 7; UPDATER_EXPLOSIONS[41] = 248; UPDATER_EXPLOSIONS[42] = 96; UPDATER_EXPLOSIONS[43] = 7936; UPDATER_EXPLOSIONS[44] = 11; UPDATER_EXPLOSIONS[45] = 248; UPDATER_EXPLOSIONS[46] = 96; UPDATER_EXPLOSIONS[47] = 7936;
		UPDATER_EXPLOSIONS[48] = 9; UPDATER_EXPLOSIONS[49] = 248; UPDATER_EXPLOSIONS[50] = 96; UPDATER_EXPLOSIONS[51] = 7424;
		
		UPDATER_SPARKS[1] = 152; UPDATER_SPARKS[2] = 224; UPDATER_SPARKS[3] = 2048; UPDATER_SPARKS[4] = 1; UPDATER_SPARKS[5] = 216; UPDATER_SPARKS[6] = 224; UPDATER_SPARKS[7] = 2048;
		
		UPDATER_BULLETS[1] = 256; UPDATER_BULLETS[3] = 29440; UPDATER_BULLETS[4] = 1; UPDATER_BULLETS[5] = 256; UPDATER_BULLETS[7] = 29440; UPDATER_BULLETS[8] = 2; UPDATER_BULLETS[9] = 256; UPDATER_BULLETS[11] = 29440; UPDATER_BULLETS[12] = 3; UPDATER_BULLETS[13] = 256; UPDATER_BULLETS[15] = 29440;
		UPDATER_BULLETS[16] = 4; UPDATER_BULLETS[17] = 238; UPDATER_BULLETS[18] = 188; UPDATER_BULLETS[19] = 16128; UPDATER_BULLETS[20] = 5; UPDATER_BULLETS[21] = 256; UPDATER_BULLETS[23] = 29440; UPDATER_BULLETS[24] = 6;
		UPDATER_BULLETS[25] = 256; UPDATER_BULLETS[27] = 29440; UPDATER_BULLETS[28] = 7; UPDATER_BULLETS[29] = 256; UPDATER_BULLETS[31] = 29440; UPDATER_BULLETS[32] = 8; UPDATER_BULLETS[33] = 256; UPDATER_BULLETS[35] = 29440; UPDATER_BULLETS[36] = 9;
		UPDATER_BULLETS[37] = 256; UPDATER_BULLETS[39] = 29440; UPDATER_BULLETS[40] = 10; UPDATER_BULLETS[41] = 256; UPDATER_BULLETS[43] = 29440; UPDATER_BULLETS[44] = 11; UPDATER_BULLETS[45] = 256; UPDATER_BULLETS[47] = 29440; UPDATER_BULLETS[48] = 12;
		UPDATER_BULLETS[49] = 256; UPDATER_BULLETS[51] = 29440; UPDATER_BULLETS[52] = 13; UPDATER_BULLETS[53] = 256; UPDATER_BULLETS[55] = 29440; UPDATER_BULLETS[56] = 14; UPDATER_BULLETS[57] = 256; UPDATER_BULLETS[59] = 29440; UPDATER_BULLETS[60] = 15;
		UPDATER_BULLETS[61] = 248; UPDATER_BULLETS[63] = 16128; UPDATER_BULLETS[64] = 16; UPDATER_BULLETS[65] = 248; UPDATER_BULLETS[67] = 16128;
		
		UPDATER_ARMS[1] = 80; UPDATER_ARMS[3] = 2048; UPDATER_ARMS[4] = 1;
		UPDATER_ARMS[5] = 80; UPDATER_ARMS[7] = 2048; UPDATER_ARMS[8] = 2;
		UPDATER_ARMS[9] = 80; UPDATER_ARMS[11] = 2048; UPDATER_ARMS[12] = 3;
		UPDATER_ARMS[13] = 80; UPDATER_ARMS[15] = 2048; UPDATER_ARMS[16] = 4;
		UPDATER_ARMS[17] = 80; UPDATER_ARMS[19] = 2048; UPDATER_ARMS[20] = 5;
		UPDATER_ARMS[21] = 80; UPDATER_ARMS[23] = 2048;
		
		colors = new int[] {
			7471046, 2389338, 32, 8,
			6548687, 5002460, 32, 8,
			16747146, 10954021, 32, 10,
			16751963, 14771217, 32, 14
		};
	}
	
	public SceneParticles() {
		// update only picks actors with objectType 1 for its hit scan, so a layer with type 2 is
		// never hit.
		objectType = 2;
	}
	
	/**
	 * Searches at most capacity slots for one whose life is zero or less, starting at cursor and
	 * wrapping at dataLimit. Example: with capacity 4 and cursor 30 it tests offsets 30, 0, 10 and
	 * 20. A new particle starts at frame 0 with a full frameDelay wait. The -6581 in its screen y
	 * stops update from moving it on its first pass.
	 */
	private void addParticle(int posX, int posY, int velX, int velY, int life, int frameInfo, int delay) {
		if(spawnFull) return;
		
		// A life of zero or less also sets spawnFull, so the rest of this update's spawns are
		// dropped.
		if(life <= 0) {
			spawnFull = true;
			return;
		}
		
		int slot = cursor;
		
		for(int n = 0; n < capacity; n++) {
			if(slot >= dataLimit) slot = 0;
			if(particles[slot + 0] <= 0) {
				particles[slot + 9] = delay;
				particles[slot + 2] = posX; particles[slot + 3] = posY;
				particles[slot + 4] = velX; particles[slot + 5] = velY;
				particles[slot + 1] = frameInfo; particles[slot + 8] = -6581;
				particles[slot + 6] = frameDelay << 8;
				particles[slot + 0] = life; cursor = slot + 10;
				return;
			}
			
			slot += 10;
		}
		
		// Every slot was alive, so later calls skip the search until update clears the flag.
		spawnFull = true;
	}
	
	/**
	 * Only layers with attributes[0] == 2 react, and only for animData entries 4, 15 and 16. Each
	 * burst goes into the particleLayerB layer and is followed by knockback and a sound. It holds
	 * rising frame-1 pieces with vx in -64..63 and vy in -31..-16, staggered by delay n. It adds
	 * pieces with vx in -160..159 and vy in 48..95. Entry 4 makes three particles. Entries 15 and
	 * 16 make seven and pass 160 to knockback instead of 64.
	 */
	private void explode(int index) {
		// The low 16 bits hold frame << 2, so shifting right by two gives back the animData entry
		// number.
		int entry = (particles[index + 1] & 0xFFFF) >> 2;
		switch(attributes[0]) {
		case 2:
			switch(entry) {
			case 4: {
					int x = particles[index + 2]; int y = particles[index + 3];
					SceneParticles layer = (SceneParticles)Scene.actors[Scene.particleLayerB];
					for(int n = 0; n < 2; n++) layer.spawnParticle(x, y, ((Main.random.nextInt() & 511) - 256) * 64 >> 8, -((((Main.random.nextInt() & 127) + 128) * 32) >> 8), 20, 1, n, 0);
					layer.spawnParticle(x, y, ((Main.random.nextInt() & 511) - 256) * 160 >> 8, ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 0, 0, 0);
					Scene.applyKnockback(x, y, 512, 64, -1);
					GameScreen.queueSound(3, false, true);
				}
				break;
			case 15:
			case 16: {
					int x = particles[index + 2]; int y = particles[index + 3];
					SceneParticles layer = (SceneParticles)Scene.actors[Scene.particleLayerB];
					for(int n = 0; n < 4; n++) layer.spawnParticle(x, y, ((Main.random.nextInt() & 511) - 256) * 64 >> 8, -((((Main.random.nextInt() & 127) + 128) * 32) >> 8), 20, 1, n, 0);
					layer.spawnParticle(x, y, ((Main.random.nextInt() & 511) - 256) * 160 >> 8, ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 1, 0, 0);
					layer.spawnParticle(x, y, ((Main.random.nextInt() & 511) - 256) * 160 >> 8, ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 0, 0, 0);
					layer.spawnParticle(x, y, ((Main.random.nextInt() & 511) - 256) * 160 >> 8, ((Main.random.nextInt() & 127) + 128) * 96 >> 8, 20, 0, 0, 0);
					Scene.applyKnockback(x, y, 512, 160, -1);
					GameScreen.queueSound(3, false, true);
				}
				break;
			}
			
			break;
		}
	}
	
	/**
	 * Handles a tile hit from update or an actor hit that collideWithActor rejects; arg is not
	 * read. In a type-0 layer, entry 3 dies and sheds three particles into this same layer. Entry
	 * 7 switches to entry 12 and restarts its animation. In a type-2 layer, entries 15 and up
	 * explode and entry 4 keeps bouncing. The rest die and shed debris into particleLayerA: one
	 * piece for entry 8, three for the others.
	 */
	private void handleFrameEvent(int index, int arg) {
		switch(this.attributes[0]) {
		case 0:
			switch((particles[index + 1] & 0xFFFF) >> 2) {
			case 3:
				particles[index + 0] = 0;
				int x = particles[index + 2]; int y = particles[index + 3];
				int vx = particles[index + 4]; int vy = particles[index + 5];
				for(int n = 0; n < 3; n++) {
					int v = Main.random.nextInt();
					// addParticle takes raw frame info, so 4 and 8 mean entries 1 and 2. The
					// jitter adds -32..31 to vx and 0..47 to vy. The slot just killed is free
					// again and may be reused here.
					addParticle(x, y, vx + (((v & 511) - 256) * 32 >> 8), vy + ((v & 255) * 48 >> 8), 20, n == 0 ? 4 : 8, 0);
				}
				break;
			case 7:
				// Keeps the owner bits above bit 16. Clearing the animation word leaves zero wait,
				// so the next update moves straight to frame 1.
				particles[index + 1] = particles[index + 1] & -65536 | 48;
				particles[index + 6] = 0;
				break;
			}
			return;
		case 2:
			int step = (particles[index + 1] & 0xFFFF) >> 2;
			if(step != 4 && step < 15) {
				particles[index + 0] = 0;
				int x = particles[index + 2]; int y = particles[index + 3];
				int vx = particles[index + 4]; int vy = particles[index + 5];
				SceneParticles layer = (SceneParticles)Scene.actors[Scene.particleLayerA];
				for(int n = 0; n < (step == 8 ? 1 : 3); n++) {
					int v = Main.random.nextInt();
					layer.addParticle(x, y, vx + (((v & 511) - 256) * 48 >> 8), vy + ((v & 255) * 48 >> 8), 20, n == 0 ? 4 : 8, 0);
				}
			} else if(step >= 15) {
				particles[index + 0] = 0;
				explode(index);
			}
			break;
		}
	}
	
	/**
	 * Runs when an animation that neither loops nor holds reaches its end. Only layer types 0 to 3
	 * clear life. In any other layer the particle stays alive, its frame counts past the tag, and
	 * draw shows sprite frame 0 for it.
	 */
	private void deactivate(int index) {
		switch(this.attributes[0]) {
		case 0:
		case 1:
		case 2:
		case 3:
			particles[index + 0] = 0;
			return;
		}
	}
	
	/**
	 * Runs for each actor that the hit scan in update accepts. A type-0 layer only reacts to
	 * entry-0 particles. The particle dies and sheds three pieces (vx jitter -48..47, vy 0..47),
	 * then the actor's script runs with this layer and the slot offset. The scan does not check
	 * life again, so one particle can come here for several actors in the same frame.
	 */
	private void collideWithActor(int index, int actorIndex) {
		switch(this.attributes[0]) {
		case 0:
			if((particles[index + 1] & 0xFFFF) != 0) return;
			particles[index + 0] = 0;
			int x = particles[index + 2]; int y = particles[index + 3];
			int vx = particles[index + 4]; int vy = particles[index + 5];
			for(int n = 0; n < 3; n++) {
				int v = Main.random.nextInt();
				addParticle(x, y, vx + (((v & 511) - 256) * 48 >> 8), vy + ((v & 255) * 48 >> 8), 20, n == 0 ? 4 : 8, 0);
			}
			SceneActor actor = (SceneActor)Scene.actors[actorIndex];
			actor.runScript(this, index);
			return;
		case 2:
			// In a type-2 layer, an actor with bit 0x20 in attributes[1] runs its script first. If
			// the script returns false, the particle bounces back at a quarter of its speed as if
			// it hit a tile. If it returns true, the particle dies and leaves a frame 5 particle
			// (vx not negative) or frame 6 particle in particleLayerA. Any other actor makes
			// entries 4 and up from 15 explode and bounces the rest.
			int entry = (particles[index + 1] & 0xFFFF) >> 2;
			if((((SceneActor)Scene.actors[actorIndex]).attributes[1] & 0x20) != 0) {
				if(!((SceneActor)Scene.actors[actorIndex]).runScript(this, index)) {
					// Reverses vx and divides it by four: 100 becomes -25, and -100 becomes 25.
					particles[index + 4] = -(particles[index + 4] >> 2);
					handleFrameEvent(index, 0);
				} else {
					((SceneParticles)Scene.actors[Scene.particleLayerA]).addParticle(particles[index + 2], particles[index + 3], 0, 0, 20, (particles[index + 4] >= 0 ? 5 : 6) << 2, 0);
					particles[index + 0] = 0;
				}
			} else if(entry == 4 || entry >= 15) {
				particles[index + 0] = 0;
				explode(index);
			} else {
				particles[index + 4] = -(particles[index + 4] >> 2);
				handleFrameEvent(index, 0);
			}
			return;
		}
	}
	
	/**
	 * Must run before any spawn, update or draw, since they all index particles. The new array is
	 * all zero, so every slot starts free.
	 */
	public final void allocate(int count) {
		capacity = count; particles = new int[10 * count]; dataLimit = 10 * count;
	}
	
	public final void spawnParticle(int posX, int posY, int velX, int velY, int life, int frame, int delay, int mode) {
		// mode goes into the high 16 bits, which update reads back as the owner actor that the hit
		// scan skips. Example: frame 3 and mode 7 pack to 0x7000C.
		addParticle(posX, posY, velX, velY, life, frame << 2 | mode << 16, delay);
	}
	
	/**
	 * Looks up "P" plus id in primary, then in fallback, and throws if neither has it. The offsets
	 * are shifted left by 3 into world units, eight per pixel, to match the >> 3 that update uses
	 * for screen positions.
	 */
	@Override
	public final void loadSprite(int id, ResourceFile primary, ResourceFile fallback) {
		sprite = (Sprite)primary.getEntry("P" + id);
		if(sprite == null) sprite = (Sprite)fallback.getEntry("P" + id);
		if(sprite == null) throw(new RuntimeException("SceneParticles::setSprite - sprite doesn't exist!"));
		spriteOffsetX = sprite.offsets[0][0] << 3; spriteOffsetY = sprite.offsets[0][1] << 3;
	}
	
	// Places count particles along the line between two nodes, using the first free run of slots.
	public final void spawnLine(SceneNode from, SceneNode to, int delay, int count, int frame) {
		// Follows the current run of zero-life slots by slot number, and writes points only once a
		// run reaches count. If there is no such run, nothing is spawned. Unlike addParticle, a
		// slot is free only when its life is exactly zero.
		int inRun = 0; int runStart = 0; int runLength = 0; int slot = 0;
		for(int n = 0; n < capacity; n++) {
			if(particles[slot + 0] != 0) {
				if(inRun != 0) inRun = 0;
			} else {
				if(inRun == 0) {
					inRun = 1;
					runStart = n;
					runLength = 1;
				} else {
					runLength++;
				}
				
				if(runLength == count) {
					slot = runStart * 10;
					int ax = from.getWorldX(); int ay = from.getWorldY(); int bx = to.getWorldX(); int by = to.getWorldY();
					// The step per point is in 1/256 units and needs count to be at least 2.
					// Example: ax 0, bx 1000 and count 5 give nx 64000, so point 2 lands at 0 +
					// (128000 >> 8) = 500.
					int nx = (bx - ax << 8) / (count - 1); int ny = (by - ay << 8) / (count - 1);
					int frameBase = frame << 2;
					
					for(int n2 = 0; n2 < count; n2++) {
						// Each end point gets bit 128 plus its node's attributes[7]. Line-mode
						// update uses the low 7 bits of that to pin the point to an actor. Only
						// the first point gets the frame, and draw takes the line colours from it.
						// The middle points keep whatever frame info their slot already held.
						if(n2 == 0) {
							particles[slot + 1] = frameBase;
							particles[slot + 6] = from.attributes[7] | 128;
						} else if(n2 == count - 1) {
							particles[slot + 6] = to.attributes[7] | 128;
						} else {
							particles[slot + 6] = 0;
						}
						
						int x = ax + (nx * n2 >> 8);
						int y = ay + (ny * n2 >> 8);
						// Unmarked points are scattered by animData[frameBase + 2] and given speed
						// by animData[frameBase + 3]. Each is scaled by a random factor from -1 up
						// to just under 1.
						if((particles[slot + 6] & 128) == 0) {
							particles[slot + 2] = x + (((Main.random.nextInt() & 511) - 256) * animData[frameBase + 2] >> 8);
							particles[slot + 3] = y + (((Main.random.nextInt() & 511) - 256) * animData[frameBase + 2] >> 8);
							particles[slot + 4] = ((Main.random.nextInt() & 511) - 256) * animData[frameBase + 3] >> 8;
							particles[slot + 5] = ((Main.random.nextInt() & 511) - 256) * animData[frameBase + 3] >> 8;
						} else {
							particles[slot + 2] = x; particles[slot + 3] = y;
							particles[slot + 4] = 0; particles[slot + 5] = 0;
						}
						
						// In line mode life is the lifetime, so delay sets how many updates the
						// line lasts. The sentinel in screen x stays until the first update.
						particles[slot + 0] = delay;
						particles[slot + 7] = -6581;
						slot += 10;
					}
					break;
				}
			}
			
			// slot moves on with n. It is worked out again from runStart only when a run is found.
			slot += 10;
		}
	}
	
	@Override
	public final void draw(Graphics graphics) {
		Scene.frameEventCount--; int base = 0;
		boolean draw;
		// Sprite mode draws only live particles whose spawn delay is over and which update has
		// placed. The sprite frame comes from the tag list at the animation step. It falls back to
		// frame 0 past the tag's end, above frameCount, or when the sprite has no tag data.
		if((attributes[1] & 0x10000) == 0) {
			draw = sprite.tagData != null;
			for(int n = 0; n < capacity; n++) {
				if(particles[base + 0] > 0 && particles[base + 9] == 0) {
					int screenY;
					if((screenY = particles[base + 8]) != -6581) {
						int screenX = particles[base + 7]; byte spriteFrame = 0;
						int step = particles[base + 6] & 255;
						if(draw) {
							int tagIndex = animData[particles[base + 1] & 0xFFFF];
							if(step < sprite.tagData[tagIndex].length) {
								spriteFrame = sprite.tagData[tagIndex][step];
								if(spriteFrame > sprite.frameCount) spriteFrame = 0;
							}
						}
						sprite.paint(graphics, screenX, screenY, spriteFrame, false);
					}
				}
				
				base = base + 10;
			}
			return;
		} else {
			// Line mode: marked particles toggle drawing of the segments between them.
			draw = false;
			int lastX = 0; int lastY = 0; int innerColor = 0; int outerColor = 0;
			for(int n = 0; n < capacity; n++) {
				if(particles[base + 0] > 0) {
					if(particles[base + 7] != -6581) {
						if(draw) {
							// Each segment runs from the last placed particle to this one. It is
							// drawn as outer-colour lines one pixel above and below a centre line
							// in the inner colour.
							graphics.setColor(outerColor);
							graphics.drawLine(lastX, lastY + 1, particles[base + 7], particles[base + 8] + 1);
							graphics.drawLine(lastX, lastY - 1, particles[base + 7], particles[base + 8] - 1);
							graphics.setColor(innerColor);
							graphics.drawLine(lastX, lastY, particles[base + 7], particles[base + 8]);
						}
						
						if((particles[base + 6] & 128) != 0) {
							draw = draw == true ? false : true;
							if(draw) {
								// The marked particle that turns drawing on picks both colours,
								// faded by level = 64 + 64 * life, capped at 256. Life 1 gives
								// 128, and life 3 or more gives 256.
								int level = 64 + (particles[base + 0] << 6);
								if(level > 256) level = 256;
								int type = particles[base + 1] & 0xFFFF;
								innerColor = GameUtil.blendColor(0, animData[type + 0], level);
								outerColor = GameUtil.blendColor(0, animData[type + 1], level);
							}
						}
						
						lastX = particles[base + 7]; lastY = particles[base + 8];
					}
				}
				
				base += 10;
			}
		}
	}
	
	@Override
	public final void update() {
		if(active) {
			int base = 0;
			int minX = 0; int minY = 0;
			int maxX = 0; int maxY = 0;
			boolean isEmpty = true;
			if((attributes[1] & 0x10000) == 0) {
				for(int n = 0; n < capacity; n++) {
					if(particles[base + 0] > 0) {
						int type = particles[base + 1] & 0xFFFF;
						int behavior = animData[type + 3];
						int tag = animData[type];
						
						// During its spawn delay a particle only counts down: it is not animated,
						// moved or counted in bounds.
						if(particles[base + 9] > 0) {
							particles[base + 9]--;
						} else {
							if(sprite != null) {
								// The low byte is the frame and the next byte is the wait, so each
								// frame shows for frameDelay + 1 updates. At the tag's end, bit
								// 512 loops and bit 256 holds the last frame. Otherwise the
								// particle is deactivated, but the rest of this pass still runs
								// for it.
								int wait = (particles[base + 6] & 65280) >> 8;
								int frame = particles[base + 6] & 255;
								if(wait <= 0) {
									wait = frameDelay; frame++;
									if(sprite.tagData != null && frame >= sprite.tagData[tag].length) {
										if((behavior & 512) == 0) {
											if((behavior & 256) == 0) {
												deactivate(base);
											} else {
												frame--;
											}
										} else {
											frame = 0;
										}
									}
								} else {
									wait--;
								}
								
								particles[base + 6] = (frame & 255) | (wait & 255) << 8;
							}
							
							int oldTileX; int oldTileY;
							
							// A particle with the sentinel has never been placed on screen, so
							// gravity, drag, life countdown and movement are skipped for it.
							if(particles[base + 8] != -6581) {
								if((behavior & 1024) != 0) {
									particles[base + 5] += this.attributes[3];
								}
								
								if((behavior & 2048) != 0) {
									// Scales speed by animData[type + 1] / 256. vx is scaled on
									// its size, so negative speeds round toward zero too, while vy
									// uses a plain shift. Example: a factor of 192 turns vx -100
									// into -75.
									particles[base + 4] = particles[base + 4] > 0 ? particles[base + 4] * animData[type + 1] >> 8 : -(-particles[base + 4] * animData[type + 1] >> 8);
									particles[base + 5] = particles[base + 5] * animData[type + 1] >> 8;
								}
								
								// With bit 256, life also drops each update, and the particle
								// explodes when it reaches zero.
								if((behavior & 256) != 0) {
									particles[base + 0]--;
									if(particles[base + 0] == 0) {
										explode(base);
									}
								}
								
								// Tiles are 256 units wide. The tested point is x + 16 and y - 64,
								// so it sits a little right of and above the particle.
								oldTileX = particles[base + 2] + 16 >> 8; oldTileY = particles[base + 3] - 64 >> 8;
								particles[base + 2] += particles[base + 4];
								particles[base + 3] += particles[base + 5];
							} else {
								// On the first pass, the old column is set one tile back from the
								// direction of vx, or to the right when vx is zero or negative. A
								// particle born inside a solid tile is then treated as having just
								// moved into it sideways.
								oldTileX = (particles[base + 2] + 16 >> 8) + (particles[base + 4] > 0 ? -1 : 1);
								oldTileY = particles[base + 3] - 64 >> 8;
							}
							
							int x = particles[base + 2]; int y = particles[base + 3];
							int tileX = x + 16 >> 8; int tileY = y - 64 >> 8;
							if((behavior & 4096) != 0) {
								if((oldTileY != tileY || oldTileX != tileX) && Scene.isSolidTile(tileX, tileY)) {
									int bounce = animData[type + 2]; int landed = 0;
									// Moving down into a solid tile snaps the tested point into
									// the row above: with tileY 5, y becomes 1343, and (1343 - 64)
									// >> 8 is 4. vy is reversed and scaled by bounce / 256, and
									// tileY is lowered to match.
									if(oldTileY < tileY) {
										y = (tileY << 8) + 63;
										particles[base + 3] = y;
										particles[base + 5] = -(particles[base + 5] * bounce >> 8);
										landed = 1; tileY--;
									}
									
									if(oldTileX - tileX != 0 && oldTileY <= tileY && (landed == 0 || Scene.isSolidTile(tileX, tileY))) {
										// A sideways push needs a column change, no upward move,
										// and a tile that is still solid after any landing. If
										// neither the tile above nor the one below is solid,
										// oldTileX becomes tileX and no push happens.
										if(!Scene.isSolidTile(tileX, tileY + 1) && !Scene.isSolidTile(tileX, tileY - 1)) {
											oldTileX = tileX;
										}
										
										// Moving right puts the tested point in the column to the
										// left: x = 256 * tileX - 17 gives (x + 16) >> 8 = tileX -
										// 1. Moving left puts it in the column to the right.
										// Either way vx reverses and is scaled by bounce / 256.
										if(oldTileX < tileX) {
											x = (tileX << 8) - 17;
											particles[base + 2] = x;
											particles[base + 4] = -particles[base + 4] * bounce >> 8;
										} else {
											if(oldTileX > tileX) {
												x = (tileX + 1 << 8) - 16;
												particles[base + 2] = x;
												particles[base + 4] = -(particles[base + 4] * bounce >> 8);
											}
										}
									}
									
									// Runs once for each entry into a solid tile, whether or not a
									// push happened. Bit 1 marks a column change and bit 2 a row
									// change.
									handleFrameEvent(base, (oldTileX - tileX != 0 ? 1 : 0) | (oldTileY - tileY != 0 ? 2 : 0));
								}
							}
							
							if((behavior & 8192) != 0) {
								int owner = particles[base + 1] >> 16;
								// The two-bit masks are tested against the actor's chunkMaskX and
								// chunkMaskY as a coarse pre-check before GameUtil.isInside. The
								// scan covers 36 actors from actorStartIndex and skips the owner.
								int maskX = 3 << (particles[base + 2] >> 8 >> Scene.chunkShift);
								int maskY = 3 << (particles[base + 3] >> 8 >> Scene.chunkShift);
								int actor = Scene.actorStartIndex;
								
								for(int checked = 0; checked < 36; checked++) {
									if(actor != owner && Scene.actors[actor].active && Scene.actors[actor].objectType == 1 && (maskX & Scene.actors[actor].chunkMaskX) != 0 && (maskY & Scene.actors[actor].chunkMaskY) != 0 && (Scene.actors[actor].attributes[1] & 64) != 0 && (Scene.actors[actor].flags & 16) == 0 && GameUtil.isInside((SceneActor)Scene.actors[actor], x, y)) {
										collideWithActor(base, actor);
									}
									
									actor++;
								}
							}
							
							// Bounds add the node's posX and posY. Screen positions are the world
							// position >> 3, minus the camera and the tag's sprite offset.
							int worldX = x + posX; int worldY = y + posY;
							
							if(isEmpty) {
								minX = maxX = worldX; minY = maxY = worldY;
								isEmpty = false;
							} else {
								if(worldX < minX) minX = worldX; else if(worldX > maxX) maxX = worldX;
								if(worldY < minY) minY = worldY; else if(worldY > maxY) maxY = worldY;
							}
							
							particles[base + 7] = (worldX >> 3) - Scene.cameraPixelX - sprite.offsets[tag + 1][0];
							particles[base + 8] = (worldY >> 3) - Scene.cameraPixelY - sprite.offsets[tag + 1][1];
							// Kills a particle more than 10 pixels past the left or top edge, or
							// beyond viewWidth or viewHeight.
							if((behavior & 16384) != 0) {
								if(particles[base + 7] < -10 || particles[base + 8] < -10 || particles[base + 7] > Scene.viewWidth || particles[base + 8] > Scene.viewHeight) {
									particles[base + 0] = 0;
								}
							}
						}
					}
					
					base = base + 10;
				}
			} else {
				// In line mode, life counts down every update. A point with a non-zero actor index
				// follows that actor. Other marked points stay where they are, and unmarked points
				// drift and lose 1/16 of their speed each update.
				for(int n = 0; n < capacity; n++) {
					if(particles[base + 0] > 0) {
						particles[base + 0]--;
						int actorIndex; if((actorIndex = particles[base + 6] & 127) > 0) {
							particles[base + 2] = Scene.actors[actorIndex].getWorldX();
							particles[base + 3] = Scene.actors[actorIndex].getWorldY();
						} else if((particles[base + 6] & 128) == 0) {
							particles[base + 2] += particles[base + 4];
							particles[base + 3] += particles[base + 5];
							particles[base + 4] = particles[base + 4] * 240 >> 8;
							particles[base + 5] = particles[base + 5] * 240 >> 8;
						}
						
						int x = particles[base + 2]; int y = particles[base + 3];
						if(isEmpty) {
							minX = maxX = x; minY = maxY = y;
							isEmpty = false;
						} else {
							if(x < minX) minX = x; else if(x > maxX) maxX = x;
							if(y < minY) minY = y; else if(y > maxY) maxY = y;
						}
						
						// In line mode the positions are world positions as they are: posX, posY
						// and sprite offsets are not added.
						particles[base + 7] = (x >> 3) - Scene.cameraPixelX;
						particles[base + 8] = (y >> 3) - Scene.cameraPixelY;
					}
					
					base += 10;
				}
			}
			
			// With no live particles the box shrinks to zero. Otherwise it is widened by the
			// sprite offset on every side, and bounds[4] and bounds[5] hold half its width and
			// height.
			empty = isEmpty;
			bounds[0] = minX; bounds[1] = minY; bounds[2] = maxX - minX; bounds[3] = maxY - minY;
			
			if(!isEmpty) {
				bounds[0] -= spriteOffsetX; bounds[1] -= spriteOffsetY;
				bounds[2] += spriteOffsetX << 1; bounds[3] += spriteOffsetY << 1;
			}
			
			bounds[4] = bounds[2] >> 1; bounds[5] = bounds[3] >> 1;
			// Clearing spawnFull lets the next frame's spawns search for slots again.
			spawnFull = false;
			super.update();
		}
	}
	
	/**
	 * update and draw use both of these fields, so allocate and loadSprite must run again before
	 * the layer is used.
	 */
	@Override
	public final void release() {
		sprite = null;
		particles = null;
	}
}
