import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All of the game's state is static; GameCanvas.step calls update once a tick.
 */
public class Game
{
    /**
     * The first staticActorCount entries go by chunk index, null where a chunk was collected; the
     * 15 slots after them start empty.
     */
    static Actor[] 	actors;
    static int 	staticActorCount;
    /**
     * groupStart[k] is the first chunk of kind k or above, so kind k holds chunks groupStart[k] up
     * to groupStart[k + 1] - 1.
     */
    static int[] 	groupStart;
    static SpriteFrame[] 	actorTypes;

    static Actor 	hero;
    static Actor 	cameraTarget;
    static Actor 	countdownActor;
    static Actor 	activeDialogue;
    static Actor 	activeTrigger;

    static byte[] 	mapData;
    static int[] 	mapOffsets;
    static byte[] 	tileMap;
    static int 	mapWidth;
    static int 	mapHeight;

    static int[][] 	markerPoints;
    static int[] 	activeMarker;
    static int 	activeMarkerId;
    static boolean 	markerVisible;
    static int 	drawnMarkerId;
    // markerVisible as the back buffer was last drawn
    static boolean 	mapMarkerVisible;

    /**
     * One byte per actor typeId, set to 1 once a trigger or dialogue has run; with 96 entries
     * those ids must stay under 96.
     */
    static byte[] 	savedFlags;
    static byte[] 	loadedFlags;
    static boolean 	restoring;
    static int 	savePosX;
    static int 	savePosY;
    static int 	saveAnim;
    static int 	saveCheckpointId;
    static boolean 	exitReached;
    // the actor chunks as the last checkpoint saved them
    static byte[] 	checkpointData;

    static int 	gameMode;
    static int 	levelId;
    static int 	difficulty;
    static boolean 	demoMode;
    static boolean 	godMode;
    static boolean 	cheatsEnabled;
    static int 	cheatMessageTimer;
    static boolean 	alarmEnabled;
    static int 	alertTimer;
    static int 	noiseLevel;
    static int 	noiseTick;
    static int 	tick;
    static int 	objectiveState;
    static boolean 	powerOn;
    static boolean 	stealthMode;
    static boolean 	heroHidden;
    static int[] 	itemCounts = new int[ 19 ];
    static int[] 	stats = new int[ 5 ];

    static long 	currentTime;
    static long 	levelStartTime;
    static long 	timeLimit;
    static long 	pauseStartTime;

    static int 	hintTimer;
    static int 	triggerPage;
    static int 	openDoorId;
    static boolean 	paused;
    static boolean 	redrawNeeded;
    static int 	hudDirty;

    static int 	cameraX;
    static int 	cameraY;
    static int 	cameraMode;
    static int 	viewWidth;
    static int 	viewHeight;

    static int 	pressedKeys;
    static int 	heldKeys;
    static int 	releasedKeys;
    static int 	repeatKeys;

    static Graphics 	graphics;
    static Image 	backBuffer;
    static Image[] 	images;
    static int 	drawMode;
    static PaletteSprite[] 	palettes;

    // the texts by id, the message shown while hintTimer runs, the last page of the running script
    // and the page of the running dialogue
    static String[] 	texts;
    static String 	message;
    static int 	scriptLast;
    static int 	dialoguePage;
    static Font 	font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // where the map in the back buffer was drawn from
    static int 	bufferX;
    static int 	bufferY;

    // ticks an alarm lasts; the alarm lights blink for the last 80
    static final int 	ALARM_TIME = 200;
    static final int 	LEVEL_COUNT = 2;
    // ticks a message stays
    static final int 	MESSAGE_TIME = 30;

    // colour of each tile type, drawn as plain cells
    static final int[] 	tileColors = { 0x101828, 0x808080, 0x8b5a2b, 0xa0a040, 0x606060, 0xa0a0a0, 0x2040c0, 0x000000, 0x404040, 0x804080 };


