/*
 * Draws a pseudo-3D road stage on a 176×208 screen and keeps the camera and player car attached to
 * the road profile. loadStage reads the stage tables from one STAGE.pak entry and the skyline from
 * SKYLINE.pak, and buildSpriteFrames then turns one frame set into rows of pre-scaled, mirrored,
 * colour-faded road strips. Each tick, advanceRacer moves segmentIndex, curveIndex, lastHillIndex,
 * baseY and cameraY forward with the car. renderFrame then runs renderColumns to ray-cast each
 * pair of screen rows against the height profile, runs updateRacers to place racers on the same
 * curve walk, and draws from back to front. Methods pass intermediate values through the shared
 * scratch fields, so drawHill only works inside renderFrame's row loop, and bindGraphics must run
 * before any frame is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most state is static and shared, while the intersection, curve and spawn working values live on
 * the instance; clearState resets the static stage data so that loadStage can run again.
 */
public final class StageRenderer
{
	/**
	 * Doubled to 0x20000, this is the largest curve step updateRacers feeds to the table at once;
	 * shifted right by TABLE_SHIFT_COS, that is 256 table steps, a quarter of the 1024-entry
	 * period.
	 */
	private static final int TABLE_ACC_WRAP = 0x10000;
	/**
	 * curveDelta (curvature times distance) is shifted right by 9 to become a table angle, so 512
	 * units of curveDelta advance the angle by one entry.
	 */
	private static final int TABLE_SHIFT_COS = 9;
	private static final int TABLE_SHIFT_SIN = 9;
	/**
	 * A quarter of the 1024-step table period; subtracting it from the angle reads the second
	 * component a quarter turn behind the first.
	 */
	private static final int TABLE_ANGLE_Q = 256;
	/**
	 * renderColumns scans this many screen rows, two at a time, so laneIndex, laneX and laneDepth
	 * need 208 entries.
	 */
	private static final int FRAME_H = 208;
	private static final int STAGE_W = 176;
	private static final int STAGE_H = 208;
	/**
	 * Masking keeps every table index in 0..1023, so the table in use must have at least 1024
	 * entries, and negative angles wrap around.
	 */
	private static final int SIN_MASK = 0x3ff;
	/**
	 * scratchA, scratchB, scratchC and scratchX are shared working registers that every method
	 * overwrites; drawHill reads scratchA, scratchC and scratchX exactly as renderFrame's row loop
	 * left them.
	 */
	public static int scratchA;
	public static int scratchB;
	public static int scratchC;
	public static int scratchX;
	/**
	 * Index of the hill band being drawn in renderFrame; loadStage also counts it up while
	 * building bands, to alternate their colours.
	 */
	public static int hillIndex;
	/**
	 * Temporary byte buffer that loadStage reuses for each delta-coded table and releases when
	 * loading ends.
	 */
	public static byte segmentDeltas[];
	/**
	 * Points at Game.sineTables[2] while rendering, but buildSpriteFrames reuses the field as a
	 * pixel buffer and then clears it, so renderColumns and updateRacers reassign it at their
	 * start.
	 */
	public static short sineTable[];
	public static int cachedRows[];
	public static int stageIndex;
	/**
	 * Per screen row, filled by renderColumns on even rows: the road strip image index, or -1 when
	 * the row is too near for any strip.
	 */
	public static int laneIndex[];
	/**
	 * Left edge in pixels of each row's road strip, after centring and after the camera and curve
	 * offsets.
	 */
	public static int laneX[];
	/**
	 * Track distance at which each row's view ray met the road; used to order hills and racers and
	 * to pick the stripe set.
	 */
	public static int laneDepth[];
	public static int cameraX;
	/**
	 * Camera position along the track in 8.8 fixed point; shifting right by 8 gives track distance
	 * units.
	 */
	public static int cameraPos;
	public static int cameraPitch;
	/**
	 * Road height profile: cumulative distances and matching heights, both times 8. Indices past
	 * the end wrap to the start, with distances offset by the last one.
	 */
	public static int segmentHeights[], segmentDistances[];
	/**
	 * First height segment around the camera; only advanceRacer advances it.
	 */
	public static int segmentIndex;
	/**
	 * Set only when a ray runs out of range; a pass that fills all 104 row pairs leaves the
	 * previous value in place.
	 */
	public static int visibleLaneCount;
	/**
	 * Curve profile: cumulative start distances times 8, and a signed curvature for each piece.
	 */
	public static int curvatures[], curveDistances[];
	public static int curveIndex;
	/**
	 * Seven raw bytes per rival entry.
	 */
	public static byte rivalRecords[];
	public static int frameCounter;
	/**
	 * Five ints per object; objectPositions holds each object's 32-bit position shifted left by
	 * 11.
	 */
	public static int objectInfo[];
	public static int objectPositions[];
	public static boolean objectVisible[];
	public static FrameSet skyArchive;
	public static Image skylineImage = null;
	public static int shakeTimer;
	/**
	 * Camera height in 8.8 fixed point; renderColumns starts its rays at cameraY >> 8.
	 */
	public static int cameraY;
	/**
	 * Track distance the rays start from; advanceRacer sets it to the camera distance minus 50.
	 */
	public static int baseY;
	/**
	 * Skyline scroll in pixels, kept within 0..175 by advanceRacer.
	 */
	public static int scrollX;
	public static int roadEdge;
	public static int timeLimit;
	/**
	 * Length of each view ray. viewDepth << 3 (6400) bounds how far past the current segment
	 * renderColumns searches, and viewDepth << 4 bounds how far ahead hills become active.
	 */
	public static int viewDepth = 800;
	/**
	 * Projection scale: a row whose depth equals focalLength maps to strip index 96, which is out
	 * of range.
	 */
	public static int focalLength = 264;
	/**
	 * Eye height above the road surface, added in 8.8 form to cameraY whenever the car is on the
	 * ground.
	 */
	public static int cameraHeight = 110;
	/**
	 * Crossing point written by intersectSegment, in the same (height, distance) coordinates as
	 * its inputs; it stays unchanged when the method returns false.
	 */
	public static int hitX;
	public static int hitY;
	public static int tileCount;
	/**
	 * Eight bytes per tile record; laneParams rows are copied from here.
	 */
	public static byte tileData[];
	public static byte lanePositions[];
	public static int eventPositions[];
	public static byte eventFlags[];
	/**
	 * Set to 1 once the stage tables are read, before the skyline loads.
	 */
	public static int loadState;
	/**
	 * Cumulative widths built from 16-bit deltas; columnColors holds one byte per entry.
	 */
	public static int roadWidths[];
	public static byte columnColors[];
	public static int paramIndex;
	/**
	 * Cumulative 16-bit spawn distances, each with one template byte; loadStage resets spawnCursor
	 * to 0.
	 */
	public int spawnPositions[];
	public byte spawnTemplates[];
	public int spawnCursor;
	/**
	 * Per tile row, unpacked by loadStage from four bytes: type, alt, flag, a 16-bit value and
	 * kind.
	 */
	public static byte tileRowTypes[];
	public static byte tileRowAlt[];
	public static byte tileRowFlag[];
	public static short tileRowValue[];
	public static byte tileRowKind[];
	public static byte skyIndex;
	public static int lineColor;
	public static int backgroundColor;
	public static int lightColor;
	public static byte roadSpriteIndex;
	public static byte laneCount;
	/**
	 * One eight-byte tile record per lane, seeded from the first event's row.
	 */
	public static byte laneParams[][];
	/**
	 * Three ints per lane; loadStage sets slots 1 and 2 to minus and plus byte 6 of the lane's
	 * record, in 8.8.
	 */
	public static int eventTimers[];
	public static byte flagBytes[] = new byte[5];
	public static int stageStats[] = new int[7];
	/**
	 * Hill bands in this colour have their lower half covered by backgroundColor instead of full
	 * side pillars.
	 */
	public static int fogColor;
	public static int colorA;
	public static int colorB;
	/**
	 * Last hill band brought into range by advanceRacer; renderFrame draws bands from here
	 * downward.
	 */
	public static int lastHillIndex;
	/**
	 * Set by drawHill when a band within 6400 units has differing outer and inner heights; cleared
	 * at the start of each frame.
	 */
	public static boolean hasEdgeLines;
	public static DirectGraphics directGraphics;
	public static Graphics graphics;
	/**
	 * Six ints per band: four sizes, a colour and a distance times 8. Slots past the last band
	 * stay zero, and that zero ends advanceRacer's scan.
	 */
	public static int hillBands[];
	/**
	 * Working values of intersectSegment; renderColumns reuses denominator as row depth, and
	 * updateRacers uses ratio as its racer counter.
	 */
	public int dx;
	public int dy;
	public int dx0;
	public int dy0;
	public int dx1;
	public int dy1;
	public int denominator;
	public int ratio;
	/**
	 * curveDelta is curvature times distance for one curve step. accumulator sums the resulting
	 * lateral offset in 1/16 pixel from the camera outwards, and lastSegY is the distance that sum
	 * has reached.
	 */
	public int curveDelta;
	public int accumulator;
	public int lastSegY;
	/**
	 * Road strip images per frame and per size index 0..95; buildSpriteFrames replaces them
	 * wholesale.
	 */
	public static Image tileImages[][] = new Image[2][96];
	/**
	 * Frames 0 and 1 of tileImages; renderFrame alternates between them every 512 distance units
	 * to stripe the road.
	 */
	public static Image tileImagesLeft[], tileImagesRight[];
	public Image tileImageSet[];
	public static Graphics graphicsTarget = null;
	/**
	 * Pixel width of each strip image, indexed like tileImages.
	 */
	public static int tileWidths[][] = new int[2][96];
	/**
	 * Sizes of the previous allocation, used to drop old rows before reallocating.
	 */
	public int oldTileCount;
	public int oldLaneCount = 0;

