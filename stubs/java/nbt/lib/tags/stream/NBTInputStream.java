// Stand-in for the NBT library's nbt.lib.tags.stream.NBTInputStream: reads the little-endian NBT of
// the block game's world files. A level.dat starts with an 8-byte header (version, then the length
// of the rest); it is skipped when its length fits the data.
package nbt.lib.tags.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nbt.lib.tags.ByteTag;
import nbt.lib.tags.CompoundTag;
import nbt.lib.tags.FloatTag;
import nbt.lib.tags.IntTag;
import nbt.lib.tags.LongTag;
import nbt.lib.tags.StringTag;
import nbt.lib.tags.Tag;

public class NBTInputStream implements Closeable {
    private final InputStream in;
    private ByteBuffer data;

    public NBTInputStream(InputStream in) {
        this.in = in;
    }

    /** @return the next named tag; IOException at the end of the data or on a bad tag type */
    public Tag readTag() throws IOException {
        if (data == null) {
            byte[] bytes = in.readAllBytes();
            data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (bytes.length >= 8 && data.getInt(4) == bytes.length - 8)
                data.position(8);
        }
        try {
            int type = data.get();
            if (type == 0)
                throw new IOException("TAG_End where a named tag was expected");
            String name = readString();
            return readPayload(type, name);
        } catch (RuntimeException e) {
            throw new IOException("Bad NBT data: " + e, e);
        }
    }

    private Tag readPayload(int type, String name) throws IOException {
        switch (type) {
            case 1: return new ByteTag(name, data.get());
            case 2: return new Tag<>(name, data.getShort());
            case 3: return new IntTag(name, data.getInt());
            case 4: return new LongTag(name, data.getLong());
            case 5: return new FloatTag(name, data.getFloat());
            case 6: return new Tag<>(name, data.getDouble());
            case 7: {
                byte[] bytes = new byte[data.getInt()];
                data.get(bytes);
                return new Tag<>(name, bytes);
            }
            case 8: return new StringTag(name, readString());
            case 9: {
                int elementType = data.get();
                int length = data.getInt();
                List<Tag> list = new ArrayList<>();
                for (int i = 0; i < length; i++)
                    list.add(readPayload(elementType, ""));
                return new Tag<>(name, list);
            }
            case 10: {
                List<Tag> tags = new ArrayList<>();
                for (int childType; (childType = data.get()) != 0; )
                    tags.add(readPayload(childType, readString()));
                return new CompoundTag(name, tags);
            }
            case 11: {
                int[] ints = new int[data.getInt()];
                for (int i = 0; i < ints.length; i++)
                    ints[i] = data.getInt();
                return new Tag<>(name, ints);
            }
            case 12: {
                long[] longs = new long[data.getInt()];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = data.getLong();
                return new Tag<>(name, longs);
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private String readString() {
        byte[] bytes = new byte[data.getShort() & 0xffff];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }


    @Override
    public void close() throws IOException {
        in.close();
    }
}
