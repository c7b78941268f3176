package com.ixvovio.tile;

import com.ixvovio.game.CollisionResult;
import com.ixvovio.game.GameScreen;
import com.ixvovio.game.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Staggered tile map drawn in a back pass and a front pass, with shared layer timing for tile
 * animations and fixed-point sweeps against solid tiles. Only layer 0 exists while LAYERS is 1.
 * Cell math hard-codes 32-pixel columns and 8-pixel rows (>>5, >>3, 0x1f, 0x07).
 */
public class TileLayer {
	static final int LAYERS = 1;

	protected GameScreen game;
	
	public int viewX;
	protected int viewY;
	public int viewWidth;
	public int viewHeight;
	
	public int cameraX = 0;
	public int cameraY = 0;
	protected int lastCameraX = 0;
	protected int lastCameraY = 0;
	
	protected int visibleWidth;		// viewWidth, limited to the map width
	protected int visibleHeight;
	
	boolean ready = false;
	
	/**
	 * [0][0] start x, [1][0] width, [0][1] row y, [1][1] row height of the row strip last handed
	 * to paintSprites.
	 */
	public int bounds[][] = new int[2][2];
	
	protected short tileGrids[][][] = null;		// [layer #] [y][x]
	
	protected short attributeGrids[][][] = null;	// [layer #] [tile #] tile attributes:
													// 0: back tile, 1-3: stacked front tiles, 11: tile flags
	
	protected short animGrids[][][] = null;		// [layer #] [anim #] animation state:
												// 0: anim type, 1: frame delay, 2: delay counter,
												//		4: current frame, 5: first frame, 6: end frame
												// Anim types: 1: loop forward, 2: loop backward, 3: single pass, 4: play and hold, 5/6: ping-pong
	
	protected short animFrames[][] = null;		// [layer #] [frame] identifies the tile to use for each animation frame

	
	protected Image tileSheets[][] = null;			// [layer #] [sheet row]
	
	protected int layers[][] = null;				// [layer #] [property]
	// 0: Pixel size of layer Y
	// 1: Pixel size of layer X
	// 2: Height of each block
	// 3: Width of each block
	// 4: Row height
	// 5: Row offset
	// 6: Tile height
	// 7: Tile width
	// 8: Blocks wide tiles are packed in
	// 9: Tile scale X
	// 10: Tile scale Y
	// 11: Tile animation timer
	// 12: Animation timer reload rate (0 or less fires once)
	// 13: Animation timer count
	// 14: Sweep step length
	// 15: Collision scale of solid tiles
	// 16: Wrapping scroll (0 = no wrap)
		
	protected int mapHeight = 0;
	protected int mapWidth = 0;
	
	protected int layer;				// Current layer we're adjusting/etc
	
	protected int layerWidth;
	protected int layerHeight;
	protected int blockWidth;
	protected int blockHeight;
	protected int tileWidth;
	protected int tileHeight;
	protected int rowOffset;
	protected int rowStep;
	protected int sheetColumns;

	protected int scaleX;
	protected int scaleY;
	
	protected Image tileImages[];
	
	protected short layerAttributes[][];
	
	protected int cellInfo[] = new int[4];			// 0: Pixel Offset X, 1: Pixel Offset Y, 2: Tile X, 3:Tile Y
	
	protected int pathFrom[] = new int[2];
	protected int pathDir[] = new int[2];
	protected int probe[] = new int[2];
	protected int probeStep[] = new int[2];
	protected int pathDirSaved[] = new int[2];
	protected int pathStepSaved[] = new int[2];
	protected int probePos[] = new int[2];
	protected int pathFromSaved[] = new int[2];
	
	// Tile flags
    public static short FLAG_LEFT = 1;
    public static short FLAG_RIGHT = 2;
    public static short FLAG_TOP = 4;
    public static short FLAG_BOTTOM = 8;
    public static short FLAG_ANIMATED = 16;
    public static short FLAG_CHAINED = 32;
    public static short FLAG_DRAW_LEFT = 64;
    public static short FLAG_DRAW_RIGHT = 128;
    
    
    /**
     * These reuse bits 32, 64 and 128 from the flags above, so one tile's flags cannot carry both
     * meanings of a bit.
     */
    public static short FLAG_CHAINED_ALT = 32;
    public static short FLAG_DRAW_BACK = 64;
    public static short FLAG_DRAW_TOP = 128;
    
    public static int SOLID_MASK = FLAG_LEFT | FLAG_RIGHT | FLAG_TOP | FLAG_BOTTOM;
	
