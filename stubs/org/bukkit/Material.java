// Stand-in for Bukkit's Material: AIR and the few materials the console and tests use.
package org.bukkit;

public enum Material { AIR, DIAMOND, STONE }
