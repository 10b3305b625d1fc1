/**
 * Loads a level map from a resource stream and serves it for drawing, collision and script
 * queries. The static load opens the stream named by name plus id and reads its sections in one
 * fixed order: header, hit boxes, quads, objects, markers, overlays and scripts. The static image
 * cache is shared by all maps: load counts the slot it needs, releaseUnused then loads counted
 * images and drops uncounted ones, and setView must run after that to pick the tile sheet and size
 * the visible grid. initCache has to run first, since load, clearCache and releaseUnused all read
 * refCounts.
 */
public final class TileMap
{
	/**
	 * Copied into width and height only by setView, so until then getValueAt and findCell treat
	 * the map as zero-sized and return 0.
	 */
	private int pixelWidth;

	private int pixelHeight;







	public int width;







	public int height;

	/**
	 * Cell grid size; cell lookups take column and row modulo these, so nonnegative coordinates
	 * past the edge wrap around.
	 */
	public int cols;

	private int rows;

	/**
	 * One unsigned byte per cell, laid out as col + row * cols, indexing tileTable; 0 means an
	 * empty cell. Stays null when load's first byte is 0xff.
	 */
	private byte[] cellIndex;

	// Per tile: bits 0-13 tile image index, bits 14-15 mirror mode, bits 16-23 collision flags
	private int[] tileTable;

	public int cellSize;

	/**
	 * Index into cachedImages of this map's tile sheet, read from the header.
	 */
	private int slot;

	private Bitmap cachedImage;

	/**
	 * Tiles across one row of the sheet, used to turn a tile image index into source x and y.
	 */
	private int tilesPerRow;



	private int viewWidth, viewHeight;

	private int visibleCols,	visibleRows,	startCol,	startRow,	scrollX,	scrollY;


	public int startScript = -1;

	/**
	 * Fifteen shared slots: indexes 0 to 2 load as "/ts" plus the index, 3 to 14 as "/bg" plus the
	 * index minus 3.
	 */
	private static Bitmap[] cachedImages;

	private static int[] refCounts;

	public static void initCache() {
		cachedImages = new Bitmap[15];
		refCounts = new int[15];
	}

	public static void clearCache() {
		int count = refCounts.length;
		for (int i = 0; i < count; i++) {
			refCounts[i] = 0;
			cachedImages[i] = null;
		}
	}

	/**
	 * First pass drops images whose count is zero; second loads any counted slot still empty, e.g.
	 * slot 5 loads "/bg2".
	 */
	public static void releaseUnused() {
		int count = refCounts.length;
		for (int i = 0; i < count; i++) {
			if (refCounts[i] == 0 && cachedImages[i] != null) {
				cachedImages[i] = null;
			}
		}
		for (int i = 0; i < count; i++) {
			if (refCounts[i] > 0 && cachedImages[i] == null) {
				String name = i >= 3 ? (((new StringBuffer()).append("/bg").append(
						i - 3)).toString()) : (((new StringBuffer()).append("/ts")
						.append(i)).toString());
				cachedImages[i] = Platform.loadImage(name);
			}
		}
	}

	public final void setView(int w, int h, int x, int y) {
		cachedImage = cachedImages[slot];
		viewWidth = w;
		viewHeight = h;
		width = pixelWidth;
		height = pixelHeight;
		// draw recomputes startCol from the view position before any tile is drawn.
		startCol = 0xc0000000;



		// One extra column covers a partly scrolled cell, one more a width that is not a multiple
		// of cellSize: w 176, cellSize 16 gives 11+1+0=12; w 180 gives 13.
		visibleCols = w / cellSize + 1 + (w % cellSize != 0 ? 1 : 0);
		visibleRows = h / cellSize + 1 + (h % cellSize != 0 ? 1 : 0);
		if (cachedImage != null) {
			tilesPerRow = cachedImage.image.getWidth() / cellSize;
		}
	}