	/***********************************************************************************
	 Reads the type data of every actor kind, 0..20
	 ************************************************************************************/
    static final void loadActorTypes()
    {
        DataInputStream in = GameCanvas.openResource( "/actors.bin" );

        actorTypes = new SpriteFrame[ 21 ];

        try
        {
            // A failed read ends the loop, and the kinds after it stay null.
            for( int kind = 0; kind < actorTypes.length; kind++ )
            {
                actorTypes[ kind ] = new SpriteFrame();
                actorTypes[ kind ].readFrame( in );
                actorTypes[ kind ].chooseImage();
            }

            in.close();
        }
        catch( Exception e )
        {
            System.out.println( new StringBuffer( "Error loading actor types: " ).append( e ).toString() );
        }
    }

	/***********************************************************************************
	 Reads the texts: one line a text id, in UTF-8
	 ************************************************************************************/
    static final void loadTexts()
    {
        Vector lines = new Vector();

        try
        {
            InputStreamReader in = new InputStreamReader( GameCanvas.openResource( "/texts.txt" ), "UTF-8" );
            StringBuffer line = new StringBuffer();

            // Only '\n' ends a line: a last line without one is dropped, and a '\r' stays in the
            // text. A text's id is its line number from 0.
            for( int c = in.read(); c >= 0; c = in.read() )
            {
                if( c == '\n' )
                {
                    lines.addElement( line.toString() );
                    line.setLength( 0 );
                }
                else
                {
                    line.append( (char) c );
                }
            }

            in.close();
        }
        catch( Exception e )
        {
            System.out.println( new StringBuffer( "Error loading texts: " ).append( e ).toString() );
        }

        // After a read error, the lines read so far are kept.
        texts = new String[ lines.size() ];
        lines.copyInto( texts );
    }

