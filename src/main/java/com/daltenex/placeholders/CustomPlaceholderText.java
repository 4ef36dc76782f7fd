/*
 * Keeps a named text value per player for display, with the same flow as the numeric placeholder.
 * Online players' values live in a cache; changes to them are marked dirty and written later by
 * flushDirtyEntries or on quit. Offline players' changes go straight to the database when it is
 * enabled. A missing cache entry stands for no value and shows the zero display, while a present
 * value is placed into the split normal display.
 */
package com.daltenex.placeholders;

import com.daltenex.lib.util.ColorUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomPlaceholderText implements Listener {
    private static final List<CustomPlaceholderText> PLACEHOLDERS = new CopyOnWriteArrayList<>();
    private static final Map<String, CustomPlaceholderText> PLACEHOLDER_MAP = new ConcurrentHashMap<>();
    private static final AtomicLong DIRTY_COUNTER = new AtomicLong(0);
    
    private final MysticPlaceholders plugin;
    private final String name;
    private final String zeroDisplay;
    private final String normalDisplay;
    
    private final String processedZeroDisplay;
    /**
     * The normal display is split around its first %value% token. Without the token, the text
     * value is appended at the end.
     */
    private final String[] displayParts;
    
    private final Map<UUID, String> playerCache = new ConcurrentHashMap<>();
    
    /**
     * Online players with an unwritten change, mapped to a version from the shared counter. A
     * flush clears an entry only if its version is unchanged.
     */
    private final ConcurrentHashMap<UUID, Long> dirtyVersions = new ConcurrentHashMap<>();
    
    public CustomPlaceholderText(@NotNull MysticPlaceholders plugin, @NotNull String name, 
                                @NotNull String zeroDisplay, @NotNull String normalDisplay) {
        this.plugin = plugin;
        this.name = name;
        this.zeroDisplay = zeroDisplay;
        this.normalDisplay = normalDisplay;
        
        this.processedZeroDisplay = ColorUtil.legacyToMiniMessage(zeroDisplay);
        String processedNormal = ColorUtil.legacyToMiniMessage(normalDisplay);
        this.displayParts = processedNormal.split("%value%", 2);
    }
    
    public void init() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        PLACEHOLDERS.add(this);
        PLACEHOLDER_MAP.put(name, this);
        loadOnlinePlayerValuesAsync();
    }
    
    private void loadOnlinePlayerValuesAsync() {
        if (!plugin.isDatabaseEnabled()) return;
        
        for (Player player : Bukkit.getOnlinePlayers()) {
            loadPlayerValueAsync(player);
        }
    }
    
    private void loadPlayerValueAsync(@NotNull Player player) {
        if (!plugin.isDatabaseEnabled()) return;
        
        PlaceholderDatabaseManager db = plugin.getPlaceholderDatabaseManager();
        db.getTextValueAsync(player.getName(), name).thenAccept(value -> {
            // Null from the database means no value. The result is ignored for players who left,
            // or who were changed locally while the load was pending. putIfAbsent keeps any value
            // put after this check.
            if (value != null && player.isOnline() && !dirtyVersions.containsKey(player.getUniqueId())) {
                playerCache.putIfAbsent(player.getUniqueId(), value);
            }
        }).exceptionally(ex -> {
            plugin.getCustomLogger().error("Failed to load value for " + player.getName() + ":" + name);
            return null;
        });
    }
    
    @NotNull
    public String getDisplay(@NotNull Player player) {
        String cachedValue = playerCache.get(player.getUniqueId());
        if (cachedValue == null) {
            return processedZeroDisplay;
        }
        // For example, display "Rank: %value%" with value "Gold Rank" gives "Rank: Gold Rank".
        return displayParts[0] + cachedValue + (displayParts.length > 1 ? displayParts[1] : "");
    }
    
    private void markDirty(UUID uuid) {
        dirtyVersions.put(uuid, DIRTY_COUNTER.incrementAndGet());
    }
    
    public void setValue(@NotNull String playerName, @Nullable String value) {
        String actualValue = null;
        // null, an empty string and "null" in any letter case all clear the value. Otherwise
        // underscores become spaces, so "Gold_Rank" is stored as "Gold Rank".
        if (value != null && !value.equalsIgnoreCase("null") && !value.isEmpty()) {
            actualValue = value.replace("_", " ");
        }
        
        Player player = Bukkit.getPlayerExact(playerName);
        
        if (player != null) {
            UUID uuid = player.getUniqueId();
            // A cleared value removes the entry, so a missing entry is the only form of no value.
            if (actualValue != null) {
                playerCache.put(uuid, actualValue);
            } else {
                playerCache.remove(uuid);
            }
            
            if (plugin.isDatabaseEnabled()) {
                markDirty(uuid);
            }
        } else {
            if (plugin.isDatabaseEnabled()) {
                // Offline players go straight to the database, with null passed for a cleared
                // value. Failures are only logged, and with the database disabled the change is
                // dropped.
                plugin.getPlaceholderDatabaseManager().setTextValueAsync(playerName, name, actualValue).exceptionally(ex -> {
                    plugin.getCustomLogger().error("Failed to save value for " + playerName + ":" + name);
                    return null;
                });
            }
        }
    }
    
    public void flushDirtyEntries() {
        if (!plugin.isDatabaseEnabled()) return;
        if (dirtyVersions.isEmpty()) return;
        
        PlaceholderDatabaseManager db = plugin.getPlaceholderDatabaseManager();
        if (db == null) return;
        
        // The snapshot keeps the loop stable while other threads keep marking or clearing entries.
        Set<Map.Entry<UUID, Long>> snapshot = new HashSet<>(dirtyVersions.entrySet());
        
        for (Map.Entry<UUID, Long> entry : snapshot) {
            UUID uuid = entry.getKey();
            long dirtyVersion = entry.getValue();
            // A missing entry gives null, so a cleared value is written as null.
            String value = playerCache.get(uuid);
            // Skips entries that a quit has already removed and saved.
            if (!dirtyVersions.containsKey(uuid)) continue;
            
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();
            
            // Without a name there is no database key, so the mark is dropped and the change is
            // not written.
            if (playerName == null) {
                dirtyVersions.remove(uuid, dirtyVersion);
                continue;
            }
            
            try {
                // This write is synchronous. The conditional remove clears the mark only if no
                // newer change arrived meanwhile. On failure the mark stays for the next flush.
                db.setTextValue(playerName, name, value);
                dirtyVersions.remove(uuid, dirtyVersion);
            } catch (Exception e) {
                plugin.getCustomLogger().error("Failed to flush value for " + playerName + ":" + name);
            }
        }
    }
    
    @Nullable
    public static CustomPlaceholderText getByName(@NotNull String name) {
        return PLACEHOLDER_MAP.get(name);
    }
    
    @NotNull
    public static List<CustomPlaceholderText> getAllPlaceholders() {
        return new ArrayList<>(PLACEHOLDERS);
    }
    
    @NotNull
    public String getName() {
        return this.name;
    }
    
    @NotNull
    public Map<UUID, String> getPlayerCache() {
        // Live map, not a copy.
        return this.playerCache;
    }
    
    @Nullable
    public String getValue(@NotNull String playerName) {
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            return playerCache.get(player.getUniqueId());
        }
        return null;
    }
    
    public CompletableFuture<String> getValueAsync(@NotNull String playerName) {
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            String cached = playerCache.get(player.getUniqueId());
            // A dirty entry without a cached value means the value was cleared locally and not yet
            // written. In that case null is returned instead of the older stored text.
            if (cached != null || dirtyVersions.containsKey(player.getUniqueId())) {
                return CompletableFuture.completedFuture(cached);
            }
        }
        
        if (plugin.isDatabaseEnabled()) {
            return plugin.getPlaceholderDatabaseManager().getTextValueAsync(playerName, name);
        }
        
        return CompletableFuture.completedFuture(null);
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.isDatabaseEnabled()) {
            loadPlayerValueAsync(event.getPlayer());
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String playerName = event.getPlayer().getName();
        
        String value = playerCache.remove(uuid);
        // Removed before saving so a flush skips this player. The save happens only for an
        // unwritten change, and may pass null for a cleared value.
        Long removedVersion = dirtyVersions.remove(uuid);
        
        if (removedVersion != null && plugin.isDatabaseEnabled()) {
            plugin.getPlaceholderDatabaseManager().setTextValueAsync(playerName, name, value).exceptionally(ex -> {
                plugin.getCustomLogger().error("Failed to save value for " + playerName + ":" + name);
                return null;
            });
        }
    }
    
    public void unregister() {
        // Drops cached values and dirty marks without writing them.
        HandlerList.unregisterAll(this);
        playerCache.clear();
        dirtyVersions.clear();
        PLACEHOLDERS.remove(this);
        PLACEHOLDER_MAP.remove(name);
    }
    
    public static void clearAll() {
        // Iterates a copy while unregister removes each instance from PLACEHOLDERS.
        for (CustomPlaceholderText placeholder : new ArrayList<>(PLACEHOLDERS)) {
            placeholder.unregister();
        }
        PLACEHOLDERS.clear();
        PLACEHOLDER_MAP.clear();
    }
}
