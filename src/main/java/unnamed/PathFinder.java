/*
 * Finds where a unit can move on a tile grid and the route it takes. fillGrid builds a cost grid
 * from the map and marks the tiles of enemies or deployed members as blocked; it must run before
 * spread, which reads that grid. spread floods outward from a start tile with a movement budget,
 * writing the best remaining budget into costs and each improved tile into path. traceBack then
 * follows rising costs from a tile to a target and returns the route.
 */
package unnamed;

import java.util.Vector;

public final class PathFinder {
    /**
     * Step cost of each tile, indexed [row][col]: 1 for open ground and 12 for a blocked tile.
     */
    private byte[][] cells;
    private byte[][] map;
    private byte width;
    private byte height;
    private GameCanvas state;

    public PathFinder(byte width, byte height, byte[][] map, GameCanvas state) {
        this.width = width;
        this.height = height;
        this.map = map;
        this.state = state;
    }

    /**
     * Mode 0 blocks enemy tiles and mode 1 blocks deployed members' tiles; any other mode uses the
     * map alone.
     */
    public final void fillGrid(int mode) {
        PathFinder self = this;
        cells = null;
        self.cells = new byte[self.height][self.width];

        for (int row = 0; row < self.cells.length; row++) {
            for (int col = 0; col < self.cells[row].length; col++) {
                // Map value 1 becomes cost 12; every other map value becomes cost 1.
                self.cells[row][col] = (byte) (self.map[row][col] == 1 ? 12 : 1);
            }
        }

        // Mark dynamic blockers (enemies or members)
        if (mode == 0) {
            for (int i = 0; i < state.enemies.length; i++) {
                if (state.enemies[i] != null) {
                    cells[state.enemies[i].tileY][state.enemies[i].tileX] = 12;
                }
            }
        } else if (mode == 1) {
            for (int i = 0; i < state.memberCount; i++) {
                if (state.deployed[i] == 1) {
                    cells[state.members[i].tileY][state.members[i].tileX] = 12;
                }
            }
        }
    }

    /**
     * A tile is expanded only when it is reached with strictly more budget than costs already
     * holds, so the caller must start costs below the starting budget. A tile can be added to path
     * again whenever a later branch improves it, so path needs room for repeats. It returns the
     * updated number of entries in path.
     */
    public final int spread(byte[][] costs, byte x, byte y, int cost, int fromDir, int pathLen, byte[][] path) {
        if (cost > costs[y][x]) {
            costs[y][x] = (byte) cost;
            path[pathLen][0] = x;
            path[pathLen][1] = y;
            pathLen++;

            int remaining;

            // Пытаемся пойти ВВЕРХ (x, y - 1)
            if (fromDir != 2 && (remaining = cost - cellAt(x, y - 1)) >= 0) {
                // fromDir is the direction of the move that led here (3 up, 2 down, 1 left, 0
                // right), so the opposite neighbour is never tried straight back. With a budget of
                // 3 and an open neighbour costing 1, the neighbour is reached with 2 left.
                pathLen = spread(costs, x, (byte) (y - 1), remaining, 3, pathLen, path);
            }

            // Пытаемся пойти ВНИЗ (x, y + 1)
            if (fromDir != 3 && (remaining = cost - cellAt(x, y + 1)) >= 0) {
                pathLen = spread(costs, x, (byte) (y + 1), remaining, 2, pathLen, path);
            }

            // Пытаемся пойти ВЛЕВО (x - 1, y)
            if (fromDir != 0 && (remaining = cost - cellAt(x - 1, y)) >= 0) {
                pathLen = spread(costs, (byte) (x - 1), y, remaining, 1, pathLen, path);
            }

            // Пытаемся пойти ВПРАВО (x + 1, y)
            if (fromDir != 1 && (remaining = cost - cellAt(x + 1, y)) >= 0) {
                pathLen = spread(costs, (byte) (x + 1), y, remaining, 0, pathLen, path);
            }
        }

        return pathLen;
    }

    // Карта читается через [y][x]; значение 12 обозначает стену.
    private int cellAt(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            return 12; // Выход за границы - это стена
        }
        return cells[y][x];
    }

    /**
     * Always steps to the neighbour with the highest stored budget, which climbs back toward the
     * tile spread started from. The target's coordinates are added first and each returning call
     * adds its own tile after it, so the vector runs from the target to the starting tile.
     */
    public final Vector traceBack(byte[][] costs, byte targetX, byte targetY, byte x, byte y) {
        Vector path = null;
        byte[] coord = {x, y};

        if (targetX == x && targetY == y) {
            path = new Vector();
            path.addElement(coord);
            return path;
        }

        // Соседи за границами карты считаются равными 0.
        byte up = 0;
        byte down = 0;
        byte left = 0;
        byte right = 0;

        if (y > 0) {
            up = costs[y - 1][x];
        }

        if (y < height - 1) {
            down = costs[y + 1][x];
        }

        if (x > 0) {
            left = costs[y][x - 1];
        }

        if (x < width - 1) {
            right = costs[y][x + 1];
        }

        int maxVal = Math.max(left > right ? left : right, up > down ? up : down);

        // On a tie the order is up, then down, then left, then right.
        if (maxVal == up) {
            path = traceBack(costs, targetX, targetY, x, (byte) (y - 1));
        } else if (maxVal == down) {
            path = traceBack(costs, targetX, targetY, x, (byte) (y + 1));
        } else if (maxVal == left) {
            path = traceBack(costs, targetX, targetY, (byte) (x - 1), y);
        } else {
            path = traceBack(costs, targetX, targetY, (byte) (x + 1), y);
        }

        path.addElement(coord);
        return path;
    }
}
