/*
 * Base scene object holding position, velocity, sprite animation state and an attribute array,
 * with tile collision, camera culling and scene-flag logic. Positions are fixed point: posX >> 8
 * is the tile and posX >> 3 the pixel, so one tile spans 32 pixels. Callbacks such as onEvent,
 * onContact, handleKey, onStateChanged and onCleanup forward to SceneActor when objectType is 1.
 * update stores prevX and prevY, which moveWithCollision later compares with the moved position.
 * updateVisibility sets onScreen, which updateScreenPosition needs before it changes screenX and
 * screenY.
 */
import javax.microedition.lcdui.Graphics;

public class SceneNode
{
	/**
	 * Chunk mask for the current position: baseMaskX shifted by the chunk index of the node's
	 * tile, rebuilt in update.
	 */
	public int chunkMaskX;
	public int chunkMaskY;
	/**
	 * Unshifted chunk mask derived from the hit box width in loadSprite.
	 */
	public int baseMaskX;
	public int baseMaskY;
	public int frameIndex;
	public int cellIndex;
	/**
	 * Ticks left before the next cell; reloaded from sprite.tagKeys for the current sequence.
	 */
	public int frameTimer;
	/**
	 * Bits used here: 0x2 sequence finished, 0x4 loop, 0x20 event received (cleared in update),
	 * 0x40 set after a successful handleKeyDoor.
	 */
	public int flags;
	public boolean active;
	public boolean onScreen;
	public boolean grounded;
	/**
	 * Consecutive off-screen frames, compared with attributes[9] in updateVisibility.
	 */
	public int offScreenFrames;
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	/**
	 * Follows posY every update for objectType 0 and is set in reset.
	 */
	public int spawnY;
	public int prevX;
	public int prevY;
	public int screenX;
	public int screenY;
	public Sprite sprite;
	public int anchorOffsetX;
	public int anchorOffsetY;
	public int anchorX;
	public int anchorY;
	/**
	 * [0],[1] top-left in position units, [2],[3] width and height (sprite pixels << 3), [4],[5]
	 * half of those.
	 */
	public int[] bounds;
	public int[] hitBox;
	public int objectType;
	/**
	 * [0] type, set to -1 by deactivate; [1] option bits; [2] rect id; [8] buffered slot or -1;
	 * [9] off-screen frame limit; [10] scene-rect flag word; [11] enabled state, 0 or 1.
	 */
	public int[] attributes;

	public SceneNode()
	{
		this.bounds = new int[6];
		this.hitBox = null;
		this.objectType = 0;
		this.attributes = new int[12];
	}

	/**
	 * left is the new column, right the previous one, top the row tested. On a hit posX is put
	 * back inside the previous column, onTick fires and velocityX reverses, scaled by dir/256.
	 */
	private boolean collideX(int left, int right, int top, int dir)
	{
		boolean collided = Scene.isSolidTile(left, top);
		if (collided)
		{
			// Moving right from column 3 gives posX 1007, and (1007 + 16) >> 8 = 3; moving left
			// into column 3 gives 753, and (753 + 16) >> 8 = 3.
			this.posX = ((right < left) ? ((right + 1 << 8) - 0x11) : ((right << 8) - 15));
			this.onTick();
			this.velocityX = -(this.velocityX * dir >> 8);
		}
		return collided;
	}

	/**
	 * Re-arms the node at its current position and clears motion, timers and flags.
	 */
	public void reset()
	{
		this.flags = 0;
		this.offScreenFrames = 0;
		this.prevX = this.posX;
		this.prevY = this.posY;
		this.spawnY = this.posY;
		this.velocityX = 0;
		this.velocityY = 0;
		this.frameIndex = 0;
		this.cellIndex = 0;
		this.frameTimer = 0;
		this.refreshState(true);
		// refreshState(true) above already ran onStateChanged, which chooses the looping sequence
		// for type 5, so that type plays nothing here.
		switch (this.attributes[0])
		{
			case 5:
			{
				break;
			}
			case 8:
			{
				this.playFrameSequence(0, true);
				break;
			}
			default:
			{
				this.playFrameSequence(0, false);
				break;
			}
		}
	}