	/***********************************************************************************
	 Loads a level: the tile map, then the actor chunks, grouped by kind
	 ************************************************************************************/
    static final void loadLevel( int id )
    {
        levelId = id;

        try
        {
            // For example /level1.bin: the width and height in cells, two bytes a cell, the chunk
            // count, then the byte length of the chunks and the chunks.
            DataInputStream in = GameCanvas.openResource( new StringBuffer( "/level" ).append( id ).append( ".bin" ).toString() );

            mapWidth = in.readUnsignedShort();
            mapHeight = in.readUnsignedShort();
            tileMap = new byte[ mapWidth * mapHeight * 2 ];
            in.readFully( tileMap );

            staticActorCount = in.readUnsignedShort();
            mapData = new byte[ in.readUnsignedShort() ];
            in.readFully( mapData );
            in.close();
        }
        catch( Exception e )
        {
            System.out.println( new StringBuffer( "Error loading level " ).append( id ).append( ": " ).append( e ).toString() );
            // No actor is built; the actors of the level before stay.
            return;
        }

        // a restart from the checkpoint takes the chunks it saved, and the flags of what was used by then;
        // a fresh start forgets them
        if( restoring )
        {
            // restoring is only set to restart this same level, so the saved copy has this level's
            // length.
            System.arraycopy( checkpointData, 0, mapData, 0, mapData.length );
            System.arraycopy( loadedFlags, 0, savedFlags, 0, savedFlags.length );
        }
        else
        {
            checkpointData = null;
            loadedFlags = new byte[ 96 ];
            savedFlags = new byte[ 96 ];
        }

        // each chunk starts with its own length
        mapOffsets = new int[ staticActorCount ];

        for( int i = 1; i < staticActorCount; i++ )
        {
            // The length counts its own two bytes. For example, lengths 20 and 34 give offsets 0,
            // 20 and 54.
            mapOffsets[ i ] = mapOffsets[ i - 1 ] + readInt( mapData, mapOffsets[ i - 1 ], 2, true );
        }

        // the area a lamp lights: x, y, width and height, after the position
        markerPoints = new int[ staticActorCount ][];

        for( int i = 0; i < staticActorCount; i++ )
        {
            markerPoints[ i ] = new int[ 4 ];

            for( int j = 0; j < 4; j++ )
            {
                // Bytes 10 to 17 of the chunk, as four big-endian shorts.
                markerPoints[ i ][ j ] = readInt( mapData, mapOffsets[ i ] + 10 + j * 2, 2, true );
            }
        }

        // chunks are sorted by kind, so each kind is one group
        groupStart = new int[ 22 ];

        for( int kind = 0, i = 0; kind < groupStart.length; kind++ )
        {
            // The kind is byte 2 of the chunk, compared as a signed byte.
            while( i < staticActorCount && mapData[ mapOffsets[ i ] + 2 ] < kind )
            {
                i++;
            }

            // A kind with no chunks gets the start of the next one, so its group is empty; kinds
            // past the last chunk get staticActorCount.
            groupStart[ kind ] = i;
        }

        // Actor's shared state is tied to one level, so each load clears it.
        Actor.floodActor = null;
        Actor.inputIndicator = null;
        Actor.activePlatform = null;
        Actor.aimTarget = null;
        Actor.aimAngle = 0;
        Actor.underwater = false;
        Actor.timerA = 0;
        Actor.secondUpdate = 0;
        Actor.climbEndAnim = 0;
        Actor.grenadeTime = -1;
        Actor.loudLanding = false;

        activeMarker = null;
        markerVisible = false;
        drawnMarkerId = -1;
        redrawNeeded = true;
        // the alarm's countdown, in the frameTimer that the alarm lights read
        countdownActor = new Actor( -1 );
        alertTimer = 0;
        noiseLevel = 0;
        objectiveState = 0;
        timeLimit = 0;
        activeTrigger = null;
        activeDialogue = null;
        dialoguePage = 0;
        hintTimer = 0;
        // Every part of the HUD is drawn on the first tick.
        hudDirty = 0xff;
        powerOn = true;
        // Only a level that has a chunk of kind 11 has an alarm.
        alarmEnabled = groupStart[ 12 ] > groupStart[ 11 ];

        if( backBuffer == null )
        {
            // It is made once and kept for every level.
            backBuffer = Image.createImage( 208, 176 );
        }

        actors = new Actor[ staticActorCount + 15 ];

        // a chunk whose flags are all set was collected
        for( int i = 0; i < staticActorCount; i++ )
        {
            actors[ i ] = mapData[ mapOffsets[ i ] + 4 ] == -1 ? null : new Actor( i );
        }

        // the hero goes first: the other actors' init reads him
        hero = actors[ groupStart[ 6 ] ];
        // Every level needs a kind 6 chunk that is not collected; the first of that kind is the
        // hero.
        hero.loadData( mapData, mapOffsets[ hero.typeId ] );

        for( int i = 0; i < staticActorCount; i++ )
        {
            if( actors[ i ] != hero && actors[ i ] != null )
            {
                actors[ i ].loadData( mapData, mapOffsets[ i ] );
            }
        }

        cameraTarget = hero;
        cameraMode = 0;
        viewWidth = 176;
        viewHeight = 176;
        gameMode = 11;
        tick = 0;
        currentTime = System.currentTimeMillis();
        levelStartTime = currentTime;
        // A later restart sets this again from checkpointData.
        restoring = false;

        // The camera must be placed before the first map is drawn.
        moveCamera();
        // the level's own music, after an alarm's endless loop
        stopAlarm();
        playSoundLoop( levelId, true );
    }

