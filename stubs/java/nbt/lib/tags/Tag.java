// Stand-in for the NBT library's nbt.lib.tags.Tag: a named value. Tags of types without their own
// class here (short, double, arrays, lists) are plain Tags.
package nbt.lib.tags;

public class Tag<T> {
    private final String name;
    private final T value;

    public Tag(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
