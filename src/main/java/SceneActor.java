/*
 * Drives every scene actor from one class, choosing behaviour by the type number in attributes[0].
 * Type 0 answers keys, fires weapons and breaks tiles; the other types move between rows, slide
 * aside, get collected, turn and shoot, walk, fly, or open and close on timers. setState sizes the
 * per-type state array, fills health from typeLimits and picks an action table, and reset then
 * sets the starting pose and phase from the type's attributes. Each update moves and damps the
 * actor, runs the type's state machine, rides a carrier, resolves collision and adds vertical
 * acceleration, while onEvent, onContact, handleKey and the hit methods feed it through flags,
 * state and attributes. The behaviour phase is bits 8 to 23 of flags, switched through
 * setModeBits, and draw paints per-type frames, bars and clipped slides.
 */
import javax.microedition.lcdui.Graphics;

/**
 * attributes indices used here: [0] type, [1] behaviour bits such as 32 (hits are applied) and
 * 524288 (rides carriers), [3] added to velocityY when [1] has bit 2, [4] to [6] per-type
 * settings, [7] passed as owner to spawned effects, [8] the id tested before deactivation, [10]
 * the status value set on a player touch, [11] an enable switch, [13] velocity damping out of 256,
 * [16] and [17] linked actor indices, and [18] health.
 */
public final class SceneActor extends SceneNode {
    /**
     * Length of the state array each type gets in setState, indexed by type; an entry of 0 leaves
     * the state field untouched, and types 1, 4, 5, 14 and 15 do not use their own state in the
     * branches of this class.
     */
    private static final int[] stateSizes = new int[]{6, 0, 2, 4, 0, 0, 2, 5, 2, 6, 1, 2, 3, 1, 0, 0, 5, 5, 6};
    /**
     * Full health per type: setState copies the entry into attributes[18], pickup kind 0 adds half
     * of entry 0 and caps at entry 0, and the health bars in draw divide by it to get a fill of 0
     * to 256.
     */
    public static final int[] typeLimits = new int[]{512, 1, 1, 1, 1, 1, 1, 1, 1, 32, 1, 256, 128, 32, 1, 1, 1, 1, 1};
    // Action -> frame sequence (low 7 bits) plus loop flag (bit 7); negative means no action.
    private static final int[] actionsDefault = new int[]{130, -1, 140, 4, 0, 6, 8, 10, 14, 16, -1, 22, 18, 20};
    /**
     * Type-12 table, decoded as startAction does: entry 2 is 129, which plays sequence 1 (129 &
     * 127) with the loop bit 128 set, while the many -1 entries make startAction return false for
     * actions 5 to 9.
     */
    private static final int[] actionsType12 = new int[]{0, 4, 129, 3, 3, -1, -1, -1, -1, -1, 2};
    /**
     * Type-13 table: action 0 plays sequence 0 once, action 1 (started when health runs out) plays
     * sequence 2 once, and action 2 loops sequence 1 for walking.
     */
    private static final int[] actionsType13 = new int[]{0, 2, 129, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Per-type scratch integers whose meaning changes with attributes[0]; setState allocates them
     * and deactivate sets the field to null, and most branches read it without a null check, so
     * setState must have run for a type with a non-zero size first.
     */
    public int[] state = null;
    /**
     * One of the three static tables, chosen by setState for types 0, 12 and 13, or null for every
     * other type, in which case startAction only returns false.
     */
    private int[] actionTable = null;

    /**
     * Allocates the 19 attributes and sets objectType to 1, the value onEvent and onContact test
     * to recognise another actor and read its attributes.
     */
    public SceneActor() {
        this.attributes = new int[19];
        this.objectType = 1;
        // Default damping out of 256: with 240, a speed of 100 becomes 100 * 240 >> 8 = 93 after
        // one update.
        this.attributes[13] = 240;
    }

    /**
     * Returns the actor to its spawn pose: clears motion, animation counters and carrier links,
     * refreshes its state through refreshState, then gives each type its starting phase, frames
     * and state values from its attributes.
     */
    @Override
    public final void reset() {
        this.flags = 0;
        this.offScreenFrames = 0;
        // prevX, prevY and spawnY all start at the current position, so the first update measures
        // no movement from an earlier spot; type 18 derives its velocity from spawnY.
        this.prevX = this.posX;
        this.spawnY = this.posY;
        this.prevY = this.posY;
        this.velocityX = 0;
        this.velocityY = 0;
        this.frameIndex = 0;
        this.cellIndex = 0;
        this.frameTimer = 0;
        // -1 in attributes[16] and [17] means no linked actor; handleKey and the carrier logic in
        // update test for exactly -1.
        this.attributes[16] = -1;
        this.attributes[17] = -1;
        this.refreshState(true);
        switch (this.attributes[0]) {
            case 0:
                // Types 0, 10, 11, 12 and 13 probe the ground with tryStep first so they can start
                // out grounded.
                this.tryStep();
                // Idle phase 256 is set only when the type's table maps action 0; a type without a
                // table keeps no phase.
                if (this.startAction(0)) {
                    this.setModeBits(256);
                }
                break;
            case 2:
                // Type 2 keeps attributes[4] as the smaller row and [5] as the larger. Given in
                // the other order they are swapped, and posY and state[1] = 256 put it at the row
                // that was given first, now in attributes[5]; for example rows 10 and 3 become 3
                // and 10 with posY = 10 << 8.
                if (this.attributes[4] > this.attributes[5]) {
                    int swap = this.attributes[4];
                    this.attributes[4] = this.attributes[5];
                    this.attributes[5] = swap;
                    this.posY = swap << 8;
                    this.state[1] = 256;
                } else {
                    // In the normal order it starts at row attributes[4] with progress state[1] =
                    // 0, the end update snaps to at progress 0.
                    this.posY = this.attributes[4] << 8;
                    this.state[1] = 0;
                }
                break;
            case 4:
                // Type 4 shows the frame sequence named by attributes[6].
                this.frameIndex = this.attributes[6];
                break;
            case 5:
                // Type 5 gains bit 1024 in attributes[1] and shows the sequence numbered by
                // attributes[4], the same value onEvent reads as the item kind.
                this.attributes[1] |= 1024;
                this.frameIndex = this.attributes[4];
                break;
            case 6:
                // Type 6 starts idle in phase 256 with flag 16 set; its update recomputes flag 16
                // every tick from bits 256 and 2.
                this.playFrameSequence(0, false);
                this.setModeBits(256);
                this.flags |= 16;
                break;
            case 7:
                this.setModeBits(256);
                // Type 7 stores its base height in state[2]; update rebuilds posY from it each
                // tick, with state[3] as the raise progress and state[4] cleared.
                this.state[2] = this.posY;
                this.state[3] = 0;
                this.state[4] = 0;
                this.playFrameSequence(3, false);
                break;
            case 8:
                // Type 8 starts in phase 1024, one of its two alternating patrol phases.
                this.setModeBits(1024);
                this.playFrameSequence(0, false);
                break;
            case 9:
                this.setModeBits(256);
                this.playFrameSequence(0, false);
                break;
            case 10:
                this.tryStep();
                this.setModeBits(256);
                this.playFrameSequence(0, false);
                // Type 10 starts idle and waits 30 grounded updates before its first decision.
                this.state[0] = 30;
                break;
            case 11:
                this.tryStep();
                this.setModeBits(256);
                this.playFrameSequence(1, false);
                // Type 11 starts idle with flag 8 set; flag 8 is the left-facing bit used as the
                // flip argument in draw.
                this.flags |= 8;
                break;
            case 12:
            case 13:
                this.tryStep();
                if (this.startAction(0)) {
                    this.setModeBits(256);
                }
                break;
            case 16:
                this.flags |= 16;
                // Type 16 gets a first countdown of 6 and flag 16, which blocks its steering in
                // update until the countdown first runs out.
                this.state[2] = 6;
                this.playFrameSequence(0, false);
                this.setModeBits(256);
                break;
            case 17:
                // Type 17 takes its first delay from attributes[4] and its period from
                // attributes[5]; attributes[6] == 0 starts it at progress 256 in phase 256, any
                // other value at progress 0 in phase 512.
                this.state[0] = this.attributes[4];
                this.state[1] = this.attributes[5];
                this.state[2] = this.attributes[6] == 0 ? 256 : 0;
                this.setModeBits(this.attributes[6] == 0 ? 256 : 512);
                break;
            case 18:
                // Type 18 takes its delay and period from attributes[4], and stores the smaller of
                // rows attributes[5] and [6] in state[4] and the larger in state[5]. Progress
                // state[2] starts at 256 when attributes[5] is the larger and at 0 otherwise, so
                // in both orders the starting progress selects the end stored from attributes[5].
                this.state[0] = this.state[1] = this.attributes[4];
                if (this.attributes[5] > this.attributes[6]) {
                    this.state[5] = this.attributes[5];
                    this.state[4] = this.attributes[6];
                    this.state[2] = 256;
                    this.setModeBits(512);
                } else {
                    this.state[5] = this.attributes[6];
                    this.state[4] = this.attributes[5];
                    this.state[2] = 0;
                    this.setModeBits(256);
                }

                this.playFrameSequence(0, true);
                break;
            default:
                break;
        }

    }

    /**
     * Looks up sprite "A" + id in the primary resource file, then in the fallback, and throws a
     * RuntimeException when neither has it. Sizes are converted from sprite pixels to world units
     * with << 3, as positions here use eighths of a pixel, and the halves go into bounds[4] and
     * [5]; a 24-pixel-wide frame gives bounds[2] = 192 and bounds[4] = 96.
     */
    @Override
    public final void loadSprite(int id, ResourceFile primary, ResourceFile fallback) {
        this.sprite = (Sprite) primary.getEntry("A" + id);
        if (this.sprite == null) {
            this.sprite = (Sprite) fallback.getEntry("A" + id);
        }

        if (this.sprite == null) {
            String message = "SceneActor::setSprite() - Sprite 'A+" + id + "' doesn't exit.";
            throw new RuntimeException(message);
        }

        // When offsets exists, row 0 gives the anchor and row 1 the size; otherwise the anchor is
        // 0, 0 and size[2], size[3] give the size.
        if (this.sprite.offsets != null) {
            this.anchorX = this.sprite.offsets[0][0];
            this.anchorY = this.sprite.offsets[0][1];
            this.bounds[2] = this.sprite.offsets[1][0];
            this.bounds[3] = this.sprite.offsets[1][1];
        } else {
            this.anchorX = 0;
            this.anchorY = 0;
            this.bounds[2] = this.sprite.size[2];
            this.bounds[3] = this.sprite.size[3];
        }

        this.bounds[2] <<= 3;
        this.bounds[3] <<= 3;
        this.bounds[4] = this.bounds[2] >> 1;
        this.bounds[5] = this.bounds[3] >> 1;
        this.anchorOffsetX = this.anchorX << 3;
        this.anchorOffsetY = this.anchorY << 3;
        // The hit box may be null, which selects the fixed chunk masks below.
        this.hitBox = this.sprite.defaultShape;
        if (this.hitBox != null) {
            // Java precedence reads this as ((hitBox[2] >> (8 + chunkShift)) << 2) | 3. The low two
            // bits are always set, so the result is never below 3.
            this.baseMaskX = this.hitBox[2] >> 8 + Scene.chunkShift << 2 | 3;
            this.baseMaskY = this.hitBox[3] >> 8 + Scene.chunkShift << 2 | 3;
        } else {
            // Without a hit box both masks are 3, the same low bits the formula above always sets.
            this.baseMaskY = 3;
            this.baseMaskX = 3;
        }
    }

    /**
     * Reacts to another node by this actor's type. A node equal to Scene.player first sets status
     * flag 16777216 with attributes[10] as its value; then type 0 lands or starts pushing, type 3
     * is armed, type 5 hands out its item, and types 10 to 13 turn around or die.
     */
    @Override
    public final void onEvent(SceneNode other) {
        if (other == Scene.player) {
            Scene.setStatusFlag(16777216, this.attributes[10]);
        }

        outer:
        switch (this.attributes[0]) {
            case 0:
                // objectType 1 means the other node is a SceneActor, so its attributes follow the
                // layout of this class.
                if (other.objectType == 1) {
                    int otherFlags = other.attributes[1];
                    // Touching an actor with bit 262144 in attributes[1], the bit update checks on
                    // carriers, while in phase 1024 or 8192 (mask 9216) lands this actor with
                    // action 5 and phase 4096.
                    if ((otherFlags & 262144) != 0 && (this.getPhase() & 9216) != 0 && this.startAction(5)) {
                        this.setModeBits(4096);
                    }

                    // Bit 4194304 marks actors the push search in update looks for; when this
                    // actor faces one (it lies to the right with flag 8 clear, or to the left with
                    // flag 8 set) and no push is running, phase 1048576 and action 7 start the
                    // push.
                    if ((otherFlags & 4194304) != 0 && (this.flags & 1048576) == 0) {
                        if (this.posX < other.posX && (this.flags & 8) == 0) {
                            this.setModeBits(1048576);
                            this.startAction(7);
                        }

                        if (this.posX > other.posX && (this.flags & 8) != 0) {
                            this.setModeBits(1048576);
                            this.startAction(7);
                        }
                    }
                }
                break;
            case 3:
                // Flag 32 arms the barrier when it is already moving or open (state[1] != 0) or
                // when the side rule in attributes[4] allows it: 0 from any side, 1 only from a
                // node to its left, 2 only from a node to its right.
                if (this.state[1] != 0 || this.attributes[4] == 0 || this.attributes[4] == 1 && other.posX < this.posX || this.attributes[4] == 2 && other.posX > this.posX) {
                    this.flags |= 32;
                }

                // Scene.handleKeyDoor runs on every event, whether or not the barrier was armed.
                Scene.handleKeyDoor(this, other);
                break;
            case 5:
                if (other == Scene.player) {
                    // The item kind is attributes[4]. A plain break out of this inner switch
                    // reaches the banner, deactivate and sound code below, which use up the item,
                    // while break outer leaves the item in the scene.
                    switch (this.attributes[4]) {
                        case 0:
                            // Kind 0 adds half of the type-0 maximum: with typeLimits[0] = 512,
                            // health 400 becomes 656 and is then capped at 512.
                            Scene.player.attributes[18] += typeLimits[0] >> 1;
                            if (Scene.player.attributes[18] > typeLimits[0]) {
                                Scene.player.attributes[18] = typeLimits[0];
                            }
                            break;
                        case 1:
                            // Kind 1 refills the current slot by its base amount up to its
                            // maximum; slot 0 or 4 shows banner 18, slot 3 shows banner 20, a full
                            // slot shows banner 19, and each of these keeps the item.
                            if (Scene.currentWeaponSlot > 0 && Scene.currentWeaponSlot != 4) {
                                if (Scene.currentWeaponSlot != 3) {
                                    if (Scene.weaponAmmo[Scene.currentWeaponSlot] < Scene.weaponMaxAmmo[Scene.currentWeaponSlot]) {
                                        Scene.weaponAmmo[Scene.currentWeaponSlot] += Scene.weaponBaseAmmo[Scene.currentWeaponSlot];
                                        if (Scene.weaponAmmo[Scene.currentWeaponSlot] > Scene.weaponMaxAmmo[Scene.currentWeaponSlot]) {
                                            Scene.weaponAmmo[Scene.currentWeaponSlot] = Scene.weaponMaxAmmo[Scene.currentWeaponSlot];
                                        }

                                        Scene.showBanner(5, 20);
                                        break;
                                    }

                                    Scene.showBanner(19, 20);
                                    break outer;
                                }

                                Scene.showBanner(20, 20);
                                break outer;
                            }

                            Scene.showBanner(18, 20);
                            break outer;
                        case 2:
                            // Kinds 2 to 6 set a bit in the collecting node's flags; kinds 4, 5
                            // and 6 also set dependency bits 4, 2 and 1.
                            other.flags |= 134217728;
                            break;
                        case 3:
                            // Kind 3 sets bombCharge to 256, which moveWithCollision spends to
                            // reduce damage to type 0.
                            Scene.bombCharge = 256;
                            break;
                        case 4:
                            other.flags |= 67108864;
                            Scene.dependencyFlags |= 4;
                            break;
                        case 5:
                            other.flags |= 536870912;
                            Scene.dependencyFlags |= 2;
                            break;
                        case 6:
                            other.flags |= 1073741824;
                            Scene.dependencyFlags |= 1;
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            // Kinds 7 to 11 are weapons for slots 1 to 5 (attributes[4] - 7 + 1,
                            // so kind 9 is slot 3). Unless flag 16 is set or pickupWeapon accepts
                            // it, a matching slot is refilled, and otherwise banner 21 shows and
                            // the player's state[5] records this item's attributes[7] so key 11
                            // can swap to it. Every path leaves through break outer, so this
                            // branch itself never deactivates the item.
                            if ((this.flags & 16) == 0 && !Scene.pickupWeapon(this, false)) {
                                if (Scene.currentWeaponSlot == this.attributes[4] - 7 + 1) {
                                    if (Scene.refillWeapon(this)) {
                                        Scene.showBanner(5, 20);
                                    } else {
                                        Scene.showBanner(19, 20);
                                    }
                                } else {
                                    Scene.showBanner(21, 20);
                                    Scene.player.state[5] = this.attributes[7];
                                }
                            }
                            break outer;
                        case 12:
                            // Kind 12 works only below 4 lives: attributes[5] == 0 adds 1,
                            // otherwise ((attributes[5] - 1) & 3) + 1 adds 1 to 4, so 3 adds 3 and
                            // 6 adds 2, and the total is capped at 4. At 4 lives the item stays.
                            if (Scene.lifeCount < 4) {
                                Scene.lifeCount += this.attributes[5] == 0 ? 1 : (this.attributes[5] - 1 & 3) + 1;
                                if (Scene.lifeCount > 4) {
                                    Scene.lifeCount = 4;
                                }

                                Scene.showBanner(16, 20);
                                break;
                            }

                            break outer;
                        default:
                            break;
                    }

                    // Using up the item shows banner 4 + kind for 40, deactivates it with removal
                    // and queues sound 1.
                    Scene.showBanner(4 + this.attributes[4], 40);
                    this.deactivate(true);
                    GameScreen.queueSound(1, false, true);
                }
                break;
            case 10:
                // Type 10 is destroyed by touching a type-0 actor. With other actors it turns to
                // walk away when the actor lies on the side it faces, switching to phase 1024 or
                // 512 with looped sequence 1; type-3 actors count only while their attributes[11]
                // is non-zero.
                if (other.objectType == 1) {
                    switch (other.attributes[0]) {
                        case 0:
                            Scene.killActor(this, 0, 0);
                            break;
                        case 3:
                            if (other.attributes[0] == 3 && other.attributes[11] != 0) {
                                if ((this.flags & 8) != 0) {
                                    if (this.posX > other.posX) {
                                        this.setModeBits(1024);
                                        this.playFrameSequence(1, true);
                                    }
                                } else if (this.posX < other.posX) {
                                    this.setModeBits(512);
                                    this.playFrameSequence(1, true);
                                }
                            }
                            break;
                        default:
                            if ((this.flags & 8) != 0) {
                                if (this.posX > other.posX) {
                                    this.setModeBits(1024);
                                    this.playFrameSequence(1, true);
                                }
                            } else if (this.posX < other.posX) {
                                this.setModeBits(512);
                                this.playFrameSequence(1, true);
                            }
                            break;
                    }
                }
                break;
            case 11:
                // Type 11 sets flag 32 on any event, then turns around when an actor lies on the
                // side it faces that has bit 2097152 in attributes[1], or is type 3 with
                // attributes[11] == 0 while this actor's flag 16 is clear.
                this.flags |= 32;
                if (other.objectType == 1 && ((other.attributes[1] & 2097152) != 0 || other.attributes[0] == 3 && other.attributes[11] == 0 && (this.flags & 16) == 0)) {
                    if ((this.flags & 8) != 0) {
                        if (other.posX < this.posX) {
                            this.flags &= -9;
                        }
                    } else if (other.posX > this.posX) {
                        this.flags |= 8;
                    }
                }
                break;
            case 12:
                // Type 12 ignores events once dying (bit 65536). A touch by Scene.player makes it
                // alert (state[1] = 1), zeroes its timer so an idle actor acts on the next update,
                // and faces it toward the player.
                if ((this.flags & 65536) == 0) {
                    if (other == Scene.player) {
                        this.state[1] = 1;
                        this.state[0] = 0;
                        if (other.posX < this.posX) {
                            this.flags |= 8;
                        } else {
                            this.flags &= -9;
                        }
                    } else if (other.objectType == 1 && ((other.attributes[1] & 2097152) != 0 || other.attributes[0] == 3 && other.attributes[11] == 0 && (this.flags & 16) == 0)) {
                        if ((this.flags & 8) != 0) {
                            if (other.posX < this.posX) {
                                this.flags &= -9;
                            }
                        } else if (other.posX > this.posX) {
                            this.flags |= 8;
                        }
                    }
                }
                break;
            case 13:
                // Type 13 uses the same turn-around rule, with Scene.player counted as one of the
                // actors it turns away from.
                if ((this.flags & 65536) == 0 && other.objectType == 1 && (other == Scene.player || (other.attributes[1] & 2097152) != 0 || other.attributes[0] == 3 && other.attributes[11] == 0 && (this.flags & 16) == 0)) {
                    if ((this.flags & 8) != 0) {
                        if (other.posX < this.posX) {
                            this.flags &= -9;
                        }
                    } else if (other.posX > this.posX) {
                        this.flags |= 8;
                    }
                }
                break;
            default:
                // Every type without its own case only gets flag 32.
                this.flags |= 32;
                break;
        }

    }

    /**
     * Paints the actor at screenX, screenY, which are read here but set elsewhere. Without a
     * sprite it fills a 9 by 9 square centred there; otherwise each type picks frames from
     * sprite.tagData by frameIndex and cellIndex, mirrored when flag 8 is set.
     */
    @Override
    public final void draw(Graphics graphics) {
        // Scene.frameEventCount drops by one on every draw call, sprite or not.
        --Scene.frameEventCount;
        if (this.sprite == null) {
            graphics.setColor(16776960);
            graphics.fillRect(this.screenX - 4, this.screenY - 4, 9, 9);
        } else {
            switch (this.attributes[0]) {
                case 0:
                    // Type 0 is painted in three layers: the lower body from frameIndex, the upper
                    // body from frameIndex + 1, and the weapon frame tagData[26][state[3]], where
                    // state[3] is the drawn weapon slot.
                    if (this.sprite.tagData != null) {
                        boolean flipped = (this.flags & 8) != 0;
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], flipped);
                        // The recoil flag 16777216, set when handleKey fires, is cleared here
                        // after moving screenX one pixel backwards (right when facing left), so
                        // only the upper body and weapon shift and only in one drawn frame.
                        if ((this.flags & 16777216) != 0) {
                            this.flags &= -16777217;
                            this.screenX += flipped ? 1 : -1;
                        }

                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex + 1][this.cellIndex], flipped);
                        int offsetX = 0;
                        short offsetY = 0;
                        // The weapon goes at the first point pair of the upper-body frame; its x
                        // is negated when not flipped and kept when flipped, y is used as is, and
                        // a frame without pairs leaves both offsets at 0.
                        short[][] pairs = this.sprite.getFramePairs(this.sprite.tagData[this.frameIndex + 1][this.cellIndex]);
                        if (pairs != null) {
                            if (!flipped) {
                                offsetX = -pairs[0][0];
                                offsetY = pairs[0][1];
                            } else {
                                offsetX = pairs[0][0];
                                offsetY = pairs[0][1];
                            }
                        }

                        // Held weapon drawn at the body's attachment point
                        this.sprite.paint(graphics, this.screenX + offsetX, this.screenY + offsetY, this.sprite.tagData[26][this.state[3]], flipped);
                    }

