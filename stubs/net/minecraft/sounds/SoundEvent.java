// Stand-in for Minecraft's SoundEvent: a sound's name (the stand-in plays none).
package net.minecraft.sounds;

public record SoundEvent(String name) {
}
