public final class TileMap
{
	private int pixelWidth;

	private int pixelHeight;







	public int width;







	public int height;

	public int cols;

	private int rows;

	private byte[] cellIndex;

	// Per tile: bits 0-13 tile image index, bits 14-15 mirror mode, bits 16-23 collision flags
	private int[] tileTable;

	public int cellSize;

	private int slot;

	private Bitmap cachedImage;

	private int tilesPerRow;



	private int viewWidth, viewHeight;

	private int visibleCols,	visibleRows,	startCol,	startRow,	scrollX,	scrollY;


	public int meta = -1;

	private static Bitmap[] cachedImages;

	private static int[] refCounts;

	public static void initCache() {
		cachedImages = new Bitmap[15];
		refCounts = new int[15];
	}

	public static void clearCache() {
		int i = refCounts.length;
		for (int i1 = 0; i1 < i; i1++) {
			refCounts[i1] = 0;
			cachedImages[i1] = null;
		}
	}

	public static void releaseUnused() {
		int i = refCounts.length;
		for (int i1 = 0; i1 < i; i1++) {
			if (refCounts[i1] == 0 && cachedImages[i1] != null) {
				cachedImages[i1] = null;
			}
		}
		for (int i1 = 0; i1 < i; i1++) {
			if (refCounts[i1] > 0 && cachedImages[i1] == null) {
				String s1 = i1 >= 3 ? (((new StringBuffer()).append("/bg").append(
						i1 - 3)).toString()) : (((new StringBuffer()).append("/ts")
						.append(i1)).toString());
				cachedImages[i1] = Platform.loadImage(s1);
			}
		}
	}

	public final void setView(int w, int h, int x, int y) {
		cachedImage = cachedImages[slot];
		viewWidth = w;
		viewHeight = h;
		width = 1 * pixelWidth;
		height = 1 * pixelHeight;
		startCol = 0xc0000000;



		visibleCols = w / cellSize + 1 + (w % cellSize != 0 ? 1 : 0);
		visibleRows = h / cellSize + 1 + (h % cellSize != 0 ? 1 : 0);
		if (cachedImage != null) {
			tilesPerRow = cachedImage.image.getWidth() / cellSize;
		}
	}

	public final void draw(int viewX, int viewY) {

		Graphics2 g = Platform.getScreen();

		int viewX1 = viewX;
		int viewY1 = viewY;
		Graphics2 g1 = g;
		TileMap tileMap = this;
		if (tileMap.overlays != null) {
			for (int i = 0; i < tileMap.overlays.length; i++) {
				g1.setColor(tileMap.overlays[i][4]);
				g1.setClip(tileMap.overlays[i][0] - viewX1, tileMap.overlays[i][1] - viewY1, tileMap.overlays[i][2], tileMap.overlays[i][3]);
				g1.fillRect(tileMap.overlays[i][0] - viewX1, tileMap.overlays[i][1] - viewY1, tileMap.overlays[i][2], tileMap.overlays[i][3]);
			}
			g1.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
		}
		if (tileMap.markers != null) {
			for (int i = 0; i < tileMap.markers.length; i++) {
				int imgIndex = 3 + tileMap.markers[i][0];
				if (cachedImages[imgIndex] != null)
					g1.drawImage(cachedImages[imgIndex], tileMap.markers[i][1] - viewX1, tileMap.markers[i][2] - viewY1, 0x14);
			}
		}
		if (cellIndex == null)
			return;

		startCol = viewX / cellSize;
		startRow = viewY / cellSize;
		int endCol = startCol + visibleCols;
		int endRow = startRow + visibleRows;
		scrollX = 0;
		scrollY = 0;
		int offsetX = viewX - startCol * cellSize;
		int offsetY = viewY - startRow * cellSize;
		g.translate(-offsetX, -offsetY);
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);