	/***********************************************************************************
	 One tick of the world: camera and map, the actors, then their frames
	 ************************************************************************************/
    static final void update()
    {
        // Nothing moves or draws while paused, and tick stands still.
        if( paused )
        {
            return;
        }

        currentTime = System.currentTimeMillis();

        // a script holds the world still: a key press turns its page, and after the last one the
        // trigger is done and play goes back to the mode it came from
        if( gameMode == 19 )
        {
            // The page moves only on a press. With first 3 and last 5, texts 3, 4 and 5 show, and
            // the fourth press ends the script.
            if( pressedKeys == 0 || ++triggerPage <= scriptLast )
            {
                drawText( texts[ triggerPage ], 4 );
                drawHud();
                // The actors, the clock and tick all stand still while a script runs.
                return;
            }

            // lastState holds the mode the trigger came from.
            gameMode = activeTrigger.lastState;

            // the level's clock stood still meanwhile
            if( gameMode != 20 )
            {
                levelStartTime += currentTime - pauseStartTime;
            }

            // Marks the trigger used, by its typeId.
            savedFlags[ activeTrigger.typeId ] = 1;
            activeTrigger.alive = false;
            activeTrigger = null;
            // the key that closed the page does nothing more
            pressedKeys = 0;
        }

        // a dialogue's pages turn the same way while the world goes on; then the alarm comes back
        if( gameMode == 20 && pressedKeys != 0 && activeDialogue.extraData[ 5 ] + ++dialoguePage > activeDialogue.extraData[ 6 ] )
        {
            // Texts extraData[5] to extraData[6] are shown. With 10 and 12, the third press takes
            // the sum to 13 and ends the dialogue.
            alertTimer = activeDialogue.waitTimer;
            gameMode = 11;
            savedFlags[ activeDialogue.typeId ] = 1;
            activeDialogue.alive = false;
            activeDialogue = null;
            dialoguePage = 0;
            pressedKeys = 0;
        }

        // the level is complete: on to the next, and after the last back to the first
        if( gameMode == 14 )
        {
            // With LEVEL_COUNT 2, level 1 is followed by level 0. The rest of this tick runs on
            // the new level.
            loadLevel( (levelId + 1) % LEVEL_COUNT );
        }

        // the hero's death has played, or the clock has run out: the level starts again, from the checkpoint once he reached it
        if( gameMode == 13 || timeLimit > 0 && (currentTime - levelStartTime) / 1000 >= timeLimit )
        {
            // timeLimit is in seconds. Without a checkpoint, the level starts fresh.
            restoring = checkpointData != null;
            loadLevel( levelId );
        }

        // the map goes first, so that the beams the actors cast stand on it
        moveCamera();

        // true when the hero hides in a vent that is lit, so that he is seen there
        heroHidden = hero.animId == 28 && isInLight( hero );

        // A noise counts for 4 ticks from noiseTick and then ends at once.
        if( tick - noiseTick >= 4 )
        {
            noiseLevel = 0;
        }

        // a lamp that went out draws its light again when it comes back on; the map below loses it
        if( !markerVisible && drawnMarkerId >= 0 )
        {
            drawnMarkerId = -1;
        }

        // The map is drawn again only when it changed; otherwise the copy in the back buffer is
        // used.
        if( redrawNeeded || markerVisible != mapMarkerVisible || cameraX != bufferX || cameraY != bufferY )
        {
            drawMap( backBuffer.getGraphics(), cameraX, cameraY );
            bufferX = cameraX;
            bufferY = cameraY;
            redrawNeeded = false;
            mapMarkerVisible = markerVisible;
        }

        graphics.setClip( 0, 0, viewWidth, 176 );
        // The copy wipes the actors of the last tick; they are drawn over it below.
        graphics.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );

        // standing still on the moving platform, the hero goes along with it; beside it over nothing, he drops as off an edge
        Actor platform = Actor.activePlatform;
        // Positions are in 1/256 pixels, so >> 8 gives the pixel.
        int x = hero.posX >> 8;
        // The row just below the hero's box: he stands on the platform when it is the platform's
        // top.
        int feet = (hero.posY >> 8) + hero.hitBox[ 3 ] + 1;

        // 0xc is left and right, 0x4 and 0x8 in GameCanvas.keyBit.
        if( platform == null || hero.velX != 0 || isKeyHeld( 0xc ) || feet != (platform.posY >> 8) + platform.hitBox[ 1 ] )
        {
            platform = null;
        }
        else if( x + hero.hitBox[ 2 ] < (platform.posX >> 8) + platform.hitBox[ 0 ] || x + hero.hitBox[ 0 ] >= (platform.posX >> 8) + platform.hitBox[ 2 ] )
        {
            if( hero.animId == 0 && mapTileAt( (x + hero.hitBox[ 0 ]) / 16, feet / 16 ) == 0 && mapTileAt( (x + hero.hitBox[ 2 ]) / 16, feet / 16 ) == 0 )
            {
                hero.startAnim( 33, 0, (byte) 2 );
            }

            platform = null;
        }