	/**
	 * Tests whether segment 1 crosses segment 2 using 8-bit fixed-point parameters, and stores the
	 * crossing in hitX and hitY. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives denominator 100,
	 * both ratios 128 (one half), and a hit at (5,0). A crossing exactly at either segment's end
	 * point (ratio 256) is rejected, as are parallel segments.
	 */
	public boolean intersectSegment(
		int x1, int y1,  // Line1 start point
		int x2, int y2,  // Line1 end point
		int x3, int y3,  // Line2 start point
		int x4, int y4  // Line2 end point
	)
	{
		dx = x2 - x1;
		dy = y2 - y1;
		dx0 = x1 - x3;
		dy0 = y1 - y3;
		dx1 = x4 - x3;
		dy1 = y4 - y3;

		// Check if lines are parallel
		if ((denominator = (dy1 * dx - dx1 * dy)) == 0)
		{
			return (false);
		}

		// Calculate the intersection point using parametric equations
		ratio = (((dx * dy0) - (dy * dx0)) << 8) / denominator;
		// The first ratio is the position along segment 2 in 1/256 units; 0..255 means the
		// crossing lies on that segment, excluding its end point.
		if (ratio < 0 || ratio >= 256)
		{
			return (false);
		}

		// The second ratio is the position along segment 1, and it is this one that places the hit
		// point.
		ratio = (((dx1 * dy0) - (dy1 * dx0)) << 8) / denominator;
		if (ratio < 0 || ratio >= 256)
		{
			return (false);
		}

		// if we reach here, lines are intersected
		hitX = x1 + ((ratio * dx) >> 8);
		hitY = y1 + ((ratio * dy) >> 8);
		return (true);

	}

	/**
	 * Casts one view ray per pair of screen rows, from (cameraY >> 8, baseY) into the height
	 * profile, and records for each row the strip size, its x position and the track distance hit.
	 * Angles rise by 2 table steps per row pair, starting 53 steps below cameraPitch. Each row
	 * resumes the height-segment and curve walks where the previous row stopped, so rows are
	 * handled from near to far.
	 */
	public void renderColumns()
	{
		// y is the eye height in whole units; the ray's other coordinate is distance.
		int y = (cameraY >> 8);
		int segId = segmentIndex;
		int crvSegId = curveIndex;
		// Under SIN_MASK, 1024 is a full turn and changes no table entry. It keeps tblAng + 53
		// positive for cameraPitch above -1024, so the Math.abs below leaves the index unchanged.
		int tblAng = cameraPitch + 1024;
		curveDelta = 0;
		tblAng -= (53);

		// The lateral curve offset starts at zero at the camera and grows row by row, because each
		// row continues the curve walk from lastSegY.
		accumulator = 0;
		lastSegY = (cameraPos >> 8);
		sineTable = Game.sineTables[2];

		for (int row = 0; row < FRAME_H; row += 2)
		{
			// Near the end of the profile, indices wrap: heights come from the start, and
			// distances add the last distance. With 10 segments and segId 9, the segment runs from
			// (heights[9], distances[9]) to (heights[0], distances[9] + distances[0]). Only one
			// extra lap is covered.
			if (segId + 1 >= segmentDistances.length)
			{
				if (segId >= segmentDistances.length)
				{
					scratchA = segmentHeights[segId - segmentHeights.length];
					scratchB = segmentDistances[segmentDistances.length - 1] + segmentDistances[segId - segmentDistances.length];
				}
				else
				{
					scratchA = segmentHeights[segId];
					scratchB = segmentDistances[segId];
				}
				scratchC = segmentHeights[segId + 1 - segmentHeights.length];
				scratchX = segmentDistances[segmentDistances.length - 1] + segmentDistances[segId + 1 - segmentDistances.length];

			}
			else
			{
				scratchA = segmentHeights[segId];
				scratchB = segmentDistances[segId];
				scratchC = segmentHeights[segId + 1];
				scratchX = segmentDistances[segId + 1];
			}

			// walk along the road profile until the view ray of this row hits it
			while (!intersectSegment((y), baseY, (y) + ((viewDepth * sineTable[(tblAng - 256) & SIN_MASK]) / 4095), baseY + ((viewDepth * sineTable[tblAng & SIN_MASK]) / 4095), scratchA, scratchB, scratchC, scratchX))
			{
				// Gives up when the segment start is more than 6400 units past the camera's
				// segment; visibleLaneCount records how many rows were filled.
				if (scratchB - segmentDistances[segmentIndex] > (viewDepth << 3))
				{
					visibleLaneCount = row;
					return;
				}
				segId++;

				if (segId + 1 >= segmentDistances.length)
				{
					if (segId >= segmentDistances.length)
					{
						scratchA = segmentHeights[segId - segmentHeights.length];
						scratchB = segmentDistances[segmentDistances.length - 1] + segmentDistances[segId - segmentDistances.length];
					}
					else
					{
						scratchA = segmentHeights[segId];
						scratchB = segmentDistances[segId];
					}
					scratchC = segmentHeights[segId + 1 - segmentHeights.length];
					scratchX = segmentDistances[segmentDistances.length - 1] + segmentDistances[segId + 1 - segmentDistances.length];

				}
				else
				{
					scratchA = segmentHeights[segId];
					scratchB = segmentDistances[segId];
					scratchC = segmentHeights[segId + 1];
					scratchX = segmentDistances[segId + 1];
				}
			}

			// Converts the along-track hit distance into the depth used for projection, scaling by
			// the ratio of two table entries for this row's angle.
			denominator = (((hitY - baseY) * 32767) / sineTable[(Math.abs((53) + tblAng)) & SIN_MASK]);

			denominator = ((denominator * sineTable[(tblAng) & SIN_MASK]) / (32767));

			// The strip size index is 96 × focalLength / depth; a depth of 528 gives 96 × 264 /
			// 528 = 48, and smaller depths give larger, nearer strips.
			scratchA = (66 + 30) * focalLength / (denominator);

			// Loads the current curve piece: scratchB is its curvature and scratchC is where the
			// next piece starts.
			if (crvSegId + 1 >= curveDistances.length)
			{
				if (crvSegId >= curveDistances.length)
					scratchB = curvatures[crvSegId - curvatures.length];
				else
					scratchB = curvatures[crvSegId];
				scratchC = curveDistances[curveDistances.length - 1] + curveDistances[crvSegId + 1 - curveDistances.length];
			}
			else
				{
				scratchB = curvatures[crvSegId];
				scratchC = curveDistances[crvSegId + 1];
			}

			// For each curve piece passed completely before hitY, curveDelta = curvature × length
			// becomes a table angle a (>> 9). The length of the vector (32767 − table[a], table[a
			// − 256]) via Game.isqrt, times 50 and the sign of curveDelta, divided by 4095, is
			// added to accumulator. A straight piece adds nothing.
			while (hitY > scratchC)
			{
				curveDelta = scratchB * (scratchC - lastSegY);

				{
					lastSegY = scratchC;

					scratchB = 32767 - sineTable[(curveDelta >> TABLE_SHIFT_COS) & SIN_MASK];

					scratchC = sineTable[((curveDelta >> TABLE_SHIFT_SIN) - TABLE_ANGLE_Q) & SIN_MASK];

					accumulator += 50 * (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) *
						(Game.isqrt(scratchB * scratchB + scratchC * scratchC)) / 4095;
				}

				crvSegId++;
				if (crvSegId + 1 >= curveDistances.length)
				{
					if (crvSegId >= curveDistances.length)
						scratchB = curvatures[crvSegId - curvatures.length];
					else
						scratchB = curvatures[crvSegId];
					scratchC = curveDistances[curveDistances.length - 1] + curveDistances[crvSegId + 1 - curveDistances.length];
				}
				else
					{
					scratchB = curvatures[crvSegId];
					scratchC = curveDistances[crvSegId + 1];
				}
			}

			// The same step for the part of the current piece up to hitY, leaving lastSegY at the
			// hit for the next row.
			curveDelta = scratchB * (hitY - lastSegY);

			{
				lastSegY = hitY;

				scratchB = 32767 - sineTable[(curveDelta >> TABLE_SHIFT_COS) & SIN_MASK];
				scratchC = sineTable[((curveDelta >> TABLE_SHIFT_SIN) - TABLE_ANGLE_Q) & SIN_MASK];

				accumulator += 50 * (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) *
					(Game.isqrt(scratchB * scratchB + scratchC * scratchC)) / 4095;
			}

			// buildSpriteFrames leaves some indices null, so the index steps down to the nearest
			// built strip; the search stops at index 0.
			if (scratchA < tileImagesLeft.length)
			{
				while (tileImagesLeft[scratchA] == null && scratchA > 0)
					scratchA--;

				laneIndex[row] = scratchA;
				// Centres the row in the 176-pixel stage, then shifts it by the projected camera
				// offset and by accumulator, which is in 1/16 pixel.
				laneX[row] = ((STAGE_W - tileWidths[0][scratchA]) >> 1) + ((cameraX * focalLength) / (denominator)) + (accumulator >> 4);

				laneDepth[row] = hitY;

			}
			else laneIndex[row] = -1;

			// One table step per screen row, since row advances by 2.
			tblAng += 2;

		}

	}

