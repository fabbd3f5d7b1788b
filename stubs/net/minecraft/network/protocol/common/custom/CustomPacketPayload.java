// Stand-in for Minecraft's CustomPacketPayload: a plug-in channel's payload and its type.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) { }

    static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
            StreamCodec.StreamMemberEncoder<B, T> writer, StreamCodec.StreamDecoder<B, T> reader) {
        return StreamCodec.ofMember(writer, reader);
    }
}
