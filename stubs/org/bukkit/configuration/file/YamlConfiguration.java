// Stand-in for Bukkit's YamlConfiguration: SnakeYAML reads and writes the sections, as UTF-8.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Map<?, ?> root = new Yaml().load(Files.readString(file.toPath()));
            if (root != null) config.fill(root);
        } catch (Exception e) {
            Bukkit.getLogger().severe("无法读取 " + file + ": " + e);
        }
        return config;
    }

    public void save(File file) throws IOException {
        // Parent folders are not created here, unlike Bukkit's save.
        Files.writeString(file.toPath(), new Yaml().dump(this));
    }
}
