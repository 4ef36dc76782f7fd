// Stand-in for Paper's org.bukkit.command.CommandSender (not served here); sendMessage(Component) as Paper's Audience has it.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    boolean hasPermission(String name);

    void sendMessage(Component message);
}
