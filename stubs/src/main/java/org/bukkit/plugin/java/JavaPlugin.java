// Stand-in for the Paper API: base class of plugins; the stand-in host fills it in through init().
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import io.papermc.paper.plugin.configuration.PluginMeta;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Client;

/**
 * There is no constructor check here. Bukkit's JavaPlugin throws IllegalStateException when the
 * plugin was not loaded by the plugin class loader.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Path source;
    private Logger logger;
    private volatile boolean enabled;

    /** Called once by the host before onLoad; source is the plugin's jar or classes folder (null for built-in stand-ins). */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Path source) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.logger = Logger.getLogger("standin.plugin." + description.getName());
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                Client.print("[" + description.getName() + "] " + record.getLevel().getName() + ": " + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override public void flush() {}

            @Override public void close() {}
        });
    }

    /** Called by the host's plugin manager: runs onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override public String getName() { return description.getName(); }

    @Override public boolean isEnabled() { return enabled; }

    @Override public File getDataFolder() { return dataFolder; }

    @Override public Logger getLogger() { return logger; }

    @Override public Server getServer() { return server; }

    @Override public PluginMeta getPluginMeta() { return description; }

    @Override public void onLoad() {}

    @Override public void onEnable() {}

    @Override public void onDisable() {}

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    public PluginCommand getCommand(String name) {
        // This looks up the name exactly as given. Bukkit lowercases it and, if that finds no
        // command owned by this plugin, retries with the lowercased plugin name and a colon as
        // prefix.
        Command command = server.getCommand(name);
        return command instanceof PluginCommand own && own.getPlugin() == this ? own : null;
    }

    public InputStream getResource(String path) {
        if (source == null) return null;
        try {
            if (Files.isDirectory(source)) {
                Path file = source.resolve(path);
                return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
            }
            try (ZipFile jar = new ZipFile(source.toFile())) {
                ZipEntry entry = jar.getEntry(path);
                if (entry == null) return null;
                try (InputStream in = jar.getInputStream(entry)) { return new ByteArrayInputStream(in.readAllBytes()); }
            }
        } catch (IOException error) {
            // An I/O failure throws here, where Bukkit's getResource returns null.
            throw new UncheckedIOException(error);
        }
    }

    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            Path target = dataFolder.toPath().resolve(path);
            if (Files.exists(target) && !replace) {
                logger.warning("Could not save " + target.getFileName() + " to " + target + " because " + target.getFileName() + " already exists.");
                return;
            }
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.severe("Could not save " + path + ": " + error);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }
}
