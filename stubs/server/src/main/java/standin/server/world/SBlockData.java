// Stand-in for the Paper server: block data (material and its properties) behind org.bukkit.block.data.
package standin.server.world;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Chest;

/** A material and its properties; the subclasses are the shapes the plug-in checks with instanceof. */
public class SBlockData implements BlockData {

    protected final Material material;

    protected SBlockData(Material material) {
        this.material = material;
    }

    /** The default data of a material, as placing it gives. */
    public static SBlockData of(Material material) {
        String name = material.name();
        if (material == Material.CHEST) return new ChestData(material);
        if (name.endsWith("_BED")) return new BedData(material);
        if (name.endsWith("_DOOR")) return new DoorData(material);
        if (material == Material.WHEAT || material == Material.CARROTS || material == Material.POTATOES) return new CropData(material, 7);
        if (material == Material.BEETROOTS) return new CropData(material, 3);
        return new SBlockData(material);
    }

    public Material getMaterial() {
        return material;
    }

    @Override
    public SBlockData clone() {
        try {
            return (SBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** Sets a property from the console (facing, part, type, age, open); false when it has none such. */
    public boolean apply(String key, String value) {
        return false;
    }

    /** The properties as key=value words, for the console. */
    public String describe() {
        return "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SBlockData other && other.getClass() == getClass() && other.material == material && other.describe().equals(describe());
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, describe());
    }

    static BlockFace face(String value) {
        return BlockFace.valueOf(value.toUpperCase(Locale.ROOT));
    }

    /** Blocks that face a direction: NORTH unless set. */
    public static class DirectionalData extends SBlockData implements Directional {

        private BlockFace facing = BlockFace.NORTH;

        DirectionalData(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public boolean apply(String key, String value) {
            if (!key.equals("facing")) return false;
            facing = face(value);
            return true;
        }

        @Override
        public String describe() {
            return "facing=" + facing;
        }
    }

    public static final class ChestData extends DirectionalData implements Chest {

        private Type type = Type.SINGLE;

        ChestData(Material material) {
            super(material);
        }

        public Type getType() {
            return type;
        }

        @Override
        public void setType(Type type) {
            this.type = type;
        }

        @Override
        public boolean apply(String key, String value) {
            if (!key.equals("type")) return super.apply(key, value);
            type = Type.valueOf(value.toUpperCase(Locale.ROOT));
            return true;
        }

        @Override
        public String describe() {
            return super.describe() + " type=" + type;
        }
    }

    public static final class BedData extends DirectionalData implements Bed {

        private Part part = Part.FOOT;

        BedData(Material material) {
            super(material);
        }

        @Override
        public Part getPart() {
            return part;
        }

        @Override
        public boolean apply(String key, String value) {
            if (!key.equals("part")) return super.apply(key, value);
            part = Part.valueOf(value.toUpperCase(Locale.ROOT));
            return true;
        }

        @Override
        public String describe() {
            return super.describe() + " part=" + part;
        }
    }

    public static final class DoorData extends DirectionalData implements Openable {

        private boolean open;

        DoorData(Material material) {
            super(material);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setOpen(boolean open) {
            this.open = open;
        }

        @Override
        public boolean apply(String key, String value) {
            if (!key.equals("open")) return super.apply(key, value);
            open = Boolean.parseBoolean(value);
            return true;
        }

        @Override
        public String describe() {
            return super.describe() + " open=" + open;
        }
    }

    public static final class CropData extends SBlockData implements Ageable {

        private final int maximumAge;
        private int age;

        CropData(Material material, int maximumAge) {
            super(material);
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() {
            return age;
        }

        @Override
        public void setAge(int age) {
            if (age < 0 || age > maximumAge) {
                throw new IllegalArgumentException("age " + age + " is not in 0.." + maximumAge);
            }
            this.age = age;
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }

        @Override
        public boolean apply(String key, String value) {
            if (!key.equals("age")) return false;
            setAge(Integer.parseInt(value));
            return true;
        }

        @Override
        public String describe() {
            return "age=" + age;
        }
    }
}