        // The platform's x before the actors move.
        int platformX = platform == null ? 0 : platform.posX;

        for( int i = 0; i < actors.length; i++ )
        {
            Actor actor = actors[ i ];

            if( actor == null )
            {
                continue;
            }

            if( actor.alive )
            {
                actor.update();
            }
            else
            {
                actor.destroy();
            }
        }

        if( platform != null )
        {
            // For example, the platform going from 0x1200 to 0x1300 takes the hero one pixel
            // along.
            hero.posX += platform.posX - platformX;
        }

        for( int i = 0; i < actors.length; i++ )
        {
            if( actors[ i ] != null )
            {
                actors[ i ].drawSelf( cameraX, cameraY );
            }
        }

        // floodActor is not in actors, so it moves and draws after all of them, on top.
        if( Actor.floodActor != null )
        {
            Actor.floodActor.update();
            Actor.floodActor.drawSelf( cameraX, cameraY );
        }

        // the checkpoint is done: each level actor saves its state into the chunks a restart takes
        if( exitReached )
        {
            exitReached = false;
            // saving the platform lets it go; it carries the hero all the same
            Actor moving = Actor.activePlatform;

            for( int i = 0; i < staticActorCount; i++ )
            {
                if( actors[ i ] != null )
                {
                    actors[ i ].saveData( mapData, mapOffsets[ i ] );
                }
            }

            Actor.activePlatform = moving;
            // A copy, so that play after the checkpoint leaves it as it was.
            checkpointData = new byte[ mapData.length ];
            System.arraycopy( mapData, 0, checkpointData, 0, mapData.length );
        }

        if( hintTimer > 0 )
        {
            hintTimer--;
            // Drawn after the actors, so the message stays on top.
            drawText( message, 1 );
        }

        if( gameMode == 20 )
        {
            drawText( texts[ activeDialogue.extraData[ 5 ] + dialoguePage ], 4 );
        }

        // the alarm counts down to calm, outside scripts and dialogues
        if( gameMode == 11 )
        {
            // frameTimer counts ticks: ALARM_TIME 200 at 66 ms a tick lasts about 13 seconds.
            if( countdownActor.frameTimer > 0 )
            {
                countdownActor.frameTimer--;

                if( countdownActor.frameTimer == 0 )
                {
                    hudDirty |= 4;
                    stopAlarm();
                }
            }

            alertTimer = countdownActor.frameTimer;
        }

        if( timeLimit > 0 )
        {
            // The clock changes by the second, so it is drawn again every tick.
            hudDirty |= 8;
        }

        if( cheatMessageTimer > 0 )
        {
            cheatMessageTimer--;
            hudDirty |= 0x80;
        }

