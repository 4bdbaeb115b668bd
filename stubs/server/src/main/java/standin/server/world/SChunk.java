// Stand-in for the Paper server: a 16x16 column of the world (org.bukkit.Chunk).
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

import standin.server.entity.SEntity;

public final class SChunk implements Chunk {

    private final SWorld world;
    private final int x;
    private final int z;

    SChunk(SWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public SWorld getWorld() {
        return world;
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (SEntity entity : world.entities()) {
            if (entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z) {
                inside.add(entity);
            }
        }
        return inside.toArray(new Entity[0]);
    }

    @Override
    public BlockState[] getTileEntities() {
        return world.tilesIn(x, z).toArray(new BlockState[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SChunk other && other.world == world && other.x == x && other.z == z;
    }

    @Override
    public int hashCode() {
        return x * 31 + z;
    }
}
