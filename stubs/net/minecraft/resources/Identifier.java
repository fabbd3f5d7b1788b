// Stand-in for Minecraft's Identifier: a "namespace:path" name.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace, path;

    private Identifier(String namespace, String path) { this.namespace = namespace; this.path = path; }

    /** "ns:path", or "path" in the minecraft namespace. */
    public static Identifier parse(String s) {
        // No character check here; Minecraft's parse throws on an invalid namespace or path.
        int i = s.indexOf(':');
        return i < 0 ? withDefaultNamespace(s) : new Identifier(s.substring(0, i), s.substring(i + 1));
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public String getPath() { return path; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
}
