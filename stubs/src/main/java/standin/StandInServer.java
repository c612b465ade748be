/* Stand-in for a Minecraft server, which no registry here serves: it loads one plug-in jar, runs
   its commands, events and timers, and reads the console lines that the README lists. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final PrintStream out;
    private final JavaPlugin plugin;
    private final String pluginName;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final LuckPermsStandIn luckPerms = new LuckPermsStandIn();
    private final CommandSender console;
    private long currentTick;
    private boolean running = true;

    /**
     * Reads plugin.yml through the loader, creates the main class with its data folder
     * pluginsFolder/name and enables it.
     */
    @SuppressWarnings("unchecked")
    public StandInServer(ClassLoader loader, File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(message);
            }

            @Override
            public boolean hasPermission(String name) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("plugin.yml not found");
            }
            description = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        pluginName = String.valueOf(description.get("name"));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Each command keeps only its usage. Unlike Bukkit, the aliases of a command never reach
        // it, and a permission declared for the command is not checked before its executor runs.
        declared.forEach((name, properties) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name,
                String.valueOf(properties == null ? "/<command>" : properties.getOrDefault("usage", "/<command>")))));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, properties) -> permissionDefaults.put(node,
                String.valueOf(properties == null ? "op" : properties.getOrDefault("default", "op"))));

        luckPerms.register();
        Bukkit.setServer(this);
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(pluginName, new File(pluginsFolder, pluginName), commands);
        out.println("Enabling " + pluginName + " v" + description.get("version"));
        plugin.onEnable();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs one console line, as listed in the README.
     */
    public void execute(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "op", "deop" -> player(words[1]).setOp(words[0].equals("op"));
                case "lp" -> {
                    if (words.length != 7 || !words[1].equals("user") || !words[3].equals("meta") || !words[4].equals("set")) {
                        throw new IllegalArgumentException();
                    }
                    luckPerms.setMeta(player(words[2]).getUniqueId(), words[5], words[6]);
                    out.println("Set " + words[5] + " = " + words[6] + " for " + words[2]);
                }
                case "as" -> runCommand(online(words[1]), afterWords(line, 2).strip());
                case "tab" -> {
                    boolean asPlayer = words[1].equals("as");
                    tabComplete(asPlayer ? online(words[2]) : console, afterWords(line, asPlayer ? 3 : 1));
                }
                case "stop" -> stop();
                default -> runCommand(console, line.strip());
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            out.println(ex instanceof IllegalArgumentException && ex.getMessage() != null ? ex.getMessage() : "Cannot read the line: " + line);
        }
    }

    /**
     * The line without its first count words and the spaces after them; a trailing space stays.
     */
    private static String afterWords(String line, int count) {
        return line.stripLeading().replaceFirst("^(\\S+\\s+){" + count + "}", "");
    }

    private void runCommand(CommandSender sender, String text) {
        String[] parts = (text.startsWith("/") ? text.substring(1) : text).split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // A command whose executor is null counts as unknown here, while Bukkit hands it to the
        // plug-in's own onCommand. The reply also names "white" where Bukkit's names "/help".
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"white\" for help.");
            return;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                for (String usage : command.getUsage().replace("<command>", parts[0]).split("\n")) {
                    sender.sendMessage(usage);
                }
            }
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            ex.printStackTrace(out);
        }
    }

    private void tabComplete(CommandSender sender, String text) {
        String[] parts = (text.startsWith("/") ? text.substring(1) : text).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        // Unlike Bukkit, there is no fallback to the names of online players. A command with no
        // completer prints "[]" here, and a completer that answers null prints "null".
        if (command == null || command.getTabCompleter() == null) {
            out.println("[]");
            return;
        }
        out.println(command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    private void join(String name) {
        StandInPlayer player = player(name);
        if (player.isOnline()) {
            throw new IllegalArgumentException(player.getName() + " is already online");
        }
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        fire(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            out.println(player.getName() + " refused: " + login.getResult() + " " + login.getKickMessage());
            return;
        }
        player.setOnline(true);
        out.println(player.getName() + " joined");
        fire(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        fire(new PlayerQuitEvent(player));
        player.setOnline(false);
        out.println(player.getName() + " left");
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name, out));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /**
     * A node declared with default true is for everyone; any other node is for operators only.
     */
    boolean hasPermission(StandInPlayer player, String node) {
        // A node declared with default "false" or "not op" still goes to operators here. Bukkit
        // withholds "false" from everyone and gives "not op" only to players who are not
        // operators.
        return permissionDefaults.getOrDefault(node, "op").equalsIgnoreCase("true") || player.isOp();
    }

    private void fire(Event event) {
        for (Handler handler : new ArrayList<>(handlers)) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException ex) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + " to " + pluginName);
                    ex.getCause().printStackTrace(out);
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }

    /**
     * Advances one tick and runs the timer tasks that are due.
     */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                task.nextTick = currentTick + task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException ex) {
                    ex.printStackTrace(out);
                }
            }
        }
    }

    /**
     * Disables the plug-in; the server then takes no more lines.
     */
    public void stop() {
        if (running) {
            running = false;
            out.println("Disabling " + pluginName);
            plugin.onDisable();
            tasks.clear();
            handlers.clear();
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this::registerEvents;
    }

    private void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, unlike Bukkit, which also registers non-public handlers
        // that the listener class itself declares. There are no priorities, so fire runs the
        // handlers in the order they were registered.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method));
            }
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this::runTaskTimer;
    }

    private BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, period, currentTick + delay);
        tasks.add(task);
        return task;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.isOnline() && player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase(Locale.ROOT));
        return known != null ? known : new StandInPlayer(this, name, out);
    }

    private record Handler(Object listener, Method method) {
    }

    private static final class Task implements BukkitTask {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long period, long nextTick) {
            this.runnable = runnable;
            this.period = period;
            this.nextTick = nextTick;
        }
    }

    /**
     * Starts the server on the plug-in jar and runs console lines from standard input, on the same
     * thread that ticks 20 times a second. The end of input stops the server as "stop" does.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar minecraft-server-stand-in.jar <plugin.jar>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader());
        StandInServer server = new StandInServer(loader, new File("plugins"), out);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                ex.printStackTrace(out);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (server.isRunning()) {
            long wait = nextTick - System.nanoTime();
            String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (line == null) {
                server.tick();
                nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            } else if (!line.isBlank()) {
                server.execute(line);
            }
        }
    }
}