	/**
	 * Positions, scales and sweep steps are fixed point with 1024 units per pixel.
	 */
	public static int TILE_SHIFT = 10;
	public static int TILE_UNIT = 1 << TILE_SHIFT;
	
	public static int PASS_BACK = 0x01;
	public static int PASS_FRONT = 0x02;
	public static int PASS_ALL = PASS_BACK | PASS_FRONT;
	
	// Background buffers
	Image bufferImage;
	public boolean useBuffer = false;
	public int fillColor = 0;
	public boolean clearBackground = true;
	public boolean dirty = true;					// Indicates that drawing needs to occur
	
	// Tile Utility Vectors
    private static final int tmpVecA[] = new int[2];
    private static final int tmpVecB[] = new int[2];
    private static final int tmpVecC[] = new int[2];
    private static final int tmpVecD[] = new int[2];
    private static final int tmpVecE[] = new int[2];
    private static final int tmpVecF[] = new int[2];
    private static final int tmpVecG[] = new int[2];
    private static final int tmpVecH[] = new int[2];
    private static final int tmpVecI[] = new int[2];
    private static final int tmpVecJ[] = new int[2];
    public static final int[] scratchCell = new int[4];
    /**
     * Static and shared with every instance, like the tmpVec arrays, so collision and sweep calls
     * must not overlap.
     */
    private static final Sprite probeBody = new Sprite();		// Reused probe sprite for tile collisions
    

    static int scratchRows[][];				// 10 rows of 2 elements long
	
	public TileLayer() {
		// The array is static, so each new instance replaces the rows every other instance uses.
		scratchRows = new int[10][];
		for (int i=0; i<10; i++) {
			scratchRows[i] = new int[2];
		}
	}
	
	public void setViewport(GameScreen game, int x, int y, int width, int height) {
		this.game = game;
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		
		// A buffer is made only if useBuffer was set before this call.
		if (useBuffer) bufferImage = Image.createImage(viewWidth, viewHeight);
	}
	
	/**
	 * Call after setViewport, because visibleWidth and visibleHeight are taken from the view size
	 * here.
	 */
	public void setLayer(
			int layer, Image[] graphics, int blockWidth, int blockHeight, int tileWidth, int tileHeight, 
			int rowOffset, int rowHeight, short tileData[][], short attributes[][], short animations[][], short[] animFrames) {

		// Tables are made once, on the first call or the first after release(); layer must be
		// below LAYERS.
		if (layers == null) {
			tileGrids = new short[LAYERS][][];
			attributeGrids = new short[LAYERS][][];
			animGrids = new short[LAYERS][][];
			this.animFrames = new short[LAYERS][];
			tileSheets = new Image[LAYERS][];
			layers = new int[LAYERS][];
		}
		
		layers[layer] = new int[17];
		// Rows are half a tile high, so 21 rows of 16-pixel tiles give (21 - 1) * 16 / 2 = 160
		// pixels.
		layers[layer][0] = (tileData.length - 1) * tileHeight / 2;
		// Odd rows are shifted sideways, so 10 columns of 32-pixel tiles give 10 * 32 - 16 = 304
		// pixels.
		layers[layer][1] = tileData[0].length * tileWidth - tileWidth / 2;
		layers[layer][2] = blockHeight;
		layers[layer][3] = blockWidth;
		layers[layer][4] = rowHeight;
		layers[layer][5] = rowOffset;
		layers[layer][6] = tileHeight;
		layers[layer][7] = tileWidth;
		layers[layer][9] = TILE_UNIT;
		layers[layer][10] = TILE_UNIT;
		// Fixed point: a row offset of 16 and row height of 8 give 1024 * min(16, 4) = 4096, four
		// pixels per probe step.
		layers[layer][14] = 1024 * Math.min(layers[layer][5], layers[layer][4] >> 1);
		// Half the smaller tile side in fixed point; a 16-pixel side gives 8192, an 8-pixel
		// radius.
		layers[layer][15] = 512 * Math.min(tileWidth, tileHeight);
		layers[layer][16] = 0;						// No wrapping
		
		tileGrids[layer] = tileData;
		if (layer == 0) {
			mapWidth = layers[layer][1];
			mapHeight = layers[layer][0];
			visibleWidth = Math.min(viewWidth, mapWidth);
			visibleHeight = Math.min(viewHeight,mapHeight);
		}
		tileSheets[layer] = graphics;										// Save the tile image set
		layers[layer][8] = graphics[0].getWidth() / tileWidth;				// Number of tiles per sheet row
		
		attributeGrids[layer] = attributes;

		if (animations != null) {
			animGrids[layer] = animations;
			this.animFrames[layer] = animFrames;
			layers[layer][11] = 100;
			// Starts with 100 and reloads by 100, so animations advance once per 100 units of
			// delta.
			setTimer(layer, 100, 100);
		}

		ready = true;
	}
	
