/*
 * Runs every object in a level through one class, where the kind field picks the behaviour: the
 * hero (kind 6), enemies (7), beasts (9), a remote drone (4), items and switches (2), turrets (3),
 * grenades and mines (14), shots (12), doors (20), script triggers (19), rising water (17) and
 * small effects. loadData reads a level record and initKind prepares per-kind state. Each tick,
 * update dispatches to the per-kind routine, and drawSelf paints the actor and steps its
 * animation. saveData writes position and state back into the level record. Positions and
 * velocities are 8.8 fixed point over a map of 16-pixel tiles. Actors reach each other through
 * Game.actors, indexed by typeId and split into groups by Game.groupStart, while static fields
 * hold the hero's ammunition, grenades, breath and aiming state.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Level-placed actors sit in Game.actors below Game.staticActorCount; spawned ones take one of the
 * 15 slots after that.
 */
public class Actor
{
    /**
     * Slot of this actor in Game.actors, also used as the index into Game.savedFlags,
     * Game.loadedFlags and Game.mapOffsets. destroy clears Game.actors[typeId], and spawn passes
     * the free slot it picked to the constructor.
     */
    byte 	typeId;
    /**
     * Link to another actor, with a meaning that depends on kind and state. It is the actor a
     * kind-8 follows, the spawner of a spawned actor, or the enemy, drone, door or lever the hero
     * is engaged with. For kind 7 it is the alarm point or the partner.
     */
    Actor 	parent;
    /**
     * Shared sprite data for this kind, taken from Game.actorTypes[kind]. startAnim reads the
     * per-animation velocity flags (anchors) and values (pointData), loadFrame reads the frame
     * lists (partCounts, partData), and loadHitBoxes reads the per-frame boxes (flags).
     */
    SpriteFrame 	type;
    /**
     * Selects the behaviour branch in initKind, update, onHit and handleEvent. Kinds 2, 3, 4, 6,
     * 7, 9, 14, 19 and 20 have their own update routine.
     */
    int 	kind;
    /**
     * Current animation. Most per-kind logic is a state machine that switches on it, and startAnim
     * is the only regular way to change it with fresh frames and velocities.
     */
    int 	animId;
    /**
     * Frame id from partData, brought into 0..255. It is -1 when the animation or index is out of
     * range, which stops painting, box loading and frame stepping.
     */
    int 	frameId;
    /**
     * Number of advanceFrame calls the current frame lasts; the index moves on once frameTimer
     * reaches this value.
     */
    int 	frameLength;
    int 	frameIndex;
    /**
     * Calls spent on the current frame. A value of -1 freezes the animation because advanceFrame
     * never increments it, and many states test frameTimer < 0 as their waiting condition.
     */
    int 	frameTimer;
    /**
     * Step frames backwards; it comes from bit 1 of the startAnim flags. Many states read it at
     * the end of an animation to tell a reversed replay from a forward one.
     */
    boolean	reverse;
    /**
     * Hold the end frame (the first frame when reversed) instead of wrapping; it comes from bit 2
     * of the startAnim flags.
     */
    boolean	clampAnim;
    /**
     * Set by advanceFrame when the animation wraps or hits its clamped end, and cleared only by
     * startAnim. Several states also set it directly to force their end-of-animation branch.
     */
    boolean	animEnded;
    public boolean 	flipX;
    public boolean 	flipY;
    public boolean 	no_collision;
    public boolean 	alive;
    /**
     * Hides the actor from drawSelf while its animation keeps stepping. For kinds 2, 19 and 20 it
     * also serves as an inactive state that collision and trigger checks test.
     */
    public boolean	skipDraw;
    /**
     * Per-kind parameters copied from the level record after the fixed fields. For kind 7, byte 0
     * is health, bytes 1 to 3 are the lit palette and the patrol reach, and byte 7 is the friendly
     * flag.
     */
    byte[] 	extraData;
    /**
     * Position in 8.8 fixed point: posX >> 8 is the pixel and (posX >> 8) / 16 the tile column. So
     * 4096 is one 16-pixel tile and 256 is one pixel.
     */
    int 	posX;
    int 	posY;
    /**
     * Velocity and acceleration in 8.8 units per tick. startAnim loads them from the animation
     * data, and update adds the accelerations once per tick.
     */
    int 	velX;
    int 	accelX;
    int 	velY;
    int 	accelY;

    /**
     * Body box for the current frame. Bytes 0 to 3 are the left, top, right and bottom offsets in
     * pixels from the origin, and bytes 4 and 5 are the centre x and y. Collisions, tile probes
     * and position snapping all read it.
     */
    byte[] 	hitBox = new byte[ 6 ];
    /**
     * Attack box in the same layout as hitBox, with bytes 0 to 3 only. Shots and grenades start at
     * its centre, and isHitBy tests it against another actor's body.
     */
    byte[] 	attackBox = new byte[ 6 ];

    /**
     * Tile code of the last wall, ceiling or floor contact found by moveWithCollision, or 15 when
     * that side had none.
     */
    int 	wallLeft;
    int 	wallRight;
    int 	ceilingHit;
    int 	floorHit;

    /**
     * Output of the tile probes (onTile, probeFloorTile, checkLedge, findLedge, traceLine,
     * tryWallStick). Some kinds give it a lasting role as well, such as the drone's home point or
     * a moving platform's vertical range.
     */
    int 	targetX;
    int 	targetY;

    /**
     * Reused per kind. They hold the travel bounds for kinds 5 and 7, the script arguments for
     * kind 19 and a one-tick noise level for kind 9. For the hero, limitLeft is the y a fall or
     * jump began at and limitRight is a ledge-grab switch or door-lock marker.
     */
    int 	limitLeft;
    int 	limitRight;

    /**
     * Any value above 0 counts as alive in most checks. initKind overrides the default for the
     * hero (9), for kind 7 (from extraData[0]) and for dead beasts (0).
     */
    int 	health = 2;
    /**
     * Call counter behind tickTimer. startAnim resets it to 0, so every timer restarts when the
     * animation changes.
     */
    int		stuckCounter = -1;

    /**
     * For kinds 4, 6 and 7 it holds the result of Game.isInLight each tick; canSee and the palette
     * choice in drawSelf read it.
     */
    protected boolean	onGround;
    /**
     * General counter or parameter per kind. Examples are the turret sweep position, the drone's
     * release countdown, the trigger state and the animation the hero enters after state 37.
     */
    protected int 	waitTimer;
    /**
     * Side flag: collidesWith, isHitBy and castRay only match actors with the same value, and the
     * hero's value is toggled by event 5.
     */
    public boolean  friendly;
    /**
     * For the hero, whether he carries the gun. For kind 7, whether a live kind-8 actor rides on
     * it, as set in initKind.
     */
    boolean 	equipped;

    /**
     * The active rising-water actor. It is not kept in Game.actors, and underwater and splash
     * tests compare against its posY.
     */
    public static Actor floodActor;
    /**
     * Moving platform registered by initKind and cleared again by saveData.
     */
    public static Actor activePlatform;
    /**
     * Indicator the flying drone spawns and pins to the view; its animation shows the steering key
     * held. It is removed on release.
     */
    public static Actor inputIndicator;

    /**
     * Candidate buffer for castRay, refilled on every call and limited to 10 entries.
     */
    static Actor[] nearbyActors = new Actor[10];


    /**
     * Per-kind memory. For kind 7 it is the animation it was placed with (its role). For the hero
     * it is the state to resume after a flinch, or the grenade throw power.
     */
    int 	lastState;
    /**
     * Ticks a kind-7 enemy stays suspicious after a noise or sighting: set to 30 and counted down
     * by updateEnemy.
     */
    int 	cooldown;
    /**
     * Ladder count or pause timer for kind 7, the current angle in degrees for the spinning
     * turret, and the lever loop count for the hero.
     */
    int 	spinCount;
    /**
     * X position of the last noise or sighting a kind-7 enemy reacts to; 0 means none.
     */
    int 	lastTargetX;
    /**
     * Vertical aim step (-1, 0 or 1) that canSee sets for kind 7. The hero reuses it as a shot
     * counter and as the state to resume after letting go of an enemy.
     */
    int 	slideSpeed;
    boolean 	turnedBack;
    /**
     * For kind 7, marks an alerted enemy; updateEnemy clears it once neither an alert nor the
     * enemy's cooldown runs.
     */
    boolean 	bounced;
    boolean 	leftBlocked;
    /**
     * Facing a kind-7 enemy was placed with; idle enemies turn back to it, and saveData restores
     * it for roles 4 and 6.
     */
    boolean 	prevFlip;

    /**
     * 0 selects the gun and 1 the grenade. toggleWeapon flips it and falls back to 0 when no
     * grenades are left.
     */
    static int  weapon = 0;
    /**
     * State the hero's climb (state 11) ends in; tryGrabAbove, findClimbLedge and the up-key code
     * in updatePlayer set it.
     */
    static int  climbEndAnim;
    /**
     * Game.currentTime of the last grenade throw. performAction allows the next throw only 5000
     * later; -1 lets the first through.
     */
    static long grenadeTime = -1;
    /**
     * Set to -48879 before updatePlayer runs update() again from the push states, which skips push
     * detection in that nested pass. It is reset to 0 at the end of every updatePlayer.
     */
    static int  secondUpdate;
    /**
     * Hand-off value between hero states. State 46 sets 57005 so that the following hang (16)
     * drops at once, state 17 clears it, and toggleWeapon sets 51200.
     */
    static int 	timerA;
    public static boolean 	underwater;
    /**
     * Breath left underwater, 43 on entry. It drops by one every second tick as breathTicks counts
     * 2, 1, so the hero drowns after about 86 ticks.
     */
    public static int 		air;
    public static int 		breathTicks;
    /**
     * Spare magazines; rounds below holds the loaded shots, at most 7, refilled from a clip when a
     * burst empties it or a beast grabs the hero.
     */
    public static int 	clips;
    public static int 	rounds;
    public static boolean 	playerDead;
    /**
     * Collectibles picked up this level; item and trigger logic compares it with 1, 2, 3 and 6.
     */
    public static int	itemsCollected;
    public static boolean 	loudLanding;
    protected static int 	grenades;
    /**
     * Actor hit by the hero's latest aimed ray from aimAndFire; a hero shot fired in states 51 or
     * 4 takes it and clears it.
     */
    static Actor		aimTarget;
    // also the x the hero leaves a door at, and -48879 while he falls through a trapdoor
    static int 	aimAngle;

    Actor()
    {
        this.typeId = -1;
    }

    Actor( int typeId )
    {
        this.typeId = (byte) typeId;
    }




	/***********************************************************************************
	 Load data from an preprocessed array
	 ************************************************************************************/
    public final void loadData( byte[] dataArray, int chunkOffset )
    {
        // Record layout from chunkOffset: two leading bytes, then kind, animation, flags and
        // extra-data length, then x and y as two-byte values, eight bytes not read here, and
        // finally the extra data. saveData writes back at the same offsets.
        int offset = chunkOffset + 2;

        // kind is used directly as an index into Game.actorTypes, so level data must hold a valid
        // kind.
        kind = dataArray[ offset++ ];
        type = Game.actorTypes[ kind ];

        animId = dataArray[ offset++ ];

        // Flag bits: 1 is flipX, 2 is flipY, 4 is no_collision and 8 is alive. saveData rebuilds
        // the byte in the same order.
        byte flags = dataArray[ offset++ ];

        flipX = (flags & 1) != 0;
        flipY = (flags & 2) != 0;
        no_collision = (flags & 4) != 0;
        alive = (flags & 8) != 0;

        byte extraLen = dataArray[ offset++ ];

        // Pixel coordinates become 8.8 fixed point; for example, x 100 gives posX 25600.
        posX = Game.readInt( dataArray, offset, 2, true ) << 8;
        offset += 2;

        posY = Game.readInt( dataArray, offset, 2, true ) << 8;
        offset += 2;

        // These eight bytes are skipped on save too; for kind 7 the extra data after them later
        // receives its health and friendly state.
        offset += 8;

        if( extraLen > 0 )
        {
            extraData = new byte[ extraLen ];
            System.arraycopy( dataArray, offset, extraData, 0, extraLen );
        }

        // Kind 14 in animation 2 is always loaded as dead.
        if( kind == 14 && animId == 2 )
        {
            alive = false;
        }

        // setAnim runs before initKind because initKind relies on the velocities and boxes it
        // loads; for example, fallToGround probes from the hitBox.
        setAnim( animId );
        initKind();

    }

	/**********************************************************************************
	 Saves the current actor data
	 **********************************************************************************/
    public final void saveData(byte[] outData, int writePos )
    {
        // A kind-20 door whose health is 0 (opening or closing), or a kind-19 trigger that has
        // started, is marked in savedFlags and saved as dead, so it does not return.
        if( kind == 20 && health == 0 || kind == 19 && (waitTimer != 0 || turnedBack) )
        {
            Game.savedFlags[ typeId ] = 1;
            alive = false;
        }

        // Writing starts at the animation byte, offset 3 of the record, and leaves the leading
        // bytes and the kind alone.
        int bufferIndex = writePos + 3;

        // Kind 7 stores its placed animation instead of the current one, and for roles 4 and 6 its
        // placed facing. A reload therefore starts its routine afresh.
        if( kind == 7 )
        {
            if( lastState == 4 || lastState == 6 )
            {
                flipX =  prevFlip;
            }

            animId = lastState;
        }

        // A checkpoint (kind 2, animation 33) whose animation has started counts as reached here,
        // exactly as at the end of its updateItem branch: exit flags set, actor dropped and bit 4
        // set in its map entry.
        if( kind == 2 && animId == 33 && frameTimer >= 0 )
        {
            Game.exitReached = true;
            Game.hintTimer = 0;

            alive = false;

            Game.mapData[ Game.mapOffsets[ typeId ] + 4 ] |= 4;
        }

        outData[ bufferIndex++ ] = (byte) animId;

        byte flags = 0;

        if( flipX ) flags++;
        if( flipY ) flags += 2;
        if( no_collision ) flags += 4;
        if( alive ) flags += 8;

        outData[bufferIndex++] = flags;
        // Skips the extra-data length byte.
        bufferIndex++;

        // Kind-7 enemies outside animation 16, and the moving platform, keep their stored position
        // because these four bytes are skipped; the platform is also unregistered.
        if( kind == 7 && animId != 16 || kind == 5 && animId == 3 )
        {
            if( Actor.activePlatform == this )
            {
                Actor.activePlatform = null;
            }

            bufferIndex += 4;
        }
        else
        {
            // Positions go back to pixels, high byte first.
            int x = posX >> 8;

            outData[ bufferIndex++ ] = (byte) (x >> 8);
            outData[ bufferIndex++ ] = (byte) x;

            int y = posY >> 8;

            outData[ bufferIndex++ ] = (byte) (y >> 8);
            outData[ bufferIndex++ ] = (byte) y;
        }

        bufferIndex += 8;

        // For kind 7, health goes to extraData[0] at record offset 18, and in animation 16 the
        // friendly flag goes to extraData[7] at offset 25; these are the bytes initKind reads.
        if( kind == 7 )
        {
            outData[ bufferIndex ] = (byte) health;
            bufferIndex += 7;

            if( animId == 16)
            {
                outData[ bufferIndex ] = (byte) (friendly ? 1 : 0);
            }
        }

    }

	/*********************************************************************************
	 Sets the actor to an specific animation
	 ************************************************************************************/
    public final void setAnim( int newAnim )
    {
        // Plays newAnim forward from frame 0, wrapping, with velocities freshly loaded from the
        // animation data.
        startAnim( newAnim, 0, (byte) 0 );
    }

	/**********************************************************************************
	 Starts playing an specific animation
	 **********************************************************************************/
    public final void startAnim( int newAnim, int startFrame, byte flags )
    {
        // Flags: bit 1 reverses, bit 2 clamps, bit 4 freezes on startFrame and bit 8 keeps the
        // current velocities. For the hero, animation 11 is always frozen, entering 33 from 15
        // sets limitRight to 1 (which allows ledge grabs during the fall), and every start clears
        // loudLanding.
        if( kind == 6 )
        {
            if( newAnim == 11 )
            {
                flags = (byte)(flags | 4);
            }

            if( newAnim == 33 )
            {
                limitRight = animId == 15 ? 1 : 0;
            }

            loudLanding = false;
        }

        animId = newAnim;
        stuckCounter = 0;

        if( (flags & 8) == 0 )
        {
            velX = 0;
            velY = 0;
            accelX = 0;
            accelY = 0;

            // Bits 1, 2, 4 and 8 of anchors[animId] tell which of the four values at
            // pointData[animId * 4] (velX, velY, accelX, accelY) the animation sets; the rest stay
            // 0. For example, animation 5 reads pointData[20] to [23]. The x pair is negated for
            // flipX and the y pair for flipY.
            byte animFlags = type.anchors[ animId ];

            if( (animFlags & 1) != 0 )
            {
                velX = type.pointData[ (animId << 2) + 0 ];

                if( flipX )
                {
                    velX = -velX;
                }
            }

            if( (animFlags & 2) != 0 )
            {
                velY = type.pointData[ (animId << 2) + 1 ];

                if( flipY )
                {
                    velY = -velY;
                }
            }

            if( (animFlags & 4) != 0 )
            {
                accelX = type.pointData[ (animId << 2) + 2 ];

                if( flipX )
                {
                    accelX = -accelX;
                }
            }

            if( (animFlags & 8) != 0 )
            {
                accelY = type.pointData[ (animId << 2) + 3 ];

                if( flipY )
                {
                    accelY = -accelY;
                }
            }
        }

        frameIndex = startFrame;

        // startFrame -1 picks the last frame; for example, an animation of 6 frames starts at
        // index 5.
        if( startFrame == -1 )
        {
            frameIndex = type.partCounts[ animId ] - 1;
        }

        frameTimer = 0;

        // A frozen frame keeps frameTimer at -1, so advanceFrame never leaves startFrame until the
        // next startAnim.
        if( (flags & 4) != 0 )
        {
            frameTimer = -1;
        }

        reverse = (flags & 1) != 0;
        clampAnim = (flags & 2) != 0;

        animEnded = false;

        // The frame is loaded only after animId and frameIndex are final, since loadFrame reads
        // both and reloads the boxes.
        loadFrame();

        // Hero extras, run after the new boxes are loaded. States 37 (with waitTimer 0) and 42 try
        // to settle off a drop edge. A fall (33) records limitLeft one tile below the current y,
        // the reference for fall damage and landing noise.
        if( kind == 6 )
        {
            if( newAnim == 37 && waitTimer == 0 || newAnim == 42 )
            {
                tryWallStick( true );
            }

            if( newAnim == 33 )
            {
                limitLeft = posY + 0x1000;
            }
        }
    }

	/**
	 * Reads the (frame id, duration) pair for frameIndex from partData[animId]. An animation or
	 * index outside the lists leaves frameId -1 and keeps the old boxes.
	 */
	private void loadFrame()
	{
		if (animId >= 0 && animId < type.partCounts.length &&
			frameIndex >= 0 && frameIndex < type.partCounts[animId])
		{
			frameId = type.partData[animId][frameIndex << 1];
		
			// Ids are stored as signed bytes, so values above 127 come back negative and 256 is
			// added; for example, -56 becomes 200.
			if (frameId < 0)
			{
				frameId += 0x100;
			}
		
			frameLength = type.partData[animId][(frameIndex << 1) + 1];
		}
		else
		{
			frameId = -1;
		}

		if (frameId < 0)
		{
			return;
		}

		loadHitBoxes();
	}

	/**
	 * type.flags holds eight bytes per frame: the hit box left, top, right and bottom, then the
	 * attack box in the same order. Types without flags keep whatever boxes the actor had.
	 */
	private void loadHitBoxes()
	{
		if (frameId < 0 || type.flags == null)
		{
			return;
		}

		int i = frameId << 3;
		hitBox[1] = type.flags[i + 1];
		hitBox[3] = type.flags[i + 3];

		attackBox[1] = type.flags[i + 1 + 4];
		attackBox[3] = type.flags[i + 3 + 4];

		// Mirroring around the origin swaps and negates the x edges so left stays below right; for
		// example, left -4 and right 6 become -6 and 4.
		if( flipX )
		{
			hitBox[0] = (byte) -type.flags[i + 2];
			hitBox[2] = (byte) -type.flags[i + 0];
			attackBox[0] = (byte) -type.flags[i + 2 + 4];
			attackBox[2] = (byte) -type.flags[i + 0 + 4];
		}
		else
		{
			hitBox[0] = type.flags[i + 0];
			hitBox[2] = type.flags[i + 2];
			attackBox[0] = type.flags[i + 0 + 4];
			attackBox[2] = type.flags[i + 2 + 4];
		}

		// The centre is the halved sum, because + binds before >>; for example, -6 and 4 give -1.
		hitBox[4] = (byte)(hitBox[0] + hitBox[2] >> 1);
		hitBox[5] = (byte)(hitBox[1] + hitBox[3] >> 1);
	}

	/**
	 * Turns the actor without restarting its animation: the x velocity and acceleration are
	 * negated and the boxes mirrored. A bare flipX write, used in many places, does neither.
	 */
	private final void setFacing( boolean facing )
	{
        if( this.flipX == facing )
        {
            return; // no change
        }

        this.flipX = facing;

        velX = -velX;
        accelX = -accelX;

        // also flip x collision box
        loadHitBoxes();

	}


	/**
	 * Returns the frame id to show after stepping, or -1 when there is no frame or the duration is
	 * negative. While frameTimer is -1 the timer never grows, so the frame stays put. Otherwise
	 * the index moves after frameLength calls; for example, with frameLength 3 a frame lasts three
	 * calls.
	 */
	public final int advanceFrame()
	{
		if (frameId < 0)
		{
			return -1;
		}

		if (frameLength < 0)
		{
			return -1;
		}

		if (frameTimer >= 0)
		{
			frameTimer++;
		}

		if (frameTimer < frameLength)
		{
			return frameId;
		}

		// At either end the index wraps to the other end or, with clampAnim, stays. Both cases set
		// animEnded, which stays true until the next startAnim.
		if (reverse)
		{
			frameIndex--;

			if (frameIndex < 0 )
			{
				if (clampAnim)
				{
					frameIndex = 0;
				}
				else
				{
					frameIndex = (byte)(type.partCounts[animId] - 1);
				}

				animEnded = true;
			}
		}
		else
		{
			frameIndex++;

			if (frameIndex >= type.partCounts[animId])
			{
				if (clampAnim)
				{
					frameIndex--;
				}
				else
				{
					frameIndex = 0;
				}

				animEnded = true;
			}
		}

		frameTimer = 0;
		loadFrame();

		return frameId;
	}

