// Stand-in for Minecraft's ParticleTypes: the particles the plug-in names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() { }

    /**
     * Only these four exist; Minecraft's ParticleTypes declares many more.
     */
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType SPLASH = new SimpleParticleType("splash");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal");
}