	/**
	 * Fills overlay rectangles with their own clip, then draws marker images from the background
	 * slots, then the tiles on top.
	 */
	public final void draw(int viewX, int viewY) {

		Graphics2 g = Platform.getScreen();

		if (overlays != null) {
			for (int i = 0; i < overlays.length; i++) {
				g.setColor(overlays[i][4]);
				g.setClip(overlays[i][0] - viewX, overlays[i][1] - viewY, overlays[i][2], overlays[i][3]);
				g.fillRect(overlays[i][0] - viewX, overlays[i][1] - viewY, overlays[i][2], overlays[i][3]);
			}
			g.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
		}
		if (markers != null) {
			for (int i = 0; i < markers.length; i++) {
				int imgIndex = 3 + markers[i][0];
				if (cachedImages[imgIndex] != null)
					g.drawImage(cachedImages[imgIndex], markers[i][1] - viewX, markers[i][2] - viewY, 0x14);
			}
		}
		// A map loaded without cells still draws its overlays and markers.
		if (cellIndex == null)
			return;

		startCol = viewX / cellSize;
		startRow = viewY / cellSize;
		int endCol = startCol + visibleCols;
		int endRow = startRow + visibleRows;
		scrollX = 0;
		scrollY = 0;
		// offsetX is how far the first cell is scrolled off: viewX 37, cellSize 16 gives startCol
		// 2 and offsetX 5, so with the translate a cell drawn at x 0 lands at -5 and the clip
		// keeps the view rectangle at screen origin.
		int offsetX = viewX - startCol * cellSize;
		int offsetY = viewY - startRow * cellSize;
		g.translate(-offsetX, -offsetY);
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);

		for (int col = startCol; col < endCol; col++)
			for (int row = startRow; row < endRow; row++) {
				int cellPos = col % cols + row % rows * cols;
				int tileIndex;
				if ((tileIndex = cellIndex[cellPos] & 0xff) != 0) {
					// col - startCol is already below visibleCols, so this is (col - startCol) *
					// cellSize, e.g. 48 for the fourth column with cellSize 16.
					int screenX = (col - startCol + visibleCols) % visibleCols * cellSize;
					int screenY = (row - startRow + visibleRows) % visibleRows * cellSize;

					int flags = tileTable[tileIndex];
					int imageIndex = flags & 0x3fff;
					// Image index 13 with 8 tiles per row and cellSize 16 reads from x 80, y 16.
					int sourceX = imageIndex % tilesPerRow * cellSize;
					int sourceY = imageIndex / tilesPerRow * cellSize;
					int mirror = 0;
					// Bits 14-15 of 0x4000, 0x8000 and 0xC000 map to transforms 2, 1 and 3; zero
					// leaves the tile untransformed.
					switch (flags & 0xc000) {
						case 16384:
							mirror = 2;
							break;

						case 32768:
							mirror = 1;
							break;

						case 49152:
							mirror = 3;
							break;
					}
					g.drawRegion(cachedImage, sourceX, sourceY, cellSize, cellSize, mirror, screenX, screenY, 20);
				}
			}