                    // Outline drawing for types 0, 7, 8, 12, 13 and the default case depends on
                    // GameScreen.showDebugInfo.
                    if (GameScreen.showDebugInfo) {
                        GameUtil.drawBounds(graphics, this);
                    }
                    break;
                case 2:
                    // Type 2 paints frame 1, then frame 3 flashing in 4-frame runs (bit 4 of
                    // frameCounter) while attributes[11] is non-zero, or frame 2 steadily when it
                    // is zero.
                    this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    if (this.attributes[11] != 0) {
                        if ((GameScreen.frameCounter & 4) != 0) {
                            this.sprite.paint(graphics, this.screenX, this.screenY, 3, false);
                        }
                    } else {
                        this.sprite.paint(graphics, this.screenX, this.screenY, 2, false);
                    }
                    break;
                case 3: {
                    // Type 3 clips to the size of frame 1, placed at screenX plus size[2] minus
                    // frameBounds[0] + frameBounds[2], then paints its frame shifted up and left
                    // by the slide amount state[2], so the part slid outside the clip is hidden;
                    // the clip is then reset to the view.
                    short[] frameBounds = this.sprite.getFrameBounds(1);
                    // Without tagData the barrier falls back to frame 1.
                    byte frame = this.sprite.tagData != null ? this.sprite.tagData[this.frameIndex][this.cellIndex] : 1;
                    graphics.setClip(this.screenX + (this.sprite.size[2] - (frameBounds[0] + frameBounds[2])), this.screenY, this.sprite.getFrameWidth(1), this.sprite.getFrameHeight(1));
                    this.sprite.paint(graphics, this.screenX - this.state[2], this.screenY - this.state[2], frame, false);
                    graphics.setClip(Scene.viewPortX, Scene.viewPortY, Scene.viewWidth, Scene.viewHeight);
                    // Type 3 and type 17 draw their bounds regardless of showDebugInfo.
                    GameUtil.drawBounds(graphics, this);
                    break;
                }
                case 7:
                    // Type 7 paints tagData[0][0] at its fixed base height state[2] (>> 3 to
                    // pixels, less anchorY and the camera), so that layer stays put while the body
                    // rises; the cover is tagData[1][0] while bit 256 is set and tagData[2][0]
                    // otherwise.
                    this.sprite.paint(graphics, this.screenX, (this.state[2] >> 3) - this.anchorY - Scene.cameraPixelY, this.sprite.tagData[0][0], false);
                    if ((this.flags & 256) != 0) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[1][0], false);
                    } else {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[2][0], false);
                    }

                    if (this.sprite.tagData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], false);
                    }

                    if (GameScreen.showDebugInfo) {
                        GameUtil.drawBounds(graphics, this);
                    }
                    break;
                case 8:
                    // Type 8 paints fixed frame 1 beneath its animated frame.
                    this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    if (this.sprite.tagData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], false);
                    }

                    if (GameScreen.showDebugInfo) {
                        GameUtil.drawBounds(graphics, this);
                    }
                    break;
                case 9:
                    if (this.sprite.tagData != null) {
                        // Type 9 shows a health bar only above zero health, filled to health * 256
                        // / 32, so 16 gives 128, and paints its body lowered by the hover offset
                        // state[1].
                        if (this.attributes[18] > 0) {
                            GameUtil.drawBar(graphics, this.screenX + (this.anchorOffsetX >> 3), this.screenY, 32, 3, (this.attributes[18] << 8) / typeLimits[this.attributes[0]], 15539742, 6622477, 1574149, true);
                        }

                        this.sprite.paint(graphics, this.screenX, this.screenY + this.state[1], this.sprite.tagData[this.frameIndex][this.cellIndex], false);
                    }
                    break;
                case 11: {
                    // Type 11 fills its bar as health * 256 / 256, so 64 health gives a fill of
                    // 64.
                    if (this.attributes[18] > 0) {
                        GameUtil.drawBar(graphics, this.screenX + (this.anchorOffsetX >> 3), this.screenY, 32, 3, (this.attributes[18] << 8) / typeLimits[this.attributes[0]], 15539742, 6622477, 1574149, true);
                    }

                    // Type 11 paints tagData[0][0] and tagData[0][1] under the animated frame;
                    // only the second layer takes the one-pixel recoil from flag 16777216, which
                    // update sets through setMaskBits when it fires and which is cleared here.
                    boolean flipped = (this.flags & 8) != 0;
                    int recoilX = this.screenX;
                    this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[0][0], flipped);
                    if ((this.flags & 16777216) != 0) {
                        this.flags &= -16777217;
                        recoilX += flipped ? 1 : -1;
                    }

                    this.sprite.paint(graphics, recoilX, this.screenY, this.sprite.tagData[0][1], flipped);
                    this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], flipped);
                    break;
                }
                case 12:
                case 13: {
                    boolean flipped = (this.flags & 8) != 0;
                    // Bars for types 12 and 13 divide by 128 and 32.
                    if (this.attributes[18] > 0) {
                        GameUtil.drawBar(graphics, this.screenX + (this.anchorOffsetX >> 3), this.screenY, 32, 3, (this.attributes[18] << 8) / typeLimits[this.attributes[0]], 15539742, 6622477, 1574149, true);
                    }

                    // Dying actors blink
                    if ((this.flags & 65538) != 65538 || (GameScreen.frameCounter & 1) == 0) {
                        // The frame is skipped on odd frames only when bits 65536 and 2 are both
                        // set (65538), so the blink starts only once bit 2 joins the dying phase.
                        if (this.sprite.tagData != null) {
                            this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], flipped);
                        } else {
                            this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                        }
                    }

                    if (GameScreen.showDebugInfo) {
                        GameUtil.drawBounds(graphics, this);
                    }
                    break;
                }
                case 17: {
                    // Type 17 uses the same clipping as type 3, with frame 1 at progress 0 and
                    // frame 3 otherwise, offset by the eased amount state[4].
                    short[] frameBounds = this.sprite.getFrameBounds(1);
                    int frame = this.state[2] == 0 ? 1 : 3;
                    graphics.setClip(this.screenX + (this.sprite.size[2] - (frameBounds[0] + frameBounds[2])), this.screenY, this.sprite.getFrameWidth(1), this.sprite.getFrameHeight(1));
                    this.sprite.paint(graphics, this.screenX - this.state[4], this.screenY - this.state[4], frame, false);
                    graphics.setClip(Scene.viewPortX, Scene.viewPortY, Scene.viewWidth, Scene.viewHeight);
                    GameUtil.drawBounds(graphics, this);
                    break;
                }
                default: {
                    // Any other type paints its animated frame mirrored by flag 8, or unmirrored
                    // frame 1 when the sprite has no tagData.
                    boolean flipped = (this.flags & 8) != 0;
                    if (this.sprite.tagData != null) {
                        this.sprite.paint(graphics, this.screenX, this.screenY, this.sprite.tagData[this.frameIndex][this.cellIndex], flipped);
                    } else {
                        this.sprite.paint(graphics, this.screenX, this.screenY, 1, false);
                    }

                    if (GameScreen.showDebugInfo) {
                        GameUtil.drawBounds(graphics, this);
                    }
                    break;
                }
            }

        }
    }

    /**
     * Types 2 and 18 stay active while Scene.isBufferedActorOnScreen(attributes[8]) is true.
     * Otherwise SceneNode.deactivate runs and the state array and action table are dropped, so
     * setState must run again before either is used.
     */
    @Override
    public final void deactivate(boolean remove) {
        if (this.attributes[0] != 2 && this.attributes[0] != 18 || !Scene.isBufferedActorOnScreen(this.attributes[8])) {
            super.deactivate(remove);
            this.state = null;
            this.actionTable = null;
        }
    }

    /**
     * Plays the frame sequence that actionTable maps the action to: the low 7 bits name the
     * sequence and bit 128 asks for looping, so actionsDefault[0] = 130 loops sequence 2. With no
     * table or a negative entry it changes nothing and returns false, and callers switch phase
     * only on true.
     */
    public final boolean startAction(int action) {
        if (this.actionTable != null) {
            int entry;
            if ((entry = this.actionTable[action]) >= 0) {
                this.playFrameSequence(entry & 127, (entry & 128) != 0);
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a hit: push is an impulse scaled per type, damage comes off attributes[18], and
     * source is the node the hit came from or null. Nothing happens unless attributes[1] has bit
     * 32. It returns true for the type-0 block and for removals through killActor, except that
     * type 16 returns false even after killActor.
     */
    public final boolean moveWithCollision(int pushX, int pushY, int damage, SceneNode source) {
        if ((this.attributes[1] & 32) != 0) {
            switch (this.attributes[0]) {
                case 0:
                    // Type 0 takes one eighth of the push, so pushX 160 adds 20 to velocityX; in
                    // phases 262144 and 524288 (mask 786432) the rest of the hit is ignored.
                    this.velocityX += pushX * 32 >> 8;
                    this.velocityY += pushY * 32 >> 8;
                    if ((this.flags & 786432) == 0) {
                        // In phase 2048 the hit is blocked with sequence 24 and no damage when the
                        // push points against the facing or is zero: pushX <= 0 when facing right,
                        // pushX >= 0 when facing left.
                        if ((this.flags & 2048) != 0 && ((this.flags & 8) != 0 || pushX <= 0) && ((this.flags & 8) == 0 || pushX >= 0)) {
                            this.playFrameSequence(24, false);
                            return true;
                        }

                        // Damage is skipped entirely in Scene.cheatMode.
                        if (damage > 0 && !Scene.cheatMode) {
                            // While bombCharge is positive, health loses (damage >> 1) + 1 and
                            // bombCharge loses the full damage, down to 0. For example damage 10
                            // with bombCharge 256 gives health -6 and bombCharge 246.
                            if (Scene.bombCharge > 0) {
                                this.attributes[18] -= (damage >> 1) + 1;
                                Scene.bombCharge -= damage;
                                if (Scene.bombCharge < 0) {
                                    Scene.bombCharge = 0;
                                }
                            } else {
                                this.attributes[18] -= damage;
                            }

                            // Health reaching zero is clamped to 0 and GameFlow.setScene(2) is
                            // called.
                            if (this.attributes[18] <= 0) {
                                this.attributes[18] = 0;
                                GameFlow.setScene(2);
                            }
                        }

                        // A hit outside phase 2048 plays action 8 and enters phase 16384, which
                        // update leaves for idle once flag 2 is set; in phase 2048 a hit from
                        // behind causes no stagger.
                        if ((this.flags & 2048) == 0) {
                            this.startAction(8);
                            this.setModeBits(16384);
                        }
                    }

                    return false;
                case 1:
                case 4:
                    // Types 1 and 4 are released from any holder and destroyed with a quarter of
                    // the push.
                    Scene.releaseHeldActor(this);
                    Scene.killActor(this, pushX >> 2, pushY >> 2);
                    return true;
                case 6:
                case 7:
                case 8:
                    // Types 6, 7 and 8 fall to the killActor call after the switch, so any hit
                    // destroys them with the full push.
                    break;
                case 9:
                    // Type 9 in phase 1024 has already run out of health, so a further hit
                    // destroys it; otherwise it takes 176/256 of the push.
                    if ((this.flags & 1024) != 0) {
                        Scene.killActor(this, pushX, pushY);
                        return true;
                    }

                    this.velocityX += pushX * 176 >> 8;
                    this.velocityY += pushY * 176 >> 8;
                    if (damage > 0) {
                        this.attributes[18] -= damage;
                        if (this.attributes[18] <= 0) {
                            // At zero health type 9 enters phase 1024, gains bit 2 in
                            // attributes[1] so update starts adding attributes[3] to velocityY,
                            // and damping rises to 248; onCleanup destroys it while in that phase.
                            this.attributes[18] = 0;
                            this.setModeBits(1024);
                            this.attributes[1] |= 2;
                            this.attributes[13] = 248;
                        }
                    }

                    return false;
                case 10:
                    // Type 10 loses all health and is then destroyed by the killActor after the
                    // switch.
                    this.attributes[18] = 0;
                    break;
                case 11:
                    // Type 11 takes 16/256 of the push and is destroyed when health reaches zero.
                    this.velocityX += pushX * 16 >> 8;
                    this.velocityY += pushY * 16 >> 8;
                    if (damage > 0) {
                        this.attributes[18] -= damage;
                        if (this.attributes[18] <= 0) {
                            this.attributes[18] = 0;
                            Scene.killActor(this, pushX, pushY);
                            return true;
                        }
                    }

                    // A hit from Scene.player outside phases 512 and 1024 (mask 1536) turns type
                    // 11 toward the player and starts its 125-update approach in phase 1024.
                    if (source == Scene.player && (this.flags & 1536) == 0) {
                        if (Scene.player.posX < this.posX) {
                            this.flags |= 8;
                        } else {
                            this.flags &= -9;
                        }

                        this.state[0] = 125;
                        this.setModeBits(1024);
                        this.playFrameSequence(2, true);
                    }

                    return false;
                case 12:
                    // Type 12 becomes alert and faces the source; while idle (bit 256) it also
                    // starts walking with a 50-update timer. There is no break, so execution
                    // continues into the type-13 code below.
                    this.state[1] = 1;
                    if (source != null) {
                        if (source.posX < this.posX) {
                            this.flags |= 8;
                        } else {
                            this.flags &= -9;
                        }
                    }

                    if ((this.flags & 256) != 0) {
                        this.state[0] = 50;
                        this.startAction(2);
                        this.setModeBits(512);
                    }
                case 13:
                    // Types 12 and 13 take 16/256 of the push while not dying; at zero health they
                    // enter phase 65536, release any held actor, play action 1, start a 40-update
                    // timer and set flag 16, and update destroys them when it runs out.
                    if ((this.flags & 65536) == 0) {
                        this.velocityX += pushX * 16 >> 8;
                        this.velocityY += pushY * 16 >> 8;
                        if (damage > 0) {
                            this.attributes[18] -= damage;
                            if (this.attributes[18] <= 0) {
                                this.attributes[18] = 0;
                                this.setModeBits(65536);
                                Scene.releaseHeldActor(this);
                                this.startAction(1);
                                this.state[0] = 40;
                                this.flags |= 16;
                            }
                        }

                        return false;
                    }
                    return false;
                case 16:
                    // Type 16 is destroyed only when neither bit 65536 nor bit 16 is set (mask
                    // 65552).
                    if ((this.flags & 65552) == 0) {
                        Scene.killActor(this, 0, 0);
                    }
                    return false;
                default:
                    return false;
            }

            Scene.killActor(this, pushX, pushY);
            return true;
        }

        return false;
    }

    /**
     * Applies a hit from a particle record in layer at offset when the layer's attribute 0 is 2;
     * any other layer kind returns false. Slot offset + 1 packs a source actor index in its high
     * 16 bits, negative for none, and a damage code in its low 16 bits, divided by 4 to index
     * Scene.damageTable; slots offset + 4 and + 5 give the push. For example 0x0003000C names
     * actor 3 and damageTable[3].
     */
    public final boolean runScript(SceneParticles layer, int offset) {
        boolean result;
        switch (layer.getAttribute(0)) {
            case 2: {
                int pushX = layer.particles[offset + 4];
                int pushY = layer.particles[offset + 5];
                int damage = Scene.damageTable[(layer.particles[offset + 1] & 65535) >> 2];
                int sourceIndex;
                if ((sourceIndex = layer.particles[offset + 1] >> 16) >= 0) {
                    result = this.moveWithCollision(pushX, pushY, damage, Scene.actors[sourceIndex]);
                } else {
                    result = this.moveWithCollision(pushX, pushY, damage, null);
                }
                break;
            }
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Probes the tile under the actor with collideY at column (posX + 16) >> 8 and row (posY - 64)
     * >> 8, so posX 1000 and posY 640 give column 3 and row 2; on a hit the actor becomes
     * grounded, prevY keeps the old position and posY moves down one unit.
     */
    public final void tryStep() {
        int tileX = this.posX + 16 >> 8;
        int tileY = this.posY - 64 >> 8;
        if (this.collideY(tileX, tileY, tileY - 1, 0, 256)) {
            this.grounded = true;
            this.prevY = this.posY;
            ++this.posY;
        }
    }

    /**
     * Handles an actor close to this one for types 6 to 9; non-actors are ignored. Types 6 and 7
     * record a type-0 actor within range by incrementing state[1], which their update clears on
     * each tick, so it works as a sighting flag for that tick.
     */
    @Override
    public final void onContact(SceneNode other) {
        if (other.objectType == 1) {
            switch (this.attributes[0]) {
                case 6:
                    if (this.attributes[11] != 0) {
                        switch (other.attributes[0]) {
                            case 0:
                                if (GameUtil.isNear(other.posX, other.posY, this.posX, this.posY, 700, 256)) {
                                    // Phases 512 and 1024 are the two facings: update fires with
                                    // direction true only in 1024, the value type 0 passes when
                                    // facing right. From idle (256) it turns toward the type-0
                                    // actor with sequence 4 or 3; facing the wrong way it first
                                    // returns to idle with sequence 1 from 1024 or 2 otherwise,
                                    // and each change waits for flag 2.
                                    this.state[1]++;
                                    int phase = this.getPhase();
                                    if (this.posX > other.posX) {
                                        if (phase == 256) {
                                            if ((this.flags & 2) != 0) {
                                                this.playFrameSequence(4, false);
                                                this.setModeBits(512);
                                            }
                                        } else if (phase != 512 && (this.flags & 2) != 0) {
                                            if (this.getPhase() == 1024) {
                                                this.playFrameSequence(1, false);
                                            } else {
                                                this.playFrameSequence(2, false);
                                            }

                                            this.setModeBits(256);
                                        }
                                    } else if (phase == 256) {
                                        if ((this.flags & 2) != 0) {
                                            this.playFrameSequence(3, false);
                                            this.setModeBits(1024);
                                            // Setting state[0] to 0 here lets the next qualifying
                                            // update fire at once.
                                            this.state[0] = 0;
                                        }
                                    } else if (phase != 1024 && (this.flags & 2) != 0) {
                                        if (this.getPhase() == 1024) {
                                            this.playFrameSequence(1, false);
                                        } else {
                                            this.playFrameSequence(2, false);
                                        }

                                        this.setModeBits(256);
                                        this.state[0] = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 7:
                    if (this.attributes[11] != 0) {
                        switch (other.attributes[0]) {
                            case 0:
                                // Type 7 measures range from its base height state[2] - 128 rather
                                // than posY, so rising does not change what it senses. It wants
                                // sequence 5 when the actor is to its left and 4 when to its
                                // right, going through 6 from 4 and 7 from 5; update fires with
                                // direction true only in sequence 4.
                                if (GameUtil.isNear(other.posX, other.posY, this.posX, this.state[2] - 128, 700, 256)) {
                                    this.state[1]++;
                                    int phase = this.getPhase();
                                    if (this.posX > other.posX) {
                                        if (this.frameIndex != 5 && (this.flags & 2) != 0) {
                                            if (this.frameIndex != 4) {
                                                this.playFrameSequence(5, false);
                                            } else {
                                                this.playFrameSequence(6, false);
                                            }
                                        }
                                    } else if (this.frameIndex != 4 && (this.flags & 2) != 0) {
                                        if (this.frameIndex != 5) {
                                            this.playFrameSequence(4, false);
                                        } else {
                                            this.playFrameSequence(7, false);
                                        }
                                    }

                                    // It is raised (phase 2048) only when fully lowered, with
                                    // state[3] at 0.
                                    if (phase != 2048 && this.state[3] == 0) {
                                        this.setModeBits(2048);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 8:
                    // Type 8, near Scene.player (700 by 256), starts a burst when in phase 512
                    // with the player to its left or in 1024 with the player to its right:
                    // state[1] = 4 and state[0] = 8 give five shots, traced in update, in phase
                    // 2048 or 4096.
                    if (this.attributes[11] != 0 && other == Scene.player && GameUtil.isNear(other.posX, other.posY, this.posX, this.posY, 700, 256)) {
                        switch (this.getPhase()) {
                            case 512:
                                if (other.posX < this.posX) {
                                    this.state[1] = 4;
                                    this.state[0] = 8;
                                    this.setModeBits(2048);
                                }
                                break;
                            case 1024:
                                if (other.posX > this.posX) {
                                    this.state[1] = 4;
                                    this.state[0] = 8;
                                    this.setModeBits(4096);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 9:
                    switch (other.attributes[0]) {
                        case 0:
                            // Any touch by a type-0 actor refreshes the chase timer to 270 and
                            // zeroes state[2].
                            this.state[0] = 270;
                            this.state[2] = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Only type 3 reacts, playing sequence 0 when attributes[11] is non-zero and 1 otherwise; the
     * enabled argument is not read.
     */
    @Override
    public final void onStateChanged(boolean enabled) {
        switch (this.attributes[0]) {
            case 3:
                if (this.attributes[11] != 0) {
                    this.playFrameSequence(0, false);
                } else {
                    this.playFrameSequence(1, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles one key code and returns true when it is consumed. The actor linked in
     * attributes[16] gets the key first when its attributes[1] has bit 2048 and it consumes it.
     * Type 0 uses keys for movement, jumps, tile breaking, firing and weapon handling but returns
     * false, and type 2 consumes keys 0, 1, 4 and 5.
     */
    @Override
    public final boolean handleKey(int key) {
        boolean handled;
        if (this.attributes[16] != -1 && (Scene.actors[this.attributes[16]].attributes[1] & 2048) != 0 && Scene.actors[this.attributes[16]].handleKey(key)) {
            handled = true;
        } else {
            outer:
            switch (this.attributes[0]) {
                case 0:
                    switch (key) {
                        case 0:
                            // Each movement key increments state[0]; update clears it at the end
                            // of every tick, and phases 512 and 2048 end when it is still 0, so
                            // they continue only while keys keep arriving between updates.
                            this.state[0] = this.state[0] + 1;
                            // Key 0 jumps when grounded and action 3 exists: velocityY drops by
                            // 100, links are cleared and phase 1024 is set; an actor that was
                            // walking (phase 512, read before the switch) keeps a sideways speed
                            // of 30 in its facing.
                            if (this.grounded && this.startAction(3)) {
                                this.velocityY -= 100;
                                this.grounded = false;
                                this.attributes[16] = -1;
                                this.attributes[17] = -1;
                                if (this.getPhase() == 512) {
                                    this.velocityX = (this.flags & 8) != 0 ? -30 : 30;
                                }

                                this.setModeBits(1024);
                            }
                            break outer;
                        case 1:
                            this.state[0] = this.state[0] + 1;
                            if (this.grounded) {
                                // On the ground, outside phases 262144, 524288, 4096 (mask 790528)
                                // and 2048, key 1 starts action 11 in phase 2048. In the air and
                                // falling (velocityY > 0) it enters phase 524288 with action 12,
                                // which update turns into a ground impact on landing.
                                if ((this.flags & 790528) == 0 && (this.flags & 2048) == 0 && this.startAction(11)) {
                                    this.setModeBits(2048);
                                }
                            } else if (this.velocityY > 0 && (this.flags & 524288) == 0) {
                                this.setModeBits(524288);
                                this.startAction(12);
                            }
                            break outer;
                        case 2:
                            this.state[0] = this.state[0] + 1;
                            if (this.grounded) {
                                // Walking (action 2, phase 512) starts when idle (bit 256) or flag
                                // 2 is set, unless in phases 512, 1024, 2048 or 1048576 (mask
                                // 1052160); a walker then moves at 24 to the left, and in phase
                                // 2048 the key only turns the actor.
                                if ((this.flags & 1052160) == 0 && (this.flags & 258) != 0 && this.startAction(2)) {
                                    this.setModeBits(512);
                                }

                                if (this.getPhase() == 512) {
                                    this.velocityX = -24;
                                    break outer;
                                }

                                if ((this.flags & 2048) != 0) {
                                    this.flags |= 8;
                                }
                            }

                            // In the air (phases 1024 or 8192, mask 9216) the key steers by 4
                            // while the speed is above -30, so -28 becomes -32 but -32 stays.
                            if ((this.flags & 9216) != 0) {
                                if (this.velocityX > -30) {
                                    this.velocityX -= 4;
                                }

                                this.flags |= 8;
                            }
                            break outer;
                        case 3:
                            this.state[0] = this.state[0] + 1;
                            if (this.grounded) {
                                if ((this.flags & 1052160) == 0 && (this.flags & 258) != 0 && this.startAction(2)) {
                                    this.setModeBits(512);
                                }

                                if (this.getPhase() == 512) {
                                    // Mirror of key 2: walking speed 24 to the right and air
                                    // steering by 4 while below 30.
                                    this.velocityX = 24;
                                    break outer;
                                }

                                if ((this.flags & 2048) != 0) {
                                    this.flags &= -9;
                                }
                            }

                            if ((this.flags & 9216) != 0) {
                                if (this.velocityX < 30) {
                                    this.velocityX += 4;
                                }

                                this.flags &= -9;
                            }
                            break outer;
                        case 4:
                            this.state[0] = this.state[0] + 1;
                            // Keys 4 and 5 jump diagonally with a fixed sideways speed of 30,
                            // setting the facing to match.
                            if (this.grounded && this.startAction(3)) {
                                this.velocityY -= 100;
                                this.velocityX = -30;
                                this.attributes[16] = -1;
                                this.attributes[17] = -1;
                                this.flags |= 8;
                                this.grounded = false;
                                this.setModeBits(1024);
                            }
                            break outer;
                        case 5:
                            this.state[0] = this.state[0] + 1;
                            if (this.grounded && this.startAction(3)) {
                                this.velocityY -= 100;
                                this.velocityX = 30;
                                this.attributes[16] = -1;
                                this.attributes[17] = -1;
                                this.flags &= -9;
                                this.grounded = false;
                                this.setModeBits(1024);
                            }
                            break outer;
                        case 8:
                            // Outside phases 262144 and 524288, key 8 first checks for tile
                            // breaking: attributes[4] == 1 (set by the tile marking in update),
                            // grounded, not in phase 4096 and action 6 available start phase
                            // 131072. Otherwise, with the cooldown state[1] below 0, bit 2 is set
                            // in state[2] and control drops into the firing code after the switch.
                            if ((this.flags & 786432) == 0) {
                                if (this.attributes[4] == 1 && this.grounded && (this.flags & 4096) == 0 && this.startAction(6)) {
                                    this.setModeBits(131072);
                                    return false;
                                }

                                // An empty non-default weapon skips straight to the firing code,
                                // whose ammo check then ends the key.
                                if (this.state[3] != 0 && Scene.weaponAmmo[this.state[3]] == 0) {
                                    break;
                                }

                                if (this.state[1] >= 0) {
                                    return false;
                                }

                                this.state[2] |= 2;
                            }
                            break;
                        case 9:
                            // Key 9 only reaches the firing code, which runs while state[2] still
                            // holds a bit from an earlier press and sets bit 2 again; since update
                            // shifts state[2] left once per tick, repeated key 9 keeps a volley
                            // going but cannot start one.
                            break;
                        case 10:
                            this.state[0] = this.state[0] + 1;
                            // Key 10 needs idle or walking (mask 768), a life to spend and action
                            // 9; setFlagBits then keeps only flag bits 0 to 7 and sets 32768, and
                            // update takes a life during that phase.
                            if ((this.flags & 768) != 0 && Scene.lifeCount > 0 && this.startAction(9)) {
                                this.setFlagBits(32768);
                            }
                            break outer;
                        case 11:
                            // With an offer recorded in state[5] by a type-5 touch, key 11 tries
                            // pickupWeapon on that actor; on success the item is deactivated, the
                            // old slot and its ammo go to Scene.dropWeapon and the offer is
                            // cleared. Without an offer it toggles the drawn weapon state[3]
                            // between 0 and the current slot, when a slot is selected.
                            if (this.state[5] != -1) {
                                // Slot and ammo are read before pickupWeapon runs, so dropWeapon
                                // receives the values from before the pickup.
                                int slot = Scene.currentWeaponSlot;
                                int ammo = Scene.weaponAmmo[slot];
                                if (Scene.pickupWeapon((SceneActor) Scene.actors[this.state[5]], true)) {
                                    Scene.actors[this.state[5]].deactivate(true);
                                    Scene.dropWeapon(slot, ammo);
                                    this.state[5] = -1;
                                }
                                break outer;
                            }

                            if (Scene.currentWeaponSlot != 0) {
                                this.state[3] = this.state[3] == 0 ? Scene.currentWeaponSlot : 0;
                            }
                            break outer;
                        default:
                            break outer;
                    }

                    // Fire the current weapon once the cooldown in state[1] has run out
                    if (this.state[3] != 0 && Scene.weaponAmmo[this.state[3]] == 0 || (this.flags & 786432) != 0 || this.state[2] == 0) {
                        // The volley ends when a non-default weapon is empty, in phases 262144 or
                        // 524288, or when state[2] has no bits left.
                        break;
                    }

                    this.state[2] |= 2;
                    // A shot leaves only once the cooldown state[1] is below 0; update lowers it
                    // by one per tick while it is 0 or more, so a cooldown of 5 needs 6
                    // decrements.
                    if (this.state[1] < 0) {
                        int muzzleY = 0;
                        // The muzzle height is the y of the first point pair of the upper-body
                        // frame, converted to world units with << 3 and added to each weapon's
                        // base offset.
                        short[][] pairs = this.sprite.getFramePairs(this.sprite.tagData[this.frameIndex + 1][this.cellIndex]);
                        if (pairs != null) {
                            muzzleY = pairs[0][1] << 3;
                        }

                        // Cooldown per slot: 14 for slot 0, 2 for slot 1, 5 for slot 2, 3 for slot
                        // 3, 12 for slot 5, and 5 for anything else.
                        int cooldown = 5;
                        switch (this.state[3]) {
                            case 0:
                                Scene.spawnEffect(8, this.posX, this.posY, 90, 0, 168, -242 + muzzleY, (this.flags & 8) == 0, this.attributes[7]);
                                cooldown = 14;
                                break;
                            case 1:
                                Scene.spawnEffect(6, this.posX, this.posY, 90, 0, 176, -240 + muzzleY, (this.flags & 8) == 0, this.attributes[7]);
                                cooldown = 2;
                                break;
                            case 2:
                                Scene.spawnEffect(7, this.posX, this.posY, 90, 0, 184, -250 + muzzleY, (this.flags & 8) == 0, this.attributes[7]);
                                break;
                            case 3:
                                Scene.spawnEffect(4, this.posX, this.posY, 90, 0, 208, -248 + muzzleY, (this.flags & 8) == 0, this.attributes[7]);
                                cooldown = 3;
                                break;
                            case 4:
                                // Slot 4 uses bit 2048 of its count as an empty marker: each shot
                                // subtracts 32, a count of 0 or less becomes 2048, and while that
                                // bit is set the key returns false without firing; a count of 64
                                // allows two shots.
                                if ((Scene.weaponAmmo[4] & 2048) == 0) {
                                    Scene.spawnEffect(1, this.posX, this.posY, 90, 0, 208, -234 + muzzleY, (this.flags & 8) == 0, this.attributes[7]);
                                    Scene.weaponAmmo[Scene.currentWeaponSlot] -= 32;
                                    if (Scene.weaponAmmo[Scene.currentWeaponSlot] <= 0) {
                                        Scene.weaponAmmo[Scene.currentWeaponSlot] = 2048;
                                    }
                                    break;
                                }

                                return false;
                            case 5:
                                Scene.spawnEffect(9, this.posX, this.posY, 90, -40, 184, -234 + muzzleY, (this.flags & 8) == 0, this.attributes[7]);
                                cooldown = 12;
                                break;
                            default:
                                break;
                        }

                        // Firing sets the recoil flag read by draw and loads the cooldown; slots 0
                        // and 4 spend no ammo here, and every other slot takes one from the
                        // current slot's count.
                        this.flags |= 16777216;
                        this.state[1] = cooldown;
                        if (this.state[3] != 0 && this.state[3] != 4) {
                            --Scene.weaponAmmo[Scene.currentWeaponSlot];
                        }
                    }
                    break;
                case 2:
                    switch (key) {
                        case 0:
                            // Type 2 moves only when enabled and at rest: key 0 heads toward row
                            // attributes[4] at -4 per tick and key 1 toward row attributes[5] at
                            // +4, each with sound 3.
                            if (this.attributes[11] != 0 && this.state[0] == 0) {
                                GameScreen.queueSound(3, false, true);
                                this.state[0] = -4;
                            }

                            return true;
                        case 1:
                            if (this.attributes[11] != 0 && this.state[0] == 0) {
                                GameScreen.queueSound(3, false, true);
                                this.state[0] = 4;
                            }

                            return true;
                        case 4:
                        case 5:
                            return true;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            handled = false;
        }

        return handled;
    }

    /**
     * Runs one tick. An active actor saves posY in spawnY, advances its animation, moves by its
     * velocity, damps both axes by attributes[13] / 256 and runs its type's branch; then it rides
     * a carrier, resolves collision, adds attributes[3] to velocityY when bit 2 was set at the
     * start, and refreshes bounds and links. Type-0 tile marking and super.update run even when
     * inactive, and any exception ends the tick after printing the type.
     */
    @Override
    public final void update() {
        try {
            if (this.active) {
                // spawnY holds the position from before this tick's move; type 18 derives its
                // velocity from it.
                this.spawnY = this.posY;
                this.advanceAnimation();
                // attributes[1] is read once, so bits changed later in this update take effect on
                // the next tick.
                int typeFlags = this.attributes[1];
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                // Negative speeds are damped by magnitude so both directions round toward zero:
                // -100 with factor 240 becomes -93, not -94.
                this.velocityX = this.velocityX > 0 ? this.velocityX * this.attributes[13] >> 8 : -(-this.velocityX * this.attributes[13] >> 8);
                this.velocityY = this.velocityY > 0 ? this.velocityY * this.attributes[13] >> 8 : -(-this.velocityY * this.attributes[13] >> 8);
                switch (this.attributes[0]) {
                    case 0: {
                        // The weapon offer index is cleared each tick, so a touch must record it
                        // again before key 11 can use it.
                        this.state[5] = -1;
                        switch (this.getPhase()) {
                            case 512:
                                // Walking returns to idle when no movement key arrived since the
                                // last update (state[0] == 0); otherwise the facing follows the
                                // sign of velocityX.
                                if (this.state[0] == 0) {
                                    this.velocityX = 0;
                                    if (this.startAction(0)) {
                                        this.setModeBits(256);
                                    }
                                    break;
                                }

                                if (this.velocityX < 0) {
                                    this.flags |= 8;
                                } else {
                                    this.flags &= -9;
                                }
                                break;
                            case 2048:
                                // Phase 2048 returns to idle once flag 2 is set and no key
                                // arrived.
                                if ((this.flags & 2) != 0 && this.state[0] == 0 && this.startAction(0)) {
                                    this.setModeBits(256);
                                }
                                break;
                            case 4096:
                                // Phase 4096 stops horizontal motion and then falls through to the
                                // return to idle that phase 16384 uses.
                                this.velocityX = 0;
                            case 16384:
                                if ((this.flags & 2) != 0 && this.startAction(0)) {
                                    this.setModeBits(256);
                                }
                                break;
                            case 32768:
                                // In phase 32768 a life is taken and effect 2 spawned on the
                                // update where cellIndex is 2 and frameTimer is 1; idle returns
                                // when flag 2 is set.
                                if ((this.flags & 2) != 0) {
                                    if (this.startAction(0)) {
                                        this.setModeBits(256);
                                    }
                                } else if (this.cellIndex == 2 && this.frameTimer == 1) {
                                    --Scene.lifeCount;
                                    Scene.spawnEffect(2, this.posX, this.posY, 70, -40, 128, -400, (this.flags & 8) == 0, this.attributes[7]);
                                }
                                break;
                            case 131072:
                                if ((this.flags & 2) != 0) {
                                    // When flag 2 is set, the tile one column ahead in the facing
                                    // and one row above posY's row is destroyed, with transition 0
                                    // on success; posX 2600 facing right targets column 11. At
                                    // cell 0 with timer 0 the actor lunges at 20.
                                    if (Scene.destroyTile((this.posX >> 8) + ((this.flags & 8) == 0 ? 1 : -1), (this.posY >> 8) - 1)) {
                                        Scene.playTransition(0);
                                    }

                                    if (this.startAction(0)) {
                                        this.setModeBits(256);
                                    }
                                } else if (this.frameTimer == 0 && this.cellIndex == 0) {
                                    this.velocityX = (this.flags & 8) == 0 ? 20 : -20;
                                }
                                break;
                            case 262144:
                                if ((this.flags & 2) != 0) {
                                    this.setModeBits(256);
                                    this.startAction(0);
                                    // Phase 262144 destroys the tile at the actor's own column and
                                    // row once flag 2 is set.
                                    if (Scene.destroyTile(this.posX >> 8, this.posY >> 8)) {
                                        Scene.playTransition(0);
                                    }
                                }
                                break;
                            case 524288:
                                // Phase 524288 waits for ground; on landing it becomes phase
                                // 262144 with action 13, sprays 8 particles from 42 units ahead in
                                // the facing, and plays transition 1 and sound 3.
                                if (this.grounded) {
                                    this.setModeBits(262144);
                                    this.startAction(13);
                                    SceneParticles particles = (SceneParticles) Scene.actors[Scene.particleLayerA];
                                    for (int n = 0; n < 8; n++) {
                                        // One random int feeds each particle: the low 8 bits give
                                        // a sideways speed of -128 to 127, bits 8 to 13 an upward
                                        // speed of 10 to 73, bits 16 to 20 a fifth argument of 20
                                        // to 51 and bits 24 to 25 a seventh argument of 2 to 5.
                                        int rnd = Main.random.nextInt();
                                        particles.spawnParticle(this.posX + ((this.flags & 8) == 0 ? 42 : -42), this.posY, (rnd & 255) - 128, -(10 + (rnd >> 8 & 63)), 20 + (rnd >> 16 & 31), 1, 2 + (rnd >> 24 & 3), -1);
                                    }

                                    Scene.playTransition(1);
                                    GameScreen.queueSound(3, false, true);
                                }
                                break;
                            case 1048576:
                                // Push the nearest pushable actor in front of this one
                                if (this.cellIndex == 4 && this.frameTimer == 1) {
                                    // On the update where cellIndex is 4 and frameTimer is 1, the
                                    // MAX_ACTORS slots from Scene.actorStartIndex are searched for
                                    // the nearest active actor with bit 4194304 that shares a
                                    // chunk bit with this one on both axes and lies on the facing
                                    // side, by horizontal distance under 65536.
                                    int bestDistance = 65536;
                                    SceneNode target = null;
                                    int index = Scene.actorStartIndex;
                                    for (int n = 0; n < Scene.MAX_ACTORS; n++, index++) {
                                        SceneNode candidate = (SceneActor) Scene.actors[index];
                                        if (candidate != this && Scene.actors[index].active && (Scene.actors[index].chunkMaskX & this.chunkMaskX) != 0 && (Scene.actors[index].chunkMaskY & this.chunkMaskY) != 0 && (Scene.actors[index].attributes[1] & 4194304) != 0) {
                                            int distance = Math.abs(this.posX - candidate.posX);
                                            if (distance < bestDistance) {
                                                if ((this.flags & 8) == 0) {
                                                    if (this.posX < candidate.posX) {
                                                        bestDistance = distance;
                                                        target = candidate;
                                                    }
                                                } else if (this.posX > candidate.posX) {
                                                    bestDistance = distance;
                                                    target = candidate;
                                                }
                                            }
                                        }
                                    }

                                    if (target != null) {
                                        // The chosen actor gets 70 units of horizontal speed away
                                        // from this one.
                                        target.velocityX += (this.flags & 8) == 0 ? 70 : -70;
                                    }
                                }

                                if ((this.flags & 2) != 0) {
                                    this.setModeBits(256);
                                    this.startAction(0);
                                }
                                break;
                            default:
                                break;
                        }

                        // Type 0 stays inside the active rectangle when
                        // Scene.activeSceneRectWithLimit is set, or else inside 0 to
                        // mapWidthPixels - 1, losing its horizontal speed at the edge.
                        if (Scene.activeSceneRectWithLimit) {
                            if (this.posX < Scene.activeRectMinX) {
                                this.posX = Scene.activeRectMinX;
                                this.velocityX = 0;
                            }

                            if (this.posX >= Scene.activeRectMaxX) {
                                this.posX = Scene.activeRectMaxX - 1;
                                this.velocityX = 0;
                            }
                        } else {
                            if (this.posX < 0) {
                                this.posX = 0;
                                this.velocityX = 0;
                            }

                            if (this.posX >= Scene.mapWidthPixels) {
                                this.posX = Scene.mapWidthPixels - 1;
                                this.velocityX = 0;
                            }
                        }

                        if (this.state[1] >= 0) {
                            this.state[1]--;
                        }

                        // state[2] is the fire-key history: a press sets bit 2, and shifting once
                        // per tick moves it to bit 31 after 30 ticks and out after 31. The key
                        // count state[0] is cleared last so the next tick's keys start from zero.
                        this.state[2] <<= 1;
                        this.state[0] = 0;
                        break;
                    }
                    case 2:
                        // Type 2 moves between row attributes[4] at progress 0 and row
                        // attributes[5] at progress 256 by state[0] per tick, snapping onto the
                        // row with sound 3 on arrival; in between posY follows GameUtil.easeCurve
                        // and velocityY is the change. At 4 per tick a full trip takes 64 ticks.
                        if (this.state != null) {
                            if (this.state[0] != 0) {
                                this.state[1] += this.state[0];
                                if (this.state[1] <= 0) {
                                    this.state[1] = 0;
                                    this.state[0] = 0;
                                    this.posY = this.attributes[4] << 8;
                                    this.velocityY = 0;
                                    GameScreen.queueSound(3, false, true);
                                } else if (this.state[1] >= 256) {
                                    this.state[1] = 256;
                                    this.state[0] = 0;
                                    this.posY = this.attributes[5] << 8;
                                    this.velocityY = 0;
                                    GameScreen.queueSound(3, false, true);
                                } else {
                                    int oldY = this.posY;
                                    this.posY = (this.attributes[4] << 8) + (this.attributes[5] - this.attributes[4]) * GameUtil.easeCurve(this.state[1]);
                                    this.velocityY = this.posY - oldY;
                                }
                            } else {
                                this.velocityY = 0;
                                // At rest and enabled, it heads for whichever of its two rows is
                                // nearer the player's row (posY >> 8), unless it is already there.
                                if (this.attributes[11] != 0 && this.state[0] == 0) {
                                    if (Math.abs(this.attributes[4] - (Scene.player.posY >> 8)) < Math.abs(this.attributes[5] - (Scene.player.posY >> 8))) {
                                        if (this.state[1] > 0) {
                                            this.state[0] = -4;
                                        }
                                    } else if (this.state[1] < 256) {
                                        this.state[0] = 4;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        if (this.state != null) {
                            if (this.state[1] != 0) {
                                // Disabled while opening or open, the barrier starts closing at
                                // -20 per tick, clears flag 16 and plays sound 3.
                                if (this.attributes[11] == 0 && this.state[0] == 0) {
                                    this.state[0] = -20;
                                    this.flags &= -17;
                                    GameScreen.queueSound(3, false, true);
                                }

                                // Open and at rest: an armed (flag 32) enabled barrier refreshes
                                // its 40-tick hold; otherwise, with attributes[5] == 0, the hold
                                // counts down and closes it at zero, while a non-zero
                                // attributes[5] leaves it open.
                                if (this.state[0] == 0) {
                                    if ((this.flags & 32) != 0 && this.attributes[11] != 0) {
                                        this.state[3] = 40;
                                    } else if (this.attributes[5] == 0) {
                                        this.state[3]--;
                                        if (this.state[3] == 0) {
                                            this.state[0] = -20;
                                            this.flags &= -17;
                                            GameScreen.queueSound(3, false, true);
                                        }
                                    }
                                }
                            } else if ((this.flags & 32) != 0 && this.attributes[11] != 0 && this.state[0] == 0) {
                                GameScreen.queueSound(3, false, true);
                                this.state[0] = 20;
                            }

                            // At 20 per tick, 13 steps pass 256 (260); the progress is capped
                            // there, with a fresh 40-tick hold and flag 16, while reaching 0 just
                            // stops it.
                            if (this.state[0] != 0) {
                                this.state[1] += this.state[0];
                                if (this.state[1] <= 0) {
                                    this.state[1] = 0;
                                    this.state[0] = 0;
                                } else if (this.state[1] >= 256) {
                                    this.state[1] = 256;
                                    this.state[0] = 0;
                                    this.state[3] = 40;
                                    this.flags |= 16;
                                }

                                // The slide amount state[2] in pixels is the eased progress times
                                // the hit-box width in pixels less 3, over 256; draw shifts the
                                // frame by it.
                                this.state[2] = GameUtil.easeCurve(this.state[1]) * ((this.hitBox[2] >> 3) - 3) >> 8;
                            }
                        }

                        // A disabled barrier keeps looped sequence 1 playing.
                        if (this.attributes[11] == 0 && this.frameIndex != 1) {
                            this.playFrameSequence(1, true);
                        }
                        break;
                    case 5:
                        // Type 5 has bit 131072 in attributes[1] only while its speed exceeds 5
                        // either way: 6 sets it and 5 clears it.
                        if (this.velocityX <= 5 && this.velocityX >= -5) {
                            this.attributes[1] &= -131073;
                        } else {
                            this.attributes[1] |= 131072;
                        }
                        break;
                    case 6:
                        // state[1] non-zero means onContact saw a type-0 actor since the last
                        // update. Then, with flag 2 set and not idle, state[0] counts down and a
                        // shot (effect 0) leaves each time it passes below 0, reloading to 30, so
                        // shots come every 31 such updates, aimed right only in phase 1024.
                        if (this.attributes[11] != 0) {
                            int phase = this.getPhase();
                            if (this.state[1] != 0) {
                                this.state[1] = 0;
                                if ((this.flags & 2) != 0 && phase != 256) {
                                    this.state[0]--;
                                    if (this.state[0] < 0) {
                                        this.state[0] = 30;
                                        Scene.spawnEffect(0, this.posX, this.posY, 90, 0, 80, -64, phase == 1024, this.attributes[7]);
                                    }
                                }
                            } else if ((this.flags & 2) != 0 && phase != 256) {
                                if (this.getPhase() == 1024) {
                                    this.playFrameSequence(1, false);
                                } else {
                                    this.playFrameSequence(2, false);
                                }

                                this.setModeBits(256);
                            }
                        }

                        // Flag 16 is set exactly when bits 256 and 2 are both set.
                        if ((this.flags & 258) == 258) {
                            this.flags |= 16;
                        } else {
                            this.flags &= -17;
                        }
                        break;
                    case 7:
                        if (this.attributes[11] != 0) {
                            // A sighting is consumed each tick; with none and the body fully
                            // raised (256), the actor starts lowering in phase 256.
                            if (this.state[1] != 0) {
                                this.state[1] = 0;
                            } else if (this.state[3] == 256) {
                                this.setModeBits(256);
                            }

                            // Lowering subtracts 16 per tick down to 0 and, once flag 2 is set,
                            // moves the frames down: 4 to 6, 5 to 7, and 6 or 7 to 3.
                            if ((this.flags & 256) != 0) {
                                this.state[3] -= 16;
                                if (this.state[3] < 0) {
                                    this.state[3] = 0;
                                }

                                if (this.frameIndex != 3 && (this.flags & 2) != 0) {
                                    switch (this.frameIndex) {
                                        case 4:
                                            this.playFrameSequence(6, false);
                                            break;
                                        case 5:
                                            this.playFrameSequence(7, false);
                                            break;
                                        case 6:
                                        case 7:
                                            this.playFrameSequence(3, false);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (this.state[0] > 0) {
                                this.state[0]--;
                                this.state[3] -= 16;
                                if (this.state[3] <= 0) {
                                    this.state[3] = 0;
                                }
                            } else {
                                // state[3] climbs by 16 and is clamped only once it passes 256, so
                                // from 0 it reaches 272 on the 17th step. Firing is checked from
                                // then on and needs flag 2, a facing sequence (4 or 5) and
                                // state[0] below 0.
                                this.state[3] += 16;
                                if (this.state[3] > 256) {
                                    this.state[3] = 256;
                                    if ((this.flags & 2) != 0) {
                                        if (this.frameIndex == 4 || this.frameIndex == 5) {
                                            this.state[0]--;
                                        }

                                        if (this.state[0] < 0) {
                                            this.state[0] = 15;
                                            Scene.spawnEffect(0, this.posX, this.posY, 90, 0, 144, -448, this.frameIndex == 4, this.attributes[7]);
                                        }
                                    }
                                }
                            }
                        }

                        // posY is rebuilt each tick from the base state[2] plus 256 *
                        // easeCurve(state[3]) >> 8, so velocity does not move this type.
                        this.posY = this.state[2] + (256 * GameUtil.easeCurve(this.state[3]) >> 8);
                        break;
                    case 8:
                        // Type 8 counts only on ticks where it is enabled and flag 2 is set.
                        if (this.attributes[11] != 0 && (this.flags & 2) != 0) {
                            this.state[0]--;
                            switch (this.getPhase()) {
                                case 512:
                                    if (this.state[0] < 0) {
                                        // Patrol phases 512 and 1024 swap after 32 to 63 counted
                                        // ticks, each swap replaying sequence 0 or 1.
                                        this.state[0] = 32 + (Main.random.nextInt() & 31);
                                        this.setModeBits(1024);
                                        this.playFrameSequence(0, false);
                                    }
                                    break;
                                case 1024:
                                    if (this.state[0] < 0) {
                                        this.state[0] = 32 + (Main.random.nextInt() & 31);
                                        this.setModeBits(512);
                                        this.playFrameSequence(1, false);
                                    }
                                    break;
                                case 2048:
                                    // Burst phases fire effect 7 every 9 counted ticks (8 down to
                                    // -1). Starting from state[1] = 4, shots leave as it goes 4,
                                    // 3, 2, 1, 0, five in all, then phase 2048 returns to 512 and
                                    // 4096 to 1024.
                                    if (this.state[0] < 0) {
                                        Scene.spawnEffect(7, this.posX, this.posY, 70, 0, 176, -240, false, this.attributes[7]);
                                        this.state[0] = 8;
                                        this.state[1]--;
                                        if (this.state[1] < 0) {
                                            this.setModeBits(512);
                                        }
                                    }
                                    break;
                                case 4096:
                                    if (this.state[0] < 0) {
                                        Scene.spawnEffect(7, this.posX, this.posY, 70, 0, 176, -240, true, this.attributes[7]);
                                        this.state[0] = 8;
                                        this.state[1]--;
                                        if (this.state[1] < 0) {
                                            this.setModeBits(1024);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 9: {
                        // Type 9 engages when GameUtil.isNear reports the player within 1280 by
                        // 1280 or while its chase timer state[0] is positive.
                        boolean playerNear = GameUtil.isNear(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 1280, 1280);
                        switch (this.getPhase()) {
                            // Phase 2048 counts state[0] down and returns to 256 below 0.
                            case 2048:
                                this.state[0]--;
                                if (this.state[0] < 0) {
                                    this.setModeBits(256);
                                }
                                break;
                            default:
                                break;
                        }

                        // Flag 1024, set through phase 1024 when health runs out, switches to the
                        // smoke-only branch at the end of this case.
                        if ((this.flags & 1024) == 0) {
                            // Hover bobbing offset
                            this.state[1] = GameScreen.sinTable[GameScreen.frameCounter << 3 & GameScreen.sinTable.length - 1] * 2 >> 16;
                            // An active player within 384 of the aim point (256 above the player's
                            // posY) vertically refreshes the timer to 270; an inactive player
                            // clears it.
                            if (playerNear || this.state[0] > 0) {
                                SceneNode target = Scene.player;
                                if (target.active) {
                                    int dx = target.posX - this.posX;
                                    int dy = target.posY - 256 - this.posY;
                                    if (dy < 384 && dy > -384) {
                                        this.state[0] = 270;
                                    }

                                    // Sequence 1 is used while the player is to the left and 0
                                    // while to the right.
                                    if (dx < 0 && this.frameIndex != 1) {
                                        this.playFrameSequence(1, false);
                                    } else if (dx > 0 && this.frameIndex != 0) {
                                        this.playFrameSequence(0, false);
                                    }

                                    // It accelerates by 3/256 of the offset toward the aim point
                                    // only between 640 and 1536 apart, so dx 1024 adds 12 to
                                    // velocityX and nothing is added closer than 640.
                                    int distance = GameUtil.approxDistance(this.posX, this.posY, target.posX, target.posY - 256);
                                    if (distance > 640 && distance < 1536) {
                                        this.velocityX += dx * 3 >> 8;
                                        this.velocityY += dy * 3 >> 8;
                                    }

                                    // Within 896 it fires on frames 0, 4, 8 and 12 of every
                                    // 32-frame cycle, four shots, with the offset scaled by 64 /
                                    // distance; dx 600 and dy 0 at distance 600 give shotX 64.
                                    if (distance < 896 && distance > 0 && (GameScreen.frameCounter & 31) < 16 && (GameScreen.frameCounter & 3) == 0) {
                                        int shotX = (target.posX - this.posX) * 64 / distance;
                                        int shotY = (target.posY - 256 - this.posY) * 64 / distance;
                                        Scene.spawnEffect(3, this.posX, this.posY, shotX, shotY, 0, 0, false, this.attributes[7]);
                                    }
                                } else {
                                    this.state[0] = 0;
                                }
                            }

                            // The chase timer decreases every tick and idle phase 256 is set once
                            // it is below 0.
                            this.state[0]--;
                            if (this.state[0] < 0) {
                                this.setModeBits(256);
                            }

                            SceneParticles particles = (SceneParticles) Scene.actors[Scene.particleLayerA];
                            // The current frame's point pairs are emitters, converted to world
                            // units with << 3 and lowered by the hover offset.
                            short[][] points = this.sprite.getFramePairs(this.sprite.tagData[this.frameIndex][this.cellIndex]);
                            // Odd frames emit nothing. On even frames it emits on every fourth
                            // frame while drifting (not rising and at most 8 sideways), and on
                            // every even frame while rising or moving faster, through the second
                            // loop.
                            if (this.velocityY >= 0 && Math.abs(this.velocityX) <= 8 || (GameScreen.frameCounter & 1) != 0) {
                                if ((GameScreen.frameCounter & 3) == 0) {
                                    int baseX = this.posX - this.anchorOffsetX;
                                    int baseY = this.posY - this.anchorOffsetY + (this.state[1] << 3);
                                    for (int n = 0; n < points.length; n++) {
                                        int pointX = (points[n][0] << 3) + baseX;
                                        int pointY = (points[n][1] << 3) + baseY;
                                        int rnd = Main.random.nextInt();
                                        // Two particles per emitter share one random int: ((rnd &
                                        // 255) - 128) * 16 >> 7 adds -16 to 15 to velocityX and
                                        // (rnd & 15) << 1 adds 0 to 30 to velocityY, then the same
                                        // from the next byte.
                                        particles.spawnParticle(pointX, pointY, this.velocityX + ((rnd & 255) - 128) * 16 >> 7, this.velocityY + ((rnd & 15) << 1), 20, 4, 0, -1);
                                        int rndHigh = rnd >> 8;
                                        particles.spawnParticle(pointX, pointY, this.velocityX + ((rndHigh & 255) - 128) * 16 >> 7, this.velocityY + ((rndHigh & 15) << 1), 20, 4, 0, -1);
                                    }
                                }
                                break;
                            }

                            int baseX = this.posX - this.anchorOffsetX;
                            int baseY = this.posY - this.anchorOffsetY + (this.state[1] << 3);
                            for (int n = 0; n < points.length; n++) {
                                int pointX = (points[n][0] << 3) + baseX;
                                int pointY = (points[n][1] << 3) + baseY;
                                int rnd = Main.random.nextInt();
                                particles.spawnParticle(pointX, pointY, this.velocityX + ((rnd & 255) - 128) * 16 >> 7, this.velocityY + ((rnd & 15) << 1), 20, 4, 0, -1);
                                int rndHigh = rnd >> 8;
                                particles.spawnParticle(pointX, pointY, this.velocityX + ((rndHigh & 255) - 128) * 16 >> 7, this.velocityY + ((rndHigh & 15) << 1), 20, 4, 0, -1);
                            }
                            break;
                        }

                        // After death it emits one particle per tick at its position, -64 to 63
                        // sideways and -70 to -63 vertically.
                        SceneParticles particles = (SceneParticles) Scene.actors[Scene.particleLayerA];
                        int rnd = Main.random.nextInt();
                        for (int n = 0; n < 1; n++) {
                            particles.spawnParticle(this.posX, this.posY, ((rnd & 255) - 128) * 64 >> 7, -70 + (rnd & 7), 20, 1, 0, -1);
                            rnd >>= 8;
                        }
                        break;
                    }
                    case 10: {
                        // Type 10 sets its speed from the phase each tick: 0 when idle, 3 to the
                        // left in 512, 3 to the right in 1024, with the facing to match.
                        int phase = this.getPhase();
                        boolean playerNear = GameUtil.isNear(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 1024, 336);
                        switch (phase) {
                            case 256:
                                this.velocityX = 0;
                                break;
                            case 512:
                                this.velocityX = -3;
                                this.flags |= 8;
                                break;
                            case 1024:
                                this.velocityX = 3;
                                this.flags &= -9;
                                break;
                            default:
                                break;
                        }

                        if (this.grounded) {
                            // Landing from a leap (phase 2048) returns it to idle.
                            if (phase == 2048) {
                                this.setModeBits(256);
                                this.playFrameSequence(0, false);
                                break;
                            }

                            this.state[0]--;
                            // Decisions need flag 2 and an expired timer, which then reloads to
                            // 100 unless a choice below sets another value.
                            if ((this.flags & 2) != 0 && this.state[0] <= 0) {
                                this.state[0] = 100;
                                if (playerNear) {
                                    // With the player near (1024 by 336) a moving crawler first
                                    // stops for 30 ticks.
                                    if (phase != 256) {
                                        this.setModeBits(256);
                                        this.playFrameSequence(0, false);
                                        this.state[0] = 30;
                                        break;
                                    }

                                    int playerX = Scene.player.posX;
                                    // When idle and within 640 horizontally of the player it
                                    // leaps: 70 up at once in both speed and position, 60 sideways
                                    // toward the player, phase 2048; farther away it walks toward
                                    // the player.
                                    if (Math.abs(playerX - this.posX) < 640) {
                                        this.setModeBits(2048);
                                        if (playerX < this.posX) {
                                            this.flags |= 8;
                                        } else {
                                            this.flags &= -9;
                                        }

                                        this.velocityY -= 70;
                                        this.posY -= 70;
                                        this.velocityX = (this.flags & 8) == 0 ? 60 : -60;
                                        this.playFrameSequence(2, true);
                                        break;
                                    }

                                    if (this.posX < playerX) {
                                        this.setModeBits(1024);
                                    } else {
                                        this.setModeBits(512);
                                    }

                                    this.playFrameSequence(1, true);
                                    break;
                                }

                                int tileX = this.posX >> 8;
                                int tileY = this.posY >> 8;
                                switch (phase) {
                                    case 256:
                                        // Away from the player, an idle crawler picks a walking
                                        // direction at random.
                                        if ((Main.random.nextInt() & 1) == 0) {
                                            this.setModeBits(512);
                                            this.playFrameSequence(1, true);
                                            break;
                                        }

                                        this.setModeBits(1024);
                                        this.playFrameSequence(1, true);
                                        break;
                                    case 512:
                                        // Walking left, it stops when the tile at column tileX - 1
                                        // and row tileY is not solid and the player is not near,
                                        // keeps going when the tile above that is free, and turns
                                        // around when that tile is solid.
                                        if (!Scene.isSolidTile(tileX - 1, tileY) && !playerNear) {
                                            this.setModeBits(256);
                                            this.playFrameSequence(0, false);
                                            break;
                                        }

                                        if (!Scene.isSolidTile(tileX - 1, tileY - 1)) {
                                            this.setModeBits(512);
                                            this.playFrameSequence(1, true);
                                            break;
                                        }

                                        this.setModeBits(1024);
                                        this.playFrameSequence(1, true);
                                        break;
                                    case 1024:
                                        // Mirror of the left-walking checks for column tileX + 1.
                                        if (!Scene.isSolidTile(tileX + 1, tileY) && !playerNear) {
                                            this.setModeBits(256);
                                            this.playFrameSequence(0, false);
                                            break;
                                        }

                                        if (!Scene.isSolidTile(tileX + 1, tileY - 1)) {
                                            this.setModeBits(1024);
                                            this.playFrameSequence(1, true);
                                            break;
                                        }

                                        this.setModeBits(512);
                                        this.playFrameSequence(1, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }

                        // Off the ground it switches to phase 2048 with looped sequence 2.
                        if (phase != 2048) {
                            this.setModeBits(2048);
                            this.playFrameSequence(2, true);
                        }
                        break;
                    }
                    case 11: {
                        int tileX = this.posX >> 8;
                        int tileY = this.posY >> 8;
                        switch (this.getPhase()) {
                            case 256:
                                this.state[0]--;
                                if (this.state[0] < 0) {
                                    // After the idle wait, a player within 768 by 256 starts a
                                    // 125-tick approach in phase 1024 facing the player; otherwise
                                    // it wanders in phase 2048 for 32 to 63 ticks.
                                    if (GameUtil.isNear(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 768, 256)) {
                                        if (Scene.player.posX < this.posX) {
                                            this.flags |= 8;
                                        } else {
                                            this.flags &= -9;
                                        }

                                        this.state[0] = 125;
                                        this.setModeBits(1024);
                                        this.playFrameSequence(2, true);
                                    } else {
                                        this.state[0] = 32 + (Main.random.nextInt() & 31);
                                        this.setModeBits(2048);
                                        this.playFrameSequence(2, true);
                                    }
                                }
                                break;
                            case 512:
                                this.state[0]--;
                                // Shots come every 3 ticks (2 down to -1). state[1] is decreased
                                // before each shot, so 5 from the approach gives shots at 4, 3, 2,
                                // 1 and 0, and -1 ends the burst with a 20-tick idle.
                                if (this.state[0] < 0) {
                                    this.state[1]--;
                                    if (this.state[1] < 0) {
                                        this.state[0] = 20;
                                        this.setModeBits(256);
                                        this.playFrameSequence(1, false);
                                    } else {
                                        this.state[0] = 2;
                                        Scene.spawnEffect(4, this.posX, this.posY, 70, 0, 224, -216, (this.flags & 8) == 0, this.attributes[7]);
                                        this.setMaskBits(16777216);
                                    }
                                }
                                break;
                            case 1024:
                                this.state[0]--;
                                // It keeps speeding up by 2 per tick in its facing while the timer
                                // lasts and the player is at least 832 away horizontally;
                                // otherwise it starts the burst.
                                if (this.state[0] >= 0 && Math.abs(this.posX - Scene.player.posX) >= 832) {
                                    this.velocityX += (this.flags & 8) != 0 ? -2 : 2;
                                    break;
                                }

                                this.state[1] = 5;
                                this.state[0] = 2;
                                this.setModeBits(512);
                                this.playFrameSequence(1, false);
                                break;
                            case 2048:
                                this.state[0]--;
                                if (this.state[0] < 0) {
                                    this.state[0] = 20;
                                    this.setModeBits(256);
                                    this.playFrameSequence(1, false);
                                    break;
                                }

                                // While wandering on the ground it turns around with a 40-tick
                                // idle when column ahead has no solid tile at row tileY or a solid
                                // one at tileY - 1, and speeds up by 2 per tick either way.
                                if (this.grounded) {
                                    int aheadX = tileX + ((this.flags & 8) != 0 ? -1 : 1);
                                    if (!Scene.isSolidTile(aheadX, tileY) || Scene.isSolidTile(aheadX, tileY - 1)) {
                                        this.flags ^= 8;
                                        this.setModeBits(256);
                                        this.playFrameSequence(1, false);
                                        this.state[0] = 40;
                                    }

                                    this.velocityX += (this.flags & 8) != 0 ? -2 : 2;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 12: {
                        // The type-12 timer decreases every tick, before any phase logic.
                        this.state[0]--;
                        if (this.grounded & (this.flags & 65536) == 0) {
                            // While a lock rectangle is active and its third entry is 1, type 12
                            // is forced alert and faces the player.
                            if (Scene.activeLockRectArrIndex != -1 && Scene.rects[Scene.activeLockRectArrIndex + 2] == 1) {
                                this.state[1] = 1;
                                if (Scene.player.posX < this.posX) {
                                    this.flags |= 8;
                                } else {
                                    this.flags &= -9;
                                }
                            }

                            // Outside idle, walking, airborne and shooting phases (mask 132864) it
                            // goes idle: a calm actor waits 16 to 79 ticks with state[2] = 5, an
                            // alert one 8 ticks.
                            if ((this.flags & 132864) == 0) {
                                this.startAction(0);
                                if (this.state[1] == 0) {
                                    this.state[0] = (Main.random.nextInt() & 63) + 16;
                                    this.state[2] = 5;
                                } else {
                                    this.state[0] = 8;
                                }

                                this.setModeBits(256);
                            }

                            if ((this.flags & 131072) == 0 && (this.flags & 2) != 0) {
                                // With flag 2 and not shooting, a player within 768 by 512 is
                                // noticed, unless retreating, when in front or behind and closer
                                // than 256; the actor then faces the player and shoots in phase
                                // 131072 with state[2] = 4, giving five shots. Losing the player
                                // during a retreat returns it to alert with a 4-tick idle.
                                if (GameUtil.isNear(Scene.player.posX, Scene.player.posY, this.posX, this.posY, 768, 512)) {
                                    if (this.state[1] != 2) {
                                        this.state[2] = 4;
                                        if ((this.flags & 8) == 0) {
                                            if (Scene.player.posX > this.posX || Scene.player.posX < this.posX && this.posX - Scene.player.posX < 256) {
                                                this.state[1] = 1;
                                                this.setModeBits(131072);
                                                this.state[0] = 16;
                                                if (Scene.player.posX < this.posX) {
                                                    this.flags |= 8;
                                                }
                                            }
                                        } else if (Scene.player.posX < this.posX || Scene.player.posX > this.posX && Scene.player.posX - this.posX < 256) {
                                            this.state[1] = 1;
                                            this.setModeBits(131072);
                                            this.state[0] = 16;
                                            if (Scene.player.posX > this.posX) {
                                                this.flags &= -9;
                                            }
                                        }
                                    }
                                } else if (this.state[1] == 2) {
                                    this.state[1] = 1;
                                    this.state[0] = 4;
                                    this.startAction(0);
                                    this.setModeBits(256);
                                }
                            }
                        }

                        switch (this.getPhase()) {
                            case 256:
                                // When the idle timer runs out an alert actor faces the player,
                                // and walking starts if action 2 exists.
                                if (this.state[0] < 0) {
                                    if (this.state[1] == 1) {
                                        if (this.posX > Scene.player.posX) {
                                            this.flags |= 8;
                                        } else {
                                            this.flags &= -9;
                                        }
                                    }

                                    if (this.startAction(2)) {
                                        this.setModeBits(512);
                                    }
                                }
                                break;
                            case 512: {
                                boolean jump = false;
                                // Walking uses the same probe column and row as tryStep.
                                int tileX = this.posX + 16 >> 8;
                                int tileY = this.posY - 64 >> 8;
                                // Alert (state[1] == 1) turns toward the player and retreating (2)
                                // turns away, each turn replaying action 2, once flag 2 is set.
                                switch (this.state[1]) {
                                    case 1:
                                        if ((this.flags & 2) != 0) {
                                            if (Scene.player.posX < this.posX && (this.flags & 8) == 0) {
                                                this.flags |= 8;
                                                this.startAction(2);
                                                break;
                                            }

                                            if (Scene.player.posX > this.posX && (this.flags & 8) != 0) {
                                                this.flags &= -9;
                                                this.startAction(2);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if ((this.flags & 2) != 0) {
                                            if (Scene.player.posX > this.posX && (this.flags & 8) == 0) {
                                                this.flags |= 8;
                                                this.startAction(2);
                                                break;
                                            }

                                            if (Scene.player.posX < this.posX && (this.flags & 8) != 0) {
                                                this.flags &= -9;
                                                this.startAction(2);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // A wall at row tileY - 1 ahead is jumped when the tile above it
                                // is free, the actor is not calm, and the player is above (row
                                // difference below 0) or it is retreating; a taller wall turns it
                                // around with a 32 to 159 tick idle.
                                int aheadX = tileX + ((this.flags & 8) != 0 ? -1 : 1);
                                if (Scene.isSolidTile(aheadX, tileY - 1)) {
                                    if (!Scene.isSolidTile(aheadX, tileY - 2) && this.state[1] != 0) {
                                        if ((Scene.player.posY - this.posY >> 8) < 0 || this.state[1] == 2) {
                                            jump = true;
                                        }
                                    } else {
                                        this.flags ^= 8;
                                        this.startAction(0);
                                        this.setModeBits(256);
                                        this.state[0] = (Main.random.nextInt() & 127) + 32;
                                    }
                                } else if (!Scene.isSolidTile(aheadX, tileY)) {
                                    if (this.state[1] == 0) {
                                        this.startAction(0);
                                        this.setModeBits(256);
                                        this.flags ^= 8;
                                        this.state[0] = (Main.random.nextInt() & 127) + 32;
                                    } else if (((Scene.player.posY - this.posY >> 8) < 2 || this.state[1] == 2) && Scene.isSolidTile(aheadX + ((this.flags & 8) != 0 ? -1 : 1), tileY)) {
                                        jump = true;
                                    }
                                }

                                // A jump applies its new vertical speed to posY once right away
                                // and enters phase 1024 with 50 sideways.
                                if (jump) {
                                    this.startAction(3);
                                    this.setModeBits(1024);
                                    this.velocityX = (this.flags & 8) != 0 ? -50 : 50;
                                    this.velocityY -= 110;
                                    this.posY += this.velocityY;
                                    this.grounded = false;
                                    break;
                                }

                                // Without a jump the walking speed is 39.
                                this.velocityX = (this.flags & 8) != 0 ? -39 : 39;
                                break;
                            }
                            case 1024:
                                // Airborne, it switches to action 4 in phase 8192 once flag 2 is
                                // set.
                                if ((this.flags & 2) != 0) {
                                    this.startAction(4);
                                    this.setModeBits(8192);
                                }
                                break;
                            case 65536:
                                // A dying actor is destroyed once flag 2 is set and the 40-tick
                                // timer from the fatal hit has run out.
                                if ((this.flags & 2) != 0 && this.state[0] < 0) {
                                    Scene.killActor(this, 0, 0);
                                    return;
                                }
                                break;
                            case 131072:
                                // Shooting stands still; each time flag 2 is set state[2] drops by
                                // one and action 10 spawns effect 0. Below 0 it resumes walking,
                                // first turning away to retreat when the player is within 384.
                                this.velocityX = 0;
                                if (this.state[2] < 0) {
                                    this.state[0] = 8;
                                    if (Math.abs(this.posX - Scene.player.posX) < 384) {
                                        this.state[1] = 2;
                                        if (Scene.player.posX > this.posX && (this.flags & 8) == 0) {
                                            this.flags |= 8;
                                        } else if (Scene.player.posX < this.posX && (this.flags & 8) != 0) {
                                            this.flags &= -9;
                                        }
                                    }

                                    this.startAction(2);
                                    this.setModeBits(512);
                                    break;
                                }

                                if ((this.flags & 2) != 0) {
                                    this.state[2]--;
                                    if (this.startAction(10)) {
                                        Scene.spawnEffect(0, this.posX, this.posY, 70, 0, 208, -234, (this.flags & 8) == 0, this.attributes[7]);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 13:
                        // Grounded and not dying, idle or walking, type 13 restarts idle with
                        // action 0.
                        if (this.grounded && (this.flags & 65536) == 0 && (this.flags & 768) == 0) {
                            if (this.startAction(0)) {
                                this.setModeBits(256);
                            } else if (this.startAction(2)) {
                                this.setModeBits(512);
                            }
                        }

                        switch (this.getPhase()) {
                            case 256:
                                // The idle timer starts at 0, so a new type 13 begins walking on
                                // its first idle update.
                                this.state[0]--;
                                if (this.state[0] < 0 && this.startAction(2)) {
                                    this.setModeBits(512);
                                }
                                break;
                            case 512: {
                                // Walking turns around at a drop or a wall, using the same tile
                                // test as type 11, at speed 18.
                                int tileX = this.posX >> 8;
                                int tileY = this.posY >> 8;
                                int aheadX = tileX + ((this.flags & 8) != 0 ? -1 : 1);
                                if (!Scene.isSolidTile(aheadX, tileY) || Scene.isSolidTile(aheadX, tileY - 1)) {
                                    this.flags ^= 8;
                                }

                                this.velocityX = (this.flags & 8) != 0 ? -18 : 18;
                                break;
                            }
                            case 65536:
                                // The dying countdown advances only on ticks where flag 2 is set.
                                if ((this.flags & 2) != 0) {
                                    this.state[0]--;
                                    if (this.state[0] < 0) {
                                        Scene.killActor(this, 0, 0);
                                        return;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 16:
                        switch (this.getPhase()) {
                            case 256: {
                                // state[2] counts down from 7 to 14; when it passes below 0 the
                                // sequence restarts, flag 16 clears to allow steering and a new
                                // count is drawn.
                                if (this.state[2] >= 0) {
                                    this.state[2]--;
                                } else {
                                    this.playFrameSequence(0, false);
                                    this.flags &= -17;
                                    this.state[2] = 7 + (Main.random.nextInt() & 7);
                                }

                                // state[1] & 255 indexes the partner and bit 256 picks the side of
                                // the player it aims for (+384 or -384) and whether this one draws
                                // the link line. The pair holds while the partner is active, type
                                // 16 and less than 1150 apart; otherwise this one enters phase
                                // 65536 with damping 240 and onCleanup destroys it.
                                SceneNode partner = (SceneActor) Scene.actors[this.state[1] & 255];
                                if (partner != null && partner.active && partner.attributes[0] == 16 && GameUtil.approxDistance(this.posX, this.posY, partner.posX, partner.posY) < 1150) {
                                    if ((this.state[2] & 15) == 0) {
                                        // Fires once per countdown cycle, at state[2] == 0, the
                                        // only value from -1 to 14 with its low 4 bits clear.
                                        // Precedence makes the last spawnLine argument (1 +
                                        // random) & 1, so it is 0 or 1. The shot aims 256 above
                                        // the player's posY, scaled to about 64.
                                        if ((this.state[1] & 256) != 0) {
                                            ((SceneParticles) Scene.actors[Scene.effectLayer]).spawnLine(partner, this, 5, 6, 1 + Main.random.nextInt() & 1);
                                        }

                                        int distance = GameUtil.approxDistance(this.posX, this.posY, Scene.player.posX, Scene.player.posY - 256);
                                        int shotX = (Scene.player.posX - this.posX) * 64 / distance;
                                        int shotY = (Scene.player.posY - 256 - this.posY) * 64 / distance;
                                        Scene.spawnEffect(5, this.posX, this.posY, shotX, shotY, 0, 0, false, this.attributes[7]);
                                    }

                                    // At the same moment a new aim point is chosen 384 to its side
                                    // of the player and 288 to 415 above the player's posY.
                                    if (this.state[2] == 0) {
                                        this.state[3] = Scene.player.posX + ((this.state[1] & 256) != 0 ? 384 : -384);
                                        this.state[4] = Scene.player.posY - (288 + (Main.random.nextInt() & 127));
                                    }
                                } else {
                                    this.setModeBits(65536);
                                    this.attributes[13] = 240;
                                }

                                // While steering is allowed it climbs by 14 per tick while below
                                // the aim height and gains 1/8 of the horizontal offset, so 800
                                // away adds 100; on the ground it hops with velocityY -70.
                                if ((this.flags & 16) == 0) {
                                    if (this.posY > this.state[4]) {
                                        this.velocityY -= 14;
                                    }

                                    this.velocityX += (this.state[3] - this.posX) * 32 >> 8;
                                    if (this.grounded) {
                                        this.velocityY = -70;
                                        this.posX += this.velocityX;
                                        this.grounded = false;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    case 17:
                        // Enabled, type 17 moves state[2] up by 16 in phase 256 and down by 16 in
                        // 512, clamped to 0 and 256, and flips phase with the period state[1]
                        // reloaded when its timer runs out; 16 steps cover the range.
                        if (this.attributes[11] != 0) {
                            switch (this.getPhase()) {
                                case 256:
                                    this.state[2] += 16;
                                    if (this.state[2] > 256) {
                                        this.state[2] = 256;
                                    }

                                    this.state[0]--;
                                    if (this.state[0] <= 0) {
                                        this.state[0] = this.state[1];
                                        this.setModeBits(512);
                                    }
                                    break;
                                case 512:
                                    this.state[2] -= 16;
                                    if (this.state[2] < 0) {
                                        this.state[2] = 0;
                                    }

                                    this.state[0]--;
                                    if (this.state[0] <= 0) {
                                        this.state[0] = this.state[1];
                                        this.setModeBits(256);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Flag 16 follows the progress even when disabled: set from 128 upward.
                        if (this.state[2] < 128) {
                            this.flags &= -17;
                        } else {
                            this.flags |= 16;
                        }

                        // state[4] is the eased offset in pixels, up to the hit-box height in
                        // pixels, that draw uses.
                        this.state[4] = GameUtil.easeCurve(this.state[2]) * (this.hitBox[3] >> 3) >> 8;
                        break;
                    case 18:
                        // Same timing as type 17 with steps of 6, so a full move takes 43 ticks (6
                        // * 43 = 258, capped at 256).
                        if (this.attributes[11] != 0) {
                            switch (this.getPhase()) {
                                case 256:
                                    this.state[2] += 6;
                                    if (this.state[2] > 256) {
                                        this.state[2] = 256;
                                    }

                                    this.state[0]--;
                                    if (this.state[0] <= 0) {
                                        this.state[0] = this.state[1];
                                        this.setModeBits(512);
                                    }
                                    break;
                                case 512:
                                    this.state[2] -= 6;
                                    if (this.state[2] < 0) {
                                        this.state[2] = 0;
                                    }

                                    this.state[0]--;
                                    if (this.state[0] <= 0) {
                                        this.state[0] = this.state[1];
                                        this.setModeBits(256);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // posY is placed from row state[4] + 1 across state[5] - state[4] rows by
                        // the eased progress, and velocityY is the change since spawnY, so riders
                        // get the platform's real motion.
                        this.posY = (this.state[4] + 1 << 8) + (this.state[5] - this.state[4]) * GameUtil.easeCurve(this.state[2]);
                        this.velocityY = this.posY - this.spawnY;
                        break;
                    default:
                        break;
                }

                // Ride along on the platform this actor stands on
                if ((this.attributes[1] & 524288) != 0 && this.attributes[17] != -1) {
                    // An actor with bit 524288 linked through attributes[17] to a carrier whose
                    // attributes[1] has bit 262144 takes the carrier's vertical speed and is
                    // placed on it from its posY, anchor offset and hit box.
                    SceneNode carrier = (SceneActor) Scene.actors[this.attributes[17]];
                    if ((carrier.attributes[1] & 262144) != 0) {
                        this.velocityY = carrier.velocityY;
                        this.posY = carrier.posY - carrier.anchorOffsetY + carrier.hitBox[1] - carrier.hitBox[5] + 1;
                    }
                }

                if ((typeFlags & 1) != 0) {
                    // The two-argument moveWithCollision gets attributes[12] and [15]. On false
                    // with no carrier linked the actor is ungrounded and, when idle or walking
                    // (mask 768), starts falling with action 4 in phase 8192; on true, a grounded
                    // actor in phase 1024 or 8192 that is not rising lands with action 5 in phase
                    // 4096.
                    if (!this.moveWithCollision(this.attributes[12], this.attributes[15])) {
                        if (this.attributes[17] == -1) {
                            this.grounded = false;
                            if ((this.getPhase() & 768) != 0 && this.startAction(4)) {
                                this.setModeBits(8192);
                            }
                        }
                    } else if ((this.flags & 9216) != 0 && this.grounded && this.velocityY >= 0 && this.startAction(5)) {
                        this.setModeBits(4096);
                    }

                    // A grounded actor with bit 524288 loses horizontal speed unless in phases
                    // 512, 16384 or 131072 (mask 147968).
                    if ((this.attributes[1] & 524288) != 0 && this.grounded && (this.flags & 147968) == 0) {
                        this.velocityX = 0;
                    }
                }

                if ((typeFlags & 2) != 0) {
                    this.velocityY += this.attributes[3];
                }

                // Bounds follow the new position less the anchor offset, in world units.
                this.bounds[0] = this.posX - this.anchorOffsetX;
                this.bounds[1] = this.posY - this.anchorOffsetY;
                // Links are cleared each tick, so they last only until they are set again before
                // the next update.
                this.attributes[16] = -1;
                this.attributes[17] = -1;
            }

            // Mark breakable tiles next to or under the player
            if (this.attributes[0] == 0) {
                // Type 0 rebuilds Scene.highlightTiles as x, y pairs and sets attributes[4] to 1
                // when a breakable tile lies in row (posY >> 8) - 1 at column tileX or one column
                // ahead, also marking a breakable tile just above it; in phase 2048 it sets 2 when
                // the three tiles below are all breakable.
                int tileX = this.posX + 16 >> 8;
                int tileY = (this.posY >> 8) - 1;
                int previousCount = Scene.highlightCount;
                Scene.highlightCount = 0;
                this.attributes[4] = 0;
                if (this.grounded) {
                    if ((this.flags & 2048) == 0) {
                        for (int n = 0; n < 2; ++n) {
                            int markX = tileX + ((this.flags & 8) != 0 ? -n : n);
                            if (Scene.isBreakableTile(markX, tileY)) {
                                this.attributes[4] = 1;
                                Scene.highlightTiles[Scene.highlightCount << 1] = markX;
                                Scene.highlightTiles[(Scene.highlightCount << 1) + 1] = tileY;
                                ++Scene.highlightCount;
                                if (Scene.isBreakableTile(markX, tileY - 1)) {
                                    Scene.highlightTiles[Scene.highlightCount << 1] = markX;
                                    Scene.highlightTiles[(Scene.highlightCount << 1) + 1] = tileY - 1;
                                    ++Scene.highlightCount;
                                }
                            }
                        }
                    } else if (Scene.isBreakableTile(tileX, tileY + 1) && Scene.isBreakableTile(tileX - 1, tileY + 1) && Scene.isBreakableTile(tileX + 1, tileY + 1)) {
                        Scene.highlightTiles[0] = tileX;
                        Scene.highlightTiles[1] = tileY + 1;
                        Scene.highlightTiles[2] = tileX - 1;
                        Scene.highlightTiles[3] = tileY + 1;
                        Scene.highlightTiles[4] = tileX + 1;
                        Scene.highlightTiles[5] = tileY + 1;
                        // highlightCount was zeroed above, so the three tiles below bring it to
                        // exactly 3.
                        Scene.highlightCount += 3;
                        this.attributes[4] = 2;
                    }
                }

                // Scene.resetHighlight is called only when marking begins after a tick with no
                // marks.
                if (Scene.highlightCount > 0 && previousCount == 0) {
                    Scene.resetHighlight();
                }
            }

            // super.update runs for active and inactive actors alike, after this class's logic.
            super.update();
        } catch (Exception ex) {
            // A failure anywhere above prints the type and skips super.update for this tick.
            System.out.println("SceneActor.type: " + this.attributes[0]);
        }

    }

    /**
     * Keeps only flag bits 0 to 7 and ORs in bits, so unlike setModeBits it also clears bits 24
     * and up, such as the recoil flag 16777216.
     */
    public final void setFlagBits(int bits) {
        this.flags &= 255;
        this.flags |= bits;
    }

    /**
     * Types 1 and 4 are destroyed when their vertical speed exceeds 30 either way, type 5 clears
     * flag 16, and type 9 emits one particle like its dead branch in update but with 0 as the
     * sixth argument.
     */
    @Override
    public final void onTick() {
        switch (this.attributes[0]) {
            case 1:
            case 4:
                if (Math.abs(this.velocityY) > 30) {
                    Scene.killActor(this, 0, 0);
                }
                break;
            case 5:
                this.flags &= -17;
                break;
            case 9: {
                SceneParticles particles = (SceneParticles) Scene.actors[Scene.particleLayerA];
                int rnd = Main.random.nextInt();
                for (int n = 0; n < 1; n++) {
                    particles.spawnParticle(this.posX, this.posY, ((rnd & 255) - 128) * 64 >> 7, -70 + (rnd & 7), 20, 0, 0, -1);
                    rnd >>= 8;
                }
                break;
            }
            default:
                break;
        }
    }

    // Replaces the phase bits (8..23) and the bits kept clear by the mask, leaving the rest
    public final void setModeBits(int bits) {
        // Mask 2130706687 keeps bits 0 to 7 and 24 to 30 and clears bit 31 too: flags 0x01000308
        // with bits 512 become 0x01000208, keeping bit 8 and the recoil bit.
        this.flags &= 2130706687;
        this.flags |= bits;
    }

    /**
     * Type 0 vibrates for 250 when its vertical speed is above 100, type 11 vibrates and is
     * destroyed above 20, type 9 in phase 1024 and type 16 with bit 65536 are destroyed, and type
     * 5 clears flag 16.
     */
    @Override
    public final void onCleanup() {
        switch (this.attributes[0]) {
            case 0:
                if (this.velocityY > 100) {
                    GameScreen.vibrate(250);
                }
                break;
            case 5:
                this.flags &= -17;
                break;
            case 9:
                if (this.getPhase() == 1024) {
                    Scene.killActor(this, 0, 0);
                }
                break;
            case 11:
                if (this.velocityY > 20) {
                    GameScreen.vibrate(250);
                    Scene.killActor(this, 0, 0);
                }
                break;
            case 16:
                if ((this.flags & 65536) != 0) {
                    Scene.killActor(this, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears bits 24 to 31 and ORs in bits; type 11 uses it to raise the recoil flag 16777216
     * while keeping its phase.
     */
    public final void setMaskBits(int bits) {
        this.flags &= 16777215;
        this.flags |= bits;
    }

    // Current behaviour phase, stored in bits 8..23 of the flags
    public final int getPhase() {
        // Comparisons such as getPhase() == 512 hold because setModeBits and setFlagBits clear the
        // whole field before setting a phase bit.
        return this.flags & 16776960;
    }

    /**
     * Switches the actor to a type after SceneNode.setState: a fresh zeroed state of
     * stateSizes[type] ints when that size is non-zero, health reset to typeLimits[type], and
     * actionsDefault, actionsType12 or actionsType13 for types 0, 12 and 13, null otherwise. A
     * type outside 0 to 18 throws ArrayIndexOutOfBoundsException at stateSizes.
     */
    @Override
    public final void setState(int type) {
        super.setState(type);
        this.offScreenFrames = 0;
        if (stateSizes[type] != 0) {
            this.state = new int[stateSizes[type]];
        }

        this.attributes[18] = typeLimits[type];
        switch (type) {
            case 0:
                this.actionTable = actionsDefault;
                break;
            case 12:
                this.actionTable = actionsType12;
                break;
            case 13:
                this.actionTable = actionsType13;
                break;
            default:
                this.actionTable = null;
                break;
        }

    }
}
