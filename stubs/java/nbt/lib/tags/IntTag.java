// Stand-in for the NBT library's nbt.lib.tags.IntTag.
package nbt.lib.tags;

public class IntTag extends Tag<Integer> {
    public IntTag(String name, int value) {
        super(name, value);
    }
}
