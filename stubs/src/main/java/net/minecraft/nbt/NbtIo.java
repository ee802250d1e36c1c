/* Stand-in for Minecraft's NbtIo: writes and reads a compound in the gzipped binary NBT format. */
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(stream))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(tag, out);
        }
    }

    /**
     * Minecraft's readCompressed also takes an NbtAccounter, but this one reads with no limit on
     * size or nesting depth.
     */
    public static CompoundTag readCompressed(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(stream))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static byte id(Object value) {
        if (value instanceof Tag tag) return tag.getId();
        if (value instanceof Byte) return Tag.TAG_BYTE;
        if (value instanceof Integer) return Tag.TAG_INT;
        if (value instanceof Long) return Tag.TAG_LONG;
        if (value instanceof Double) return Tag.TAG_DOUBLE;
        return Tag.TAG_STRING;
    }

    private static void write(Object value, DataOutputStream out) throws IOException {
        if (value instanceof CompoundTag compound) {
            for (Map.Entry<String, Object> entry : compound.values.entrySet()) {
                out.writeByte(id(entry.getValue()));
                out.writeUTF(entry.getKey());
                write(entry.getValue(), out);
            }
            out.writeByte(0);
        } else if (value instanceof ListTag list) {
            out.writeByte(list.elementType());
            out.writeInt(list.size());
            for (Tag element : list) write(element, out);
        } else if (value instanceof Byte number) out.writeByte(number);
        else if (value instanceof Integer number) out.writeInt(number);
        else if (value instanceof Long number) out.writeLong(number);
        else if (value instanceof Double number) out.writeDouble(number);
        else out.writeUTF((String) value);
    }

    private static Object read(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return in.readByte();
            case Tag.TAG_INT: return in.readInt();
            case Tag.TAG_LONG: return in.readLong();
            case Tag.TAG_DOUBLE: return in.readDouble();
            case Tag.TAG_STRING: return in.readUTF();
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                ListTag list = new ListTag();
                for (int count = in.readInt(); count > 0; count--) list.add((Tag) read(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte entry = in.readByte(); entry != 0; entry = in.readByte()) {
                    String key = in.readUTF();
                    compound.values.put(key, read(entry, in));
                }
                return compound;
            }
            // Short, float and the array tag types, which Minecraft's format also has, are refused
            // here, so a file holding them cannot be read.
            default: throw new IOException("Unsupported tag type " + type);
        }
    }
}
