/*
 * Records what each player gained in stats during one session and saves it as a JSON file. On join
 * it stores a copy of the player's full stat map with the start time, keyed by UUID. On
 * disconnect, or for each player still online when the server stops, it takes that entry out,
 * copies the stats again and keeps only the counters that grew. It writes them under a "sessions"
 * folder split by the UTC start date. A player with no stored entry or no gains gets no file.
 */
package com.solremex.sessionstats;

import com.solremex.sessionstats.mixin.StatHandlerAccessor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3442;
import net.minecraft.class_3445;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sessionstats implements ModInitializer {

    public static final String MOD_ID = "rjs-session-stats";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Shared by all the event callbacks below. An entry lives from join until disconnect or
     * shutdown takes it out, and a second join with the same UUID replaces any entry still stored.
     */
    private final Map<UUID, SessionSnapshot> snapshots = new ConcurrentHashMap<>();

    @Override
    public void onInitialize() {
        // Log once the server starts so you can see where files will go.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            Path sessionRoot = server.method_27050(class_5218.field_24181).resolve("sessions");
            LOGGER.info("RJ's Session Stats Mod will write stats to: {}", sessionRoot);
        });

        // Flush everyone on server shutdown so no one loses their delta if they are still logged in.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                // The entry is removed rather than read, so a disconnect event that comes later
                // for the same player finds nothing and writes no second file.
                SessionSnapshot before = snapshots.remove(player.method_5667());
                if (before == null) {
                    continue;
                }

                Object2IntMap<class_3445<?>> after = copyAllStats(player);
                Object2IntMap<class_3445<?>> delta = computeDelta(after, before.stats);
                if (delta.isEmpty()) {
                    continue;
                }

                writeDeltaFile(server, player, before.startedAt, Instant.now(), delta);
            }
        });

        // Capture a snapshot when the player joins.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.method_32311();
            snapshots.put(player.method_5667(), new SessionSnapshot(copyAllStats(player), Instant.now()));
        });

        // Compute the delta and write the session JSON report when the player disconnects.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.method_32311();
            SessionSnapshot before = snapshots.remove(player.method_5667());
            if (before == null) {
                LOGGER.debug("No snapshot found for player {}, skipping session stats write.", player.method_5845());
                return;
            }

            Object2IntMap<class_3445<?>> after = copyAllStats(player);
            Object2IntMap<class_3445<?>> delta = computeDelta(after, before.stats);
            if (delta.isEmpty()) {
                LOGGER.debug("No stat deltas for player {}, skipping write.", player.method_5845());
                return;
            }

            writeDeltaFile(server, player, before.startedAt, Instant.now(), delta);
        });
    }

    /**
     * Copies the live stat map into a detached {@link Object2IntMap} snapshot.
     */
    private static Object2IntMap<class_3445<?>> copyAllStats(class_3222 player) {
        // The live map keeps changing as the player plays, so it is copied entry by entry. Keeping
        // a reference instead would make the before and after maps the same object and every delta
        // zero.
        Object2IntMap<class_3445<?>> live = ((StatHandlerAccessor) player.method_14248()).getStatMap();

        Object2IntOpenHashMap<class_3445<?>> map = new Object2IntOpenHashMap<>();
        for (var entry : live.object2IntEntrySet()) {
            map.put(entry.getKey(), entry.getIntValue());
        }
        return map;
    }

    /**
     * Works out after minus before for each stat in after, and counts a stat missing from before
     * as 0. Only positive differences are kept, so stats that fell, stayed the same or exist only
     * in before are left out. For example, before 10 and after 25 gives 15, while 5 and 5 gives no
     * entry.
     */
    private static Object2IntMap<class_3445<?>> computeDelta(Object2IntMap<class_3445<?>> after, Object2IntMap<class_3445<?>> before) {
        Object2IntOpenHashMap<class_3445<?>> map = new Object2IntOpenHashMap<>();
        for (var entry : after.object2IntEntrySet()) {
            class_3445<?> stat = entry.getKey();
            int afterValue = entry.getIntValue();

            int beforeValue = before.getOrDefault(stat, 0);
            int diff = afterValue - beforeValue;
            if (diff > 0) {
                map.put(stat, diff);
            }
        }
        return map;
    }

    private static void writeDeltaFile(MinecraftServer server, class_3222 player, Instant startedAt, Instant endedAt, Object2IntMap<class_3445<?>> delta) {
        // The folder is picked from the session start in UTC, so a session that runs past midnight
        // UTC is filed under the day it began.
        LocalDate sessionDate = LocalDate.ofInstant(startedAt, ZoneOffset.UTC);
        String dayFolder = sessionDate.format(DateTimeFormatter.ISO_LOCAL_DATE);

        Path statsDir = server.method_27050(class_5218.field_24181);
        Path sessionDir = statsDir.resolve("sessions").resolve(dayFolder);

        String startStamp = formatInstantForFilename(startedAt);
        String endStamp = formatInstantForFilename(endedAt);

        String playerName = sanitizeFilenameComponent(player.method_5477().getString());
        if (playerName.isEmpty()) {
            playerName = "player";
        }

        // Keep UUID + name so it is easy to cross-reference with vanilla per-player stat files.
        String filename = startStamp + "_" + endStamp + "__" + player.method_5845() + "__" + playerName + ".json";
        // The name has the form start_end__uuid__name.json, with both times formatted by
        // formatInstantForFilename.
        Path output = sessionDir.resolve(filename);

        try {
            Files.createDirectories(sessionDir);

            // A new handler tied only to this output path is filled with the delta entries alone,
            // so the file holds this session's gains and not the player's lifetime totals.
            class_3442 handler = new class_3442(server, output);

            for (var entry : delta.object2IntEntrySet()) {
                handler.method_15023(player, entry.getKey(), entry.getIntValue());
            }

            // Write the handler's JSON to disk.
            handler.method_14912();

            LOGGER.info("Wrote session stats for '{}' to {}", player.method_5477().getString(), output.toAbsolutePath().normalize());
        } catch (IOException e) {
            // The error is logged and not rethrown, so the callback ends normally and the shutdown
            // loop goes on to the next player.
            LOGGER.error("Failed to write session stats for '{}' to {}.", player.method_5845(), output, e);
        }
    }

    /**
     * The time is kept to the second in UTC, so 14:05:09 UTC becomes T14-05-09Z.
     */
    private static String formatInstantForFilename(Instant instant) {
        // Windows cannot store ':' in filenames, so we use '-' instead, with a fixed ISO-8601 UTC suffix.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss'Z'").withZone(ZoneOffset.UTC).format(instant);
    }

    /**
     * Replaces control characters (below 0x20, and 0x7F) and the nine listed path or reserved
     * characters with '_', one for one, so the length does not change. For example, "a/b:c"
     * becomes "a_b_c". An empty input stays empty, and the caller then uses "player".
     */
    private static String sanitizeFilenameComponent(String input) {
        StringBuilder sanitized = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch < 0x20 || ch == 0x7F) {
                sanitized.append('_');
                continue;
            }
            switch (ch) {
                case '/', '\\', ':', '*', '?', '"', '<', '>', '|' -> sanitized.append('_');
                default -> sanitized.append(ch);
            }
        }
        return sanitized.toString();
    }

    private record SessionSnapshot(Object2IntMap<class_3445<?>> stats, Instant startedAt) {
    }
}
