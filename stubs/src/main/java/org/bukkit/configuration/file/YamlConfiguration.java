// Stand-in for Bukkit's YamlConfiguration: SnakeYAML does the YAML work.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends MemorySection {

    public YamlConfiguration(Object yaml, MemorySection defaults) {
        // Non-map YAML becomes an empty config here; Bukkit's loader rejects a non-map top level.
        super(yaml instanceof Map<?, ?> m ? m : new LinkedHashMap<>(), defaults);
    }

    public void save(String path) throws IOException {
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), new Yaml().dump(map));
    }
}
