/*
 * Holds the track's waypoints in shared static arrays and tests vehicles against them. Loading
 * runs loadNodes, which buckets nodes by grid cell and fills GameConfig.tileStarts and tileCounts,
 * then loadRoute, then setLayers, which turns route entries into sorted indices and marks route
 * nodes active per vehicle layer. During play collide and selectTarget read that state, and
 * testNode clears a layer's bit on a hit, so a node counts once per layer until flags are reset.
 */
package game.racer;

import java.io.DataInputStream;
import java.io.IOException;

public class Waypoints {
    public static int hitRadius;
    public static int nodeCount;
    public static int[] startX;
    public static int[] startY;
    public static int[] endX;
    public static int[] endY;
    /**
     * Per-node bitmask with one bit per vehicle layer; a set bit means that layer still has to
     * reach the node.
     */
    public static int[] flags;
    private static int[] indexMap;
    public static int routeLength = 0;
    public static int[] route;
    public static int target;
    public static int bestDistance;
    /**
     * 1 makes vehicles follow the route in order; 0 accepts any active node.
     */
    public static byte mode;
    /**
     * 1 tests a square around the node's midpoint; 0 tests crossing of the node's line.
     */
    public static byte shape;


    public static void clearFlags() {
        for(int i = 0; i < flags.length; i++) flags[i] = 0;
    }


    /**
     * Counts at most one reached node per call. In mode 1 with the route finished, and in any mode
     * other than 0 or 1, it returns false.
     */
    public static boolean collide(Vehicle vehicle){
        /* In mode 1 only the next node of the route is tested */
        if (mode == 1 && vehicle.routeIndex < Waypoints.routeLength) {
            int node = route[vehicle.routeIndex];
            if (Waypoints.testNode(vehicle, node, vehicle.layer)) {
                vehicle.checkpointCount++;
                vehicle.routeIndex++;
                if (vehicle.layer == 0 && vehicle.routeIndex < Waypoints.routeLength) {
                    Waypoints.target = Waypoints.route[vehicle.routeIndex];
                }
                return true;
            }
        } else if (mode == 0) {
            if (vehicle.layer == 0) {
                // restrict check to the nodes of the grid cells listed in GameConfig.cellIndices
                for (int s = 0; s < 4; s++) {
                    int sector = GameConfig.cellIndices[s];
                    for (int n = 0; n < GameConfig.tileCounts[sector]; n++) {
                        final int i = GameConfig.tileStarts[sector] + n;
                        // The flag check comes first, so testNode, which subtracts the layer bit
                        // on a hit, runs only on nodes whose bit is set.
                        if ((Waypoints.flags[i] & 1) != 0 && testNode(vehicle, i, 0)) {
                            vehicle.checkpointCount++;
                            return true;
                        }
                    }
                }
            } else {
                for (int i = 0; i < Waypoints.nodeCount; i++) {
                    if ((Waypoints.flags[i] & (1 << vehicle.layer)) != 0 && testNode(vehicle, i, vehicle.layer)) {
                        vehicle.checkpointCount++;
                        return true;
                    }
                }
            }
        }
        return false;
    }



    public static void selectTarget(Vehicle vehicle) {
        /* In mode 1 the target is the next node of the route, else the nearest active one */
        if (mode == 1 && vehicle.routeIndex < Waypoints.routeLength)
            Waypoints.target = Waypoints.route[vehicle.routeIndex];
        else {
            // Picks the route node with bit 0 set nearest by Manhattan distance to its start
            // point; if none is active, target keeps its old value and bestDistance stays at
            // Integer.MAX_VALUE.
            int cx = vehicle.posX >> 16;
            int cy = vehicle.posY >> 16;
            Waypoints.bestDistance = 2147483647;
            for (int i = 0; i < Waypoints.routeLength; i++) {
                int node = Waypoints.route[i];
                if ((Waypoints.flags[node] & 1) != 0) {
                    final int dist = Math.abs(cx - Waypoints.startX[node]) + Math.abs(cy - Waypoints.startY[node]);
                    if (dist < Waypoints.bestDistance) {
                        Waypoints.target = node;
                        Waypoints.bestDistance = dist;
                    }
                }
            }
        }
    }


