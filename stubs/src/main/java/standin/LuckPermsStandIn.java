/* Stand-in for the LuckPerms plug-in, which is a server plug-in and not served here (its API is):
   it answers a user's meta values from what the console line "lp user <player> meta set" stored. */
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

/**
 * Answers LuckPerms -> getUserManager -> loadUser(uuid) -> getCachedData -> getMetaData ->
 * getMetaValue(key); every other call is refused.
 */
final class LuckPermsStandIn {
    private final Map<UUID, Map<String, String>> meta = new HashMap<>();

    void setMeta(UUID uuid, String key, String value) {
        meta.computeIfAbsent(uuid, id -> new HashMap<>()).put(key, value);
    }

    /**
     * Hands the stand-in to LuckPermsProvider, as the LuckPerms plug-in does when it loads.
     */
    void register() throws ReflectiveOperationException {
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, proxy(LuckPerms.class, null));
    }

    private Object answer(UUID uuid, Method method, Object[] args) {
        switch (method.getName()) {
            case "getUserManager":
                return proxy(UserManager.class, null);
            case "loadUser":
                return CompletableFuture.completedFuture(proxy(User.class, (UUID) args[0]));
            case "getCachedData":
                return proxy(CachedDataManager.class, uuid);
            case "getMetaData":
                return proxy(CachedMetaData.class, uuid);
            case "getMetaValue":
                if (args.length == 1) {
                    return meta.getOrDefault(uuid, Map.of()).get((String) args[0]);
                }
                break;
            default:
                break;
        }
        throw new UnsupportedOperationException("The LuckPerms stand-in does not answer " + method.getName());
    }

    private <T> T proxy(Class<T> type, UUID uuid) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (instance, method, args) -> answer(uuid, method, args)));
    }
}
