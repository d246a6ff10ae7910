import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable
{
	public static Actor[]			sprites;
	public static Actor				heroSprite;
	public static Actor				cursorSprite;
	public static Actor				dialogSprite;
	public static Actor				backgroundSprite;
	public static byte				direction;
	public static int				frameCounter;
	public static Unit				activeActor		= null;
	public static Actor				currentPanel	= null;
	public static int				mapHeight2;
	public static byte[]			tileFlags;
	public static short[][]			collisionRects;
	public static byte[][]			adjacency;
	public static byte[]			actions;
	public static byte[]			dialogY;
	public static byte[][]			animFrames;
	public static int				cameraX;
	public static int				cameraY;
	public static Vector			activeSprites	= new Vector( 24 );
	public static Vector			idleSprites		= new Vector( 20 );
	public static Actor				currentSprite;
	public static Actor				lastSprite;
	public static Actor[]			cellSprites;
	public static short				firstLink		= -1;
	public static TileLayer[]		fonts;
	public static Image				backImage;
	public static boolean			hidden			= false;
	public static int				levelCount;
	public static byte[]			textData;
	public static byte[]			dialogData;
	public static short[]			textOffsets;
	public static short[]			dialogOffsets;
	public static int				animTicks;
	public static Font				messageFont;
	public static int				imageCount;
	public static int				loadIndex;
	public static byte				flickerPhase;
	public static boolean			needsRedraw;
	public static byte[]			outBuffer;
	public static int				nextTrack;
	public static byte[]			flags2;
	public static short[]			messageIds;
	public static int[]				palette;
	public static int				animTick;
	public static int				animStep;
	public static boolean			autoScroll;
	public static int				messageRepeat;
	public static int				auxCounter;
	public static short				auxIndex;
	public static int[]				flags;
	public static int[]				effectsA;
	public static int[]				effectsB;
	public static int[]				effectsC;
	public static int				offsetX;
	public static int				offsetY;
	public static int				charSpacing;
	public static byte[]			digitBuffer;
	public static int				clearFlag;

	public static final void paintScene2( Graphics g )
	{
		if ( Unit.head == null || Unit.head.mode != 8 )
		{
			paintEffects( effectsA, heroSprite, 10, g, false );
		}

		int tab;
		if ( ( tab = flags[13] ) > 0 && 0 == flags[ 6 ] )
		{
			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );

			switch( tab )
			{
				case 1:
					break;
				case 2:
					drawStars( g );
					break;
			}
		}

		// The clip is reset to the 176x180 play area before each section, so each section does not
		// depend on what earlier drawing left behind.
		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );

		int n;

		if ( autoScroll && direction == 0 )
		{
			++animTick;

			int r = 0;

			// Up to three messages are read from attrs[11] to attrs[13], and a negative entry ends
			// the sequence. Bytes between consecutive offsets give the length, so r + 1 must be in
			// range.
			if ( ( r = lastSprite.attrs[ 11 + messageRepeat ] ) >= 0 )
			{
				short[] data = null;
				int i1 = 0;

				if ( ( r & 0x8400 ) != 0 )
				{
					data = dialogOffsets;
					r &= 0x03ff;
				}
				else
				{
					data = textOffsets;
				}

				if ( data != null )
				{
					i1 = ( int )( data[ r + 1 ] - data[ r ] );
				}

				if ( ++animTick % 6 == 0 )
				{
					// Every 6th tick reveals one more character. After the end, a -10 step pause
					// shows the full text. The return to 0 moves to the next message, and the
					// third one stops scrolling.
					if ( ++animStep > i1 )
					{
						animStep = -10;
					}
					else
					{
						if ( 0 == animStep )
						{
							if ( ++messageRepeat > 2 )
							{
								autoScroll = false;
							}
						}
					}
				}

				if ( autoScroll )
				{
					i1 = animStep;
					if ( animStep < 0 )
					{
						i1 = 400;
					}
					if ( i1 > lookupString( r ).length() )
					{
						i1 = lookupString( r ).length();
					}

					charSpacing = 4;

					// A shadow is drawn one pixel down and right of the main text.
					drawStringWidth( g, lookupString( r ), 0, i1, 6, 162, 20, 3 );
					n = drawStringWidth( g, lookupString( r ), 0, i1, 5, 161, 20, 0 );

					charSpacing = 0;

					// The cursor box after the text blinks, showing for half of every 6 ticks.
					if ( animTick % 6 < 3 )
					{
						g.setColor( 0x00FFFFFF );
						g.fillRect( n + 4, 164, 10, 12 );
					}
				}
			}
			else
			{
				autoScroll = false;
			}
		}

		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );

		for ( int i12 = 0; i12 < Enemy.trailCount; ++i12 )
		{
			short s = 0;

			if ( ( s = Enemy.trailTimes[ i12 ] ) > 0 )
			{
				short i4 = 0;

				i4 = Enemy.trailTimes[ i12 ];
				n = Enemy.trailX[ i12 ] - offsetX - i4;
				int i5 = Enemy.trailY[ i12 ] - offsetY - i4;

				// Large markers get a crosshair spanning the circle. Small ones get a fixed 24 px
				// cross centred on the marker.
				if ( s > 12 )
				{
					g.setColor( 0x0000FF00 );
					g.drawArc( n, i5, i4 + i4, i4 + i4, 0, 360 );
					g.drawLine( n, i5 + i4, n + i4 + i4, i5 + i4 );
					g.drawLine( n + i4, i5, n + i4, i5 + i4 + i4 );
				}
				else
				{
					g.setColor( 0x00FF0000 );
					g.drawArc( n, i5, i4 + i4, i4 + i4, 0, 360 );
					n = Enemy.trailX[ i12 ] - offsetX - 12;
					i5 = Enemy.trailY[ i12 ] - offsetY - 12;
					g.drawLine( n, i5 + 12, n + 12 + 12, i5 + 12 );
					g.drawLine( n + 12, i5, n + 12, i5 + 12 + 12 );
				}
			}
		}

		int i15;

		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );
		g.setColor( 0xFFAACCCC );

		// The phase alternates between 2 and 5 on every call. It drives both the blinking of
		// stationary segments and the two moving positions.
		if ( flickerPhase == 2 )
		{
			flickerPhase = 5;
		}
		else
		{
			flickerPhase = 2;
		}

		if ( effectsB[ 0 ] > 0 )
		{
			for ( i15 = 0; i15 < 10; ++i15 )
			{
				n = i15 * 3;
				// effectsB holds 10 slots of 3 ints after a live count at index 0, and -1 marks a
				// free slot. Every live slot is drawn once and then freed.
				if ( effectsB[ n + 3 ] != -1 )
				{
					int i6 = effectsB[ n + 1 ];
					int i7 = effectsB[ n + 2 ];
					int i13 = Math.abs( i6 );
					int i14 = Math.abs( i7 );
					int i8 = Math.min( i13, i14 );
					// Approximates the length of (i6, i7) without a square root as max plus about
					// 3/8 of min. For dx = dy = 8 this gives 16 - 4 - 2 + 1 = 11, against a true
					// 11.3. A zero length skips drawing, but the slot is still consumed below.
					int i9 = i13 + i14 - ( i8 >> 1 ) - ( i8 >> 2 ) + ( i8 >> 3 );

					if ( i9 != 0 )
					{
						// A set top bit marks a stationary segment: x sits in bits 16 to 30 and y
						// in the low 16 bits. It is drawn only in phase 2, which is every other
						// frame.
						if ( ( effectsB[ n + 3 ] & 0x80000000 ) != 0 )
						{
							if ( 2 == flickerPhase )
							{
								int i10 = ( effectsB[ n + 3 ] & 0x7FFF0000 ) >> 16;
								int i11 = ( effectsB[ n + 3 ] & 0x0000FFFF );
									i10 -= offsetX;
									i10 += i6;
									i11 -= offsetY;
									i11 += i7;
								g.drawLine( i10, i11, i10 + i6, i11 + i7 );
							}
						}
						else
						{
							// The mask keeps the sign bit, so >> 16 gives a signed x. The head
							// moves 20 * flickerPhase pixels along the direction, and each segment
							// is 20 px long. For (3, 4) with length 6 at phase 2, the head is
							// offset by (20, 26) and the segment is (10, 13).
							int i10 = ( effectsB[ n + 3 ] & 0xFFFF0000 ) >> 16;
							i10 = i10 + ( i6 *= 20 ) * flickerPhase / i9 - offsetX;
							int i11 = ( effectsB[ n + 3 ] & 0x0000FFFF ) + ( i7 *= 20 ) * flickerPhase / i9 - offsetY;

							g.drawLine( i10, i11, i10 + ( i6 / i9 ), i11 + ( i7 / i9 ) );
						}
					}

					--effectsB[ 0 ];

					effectsB[ n + 3 ] = -1;
				}
			}
		}

		if ( flags[ 6 ] > 0 && direction <= 0 )
		{
			backgroundSprite.setAnimation( 24, 0, 88, 90 );
			backgroundSprite.drawFrame( g, true );

			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );

			g.setColor( 0x00000000 );
			// Black bands leave only the window from x 36 to 140 and y 38 to 141 visible.
			g.fillRect( 0, 0, 176, 38 );
			g.fillRect( 0, 0, 36, 180 );
			g.fillRect( 0, 141, 176, 39 );
			g.fillRect( 140, 0, 36, 180 );
		}

		if ( flags[ 18 ] > 0 )
		{
			nextTrack = 0;
			appendString( 84 );

			appendNumber( Actor.killCount );

			drawTextLine( g, -2, 88, 4, 17, 0, 2 );

			backgroundSprite.setAnimation( 19, 0, 151, 2 );
			backgroundSprite.drawFrame( g, true );

			// This overwrites the first glyph with 23, and the number is appended after it.
			outBuffer[ 0 ] = 23;

			nextTrack = 1;

			appendNumber( Actor.missCount - Actor.killCount );

			drawTextLine( g, -2, 158, 24, 17, 0, 0 );
		}
		else
		{
			int i2 = Actor.pendingList.size();

			if ( i2 > 0 && direction != 4 && direction != 3 && direction != 5 )
			{
				if ( i2 <= 3 )
				{
					// At most three bars are drawn, right to left from x = 151 in 25 px steps.
					// More than three shows a count instead.
					n = 151;
					for ( int i12 = 0; i12 < i2; ++i12 )
					{
						backgroundSprite.setAnimation( 19, 0, n, 2 );
						backgroundSprite.drawFrame( g, true );

						Actor a = null;

						a = (Actor)Actor.pendingList.elementAt( i12 );

							g.setClip( 0, 0, 176, 180 );
							g.clipRect( 0, 0, 176, 180 );

							g.setColor( 0xFFFF8000 );

							// attrs[8] must be nonzero. For example, health 10 of 40 fills 6 of
							// the 24 px, drawn up from y = 26.
							int i1 = 24 * a.health / a.attrs[ 8 ];
							g.fillRect( n + 16, 26 - i1, 4, i1 );

							g.setColor( 0xff888888 );
							g.drawRect( n + 16, 2, 4, 24 );

							n -= 25;
					}
				}
				else
				{
					nextTrack = 0;
					appendString( 29 );

					outBuffer[ nextTrack++ ] = 127;

					appendNumber( i2 );

					drawTextLine( g, -2, 88, 4, 17, 0, 0 );
				}
			}
		}

		if ( flags[ 10 ] > 0 )
		{
			if ( Unit.lastTarget == null )
			{
				flags[ 10 ] = 0;
			}
			else
			{
				// The respawnDelay value must be nonzero. The bar's outline is 30 px, and the fill
				// scales with respawnTimer.
				drawBar( g, Unit.lastTarget.posX - offsetX - 20, Unit.lastTarget.posY - offsetY - 35, 30, 30 * Unit.respawnTimer / Unit.respawnDelay, 0xFFFF8000 );
			}
		}

		if ( flags[ 20 ] > 0 )
		{
			nextTrack = 0;
			appendNumber( flags[ 20 ] );
			drawTextLine( g, -2, 78, 10, 20, 1, 0 );
		}

		if ( flags[ 12 ] > 0 )
		{
			cursorSprite.posX = 88;
			cursorSprite.posY = 90;
			cursorSprite.drawFrame( g, true );
		}

		if ( flags[ 3 ] > 0 )
		{
			fillScreen( g, 0x00FF0000, true );
		}

		if ( flags[ 4 ] > 0 )
		{
			backgroundSprite.setAnimation( 25, 0, 88, 80 );
			backgroundSprite.drawFrame( g, true );

			nextTrack = 0;
			if ( messageIds[ 1 ] == 38 )
			{
				String s = new StringBuffer().append( "" ).append( Actor.spawnCount ).append( " " ).toString();
				try
				{
					byte[] buffer = null;

					buffer = s.getBytes( "UTF-8" );
					n = buffer.length;

					System.arraycopy( buffer, 0, outBuffer, nextTrack, n );
					nextTrack += n - 1;
				}
				catch ( Exception e )
				{
				}

				// A count above 1 selects string 29 instead of 38. If encoding throws, no count is
				// appended.
				if ( Actor.spawnCount > 1 )
				{
					appendString( 29 );
				}
				else
				{
					appendString( 38 );
				}
			}
			else if ( messageIds[1] == 37 )
			{
				String s = new StringBuffer().append( "" ).append( Actor.waveCount ).append( " " ).toString();
				try
				{
					byte[] buffer = null;

					buffer = s.getBytes( "UTF-8" );
					n = buffer.length;

					System.arraycopy( buffer, 0, outBuffer, nextTrack, n );
					nextTrack += n - 1;
				}
				catch ( Exception e )
				{
				}

				if ( Actor.waveCount > 1 )
				{
					appendString( 28 );
				}
				else
				{
					appendString( 37 );
				}
			}
			else
			{
				appendString( messageIds[ 1 ] );
			}

			switch ( messageIds[ 1 ] )
			{
				case 41:
				case 23:
				case 38:
					n = 22;
					break;
				
				case 24:
				case 37:
				case 40:
					n = 20;
					break;
					
				case 27:
					n = 23;
					break;
					
				case 30:
				case 31:
				case 32:
					n = 31;
					break;
					
				case 25:
				default:
					n = 21;
			}

			backgroundSprite.setAnimation( n, 0, 148, 60 );
			backgroundSprite.drawFrame( g, true );

			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );
			try
			{
				// This includes the byte at nextTrack. If decoding throws, nothing is drawn.
				drawMultiLine( g, new String( outBuffer, 0, ( nextTrack + 1 ), "UTF-8" ), 88, 84, 17, 0 );
			}
			catch ( Exception e )
			{			
			}
		}

		if ( flags2[ 0 ] > 0 && direction != 1 )
		{
			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );

			// The countdown runs every frame, but the bubble appears only once it drops below 20.
			if ( --flags2[ 0 ] < 20 && Unit.head != null )
			{
				int i1 = 6;
				n = Unit.head.posX - cameraX;
				if ( n < 88 )
				{
					n += 4;
				}
				else
				{
					n -= 4;
					i1 = -6;
				}
				int i0 = Unit.head.posY - cameraY - 34;
				String s = null;

				s = lookupString( messageIds[ 0 ] );

				int i = 0;
				i = messageFont.stringWidth( s ) + 2;
				int i2 = 0;
				i2 = messageFont.getHeight() + 2;

				int i3 = n + i1;
				int i4 = i0;

				if ( i1 < 0 )
				{
					i3 -= i;
				}

				i4 -= i2 + 5;
				// The box is kept within the 176 px width with a 2 px margin. A box that would
				// reach the top is moved below the unit instead.
				if ( i3 + i > 176 )
				{
					i3 -= ( i3 + i - 176 ) + 2;
				}
				else
				{
					if ( i3 <= 0 )
					{
						i3 = 1;
					}
				}

				g.setColor( 0x00ffffff );

				int i5 = i4 <= 0 ? 5 : -5;

				if ( i4 <= 0 )
				{
					i0 = Unit.head.posY - cameraY;
					i4 = i0 + 5;
				}

				g.drawLine( n, i0, n + i1, i0 + i5 );
				g.drawLine( n, i0, n + i1 + ( i1 <= 0 ? -5 : 5 ), i0 + i5 );

				g.drawRect( i3, i4, i, i2 );

				g.setColor( palette[ 0 ] );
				g.setFont( messageFont );
				g.drawString( s, i3 + 2, i4 + 4, 20 );

				// This requests a repaint of the bottom strip.
				flags[ 7 ] = 1;
			}
		}

		Unit u1 = null;
		
		if ( 7 != Unit.state )
		{
			// Iteration stops at the first unit whose health is not positive, so later units
			// are never visited.
			for ( u1 = Unit.head; u1 != null && u1.health > 0; u1 = u1.next )
			{
				if ( u1.delay == 20 )
				{
						u1.effect.advanceFrame();
						u1.effect.drawFrame( g, true );
						if ( u1.effect.atFrameEnd )
						{
							needsRedraw = true;
						}
				}
			}
		}
		else
		{
			if ( Unit.head != null )
			{
				if ( Unit.head.effect.animIndex == 29 )
				{
					Unit.head.effect.advanceFrame();
					Unit.head.effect.drawFrame( g, true );
				}

				if ( Unit.head.effect.atFrameEnd )
				{
					Unit.head.effect.setFrame( 28 );
				}

				needsRedraw = true;
			}
		}

		if ( currentPanel == null )
		{
			paintEffects( effectsC, dialogSprite, 1, g, true );
		}

		short[] wedge = new short[] { 37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0, 81, 37, 67 };
		int i;
		
		if ( flags[ 2 ] > 0 )
		{
			// The shape is drawn only on the first frame. Later frames fill the whole screen while
			// the counter keeps rising.
			if ( flags[ 2 ] <= 1 )
			{
				g.setClip( 0, 0, 176, 180 );
				g.clipRect( 0, 0, 176, 180 );
				g.setColor( 0x00ffffff );
				g.fillArc( 34, 27, 110, 110, 0, 360 );

				i = 2;

				// each triangle reuses the last point of the previous one
				while ( i < wedge.length )
				{
					i -= 2;
					DirectUtils.getDirectGraphics( g ).fillTriangle( wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], 0xFFFFFFFF );
				}
			}
			else
			{
				fillScreen( g, 0x00ffffff, false );
			}

			++flags[ 2 ];
		}

		// This blacks out all 176x208 pixels and cancels the flash effect.
		if ( clearFlag == 0 )
		{
			g.setColor( 0x00000000 );
			
			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );
			g.fillRect( 0, 0, 176, 208 );
			
			flags[ 2 ] = 0;
		}

		if ( flags[ 15 ] == 1 )
		{
			if ( frameCounter <= 0 )
			{
				g.setClip( 0, 0, 176, 210 );
				g.clipRect( 0, 0, 176, 210 );
				
				g.setColor( 0x001F1F36 );
				g.fillRect( 0, 80, 176, 20 );

				drawMultiLine( g, lookupString( 13 ), 88, 84, 17, 0 );
			}
			else
			{
				if ( frameCounter < 20 )
				{
					g.setClip( 0, 0, 176, 210 );
					g.clipRect( 0, 0, 176, 210 );

					// The wipe widens as frameCounter falls: 19 gives 15 px and 10 gives 150 px.
					// The text slides from y = 4 toward y = 80.
					i = ( 20 - frameCounter ) * 15;
					for ( n = 0; n < 20; n += 2 )
					{
						g.setColor( 0x00373449 );
						g.drawLine( 0, 80 + n, i + n, 80 + n );

						g.setColor( 0x001f1f36 );
						g.drawLine( 176 - i - 18 + n, 80 + n + 1, 176, 80 + n + 1 );
					}

					drawMultiLine( g, lookupString( 13 ), 88, 80 - frameCounter * 80 / 20, 17, 0 );
				}
			}
		}
	
		if ( direction == 4 || direction == 3 )
		{
			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );
			
			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, 176, 40 );
			g.setColor( 0xFF67819A );

			g.drawLine( 0, 38, 176, 38 );

			// When several flags are set, the last check wins: flags[5], then flags[21], then
			// flags[16]. A value of -1 means none.
			n = -1;

			if ( flags[ 16 ] > 0 )
			{
				n = flags[ 16 ];
			}

			if ( flags[ 21 ] > 0 )
			{
				n = flags[ 21 ];
			}

			if ( flags[ 5 ] > 0 )
			{
				n = flags[ 5 ];
			}

			drawMultiLine( g, lookupString( 39 ), 88, 15, 17, 1 );

			updateMenu( 8, 0, n );

			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );

			g.drawImage( backImage, 0, 168, 20 );
		}
		else if ( flags[ 7 ] > 0 )
		{
			g.setClip( 0, 180, 176, 28 );
			g.clipRect( 0, 180, 176, 28 );
			
			g.drawImage( backImage, 0, 180, 20 );
			
			flags[ 7 ] = 0;
		}
		
		return;
	}


	private static int glyphAdvance( byte ch, int flags )
	{
		TileLayer tile;
		int gap = 1;

		if ( ( flags & 0x1000 ) != 0 )
		{
			tile = fonts[1];

			if ( ( flags & 0x0001 ) != 0 )
				gap = 0;
		}
		else
		{
			tile = fonts[0];
		}

		if ( ch >= 0 && ch < 127 )
			return tile.getTileWidth( mapCharIndex( ch, flags ) ) + gap;
		else
			return 4;
	}


	private static int mapCharIndex( byte ch, int flags )
	{
		if ( ch < 36 && ( flags & 0x0001 ) != 0 )
		{
			// Only when flag bit 1 is set, codes below 36 (negative ones included) shift to a
			// second glyph range. For example, 5 becomes 73.
			ch += 68;
		}

		return ch;
	}
	
	// écrit n en indices de glyphes (chiffre + 26) dans outBuffer, terminé par -1
	public static final void appendNumber( int n )
	{
		int i = 12;
		
		while ( n >= 10 )
		{
			// Digits are filled right to left, ending at index 12, as glyph indices (digit + 26).
			// For 407, bytes 9 to 11 become 30, 26, 33, three bytes are copied, and -1 follows.
			digitBuffer[ --i ] = ( byte )( ( n % 10 ) + 26 );
			
			n /= 10;
		}
		
		digitBuffer[ --i ] = ( byte )( n + 26 );
		
		System.arraycopy( digitBuffer, i, outBuffer, nextTrack, ( 12 ) - i );
		
		nextTrack += ( 12 ) - i;
		
		outBuffer[ nextTrack ] = -1;
	}

	
	public static final void appendString( int Index )
	{
		try
		{
			byte[] b2 = null;
			String s2 = lookupString( Index );
			
			b2 = s2.getBytes( "UTF-8" );
			int i2 = b2.length;
			
			System.arraycopy( b2, 0, outBuffer, nextTrack, i2 );
			
			// This leaves nextTrack on the last copied byte, so the next write replaces that byte.
			// appendNumber instead leaves it on the -1 terminator.
			nextTrack += i2 - 1;
		}
		catch ( Exception e)
		{
			System.out.println( e );
		}
		
		return;
	}
	

	public static final int drawTextLine( Graphics g, int textId, int x, int maxWidth, int offset, int fontFlags, int alpha )
	{
		// The maxWidth argument becomes the y coordinate and offset becomes alignMode in
		// drawWrapped. For example, 17 (0x11) centres the text, while 20 (0x14) has neither align
		// bit and is left-aligned.
		return drawWrapped( g, textId, 0, 400, x, maxWidth, offset, fontFlags, alpha );
	}


	public static final int drawWrapped( Graphics g, int textId, int startIdx, int maxWidth, int x, int lineY, int alignMode, int fontFlags, int alpha )
	{		
		if ( textId == -1 )
			return x;

		byte[]			rawData 	= null;
		short[] 		offsets		= null;

		// lookup des données issues des tables textData et dialogData
		if ( textId == -2 )
		{
			rawData 	= outBuffer;
			maxWidth 	= 400;
		}
		else
		{
			if ( ( textId & 0x8400 ) != 0 )
			{
				rawData 	= dialogData;
				offsets 	= dialogOffsets;
				textId 		&= 0x03ff;
			}
			else
			{
				rawData 	= textData;
				offsets 	= textOffsets;
			}
		}
		
		if ( offsets != null )
		{
			// Here startIdx and maxWidth become absolute indices into rawData, and maxWidth acts
			// as an exclusive end. Id bits 0x8400 select the dialog tables, and the low 10 bits
			// are the entry.
			startIdx 	+= offsets[ textId ];
			maxWidth 	+= offsets[ textId ];
		}

		if ( null == rawData )
			return x;

		TileLayer		tile		= null;
		int				gap			= 1;

		if ( ( fontFlags & 0x1000 ) != 0 )
		{
			tile = fonts[1];
			if ( ( fontFlags & 0x0001 ) != 0 )
				gap = 0;
		}
		else
		{
			tile = fonts[0];
		}

		int		penX		= x;

		// Bit 0x0001 centres the text, rounding the half-width up, and takes precedence over bit
		// 0x0008, which right-aligns. A -1 byte ends the text early.
		if ( ( alignMode & 0x0009 ) != 0 )
		{
			int totalWidth = 0;
			for ( int i = startIdx; i < maxWidth && rawData[ i ] != ( byte )-1; i++ )
			{
				totalWidth +=  glyphAdvance( rawData[ i ], fontFlags );
			}
			
			if  ( ( alignMode & 1 ) != 0 )
			{
				penX -= ( totalWidth + 1 ) >> 1;
			}
			else
			{
				penX -= totalWidth;
			}
		}

		int		col			= 0;
		int		ch			= 0;

		tile.setFrame( alpha );
		
		for ( int i = startIdx; i < maxWidth; i++ )
		{
			if ( rawData[ i ] == -1 )
				break;

			col = rawData[ i ];

			ch = mapCharIndex( ( byte )col, fontFlags );

			if ( ch < 0 || ch >= tile.tileCount )
			{
				penX += 4;
			}
			else
			{
				tile.draw( g, ch, penX, lineY, 0 );
				penX += tile.getTileWidth( ch ) + gap;
			}
		}

		return penX + gap;
	}

	
	public static final void fillScreen( Graphics g, int c, boolean reset )
	{
		g.setColor( c );
		if ( reset )
		{
			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );
			g.fillRect( 0, 0, 176, 180 );
		}
		else
		{
			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );
			g.fillRect( 0, 0, 176, 208 );			
		}
	}


	public static final void drawBar( Graphics g, int x, int y, int w, int h, int c )
	{
		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );

		g.setColor( c );
		// The h parameter is the fill width, and the bar height is always 4.
		g.fillRect( x, y, h, 4 );
		g.setColor( 0x00888888 );
		g.drawRect( x, y, w, 4 );

		return;
	}

}
