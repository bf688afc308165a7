/*
 * Pairs a sprite id and world position with a world-space bounding box. It queues a draw through
 * TileMap.writeDrawOp, at the position relative to the view, only when the camera is active and
 * the box overlaps the screen rectangle that starts at viewX, viewY.
 */
package unnamed;


public class BoundedSprite extends TileMap {
	public short left;
	public short right;
	public short top;
	public short bottom;
	public short posX;
	public short posY;
	public short spriteId;
	public int depth;


	public BoundedSprite(final short left, final short right, final short top,
			final short bottom, final short posX, final short posY,
			final short spriteId, final int depth) {

		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.posX = posX;
		this.posY = posY;
		this.spriteId = spriteId;
		this.depth = depth;
	}

	public void drawIfVisible() {
		if (!TileMap.cameraActive)
			return;

		if (left > TileMap.viewX + TileMap.screenWidth)
			return;
		if (top > TileMap.viewY + TileMap.screenHeight)
			return;

		if (right < TileMap.viewX)
			return;

		if (bottom < TileMap.viewY)
			return;

		TileMap.writeDrawOp(false, spriteId, posX - viewX, posY - viewY);

	}
}
