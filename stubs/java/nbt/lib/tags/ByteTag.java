// Stand-in for the NBT library's nbt.lib.tags.ByteTag.
package nbt.lib.tags;

public class ByteTag extends Tag<Byte> {
    public ByteTag(String name, byte value) {
        super(name, value);
    }
}
