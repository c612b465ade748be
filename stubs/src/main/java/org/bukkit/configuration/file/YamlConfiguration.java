/* Stand-in for the Bukkit API of a Minecraft server, which no registry here serves: only the members AdvancedWhite and the stand-in server call. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read from and written to YAML in UTF-8.
 */
public class YamlConfiguration extends FileConfiguration {

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    @Override
    protected ConfigurationSection section(Map<String, Object> map) {
        return new YamlConfiguration(map);
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        LoaderOptions loaderOptions = new LoaderOptions();
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(options), options, loaderOptions);
    }

    /**
     * Writes the whole tree, making the parent folders first.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            yaml().dump(root, writer);
        }
    }

    /**
     * A missing file gives an empty configuration; so does an unreadable one, and the error is
     * logged. Keys become text.
     */
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = yaml().load(reader);
            if (loaded instanceof Map) {
                copy((Map<Object, Object>) loaded, config.root);
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + ex);
        }
        return config;
    }

    @SuppressWarnings("unchecked")
    private static void copy(Map<Object, Object> from, Map<String, Object> to) {
        for (Map.Entry<Object, Object> entry : from.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                Map<String, Object> child = new LinkedHashMap<>();
                copy((Map<Object, Object>) value, child);
                value = child;
            }
            to.put(String.valueOf(entry.getKey()), value);
        }
    }
}
