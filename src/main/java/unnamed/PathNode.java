package unnamed;

// One node of the A* search in TileMap.findPath
final class PathNode
{
    int x;
    int y;
    int cost;
    int heuristic;
    int total;
    PathNode parent;

    PathNode(final TileMap map, final int x, final int y, final int cost, final int heuristic) {
        this.x = x;
        this.y = y;
        this.cost = cost;
        this.heuristic = heuristic;
        this.total = cost + heuristic;
    }
}
