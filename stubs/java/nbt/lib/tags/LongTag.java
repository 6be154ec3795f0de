// Stand-in for the NBT library's nbt.lib.tags.LongTag.
package nbt.lib.tags;

public class LongTag extends Tag<Long> {
    public LongTag(String name, long value) {
        super(name, value);
    }
}