	/**
	 * Paints only shown, on-screen actors while the game is not paused, but steps the animation on
	 * every call. Hidden actors therefore keep their timing, and stepping is tied to this call.
	 */
	public final void drawSelf( int screenOffsetX, int screenOffsetY )
	{
		if( !skipDraw && !Game.paused && onScreen() )
		{
			// Kind-20 panels in animations 5 to 8 draw the image in extraData[1] at the screen
			// point updateDoor stored in targetX and targetY. They use palette extraData[2] + 1
			// when that is positive, draw inside a 208-pixel clip, and restore palette 0
			// afterwards.
			if( kind == 20 )
			{
				if( animId >= 5 && animId <= 8 )
				{
					Game.palettes[ 3 ].setPalette( 0 );

					if( extraData[ 2 ] > 0 )
					{
						Game.palettes[ 3 ].setPalette( extraData[ 2 ] + 1 );
					}

					Game.graphics.setClip( 0, 0, 0xd0, 0xd0 );
					Game.graphics.clipRect( 0, 0, 0xd0, 0xd0 );

					Game.drawMode = 1;

					Game.drawPanel( Game.images[extraData[ 1 ]], targetX, targetY, 54, limitLeft );

					Game.palettes[ 3 ].setPalette( 0 );
					Game.drawMode = 0;
					// limitLeft is passed to drawPanel and becomes 1 after the first draw.
					limitLeft = 1;
				}
			}

			if( kind == 7 )
			{
				// Enemy palette: 3 when friendly, extraData[1] when lit (onGround holds that
				// result), otherwise 2.
				Game.palettes[ 1 ].setPalette( friendly ? 3 : onGround ? extraData[ 1 ] : 2 );
			}

			if( kind == 9 )
			{
				Game.palettes[2].setPalette( Game.isInLight( this ) ? 0 : 1 );
			}

			// Screen position is the pixel position minus the camera offset passed in.
			type.paint( frameId, (posX >> 8) - screenOffsetX, (posY >> 8) - screenOffsetY, flipX, flipY );
		}

		advanceFrame();
    }


	/**
	 * Settles the actor onto the floor below by moving down one pixel at a time. It stops when the
	 * tile under its feet is solid, or is a ladder tile while its centre is not on one, which is
	 * the top of a ladder. The last probe leaves targetX and targetY changed, so kind-4 setup
	 * records its home only after this call.
	 */
	public final void fallToGround()
	{
		// The hero is settled only when free or riding a kind-4 drone, and not in states 34, 20,
		// 17 or 28. His origin moves to the old box's bottom centre, and he restarts on the last
		// frame, clamped, in state 0, or in the low pose 47 when coming from 47 or above.
		if (kind == 6)
		{
			if (parent != null && parent.kind != 4)
			{
				return;
			}

			if (animId == 34 || animId == 20 || animId == 17 || animId == 28)
			{
				return;
			}

			posX = posX + (hitBox[4] << 8);
			posY = posY + (hitBox[3] << 8);

			startAnim(animId < 47 ? 0 : 47, -1, (byte)2);
		}


		int tile;
		// Starting one pixel higher makes the first pass test the current height, so feet already
		// on a floor stop without moving.
		posY = posY - 256;

		do
		{
			posY = posY + 256;
			tile = probeFloorTile(false);
		}
		while (!isSolid(tile) && (tile != 2 || onTile(2)));
	}


	public  final void initKind()
    {
        // Kind 5 in animation 3 is the moving platform. extraData[0] nonzero starts it at rest by
        // moving velX into accelX. extraData[1] and [2] are signed pixel reaches giving the x
        // range in limitLeft and limitRight and the y range in targetX and targetY; for example,
        // posX 100 px with extraData[1] -32 gives 68 to 100 px.
        if( kind == 5 )
        {
            if( animId == 3 )
            {
                Actor.activePlatform = this;

                if( extraData[ 0 ] != 0 )
                {
                    accelX = velX;
                    velX = 0;
                }

                limitLeft = extraData[ 1 ] > 0 ? posX : posX + (extraData[ 1 ] << 8);
                limitRight = extraData[ 1 ] > 0 ? posX + (extraData[ 1 ] << 8) : posX;

                targetX = extraData[ 2 ] > 0 ? posY : posY + (extraData[ 2 ] << 8);
                targetY = extraData[ 2 ] > 0 ? posY + (extraData[ 2 ] << 8) : posY;


            }
            else if( animId == 1 && Game.loadedFlags[ typeId ] != 0 )
            {
                // A breakable (kind 5, animation 1) already used up rewrites its tiles and is
                // dropped.
                markTiles();
                alive = false;
            }
        }

        if( kind == 14 )
        {
            if( animId == 7 )
            {
                if( Game.restoring && Game.loadedFlags[ 95 ] != 0 )
                {
                    alive = false;
                }
            }
            else if( animId == 8 )
            {
                friendly = true;
            }
            else if( animId == 2 || animId == 3 || animId == 4 && Game.loadedFlags[ typeId ] != 0 )
            {
                alive = false;
            }
        }

        if( kind == 4 )
        {
            // The drone settles on the floor and keeps that spot as its home, to which updateDrone
            // returns it after a release; targetX is recorded after fallToGround because the
            // probes overwrite it.
            fallToGround();
            targetX = posX;
            targetY = posY;

            frameTimer = -1;

            if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
            {
                alive = false;
            }
        }

        if( kind == 3 )
        {
            if( animId == 5 )
            {
                // The spinning turret starts at the angle in extraData[0], in degrees.
                spinCount = extraData[ 0 ];
            }

            if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
            {
                alive = false;
            }
        }

        if( kind == 20 )
        {
            startAnim( animId, 0, (byte) 4 );

            if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
            {
                alive = false;
            }
        }

        if( kind == 19 )
        {
            // Script arguments are read unsigned (0 to 255) and passed to Game.runScript by
            // updateTrigger or destroy.
            limitLeft = extraData[ 0 ] & 0xff;
            limitRight = extraData[ 1 ] & 0xff;

            skipDraw = true;

            if( Game.restoring && Game.loadedFlags[ typeId ] != 0  )
            {
                alive = false;
            }
        }

        if( kind == 8 )
        {
            // Kind 8 rides on the actor in slot extraData[0]. It lives only while that actor is
            // alive with health, and the carrier's equipped flag records whether it is attached.
            parent = Game.actors[ extraData[ 0 ] ];

            alive = false;

            if( parent != null )
            {
                parent.equipped = alive = parent.alive && parent.health > 0;
            }
        }

        if( kind == 2 )
        {
            // Cases 33, 22 and 38 fall through, so 33 also gets the hiding of 6 and 9, 22 the
            // friendly flag of 23, and 38 the restore check of 34 and 35.
            switch( animId )
            {
                case 0:
                case 1:
                case 3:
                    if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
                    {
                        setAnim( 3 );
                    }

                    // Markers register themselves as the active map marker; only animation 0 shows
                    // it.
                    Game.activeMarker = Game.markerPoints[ typeId ];
                    Game.activeMarkerId = typeId;

                    Game.markerVisible = animId == 0;

                    break;

                case 5:
                    // The exit (animation 5) is hidden except on levels 2, 5 and 6, or when
                    // restored as already revealed.
                    skipDraw = Game.levelId != 2 && Game.levelId != 5 && Game.levelId != 6;

                    if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
                    {
                        skipDraw = false;
                    }

                    break;

                case 33:
                    // A checkpoint not yet reached stays alive on a frozen frame; updateItem
                    // starts it on first touch.
                    alive = !Game.restoring || Game.loadedFlags[ typeId ] == 0;
                    frameTimer = -1;

                case 6:
                case 9:
                    skipDraw = true;
                    break;

                case 7:
                    if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
                    {
                        animId = 10;
                    }
                    break;

                case 11:
                    if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
                    {
                        animId = 12;
                        markTiles();
                    }
                    break;

                case 22:
                    startAnim( 22, 0, (byte) 4 );

                case 23:
                    friendly = true;
                    break;

                case 38:
                    friendly = true;

                case 34:
                case 35:
                    if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
                    {
                        alive = false;
                        itemsCollected++;
                    }

                    break;

                case 36:
                    if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
                    {
                        // A used lever gets health -48879, the value updatePlayer checks before
                        // letting the hero pull it.
                        health = -48879;
                    }

                    break;

                default:
                    break;
            }

            // These three animations stand on the floor.
            if( animId == 22 || animId == 33 || animId == 36 )
            {
                fallToGround();
            }
        }

        if( kind == 7 )
        {
            // Health comes from extraData[0] and the patrol bounds lie extraData[2] pixels left
            // and extraData[3] right of the start; for example, posX 200 px with 40 and 24 gives
            // 160 to 224 px.
            health = extraData[ 0 ];
            limitLeft = posX - (extraData[ 2 ] << 8);
            limitRight = posX + (extraData[ 3 ] << 8);

            friendly = extraData[ 7 ] != 0;

            if( Game.restoring && Game.loadedFlags[ typeId ] != 0 )
            {
                alive = false;
            }

            // The placed animation becomes lastState, the role updateEnemy keeps returning to (0
            // patrol, 4 standing, 5 paired, 6 the role that goes to an alarm point).
            lastState = animId;
            prevFlip = flipX;

            fallToGround();

            // An animation-5 enemy pairs with another one at the same y. Each becomes the other's
            // parent, and this one starts with turnedBack, the token updateEnemy passes between
            // the two.
            if( animId == 5 && parent == null )
            {
                for( int i = Game.groupStart[ 7 ]; i < Game.groupStart[ 8 ]; i++ )
                {
                    Actor other = Game.actors[ i ];

                    if( other != null && other != this && other.posY == posY && other.animId == 5 )
                    {
                        parent = other;
                        turnedBack = true;

                        other.parent = this;
                        break;
                    }
                }
            }
        }

        if( kind == 9 )
        {
            // waitTimer keeps the starting x. Animation 9, or a saved flag, places the beast dead
            // on its last frame with no horizontal motion.
            waitTimer = posX;

            if( animId == 9 || Game.restoring && Game.loadedFlags[ typeId ] != 0 )
            {
                health = 0;
                startAnim( 9, -1, (byte) 2 );

                accelX = 0;
                velX = 0;
            }

            fallToGround();
        }

        if( kind == 6 )
        {
            // Hero defaults: health 9, 2 clips, 7 rounds and no grenades. He carries the gun from
            // level 1 on, or on level 0 once flag 95 has been saved, and never in demo mode.
            health = 9;
            weapon = 0;
            grenades = 0;
            clips = 2;
            rounds = 7;

            Game.hero.equipped = (Game.levelId > 0 || Game.restoring && Game.loadedFlags[ 95 ] != 0) && !Game.demoMode;

            itemsCollected = 0;

            // restore the player from the last checkpoint
            if( Game.restoring )
            {
                posX = Game.savePosX;
                posY = Game.savePosY;
                animId = Game.saveAnim;

                // Flags 91 to 94 (grenades, clips, rounds, facing) are written by the checkpoint
                // branch of updateItem.
                flipX = Game.loadedFlags[ 94 ] != 0;

                // On level 6, a restart from checkpoint 0 brings the rising water back at once.
                if( Game.levelId == 6 && Game.saveCheckpointId == 0 )
                {
                    spawn( 17, 0, 0 );
                }

                rounds = Game.loadedFlags[ 93 ];
                clips = Game.loadedFlags[ 92 ];
                grenades = Game.loadedFlags[ 91 ];
            }

            // The hero starts on the last frame, clamped, and is then settled onto the floor.
            startAnim( animId, -1, (byte) 2 );
            fallToGround();
        }
	}

	/**********************************************************************************
	 Per-frame update, dispatched by actor kind
	 **********************************************************************************/
    public final void update()
    {
        switch( kind )
        {
            case 2:
                updateItem();
                break;

            case 3:
                updateTurret();
                break;

            // The drone moves first and steers afterwards, so updateDrone sees this tick's wall
            // and floor contacts.
            case 4:
                moveWithCollision();
                updateDrone( false );
                break;

            case 5:
                // Kind 5 in animation 2 removes itself when its animation ends.
                if( animId == 2 && animEnded )
                {
                    alive = false;
                }

                // The moving platform bounces between limitLeft and limitRight, and between
                // targetX (top) and targetY (bottom). With extraData[0] set to 2, reaching a side
                // turns its speed downward, the bottom sends it back up, and at the top it heads
                // horizontally away from that side.
                if( animId == 3 )
                {
                    posX += velX;
                    posY += velY;

                    if( posX < limitLeft || posX > limitRight )
                    {
                        if( extraData[ 0 ] == 2 )
                        {
                            velY = velX > 0 ? velX : -velX;
                            velX = 0;
                            posX = posX < limitLeft ? limitLeft : limitRight;
                        }
                        else
                        {
                            velX = -velX;
                        }
                    }

                    // Still inside the vertical range, so nothing more happens this tick.
                    if( posY >= targetX && posY <= targetY )
                    {
                        break;
                    }

                    if( extraData[ 0 ] == 2 )
                    {
                        velX = posY < targetX ? posX == limitLeft ? -velY : velY : 0;
                        velY = posY < targetX ? 0 : -velY;
                        posY = posY < targetX ? targetX : targetY;
                        break;
                    }

                    velY = -velY;
                }
                break;

            case 6:
                moveWithCollision();
                // The hero applies acceleration before his own logic, so updatePlayer sees this
                // tick's speed; the other kinds add it at the end of update.
                velX += accelX;
                velY += accelY;
                updatePlayer();

                // For a non-friendly hero the light result selects palette 0 (0 lit, 1 dark), and
                // a change reported by setPalette marks HUD bit 0x20. In state 28, Game.heroHidden
                // replaces the light test.
                if( !friendly )
                {
                    onGround = Game.isInLight( this );

                    if( animId == 28 )
                    {
                        onGround = Game.heroHidden;
                    }

                    if( Game.palettes[ 0 ].setPalette( onGround ? 0 : 1 ) )
                    {
                        Game.hudDirty |= 0x20;
                    }
                }
                break;

            case 7:
                moveWithCollision();
                updateEnemy();
                onGround = Game.isInLight( this );
                break;

            case 8:
                // Animations 0 to 2 are the hostile set and 3 to 5 the friendly set, so animId % 3
                // recovers the base. The actor copies its carrier's facing, side and position each
                // tick; animation 2 plays once and removes it.
                animId %= 3;
                flipX = parent.flipX;
                friendly = parent.friendly;
                posX = parent.posX;
                posY = parent.posY;

                if( animId == 2 )
                {
                    alive = !animEnded;
                    return;
                }

                if( parent.health == 0 )
                {
                    setAnim( 2 );
                    return;
                }

                // Carrier animations 7 to 9 select animation 1; the friendly set is then chosen by
                // adding 3.
                if( parent.animId >= 7 && parent.animId <= 9 )
                {
                    animId = 1;
                }
                else
                {
                    animId = 0;
                }

                if( friendly )
                {
                    animId += 3;
                }
                break;

            case 9:
                moveWithCollision();
                updateBeast();
                break;

            case 11:
                // Follows the countdown actor's frame timer: above 80 it plays animation 0 with
                // sound 8, from 1 to 80 animation 1 with the sound looping, and otherwise
                // animation 2; each switch happens once.
                if( Game.countdownActor.frameTimer > 80 )
                {
                    if( animId != 0 )
                    {
                        setAnim( 0 );
                        Game.playSound( 8 );
                    }
                    break;
                }

                if( Game.countdownActor.frameTimer > 0 )
                {
                    if( animId != 1 )
                    {
                        setAnim( 1 );
                        Game.playSoundLoop( 8, true );
                    }
                    break;
                }

                if( animId != 2 )
                {
                    setAnim( 2 );
                }
                break;

            case 12:
                if( animId <= 3 )
                {
                    // A shot resolves on its first tick only (waitTimer 0, then counting up). Hero
                    // shots carry limitRight -48879 from spawn: outside states 51 and 4 they cast
                    // their own horizontal ray, and in those states they use aimTarget. Enemy
                    // shots strike Game.cameraTarget directly.
                    if( waitTimer++ == 0 )
                    {
                        alertNearby( 4 );

                        Actor hit;

                        if( limitRight == -48879 )
                        {
                            if( Game.hero.animId != 51 && Game.hero.animId != 4 )
                            {
                                hit = castRay( flipX ? -4096 : 4096, 0, false, -1 );
                            }
                            else
                            {
                                hit = aimTarget;
                                aimTarget = null;
                            }
                        }
                        else
                        {
                            hit = Game.cameraTarget;
                        }

                        // The struck actor gets onHit. For kinds 6, 7 and 9 an effect (12, 5)
                        // replaces it at the end point; other targets get none.
                        if( hit != null )
                        {
                            hit.onHit( this );

                            if( hit.kind != 6 && hit.kind != 7 && hit.kind != 9 )
                            {
                                hit = null;
                            }
                            else
                            {
                                hit = spawn( 12, 5, 0 );
                            }
                        }

                        // With no body hit, an effect (12, 4) appears at the end point for enemy
                        // shots, and for hero shots only when that point lies on a solid tile.
                        if( hit == null && (limitRight != -48879 || isSolid( Game.tileAt( (targetX >> 8) / 16, (targetY >> 8) / 16 ) )) )
                        {
                            hit = spawn( 12, 4, 0 );
                        }

                        if( hit != null )
                        {
                            // targetX and targetY hold the trace end point, either from this
                            // shot's castRay or copied from the shooter by spawn.
                            hit.posX = targetX;
                            hit.posY = targetY;
                        }
                    }
                    else if( animId == 3 )
                    {
                        // Animation 3 is removed on its second tick.
                        alive = false;
                    }
                }

                if( animEnded )
                {
                    alive = false;
                }
                break;

            case 13:
                if( animEnded )
                {
                    alive = false;
                }
                break;

            case 14:
                updateProjectile();
                break;

            case 15:
                // The effect ends with its animation or once its parent has no health.
                if( !animEnded && (parent == null || parent.health != 0) )
                {
                    break;
                }

                alive = false;
                break;

            case 17:
                {
                    // rising water surface, drawn as shaded lines
                    posX = Game.cameraX + Game.viewWidth / 2 << 8;

                    Game.graphics.setClip( 0, 0, Game.viewWidth, 176 );
                    Game.graphics.clipRect( 0, 0, Game.viewWidth, 176 );
                    Game.graphics.setStrokeStyle( Graphics.DOTTED );

                    // Screens are 176 pixels tall. screenTop is the top of the screen the camera
                    // is in, and the surface is kept no lower than that screen's last line.
                    int screenTop = Game.cameraY - Game.cameraY % 176;

                    if( (posY >> 8) - screenTop > 176 )
                    {
                        posY = screenTop + 176 - 1 << 8;
                    }

                    int line = (posY >> 8) - Game.cameraY;

                    if( line != 176 )
                    {
                        int shadeStep = 252 / (176 - line);
                        int shade = 126;
                        int dashOffset = 0;

                        while( line < 176 )
                        {
                            if( line >= 0 )
                            {
                                Game.graphics.setColor( 0, shade, shade );
                                Game.graphics.drawLine( dashOffset, line, Game.viewWidth, line );
                            }

                            line += 2;
                            dashOffset = 1 - dashOffset;
                            shade -= shadeStep;
                        }
                    }

                    // The surface moves by velY while posY stays above 24576 (96 px) on level 0,
                    // or above 0 elsewhere.
                    if( posY > (Game.levelId == 0 ? 24576 : 0) )
                    {
                        posY += velY;
                    }

                    Game.graphics.setStrokeStyle( Graphics.SOLID );
                    break;
                }

            case 19:
                updateTrigger();
                break;

            case 20:
                updateDoor();
                break;

            default:
                break;
        }

        // Acceleration for every kind but the hero, added after this tick's movement.
        if( kind != 6 )
        {
            velX += accelX;
            velY += accelY;
        }
    }

    /**
     * True when the other's attack box, placed at its position, overlaps this actor's body; actors
     * of different sides never hit each other.
     */
    private final boolean isHitBy( Actor other )
    {
        return friendly == other.friendly && boxOverlaps( other.posX, other.posY, other.attackBox );
    }

    /**
     * Same test using the other's body box.
     */
    final boolean collidesWith( Actor other )
    {
        return friendly == other.friendly && boxOverlaps( other.posX, other.posY, other.hitBox );
    }

    /**
     * Compares box, placed at x and y, with this actor's hitBox in pixels, edges inclusive; a box
     * of zero width never overlaps. For example, another actor 10 px to the right with box -4..4
     * against an own box of -6..6 gives 10 - 4 = 6 <= 6, so they touch.
     */
    private final boolean boxOverlaps( int x, int y, byte[] box )
    {
        if( box == null )
        {
            return false;
        }

        if( box[ 0 ] == box[ 2 ] )
        {
            return false;
        }

        byte[] own = hitBox;
        int dx = x - posX >> 8;
        int dy = y - posY >> 8;

        return dx + box[ 0 ] <= own[ 2 ] && dy + box[ 1 ] <= own[ 3 ] && dx + box[ 2 ] >= own[ 0 ] && dy + box[ 3 ] >= own[ 1 ];
    }

    // side -11 is the left edge, 1 the right edge
    private final boolean checkWallX( int side, boolean touching )
    {
        // Scans the tile column at one side of the body from the bottom row up; touching probes
        // one pixel further out. At the first solid tile it snaps posX so the box edge sits
        // against it and records the tile in wallLeft or wallRight. That record is also made when
        // touching was passed in, even for an open tile. The method returns whether a blocking
        // tile was found, and tile 5 never blocks sideways.
        int x = posX >> 8;

        // Side 0 tests the origin column itself and snaps by facing on a hit; moveWithCollision
        // uses it to push a non-falling actor out of a wall.
        if( side == -11 )
        {
            x += hitBox[ 0 ];

            if( touching )
            {
                x--;
            }
        }
        else if( side == 1 )
        {
            x += hitBox[ 2 ];

            if( touching )
            {
                x++;
            }
        }

        int col;

        // Negative pixels map to column -1 instead of being rounded into column 0.
        if( x < 0 )
        {
            col = -1;
        }
        else
        {
            col = x / 16;
        }

        // The top row starts one pixel below the box top, so a ceiling tile touching the head is
        // not taken for a wall.
        int topRow = ((posY >> 8) + hitBox[ 1 ] + 1) / 16;
        int bottomRow = ((posY >> 8) + hitBox[ 3 ]) / 16;
        int tile = 0;
        int row = bottomRow;

        while( row >= topRow )
        {
            tile = Game.tileAt( col, row );

            if( tile == 5 || !isSolid( tile ) )
            {
                row--;
                continue;
            }

            // A right-side hit puts the right edge on the pixel before the tile, for example x 159
            // for column 10. A left-side hit puts the left edge on the first pixel after the tile,
            // x 176 for column 10.
            if( side != -11 && (side != 0 || !flipX) )
            {
                posX = col * 16 - 1 - hitBox[ 2 ] << 8;
            }
            else
            {
                posX = (col + 1) * 16 - hitBox[ 0 ] << 8;
            }

            touching = true;
            break;
        }

        if( touching )
        {
            if( side == -11 )
            {
                wallLeft = tile;
            }
            else if( side == 1 )
            {
                wallRight = tile;
            }
        }

        // tile is the last one examined, so the result is false when the scan found nothing.
        return tile != 5 && isSolid( tile );
    }