	/**
	 * Places each racer on the road: posY comes from the height profile at its distance, and
	 * screenOffset is the curve offset accumulated from the camera minus the racer's projected
	 * lateral distance to the player. Segments and curve pieces are only walked forward, and
	 * accumulator carries over between racers, so racers must arrive in order of increasing
	 * worldY. Every racer's depth uses one fixed angle from cameraPitch.
	 */
	public void updateRacers(Actor racers[], int numRacers)
	{
		int segId = segmentIndex;
		int crvSegId = curveIndex;
		int tblAng = cameraPitch - 1024;
		accumulator = 0;
		lastSegY = (cameraPos >> 8);
		sineTable = Game.sineTables[2];

		for (ratio = 0; ratio < numRacers; ++ratio)
		{
			Actor actor = racers[ratio];

			// Racer distance in whole units, from its 8.8 worldY.
			hitY = actor.worldY >> 8;

			if (segId + 1 >= segmentDistances.length)
				scratchX = segmentDistances[segmentDistances.length - 1] + segmentDistances[segId + 1 - segmentDistances.length];
			else
			{
				scratchX = segmentDistances[segId + 1];
			}

			// Advances to the height segment containing the racer; scratchX is where the next
			// segment starts, wrapped as in renderColumns.
			while (hitY > scratchX)
			{
				segId++;
				if (segId + 1 >= segmentDistances.length)
					scratchX = segmentDistances[segmentDistances.length - 1] + segmentDistances[segId + 1 - segmentDistances.length];
				else
					{
					scratchX = segmentDistances[segId + 1];
				}
			}

			// Road height at the racer in 8.8, lowered by 10240 (40 units) and raised by the
			// racer's yOffset.
			actor.posY = scratchA = (segmentPosition(segmentDistances, segmentHeights, segId, hitY) << 8) - 10240 + (actor.yOffset << 8);

			denominator = (((hitY - baseY) * 32767) / sineTable[(Math.abs(53 + tblAng)) & SIN_MASK]);

			denominator = ((denominator * sineTable[tblAng & SIN_MASK]) / (32767));
			// A racer at the ray origin would give zero depth; using 1 avoids dividing by zero
			// below.
			if (denominator == 0) denominator = 1;

			scratchA = (66 + 30) * focalLength / (denominator);

			if (crvSegId + 1 >= curveDistances.length)
				{
				if (crvSegId >= curveDistances.length)
					scratchB = curvatures[crvSegId - curvatures.length];
				else scratchB = curvatures[crvSegId];
				scratchC = curveDistances[curveDistances.length - 1] + curveDistances[crvSegId + 1 - curveDistances.length];
			}
			else
				{
				scratchB = curvatures[crvSegId];
				scratchC = curveDistances[crvSegId + 1];
			}

			while (hitY > scratchC)
			{
				curveDelta = scratchB * (scratchC - lastSegY);
				lastSegY = scratchC;

				// split large angles so each step stays inside the sine table range
				while (Math.abs((curveDelta >> 7)) > 1024)
				{

					// Peels off fixed steps of 0x20000 (256 table entries) while the remainder is
					// too large. Example: curveDelta 300000 (>> 7 gives 2343) takes one step and
					// leaves 168928, takes another and leaves 37856, whose 295 passes the test and
					// goes to the final step.
					scratchX = curveDelta - (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) * TABLE_ACC_WRAP * 2;
					curveDelta = (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) * TABLE_ACC_WRAP * 2;
					scratchB = 32767 - sineTable[(curveDelta >> TABLE_SHIFT_COS) & SIN_MASK];
					scratchC = sineTable[((curveDelta >> TABLE_SHIFT_SIN) - TABLE_ANGLE_Q) & SIN_MASK];

					accumulator += 50 * (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) *
						(Game.isqrt(scratchB * scratchB + scratchC * scratchC)) / 4095;
					curveDelta = scratchX;
				}

				{
					scratchB = 32767 - sineTable[(curveDelta >> TABLE_SHIFT_COS) & SIN_MASK];
					scratchC = sineTable[((curveDelta >> TABLE_SHIFT_SIN) - TABLE_ANGLE_Q) & SIN_MASK];

					accumulator += 50 * (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) *
						(Game.isqrt(scratchB * scratchB + scratchC * scratchC)) / 4095;
				}

				crvSegId++;
				if (crvSegId + 1 >= curveDistances.length)
					{
					if (crvSegId >= curveDistances.length)
						scratchB = curvatures[crvSegId - curvatures.length];
					else
						scratchB = curvatures[crvSegId];
					scratchC = curveDistances[curveDistances.length - 1] + curveDistances[crvSegId + 1 - curveDistances.length];
				}
				else
					{
					scratchB = curvatures[crvSegId];
					scratchC = curveDistances[crvSegId + 1];
				}
			}

			{
				// Bit 0x10000 is cleared only on a straight piece while Game.focusLane is -1.
				if(scratchB == 0 && Game.focusLane == -1)
				actor.flags &= ~0x10000;
				else
				actor.flags |= 0x10000;
			}

			// Finishes the walk inside the racer's own piece, splitting large angles the same way.
			curveDelta = scratchB * (hitY - lastSegY);

			{
				lastSegY = hitY;
				while (Math.abs((curveDelta >> 7)) > 1024)
				{

					scratchX = curveDelta - (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) * TABLE_ACC_WRAP * 2;
					curveDelta = (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) * TABLE_ACC_WRAP * 2;
					scratchB = 32767 - sineTable[(curveDelta >> TABLE_SHIFT_COS) & SIN_MASK];
					scratchC = sineTable[((curveDelta >> TABLE_SHIFT_SIN) - TABLE_ANGLE_Q) & SIN_MASK];

					accumulator += 50 * (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) *
						(Game.isqrt(scratchB * scratchB + scratchC * scratchC)) / 4095;
					curveDelta = scratchX;
				}

				scratchB = 32767 - sineTable[(curveDelta >> TABLE_SHIFT_COS) & SIN_MASK];
				scratchC = sineTable[((curveDelta >> TABLE_SHIFT_SIN) - TABLE_ANGLE_Q) & SIN_MASK];

				accumulator += 50 * (curveDelta > 0 ? 1 : curveDelta < 0 ? -1 : 0) *
					(Game.isqrt(scratchB * scratchB + scratchC * scratchC)) / 4095;
			}

			// Curve offset in pixels (accumulator is in 1/16 pixel) minus the projected sideways
			// distance between racer and player.
			actor.screenOffset = ((accumulator >> 4) -
				((actor.posX - Game.player.posX) * focalLength / (denominator)));

			// accumulator in quarter units, that is, four times the pixel curve offset.
			actor.tiltBias = (accumulator >> 2);

		}

	}