        drawHud();
        // Counts only ticks that ran the world; pauses and scripts return before it.
        tick++;
    }

	/***********************************************************************************
	 The camera follows its target across, and by whole pages down; the drone's view
	 follows it down too
	 ************************************************************************************/
    static final void moveCamera()
    {
        // x puts the target in the middle of the view.
        int x = (cameraTarget.posX >> 8) - viewWidth / 2;
        int y = cameraTarget.posY >> 8;

        // A 20 cell map is 320 pixels wide, so with viewWidth 176 cameraX stays in 0..144; a map
        // narrower than the view gives 0.
        cameraX = Math.max( 0, Math.min( x, mapWidth * 16 - viewWidth ) );
        // Mode 0 snaps to whole 176 pixel screens: y 200 gives 176. Otherwise the target is kept
        // 88 pixels down, within the map.
        cameraY = cameraMode == 0 ? y - y % 176 : Math.max( 0, Math.min( y - 88, mapHeight * 16 - 176 ) );
    }

	/***********************************************************************************
	 Draws the map seen from world point (x, y): each cell in its type's colour, lighter
	 where it is lit
	 ************************************************************************************/
    static final void drawMap( Graphics g, int x, int y )
    {
        g.setClip( 0, 0, viewWidth, 176 );

        // Cells only partly in view are drawn too: y 8 gives rows 0 to 11.
        for( int row = y / 16; row <= (y + 175) / 16; row++ )
        {
            for( int col = x / 16; col <= (x + viewWidth - 1) / 16; col++ )
            {
                // The type byte indexes tileColors, so it must be 0..9. The 0x303030 never carries
                // between channels, since none is above 0xa0.
                g.setColor( tileColors[ mapTileAt( col, row ) ] + (isLit( col * 16 + 8, row * 16 + 8 ) ? 0x303030 : 0) );
                g.fillRect( col * 16 - x, row * 16 - y, 16, 16 );
            }
        }
    }

	/***********************************************************************************
	 Light: the cells the level marks lit, and the lamp's area while it shines
	 ************************************************************************************/
    static final boolean isLit( int x, int y )
    {
        int index = tileIndex( x / 16, y / 16 );

        // Bit 0x80 of the cell's graphic byte marks the cell as lit.
        if( index >= 0 && (tileMap[ index ] & 0x80) != 0 )
        {
            return true;
        }

        // The lamp's area takes in its left and top edges but not its right and bottom.
        return markerVisible && activeMarker != null && x >= activeMarker[ 0 ] && x < activeMarker[ 0 ] + activeMarker[ 2 ]
                && y >= activeMarker[ 1 ] && y < activeMarker[ 1 ] + activeMarker[ 3 ];
    }

    // an actor is lit where the middle of its box is
    static final boolean isInLight( Actor actor )
    {
        return isLit( (actor.posX >> 8) + actor.hitBox[ 4 ], (actor.posY >> 8) + actor.hitBox[ 5 ] );
    }

    // an enemy has seen the hero: the alarm starts its count again
    static final void raiseAlarm()
    {
        countdownActor.frameTimer = ALARM_TIME;
        hudDirty |= 4;
    }

	/***********************************************************************************
	 Tiles: two bytes a cell, the graphic and the type
	 ************************************************************************************/
    static final int tileIndex( int col, int row )
    {
        if( col < 0 || row < 0 || col >= mapWidth || row >= mapHeight )
        {
            return -1;
        }

        // The index of the graphic byte; the type byte follows it. With width 20, col 3 and row 2
        // give 86.
        return (row * mapWidth + col) * 2;
    }

    // the top of the moving platform is floor where it covers the middle of a cell
    static final int tileAt( int col, int row )
    {
        return platformAt( col, row ) ? 1 : mapTileAt( col, row );
    }

    // outside the map everything is wall
    static final int mapTileAt( int col, int row )
    {
        int index = tileIndex( col, row );

        return index < 0 ? 1 : tileMap[ index + 1 ];
    }

    static final boolean platformAt( int col, int row )
    {
        Actor platform = Actor.activePlatform;

        // Only the row whose top edge is the platform's top, and only cells whose middle lies
        // inside its box.
        return platform != null && row * 16 == (platform.posY >> 8) + platform.hitBox[ 1 ]
                && col * 16 + 8 >= (platform.posX >> 8) + platform.hitBox[ 0 ] && col * 16 + 8 < (platform.posX >> 8) + platform.hitBox[ 2 ];
    }

    // reads 'length' bytes, high byte first when 'bigEndian'
    static final int readInt( byte[] data, int offset, int length, boolean bigEndian )
    {
        int value = 0;

        for( int i = 0; i < length; i++ )
        {
            // Bytes are read unsigned: 0x01 0x2c big-endian gives 300. With length 4, a top byte
            // of 0x80 or more makes the result negative.
            value |= (data[ offset + i ] & 0xff) << 8 * (bigEndian ? length - 1 - i : i);
        }

        return value;
    }

	/***********************************************************************************
	 Keys, as GameCanvas hands them on each tick
	 ************************************************************************************/
    static final boolean isKeyPressed( int mask )
    {
        return (pressedKeys & mask) != 0;
    }

    static final boolean isKeyHeld( int mask )
    {
        return (heldKeys & mask) != 0;
    }

    // a tap: pressed and let go within a few ticks; it counts once, even where an actor runs twice in a tick
    static final boolean isKeyTyped( int mask )
    {
        boolean typed = (repeatKeys & mask) != 0;

        repeatKeys &= ~mask;
        return typed;
    }

    static final boolean anyKeyHeld()
    {
        return heldKeys != 0;
    }

	/***********************************************************************************
	 Texts: a message at the top of the play area, and the pages of scripts and dialogues
	 in a box of 'rows' lines at its foot (one line: the message, at its top)
	 ************************************************************************************/
    static final void showMessage( int id )
    {
        message = texts[ id ];
        hintTimer = MESSAGE_TIME;
    }

    // a trigger that just took the script turns its first page; any other call finds nothing to run
    static final void runScript( int first, int last )
    {
        if( activeTrigger != null && triggerPage < 0 )
        {
            triggerPage = first;
            scriptLast = last;
        }
    }

    static final void drawText( String text, int rows )
    {
        // With a font 12 pixels high, 4 rows start at 122 and the box ends at 174.
        int top = rows == 1 ? 2 : 170 - rows * font.getHeight();

        graphics.setClip( 0, 0, 176, 176 );
        graphics.setFont( font );
        graphics.setColor( 0x102040 );
        graphics.fillRect( 2, top, 172, rows * font.getHeight() + 4 );
        graphics.setColor( 0xffffff );

        // lines break between words
        for( int start = 0, y = top + 2; start < text.length(); y += font.getHeight() )
        {
            int end = text.length();

            // 164 leaves 4 pixels on each side in the 172 pixel box when drawn from x 6.
            while( font.substringWidth( text, start, end - start ) > 164 )
            {
                end = text.lastIndexOf( ' ', end - 1 );
            }

            graphics.drawString( text.substring( start, end ), 6, y, Graphics.TOP | Graphics.LEFT );
            // Skips the space the line broke at.
            start = end + 1;
        }
    }

    static final void drawBeam( int rgb, int x1, int y1, int x2, int y2 )
    {
        graphics.setColor( rgb );
        graphics.drawLine( x1, y1, x2, y2 );
    }

    // a panel: the picture on a ground in the colour of the panel palette chosen (4444 ARGB)
    static final void drawPanel( Image image, int x, int y, int width, int opened )
    {
        // palettes[3] is the panel sprite, in the order GameCanvas loads them.
        int color = palettes[ 3 ].palette[ palettes[ 3 ].activePalette ][ 1 ];

        // Each 4 bit channel is doubled to 8 bits and alpha is dropped: 0x0f84 gives 0xff8844.
        graphics.setColor( (color & 0xf00) * 0x1100 | (color & 0xf0) * 0x110 | (color & 0xf) * 0x11 );
        graphics.fillRect( x, y, width, image.getHeight() + 4 );
        graphics.drawImage( image, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER );
    }

	/***********************************************************************************
	 The HUD below the play area: each part that hudDirty marks is drawn again
	 ************************************************************************************/
    static final void drawHud()
    {
        // The HUD is the 32 rows below the 176 pixel play area.
        graphics.setClip( 0, 176, 176, 32 );
        graphics.setFont( font );

        // health, or the air left under water
        if( (hudDirty & 0x12) != 0 )
        {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 176, 58, 16 );
            graphics.setColor( Actor.underwater ? 0x40a0ff : 0xe03030 );

            // Air shows one bar for every 5, rounded up: 11 gives 3 bars.
            for( int i = 0, count = Actor.underwater ? (Actor.air + 4) / 5 : hero.health; i < count; i++ )
            {
                graphics.fillRect( 2 + i * 6, 180, 4, 8 );
            }
        }

        // lit or dark
        if( (hudDirty & 0x20) != 0 )
        {
            graphics.setColor( hero.onGround ? 0xffff80 : 0x303030 );
            graphics.fillRect( 60, 178, 12, 12 );
        }

        if( (hudDirty & 4) != 0 )
        {
            drawHudText( alertTimer > 0 ? "ALARM" : "", 76, 176, 54, 0xff4040 );
        }

        // the time left, once the keys have started the clock
        if( (hudDirty & 8) != 0 )
        {
            // Never below 0 once the time has run out; 65 seconds left shows 1:05.
            long left = Math.max( 0, timeLimit - (currentTime - levelStartTime) / 1000 );

            drawHudText( timeLimit == 0 ? "" : new StringBuffer().append( left / 60 ).append( left % 60 < 10 ? ":0" : ":" ).append( left % 60 ).toString(),
                    130, 176, 46, 0xffffff );
        }

        // rounds in the clip and spare clips, then grenades: the weapon in use is the bright one
        if( (hudDirty & 1) != 0 )
        {
            drawHudText( hero.equipped ? new StringBuffer( "GUN " ).append( Actor.rounds ).append( '/' ).append( Actor.clips ).toString() : "",
                    2, 192, 62, Actor.weapon == 0 ? 0xffffff : 0x808080 );
            drawHudText( new StringBuffer( "GRENADES " ).append( Actor.grenades ).toString(), 64, 192, 66, Actor.weapon == 1 ? 0xffffff : 0x808080 );
        }

        if( (hudDirty & 0x80) != 0 )
        {
            drawHudText( cheatMessageTimer == 0 ? "" : godMode ? "GOD ON" : "GOD OFF", 130, 192, 46, 0xffff00 );
        }

        // Parts are drawn only when marked; later ticks mark again whatever changes.
        hudDirty = 0;
    }

    // clears a part of the HUD and writes in it
    static final void drawHudText( String text, int x, int y, int width, int rgb )
    {
        graphics.setColor( 0 );
        graphics.fillRect( x, y, width, 16 );
        graphics.setColor( rgb );
        graphics.drawString( text, x, y + 2, Graphics.TOP | Graphics.LEFT );
    }

	/***********************************************************************************
	 Pause: the loop stands still, and so does the level's clock, which a script has
	 already stopped
	 ************************************************************************************/
    static final void pause()
    {
        if( !paused && gameMode != 19 )
        {
            // Only the first pause counts; a second hideNotify keeps the earlier start time.
            pauseStartTime = System.currentTimeMillis();
        }

        paused = true;
    }

    static final void resume()
    {
        if( paused && gameMode != 19 )
        {
            // Being paused for 5000 ms moves the start 5000 ms later, so the limit does not count
            // the pause.
            levelStartTime += System.currentTimeMillis() - pauseStartTime;
        }

        paused = false;
    }

	/***********************************************************************************
	 Sounds go to SoundPlayer's thread; ids 0-7 are music
	 ************************************************************************************/
    static final void playSound( int id )
    {
        playSoundLoop( id, false );
    }

    static final void playSoundLoop( int id, boolean loop )
    {
        try
        {
            // A loop count of -1 plays without end.
            SoundPlayer.players[ id ].setLoopCount( loop ? -1 : 1 );
        }
        catch( Exception e )
        {
            // no player for it (no audio device), or it is playing and keeps its count
        }

        // The request is only recorded here; SoundPlayer's thread starts it.
        SoundPlayer.requestedSound = id;
        SoundPlayer.playing = true;
    }

    // the alarm loops until it is stopped, and SoundPlayer plays nothing else while it does
    static final void stopAlarm()
    {
        // Only the alarm is stopped; any other sound plays on.
        if( GameCanvas.currentSound == 8 )
        {
            SoundPlayer.stopCurrent( 8 );
        }
    }
}
