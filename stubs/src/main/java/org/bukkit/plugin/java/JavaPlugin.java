// Stand-in for Bukkit's JavaPlugin: its config is plugins/<name>/config.yml over the jar's own.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public class JavaPlugin {

    String name;
    Map<?, ?> commands;
    private YamlConfiguration config;

    public Logger getLogger() {
        // A plain java.util.logging logger under the plug-in's name; Bukkit instead gives a
        // PluginLogger that prefixes messages with the name.
        return Logger.getLogger(name);
    }

    public YamlConfiguration getConfig() {
        if(config == null)
            try {
                Path f = Paths.get("plugins", name, "config.yml");
                Yaml y = new Yaml();
                config = new YamlConfiguration(Files.exists(f) ? y.load(Files.readString(f)) : null,
                        new YamlConfiguration(y.load(getClass().getClassLoader().getResourceAsStream("config.yml")), null));
            } catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        return config;
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
