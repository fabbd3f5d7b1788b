// Stand-in for Paper's JavaPlugin: a plug-in's name, data folder and enable/disable calls.
package org.bukkit.plugin.java;

import java.io.File;

public abstract class JavaPlugin implements org.bukkit.plugin.Plugin {
    private String name;
    private File dataFolder;

    /** Called once by the loader (standin.Launcher) before onEnable. */
    public final void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    @Override public String getName() { return name; }

    public org.bukkit.Server getServer() { return org.bukkit.Server.get(); }

    public File getDataFolder() { return dataFolder; }

    public void onEnable() { }

    public void onDisable() { }
}
