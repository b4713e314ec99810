// ============================================================
// 2D point
// ============================================================

class Point2D {
    /**
     * Coordinates are shorts, so int arguments to the constructor and setXY are cut to 16 bits.
     */
    public short x, y;

    Point2D() {
	x = -1;
	y = -1;
    }

    Point2D(int ix, int iy) {
	x = (short) ix;
	y = (short) iy;
    }

    Point2D(Point2D other) {
	x = other.x;
	y = other.y;
    }

    final boolean isSameAs(Point2D p) {
	return x == p.x && y == p.y;
    }

    final void setXY(int ix, int iy) {
	x = (short) ix;
	y = (short) iy;
    }

    final void copyFrom(Point2D p) {
	x = p.x;
	y = p.y;
    }

    public String toString() {
	return "" + x + "," + y;
    }

    /**
     * Directions 0 and 1 change y by +1 and -1, 2 and 3 change x by +1 and -1, and 4 to 7 are
     * diagonals. Each is mapped to its reverse, e.g. 4 (+x,+y) to 7 (-x,-y); unknown values give
     * -1.
     */
    static byte opposite(byte dir) {
	switch (dir) {
	case 0: return 1;
	case 1: return 0;
	case 2: return 3;
	case 3: return 2;
	case 4: return 7;
	case 5: return 6;
	case 6: return 5;
	case 7: return 4;
	default: return -1;
	}
    }

    /**
     * Maps each axis direction to a diagonal, e.g. 0 (+y) to 5 (+x,-y); other values give -1.
     */
    static byte turnedDirection(byte dir) {
	switch (dir) {
	case 0: return 5;
	case 1: return 6;
	case 2: return 7;
	case 3: return 4;
	default: return -1;
	}
    }

    final void move(byte dir, short dx, short dy) {
	switch (dir) {
	case 0: y += dy; break;
	case 1: y -= dy; break;
	case 2: x += dx; break;
	case 3: x -= dx; break;
	case 4: x += dx; y += dy; break;
	case 5: x += dx; y -= dy; break;
	case 6: x -= dx; y += dy; break;
	case 7: x -= dx; y -= dy; break;
	}
    }

    /**
     * Returns a new point one unit away in dir and leaves this one unchanged; an unknown dir gives
     * a plain copy.
     */
    final Point2D step(byte dir, short mag) {
	Point2D p = new Point2D(x, y);
	switch (dir) {
	case 0: p.y++; break;
	case 1: p.y--; break;
	case 2: p.x++; break;
	case 3: p.x--; break;
	case 4: p.x++; p.y++; break;
	case 5: p.x++; p.y--; break;
	case 6: p.x--; p.y++; break;
	case 7: p.x--; p.y--; break;
	}
	return p;
    }

    /**
     * Picks the direction that matches the signs of to minus from, e.g. from 2,2 to 5,1 gives 5;
     * equal points give -1.
     */
    static byte directionBetween(Point2D from, Point2D to) {
	if (to.isSameAs(from)) return -1;
	if (to.x < from.x && to.y < from.y) return 7;
	if (to.x > from.x && to.y < from.y) return 5;
	if (to.x < from.x && to.y > from.y) return 6;
	if (to.x > from.x && to.y > from.y) return 4;
	if (to.x == from.x && to.y < from.y) return 1;
	if (to.x == from.x && to.y > from.y) return 0;
	if (to.x > from.x && to.y == from.y) return 2;
	if (to.x < from.x && to.y == from.y) return 3;
	return -1;
    }
}
