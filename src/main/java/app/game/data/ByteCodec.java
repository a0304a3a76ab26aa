package app.game.data;

// Packs and unpacks the unsigned bytes of map files, save records and event keys.
public final class ByteCodec
{
    public static int toUnsigned(byte value) {
        return value & 0xFF;
    }

    public static int encode(int value) {
        return value & 0xFF;
    }

    public static int decode(int value) {
        return value & 0xFF;
    }

    public static byte toByte(int value) {
        return (byte)value;
    }
}