	/**
	 * Builds the row tables and racer positions, fills the ground colour and draws the wrapping
	 * skyline. It then draws road rows from farthest to nearest, drawing each hill band and racer
	 * before the first row nearer than it. Road and ground drawing stays above y = 189, 19 pixels
	 * from the bottom.
	 */
	public void renderFrame(Actor racers[], int numRacers)
	{
		renderColumns();
		updateRacers(racers, numRacers);

		// lastSegY is where updateRacers stopped: the last racer's distance, or the camera
		// distance when there are no racers. The road height there sets the top edge of the ground
		// fill.
		scratchA = segmentPosition(segmentDistances, segmentHeights, segmentIndex, lastSegY) >> 8;
		scratchB = 104 + scratchA - 33 + FrameSet.selectedHeight - 19;

		// Capped so the fill starts no lower than the top road row drawn, FRAME_H −
		// visibleLaneCount − 19.
		if (scratchB > FRAME_H - visibleLaneCount - 19)
			scratchB = FRAME_H - visibleLaneCount - 19;

		graphics.setColor(backgroundColor);

		graphics.setClip(0, 0, STAGE_W, STAGE_H);
		graphics.clipRect(0, scratchB, STAGE_W, (STAGE_H - scratchB - 19));
		graphics.fillRect(0, scratchB, STAGE_W, (STAGE_H - scratchB - 19));

		graphics.setClip(0, 0, STAGE_W, STAGE_H);
		// Skyline clip from y = 29 down to the top of the road rows.
		graphics.clipRect(0, 29, STAGE_W, (STAGE_H - visibleLaneCount - 48));

		// the skyline is drawn twice so the scrolled strip wraps around
		int cur = scrollX % 352;
		// The skyline follows the road height and rises one pixel when bit 0 of the player's
		// params[2] is set.
		int y = (104) + scratchA + 33 - (Game.player.params[2] & 1) - 78;
		graphics.drawImage(skylineImage, cur, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(skylineImage, cur - STAGE_W, y, Graphics.TOP | Graphics.LEFT);

		graphics.setClip(0, 0, STAGE_W, STAGE_H);
		graphics.clipRect(0, 29, STAGE_W, 160);

		scratchB = (numRacers - 1);

		// Jitter applies while the player's params[2] is non-zero and flag 0x100 is set: nextInt()
		// % 2 is −1, 0 or 1, so each offset is −2, 0 or 2 pixels.
		if (Game.player.params[2] != 0
			&& ((Game.player.flags & 0x100) != 0))
		{
			scratchC = (Game.random.nextInt() % 2) << 1;
			scratchX = (Game.random.nextInt() % 2) << 1;
		}
		else
			{
			scratchC = scratchX = 0;
		}
		// Starts from the farthest active hill band; band 0 is never drawn, because the hill loop
		// stops at index 0.
		hillIndex = lastHillIndex;

		hasEdgeLines = false;
		// draw back to front, interleaving hills and racers by depth
		for (scratchB = (numRacers - 1), scratchA = visibleLaneCount - 2; scratchA >= 0 && laneIndex[scratchA] >= 0; scratchA -= 2)
		{
			// Hills farther than this row are drawn before it, so the row overlaps them.
			while (hillIndex > 0 &&
				(hillBands[(hillIndex) * 6 + 5]) >
				laneDepth[scratchA])
			{
				drawHill(graphics);
				hillIndex--;

			}

			// Racers are held nearest first, so the farthest ones, at the high indices, are drawn
			// before any row nearer than them.
			while (scratchB >= 0 && ((racers[scratchB].worldY >> 8) >
				laneDepth[scratchA]))
			{
				racers[scratchB--].drawRelativeTo(Game.player);
			}

			// Bit 9 of the depth picks the strip set: depth 1000 gives 1 and the right set, depth
			// 1500 gives 2 and the left set, striping the road every 512 units.
			if ((laneDepth[scratchA] >> 9 & 1) == 0)
				tileImageSet = tileImagesLeft;
			else tileImageSet = tileImagesRight;

			graphics.setClip(0, 0, STAGE_W, STAGE_H);
			// Each strip is two pixels high to cover a row pair; row 0 sits at y = 188 and is
			// clipped to one pixel to stay inside the clip ending at 189.
			if (scratchA > 1)
			graphics.clipRect(laneX[scratchA] + scratchC, FRAME_H - scratchA - 1 + scratchX - 19, tileWidths[0][laneIndex[scratchA]], 2);
			else
			graphics.clipRect(laneX[scratchA] + scratchC, FRAME_H - scratchA - 1 + scratchX - 19, tileWidths[0][laneIndex[scratchA]], 1);

			graphics.drawImage(tileImageSet[laneIndex[scratchA]], laneX[scratchA] + scratchC, FRAME_H - scratchA - 1 + scratchX - 19, Graphics.TOP | Graphics.LEFT);

			graphics.setClip(0, 0, STAGE_W, STAGE_H);
			graphics.clipRect(0, 29, STAGE_W, 160);
		}

		graphics.setColor(backgroundColor);
		// Covers the rows nearer than the last road row drawn with the ground colour; when the
		// loop ran down to row −2, the height is −1 or less and nothing is filled.
		graphics.fillRect(0, FRAME_H - scratchA - 1 + scratchX - 19, STAGE_W, (scratchA + 1 - scratchX));

		// Racers nearer than every road row are drawn last, over the road.
		while (scratchB >= 0)
		{
			racers[scratchB--].drawRelativeTo(Game.player);
		}

		// Draw the rivals' markers last
		for (scratchB = (numRacers - 1); scratchB >= 0; scratchB--)
		if (racers[scratchB].type == 4)
		{
			// Flag 0x100 is set only for this second draw of type-4 racers and is cleared right
			// after.
			racers[scratchB].flags |= 0x100;
			racers[scratchB].drawRelativeTo(Game.player);
			racers[scratchB].flags &= ~0x100;
		}
	}

	/**
	 * Draws hill band hillIndex at the road row renderFrame is on, scaled by 192 / distance from
	 * the player. For example, a width of 100 at 384 units draws 50 pixels; a band at the player's
	 * own distance divides by zero. A coloured band gets a top bar and two full-height side
	 * pillars, while a fogColor band gets side pillars above the row only and a backgroundColor
	 * block below it.
	 */
	public void drawHill(Graphics g)
	{
		/*
		 * segment[hillIndex][0] top wide
		 * segment[hillIndex][1] top tall
		 * segment[hillIndex][2] bottom wide
		 * segment[hillIndex][3] bottom tall
		 * segment[hillIndex][4] color
		 * segment[hillIndex][5] depth Y
		 */

		int y = hillBands[(hillIndex) * 6 + 5] - (Game.player.worldY >> 8);

		int outerW = (hillBands[(hillIndex) * 6 + 0]) * (192) / (y);
		int outerH = (hillBands[(hillIndex) * 6 + 1]) * (192) / (y);
		int innerW = (hillBands[(hillIndex) * 6 + 2]) * (192) / (y);
		int innerH = hillBands[(hillIndex) * 6 + 3] * (192) / (y);

		// Centred on the middle of the current road strip, including renderFrame's jitter in
		// scratchC.
		int centerX = laneX[scratchA] + scratchC + (tileWidths[0][laneIndex[scratchA]] >> 1);

		if (outerH != innerH && y < (viewDepth << 3)) hasEdgeLines = true;

		g.setColor(hillBands[(hillIndex) * 6 + 4]);
		int rowY = FRAME_H - scratchA - 1 + scratchX - 19;
		// Top bar: spans the inner width on both sides of the centre, from outerH above the row
		// down to innerH above it.
		g.fillRect(centerX - innerW, rowY - outerH, innerW << 1, outerH - innerH);

		if (hillBands[(hillIndex) * 6 + 4] != fogColor)
		{

			// Side pillars between the inner and outer widths, 2 × outerH tall, centred vertically
			// on the row.
			g.fillRect(centerX - outerW, rowY - outerH, outerW - innerW, outerH << 1);
			g.fillRect(centerX + innerW, rowY - outerH, outerW - innerW, outerH << 1);

		}
		else{
			g.fillRect(centerX - outerW, rowY - outerH, outerW - innerW, outerH);
			g.fillRect(centerX + innerW, rowY - outerH, outerW - innerW, outerH);
			g.setColor(backgroundColor);
			g.fillRect(centerX - outerW, rowY, outerW << 1, outerH);
		}
	}

	/**
	 * Returns the height at distance y0 by linear interpolation along segment end, wrapping as
	 * renderColumns does. Example: from (800, 80) to (1600, 160) at 1200 gives 80 + 80 × 400 / 800
	 * = 120. Consecutive distances must differ.
	 */
	public int segmentPosition(int[] distances, int[] heights, int end, int y0)
	{
		int h0, d0, h1, d1;

		// indices past the end wrap around to the start of the track
		if (end + 1 >= distances.length)
		{
			if (end >= distances.length)
			{
				h0 = heights[end - heights.length];
				d0 = distances[distances.length - 1] + distances[end - distances.length];
			}
			else
			{
				h0 = heights[end];
				d0 = distances[end];
			}
			h1 = heights[end + 1 - heights.length];
			d1 = distances[distances.length - 1] + distances[end + 1 - distances.length];

		}
		else
		{
			h0 = heights[end];
			d0 = distances[end];
			h1 = heights[end + 1];
			d1 = distances[end + 1];
		}

		return h0 + ((h1 - h0) * (y0 - d0)) / (d1 - d0);
	}

	/**
	 * Returns the height change over a horizontal run x at the segment's gradient; equal distances
	 * are treated as one unit apart. Example: a rise of 80 over 800 with x = 1000 gives 100.
	 */
	public int segmentSlope(int[] distances, int[] heights, int end, int x)
	{
		int h0, d0, h1, d1;

		if (end + 1 >= distances.length)
		{
			if (end >= distances.length)
			{
				h0 = heights[end - heights.length];
				d0 = distances[distances.length - 1] + distances[end - distances.length];
			}
			else
			{
				h0 = heights[end];
				d0 = distances[end];
			}
			h1 = heights[end + 1 - heights.length];
			d1 = distances[distances.length - 1] + distances[end + 1 - distances.length];

		}
		else
		{
			h0 = heights[end];
			d0 = distances[end];
			h1 = heights[end + 1];
			d1 = distances[end + 1];
		}

		if (d1 == d0)
			d1++;
		return (((h1 - h0) * x) / (d1 - d0));
	}

	/**
	 * For every frame of frame set spriteIndex, builds road strips at even steps b = 0..94 into
	 * index 95 − b, so only odd indices can hold images. Each strip is the frame's top row,
	 * recoloured with a palette faded by b, scaled, mirrored outwards from its centre and drawn
	 * into a two-pixel-high image. renderFrame needs at least two frames, because tileImagesLeft
	 * and tileImagesRight take frames 0 and 1.
	 */
	public void buildSpriteFrames(int spriteIndex)
	{
		final FrameSet fs = Game.frameSets[spriteIndex];

		int frameCount = fs.frameOffsets.length;

		final short palA[] = fs.palettes[0];
		final short palB[] = fs.palettes[1];

		// Clears every old row before allocating, so the array keeps no reference to the previous
		// images.
		if (tileImages != null)
		{
			for (scratchA = 0; scratchA < oldTileCount; ++scratchA)
			{
				tileImages[scratchA] = null;
			}
			tileImages = null;
		}
		oldTileCount = frameCount;
		tileImages = new Image[frameCount][];

		for (scratchA = 0; scratchA < frameCount; ++scratchA)
		{
			fs.selectFrame(scratchA);

			// sineTable is borrowed as a two-scanline buffer holding up to 2 × width shorts per
			// line.
			sineTable = new short[FrameSet.selectedWidth * 2 * 2];

			tileImages[scratchA] = new Image[96];
			tileImageSet = tileImages[scratchA];
			short tempPal[] = new short[fs.palettes[0].length];

			for (scratchB = 0; scratchB < 96; scratchB += 2)
			{

				// Clears the first scanline so that pixels outside the mirrored span stay zero.
				for (scratchC = (FrameSet.selectedWidth << 1) - 1; scratchC >= 0; --scratchC)
					sineTable[scratchC] = 0;

				int percent;
				// near rows fade from the background colour, far rows fade back into it
				if (scratchB <= 48)
				{
					// Every fourth of the 13 nearest steps gets no image: b = 0, 4, ..., 48 leave
					// null at 95, 91, ..., 47.
					if ((scratchB & 3) == 0)
					{
						tileImageSet[96 - scratchB - 1] = null;
						continue;
					}
					else
					{
						// Converts backgroundColor from 8-bit channels to 4-bit ones by keeping
						// each byte's top nibble: 0xFF336699 becomes 0xF369.
						short col = (short) ((backgroundColor >>> 16) & 0b1111000000000000 |
							(backgroundColor >>> 12) & 0b0000111100000000 |
							(backgroundColor >>> 8) & 0b0000000011110000 |
							(backgroundColor >>> 4) & 0b0000000000001111);

						// Percent runs from 0 at b = 0 to 100 at b = 48.
						percent = 100 * scratchB / 48;
						if (percent > 100) percent = 100;
						for (scratchC = 0; scratchC < tempPal.length; ++scratchC)
							tempPal[scratchC] = Game.mixColor(col, palA[scratchC], percent);
					}
				}
				else if (scratchB <= 76)
				{
					// For b in 50..76, blends palA toward palB, from 7 % at 50 to 100 % at 76.
					percent = 100 * (scratchB - 48) / 28;
					if (percent > 100) percent = 100;
					for (scratchC = 0; scratchC < tempPal.length; ++scratchC)
						tempPal[scratchC] = Game.mixColor(
							palA[scratchC], palB[scratchC],
							percent);
				}
				else
				{
					// For b in 78..94, blends palB toward the background, from 10 % at 78 to 94 %
					// at 94.
					percent = 100 * (scratchB - 76) / 19;
					if (percent > 100) percent = 100;
					for (scratchC = 0; scratchC < tempPal.length; ++scratchC)
						tempPal[scratchC] = Game.mixColor(
							palB[scratchC],
							(short) ((backgroundColor >>> 16) & 0b1111000000000000 |
							(backgroundColor >>> 12) & 0b0000111100000000 |
							(backgroundColor >>> 8) & 0b0000000011110000 |
							(backgroundColor >>> 4) & 0b0000000000001111),
							percent);
				}

				fs.setPalette(tempPal);

				// Decodes the frame with the faded palette into FrameSet.decodedPixels; only its
				// first width entries are read below.
				fs.decode(scratchA, FrameSet.selectedWidth * FrameSet.selectedHeight);

				// 8.8 fixed-point source step; rows narrow towards the horizon
				scratchC = ((FrameSet.selectedWidth << 8)) / ((FrameSet.selectedWidth * (96 - scratchB) + scratchB) / 96);

				int srcX = FrameSet.selectedWidth - 1 << 8;

				int x = 0;
				// Example for a 64-pixel frame at b = 48: target half width (64 × 48 + 48) / 96 =
				// 32, step 16384 / 32 = 512, i = 31; the loop runs 32 times and the strip is 62
				// pixels wide.
				int i = ((FrameSet.selectedWidth << 8)) / scratchC - 1;
				// mirror the source row outwards from the centre
				while (srcX >= 0)
				{
					sineTable[i - x] = FrameSet.decodedPixels[(srcX >> 8)];
					sineTable[i + x] = FrameSet.decodedPixels[(srcX >> 8)];
					srcX -= scratchC;
					x++;
				}
				// copy the row into the second scanline
				System.arraycopy(sineTable, 0, sineTable, i << 1, i << 1);
				int width = i * 2;
				// This width is what renderColumns and renderFrame use to centre and clip the
				// strip.
				tileWidths[scratchA][96 - scratchB - 1] = width;

				if (tileImages[scratchA][96 - scratchB - 1] == null)
					tileImages[scratchA][96 - scratchB - 1] = Image.createImage(width, 2);

				graphicsTarget = tileImages[scratchA][96 - scratchB - 1].getGraphics();
				DirectGraphics dg = DirectUtils.getDirectGraphics(graphicsTarget);
				// 444 is DirectGraphics.TYPE_USHORT_444_RGB; both scanlines are written with a
				// scan length of width.
				dg.drawPixels(sineTable, true, 0, width, 0, 0, width, 2, 0, 444);

			}
			// Releases the buffer; the render methods reassign sineTable before use.
			sineTable = null;
		}
		// The left and right strip sets are frames 0 and 1.
		tileImagesLeft = tileImages[0];
		tileImagesRight = tileImages[1];
	}

	/**
	 * Must run before renderFrame, which draws only through graphics; directGraphics wraps the
	 * same target.
	 */
	public static final void bindGraphics(Graphics g)
	{
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
	}

	/**
	 * Reads one STAGE.pak entry field by field in a fixed order. Multi-byte integers are
	 * little-endian, and each table is sized by a count read just before it, so the reads must
	 * stay in this order to match the file. It then loads the skyline frames from SKYLINE.pak
	 * entry skyIndex into skylineImage. Any exception ends the load silently, keeping whatever was
	 * read.
	 */
	public void loadStage(int index)
	{
		stageIndex = index;

		// Row tables are allocated once, with 208 entries each to match FRAME_H, and survive
		// reloads until clearState.
		if (laneIndex == null)
		{
			laneIndex = new int[STAGE_W + 32];
			laneX = new int[STAGE_W + 32];
			laneDepth = new int[STAGE_W + 32];
		}

		try
		{
			Game.openResource("/STAGE.pak", index);
			final InputStream is = Game.stream;

			// laneCount is a signed byte, and the lane arrays below are sized from it.
			laneCount = (byte) is.read();
			lanePositions = new byte[laneCount];

			for (scratchA = 0; scratchA < laneCount; ++scratchA)
			{
				lanePositions[scratchA] = (byte) is.read();
			}

			tileCount = is.read() & 0xFF;
			tileData = new byte[tileCount << 3];
			{
				new DataInputStream(is).readFully(tileData);
			}

			// Base height for the height profile, added to every cumulative height delta.
			denominator = (is.read() & 0xFF);

			scratchA = (is.read() & 0xFF |
				(is.read() & 0xFF) << 8);

			segmentHeights = new int[scratchA];
			segmentDistances = new int[scratchA];
			segmentDeltas = new byte[scratchA];

			// distances and heights are stored as byte deltas
			for (scratchC = 0, scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				segmentDeltas[scratchB] = (byte) is.read();
			}

			// Distance deltas are unsigned, summed and then scaled by 8: deltas 5 and 5 give 40
			// and 80.
			for (scratchC = 0, scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				scratchC += segmentDeltas[scratchB] & 0xFF;
				segmentDistances[scratchB] = (scratchC << 3);
			}

			for (scratchC = 0, scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				segmentDeltas[scratchB] = (byte) is.read();
			}

			// Height deltas are signed: with base 10, deltas 2 then −1 give (12) << 3 = 96 and
			// (11) << 3 = 88.
			for (scratchC = 0, scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				scratchC += segmentDeltas[scratchB];
				segmentHeights[scratchB] = (denominator + scratchC) << 3;
			}

			scratchA = (is.read() & 0xFF |
				(is.read() & 0xFF) << 8);

			curveDistances = new int[scratchA];
			curvatures = new int[scratchA];
			segmentDeltas = new byte[scratchA];

			for (scratchC = 0, scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				segmentDeltas[scratchB] = (byte)is.read();
			}

			for (scratchC = 0, scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				scratchC += segmentDeltas[scratchB] & 0xFF;
				curveDistances[scratchB] = (scratchC << 3);
			}

			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				segmentDeltas[scratchB] = (byte)is.read();
			}

			// Curvatures are kept as signed raw bytes, not summed.
			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				curvatures[scratchB] = segmentDeltas[scratchB];
			}

			int[] hillFields = new int[5];
			int hillPos = 0;
			int buffer;

			buffer = is.read() & 0xFF;
			buffer |= (is.read() & 0xFF) << 8;
			buffer |= (is.read() & 0xFF) << 16;
			buffer |= (is.read() & 0xFF) << 24;

			fogColor = buffer;

			buffer = is.read() & 0xFF;
			buffer |= (is.read() & 0xFF) << 8;
			buffer |= (is.read() & 0xFF) << 16;
			buffer |= (is.read() & 0xFF) << 24;
			colorA = buffer;

			buffer = is.read() & 0xFF;
			buffer |= (is.read() & 0xFF) << 8;
			buffer |= (is.read() & 0xFF) << 16;
			buffer |= (is.read() & 0xFF) << 24;
			colorB = buffer;

			// hillBands gets ten ints per count read here; unfilled slots stay zero.
			scratchA = ((is.read() & 0xFF) |
				(is.read() & 0xFF) << 8) * 5 * 2;

			hillBands = new int[scratchA];

			scratchA = (is.read() & 0xFF |
				(is.read() & 0xFF) << 8);

			// scratchB counts runs up to the run count, and scratchC is the running band distance
			// in units times 8.
			for (scratchC = 0, scratchB = 0; scratchB < scratchA; )
			{
				scratchX = is.read();

				// a run of zero tags only moves the hill distance forward
				if (scratchX == 0)
				{
					do
					{
						scratchB++;

						buffer = is.read() & 0xFF;
						buffer |= (is.read() & 0xFF) << 8;
						buffer |= (is.read() & 0xFF) << 16;
						buffer |= (is.read() & 0xFF) << 24;

						// Each zero tag carries a 32-bit gap that is added to the distance and
						// counts as a run; the next tag is read in the loop condition.
						scratchC += buffer << 3;
					}
					while (scratchB < scratchA && (scratchX = is.read()) == 0);

					if (!(scratchB < scratchA))
					   break;
				}

				// The colour slot of the pending band was written one band ahead in the loop
				// below, so tag 1 overrides it with fogColor.
				if (scratchX == 1)
					hillBands[(hillPos) + 4] = fogColor;

				buffer = is.read() & 0xFF;
				buffer |= (is.read() & 0xFF) << 8;
				buffer |= (is.read() & 0xFF) << 16;
				buffer |= (is.read() & 0xFF) << 24;

				scratchX = buffer;

				// Five 16-bit fields: the spacing between bands, then the four sizes stored in
				// slots 0..3.
				hillFields[0] = ((is.read() & 0xFF) |
					(is.read() & 0xFF) << 8);

				hillFields[1] = (is.read() & 0xFF |
					(is.read() & 0xFF) << 8);

				hillFields[2] = (is.read() & 0xFF |
					(is.read() & 0xFF) << 8);

				hillFields[3] = (is.read() & 0xFF |
					(is.read() & 0xFF) << 8);

				hillFields[4] = (is.read() & 0xFF |
					(is.read() & 0xFF) << 8);

				// emit one band every hillFields[0] units until the run length is used up
				while (true)
				{
					hillBands[(hillPos) + 0] = hillFields[1];
					hillBands[(hillPos) + 1] = hillFields[2];
					hillBands[(hillPos) + 2] = hillFields[3];
					hillBands[(hillPos) + 3] = hillFields[4];
					hillBands[hillPos + 5] = scratchC;
					hillPos += 6;

					// Writes the colour of the next band, alternating colorA and colorB by
					// hillIndex parity.
					if ((hillIndex & 1) == 0)
						hillBands[(hillPos) + 4] = colorA;
					else
						hillBands[(hillPos) + 4] = colorB;

					hillIndex++;

					// Each run makes at least one band. Example: length 250 with spacing 100 puts
					// a band at the start and one 800 further, leaving 50 < 100, which adds 400
					// and ends the run.
					scratchX -= hillFields[0];
					if (scratchX < hillFields[0])
					{
						scratchC += (scratchX) << 3;
						scratchB++;
						break;
					}
					scratchC += hillFields[0] << 3;
				}
			}

			scratchA = is.read() & 255;
			// Seven bytes per rival.
			rivalRecords = new byte[scratchA * 7];

			for (scratchB = 0; scratchB < rivalRecords.length; ++scratchB)
			{
				rivalRecords[scratchB] = (byte)is.read();
			}

			scratchA = is.read() & 255;
			objectInfo = new int[scratchA * 5];

			objectPositions = new int[scratchA];
			objectVisible = new boolean[scratchA];

			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				objectInfo[scratchB * 5 + 0] = is.read() & 255;
				objectInfo[scratchB * 5 + 1] = is.read() & 255;
				objectInfo[scratchB * 5 + 2] = is.read() & 255;
				// Byte 3 is signed and byte 4 unsigned, and both are doubled.
				objectInfo[(scratchB * 5) + 3] = (byte)is.read() << 1;
				objectInfo[(scratchB * 5) + 4] = (is.read() & 255) << 1;
				objectPositions[scratchB] =

					(is.read() & 0xFF |
					(is.read() & 0xFF) << 8 |
					(is.read() & 255) << 16 |
					(is.read() & 255) << 24)
					<< 11;

			}