		for (int col = startCol; col < endCol; col++)
			for (int row = startRow; row < endRow; row++) {
				int cellPos = col % cols + row % rows * cols;
				int tileIndex;
				if ((tileIndex = cellIndex[cellPos] & 0xff) != 0) {
					int screenX = (col - startCol + visibleCols) % visibleCols * cellSize;
					int screenY = (row - startRow + visibleRows) % visibleRows * cellSize;

					int flags = tileTable[tileIndex];
					int imageIndex = flags & 0x3fff;
					int tileId = imageIndex;
					int sourceX = (imageIndex %= tilesPerRow) * cellSize;
					int sourceY = (tileId /= tilesPerRow) * cellSize;
					int mirror = 0;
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

		int tileCount = (reader.readUnsignedByte() & 0xff) + 1;
		tileTable = new int[tileCount];

		for (int i = 1; i < tileCount; i++)
			tileTable[i] = ChunkDecoder.decode(reader);

		pixelWidth = cellSize * cols;
		pixelHeight = cellSize * rows;
	}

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
			for (int col = row0; col <= row1; col++)
				for (int row = col0; row <= col1; row++) {
					index = row % cols + (col % rows) * cols;
					int tileIndex = cellIndex[index] & 0xff;
					if ((flags = tileTable[tileIndex]) != 0 && (flags &= flag) != 0)
						return index | flags;
				}

		} else {
			for (int col = row1; col >= row0; col--)
				for (int row = col1; row >= col0; row--) {
					index = row % cols + (col % rows) * cols;
					int tileIndex = cellIndex[index] & 0xff;
					if ((flags = tileTable[tileIndex]) != 0 && (flags &= flag) != 0) {
						return index | flags;
					}
				}
		}
		return 0;
	}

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
			tileMap.readAnimations(loader);
			if (loader != null)
				loader.close();
		}
		if (cacheSlot >= 0 && cacheSlot < refCounts.length)
			refCounts[cacheSlot]++;
		return tileMap;
	}

	private void readHitBoxes(DataReader reader) {
		meta = reader.readShort();
		int numRects = reader.readUnsignedShort();
		hitBoxes = new int[numRects * 5];
		for (int i = 0, j = 0; i < numRects; i++) {
			int mask1 = reader.readUnsignedShort();
			int mask2 = reader.readUnsignedShort();
			int mask3 = reader.readByte();
			int mask4 = reader.readByte();
			int mask5 = reader.readInt();

			hitBoxes[j++] = mask1;
			hitBoxes[j++] = mask2;
			hitBoxes[j++] = mask3;
			hitBoxes[j++] = mask4;
			hitBoxes[j++] = mask5;
		}
	}

	public final int hitTest(int x, int y) {
		if (hitBoxes == null)
			return -1;
		for (int i = 0, n = hitBoxes.length / 5; i < n; i++) {

			int pos = i * 5;
			int x0;
			int y0;
			int w;
			x0 = hitBoxes[pos++];
			y0 = hitBoxes[pos++];
			w = hitBoxes[pos++];
			int h = hitBoxes[pos];

			if (x >= x0 && x < x0 + w && y >= y0
					&& y < y0 + h) {
				int index = i;
				TileMap tileMap = this;
				int mask = tileMap.hitBoxes == null ? 0
						: index * 5 + 4 >= tileMap.hitBoxes.length ? 0
						: (tileMap.hitBoxes[index * 5 + 4] & 1) == 0 ? 1
						: 0;
				boolean enabled = mask != 0;
				if (enabled)
					return i;
			}
		}

		return -1;
	}

	// Bit 0 of a hit box's flags marks it disabled
	public final void setEnabled(int index, boolean enabled) {
		if (hitBoxes == null || index == -1 || index * 5 + 4 >= hitBoxes.length)
			return;
		if (enabled)
			hitBoxes[index * 5 + 4] &= -2;
		else
			hitBoxes[index * 5 + 4] |= 1;
	}

	public final int getState(int index) {
		if (hitBoxes == null || index * 5 + 4 >= hitBoxes.length)
			return 0;
		else
			return (hitBoxes[index * 5 + 4] & 2) >> 1;
	}

	// Five ints per hit box: x, y, width, height, flags
	int[]	hitBoxes;

	short[]	quadData;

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
			int mask1 = reader.readUnsignedShort();
			int mask2 = reader.readUnsignedShort();
			int mask3 = reader.readUnsignedShort();
			int mask4 = reader.readUnsignedShort();
			quadData[j++] = (short) mask1;
			quadData[j++] = (short) mask2;
			quadData[j++] = (short) mask3;
			quadData[j++] = (short) mask4;
		}
		int count;
		if ((count = reader.readUnsignedShort()) == 0)
			return;
		int sizeD = reader.readUnsignedShort();
		pieceData = new short[sizeD];
		int pieceIndex = 0;
		this.pieceX = new short[count];
		this.pieceY = new short[count];
		this.pieceIndex = new short[count];
		pieceStart = new short[count];
		this.pieceLength = new short[count];
		int i = 0;
		for (; i < count; i++) {
			int quad = reader.readInt();

			int x = (quad & 0xfff) * 2;
			int y = ((quad >>> 12) & 0xfff) * 2;
			int dataInfo = quad >>> 24;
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
			pieceStart[i] = (short) pieceIndex;
			this.pieceLength[i] = (short) size;
			for (int k = 0; k < size; k++)
				pieceData[pieceIndex++] = reader.readShort();
		}
	}

	private void readObjects(DataReader reader) {
		int count = reader.readUnsignedShort();
		objects = new Actor[count];
		for (int i = 0; i < count; i++) {
			Actor obj = new Actor();
			Actor actor = obj;
			DataReader loader = reader;
			actor.type = (byte) loader.readByte();
			obj.kind = (short) loader.readByte();
			obj.x = (int) loader.readShort() << 16;
			obj.y = (int) loader.readShort() << 16;
			obj.variant = (byte) loader.readByte();
			obj.height = (byte) loader.readByte();
			obj.subType = (byte) loader.readByte();
			obj.sequence = (short) loader.readUnsignedByte();
			obj.cell = (int) loader.readUnsignedByte();
			obj.value = loader.readShort();
			objects[i] = obj;
		}
	}

	private void readMarkers(DataReader reader) {
		int count = reader.readUnsignedShort();
		this.markers = new short[count][3];
		for (int i = 0; i < count; i++) {
			this.markers[i][0] = (short) reader.readByte();
			this.markers[i][1] = (short) reader.readShort();
			this.markers[i][2] = (short) reader.readShort();
		}
	}

	private void readOverlays(DataReader reader) {
		int count = reader.readUnsignedShort();
		overlays = new int[count][5];
		for (int i = 0; i < count; i++) {
			overlays[i][0] = (int) reader.readShort();
			overlays[i][1] = (int) reader.readShort();
			overlays[i][2] = (int) reader.readShort();
			overlays[i][3] = (int) reader.readShort();
			overlays[i][4] = reader.readInt();
		}
	}

	private void readAnimations(DataReader reader) {
		short numAnims;
		if ((numAnims = reader.readShort()) < 0)
			numAnims = 0;

		animations = new short[numAnims][];
		for (int i = 0; i < animations.length; i++) {
			short numFrames;
			short[] listFrames = new short[(numFrames = reader.readShort()) / 2 + 3];
			for (int j = 3; j < listFrames.length; j++)
				listFrames[j] = reader.readShort();

			animations[i] = listFrames;
		}

		short count;
		if ((count = reader.readShort()) <= 0)
			return;
		for (int i = 0; i < count; i++) {
			short length = reader.readShort();
			for (int j = 0; j < length; j++) {
				GameLogic.slotStyle[i * 15 + j] = (byte) reader.readUnsignedByte();
				GameLogic.slotAlign[i * 15 + j] = (byte) reader.readUnsignedByte();
				GameLogic.slotScript[i * 15 + j] = reader.readShort();
			}
		}
	}

	public short[][]	animations;

	private short[][]	markers;

	private int[][]		overlays;
}
