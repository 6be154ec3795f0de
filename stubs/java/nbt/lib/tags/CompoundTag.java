// Stand-in for the NBT library's nbt.lib.tags.CompoundTag: named tags in file order.
package nbt.lib.tags;

import java.util.List;

public class CompoundTag extends Tag<List<Tag>> {
    public CompoundTag(String name, List<Tag> value) {
        super(name, value);
    }
}