			scratchA = is.read() & 0xFF |
				(is.read() & 0xFF) << 8;

			roadWidths = new int[scratchA];
			columnColors = new byte[scratchA];

			scratchC = 0;

			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				// Widths are summed from 16-bit deltas.
				scratchC += is.read() & 0xFF |
					(is.read() & 0xFF) << 8;
				roadWidths[scratchB] = scratchC;
			}

			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				columnColors[scratchB] = (byte)is.read();
			}

			paramIndex = 0;

			scratchA = is.read() & 0xFF |
				(is.read() & 0xFF) << 8;
			spawnPositions = new int[scratchA];
			spawnTemplates = new byte[scratchA];

			scratchC = 0;

			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				scratchC += is.read() & 0xFF |
					(is.read() & 0xFF) << 8;

				spawnPositions[scratchB] = scratchC;
			}

			for (scratchB = 0; scratchB < scratchA; ++scratchB)
			{
				spawnTemplates[scratchB] = (byte)is.read();
			}

			spawnCursor = 0;

			scratchA = (is.read() & 0xFF |
				(is.read() & 0xFF) << 8);

			if (scratchA > 0)
			{
				tileRowTypes = new byte[scratchA];
				tileRowAlt = new byte[scratchA];
				tileRowFlag = new byte[scratchA];
				tileRowValue = new short[scratchA];
				tileRowKind = new byte[scratchA];

				segmentDeltas = new byte[scratchA << 2];

				for (scratchB = 0; scratchB < (scratchA << 2); ++scratchB)
					segmentDeltas[scratchB] = (byte)is.read();

				// four packed bytes per row
				for (scratchB = 0; scratchB < scratchA; ++scratchB)
				{
					// Byte 0 holds type in its low six bits and kind in its top two; byte 1 holds
					// alt in its low nibble and flag in its high nibble; bytes 2 and 3 form value,
					// low byte first.
					tileRowTypes[scratchB] = (byte) (segmentDeltas[(scratchB << 2)] & 0x3F);
					tileRowAlt[scratchB] = (byte) (segmentDeltas[(scratchB << 2) + 1] & 0x0F);
					tileRowFlag[scratchB] = (byte) ((segmentDeltas[(scratchB << 2) + 1] & 0xF0) >> 4);
					tileRowValue[scratchB] = (short) ((segmentDeltas[(scratchB << 2) + 2] & 0xFF) +
						((segmentDeltas[(scratchB << 2) + 3] & 0xFF) << 8));
					tileRowKind[scratchB] = (byte) ((segmentDeltas[(scratchB << 2) + 0] & 0xC0) >> 6);

				}
			}

			skyIndex = (byte)is.read();

			lineColor = is.read() & 0xFF;
			lineColor |= (is.read() & 0xFF) << 8;
			lineColor |= (is.read() & 0xFF) << 16;
			lineColor |= (is.read() & 0xFF) << 24;

			buffer = is.read() & 0xFF;
			buffer |= (is.read() & 0xFF) << 8;
			buffer |= (is.read() & 0xFF) << 16;
			buffer |= (is.read() & 0xFF) << 24;
			backgroundColor = buffer;

			buffer = is.read() & 0xFF;
			buffer |= (is.read() & 0xFF) << 8;
			buffer |= (is.read() & 0xFF) << 16;
			buffer |= (is.read() & 0xFF) << 24;

			lightColor = buffer;

			roadSpriteIndex = (byte) (is.read());

			roadEdge = is.read() & 0xFF;

			// Stored in hundreds: a byte of 30 gives 3000.
			timeLimit = 100 * (is.read() & 0xFF);

			for (scratchA = 0; scratchA < 5; ++scratchA)
				flagBytes[scratchA] = (byte)is.read();

			for (scratchA = 0; scratchA < 7; ++scratchA)
			{
				stageStats[scratchA] = is.read() & 0xFF |
					(is.read() & 0xFF) << 8;
			}

			// Difficulty 1 halves stat 5.
			if (Game.difficulty == 1)
				stageStats[5] /= 2;

			// Old lane records are dropped before the new lane count is allocated.
			if (laneParams != null)
			{
				for (scratchA = 0; scratchA < oldLaneCount; ++scratchA)
					laneParams[scratchA] = null;
				laneParams = null;
			}
			oldLaneCount = laneCount;
			laneParams = new byte[laneCount][];

			for (scratchA = 0; scratchA < laneCount; ++scratchA)
				laneParams[scratchA] = new byte[8];

			eventTimers = new int[(laneCount) * 3];

			// Event count byte; eventFlags then holds laneCount bytes per event, one per lane.
			scratchB = is.read();

			{
				eventPositions = new int[scratchB];
				for (scratchA = 0; scratchA < scratchB; ++scratchA)
				{

					buffer = is.read() & 0xFF;
					buffer |= (is.read() & 0xFF) << 8;
					buffer |= (is.read() & 0xFF) << 16;
					buffer |= (is.read() & 0xFF) << 24;

					eventPositions[scratchA] = buffer;
				}

				eventFlags = new byte[(scratchB) * (laneCount)];
				new DataInputStream(is).readFully(eventFlags);
			}

			// Only the first event's row seeds laneParams. A value of -1 there leaves the
			// segment without a tile record and sets its byte 1 to -1.
			for (scratchA = 0; scratchA < laneCount; ++scratchA)
			{
				if (eventFlags[scratchA] != -1)
				{
					// The flag selects an eight-byte tileData record, whose byte 0 is then
					// replaced by the lanePositions entry it indexes.
					System.arraycopy(tileData, (eventFlags[scratchA] & 0xFF) * 8, laneParams[scratchA], 0, 8);
					laneParams[scratchA][0] = lanePositions[laneParams[scratchA][0]];
				}
				else laneParams[scratchA][1] = -1;
			}

			loadState = 1;

			segmentDeltas = null;

			for (scratchA = 0; scratchA < laneCount; ++scratchA)
			{
				// Slot 2 gets plus and slot 1 gets minus byte 6 of the lane's record, both in 8.8;
				// slot 0 stays 0.
				eventTimers[scratchA * 3 + 2] = ((laneParams[scratchA][6] & 0xFF) << 8);
				eventTimers[scratchA * 3 + 1] = -(laneParams[scratchA][6] & 0xFF) << 8;
			}

			try
			{
				// Closing errors are ignored, and Game.stream is cleared before the skyline
				// resource is opened.
				Game.stream.close();
				Game.stream = null;
			}
			catch (Exception ex1)
			{
			}

			// Requests collection of the released stage buffers before the skyline archive is
			// loaded.
			System.gc();

			Game.openResource("/SKYLINE.pak", skyIndex);

			skyArchive = new FrameSet();
			skyArchive.load(Game.stream);

			try
			{
				Game.stream.close();
				Game.stream = null;
			}
			catch (Exception ex)
			{
			}

			int frameId;

			skyArchive.selectFrame(0);
			// The target image takes frame 0's size, and strips are drawn into it at x = strip ×
			// 88.
			skylineImage = Image.createImage(skyArchive.frameWidths[0] & 0xFF,
				skyArchive.frameHeights[0] & 0xFF);

			// the skyline strips are laid out side by side, 88 pixels apart
			frameId = skyArchive.animFirstRecord[0];
			for (int strip = 0; strip < skyArchive.animLengths[0]; ++strip, ++frameId)
			{
				int cell = skyArchive.recordFrame(frameId);
				int width = skyArchive.frameWidths[cell] & 0xFF;
				int height = skyArchive.frameHeights[cell] & 0xFF;

				skyArchive.decode(cell, width * height);

				DirectGraphics dg = DirectUtils.getDirectGraphics(skylineImage.getGraphics());
				// 4444 is DirectGraphics.TYPE_USHORT_4444_ARGB, so the skyline's alpha is kept.
				dg.drawPixels(FrameSet.decodedPixels, true, 0, width, strip * 88, 0, width, height, 0, 4444);
			}
		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * Per-tick update for the player car: moves the height, hill and curve cursors forward, keeps
	 * the car and camera on the road or lets the car fly when the road falls away, and scrolls the
	 * skyline with the curve. Flag 0x20000 marks the car airborne and 0x40000 marks it within 15
	 * units (3840 in 8.8) of the ground; 0x4000 is set on landing from the air.
	 */
	public void advanceRacer(Actor car)
	{
		// Rays start 50 units behind the camera; the segment index stops two short of the end so
		// that segment + 1 stays in range.
		scratchA = (cameraPos >> 8) - 50;
		while ((segmentIndex + 2 < segmentDistances.length) && scratchA > segmentDistances[segmentIndex + 1])
			segmentIndex++;

		baseY = scratchA;

		// bring the hills that come into view range into play
		while (hillBands[(lastHillIndex + 1) * 6 + 5] != 0
			&& hillBands[(lastHillIndex + 1) * 6 + 5] <= (car.worldY >> 8) + (viewDepth << 4))
			lastHillIndex++;

		// Road height under the car and at the ray origin, both in 8.8.
		scratchB = segmentPosition(segmentDistances, segmentHeights, segmentIndex, car.worldY >> 8) << 8;
		scratchC = segmentPosition(segmentDistances, segmentHeights, segmentIndex, scratchA) << 8;
		Actor.groundLevel = scratchB;

		if ((car.flags & 0x20000) == 0)
		{
			// On the ground, vertical speed follows the slope of the previous segment over half
			// the car's speed.
			if (segmentIndex - 1 >= 0)
				car.vertVel = segmentSlope(segmentDistances, segmentHeights, segmentIndex - 1, car.speed >> 1);

			// leave the ground when the road drops away below the car
			if (car.posY + car.vertVel > scratchB + 1920)
			{
				car.flags |= 0x20000;
				car.flags &= ~0x40000;
			}
			else
			{
				car.posY = scratchB;
				// The camera rests cameraHeight above the road at the ray origin.
				cameraY = scratchC + (cameraHeight << 8);
			}
		}

		// Gravity scales with speed: (4 × (1 + speed) × gravity / 100) >> 8 is taken off each
		// tick.
		car.vertVel -= 4 * (1 + car.speed) * Actor.gravity / 100 >> 8;
		car.posY += car.vertVel;

		// The camera follows three quarters of a rise, and a fall scaled by 19 × gravity / 2000.
		if (car.vertVel > 0)
			cameraY += car.vertVel * 3 / 4;
		else
			cameraY += car.vertVel * 19 * Actor.gravity / 2000;

		if ((car.flags & 0x20000) != 0)
		{
			// In the air, the car moves 256 (one unit) forward per tick, and the camera never
			// drops below its resting height.
			car.worldY += 256;
			if (cameraY < scratchC + (cameraHeight << 8))
				cameraY = scratchC + (cameraHeight << 8);
			if (car.speed == 0)
				car.posY = scratchB;
		}

		if ((car.posY - scratchB) < 3840)
		{
			car.flags |= 0x40000;
			// Touching or passing the road snaps car and camera to it and stops vertical motion;
			// coming from the air also sets 0x4000.
			if (car.posY <= scratchB)
			{
				cameraY = scratchC + (cameraHeight << 8);
				car.posY = scratchB;
				car.vertVel = 0;
				if ((car.flags & 0x20000) != 0)
					car.flags |= 0x4000;
				car.flags &= ~0x20000;
			}
		}

		// Like the segment cursor, the curve cursor only moves forward.
		while (scratchA > curveDistances[curveIndex + 1])
			curveIndex++;

		// scroll the skyline against the curve direction
		if (curvatures[curveIndex] > 0)
			scrollX += -curvatures[curveIndex] * ((240 + Actor.momentum) * (car.speed >> 8)) >> 20;
		else
			scrollX += curvatures[curveIndex] * ((Actor.momentum - 240) * (car.speed >> 8)) >> 20;

		// One correction in each direction keeps scrollX in 0..175, as long as a tick moves it by
		// less than 176.
		if (scrollX < 0)
			scrollX += STAGE_W;
		if (scrollX >= STAGE_W)
			scrollX -= STAGE_W;

		// Pitch is fixed at −10 each tick, and renderColumns and updateRacers read it.
		cameraPitch = -10;
		car.tiltBias = cameraPitch;
	}

	/**
	 * Drops the stage tables and zeroes the cursors and camera values so that a later loadStage
	 * starts from scratch; laneIndex becomes null, so loadStage reallocates the row tables. Tile
	 * images, colours, laneCount, hillIndex and the flag and stat arrays are left as they are.
	 */
	public void clearState()
	{
		segmentDeltas = null;
		sineTable = null;
		cachedRows = null;
		skylineImage = null;
		tileRowTypes = null;
		tileRowAlt = null;
		tileRowFlag = null;
		tileRowValue = null;
		tileRowKind = null;
		curvatures = null;
		curveDistances = null;
		hillBands = null;
		segmentDistances = null;
		segmentHeights = null;
		laneIndex = null;
		laneX = null;
		laneDepth = null;
		skyArchive = null;
		rivalRecords = null;
		tileData = null;
		lanePositions = null;
		eventPositions = null;
		eventFlags = null;
		spawnPositions = null;
		spawnTemplates = null;
		laneParams = null;
		eventTimers = null;
		objectInfo = null;
		objectPositions = null;
		objectVisible = null;
		frameCounter = 0;
		cameraX = 0;
		cameraPos = 0;
		cameraPitch = 0;
		segmentIndex = 0;
		visibleLaneCount = 0;
		curveIndex = 0;
		shakeTimer = 0;
		cameraY = 0;
		baseY = 0;
		scrollX = 0;
		roadEdge = 0;
		timeLimit = 0;
		hitX = 0;
		hitY = 0;
		tileCount = 0;
		loadState = 0;
		paramIndex = 0;
		spawnCursor = 0;
		lastHillIndex = 0;
	}

	/**
	 * loadStage must run first, because buildSpriteFrames reads backgroundColor and roadSpriteIndex.
	 */
	public StageRenderer(int stageId)
	{
		loadStage(stageId);
		// Builds the road strips from frame set roadSpriteIndex, which loadStage has just read.
		buildSpriteFrames(roadSpriteIndex);
	}

}
