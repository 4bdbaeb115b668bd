// Stand-in for the Paper server: a block position of the world (org.bukkit.block.Block).
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class SBlock implements Block {

    private final SWorld world;
    private final int x;
    private final int y;
    private final int z;

    SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public SWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.data(x, y, z).getMaterial();
    }

    @Override
    public void setType(Material type) {
        world.setData(x, y, z, SBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.data(x, y, z).clone();
    }

    @Override
    public void setBlockData(BlockData data) {
        world.setData(x, y, z, (SBlockData) data);
    }

    @Override
    public BlockState getState() {
        return world.stateOf(this);
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return new SBlock(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face, 1);
    }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override
    public Biome getBiome() {
        return Biome.PLAINS;
    }

    /** Sky light, darker at night, or 0 under a roof; there is no block light. */
    @Override
    public byte getLightLevel() {
        return (byte) Math.max(0, getLightFromSky() - world.skyDarkening());
    }

    /** 15 when no solid block stands above, else 0. */
    @Override
    public byte getLightFromSky() {
        for (int above = y + 1; above < SWorld.MAX_Y; above++) {
            if (world.data(x, above, z).getMaterial().isSolid()) {
                return 0;
            }
        }
        return 15;
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return !getType().isSolid();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SBlock other && other.world == world && other.x == x && other.y == y && other.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31) + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "SBlock{" + getType() + " " + x + "," + y + "," + z + "}";
    }
}