	public int[][] getBounds() {
	  return bounds;
	}
	
	public void setCamera(int dx, int dy) {
		cameraX = dx;
		// Keeps the camera so cameraX + visibleWidth stays below mapWidth.
		if (cameraX < 0) cameraX = 0;
		else if (cameraX + visibleWidth >= mapWidth) cameraX = mapWidth - visibleWidth - 1;
		
		cameraY = dy;
		if (cameraY < 0) cameraY = 0;
		else if (cameraY + visibleHeight >= mapHeight) cameraY = mapHeight - visibleHeight - 1;
		
		// Redraw is flagged only once the camera has moved more than 10 pixels from where it was
		// last flagged; smaller moves add up.
		if (Math.abs(lastCameraX - cameraX) > 10 || Math.abs(lastCameraY - cameraY) > 10) {
			dirty = true;
			lastCameraX = cameraX;
			lastCameraY = cameraY;
		}
	}
	
	public int getCameraX() {
		return cameraX;
	}
	
	public int getCameraY() {
		return cameraY;
	}
	
	public int[] getLayerTiles(int layer) {
		return layers[layer];
	}
	
	public void tickAnimations(int delta) {
		for (int l=0; l<LAYERS; l++) {
			short[][] anim = animGrids[l];
			if (anim != null && anim.length != 0) updateAnimation(l, anim, delta);		// Anim 0 is invalid
		}
	}
	
	public void stepAnimation(int l, int i) {
		short[] anim = animGrids[l][i];
		anim[4]++;
		// Frames run from anim[5] up to anim[6] - 1; the end frame is exclusive.
		if (anim[4] > anim[6] - 1) anim[4] = anim[5];
	}
	
	/**
	 * The counter at a[2] drops by one per timer firing, not per unit of delta. Short.MAX_VALUE in
	 * a[2] marks a stopped animation.
	 */
	void updateAnimation(int l, short[][] anim, int delta) {
		boolean changed = tickTimer(l, delta);			// one layer timer for all its animations
		for (int i=1; i<anim.length; i++) {				// Anim 0 is invalid
			short[] a = anim[i];
			if (a[2] == Short.MAX_VALUE) continue;		// Won't adjust animation
			if (changed) {
				a[2]--;
				if (a[2] <= 0) {
					switch (a[0]) {
					case 1:
						a[4]++;
						if (a[4] > a[6] - 1) a[4] = a[5];
						break;
					case 2:
						a[4]--;
						if (a[4] < a[5]) a[4] = (short) (a[6] - 1);
						break;
					case 3:
						if (a[4] < a[6] - 1) a[4]++;
						else {
							// A single pass ends back on its first frame and stops.
							a[4] = a[5];			// Reset to base
							a[2] = Short.MAX_VALUE;
						}
						break;
					case 4:
						// Play-and-hold stays on the last frame but keeps reloading its counter.
						if (a[4] < a[6] - 1) a[4]++;
						break;
					case 5:
						a[4]++;
						if (a[4] > a[6] - 1) {
							// Ping-pong turns around by switching between types 5 and 6.
							a[4] = (short) (a[6] - 1);
							a[0] = 6;
						}
						break;
					case 6:
						a[4]--;
						if (a[4] < a[5]) {
							a[4] = a[5];
							a[0] = 5;
						}
						break;
					default:
						a[2] = Short.MAX_VALUE;			// Won't adjust animation: expired
					}
					if (a[2] != Short.MAX_VALUE) a[2] = a[1];		// Reset timer if type is repeating
				}
			}
		}
	}

	public void resetAnimation(int l, int i) {
		short[] a = animGrids[l][i];
		
		// Backward types start at the last frame, the rest at the first. An unknown type keeps its
		// frame, but its counter is still reloaded.
		switch (a[0]) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 5:
			a[4] = a[5];
			break;
		case 2:
		case 6:
			a[4] = (short) (a[6] - 1);
			break;
		}
		
