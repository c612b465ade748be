/* Stand-in for a Minecraft server's player, which no registry here serves: what it receives is
   printed as "[<player>] <message>". */
package standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * A player of an offline-mode server: the UUID comes from the name.
 */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PrintStream out;
    private boolean online;
    private boolean op;

    StandInPlayer(StandInServer server, String name, PrintStream out) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.out = out;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }

    @Override
    public Location getLocation() {
        // Gives a new Location, not the player's position as in Bukkit.
        return new Location();
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Prints the sound name instead of playing it; location, volume and pitch are ignored.
        out.println("[" + name + "] sound " + sound);
    }

    boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    boolean isOp() {
        return op;
    }

    void setOp(boolean op) {
        this.op = op;
    }
}
