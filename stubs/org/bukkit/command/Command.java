// Stand-in for Bukkit's Command: the type handed to executors and tab completers.
package org.bukkit.command;

public abstract class Command { }