		a[2] = a[1];
	}
	
	// Switches tile animation i on: it runs again from its first frame
	public void activate(int l, int i) {
		resetAnimation(l, i);
	}
	
	// Switches tile animation i off: back at its first frame, stopped
	public void deactivate(int l, int i) {
		resetAnimation(l, i);
		// Must follow resetAnimation, which would otherwise overwrite the stop marker with the
		// delay.
		animGrids[l][i][2] = Short.MAX_VALUE;
	}
	
	// Render current tilegrid
	// Iterate through entire grid, drawing only what is visible
	public void paint(Graphics g) {
		paintLayers(g, clearBackground, viewX, viewY, viewWidth, viewHeight);
	}
	
	private void paintLayers(Graphics g, boolean clear, int vX, int vY, int vW, int vH) {
		g.setClip(vX, vY, vW, vH);
		if (clear) {
			g.setColor(fillColor);
			g.fillRect(vX, vY, vW, vH);
		}
		// Back and front passes run per layer so front tiles and sprites are drawn over the back
		// tiles of all rows.
		for (int l=0; l<LAYERS; l++) {
			paintLayer(g, l, vX, vY, vW, vH, PASS_BACK);
			paintLayer(g, l, vX, vY, vW, vH, PASS_FRONT);
		}
	}
	
	private void paintLayer(Graphics g, int l,
			int vX, int vY, int vW, int vH, int pass) {
		int[] layer = layers[l];
		short[][]  grid = tileGrids[l];
		short[][] attributes = attributeGrids[l];
		short[][] animations = animGrids[l];
		short[] sheets = animFrames[l];
		
		int gridWidth = grid[0].length;			// # of grid squares the map is wide (Width / blockwidth)
		int gridHeight = grid.length;			// # of grid squares the map is high (Height / blockheight)
		
		int rX = 0, rY = 0, vRow = 0, vCol = 0, gRow = 0, gCol = 0;
		
		this.layer = l;
		layerHeight = layers[this.layer][0];
		layerWidth = layers[this.layer][1];
		blockHeight = layers[this.layer][2];
		blockWidth = layers[this.layer][3];
		tileHeight = layers[this.layer][6];
		tileWidth = layers[this.layer][7];
		rowStep = layers[this.layer][4];
		rowOffset = layers[this.layer][5];
		tileImages = tileSheets[this.layer];
		scaleX = layers[this.layer][9];
		scaleY = layers[this.layer][10];
		sheetColumns = layers[this.layer][8];
		layerAttributes = attributes;
		
		// Start position in map pixels for this view rectangle, never left of or above the map.
		int startX = Math.max(0, cameraX + vX - viewX);
		int startY = Math.max(0, cameraY + vY - viewY);
		locateCell(l, startX, startY, cellInfo);
		
		// Add to allow partial tiles to be drawn
		int horizontalMargin = 2;
		
		int cols = (vW >> 5) + ((vW & 0x1f) != 0 ? 0 : 1) + horizontalMargin;
		int rows = (vH >> 3) + (vH % layer[4] != 0 ? 1 : 0);
		// Front stacks are drawn upward from their row, so rows below the view can still reach
		// into it.
		if ((pass & PASS_FRONT) != 0) rows += 5;								// Account for tall objects
		
		// cellInfo[1] includes a row height, so drawing starts one row above the first visible
		// row.
		rY = vY - cellInfo[1];
		gRow = cellInfo[3];
		// The post-increment test runs rows + 1 times.
		for (vRow = 0; vRow++ <= rows; ) {
			short[] row = grid[gRow];
			rX = vX - cellInfo[0]; 
			gCol = cellInfo[2];
			// Odd rows are shifted right by the row offset.
			if ((gRow & 1) != 0) rX += layer[5];
			
			for (vCol = 0; vCol++ <= cols; ) {
				int tile;
				tile = row[gCol];
				// A negative cell is an animation index; a frame past the frame table draws blank.
				if (tile < 0) {
					short[] anim = animations[-tile];
					if (anim[4] < sheets.length) tile = sheets[anim[4]];
					else tile = 0;
					
				}
				if (tile > 0) paintColumn(g, tile, rX, rY, pass);
				gCol++;
				rX += layer[7];
				// Columns always wrap around.
				if (gCol >= gridWidth) gCol = 0;
			}
			// Sprites are painted after each front row, so rows drawn later cover them.
			if ((pass & PASS_FRONT) != 0) {
				bounds[0][0] = startX;
				bounds[1][0] = vW;
				bounds[0][1] = startY + rY;
				bounds[1][1] = layer[4];		// Row stepping
				game.paintSprites(g, l, rY);
			}
			
			gRow++;
			rY += layer[4];
			if (gRow >= gridHeight) {
				gRow = 0;
				// Without wrapping, reaching the last row ends the loop.
				if (layer[16] == 0) vRow = rows + 1;
			}
		}
	}
	
	private void paintColumn(Graphics g, int tile, int pX, int pY, int pass) {
		int pixelY = pY;
		short[]	mods;
		boolean drawing = true;
		int dr = 0;
		int modFlags;
		int firstT;
		// Tile ids index layerAttributes directly, so each id needs an entry.
		short[] attr = layerAttributes[tile]; 		// Attributes of the tile being drawn
		int flags = attr[11];			// 11 holds the tile flags
		
		if ((pass & PASS_BACK) != 0) {
			if (attr[0] > 0) paintTile(g, attr[0], pX, pixelY, flags);
		}
		
		// Slot 0 of the first tile was drawn in the back pass. A chained tile goes on to the next
		// attribute entry and draws its slot 0 too. Each slot sits one block height higher, and
		// the chain must end on an entry without FLAG_CHAINED.
		if ((pass & PASS_FRONT) != 0) {
			firstT = tile;
			while (drawing) {
				mods = layerAttributes[tile];
				modFlags = mods[11];
				dr = (modFlags & FLAG_CHAINED) != 0 ? 1 : 0;
				if (firstT == 0) {
					if (mods[0] > 0) paintTile(g, mods[0], pX, pixelY, modFlags);
					pixelY -= blockHeight;
				}
				firstT = 0;
				if (mods[1] > 0) paintTile(g, mods[1], pX, pixelY, modFlags);
				pixelY -= blockHeight;
				if (mods[2] > 0) paintTile(g, mods[2], pX, pixelY, modFlags);
				pixelY -= blockHeight;
				// The top slot is drawn with no flags, so it is never half-clipped.
				if (mods[3] > 0) paintTile(g, mods[3], pX, pixelY, 0);
				pixelY -= blockHeight;
								
				tile++;
				
				if (dr == 0) drawing = false;			// Whether the tile column continues
			}
		}
	}
	
	private void paintTile(Graphics g, int tile, int pX, int pY, int flags) {
		if (tile == 0) return;				// Zero is a blank tile
		
		// clipRect only narrows the clip, so the old clip is saved and put back after drawing.
		int cX = g.getClipX();
		int cY = g.getClipY();
		int cW = g.getClipWidth();
		int cH = g.getClipHeight();
		
		tile--;
		// 0 = blank.  1+ = tile index. This prevents having to check to see if there is a tile to draw
		int sX = tile % sheetColumns;		
		// Ids are 1-based: with 8 tiles per sheet row, id 11 becomes index 10, sheet row 1, column
		// 2, drawn 64 pixels to the left.
		int sY = tile / sheetColumns;
		
		// Clip to the part of the block being drawn
		if ((flags & FLAG_DRAW_LEFT) != 0) g.clipRect(pX, pY, rowOffset, blockHeight);
		else if ((flags & FLAG_DRAW_RIGHT) != 0) g.clipRect(pX + rowOffset, pY, rowOffset, blockHeight);
		else g.clipRect(pX, pY, blockWidth, blockHeight);
		g.drawImage(tileImages[sY], pX - (sX << 5), pY, Graphics.LEFT | Graphics.TOP);
		g.setClip(cX, cY, cW, cH);		// Remove restricted cliprect
	}
	
	// Allow for specifying the layer
	public void gridToPixel(int layer, int x, int y, int out[]) {
		int[] data = layers[layer];
		out[4] = layer;
		
		if ( x >= 0 && x < tileGrids[layer][0].length && y >= 0 && y < tileGrids[layer].length) {
			out[0] = x << 5;
			out[1] = y << 3;
			if ((y & 1) == 1) out[0] += data[5]; 
			out[2] = x;
			out[3] = y;
		}
		else {
			out[0] = 0;
			out[1] = 0;
			out[2] = -1;
			out[3] = -1;
		}
	}
	
	// Allow for specifying the layer
	public void pixelToGrid(int layer, int x, int y, int out[]) {
		int[] data = layers[layer];
		out[4] = layer;
		
		// If the pixel value is outside the range, it is out of map bounds
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			out[0] = x * data[9] >> 10;
			out[1] = y * data[10] >> 10;
			if (data[16] != 0) {
				// Accounting for scrolling pixel value would result in an out-of-bounds grid location
				out[2] = (out[0] % data[1]) >> 5;
				out[3] = (out[1] % data[0]) >> 3;
			}
			else {
				out[2] = out[0] >> 5;
				out[3] = out[1] >> 3;
			}
			// Snaps to the cell origin: x 70, y 13 give tile 2, 1 and pixel 64, 8, plus the row
			// offset because row 1 is odd.
			out[0] = out[0] & 0xffffffe0;
			out[1] = out[1] & 0xfffffff8;
			if ( (out[3] & 1) != 0 ) out[0] += data[5]; 
		}
		else {
			out[0] = 0;
			out[1] = 0;
			out[2] = -1;
			out[3] = -1;
		}
	}
	
	// Locates the top-left corner of a given location in pixels
	protected void locateCell(int layer, int x, int y, int[] out) {
		int[] data = layers[layer];
		x = x * data[9] >> 10;
		y = y * data[10] >> 10;
		if (data[16] != 0) {
			x %= data[1];
			y %= data[0];
		}
		out[0] = (x & 0x1f) + data[5];
		out[1] = (y & 0x07) + data[4]; 
		out[2] = x >> 5;
		out[3] = y >> 3;
	}
	
	public short[] getTileGraphic(int[] grid, int graphic[]) {			// Returns the tile attributes for the grid coordinate
		short[] graphicData = null;
		int pos = 0;
		
		int layer = grid[4];
		pos = getTileId(grid);
		// Returns null for an id outside the attribute table; graphic[0] still receives the id.
		if (pos >= 0 && pos < attributeGrids[layer].length) graphicData = attributeGrids[layer][pos];
		if (graphic != null) graphic[0] = pos;
		
		return graphicData;
	}
	
	public int getTileId(int[] grid) {
		short gridCell = 0;			// Default to no tile in that cell
		int layer = grid[4];
		int x = grid[2];
		int y = grid[3];
		short[][] tileGrid = tileGrids[layer];
		
		// Cells outside the grid read as blank.
		if (x < 0 || x >= tileGrid[0].length || y < 0 || y >= tileGrid.length) return 0;
		
		gridCell = tileGrid[y][x];
		if (gridCell < 0) {
			short[] anim = animGrids[layer][-gridCell];
			
			short[] frames = animFrames[layer];
			if (anim[4] < frames.length) {
				gridCell = frames[anim[4]]; 
			}
			else gridCell = 0;
		}
		
		return gridCell;
	}
	
	/**
	 * Walks from pathFrom to pathTo in fixed point, appending each new map cell to grid from
	 * offset on, and returns the new count. The field this.pathFrom holds the delta, not the start
	 * position.
	 */
	public int sweepPath(int layer, int[] pathFrom, int[] pathTo, int[][] grid, int offset) {
	    // Take the normalized direction and pixels per frame speed to determine where the next pixel position would be
	    int cells = grid.length;			// Max number of points we can return
	    int nextStep = Integer.MAX_VALUE;
	    int p, i;
	    boolean existing = true;
	    int pointerC = offset;
	    int cap = 0;
	    int[] maps = layers[layer];

	    // Determine the direction and distance to be applied for each frame
	    TileMath.subtract(this.pathFrom, pathTo, pathFrom);
	    int len = TileMath.length(this.pathFrom);

	    if (len > 0) {
	        // Normalize the direction vector so we can easily set the step length
	        TileMath.divide(pathDir, this.pathFrom, len);
	        // A length of 10000 with step 4096 samples at 0, 4096, 8192 and 10000; the last step
	        // is shortened and the end point is included.
	        p = Math.min(maps[14], len);

	        // Initially we start at at the beginning of the move, where we will keep adding our step
	        TileMath.copy(probe, pathFrom);
	        while (p > 0 && pointerC < cells) {
	            existing = true;

	            // Find the map square the probe is currently at
	            pixelToGrid(layer, probe[0] >> 10, probe[1] >> 10, grid[pointerC]);

	            if (grid[pointerC][2] >= 0) {
	                // The search for a repeat starts at entry 0, so cells stored by earlier calls
	                // are not added again.
	                for (i = pointerC - 1; i >= 0; i--) {
	                    if (grid[i][0] == grid[pointerC][0] && grid[i][1] == grid[pointerC][1]) {
	                        existing = false;
	                        break;
	                    }
	                }
	            }
	            else existing = false;

	            if (existing) pointerC++;

	            // Add the current step length to the accumulated total length
	            p = Math.min(p, len - cap);
	            if (p != nextStep) {
	                nextStep = p;
	                TileMath.scale(probeStep, pathDir, p);
	            }

	            // To step the probe position, just add the step vector to the probe each frame
	            TileMath.add(probe, probeStep, probe);

	            cap += p;
	        }
	    }

	    return pointerC;
	}
	
	/**
	 * Sweeps the segment pathFrom to pathTo along pathBounds, calling sweepPath at each step, so
	 * the cells of the whole swept band are collected up to cap.
	 */
	public int walkPath(int layer, int[] pathFrom, int[] pathTo, int[] pathBounds, int[][] map, int cap, int offset) {
	    int p, i;
	    int oldStep = 0;
	    int[] data = layers[layer];

	    // Take the normalized direction and pixels per frame speed to determine where the next pixel position would be
	    int pathLength;

	    // Determine the direction and distance to be applied for each frame
	    pathLength = TileMath.length(pathBounds);

	    if (pathLength > 0) {
	        // Normalize the direction vector so we can easily set the step length
	        TileMath.divide(pathDirSaved, pathBounds, pathLength);
	        p = Math.min(data[14], pathLength);

	        // Initially we start at at the beginning of the move, where we will keep adding our step
	        TileMath.copy(probePos, pathFrom);
	        TileMath.copy(pathFromSaved, pathTo);

	        i = 0;
	        while (p > 0 && offset < cap) {
	            offset = sweepPath(layer, probePos, pathFromSaved, map, offset);

	            // Add the current step length to the accumulated total length
	            p = Math.min(p, pathLength - i);
	            if (p != oldStep) {
	                oldStep = p;
	                TileMath.scale(pathStepSaved, pathDirSaved, p);
	            }

	            // To step the probe position, just add the step vector to the probe each frame
	            TileMath.add(probePos, pathStepSaved, probePos);
	            TileMath.add(pathFromSaved, pathStepSaved, pathFromSaved);

	            i += p;
	        }
	    }

	    return offset;
	}
	
	int hasSolid(int layer, int tile, int[][] bounds) {
	    int solid = 0;
	    // Tile 0 is never solid; any side flag makes a tile solid.
	    if (tile > 0 && (attributeGrids[layer][tile][11] & SOLID_MASK) != 0) solid = 1;

	    return solid;
	}
	
	void setTimer(int layer, int amount, int rate) {
	    int[] data = layers[layer];
	    data[12] = rate; 	// Set the stored rate
	    data[13] = amount;		// Set the stored count to the supplied amount
	}
	
	boolean tickTimer(int layer, int amount) {
	    boolean active = false; 		// Default to not firing
	    int[] data = layers[layer];

	    if (data[13] != Integer.MAX_VALUE) {
	        data[13] -= amount;
	        // The remainder is kept: count 100, rate 100, delta 130 reaches -30 and reloads to 70.
	        // It fires at most once per call. A rate of 0 or less stops the timer at
	        // Integer.MAX_VALUE.
	        if (data[13] <= 0) {		// When the count hits/falls under 0, overflow and continue counting if necessary
	            if (data[12] > 0) data[13] += data[12];
	            else data[13] = Integer.MAX_VALUE;		// Stop counting
		            active = true;								// Fires. But won't continue again if set to max_value
	        }
	    }

	    return active;
	}
	
	public static boolean collide(Sprite a, Sprite b,
			int[] dir, boolean simpleUntil, CollisionResult result) {
	    boolean collides = false;

	    int speed = TileMath.length(dir);
	    int checkSpeed = speed;
	    
	    if (speed > 0) {
	    	// Both bodies need a positive scale. A zero-length dir is zeroed and reports no
	    	// collision.
	    	if (a.scale > 0 && b.scale > 0) collides = resolveCollision(a, b, dir, checkSpeed, result);
	    }
	    else TileMath.zero(dir);

	    if (collides) {
	        result.tileHit = false;
	        result.otherTeam = b.team;
	    }

	    return collides;
	}
	
	private static boolean resolveCollision(Sprite a, Sprite b, int[] dir, int checkSpeed, CollisionResult result) {
	    boolean collides = false;
	    int[] contact = tmpVecH;
	    int minT, distance, adjustedRadius;
	    result.fraction = 1024;

	    // Check the distance between the sprites as well as their bounce radiuses
	    // If far enough away, we can toss them out
	    TileMath.subtract(tmpVecF, b.position, a.position);
	    distance = checkSpeed + a.scale + b.scale;
	    // Cheap axis checks come before the length.
	    if (Math.abs(tmpVecF[0]) > distance || Math.abs(tmpVecF[1]) > distance || TileMath.length(tmpVecF) > distance) return collides;

	    // Compute the closest approach and determine whether we need to check for a collision
	    TileMath.set(tmpVecG, -dir[0], -dir[1]);
	    // Terms of the quadratic |F - t*dir|^2 = r^2 for the time t of contact.
	    int coefA = TileMath.dot(tmpVecG, tmpVecG);
	    int b1 = TileMath.dot(tmpVecG, tmpVecF) << 1;
	    int c = TileMath.dot(tmpVecF, tmpVecF);

	    // Finding the penetration of the offset used to find possible collision
	    adjustedRadius = (a.scale + b.scale) >> 5;
	    c -= adjustedRadius * adjustedRadius;
	    // Already overlapping, so contact is at the start of the move.
	    if (c <= 0) {
	    	collides = true;
	        result.fraction = 0;
	    }
	    else {
	        // Get the parametric equation for the playfield collision, and fetch the roots (the time of closest approach is right in between them)
	        if (coefA >= 1024) {
	        	coefA >>= 5; 
	        	b1 >>= 5; 
	        	c >>= 5;
	        }
	        if (TileMath.solveRoots(tmpVecI, coefA, b1, c)) {
	            minT = Math.min(tmpVecI[0], tmpVecI[1]);
	            // Only contact within this move, fraction 0 to 1024, counts.
	            if (minT >= 0 && minT <= 1024) {
	                result.fraction = minT;
	                collides = true;
	            }
	        }
	    }

	    if (collides) {
	        // Find the point where the a circle makes contact
	        TileMath.normalize(contact, dir);
	        result.contact[0] = a.position[0] + ((a.scale * contact[0]) >> 10) + ((result.fraction * dir[0]) >> 10);
	        result.contact[1] = a.position[1] + ((a.scale * contact[1]) >> 10) + ((result.fraction * dir[1]) >> 10);

	        // Deflection is determined by producing a line that is perpendicular to the line between sprite and the contact point
	        TileMath.subtract(result.normal, b.position, result.contact);
	        // The normal is (b - contact) turned a quarter turn, as (-y, x).
	        TileMath.set(result.normal, -result.normal[1], result.normal[0]);
	        result.hitSprite = b;
	    }

	    return collides;
	}

	/**
	 * scratchScalar[0] is the cell cap on entry and the cell count on return. The first colliding
	 * cell in sweep order is reported.
	 */
	public boolean sweepBody(Sprite b, int layer, int[] velocity, boolean simpleUntil, int[][] scratchA, int[] scratchScalar, CollisionResult result) {
	    int checkSpeed;
	    boolean collides = false;
	    // Calculate the velocity so whatever we collide with will be confined to the max speed + its own scale and bounced around from there
	    checkSpeed = TileMath.length(velocity);
	    int info;

	    if (checkSpeed > 0) {
	    	TileMath.divide(tmpVecE, velocity, checkSpeed);

	        // The sweep reaches one radius past the move.
	        TileMath.scale(tmpVecJ, tmpVecE, checkSpeed + b.scale);

	        TileMath.copy(tmpVecA, b.position);
	        TileMath.copy(tmpVecB, b.position);

	        // Find the left edge of the body's path sweep.  Derive the normal left and right edges of the sweep
	        TileMath.scale(tmpVecG, tmpVecE, b.scale);
	        // Perpendicular of the radius-length direction, giving the left and right edges of the
	        // body's band.
	        TileMath.set(tmpVecG, -tmpVecG[1], tmpVecG[0]);

	        // Left and right movement paths for each section
	        TileMath.add(tmpVecA, tmpVecA, tmpVecG);
	        TileMath.subtract(tmpVecB, tmpVecB, tmpVecG);

	        // Collect the grid cells crossed by the sweep
	        scratchScalar[0] = walkPath(layer, tmpVecA, tmpVecB, tmpVecJ, scratchA, scratchScalar[0], 0);

	        // Loop through to find which path is collided with
	        for (int i = 0; i < scratchScalar[0]; i++) {
	            int[] cell = scratchA[i];

	            // Find the tile in this cell
	            info = getTileId(cell);
	            // We don't care about blank tiles
	            if (info > 0) {
	                // If we already set the infobyte in the (constant) probe to the entry of the tile, there's no point in re-doing it
	                if (-info != probeBody.frameAnim) {
	                    int solidScale = getLayerTiles(layer)[15];
	                    int solid = hasSolid(layer, info, scratchRows);
	                    
	                    // Set up the properties of the tile as a colliding object
	                    probeBody.frameAnim = -info;
	                    probeBody.setGroup(-info);
	                    probeBody.setScale(0, solid > 0 ? solidScale : 0, scratchRows, solid);
	                }

	                // All info is set, just place the probe in the next position
	                probeBody.setPixelPos(cell[0] << 10, cell[1] << 10);

	                // Scale should be at least greater than zero
	                if (b.scale > 0 && probeBody.scale > 0) {
	                	collides = resolveCollision(b, probeBody, velocity, checkSpeed, result);
	                }

	                if (collides) {
	                    result.tileHit = true;
	                    result.tileX = cell[2];
	                    result.tileY = cell[3];
	                    return collides;
	                }
	            }
	        }
	    }

	    return collides;
	}
	
	/**
	 * Drops all map data; setLayer must run again before painting or queries.
	 */
	public void release() {
		ready = false;
		animGrids = null;
		attributeGrids = null;
		tileGrids = null;
		layers = null;
		animFrames = null;
		tileSheets = null;
	}
	
	public boolean isReady() {
		return ready;
	}
}