    // side -2 is the top edge, 2 the bottom edge
    private final boolean checkWallY( int side, boolean touching )
    {
        // Scans the row just past the top or bottom edge across the body's columns. At the first
        // solid tile it snaps posY against it and records ceilingHit or floorHit.
        int leftCol = ((posX >> 8) + hitBox[ 0 ]) / 16;
        int rightCol = ((posX >> 8) + hitBox[ 2 ]) / 16;
        int y = posY >> 8;
        int edge;

        if( side == -2 )
        {
            edge = y + hitBox[ 1 ];

            if( touching )
            {
                edge--;
            }
        }
        else
        {
            edge = y + hitBox[ 3 ];

            if( touching )
            {
                edge++;
            }
        }

        int row = edge / 16;
        int tile = 0;
        int col = leftCol;

        while( col <= rightCol )
        {
            tile = Game.tileAt( col, row );

            // From above, the top tile of a ladder (a tile 2 with no tile 2 over it) counts as
            // floor, so actors stand on ladder tops yet pass through the rest of the ladder.
            if( side == 2 && tile == 2 && Game.tileAt( col, row - 1 ) != 2 )
            {
                tile = 1;
            }

            if( !isSolid( tile ) )
            {
                col++;
                continue;
            }

            if( side == -2 )
            {
                // A top hit puts the box top on the first pixel below the tile. A bottom hit puts
                // the box bottom on the last pixel above it, for example y 79 for row 5.
                posY = (row + 1) * 16 - hitBox[ 1 ] << 8;
            }
            else
            {
                posY = row * 16 - 1 - hitBox[ 3 ] << 8;
            }

            touching = true;
            break;
        }

        if( touching )
        {
            if( side == -2 )
            {
                ceilingHit = tile;
            }
            else
            {
                floorHit = tile;
            }
        }

        // Tile 5 blocks only from above: it acts as floor but never as ceiling.
        return isSolid( tile ) && (tile != 5 || side == 2);
    }

    /**
     * Moves the actor by its velocity in substeps, stopping each axis at the first blocking tile,
     * and records the contacts that the kind logic reads afterwards.
     */
    private final void moveWithCollision()
    {
        if( velX == 0 && velY == 0 )
        {
            return;
        }

        int noVelY = velY == 0 ? 1 : 0;
        // In state 20 the hero's box top is lowered 16 pixels for the move and restored at the
        // end.
        int crawling = kind == 6 && animId == 20 ? 1 : 0;

        if( crawling != 0 )
        {
            hitBox[ 1 ] += 16;
        }

        // Substeps keep each step at 16 pixels or less. For example, velX 9000 (about 35 px) gives
        // 9000 / 16 = 562 and 562 >> 8 = 2, so 3 steps of 3000.
        int steps = Math.max( Math.abs( velX / 16 ) >> 8, Math.abs( velY / 16 ) >> 8 ) + 1;
        int stepX = velX / steps;
        int stepY = velY / steps;

        // 15 marks "no contact found yet"
        wallLeft = 15;
        wallRight = 15;
        ceilingHit = 15;
        floorHit = 15;

        // With no vertical motion, side 0 pushes the actor out of any wall it overlaps.
        if( noVelY != 0 )
        {
            checkWallX( 0, false );
        }

        // Starting flush against a wall cancels motion into it; the side the actor faces is
        // checked first.
        if( flipX )
        {
            if( checkWallX( -11, false ) && stepX < 0 )
            {
                stepX = 0;
            }

            if( checkWallX( 1, false ) && stepX > 0 )
            {
                stepX = 0;
            }
        }
        else
        {
            if( checkWallX( 1, false ) && stepX > 0 )
            {
                stepX = 0;
            }

            if( checkWallX( -11, false ) && stepX < 0 )
            {
                stepX = 0;
            }
        }

        for( int step = 0; step < steps; step++ )
        {
            posX += stepX;

            if( velX != 0 )
            {
                boolean blocked;

                if( velX > 0 )
                {
                    blocked = checkWallX( 1, false );
                }
                else
                {
                    blocked = checkWallX( -11, false );
                }

                if( blocked )
                {
                    stepX = 0;
                }
            }

            // x moves before y in each substep, so at a corner the horizontal part stops first.
            posY += stepY;

            if( velY != 0 )
            {
                boolean blocked;

                if( velY > 0 )
                {
                    blocked = checkWallY( 2, false );
                }
                else
                {
                    blocked = checkWallY( -2, false );
                }

                if( blocked )
                {
                    stepY = 0;
                }
            }
        }

        // A ceiling stops upward speed, except for the drone, which reads that upward velY to
        // decide on a release.
        if( stepY == 0 && velY < 0 && kind != 4 )
        {
            velY = 0;
        }

        // Sides not met during the move are probed one pixel out, so the contact fields also
        // report adjacent tiles.
        if( wallLeft == 15 )
        {
            checkWallX( -11, true );
        }

        if( wallRight == 15 )
        {
            checkWallX( 1, true );
        }

        if( ceilingHit == 15 )
        {
            checkWallY( -2, true );
        }

        if( floorHit == 15 )
        {
            checkWallY( 2, true );
        }

        if( crawling != 0 )
        {
            hitBox[ 1 ] -= 16;
        }
    }

