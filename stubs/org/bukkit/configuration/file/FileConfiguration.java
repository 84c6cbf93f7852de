/*
 * Stand-in for the Paper server API: a plug-in's config.yml, read with snakeyaml; a missing key
 * gives the passed default.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {
    private final Map<String, Object> values;

    private FileConfiguration(Map<String, Object> values) { this.values = values; }

    public static FileConfiguration load(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> values = new Yaml().load(reader);
            return new FileConfiguration(values == null ? Map.of() : values);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Looks keys up only at the top level, so a dotted key such as a.b gives the default, unlike
     * Bukkit's configuration, which follows nested paths.
     */
    public String getString(String key, String def) {
        Object value = values.get(key);
        return value == null ? def : value.toString();
    }

    public int getInt(String key, int def) {
        return values.get(key) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String key, long def) {
        return values.get(key) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String key, double def) {
        return values.get(key) instanceof Number number ? number.doubleValue() : def;
    }
}