	public final void setAttribute(final int index, final int value)
	{
		this.attributes[index] = value;
	}

	/**
	 * Looks up entry "N" + nameIndex in primaryFile, then in secondaryFile, and throws when
	 * neither has it.
	 */
	public void loadSprite(final int nameIndex, final ResourceFile primaryFile, final ResourceFile secondaryFile)
	{
		this.sprite = (Sprite)primaryFile.getEntry("N" + nameIndex);
		if (this.sprite == null)
		{
			this.sprite = (Sprite)secondaryFile.getEntry("N" + nameIndex);
		}
		if (this.sprite == null)
		{
			throw new RuntimeException("SceneNode::setSprite() - Sprite 'N+" + nameIndex + "' doesn't exit.");
		}
		// Without offsets the anchor is 0,0 and the size comes from sprite.size; otherwise
		// offsets[0] is the anchor and offsets[1] the size.
		if (this.sprite.offsets == null)
		{
			this.anchorX = 0;
			this.anchorY = 0;
			this.bounds[2] = this.sprite.size[2];
			this.bounds[3] = this.sprite.size[3];
		}
		else
		{
			this.anchorX = this.sprite.offsets[0][0];
			this.anchorY = this.sprite.offsets[0][1];
			this.bounds[2] = this.sprite.offsets[1][0];
			this.bounds[3] = this.sprite.offsets[1][1];
		}
		// Shifting by 3 puts pixel sizes into posX units, in which posX >> 3 is a pixel.
		this.bounds[2] <<= 3;
		this.bounds[3] <<= 3;
		this.bounds[4] = this.bounds[2] >> 1;
		this.bounds[5] = this.bounds[3] >> 1;
		this.anchorOffsetX = this.anchorX << 3;
		this.anchorOffsetY = this.anchorY << 3;
		this.hitBox = this.sprite.defaultShape;
		if (this.hitBox != null)
		{
			// Parses as ((hitBox[2] >> (8 + chunkShift)) << 2) | 3. With chunkShift 2 and hitBox[2]
			// 4096 that is 19. The low two bits are always set.
			this.baseMaskX = (this.hitBox[2] >> 8 + Scene.chunkShift << 2 | 0x3);
			this.baseMaskY = (this.hitBox[3] >> 8 + Scene.chunkShift << 2 | 0x3);
		}
		else
		{
			this.baseMaskX = 3;
			this.baseMaskY = 3;
		}
	}

	/**
	 * Clears the finished bit 0x2 and the loop bit 0x4, then sets 0x4 when loop. Exceptions are
	 * printed and swallowed, which can leave the fields partly reset.
	 */
	public final void playFrameSequence(final int frameIndex, final boolean loop)
	{
		try
		{
			this.flags &= 0xFFFFFFF9;
			if (loop)
			{
				this.flags |= 0x4;
			}
			this.frameIndex = frameIndex;
			this.cellIndex = 0;
			this.frameTimer = 0;
			if (this.sprite.tagKeys != null)
			{
				this.frameTimer = this.sprite.tagKeys[this.frameIndex];
			}
		}
		catch (Exception ex)
		{
			System.out.println("SceneNode.frameSequencePlay(): " + ex);
			System.out.println("SceneNode.frameSequencePlay(): " + frameIndex);
			System.out.println("SceneNode.frameSequencePlay(): objectClass=" + this.objectType);
			System.out.println("SceneNode.frameSequencePlay(): type=" + this.attributes[0]);
		}
	}

	/**
	 * Contact with the player sets flag 0x1000000 against this node's flag word. Non-actors mark
	 * bit 0x20 until their next update.
	 */
	public void onEvent(final SceneNode other)
	{
		if (other == Scene.player)
		{
			Scene.setStatusFlag(16777216, this.attributes[10]);
		}
		if (this.objectType == 1)
		{
			((SceneActor)this).onEvent(other);
		}
		else
		{
			this.flags |= 0x20;
		}
	}

