// Stand-in for Minecraft's StreamCodec: writes a value to a buffer and reads it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** A codec from a writer taking (value, buffer) and a reader. */
    static <B, V> StreamCodec<B, V> ofMember(StreamMemberEncoder<B, V> writer, StreamDecoder<B, V> reader) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return reader.decode(buf); }

            @Override public void encode(B buf, V value) { writer.encode(value, buf); }
        };
    }

    interface StreamMemberEncoder<B, V> { void encode(V value, B buf); }

    interface StreamDecoder<B, V> { V decode(B buf); }
}
