/*
 * Keeps a named numeric value per player for display. Online players' values live in an in-memory
 * cache, while offline players' changes go straight to the placeholder database when it is
 * enabled. init registers the instance as an event listener and in the static registries, then
 * starts loading the values of players already online. A join loads that player's value; a quit
 * drops it and saves any unwritten change. Changes to online players only touch the cache and
 * record a dirty version, and flushDirtyEntries writes those values later. Zero is never stored in
 * the cache: a missing entry means zero.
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

public class CustomPlaceholder implements Listener {
    private static final List<CustomPlaceholder> PLACEHOLDERS = new CopyOnWriteArrayList<>();
    private static final Map<String, CustomPlaceholder> PLACEHOLDER_MAP = new ConcurrentHashMap<>();
    /**
     * Shared by all instances of this class, so each markDirty call gets a larger version than any
     * earlier one.
     */
    private static final AtomicLong DIRTY_COUNTER = new AtomicLong(0);
    
    private final MysticPlaceholders plugin;
    private final String name;
    private final String zeroDisplay;
    private final String normalDisplay;
    private final long maxValue;
    
    private final String processedZeroDisplay;
    /**
     * The normal display is split around its first %value% token. For example, "Coins: %value%
     * total" gives ["Coins: ", " total"]. Text without the token gives one part, and the value is
     * appended at its end.
     */
    private final String[] displayParts;
    
    private final Map<UUID, Long> playerCache = new ConcurrentHashMap<>();
    
    /**
     * Online players whose cached value changed since it was last handed to the database, mapped
     * to the version of their latest change.
     */
    private final ConcurrentHashMap<UUID, Long> dirtyVersions = new ConcurrentHashMap<>();
    
    public CustomPlaceholder(@NotNull MysticPlaceholders plugin, @NotNull String name, 
                           @NotNull String zeroDisplay, @NotNull String normalDisplay, long maxValue) {
        this.plugin = plugin;
        this.name = name;
        this.zeroDisplay = zeroDisplay;
        this.normalDisplay = normalDisplay;
        this.maxValue = maxValue;
        
        // Both displays are converted once here, so getDisplay only joins strings.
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
        db.getNumericValueAsync(player.getName(), name).thenAccept(value -> {
            // Zero is skipped to keep zero out of the cache. The player must still be online. A
            // dirty entry means a local change was made while the load was pending, and the stored
            // value must not replace it. putIfAbsent also keeps any value put after this check.
            if (value != 0L && player.isOnline() && !dirtyVersions.containsKey(player.getUniqueId())) {
                playerCache.putIfAbsent(player.getUniqueId(), value);
            }
        }).exceptionally(ex -> {
            plugin.getCustomLogger().error("Failed to load value for " + player.getName() + ":" + name);
            return null;
        });
    }
    
    @NotNull
    public String getDisplay(@NotNull Player player) {
        Long cachedValue = playerCache.get(player.getUniqueId());
        // A missing entry and zero are treated alike, so a player who was never set shows the zero
        // display.
        if (cachedValue == null || cachedValue == 0L) {
            return processedZeroDisplay;
        }
        return displayParts[0] + cachedValue + (displayParts.length > 1 ? displayParts[1] : "");
    }
    
    private void markDirty(UUID uuid) {
        // Each call replaces the version, so a flush that read an older version will not clear
        // this newer change.
        dirtyVersions.put(uuid, DIRTY_COUNTER.incrementAndGet());
    }
    
    public long setValue(@NotNull String playerName, long value) {
        long finalValue = value;
        // A maxValue of zero or below means no cap, and only the upper bound is applied. With
        // maxValue 100, setValue(name, 250) stores and returns 100. A negative value is kept as
        // given.
        if (hasMaxValue() && finalValue > maxValue) {
            finalValue = maxValue;
        }
        
        Player player = Bukkit.getPlayerExact(playerName);
        
        if (player != null) {
            UUID uuid = player.getUniqueId();
            // Zero removes the entry instead of storing it.
            if (finalValue != 0L) {
                playerCache.put(uuid, finalValue);
            } else {
                playerCache.remove(uuid);
            }
            
            // The online change is not written now. The dirty mark lets flushDirtyEntries or
            // onPlayerQuit write it.
            if (plugin.isDatabaseEnabled()) {
                markDirty(uuid);
            }
        } else {
            if (plugin.isDatabaseEnabled()) {
                // Offline players have no cache entry, so the capped value goes to the database
                // asynchronously and failures are only logged. With the database disabled the
                // change is dropped, but finalValue is still returned.
                plugin.getPlaceholderDatabaseManager().setNumericValueAsync(playerName, name, finalValue).exceptionally(ex -> {
                    plugin.getCustomLogger().error("Failed to save value for " + playerName + ":" + name);
                    return null;
                });
            }
        }
        return finalValue;
    }
    
    public long addValue(@NotNull String playerName, long amount) {
        Player player = Bukkit.getPlayerExact(playerName);
        
        if (player != null) {
            UUID uuid = player.getUniqueId();
            // compute's lambda cannot assign a local variable, so this one-element array carries
            // the new value out.
            final long[] result = new long[1];
            
            playerCache.compute(uuid, (k, current) -> {
                long cur = current == null ? 0L : current;
                // Plain long addition with only the upper cap. With current 90, amount 20 and
                // maxValue 100, the result is 100. A negative amount can take the value below
                // zero.
                long newVal = cur + amount;
                if (hasMaxValue() && newVal > maxValue) {
                    newVal = maxValue;
                }
                result[0] = newVal;
                // Returning null makes compute remove the entry, so a result of zero leaves no
                // cache entry.
                return newVal == 0L ? null : newVal;
            });
            
            if (plugin.isDatabaseEnabled()) {
                markDirty(uuid);
            }
            
            return result[0];
        } else {
            if (plugin.isDatabaseEnabled()) {
                if (hasMaxValue()) {
                    plugin.getPlaceholderDatabaseManager().addNumericValueWithCapAsync(playerName, name, amount, maxValue).exceptionally(ex -> {
                        plugin.getCustomLogger().error("Failed to add value for " + playerName + ":" + name);
                        return null;
                    });
                } else {
                    plugin.getPlaceholderDatabaseManager().addNumericValueAsync(playerName, name, amount).exceptionally(ex -> {
                        plugin.getCustomLogger().error("Failed to add value for " + playerName + ":" + name);
                        return null;
                    });
                }
                // -1 means the new total is unknown because the change was only queued to the
                // database.
                return -1L;
            }
        }
        // Reached only for an offline player with the database disabled; nothing is changed.
        return 0L;
    }
    
    public long removeValue(@NotNull String playerName, long amount) {
        Player player = Bukkit.getPlayerExact(playerName);
        
        if (player != null) {
            UUID uuid = player.getUniqueId();
            final long[] result = new long[1];
            
            playerCache.compute(uuid, (k, current) -> {
                long cur = current == null ? 0L : current;
                // The result is clamped at zero: current 30 minus 50 gives 0, which removes the
                // entry. A negative amount raises the value with no cap check.
                long newVal = Math.max(0L, cur - amount);
                result[0] = newVal;
                return newVal == 0L ? null : newVal;
            });
            
            if (plugin.isDatabaseEnabled()) {
                markDirty(uuid);
            }
            
            return result[0];
        } else {
            if (plugin.isDatabaseEnabled()) {
                plugin.getPlaceholderDatabaseManager().removeNumericValueAsync(playerName, name, amount).exceptionally(ex -> {
                    plugin.getCustomLogger().error("Failed to remove value for " + playerName + ":" + name);
                    return null;
                });
                // Same as addValue: the offline change was queued, so -1 is returned.
                return -1L;
            }
        }
        return 0L;
    }
    
    public void flushDirtyEntries() {
        if (!plugin.isDatabaseEnabled()) return;
        if (dirtyVersions.isEmpty()) return;
        
        PlaceholderDatabaseManager db = plugin.getPlaceholderDatabaseManager();
        if (db == null) return;
        
        // The copy gives the loop a fixed set while other threads keep marking or clearing
        // entries.
        Set<Map.Entry<UUID, Long>> snapshot = new HashSet<>(dirtyVersions.entrySet());
        
        for (Map.Entry<UUID, Long> entry : snapshot) {
            UUID uuid = entry.getKey();
            long dirtyVersion = entry.getValue();
            // A missing entry means zero, so a value cleared to zero is written as 0.
            Long value = playerCache.getOrDefault(uuid, 0L);
            // A quit may have removed and saved this entry after the snapshot was taken, so the
            // entry is skipped.
            if (!dirtyVersions.containsKey(uuid)) continue;
            
            String playerName = Bukkit.getOfflinePlayer(uuid).getName();
            
            // A UUID with no known name cannot be keyed in the database, so its mark is dropped
            // and the change is not written.
            if (playerName == null) {
                dirtyVersions.remove(uuid, dirtyVersion);
                continue;
            }
            
            try {
                // This write is synchronous, so the loop waits for each entry. The two-argument
                // remove clears the mark only if the version is still the one read. A change made
                // during the write therefore stays dirty for the next flush.
                db.setNumericValue(playerName, name, value);
                dirtyVersions.remove(uuid, dirtyVersion);
            } catch (Exception e) {
                // On failure the mark stays, so the entry is tried again on the next flush.
                plugin.getCustomLogger().error("Failed to flush value for " + playerName + ":" + name);
            }
        }
    }
    
    @Nullable
    public static CustomPlaceholder getByName(@NotNull String name) {
        return PLACEHOLDER_MAP.get(name);
    }
    
    @NotNull
    public static List<CustomPlaceholder> getAllPlaceholders() {
        // Returns a copy, so changes to the list do not affect the registry.
        return new ArrayList<>(PLACEHOLDERS);
    }
    
    @NotNull
    public String getName() {
        return this.name;
    }
    
    public long getMaxValue() {
        return this.maxValue;
    }
    
    public boolean hasMaxValue() {
        return this.maxValue > 0;
    }
    
    @NotNull
    public Map<UUID, Long> getPlayerCache() {
        // Returns the live map, not a copy, so callers read and change the cache directly.
        return this.playerCache;
    }
    
    public long getValue(@NotNull String playerName) {
        // Reads only the cache, so offline players and online players not yet loaded both give 0.
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            return playerCache.getOrDefault(player.getUniqueId(), 0L);
        }
        return 0L;
    }
    
    public CompletableFuture<Long> getValueAsync(@NotNull String playerName) {
        Player player = Bukkit.getPlayerExact(playerName);
        if (player != null) {
            Long cached = playerCache.get(player.getUniqueId());
            // A dirty entry with no cached value means a local change to zero not yet written, so
            // the cache is answered rather than the older stored value. Online players with
            // neither a cached value nor a dirty entry fall through to the database, as offline
            // players do.
            if (cached != null || dirtyVersions.containsKey(player.getUniqueId())) {
                return CompletableFuture.completedFuture(cached != null ? cached : 0L);
            }
        }
        
        if (plugin.isDatabaseEnabled()) {
            return plugin.getPlaceholderDatabaseManager().getNumericValueAsync(playerName, name);
        }
        
        return CompletableFuture.completedFuture(0L);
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
        
        Long value = playerCache.remove(uuid);
        // Both entries are removed before saving, so a running flush skips this player. The save
        // is made only if a change was still unwritten.
        Long removedVersion = dirtyVersions.remove(uuid);
        
        if (removedVersion != null && plugin.isDatabaseEnabled()) {
            plugin.getPlaceholderDatabaseManager().setNumericValueAsync(playerName, name, value != null ? value : 0L).exceptionally(ex -> {
                plugin.getCustomLogger().error("Failed to save value for " + playerName + ":" + name);
                return null;
            });
        }
    }
    
    public void unregister() {
        // The cache and dirty marks are dropped without being written, so unflushed changes are
        // lost unless flushDirtyEntries runs first.
        HandlerList.unregisterAll(this);
        playerCache.clear();
        dirtyVersions.clear();
        PLACEHOLDERS.remove(this);
        PLACEHOLDER_MAP.remove(name);
    }
    
    public static void clearAll() {
        // Iterates a copy while unregister removes each instance from PLACEHOLDERS.
        for (CustomPlaceholder placeholder : new ArrayList<>(PLACEHOLDERS)) {
            placeholder.unregister();
        }
        PLACEHOLDERS.clear();
        PLACEHOLDER_MAP.clear();
    }
}
