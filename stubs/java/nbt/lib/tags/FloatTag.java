// Stand-in for the NBT library's nbt.lib.tags.FloatTag.
package nbt.lib.tags;

public class FloatTag extends Tag<Float> {
    public FloatTag(String name, float value) {
        super(name, value);
    }
}