		// Undoes the translate; the clip is left at the view rectangle.
		g.translate(offsetX, offsetY);
	}

	private void readHeader(DataReader reader, boolean skipCells) {
		slot = reader.readUnsignedByte();
		cellSize = reader.readUnsignedByte();
		cols = reader.readShort();
		rows = reader.readShort();
		if (!skipCells) {

			cellIndex = new byte[cols * rows];
			reader.readFully(cellIndex);
		}

		// Entry 0 is never read from the stream and stays 0, so empty cells carry no flags; a
		// stored 4 gives five entries, four decoded.
		int tileCount = reader.readUnsignedByte() + 1;
		tileTable = new int[tileCount];

		for (int i = 1; i < tileCount; i++)
			tileTable[i] = ChunkDecoder.decode(reader);

		pixelWidth = cellSize * cols;
		pixelHeight = cellSize * rows;
	}

	/**
	 * Returns the tile's collision bits 16-23 ORed with the cell index when any are set, else 0:
	 * flags 0x030000 at cell 42 give 0x03002A.
	 */
	public final int getValueAt(int pixelX, int pixelY) {
		if (pixelX >= 0 && pixelX < width && pixelY >= 0 && pixelY < height) {
			int col = Math.max(0, Math.min(pixelX, width - 1)) / cellSize;
			int row = Math.max(0, Math.min(pixelY, height - 1)) / cellSize;
			int index = col % cols + (row % rows) * cols;
			int tileIndex = cellIndex[index] & 0xff;
			int flags;
			if ((flags = tileTable[tileIndex] & 0xff0000) != 0)
				flags |= index;
			return flags;
		} else {
			return 0;
		}
	}

	/**
	 * Clamps the pixel rectangle to the map and scans its cells top-left first when asc,
	 * bottom-right first otherwise, returning the first cell index ORed with its masked tileTable
	 * entry, or 0. With flag limited to bits 16-23 the index stays readable in the low bits.
	 */
	public final int findCell(int x0, int y0, int x1, int y1, boolean asc, int flag) {
		if (x1 < 0 || x0 >= width || y1 < 0 || y0 >= height)
			return 0;
		if (cellIndex == null)
			return 0;
		int col0 = Math.max(x0, 0) / cellSize;
		int col1 = Math.min(x1, width - 1) / cellSize;
		int row0 = Math.max(y0, 0) / cellSize;
		int row1 = Math.min(y1, height - 1) / cellSize;
		int index = 0;
		int flags = 0;
		if (asc) {
			for (int row = row0; row <= row1; row++)
				for (int col = col0; col <= col1; col++) {
					index = col % cols + (row % rows) * cols;
					int tileIndex = cellIndex[index] & 0xff;
					if ((flags = tileTable[tileIndex]) != 0 && (flags &= flag) != 0)
						return index | flags;
				}

		} else {
			for (int row = row1; row >= row0; row--)
				for (int col = col1; col >= col0; col--) {
					index = col % cols + (row % rows) * cols;
					int tileIndex = cellIndex[index] & 0xff;
					if ((flags = tileTable[tileIndex]) != 0 && (flags &= flag) != 0) {
						return index | flags;
					}
				}
		}
		return 0;
	}

	/**
	 * If the stream is missing, an empty map is returned and no slot is counted. The first byte
	 * picks the slot to count and, when 0xff, skips the cell bytes; 0xff lies beyond refCounts, so
	 * it is never counted.
	 */
	public static TileMap load(String name, int id) {
		TileMap tileMap = new TileMap();
		DataReader loader;
		int cacheSlot = -1;
		if ((loader = Platform.openResourceStream((new StringBuffer()).append(name)
				.append(id).toString())) != null) {
			cacheSlot = loader.readUnsignedByte();
			tileMap.readHeader(loader, cacheSlot == 0xff);
			tileMap.readHitBoxes(loader);
			tileMap.readQuads(loader);
			tileMap.readObjects(loader);
			tileMap.readMarkers(loader);
			tileMap.readOverlays(loader);
			tileMap.readScripts(loader);
			if (loader != null)
				loader.close();
		}
		if (cacheSlot >= 0 && cacheSlot < refCounts.length)
			refCounts[cacheSlot]++;
		return tileMap;
	}

	/**
	 * Each record is two unsigned shorts for position, two signed bytes for size and an int of
	 * flags.
	 */
	private void readHitBoxes(DataReader reader) {
		startScript = reader.readShort();
		int numRects = reader.readUnsignedShort();
		hitBoxes = new int[numRects * 5];
		for (int i = 0, j = 0; i < numRects; i++) {
			int x = reader.readUnsignedShort();
			int y = reader.readUnsignedShort();
			int w = reader.readByte();
			int h = reader.readByte();
			int flags = reader.readInt();

			hitBoxes[j++] = x;
			hitBoxes[j++] = y;
			hitBoxes[j++] = w;
			hitBoxes[j++] = h;
			hitBoxes[j++] = flags;
		}
	}

	/**
	 * Returns the first enabled box, in stored order, whose half-open bounds hold the point: x0
	 * 10, w 5 covers x 10 to 14.
	 */
	public final int hitTest(int x, int y) {
		if (hitBoxes == null)
			return -1;
		for (int i = 0, n = hitBoxes.length / 5; i < n; i++) {

			int pos = i * 5;
			int x0 = hitBoxes[pos++];
			int y0 = hitBoxes[pos++];
			int w = hitBoxes[pos++];
			int h = hitBoxes[pos];

			if (x >= x0 && x < x0 + w && y >= y0
					&& y < y0 + h) {
				boolean enabled = (hitBoxes[i * 5 + 4] & 1) == 0;
				if (enabled)
					return i;
			}
		}

		return -1;
	}

	// Bit 0 of a hit box's flags marks it disabled
	public final void setEnabled(int index, boolean enabled) {
		// -1 and indexes past the end are ignored; -2 is every bit but bit 0.
		if (hitBoxes == null || index == -1 || index * 5 + 4 >= hitBoxes.length)
			return;
		if (enabled)
			hitBoxes[index * 5 + 4] &= -2;
		else
			hitBoxes[index * 5 + 4] |= 1;
	}

	/**
	 * Returns bit 1 of the box's flags as 0 or 1, and 0 when there is no such box.
	 */
	public final int getState(int index) {
		if (hitBoxes == null || index * 5 + 4 >= hitBoxes.length)
			return 0;
		else
			return (hitBoxes[index * 5 + 4] & 2) >> 1;
	}

	// Five ints per hit box: x, y, width, height, flags
	int[]	hitBoxes;

	/**
	 * Four shorts per quad; values read unsigned above 32767 are stored negative by the cast.
	 */
	short[]	quadData;

	/**
	 * Parallel arrays, one entry per piece; pieceStart and pieceLength select its slice of
	 * pieceData.
	 */
	short[]	pieceX,
			pieceY,
			pieceIndex,
			pieceStart,
			pieceLength,
			pieceData;

	Actor[]	objects;

	private void readQuads(DataReader reader) {
		int numQuads = reader.readUnsignedShort();
		quadData = new short[numQuads * 4];
		for (int i = 0, j = 0; i < numQuads; i++) {
			int x = reader.readUnsignedShort();
			int y = reader.readUnsignedShort();
			int w = reader.readUnsignedShort();
			int h = reader.readUnsignedShort();
			quadData[j++] = (short) x;
			quadData[j++] = (short) y;
			quadData[j++] = (short) w;
			quadData[j++] = (short) h;
		}
		int count;
		if ((count = reader.readUnsignedShort()) == 0)
			return;
		int dataLength = reader.readUnsignedShort();
		pieceData = new short[dataLength];
		int dataOffset = 0;
		this.pieceX = new short[count];
		this.pieceY = new short[count];
		this.pieceIndex = new short[count];
		pieceStart = new short[count];
		this.pieceLength = new short[count];
		int i = 0;
		for (; i < count; i++) {
			// Node 0x4100A005 gives x 10, y 20, dataInfo 0x41 and size flag 1, so one short
			// follows; flag 3 reads a signed byte count, and a negative one reads nothing.
			int node = reader.readInt();

			int x = (node & 0xfff) * 2;
			int y = ((node >>> 12) & 0xfff) * 2;
			int dataInfo = node >>> 24;
			int size = 0;
			int sizeFlags = (dataInfo >>> 6) & 3;

			switch (sizeFlags) {
				case 0:
					size = 0;
					break;

				case 1:
					size = 1;
					break;

				case 2:
					size = 2;
					break;

				case 3:
					size = reader.readByte();
					break;
			}
			this.pieceX[i] = (short) x;
			this.pieceY[i] = (short) y;
			this.pieceIndex[i] = (short) dataInfo;
			pieceStart[i] = (short) dataOffset;
			this.pieceLength[i] = (short) size;
			// The stream's dataLength must cover the sum of all piece sizes.
			for (int k = 0; k < size; k++)
				pieceData[dataOffset++] = reader.readShort();
		}
	}

	private void readObjects(DataReader reader) {
		int count = reader.readUnsignedShort();
		objects = new Actor[count];
		for (int i = 0; i < count; i++) {
			Actor obj = new Actor();
			obj.type = reader.readByte();
			obj.kind = reader.readByte();
			// Positions are stored shifted left 16 bits.
			obj.x = reader.readShort() << 16;
			obj.y = reader.readShort() << 16;
			obj.variant = reader.readByte();
			obj.height = reader.readByte();
			obj.subType = reader.readByte();
			obj.sequence = (short) reader.readUnsignedByte();
			obj.cell = reader.readUnsignedByte();
			obj.value = reader.readShort();
			objects[i] = obj;
		}
	}

	private void readMarkers(DataReader reader) {
		int count = reader.readUnsignedShort();
		// Each marker: background number (cache slot minus 3), x, y.
		this.markers = new short[count][3];
		for (int i = 0; i < count; i++) {
			this.markers[i][0] = reader.readByte();
			this.markers[i][1] = reader.readShort();
			this.markers[i][2] = reader.readShort();
		}
	}

	private void readOverlays(DataReader reader) {
		int count = reader.readUnsignedShort();
		// Each overlay: x, y, width, height, then the fill colour.
		overlays = new int[count][5];
		for (int i = 0; i < count; i++) {
			overlays[i][0] = reader.readShort();
			overlays[i][1] = reader.readShort();
			overlays[i][2] = reader.readShort();
			overlays[i][3] = reader.readShort();
			overlays[i][4] = reader.readInt();
		}
	}

	private void readScripts(DataReader reader) {
		short scriptCount;
		if ((scriptCount = reader.readShort()) < 0)
			scriptCount = 0;

		scripts = new short[scriptCount][];
		for (int i = 0; i < scripts.length; i++) {
			// The stored length is in bytes; shorts go after three leading entries left at 0, so
			// length 10 gives an array of 8 with entries 3 to 7 read.
			short[] script = new short[reader.readShort() / 2 + 3];
			for (int j = 3; j < script.length; j++)
				script[j] = reader.readShort();

			scripts[i] = script;
		}

		short count;
		if ((count = reader.readShort()) <= 0)
			return;
		for (int i = 0; i < count; i++) {
			short length = reader.readShort();
			for (int j = 0; j < length; j++) {
				// Group i fills GameLogic's slot tables from entry i * 15 onward.
				GameLogic.slotStyle[i * 15 + j] = (byte) reader.readUnsignedByte();
				GameLogic.slotAlign[i * 15 + j] = (byte) reader.readUnsignedByte();
				GameLogic.slotScript[i * 15 + j] = reader.readShort();
			}
		}
	}

	public short[][]	scripts;

	private short[][]	markers;

	private int[][]		overlays;
}