	/**
	 * Decrements frameEventCount, which updateVisibility increments for each visible node.
	 */
	public void draw(final Graphics graphics)
	{
		--Scene.frameEventCount;
		if (this.sprite != null)
		{
			// The cell comes from tagData[frameIndex][cellIndex]; without tag data cell 1 is
			// painted.
			if (this.sprite.tagData != null)
			{
				this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], false);
			}
			else
			{
				this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
			}
		}
		else
		{
			// Without a sprite, a 5x5 red square is centred on the screen point.
			graphics.setColor(16711680);
			graphics.fillRect(this.screenX - 2, this.screenY - 2, 5, 5);
		}
		if (GameScreen.showDebugInfo)
		{
			GameUtil.drawBounds(graphics, this);
		}
	}

	/**
	 * remove true claims flag 0x2000000 and clears the whole buffered slot. false keeps only bit 0
	 * of the slot.
	 */
	public void deactivate(final boolean remove)
	{
		this.active = false;
		this.onScreen = false;
		// Only nodes with option bit 0x8 and a buffered slot in attributes[8] update
		// Scene.bufferedActors.
		if (this.attributes[8] != -1 && (this.attributes[1] & 0x8) != 0x0)
		{
			if (remove)
			{
				Scene.setStatusFlag(33554432, this.attributes[10]);
				Scene.bufferedActors[Scene.PROP_USED + this.attributes[8]] = 0;
			}
			else
			{
				Scene.bufferedActors[Scene.PROP_USED + this.attributes[8]] &= 0x1;
			}
		}
		// An actor in the active rect with option bit 0x20 stops being counted in
		// activeRectActorCounter.
		if (this.attributes[2] == Scene.activeRectID)
		{
			if (this.objectType == 1)
			{
				if ((this.attributes[1] & 0x20) != 0x0)
				{
					--Scene.activeRectActorCounter;
				}
			}
		}
		this.attributes[0] = -1;
	}

	/**
	 * newRow is the new row and prevRow the previous one. rebound scales the bounce as in
	 * collideX, and a speed up to settle settles instead of bouncing.
	 */
	public final boolean collideY(final int column, final int newRow, final int prevRow, final int rebound, final int settle)
	{
		boolean collided = false;
		if (Scene.isSolidTile(column, newRow))
		{
			boolean settled = false;
			if (prevRow < newRow)
			{
				// (posY - 64) >> 8 then gives prevRow, the previous row.
				this.posY = ((prevRow + 1 << 8) + 63);
				// Slow enough: settle on the ground instead of bouncing
				if (Math.abs(this.velocityY) <= settle)
				{
					settled = true;
					if (!this.grounded)
					{
						// onCleanup fires only on the first landing, not while the node is already
						// grounded.
						this.onCleanup();
					}
					this.velocityY = 0;
					this.grounded = true;
				}
			}
			if (!settled)
			{
				// Hitting while rising, or landing faster than settle, bounces: velocityY 400 with
				// rebound 128 becomes -200.
				this.grounded = false;
				this.onTick();
				this.velocityY = -(this.velocityY * rebound >> 8);
				if (prevRow >= newRow)
				{
					// (posY - 64) >> 8 then gives prevRow, the previous row, at its top edge.
					this.posY = (prevRow << 8) + 64;
				}
			}
			collided = true;
		}
		return collided;
	}

	public void onContact(final SceneNode other)
	{
		if (this.objectType == 1)
		{
			((SceneActor)this).onContact(other);
		}
	}

	/**
	 * Type 5 nodes pick a looping sequence: 1 when the dependency in attributes[10] is met, else 2
	 * with bit 0x4, 0 with bits 0x3, otherwise 0 when enabled and 3 when not.
	 */
	public void onStateChanged(final boolean enabled)
	{
		if (this.objectType == 1)
		{
			((SceneActor)this).onStateChanged(enabled);
		}
		switch (this.attributes[0])
		{
			case 5:
			{
				// Clearing 0x40 lets handleKey try handleKeyDoor again.
				this.flags &= 0xFFFFFFBF;
				if (!Scene.isDependencyMet(this.attributes[10]))
				{
					if ((this.attributes[10] & 0x4) != 0x0)
					{
						this.playFrameSequence(2, true);
					}
					else if ((this.attributes[10] & 0x3) != 0x0)
					{
						this.playFrameSequence(0, true);
					}
					else
					{
						this.playFrameSequence((this.attributes[11] != 0) ? 0 : 3, true);
					}
				}
				else
				{
					this.playFrameSequence(1, true);
				}
			}
		}
	}

	/**
	 * Only key 8 acts here. A type 5 node passing the load/destroy filter either opens scene 1
	 * with itself as GameFlow.terminal (bit 0x4, dependency unmet) or tries checkAction. A type 5
	 * node failing that filter tries handleKeyDoor while bit 0x40 is clear. A type 8 node
	 * deactivates itself with removal once checkAction succeeds.
	 */
	public boolean handleKey(final int key)
	{
		boolean handled = false;
		if (this.objectType == 1)
		{
			handled = ((SceneActor)this).handleKey(key);
		}
		else
		{
			switch (this.attributes[0])
			{
				case 5:
				{
					if (key != 8)
					{
						break;
					}
					if (Scene.passesSceneRectFilter(Scene.SCENERECTFLAG_DEP_LOADDESTROY, this.attributes[10]))
					{
						if ((this.attributes[10] & 0x4) != 0x0 && !Scene.isDependencyMet(this.attributes[10]))
						{
							GameFlow.terminal = this;
							GameFlow.setScene(1);
							handled = true;
							break;
						}
						if (this.checkAction())
						{
							handled = true;
							break;
						}
						break;
					}
					else
					{
						System.out.println("SceneNode.input(): The other one!");
						if ((this.flags & 0x40) == 0x0 && !Scene.isDependencyMet(this.attributes[10]) && Scene.handleKeyDoor(this, Scene.player))
						{
							GameScreen.queueSound(3, false, true);
							this.flags |= 0x40;
							handled = true;
							break;
						}
						break;
					}
				}
				case 8:
				{
					if (key != 8)
					{
						break;
					}
					if (Scene.passesSceneRectFilter(Scene.SCENERECTFLAG_DEP_LOADDESTROY, this.attributes[10]) && this.checkAction())
					{
						this.deactivate(true);
						handled = true;
						break;
					}
					break;
				}
			}
		}
		return handled;
	}

	public final boolean moveWithCollision(int rebound, final int settle)
	{
		// Tile cells of the current and previous position
		int tileX = this.posX + 16 >> 8;
		final int tileY = this.posY - 64 >> 8;
		final int prevTileX = this.prevX + 16 >> 8;
		final int prevTileY = this.prevY - 64 >> 8;
		final int moveX = this.posX - this.prevX;
		final int moveY = this.posY - this.prevY;
		boolean collided = false;
		// Tests only when the cell changed and the node moved down, has option 0x200, or entered a
		// solid cell with a solid cell above or below.
		if ((tileX != prevTileX || tileY != prevTileY) && (tileY > prevTileY || (this.attributes[1] & 0x200) != 0x0 || (Scene.isSolidTile(tileX, tileY) && (Scene.isSolidTile(tileX, tileY - 1) || Scene.isSolidTile(tileX, tileY + 1)))))
		{
			// Shifts one column toward Scene.actors[attributes[17]] and keeps tileX matching posX.
			if (tileY < prevTileY && (this.attributes[1] & 0x200) == 0x0 && this.objectType == 1 && this.attributes[17] != -1)
			{
				if (Scene.actors[this.attributes[17]].posX < this.posX)
				{
					this.posX = (tileX << 8) - 16 - 1;
					--tileX;
				}
				else
				{
					++tileX;
					this.posX = (tileX << 8) - 16;
				}
			}
			if (tileX != prevTileX && tileY != prevTileY)
			{
				// Diagonal move: decide which axis hits first
				final int edgeY = (tileY < prevTileY) ? (prevTileY << 9) : (prevTileY + 1 << 9);
				final int edgeX = (tileX < prevTileX) ? (prevTileX << 9) : (prevTileX + 1 << 9);
				// Only the sign of hitOrder is used; after negating for downward moves, a positive
				// value tests the X axis first.
				int hitOrder = (edgeX - this.prevX - 16 - moveY) * (edgeY - this.prevY + 64 - moveX);
				if (tileY > prevTileY)
				{
					hitOrder = -hitOrder;
				}
				if (hitOrder > 0)
				{
					// When X hits first, Y is then tested in the previous column; in the other
					// branch Y is tested first and X along the previous row.
					if (this.collideX(tileX, prevTileX, tileY, rebound))
					{
						this.collideY(prevTileX, tileY, prevTileY, rebound, settle);
						collided = true;
					}
					else
					{
						collided = this.collideY(tileX, tileY, prevTileY, rebound, settle);
					}
				}
				else if (this.collideY(prevTileX, tileY, prevTileY, rebound, settle))
				{
					this.collideX(tileX, prevTileX, prevTileY, rebound);
					collided = true;
				}
				else
				{
					collided = this.collideX(tileX, prevTileX, tileY, rebound);
				}
			}
			else if (tileX != prevTileX)
			{
				collided = this.collideX(tileX, prevTileX, tileY, rebound);
			}
			else
			{
				collided = this.collideY(tileX, tileY, prevTileY, rebound, settle);
			}
		}
		return collided;
	}

	public void update()
	{
		// Only objectType 0 advances its animation and moves spawnY with posY here.
		if (this.objectType == 0)
		{
			this.spawnY = this.posY;
			this.advanceAnimation();
		}
		final int tileX = this.posX >> 8;
		final int tileY = this.posY >> 8;
		if (tileX < 0)
		{
			this.chunkMaskX = 0;
		}
		else
		{
			// One shift per chunk of columns: baseMaskX 19 at tile 9 with chunkShift 2 gives 19 <<
			// 2 = 76. Negative tiles give 0.
			this.chunkMaskX = this.baseMaskX << (tileX >> Scene.chunkShift);
		}
		if (tileY < 0)
		{
			this.chunkMaskY = 0;
		}
		else
		{
			this.chunkMaskY = this.baseMaskY << (tileY >> Scene.chunkShift);
		}
		// Saves the position that moveWithCollision compares against after the next move.
		this.prevX = this.posX;
		this.prevY = this.posY;
		if (this.objectType == 0)
		{
			// bounds[0] and bounds[1] follow the position only for objectType 0.
			this.bounds[0] = this.posX - this.anchorOffsetX;
			this.bounds[1] = this.posY - this.anchorOffsetY;
		}
		// Clears the event bit 0x20 set by onEvent.
		this.flags &= 0xFFFFFFDF;
	}

	/**
	 * attributes[11] becomes 1 when the flag word has no type bits, follows the load/destroy
	 * filter with bit 0x8000000, and is the inverse of the claim filter with bit 0x10000000. Any
	 * other word keeps the old value. onStateChanged runs on a change or when forced.
	 */
	public final void refreshState(final boolean force)
	{
		final int previous = this.attributes[11];
		if ((this.attributes[10] & Scene.SCENERECTFLAG_TYPEMASK) == 0x0)
		{
			this.attributes[11] = 1;
		}
		else if ((this.attributes[10] & 0x8000000) != 0x0)
		{
			this.attributes[11] = (Scene.passesSceneRectFilter(Scene.SCENERECTFLAG_DEP_LOADDESTROY, this.attributes[10]) ? 1 : 0);
		}
		else if ((this.attributes[10] & 0x10000000) != 0x0)
		{
			this.attributes[11] = (Scene.passesSceneRectFilter(Scene.SCENERECTFLAG_DEP_CLAIMFLAG, this.attributes[10]) ? 0 : 1);
		}
		if (previous != this.attributes[11] || force)
		{
			this.onStateChanged(this.attributes[11] != 0);
		}
	}

	public void onTick()
	{
	}

	public void onCleanup()
	{
		if (this.objectType == 1)
		{
			((SceneActor)this).onCleanup();
		}
	}

	public void setState(final int type)
	{
		this.setAttribute(0, type);
	}

	public final int getAttribute(final int index)
	{
		return this.attributes[index];
	}

	public void release()
	{
		this.sprite = null;
		this.attributes = null;
	}

	/**
	 * Left edge from the anchored origin plus hitBox[0], or plus bounds[0] when there is no hit
	 * box.
	 */
	public final int getWorldX()
	{
		if (this.hitBox != null)
		{
			return this.posX - this.anchorOffsetX + this.hitBox[0];
		}
		return this.posX - this.anchorOffsetX + this.bounds[0];
	}

	public final int getWorldY()
	{
		if (this.hitBox != null)
		{
			return this.posY - this.anchorOffsetY + this.hitBox[1];
		}
		return this.posY - this.anchorOffsetY + this.bounds[1];
	}

	/**
	 * Tries to set flags 0x1000000 and 0x2000000 together for this node's flag word and returns
	 * whether Scene.setStatusFlag accepted them. Type 5 plain nodes also play sound 0 on success.
	 */
	public final boolean checkAction()
	{
		boolean claimStatusFlag = false;
		if (Scene.setStatusFlag(50331648, this.attributes[10]))
		{
			claimStatusFlag = true;
			if (this.objectType == 0)
			{
				if (this.attributes[0] == 5)
				{
					GameScreen.queueSound(0, false, true);
				}
			}
		}
		return claimStatusFlag;
	}

	/**
	 * Culls by centre distance: with a centre at 1000, camera 1300, half width 100 and a view half
	 * width of 150, 300 > 250 puts the node off screen.
	 */
	public final boolean updateVisibility()
	{
		if (Math.abs(this.bounds[0] + this.bounds[4] - Scene.cameraX) > this.bounds[4] + Scene.viewRect[4] || Math.abs(this.bounds[1] + this.bounds[5] - Scene.cameraY) > this.bounds[5] + Scene.viewRect[5])
		{
			this.onScreen = false;
			// Nodes with option 0x8 outside the active rect count off-screen frames and are
			// deactivated, keeping bit 0 of their buffered slot, once the count passes
			// attributes[9].
			if ((this.attributes[1] & 0x8) != 0x0)
			{
				if (!this.onScreen && Scene.activeRectID != this.attributes[2])
				{
					++this.offScreenFrames;
					if (this.offScreenFrames > this.attributes[9])
					{
						this.deactivate(false);
					}
				}
				else
				{
					this.offScreenFrames = 0;
				}
			}
		}
		else if ((this.attributes[1] & 0x1000) != 0x0 && Scene.isSolidTile(this.posX >> 8, this.posY >> 8))
		{
			this.onScreen = false;
		}
		else
		{
			this.onScreen = true;
			++Scene.frameEventCount;
		}
		return this.onScreen;
	}

	/**
	 * posX 2400, anchorX 10 and cameraPixelX 200 give screenX 300 - 10 - 200 = 90.
	 */
	public final void updateScreenPosition()
	{
		if (this.onScreen)
		{
			this.screenX = (this.posX >> 3) - this.anchorX - Scene.cameraPixelX;
			this.screenY = (this.posY >> 3) - this.anchorY - Scene.cameraPixelY;
		}
	}

	/**
	 * When frameTimer drops below 0 it is reloaded and the node steps one cell. At the last cell,
	 * bit 0x2 is set on each expiry; looping wraps to cell 0, otherwise the node stays on the last
	 * cell.
	 */
	public final void advanceAnimation()
	{
		if (this.sprite == null)
		{
			return;
		}
		try
		{
			if (this.frameIndex >= 0 && this.sprite.tagData != null)
			{
				--this.frameTimer;
				if (this.frameTimer < 0)
				{
					this.frameTimer = this.sprite.tagKeys[this.frameIndex];
					if (this.cellIndex + 1 < this.sprite.tagData[this.frameIndex].length)
					{
						++this.cellIndex;
					}
					else
					{
						this.flags |= 0x2;
						if ((this.flags & 0x4) != 0x0)
						{
							this.cellIndex = 0;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			if (this.sprite != null)
			{
				System.out.println("objectClass: " + this.objectType);
				System.out.println("type: " + this.attributes[0]);
				System.out.println("sprite: " + this.sprite);
				System.out.println("sprite: " + this.sprite.toString());
			}
		}
	}
}
