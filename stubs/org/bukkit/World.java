// Stand-in for Bukkit's World: only its folder.
package org.bukkit;

import java.io.File;

public record World(File getWorldFolder) { }
