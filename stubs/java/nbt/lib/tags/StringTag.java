// Stand-in for the NBT library's nbt.lib.tags.StringTag.
package nbt.lib.tags;

public class StringTag extends Tag<String> {
    public StringTag(String name, String value) {
        super(name, value);
    }
}
