// Stand-in for the Paper server: a snapshot of a block (org.bukkit.block.BlockState) and its tile kinds.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataContainer;

import standin.server.SPersistentData;

/**
 * The data, persistent data and sign lines are copies taken when the state was made; update()
 * writes them back, unless the block changed type since (or force is set).
 */
public class SBlockState implements BlockState {

    protected final SBlock block;
    protected final SBlockData data;

    SBlockState(SBlock block) {
        this.block = block;
        this.data = block.getWorld().data(block.getX(), block.getY(), block.getZ()).clone();
    }

    @Override
    public Block getBlock() {
        return block;
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    @Override
    public SWorld getWorld() {
        return block.getWorld();
    }

    @Override
    public Location getLocation() {
        return block.getLocation();
    }

    @Override
    public boolean update() {
        return update(false, true);
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (block.getType() != data.getMaterial()) {
            if (!force) return false;
            block.setBlockData(data);
        }
        writeTile();
        return true;
    }

    protected void writeTile() {
    }

    /** Chests, signs and bells: a state with its own persistent data. */
    public static class Tile extends SBlockState implements TileState {

        protected final SPersistentData pdc;

        Tile(SBlock block) {
            super(block);
            this.pdc = tile().pdc.copy();
        }

        protected SWorld.TileData tile() {
            return block.getWorld().tile(block.getX(), block.getY(), block.getZ());
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return pdc;
        }

        @Override
        protected void writeTile() {
            tile().pdc.replaceWith(pdc);
        }
    }

    public static final class ChestState extends Tile implements Chest {

        ChestState(SBlock block) {
            super(block);
        }

        /** The live inventory: both halves of a double chest. */
        @Override
        public Inventory getInventory() {
            return block.getWorld().chestInventory(block);
        }
    }

    public static final class SignState extends Tile implements Sign {

        private final String[] lines;

        SignState(SBlock block) {
            super(block);
            this.lines = tile().lines.clone();
        }

        @Override
        public String getLine(int index) {
            return lines[index];
        }

        @Override
        public void setLine(int index, String line) {
            lines[index] = line == null ? "" : line;
        }

        @Override
        protected void writeTile() {
            super.writeTile();
            System.arraycopy(lines, 0, tile().lines, 0, lines.length);
        }
    }
}