    /**
     * Returns whether the vehicle reached the node; on a hit it subtracts 1 << layer from that
     * node's flags.
     */
    public static boolean testNode(Vehicle vehicle, int node, int layer) {
        int x1 = Waypoints.startX[node];
        int y1 = Waypoints.startY[node];
        int x2 = Waypoints.endX[node];
        int y2 = Waypoints.endY[node];
        if (Waypoints.shape == 1) {
            x1 = (x1 + x2) / 2;
            y1 = (y1 + y2) / 2;
            x2 = x1;
            y2 = y1;
        }

        boolean hit = false;
        int cx = vehicle.posX >> 16;
        int cy = vehicle.posY >> 16;
        // Strict bounds: with hitRadius 8 and midpoint (100, 50), cx must be 93 to 107 and cy 43
        // to 57.
        if (Waypoints.shape == 1) {
            // collision with tile
            if (cx > x1 - Waypoints.hitRadius && cx < x1 + Waypoints.hitRadius && cy > y1 - Waypoints.hitRadius && cy < y1 + Waypoints.hitRadius) {
                hit = true;
            }
        } else if (shape == 0) {
            // collision with line - check if the car has switched sides
            int x1Val = Math.min(x1, x2);
            int y1Val = Math.min(y1, y2);
            int x2Val = Math.max(x1, x2);
            int y2Val = Math.max(y1, y2);
            // Vehicles outside the line's box widened by hitRadius fail at once and leave lastNode
            // and lastSide untouched.
            if (cx < x1Val - Waypoints.hitRadius || cx > x2Val + Waypoints.hitRadius || cy < y1Val - Waypoints.hitRadius || cy > y2Val + Waypoints.hitRadius) {
                return false;
            }
            // Cross-product sign gives the side: for a line from (0,0) to (10,0) this is 10*cy >=
            // 0, so moving from cy -1 to cy 1 flips it.
            final boolean side = (y1 - y2) * (cx - x1) + (x2 - x1) * (cy - y1) >= 0;
            // A crossing counts only when this vehicle's previous test was against the same node,
            // so the first test near a node just records the side.
            if (vehicle.lastNode == node) {
                if (vehicle.lastSide != side) hit = true;
            }
            vehicle.lastNode = node;
            vehicle.lastSide = side;
        }

        if (hit) {
            Waypoints.flags[node] -= 1 << layer;
            return true;
        } else {
            return false;
        }
    }



    /**
     * Reads a node count and four shorts per node, then stores nodes grouped by grid cell in
     * row-major order so each cell's nodes are contiguous. tileStarts and tileCounts must already
     * hold gridSize*gridSize entries.
     */
    public static void loadNodes(DataInputStream stream, int gridSize, int cellSize, boolean rawCoords) throws IOException {
        short nodeTotal = stream.readShort();
        // read node data
        int[] x1s = new int[nodeTotal];
        int[] y1s = new int[nodeTotal];
        int[] x2s = new int[nodeTotal];
        int[] y2s = new int[nodeTotal];
        for (int i = 0; i < nodeTotal; i++) {
            x1s[i] = stream.readShort();
            y1s[i] = stream.readShort();
            x2s[i] = stream.readShort();
            y2s[i] = stream.readShort();
        }
        // the node arrays will now be sorted by grid cell
        Waypoints.startX = new int[nodeTotal];
        Waypoints.startY = new int[nodeTotal];
        Waypoints.endX = new int[nodeTotal];
        Waypoints.endY = new int[nodeTotal];
        Waypoints.flags = new int[nodeTotal];
        Waypoints.indexMap = new int[nodeTotal];
        // sort nodes (and store the grouping information in tileStarts/tileCounts)
        int index = 0;
        for (int ty = 0; ty < gridSize; ty++) {
            for (int tx = 0; tx < gridSize; tx++) {
                GameConfig.tileStarts[ty * gridSize + tx] = index;
                for (int i = 0; i < nodeTotal; i++) {
                    // assign node to tile based on the midpoint of first and last coordinates
                    int mx = (x1s[i] + x2s[i]) / 2;
                    int my = (y1s[i] + y2s[i]) / 2;

                    if (mx >= tx * cellSize && mx < (tx + 1) * cellSize && my >= ty * cellSize && my < (ty + 1) * cellSize) {
                        if (rawCoords) { // keep original coordinates
                            Waypoints.startX[index] = x1s[i];
                            Waypoints.startY[index] = y1s[i];
                            Waypoints.endX[index] = x2s[i];
                            Waypoints.endY[index] = y2s[i];
                        } else { // store center of the node
                            Waypoints.startX[index] = mx;
                            Waypoints.startY[index] = my;
                            Waypoints.endX[index] = mx;
                            Waypoints.endY[index] = my;
                        }
                        Waypoints.flags[index] = 0;
                        Waypoints.indexMap[i] = index;
                        index++;
                    }
                }
                GameConfig.tileCounts[ty * gridSize + tx] = index - GameConfig.tileStarts[ty * gridSize + tx];
            }
        }
        Waypoints.nodeCount = index;
        Waypoints.target = 0;
    }


    /**
     * Count and entries are read as signed bytes; entries stay file indices until setLayers remaps
     * them.
     */
    public static void loadRoute(DataInputStream stream) throws IOException {
        byte routeCount = stream.readByte();
        Waypoints.route = new int[routeCount];
        for (int i = 0; i < routeCount; i++) {
            Waypoints.route[i] = stream.readByte();
        }
        Waypoints.routeLength = routeCount;
    }



    /**
     * Must run once after loadNodes and loadRoute, since it rewrites route in place through
     * indexMap. It then activates route nodes for layers 0 to layers-1: layers 3 gives mask 7.
     */
    public static void setLayers(int layers) {
        // map route entries to the sorted node indices
        for (int i = 0; i < Waypoints.route.length; i++) {
            Waypoints.route[i] = Waypoints.indexMap[Waypoints.route[i]];
        }
        for (int i = 0; i < Waypoints.flags.length; i++) Waypoints.flags[i] = 0;
        final int mask = (1 << layers) - 1;
        for (int i = 0; i < Waypoints.routeLength; i++) {
            Waypoints.flags[Waypoints.route[i]] = mask;
        }
        if (Waypoints.mode == 1)
            Waypoints.target = Waypoints.route[0];
    }

}