    /**
     * Kind-2 logic by animation: map markers, the exit, a trapdoor, switches, the checkpoint,
     * collectibles and the door the hero enters.
     */
    public final void updateItem()
    {
        // Animations 24 to 31 show only with power on and the camera away from the hero.
        if( animId >= 24 && animId <= 31 )
        {
            skipDraw = !Game.powerOn || Game.cameraTarget == Game.hero;
            return;
        }

        switch( animId )
        {
            case 0:
                // Marker blink in game mode 11 when extraData[0] > 0; the map is drawn into the
                // back buffer once per marker. waitTimer is the tickTimer period: 0 and then 1
                // step every tick, limitLeft cycles 0 to 3 and the marker shows on one step in
                // four. After 14 steps (targetX > 13) the period becomes 60, a pause after which
                // the sequence resets into animation 1.
                if( extraData[ 0 ] > 0 && Game.gameMode == 11 )
                {
                    if( Game.markerVisible && Game.drawnMarkerId != typeId )
                    {
                        if( Game.backBuffer != null )
                        {
                            Game.drawMap( Game.backBuffer.getGraphics(), Game.markerPoints[ typeId ][ 0 ], Game.markerPoints[ typeId ][ 1 ] );
                            Game.redrawNeeded = true;
                            Game.drawnMarkerId = typeId;
                        }
                    }

                    if( tickTimer( waitTimer ) )
                    {
                        if( waitTimer == 60 )
                        {
                            targetX = 0;
                            limitLeft = 0;
                            waitTimer = 0;
                            setAnim( 1 );
                            break;
                        }

                        Game.markerVisible = limitLeft == 3;
                        limitLeft = limitLeft + 1 & 3;
                        targetX++;

                        if( targetX > 13 )
                        {
                            waitTimer = 60;
                            Game.markerVisible = turnedBack;
                            turnedBack = !turnedBack;
                            break;
                        }

                        waitTimer = 1;
                    }
                }
                break;

            case 1:
                if( animEnded )
                {
                    setAnim( 0 );
                }
                break;

            case 2:
                // A destroyed marker settles into animation 3 when its animation ends.
                if( animEnded )
                {
                    setAnim( 3 );
                }
                break;

            case 5:
                // On difficulty 2, with the alarm enabled and an alert running, the exit
                // disappears. When shown and touched by a living hero it sets game mode 14.
                if( Game.difficulty == 2 && Game.alarmEnabled && Game.alertTimer > 0 )
                {
                    alive = false;
                    break;
                }

                if( !skipDraw && Game.hero.health > 0 && collidesWith( Game.hero ) )
                {
                    Game.gameMode = 14;
                }
                break;

            case 9:
                // A hero outside states 31 and 18 starts falling (33). His origin moves to his
                // box's bottom centre before the switch and back after it, using the new boxes,
                // which keeps him in place. aimAngle -48879 makes updatePlayer move him down 8 px
                // a tick, and his box is flattened to zero height.
                if( Game.hero.animId != 31 && Game.hero.animId != 18 && aimAngle != -48879 && collidesWith( Game.hero ) )
                {
                    Game.hero.posX += Game.hero.hitBox[ 4 ] << 8;
                    Game.hero.posY += Game.hero.hitBox[ 3 ] << 8;
                    Game.hero.startAnim( 33, -1, (byte) 2 );
                    Game.hero.posX -= Game.hero.hitBox[ 4 ] << 8;
                    Game.hero.posY -= Game.hero.hitBox[ 3 ] << 8;

                    aimAngle = -48879;

                    Game.hero.hitBox[ 1 ] -= 10;
                    Game.hero.hitBox[ 3 ] = Game.hero.hitBox[ 1 ];
                }

                // Any live group-7 actor touching it is removed as well.
                for( int i = Game.groupStart[ 7 ]; i < Game.groupStart[ 8 ]; i++ )
                {
                    Actor other = Game.actors[ i ];

                    if( other != null && other.alive && collidesWith( other ) )
                    {
                        other.alive = false;
                    }
                }
                break;

            case 13:
                // When animation 13 ends the actor settles into 12, rewrites its tiles, is saved,
                // and shows the actor in slot extraData[2] when that index is not negative.
                if( animEnded )
                {
                    setAnim( 12 );
                    markTiles();
                    Game.savedFlags[ typeId ] = 1;

                    if( extraData[ 2 ] >= 0 )
                    {
                        Game.actors[ extraData[ 2 ] ].skipDraw = false;
                    }
                }
                break;

            case 22:
                // The door the hero entered from updatePlayer: on frame 1, dynamic kind-12 effects
                // from animation 5 up are cleared. When the forward play ends the hero gets event
                // 5, the link is dropped and the animation runs back, clamped.
                if( frameIndex == 1 )
                {
                    for( int i = Game.staticActorCount; i < Game.actors.length; i++ )
                    {
                        Actor other = Game.actors[ i ];

                        if( other != null && other.kind == 12 && other.animId >= 5 )
                        {
                            other.alive = false;
                        }
                    }
                }

                if( animEnded && !reverse )
                {
                    parent.handleEvent( this, 5 );
                    parent = null;
                    startAnim( 22, -1, (byte) 3 );
                }
                break;

            case 32:
                // After onHit hands it the striking actor (waitTimer 1), 11 ticks later it sets
                // objectiveState 2, removes that actor, starts the rising water and starts
                // animation 13 on the linked actor in extraData[2].
                if( waitTimer == 1 && tickTimer( 11 ) )
                {
                    Game.objectiveState = 2;
                    parent.alive = false;
                    spawn( 17, 0, 0 );

                    if( extraData[ 2 ] >= 0 )
                    {
                        Game.actors[ extraData[ 2 ] ].startAnim( 13, 0, (byte) 2 );
                    }

                    alive = false;
                }
                break;

            case 33:
                // First touch while frozen stores the save point: position, pose 0 or 47,
                // checkpoint id, and facing and ammunition in flags 91 to 94. All 96 savedFlags
                // are then copied into loadedFlags and the animation starts. When it ends the exit
                // is marked reached and bit 4 of the map entry is set.
                if( Game.hero.health > 0 && collidesWith( Game.hero ) && frameTimer < 0 )
                {
                    Game.showMessage( 56 );

                    Game.savePosX = posX;
                    Game.savePosY = posY;
                    Game.saveAnim = Game.hero.animId >= 47 ? 47 : 0;
                    Game.saveCheckpointId = extraData[ 0 ];

                    Game.savedFlags[ typeId ] = 1;
                    Game.savedFlags[ 94 ] = (byte) (Game.hero.flipX ? 1 : 0);
                    Game.savedFlags[ 93 ] = (byte) rounds;
                    Game.savedFlags[ 92 ] = (byte) clips;
                    Game.savedFlags[ 91 ] = (byte) grenades;

                    for( int i = 0; i < 96; i++ )
                    {
                        Game.loadedFlags[ i ] = Game.savedFlags[ i ];
                    }

                    frameTimer = 0;
                    frameIndex = 0;
                    skipDraw = false;
                }

                if( frameTimer >= 0 && animEnded )
                {
                    Game.exitReached = true;
                    Game.hintTimer = 0;
                    alive = false;
                    Game.mapData[ Game.mapOffsets[ typeId ] + 4 ] |= 4;
                }
                break;

            case 34:
            case 35:
            case 38:
                // Collectibles vanish once an alert runs. A pickup is saved and counted, and a
                // hero who holds nothing is resettled onto the floor in pose 0 or 47.
                if( Game.alarmEnabled && Game.alertTimer > 0 )
                {
                    alive = false;
                }

                if( collidesWith( Game.hero ) )
                {
                    Game.savedFlags[ typeId ] = 1;
                    alive = false;
                    itemsCollected++;

                    if( Game.hero.parent == null )
                    {
                        posX += hitBox[ 4 ] << 8;
                        posY += hitBox[ 3 ] << 8;
                        Game.hero.fallToGround();
                        Game.hero.startAnim( Game.hero.animId >= 47 ? 47 : 0, -1, (byte) 2 );
                    }

                    // Animations 34 and 38 set game mode 14 at the sixth item. Animation 35 at the
                    // second item sets a time limit of 120 seconds beyond the elapsed time and
                    // reveals the exit (kind 2, animation 5); for example, 45000 ms elapsed gives
                    // 165.
                    if( animId != 35 )
                    {
                        if( itemsCollected == 6 )
                        {
                            Game.gameMode = 14;
                        }
                        break;
                    }

                    if( itemsCollected == 2 )
                    {
                        Game.timeLimit = (Game.currentTime - Game.levelStartTime) / 1000 + 120;

                        Actor exit = findInGroup( 2, 5, 5 );
                        exit.skipDraw = false;
                        Game.savedFlags[ exit.typeId ] = 1;
                        Game.savedFlags[ typeId ] = 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Kind-14 logic by animation: a bouncing grenade (1), blasts (2 and 9), a delayed blast (3),
     * mines (4 and 5), grenade pickups (6 and 8) and the gun pickup (7).
     */
    public final void updateProjectile()
    {
        switch( animId )
        {
            case 1:
                moveWithCollision();

                // A wall turns it round at half speed and makes noise 2 while limitLeft is 0.
                if( velX > 0 && isSolid( wallRight ) || velX < 0 && isSolid( wallLeft ) )
                {
                    setFacing( !flipX );
                    velX /= 2;

                    if( limitLeft == 0 )
                    {
                        alertNearby( 2 );
                    }
                }

                // On a floor, below half a pixel per tick horizontally it stops and freezes;
                // otherwise it bounces up at a third of its fall speed with half its horizontal
                // speed. A stopped grenade gets velY = -accelY, which the acceleration added at
                // the end of update turns into 0.
                if( velY > 0 && isSolid( floorHit ) )
                {
                    if( velX < 128 && velX > -128 )
                    {
                        velX = 0;
                        frameTimer = -1;
                    }

                    if( velX != 0 )
                    {
                        velY /= -3;
                        velX /= 2;
                    }
                    else
                    {
                        velY = -accelY;
                    }

                    if( limitLeft == 0 && velX != 0 )
                    {
                        alertNearby( 2 );
                    }
                }

                // The grenade explodes after 30 ticks.
                if( tickTimer( 30 ) )
                {
                    setAnim( 2 );
                }
                break;

            case 2:
            case 9:
                // Each tick, the blast hits every live actor in groups 2 to 14 whose body overlaps
                // its attack box on the same side. Sound 9 and noise 4 come on frames 1, 13, 25
                // and so on.
                for( int i = Game.groupStart[ 2 ]; i < Game.groupStart[ 15 ]; i++ )
                {
                    Actor other = Game.actors[ i ];

                    if( other != null && other.alive && other.isHitBy( this ) )
                    {
                        other.onHit( this );
                    }
                }

                if( frameIndex % 12 == 1 )
                {
                    Game.playSound( 9 );
                    alertNearby( 4 );
                }

                alive = !animEnded;
                break;

            case 3:
                if( animEnded )
                {
                    // The delayed blast rises 40 pixels (10240) before exploding.
                    posY -= 10240;
                    setAnim( 2 );
                }
                break;

            case 4:
            case 5:
                if( animEnded )
                {
                    // At each animation end a mine picks animation 5 within about 80 px of the
                    // camera target and 4 otherwise. While on screen, a touching group-7 actor
                    // sets it off, or in stealth mode removes it instead, and so does contact with
                    // the camera target.
                    setAnim( approxDistance( posX - Game.cameraTarget.posX, posY - Game.cameraTarget.posY ) < 20480 ? 5 : 4 );
                }

                if( onScreen() )
                {
                    for( int i = Game.groupStart[ 7 ]; i < Game.groupStart[ 8 ]; i++ )
                    {
                        Actor other = Game.actors[ i ];

                        if( other != null && other.alive && collidesWith( other ) )
                        {
                            if( Game.stealthMode )
                            {
                                alive = false;
                            }
                            else
                            {
                                onHit( other );
                            }
                        }
                    }

                    if( collidesWith( Game.cameraTarget ) )
                    {
                        onHit( Game.cameraTarget );
                    }
                }
                break;

            case 6:
            case 8:
                // With extraData[0] 1 the pickup refills: after use it hides and shows again only
                // once the hero has no grenades. Taking one adds a grenade, up to 9, and marks the
                // map entry of a level-placed pickup with -1.
                if( extraData[ 0 ] == 1 && skipDraw )
                {
                    skipDraw = grenades > 0;
                }

                if( !skipDraw && collidesWith( Game.hero ) )
                {
                    if( grenades < 9 )
                    {
                        grenades++;
                    }

                    Game.hudDirty |= 1;

                    if( typeId < Game.staticActorCount )
                    {
                        Game.mapData[ Game.mapOffsets[ typeId ] + 4 ] = -1;
                    }

                    if( extraData[ 0 ] == 1 )
                    {
                        skipDraw = true;
                    }
                    else
                    {
                        alive = false;
                    }

                    Game.showMessage( 91 );
                }
                break;

            case 7:
                // The gun pickup arms the hero, saves flag 95 (read by hero setup), fills the
                // magazine, plays the draw animation if he holds nothing, and settles him.
                if( collidesWith( Game.hero ) )
                {
                    alive = false;
                    Game.hero.equipped = true;
                    Game.hero.waitTimer = 1;
                    Game.savedFlags[ 95 ] = 1;

                    if( Game.hero.parent == null )
                    {
                        Game.hero.setAnim( Game.hero.animId >= 47 ? 49 : 2 );
                    }

                    rounds = 7;
                    Game.hero.fallToGround();
                }
                break;

            default:
                break;
        }
    }

    public final void updateBeast()
    {
        // closeBy: the hero is within 80 px horizontally and 16 px vertically but more than 64 px
        // away horizontally, the range for a leap. sees: the hero is not friendly and either made
        // a noise this tick (limitLeft 2), touches it, or the camera target is in line of sight.
        // heroBehind: the hero is more than 16 px behind its facing. wallAhead: there is wall
        // contact on the facing side.
        int closeBy = Game.hero.posX - posX < 20480 && posX - Game.hero.posX < 20480 && Game.hero.posY - posY < 4096 && posY - Game.hero.posY < 4096
                && (Game.hero.posX - posX > 16384 || posX - Game.hero.posX > 16384) ? 1 : 0;
        int sees = !Game.hero.friendly && (limitLeft > 1 || (Game.hero.animId != 28 || Game.hero.onGround) && collidesWith( Game.hero ) || canSee( Game.cameraTarget )) ? 1 : 0;
        int heroBehind = Game.hero.posX - posX > 4096 && flipX || posX - Game.hero.posX > 4096 && !flipX ? 1 : 0;
        int wallAhead = isSolid( wallLeft ) && flipX || isSolid( wallRight ) && !flipX ? 1 : 0;

        // Labelled blocks steer the state machine: break finish ends the tick, break pounce skips
        // to the contact tests, and break checkEdge skips to the ledge test. Animation 4, and 9
        // while health remains, leave the switch into the code that follows it.
        finish:
        {
            pounce:
            {
                checkEdge:
                {
                    switch( animId )
                    {
                        case 0:
                            // Asleep until a noise (limitLeft) or an alert wakes it.
                            if( limitLeft <= 0 && Game.alertTimer <= 0 )
                            {
                                break finish;
                            }

                            setAnim( 1 );
                            break finish;

                        case 1:
                            // Once awake, it goes after the hero on sight, or back to sleep after
                            // 30 ticks.
                            if( this.animEnded )
                            {
                                if( sees != 0 )
                                {
                                    setAnim( 2 );
                                }
                                else if( tickTimer( 30 ) )
                                {
                                    setAnim( 0 );
                                }
                            }
                            break finish;

                        case 2:
                            if( this.animEnded )
                            {
                                if( heroBehind != 0 )
                                {
                                    setAnim( 6 );
                                }
                                else
                                {
                                    setAnim( 4 );
                                }
                            }
                            break finish;

                        case 3:
                            if( this.animEnded )
                            {
                                setAnim( 1 );
                            }
                            break finish;

                        case 4:
                            break;

                        case 5:
                        case 7:
                            break checkEdge;

                        case 6:
                            // After a turn, a beast that sees nothing while no alert runs counts
                            // the turn in limitRight and settles back into 1 after the third.
                            if( this.animEnded )
                            {
                                setFacing( !flipX );
                                setAnim( 5 );

                                if( sees == 0 && Game.alertTimer == 0 )
                                {
                                    limitRight++;

                                    if( limitRight > 2 )
                                    {
                                        setAnim( 1 );
                                    }
                                }
                                else
                                {
                                    waitTimer = 0;
                                }
                            }
                            break finish;

                        case 8:
                            if( !Game.hero.isHitBy( this ) )
                            {
                                setAnim( 4 );
                            }
                            break finish;

                        case 9:
                            // When dying ends, it stops and settles off any drop edge.
                            if( this.animEnded )
                            {
                                velX = 0;
                                accelX = 0;
                                tryWallStick( false );

                                if( health != 0 )
                                {
                                    break;
                                }
                            }
                            break finish;

                        case 10:
                            break pounce;

                        default:
                            break finish;
                    }

                    // Animation 4 raises the alarm on its first frame. At its end it chooses
                    // chasing (7) or walking (5) and then moves a second time this tick.
                    if( frameIndex == 0 )
                    {
                        Game.raiseAlarm();
                    }

                    if( !this.animEnded )
                    {
                        break finish;
                    }

                    if( sees != 0 )
                    {
                        if( Game.hero.animId == 28 )
                        {
                            Game.hero.setAnim( 0 );
                        }

                        setAnim( 7 );
                    }
                    else
                    {
                        setAnim( 5 );
                    }

                    moveWithCollision();
                }

                // A drop in front starts the turn (6) and ends the tick.
                if( checkLedge( 0, 6 ) )
                {
                    break finish;
                }
            }

            // The hero touching its attack box: in states 16 to 46 other than 19, 21 and 25 it
            // only pauses (4). Otherwise it checks two tiles to each side, setting leftBlocked and
            // bounced when a tile is solid or has a drop below. It then turns (6), backs off (7)
            // or grabs the hero (8), sending him event 1, facing him and lining its box up against
            // his.
            if( Game.hero.isHitBy( this ) && (Game.hero.animId != 28 || Game.hero.onGround) )
            {
                fallToGround();

                if( Game.hero.animId >= 16 && Game.hero.animId < 47 && Game.hero.animId != 25 && Game.hero.animId != 21 && Game.hero.animId != 19 )
                {
                    setAnim( 4 );
                }
                else
                {
                    targetX = (posX >> 8) / 16;
                    targetY = (posY >> 8) / 16;

                    leftBlocked = isSolid( Game.tileAt( targetX - 2, targetY ) ) || isPassable( Game.tileAt( targetX - 2, targetY + 1 ) );
                    bounced = isSolid( Game.tileAt( targetX + 2, targetY ) ) || isPassable( Game.tileAt( targetX + 2, targetY + 1 ) );

                    Game.hero.fallToGround();

                    if( posX < Game.hero.posX && flipX && leftBlocked || posX > Game.hero.posX && !flipX && bounced )
                    {
                        setAnim( 6 );
                    }
                    else if( flipX && bounced || !flipX && leftBlocked )
                    {
                        setAnim( 7 );
                    }
                    else
                    {
                        setAnim( 8 );
                        Game.hero.handleEvent( this, 1 );
                        Game.raiseAlarm();

                        if( flipX && leftBlocked && posX < Game.hero.posX || !flipX && bounced && posX > Game.hero.posX )
                        {
                            setFacing( !flipX );
                        }

                        Game.hero.setFacing( !flipX );

                        if( flipX )
                        {
                            posX = Game.hero.posX + (Game.hero.hitBox[ 2 ] << 8) - (hitBox[ 0 ] << 8);
                        }
                        else
                        {
                            posX = Game.hero.posX + (Game.hero.hitBox[ 0 ] << 8) - (hitBox[ 2 ] << 8);
                        }
                    }
                }
            }
            else if( animId == 10 )
            {
                // While leaping (10), landing returns it to 4. A hero in state 0 or 7 pressing key
                // 1048576 rides it (45).
                if( isSolid( floorHit ) )
                {
                    setAnim( 4 );
                }

                if( (Game.hero.animId == 0 || Game.hero.animId == 7) && Game.isKeyPressed( 1048576 ) )
                {
                    Game.hero.setAnim( 45 );
                    Game.hero.parent = this;
                }
            }
            else if( sees != 0 )
            {
                if( heroBehind != 0 )
                {
                    setAnim( 6 );
                }
                else if( wallAhead != 0 )
                {
                    setAnim( 4 );
                }
                else
                {
                    if( animId != 7 )
                    {
                        setAnim( 7 );
                    }

                    if( closeBy != 0 )
                    {
                        startAnim( 10, 0, (byte) 2 );
                    }
                }
            }
            else if( wallAhead != 0 )
            {
                setAnim( 6 );
            }
        }

        // limitLeft is a one-tick noise signal from handleEvent, so it is cleared after use.
        limitLeft = 0;
    }

    /**
     * Creates an actor of spawnKind in the first free dynamic slot (the 15 after the static
     * actors) and returns it, or null when all are taken. It copies this actor's side and has this
     * actor as parent; placement and setup depend on the kind.
     */
    public final Actor spawn( int spawnKind, int anim, int param )
    {
        int slot = -1;

        for( int i = Game.staticActorCount; i < Game.staticActorCount + 15; i++ )
        {
            if( Game.actors[ i ] == null )
            {
                slot = i;
                break;
            }
        }

        if( slot < 0 )
        {
            return null;
        }

        Actor spawned = new Actor( slot );
        Game.actors[ slot ] = spawned;

        spawned.kind = spawnKind;
        spawned.type = Game.actorTypes[ spawnKind ];
        spawned.parent = this;
        spawned.alive = true;
        spawned.type.chooseImage();
        spawned.friendly = friendly;

        // This reloads the spawner's own boxes; the new actor gets its boxes from the startAnim or
        // setAnim call below.
        loadHitBoxes();

        if( spawnKind == 16 )
        {
            // Kind 16 appears 88 pixels below the camera top.
            spawned.posY = 22528 + (Game.cameraY << 8);
            spawned.startAnim( anim, param, (byte) 0 );
            return spawned;
        }

        if( spawnKind == 15 )
        {
            // Kind 15 appears at the spawner's head centre, and kind 13 at its front edge with
            // param as the y.
            spawned.posX = posX + (hitBox[ 4 ] << 8);
            spawned.posY = posY + (hitBox[ 1 ] << 8);
        }
        else if( spawnKind == 13 )
        {
            spawned.posX = posX + (flipX ? hitBox[ 0 ] << 8 : hitBox[ 2 ] << 8);
            spawned.posY = param;
        }
        else
        {
            // The rising water gets its slot freed again and is reached only through floodActor.
            // On level 0 it starts at the screen bottom at half speed, elsewhere at the hero's
            // height.
            if( spawnKind == 17 )
            {
                spawned.setAnim( anim );

                if( Game.levelId == 0 )
                {
                    spawned.velY >>= 1;
                    spawned.posY = Game.cameraY + 176 << 8;
                }
                else
                {
                    spawned.posY = Game.hero.posY;
                }

                floodActor = spawned;
                Game.actors[ slot ] = null;
                return spawned;
            }

            if( spawnKind == 12 || spawnKind == 14 )
            {
                spawned.flipX = flipX;
                // Shots and grenades start at the centre of the spawner's attack box: (left +
                // right) << 7 is half the sum in 8.8 units, so edges 4 and 12 give 2048 (8 px).
                spawned.posX = posX + (attackBox[ 0 ] + attackBox[ 2 ] << 7);
                spawned.posY = posY + (attackBox[ 1 ] + attackBox[ 3 ] << 7);

                // Shots take param as their start frame, have no parent, carry limitRight -48879
                // when the hero fired them, and copy the shooter's target point. Animations below
                // 3 play sound 12, while animation 3 or param 3 plays sound 10. Friendly shots are
                // hidden except in animation 6.
                if( spawnKind == 12 )
                {
                    spawned.waitTimer = 0;
                    spawned.startAnim( anim, param, (byte) 0 );
                    spawned.parent = null;

                    if( this == Game.hero )
                    {
                        spawned.limitRight = -48879;
                    }

                    spawned.targetX = targetX;
                    spawned.targetY = targetY;

                    if( anim < 3 )
                    {
                        Game.playSound( 12 );
                    }
                    else if( anim == 3 || param == 3 )
                    {
                        Game.playSound( 10 );
                    }

                    spawned.skipDraw = spawned.friendly && anim != 6;
                    return spawned;
                }

                spawned.setAnim( anim );

                if( kind == 6 )
                {
                    // A hero grenade's upward speed comes from the throw power in lastState; for
                    // example, 6144 gives velY -1024 (4 px per tick up).
                    spawned.velY = -lastState / 6;
                }

                return spawned;
            }
        }

        spawned.setAnim( anim );
        return spawned;
    }

    // returns true once every 'ticks' calls
    protected final boolean tickTimer( int ticks )
    {
        // A negative counter, as set by updatePlayer while firing, restarts at 0. tickTimer(30)
        // first returns true on the 30th call after the last startAnim, and periods of 1 or less
        // are true on every call.
        if( stuckCounter < 0 )
        {
            stuckCounter = 0;
        }

        if( ++stuckCounter < ticks )
        {
            return false;
        }

        stuckCounter = 0;
        return true;
    }

    /**
     * Tests the tile under the box centre. On a match, targetX is that tile's centre and targetY
     * its bottom pixel row; for example, column 5 and row 3 give x 88 and y 63, shifted by 8.
     */
    public final boolean onTile( int tileType )
    {
        int col = ((posX >> 8) + hitBox[ 4 ]) / 16;
        int row = ((posY >> 8) + hitBox[ 5 ]) / 16;

        if( Game.tileAt( col, row ) == tileType )
        {
            targetX = col * 16 + 8 << 8;
            targetY = row * 16 + 16 - 1 << 8;
            return true;
        }

        return false;
    }

    /**
     * Returns the tile one pixel below the box bottom (above the top when asked) in the centre
     * column. targetX becomes that tile's centre, and targetY the pixel row above it, or its
     * bottom row for the upward probe. For example, feet at y 47 probe y 48, row 3, giving targetY
     * 47 << 8.
     */
    public final int probeFloorTile( boolean above )
    {
        int x = (posX >> 8) + hitBox[ 4 ];
        int y = posY >> 8;
        int probeY;

        if( above )
        {
            probeY = y + (hitBox[ 1 ] - 1);
        }
        else
        {
            probeY = y + (hitBox[ 3 ] + 1);
        }

        int col = x / 16;
        int row = probeY / 16;

        targetX = col * 16 + 8 << 8;
        targetY = row * 16 - 1 << 8;

        if( above )
        {
            targetY += 4096;
        }

        return Game.tileAt( col, row );
    }

    /**
     * Reaction of this actor to being struck by other: a shot, blast, beast, drone or the hero.
     * Kinds without a branch here ignore the hit.
     */
    protected final void onHit( Actor other )
    {
        if( kind == 6 )
        {
            // A hit ends the hero's door lock (limitRight -48879). A hero in state 31 or without
            // health ignores it, and every other hit marks HUD bits 0x42.
            if( limitRight == -48879 )
            {
                limitRight = 0;
            }

            if( animId == 31 || health <= 0 )
            {
                return;
            }

            Game.hudDirty |= 0x42;

            // A blast (kind 14, animation 2) kills outside god mode and throws the hero away from
            // it: animation 32's speed is made positive, negated when the blast is on his right,
            // and he faces the way he flies.
            if( other.kind == 14 && other.animId == 2 )
            {
                playerDead = false;
                Game.hudDirty |= 1;

                if( Game.godMode )
                {
                    return;
                }

                health = 0;

                int fromRight = posX + (hitBox[ 4 ] << 8) < other.posX ? 1 : 0;

                startAnim( 32, 0, (byte) 2 );

                if( velX < 0 )
                {
                    velX = -velX;
                }

                if( fromRight != 0 )
                {
                    velX = -velX;
                }

                flipX = velX < 0;
                return;
            }

            // Shots cost 3 health and beasts 1, so a hero at 9 survives two shots.
            if( other.kind == 12 )
            {
                health -= 3;
            }
            else if( other.kind == 9 )
            {
                health--;
            }

            // At 0 health, vertical motion stops; updatePlayer then picks the death state.
            if( health <= 0 )
            {
                waitTimer = 0;
                health = 0;
                velY = 0;
                accelY = 0;
            }
            else if( other.kind == 12 && parent == null )
            {
                // A living hero who holds no one reacts to shots. In states 48 to 52, or a forward
                // 47, he plays 57 and later resumes lastState (47 in place of 52). In a forward 28
                // he faces the shooter and stands. In states 0 to 6 he plays 30 and resumes his
                // state, or 0 after 5 and 6.
                if( animId > 4 && animId != 6 && animId != 5 )
                {
                    if( animId > 47 && animId <= 52 || animId == 47 && !reverse )
                    {
                        lastState = animId;

                        if( animId == 52 )
                        {
                            lastState = 47;
                        }

                        setAnim( 57 );
                    }
                    else if( animId == 28 && !reverse )
                    {
                        flipX = other.posX < posX;
                        setAnim( 0 );
                    }
                }
                else
                {
                    lastState = animId;

                    if( animId > 4 )
                    {
                        lastState = 0;
                    }

                    setAnim( 30 );
                }
            }

            // God mode refills health after any hit.
            if( Game.godMode )
            {
                health = 9;
            }
        }

        // A turret in animation 0 or 1 is destroyed (2) and saved.
        if( kind == 3 && animId <= 1 )
        {
            Game.savedFlags[ typeId ] = 1;
            startAnim( 2, 0, (byte) 2 );
            return;
        }

        // A mine struck by the drone explodes at once (2); anything else sets off the delayed
        // blast (3). Either way it is saved and limitRight takes -48879.
        if( kind == 14 && (animId == 4 || animId == 5) )
        {
            setAnim( other.kind == 4 ? 2 : 3 );
            Game.savedFlags[ typeId ] = 1;
            limitRight = -48879;
            return;
        }

        if( kind == 2 )
        {
            if( animId == 0 )
            {
                setAnim( 2 );
                Game.savedFlags[ typeId ] = 1;
                Game.redrawNeeded = true;
                Game.markerVisible = false;
            }
            else if( animId == 7 )
            {
                setAnim( 10 );

                if( extraData[ 2 ] >= 0 )
                {
                    Game.actors[ extraData[ 2 ] ].startAnim( 13, 0, (byte) 2 );
                    Game.savedFlags[ typeId ] = 1;
                }

                Game.cameraTarget.parent = this;
            }
            else if( animId == 32 && waitTimer == 0 )
            {
                waitTimer = 1;
                stuckCounter = 0;
                parent = other;
                Game.cameraTarget.waitTimer = 25;
                other.setAnim( 9 );
                Game.cameraTarget.parent = this;
            }
            return;
        }

        if( kind == 5 && animId == 1 )
        {
            markTiles();
            setAnim( 2 );
            Game.savedFlags[ typeId ] = 1;
            return;
        }

        if( kind == 9 && health > 0 )
        {
            health = 0;
            fallToGround();
            startAnim( 9, 0, (byte) 2 );

            if( Game.levelId == 2 && Game.actors[ 5 ] != null )
            {
                Game.actors[ 5 ].alive = false;
            }

            Game.savedFlags[ typeId ] = 1;
            return;
        }

        if( kind == 7 && health > 0 )
        {
            health--;

            if( health > 0 && Game.difficulty == 0 )
            {
                health--;
            }

            if( other.kind == 14 && (!equipped || posX > other.posX ^ flipX)
                    || (Game.hero.animId == 51 || Game.hero.animId == 4) && other.targetY <= posY + (hitBox[ 1 ] + 8 << 8) )
            {
                health = 0;
            }

            if( this == Game.hero.parent )
            {
                return;
            }

            if( health > 0 )
            {
                Game.raiseAlarm();

                if( animId == 10 )
                {
                    setAnim( 14 );
                }
                else
                {
                    setAnim( 13 );
                }
            }
            else
            {
                if( posX < other.posX ^ flipX )
                {
                    flipX = !flipX;
                }

                setAnim( 15 );
            }
            return;
        }

        if( kind == 8 && parent != null && parent.health > 0 )
        {
            Game.raiseAlarm();
        }

        if( kind == 4 && !skipDraw )
        {
            updateDrone( true );
        }
    }

    protected final void handleEvent( Actor other, int event )
    {
        if( kind == 6 )
        {
            if( event == 1 )
            {
                if( parent != null && animId == 25 )
                {
                    parent.startAnim( 15, 0, (byte) 2 );
                }

                parent = other;
                waitTimer = 0;

                if( rounds == 0 && clips > 0 )
                {
                    rounds = 7;
                    clips--;
                    Game.hudDirty |= 1;
                }

                setAnim( 43 );
            }

            if( event == 5 )
            {
                limitRight = 0;
                friendly = !friendly;
                posX = aimAngle;

                if( friendly )
                {
                    onGround = true;
                    Game.hudDirty |= 0x20;
                    Game.palettes[ 0 ].setPalette( 2 );
                }
                else if( animId == 8 )
                {
                    setAnim( 0 );
                }

                if( parent != null )
                {
                    parent.handleEvent( other, 5 );
                }
            }

            if( event == 7 && !Game.godMode )
            {
                health = 0;
                Game.hudDirty |= 0x42;
            }
        }

        if( kind == 4 && animId != 1 )
        {
            if( event == 7 )
            {
                updateDrone( true );
            }
        }
        else
        {
            if( kind == 7 && alive )
            {
                if( health <= 0 && this != Game.hero.parent )
                {
                    return;
                }

                if( event == 5 )
                {
                    friendly = !friendly;

                    if( this != Game.hero.parent )
                    {
                        faceTowards( Game.cameraTarget.posX );
                        startAnim( 8, 0, (byte) 2 );
                    }
                    return;
                }

                if( this == Game.hero.parent )
                {
                    return;
                }

                if( event == 0 )
                {
                    if( Game.alertTimer > 0 || other == this )
                    {
                        return;
                    }

                    if( cooldown == 0 )
                    {
                        spawn( 15, 3, 0 );
                    }

                    cooldown = 30;
                    lastTargetX = other.posX;

                    if( other.kind == 14 && other.animId == 2 )
                    {
                        Game.raiseAlarm();
                    }

                    if( animId <= 6 )
                    {
                        if( animId > 4 )
                        {
                            setAnim( 4 );
                        }

                        faceTowards( other.posX );
                    }
                }
                else if( event == 8 )
                {
                    if( canSee( other ) )
                    {
                        if( cooldown == 0 )
                        {
                            spawn( 15, 3, 0 );
                        }

                        lastTargetX = other.posX;
                        cooldown = 30;

                        if( animId > 1 || Math.abs( posX - other.posX ) <= 8192 )
                        {
                            if( Game.alertTimer == 0 )
                            {
                                spawn( 15, 2, 0 );
                            }

                            Game.raiseAlarm();
                        }
                    }
                }
                else if( event == 6 )
                {
                    if( equipped && flipX != other.flipX && other.animId == 16 )
                    {
                        startAnim( 0, 0, (byte) 1 );
                        velX *= backBlocked() ? 0 : -4;
                        bounced = true;
                        Game.raiseAlarm();
                        return;
                    }

                    health = 0;

                    if( other.animId != 23 )
                    {
                        flipX = other.flipX;
                    }

                    setAnim( 15 );

                    if( other.animId == 23 )
                    {
                        velX = 0;
                    }
                }
                return;
            }

            if( kind == 9 && health > 0 )
            {
                limitLeft = 1;

                if( other == Game.hero )
                {
                    limitLeft = 2;
                }
            }
        }
    }

    private final boolean isSolid( int tile )
    {
        return tile == 1 || tile == 5 || friendly && tile == 9;
    }

    private final boolean isPassable( int tile )
    {
        return tile == 0 || tile == 6 || tile == 8 || tile == 3 || tile == 9 && !friendly;
    }

    // checks for a drop of 'depth' tiles in front of the actor
    private final boolean checkLedge( int depth, int nextAnim )
    {
        int x = posX >> 8;
        int y = (posY >> 8) + 1;
        int frontX;

        if( flipX )
        {
            frontX = x + (hitBox[ 0 ] - 1);
        }
        else
        {
            frontX = x + (hitBox[ 2 ] + 1);
        }

        int col = frontX / 16;
        int row = y / 16;
        int tile = Game.tileAt( col, row );

        if( !isPassable( tile ) && (tile != 2 || Game.tileAt( col, row - 1 ) != 2) )
        {
            return false;
        }

        for( int i = 1; i < depth; i++ )
        {
            if( !isPassable( Game.tileAt( col, row + i ) ) )
            {
                return false;
            }
        }

        targetX = col * 16 << 8;

        if( flipX )
        {
            targetX += 4096;
        }
        else
        {
            targetX -= 256;
        }

        targetY = row * 16 << 8;

        if( nextAnim >= 0 )
        {
            startAnim( nextAnim, 0, (byte) 2 );
        }

        return true;
    }

    // octagonal approximation of the vector length
    private static final int approxDistance( int dx, int dy )
    {
        if( dx < 0 )
        {
            dx = -dx;
        }

        if( dy < 0 )
        {
            dy = -dy;
        }

        int shorter = dx;

        if( dy < dx )
        {
            shorter = dy;
        }

        return dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
    }

    // notifies enemies within range of a noise of the given loudness
    private final void alertNearby( int loudness )
    {
        if( loudness <= 4 && loudness >= Game.noiseLevel && (Game.tick - Game.noiseTick >= 4 || loudness != Game.noiseLevel) )
        {
            Game.noiseLevel = loudness;

            if( Game.difficulty >= 1 )
            {
                loudness++;
            }

            Game.noiseTick = Game.tick;

            for( int i = Game.groupStart[ 7 ]; i < Game.groupStart[ 8 ]; i++ )
            {
                if( Game.actors[ i ] != null && Game.actors[ i ].onScreen() && approxDistance( posX - Game.actors[ i ].posX, posY - Game.actors[ i ].posY ) <= loudness * loudness * 3072 )
                {
                    Game.actors[ i ].handleEvent( this, 0 );
                }
            }

            for( int i = Game.groupStart[ 9 ]; i < Game.groupStart[ 10 ]; i++ )
            {
                if( Game.actors[ i ] != null && Game.actors[ i ].onScreen() && approxDistance( posX - Game.actors[ i ].posX, posY - Game.actors[ i ].posY ) <= loudness * loudness * 4096 )
                {
                    Game.actors[ i ].handleEvent( this, 0 );
                }
            }

            return;
        }
    }

    private final boolean tryWallStick( boolean climb )
    {
        int x = posX >> 8;
        int col = x / 16;
        int row = ((posY >> 8) + 1) / 16;
        int tile = Game.tileAt( col, row );

        if( !isPassable( Game.tileAt( (x + 4 + 1) / 16, row ) ) && !isPassable( Game.tileAt( (x - 4 - 1) / 16, row ) )
                && (tile != 2 || Game.tileAt( col, row - 1 ) != 2) )
        {
            return false;
        }

        int leftCol = (x + hitBox[ 0 ]) / 16;
        int leftTile = Game.tileAt( leftCol, row );
        int leftSolid = !isSolid( leftTile ) && leftTile != 2 ? 0 : 1;
        int rightCol = (x + hitBox[ 2 ]) / 16;
        int rightTile = Game.tileAt( rightCol, row );
        int rightSolid = !isSolid( rightTile ) && rightTile != 2 ? 0 : 1;
        int leftEdge = (leftCol + 1) * 4096;
        int rightEdge = rightCol * 4096;

        targetY = row * 4096 - 256;

        if( flipX )
        {
            if( rightSolid != 0 )
            {
                posX = rightEdge - (hitBox[ 0 ] << 8);

                if( climb )
                {
                    startAnim( 33, 0, (byte) 2 );
                }

                return true;
            }

            if( !climb )
            {
                return false;
            }

            setAnim( 41 );
            posX = leftEdge - (attackBox[ 0 ] << 8);
            posY = targetY - (attackBox[ 1 ] << 8);
            targetX = leftEdge;
            return true;
        }

        if( leftSolid != 0 )
        {
            posX = leftEdge - (hitBox[ 2 ] << 8);

            if( climb )
            {
                startAnim( 33, 0, (byte) 2 );
            }

            return true;
        }

        if( !climb )
        {
            return false;
        }

        setAnim( 41 );
        posX = rightEdge - (attackBox[ 0 ] << 8);
        posY = targetY - (attackBox[ 1 ] << 8);
        targetX = rightEdge;
        return true;
    }

    private final void checkWaterSplash()
    {
        int splash = probeFloorTile( false ) == 6 && !onTile( 6 ) ? 1 : 0;

        if( splash == 0 )
        {
            posY -= 256;
            splash = probeFloorTile( false ) == 6 && !onTile( 6 ) ? 1 : 0;
            posY += 256;
        }

        if( splash == 0 && floodActor != null && posY + (hitBox[ 3 ] << 8) >= floodActor.posY && posY + (hitBox[ 5 ] << 8) <= floodActor.posY )
        {
            splash = 1;
            targetY = floodActor.posY;
        }

        if( splash != 0 )
        {
            spawn( 13, 0, targetY );
            alertNearby( 3 );
        }
    }

    public final void updateDrone( boolean release )
    {
        if( posY < 4096 )
        {
            posY = 4096;

            if( velY < -1024 )
            {
                release = true;
            }
        }

        if( animId >= 3 )
        {
            return;
        }

        if( waitTimer > 0 )
        {
            velY = 0;
            velX = 0;

            if( waitTimer-- == 1 )
            {
                startAnim( 1, 0, (byte) 4 );

                alive = parent == null || parent.kind != 2 || findInGroup( 2, 7, -1 ) != null;

                if( !alive )
                {
                    Game.savedFlags[ typeId ] = 1;

                    Actor exit = findInGroup( 2, 5, -1 );

                    if( exit != null && Game.levelId != 7 )
                    {
                        exit.skipDraw = false;
                        Game.savedFlags[ exit.typeId ] = 1;
                    }
                }

                posX = targetX;
                posY = targetY;
                parent = null;
                Game.hero.parent = null;
                Game.cameraTarget = Game.hero;

                if( Game.hero.animId == 58 )
                {
                    Game.hero.startAnim( 47, -1, (byte) 1 );
                }

                skipDraw = false;
                Game.cameraMode = 0;
                Game.viewWidth = 176;
                Game.viewHeight = 176;
            }
            return;
        }

        onGround = Game.isInLight( this );

        if( animId == 1 )
        {
            boolean touching = collidesWith( Game.hero );

            if( frameTimer < 0 )
            {
                if( frameIndex == 0 )
                {
                    if( touching && Game.hero.parent == null )
                    {
                        startAnim( 1, 0, (byte) 2 );
                        Game.hero.parent = this;
                    }
                }
                else if( !touching )
                {
                    startAnim( 1, -1, (byte) 3 );

                    if( Game.hero.parent == this )
                    {
                        Game.hero.parent = null;
                    }
                }
            }
            else if( animEnded )
            {
                frameTimer = -1;
            }
            return;
        }

        Actor hit = null;

        if( inputIndicator == null )
        {
            inputIndicator = spawn( 4, 3, 0 );
        }

        // no slot is free for it: the drone waits for one
        if( inputIndicator == null )
        {
            return;
        }

        inputIndicator.posX = Game.cameraX + 16 << 8;
        inputIndicator.posY = Game.cameraY + 20 << 8;
        inputIndicator.setAnim( 3 );

        if( !release )
        {
            int nextAnim = 0;

            if( Game.isKeyHeld( 4 ) )
            {
                inputIndicator.setAnim( 4 );
                accelX = -128;
            }
            else if( Game.isKeyHeld( 8 ) )
            {
                inputIndicator.setAnim( 5 );
                accelX = 128;
            }
            else if( velX < -256 || velX > 256 )
            {
                accelX = -velX >> 3;
            }

            if( velX > 2048 )
            {
                velX = 2048;
            }

            if( velX < -2048 )
            {
                velX = -2048;
            }

            if( Game.isKeyHeld( 1048577 ) )
            {
                nextAnim = 2;
                accelY = -128;
                inputIndicator.setAnim( 6 );
            }
            else if( Game.isKeyHeld( 2 ) )
            {
                accelY = 128;
            }
            else if( velY >= -512 && velY <= 512 )
            {
                accelY = 128;
            }
            else
            {
                accelY = -velY >> 3;
            }

            if( velY > 2048 )
            {
                velY = 2048;
            }

            if( velY < -2048 )
            {
                velY = -2048;
            }

            if( animId != nextAnim && animEnded )
            {
                int savedVelX = velX;
                int savedVelY = velY;

                setAnim( nextAnim );

                velX = savedVelX;
                velY = savedVelY;
            }

            if( velX < 0 && isSolid( wallLeft ) )
            {
                release = velX < -1024;
                velX = 0;

                if( !release )
                {
                    posX += 1024;
                }
            }

            if( velX > 0 && isSolid( wallRight ) )
            {
                release = velX > 1024;
                velX = 0;

                if( !release )
                {
                    posX -= 1024;
                }
            }

            if( velY < 0 && isSolid( ceilingHit ) )
            {
                release = -velY > 1024;
                velY = 0;

                if( !release )
                {
                    posY += 1024;
                }
            }

            if( velY > 0 && isSolid( floorHit ) )
            {
                release = velY > 1024;
                velY = 0;
                velX = 0;
                accelX = 0;
            }

            if( !release )
            {
                for( int i = 0; i < Game.staticActorCount; i++ )
                {
                    hit = Game.actors[ i ];

                    if( hit != null && (hit.kind == 7 && hit.health > 0 || hit.kind == 2 && (hit.animId == 7 || hit.animId == 32)
                            || hit.kind == 3 && hit.animId <= 1) && collidesWith( hit ) )
                    {
                        release = true;
                        break;
                    }
                }
            }
        }

        if( release )
        {
            Actor explosion = spawn( 14, 1, 0 );

            // no slot is free for its blast: the drone waits for one
            if( explosion == null )
            {
                return;
            }

            explosion.parent = this;
            explosion.setAnim( hit != null && hit.kind == 2 && hit.animId == 32 ? 9 : 2 );
            explosion.posX = posX;
            explosion.posY = posY;

            waitTimer = explosion.animId == 9 ? 25 : 12;
            skipDraw = true;
            parent = hit;

            inputIndicator.alive = false;
            inputIndicator = null;
        }
    }

    static final Actor findInGroup( int group, int minAnim, int maxAnim )
    {
        for( int i = Game.groupStart[ group ]; i < Game.groupStart[ group + 1 ]; i++ )
        {
            Actor other = Game.actors[ i ];

            if( other != null && (minAnim < 0 || other.animId == minAnim && maxAnim < 0 || other.animId >= minAnim && other.animId <= maxAnim) )
            {
                return Game.actors[ i ];
            }
        }

        return null;
    }

    private final void markTiles()
    {
        int bottomRow = ((posY >> 8) + hitBox[ 3 ] - 1) / 16;
        int row = ((posY >> 8) + hitBox[ 1 ]) / 16;
        int rightCol = ((posX >> 8) + hitBox[ 2 ] - 1) / 16;
        int leftCol = ((posX >> 8) + hitBox[ 0 ]) / 16;

        for( ; row <= bottomRow; row++ )
        {
            for( int col = leftCol; col <= rightCol; col++ )
            {
                int index = Game.tileIndex( col, row );

                if( index >= 0 )
                {
                    Game.tileMap[ index + 1 ] = extraData[ 0 ];
                }
            }
        }

        if( onScreen() )
        {
            Game.redrawNeeded = true;
        }
    }

    // walks a line through the map; returns the id of the first target hit, -1 if blocked, -2 if nothing
    public final int traceLine( int x, int y, int endX, int endY, Actor[] targets, int targetCount )
    {
        int stepX = 0;
        int stepY = 0;
        int lastCol = -1;
        int lastRow = -1;
        byte result = -2;
        int steps = Math.max( Math.abs( endX - x ), Math.abs( endY - y ) ) / 2 >> 8;
        int viewTop = Game.cameraY;

        if( Game.cameraMode == 0 )
        {
            viewTop -= viewTop % 176;
        }

        if( steps > 0 )
        {
            stepX = (endX - x) / steps;
            stepY = (endY - y) / steps;
        }

        int step = 0;

        trace:
        while( step < steps )
        {
            int col = (x >> 8) / 16;
            int row = (y >> 8) / 16;

            if( col != lastCol || row != lastRow )
            {
                if( isSolid( Game.tileAt( col, row ) ) || (kind != 3 || animId != 5)
                        && (x >> 8 <= Game.cameraX || x >> 8 >= Game.cameraX + Game.viewWidth || y >> 8 <= viewTop || y >> 8 >= Game.cameraY + 176) )
                {
                    result = -1;
                    break;
                }

                lastCol = col;
                lastRow = row;
            }

            int t = 0;

            while( true )
            {
                if( t >= targetCount )
                {
                    x += stepX;
                    y += stepY;
                    step++;
                    continue trace;
                }

                Actor target = targets[ t ];

                if( x >= target.posX + (target.hitBox[ 0 ] << 8) && x <= target.posX + (target.hitBox[ 2 ] << 8) && y >= target.posY + (target.hitBox[ 1 ] << 8)
                        && y <= target.posY + (target.hitBox[ 3 ] + 1 << 8) )
                {
                    result = targets[ t ].typeId;
                    break;
                }

                t++;
            }
            break;
        }

        targetX = x;
        targetY = y;
        return result;
    }

    public final Actor castRay( int dirX, int dirY, boolean playerOnly, int color )
    {
        if( dirX == 0 && dirY == 0 || Game.paused )
        {
            return null;
        }

        int startX = posX + (attackBox[ 0 ] + attackBox[ 2 ] << 7);
        int startY = posY + (attackBox[ 1 ] + attackBox[ 3 ] << 7);
        int count = 0;

        if( playerOnly && !Game.cameraTarget.friendly && !Game.cameraTarget.skipDraw )
        {
            nearbyActors[ count++ ] = Game.cameraTarget;

            if( Game.cameraTarget != Game.hero && Game.hero.onScreen() )
            {
                nearbyActors[ count++ ] = Game.hero;
            }
        }
        else
        {
            for( int i = 0; i < Game.staticActorCount; i++ )
            {
                Actor other = Game.actors[ i ];

                if( other != null && other.alive && !other.skipDraw && friendly == other.friendly && other.onScreen() && (other.kind == 7 || other.kind == 9 || other.kind == 8
                        || other.kind == 14 && (other.animId == 4 || other.animId == 5) || other.kind == 2 && (other.animId == 0 || other.animId == 1)) )
                {
                    nearbyActors[ count++ ] = other;

                    if( count >= 10 )
                    {
                        break;
                    }
                }
            }
        }

        int length = approxDistance( dirX, dirY );
        int hitId = traceLine( startX, startY, startX + ((dirX << 8) / length << 9), startY + ((dirY << 8) / length << 9), nearbyActors, count );

        if( hitId != -2 && color >= 0 )
        {
            Game.drawBeam( color, (startX >> 8) - Game.cameraX, (startY >> 8) - Game.cameraY, (targetX >> 8) - Game.cameraX, (targetY >> 8) - Game.cameraY );
        }

        return hitId >= 0 ? Game.actors[ hitId ] : null;
    }

    // parabolic sine/cosine approximation, scaled by 8100; axis 0 and 1 select the component
    public static final int angleComponent( int axis, int angle )
    {
        int sign = 1;

        for( ; angle > 360; angle -= 360 ) {}

        if( angle >= 180 )
        {
            angle -= 180;
            sign = -1;
        }

        if( angle > 90 )
        {
            angle = 180 - angle;

            if( axis == 1 )
            {
                sign *= -1;
            }
        }

        if( axis == 0 )
        {
            angle = 90 - angle;
        }

        return sign * (8100 - angle * angle);
    }

    public final void updateTurret()
    {
        if( animId == 0 )
        {
            waitTimer++;

            if( extraData[ 2 ] == 0 )
            {
                if( waitTimer > extraData[ 0 ] + extraData[ 1 ] )
                {
                    waitTimer = 0;
                }

                if( Game.alertTimer == 0 && waitTimer > extraData[ 1 ] )
                {
                    return;
                }
            }

            if( castRay( flipX ? -256 : 256, 0, true, (Game.tick & 1) == 0 ? -1 : Game.levelId > 5 ? 16711680 : 65280 ) == null )
            {
                if( extraData[ 2 ] != 0 && tickTimer( extraData[ 2 ] ) )
                {
                    setAnim( 1 );
                }
                return;
            }

            Game.raiseAlarm();

            if( waitTimer % 3 == 0 )
            {
                spawn( 12, 1, 0 );
            }
        }
        else if( animId == 1 )
        {
            if( animEnded )
            {
                flipX = !flipX;
                setAnim( 0 );
            }
        }
        else if( animId != 3 && animId != 4 )
        {
            if( animId == 5 )
            {
                if( extraData[ 3 ] <= 0 )
                {
                    return;
                }

                int spread = 360 / extraData[ 3 ];

                for( int i = 0; i < extraData[ 3 ]; i++ )
                {
                    Actor hit = castRay( angleComponent( 1, spinCount + spread * i ) << 8, -angleComponent( 0, spinCount + spread * i ) << 8, true, 16744448 );

                    if( hit != null )
                    {
                        hit.handleEvent( this, 7 );
                    }
                }

                spinCount += extraData[ 2 ];

                if( spinCount < 0 )
                {
                    spinCount += 360;
                }

                if( spinCount >= 360 )
                {
                    spinCount -= 360;
                }
            }
        }
        else
        {
            if( Game.alertTimer == 0 && animId == 4 )
            {
                setAnim( 3 );
            }

            if( waitTimer != -extraData[ 0 ] && waitTimer != extraData[ 0 ] )
            {
                if( castRay( waitTimer << 8, extraData[ 1 ] << 8, true, 65280 ) == Game.cameraTarget )
                {
                    Game.raiseAlarm();

                    if( animId != 4 )
                    {
                        setAnim( 4 );
                    }
                }
            }
            else
            {
                if( !tickTimer( extraData[ 2 ] ) )
                {
                    return;
                }

                turnedBack = waitTimer > 0;
            }

            if( turnedBack )
            {
                waitTimer--;
            }
            else
            {
                waitTimer++;
            }
        }
    }

    public final void updateTrigger()
    {
        if( animId <= 1 )
        {
            if( waitTimer == 0 && Game.hero.health > 0 && (extraData[ 2 ] == 0 && collidesWith( Game.hero ) || extraData[ 2 ] == 7 && Game.gameMode == 14
                    || extraData[ 2 ] == 2 && Game.hero.equipped && rounds > 0 || extraData[ 2 ] == 3 && grenades > 0 || extraData[ 2 ] == 4 && itemsCollected == 1
                    || extraData[ 2 ] == 5 && itemsCollected == 3 || extraData[ 2 ] == 6 && itemsCollected == 6 || extraData[ 2 ] == 9 && itemsCollected == 1
                    || extraData[ 2 ] == 10 && itemsCollected == 2 || extraData[ 2 ] == 8 && Game.objectiveState == 2) )
            {
                Game.hudDirty = 175;

                if( (extraData[ 0 ] & 0xff) == 118 )
                {
                    turnedBack = true;

                    if( Game.alertTimer == 0 )
                    {
                        return;
                    }

                    waitTimer += extraData[ 3 ] + 1;
                }
                else
                {
                    waitTimer += extraData[ 3 ] + 1;
                }

                if( Game.difficulty != 0 && extraData[ 2 ] != 6 && extraData[ 2 ] != 7 && Game.objectiveState != 2 && Game.itemCounts[ 18 ] > 0 )
                {
                    waitTimer = 1;
                }
            }

            if( waitTimer == 1 )
            {
                if( Game.isKeyPressed( 65536 )
                        && (Game.hero.animId == 0 || Game.hero.animId == 47 || Game.hero.animId == 6 && Game.hero.frameTimer < 0 || Game.hero.animId == 8 || Game.hero.animId == 55) )
                {
                    waitTimer = 2;
                }

                if( animId == 0 )
                {
                    Game.showMessage( 92 );
                    skipDraw = false;
                    setAnim( 1 );
                }

                if( animId == 1 )
                {
                    posX = Game.cameraX + 22 << 8;
                    posY = Game.cameraY + 165 << 8;

                    if( tickTimer( 100 ) )
                    {
                        alive = false;
                    }
                }
            }

            if( waitTimer == 2 )
            {
                setAnim( 2 );
            }
        }

        if( onGround )
        {
            if( Game.difficulty == 0 && Game.hero.posX >> 8 < Game.cameraX + 5 )
            {
                Game.hero.posX = Game.cameraX + 5 << 8;
            }

            if( Game.alertTimer > 0 )
            {
                stuckCounter = 0;
            }
            else
            {
                alive = false;
            }
        }
        else if( animId == 2 )
        {
            if( Game.activeTrigger == null )
            {
                Game.activeTrigger = this;
                Game.triggerPage = -1;
                lastState = Game.gameMode;
                Game.gameMode = 19;
                Game.runScript( limitLeft, limitRight );

                if( lastState != 20 )
                {
                    Game.pauseStartTime = Game.currentTime;
                }
            }

            Game.hintTimer = 0;
        }
    }

    public final void updateDoor()
    {
        skipDraw = !Game.powerOn;

        if( animId == 0 )
        {
            if( collidesWith( Game.hero ) )
            {
                alive = Game.powerOn;

                if( !alive )
                {
                    Game.savedFlags[ typeId ] = 1;
                    return;
                }

                Actor other = findInGroup( 20, 1, 8 );

                if( other != null )
                {
                    other.alive = false;
                }

                if( extraData[ 0 ] >= 0 )
                {
                    Actor anchor = Game.actors[ extraData[ 0 ] ];

                    if( anchor != null )
                    {
                        posX = anchor.posX + (anchor.hitBox[ 4 ] << 8);
                        posY = anchor.posY + (anchor.hitBox[ 5 ] << 8);
                    }
                }

                if( extraData[ 4 ] >= 0 )
                {
                    if( Game.hero.animId == 22 )
                    {
                        Game.hero.startAnim( 21, 0, (byte) 2 );
                        Game.hero.animEnded = true;
                    }

                    if( Game.hero.animId != 21 )
                    {
                        if( Game.hero.animId != 34 && Game.hero.animId != 20 )
                        {
                            Game.hero.setAnim( 0 );
                            Game.hero.fallToGround();

                            if( extraData[ 1 ] == 67 )
                            {
                                Game.hero.posX = posX;
                            }
                        }
                        else
                        {
                            Game.hero.setAnim( 34 );
                        }

                        if( Game.hero.parent != null && Game.hero.parent.kind == 7 )
                        {
                            Game.hero.parent.startAnim( 25, -1, (byte) 1 );
                            Game.hero.parent = null;
                        }
                    }

                    Game.hero.velX = 0;
                    Game.hero.velY = 0;
                    Game.hero.limitRight = -48879;
                }

                setAnim( animId + 1 + extraData[ 2 ] );
            }
        }
        else if( animId <= 4 )
        {
            health = 0;
            alive = Game.powerOn;

            if( animEnded )
            {
                if( reverse )
                {
                    alive = false;
                }
                else
                {
                    setAnim( animId + 4 );
                }
            }
        }
        else if( animId <= 8 )
        {
            Game.savedFlags[ typeId ] = 1;

            if( extraData[ 4 ] >= 0 && Game.hero.limitRight == -48879 )
            {
                if( !Game.powerOn )
                {
                    Game.hero.limitRight = 0;
                    return;
                }

                if( Game.isKeyPressed( 1 << extraData[ 4 ] ) )
                {
                    Game.pressedKeys = 0;
                    Game.hero.limitRight = 0;
                    Game.hero.update();
                    stuckCounter = 36;
                    Game.hintTimer = 0;
                }
                else
                {
                    stuckCounter = 0;
                }
            }

            if( tickTimer( 36 ) || Game.gameMode == 11 && extraData[ 0 ] == -1 && !collidesWith( Game.hero ) && tickTimer( 9 ) )
            {
                startAnim( animId - 4, -1, (byte) 1 );
            }
        }
        else if( animId >= 9 && Game.activeDialogue == null && Game.hero.health > 0
                && (extraData[ 3 ] == 0 && collidesWith( Game.hero ) || extraData[ 3 ] == 1 && Game.objectiveState == 4 || extraData[ 3 ] == 2 && itemsCollected == 2) )
        {
            Game.activeDialogue = this;
            waitTimer = Game.alertTimer;
            Game.alertTimer = 0;
            Game.gameMode = 20;
        }

        targetX = (posX >> 8) - Game.cameraX;

        if( flipX )
        {
            targetX += hitBox[ 0 ] - 54;
        }
        else
        {
            targetX += hitBox[ 2 ];
        }

        targetY = (posY >> 8) - 18 - Game.cameraY;

        if( flipY )
        {
            targetY += hitBox[ 3 ];
        }
        else
        {
            targetY += hitBox[ 1 ];
        }

        if( health == 0 && Game.openDoorId == extraData[ 1 ] )
        {
            Game.openDoorId = 0;
        }
    }

    protected final void destroy()
    {
        hitBox = null;
        attackBox = null;
        extraData = null;
        parent = null;
        Game.actors[ typeId ] = null;

        if( kind == 19 && !alive )
        {
            Game.runScript( limitLeft, limitRight );
        }
    }

    public final boolean canSee( Actor other )
    {
        if( !other.skipDraw && (other != Game.hero || (Game.hero.animId != 28 || Game.heroHidden) && (other.friendly == friendly || Game.isInLight( other )))
                && (other.onGround || Game.alertTimer != 0 || kind != 7) && (posX <= other.posX || flipX) && (posX >= other.posX || !flipX) && onScreen() )
        {
            int dx = other.posX + (other.hitBox[ 4 ] << 8) - posX;

            if( dx < 0 )
            {
                dx = -dx;
            }

            int offset = other.hitBox[ 1 ] + 5;

            while( offset < other.hitBox[ 3 ] )
            {
                int dy = other.posY + (offset << 8) - (posY + (hitBox[ 1 ] + 5 << 8));
                int level = Math.abs( dy ) < 2048 ? 1 : 0;

                if( level == 0 && Math.abs( dy ) > dx << 1 || traceLine( posX + (flipX ? -1024 : 1024), posY + (hitBox[ 1 ] + 5 << 8),
                        other.posX + (other.hitBox[ 4 ] << 8), other.posY + (offset << 8), null, 0 ) != -2 )
                {
                    offset += 4;
                    continue;
                }

                if( dx > 0 )
                {
                    slideSpeed = 3 * dy / dx;

                    if( slideSpeed < 0 )
                    {
                        slideSpeed = -1;
                    }
                    else if( slideSpeed > 0 )
                    {
                        slideSpeed = 1;
                    }

                    if( level != 0 )
                    {
                        slideSpeed = 0;
                    }
                }

                return true;
            }

            return false;
        }

        return false;
    }

    public final void updateEnemy()
    {
        if( cooldown > 0 )
        {
            cooldown--;
        }

        if( health > 0 )
        {
            if( Game.gameMode == 20 )
            {
                setAnim( 4 );
                return;
            }

            if( Game.hero.animId != 24 && Game.hero.animId != 22 )
            {
                if( (Game.hero.animId == 16 || Game.hero.animId == 23 || Game.hero.animId == 33) && isHitBy( Game.hero )
                        && (Game.hero.animId == 16 || Game.hero.limitLeft - posY >> 8 < hitBox[ 1 ] + 8) )
                {
                    handleEvent( Game.hero, 6 );
                    return;
                }
            }
            else if( isHitBy( Game.hero ) )
            {
                setAnim( 17 );
                flipX = !flipX;
                return;
            }
        }

        if( lastState == 5 && health > 0 && (parent == null || parent.health == 0 || parent == Game.cameraTarget.parent) )
        {
            if( parent != null )
            {
                Game.raiseAlarm();
            }

            lastState = 4;
            setAnim( 4 );
        }

        int fleeing = 0;

        if( lastState == 6 && Game.alertTimer == 0 && frameTimer != -1 && animId <= 4 && !friendly && extraData[ 7 ] == 1 )
        {
            cooldown = 30;
            bounced = true;
            seekAlarm();
            fleeing = 1;
        }

        if( animId <= 1 )
        {
            if( velX > 0 && isSolid( wallRight ) || velX < 0 && isSolid( wallLeft ) || checkLedge( 0, -1 ) )
            {
                setAnim( bounced ? 2 : 3 );
                leftBlocked = false;
                return;
            }

            if( leftBlocked )
            {
                if( Math.abs( posX - Game.hero.posX ) > 12288 )
                {
                    setAnim( 3 );
                    leftBlocked = false;
                }
                return;
            }

            if( reverse )
            {
                if( !(flipX ^ posX > Game.hero.posX) && !backBlocked() )
                {
                    if( Math.abs( posX - Game.hero.posX ) > 12288 )
                    {
                        startAnim( 8 + slideSpeed, 0, (byte) 2 );
                    }
                }
                else
                {
                    setAnim( 2 );
                }
                return;
            }
        }

        if( animId < 6 )
        {
            if( health <= 0 || frameTimer == -1 )
            {
                return;
            }

            if( Game.alertTimer == 0 && cooldown == 0 )
            {
                if( bounced )
                {
                    spawn( 15, 0, 0 );
                }

                lastTargetX = 0;
            }

            if( canSee( Game.cameraTarget ) )
            {
                bounced = true;
                Game.raiseAlarm();

                if( friendly != Game.cameraTarget.friendly )
                {
                    seekAlarm();
                    return;
                }

                if( Game.alertTimer == 0 )
                {
                    spawn( 15, 2, 0 );
                }

                if( animId == 5 )
                {
                    parent.flipX = flipX;
                    parent.bounced = true;
                    parent.startAnim( 10, 0, (byte) 2 );
                }

                startAnim( 8 + slideSpeed, 0, (byte) 2 );
                return;
            }
        }

        switch( animId )
        {
            case 0:
                if( bounced )
                {
                    setAnim( 1 );
                    break;
                }

                if( Game.alertTimer > 0 )
                {
                    startAnim( 8, 0, (byte) 2 );
                    break;
                }

                if( spinCount > 0 && probeFloorTile( false ) == 2 )
                {
                    turnedBack = false;
                    spinCount--;
                    posX = targetX;
                    posY = targetY;
                    setFacing( false );
                    startAnim( 12, -1, (byte) 3 );
                    break;
                }

                if( (flipX ? posX <= limitLeft ? 1 : 0 : posX >= limitRight ? 1 : 0) != 0 )
                {
                    setAnim( 2 );
                    break;
                }

                if( lastTargetX > 0 && Math.abs( posX - lastTargetX ) < 8192 )
                {
                    setAnim( 2 );
                }
                break;

            case 1:
                if( !bounced )
                {
                    setAnim( 0 );
                    break;
                }

                if( friendly == Game.cameraTarget.friendly && fleeing == 0 || parent == null )
                {
                    if( !equipped && onTile( 2 ) && posY - Game.hero.posY > 8192 )
                    {
                        turnedBack = true;
                        spinCount++;
                        posX = targetX;
                        setFacing( false );
                        startAnim( 11, -1, (byte) 2 );
                        break;
                    }

                    if( posX > Game.cameraTarget.posX ^ flipX )
                    {
                        setAnim( 2 );
                    }
                    break;
                }

                faceTowards( parent.posX );

                if( parent.parent == null && (parent.posX - posX) / velX == 0 )
                {
                    parent.parent = this;
                    parent.setAnim( 22 );
                    startAnim( 2, 0, (byte) 4 );
                }
                break;

            case 2:
                {
                    int delay = extraData[ 6 ];

                    if( Game.difficulty >= 1 )
                    {
                        delay = delay * 2 / 3;
                    }

                    if( bounced )
                    {
                        delay *= 2;
                    }

                    if( Game.alertTimer == 0 )
                    {
                        if( tickTimer( delay ) )
                        {
                            bounced = false;
                            setAnim( 3 );
                        }
                        break;
                    }

                    faceTowards( Game.cameraTarget.posX );

                    if( Game.hero.animId != 28 && collidesWith( Game.hero ) )
                    {
                        startAnim( 8, 0, (byte) 2 );
                    }

                    if( tickTimer( delay ) && !findLedge( 1, 0, 1 ) || lastState == 4 )
                    {
                        resumePatrol();
                    }
                    break;
                }

            case 3:
                if( this.animEnded )
                {
                    flipX = !flipX;
                    resumePatrol();
                }
                break;

            case 4:
                if( Game.alertTimer > 0 )
                {
                    startAnim( 8, 0, (byte) 2 );
                    break;
                }

                if( !bounced && cooldown <= 0 )
                {
                    if( lastState == 5 )
                    {
                        setAnim( 5 );
                        break;
                    }

                    if( lastState == 6 && spinCount++ > 50 )
                    {
                        flipX = prevFlip;
                        setAnim( 6 );
                        spinCount = 0;
                        break;
                    }

                    if( extraData[ 6 ] > 0 && tickTimer( extraData[ 6 ] ) || extraData[ 6 ] == 0 && flipX != prevFlip && cooldown == 0 )
                    {
                        setAnim( 3 );
                    }
                    break;
                }

                faceTowards( lastTargetX > 0 ? lastTargetX : Game.cameraTarget.posX );
                break;

            case 5:
                if( Game.alertTimer <= 0 && cooldown <= 0 )
                {
                    faceTowards( parent.posX );

                    if( turnedBack && tickTimer( spinCount ) )
                    {
                        spawn( 15, 0, 0 );
                        turnedBack = false;
                        parent.turnedBack = true;
                        parent.spinCount = (int) (Game.currentTime & 255) % 50;
                    }
                    break;
                }

                faceTowards( posX * 2 - parent.posX );
                setAnim( 4 );
                break;

            case 6:
                if( Game.alertTimer > 0 )
                {
                    setAnim( 4 );
                    break;
                }

                if( tickTimer( 20 ) )
                {
                    spawn( 15, 1, 0 );
                }
                break;

            case 7:
            case 8:
            case 9:
            case 10:
                {
                    boolean visible = canSee( Game.cameraTarget );

                    if( !visible && (Game.hero.animId == 28 || !collidesWith( Game.cameraTarget )) )
                    {
                        if( Game.alertTimer != 0 && (lastState != 0 || !bounced || checkLedge( 0, -1 )) )
                        {
                            if( tickTimer( typeId % 5 + 8 ) )
                            {
                                setFacing( !flipX );
                            }
                            break;
                        }

                        spawn( 15, 3, 0 );
                        resumePatrol();
                        break;
                    }

                    bounced = true;
                    Game.raiseAlarm();

                    if( friendly != Game.cameraTarget.friendly )
                    {
                        seekAlarm();
                        break;
                    }

                    if( Math.abs( Game.hero.posX + (Game.hero.hitBox[ 4 ] << 8) - posX ) <= 3072 )
                    {
                        if( flipX && (isSolid( wallRight ) || posX >> 8 > Game.cameraX + 208 - 16)
                                || !flipX && (isSolid( wallLeft ) || posX >> 8 < Game.cameraX + 16) || backBlocked() )
                        {
                            leftBlocked = true;
                            setAnim( 1 );
                            break;
                        }

                        startAnim( 1, -1, (byte) 1 );
                        velX = -velX;
                        break;
                    }

                    if( !visible )
                    {
                        faceTowards( Game.cameraTarget.posX );
                        break;
                    }

                    if( frameIndex == 2 && !tickTimer( 10 ) )
                    {
                        break;
                    }

                    Actor carried = Game.cameraTarget.parent;

                    if( carried != null && carried.kind == 7 && carried.health > 0 && flipX == carried.flipX )
                    {
                        startAnim( 8 + slideSpeed, 1, (byte) 4 );
                        break;
                    }

                    int firing = 1;

                    if( animId == 10 )
                    {
                        firing = 0;
                        slideSpeed = 0;
                    }

                    startAnim( 8 + slideSpeed, firing != 0 ? 1 : 0, (byte) 2 );

                    if( posY == Game.hero.posY && !findLedge( 1, 0, 1 ) && (lastState == 5 && firing == 0 || Game.cameraTarget == Game.hero && Game.hero.animId >= 47 && !equipped) )
                    {
                        startAnim( 10, firing != 0 ? 0 : 1, (byte) 2 );
                        slideSpeed = 0;
                    }

                    if( frameIndex == 1 && spawn( 12, slideSpeed + 1, 0 ) != null )
                    {
                        Game.stats[ 4 ]++;
                    }
                    break;
                }

            case 11:
                if( turnedBack && isPassable( probeFloorTile( true ) ) )
                {
                    setAnim( 12 );
                    posX = targetX;
                    posY = targetY;
                    break;
                }

                if( !turnedBack && isSolid( probeFloorTile( false ) ) )
                {
                    setAnim( 0 );
                    break;
                }

                if( frameIndex == (reverse ? 0 : type.partCounts[ animId ] - 1) )
                {
                    velY = 0;
                }

                if( this.animEnded )
                {
                    startAnim( 11, frameIndex, (byte) ((frameIndex == 0 ? 0 : 1) | 2) );
                    velY = (turnedBack ? -4 : 4) << 8;
                }
                break;

            case 12:
                if( this.animEnded )
                {
                    if( reverse )
                    {
                        startAnim( 11, 0, (byte) 1 );
                        posY = targetY - (hitBox[ 1 ] << 8);
                        break;
                    }

                    setAnim( 0 );
                }
                break;

            case 13:
                if( this.animEnded )
                {
                    resumePatrol();
                }
                break;

            case 14:
                if( this.animEnded )
                {
                    startAnim( 10, 1, (byte) 2 );
                }
                break;

            case 15:
                if( frameIndex == 0 )
                {
                    Game.playSound( 11 );
                }

                if( this.animEnded )
                {
                    health = 0;

                    if( isSolid( floorHit ) )
                    {
                        tryWallStick( false );
                        setAnim( 16 );
                        break;
                    }

                    setAnim( 18 );
                }
                break;

            case 17:
                if( this.animEnded )
                {
                    posX = Game.hero.posX;
                    posY += 4096;
                    floorHit = 0;
                    setAnim( 18 );
                    flipX = !flipX;
                }

            case 16:
                for( int i = Game.groupStart[ 7 ]; i < Game.groupStart[ 8 ]; i++ )
                {
                    Actor other = Game.actors[ i ];

                    if( other != this && other != null && other.health > 0 && other.alive && !other.bounced && other.animId != 6 )
                    {
                        other.handleEvent( this, 8 );
                    }
                }
                break;

            case 18:
                checkWaterSplash();

                if( isSolid( floorHit ) )
                {
                    if( health > 0 )
                    {
                        Game.playSound( 11 );
                    }

                    health = 0;
                    tryWallStick( false );
                    flipX = !flipX;
                    tryWallStick( false );
                    flipX = !flipX;
                    setAnim( 19 );

                    for( int i = Game.groupStart[ 7 ]; i < Game.groupStart[ 8 ]; i++ )
                    {
                        Actor other = Game.actors[ i ];

                        if( other != null && other != this && other.health > 0 && other.alive && collidesWith( other ) )
                        {
                            other.handleEvent( this, 6 );
                        }
                    }
                }
                break;

            case 19:
                if( this.animEnded )
                {
                    alertNearby( 3 );
                    setAnim( 16 );
                }
                break;

            case 24:
                if( this.animEnded )
                {
                    startAnim( health > 0 ? 22 : 23, -1, (byte) 4 );
                }
                break;

            case 25:
                if( this.animEnded )
                {
                    setAnim( reverse ? 16 : 23 );
                }
                break;

            case 26:
                if( frameIndex == 0 )
                {
                    Game.playSound( 11 );
                    spawn( 12, friendly ? 6 : 5, 0 );
                    health = 0;
                }
                break;

            case 27:
                if( this.animEnded )
                {
                    health = 0;
                    alive = false;
                }
                break;

            default:
                break;
        }

        if( health > 0 )
        {
            if( floodActor != null )
            {
                alive = false;
            }
        }
        else
        {
            if( lastState != 16 )
            {
                Game.stats[ 3 ]++;
                lastState = 16;
            }

            Game.savedFlags[ typeId ] = 1;
        }

        if( Game.alertTimer == 0 && cooldown == 0 )
        {
            bounced = false;
        }
    }

    private final void faceTowards( int x )
    {
        if( posX != x )
        {
            setFacing( posX > x );
        }
    }

    private final void resumePatrol()
    {
        setAnim( lastState == 0 ? checkLedge( 0, -1 ) ? 2 : 0 : 4 );
    }

    private final void seekAlarm()
    {
        parent = null;

        for( int i = Game.groupStart[ 2 ]; i < Game.groupStart[ 3 ]; i++ )
        {
            Actor other = Game.actors[ i ];

            if( other != null && other.posY == posY && other.animId == 22
                    && (parent == null || other.onScreen() && !parent.onScreen() || Math.abs( other.posX - posX ) < Math.abs( parent.posX - posX )) )
            {
                parent = other;
            }
        }

        if( parent == null )
        {
            if( animId != 2 )
            {
                spawn( 15, 3, 0 );
                setAnim( 2 );
            }
        }
        else
        {
            faceTowards( parent.posX );

            if( animId != 1 && !isSolid( flipX ? wallLeft : wallRight ) )
            {
                setAnim( 1 );
            }
        }
    }

    private final boolean backBlocked()
    {
        flipX = !flipX;
        boolean ledge = checkLedge( 0, -1 );
        flipX = !flipX;
        return ledge;
    }

    private final boolean onScreen()
    {
        return Game.cameraX + Game.viewWidth >= (posX >> 8) + hitBox[ 0 ] && Game.cameraY + 176 >= (posY >> 8) + hitBox[ 1 ] && Game.cameraX <= (posX >> 8) + hitBox[ 2 ]
                && Game.cameraY <= (posY >> 8) + hitBox[ 3 ];
    }

    public final Actor findNearby( int findKind, int direction, int healthFilter, int minAnim, int maxAnim )
    {
        Actor[] actors = Game.actors;
        int i = -1;

        while( true )
        {
            i++;

            if( i >= Game.staticActorCount )
            {
                return null;
            }

            Actor other = actors[ i ];

            if( other != null && other.kind == findKind && other.alive && (findKind == 2 && other.animId == 22 || other.friendly == friendly)
                    && (minAnim < 0 || other.animId == minAnim && maxAnim < 0 || other.animId >= minAnim && other.animId <= maxAnim)
                    && (healthFilter == 0 || healthFilter > 0 && other.health > 0 || healthFilter < 0 && other.health <= 0) )
            {
                int centerY = other.posY + (other.hitBox[ 5 ] << 8);

                if( direction <= 2 )
                {
                    if( Math.abs( posY - other.posY ) < 768 )
                    {
                        int dx = other.posX - posX;

                        if( direction == 1 )
                        {
                            dx = -dx;
                        }

                        if( dx > -2048 && dx < 5632 )
                        {
                            return other;
                        }
                    }
                    continue;
                }

                int dy = posY + (hitBox[ 1 ] << 8) - centerY;

                if( direction <= 4 )
                {
                    if( Math.abs( posX - other.posX ) < 2560 )
                    {
                        if( direction == 4 )
                        {
                            dy = centerY - (posY + (hitBox[ 3 ] << 8));
                        }

                        if( dy > 0 && dy < 8448 )
                        {
                            return other;
                        }
                    }
                    continue;
                }

                if( direction <= 6 )
                {
                    if( dy > 0 && dy < 8448 )
                    {
                        int dx = other.posX - posX;

                        if( direction == 5 )
                        {
                            dx = -dx;
                        }

                        if( dx > 0 && dx < 5632 )
                        {
                            return other;
                        }
                    }
                    continue;
                }

                if( Math.abs( posY - other.posY ) < 768 && Math.abs( other.posX - posX ) < hitBox[ 2 ] - hitBox[ 0 ] + (other.hitBox[ 2 ] - other.hitBox[ 0 ]) << 7 )
                {
                    return other;
                }
            }
        }
    }

    protected final boolean tryClimbLadder()
    {
        if( velX != 0 && onTile( 2 ) )
        {
            limitRight = 0;
            setAnim( 38 );
            posX = targetX;
            posY = targetY - (hitBox[ 1 ] << 8) - 4096;

            if( isSolid( probeFloorTile( false ) ) )
            {
                posY -= 4096;
            }

            return true;
        }

        return false;
    }

    protected final boolean tryGrabAbove()
    {
        int col = (posX >> 8) / 16;
        int row = (posY >> 8) / 16 - 3;
        int tile = Game.tileAt( col, row );

        if( tile != 4 && tile != 5 && (flipX || tile != 3 || col >= 15) )
        {
            return false;
        }

        climbEndAnim = tile == 3 ? 46 : 34;
        waitTimer = 11;
        setAnim( 37 );

        targetX = col * 16 + 8;
        targetY = row * 16 + 8 << 8;

        if( tile == 3 )
        {
            targetX = 58112;
            targetY = 18944;
        }

        return true;
    }

    private final boolean tryGrabLedge()
    {
        if( findLedge( 2, 1, 1 ) )
        {
            int col = ((targetX >> 8) + (flipX ? 1 : -1)) / 16;
            int row = (targetY >> 8) / 16;
            int count = 0;

            while( count++ < 2 )
            {
                row++;
                int tile = Game.tileAt( col, row );

                if( isSolid( tile ) || tile == 2 )
                {
                    return false;
                }
            }

            int hanging = 1;

            if( flipX )
            {
                col--;
            }
            else
            {
                col++;
            }

            if( isSolid( Game.tileAt( col, row - 1 ) ) )
            {
                hanging = 0;
            }

            posX = targetX;
            setAnim( hanging != 0 ? 16 : 17 );
            posY = targetY - (hitBox[ 1 ] << 8);
            posX -= hitBoxEdge( true ) << 8;
            return true;
        }

        return false;
    }

    private final boolean findLedge( int maxHeight, int minHeight, int tileType )
    {
        int col = ((posX >> 8) + hitBoxEdge( true )) / 16;
        int row = (posY >> 8) / 16;
        int ownCol = col;

        if( flipX )
        {
            col--;
        }
        else
        {
            col++;
        }

        for( int height = maxHeight; height >= minHeight; height-- )
        {
            if( isPassable( Game.tileAt( col, row - height - 1 ) ) && isPassable( Game.tileAt( ownCol, row - height ) ) && Game.tileAt( col, row - height ) == tileType )
            {
                if( this == Game.hero )
                {
                    targetY = (row - height) * 16 << 8;
                    targetX = col * 16 << 8;

                    if( flipX )
                    {
                        targetX += 4096;
                    }
                }

                return true;
            }
        }

        return false;
    }

    private final boolean findClimbLedge()
    {
        boolean found = findLedge( 3, 2, 1 );

        if( !found )
        {
            int offset = 4096;

            if( flipX )
            {
                offset = -offset;
            }

            posX += offset;

            if( findLedge( 3, 2, 1 ) )
            {
                found = true;
                climbEndAnim = 16;
                posX -= offset;
            }
            else
            {
                posX -= offset << 1;

                if( findLedge( 3, 2, 1 ) )
                {
                    found = true;
                    climbEndAnim = 17;
                    posX = targetX;
                }
                else
                {
                    posX += offset;
                }
            }
        }
        else
        {
            found = true;
        }

        return found;
    }

    private final boolean standUp()
    {
        startAnim( 47, -1, (byte) 2 );
        checkWallX( -11, true );
        checkWallX( 1, true );
        setAnim( 0 );

        if( isSolid( probeFloorTile( true ) ) )
        {
            startAnim( 47, -1, (byte) 2 );
        }

        checkWallX( -11, true );
        checkWallX( 1, true );
        return animId == 0;
    }

    private final int hitBoxEdge( boolean front )
    {
        return hitBox[ front ^ flipX ? 2 : 0 ];
    }

    private final void performAction( int key )
    {
        if( weapon == 0 )
        {
            if( equipped && rounds > 0 )
            {
                if( key == 1048576 )
                {
                    if( animId == 0 || animId == 47 )
                    {
                        slideSpeed = 0;
                    }

                    startAnim( animId == 47 ? 48 : 1, 0, (byte) 2 );
                }
                else if( !friendly )
                {
                    if( flipX && Game.isKeyPressed( 8320 ) || !flipX && Game.isKeyPressed( 2080 ) )
                    {
                        return;
                    }

                    limitRight = 0;
                    startAnim( animId == 0 ? 3 : 50, 3, (byte) 4 );

                    if( key != 32 && key != 128 )
                    {
                        if( key == 16 )
                        {
                            aimAngle = 90;
                        }
                        else
                        {
                            aimAngle = 135;
                        }
                    }
                    else
                    {
                        aimAngle = 45;
                    }

                    aimAndFire();
                }
            }
        }
        else if( key == 1048576 && Game.currentTime - grenadeTime > 5000 )
        {
            grenadeTime = Game.currentTime;
            grenades--;

            if( grenades <= 0 )
            {
                toggleWeapon();
            }

            Game.hudDirty |= 1;
            waitTimer = 0;
            startAnim( animId == 47 ? 54 : 36, 0, (byte) 2 );
            Game.stats[ 2 ]++;
        }
    }

    private final void aimAndFire()
    {
        if( aimAngle < 30 )
        {
            aimAngle = 30;
        }

        if( aimAngle > 150 )
        {
            aimAngle = 150;
        }

        int aimX = angleComponent( 0, aimAngle );
        int aimY = -angleComponent( 1, aimAngle );

        if( flipX )
        {
            aimX = -aimX;
        }

        startAnim( animId, (aimAngle - 20) / 20, (byte) 4 );
        limitRight = 1 - limitRight;
        aimTarget = castRay( aimX << 8, aimY << 8, false, limitRight == 0 ? 11022384 : 16265264 );
    }

    private final boolean checkPush()
    {
        boolean pushing = false;

        if( flipX )
        {
            hitBox[ 0 ] -= 4;

            if( checkWallX( -11, true ) )
            {
                posX -= 1024;
                pushing = true;
            }

            hitBox[ 0 ] += 4;
        }
        else
        {
            hitBox[ 2 ] += 4;

            if( checkWallX( 1, true ) )
            {
                posX += 1024;
                pushing = true;
            }

            hitBox[ 2 ] -= 4;
        }

        if( pushing )
        {
            setAnim( animId >= 47 ? 55 : 8 );
        }

        return pushing;
    }

    private final void toggleWeapon()
    {
        weapon = (weapon + 1) & 1;
        Game.hudDirty |= 1;

        if( weapon != 0 )
        {
            if( grenades <= 0 )
            {
                weapon = 0;
            }
            else
            {
                lastState = -1536;
                timerA = 51200;
            }
        }
    }

    private final boolean stepDownLedge( int nextAnim )
    {
        if( checkLedge( 0, -1 ) )
        {
            int edgeX = targetX - (hitBoxEdge( true ) << 8);

            if( edgeX != posX - velX )
            {
                startAnim( nextAnim, -1, (byte) 2 );
                posX = edgeX;
                return true;
            }
        }

        return false;
    }

    public final void updatePlayer()
    {
        if( Game.gameMode == 20 )
        {
            Game.pressedKeys = 0;
            Game.heldKeys = 0;
            Game.releasedKeys = 0;
            Game.repeatKeys = 0;
        }

        boolean leftPressed = Game.isKeyPressed( 4 );
        boolean rightPressed = Game.isKeyPressed( 8 );
        boolean upPressed = Game.isKeyPressed( 1 );
        boolean downPressed = Game.isKeyPressed( 2 );
        boolean leftHeld = Game.isKeyHeld( 4 );
        boolean rightHeld = Game.isKeyHeld( 8 );
        boolean upHeld = Game.isKeyHeld( 1 );
        boolean downHeld = Game.isKeyHeld( 2 );
        boolean wasInWater = underwater;

        underwater = floodActor != null && posY + (hitBox[ 1 ] << 8) >= floodActor.posY;

        if( underwater )
        {
            if( !wasInWater )
            {
                air = 43;
                breathTicks = 2;
            }
            else
            {
                breathTicks--;

                if( breathTicks == 0 )
                {
                    if( air > 0 )
                    {
                        air--;
                    }

                    breathTicks = 2;

                    if( air == 0 )
                    {
                        health = 0;
                    }

                    Game.hudDirty |= 0x10;
                }
            }
        }
        else if( wasInWater )
        {
            Game.hudDirty |= 2;
        }

        if( Game.cheatsEnabled && Game.isKeyTyped( 2048 ) )
        {
            Game.godMode = !Game.godMode;
            Game.cheatMessageTimer = Game.MESSAGE_TIME;
        }

        if( Game.cameraTarget != this && health > 0 )
        {
            return;
        }

        if( health <= 0 )
        {
            if( parent != null && parent.kind == 7 )
            {
                parent.setAnim( 15 );
                parent = null;
            }

            if( velY <= 0 && animId != 31 && animId != 32 )
            {
                posY += hitBox[ 3 ] << 8;

                if( isSolid( probeFloorTile( false ) ) )
                {
                    setAnim( 31 );
                }
                else
                {
                    setAnim( 32 );
                    velX = 0;
                    accelX = 0;
                    velY = underwater && air == 0 ? 0 : 4096;
                    accelY = 0;
                }
            }
        }

        if( aimAngle == -48879 && animId != 31 )
        {
            posY += 2048;

            if( (posY >> 8) % 176 < 32 )
            {
                health = 0;
                posY += hitBox[ 3 ] << 8;
                startAnim( 31, -1, (byte) 2 );
            }
            return;
        }

        if( limitRight == -48879 )
        {
            velX = 0;
            velY = 0;
            return;
        }

        if( weapon != 1 && upPressed && (animId == 0 || animId == 25) )
        {
            Actor door = findNearby( 2, 7, 0, 22, -1 );

            if( door != null )
            {
                if( door.parent != null )
                {
                    return;
                }

                byte left = hitBox[ 0 ];
                byte right = hitBox[ 2 ];
                int x = posX >> 8;
                boolean facing = this.flipX;

                if( animId == 25 )
                {
                    facing = !facing;
                }

                if( x + left >= (door.posX >> 8) + door.hitBox[ 0 ] && x + right <= (door.posX >> 8) + door.hitBox[ 2 ] || facing && door.posX <= posX
                        || !facing && door.posX >= posX )
                {
                    door.parent = this;
                    door.setAnim( 22 );
                    limitRight = -48879;
                    aimAngle = posX;

                    int row = ((posY >> 8) - 4) / 16;

                    for( int col = ((posX >> 8) + hitBox[ 0 ]) / 16; col <= ((posX >> 8) + hitBox[ 2 ]) / 16; col++ )
                    {
                        if( Game.tileAt( col, row ) == 9 )
                        {
                            aimAngle = col * 16 + (door.posX <= posX ? -hitBox[ 2 ] - 1 : 17 - hitBox[ 0 ]) << 8;

                            if( door.posX <= posX )
                            {
                                return;
                            }
                        }
                    }
                    return;
                }
            }
        }

        if( weapon != 0 && (friendly || animId != 0 && animId != 7 && animId != 6 && animId != 47 && animId != 52) )
        {
            weapon = 0;
            Game.hudDirty |= 1;
        }

        if( animId == 0 || animId == 47 )
        {
            if( Game.isKeyPressed( 16384 ) && !friendly )
            {
                toggleWeapon();
            }

            if( weapon != 0 )
            {
                if( upHeld )
                {
                    if( lastState < 13824 )
                    {
                        lastState += 768;
                    }
                    return;
                }

                if( downHeld )
                {
                    if( lastState > -3840 )
                    {
                        lastState -= 768;
                    }
                    return;
                }

                if( Game.isKeyPressed( 1048576 ) )
                {
                    performAction( 1048576 );
                }
                else if( Game.isKeyPressed( 16 ) )
                {
                    toggleWeapon();
                }
            }

            if( !this.flipX && leftHeld || this.flipX && rightHeld )
            {
                if( weapon != 0 )
                {
                    if( leftHeld && !checkWallX( -11, true ) || rightHeld && !checkWallX( 1, true ) )
                    {
                        this.flipX = !this.flipX;
                        boolean ledge = checkLedge( 0, -1 );
                        this.flipX = !this.flipX;

                        if( ledge )
                        {
                            setAnim( animId == 0 ? 9 : 53 );
                        }
                        else
                        {
                            startAnim( animId == 0 ? 6 : 52, -1, (byte) 1 );
                            velX = -velX;
                        }
                    }
                }
                else
                {
                    setAnim( animId == 0 ? 9 : 53 );
                }
                return;
            }

            if( Game.isKeyPressed( 10416 ) )
            {
                performAction( Game.pressedKeys );
                return;
            }
        }

        switch( animId )
        {
            case 0:
                velX = 0;

                if( parent != null && parent.kind == 4 && Game.isKeyPressed( 1048576 ) )
                {
                    parent.setAnim( 2 );
                    setAnim( 47 );
                    return;
                }

                if( secondUpdate != -48879 && checkPush() )
                {
                    break;
                }

                if( tickTimer( 30 ) && !Game.anyKeyHeld() )
                {
                    setAnim( 7 );
                    break;
                }

                if( Game.isKeyPressed( 1048576 ) )
                {
                    Actor lever = findNearby( 2, 7, 0, 36, 36 );

                    if( lever != null && lever.health != -48879 )
                    {
                        Game.savedFlags[ lever.typeId ] = 1;
                        parent = lever;
                        lever.health = -48879;
                        limitRight = 1;
                        spinCount = 10;
                        setAnim( 38 );
                        break;
                    }

                    Actor enemy = findNearby( 7, this.flipX ? 1 : 2, 1, -1, -1 );

                    if( enemy == null )
                    {
                        performAction( 1048576 );
                        break;
                    }

                    parent = enemy;
                    setAnim( 39 );
                    this.flipX = !this.flipX;
                    enemy.flipX = this.flipX;
                    enemy.setAnim( 20 );
                    enemy.posX = posX;
                    break;
                }

                if( !leftPressed && !leftHeld && !rightPressed && !rightHeld )
                {
                    if( upPressed )
                    {
                        posX -= 1536;
                        boolean onVent = onTile( 8 );
                        posX += 1536;

                        if( !onVent )
                        {
                            posX += 1536;
                            onVent = onTile( 8 );
                            posX -= 1536;
                        }

                        if( onVent )
                        {
                            startAnim( 28, 0, (byte) 2 );
                            posX = targetX;

                            Actor hint = findInGroup( 19, 1, 1 );

                            if( hint != null )
                            {
                                hint.alive = false;
                            }
                            break;
                        }

                        posX -= 1536;
                        boolean onLadder = onTile( 2 );
                        posX += 1536;

                        if( !onLadder )
                        {
                            posX += 1536;
                            onLadder = onTile( 2 );
                            posX -= 1536;
                        }

                        if( onLadder )
                        {
                            limitRight = 0;
                            setAnim( 38 );
                            posX = targetX;
                            break;
                        }

                        if( tryGrabAbove() )
                        {
                            break;
                        }

                        if( findLedge( 1, 1, 1 ) )
                        {
                            posX = targetX - (hitBoxEdge( true ) << 8);
                            startAnim( 35, 0, (byte) 2 );
                            break;
                        }

                        climbEndAnim = 17;

                        if( findClimbLedge() )
                        {
                            waitTimer = 11;
                            setAnim( 37 );
                            posX += hitBox[ 2 ];
                            break;
                        }

                        if( secondUpdate == -48879 )
                        {
                            setAnim( 8 );
                            break;
                        }

                        climbEndAnim = -1;
                        waitTimer = 13;
                        limitLeft = posY;
                        setAnim( 37 );
                        break;
                    }

                    if( downPressed )
                    {
                        int tile = probeFloorTile( false );

                        if( !isSolid( tile ) && tile != 2 )
                        {
                            break;
                        }

                        startAnim( 47, 0, (byte) 2 );
                    }
                    break;
                }

                setAnim( 6 );
                break;

            case 1:
                if( tickTimer( 50 ) )
                {
                    setAnim( 7 );
                    break;
                }

                if( Game.isKeyPressed( 1048576 ) && findNearby( 7, this.flipX ? 1 : 2, 1, -1, -1 ) != null )
                {
                    setAnim( 0 );
                    update();
                    return;
                }

            case 48:
                if( frameTimer < 0 )
                {
                    if( Game.isKeyPressed( 1048576 ) )
                    {
                        slideSpeed = 0;
                        startAnim( animId, 1, (byte) 2 );
                    }
                    else if( animId == 1 && downPressed )
                    {
                        startAnim( 48, 1, (byte) 4 );
                    }
                    else if( animId == 48 && upPressed )
                    {
                        startAnim( standUp() ? 1 : 48, 1, (byte) 4 );
                    }
                    else if( Game.anyKeyHeld() )
                    {
                        if( !this.flipX && Game.isKeyPressed( 2080 ) || this.flipX && Game.isKeyPressed( 8320 ) )
                        {
                            break;
                        }

                        if( animId == 1 )
                        {
                            standUp();
                        }
                        else
                        {
                            startAnim( 47, -1, (byte) 2 );
                        }

                        updatePlayer();
                        break;
                    }
                }

            case 4:
            case 51:
                {
                    int burst = animId != 1 && animId != 48 ? 0 : 1;

                    if( (frameIndex & 1) != 0 && (burst != 0 || slideSpeed < 2) && frameTimer >= 0 )
                    {
                        rounds--;
                        Game.stats[ 1 ]++;

                        if( burst != 0 )
                        {
                            spawn( 12, 3, 3 );
                        }

                        Game.hudDirty |= 1;
                        slideSpeed++;
                    }
                    else
                    {
                        stuckCounter = -1;

                        if( this.animEnded || slideSpeed++ == 2 && burst == 0 )
                        {
                            if( rounds == 0 )
                            {
                                if( clips > 0 )
                                {
                                    Game.hudDirty |= 1;
                                    waitTimer = 0;
                                    rounds = 7;
                                    clips--;
                                    setAnim( animId != 48 && animId != 51 ? 2 : 49 );
                                }
                                else
                                {
                                    startAnim( animId != 48 && animId != 51 ? 0 : 47, -1, (byte) 2 );
                                }
                            }
                            else if( burst == 0 )
                            {
                                startAnim( animId == 4 ? 3 : 50, frameIndex >> 1, (byte) 4 );
                                aimAndFire();
                            }

                            if( burst != 0 && this.animEnded )
                            {
                                startAnim( animId, 1, (byte) 4 );
                            }
                        }
                    }
                    break;
                }

            case 2:
            case 49:
                if( this.animEnded )
                {
                    if( waitTimer == 0 )
                    {
                        startAnim( animId == 49 ? 48 : 1, 1, (byte) 4 );
                    }
                    else
                    {
                        startAnim( animId == 49 ? 47 : 0, -1, (byte) 2 );
                    }

                    Game.hudDirty |= 1;
                }
                break;

            case 3:
            case 50:
                if( Game.isKeyPressed( 26812 ) )
                {
                    if( this.flipX && Game.isKeyPressed( 8320 ) || !this.flipX && Game.isKeyPressed( 2080 ) )
                    {
                        return;
                    }

                    if( Game.isKeyPressed( 160 ) )
                    {
                        aimAngle = 45;
                        break;
                    }

                    if( Game.isKeyPressed( 10240 ) )
                    {
                        aimAngle = 135;
                        break;
                    }

                    startAnim( animId == 3 ? 0 : 47, -1, (byte) 2 );

                    if( !Game.isKeyPressed( 10416 ) )
                    {
                        update();
                    }
                    break;
                }

                if( Game.isKeyPressed( 1048576 ) )
                {
                    Actor shot = spawn( 12, 3, 0 );

                    if( shot != null )
                    {
                        shot.startAnim( 3, frameIndex, (byte) 4 );
                    }

                    slideSpeed = 0;
                    startAnim( animId == 3 ? 4 : 51, frameIndex << 1, (byte) 0 );
                    break;
                }

                if( upHeld || downHeld )
                {
                    aimAngle += upHeld ? -2 : 2;
                }

                aimAndFire();
                break;

            case 5:
                alertNearby( 1 );

                if( Game.gameMode != 20 && stepDownLedge( 10 ) || checkLedge( 0, 33 ) || checkPush() )
                {
                    break;
                }

                if( Game.gameMode == 20 )
                {
                    if( this.animEnded )
                    {
                        setAnim( 5 );
                    }
                    break;
                }

                if( !this.animEnded && frameIndex != 3 || (leftHeld || !this.flipX) && (rightHeld || this.flipX) )
                {
                    break;
                }

                setAnim( 10 );
                break;

            case 6:
                if( Game.gameMode != 20 && stepDownLedge( 0 ) || checkLedge( 0, 33 ) || checkPush() )
                {
                    break;
                }

                if( weapon != 0 )
                {
                    this.flipX = !this.flipX;
                    boolean stepped = stepDownLedge( 0 );
                    boolean ledge = checkLedge( 0, -1 );
                    this.flipX = !this.flipX;

                    if( ledge || stepped )
                    {
                        if( ledge )
                        {
                            setAnim( 9 );
                        }
                        break;
                    }
                }

                if( frameIndex == 3 )
                {
                    if( !Game.isKeyPressed( 1097731 ) && (!this.equipped || rounds <= 0 || !Game.isKeyPressed( 10416 )) )
                    {
                        if( Game.gameMode != 20 && (!leftPressed && !leftHeld || !this.flipX) && (!rightPressed && !rightHeld || this.flipX) )
                        {
                            if( !leftHeld && !rightHeld )
                            {
                                startAnim( 6, frameIndex, (byte) 4 );
                                velX = 0;
                                break;
                            }

                            if( weapon != 0 )
                            {
                                startAnim( 6, frameIndex, (byte) 2 );
                                velX = -velX;
                                break;
                            }

                            setAnim( 9 );
                            break;
                        }

                        startAnim( 6, frameIndex, (byte) 2 );
                        break;
                    }

                    setAnim( 0 );
                    update();
                    return;
                }

                if( this.animEnded )
                {
                    if( Game.gameMode == 20 )
                    {
                        setAnim( 6 );
                        break;
                    }

                    setAnim( leftHeld && this.flipX || rightHeld && !this.flipX ? 5 : 0 );
                }
                break;

            case 7:
                if( !this.animEnded && !Game.anyKeyHeld() )
                {
                    break;
                }

                setAnim( 0 );
                update();
                break;

            case 8:
            case 55:
                {
                    int standing = animId == 8 ? 1 : 0;

                    if( this.flipX && rightHeld || !this.flipX && leftHeld )
                    {
                        setAnim( standing != 0 ? 9 : 53 );
                        break;
                    }

                    if( downPressed )
                    {
                        if( standing != 0 )
                        {
                            setAnim( 47 );
                            break;
                        }

                        secondUpdate = -48879;
                        animId = 47;
                        update();
                        break;
                    }

                    int canGrab = Game.isKeyPressed( 1048576 ) && findNearby( 7, this.flipX ? 1 : 2, 1, -1, -1 ) != null ? 1 : 0;

                    if( standing != 0 && (upPressed || canGrab != 0) || ((Game.isKeyPressed( 16 ) || Game.isKeyPressed( 2080 ) && this.flipX
                            || Game.isKeyPressed( 8320 ) && !this.flipX) && !friendly) | Game.isKeyPressed( 1048576 ) && (rounds > 0 || clips > 0) )
                    {
                        secondUpdate = -48879;

                        if( !upPressed && canGrab == 0 && (!this.equipped || rounds <= 0 && clips <= 0) )
                        {
                            break;
                        }

                        startAnim( animId == 8 ? 0 : 47, -1, (byte) 2 );

                        if( !upPressed && canGrab == 0 )
                        {
                            posX += this.flipX ? 1536 : -1536;
                        }

                        this.animEnded = true;
                        update();
                        break;
                    }

                    if( standing == 0 && upPressed )
                    {
                        if( onTile( 2 ) )
                        {
                            secondUpdate = -48879;
                            animId = 47;
                            update();
                            break;
                        }

                        standUp();
                    }
                    break;
                }

            case 9:
            case 53:
                if( frameIndex == (animId == 9 ? 1 : 2) )
                {
                    this.flipX = !this.flipX;
                }

                if( this.animEnded )
                {
                    startAnim( animId == 9 ? 0 : 47, animId == 9 ? 0 : 1, (byte) 2 );
                }
                break;

            case 10:
                if( this.animEnded )
                {
                    setAnim( 0 );
                }
                break;

            case 11:
                if( climbEndAnim == 17 || climbEndAnim == 16 )
                {
                    posX = targetX - (hitBoxEdge( true ) << 8);
                    posY = targetY - velY - (hitBox[ 1 ] << 8);
                }

                if( climbEndAnim == 34 )
                {
                    posX = targetX << 8;
                }

                if( posY + (hitBox[ 1 ] << 8) - targetY < 4096 )
                {
                    if( climbEndAnim == 17 && frameIndex == 0 )
                    {
                        startAnim( 11, 1, (byte) 2 );
                    }
                    else
                    {
                        setAnim( climbEndAnim );
                    }

                    posY = targetY - (hitBox[ 1 ] << 8);

                    if( climbEndAnim == 34 )
                    {
                        posY -= 512;
                    }

                    if( climbEndAnim == 46 )
                    {
                        posX = targetX;
                        posY = targetY;
                        break;
                    }

                    velY = 0;
                }
                break;

            case 13:
            case 14:
            case 15:
                checkWaterSplash();

                if( !tryClimbLadder() && !tryGrabLedge() )
                {
                    if( velY != 0 && isSolid( floorHit ) )
                    {
                        waitTimer = 0;
                        setAnim( 37 );
                        break;
                    }

                    if( animId != 15 && this.animEnded )
                    {
                        startAnim( animId + 1, 0, (byte) 2 );
                    }

                    if( posY > limitLeft + 1536 )
                    {
                        velY = 5376;
                    }

                    if( posY > limitLeft + 1536 + 4096 )
                    {
                        int jumpStartY = limitLeft;

                        startAnim( 33, -1, (byte) 2 );
                        posX -= hitBox[ 4 ] << 8;
                        limitLeft = jumpStartY;
                        posY -= hitBox[ 3 ] << 8;
                        velY = 3072;
                        velX = this.flipX ? -2048 : 2048;
                    }
                }
                break;

            case 16:
                clampAnim = true;

                if( frameIndex == 1 && isSolid( Game.tileAt( ((posX >> 8) + (this.flipX ? hitBox[ 0 ] - 1 : hitBox[ 2 ] + 1)) / 16,
                        ((posY >> 8) + hitBox[ 1 ] + 24) / 16 ) ) )
                {
                    this.animEnded = true;
                }

                if( this.animEnded )
                {
                    setAnim( 17 );

                    if( timerA == 57005 )
                    {
                        this.animEnded = true;
                        Game.heldKeys |= 2;
                        update();
                    }
                }
                break;

            case 17:
                clampAnim = true;

                if( !this.animEnded )
                {
                    break;
                }

                if( downPressed )
                {
                    int hangY = posY - (hitBox[ 3 ] << 8);

                    startAnim( 33, 4, (byte) 2 );
                    limitLeft = hangY;
                    posX -= hitBox[ this.flipX ? 4 : 2 ] << 8;
                    posY -= hitBox[ 3 ] << 8;
                    timerA = 0;
                    break;
                }

                if( upPressed )
                {
                    if( isPassable( Game.tileAt( ((posX >> 8) + (this.flipX ? hitBox[ 0 ] - 1 : hitBox[ 2 ] + 1)) / 16,
                            ((posY >> 8) + hitBox[ 1 ] - 1) / 16 - 1 ) ) )
                    {
                        setAnim( 18 );
                    }
                    break;
                }

                if( findNearby( 7, this.flipX ? 5 : 6, 1, -1, -1 ) != null )
                {
                    Game.showMessage( 90 );

                    if( Game.isKeyPressed( 1048576 ) )
                    {
                        startAnim( 24, 0, (byte) 2 );
                    }
                    break;
                }

                Game.hintTimer = 0;
                break;

            case 18:
                posY = targetY - (attackBox[ 3 ] << 8);
                clampAnim = true;

                if( this.animEnded )
                {
                    if( reverse )
                    {
                        setAnim( 17 );
                        posY = targetY - (hitBox[ 1 ] << 8);
                        break;
                    }

                    startAnim( 47, -1, (byte) 1 );
                    posY = targetY - 1;
                    posX = targetX - (hitBoxEdge( false ) << 8);
                    clampAnim = !standUp();
                }
                break;

            case 19:
                if( this.animEnded )
                {
                    if( reverse )
                    {
                        waitTimer = 1;
                        startAnim( 21, 0, (byte) 5 );
                        posY = targetY - (hitBox[ 1 ] << 8);
                        break;
                    }

                    if( Game.levelId == 0 && posX / 4096 == 37 )
                    {
                        this.flipX = false;
                    }

                    standUp();
                }
                break;

            case 20:
                {
                    velX = 0;

                    if( findNearby( 7, 3, 1, -1, -1 ) != null )
                    {
                        Game.showMessage( 90 );
                    }
                    else
                    {
                        Game.hintTimer = 0;
                    }

                    if( frameIndex >= 2 )
                    {
                        velX = this.flipX ? -768 : 768;
                    }

                    int tile = Game.tileAt( ((posX >> 8) + (this.flipX ? attackBox[ 0 ] - 1 : attackBox[ 2 ] + 1)) / 16, ((posY >> 8) + attackBox[ 1 ]) / 16 );

                    if( tile != 4 && tile != 5 )
                    {
                        this.animEnded = true;
                    }

                    if( this.animEnded )
                    {
                        if( leftHeld && this.flipX || rightHeld && !this.flipX )
                        {
                            startAnim( 20, 0, (byte) 2 );
                        }
                        else
                        {
                            setAnim( 34 );
                        }

                        posX += attackBox[ 0 ] + attackBox[ 2 ] << 7;
                        velX = 0;
                    }
                    break;
                }

            case 21:
                {
                    if( Game.isKeyTyped( 2 ) && velY >= 0 )
                    {
                        limitLeft = posY;
                        startAnim( 23, 0, (byte) 2 );
                        break;
                    }

                    if( waitTimer == 1 )
                    {
                        this.animEnded = true;
                        waitTimer = 0;
                    }

                    if( velY < 0 && isPassable( probeFloorTile( true ) ) )
                    {
                        startAnim( 19, 0, (byte) 2 );
                        posX = targetX;
                        posY = targetY;
                        break;
                    }

                    if( velY > 0 && isSolid( probeFloorTile( false ) ) )
                    {
                        downHeld = true;
                        this.animEnded = true;
                    }

                    if( !this.animEnded )
                    {
                        break;
                    }

                    if( upHeld && velY <= 0 || downHeld && velY >= 0 )
                    {
                        if( !upHeld || !isSolid( probeFloorTile( true ) ) )
                        {
                            if( frameIndex == 0 )
                            {
                                startAnim( 21, 0, (byte) 2 );
                            }
                            else
                            {
                                startAnim( 21, -1, (byte) 3 );
                            }

                            velY = upHeld ? -1024 : 1024;
                        }

                        if( downHeld )
                        {
                            if( isSolid( probeFloorTile( false ) ) )
                            {
                                startAnim( 38, 0, (byte) 1 );
                                posY = targetY;
                                break;
                            }

                            if( probeFloorTile( false ) != 2 )
                            {
                                setAnim( 23 );
                            }
                        }
                        break;
                    }

                    Actor enemy = findNearby( 7, 3, 1, -1, -1 );

                    if( velY != 0 )
                    {
                        enemy = null;
                    }

                    if( enemy != null )
                    {
                        if( Game.isKeyPressed( 1048576 ) )
                        {
                            waitTimer = 21;
                            limitLeft = frameIndex;
                            this.flipX = frameIndex != 0;
                            startAnim( 22, 0, (byte) 2 );
                            break;
                        }

                        if( enemy.animId < 17 && limitRight != -48879 )
                        {
                            Game.showMessage( 90 );
                            break;
                        }

                        Game.hintTimer = 0;
                        break;
                    }

                    if( !leftPressed && !rightPressed )
                    {
                        frameTimer = -1;
                        velY = 0;
                        break;
                    }

                    hitBox[ 0 ] -= 4;
                    hitBox[ 2 ] += 4;

                    int savedX = posX;
                    int canDrop = leftPressed && !checkWallX( -11, true ) || rightPressed && !checkWallX( 1, true ) ? 1 : 0;

                    hitBox[ 0 ] += 4;
                    hitBox[ 2 ] -= 4;
                    posX = savedX;

                    if( canDrop != 0 )
                    {
                        this.flipX = leftPressed;
                        startAnim( 38, -1, (byte) 1 );
                        waitTimer = -48879;
                        velY = 1024;
                    }
                    break;
                }

            case 22:
                if( this.animEnded )
                {
                    this.flipX = false;
                    startAnim( waitTimer, limitLeft, (byte) 4 );
                    this.animEnded = true;
                }
                break;

            case 23:
                if( isSolid( probeFloorTile( false ) ) )
                {
                    posY = targetY;
                    setAnim( 0 );
                }
                break;

            case 24:
                if( this.animEnded )
                {
                    setAnim( 17 );
                }
                break;

            case 25:
                parent.posX = posX;

                if( velX != 0 && stepDownLedge( 25 ) || !this.animEnded )
                {
                    break;
                }

                velX = 0;
                startAnim( 25, -1, (byte) 2 );

                if( !leftHeld && !rightHeld )
                {
                    if( Game.isKeyPressed( 1048576 ) )
                    {
                        if( parent.health > 0 )
                        {
                            waitTimer = 0;
                            startAnim( 26, 0, (byte) 2 );
                            parent.setAnim( 26 );
                            break;
                        }

                        downPressed = true;
                    }

                    if( downPressed )
                    {
                        slideSpeed = Game.isKeyPressed( 1048576 ) ? 0 : 47;

                        if( parent.health > 0 )
                        {
                            waitTimer = 1;
                            startAnim( 26, 0, (byte) 2 );
                            parent.setAnim( 26 );
                            break;
                        }

                        startAnim( 27, -1, (byte) 1 );
                        parent.startAnim( 25, -1, (byte) 1 );
                    }
                    break;
                }

                if( this.flipX && rightHeld || !this.flipX && leftHeld )
                {
                    posX += hitBox[ 2 ] + hitBox[ 0 ] << 8;
                    waitTimer = 0;
                    setAnim( 40 );
                    parent.setAnim( 24 );
                    break;
                }

                if( checkLedge( 0, 33 ) )
                {
                    waitTimer = 1;
                    setAnim( 40 );
                    break;
                }

                if( (leftHeld && !checkWallX( -11, true ) || rightHeld && !checkWallX( 1, true )) && !stepDownLedge( 25 ) )
                {
                    startAnim( 25, 0, (byte) 2 );
                    parent.startAnim( parent.health > 0 ? 22 : 23, 0, (byte) 2 );
                    velX = 512;

                    if( leftHeld )
                    {
                        velX = -velX;
                    }
                }
                break;

            case 26:
                if( this.animEnded )
                {
                    if( waitTimer == 0 )
                    {
                        startAnim( 25, -1, (byte) 2 );
                        parent.setAnim( 21 );
                        break;
                    }

                    startAnim( 27, -1, (byte) 1 );
                    parent.startAnim( 25, -1, (byte) 1 );
                }
                break;

            case 27:
                if( this.animEnded )
                {
                    if( reverse )
                    {
                        parent = null;
                        this.flipX = !this.flipX;
                        startAnim( slideSpeed, -1, (byte) 2 );
                        break;
                    }

                    startAnim( 25, -1, (byte) 2 );
                    parent.setAnim( 21 );
                }
                break;

            case 28:
                if( this.animEnded )
                {
                    if( reverse )
                    {
                        setAnim( 0 );
                        break;
                    }

                    if( Game.isKeyPressed( 1048576 ) )
                    {
                        Actor enemy = findNearby( 7, 7, 1, -1, -1 );

                        if( enemy != null )
                        {
                            setAnim( 29 );
                            parent = enemy;
                            enemy.startAnim( enemy.animId, enemy.frameIndex, (byte) 4 );
                            enemy.velX = 0;
                            enemy.posX = posX;
                        }
                        break;
                    }

                    if( (Game.heldKeys & 0xe) != 0 )
                    {
                        if( !downPressed )
                        {
                            this.flipX = leftPressed;
                        }

                        startAnim( 28, -1, (byte) 1 );
                    }
                }
                break;

            case 29:
                if( frameIndex == 4 )
                {
                    parent.startAnim( 27, 0, (byte) 2 );
                    break;
                }

                if( this.animEnded )
                {
                    startAnim( 28, -1, (byte) 2 );
                    parent = null;
                }
                break;

            case 30:
            case 57:
                if( this.animEnded )
                {
                    startAnim( lastState, -1, (byte) 2 );
                }
                break;

            case 31:
                health = 0;
                clampAnim = true;

                if( this.animEnded )
                {
                    if( waitTimer == 0 && !isSolid( floorHit ) )
                    {
                        velY = 2048;
                        break;
                    }

                    if( Game.gameMode != 20 )
                    {
                        Game.gameMode = 13;
                        Game.tick = -1;
                    }
                }
                break;

            case 32:
                clampAnim = true;

                if( this.animEnded && (isSolid( floorHit ) || underwater) )
                {
                    Game.tick = -1;
                    Game.gameMode = 13;
                }
                break;

            case 33:
                {
                    if( posY + (hitBox[ 3 ] << 8) - limitLeft > 16384 )
                    {
                        limitRight = 1;
                    }

                    posX += this.flipX ? 1024 : -1024;

                    int fallVelX = velX;
                    int grabbed = limitRight != 0 && tryGrabLedge() ? 1 : 0;

                    posX -= this.flipX ? 1024 : -1024;

                    if( grabbed != 0 )
                    {
                        setAnim( fallVelX == 0 ? 17 : 16 );
                        posY = targetY - (hitBox[ 1 ] << 8);
                        posX = targetX - (hitBoxEdge( true ) << 8);
                        break;
                    }

                    if( tryClimbLadder() || frameIndex != 4 )
                    {
                        break;
                    }

                    checkWaterSplash();

                    if( velY <= 8192 || accelY == 0 )
                    {
                        velY = 8192;
                        accelY = 1024;
                    }

                    checkWallY( 2, true );

                    if( isSolid( floorHit ) )
                    {
                        posY += hitBox[ 3 ] << 8;
                        posX += hitBox[ 4 ] << 8;

                        if( posY < limitLeft + 16384 )
                        {
                            waitTimer = 0;
                            setAnim( 37 );
                            break;
                        }

                        // fall damage depends on the drop height
                        if( posY > limitLeft + 24576 )
                        {
                            waitTimer = 0;
                            health = 0;
                        }
                        else if( posY > limitLeft + 20480 && Game.gameMode == 11 )
                        {
                            health--;

                            if( health == 0 )
                            {
                                waitTimer = 1;
                            }
                        }

                        Game.hudDirty |= 2;
                        setAnim( health == 0 ? 31 : 42 );
                    }
                    break;
                }

            case 34:
                if( downPressed )
                {
                    int bottomY = posY + (hitBox[ 3 ] << 8);

                    startAnim( 33, -1, (byte) 2 );
                    posX -= hitBox[ 4 ] << 8;
                    limitLeft = bottomY;
                    posY -= hitBox[ 3 ] << 8;
                    break;
                }

                if( !leftPressed && !rightPressed )
                {
                    Actor enemy = findNearby( 7, 3, 1, -1, -1 );

                    if( enemy != null && enemy.animId != 18 )
                    {
                        Game.showMessage( 90 );

                        if( Game.isKeyPressed( 1048576 ) )
                        {
                            waitTimer = 34;
                            limitLeft = frameIndex;
                            startAnim( 22, 0, (byte) 2 );
                        }
                        break;
                    }

                    Game.hintTimer = 0;
                    break;
                }

                this.flipX = leftPressed;
                startAnim( 20, 0, (byte) 2 );
                break;

            case 35:
                if( this.animEnded )
                {
                    if( reverse )
                    {
                        setAnim( 0 );

                        if( this.flipX )
                        {
                            posX = targetX - (hitBox[ 0 ] << 8) + 256;
                        }
                        else
                        {
                            posX = targetX - (hitBox[ 2 ] << 8) - 256;
                        }

                        posY = (512 + targetY / 16) * 16 - 256;
                        break;
                    }

                    startAnim( 47, -1, (byte) 1 );
                    posY = targetY - 256;
                    posX = targetX - (hitBoxEdge( false ) << 8);
                    clampAnim = !standUp();
                }
                break;

            case 36:
            case 54:
                if( frameIndex == 1 )
                {
                    spawn( 14, 1, 1 );
                    Game.hudDirty |= 1;
                }

                if( this.animEnded )
                {
                    startAnim( animId == 36 ? 0 : 47, -1, (byte) 2 );
                }
                break;

            case 37:
                if( this.animEnded )
                {
                    startAnim( waitTimer, 0, (byte) 2 );

                    if( animId == 0 )
                    {
                        alertNearby( (posY + (hitBox[ 3 ] << 8) - limitLeft) / 8192 + 1 );
                        tryWallStick( true );
                    }
                }
                break;

            case 38:
                clampAnim = true;

                if( this.animEnded )
                {
                    if( reverse )
                    {
                        if( waitTimer == -48879 )
                        {
                            startAnim( 33, -1, (byte) 2 );
                            limitLeft = posY;
                            limitRight = 1;
                            posY -= hitBox[ 3 ] << 8;
                            velX = this.flipX ? -768 : 768;
                            break;
                        }

                        standUp();
                        break;
                    }

                    if( limitRight == 0 )
                    {
                        waitTimer = 1;
                        startAnim( 21, -1, (byte) 4 );
                        break;
                    }

                    spinCount--;

                    if( spinCount >= 0 )
                    {
                        break;
                    }

                    startAnim( 38, -1, (byte) 1 );

                    if( parent.extraData[ 2 ] >= 0 )
                    {
                        Actor linked = Game.actors[ parent.extraData[ 2 ] ];

                        if( linked.kind == 2 && linked.animId == 11 )
                        {
                            linked.startAnim( 13, 0, (byte) 2 );
                        }
                    }
                    else if( findInGroup( 20, 9, 100 ) != null )
                    {
                        Game.objectiveState = 4;
                    }

                    Actor exit = findInGroup( 2, 5, -1 );

                    if( exit != null && Game.levelId != 7 )
                    {
                        exit.skipDraw = false;
                        Game.savedFlags[ exit.typeId ] = 1;
                    }

                    parent.startAnim( 37, 0, (byte) 2 );
                    parent = null;
                }
                break;

            case 39:
                if( this.animEnded )
                {
                    if( parent == null )
                    {
                        this.flipX = !this.flipX;
                        startAnim( 0, 0, (byte) 2 );

                        if( !backBlocked() )
                        {
                            velX = this.flipX ? 2048 : -2048;
                        }
                        break;
                    }

                    startAnim( 25, -1, (byte) 2 );
                    parent.setAnim( 21 );
                }
                break;

            case 40:
                if( waitTimer == 0 )
                {
                    parent.posX = posX;
                }

                if( frameTimer == 0 )
                {
                    this.flipX = !this.flipX;
                }

                if( this.animEnded )
                {
                    parent.flipX = this.flipX;

                    if( waitTimer == 0 )
                    {
                        startAnim( 25, -1, (byte) 2 );
                        velX = 0;
                        break;
                    }

                    this.flipX = !this.flipX;
                    setAnim( 0 );
                    parent.flipX = this.flipX;
                    parent.setAnim( 18 );

                    if( this.flipX )
                    {
                        posX = targetX + (hitBox[ 2 ] << 8);
                        parent.posX = targetX - (parent.hitBox[ 2 ] << 8) - 256;
                    }
                    else
                    {
                        posX = targetX + (hitBox[ 0 ] << 8);
                        parent.posX = targetX - (parent.hitBox[ 0 ] << 8) + 256;
                    }

                    parent = null;
                }
                break;

            case 41:
                if( this.animEnded )
                {
                    posY = targetY;

                    int edgeX = targetX;

                    standUp();
                    posX = edgeX - (hitBoxEdge( false ) << 8);
                }
                break;

            case 42:
                clampAnim = true;

                if( frameIndex == 1 && posY + (hitBox[ 3 ] << 8) > limitLeft + 4096 )
                {
                    alertNearby( (posY + (hitBox[ 3 ] << 8) - limitLeft) / 8192 + 1 );
                    loudLanding = true;
                }

                if( this.animEnded )
                {
                    loudLanding = false;
                    setAnim( 0 );
                    tryWallStick( true );
                }
                break;

            case 43:
                if( waitTimer <= 0 )
                {
                    onHit( parent );
                    waitTimer = 3;
                }

                waitTimer--;

                if( parent.animId != 8 )
                {
                    setAnim( 0 );
                    parent = null;
                    break;
                }

                if( Game.isKeyTyped( 1048576 ) )
                {
                    setAnim( 44 );
                }
                break;

            case 44:
            case 45:
                if( this.animEnded )
                {
                    setAnim( 0 );
                    parent.flipX = this.flipX;
                    parent.onHit( this );
                    parent = null;
                }
                break;

            case 46:
                {
                    int col = ((posX >> 8) + hitBox[ 4 ]) / 16;
                    int row = ((posY >> 8) + hitBox[ 1 ] + 4) / 16;

                    if( Game.tileAt( col, row - 1 ) != 3 && Game.tileAt( col, row ) != 3 && Game.tileAt( col, row + 1 ) != 3 )
                    {
                        timerA = 57005;
                        setAnim( 16 );
                    }
                    break;
                }

            case 47:
                clampAnim = true;

                if( this.animEnded )
                {
                    if( reverse )
                    {
                        standUp();
                        break;
                    }

                    if( parent != null && parent.kind == 4 && (parent.animId != 1 || parent.animId == 1 && Game.isKeyPressed( 1048576 )) )
                    {
                        parent.setAnim( 2 );
                        Game.cameraTarget = parent;
                        Game.cameraMode = 1;
                        Game.viewWidth = 208;
                        Game.viewHeight = 208;
                        setAnim( 58 );
                        break;
                    }

                    if( Game.isKeyPressed( 1048576 ) )
                    {
                        if( standUp() )
                        {
                            parent = findNearby( 7, 7, -1, -1, -1 );
                        }

                        startAnim( 47, -1, (byte) 2 );

                        if( parent != null )
                        {
                            this.flipX = parent.flipX;
                            setAnim( 27 );
                            parent.setAnim( 25 );
                            break;
                        }

                        performAction( 1048576 );
                        break;
                    }

                    if( !leftHeld && !rightHeld )
                    {
                        if( upPressed )
                        {
                            if( onTile( 2 ) )
                            {
                                limitRight = 0;
                                setAnim( 38 );
                                posX = targetX;
                                break;
                            }

                            if( standUp() )
                            {
                                startAnim( 47, 0, (byte) 1 );
                            }
                            break;
                        }

                        if( downHeld )
                        {
                            posX -= 1536;
                            int onLadder = probeFloorTile( false ) == 2 ? 1 : 0;
                            posX += 1536;

                            if( onLadder == 0 )
                            {
                                posX += 1536;
                                onLadder = probeFloorTile( false ) == 2 ? 1 : 0;
                                posX -= 1536;
                            }

                            if( onLadder != 0 )
                            {
                                startAnim( 19, -1, (byte) 1 );
                                posX = targetX;
                                break;
                            }

                            setFacing( !this.flipX );
                            posX += this.flipX ? -1024 : 1024;

                            boolean deepLedge = checkLedge( 3, 33 );
                            int shallowLedge = !deepLedge && checkLedge( 0, 33 ) ? 1 : 0;

                            posX -= this.flipX ? -1024 : 1024;
                            setFacing( !this.flipX );

                            if( !deepLedge && shallowLedge == 0 )
                            {
                                break;
                            }

                            startAnim( deepLedge ? 18 : 35, -1, (byte) 1 );

                            if( deepLedge )
                            {
                                posX = targetX - (attackBox[ 0 ] << 8);

                                if( !this.flipX )
                                {
                                    posX -= 768;
                                }
                            }
                            else
                            {
                                posX = targetX - (hitBoxEdge( false ) << 8);
                            }

                            posY -= hitBox[ 3 ] << 8;
                            break;
                        }

                        if( secondUpdate != -48879 && !checkPush() )
                        {
                            break;
                        }

                        setAnim( 55 );
                        break;
                    }

                    setAnim( 52 );
                }
                break;

            case 52:
                if( (velX < 0 && !this.flipX || velX > 0 && this.flipX) && backBlocked() )
                {
                    startAnim( 47, -1, (byte) 2 );
                }

                if( !stepDownLedge( 47 ) && !checkLedge( 0, 33 ) && !checkPush() )
                {
                    if( (this.flipX && Game.isKeyTyped( 4 ) || !this.flipX && Game.isKeyTyped( 8 )) && !onTile( 6 ) )
                    {
                        setAnim( 56 );
                    }

                    if( this.animEnded && (!leftHeld || !this.flipX || velX >= 0) && (!rightHeld || this.flipX || velX <= 0) )
                    {
                        startAnim( 47, -1, (byte) 2 );
                    }
                }
                break;

            case 56:
                if( !checkLedge( 0, 33 ) && !checkPush() && this.animEnded )
                {
                    startAnim( 47, -1, (byte) 2 );
                }
                break;

            default:
                break;
        }

        secondUpdate = 0;
    }

}
