// Stand-in server for ChunkManager: the ConfigurationSection behind FileConfiguration (nested maps, snakeyaml).
package standin;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A view of one nested map; sections share the maps of their root. */
public class ConfigSection implements ConfigurationSection {
    final Map<String, Object> data;
    ConfigSection defaults;

    protected ConfigSection() {
        this(new LinkedHashMap<>(), null);
    }

    ConfigSection(Map<String, Object> data, ConfigSection defaults) {
        this.data = data;
        this.defaults = defaults;
    }

    /**
     * The path is always split on dots, while Bukkit follows the root's configured separator; an
     * empty path finds nothing here, whereas Bukkit's MemorySection returns the section itself.
     */
    private Object raw(String path) {
        Object cur = data;
        for (String key : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) {
                return null;
            }
            cur = m.get(key);
        }
        return cur;
    }

    @SuppressWarnings("unchecked")
    private Object wrap(String path, Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        // Each lookup builds a fresh view over the same nested map, so two gets of one section
        // agree in content but are not the same object, unlike Bukkit, which stores and returns
        // one section instance.
        return new ConfigSection((Map<String, Object>) value, defaults == null ? null : defaults.section(path));
    }

    private ConfigSection section(String path) {
        return raw(path) instanceof Map ? (ConfigSection) wrap(path, raw(path)) : null;
    }

    private Object def(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        keys(data, "", deep, out);
        return out;
    }

    private static void keys(Map<?, ?> map, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = prefix + e.getKey();
            out.add(key);
            if (deep && e.getValue() instanceof Map<?, ?> sub) {
                keys(sub, key + ".", true, out);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        Object v = raw(path);
        return v == null ? def(path) : wrap(path, v);
    }

    @Override
    public Object get(String path, Object def) {
        Object v = raw(path);
        return v == null ? def : wrap(path, v);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = map.get(keys[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                map.put(keys[i], next);
            }
            map = (Map<String, Object>) next;
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            map.remove(last);
        } else {
            map.put(last, value instanceof ConfigSection s ? s.data : value);
        }
    }

    @Override
    public String getString(String path) {
        Object d = def(path);
        return getString(path, d == null ? null : d.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path, null);
        return v == null ? def : v.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, def(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, null) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, def(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, null) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, def(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, def(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        if (raw(path) == null && defaults != null && defaults.raw(path) instanceof Map) {
            set(path, new LinkedHashMap<String, Object>());
        }
        return section(path);
    }

    /** Replaces the content with the YAML of a file (missing: empty) or a reader (closed after). */
    protected void loadYaml(Object source) {
        // A missing file gives an empty configuration and any other failure is only logged,
        // leaving the content cleared, whereas Bukkit's YamlConfiguration.load throws
        // FileNotFoundException or InvalidConfigurationException.
        data.clear();
        try (Reader r = source instanceof File f ? Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)
                : (Reader) source) {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(r);
            if (root instanceof Map<?, ?> m) {
                data.putAll(stringKeys(m));
            }
        } catch (java.nio.file.NoSuchFileException e) {
            // a missing file is an empty configuration
        } catch (Exception e) {
            StandinServer.log("SEVERE [Server] Cannot load " + source + ": " + e.getMessage());
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> sub ? stringKeys(sub) : v));
        return out;
    }

    protected String dumpYaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return data.isEmpty() ? "" : new Yaml(o).dump(data);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + data;
    }
}
