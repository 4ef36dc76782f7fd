// The start: a console that does the server's part for the stand-ins in stubs/, and no more. It loads MysticLib,
// PlaceholderAPI and Skript, then MysticPlaceholders from its plugin.yml (data folders under plugins/), and reads
// lines: a plug-in command run as the console, join/quit/op NAME, sudo NAME <command>, tab <command line>,
// papi NAME <text>, and stop.
package console;

import ch.njol.skript.Skript;

import com.daltenex.lib.MysticLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Console implements Server {
    private final File root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, ConsolePlayer> players = new ConcurrentHashMap<>();
    private final Map<String, ConsolePlayer> online = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        // Every permission is granted here, even one whose default is false, which Paper's console
        // is refused unless that permission is set for it.
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(getName(), message);
        }
    };

    public Console(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Console server = new Console(new File("."), System.out);
        server.start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // one line after the other, until stop or the end of input
        }
        server.stop();
    }

    /** Loads and enables the plug-ins, leaving out the stand-ins named. */
    public void start(String... leftOut) throws Exception {
        Logger log = Logger.getLogger("");
        Arrays.stream(log.getHandlers()).forEach(log::removeHandler);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        List<String> skipped = List.of(leftOut);
        load(new MysticLib(), Map.of("name", "MysticLib", "version", "stand-in"), skipped);
        load(new PlaceholderAPIPlugin(), Map.of("name", "PlaceholderAPI", "version", "stand-in"), skipped);
        load(new Skript(), Map.of("name", "Skript", "version", Skript.getVersion().toString()), skipped);
        Map<String, Object> description;
        try (InputStream in = Console.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        Class<?> main = Class.forName(String.valueOf(description.get("main")));
        load((JavaPlugin) main.getDeclaredConstructor().newInstance(), description, skipped);
        plugins.forEach(JavaPlugin::onLoad);
        plugins.forEach(pluginManager::enablePlugin);
        Skript.closeRegistrations();
        out.println("Done. Commands: <plug-in command>, join/quit/op NAME, sudo NAME <command>, tab <command line>, "
                + "papi NAME <text>, stop");
    }

    private void load(JavaPlugin plugin, Map<String, Object> description, List<String> skipped) {
        if (!skipped.contains(String.valueOf(description.get("name")))) {
            plugin.init(description, new File(root, "plugins/" + description.get("name")));
            plugins.add(plugin);
        }
    }

    /** Runs one line; false once it is stop. */
    public boolean run(String line) {
        String[] words = line.stripLeading().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] named = rest.split(" ", 2);
        String text = named.length > 1 ? named[1] : "";
        switch (words[0].toLowerCase()) {
            case "" -> { }
            case "stop" -> {
                return false;
            }
            case "join" -> {
                online.put(rest.toLowerCase(), player(rest));
                pluginManager.callEvent(new PlayerJoinEvent(player(rest)));
            }
            case "quit" -> {
                if (online.remove(rest.toLowerCase()) != null) {
                    pluginManager.callEvent(new PlayerQuitEvent(player(rest)));
                }
            }
            case "op" -> player(rest).op = true;
            case "sudo" -> dispatch(player(named[0]), text);
            case "tab" -> {
                String[] args = rest.split(" ", -1);
                PluginCommand command = command(args[0]);
                out.println(command == null ? List.of()
                        : command.tabComplete(console, args[0], Arrays.copyOfRange(args, 1, args.length)));
            }
            case "papi" -> out.println(PlaceholderAPI.setPlaceholders(player(named[0]), text));
            default -> dispatch(console, line.trim());
        }
        return true;
    }

    /** Disables the plug-ins in the reverse order. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        out.println("Stopped.");
    }

    private void dispatch(CommandSender sender, String line) {
        String[] args = line.split(" ");
        PluginCommand command = command(args[0]);
        if (command == null) {
            out.println("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label.replaceFirst("^/", ""));
            if (command != null && plugin.isEnabled()) {
                return command;
            }
        }
        return null;
    }

    private ConsolePlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new ConsolePlayer(name));
    }

    /**
     * Plain text only, so colours and decorations in the message are dropped, unlike Paper's
     * console.
     */
    private void print(String name, Component message) {
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * A snapshot here, while Paper returns a live, unmodifiable view of the online players.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    /** A player seen before, or one with no name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .orElseGet(() -> new ConsolePlayer(null) {
                    @Override
                    public UUID getUniqueId() {
                        return id;
                    }
                });
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** A player in offline mode: its id comes from its name. Permissions are given to operators. */
    private class ConsolePlayer implements Player {
        private final String name;
        private boolean op;

        ConsolePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean isOnline() {
            return online.containsValue(this);
        }

        /**
         * Non-operators are refused every permission here, while Paper grants a permission whose
         * default is true to everyone.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public void sendMessage(Component message) {
            print(name, message);
        }
    }
}
