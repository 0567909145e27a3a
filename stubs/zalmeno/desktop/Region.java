/* Stand-in for the desktop framework's Region: position and size of a window. */
package zalmeno.desktop;

public class Region {

	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public Region(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
